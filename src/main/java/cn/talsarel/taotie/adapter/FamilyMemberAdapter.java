/*
 * Lists family members as swipeable rows whose hidden actions transfer the manager role or delete
 * the member. generateView inflates a row, caches its views and binds both action taps, which
 * report the row's position to the registered listeners. fillValues runs each time a row is shown,
 * loading the avatar with a default-avatar fallback and showing the name or, when the name is
 * empty, the mobile number. Managers get a logo and label and never show the actions, while other
 * members show them only after setSwipeable(true).
 */
package cn.talsarel.taotie.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.bean.User;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FamilyMemberAdapter extends BaseSwipeAdapter {

	private Context mCtx;
	/**
	 * Built once in the constructor and applied to every avatar load.
	 */
	private DisplayImageOptions mOptions;
	private OnManagerTransferedListener mTransferManagerListener;
	private OnMemberDeletedListener mDeleteMemberListener;
	private ArrayList<User> mUsers;
	/**
	 * Starts false, so the actions stay hidden until setSwipeable(true); a change affects rows
	 * only as they are next filled.
	 */
	private boolean isSwipeable;

	public void setOnManagerTransferedListener(
			OnManagerTransferedListener listener) {
		mTransferManagerListener = listener;
	}

	public void setOnUserDeletedListener(OnMemberDeletedListener listener) {
		mDeleteMemberListener = listener;
	}

	public FamilyMemberAdapter(Context context, ArrayList<User> users) {
		mCtx = context;
		mUsers = users;
		// The default avatar stands in while loading, on failure and for an empty URL, and loaded
		// images are cached in memory and on disk.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.img_default_avatar)
				.showImageOnLoading(R.drawable.img_default_avatar)
				.showImageForEmptyUri(R.drawable.img_default_avatar)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return mUsers == null ? 0 : mUsers.size();
	}

	public void setMembers(ArrayList<User> users) {
		mUsers = users;
	}

	@Override
	public User getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setSwipeable(boolean isSwipeable) {
		this.isSwipeable = isSwipeable;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	@Override
	public void fillValues(int position, View convertView) {
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.position = position;
		User user = getItem(position);
		if (user != null) {

			ImageLoader.getInstance().displayImage(user.getImgUrl(),
					holder.avatarIv, mOptions);
			// isManager returns an int, and 1 marks the manager. For example, a user with 1 gets
			// the logo and label and no actions even when swipeable, while a user with 0 gets the
			// actions only if isSwipeable is true.
			if (user.isManager() == 1) {
				holder.managerLogoIv.setVisibility(View.VISIBLE);
				holder.managerLabelTv.setVisibility(View.VISIBLE);
				hideSwipe(holder);
			} else {
				// Every branch sets all four views, so a recycled row drops the state of the
				// member it showed before.
				holder.managerLogoIv.setVisibility(View.GONE);
				holder.managerLabelTv.setVisibility(View.GONE);
				if (isSwipeable) {
					showSwipe(holder);
				} else {
					hideSwipe(holder);
				}
			}
			String name = user.getName();
			// isEmpty treats null and an empty string alike, so either one falls back to the
			// mobile number.
			if (TextUtils.isEmpty(name)) {
				holder.nameTv.setText(user.getMobile());
			} else {
				holder.nameTv.setText(name);
			}
		}
	}

	private void hideSwipe(ViewHolder holder) {
		holder.transferTv.setVisibility(View.GONE);
		holder.deleteTv.setVisibility(View.GONE);
	}

	private void showSwipe(ViewHolder holder) {
		holder.transferTv.setVisibility(View.VISIBLE);
		holder.deleteTv.setVisibility(View.VISIBLE);
	}

	@Override
	public View generateView(final int position, ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		View convertView = LayoutInflater.from(mCtx).inflate(
				R.layout.list_item_family_member, parent, false);
		holder.avatarIv = (ImageView) convertView
				.findViewById(R.id.img_member_avatar);
		// Shows the default avatar until fillValues starts the image load.
		holder.avatarIv.setImageResource(R.drawable.img_default_avatar);
		holder.nameTv = (TextView) convertView
				.findViewById(R.id.txt_member_name);
		holder.managerLogoIv = (ImageView) convertView
				.findViewById(R.id.img_member_manager_logo);
		holder.managerLabelTv = (TextView) convertView
				.findViewById(R.id.txt_member_manager_label);
		holder.transferTv = (TextView) convertView
				.findViewById(R.id.txt_transfer_manager);
		holder.deleteTv = (TextView) convertView
				.findViewById(R.id.txt_delete_member);
		convertView.setTag(holder);

		// Both listeners are set once per inflated row and read the position the row was last filled
		// for; the matching setter must run before a tap.
		holder.transferTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTransferManagerListener.onManagerTransfered(holder.position);
			}
		});
		holder.deleteTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDeleteMemberListener.onMemberDeleted(holder.position);
			}
		});

		return convertView;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe_member;
	}

	/**
	 * Caches one row's views and the position it was last filled for, which the action taps read.
	 */
	private class ViewHolder {
		private ImageView avatarIv, managerLogoIv;
		private TextView nameTv, managerLabelTv;
		private TextView transferTv, deleteTv;
		private int position;
	}

	public interface OnManagerTransferedListener {
		void onManagerTransfered(int position);
	}

	public interface OnMemberDeletedListener {
		void onMemberDeleted(int position);
	}

}
