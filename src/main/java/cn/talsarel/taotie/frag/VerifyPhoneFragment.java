/*
 * Runs the verify-phone step of a password reset: the user types a mobile number, requests an SMS
 * code, then submits it through SmsUtils. The SMS success callback is passed to mHandler, which
 * calls getRemoteUser; when a user comes back, it is stored locally and a ResetPasswordFragment
 * replaces this one in frag_container. The number looked up is the one saved in mMobile when the
 * code was requested. The SMS handler is registered in onCreate and removed in onDestroy, where
 * the countdown timer is also cancelled.
 */
package cn.talsarel.taotie.frag;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.ResetPasswordActivity;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.task.GetRemoteUserTask;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.SmsUtils;
import cn.talsarel.taotie.utils.UserUtils;

import org.apache.log4j.Logger;

/**
 * 验证手机号Fragment.
 */
public class VerifyPhoneFragment extends BaseFragment implements
    View.OnClickListener {
	
	private final static Logger LOGGER = Logger.getLogger(ResetPasswordActivity.class);
	
	private EditText mPhoneEditTv;
    private EditText mCodeEditTv;
    private Button mObtainCodeBtn;
    private Button mVerifyBtn;
    private String mMobile;
    
	private static final int MESSAGE_VERIFICATION_SUCCESS = 1;
	/**
	 * 60000 ms in 1000 ms ticks; each tick shows the whole seconds left.
	 */
	private static final int COUNT_DOWN_TOTAL_TIME = 60000;
	private static final int COUNT_DOWN_INTERVAL = 1000;
	/**
	 * Non-null only while a countdown runs; onFinish and onDestroy reset it.
	 */
	private CountDownTimer mCdTimer;
	
	/**
	 * 短信监听类，监听验证成功后，通知主线程更新数据
	 */
	private SmsUtils.SmsEventHandler smsHandler = new SmsUtils.SmsEventHandler() {
		// Posts a message instead of working here, so getRemoteUser runs on mHandler's thread.
		@Override
		public void submitSuccess() {
			// 验证成功
			mHandler.sendEmptyMessage(MESSAGE_VERIFICATION_SUCCESS);
		}

		@Override
		public void onError(String message) {
			// Only logged; the user sees no message.
			LOGGER.warn("短信验证码回调失败" + message);
		}
	};
	
	/**
	 * 主线程Handler，处理短信、网络请求交互后的UI改变
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_VERIFICATION_SUCCESS) {
				getRemoteUser();
			}
		};
	};
	
	/**
	 * 手机号变化监听，输入合法手机号后，【验证】按钮可用
	 */
	private TextWatcher mMobileWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
			int count) {
			String mobile = s.toString();
			// Re-evaluated on every edit, so the verify button turns off again once the number
			// stops being valid.
			mVerifyBtn.setEnabled(AndroidUtils.isMobile(mobile));
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
    
    /**
     * Registered here and removed in onDestroy, so the SMS handler spans the fragment's life, not
     * just its view's.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// 注册短信处理事件
    	SmsUtils.getInstance().registerEventHandler(smsHandler);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.frag_verify_mobile, container, false);
		
		mPhoneEditTv = (EditText) rootView.findViewById(R.id.edit_vertify_mobile);
		mPhoneEditTv.addTextChangedListener(mMobileWatcher);
		
		mCodeEditTv = (EditText) rootView.findViewById(R.id.edit_vertify_smscode);
		
		mObtainCodeBtn = (Button) rootView.findViewById(R.id.btn_vertify_obtain_smscode);
		mObtainCodeBtn.setOnClickListener(this);
		
		mVerifyBtn = (Button) rootView.findViewById(R.id.btn_vertify);
		mVerifyBtn.setEnabled(false);
		mVerifyBtn.setOnClickListener(this);
		
		createTitleBar(rootView);
		initTitleBar();
	
		return rootView;
    }
    
    private void initTitleBar() {
		setTitle(R.string.forget_password_title);
		showLeftIcon(true);
	}
	
	@Override
	public void onLeftImageBtnClicked(View v) {
		getActivity().finish();
	}
	
	@Override
	public void onClick(View v) {
		// Only obtaining a code sets mMobile, so getRemoteUser uses the number the code was sent to.
		String mobile = mPhoneEditTv.getText().toString();
		// Checked before the switch, so both buttons stop with a toast on an empty number.
		if (TextUtils.isEmpty(mobile)) {
			AndroidUtils.showToast(getActivity(), "手机号码不能为空");
			return;
		}
    	
		switch (v.getId()) {
		case R.id.btn_vertify_obtain_smscode:
			// Re-enabled only by the countdown's onFinish, blocking repeat requests for 60
			// seconds.
			mObtainCodeBtn.setEnabled(false);
			mMobile = mobile;
			obtainSmsCode();
			mCodeEditTv.requestFocus();
			break;
		
		case R.id.btn_vertify:
			String smsCode = mCodeEditTv.getText().toString();
			if (TextUtils.isEmpty(smsCode)) {
				AndroidUtils.showToast(getActivity(), "验证码不能为空");
			} else {
				// The result comes back through smsHandler, not here.
				SmsUtils.getInstance().submitVerificationCode(smsCode);
			}
			break;
		
		default:
			break;
		}
    }
	
	/**
	 * 获取短信验证码
	 */
	private void obtainSmsCode() {
		SmsUtils.getInstance().getVerificationCode(mMobile);
		startCountDown();
	}
	
	/**
	 * 倒计时60秒，完成后【获取验证码】按钮再次可用
	 */
	private void startCountDown() {
		mCdTimer = new CountDownTimer(COUNT_DOWN_TOTAL_TIME, COUNT_DOWN_INTERVAL) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division: 45800 ms left shows as "45s".
				mObtainCodeBtn.setText(millisUntilFinished / 1000 + "s");
			}
			
			@Override
			public void onFinish() {
				mObtainCodeBtn.setText("获取验证码");
				mObtainCodeBtn.setEnabled(true);
				mCdTimer = null;
			}
		};
		
		mCdTimer.start();
	}
	
	/**
	 * 根据手机号获取远程用户，成功后进入重置密码界面
	 */
	private void getRemoteUser() {
		// Looks up the user for mMobile in the background, with progress shown meanwhile.
		new GetRemoteUserTask(mMobile, null) {
			
			@Override
			protected void onPreExecute() {
				showProgress(true);
			}
			
			@Override
			protected void onPostExecute(User user) {
				// The task can finish after the fragment is detached; it then returns before
				// touching the UI.
				if (getActivity() == null) {
					return;
				}
				showProgress(false);
				if (user != null) {
					UserUtils.getInstance(getActivity()).add(user);
					FragmentManager fm = getActivity().getSupportFragmentManager();
					// A fragment already under this tag is reused; otherwise one is created from
					// this user's id.
					Fragment fragment = fm
							.findFragmentByTag("ResetPasswordFragment");
					if (fragment == null) {
						fragment = ResetPasswordFragment.newInstance(user.getUserId());
					}
					// With no back stack entry, back does not return to this fragment.
					fm.beginTransaction()
					.replace(R.id.frag_container, fragment,
							"ResetPasswordFragment")
					.commit();
				} else {
					// A null user covers both an unknown number and a failed request.
					AndroidUtils.showToast(getActivity(), "用户未被注册或服务器连接失败");
				}	
			}		
		}.execute();
	}
	
	@Override
	public void onDestroy() {
		// Stops the timer from touching the button after destruction.
		if (mCdTimer != null) {
			mCdTimer.cancel();
			mCdTimer = null;
		}
		// 注销短信事件
		if (smsHandler != null) {
			SmsUtils.getInstance().unregisterEventHandler(smsHandler);
		}
		
		super.onDestroy();
	}
	
}
