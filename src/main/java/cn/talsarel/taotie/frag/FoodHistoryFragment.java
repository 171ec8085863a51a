/*
 * Shows a history list of foods for the configured gateway. On every resume it reads the stored
 * gateway from GatewayUtils. If there is none, it broadcasts the finish action, opens
 * NotConfigActivity and closes its activity; otherwise it requests the food list for the gateway's
 * MAC. The response's FoodList is parsed into Food objects, filtered by status and copied into
 * mFoods, the same list the HistoryFoodAdapter was built on, so notifyDataSetChanged is enough to
 * redraw. Pull-to-refresh and load-more gestures only end their indicators, and new data arrives
 * only through onResume.
 */
package cn.talsarel.taotie.frag;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.adapter.FoodAdapter;
import cn.talsarel.taotie.adapter.HistoryFoodAdapter;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.Food;
import cn.talsarel.taotie.gateway.NotConfigActivity;
import cn.talsarel.taotie.task.CommonTask2;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.view.PullToRefreshLayout;
import cn.talsarel.taotie.view.PullableListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class FoodHistoryFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener {

	// views
	private PullToRefreshLayout mHistoryFoodPtrLv;
	private PullableListView mHistoryFoodLv;
	private HistoryFoodAdapter mHistoryFoodAdapter;

	private DeviceInfo mDevice;
	/**
	 * Created once in onCreate and never replaced, because the adapter keeps a reference to this
	 * list; each response clears and refills it in place.
	 */
	private ArrayList<Food> mFoods;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFoods = new ArrayList<Food>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_history_food, container,
				false);
		mHistoryFoodPtrLv = (PullToRefreshLayout) rootView
				.findViewById(R.id.refresh_view);
		mHistoryFoodPtrLv.setOnRefreshListener(this);
		mHistoryFoodLv = (PullableListView) rootView
				.findViewById(R.id.content_view);
		mHistoryFoodAdapter = new HistoryFoodAdapter(getActivity(), mFoods);
		mHistoryFoodLv.setAdapter(mHistoryFoodAdapter);
		createTitleBar(rootView);
		initTitleBar();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Queried on every resume, so a gateway removed elsewhere takes effect when the user comes
		// back to this screen.
		mDevice = GatewayUtils.getInstance(getActivity()).query();
		if (mDevice == null) {
			// LoginFragment registers a receiver for this same action, so a login screen still
			// open behind this one closes before the setup screen starts.
			getActivity().sendBroadcast(
					new Intent("cn.talsarel.com.action.FINISH"));
			startActivity(new Intent(getActivity(), NotConfigActivity.class));
			getActivity().finish();
		} else {
			getHistoryFoods();
		}
	}

	private void initTitleBar() {
		setTitle(R.string.history_title);
		showLeftIcon(true);
		showRightIcon(false);
	}

	@Override
	protected void onLeftImageBtnClicked(View v) {
		getActivity().finish();
		getActivity().overridePendingTransition(R.anim.hold,
				R.anim.bottom_out);
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Ends the refresh animation at once without requesting data again.
		mHistoryFoodPtrLv.refreshFinish();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		mHistoryFoodPtrLv.loadmoreFinish();
	}

	private void getHistoryFoods() {
		String requestUrl = Uri.parse("http://server.example/TaoTieServer").buildUpon()
				.appendPath("getFoodType_v2").build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		// The gateway MAC is the only request parameter; mDevice is non-null here because onResume
		// calls this method only in its else branch.
		params.put("mac", String.valueOf(mDevice.getMac()));
		new CommonTask2(requestUrl, "getFoodType_v2", params) {
			@Override
			protected void onPreExecute() {
				FoodHistoryFragment.this.showProgress(true);
			}

			@Override
			protected void onPostExecute(String result) {
				FoodHistoryFragment.this.showProgress(false);
				if (result == null) {
					AndroidUtils.showToast(getActivity(), "获取食材列表失败");
				} else {
					JsonObject resultJson = new JsonParser().parse(result)
							.getAsJsonObject();
					if (validateResultCode(resultJson.get("code").getAsInt())) {
						ArrayList<Food> historyFoods = new ArrayList<Food>();
						JsonArray foodsJsonArr = resultJson.get("FoodList")
								.getAsJsonArray();
						for (int i = 0; i < foodsJsonArr.size(); i++) {
							JsonObject foodJson = foodsJsonArr.get(i)
									.getAsJsonObject();
							Gson gson = new Gson();
							Food food = gson.fromJson(foodJson, Food.class);
							// 只获取已“成功”的食谱
							if (food.getStatus() == FoodAdapter.FoodStatus.DELETED) {
								historyFoods.add(food);
							}
						}
						// The filtered list is built completely before mFoods is cleared, so the
						// adapter's list changes in one step after the whole array has been read.
						mFoods.clear();
						mFoods.addAll(historyFoods);
						mHistoryFoodAdapter.notifyDataSetChanged();
					} else {
						AndroidUtils.showToast(getActivity(), "获取历史记录失败");
					}
				}
			}
		}.execute();
	}

}
