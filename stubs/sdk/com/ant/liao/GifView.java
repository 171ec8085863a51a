// Stand-in for the GifView library's view: shows the given drawable resource (for a GIF, its first
// frame, i.e. the cover), scaled to fit the view and centred.
package com.ant.liao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {

	/** How the image is shown while it decodes; COVER shows the first frame at once. */
	public enum GifImageType {
		COVER
	}

	private Drawable mImage;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(int resId) {
		mImage = getContext().getDrawable(resId);
		requestLayout();
		invalidate();
	}

	/** COVER, the only type, is how this view always shows the image. */
	public void setGifImageType(GifImageType type) {
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = mImage == null ? 0 : Math.max(0, mImage.getIntrinsicWidth());
		int h = mImage == null ? 0 : Math.max(0, mImage.getIntrinsicHeight());
		setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mImage == null) {
			return;
		}
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int width = getWidth() - left - getPaddingRight();
		int height = getHeight() - top - getPaddingBottom();
		int iw = mImage.getIntrinsicWidth() > 0 ? mImage.getIntrinsicWidth() : width;
		int ih = mImage.getIntrinsicHeight() > 0 ? mImage.getIntrinsicHeight() : height;
		if (width <= 0 || height <= 0 || iw <= 0 || ih <= 0) {
			return;
		}
		float scale = Math.min((float) width / iw, (float) height / ih);
		int dw = Math.round(iw * scale);
		int dh = Math.round(ih * scale);
		int dl = left + (width - dw) / 2;
		int dt = top + (height - dh) / 2;
		mImage.setBounds(dl, dt, dl + dw, dt + dh);
		mImage.draw(canvas);
	}
}
