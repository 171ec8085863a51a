// Stand-in for the DecoView arc-chart library's view: draws each added series as a circular arc from the
// top, clockwise, filled in proportion to its current position in its range; events move a series'
// position (animated) after their delay.
package com.hookedonplay.decoviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {

	/**
	 * In this stub arcs always start at the top and sweep a full circle; the library's
	 * configureAngles lets the total and start angles be set.
	 */
	private static final float START_ANGLE = -90f;

	private final List<Series> mSeries = new ArrayList<Series>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcBounds = new RectF();

	public DecoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Adds a series on top of the ones already added; returns its index. */
	public int addSeries(SeriesItem item) {
		mSeries.add(new Series(item));
		invalidate();
		return mSeries.size() - 1;
	}

	/**
	 * Every event here moves its series; the library's DecoEvent also carries an event type, such
	 * as show, hide or explode, which this stub lacks.
	 */
	public void addEvent(final DecoEvent event) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				moveSeries(event);
			}
		}, event.getDelay());
	}

	private void moveSeries(DecoEvent event) {
		if (event.getIndex() < 0 || event.getIndex() >= mSeries.size()) {
			return;
		}
		final Series series = mSeries.get(event.getIndex());
		SeriesItem item = series.item;
		float target = Math.max(item.getMinValue(), Math.min(item.getMaxValue(), event.getEndPosition()));
		series.visible = true;
		if (series.animator != null) {
			series.animator.cancel();
		}
		series.animator = ValueAnimator.ofFloat(series.position, target);
		series.animator.setDuration(event.getDuration());
		series.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				series.position = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		series.animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float widest = 0f;
		for (Series series : mSeries) {
			widest = Math.max(widest, series.item.getLineWidth());
		}
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float width = getWidth() - getPaddingRight() - left;
		float height = getHeight() - getPaddingBottom() - top;
		float size = Math.min(width, height) - widest;
		if (size <= 0f) {
			return;
		}
		float cx = left + width / 2f;
		float cy = top + height / 2f;
		for (Series series : mSeries) {
			if (series.visible) {
				drawSeries(canvas, series, cx, cy, size);
			}
		}
	}

	private void drawSeries(Canvas canvas, Series series, float cx, float cy, float size) {
		SeriesItem item = series.item;
		PointF inset = item.getInset();
		mArcBounds.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
		mArcBounds.inset(inset.x, inset.y);
		if (mArcBounds.width() <= 0f || mArcBounds.height() <= 0f) {
			return;
		}
		float range = item.getMaxValue() - item.getMinValue();
		float fraction = range <= 0f ? 0f : (series.position - item.getMinValue()) / range;
		float sweep = 360f * fraction;

		mPaint.setShader(null);
		mPaint.setColor(item.getColor());
		mPaint.setStrokeWidth(item.getLineWidth());
		if (item.drawAsPoint() || sweep <= 0f) {
			if (item.drawAsPoint() || item.showPointWhenEmpty()) {
				// A dot of the line's width where the arc would end.
				double angle = Math.toRadians(START_ANGLE + sweep);
				float x = mArcBounds.centerX() + (float) (mArcBounds.width() / 2f * Math.cos(angle));
				float y = mArcBounds.centerY() + (float) (mArcBounds.height() / 2f * Math.sin(angle));
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(x, y, item.getLineWidth() / 2f, mPaint);
			}
			return;
		}
		if (item.getSecondaryColor() != item.getColor()) {
			SweepGradient gradient = new SweepGradient(mArcBounds.centerX(), mArcBounds.centerY(),
					new int[] { item.getColor(), item.getSecondaryColor() },
					new float[] { 0f, Math.min(1f, fraction) });
			Matrix rotation = new Matrix();
			rotation.setRotate(START_ANGLE, mArcBounds.centerX(), mArcBounds.centerY());
			gradient.setLocalMatrix(rotation);
			mPaint.setShader(gradient);
		}
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(item.getCapRounded() ? Paint.Cap.ROUND : Paint.Cap.BUTT);
		canvas.drawArc(mArcBounds, START_ANGLE, sweep, false, mPaint);
	}

	/** One added series: its look and, per view, where it currently stands. */
	private static class Series {
		final SeriesItem item;
		float position;
		boolean visible;
		ValueAnimator animator;

		Series(SeriesItem item) {
			this.item = item;
			position = item.getInitialValue();
			visible = item.getInitialVisibility();
		}
	}
}
