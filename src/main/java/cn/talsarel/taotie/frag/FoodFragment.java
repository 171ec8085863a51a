/*
 * Shows one stored food item for the configured gateway device and lets the user change its type,
 * amount, shelf life and storage way. The food arrives as a serialized argument. onViewCreated
 * recomputes days stored and expiry in initFood, paints the views in updateUi, then starts
 * asynchronous server queries for nutrients and up to three recommended cookbooks. Shelf-life and
 * storage-way edits go to the device first and are saved to the server only when the device
 * answers code 0; food-info edits are posted and then reloaded from the server. mFood and
 * isExpired are shared state that every UI refresh reads, and setResult hands the current food and
 * its list position back to the host activity.
 */
package cn.talsarel.taotie.frag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.CookbookActivity;
import cn.talsarel.taotie.adapter.CookbookGridAdapter;
import cn.talsarel.taotie.bean.Cookbook;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.Food;
import cn.talsarel.taotie.gateway.NotConfigActivity;
import cn.talsarel.taotie.msg.TaotieMsg;
import cn.talsarel.taotie.task.CommonTask;
import cn.talsarel.taotie.task.CommonTask2;
import cn.talsarel.taotie.task.PassThroughTask;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.TieUtils;
import cn.talsarel.taotie.view.FoodInfoDialog;
import cn.talsarel.taotie.view.GoodDaysDialog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Fragment for one food entry; it reacts to clicks on the info row, storage way, shelf-life label
 * and refresh-cookbook label through the single onClick switch.
 */
public class FoodFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Key used both for the fragment argument and for the result intent extra, so the caller reads
	 * the edited food back under the same name.
	 */
	public static final String EXTRA_FOOD = "extra_food";
	/**
	 * List position of the food in the caller; it is returned unchanged in setResult so the caller
	 * can find the item to replace.
	 */
	public static final String EXTRA_POSITION = "extra_position";

	private final Logger LOGGER = Logger.getLogger(FoodFragment.class);

	/**
	 * Gateway read from GatewayUtils in onCreate; null means no device is configured, and the
	 * fragment then closes and skips all loading.
	 */
	private DeviceInfo mDevice;
	private Food mFood;
	/**
	 * Derived from goodDays minus notifyDays; it has to be recomputed whenever either value
	 * changes, as initFood and setGoodDays do.
	 */
	private boolean isExpired;
	/**
	 * Built lazily on the first storage-way click and reused afterwards.
	 */
	private PopupWindow mStorageWayWindow;

	// Ui
	private TextView mFoodInfoTv;// 食材信息
	private View mFoodInfoView;
	private TextView mStorageDaysTv;// 已储存n 天
	private TextView mStorageWayTv;// 冰箱|冰箱贴/冷冻|冰箱贴/保存天数
	private ImageView mCoverIv;// 食材图片
	private TextView mSuggestionTv;// 建议
	private TextView mHeatTv;// 热量
	private TextView mProteinTv;// 蛋白质
	private TextView mFatTv;// 脂肪
	private TextView mCarbohydratesTv;// 碳水化合物
	private TextView mRefreshCookbookTv;// 刷新菜谱
	private TextView mGoodDaysTv;// 保鲜n天
	private CookbookGridAdapter mCookbookAdapter;
	private View mLoadRecomFoodView;// 菜谱加载 Ui

	/**
	 * The food is stored as a Serializable, so the fragment works on its own deserialized copy,
	 * not the caller's object.
	 */
	public static FoodFragment newInstance(Food food, int position) {
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_FOOD, food);
		args.putInt(EXTRA_POSITION, position);
		FoodFragment fragment = new FoodFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a configured device the activity broadcasts a finish action, opens
		// NotConfigActivity and finishes itself; the view may still be created, which is why
		// onViewCreated checks mDevice again.
		mDevice = GatewayUtils.getInstance(getActivity()).query();
		if (mDevice == null) {
			getActivity().sendBroadcast(new Intent("cn.talsarel.com.action.FINISH"));
			startActivity(new Intent(getActivity(), NotConfigActivity.class));
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_food, container, false);
		mFoodInfoView = rootView.findViewById(R.id.view_food_info2);
		mFoodInfoView.setOnClickListener(this);
		mFoodInfoTv = (TextView) rootView.findViewById(R.id.txt_food_info2);
		mStorageDaysTv = (TextView) rootView
				.findViewById(R.id.txt_food_storage_days);
		mStorageWayTv = (TextView) rootView
				.findViewById(R.id.txt_food_storage_way);
		mStorageWayTv.setOnClickListener(this);
		mCoverIv = (ImageView) rootView.findViewById(R.id.img_food_cover);
		mGoodDaysTv = (TextView) rootView.findViewById(R.id.txt_food_good_days);
		mGoodDaysTv.setOnClickListener(this);
		mSuggestionTv = (TextView) rootView.findViewById(R.id.txt_suggestion);
		mHeatTv = (TextView) rootView.findViewById(R.id.txt_heat);
		mProteinTv = (TextView) rootView.findViewById(R.id.txt_protein);
		mFatTv = (TextView) rootView.findViewById(R.id.txt_fat);
		mCarbohydratesTv = (TextView) rootView
				.findViewById(R.id.txt_carbohydrates);
		mRefreshCookbookTv = (TextView) rootView
				.findViewById(R.id.txt_refresh_cookbook);
		mRefreshCookbookTv.setOnClickListener(this);
		// 正在加载推荐菜谱
		mLoadRecomFoodView = rootView.findViewById(R.id.view_loading);

		// Starts with no cookbooks; getRecommCookBook fills it once the server answers.
		mCookbookAdapter = new CookbookGridAdapter(getActivity(), null);
		GridView recommendCookbookGv = (GridView) rootView
				.findViewById(R.id.grid_recommend_cookbook);
		recommendCookbookGv.setAdapter(mCookbookAdapter);
		recommendCookbookGv.setFocusable(false);
		recommendCookbookGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter may return null for a position, so such a click is ignored.
				Cookbook cookbook = mCookbookAdapter.getItem(position);
				if (cookbook != null) {
					Intent intent = new Intent(getActivity(),
							CookbookActivity.class);
					intent.putExtra("extra_cookbook", cookbook);
					startActivity(intent);
				}
			}
		});

		createTitleBar(rootView);
		initTitleBar();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The food is read here rather than in onCreate; nothing is shown or requested unless both
		// device and food exist.
		mFood = (Food) getArguments().getSerializable(EXTRA_FOOD);
		if (mDevice != null && mFood != null) {
			initFood();
			updateUi();
			getNutrients();
			getRecommCookBook();// 请求推荐菜谱
		}
	}

	private void initTitleBar() {
		setTitle(R.string.food_title);
		showLeftIcon(true);
		showRightIcon(false);
	}

	@Override
	protected void onLeftImageBtnClicked(View v) {
		getActivity().finish();
	}

	private void initFood() {
		// 修正服务器返回数据的错误数据
		if (mFood.getParentId() == 0) {
			mFood.setParentId(mFood.getTypeId());
		}

		// 重新计算已存放天数
		long second = 0L;
		int storageDays = 0;
		// logTime is in seconds, so it is scaled to milliseconds and the elapsed time back to
		// seconds. Example: logged 3 days and 5 hours ago gives 277200 seconds, and 277200 / 86400
		// truncates to 3 days. A log time in the future gives a negative value and leaves the
		// count at 0.
		second = (System.currentTimeMillis() - new Date(
				mFood.getLogTime() * 1000L).getTime()) / 1000;
		if (second >= 0) {
			storageDays = (int) (second / 86400);
		}
		mFood.setNotifyDays(storageDays);
		//判断过期
		isExpired = mFood.getGoodDays() - mFood.getNotifyDays() <= 0;
	}

	/**
	 * Relies on initFood having set notifyDays and isExpired; it only reads mFood and writes
	 * views.
	 */
	private void updateUi() {
		updateFoodInfoUi();
		updateStorageWayUi();// 存储方式
		updateSuggestionUi();
		//保质期标签
		int tempDrawableResId = isExpired ? R.drawable.img_tag_expired : R.drawable.img_tag_fresh;
		mStorageDaysTv.setCompoundDrawablesWithIntrinsicBounds(tempDrawableResId, 0, 0, 0);
		// 保存天数
		mStorageDaysTv.setText(String.format(
				getString(R.string.storage_days_label), mFood.getNotifyDays()));
		mCoverIv.setImageResource(new TieUtils(getActivity()).getCover(mFood
				.getParentId()));
		// 保鲜天数
		mGoodDaysTv.setText(String.format(getString(R.string.fresh_day_label),
				mFood.getGoodDays()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_food_good_days:
			// 修改保鲜天数
			new GoodDaysDialog(getActivity(), mFood)
					.setOnGoodDaysChangedListener(
							new GoodDaysDialog.OnGoodDaysChangeListener() {

								@Override
								public void onGoodDaysChanged(int newGoodDays) {
									// Keeps the current storage way and changes only the number of
									// days.
									setGoodDays(mFood.getStorageWay(),
											newGoodDays);
								}
							}).create();
			break;
		case R.id.txt_refresh_cookbook:
			getRecommCookBook();
			break;
		case R.id.view_food_info2:
			// 修改食材

			new FoodInfoDialog(getActivity(), mFood)
					.setOnFoodInfoChangedListener(
							new FoodInfoDialog.OnFoodInfoChangedListener() {

								@Override
								public void onFoodInfoChanged(int typeId,
										String name, int weight) {
									// 更新食材信息
									mFood.setTypeId(typeId);
									mFood.setTypeName(name);
									mFood.setAmount(weight);
									updateRemoteFood();
									updateFoodInfoUi();
									getRemoteFood();
								}
							}).create();
			break;
		case R.id.txt_food_storage_way:
			// 判断能否冷冻
			if (mFood.getFreezingDays() == 0) {
				AndroidUtils.showToast(getActivity(), "该食材不建议冷冻");
			} else {
				setStorageWay();
			}
			break;
		default:
			break;
		}
	}

	private void updateStorageWayUi() {
		String storageWayLabel = getString(R.string.refrigerated_label);
		int storageWayResId = R.drawable.ic_refrigerated;
		// 1: 冷冻
		if (mFood.getStorageWay() == 1) {
			storageWayLabel = getString(R.string.freeze_label);
			storageWayResId = R.drawable.ic_freeze;
		}
		mStorageWayTv.setText(storageWayLabel);
		mStorageWayTv.setCompoundDrawablesWithIntrinsicBounds(storageWayResId,
				0, 0, 0);
	}

	private void updateSuggestionUi() {
		String tempSuggestion = null;
		if (isExpired) {
			tempSuggestion = getString(R.string.food_suggestion_label2);
		} else {
			tempSuggestion = String.format(
					getString(R.string.food_suggestion_label),
					mFood.getGoodDays());
		}

		mSuggestionTv.setText(tempSuggestion);
	}

	private void updateFoodInfoUi() {
		String foodInfo = null;
		// getUnit must be non-null. Grams show as kilograms with one decimal (1500 g gives
		// "1.5kg"), millilitres as litres with two decimals (750 ml gives "0.75L"), and any other
		// unit as the raw integer followed by the unit.
		if (mFood.getUnit().equals("g")) {
			foodInfo = String.format(Locale.CHINESE, "%s/%.1fkg",
					mFood.getTypeName(), mFood.getAmount() / 1000f);
		} else if (mFood.getUnit().equals("ml")) {
			foodInfo = String.format(Locale.CHINESE, "%s/%.2fL",
					mFood.getTypeName(), mFood.getAmount() / 1000f);
		} else {
			foodInfo = String.format(Locale.CHINESE, "%s/%d%s",
					mFood.getTypeName(), mFood.getAmount(), mFood.getUnit());
		}
		mFoodInfoTv.setText(foodInfo);
		// Uses the same expired/fresh tag as the storage-days label, so both change together.
		mFoodInfoTv.setCompoundDrawablesWithIntrinsicBounds(
				isExpired ? R.drawable.img_tag_expired
						: R.drawable.img_tag_fresh, 0, 0, 0);
	}

	@SuppressLint("InflateParams")
	private void setStorageWay() {
		// The click listeners read mFood when clicked, so they see the current food even after
		// getRemoteFood replaces it.
		if (mStorageWayWindow == null) {
			View storageWayView = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_storage_way, null, false);
			mStorageWayWindow = new PopupWindow(storageWayView,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// 切换成冷冻方式
			storageWayView.findViewById(R.id.txt_storage_freeze)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mStorageWayWindow.dismiss();
							// Freezing switches the shelf life to the food's freezing period;
							// refrigerating switches back to its storage period.
							setGoodDays(1,
									mFood.getFreezingDays());
						}
					});

			// 切换成冰箱方式
			storageWayView.findViewById(R.id.txt_storage_refrigerated)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mStorageWayWindow.dismiss();
							setGoodDays(0,
									mFood.getStorageDays());
						}
					});
		}

		mStorageWayWindow.setTouchable(true);
		// A background drawable together with focusable and touchable lets the popup close on a
		// touch outside it or on the back key.
		mStorageWayWindow.setBackgroundDrawable(new BitmapDrawable());
		mStorageWayWindow.setFocusable(true);
		mStorageWayWindow.showAsDropDown(mStorageWayTv);
	}

	/**
	 * Only goodDays is sent to the device, keyed by tie id and batch id; storageWay is kept
	 * locally and reaches the server only through updateRemoteFood after the device accepts.
	 */
	private void setGoodDays(final int storageWay, final int goodDays) {
		new PassThroughTask(BLNetwork.getInstanceBLNetwork(getActivity()),
				mDevice, TaotieMsg.getMsgUpdateBatchDays(mFood.getTieId(),
						mFood.getBatchId(), goodDays)) {
			private ProgressDialog mDialog;

			@Override
			protected void onPreExecute() {
				mDialog = new ProgressDialog(getActivity());
				mDialog.setMessage("更改保质期中...");
				mDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				mDialog.dismiss();
				LOGGER.info("修改冰箱贴 tieId=" + mFood.getTieId() + "的默认保鲜期为"
						+ goodDays + "天, " + "返回结果:" + result);

				// The device reply is parsed as JSON with a numeric "code"; any code other than 0
				// is turned into a message by GatewayUtils.
				JsonElement element = new JsonParser().parse(result);
				int code = element.getAsJsonObject().get("code").getAsInt();
				if (code == 0) {
					// 更新本地数据并同步到服务器
					mFood.setStorageWay(storageWay);
					mFood.setGoodDays(goodDays);
					// The new shelf life decides anew whether the food is expired.
					isExpired = mFood.getGoodDays() - mFood.getNotifyDays() <= 0;
					updateUi();
					// Runs only after the device accepted the change, so server and device hold
					// the same shelf life.
					updateRemoteFood();
				} else {
					AndroidUtils.showToast(getActivity(), "保鲜天数修改失败");
					// The error dialog is skipped while the activity is finishing.
					if (!getActivity().isFinishing()) {
						AndroidUtils.showDialog(getActivity(),
								getString(R.string.dialog_gateway_title),
								GatewayUtils.getExceptionMsgByCode(code));
					}
				}
			}
		}.execute();
	}

	/**
	 * Posts every editable field, including the recomputed notify_days, so the server copy matches
	 * what the screen shows.
	 */
	private void updateRemoteFood() {
		Uri.Builder builder = Uri.parse("http://api.example/TaoTieServer").buildUpon()
				.appendPath("updateFoodInfo");
		String uri = builder.build().toString();
		// A TreeMap iterates its keys in alphabetical order, so parameters are always passed to
		// CommonTask in a fixed order.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("log_id", String.valueOf(mFood.getLogId()));
		params.put("type_id", String.valueOf(mFood.getTypeId()));
		params.put("tie_name", mFood.getTieName());
		params.put("type_name", mFood.getTypeName());
		params.put("status", String.valueOf(mFood.getStatus()));
		params.put("amount", String.valueOf(mFood.getAmount()));
		params.put("good_days", String.valueOf(mFood.getGoodDays()));
		params.put("notify_days", String.valueOf(mFood.getNotifyDays()));
		params.put("storage_way", String.valueOf(mFood.getStorageWay()));
		new CommonTask(uri, "updateFoodInfo", params) {

			private ProgressDialog mDialog;

			@Override
			protected void onPreExecute() {
				mDialog = new ProgressDialog(getActivity());
				mDialog.setMessage("修改食材资料中...");
				mDialog.show();
			}

			@Override
			protected void onPostExecute(Integer resultCode) {
				mDialog.dismiss();
				// On success the edited food becomes the result; on failure the result is
				// RESULT_OK with no data.
				if (validateResultCode(resultCode)) {
					setResult(mFood);
					AndroidUtils.showToast(getActivity(), "修改食材信息成功");
				} else {
					setResult(null);
					AndroidUtils.showToast(getActivity(), "修改食材信息失败");
				}
			}
		}.execute();
	}

	/**
	 * 根据logID获取food
	 */
	private void getRemoteFood() {
		String url = "http://api.example/TaoTieServer";
		Uri.Builder builder = Uri.parse(url).buildUpon()
				.appendPath("queryIndividualFood_v2");
		String uri = builder.build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("log_id", String.valueOf(mFood.getLogId()));
		// The single food is looked up by its log id and the device's MAC address.
		params.put("mac", mDevice.getMac());

		new CommonTask2(uri, "queryIndividualFood_v2", params) {
			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					JsonParser parser = new JsonParser();
					JsonObject resultJson = parser.parse(result)
							.getAsJsonObject();
					int code = resultJson.get("code").getAsInt();
					// This query signals success with 200 rather than through validateResultCode.
					if (code == 200) {
						Gson gson = new Gson();
						JsonObject foodJson = resultJson.get("mn_list")
								.getAsJsonObject();
						Food food = gson.fromJson(foodJson, Food.class);
						if (food != null) {
							// The server record replaces mFood completely; initFood then
							// re-applies the parent-id fallback and recomputes days and expiry
							// before the UI reads them.
							mFood = food;
							setResult(mFood);
							initFood();
							updateUi();
							getNutrients();
							getRecommCookBook();
						}
					}
				}
			}
		}.execute();
	}

	/**
	 * 获取营养成份
	 */
	private void getNutrients() {
		String url = "http://api.example/TaoTieServer";
		Uri.Builder builder = Uri.parse(url).buildUpon()
				.appendPath("queryMaterialNutrient");
		String uri = builder.build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("type_id", String.valueOf(mFood.getTypeId()));

		new CommonTask2(uri, "queryMaterialNutrient", params) {
			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					JsonParser parser = new JsonParser();
					JsonObject resultJson = parser.parse(result)
							.getAsJsonObject();
					int code = resultJson.get("code").getAsInt();
					// A failing code is ignored silently; only a null response shows the failure
					// toast.
					if (validateResultCode(code)) {
						JsonArray mnArr = resultJson.get("mn_list")
								.getAsJsonArray();
						// Entries are read by position: 0 protein, 1 fat, 2 carbohydrates, 3 heat.
						// With fewer than four entries the nutrient views keep their previous
						// text.
						if (mnArr != null && mnArr.size() >= 4) {
							JsonObject proteinJson = mnArr.get(0)
									.getAsJsonObject();
							JsonObject fatJson = mnArr.get(1).getAsJsonObject();
							JsonObject carbonJson = mnArr.get(2)
									.getAsJsonObject();
							JsonObject heatJson = mnArr.get(3).getAsJsonObject();

							float protein = proteinJson.get("amount_per_unit")
									.getAsFloat();
							float fat = fatJson.get("amount_per_unit")
									.getAsFloat();
							float carbon = carbonJson.get("amount_per_unit")
									.getAsFloat();
							float heat = heatJson.get("amount_per_unit")
									.getAsFloat();

							// Each value is shown with two decimals, for example 12.3456 as
							// "12.35".
							mProteinTv.setText(String.format("%.2f", protein));
							mFatTv.setText(String.format("%.2f", fat));
							mCarbohydratesTv.setText(String.format("%.2f",
									carbon));
							mHeatTv.setText(String.format("%.2f", heat));
						}
					}
				} else {
					AndroidUtils.showToast(getActivity(), "获取营养数据失败");
				}
			}
		}.execute();
	}

	/**
	 * 获取推荐的菜谱
	 */
	private void getRecommCookBook() {
		String url = "http://api.example/TaoTieServer";
		Uri.Builder builder = Uri.parse(url).buildUpon()
				.appendPath("reCommendCookbooks");
		String uri = builder.build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("type_id", String.valueOf(mFood.getTypeId()));
		new CommonTask2(uri, "reCommendCookbooks", params) {
			@Override
			protected void onPreExecute() {
				// The loading view stays visible from request start until the response arrives,
				// whether it succeeds or fails.
				mLoadRecomFoodView.setVisibility(View.VISIBLE);
			}

			@Override
			protected void onPostExecute(String result) {
				mLoadRecomFoodView.setVisibility(View.GONE);
				if (result != null) {
					JsonParser parser = new JsonParser();
					JsonObject resultJson = parser.parse(result)
							.getAsJsonObject();
					int code = resultJson.get("code").getAsInt();
					if (validateResultCode(code)) {
						ArrayList<Cookbook> cookbooks = new ArrayList<Cookbook>();
						JsonArray cookbookArr = resultJson.get("cb_list")
								.getAsJsonArray();
						// Caps the list at three: 5 entries give 3, 2 give 2, and an empty array
						// yields an empty list that clears the grid.
						int cookbookNum = cookbookArr.size() > 3 ? 3
								: cookbookArr.size();

						for (int i = 0; i < cookbookNum; i++) {
							JsonObject cookbookJson = cookbookArr.get(i)
									.getAsJsonObject();
							Cookbook cookbook = new Gson().fromJson(
									cookbookJson, Cookbook.class);
							cookbooks.add(cookbook);
						}

						mCookbookAdapter.setCookbooks(cookbooks);
						mCookbookAdapter.notifyDataSetChanged();
					}
				} else {
					AndroidUtils.showToast(getActivity(), "获取推荐菜谱失败");
				}
			}
		}.execute();
	}

	/**
	 * Always reports RESULT_OK; a null food gives a null intent, so the caller must tell success
	 * by the presence of data.
	 */
	private void setResult(Food food) {
		Intent intent = null;
		if (food != null) {
			intent = new Intent();
			intent.putExtra(EXTRA_FOOD, food);
			intent.putExtra(EXTRA_POSITION,
					getArguments().getInt(EXTRA_POSITION));
		}
		getActivity().setResult(Activity.RESULT_OK, intent);
	}

}
