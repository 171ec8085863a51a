/*
 * Shows cook orders as swipeable rows that reuse the collection row layout and holder of
 * CookbookListAdapter, adding the ordering user's avatar. The swipe base builds a row once through
 * generateView, which wires the holder and the delete tap. It then calls fillValues each time the
 * row is shown, loading the avatar, cover, name and zhuliao text for the order at that position.
 * getCount is overridden to count orders, because the inherited cookbook list is null.
 */
package cn.talsarel.taotie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.bean.CookOrder;
import cn.talsarel.taotie.bean.Cookbook;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.view.MarqueeTextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CookOrderAdapter extends CookbookListAdapter {
	
	private ArrayList<CookOrder> mCookOrders;
	
	public CookOrderAdapter(Context context, ArrayList<CookOrder> cookorders) {
		// The cookbook list stays null here, so the inherited getItem must not be used; rows read
		// mCookOrders through getCookOrder.
		super(context, null);
		mCookOrders = cookorders;
	}
	
	public CookOrder getCookOrder(int position) {
		return mCookOrders.get(position);
	}

	@Override
	public int getCount() {
		// A null order list yields zero rows.
		return mCookOrders != null ? mCookOrders.size() : 0;
	}
	
	@Override
	public void fillValues(final int position, View convertView) {

		// The tag is the CookOrderViewHolder set in generateView, so this cast holds only for rows
		// built by this class.
		CookOrderViewHolder holder = (CookOrderViewHolder) convertView.getTag();
		holder.position = position;
		CookOrder cookOrder = getCookOrder(position);
		if (cookOrder != null) {
			Cookbook cookbook = cookOrder.getCookbook();
			User user = cookOrder.getUser();
			ImageLoader.getInstance().displayImage(user.getImgUrl(),
					holder.avatarIv);
			ImageLoader.getInstance().displayImage(cookbook.getPicUrl(),
					holder.coverIv);
			holder.nameTv.setText(cookbook.getCaipuName());
			holder.summaryTv.setText(cookbook.getZhuliao());
		}
	}
	
	@Override
	public View generateView(final int position, ViewGroup parent) {
		final CookOrderViewHolder holder = new CookOrderViewHolder();
		View convertView = LayoutInflater.from(mCtx).inflate(
				R.layout.list_item_collections, parent, false);
		holder.coverIv = (ImageView) convertView
				.findViewById(R.id.img_cookbook_cover3);
		holder.nameTv = (MarqueeTextView) convertView
				.findViewById(R.id.txt_cookbook_name3);
		holder.summaryTv = (TextView) convertView
				.findViewById(R.id.txt_cookbook_summary3);
		
		holder.avatarIv = (ImageView) convertView
				.findViewById(R.id.img_user_avatar);
		// The avatar view of the shared layout is made visible here; CookbookListAdapter never
		// touches it.
		holder.avatarIv.setVisibility(View.VISIBLE);
		
		holder.deleteCookbookTv = (TextView) convertView
				.findViewById(R.id.txt_delete_cookbook);
		holder.deleteCookbookTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				mListener.onCookbookDeleted(holder.position);
			}
		});
		convertView.setTag(holder);
		return convertView;
	}
	
	/**
	 * Extends the list holder so the inherited cover, name, summary, delete and position fields
	 * are reused, adding only the avatar.
	 */
	public class CookOrderViewHolder extends ViewHolder {
		private ImageView avatarIv;
	}
	
}
