// Stand-in for DecoView's SeriesItem: how one arc series of a DecoView is drawn (colours, range, width).
package com.hookedonplay.decoviewlib.charts;

import android.graphics.PointF;

public class SeriesItem {

	private final int mColor;
	private final int mSecondaryColor;
	private final float mMinValue;
	private final float mMaxValue;
	private final float mInitialValue;
	private final boolean mInitialVisibility;
	private final float mLineWidth;
	private final boolean mCapRounded;
	private final boolean mShowPointWhenEmpty;
	private final boolean mDrawAsPoint;
	private final PointF mInset;

	private SeriesItem(Builder b) {
		mColor = b.mColor;
		mSecondaryColor = b.mSecondaryColor;
		mMinValue = b.mMinValue;
		mMaxValue = b.mMaxValue;
		mInitialValue = b.mInitialValue;
		mInitialVisibility = b.mInitialVisibility;
		mLineWidth = b.mLineWidth;
		mCapRounded = b.mCapRounded;
		mShowPointWhenEmpty = b.mShowPointWhenEmpty;
		mDrawAsPoint = b.mDrawAsPoint;
		mInset = b.mInset;
	}

	public int getColor() {
		return mColor;
	}

	public int getSecondaryColor() {
		return mSecondaryColor;
	}

	public float getMinValue() {
		return mMinValue;
	}

	public float getMaxValue() {
		return mMaxValue;
	}

	public float getInitialValue() {
		return mInitialValue;
	}

	public boolean getInitialVisibility() {
		return mInitialVisibility;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public boolean getCapRounded() {
		return mCapRounded;
	}

	public boolean showPointWhenEmpty() {
		return mShowPointWhenEmpty;
	}

	public boolean drawAsPoint() {
		return mDrawAsPoint;
	}

	/** Distance of the arc from the view's edge on x and y; (0,0) when none was set. */
	public PointF getInset() {
		return mInset;
	}

	/**
	 * The library's builder offers more options, such as chart style, interpolator and series
	 * label; this stub keeps only the setters below.
	 */
	public static class Builder {
		private final int mColor;
		private final int mSecondaryColor;
		private float mMinValue = 0f;
		private float mMaxValue = 100f;
		private float mInitialValue = 0f;
		private boolean mInitialVisibility = true;
		private float mLineWidth = 20f;
		private boolean mCapRounded = true;
		private boolean mShowPointWhenEmpty = true;
		private boolean mDrawAsPoint = false;
		private PointF mInset = new PointF(0f, 0f);

		public Builder(int color) {
			this(color, color);
		}

		/** The arc shades from color at its start to secondaryColor at its end. */
		public Builder(int color, int secondaryColor) {
			mColor = color;
			mSecondaryColor = secondaryColor;
		}

		public Builder setRange(float minValue, float maxValue, float initialValue) {
			mMinValue = minValue;
			mMaxValue = maxValue;
			mInitialValue = initialValue;
			return this;
		}

		public Builder setInitialVisibility(boolean visible) {
			mInitialVisibility = visible;
			return this;
		}

		public Builder setLineWidth(float lineWidth) {
			mLineWidth = lineWidth;
			return this;
		}

		public Builder setCapRounded(boolean capRounded) {
			mCapRounded = capRounded;
			return this;
		}

		public Builder setShowPointWhenEmpty(boolean showPointWhenEmpty) {
			mShowPointWhenEmpty = showPointWhenEmpty;
			return this;
		}

		public Builder setDrawAsPoint(boolean drawAsPoint) {
			mDrawAsPoint = drawAsPoint;
			return this;
		}

		public Builder setInset(PointF inset) {
			mInset = new PointF(inset.x, inset.y);
			return this;
		}

		public SeriesItem build() {
			return new SeriesItem(this);
		}
	}
}
