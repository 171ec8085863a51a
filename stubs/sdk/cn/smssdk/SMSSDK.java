// Stand-in for the SMS verification SDK: a random 4-digit code per number, "sent" by writing it to the
// log (tag SMSSDK) and checked on submit; results go to the registered handlers on a background thread.
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * getVerificationCode stores the newest code per phone, replacing any earlier one;
 * submitVerificationCode checks against it, ignoring country, and never removes it; each deliver
 * starts a new thread, so event order isn't guaranteed.
 */
public class SMSSDK {

	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;

	private static final String TAG = "SMSSDK";

	private static final List<EventHandler> sHandlers = new CopyOnWriteArrayList<EventHandler>();
	private static final Map<String, String> sCodes = new ConcurrentHashMap<String, String>();
	private static final SecureRandom sRandom = new SecureRandom();

	private SMSSDK() {
	}

	public static void initSDK(Context context, String appKey, String appSecret) {
		Log.i(TAG, "initSDK appKey=" + appKey);
	}

	public static void registerEventHandler(EventHandler handler) {
		sHandlers.add(handler);
	}

	public static void unregisterEventHandler(EventHandler handler) {
		sHandlers.remove(handler);
	}

	public static void getVerificationCode(String country, String phone) {
		String code = String.valueOf(1000 + sRandom.nextInt(9000));
		sCodes.put(phone, code);
		Log.i(TAG, "verification code for " + phone + ": " + code);
		deliver(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
	}

	public static void submitVerificationCode(String country, String phone, String code) {
		String sent = phone == null ? null : sCodes.get(phone);
		if (sent != null && sent.equals(code)) {
			deliver(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, null);
		} else {
			deliver(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new Throwable("验证码错误"));
		}
	}

	private static void deliver(final int event, final int result, final Object data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (EventHandler handler : sHandlers) {
					handler.afterEvent(event, result, data);
				}
			}
		}, "SMSSDK-event").start();
	}
}
