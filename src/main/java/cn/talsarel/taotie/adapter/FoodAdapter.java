/*
 * Feeds a swipeable food list in which row 0 is a header and each later row shows one food from
 * the list, offset by one. The header layout depends on the current status: a sort toggle, an
 * empty message or a gateway-offline notice. For each food row, getView works out how many whole
 * days the food has been stored and compares that with its good days. The result picks the fresh
 * or expired text, the progress drawable and the warning icon. Deletions reach the owner through
 * OnFoodDeletedListener, both from the row's delete button and automatically during rendering.
 * Every returned row is bound to the swipe item manager, and the swipe interface methods forward
 * to it.
 */
package cn.talsarel.taotie.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.bean.Food;
import cn.talsarel.taotie.utils.TieUtils;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemMangerImpl;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FoodAdapter extends BaseAdapter implements SwipeAdapterInterface, SwipeItemMangerInterface {
	protected Context mCtx;
	protected ArrayList<Food> mFoods;
	/**
	 * Holds the open/closed swipe state for rows by position. Every view returned from getView is
	 * bound here, and the interface methods at the end of the class delegate to it.
	 */
	protected SwipeItemMangerImpl mItemManger =  new SwipeItemMangerImpl(this);
	
	/**
	 * Status codes that choose which layout the header row shows. A new value set through
	 * setStatus only shows once the header is rendered again.
	 */
	public static final int STATUS_NORMAL = 1001;
	public static final int STATUS_EMPTY = 1002;
	public static final int STATUS_LOSE_GATEWAY = 1003;
	private int mCurrentStatus = STATUS_NORMAL;
	
	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_CONTENT = VIEW_TYPE_HEADER + 1;
	private static final int VIEW_TYPE_COUNT = VIEW_TYPE_CONTENT + 1;
	
	private OnFoodSortedListener mFoodSortedListener;
	/**
	 * Toggled by a header click and shown as the sort icon's selected state. The listener does the
	 * actual sorting.
	 */
	private boolean isSorted;
	private OnFoodDeletedListener mFoodDeletedListener;
	
	public FoodAdapter(Context context, ArrayList<Food> foods) {
		mCtx = context;
		mFoods = foods;
	}
	
	public void setOnFoodSortedListener(OnFoodSortedListener listener) {
		mFoodSortedListener = listener;
	}
	
	public void setOnFoodDeletedListener(OnFoodDeletedListener listener) {
		mFoodDeletedListener = listener;
	}
	
	public interface OnFoodSortedListener {
		void onFoodSorted();
	}
	
	public interface OnFoodDeletedListener {
		void onFoodDeleted(Food food);
	}
	
	@Override
	public int getItemViewType(int position) {
		// Only position 0 is a header, so the list never hands a header view to a food row or the
		// reverse.
		return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}
	
	public void setFoods(ArrayList<Food> foods) {
		this.mFoods = foods;
	}
	
	public void setStatus(int status) {
		mCurrentStatus = status;
	}
	
	@Override
	public int getCount() {
		// Adds one row for the header, so 3 foods give 4 rows. A null list gives 0 rows, so no
		// header is shown either.
		return mFoods == null ? 0 : mFoods.size() + 1;
	}

	@Override
	public Food getItem(int position) {
		// Takes a list index, not a row position. getView passes position-1, so row 1 maps to
		// foods[0].
		return position >= 0 ? mFoods.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe_food;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		switch (getItemViewType(position)) {
		case VIEW_TYPE_HEADER:
			switch (mCurrentStatus) {
			case STATUS_NORMAL:
				// The header is inflated anew on every call and never reuses convertView.
				convertView = LayoutInflater.from(mCtx).inflate(R.layout.view_sort, parent, false);
				final LinearLayout sortView = (LinearLayout) convertView.findViewById(R.id.view_sort);
				final ImageView sortIv = (ImageView) convertView.findViewById(R.id.img_sort);
				sortIv.setSelected(isSorted);
				sortView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A click with zero or one food does nothing. Otherwise the sorted
						// listener is called without a null check, so it must be set before the
						// header is clicked.
						if (mFoods != null && mFoods.size() > 1) {
							isSorted = !isSorted;
							mFoodSortedListener.onFoodSorted();
						}
					}
				});
				mItemManger.bind(convertView, position);
				return convertView;
				
			case STATUS_EMPTY:
				convertView = LayoutInflater.from(mCtx).inflate(R.layout.view_foods_empty, parent, false);
				mItemManger.bind(convertView, position);
				return convertView;
				
			case STATUS_LOSE_GATEWAY:
				convertView = LayoutInflater.from(mCtx).inflate(R.layout.view_gateway_offline, parent, false);
				mItemManger.bind(convertView, position);
				return convertView;

			// An unrecognized status leaves the inner switch and reaches the shared bind at the
			// end with the convertView that was passed in.
			default:
				break;
			}
			
			break;
			
		case VIEW_TYPE_CONTENT:
			// The last row uses the alternative layout. It is inflated every time and never
			// tagged, so the tag check below never reuses it as a regular row. With 3 foods, the
			// count is 4 and row 3 takes this branch.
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
			
			// Subtracts one for the header: row 1 shows foods[0].
			final Food food = getItem(position-1);
			if (food != null) {
				holder.infoTv.setText(getFoodInfo(food));
				// A deleted food hides the storage way and day text and zeroes the progress.
				if (food.getStatus() == FoodStatus.DELETED) {
					holder.thumbnailIv.setEnabled(false);
					// A recycled row still shows the last food's state.
					holder.thumbnailIv.setImageResource(getThumbnailResId(food));
					holder.storageWayIv.setVisibility(View.GONE);
					holder.storageDayTv.setVisibility(View.GONE);
					holder.eatNotRecommendIv.setVisibility(View.INVISIBLE);
					holder.storageDayView.setProgress(0);
				} else {
					holder.thumbnailIv.setEnabled(true);
					holder.thumbnailIv.setImageResource(getThumbnailResId(food));
					
					holder.storageWayIv.setVisibility(View.VISIBLE);
					holder.storageWayIv.setImageResource(getStoragewayResId(food));
					
					holder.storageDayTv.setVisibility(View.VISIBLE);
					// logTime is in seconds; it is a long, so the multiply by 1000 does not overflow.
					int notifyDays = getStoragedDays(new Date(food.getLogTime() * 1000).getTime());
					int goodDays = food.getGoodDays();
					// Writes the computed day count back into the Food, so other holders of the
					// same object see the value from its last render.
					food.setNotifyDays(notifyDays);
					// getStoragedDays never returns a negative value, so in practice this guard
					// only skips the block when goodDays is negative.
					if (notifyDays >= 0 && goodDays >= 0) {
						// Example: with goodDays 5 and 9 days stored, the row reads 4 days
						// expired. Since 4 > 2, the deleted listener fires during rendering. At 7
						// days stored, the excess of 2 is not enough to fire it.
						if (notifyDays > goodDays) {
							holder.eatNotRecommendIv.setVisibility(View.VISIBLE);
							holder.storageDayTv.setText(getStorageDayTitle(notifyDays, goodDays, FoodStatus.EXPIRED));
							holder.storageDayView.setProgressDrawable(getStorageDayDrawable(FoodStatus.EXPIRED));
							if (notifyDays - goodDays > 2) mFoodDeletedListener.onFoodDeleted(food);
						} else if (notifyDays == goodDays) {
							holder.eatNotRecommendIv.setVisibility(View.VISIBLE);
							holder.storageDayTv.setText(mCtx.getString(R.string.storage_state_expired_today));
							holder.storageDayView.setProgressDrawable(getStorageDayDrawable(FoodStatus.EXPIRED));
						} else {
							holder.eatNotRecommendIv.setVisibility(View.INVISIBLE);
							holder.storageDayTv.setText(getStorageDayTitle(notifyDays, goodDays, FoodStatus.NORMAL));
							holder.storageDayView.setProgressDrawable(getStorageDayDrawable(FoodStatus.NORMAL));
						}
						
						// Progress is days stored out of good days. ProgressBar clamps progress to
						// max, so an expired food shows a full bar.
						holder.storageDayView.setMax(food.getGoodDays());
						holder.storageDayView.setProgress(notifyDays);
					}
				}
				
				// Each bind replaces the listener, so a recycled row deletes the food it currently
				// shows. The listener must be set before the button is clicked.
				holder.deleteTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mFoodDeletedListener.onFoodDeleted(food);
					}
				});
			}
			break;

		default:
			break;
		}
		
		// The header branches bind and return on their own, so this bind covers food rows and the
		// fall-through cases.
		mItemManger.bind(convertView, position);
		return convertView;
	}

	protected void initView(ViewHolder holder, View rootView) {
		holder.thumbnailIv = (ImageView) rootView.findViewById(R.id.img_food_thumbnail);
		holder.infoTv = (TextView) rootView.findViewById(R.id.txt_food_info);
		holder.storageWayIv = (ImageView) rootView.findViewById(R.id.img_storage_way);
		holder.eatHurryIv = (ImageView) rootView.findViewById(R.id.img_eat_hurry);
		holder.eatNotRecommendIv = (ImageView) rootView.findViewById(R.id.img_eat_not_recommend);
		holder.storageDayTv = (TextView) rootView.findViewById(R.id.txt_storage_day);
		holder.storageDayView = (ProgressBar) rootView.findViewById(R.id.view_storage_day);
		holder.deleteTv = (TextView) rootView.findViewById(R.id.txt_delete_food);
	}
	
	/**
	 * Truncates to whole days since startMillis. For example, 36 hours ago is 129600 s, and 129600
	 * / 86400 gives 1. A start time in the future gives 0.
	 */
	private int getStoragedDays(long startMillis) {
		long diffSecond = (System.currentTimeMillis()-startMillis)/1000;
		return diffSecond < 0 ? 0 : (int)(diffSecond / (24*60*60));
	}
	
	protected String getFoodInfo(Food food) {
		String unit = food.getUnit();
		// Converts grams to kilograms and millilitres to litres. Example: 1500 g becomes
		// "name/1.5kg" and 250 ml becomes "name/0.25L". Any other unit prints the raw amount
		// followed by the unit.
		if (unit.equals("g")) return String.format(Locale.CHINESE, "%s/%.1fkg", food.getTypeName(), ((float)food.getAmount()/1000));
		if (unit.equals("ml")) return String.format(Locale.CHINESE, "%s/%.2fL", food.getTypeName(), ((float)food.getAmount()/1000));
		return String.format(Locale.CHINESE, "%s/%d%s", food.getTypeName(), food.getAmount(), unit);
	}
	
	protected int getThumbnailResId(Food food) {
		int typeId = food.getParentId();
		// The parent type takes priority, and 0 means none, so the food's own type is used
		// instead. If no thumbnail is found (0), the default image is used.
		if (typeId == 0) typeId = food.getTypeId();
		TieUtils tieUtils = new TieUtils(mCtx);
		int res = tieUtils.getThumbnail(typeId);
		if (res == 0) res = R.drawable.img_default_tie;
		return res;
	}

	protected int getStoragewayResId(Food food) {
		// Only storage ways 0 and 1 have icons; any other value returns 0.
		int way = 0;
		switch (food.getStorageWay()) {
		case 0://冷藏
			way = R.drawable.img_refrigerated;
			break;
			
		case 1://冷冻
			way = R.drawable.img_freeze;
			break;
		}
		return way;
	}
	
	/**
	 * The fresh title formats the number of days stored. The expired title formats the days past
	 * good days, so 9 stored with 5 good gives 4. Any other status returns an empty string.
	 */
	protected String getStorageDayTitle(int notifyDays, int goodDays, int foodStatus) {
		String title = "";
		switch (foodStatus) {
		case FoodStatus.NORMAL://保鲜
			title = String.format(mCtx.getString(R.string.storage_state_fresh), notifyDays);
			break;
			
		case FoodStatus.EXPIRED://过期
			title = String.format(mCtx.getString(R.string.storage_state_expired), (notifyDays-goodDays));
			break;
		}
		return title;
	}
	
	/**
	 * Returns null for any status other than NORMAL or EXPIRED.
	 */
	protected Drawable getStorageDayDrawable(int foodStatus) {
		Drawable dra = null;
		switch (foodStatus) {
		case FoodStatus.NORMAL:
			dra = mCtx.getResources().getDrawable(R.drawable.bg_food_normal);
			break;
			
		case FoodStatus.EXPIRED:
			dra = mCtx.getResources().getDrawable(R.drawable.bg_food_expired);
			break;
		}
		return dra;
	}
	
    /**
     * Caches the child views of a food row so that recycled rows skip findViewById. initView fills
     * it.
     */
    protected static class ViewHolder {
        protected ImageView thumbnailIv;
        protected TextView infoTv;
        
        protected ImageView storageWayIv;
        protected ImageView eatHurryIv;
        protected TextView storageDayTv;
        protected ProgressBar storageDayView;
        protected ImageView eatNotRecommendIv;
        
        protected TextView deleteTv;
    }
    
    /**
     * Codes compared with Food.getStatus(); a DELETED food gets a disabled thumbnail and no storage state.
     */
    public class FoodStatus {
    	public static final int NORMAL = 1;
    	public static final int EXPIRED = 2;
    	public static final int DELETED = 3;
    }

	@Override
	public void closeAllExcept(SwipeLayout layout) {
		mItemManger.closeAllExcept(layout);
	}

	@Override
	public void closeAllItems() {
		mItemManger.closeAllItems();
	}

	@Override
	public void closeItem(int position) {
		mItemManger.closeItem(position);
	}

	@Override
	public Attributes.Mode getMode() {
		return mItemManger.getMode();
	}

	@Override
	public List<Integer> getOpenItems() {
		return mItemManger.getOpenItems();
	}

	@Override
	public List<SwipeLayout> getOpenLayouts() {
		return mItemManger.getOpenLayouts();
	}

	@Override
	public boolean isOpen(int position) {
		return mItemManger.isOpen(position);
	}

	@Override
	public void openItem(int position) {
		mItemManger.openItem(position);
	}

	@Override
	public void removeShownLayouts(SwipeLayout layout) {
		mItemManger.removeShownLayouts(layout);
	}

	@Override
	public void setMode(Attributes.Mode mode) {
		mItemManger.setMode(mode);
	}
	
	@Override
	public void notifyDatasetChanged() {
		// Routes the swipe interface's refresh call to BaseAdapter's notifyDataSetChanged.
		super.notifyDataSetChanged();
	}
	
}
