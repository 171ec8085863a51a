/*
 * Handles phone-and-password sign-in. A click on the login button checks for empty fields and
 * network, hashes the password with MD5 and posts the mobile number plus the hash to the bind
 * endpoint. A successful reply becomes a User stored through UserUtils. The old gateway record is
 * then wiped and replaced by the one in the reply if present, push binding follows the gateway's
 * presence, and TaotieActivity replaces this screen. The register and forgot-password links open
 * their own activities, and a receiver for the finish broadcast closes the host activity when
 * another screen sends that action.
 */
package cn.talsarel.taotie.frag;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.RegisterActivity;
import cn.talsarel.taotie.activity.ResetPasswordActivity;
import cn.talsarel.taotie.activity.TaotieActivity;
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

import java.util.Map;
import java.util.TreeMap;

public class LoginFragment extends Fragment implements View.OnClickListener {

	// views
	private EditText mMobileEditTv, mPasswordEditTv;
	private Button mLoginBtn;
	private TextView mRegisterTv, mForgetPasswordTv;

	/**
	 * Listens for the same action FoodHistoryFragment broadcasts when no gateway is configured;
	 * the null checks stop a delivery without context, intent or action from throwing.
	 */
	protected BroadcastReceiver mFinishActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (context != null && intent != null) {
				String action = intent.getAction();
				if (action != null
						&& action.equals("cn.talsarel.com.action.FINISH")) {
					getActivity().finish();
				}

			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_login, container, false);
		mMobileEditTv = (EditText) rootView
				.findViewById(R.id.edit_login_mobile);
		mPasswordEditTv = (EditText) rootView
				.findViewById(R.id.edit_login_password);
		mLoginBtn = (Button) rootView.findViewById(R.id.btn_login);
		mLoginBtn.setOnClickListener(this);
		mRegisterTv = (TextView) rootView.findViewById(R.id.txt_register);
		mRegisterTv.setOnClickListener(this);
		mForgetPasswordTv = (TextView) rootView
				.findViewById(R.id.txt_forget_password);
		mForgetPasswordTv.setOnClickListener(this);
		
		// This registration is paired with the unregister in onDestroy, so the two calls have to
		// stay together for the receiver to be removed once.
		getActivity().registerReceiver(mFinishActivityReceiver,
				new IntentFilter("cn.talsarel.com.action.FINISH"));
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			String mobile = mMobileEditTv.getText().toString();
			String password = mPasswordEditTv.getText().toString();
			if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(password)) {
				AndroidUtils.showToast(getActivity(), "手机号或密码不能为空");
			} else {
				if (!NetworkUtils.isNetworkAvailable(getActivity())) {
					AndroidUtils.showToast(getActivity(), "网络连接不可用");
				} else {
					// Only the MD5 hash is passed on; this hash is what gets sent to the server
					// and later saved with the user.
					login(mobile, AndroidUtils.getMD5(password));
				}
			}
			break;
		case R.id.txt_register:
			startActivity(new Intent(getActivity(), RegisterActivity.class));
			break;
		case R.id.txt_forget_password:
			startActivity(new Intent(getActivity(),
					ResetPasswordActivity.class));
			break;
		}
	}

	private void login(String mobile, String password) {
		String requestUrl = Uri.parse("http://server.example/TaoTieServer").buildUpon()
				.appendPath("bind").build().toString();
		// TreeMap keeps the request parameters ordered by key name.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("mobile", mobile);
		params.put("passWord", password);
		new CommonTask2(requestUrl, "bind", params) {
			private ProgressDialog mDialog;

			@Override
			protected void onPreExecute() {
				mDialog = new ProgressDialog(getActivity());
				mDialog.setMessage("登录中, 请稍后...");
				mDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				// The fragment may have been detached or its activity closed while the request
				// ran; returning early avoids touching a missing activity.
				if (getActivity() == null || getActivity().isFinishing()) {
					mDialog = null;
					return;
				}
				mDialog.dismiss();
				if (result == null) {
					AndroidUtils.showToast(getActivity(), "服务器连接失败");
				} else {
					JsonObject resultJson = new JsonParser().parse(result)
							.getAsJsonObject();
					int code = resultJson.get("code").getAsInt();
					// Any code that validateResultCode rejects is reported to the user as an
					// unknown number or wrong password.
					if (validateResultCode(code)) {
						Gson gson = new Gson();
						JsonObject userJson = resultJson
								.get("user").getAsJsonObject();
						// The user object comes from the reply, and the value attached to it next
						// is the MD5 hash sent in the request, which ModifyPasswordFragment later
						// overwrites in the stored record.
						User user = gson.fromJson(userJson, User.class);
						// 加上密码
						user.setPassWord(password);
						// 往数据库中添加一条新记录
						UserUtils userUtils = UserUtils
								.getInstance(getActivity());
						// The user is saved before any gateway handling, so the record exists
						// whether or not the reply contains a gateway.
						userUtils.add(user);

						// 添加绑定网关
						GatewayUtils gatewayUtils = GatewayUtils
								.getInstance(getActivity());
						// 先将数据库中之前登录用户网关信息清空
						gatewayUtils.delete();
						// 如果有网关
						if (resultJson.has("gateway")) {
							// Every gateway field below is read without a presence check, so each
							// one must be in the reply for parsing to succeed.
							JsonObject deviceJson = resultJson
									.get("gateway")
									.getAsJsonObject();
							int gatewayId = deviceJson.get("gateway_id")
									.getAsInt();
							int gId = deviceJson.get("g_id").getAsInt();
							String mac = deviceJson.get("mac_addr")
									.getAsString();
							String name = deviceJson.get("name").getAsString();
							String type = deviceJson.get("type").getAsString();
							int gatewayLock = deviceJson.get("gateway_lock")
									.getAsInt();
							long gatewayPassword = deviceJson.get("password")
									.getAsLong();
							int subDevice = deviceJson.get("subdevice")
									.getAsInt();
							String gKey = deviceJson.get("g_key").getAsString();
							DeviceInfo device = new DeviceInfo(gatewayId, gId,
									mac, name, type, gatewayLock,
									gatewayPassword, subDevice, gKey);

							// A gateway id of 0 or an empty MAC is not saved; for example,
							// gateway_id 0 leaves no gateway stored after the earlier delete.
							if (device != null && device.getGatewayId() != 0
									&& device.getMac() != null
									&& device.getMac().length() > 0) {
								gatewayUtils.add(device);
							}

							// Push binding depends only on whether the reply had a gateway object,
							// not on whether that gateway passed the check above.
							userUtils.bindXGPush();
						} else {
							userUtils.unBindXGPush();
						}

						// Marks that a login has happened before the main screen opens and this
						// one closes.
						userUtils.setFirstLogin(false);
						startActivity(new Intent(getActivity(),
								TaotieActivity.class));
						getActivity().finish();
					} else {
						AndroidUtils.showToast(getActivity(), "手机号不存在或密码错误");
					}
				}
			}
		}.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration made in onCreateView.
		getActivity().unregisterReceiver(mFinishActivityReceiver);
	}
}
