/*
 * Draws three ring charts for fat, protein and carbon share. Each ring has a fixed reference point
 * and a value arc loaded by the nutrientEquilibrium_v2 request for the stored gateway device's
 * mac. onCreateView binds the rings and labels, then calls initRatioView to add the tracks and
 * reference points. onViewCreated starts the request. Its reply handler scales the three fractions
 * to percentages and passes them to setNutrientEquilibrium, which adds one value arc per ring and
 * writes the three labels.
 */
package cn.talsarel.taotie.frag;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.task.CommonTask2;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.Map;
import java.util.TreeMap;

public class DietRatioFragment extends Fragment {
	private DecoView mFatView;
	private TextView mFatTv;

	private DecoView mProteinView;
	private TextView mProteinTv;

	private DecoView mCarbonView;
	private TextView mCarbonTv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_diet_ratio, container,
				false);

		mFatView = (DecoView) rootView.findViewById(R.id.decoview_fat);
		mFatTv = (TextView) rootView.findViewById(R.id.txt_diet_ratio_fat);
		mProteinView = (DecoView) rootView.findViewById(R.id.decoview_protein);
		mProteinTv = (TextView) rootView.findViewById(R.id.txt_diet_ratio_protein);
		mCarbonView = (DecoView) rootView.findViewById(R.id.decoview_carbon);
		mCarbonTv = (TextView) rootView.findViewById(R.id.txt_diet_ratio_carbon);

		// This call must come after the views are found, because it adds series to all three
		// rings.
		initRatioView();

		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		DeviceInfo device = GatewayUtils.getInstance(getActivity()).query();
		if (device != null) {
			getNutrientEquilibrium(device.getMac());
		}
	}
	
	private void initRatioView() {
		final Resources res = getResources();
		// The same track item is added to all three rings, giving each a full 0 to 100 background
		// arc beneath the other series.
		SeriesItem trackItem = new SeriesItem.Builder(Color.argb(255, 61, 57, 74))
				.setRange(0, 100, 100).setInitialVisibility(true)
				.setLineWidth(8f).build();
		mFatView.addSeries(trackItem);
		mProteinView.addSeries(trackItem);
		mCarbonView.addSeries(trackItem);

		// The reference markers sit at 20 for fat, 18 for protein and 60 for carbon. They use the
		// same 0 to 100 scale as the value arcs, so a ring reads as the actual share set against
		// that fixed mark.
		SeriesItem standardFatValueItem = getStandValueSeriesItem(res
				.getColor(R.color.chart_fat));
		mFatView.addEvent(new DecoEvent.Builder(20)
				.setIndex(mFatView.addSeries(standardFatValueItem))
				.setDelay(200).build());

		SeriesItem standardProteinValueItem = getStandValueSeriesItem(res
				.getColor(R.color.chart_protein));
		mProteinView.addEvent(new DecoEvent.Builder(18)
				.setIndex(mProteinView
						.addSeries(standardProteinValueItem))
				.setDelay(200).build());
		
		SeriesItem standardCarbonValueItem = getStandValueSeriesItem(res
				.getColor(R.color.chart_carbon));
		mCarbonView.addEvent(new DecoEvent.Builder(60)
				.setIndex(mCarbonView
						.addSeries(standardCarbonValueItem))
				.setDelay(200).build());
	}

	private void setNutrientEquilibrium(float proteinValue, float fatValue,
			float carbonValue) {
		final Resources res = getResources();
		
		// Each call appends a new arc above the track and the reference point, and animates it
		// from 0 to the value after 200 ms. Repeated calls stack arcs rather than replace them.
		SeriesItem fatValueItem = getValueSeriesItem(res.getColor(R.color.chart_fat));
		mFatView.addEvent(new DecoEvent.Builder(fatValue)
				.setIndex(mFatView.addSeries(fatValueItem)).setDelay(200)
				.build());
		// The value is printed with one decimal and a literal percent sign, so a fatValue of 31.2
		// shows as "31.2%".
		mFatTv.setText(String.format("%.1f%%", fatValue));

		SeriesItem proteinValueItem = getValueSeriesItem(res.getColor(R.color.chart_protein));
		mProteinView.addEvent(new DecoEvent.Builder(proteinValue)
				.setIndex(mProteinView.addSeries(proteinValueItem))
				.setDelay(200).build());
		mProteinTv.setText(String.format("%.1f%%", proteinValue));
		
		SeriesItem carbonValueItem = getValueSeriesItem(res.getColor(R.color.chart_carbon));
		mCarbonView.addEvent(new DecoEvent.Builder(carbonValue) 
				.setIndex(mCarbonView.addSeries(carbonValueItem))
				.setDelay(200).build());
		mCarbonTv.setText(String.format("%.1f%%", carbonValue));
	}

	private void getNutrientEquilibrium(String mac) {
		String requestUrl = Uri
				.parse("http://api.server.example/TaoTieServer").buildUpon()
				.appendPath("nutrientEquilibrium_v2").build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("mac", mac);
		new CommonTask2(requestUrl, "nutrientEquilibrium_v2", params) {
			@Override
			protected void onPostExecute(String result) {
				// A null result or a fragment that is no longer added falls through to the toast.
				// A reply whose code fails validateResultCode updates nothing.
				if (result != null && isAdded()) {
					JsonParser parser = new JsonParser();
					JsonObject json = parser.parse(result).getAsJsonObject();
					if (validateResultCode(json.get("code").getAsInt())) {
						JsonObject mnJson = json.get("mn_list")
								.getAsJsonObject();
						// The mn_list fields are fractions scaled by 100, so a danbai of 0.153
						// becomes 15.3 before it reaches the rings and labels.
						float protein = mnJson.get("danbai").getAsFloat() * 100;
						float fat = mnJson.get("zhifang").getAsFloat() * 100;
						float carbon = mnJson.get("tanshui").getAsFloat() * 100;
						setNutrientEquilibrium(protein, fat, carbon);
					}
				} else {
					AndroidUtils.showToast(getActivity(), "获取营养摄入数据失败");
				}
			}
		}.execute();
	}

	/**
	 * A reference series is drawn as a single point at width 8, inset by 20 on both axes so it
	 * sits apart from the track, and starts at 0 so its event moves it to the marker value.
	 */
	private SeriesItem getStandValueSeriesItem(int color) {
		return new SeriesItem.Builder(color)
				.setRange(0, 100, 0).setLineWidth(8f).setDrawAsPoint(true)
				.setInset(new PointF(20f, 20f)).build();
	}

	/**
	 * Value arcs are drawn at width 12, wider than the track and marker at 8, and start at 0 so
	 * the event animates them up to the value.
	 */
	private SeriesItem getValueSeriesItem(int color) {
		return new SeriesItem.Builder(color)
				.setRange(0, 100, 0).setLineWidth(12f).build();
	}
}
