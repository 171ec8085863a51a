/*
 * Switches one screen between a dinner prompt and a dining table summary, and fills the table with
 * the ordered dishes and the members eating at home for the stored gateway device. A persisted
 * dinner tag picks which view shows when the view is created. A DINNER broadcast, received only
 * between onStart and onStop, flips the screen to the prompt, and either prompt button flips it
 * back and clears the tag. onViewCreated and the go-home button both start the order and member
 * queries. Their results fill the table views only while the fragment is still added.
 */
package cn.talsarel.taotie.frag;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.OrdersActivity;
import cn.talsarel.taotie.bean.CookOrder;
import cn.talsarel.taotie.bean.Cookbook;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.task.DinnerAtHomeTask;
import cn.talsarel.taotie.task.GetCookOrdersTask;
import cn.talsarel.taotie.task.QueryDinnerAtHomeTask;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.UserUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;

public class DinningTableFragment extends Fragment {
	private TextView mDinningNumTv;
	private TextView mCookbooksTitleTv;
	private TextView mCookbooksTv;
	private TableRow mFamilyMembersTr;

	private View mDinnerView;

	private View mDinnerTableView;

	/**
	 * The receiver acts only on the DINNER action, and only while the fragment is both added and
	 * visible. Otherwise the broadcast changes nothing.
	 */
	private BroadcastReceiver mDinnerBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null
					&& intent.getAction().equals("cn.talsarel.taotie.action.DINNER")) {
				if (isAdded() && isVisible()) {
					hideDinnerTableView();
					showDinnerView();
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The dinner tag is cleared when the fragment is created at hour 19 or later with the
		// second field above zero. A creation at exactly 19:30:00 therefore leaves the tag as it
		// was.
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		if (hour >= 19 && minute >= 0 && second > 0) {
			// reset tag
			AndroidUtils.setDinnerTag(getActivity().getApplicationContext(), false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_dinner_container,
				container, false);

		mDinningNumTv = (TextView) rootView.findViewById(R.id.txt_dinning_num);
		mCookbooksTitleTv = (TextView) rootView
				.findViewById(R.id.txt_cookbooks_title);
		mCookbooksTv = (TextView) rootView.findViewById(R.id.txt_cookbooks);
		mFamilyMembersTr = (TableRow) rootView
				.findViewById(R.id.table_family_members);

		mDinnerTableView = rootView.findViewById(R.id.view_dinning_table);
		mDinnerTableView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), OrdersActivity.class));
			}
		});
		mDinnerView = rootView.findViewById(R.id.view_dinner);
		// Declining only swaps back to the table and clears the tag; no request is sent.
		mDinnerView.findViewById(R.id.btn_not_go_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDinnerView();
				showDinnerTableView();
				
				AndroidUtils.setDinnerTag(getActivity().getApplicationContext(), false);
			}
		});
		// Going home does nothing unless both a device and a user are stored. When both are
		// present, it sends the request, logs the analytics event, refreshes both table queries,
		// and returns to the table with the tag cleared.
		mDinnerView.findViewById(R.id.btn_go_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceInfo device = GatewayUtils.getInstance(getActivity())
						.query();
				User user = UserUtils.getInstance(getActivity()).query();
				if (device != null && user != null) {
					new DinnerAtHomeTask(device, user).execute();
					AndroidUtils.showToast(getActivity(), "已发送回家吃饭请求");
					MobclickAgent.onEvent(getActivity(), "dinner_at_home_event");

					getCookOrders(device);
					getDinnerAtHomeMembers(device);
					
					hideDinnerView();
					showDinnerTableView();
					
					AndroidUtils.setDinnerTag(getActivity().getApplicationContext(), false);
				}
			}
		});
		// The stored tag picks the starting view: when the tag is set, the prompt shows and the
		// table is hidden, and when it is clear, the reverse.
		if (AndroidUtils.getDinnerTag(getActivity().getApplicationContext())) {
			hideDinnerTableView();
			showDinnerView();
		} else {
			showDinnerTableView();
			hideDinnerView();
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		DeviceInfo device = GatewayUtils.getInstance(getActivity())
				.query();
		if (device != null) {
			getCookOrders(device);
			getDinnerAtHomeMembers(device);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.talsarel.taotie.action.DINNER");
		// The receiver is registered on the activity in onStart and removed in onStop. The two
		// calls must stay paired, because unregistering a receiver that is not registered throws.
		getActivity().registerReceiver(mDinnerBroadcastReceiver, filter);
	}

	private void showDinnerView() {
		// The show and hide helpers skip null views and views already in the wanted state. Hidden
		// views become INVISIBLE, so they keep their layout space and the two panels do not shift.
		if (mDinnerView != null && !isDinnerViewVisible()) {
			mDinnerView.setVisibility(View.VISIBLE);
		}
	}

	private void hideDinnerView() {
		if (mDinnerView != null && isDinnerViewVisible()) {
			mDinnerView.setVisibility(View.INVISIBLE);
		}
	}

	private boolean isDinnerViewVisible() {
		return mDinnerView != null
				&& mDinnerView.getVisibility() == View.VISIBLE;
	}
	
	private void showDinnerTableView() {
		if (mDinnerTableView != null && !isDinnerTableViewVisible()) {
			mDinnerTableView.setVisibility(View.VISIBLE);
		}
	}

	private void hideDinnerTableView() {
		if (mDinnerTableView != null && isDinnerTableViewVisible()) {
			mDinnerTableView.setVisibility(View.INVISIBLE);
		}
	}

	private boolean isDinnerTableViewVisible() {
		return mDinnerTableView != null
				&& mDinnerTableView.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(mDinnerBroadcastReceiver);
	}

	private void getCookOrders(DeviceInfo device) {
		new GetCookOrdersTask(device) {
			@Override
			protected void onPostExecute(ArrayList<CookOrder> result) {
				// A non-empty list puts its count in the title and the dish names below it. An
				// empty list shows the plain title and an invitation text. A null result or a
				// detached fragment leaves both views untouched.
				if (result != null && isAdded()) {
					int num = result.size();
					if (num > 0) {
						mCookbooksTitleTv.setText(String.format("已点菜(%d)", num));
						mCookbooksTv.setText(buildCookbooksStr(result));
					} else {
						mCookbooksTitleTv.setText("已点菜");
						mCookbooksTv.setText("暂时还无人点菜，您点下?");
					}
				}
			}
		}.execute();
	}

	/**
	 * Names are joined with " | ". An order without a cookbook still gets its separator, so orders
	 * A, none, C give "A |  | C".
	 */
	private String buildCookbooksStr(ArrayList<CookOrder> cookOrders) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < cookOrders.size(); i++) {
			Cookbook cookbook = cookOrders.get(i).getCookbook();
			if (cookbook != null) {
				builder.append(cookbook.getCaipuName());
			}
			if (i < cookOrders.size() - 1) {
				builder.append(" | ");
			}
		}
		return builder.toString();
	}

	private void getDinnerAtHomeMembers(final DeviceInfo device) {
		new QueryDinnerAtHomeTask(device) {
			@Override
			protected void onPostExecute(ArrayList<User> result) {
				if (result != null && isAdded()) {
					int dinnerAtHomeNum = result.size();
					// The count covers every returned member, even though setupMembersView draws
					// at most five avatars.
					mDinningNumTv.setText(String.format("%d", dinnerAtHomeNum));
					setupMembersView(result);
				}
			}
		}.execute();
	}

	@SuppressLint("InflateParams")
	private void setupMembersView(ArrayList<User> users) {
		// Old avatars are removed first, so each query replaces the row instead of adding to it.
		mFamilyMembersTr.removeAllViews();
		if (users.size() != 0) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.img_default_avatar)
			.showImageOnFail(R.drawable.img_default_avatar)
			.showImageForEmptyUri(R.drawable.img_default_avatar)
			.cacheOnDisk(true).cacheInMemory(true).build();
			
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for (User user: users) {
				View userView = inflater.inflate(R.layout.view_avatar_small, null);
				ImageView avatarIv = (ImageView)userView.findViewById(R.id.img_user_avatar);
				avatarIv.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(user.getImgUrl(), avatarIv,
						options);
				mFamilyMembersTr.addView(userView);
				// The loop stops once the row holds five children, so seven users give five
				// avatars.
				if (mFamilyMembersTr.getChildCount() == 5) {
					break;
				}
			}
		} else {
			// With no members, the row gets one placeholder image in place of avatars.
			ImageView emptyMemberIv = new ImageView(getActivity());
			emptyMemberIv.setImageResource(R.drawable.img_empty_member);
			emptyMemberIv.setPadding(5, 0, 5, 5);
			mFamilyMembersTr.addView(emptyMemberIv);
		}
	}
}
