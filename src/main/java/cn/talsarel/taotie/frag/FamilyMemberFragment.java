/*
 * Shows the family group of the stored gateway and lets the user add members, remove them, hand
 * over the manager role, or leave the group. onCreate loads the gateway, or redirects to
 * NotConfigActivity when none is stored. onViewCreated then runs queryAdmin, whose result decides
 * whether list rows can be swiped; it then calls getFamilyMember to refill the shared mMembers
 * list. Adding a member chains register, optionally getRemoteUser, and then addUserIntoFamily,
 * with the generated password kept in mInitialPassword until the SMS step. Every network call is
 * an anonymous task subclass whose onPostExecute override handles its result.
 */
package cn.talsarel.taotie.frag;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.adapter.FamilyMemberAdapter;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.gateway.NotConfigActivity;
import cn.talsarel.taotie.task.AddUserIntoFamilyTask;
import cn.talsarel.taotie.task.CommonTask2;
import cn.talsarel.taotie.task.DeleteUserFromGateway;
import cn.talsarel.taotie.task.GetRemoteUserTask;
import cn.talsarel.taotie.task.QueryAdminTask;
import cn.talsarel.taotie.task.QueryFamilyMemberTask;
import cn.talsarel.taotie.task.TransferManagerTask;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.UserUtils;
import cn.talsarel.taotie.view.TTEditableDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class FamilyMemberFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Gateway read in onCreate; the task-starting methods read its MAC without a null check, so
	 * they only run meaningfully once it is set.
	 */
	private DeviceInfo mDevice;
	private ListView mFamilyMemberLv;
	private FamilyMemberAdapter mFamilyMemberAdapter;
	private View mFooterView;
	private Button mAddBtn;
	private Button mLeaveBtn;
	/**
	 * Same list object passed to the adapter's constructor, so it is cleared and refilled in place
	 * rather than reassigned.
	 */
	private ArrayList<User> mMembers;
	/**
	 * Acting user from the "user" argument: source of the admin query, of manager transfers and of
	 * leaving the group.
	 */
	private User mUser;
	// 新注册成员的初始密码（每次随机生成，通过短信告知对方）
	private String mInitialPassword;

	/**
	 * Stores the user under the "user" key that onCreate reads back; without it, mUser would be
	 * null and onViewCreated would skip the admin query.
	 */
	public static FamilyMemberFragment newInstance(User user) {
		Bundle args = new Bundle();
		args.putSerializable("user", user);
		FamilyMemberFragment fragment = new FamilyMemberFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDevice = GatewayUtils.getInstance(getActivity()).query();
		// No stored gateway: other activities are told to finish, the setup screen opens, and this
		// activity closes, leaving mMembers and mUser unset.
		if (mDevice == null) {
			// 广播关闭Activity
			getActivity().sendBroadcast(new Intent("cn.talsarel.com.action.FINISH"));
			startActivity(new Intent(getActivity(), NotConfigActivity.class));
			getActivity().finish();
		} else {
			mMembers = new ArrayList<User>();
			mUser = (User) getArguments().getSerializable("user");
		}
	}

	@SuppressLint("InflateParams") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_family_member, container,
				false);
		mFamilyMemberAdapter = new FamilyMemberAdapter(getActivity(), mMembers);
		mFamilyMemberAdapter
				.setOnManagerTransferedListener(mTransferManagerListener);
		mFamilyMemberAdapter.setOnUserDeletedListener(mDeleteMemberListener);
		mFooterView = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_footer_family_member, null, false);
		mAddBtn = (Button) mFooterView.findViewById(R.id.btn_add_member);
		mAddBtn.setOnClickListener(this);
		mLeaveBtn = (Button) mFooterView.findViewById(R.id.btn_leave_family);
		mLeaveBtn.setOnClickListener(this);
		// Hidden until getFamilyMember receives a non-empty list, so the add and leave buttons do
		// not show under an empty or still-loading list.
		mFooterView.setVisibility(View.INVISIBLE);
		mFamilyMemberLv = (ListView) rootView
				.findViewById(R.id.list_family_member);
		mFamilyMemberLv.addFooterView(mFooterView);
		mFamilyMemberLv.setAdapter(mFamilyMemberAdapter);
		// 创建标题栏
		createTitleBar(rootView);
		initTitleBar();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Both are needed, since queryAdmin sends the gateway MAC and the user id; this starts the
		// chain that fills the list.
		if (mDevice != null && mUser != null) {
			queryAdmin(mDevice.getMac(), mUser.getUserId());
		}

	}

	// 转让管理员身份
	private FamilyMemberAdapter.OnManagerTransferedListener mTransferManagerListener = new FamilyMemberAdapter.OnManagerTransferedListener() {

		@Override
		public void onManagerTransfered(int position) {
			// A null item skips the transfer but still falls through to closing the swiped row.
			User destUser = mFamilyMemberAdapter.getItem(position);
			if (destUser != null) {
				new TransferManagerTask(mDevice.getMac(), mUser.getUserId(),
						destUser.getUserId()) {

					@Override
					protected void onPostExecute(Boolean transferSuccess) {
						// On success queryAdmin runs again, so swipe permission and the member
						// list both reflect the new manager.
						if (transferSuccess) {
							// 刷新管理员状态和家庭成员
							queryAdmin(mDevice.getMac(), mUser.getUserId());
						} else {
							AndroidUtils.showToast(getActivity(), "转让管理员失败");
						}
					}
				}.execute();
			}
			// Closed whether or not a transfer started, so the swiped row does not stay open.
			if (mFamilyMemberAdapter.isOpen(position)) {
				mFamilyMemberAdapter.closeItem(position);
			}
		}
	};

	// 删除家庭成员
	private FamilyMemberAdapter.OnMemberDeletedListener mDeleteMemberListener = new FamilyMemberAdapter.OnMemberDeletedListener() {

		@Override
		public void onMemberDeleted(int position) {
			// For a manager (isManager() == 1) the early return also skips the row-closing step
			// below, leaving that row open.
			User user = mFamilyMemberAdapter.getItem(position);
			if (user != null) {
				// 不允许删除管理员
				if (user.isManager() == 1)
					return;
				// The list is only refreshed on success; a failed delete shows no message.
				new DeleteUserFromGateway(mDevice.getMac(), user.getUserId()) {

					@Override
					protected void onPostExecute(Boolean deleteSuccess) {
						if (deleteSuccess) {
							// 获取家庭成员
							getFamilyMember();
						}
					}

				}.execute();
			}
			if (mFamilyMemberAdapter.isOpen(position)) {
				mFamilyMemberAdapter.closeItem(position);
			}
		}

	};

	private void initTitleBar() {
		setTitle(R.string.manage_member_title);
		showLeftIcon(true);
		showRightIcon(false);
	}

	@Override
	protected void onLeftImageBtnClicked(View v) {
		// 返回
		getActivity().finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_member:
			addMember();
			break;
		case R.id.btn_leave_family:
			leaveFamily();
			break;
		default:
			break;
		}
	}

	// 退出家庭(组)
	private void leaveFamily() {
		// Removes the acting user, not a listed member, from the gateway, and shows a progress
		// dialog while the request runs.
		new DeleteUserFromGateway(mDevice.getMac(), mUser.getUserId()) {

			private ProgressDialog mDialog;

			@Override
			protected void onPreExecute() {
				mDialog = new ProgressDialog(getActivity());
				mDialog.setMessage("退出家庭组...");
				mDialog.show();
			}

			@Override
			protected void onPostExecute(Boolean deleteSuccess) {
				mDialog.dismiss();
				// On success local state is cleared before navigating: push binding and stored
				// gateway first, then the finish broadcast, then the setup screen, and finishing
				// last.
				if (deleteSuccess) {
					// 信鸽解除绑定
					UserUtils.getInstance(getActivity()).unBindXGPush();
					// 清除网关信息
					GatewayUtils.getInstance(getActivity()).delete();
					// 广播关闭Activity
					getActivity().sendBroadcast(
							new Intent("cn.talsarel.com.action.FINISH"));
					// 启动配置网关向导
					startActivity(new Intent(getActivity(),
							NotConfigActivity.class));
					// 关闭当前Activity
					getActivity().finish();
				} else {
					AndroidUtils.showToast(getActivity(), "退出家庭组失败");
				}
			}

		}.execute();
	}

	private void addMember() {
		TTEditableDialog ttEditableDialog = new TTEditableDialog(getActivity(),
				"添加成员", "请输入对方手机号码", null, true);
		ttEditableDialog
				.setOnOkayButtonClickedListener(new TTEditableDialog.OnOkayButtonClickedListener() {

					@Override
					public void onOkayButtonClicked(String mobile) {
						if (AndroidUtils.isMobile(mobile)) {
							// 100000 plus nextInt(900000), which returns 0 to 899999, gives a
							// value from 100000 to 999999, so the code always has six digits. It
							// is stored in a field because the SMS sent after the add step needs
							// the plain value.
							mInitialPassword = String.valueOf(100000 + new SecureRandom().nextInt(900000));
							// Only the MD5 hash goes to the server; the plain code is sent only by
							// SMS.
							String password = AndroidUtils.getMD5(mInitialPassword);
							register(mobile, password);
						} else {
							AndroidUtils.showToast(getActivity(), "手机格式不正确");
						}
					}
				});
		ttEditableDialog.create();
	}

	// 注册（绑定）用户
	private void register(final String mobile, String password) {
		String requestUrl = Uri.parse("http://server.example/api").buildUpon()
				.appendPath("register").build().toString();
		// TreeMap keeps the parameters in key order, so "mobile" comes before "passWord" whatever
		// order they are put in.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("passWord", password);
		params.put("mobile", mobile);
		new CommonTask2(requestUrl, "register", params) {

			@Override
			protected void onPreExecute() {
				showProgress(true);
			}

			@Override
			protected void onPostExecute(String result) {
				showProgress(false);
				if (result == null) {
					AndroidUtils.showToast(getActivity(), "服务器请求失败");
				} else {
					JsonObject resultJson = new JsonParser().parse(result)
							.getAsJsonObject();
					int resultCode = resultJson.get("code").getAsInt();
					// Code 200 means a new account was created, so it is added with an SMS. Code 2
					// sends the flow to getRemoteUser to fetch the existing account, which is then
					// added without an SMS.
					if (resultCode == 200) {
						JsonObject userJson = resultJson.get("user")
								.getAsJsonObject();
						User user = new Gson().fromJson(userJson, User.class);
						addUserIntoFamily(user, true);
					} else if (resultCode == 2) {
						// 获取指定用户信息
						getRemoteUser(mobile);
					} else {
						AndroidUtils.showToast(getActivity(), "绑定失败");
					}
				}
			}
		}.execute();
	}

	// 查询该网关管理员
	private void queryAdmin(String mac, int userId) {
		new QueryAdminTask(mac, userId) {

			@Override
			protected void onPostExecute(Boolean isManager) {
				// Swiping opens the transfer and delete actions, so only a manager gets them.
				if (isManager) {
					mFamilyMemberAdapter.setSwipeable(true);
				} else {
					mFamilyMemberAdapter.setSwipeable(false);
				}
				// Leave is shown for managers and non-managers alike, but its footer stays hidden
				// until members load.
				mLeaveBtn.setVisibility(View.VISIBLE);
				// 获取家庭成员
				getFamilyMember();
			}
		}.execute();
	}

	// 获取网关用户信息
	private void getFamilyMember() {
		new QueryFamilyMemberTask(mDevice.getMac()) {

			@Override
			protected void onPreExecute() {
				showProgress(true);
			}

			@Override
			protected void onPostExecute(ArrayList<User> members) {
				showProgress(false);
				if (members != null) {
					// A null result keeps the previous list and only shows a toast.
					mMembers.clear();
					mMembers.addAll(members);
					mFamilyMemberAdapter.notifyDataSetChanged();
					// The footer is never hidden again here, so once shown it stays visible even
					// if a later result is empty.
					if (members.size() > 0) {
						mFooterView.setVisibility(View.VISIBLE);
					}
				} else {
					AndroidUtils.showToast(getActivity(), "数据请求失败");
				}
				// 关闭所有的item
				if (!mFamilyMemberAdapter.isEmpty()) {
					mFamilyMemberAdapter.closeAllItems();
				}
			}

		}.execute();
	}

	// 获取指定用户信息
	private void getRemoteUser(String mobile) {
		new GetRemoteUserTask(mobile, null) {

			@Override
			protected void onPostExecute(User user) {
				if (user != null) {
					// 将用户添加进本网关的家庭组
					addUserIntoFamily(user, false);
				}
			}

		}.execute();
	}

	// 将用户添加进本网关的家庭组
	private void addUserIntoFamily(final User user, final boolean sendSms) {
		new AddUserIntoFamilyTask(mDevice.getGatewayId(), mDevice.getMac(),
				user.getUserId()) {

			@Override
			protected void onPostExecute(Integer resultCode) {
				// On 200 the user is appended locally rather than refetched, so the list updates
				// without a second request.
				if (resultCode == 200) {
					mMembers.add(user);
					mFamilyMemberAdapter.notifyDataSetChanged();
					// Only a freshly registered user gets the SMS, since only then does
					// mInitialPassword hold that user's password.
					if (sendSms)
						sendSms(user.getMobile(), getString(R.string.sms_content, mInitialPassword));
				} else if (resultCode == 2) {
					// Code 2 means the user is already a member; the dialog is skipped while the
					// activity is finishing.
					if (!getActivity().isFinishing()) {
						AndroidUtils.showDialog(getActivity(),
								R.string.dialog_notice_title,
								R.string.repeat_member_message);
					}
				} else {
					AndroidUtils.showToast(getActivity(), "添加失败");
				}
				// 关闭所有的item
				if (!mFamilyMemberAdapter.isEmpty()) {
					mFamilyMemberAdapter.closeAllItems();
				}
			}

		}.execute();
	}

	// 发送短信
	private void sendSms(String number, String message) {
		// Opens a messaging app with the number and text filled in; the user still has to send the
		// message.
		Uri uri = Uri.parse("smsto:" + number);
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
		sendIntent.putExtra("sms_body", message);
		startActivity(sendIntent);
	}

}
