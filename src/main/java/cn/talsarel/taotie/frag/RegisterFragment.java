/*
 * Registers a new account in steps driven by the user and by SMS callbacks. obtainCode first runs
 * IsRegisteredTask for the mobile; unless that returns 200 it requests an SMS code and starts a
 * 60-second countdown. The register button then checks the fields, hashes the password and submits
 * the code. The SMS result comes back through smsHandler into mHandler, which calls register on
 * the main thread. mMobile and mPassword carry the state between these steps, so a successful
 * verification registers the number and password captured when the code was submitted. On success
 * the user is stored locally, any stored gateway is cleared, and AccountActivity opens.
 */
package cn.talsarel.taotie.frag;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.AccountActivity;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.task.CommonTask2;
import cn.talsarel.taotie.task.IsRegisteredTask;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.SmsUtils;
import cn.talsarel.taotie.utils.UserUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.log4j.Logger;

import java.util.Map;
import java.util.TreeMap;

/**
 * Registration. The mobile is verified by SMS code first; only then is the account registered with
 * the chosen password, and the new user goes on to fill in the profile (AccountActivity).
 */
public class RegisterFragment extends BaseFragment implements
		View.OnClickListener {

	private final static Logger LOGGER = Logger.getLogger(RegisterFragment.class);

	// views
	private EditText mMobileEditTv, mCodeEditTv;
	private EditText mPwd1EditTv, mPwd2EditTv;
	private Button mObtainCodeBtn;
	private Button mRegisterBtn;
	private ProgressDialog mDialog;

	// data
	/** The mobile the last SMS code was sent to; SmsUtils verifies the code against it. */
	private String mMobile;
	/**
	 * MD5 of the password, set just before the code is submitted and read by mHandler when
	 * verification succeeds, so it must be assigned before submitVerificationCode runs.
	 */
	private String mPassword;

	/**
	 * Message codes passed from smsHandler to mHandler; a failure message carries the SDK's text
	 * in obj, which may be empty.
	 */
	private static final int MESSAGE_VERIFICATION_SUCCESS = 1;
	private static final int MESSAGE_VERIFICATION_FAILED = 2;
	/**
	 * A 60000 ms countdown ticking every 1000 ms, so the button shows whole remaining seconds,
	 * e.g. 42500 ms left shows 42s.
	 */
	private static final int COUNT_DOWN_TOTAL_TIME = 60000;
	private static final int COUNT_DOWN_INTERVAL = 1000;
	/**
	 * Kept so onDestroy can cancel a running countdown; null when none is running.
	 */
	private CountDownTimer mCdTimer;

	/**
	 * 短信监听类，验证结果交给主线程处理
	 */
	private SmsUtils.SmsEventHandler smsHandler = new SmsUtils.SmsEventHandler() {
		@Override
		public void submitSuccess() {
			// 验证成功
			mHandler.sendEmptyMessage(MESSAGE_VERIFICATION_SUCCESS);
		}

		@Override
		public void onError(String message) {
			LOGGER.warn("短信验证码回调失败" + message);
			// The toast is not shown here but posted to mHandler, so it runs on the main thread.
			mHandler.obtainMessage(MESSAGE_VERIFICATION_FAILED, message)
					.sendToTarget();
		}
	};

	/**
	 * 主线程Handler，处理短信验证后的注册及UI改变
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_VERIFICATION_SUCCESS:
				// Uses the mobile and hashed password saved before the code was submitted, not
				// what the fields hold now.
				register(mMobile, mPassword);
				break;
			case MESSAGE_VERIFICATION_FAILED:
				String message = (String) msg.obj;
				// Falls back to a generic text when the SDK gives no message.
				AndroidUtils.showToast(getActivity(),
						TextUtils.isEmpty(message) ? "验证码验证失败" : message);
				break;
			}
		}
	};

	/**
	 * 手机号变化监听，输入合法手机号后，【注册】按钮可用
	 */
	private TextWatcher mMobileWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Only the mobile field decides whether the button is enabled; the code and password
			// checks wait for the click.
			mRegisterBtn.setEnabled(AndroidUtils.isMobile(s.toString()));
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 注册短信处理事件
		SmsUtils.getInstance().registerEventHandler(smsHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_register, container,
				false);

		mMobileEditTv = (EditText) rootView
				.findViewById(R.id.edit_register_mobile);
		mMobileEditTv.addTextChangedListener(mMobileWatcher);
		mCodeEditTv = (EditText) rootView
				.findViewById(R.id.edit_register_smscode);
		mPwd1EditTv = (EditText) rootView
				.findViewById(R.id.edit_register_password1);
		mPwd2EditTv = (EditText) rootView
				.findViewById(R.id.edit_register_password2);

		mObtainCodeBtn = (Button) rootView
				.findViewById(R.id.btn_register_obtain_smscode);
		mObtainCodeBtn.setOnClickListener(this);

		mRegisterBtn = (Button) rootView.findViewById(R.id.btn_register);
		// Enabled by mMobileWatcher once a valid mobile is typed.
		mRegisterBtn.setEnabled(false);
		mRegisterBtn.setOnClickListener(this);

		// One dialog reused by every register request: shown in onPreExecute and dismissed in
		// onPostExecute.
		mDialog = new ProgressDialog(getActivity());
		mDialog.setMessage("注册中, 请稍后...");

		createTitleBar(rootView);
		initTitleBar();
		return rootView;
	}

	private void initTitleBar() {
		setTitle(R.string.register_title);
		showLeftIcon(true);
	}

	@Override
	protected void onLeftImageBtnClicked(View v) {
		getActivity().finish();
	}

	@Override
	public void onClick(View v) {
		// Both buttons need a valid mobile, so it is checked once before dispatching on the button
		// id.
		String mobile = mMobileEditTv.getText().toString();
		if (TextUtils.isEmpty(mobile)) {
			AndroidUtils.showToast(getActivity(), "手机号码不能为空");
			return;
		}
		if (!AndroidUtils.isMobile(mobile)) {
			AndroidUtils.showToast(getActivity(), "手机格式不正确");
			return;
		}

		switch (v.getId()) {
		case R.id.btn_register_obtain_smscode:
			// Disabled until the countdown ends, so repeated taps cannot send several codes.
			mObtainCodeBtn.setEnabled(false);
			obtainCode(mobile);
			break;

		case R.id.btn_register:
			String smsCode = mCodeEditTv.getText().toString();
			String pwd1 = mPwd1EditTv.getText().toString();
			String pwd2 = mPwd2EditTv.getText().toString();
			if (!mobile.equals(mMobile)) {
				// No code was sent to this number (or it was changed afterwards).
				AndroidUtils.showToast(getActivity(), "请先获取验证码");
			} else if (TextUtils.isEmpty(smsCode)) {
				AndroidUtils.showToast(getActivity(), "验证码不能为空");
			} else if (TextUtils.isEmpty(pwd1) || TextUtils.isEmpty(pwd2)) {
				AndroidUtils.showToast(getActivity(), "密码不能为空");
			} else if (!pwd1.equals(pwd2)) {
				AndroidUtils.showToast(getActivity(), "两次密码输入不一致，请重新输入");
				// Both password fields are cleared so the pair is typed again together.
				mPwd1EditTv.setText("");
				mPwd2EditTv.setText("");
			} else {
				// Kept for the registration that follows a successful verification.
				mPassword = AndroidUtils.getMD5(pwd1);
				// The outcome arrives later through smsHandler; nothing else happens on this
				// click.
				SmsUtils.getInstance().submitVerificationCode(smsCode);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 先查询手机号是否已注册，未注册（或查询失败）才发送验证码
	 */
	private void obtainCode(final String mobile) {
		new IsRegisteredTask(mobile, null) {

			@Override
			protected void onPostExecute(Integer resultCode) {
				if (resultCode == 200) {
					AndroidUtils.showToast(getActivity(), "该手机号已注册，请直接登录");
					// The button is re-enabled here because no countdown is started for a number
					// that is already registered.
					mObtainCodeBtn.setEnabled(true);
				} else {
					// Set only when a code is actually requested; the register button compares the
					// typed mobile against this value.
					mMobile = mobile;
					SmsUtils.getInstance().getVerificationCode(mobile);
					startCountDown();
					mCodeEditTv.requestFocus();
				}
			}
		}.execute();
	}

	/**
	 * 倒计时60秒，完成后【获取验证码】按钮再次可用
	 */
	private void startCountDown() {
		mCdTimer = new CountDownTimer(COUNT_DOWN_TOTAL_TIME,
				COUNT_DOWN_INTERVAL) {

			@Override
			public void onTick(long millisUntilFinished) {
				mObtainCodeBtn.setText(millisUntilFinished / 1000 + "s");
			}

			@Override
			public void onFinish() {
				mObtainCodeBtn.setText(R.string.obtain_smscode_button);
				mObtainCodeBtn.setEnabled(true);
				// Cleared so onDestroy does not cancel a countdown that has already finished.
				mCdTimer = null;
			}
		};

		mCdTimer.start();
	}

	// 注册用户
	private void register(final String mobile, final String password) {
		String requestUrl = Uri.parse("http://server.example/api").buildUpon()
				.appendPath("register").build().toString();
		// Form parameters handed to CommonTask2 together with the operation name register.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("passWord", password);
		params.put("mobile", mobile);
		new CommonTask2(requestUrl, "register", params) {

			@Override
			protected void onPreExecute() {
				mDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				mDialog.dismiss();
				// A null result means the request failed; otherwise the body is parsed as a JSON
				// object with an int code.
				if (result == null) {
					AndroidUtils.showToast(getActivity(), "服务器请求失败");
				} else {
					JsonObject resultJson = new JsonParser().parse(result)
							.getAsJsonObject();
					int resultCode = resultJson.get("code").getAsInt();
					if (resultCode == 200) {
						JsonObject userJson = resultJson.get("user")
								.getAsJsonObject();
						User user = new Gson().fromJson(userJson, User.class);
						onRegistered(user, password);
					} else if (resultCode == 2) {
						AndroidUtils.showToast(getActivity(), "该手机号已注册，请直接登录");
					} else {
						AndroidUtils.showToast(getActivity(), "注册失败");
					}
				}
			}
		}.execute();
	}

	/**
	 * Same as a login without gateway: store the user, then let the user fill in the profile.
	 */
	private void onRegistered(User user, String password) {
		// 加上密码
		user.setPassWord(password);
		UserUtils userUtils = UserUtils.getInstance(getActivity());
		// The stored user becomes the local account that later screens read, e.g.
		// ResetPasswordFragment through query.
		userUtils.add(user);
		// 新用户没有网关，清空之前登录用户的网关信息
		GatewayUtils.getInstance(getActivity()).delete();
		userUtils.unBindXGPush();
		userUtils.setFirstLogin(false);

		Intent intent = new Intent(getActivity(), AccountActivity.class);
		// The whole Serializable user is passed, together with the name of the opening screen as a
		// string extra.
		intent.putExtra("extra_user", user);
		intent.putExtra("extra_parent_activity", "RegisterActivity");
		startActivity(intent);
		// 关闭登录界面
		getActivity().sendBroadcast(new Intent("cn.talsarel.com.action.FINISH"));
		getActivity().finish();
	}

	@Override
	public void onDestroy() {
		// Cancelled before the fragment goes away, so onFinish cannot touch the button afterwards.
		if (mCdTimer != null) {
			mCdTimer.cancel();
			mCdTimer = null;
		}
		// 注销短信事件
		SmsUtils.getInstance().unregisterEventHandler(smsHandler);
		super.onDestroy();
	}
}
