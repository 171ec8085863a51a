/*
 * Connects the gateway to the phone's current Wi-Fi: the SSID and gateway address are read in
 * onResume, and tapping the connect image sends them with the typed password through
 * EasyConfigTask over BLNetwork. On success, if a gateway is already saved, a query message is
 * sent to it with PassThroughTask before SearchActivity opens; otherwise SearchActivity opens at
 * once. isConfiguring ties the pieces together: startConnecting sets it, stopConnecting and
 * cancelEasyConfig clear it, and the task callbacks navigate only while it is still set. Without a
 * logged-in user, the screen sends the user to LoginActivity and closes.
 */
package cn.talsarel.taotie.gateway;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.LoginActivity;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.msg.TaotieMsg;
import cn.talsarel.taotie.task.EasyConfigTask;
import cn.talsarel.taotie.task.PassThroughTask;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.NetworkUtils;
import cn.talsarel.taotie.utils.UserUtils;
import cn.talsarel.taotie.view.RippleBackground;

import com.google.gson.JsonObject;

import org.apache.log4j.Logger;

/**
 * 配置饕餮中控连接到无线网.
 */
public class ConfigWifiActivity extends BaseActivity {

	private final Logger LOGGER = Logger.getLogger(ConfigWifiActivity.class);
	private User mUser;
	/**
	 * True from task start until stopConnecting or cancelEasyConfig; decides whether back asks for
	 * confirmation.
	 */
	private boolean isConfiguring;
	/**
	 * Starts true, so the password field is in plain text when the screen opens.
	 */
	private boolean isShowingPassword = true;
	
	/**
	 * Shared by the configuration task, the query task and the cancel command.
	 */
	private BLNetwork mBlNetwork;
	
	private TextView mSsidTv;
	private EditText mWifiPwdEditTv;
	private ImageView mShowPasswordIv;
	private ImageView mConnectBgIv;
	
	private RippleBackground mRipple;
	private TextView mConnectStateTv;
	/**
	 * Both are refreshed on each onResume while on Wi-Fi; otherwise they keep their previous
	 * values, null at first.
	 */
	private String mSsid;
	private String mGatewayAddress;
	
	/**
	 * 接受完成其他Activity的广播
	 */
	protected BroadcastReceiver mFinishActivityReceiver = new BroadcastReceiver() {
		
		// Any activity broadcasting cn.talsarel.com.action.FINISH closes this one. The receiver is
		// registered only once a logged-in user is found.
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null context, intent or action is ignored.
			if (context != null && intent != null) {
				String action = intent.getAction();
				if (action != null && action.equals("cn.talsarel.com.action.FINISH")) {
					finish();
				}
			}
		}
	};
	
	/**
	 * 连接无线网按钮的事件监听
	 */
	private View.OnClickListener mConnectWifiListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String wifiPassword = mWifiPwdEditTv.getText().toString();
			// An empty SSID means onResume never read one, for example because the phone was not
			// on Wi-Fi.
			if (TextUtils.isEmpty(mSsid)) {
				AndroidUtils.showToast(ConfigWifiActivity.this, "请连接到无线网络");
			} else {
				// Rechecked at tap time because the connection may have changed since onResume;
				// the SSID used is still the one read then. An empty password is passed on as is.
				if (NetworkUtils.isNetworkAvailable(ConfigWifiActivity.this)
						&& NetworkUtils.isWifi(ConfigWifiActivity.this)) {
					easyConfig(mSsid, mGatewayAddress, wifiPassword);
				} else {
					AndroidUtils.showToast(ConfigWifiActivity.this, "请在WIFI网络环境下配置饕餮中控");
				}
			}
		}
	};
	
	private TextWatcher mPasswordWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
			int count) {
			String password = s.toString();
			if (TextUtils.isEmpty(password)) {
				// INVISIBLE rather than GONE keeps the icon's layout space.
				mShowPasswordIv.setVisibility(View.INVISIBLE);
			} else {
				mShowPasswordIv.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_config_wifi);
		
		mUser = UserUtils.getInstance(this).query();
		// Without a stored user, view setup and receiver registration are skipped; calling
		// finish() here means onResume does not run, and onDestroy relies on mUser being null to
		// skip unregistering.
		if (mUser == null) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			// Sent before this activity's receiver exists, so it reaches only other registered
			// receivers.
			sendBroadcast(new Intent("cn.talsarel.com.action.FINISH"));
			return;
		}
		
		mBlNetwork = BLNetwork.getInstanceBLNetwork(ConfigWifiActivity.this);
		
		mSsidTv = (TextView) findViewById(R.id.txt_config_wifi_ssid);
		mWifiPwdEditTv = (EditText) findViewById(R.id.edit_config_wifi_password);
		mWifiPwdEditTv.addTextChangedListener(mPasswordWatcher);
		mShowPasswordIv = (ImageView) findViewById(R.id.img_show_password);
		mShowPasswordIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPassword(!isShowingPassword);
			}
		});
		
		mRipple = (RippleBackground) findViewById(R.id.ripple);
		mConnectStateTv = (TextView) findViewById(R.id.txt_connect_state);
		mConnectBgIv = (ImageView) findViewById(R.id.img_connect_bg);
		// 绑定连接无线网的点击事件
		mConnectBgIv.setOnClickListener(mConnectWifiListener);
		
		// Applies the initial state; both views it uses must already be looked up.
		showPassword(isShowingPassword);
		
		// Must follow setContentView, since it looks the title bar views up in that layout.
		createTitleBar();
		initTitleBar();
		
		// 注册接受完成其他Activity的广播
		registerReceiver(mFinishActivityReceiver, new IntentFilter("cn.talsarel.com.action.FINISH"));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Prompts on every resume while not on Wi-Fi, so coming back from settings checks again.
		if (!NetworkUtils.isWifi(ConfigWifiActivity.this)) {
			setWifi();
		} else {
			NetworkUtils networkUtils = new NetworkUtils(this);
			networkUtils.startScan();
			mSsid = networkUtils.getWiFiSSID();
			mGatewayAddress = networkUtils.getGatewayAddress();
			if (!TextUtils.isEmpty(mSsid)) {
				// A 5G-looking SSID only raises a notice; the label is still set and configuration
				// is still allowed.
				if (is5GWifi(mSsid)) {
					AndroidUtils.showDialog(this, R.string.dialog_notice_title, 
							R.string.unsupport_wifi_message);
				}
				mSsidTv.setText(getString(R.string.ssid_label) + mSsid);
			}
		}
	}
	
	private void initTitleBar() {
		setTitle(R.string.gateway_title);
		showLeftIcon(true);
		showRightIcon(false);
	}
	
	@Override
	public void onLeftImageBtnClicked(View v) {
		// The base implementation does nothing.
		super.onLeftImageBtnClicked(v);
		
		if (isConfiguring) {
			showCancelConfigDialog();
		} else {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so back always goes through the same choice as the left button.
		if (isConfiguring) {
			showCancelConfigDialog();
		} else {
			finish();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setWifi() {
		new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("饕餮中控的配置需要WIFI网络，确保您的手机已经连接WIFI，然后继续操作").setNegativeButton(R.string.cancel_menu_label, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setPositiveButton(R.string.set_menu_label, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Above API 10 the general settings screen opens; older versions open wireless
				// settings directly.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
				} else {
					startActivity(new Intent(
						android.provider.Settings.ACTION_WIRELESS_SETTINGS));
				}
			}
		}).create().show();
	}
	
	/**
	 * 设置密码可见
	 * 
	 * @param visible {@code true}密码可见
	 * <p>
	 * {@code false}密码不可见
	 */
	private void showPassword(boolean visible) {
		if (visible) {
			isShowingPassword = true;
			mShowPasswordIv.setImageResource(R.drawable.ic_hide_password);
			mWifiPwdEditTv.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			isShowingPassword = false;
			mShowPasswordIv.setImageResource(R.drawable.ic_show_password);
			mWifiPwdEditTv.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		// Puts the cursor back at the end after the input type changes.
		mWifiPwdEditTv.setSelection(mWifiPwdEditTv.getText().toString().length());
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	private void showCancelConfigDialog() {
		View dialogView = LayoutInflater.from(this).inflate(
			R.layout.dialog_with_textview, null);
		((TextView) dialogView.findViewById(R.id.txt_dialog_title)).setText("提醒");
		((TextView) dialogView.findViewById(R.id.txt_dialog_content)).setText(R.string.gateway_is_configing_message);
		// Inflated without a parent, hence the InflateParams suppression; Cancel only dismisses.
		new AlertDialog.Builder(this).setView(dialogView)
				.setPositiveButton(R.string.okay_button,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
							int which) {
							// The UI is reset before the cancel command is sent. Since isConfiguring
							// becomes false, a task that finishes later falls into the failure
							// branch of onPostExecute.
							stopConnecting();
							cancelEasyConfig();
						}
					})
				.setNegativeButton(R.string.cancel_button,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
							int which) {

						}
					}).create().show();
	}
	
	/**
	 * 开始连接，显示连接动画
	 */
	private void startConnecting() {
		// The guards keep start and stop from restarting or stopping an animation twice.
		if (!mRipple.isRippleAnimationRunning()) {
			mRipple.startRippleAnimation();
		}
		mConnectStateTv.setText("连接中...");
		isConfiguring = true;
		mConnectBgIv.setEnabled(false);
	}
	
	/**
	 * 停止连接，关闭连接动画
	 */
	private void stopConnecting() {
		if (mRipple.isRippleAnimationRunning()) {
			mRipple.stopRippleAnimation();
		}
		mConnectStateTv.setText("连接");
		isConfiguring = false;
		mConnectBgIv.setEnabled(true);
	}
	
	private void cancelEasyConfig() {
		JsonObject json = new JsonObject();
		// The serialized request reads {"api_id":10001,"command":"cancel_easyconfig"}.
		json.addProperty("api_id", 10001);
		json.addProperty("command", "cancel_easyconfig");
		mBlNetwork.requestDispatch(json.toString());
		isConfiguring = false;
		LOGGER.info("easyConfig被取消");
	}

	/**
	 * 智能配置，使中控网关连上无线网
	 * 
	 * @param wifiSsid 无线网账号
	 * @param gatewayAddress 中控网关地址
	 * @param wifiPwd 无线网密码
	 */
	private void easyConfig(final String wifiSsid, final String gatewayAddress, final String wifiPwd) {
		
		new EasyConfigTask(this, mBlNetwork, wifiSsid, gatewayAddress, wifiPwd) {
			
			@Override
			protected void onPreExecute() {
				// startConnecting sets isConfiguring and disables the connect image, so a second
				// configuration cannot start meanwhile. Back and the left button then ask for
				// confirmation instead of finishing.
				startConnecting();
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				LOGGER.info("easyConfig" + (result ? "成功" : "失败"));
				// Both must hold; every other combination ends in the failure toast.
				if (result && isConfiguring) {
					// 已保存中控网关时，先向其发送一次查询消息
					DeviceInfo device = GatewayUtils.getInstance(ConfigWifiActivity.this).query();
					// With a saved gateway, the connecting state lasts until the query task ends;
					// without one, it stops now.
					if (device != null) {
						emptyOperation(device);
					} else {
						startActivity(new Intent(ConfigWifiActivity.this, SearchActivity.class));
						stopConnecting();
					}
				} else {
					stopConnecting();
					AndroidUtils.showToast(ConfigWifiActivity.this, R.string.easyconfig_failed_message);
				}
			}
		}.execute();
	}
	
	/**
	 * 向中控网关发送查询消息，完成后进入搜索界面
	 * 
	 * @param gateway 中控网关
	 */
	private void emptyOperation(DeviceInfo gateway) {
		// Sends the TaotieMsg.getMsgQueryTieList message to the saved gateway; the reply is not
		// examined.
		new PassThroughTask(mBlNetwork, gateway, TaotieMsg.getMsgQueryTieList()) {
			
			@Override
			protected void onPostExecute(String result) {
				// Opens SearchActivity whatever the result, including null, unless cancelled meanwhile.
				if (isConfiguring) {
					startActivity(new Intent(ConfigWifiActivity.this, SearchActivity.class));
				}
				// 停止连接
				stopConnecting();
			}
		}.execute();
	}
	
	private boolean is5GWifi(String ssid) {
		// Substring match: "Home-5G" and "Home-5G-2" match, "Home5G" does not.
		return ssid.contains("-5G");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 未登录时广播接收器没有注册
		if (mUser != null) {
			// mUser is null only when onCreate returned before registering, and unregistering a
			// receiver that was never registered throws IllegalArgumentException.
			unregisterReceiver(mFinishActivityReceiver);
		}
	}
}
