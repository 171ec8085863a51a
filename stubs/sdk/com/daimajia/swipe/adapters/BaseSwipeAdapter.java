// Stand-in for AndroidSwipeLayout's BaseSwipeAdapter: a list adapter whose rows are made once
// (generateView), bound to the swipe manager and filled (fillValues) on every getView.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.implments.SwipeItemMangerImpl;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;

import java.util.List;

/**
 * Unlike the library's BaseSwipeAdapter, this stub does not implement SwipeItemMangerInterface:
 * openItem, setMode and similar calls go through mItemManger only.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter implements SwipeAdapterInterface {

	protected SwipeItemMangerImpl mItemManger = new SwipeItemMangerImpl(this);

	public abstract View generateView(int position, ViewGroup parent);

	public abstract void fillValues(int position, View convertView);

	@Override
	public void notifyDatasetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = generateView(position, parent);
		}
		mItemManger.bind(v, position);
		fillValues(position, v);
		return v;
	}

	public void closeItem(int position) {
		mItemManger.closeItem(position);
	}

	public void closeAllItems() {
		mItemManger.closeAllItems();
	}

	public List<Integer> getOpenItems() {
		return mItemManger.getOpenItems();
	}

	public boolean isOpen(int position) {
		return mItemManger.isOpen(position);
	}
}
