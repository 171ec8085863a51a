package cn.talsarel.taotie.utils;

import android.content.Context;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import org.apache.log4j.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 短信验证码(封装短信SDK, 只支持中国大陆手机号)
 */
public class SmsUtils {

	private static final String SMS_APP_KEY = "YOUR_SMSSDK_APP_KEY";
	private static final String SMS_APP_SECRET = "YOUR_SMSSDK_APP_SECRET";
	private static final String COUNTRY_CODE = "86";

	private static final Logger LOGGER = Logger.getLogger("SmsUtils");

	/**
	 * 短信验证结果回调, 可能在非UI线程中调用
	 */
	public interface SmsEventHandler {
		void submitSuccess();

		void onError(String message);
	}

	private static SmsUtils sSmsUtils;

	private List<SmsEventHandler> mHandlers = new CopyOnWriteArrayList<SmsEventHandler>();
	/**
	 * 最近一次获取验证码的手机号, 提交验证码时使用
	 */
	private String mMobile;

	private EventHandler mEventHandler = new EventHandler() {
		@Override
		public void afterEvent(int event, int result, Object data) {
			if (result == SMSSDK.RESULT_COMPLETE) {
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
					for (SmsEventHandler handler : mHandlers) {
						handler.submitSuccess();
					}
				} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
					LOGGER.info("验证码已发送到" + mMobile);
				}
			} else {
				String message = (data instanceof Throwable) ? ((Throwable) data)
						.getMessage() : String.valueOf(data);
				for (SmsEventHandler handler : mHandlers) {
					handler.onError(message);
				}
			}
		}
	};

	private SmsUtils() {
	}

	public static synchronized SmsUtils getInstance() {
		if (sSmsUtils == null) {
			sSmsUtils = new SmsUtils();
		}
		return sSmsUtils;
	}

	public void init(Context context) {
		SMSSDK.initSDK(context, SMS_APP_KEY, SMS_APP_SECRET);
		// 重复初始化时只保留一个监听
		SMSSDK.unregisterEventHandler(mEventHandler);
		SMSSDK.registerEventHandler(mEventHandler);
	}

	public void registerEventHandler(SmsEventHandler handler) {
		mHandlers.add(handler);
	}

	public void unregisterEventHandler(SmsEventHandler handler) {
		mHandlers.remove(handler);
	}

	public void getVerificationCode(String mobile) {
		mMobile = mobile;
		SMSSDK.getVerificationCode(COUNTRY_CODE, mobile);
	}

	public void submitVerificationCode(String code) {
		SMSSDK.submitVerificationCode(COUNTRY_CODE, mMobile, code);
	}
}
