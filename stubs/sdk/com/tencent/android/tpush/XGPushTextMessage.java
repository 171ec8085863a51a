// Stand-in for the Tencent XG push SDK's XGPushTextMessage: the text of one pushed (pass-through) message.
package com.tencent.android.tpush;

public class XGPushTextMessage {

	private final String mContent;

	public XGPushTextMessage(String content) {
		mContent = content;
	}

	public String getContent() {
		return mContent;
	}
}
