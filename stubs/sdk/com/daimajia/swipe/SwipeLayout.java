// Stand-in for AndroidSwipeLayout's SwipeLayout: a FrameLayout whose first child is the bottom view (the
// row's actions) and whose last child is the surface. Closed, the surface covers the bottom (which is
// hidden); open, the surface is moved left by the bottom's width and the bottom shows. A horizontal swipe
// on the row opens or closes it; a tap is passed on as the list's item click.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

	/** Told when the layout becomes open or closed. */
	public interface SwipeListener {
		void onOpen(SwipeLayout layout);

		void onClose(SwipeLayout layout);
	}

	private final List<SwipeListener> mListeners = new ArrayList<SwipeListener>();
	private final int mTouchSlop;
	private boolean mOpen;

	private float mDownX;
	private float mDownY;
	private boolean mDragging;
	private float mDragStartOffset;

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addSwipeListener(SwipeListener listener) {
		mListeners.add(listener);
	}

	private View getSurfaceView() {
		return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
	}

	private View getBottomView() {
		return getChildCount() < 2 ? null : getChildAt(0);
	}

	public boolean isOpen() {
		return mOpen;
	}

	public void open() {
		setOpen(true);
	}

	public void close() {
		setOpen(false);
	}

	private void setOpen(boolean open) {
		boolean changed = mOpen != open;
		mOpen = open;
		mDragging = false;
		applyState();
		if (changed) {
			for (SwipeListener listener : new ArrayList<SwipeListener>(mListeners)) {
				if (open) {
					listener.onOpen(this);
				} else {
					listener.onClose(this);
				}
			}
		}
	}

	private void applyState() {
		View surface = getSurfaceView();
		View bottom = getBottomView();
		if (surface == null || bottom == null) {
			return;
		}
		bottom.setVisibility(mOpen ? View.VISIBLE : View.INVISIBLE);
		surface.setTranslationX(mOpen ? -bottom.getWidth() : 0f);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		applyState();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!mDragging) {
			applyState();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			return false;
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			return mDragging;
		default:
			return mDragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			if (mDragging) {
				dragTo(ev.getX() - mDownX);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				finishDrag();
			} else {
				performRowClick();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				finishDrag();
			}
			return true;
		default:
			return true;
		}
	}

	private void startGesture(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDragging = false;
	}

	private void checkDragStart(MotionEvent ev) {
		if (mDragging || getBottomView() == null) {
			return;
		}
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			mDragging = true;
			mDragStartOffset = getSurfaceView().getTranslationX();
			getBottomView().setVisibility(View.VISIBLE);
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private void dragTo(float dx) {
		float offset = mDragStartOffset + dx;
		offset = Math.max(-getBottomView().getWidth(), Math.min(0f, offset));
		getSurfaceView().setTranslationX(offset);
	}

	/** Settles open when the surface was pulled past half the bottom's width, else closed. */
	private void finishDrag() {
		int bottomWidth = getBottomView().getWidth();
		boolean open = bottomWidth > 0 && -getSurfaceView().getTranslationX() > bottomWidth / 2f;
		setOpen(open);
	}

	/** The gesture was a tap: the list that holds this row gets it as an item click. */
	private void performRowClick() {
		View row = this;
		ViewParent parent = getParent();
		while (parent instanceof View && !(parent instanceof AdapterView)) {
			row = (View) parent;
			parent = parent.getParent();
		}
		if (parent instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) parent;
			int position = list.getPositionForView(row);
			if (position != AdapterView.INVALID_POSITION) {
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
			}
		}
	}
}
