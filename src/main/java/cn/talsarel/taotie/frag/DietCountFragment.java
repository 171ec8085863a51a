/*
 * Shows a diet score on a ring chart, with a title and suggested foods, for the mac of the stored
 * gateway device. onCreateView binds the views and adds a background track to the ring.
 * onViewCreated then starts the nutrientEquilibrium_v2 request. The reply handler fills the score,
 * title and food text through the set methods, and does so only while the fragment is still added.
 */
package cn.talsarel.taotie.frag;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.task.CommonTask2;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.Map;
import java.util.TreeMap;

public class DietCountFragment extends Fragment {
	private DecoView mScoreView;
	private TextView mScoreTv;
	private ImageView mBadScoreIv;
	private TextView mAppellationTv;
	private TextView mSuggestFoodTv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_diet_count, container,
				false);

		mScoreView = (DecoView) rootView.findViewById(R.id.decoview_score);
		mScoreTv = (TextView) rootView.findViewById(R.id.txt_diet_score);
		mBadScoreIv = (ImageView) rootView.findViewById(R.id.img_bad_score);
		mAppellationTv = (TextView) rootView
				.findViewById(R.id.txt_diet_appellation);
		mSuggestFoodTv = (TextView) rootView
				.findViewById(R.id.txt_diet_suggest_food);

		// The track spans 0 to 100 and starts at 100, so it draws a full background ring beneath
		// the value series that setScore adds later.
		SeriesItem trackItem = new SeriesItem.Builder(Color.argb(255, 61, 57, 74))
				.setRange(0, 100, 100).setInitialVisibility(true)
				.setLineWidth(20f).build();
		mScoreView.addSeries(trackItem);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		DeviceInfo device = GatewayUtils.getInstance(getActivity()).query();
		if (device == null) {
			return;
		}
		String mac = device.getMac();
		// A null or empty mac sends no request, so the views keep their layout defaults.
		if (mac != null && mac.length() > 0) {
			getScore(mac);
		}
	}

	private void getScore(String mac) {
		String requestUrl = Uri
				.parse("http://api.server.example/TaoTieServer").buildUpon()
				.appendPath("nutrientEquilibrium_v2").build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("mac", mac);
		new CommonTask2(requestUrl, "nutrientEquilibrium_v2", params) {
			@Override
			protected void onPostExecute(String result) {
				// A null result or a fragment that is no longer added leads to the toast. A parsed
				// reply whose code fails validateResultCode changes nothing and shows no toast.
				if (result != null && isAdded()) {
					JsonParser parser = new JsonParser();
					JsonObject resultJson = parser.parse(result)
							.getAsJsonObject();
					if (validateResultCode(resultJson.get("code").getAsInt())) {
						JsonObject mnJson = resultJson.get("mn_list")
								.getAsJsonObject();
						// The score inside mn_list is truncated rather than rounded, so 72.9
						// becomes 72.
						int score = (int)mnJson.get("score").getAsDouble();
						setScore(score);
						
						String appellation = resultJson.get("title").getAsString();
						setAppellation(appellation);
						
						// Suggestions are set only when both arrays exist. Each shucai entry is
						// followed by ", " and the shuiguo entries are joined by ", ", so [a, b]
						// with [c] gives "a, b, c".
						if (resultJson.has("shucai")
								&& resultJson.has("shuiguo")) {
							StringBuilder stringBuilder = new StringBuilder();
							JsonArray vegetables = resultJson.get("shucai")
									.getAsJsonArray();
							for (int i = 0; i < vegetables.size(); i++) {
								String vegetable = vegetables.get(i)
										.getAsString();
								stringBuilder.append(vegetable).append(", ");
							}
							JsonArray fruits = resultJson.get("shuiguo")
									.getAsJsonArray();
							for (int i = 0; i < fruits.size(); i++) {
								String fruit = fruits.get(i).getAsString();
								stringBuilder.append(fruit);
								if (i < fruits.size() - 1) {
									stringBuilder.append(", ");
								}
							}
							// With no shuiguo entries, the last shucai separator would dangle, so
							// it is cut: [a, b] with [] goes from "a, b, " to "a, b". With both
							// arrays empty the text is empty.
							if (fruits.size() == 0 && stringBuilder.length() > 0) {
								stringBuilder.setLength(stringBuilder.length() - 2);
							}
							setSuggestFood(stringBuilder.toString());
						}
					}
				} else {
					AndroidUtils.showToast(getActivity(), "获取用户数据失败");
				}
			}
		}.execute();
	}
	
	private void setScore(int score) {
		// Scores below 30 show the image in place of the number and add no value series. A score
		// of 30 or more shows the formatted label and animates a new gradient arc from 0 to the
		// score, starting after 500 ms and running for 1000 ms.
		if (score < 30) {
			mBadScoreIv.setVisibility(View.VISIBLE);
			mScoreTv.setVisibility(View.INVISIBLE);
		} else {
			mBadScoreIv.setVisibility(View.INVISIBLE);
			mScoreTv.setVisibility(View.VISIBLE);
			mScoreTv.setText(String.format(
					getString(R.string.diet_score_label), score));
			// addSeries returns the new series' index, which the event needs so that it moves this
			// arc and not the track at index 0. Each call stacks one more series on the ring.
			int valueItemIndex = mScoreView.addSeries(new SeriesItem.Builder(
					Color.argb(255, 25, 197, 200),
					Color.argb(255, 254, 211, 142)).setRange(0, 100, 0)
					.setInitialVisibility(false).setLineWidth(22f)
					.setCapRounded(false).setShowPointWhenEmpty(false)
					.build());
			mScoreView.addEvent(new DecoEvent.Builder(score)
					.setIndex(valueItemIndex).setDelay(500).setDuration(1000)
					.build());
		}
	}
	
	private void setAppellation(String appellation) {
		mAppellationTv.setText(appellation);
	}
	
	private void setSuggestFood(String foods) {
		mSuggestFoodTv.setText(foods);
	}
}
