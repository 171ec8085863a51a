/*
 * Shows the family's current cook orders and who is coming home for dinner, for a user and gateway
 * device loaded in onCreate. When either is missing, onCreate opens the login or gateway-setup
 * screen, finishes the host and broadcasts a finish action, so later methods rely on mDevice and
 * mUser being set. The member list is queried once per view creation, while orders reload on every
 * resume and after each successful removal. Every background task shows the shared loading view in
 * onPreExecute and hides it in onPostExecute. Swipe-delete in the adapter leads to
 * removeCookOrder, and the dinner-at-home button re-queries members when it succeeds.
 */
package cn.talsarel.taotie.frag;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.CookbookActivity;
import cn.talsarel.taotie.activity.LoginActivity;
import cn.talsarel.taotie.activity.RecommendCookbookActivity;
import cn.talsarel.taotie.adapter.CookOrderAdapter;
import cn.talsarel.taotie.adapter.CookbookListAdapter;
import cn.talsarel.taotie.bean.CookOrder;
import cn.talsarel.taotie.bean.Cookbook;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.gateway.NotConfigActivity;
import cn.talsarel.taotie.task.DinnerAtHomeTask;
import cn.talsarel.taotie.task.GetCookOrdersTask;
import cn.talsarel.taotie.task.QueryDinnerAtHomeTask;
import cn.talsarel.taotie.task.RemoveCookOrderTask;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.UserUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class OrdersFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private DeviceInfo mDevice;
	private User mUser;
	private CookOrderAdapter mCookOrderAdapter;

	/**
	 * Owned here and passed to the adapter by reference, so it is changed in place (clear, then
	 * addAll) and the adapter sees new orders without being rebuilt.
	 */
	private ArrayList<CookOrder> mCookOrders;

	private View mLoadingView;

	private LinearLayout mFamilyMemberView;
	private TextView mFamilyMemberDesc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// User is checked before device; with no user the device is never looked up, and either
		// early return leaves mCookOrders null.
		mUser = UserUtils.getInstance(getActivity()).query();
		if (mUser == null) {
			startActivity(new Intent(getActivity(), LoginActivity.class));
			getActivity().finish();
			// Sent in addition to finishing this fragment's own host activity.
			getActivity().sendBroadcast(new Intent("cn.talsarel.com.action.FINISH"));
			return;
		}

		mDevice = GatewayUtils.getInstance(getActivity()).query();
		if (mDevice == null) {
			startActivity(new Intent(getActivity(), NotConfigActivity.class));
			getActivity().finish();
			getActivity().sendBroadcast(new Intent("cn.talsarel.com.action.FINISH"));
			return;
		}

		mCookOrders = new ArrayList<CookOrder>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_orders, container, false);

		mFamilyMemberDesc = (TextView)rootView.findViewById(R.id.txt_family_member_desc);
		mFamilyMemberView = (LinearLayout)rootView.findViewById(R.id.view_family_members);
		rootView.findViewById(R.id.img_dinner_at_home).setOnClickListener(this);
		rootView.findViewById(R.id.txt_recommend_cookbook).setOnClickListener(this);

		ListView cookbookLv = (ListView)rootView.findViewById(R.id.list_orders_cookbooks);
		cookbookLv.setOnItemClickListener(this);
		// Inflated against the list only for its layout params, then added to the list's parent,
		// because setEmptyView only toggles visibility and needs the view already in the
		// hierarchy.
		View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.view_cookorders_empty, cookbookLv, false);
		((ViewGroup)cookbookLv.getParent()).addView(emptyView);
		cookbookLv.setEmptyView(emptyView);
		mCookOrderAdapter = new CookOrderAdapter(getActivity(), mCookOrders);
		mCookOrderAdapter.setOnCookbookDeletedListener(new CookbookListAdapter.OnCookbookDeletedListener() {
			@Override
			public void onCookbookDeleted(int position) {
				// The adapter's swipe-delete supplies the position; the order is removed by
				// cookbook, and rows with no cookbook are ignored.
				Cookbook cb = mCookOrderAdapter.getCookOrder(position).getCookbook();
				if(cb != null) {
					removeCookOrder(mDevice, mUser, cb);
				}
			}
		});
		cookbookLv.setAdapter(mCookOrderAdapter);

		mLoadingView = rootView.findViewById(R.id.view_loading);

		createTitleBar(rootView);
		initTitleBar();
		return rootView;
	}

	private void initTitleBar() {
		setTitle(R.string.order_title);
		showLeftIcon(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Members load once per view creation; orders load in onResume instead, so they refresh
		// whenever this screen returns to the front.
		getDinnerAtHomeMembers(mDevice);
	}

	@Override
	public void onResume() {
		super.onResume();
		getCookOrders(mDevice);
	}

	@Override
	protected void onLeftImageBtnClicked(View v) {
		getActivity().finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A click while an item is swiped open only closes it
		if (mCookOrderAdapter.getOpenItems().get(0) != -1) {
			mCookOrderAdapter.closeAllItems();
			return;
		}

		Cookbook cookbook = mCookOrderAdapter.getCookOrder(position).getCookbook();
		if (cookbook != null) {
			Intent intent = new Intent(getActivity(), CookbookActivity.class);
			intent.putExtra("extra_cookbook", cookbook);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_recommend_cookbook:
			startActivity(new Intent(getActivity(), RecommendCookbookActivity.class));
			break;

		case R.id.img_dinner_at_home:
			dinnerAtHome(mDevice, mUser);
			break;

		default:
			break;
		}
	}

	private void getDinnerAtHomeMembers(DeviceInfo device) {
		new QueryDinnerAtHomeTask(device) {

			@Override
			protected void onPreExecute() {
				showLoadingView(true);
			}

			@Override
			protected void onPostExecute(ArrayList<User> result) {
				showLoadingView(false);

				// The task can finish after the fragment has left its activity; the check stops
				// the views and the inflater from being used then.
				if (getActivity() == null || !isAdded()) {
					return;
				}

				// A null result keeps the previous text and avatars; an empty list clears the
				// avatars and shows the nobody-home text.
				if (result != null) {
					if(result.size() > 0) {
						mFamilyMemberDesc.setText("回家吃饭成员");
					} else {
						mFamilyMemberDesc.setText("没有人回家吃饭");
					}
					setupMembersView(result);
				}
			}
		}.execute();
	}

	@SuppressLint("InflateParams")
	private void setupMembersView(ArrayList<User> users) {
		// Cleared first so a repeated query, such as after dinnerAtHome succeeds, replaces the
		// avatars instead of appending to them.
		mFamilyMemberView.removeAllViews();

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_default_avatar)
				.showImageOnFail(R.drawable.img_default_avatar)
				.showImageForEmptyUri(R.drawable.img_default_avatar)
				.cacheOnDisk(true).cacheInMemory(true).build();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (User user : users) {
			View userView = inflater.inflate(R.layout.view_avatar_big_with_name, null);
			ImageView avatarIv = (ImageView)userView.findViewById(R.id.img_user_avatar);
			TextView roleTv = (TextView)userView.findViewById(R.id.txt_user_name);
			
			ImageLoader.getInstance().displayImage(user.getImgUrl(), avatarIv, options);
			// The logged-in user's own entry gets a fixed self label instead of their name.
			if(user.getUserId() == mUser.getUserId()) {
				roleTv.setText("我");
			} else {
				roleTv.setText(user.getName());
			}
			mFamilyMemberView.addView(userView);
		}
	}

	private void getCookOrders(DeviceInfo device) {
		new GetCookOrdersTask(device) {

			@Override
			protected void onPreExecute() {
				showLoadingView(true);
			}

			@Override
			protected void onPostExecute(ArrayList<CookOrder> result) {
				showLoadingView(false);

				// A null result keeps the current list; otherwise the contents are replaced and
				// every swiped-open row is closed, so open state from old rows does not carry over
				// to the new ones.
				if (result != null) {
					mCookOrders.clear();
					mCookOrders.addAll(result);
					mCookOrderAdapter.notifyDatasetChanged();
					mCookOrderAdapter.closeAllItems();
				}
			}

		}.execute();
	}

	private void dinnerAtHome(final DeviceInfo device, final User user) {
		new DinnerAtHomeTask(device, user) {
			@Override
			protected void onPreExecute() {
				showLoadingView(true);
			}

			@Override
			protected void onPostExecute(Integer result) {
				showLoadingView(false);

				if (getActivity() == null || !isAdded()) {
					return;
				}

				// 200 logs an analytics event and refreshes the member strip; 2 shows a toast; any
				// other code is ignored without feedback.
				if (result == 200) {
					MobclickAgent.onEvent(getActivity(), "dinner_at_home_event");
					getDinnerAtHomeMembers(mDevice);
				} else if(result == 2) {
					AndroidUtils.showToast(getActivity(), "已经告诉家人您回家吃饭，顺便点歌菜呗");
				}

			}
		}.execute();
	}

	private void removeCookOrder(DeviceInfo device, User user, Cookbook cookbook) {
		new RemoveCookOrderTask(device, user, cookbook) {
			@Override
			protected void onPreExecute() {
				showLoadingView(true);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				showLoadingView(false);

				// On success the whole list is fetched again instead of the row being dropped
				// locally, so the screen mirrors the server's orders.
				if (result) {
					getCookOrders(mDevice);
				}
			}
		}.execute();
	}

	/**
	 * Uses GONE rather than INVISIBLE so the indicator gives up its layout space when hidden.
	 */
	private void showLoadingView(boolean visible) {
		mLoadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

}
