/*
 * Lists past foods with no header row, reusing FoodAdapter's row layouts, view lookup and
 * formatting helpers. Each row shows the food's info and a disabled thumbnail. It also shows the
 * logged date as month and day and hides the delete button. Unlike the parent, getView neither
 * shows storage state nor binds rows to the swipe manager.
 */
package cn.talsarel.taotie.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.bean.Food;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class HistoryFoodAdapter extends FoodAdapter {
	private SimpleDateFormat mFormatter;
	
	public HistoryFoodAdapter(Context context, ArrayList<Food> foods) {
		super(context, foods);
		// The pattern puts literal characters after the month and day numbers.
		mFormatter = new SimpleDateFormat("MM月dd日", Locale.US);
	}

	@Override
	public int getCount() {
		// There is no header, so the count equals the list size and getItem receives the row
		// position directly.
		return mFoods == null ? 0 : mFoods.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// With a single food, position 0 fails the > 0 test and uses the regular layout. The last
		// of several rows gets the untagged alternative layout, inflated every time.
		if (position > 0 && getCount() > 0 && position == getCount()-1) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mCtx).inflate(R.layout.list_item_foods2, parent, false);
			initView(holder, convertView);
		} else if(convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mCtx).inflate(R.layout.list_item_foods, parent, false);
			initView(holder, convertView);
			convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
		
		final Food food = getItem(position);
		if (food != null) {
			holder.infoTv.setText(getFoodInfo(food));
			
			holder.thumbnailIv.setEnabled(false);
			holder.thumbnailIv.setImageResource(getThumbnailResId(food));

			holder.storageDayTv.setVisibility(View.VISIBLE);
			// logTime is in seconds.
			holder.storageDayTv.setText(mFormatter.format(new Date(food.getLogTime() * 1000)));
			
			holder.deleteTv.setVisibility(View.GONE);
		}
		return convertView;
	}
}
