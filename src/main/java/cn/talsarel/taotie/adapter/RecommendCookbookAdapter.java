/*
 * Shows recommended cookbooks with an asynchronously loaded cover, a name, a description line and
 * a cook-order toggle button. The button's selected state mirrors the cookbook's isAddCookOrder
 * flag. A click calls either the remove or the add listener, depending on that flag when the click
 * happens, and passes the position and the button view. The adapter never changes the flag itself,
 * so the caller's listener must update the cookbook and the button. Both listeners must be set
 * before a click.
 */
package cn.talsarel.taotie.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.bean.Cookbook;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class RecommendCookbookAdapter extends CookbookAdapter {
	private DisplayImageOptions mOptions;
	
	private OnAddCookOrderListener mAddCookOrderListener;
	public interface OnAddCookOrderListener {
		void onAdded(int position, ImageView orderIv);
	}
	
	public void setOnAddCookOrderListener(OnAddCookOrderListener listener) {
		mAddCookOrderListener = listener;
	}
	
	private OnRemoveCookOrderListener mRemoveCookOrderListener;
	public interface OnRemoveCookOrderListener {
		void onRemoved(int position, ImageView orderIv);
	}
	
	public void setOnRemoveCookOrderListener(OnRemoveCookOrderListener listener) {
		mRemoveCookOrderListener = listener;
	}
	
	public RecommendCookbookAdapter(Context ctx, ArrayList<Cookbook> cookbooks) {
		super(ctx, cookbooks);
		// One placeholder covers loading, failure and an empty URL. Caching on disk and in memory
		// avoids refetching covers as rows scroll.
		mOptions = new DisplayImageOptions.Builder()
		  .showImageOnFail(R.drawable.img_default_cookbook)
		  .showImageOnLoading(R.drawable.img_default_cookbook)
		  .showImageForEmptyUri(R.drawable.img_default_cookbook)
		  .cacheOnDisk(true)
		  .cacheInMemory(true)
		  .build();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Any non-null convertView is assumed to carry this class's ViewHolder tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_recommend_cookbooks, parent, false);
			holder.coverIv = (ImageView) convertView.findViewById(R.id.img_cookbook_cover);
			holder.addCookOrderBtn = (ImageView) convertView.findViewById(R.id.btn_add_cookorder);
			holder.cookbookNameTv = (TextView) convertView.findViewById(R.id.txt_cookbook_name);
			holder.cookbookDescTv = (TextView) convertView.findViewById(R.id.txt_cookbook_desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Cookbook cookbook = getItem(position);
		if (cookbook != null) {
			ImageLoader.getInstance().displayImage(cookbook.getPicUrl(), holder.coverIv, mOptions);
			holder.cookbookNameTv.setText(cookbook.getCaipuName());
			String descString = cookbook.getTypeName();
			// A null or empty type name shows a generic editor's pick. Otherwise the line lists
			// the ingredients the user already has.
			if (TextUtils.isEmpty(descString)) {
				holder.cookbookDescTv.setText("小编推荐");
			} else {
				holder.cookbookDescTv.setText("您已有食材:" + descString);
			}
			holder.addCookOrderBtn.setSelected(cookbook.isAddCookOrder());
			holder.addCookOrderBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is read at click time rather than at bind time, so once the
					// listener updates the cookbook, the next click goes the other way.
					if (cookbook.isAddCookOrder()) {
						mRemoveCookOrderListener.onRemoved(position, (ImageView)v);
					} else {
						mAddCookOrderListener.onAdded(position, (ImageView)v);
					}
				}
			});
		}
		
		return convertView;
	}
	
	public class ViewHolder {
		public ImageView coverIv;
		public ImageView addCookOrderBtn;
		public TextView cookbookNameTv;
		public TextView cookbookDescTv;
	}
}
