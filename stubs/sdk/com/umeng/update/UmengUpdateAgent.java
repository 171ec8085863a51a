// Stand-in for the Umeng update agent: the check is logged and no update is ever offered.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	private static final String TAG = "UmengUpdateAgent";

	private UmengUpdateAgent() {
	}

	public static void update(Context context) {
		Log.i(TAG, "update check: no update available");
	}

	public static void forceUpdate(Context context) {
		Log.i(TAG, "forced update check: no update available");
	}
}
