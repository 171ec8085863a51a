/*
 * Lets a logged-in user probe for gateways, list them by MAC, and bind a tapped gateway through a
 * chain of tasks: AddDeviceTask, then QueryGatewayIdTask, then UploadDeviceInfo, then
 * AddUserIntoFamilyTask, then SetFamilyManager. Each step's onPostExecute either starts the next
 * step or dismisses the shared progress dialog, so the order is fixed by the callbacks. The steps
 * share the fields mDevice, mUser and mDialog rather than passing values along. A FINISH
 * broadcast, which this activity also sends at the end of the chain, closes it.
 */
package cn.talsarel.taotie.gateway;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.LoginActivity;
import cn.talsarel.taotie.activity.TaotieActivity;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.task.AddDeviceTask;
import cn.talsarel.taotie.task.AddUserIntoFamilyTask;
import cn.talsarel.taotie.task.ProbeListTask;
import cn.talsarel.taotie.task.QueryGatewayIdTask;
import cn.talsarel.taotie.task.SetFamilyManager;
import cn.talsarel.taotie.task.UploadDeviceInfo;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.NetworkUtils;
import cn.talsarel.taotie.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class SearchActivity extends BaseActivity {

	private final Logger LOGGER = Logger.getLogger("SearchActivity");

	/**
	 * Backs the adapter and lives across searches; mergeDevices changes it in place so that
	 * notifyDataSetChanged shows the new entries.
	 */
	private List<DeviceInfo> mGateways;
	private GatewayAdapter mAdapter;
	/**
	 * The gateway tapped last; every chain step reads this field, and queryGatewayId stores the
	 * gateway id on it.
	 */
	private DeviceInfo mDevice;
	private BLNetwork mBlNetwork;
	private Button mSearchBtn;
	private ListView mDevicesLv;
	private User mUser;
	/**
	 * One dialog spans the whole binding chain: shown in deviceAdd, its message changed in
	 * uploadDeviceInfo, and dismissed on each failure branch or after the last step.
	 */
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_search);

		// With no stored user, this only opens login, finishes and broadcasts FINISH; no views,
		// list or receiver are set up.
		mUser = UserUtils.getInstance(SearchActivity.this).query();
		if (mUser == null) {
			startActivity(new Intent(SearchActivity.this, LoginActivity.class));
			finish();
			sendBroadcast(new Intent("cn.talsarel.com.action.FINISH"));
		} else {
			mBlNetwork = BLNetwork.getInstanceBLNetwork(this);
			mGateways = new ArrayList<DeviceInfo>();
			
			initViews();
			
			// Registered only in this branch, which is why onDestroy unregisters only when mUser
			// is non-null.
			registerReceiver(mFinishActivityReceiver, new IntentFilter(
					"cn.talsarel.com.action.FINISH"));
			
			if (NetworkUtils.isNetworkAvailable(SearchActivity.this)) {
				searchDevices();
			} else {
				AndroidUtils.showToast(SearchActivity.this,
						"网络连接不可用");
			}
		}
	}

	/**
	 * 初始化各种UI组件
	 */
	private void initViews() {
		mAdapter = new GatewayAdapter(mGateways);
		mDevicesLv = (ListView) findViewById(R.id.list_devices);
		mDevicesLv.setAdapter(mAdapter);
		mDevicesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DeviceInfo device = mAdapter.getItem(position);
				if (device != null) {
					// Stored before deviceAdd because the chain reads mDevice instead of taking
					// the device as a parameter.
					mDevice = device;
					
					deviceAdd();
				}
			}
		});

		mSearchBtn = (Button) findViewById(R.id.btn_find_device);
		mSearchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NetworkUtils.isNetworkAvailable(SearchActivity.this)) {
					searchDevices();
				} else {
					AndroidUtils.showToast(SearchActivity.this,
							"网络连接不可用");
				}
			}
		});
		
		mDialog = new ProgressDialog(this);
		// Not cancelable, so only the chain's own dismiss calls close it while binding runs.
		mDialog.setCancelable(false);

		createTitleBar();
		initTitleBar();
	}

	private void initTitleBar() {
		showLeftIcon(true);
		showRightTitle(false);
		setTitle(R.string.gateway_title);
	}

	@Override
	public void onLeftImageBtnClicked(View v) {
		super.onLeftImageBtnClicked(v);
		
		finish();
	}

	private void searchDevices() {
		// The probe uses its own dialog, separate from mDialog; the neutral button calls
		// cancel(false) on this task.
		new ProbeListTask(mBlNetwork) {

			private ProgressDialog mSearchDialog;

			@Override
			protected void onPreExecute() {

				mSearchDialog = new ProgressDialog(SearchActivity.this);
				mSearchDialog.setMessage("搜索中...");
				mSearchDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								cancel(false);
							}
						});
				mSearchDialog.show();
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);

				if (mSearchDialog != null && mSearchDialog.isShowing()) {
					// Each progress string from the probe replaces the dialog text, but only while
					// the dialog is still showing.
					mSearchDialog.setMessage(values[0]);
				}
			}

			@Override
			protected void onPostExecute(ArrayList<DeviceInfo> result) {

				// If the activity is finishing, the results are dropped and neither the list nor
				// the dialog is touched.
				if (!isFinishing()) {
					mSearchDialog.dismiss();

					if (result != null && result.size() > 0) {
						mergeDevices(mGateways, result);
						mAdapter.notifyDataSetChanged();
					} else {
						AndroidUtils.showToast(SearchActivity.this, "没有发现设备");
					}
				}
			}
		}.execute();
	}

	/**
	 * 将搜索到的设备合并到已有列表，已存在的设备更新key和密码
	 */
	private void mergeDevices(List<DeviceInfo> local, List<DeviceInfo> news) {
		// Devices are matched by MAC using equals; a match updates every local entry with that
		// MAC, and an unmatched device is appended in the order of news. Example: local [A(key1)]
		// and news [A(key2), B] gives [A(key2), B]. A MAC repeated in news is added once, and its
		// later copy updates that entry.
		if (news.size() == 0) {
			return;
		}

		for (int i = 0; i < news.size(); i++) {
			DeviceInfo newDevice = news.get(i);
			boolean isExist = false;
			for (int j = 0; j < local.size(); j++) {
				DeviceInfo localDevice = local.get(j);
				if (localDevice.getMac().equals(newDevice.getMac())) {
					localDevice.setKey(newDevice.getKey());
					localDevice.setPassword(newDevice.getPassword());
					isExist = true;
				}
			}
			if (!isExist) {
				local.add(newDevice);
			}
		}
	}

	// 设备配置
	private void deviceAdd() {
		// First step of the binding chain; on failure the dialog is closed with no message.
		new AddDeviceTask(mDevice, mBlNetwork, true) {

			@Override
			protected void onPreExecute() {
				
				mDialog.setMessage("配置中...");
				mDialog.show();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					queryGatewayId();
				} else {
					mDialog.dismiss();
				}
			}
		}.execute();
	}
	
	// 查询网关ID
	private void queryGatewayId() {
		new QueryGatewayIdTask(mBlNetwork, mDevice) {
			
			@Override
			protected void onPostExecute(String result) {
				// The task's string result is parsed as an int; an id of 0 stops the chain.
				int id = Integer.valueOf(result);
				LOGGER.info("获取网关ID，ID=" + result);
				if (id != 0) {
					mDevice.setGatewayId(id);
					
					uploadDeviceInfo();
				} else {
					mDialog.dismiss();
				}
			}
		}.execute();
	}

	// 绑定网关到服务器
	private void uploadDeviceInfo() {
		new UploadDeviceInfo(mDevice, mUser) {
			@Override
			protected void onPreExecute() {
				// Only the message changes; the dialog is already showing from deviceAdd.
				mDialog.setMessage("绑定中...");
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					addUserIntoFamily();
				} else {
					mDialog.dismiss();
				}
			}
		}.execute();
	}

	// 用户加入网关
	private void addUserIntoFamily() {
		new AddUserIntoFamilyTask(mDevice.getGatewayId(), mDevice.getMac(),
				mUser.getUserId()) {

			@Override
			protected void onPostExecute(Integer errorCode) {
				// Code 5 stops with a notice dialog; 200 or 2 go on to setGatewayManager; any
				// other code just closes the dialog.
				if (errorCode == 5) {
					mDialog.dismiss();
					AndroidUtils.showDialog(SearchActivity.this,
							R.string.dialog_notice_title,
							R.string.wrong_gateway_message);
				} else {
					if (errorCode == 200 || errorCode == 2) {
						setGatewayManager();
					} else {
						mDialog.dismiss();
					}
				}
			}
		}.execute();
	}

	// 设置为管理员
	private void setGatewayManager() {
		new SetFamilyManager(mDevice.getMac(), mUser.getUserId()) {
			@Override
			protected void onPostExecute(Boolean result) {
				// Runs whatever the result is: the manager flag is set only on success, but the
				// gateway is still saved and the main screen still opens.
				mDialog.dismiss();
				if (result) {
					mUser.setManager(1);
				}
				
				GatewayUtils.getInstance(SearchActivity.this).setReseted(false);
				UserUtils.getInstance(SearchActivity.this).bindXGPush();
				GatewayUtils.getInstance(SearchActivity.this).add(mDevice);
				
				// 跳转到主界面
				startActivity(new Intent(SearchActivity.this,
						TaotieActivity.class));
				// Closes this activity through its own receiver, and any other receiver registered
				// for the same action.
				sendBroadcast(new Intent("cn.talsarel.com.action.FINISH"));
			}
		}.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// 接收器只在用户已登录时注册
		if (mUser != null) {
			unregisterReceiver(mFinishActivityReceiver);
		}
	}

	// 监听finish
	protected BroadcastReceiver mFinishActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (context == null || intent == null)
				return;

			String action = intent.getAction();
			if (action != null && action.equals("cn.talsarel.com.action.FINISH")) {
				SearchActivity.this.finish();
			}
		}
	};

	/**
	 * Resource id 0 is passed because getView inflates its own layout; each call inflates a new
	 * row and ignores convertView.
	 */
	private class GatewayAdapter extends ArrayAdapter<DeviceInfo> {

		public GatewayAdapter(List<DeviceInfo> list) {
			super(SearchActivity.this, 0, list);
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(SearchActivity.this).inflate(
					R.layout.list_item_gateways, parent, false);

			TextView macTv = (TextView) view
					.findViewById(R.id.txt_gateway_mac);

			DeviceInfo device = getItem(position);
			if (device != null) {
				String mac = String.format("MAC:%s", device.getMac());
				macTv.setText(mac);
			}
			return view;
		}
	}
}
