// Stand-in for AndroidSwipeLayout's SwipeItemMangerImpl (the library's spelling): remembers the open list
// position (Single mode: at most one, -1 when none), keeps each bound row's SwipeLayout in step with it,
// and follows the rows the user swipes open or closed.
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SwipeItemMangerImpl implements SwipeItemMangerInterface {

	private static final int INVALID_POSITION = -1;

	private final SwipeAdapterInterface mAdapter;
	/**
	 * The library also has a Multiple mode, but this stub's Mode enum holds only Single, so at
	 * most one position is ever open.
	 */
	private Attributes.Mode mMode = Attributes.Mode.Single;
	/** The open position, or -1. */
	private int mOpenPosition = INVALID_POSITION;
	/** Every SwipeLayout bound so far, with the position it shows now. */
	private final Map<SwipeLayout, Integer> mShownLayouts = new LinkedHashMap<SwipeLayout, Integer>();

	private final SwipeLayout.SwipeListener mSwipeListener = new SwipeLayout.SwipeListener() {

		@Override
		public void onOpen(SwipeLayout layout) {
			Integer position = mShownLayouts.get(layout);
			if (position == null) {
				return;
			}
			closeAllExcept(layout);
			mOpenPosition = position;
		}

		@Override
		public void onClose(SwipeLayout layout) {
			Integer position = mShownLayouts.get(layout);
			if (position == null) {
				return;
			}
			if (mOpenPosition == position) {
				mOpenPosition = INVALID_POSITION;
			}
		}
	};

	public SwipeItemMangerImpl(SwipeAdapterInterface adapter) {
		mAdapter = adapter;
	}

	/** Ties the row's SwipeLayout (if it has one) to position and opens or closes it to match. */
	public void bind(View view, int position) {
		View found = view.findViewById(mAdapter.getSwipeLayoutResourceId(position));
		if (!(found instanceof SwipeLayout)) {
			return;
		}
		SwipeLayout layout = (SwipeLayout) found;
		if (!mShownLayouts.containsKey(layout)) {
			layout.addSwipeListener(mSwipeListener);
		}
		mShownLayouts.put(layout, position);
		if (isOpen(position)) {
			layout.open();
		} else {
			layout.close();
		}
	}

	/**
	 * The bound layouts are opened and closed directly, and notifyDatasetChanged is not called,
	 * whereas the library's openItem notifies the adapter.
	 */
	@Override
	public void openItem(int position) {
		mOpenPosition = position;
		for (Map.Entry<SwipeLayout, Integer> entry : new ArrayList<Map.Entry<SwipeLayout, Integer>>(
				mShownLayouts.entrySet())) {
			if (entry.getValue() == position) {
				entry.getKey().open();
			} else {
				entry.getKey().close();
			}
		}
	}

	/**
	 * As with openItem, this stub closes the matching layouts itself and does not call
	 * notifyDatasetChanged, which the library's closeItem does.
	 */
	@Override
	public void closeItem(int position) {
		if (mOpenPosition == position) {
			mOpenPosition = INVALID_POSITION;
		}
		for (Map.Entry<SwipeLayout, Integer> entry : new ArrayList<Map.Entry<SwipeLayout, Integer>>(
				mShownLayouts.entrySet())) {
			if (entry.getValue() == position) {
				entry.getKey().close();
			}
		}
	}

	@Override
	public void closeAllExcept(SwipeLayout layout) {
		for (SwipeLayout shown : new ArrayList<SwipeLayout>(mShownLayouts.keySet())) {
			if (shown != layout) {
				shown.close();
			}
		}
	}

	@Override
	public void closeAllItems() {
		mOpenPosition = INVALID_POSITION;
		for (SwipeLayout shown : new ArrayList<SwipeLayout>(mShownLayouts.keySet())) {
			shown.close();
		}
	}

	@Override
	public List<Integer> getOpenItems() {
		List<Integer> open = new ArrayList<Integer>();
		open.add(mOpenPosition);
		return open;
	}

	@Override
	public List<SwipeLayout> getOpenLayouts() {
		List<SwipeLayout> open = new ArrayList<SwipeLayout>();
		for (SwipeLayout shown : mShownLayouts.keySet()) {
			if (shown.isOpen()) {
				open.add(shown);
			}
		}
		return open;
	}

	@Override
	public void removeShownLayouts(SwipeLayout layout) {
		mShownLayouts.remove(layout);
	}

	@Override
	public boolean isOpen(int position) {
		return mOpenPosition == position;
	}

	@Override
	public Attributes.Mode getMode() {
		return mMode;
	}

	@Override
	public void setMode(Attributes.Mode mode) {
		closeAllItems();
		mMode = mode;
		mAdapter.notifyDatasetChanged();
	}
}
