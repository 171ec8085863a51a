// Stand-in for the Umeng feedback agent: there is no feedback service here, so opening it is only logged.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {

	private final Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	public void startFeedbackActivity() {
		Log.i("FeedbackAgent", "feedback requested from " + mContext.getClass().getName()
				+ ": no feedback service on this host");
	}
}
