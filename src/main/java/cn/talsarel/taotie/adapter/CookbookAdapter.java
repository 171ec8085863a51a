/*
 * Base for plain cookbook adapters: it holds the context and list, counts zero rows when the list
 * is null, returns items by index and uses the index as the id.
 */
package cn.talsarel.taotie.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import cn.talsarel.taotie.bean.Cookbook;

import java.util.ArrayList;

public abstract class CookbookAdapter extends BaseAdapter {

	protected ArrayList<Cookbook> mCookbooks;
	
	protected Context mCtx;

	public CookbookAdapter(Context context, ArrayList<Cookbook> cookbooks) {
		mCookbooks = cookbooks;
		mCtx = context;
	}

	@Override
	public int getCount() {
		return mCookbooks == null ? 0 : mCookbooks.size();
	}

	@Override
	public Cookbook getItem(int position) {
		return mCookbooks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Only swaps the reference; the view is not notified here.
	 */
	public void setCookbooks(ArrayList<Cookbook> cookbooks) {
		mCookbooks = cookbooks;
	}

}
