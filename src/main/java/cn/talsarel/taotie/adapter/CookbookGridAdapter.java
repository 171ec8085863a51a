/*
 * Fills grid cells with a cookbook cover image, loaded asynchronously through ImageLoader, and the
 * cookbook name, taking items from the list inherited from CookbookAdapter.
 */
package cn.talsarel.taotie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.bean.Cookbook;
import cn.talsarel.taotie.view.MarqueeTextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CookbookGridAdapter extends CookbookAdapter {

	public CookbookGridAdapter(Context context, ArrayList<Cookbook> cookbooks) {
		super(context, cookbooks);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new cell is inflated and its views are cached in a ViewHolder tag; a recycled cell
		// reuses that tag and skips the view lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mCtx).inflate(
					R.layout.grid_item_cookbooks, parent, false);
			holder.coverIv = (ImageView) convertView
					.findViewById(R.id.img_cookbook_cover2);
			holder.nameTv = (MarqueeTextView) convertView
					.findViewById(R.id.txt_cookbook_name2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Cookbook cookbook = getItem(position);
		// A null item leaves a recycled cell showing the previous cookbook.
		if (cookbook != null) {
			ImageLoader.getInstance().displayImage(cookbook.getPicUrl(),
					holder.coverIv);
			holder.nameTv.setText(cookbook.getCaipuName());
		}

		return convertView;
	}

	/**
	 * Caches the two views of one grid cell.
	 */
	public class ViewHolder {
		private ImageView coverIv;
		private MarqueeTextView nameTv;
	}

}
