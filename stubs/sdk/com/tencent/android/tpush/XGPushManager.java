// Stand-in for the Tencent XG push SDK's XGPushManager: keeps the account this device is registered
// under (with a device token made once per process) and reports the result to the callback.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Locale;

public class XGPushManager {

	private static final String TAG = "XGPush";

	private static String sToken;
	private static String sAccount;

	private XGPushManager() {
	}

	public static void registerPush(Context context, String account, XGIOperateCallback callback) {
		String token;
		synchronized (XGPushManager.class) {
			sAccount = account;
			token = token();
		}
		Log.i(TAG, "registered account " + account + ", token " + token);
		if (callback != null) {
			callback.onSuccess(token, 0);
		}
	}

	public static void unregisterPush(Context context, XGIOperateCallback callback) {
		String account;
		synchronized (XGPushManager.class) {
			account = sAccount;
			sAccount = null;
		}
		Log.i(TAG, "unregistered account " + account);
		if (callback != null) {
			callback.onSuccess(null, 0);
		}
	}

	private static String token() {
		if (sToken == null) {
			byte[] bytes = new byte[20];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format(Locale.US, "%02x", b & 0xFF));
			}
			sToken = sb.toString();
		}
		return sToken;
	}
}
