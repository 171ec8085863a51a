/*
 * Shows one recipe (cover, name, main and secondary ingredients, numbered steps) and lets the user
 * toggle two server-side states for it: whether it is a favourite and whether it is on the cook
 * order of the configured gateway. onCreate requires a stored user and a stored gateway and
 * otherwise sends the FINISH broadcast, opens the login or not-configured screen and closes the
 * activity. onViewCreated fills the views and sends two queries that set the favourite icon and
 * the order button. Later taps send add or remove requests chosen by the current state. The back
 * icon hands the updated recipe and its list position back to the calling activity.
 */
package cn.talsarel.taotie.frag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.LoginActivity;
import cn.talsarel.taotie.bean.Cookbook;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.gateway.NotConfigActivity;
import cn.talsarel.taotie.task.AddCookOrderTask;
import cn.talsarel.taotie.task.CommonTask;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.UserUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;
import java.util.TreeMap;

@SuppressLint("InflateParams")
public class CookbookFragment extends BaseFragment implements View.OnClickListener {
	public static final String EXTRA_COOKBOOK = "extra_cookbook";
	public static final String EXTRA_POSITION = "extra_position";

	private User mUser;
	private DeviceInfo mDevice;
	private Cookbook mCookbook;
	private ImageView mCoverIv;
	private ImageView mCollectIv;
	private TextView mNameTv;
	private TextView mMainMaterialTv;
	private TextView mSecondaryMaterialTv;
	private LinearLayout mCookbookStepsView;
	private Button mAddCookOrderBtn;
	
	/**
	 * Mirrors the recipe's addCookOrder flag and decides whether the order button sends a remove
	 * or an add request; it only becomes true after the query or the add request succeeds.
	 */
	private boolean isAddOrdered;

	/**
	 * The position is stored only so that setResult can return it, letting the caller know which
	 * list entry the returned recipe replaces.
	 */
	public static CookbookFragment newInstance(Cookbook cookbook, int position) {
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_COOKBOOK, cookbook);
		args.putInt(EXTRA_POSITION, position);
		CookbookFragment fragment = new CookbookFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取当前登录用户信息
		mUser = UserUtils.getInstance(getActivity()).query();
		if (mUser == null) {
			getActivity().sendBroadcast(new Intent("cn.talsarel.com.action.FINISH"));
			startActivity(new Intent(getActivity(), LoginActivity.class));
			getActivity().finish();
		} else {
			// 获取已配置网关信息
			mDevice = GatewayUtils.getInstance(getActivity()).query();
			// mDevice is only looked up when a user exists, so a non-null mDevice also means mUser
			// is non-null; onViewCreated relies on this by checking only mDevice.
			if (mDevice == null) {
				getActivity().sendBroadcast(new Intent("cn.talsarel.com.action.FINISH"));
				startActivity(new Intent(getActivity(), NotConfigActivity.class));
				getActivity().finish();
			}
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_cookbook, container,
				false);

		mCoverIv = (ImageView) rootView.findViewById(R.id.img_cookbook_cover);
		mCollectIv = (ImageView) rootView.findViewById(R.id.img_collect_cookbook);
		mCollectIv.setOnClickListener(this);

		mNameTv = (TextView) rootView.findViewById(R.id.txt_cookbook_name);
		mMainMaterialTv = (TextView) rootView
				.findViewById(R.id.txt_cookbook_main_material);
		mSecondaryMaterialTv = (TextView) rootView
				.findViewById(R.id.txt_cookbook_secondary_material);

		mCookbookStepsView = (LinearLayout) rootView
				.findViewById(R.id.view_cookbook_steps);

		mAddCookOrderBtn = (Button) rootView.findViewById(R.id.btn_add_cookorder);
		mAddCookOrderBtn.setOnClickListener(this);
		
        createTitleBar(rootView);
        initTitleBar();
		return rootView;
	}
	
	private void initTitleBar() {
        setTitle(R.string.cookbook_title);
        showLeftIcon(true);
        showRightIcon(false);
	}

	@Override
	protected void onLeftImageBtnClicked(View v) {
		// setResult must run before finish so that the result reaches the caller.
		setResult();
		getActivity().finish();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCookbook = (Cookbook) getArguments().getSerializable(EXTRA_COOKBOOK);
		// If onCreate already sent the user elsewhere, mDevice is null and nothing is loaded or
		// requested.
		if (mDevice != null && mCookbook != null) {
			initView();
			queryCollection(mUser.getUserId(), mCookbook.getCaipuId());
			queryCookOrder(mDevice, mCookbook.getCaipuId());
		}
	}

	private void initView() {
		ImageLoader.getInstance().displayImage(mCookbook.getPicUrl(),
				mCoverIv);

		mNameTv.setText(mCookbook.getCaipuName());

		mMainMaterialTv.setText(mCookbook.getZhuliao());

		mSecondaryMaterialTv.setText(mCookbook.getFuliao());

		// Steps arrive as one string separated by "$", escaped because "$" is a regex anchor in
		// split. For example, "wash$cut$fry" becomes three rows labelled "1.", "2." and "3.".
		// Trailing empty pieces are dropped by split.
		String cookbookSteps = mCookbook.getCaipuSteps();
		if (cookbookSteps != null) {
			String[] cookbookStepArr = cookbookSteps.split("\\$");

			for (int i = 0; i < cookbookStepArr.length; i++) {
				View cookbookItem = LayoutInflater.from(getActivity())
						.inflate(R.layout.view_cookbook_steps_item, null);
				TextView stepId = (TextView) cookbookItem
						.findViewById(R.id.txt_cookbook_step_id);
				TextView stepContent = (TextView) cookbookItem
						.findViewById(R.id.txt_cookbook_step_content);
				stepId.setText(String.format("%d.", i + 1));
				stepContent.setText(cookbookStepArr[i]);
				mCookbookStepsView.addView(cookbookItem, i);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored until both the user and the recipe are known.
		if (mUser != null && mCookbook != null) {
			switch (v.getId()) {
			case R.id.btn_add_cookorder:
				if (mDevice != null) {
					if (isAddOrdered) {
						deleteCookbookOrder(mDevice);
					} else {
						addCookOrder(mDevice, mUser, mCookbook);
					}
				}
				break;
				
			case R.id.img_collect_cookbook:
				// The recipe's collect flag, set by queryCollection or the last toggle, picks
				// whether the tap removes or adds the favourite.
				if (mCookbook.isCollect()) {
					cancelCollection();
				} else {
					collectCookbook();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * The request sends the user id, the recipe id and the current formatted time. The icon is
	 * only marked selected after the server accepts the request.
	 */
	private void collectCookbook() {
		String requestUrl = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath("addUserCookbookFav").build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(mUser.getUserId()));
		params.put("caipu_id", String.valueOf(mCookbook.getCaipuId()));
		params.put("fav_time", AndroidUtils.getCurrentFormatDateTime());
		new CommonTask(requestUrl, "addUserCookbookFav", params) {

			@Override
			protected void onPreExecute() {
				showProgress(true);
			}

			@Override
			protected void onPostExecute(Integer resultCode) {
				showProgress(false);
				if (validateResultCode(resultCode)) {
					mCookbook.setCollect(true);
					mCollectIv.setSelected(mCookbook.isCollect());
				} else {
	                AndroidUtils.showToast(getActivity(), "收藏失败");
				}
			}
			
		}.execute();
	}

	private void queryCollection(int userId, int caipuId) {
		String requestUrl = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath("queryUserCookbookFav").build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userId));
		params.put("caipu_id", String.valueOf(caipuId));
		new CommonTask(requestUrl, "queryUserCookbookFav", params) {

			@Override
			protected void onPreExecute() {
				showProgress(true);
			}

			@Override
			protected void onPostExecute(Integer resultCode) {
				showProgress(false);
				// Only code 200 marks the recipe as a favourite; 400 and any other code mark it as
				// not collected, so an unexpected reply shows the icon unselected.
				if (resultCode == 200) {
					mCookbook.setCollect(true);
				} else if (resultCode == 400) {
					mCookbook.setCollect(false);
				} else {
					mCookbook.setCollect(false);
				}
				mCollectIv.setSelected(mCookbook.isCollect());
			}

		}.execute();
	}

	private void cancelCollection() {
		String requestUrl = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath("delUserCookbook").build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(mUser.getUserId()));
		params.put("caipu_id", String.valueOf(mCookbook.getCaipuId()));
		new CommonTask(requestUrl, "delUserCookbook", params) {

			@Override
			protected void onPreExecute() {
				showProgress(true);
			}

			@Override
			protected void onPostExecute(Integer resultCode) {
				showProgress(false);
				if (validateResultCode(resultCode)) {
					mCookbook.setCollect(false);
					mCollectIv.setSelected(mCookbook.isCollect());
				} else {
	                AndroidUtils.showToast(getActivity(), "取消收藏失败");
				}
			}
			
		}.execute();
	}

	/**
	 * 查询此菜谱是否已设置烹饪单
	 * @param device
	 * @param caipuId
	 */
	private void queryCookOrder(DeviceInfo device, final int caipuId) {
		String requestUrl = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath("isCookbookSelect_v2").build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("mac", device.getMac());
		params.put("caipu_id", String.valueOf(caipuId));
		new CommonTask(requestUrl, "isCookbookSelect_v2", params) {

			@Override
			protected void onPreExecute() {
				showProgress(true);
			}

			@Override
			protected void onPostExecute(Integer resultCode) {
				showProgress(false);
				// Only code 2 changes the button, and only while the fragment is still attached,
				// since getResources and getString need an attached fragment. Any other code
				// leaves the button in its layout default, which is the add state.
				if (resultCode == 2 && isAdded()) {
					isAddOrdered = true;
					mCookbook.setAddCookOrder(true);
					mAddCookOrderBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.btn_round_corner_red));
					mAddCookOrderBtn.setText(getString(R.string.remove_cookorder_button));
				}
			}
			
		}.execute();
	}

	private void addCookOrder(DeviceInfo device, User user, Cookbook cookbook) {
		new AddCookOrderTask(device, user, cookbook) {
			
			@Override
			protected void onPreExecute() {
				showProgress(true);
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				showProgress(false);
				// A successful add also records an analytics event. When the fragment is detached,
				// even a success takes the else branch and shows the failure toast.
				if (success && isAdded()) {
					isAddOrdered = true;
					mCookbook.setAddCookOrder(true);
					mAddCookOrderBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.btn_round_corner_red));
					mAddCookOrderBtn.setText(getString(R.string.remove_cookorder_button));
					MobclickAgent.onEvent(getActivity(), "order_cookbook_event");
				}   else {
	                AndroidUtils.showToast(getActivity(), "操作失败");
				}
			}

		}.execute();
	}
	
	/**
	 * Removal identifies the entry by user id, recipe id and gateway MAC. On success the flag, the
	 * recipe and the button (blue background, add text) are switched back to the not-ordered
	 * state.
	 */
	private void deleteCookbookOrder(DeviceInfo device) {
		String requestUrl = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath("delSelectCookbook_v2").build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(mUser.getUserId()));
		params.put("caipu_id", String.valueOf(mCookbook.getCaipuId()));
		params.put("mac", device.getMac());
		new CommonTask(requestUrl, "delSelectCookbook_v2", params) {

			@Override
			protected void onPreExecute() {
				showProgress(true);
			}

			@Override
			protected void onPostExecute(Integer resultCode) {
				showProgress(false);
				if (validateResultCode(resultCode) && isAdded()) {
					isAddOrdered = false;
					mCookbook.setAddCookOrder(false);
					mAddCookOrderBtn.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.btn_round_corner_blue));
					mAddCookOrderBtn.setText(getString(R.string.add_cookorder_button));
				} else {
	                AndroidUtils.showToast(getActivity(), "操作失败");
				}
			}
			
		}.execute();
	}

	/**
	 * The result is only set when the position argument exists. It carries the recipe object with
	 * its current collect and addCookOrder flags so the caller can refresh that entry. It is only
	 * called from the back icon handler.
	 */
	private void setResult() {
		Bundle args = getArguments();
		if (args != null && args.containsKey(EXTRA_POSITION)) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_POSITION, args.getInt(EXTRA_POSITION));
			intent.putExtra(EXTRA_COOKBOOK, mCookbook);
			getActivity().setResult(Activity.RESULT_OK, intent);
		}
	}
}
