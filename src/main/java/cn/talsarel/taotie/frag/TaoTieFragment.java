/*
 * Main screen that lists the foods stored on the user's gateway device above a swipeable header of
 * diet charts. onCreate sends the user to login or gateway setup if either record is missing.
 * getDataString asks the gateway for a data string, which a background task parses into mFoods;
 * getDietData fetches diet data over HTTP and shows or hides an empty-diet view. Gateway error
 * codes start repair work on worker threads tracked in mFixGatewayThread. A broadcast receiver,
 * registered in onViewCreated and unregistered in onDestroyView, reloads data on connectivity or
 * refresh broadcasts.
 */
package cn.talsarel.taotie.frag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.FoodActivity;
import cn.talsarel.taotie.activity.FoodHistoryActivity;
import cn.talsarel.taotie.activity.LoginActivity;
import cn.talsarel.taotie.activity.SettingActivity;
import cn.talsarel.taotie.adapter.DietPagerAdapter;
import cn.talsarel.taotie.adapter.FoodAdapter;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.Food;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.gateway.NotConfigActivity;
import cn.talsarel.taotie.msg.TaotieMsg;
import cn.talsarel.taotie.task.AddDeviceTask;
import cn.talsarel.taotie.task.CommonTask2;
import cn.talsarel.taotie.task.ConnectGatewayTask;
import cn.talsarel.taotie.task.FixGatewayOfflineTask;
import cn.talsarel.taotie.task.FixGatewayResetTask;
import cn.talsarel.taotie.task.FixGatewayTask;
import cn.talsarel.taotie.task.GetFoodsByDataStringTask;
import cn.talsarel.taotie.task.PassThroughTask;
import cn.talsarel.taotie.task.QueryGatewayStateTask;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.UserUtils;
import cn.talsarel.taotie.view.PullToRefreshLayout;
import cn.talsarel.taotie.view.PullableListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.update.UmengUpdateAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class TaoTieFragment extends BaseFragment implements
		PullToRefreshLayout.OnRefreshListener {

	private ViewPager mViewPager;
	private DietPagerAdapter mPagerAdapter;

	private PullToRefreshLayout mFoodsPtrLv;
	private PullableListView mFoodsLv;
	/**
	 * Passed to FoodAdapter and changed in place here by clear, addAll, set and swap, so each
	 * change is followed by notifyDatasetChanged.
	 */
	private ArrayList<Food> mFoods;
	private FoodAdapter mFoodAdapter;

	private TextView mWarnTv;

	private DeviceInfo mDevice;
	private User mUser;

	public static final String ACTION_REFRESH_FOODS = "cn.talsarel.com.action.REFRESH_FOODS";
	private BLNetwork mBlNetwork;
	private static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Request code for FoodActivity, matched in onActivityResult.
	 */
	private static final int REQUEST_FOOD = 0x3E9;

	private ViewStub mEmptyDietStub;
	private View mEmptyDietView;
	/**
	 * Latest worker thread started by startTask; stopTask interrupts it and clears the field.
	 */
	private Thread mFixGatewayThread = null;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (context == null || intent == null) {
				return;
			}

			String action = intent.getAction();
			switch (action) {
			case ACTION_CONNECTIVITY_CHANGE:
				// The Activity's ConnectivityManager is used, not the receiver's context. With a
				// connected network the warning is hidden and both the food list and diet data
				// reload; otherwise the no-network warning is shown.
				ConnectivityManager cm = (ConnectivityManager) getActivity()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();

				if (networkInfo != null && networkInfo.isConnected()) {
					setWarnView(false, 0);

					getDataString();
					getDietData();
				} else {

					setWarnView(true, R.string.unavaliable_network_message);
				}
				break;
			case ACTION_REFRESH_FOODS:
				getDataString();
				getDietData();
				break;
			case "cn.talsarel.com.action.FINISH":
				// Finishes the whole host activity, not just this fragment.
				getActivity().finish();
				break;
			}

		}
	};
	/**
	 * 点击item打开食材详情
	 */
	private AdapterView.OnItemClickListener mFoodItemClickedListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

			// 如果存在打开数据，则关闭所有数据
			if (mFoodAdapter.getOpenItems().get(0) != -1) {
				mFoodAdapter.closeAllItems();

			} else {
				// 减去列表的两个头部
				int fixedPos = position - 2;
				Food food = mFoodAdapter.getItem(fixedPos);

				if (food != null) {
					Intent intent = new Intent(getActivity(),
							FoodActivity.class);
					intent.putExtra("extra_food", food);
					intent.putExtra("extra_position", fixedPos);
					startActivityForResult(intent, REQUEST_FOOD);
				}
			}
		}
	};
	private FoodAdapter.OnFoodSortedListener mSortFoodsListener = new FoodAdapter.OnFoodSortedListener() {

		public void onFoodSorted() {

			// Reverses mFoods in place. With 4 foods, lastIndex is 3 and i runs 0..1, swapping
			// (0,3) and (1,2). With 5 foods, i runs 0..2 and the last swap (2,2) changes nothing.
			int lastIndex = mFoods.size() - 1;
			for (int i = 0; i <= lastIndex / 2; i++) {
				Collections.swap(mFoods, i, lastIndex - i);
			}
			mFoodAdapter.notifyDatasetChanged();
		}
	};
	/**
	 * 删除食材事件监听
	 */
	private FoodAdapter.OnFoodDeletedListener mDelFoodListener = new FoodAdapter.OnFoodDeletedListener() {

		public void onFoodDeleted(final Food food) {

			if (food != null) {
				// Sends a batch-delete message built from the food's tie and batch ids. Only a
				// reply with code 0 shows a toast and reloads the list; other codes are ignored.
				new PassThroughTask(mBlNetwork, mDevice,
						TaotieMsg.getMsgDeleteBatch(food.getTieId(),
								food.getBatchId())) {

					protected void onPostExecute(String result) {
						// 判断删除是否成功
						JsonObject resultJson = new JsonParser().parse(result)
								.getAsJsonObject();
						if (resultJson.get("code").getAsInt() == 0) {
							AndroidUtils.showToast(getActivity(), "删除成功");
							getDataString();
						}
					}
				}.execute();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 判断是否已经登录
		mUser = UserUtils.getInstance(getActivity()).query();
		if (mUser == null) {
			startActivity(new Intent(getActivity(), LoginActivity.class));
			getActivity().finish();
		} else {
			// 判断是否已经配置网关
			mDevice = GatewayUtils.getInstance(getActivity()).query();
			if (mDevice == null) {
				startActivity(new Intent(getActivity(),
						NotConfigActivity.class));
				getActivity().finish();
			} else {
				mFoods = new ArrayList<Food>();
				mBlNetwork = BLNetwork.getInstanceBLNetwork(getActivity());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.frag_taotie, container, false);

		mFoodsPtrLv = (PullToRefreshLayout) rootView
				.findViewById(R.id.refresh_view);
		mFoodsPtrLv.setOnRefreshListener(this);

		mFoodsLv = (PullableListView) rootView.findViewById(R.id.content_view);
		// 添加头布局
		View header = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_diet_pager, mFoodsLv, false);
		// Kept for showEmptyDietView, which inflates it on the first 404 from getDietData.
		mEmptyDietStub = (ViewStub) header.findViewById(R.id.viewstub_empty_diet);
		
		// Three pages are added; onResume's dinner action selects getCount() - 1, which is the
		// DinningTableFragment added last.
		mPagerAdapter = new DietPagerAdapter(getActivity()
				.getSupportFragmentManager());
		mPagerAdapter.addFragment(new DietCountFragment());
		mPagerAdapter.addFragment(new DietRatioFragment());
		mPagerAdapter.addFragment(new DinningTableFragment());

		mViewPager = (ViewPager) header.findViewById(R.id.pager_diet);
		mViewPager.setAdapter(mPagerAdapter);

		CirclePageIndicator indicator = (CirclePageIndicator) header
				.findViewById(R.id.indicator_circles);
		indicator.setViewPager(mViewPager);

		mFoodAdapter = new FoodAdapter(getActivity(), mFoods);
		mFoodAdapter.setOnFoodSortedListener(mSortFoodsListener);
		mFoodAdapter.setOnFoodDeletedListener(mDelFoodListener);
		mFoodsLv.setOnItemClickListener(mFoodItemClickedListener);
		// The header is added before setAdapter because older ListView versions reject
		// addHeaderView after an adapter is set.
		mFoodsLv.addHeaderView(header);
		mFoodsLv.setAdapter(mFoodAdapter);

		mWarnTv = (TextView) rootView.findViewById(R.id.txt_warn_message);

		// The title bar must be created before initTitleBar configures its logo and icons.
		createTitleBar(rootView);
		initTitleBar();

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (mDevice == null || mUser == null) {
			return;
		}

		// The DINNER action is registered, but the receiver's switch has no case for it, so it is
		// received and ignored.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CONNECTIVITY_CHANGE);
		filter.addAction(ACTION_REFRESH_FOODS);
		filter.addAction("cn.talsarel.taotie.action.DINNER");
		filter.addAction("cn.talsarel.com.action.FINISH");
		getActivity().registerReceiver(mBroadcastReceiver, filter);

		// When the gateway was marked reset, the device is re-added and its state queried. Reset
		// repair starts only if the state is "LOCAL" and the activity is still alive. Otherwise
		// the update check runs and a refresh is triggered.
		if (GatewayUtils.getInstance(getActivity()).isReseted()) {
			new AddDeviceTask(mDevice, mBlNetwork, true) {

				@Override
				protected void onPostExecute(Boolean result) {
					new QueryGatewayStateTask(mBlNetwork, mDevice) {

						@Override
						protected void onPostExecute(String state) {

							if (state.equals("LOCAL")
									&& getActivity() != null
									&& !getActivity().isFinishing()) {
								setupFixGatewayResetTask();
							}
						}
					}.execute();
				}
			}.execute();
		} else {
			UmengUpdateAgent.update(getActivity()); // 自动更新
			mFoodsPtrLv.autoRefresh(); // 触发刷新
		}
	}

	private void initTitleBar() {

		showLeftIcon(false);
		showLogo(true);
		setLogo(R.drawable.img_logo_letter_white);

		showRightIcon(true);
		setRightIcon(R.drawable.ic_menu_person);

	}

	public void onResume() {
		super.onResume();

		// 添加设备后刷新数据
		new AddDeviceTask(mDevice, mBlNetwork, true) {

			@Override
			protected void onPostExecute(Boolean result) {

				getDataString();
			}
		}.execute();

		// 判断是否选中晚餐
		Intent intent = getActivity().getIntent();
		// An extra_action of the dinner action jumps the pager to its last page.
		if (intent != null && intent.hasExtra("extra_action")) {
			String action = intent.getStringExtra("extra_action");
			if (action.equals("cn.talsarel.taotie.action.DINNER")) {
				mViewPager.setCurrentItem(mPagerAdapter.getCount() - 1);
			}
		}

	}

	protected void onRightImageBtnClicked(View rightImg) {
		super.onRightImageBtnClicked(rightImg);

		startActivity(new Intent(getActivity(), SettingActivity.class));
	}

	public void onRefresh(PullToRefreshLayout pullRefreshView) {
		// 获取数据字符串
		getDataString();
		getDietData();
	}

	public void onLoadMore(PullToRefreshLayout pullRefreshView) {

		// Pull-up opens the history screen instead of loading more rows, then ends the load-more
		// state at once.
		startActivity(new Intent(getActivity(), FoodHistoryActivity.class));
		getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.hold);
		mFoodsPtrLv.loadmoreFinish();
	}

	/**
	 * 设置error view的情况
	 */
	private void setWarnView(boolean visibility, int msgId) {

		if (visibility) {
			mWarnTv.setVisibility(View.VISIBLE);
			mWarnTv.setText(msgId);
		} else {
			mWarnTv.setVisibility(View.GONE);
		}
	}

	private boolean isWarnViewVisible() {

		return mWarnTv.getVisibility() == View.VISIBLE ? true : false;
	}

	private void showEmptyDietView() {
		// A ViewStub inflates only once; later calls show the inflated view again.
		if (mEmptyDietView == null) {
			mEmptyDietStub.setLayoutResource(R.layout.view_diet_empty);
			mEmptyDietView = mEmptyDietStub.inflate();
		}
		mEmptyDietView.setVisibility(View.VISIBLE);
	}
	
	private void hideEmptyDietView() {
		if (mEmptyDietView != null) {
			mEmptyDietView.setVisibility(View.GONE);
		}
	}

	private void getDataString() {
		// Dispatches on the reply's code. 0 parses the data string. -7 means the gateway was
		// reset. -100 and -3 start offline repair. Any other code only ends the refresh. On code 0
		// the refresh is ended later, in getFoodsByDataString.
		new PassThroughTask(mBlNetwork, mDevice, TaotieMsg.getMsgQueryTieList()) {

			protected void onPostExecute(String result) {
				// 获取数据字符串
				JsonObject resultJson = new JsonParser().parse(result).getAsJsonObject();
				int code = resultJson.get("code").getAsInt();

				switch (code) {
				case 0:
					/* 获取食材列表 */
					if (isWarnViewVisible()) {
						setWarnView(false, 0);
					}

					String dataStr = resultJson.get("data").getAsString();
					getFoodsByDataString(dataStr);
					break;
				case -7:// 网关已被重置，提示用户
					mFoodsPtrLv.refreshFinish();

					// Clears the list and disables clicks. The reset flag is stored so that the
					// next onViewCreated runs the reset repair.
					mFoods.clear();
					mFoodsLv.setOnItemClickListener(null);
					mFoodsLv.setEnabled(false);
					mFoodAdapter.setStatus(FoodAdapter.STATUS_LOSE_GATEWAY);
					mFoodAdapter.notifyDatasetChanged();
					GatewayUtils.getInstance(getActivity()).setReseted(true);

					AndroidUtils.showToast(getActivity(),
							R.string.gateway_reseted_message);
					break;
				case -100:
				case -3:
					mFoodsPtrLv.refreshFinish();

					// 显示网关重新连接进度条
					showTitle(true);
					setTitle("连接中...");

					// The title shows "连接中..." until the offline task's callback clears it.
					setupFixGatewayOfflineTask();
					break;
				default:
					mFoodsPtrLv.refreshFinish();
					break;
				}
			}
		}.execute();
	}

	private void getFoodsByDataString(String dataString) {

		// Parsing uses the gateway MAC along with the data string.
		GetFoodsByDataStringTask task = new GetFoodsByDataStringTask(
				dataString, mDevice.getMac()) {

			@Override
			protected void onPostExecute(ArrayList<Food> foods) {
				mFoodsPtrLv.refreshFinish();

				// A null result is treated as failure: mFoods keeps its old contents, the status
				// returns to normal and an error toast is shown. An empty list disables the list
				// and its clicks and shows the empty status.
				if (foods != null) {

					mFoods.clear();
					mFoods.addAll(foods);
					mFoodAdapter.setFoods(mFoods);

					if (foods.size() == 0) {
						mFoodsLv.setEnabled(false);
						mFoodsLv.setOnItemClickListener(null);
						mFoodAdapter.setStatus(FoodAdapter.STATUS_EMPTY);
					} else {
						mFoodsLv.setEnabled(true);
						mFoodsLv.setOnItemClickListener(mFoodItemClickedListener);
						mFoodAdapter.setStatus(FoodAdapter.STATUS_NORMAL);
					}
				} else {
					mFoodAdapter.setStatus(FoodAdapter.STATUS_NORMAL);

					AndroidUtils.showToast(getActivity(), "获取食材列表失败");
				}
				// Runs on every result so no item stays open across a reload.
				mFoodAdapter.closeAllItems();
				mFoodAdapter.notifyDatasetChanged();
			}
		};

		// executeOnExecutor with the thread pool lets this task run alongside other AsyncTasks
		// instead of waiting in the default serial queue. That method exists only from Honeycomb
		// on, so older versions call execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private void getDietData() {
		String DIET_DATA_URL = "http://api.example/TaoTieServer";
		String method = "nutrientEquilibrium_v2"; // 营养均衡

		// The method name is appended as a path segment to the base URL, and the gateway MAC is
		// sent as the only parameter.
		String url = Uri.parse(DIET_DATA_URL).buildUpon().appendPath(method)
				.build().toString();

		Map<String, String> params = new TreeMap<>();
		params.put("mac", mDevice.getMac());

		CommonTask2 task = new CommonTask2(url, method, params) {

			@Override
			protected void onPostExecute(String result) {

				// A null result, or an activity that is gone or finishing, is ignored so no views
				// are touched.
				if (result == null || getActivity() == null
						|| getActivity().isFinishing()) {
					return;
				}
				
				JsonObject json = new JsonParser().parse(result).getAsJsonObject();
				
				int code = json.get("code").getAsInt();
				// Every 404 shows the empty-diet view; showEmptyDietView inflates it only once.
				if (code == 404) {
					showEmptyDietView();
				} else {
					// Any code other than 404 refreshes the pager pages and hides the empty view
					// if it was ever inflated.
					mPagerAdapter.notifyDataSetChanged();
					hideEmptyDietView();
				}
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * 修复重置后的网关
	 */
	private void setupFixGatewayResetTask() {

		// The dialog stays up until the repair callback dismisses it, which happens only if the
		// fragment is still attached.
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage("同步饕餮中控数据...");
		dialog.show();

		FixGatewayResetTask task = new FixGatewayResetTask(mBlNetwork, mDevice,
				mUser);
		task.setFixGatewayCallback(new FixGatewayTask.FixGatewayCallback() {

			public void onFixGateway(final boolean result,
					DeviceInfo deviceInfo) {

				if (getActivity() != null && !getActivity().isFinishing()
						&& isAdded()) {
					dialog.dismiss();

					// On success the new device replaces mDevice and the stored record, and the
					// reset flag is cleared. The list is then reloaded with the new device.
					if (result && deviceInfo != null) {
						mDevice = deviceInfo;
						GatewayUtils gatewayUtil = GatewayUtils
								.getInstance(getActivity());
						gatewayUtil.update(deviceInfo);
						gatewayUtil.setReseted(false);

						getDataString();
					}

					// The result toast is posted through runOnUiThread.
					getActivity().runOnUiThread(new Runnable() {

						public void run() {
							AndroidUtils
									.showToast(
											getActivity(),
											result ? R.string.gateway_fixed_success_message
													: R.string.gateway_fixed_failed_message);
						}
					});

					stopTask();
				}
			}
		});
		startTask(task, "FixGatewayResetTask");
	}

	/**
	 * 处理饕餮中控离线
	 */
	private void setupFixGatewayOfflineTask() {

		FixGatewayOfflineTask task = new FixGatewayOfflineTask(mBlNetwork,
				mDevice);
		task.setFixGatewayCallback(new FixGatewayTask.FixGatewayCallback() {

			public void onFixGateway(final boolean result,
					DeviceInfo deviceInfo) {

				if (getActivity() != null && !getActivity().isFinishing()
						&& isAdded()) {

					// Stops this worker before the UI thread may start the reconnect task.
					stopTask();

					getActivity().runOnUiThread(new Runnable() {

						public void run() {
							// 隐藏网关重新连接进度条
							setTitle("");
							showLogo(true);

							// Success reloads the list. Failure shows the offline warning and
							// starts the connect task.
							if (result) {
								getDataString();
							} else {// 设置网关重新连接状态浮层
								setWarnView(true,
										R.string.gateway_offline_message);

								setupConnectGatewayTask();
							}
						}
					});
				}
			}
		});
		startTask(task, "FixGatewayOfflineTask");
	}

	private void startTask(Runnable task, String name) {

		// Stores the new thread in mFixGatewayThread without stopping any thread already stored
		// there.
		mFixGatewayThread = new Thread(task, name);
		mFixGatewayThread.start();
	}

	private void stopTask() {

		// Does nothing when no thread is stored; otherwise interrupts the thread and forgets it.
		if (mFixGatewayThread != null) {
			mFixGatewayThread.interrupt();
			mFixGatewayThread = null;
		}
	}

	/**
	 * 修复失败后连接饕餮中控
	 */
	private void setupConnectGatewayTask() {

		ConnectGatewayTask task = new ConnectGatewayTask(mBlNetwork, mDevice);
		task.setFixGatewayCallback(new FixGatewayTask.FixGatewayCallback() {

			// The connect result is ignored: the worker is stopped and the list reloaded either
			// way.
			public void onFixGateway(boolean result, DeviceInfo deviceInfo) {

				stopTask();
				getDataString();
			}
		});
		startTask(task, "ConnectGatewayTask");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_FOOD) {

			if (data != null) {
				int position = data.getIntExtra("extra_position", -1);
				// Only an index within mFoods is replaced. With 3 foods, positions 0 to 2 are
				// accepted and 3 or -1 are dropped.
				if (position >= 0 && mFoods.size() > 0
						&& position < mFoods.size()) {
					Food food = (Food) data
							.getSerializableExtra("extra_food");
					mFoods.set(position, food);
					mFoodAdapter.notifyDatasetChanged();
				}
			}

		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// A null mDevice means onCreate redirected and the receiver was never registered, so
		// unregistering is skipped.
		if (mDevice != null) {
			showLogo(true);
			stopTask();
			getActivity().unregisterReceiver(mBroadcastReceiver);
		}
	}

}
