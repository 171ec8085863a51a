// Stand-in for the Umeng analytics configuration: the encryption switch is only logged.
package com.umeng.analytics;

import android.util.Log;

public class AnalyticsConfig {

	private AnalyticsConfig() {
	}

	public static void enableEncrypt(boolean encrypt) {
		Log.i("MobclickAgent", "log encryption " + (encrypt ? "on" : "off"));
	}
}
