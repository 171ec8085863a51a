/*
 * Backs a swipeable list of cookbooks, each row showing cover, name and zhuliao text with a delete
 * action under the swipe. generateView inflates a row once and binds its delete tap, and
 * fillValues rebinds data whenever the row is shown. getSwipeLayoutResourceId tells the swipe base
 * which view inside the row swipes. A delete tap only reports the row's position to the registered
 * listener; removing the item, as removeCookbook does, is left to that listener's owner, and
 * nothing here refreshes the list.
 */
package cn.talsarel.taotie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.bean.Cookbook;
import cn.talsarel.taotie.view.MarqueeTextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CookbookListAdapter extends BaseSwipeAdapter {

	/**
	 * May be null, in which case getCount reports zero rows.
	 */
	protected ArrayList<Cookbook> mCookbooks;

	protected Context mCtx;
	
	protected OnCookbookDeletedListener mListener;

	public CookbookListAdapter(Context context, ArrayList<Cookbook> cookbooks) {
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

	public void setCookbooks(ArrayList<Cookbook> cookbooks) {
		mCookbooks = cookbooks;
	}
	
	/**
	 * Skips a null or empty list; otherwise the position must lie within the list, and callers
	 * refresh the view themselves.
	 */
	public void removeCookbook(int position) {
		if (mCookbooks != null && mCookbooks.size() > 0) {
			mCookbooks.remove(position);
		}
	}

	@Override
	public void fillValues(final int position, View convertView) {

		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Recording the position lets the delete tap report whichever item the recycled row now
		// shows.
		holder.position = position;
		Cookbook cookbook = getItem(position);
		if (cookbook != null) {
			ImageLoader.getInstance().displayImage(cookbook.getPicUrl(),
					holder.coverIv);
			holder.nameTv.setText(cookbook.getCaipuName());
			holder.summaryTv.setText(cookbook.getZhuliao());
		}
	}
	
	@Override
	public View generateView(final int position, ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		View convertView = LayoutInflater.from(mCtx).inflate(
				R.layout.list_item_collections, parent, false);
		holder.coverIv = (ImageView) convertView
				.findViewById(R.id.img_cookbook_cover3);
		holder.nameTv = (MarqueeTextView) convertView
				.findViewById(R.id.txt_cookbook_name3);
		holder.summaryTv = (TextView) convertView
				.findViewById(R.id.txt_cookbook_summary3);
		holder.deleteCookbookTv = (TextView) convertView
				.findViewById(R.id.txt_delete_cookbook);
		// The listener is bound once per inflated row and reads the position the row was last filled
		// for; setOnCookbookDeletedListener must run before any delete tap.
		holder.deleteCookbookTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				mListener.onCookbookDeleted(holder.position);
			}
		});
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Every row uses the same swipe view id.
		return R.id.swipe_collections;
	}
	
	public void setOnCookbookDeletedListener (OnCookbookDeletedListener listener) {
		mListener = listener;
	}

	public interface OnCookbookDeletedListener {
		void onCookbookDeleted(int position);
	}

	/**
	 * Fields are public so the holder subclass in CookOrderAdapter can fill them.
	 */
	public class ViewHolder {
		public ImageView coverIv;
		public MarqueeTextView nameTv;
		public TextView summaryTv;
		public TextView deleteCookbookTv;
		/**
		 * Updated by fillValues and read by the delete tap.
		 */
		public int position;
	}

}
