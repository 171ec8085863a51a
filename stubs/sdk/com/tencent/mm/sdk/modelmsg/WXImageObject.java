// Stand-in for the WeChat SDK's WXImageObject: an image to share (never sent: WeChat is not installed here).
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXImageObject implements WXMediaMessage.IMediaObject {

	public WXImageObject(Bitmap bitmap) {
	}
}
