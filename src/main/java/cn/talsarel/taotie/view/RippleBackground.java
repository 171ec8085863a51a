/*
 * Draws a few filled circles centred behind the layout's children and animates them as ripples
 * that grow and fade one after another. init creates each circle view, hidden at first, with
 * scaleX, scaleY and alpha animators that repeat forever and start a fixed delay after the
 * previous circle; all of these play together in one AnimatorSet. startRippleAnimation shows the
 * circles and starts the set, and stopRippleAnimation ends it and hides them again. A flag makes
 * repeated start or stop calls do nothing. Every circle draws with the one shared paint.
 */
package cn.talsarel.taotie.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Ripple background. A few circles centred in the layout, behind its own children, that grow and
 * fade one after another while the animation runs.
 */
public class RippleBackground extends RelativeLayout {

	private static final int RIPPLE_COUNT = 3;
	private static final int RIPPLE_DURATION = 3000;
	private static final float RIPPLE_SCALE = 6.0f;
	private static final int RIPPLE_RADIUS_DP = 32;
	private static final int RIPPLE_COLOR = Color.parseColor("#FF3FA9F5");

	/**
	 * The only record of running state; the query reads this flag rather than asking the animator
	 * set.
	 */
	private boolean mAnimationRunning = false;
	private AnimatorSet mAnimatorSet;
	private final List<RippleView> mRippleViews = new ArrayList<RippleView>();
	private Paint mPaint;

	public RippleBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding: at density 2.0, 32 * 2 + 0.5 = 64.5, truncated to
		// 64 px, so each circle view is 128 px square.
		int radius = (int) (RIPPLE_RADIUS_DP * density + 0.5f);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(RIPPLE_COLOR);

		// Each circle starts a fraction of the duration after the previous one.
		int delay = RIPPLE_DURATION / RIPPLE_COUNT;
		List<Animator> animators = new ArrayList<Animator>();
		for (int i = 0; i < RIPPLE_COUNT; i++) {
			RippleView rippleView = new RippleView(context);
			LayoutParams params = new LayoutParams(radius * 2, radius * 2);
			params.addRule(CENTER_IN_PARENT, TRUE);
			// Added before the children of the XML, so they are drawn behind them.
			addView(rippleView, params);
			// Circles stay hidden until startRippleAnimation, so nothing shows before the
			// animation runs.
			rippleView.setVisibility(View.INVISIBLE);
			mRippleViews.add(rippleView);

			// With 3000 ms and three circles the delay is 1000 ms, so the circles start at 0, 1000
			// and 2000 ms.
			animators.add(createAnimator(rippleView, "scaleX", 1.0f,
					RIPPLE_SCALE, i * delay));
			animators.add(createAnimator(rippleView, "scaleY", 1.0f,
					RIPPLE_SCALE, i * delay));
			animators.add(createAnimator(rippleView, "alpha", 1.0f, 0f, i
					* delay));
		}
		mAnimatorSet = new AnimatorSet();
		mAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		mAnimatorSet.playTogether(animators);
	}

	private ObjectAnimator createAnimator(View target, String property,
			float from, float to, int startDelay) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(target, property,
				from, to);
		// The repeats never finish, so the set runs until stopRippleAnimation calls end.
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.setStartDelay(startDelay);
		animator.setDuration(RIPPLE_DURATION);
		return animator;
	}

	public void startRippleAnimation() {
		if (!isRippleAnimationRunning()) {
			for (RippleView rippleView : mRippleViews) {
				rippleView.setVisibility(View.VISIBLE);
			}
			mAnimatorSet.start();
			mAnimationRunning = true;
		}
	}

	public void stopRippleAnimation() {
		if (isRippleAnimationRunning()) {
			mAnimatorSet.end();
			for (RippleView rippleView : mRippleViews) {
				rippleView.setVisibility(View.INVISIBLE);
			}
			mAnimationRunning = false;
		}
	}

	public boolean isRippleAnimationRunning() {
		return mAnimationRunning;
	}

	/**
	 * One filled circle filling its bounds.
	 */
	private class RippleView extends View {

		public RippleView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Half the shorter side, so the circle fits its bounds; growth comes from the view's
			// scale, not from this radius.
			float radius = Math.min(getWidth(), getHeight()) / 2f;
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
		}
	}
}
