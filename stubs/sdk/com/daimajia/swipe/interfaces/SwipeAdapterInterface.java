// Stand-in for AndroidSwipeLayout's SwipeAdapterInterface: what a swipe manager needs from its adapter.
package com.daimajia.swipe.interfaces;

public interface SwipeAdapterInterface {

	int getSwipeLayoutResourceId(int position);

	void notifyDatasetChanged();
}
