/*
 * Launch screen that decides where the user goes next. On first use it jumps to IntroActivity;
 * otherwise it shows the guide layout, sleeps two seconds on a background thread, then posts
 * MESSAGE_WAKE to the handler. The handler sends users with no stored account or a first-login
 * flag to LoginActivity, and, if the network is up, calls the remote bind endpoint with the stored
 * mobile and password. A 200 reply refreshes the local user, gateway record and push binding
 * before TaotieActivity opens; a null result or no network goes straight to TaotieActivity, and
 * 404 goes to LoginActivity.
 */
package cn.talsarel.taotie.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.task.CommonTask2;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.NetworkUtils;
import cn.talsarel.taotie.utils.UserUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.AnalyticsConfig;

import java.util.Map;
import java.util.TreeMap;

public class GuideActivity extends Activity {

	/**
	 * Identifies the wake message that SleepTask sends to mHandler after the delay.
	 */
	private static final int MESSAGE_WAKE = 1001;

	/**
	 * Delay in milliseconds before the handler runs its routing.
	 */
	private static final int SLEEP_INTERVAL = 2000;

	private Thread mSleepThread;

	/**
	 * Built with the looper of the constructing thread, so handleMessage runs there rather than on
	 * the sleep thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MESSAGE_WAKE:
				UserUtils utils = UserUtils.getInstance(GuideActivity.this);
				User user = utils.query();
				// Either condition sends the user to log in, and the return skips the network
				// check.
				if (utils.isFirstLogin() == true || user == null) {
					startActivity(new Intent(GuideActivity.this,
							LoginActivity.class));
					finish();
					return;
				}

				if (NetworkUtils.isNetworkAvailable(GuideActivity.this)) {
					// The activity stays open here; finishing is left to onPostExecute of the bind
					// request.
					getRemoteGateway(user.getMobile(), user.getPassWord());
				} else {
					// 网络连接不可用时，直接进入淘淘首页
					AndroidUtils.showToast(GuideActivity.this, "网络连接不可用");
					startActivity(new Intent(GuideActivity.this,
							TaotieActivity.class));
					finish();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enables the encryption setting of the analytics library before anything else runs.
		AnalyticsConfig.enableEncrypt(true);

		// A first launch skips the layout and the delay entirely.
		if (AndroidUtils.isFirstUsed(getApplicationContext())) {
			startActivity(new Intent(GuideActivity.this, IntroActivity.class));
			finish();
		} else {

			setContentView(R.layout.activity_guide);
			SleepTask sleepTask = new SleepTask();
			mSleepThread = new Thread(sleepTask, "sleepThread");
			mSleepThread.start();
		}
	}

	private void getRemoteGateway(final String mobile, final String password) {
		String requestUrl = "http://server.example/TaoTieServer";
		// appendPath adds one path segment, so the request goes to the base path plus /bind.
		requestUrl = Uri.parse(requestUrl).buildUpon().appendPath("bind")
				.build().toString();

		// A TreeMap keeps the parameters ordered by key, here mobile before passWord.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("mobile", mobile);
		params.put("passWord", password);

		CommonTask2 bindTask = new CommonTask2(requestUrl, "bind", params) {
			@Override
			protected void onPostExecute(String result) {
				GatewayUtils gatewayUtils = GatewayUtils
						.getInstance(GuideActivity.this);
				// A null result is treated as a failed request; TaotieActivity opens without
				// touching local data.
				if (result == null) {
					startActivity(new Intent(GuideActivity.this,
							TaotieActivity.class));
					finish();
				} else {
					// 网络请求成功，那么将本地的设置改变
					JsonObject resultJson = new JsonParser().parse(result)
							.getAsJsonObject();
					// Only 200 and 404 are handled; any other code falls out of the switch and
					// opens TaotieActivity with no local changes.
					int resultCode = resultJson.get("code").getAsInt();
					switch (resultCode) {
					case 200:
						// 对用户信息进行更新
						JsonObject userJson = resultJson.get("user")
								.getAsJsonObject();
						User user = new Gson().fromJson(userJson, User.class);
						updateLocalUser(user);
						// The stored gateway record is deleted before any gateway in the response
						// is added.
						gatewayUtils.delete();
						// 删除本地网关
						if (resultJson.has("gateway")) {
							JsonObject deviceJson = resultJson.get("gateway")
									.getAsJsonObject();
							int gatewayId = deviceJson.get("gateway_id")
									.getAsInt();
							int id = deviceJson.get("g_id").getAsInt();
							String mac = deviceJson.get("mac_addr")
									.getAsString();
							String name = deviceJson.get("name").getAsString();
							String type = deviceJson.get("type").getAsString();
							int lock = deviceJson.get("gateway_lock")
									.getAsInt();
							long gatewayPassword = deviceJson.get("password").getAsLong();
							int subdevice = deviceJson.get("subdevice")
									.getAsInt();
							String key = deviceJson.get("g_key").getAsString();

							DeviceInfo gateway = new DeviceInfo(gatewayId, id,
									mac, name, type, lock, gatewayPassword, subdevice, key);
							// 网关信息有效时保存到本地
							if (gateway != null && gateway.getGatewayId() != 0
									&& gateway.getMac() != null
									&& gateway.getMac().length() > 0) {
								// Reached only when gateway_id is nonzero and mac_addr is
								// non-empty; with gateway_id 0 nothing is saved, yet push is still
								// bound below.
								gatewayUtils.add(gateway);
							}
							// 推送信息绑定到该网关上面
							UserUtils.getInstance(GuideActivity.this)
									.bindXGPush();
						} else {
							// 推送信息与本地的绑定信息进行解绑
							UserUtils.getInstance(GuideActivity.this)
									.unBindXGPush();
						}
						break;
					case 404:
						// 用户不存在时跳转到登录界面
						startActivity(new Intent(GuideActivity.this,
								LoginActivity.class));
						finish();
						// The return skips the shared TaotieActivity start after the switch.
						return;
					}
					startActivity(new Intent(GuideActivity.this,
							TaotieActivity.class));
					finish();
				}
			}
		};

		// The request runs in the background, and onPostExecute above handles its result and
		// navigation.
		bindTask.execute();
	}

	// 更新本地的用户信息
	private void updateLocalUser(User user) {
		UserUtils userUtils = UserUtils.getInstance(GuideActivity.this);
		User localUser = userUtils.query();
		// The server's user replaces the stored one but keeps the locally saved password; with no
		// stored user the server's password field is saved as is.
		if (localUser != null) {
			user.setPassWord(localUser.getPassWord());
		}
		userUtils.add(user);
	}

	/**
	 * Waits SLEEP_INTERVAL off the main thread, then wakes the handler; an exception during the
	 * sleep skips the message and is only logged.
	 */
	private class SleepTask implements Runnable {

		@Override
		public void run() {
			try {
				Thread.sleep(SLEEP_INTERVAL);
				mHandler.sendEmptyMessage(MESSAGE_WAKE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Drops the reference the activity holds to this thread once its work is done.
			if (mSleepThread != null) {
				mSleepThread.interrupt();
				mSleepThread = null;
			}
		}
	}

}
