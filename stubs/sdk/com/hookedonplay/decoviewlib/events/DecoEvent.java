// Stand-in for DecoView's DecoEvent: moves one series of a DecoView to a new position, after a delay
// and over a duration.
package com.hookedonplay.decoviewlib.events;

/**
 * Unlike the library's DecoEvent, this one has no event type: each event moves a series.
 */
public class DecoEvent {

	private final float mEndPosition;
	private final int mIndex;
	private final long mDelay;
	private final long mDuration;

	private DecoEvent(Builder b) {
		mEndPosition = b.mEndPosition;
		mIndex = b.mIndex;
		mDelay = b.mDelay;
		mDuration = b.mDuration;
	}

	public float getEndPosition() {
		return mEndPosition;
	}

	public int getIndex() {
		return mIndex;
	}

	public long getDelay() {
		return mDelay;
	}

	public long getDuration() {
		return mDuration;
	}

	public static class Builder {
		private final float mEndPosition;
		private int mIndex = 0;
		private long mDelay = 0;
		private long mDuration = 1000;

		public Builder(float endPosition) {
			mEndPosition = endPosition;
		}

		public Builder setIndex(int index) {
			mIndex = index;
			return this;
		}

		public Builder setDelay(long delay) {
			mDelay = delay;
			return this;
		}

		public Builder setDuration(long duration) {
			mDuration = duration;
			return this;
		}

		public DecoEvent build() {
			return new DecoEvent(this);
		}
	}
}
