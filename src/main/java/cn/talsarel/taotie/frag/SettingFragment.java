/*
 * Drives the personal-center screen. On creation it loads the stored user and gateway device; if
 * either is absent it redirects to login or the gateway intro and broadcasts the finish action.
 * Clicks on every row reach one switch in onClick, which opens the matching screen and passes the
 * cached user or device as an extra. WeChat binding sends an auth request, waits for a result
 * broadcast, then pushes the changed user to the server through an async task whose result
 * replaces mUser, the local store and the labels. mUser is the state shared by the UI, binding,
 * the account-screen result and the remote update.
 */
package cn.talsarel.taotie.frag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.AboutTaoTieActivity;
import cn.talsarel.taotie.activity.AccountActivity;
import cn.talsarel.taotie.activity.CollectionsActivity;
import cn.talsarel.taotie.activity.FamilyMemberActivity;
import cn.talsarel.taotie.activity.LoginActivity;
import cn.talsarel.taotie.activity.ModifyPasswordActivity;
import cn.talsarel.taotie.activity.OrdersActivity;
import cn.talsarel.taotie.activity.RecommendCookbookActivity;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.gateway.IntroActivity;
import cn.talsarel.taotie.gateway.ManagementActivity;
import cn.talsarel.taotie.task.UpdateRemoteUserTask;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.UserUtils;
import cn.talsarel.taotie.view.CircleImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.fb.FeedbackAgent;

/**
 * Implements the click listener itself, so the single onClick below serves the logout button and
 * every row wired up in onCreateView.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Extra key used for the collections, family-member and password screens; the account screen
	 * uses its own "extra_user" key instead.
	 */
	public static final String EXTRA_USER = "user";
	/**
	 * Matched in onActivityResult to pick up the user as edited by AccountActivity.
	 */
	private static final int REQUEST_ACCOUNT = 1001;

	private CircleImageView mUserAvatarIv;
	private TextView mUserNameTv;
	private TextView mUserMobileTv;
	private TextView mWxNicknameTv;
	private Button mLogoutBtn;

	/**
	 * Stays null only on the login-redirect path of onCreate, which is why onViewCreated checks it
	 * before touching the UI.
	 */
	private User mUser = null;
	/**
	 * Non-null exactly when onCreate registered mFinishActivityReceiver, so onDestroy uses it to
	 * decide whether to unregister.
	 */
	private DeviceInfo mDevice = null;

	public static final String ACTION_WECHAT_LOGIN = "cn.talsarel.taotie.action.WECHAT_LOGIN";
	/** A signature permission: only this app's own login callback may send ACTION_WECHAT_LOGIN. */
	public static final String PERMISSION_WECHAT_LOGIN = "cn.talsarel.taotie.permission.WECHAT_LOGIN";
	/**
	 * Non-null only while a WeChat auth reply is awaited; the receiver clears it after its first
	 * reply.
	 */
	private BroadcastReceiver mWxLoginFeedbackReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The redirects below do not stop the fragment's view from being created, so later code
		// must still cope with a null mUser.
		mUser = UserUtils.getInstance(getActivity()).query();

		if (mUser == null) {
			startActivity(new Intent(getActivity(), LoginActivity.class));
			getActivity().sendBroadcast(new Intent("cn.talsarel.com.action.FINISH"));
		} else {
			mDevice = GatewayUtils.getInstance(getActivity()).query();
			if (mDevice == null) {
				startActivity(new Intent(getActivity(), IntroActivity.class));
				getActivity().sendBroadcast(new Intent("cn.talsarel.com.action.FINISH"));
			} else {
				// The finish listener is registered only when both a user and a device exist, so
				// on the redirect paths this fragment does not receive its own broadcast.
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("cn.talsarel.com.action.FINISH");
				getActivity().registerReceiver(mFinishActivityReceiver,
						intentFilter);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.frag_setting, container,
				false);

		mUserAvatarIv = (CircleImageView) rootView
				.findViewById(R.id.img_user_avatar);
		mUserNameTv = (TextView) rootView.findViewById(R.id.txt_user_name);
		mUserMobileTv = (TextView) rootView.findViewById(R.id.txt_user_mobile);
		mWxNicknameTv = (TextView) rootView
				.findViewById(R.id.txt_user_wx_nickname);
		mLogoutBtn = (Button) rootView.findViewById(R.id.btn_logout);
		mLogoutBtn.setOnClickListener(this);

		rootView.findViewById(R.id.view_setting_userinfo).setOnClickListener(
				this);

		rootView.findViewById(R.id.view_setting_management)
				.setOnClickListener(this);
		rootView.findViewById(R.id.view_setting_family_member)
				.setOnClickListener(this);
		rootView.findViewById(R.id.view_setting_modify_password)
				.setOnClickListener(this);
		rootView.findViewById(R.id.view_setting_recomm_cookbooks)
				.setOnClickListener(this);
		rootView.findViewById(R.id.view_setting_collections).setOnClickListener(
				this);
		rootView.findViewById(R.id.view_setting_orders).setOnClickListener(
				this);
		rootView.findViewById(R.id.view_setting_bind_wechat)
				.setOnClickListener(this);
		rootView.findViewById(R.id.view_setting_about_taotie)
				.setOnClickListener(this);
		rootView.findViewById(R.id.view_setting_feedback)
				.setOnClickListener(this);

		// The title bar is built from rootView first, and only then configured by initTitleBar.
		createTitleBar(rootView);
		initTitleBar();

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Without this guard, the login-redirect path would reach updateUi with a null mUser.
		if (mUser != null) {
			updateUi();
		}
	}

	private void initTitleBar() {
		setTitle(R.string.personal_center_title);
		this.showLeftIcon(true);
		this.showRightIcon(false);
	}

	@Override
	protected void onLeftImageBtnClicked(View v) {
		getActivity().finish();
	}

	/**
	 * Needs the views from onCreateView; it runs after view creation, after a successful remote
	 * update and after the account screen returns a user.
	 */
	private void updateUi() {
		ImageLoader.getInstance().displayImage(mUser.getImgUrl(), mUserAvatarIv);
		mUserNameTv.setText(mUser.getName());
		mUserMobileTv.setText(mUser.getMobile());
		mWxNicknameTv.setText(mUser.getWeixinName());
	}

	@SuppressLint("InflateParams")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_setting_userinfo:
			Intent intent = new Intent(getActivity(), AccountActivity.class);
			// The edited user comes back under the same "extra_user" key and is read in
			// onActivityResult.
			intent.putExtra("extra_user", mUser);
			intent.putExtra("extra_parent_activity", "SettingActivity");
			startActivityForResult(intent, REQUEST_ACCOUNT);
			break;
		case R.id.view_setting_recomm_cookbooks:
			startActivity(new Intent(getActivity(),
					RecommendCookbookActivity.class));
			break;
		case R.id.view_setting_collections:
			Intent collectionsIntent = new Intent(getActivity(),
					CollectionsActivity.class);
			collectionsIntent.putExtra(EXTRA_USER, mUser);
			startActivity(collectionsIntent);
			break;
		case R.id.view_setting_orders:
			startActivity(new Intent(getActivity(), OrdersActivity.class));
			break;
		case R.id.view_setting_family_member:
			Intent familyIntent = new Intent(getActivity(),
					FamilyMemberActivity.class);
			familyIntent.putExtra(EXTRA_USER, mUser);
			startActivity(familyIntent);
			break;
		case R.id.view_setting_management:
			Intent managementIntent = new Intent(getActivity(), ManagementActivity.class);
			// The gateway management screen receives the device cached in onCreate under the key
			// "device".
			managementIntent.putExtra("device", mDevice);
			startActivity(managementIntent);
			break;
		case R.id.view_setting_modify_password:
			Intent passwordIntent = new Intent(getActivity(),
					ModifyPasswordActivity.class);
			passwordIntent.putExtra(EXTRA_USER, mUser);
			startActivity(passwordIntent);
			break;
		case R.id.view_setting_bind_wechat:
			// A non-empty WeChat nickname counts as bound, so the click toggles. Unbinding sets
			// the nickname to "", so the next click starts binding.
			if (mUser.getWeixinName().length() > 0) {
				unBindWx();
			} else {
				bindWx();
			}
			break;
		case R.id.view_setting_feedback:
			FeedbackAgent agent = new FeedbackAgent(getActivity());
			agent.startFeedbackActivity();
			break;
		case R.id.view_setting_about_taotie:
			startActivity(new Intent(getActivity(), AboutTaoTieActivity.class));
			break;
		case R.id.btn_logout:
			// Inflated with a null parent because the dialog supplies the container; the
			// SuppressLint annotation silences the lint warning this raises.
			View rootView = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_with_textview, null);
			TextView titleTv = (TextView) rootView
					.findViewById(R.id.txt_dialog_title);
			titleTv.setText(getString(R.string.dialog_notice_title));
			TextView contentTv = (TextView) rootView
					.findViewById(R.id.txt_dialog_content);
			contentTv.setText(getString(R.string.logout_label));

			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setView(rootView).setNegativeButton(R.string.cancel_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							;
						}
					});

			dialog.setPositiveButton(R.string.okay_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Order matters. logout clears the stored user and opens login, the
							// broadcast then closes every listening activity, and finish closes
							// the host even if its receiver was not registered.
							logout();

							getActivity().sendBroadcast(
									new Intent("cn.talsarel.com.action.FINISH"));
							getActivity().finish();

						}
					});

			dialog.create().show();
			break;
		default:
			break;
		}
	}

	private void bindWx() {
		// Dismissed either on the not-installed early return or when the reply broadcast arrives.
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage("微信登录跳转中, 请稍后");
		dialog.show();
		
		IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID",
				true);
		api.registerApp("YOUR_WECHAT_APP_ID");
		
		// Without WeChat installed, no request is sent and no receiver is registered.
		if (!api.isWXAppInstalled()) {
			AndroidUtils.showToast(getActivity(), "当前手机没有安装微信");
			dialog.dismiss();
			return;
		} else {
			
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wx_login";
			api.sendReq(req);
			
			// This runs on the main thread and the receiver is dispatched there too, so it is
			// registered before any reply to the request sent above can be delivered.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ACTION_WECHAT_LOGIN);

			mWxLoginFeedbackReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					dialog.dismiss();
					if (intent != null) {
						if (intent.getAction().equals(ACTION_WECHAT_LOGIN)) {
							// 1 = login succeeded, 2 = login failed
							int loginMsg = intent.getIntExtra("extra_login_msg",
									2);
							switch (loginMsg) {
							case 1:
								String nickname = intent
										.getStringExtra("extra_nickname");
								String openId = intent
										.getStringExtra("extra_openid");

								// The in-memory user changes before the server confirms; the
								// failure branch of updateRemoteUser reloads the stored copy,
								// which drops this edit.
								mUser.setWeixinId(openId);
								mUser.setWeixinName(nickname);
								updateRemoteUser();

								break;
							case 2:
								AndroidUtils.showToast(getActivity(), "微信登录失败");
								break;
							default:
								break;
							}
						}
					}

					// Self-unregistering after one reply means each bind waits for exactly one
					// result, and nulling the field keeps onDestroy from unregistering it a second
					// time.
					if (mWxLoginFeedbackReceiver != null) {
						getActivity().unregisterReceiver(
								mWxLoginFeedbackReceiver);
						mWxLoginFeedbackReceiver = null;
					}
				}
			};

			// With a null scheduler, onReceive runs on the main thread, which lets it dismiss the
			// dialog and update views directly.
			getActivity().registerReceiver(mWxLoginFeedbackReceiver,
					intentFilter, PERMISSION_WECHAT_LOGIN, null);
		}
	}

	private void unBindWx() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle("温馨提示").setMessage("取消绑定微信吗?")
				.setNegativeButton(R.string.cancel_button, null)
				.setPositiveButton(R.string.okay_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Empty strings rather than null keep the length check in onClick working
						// after unbinding.
						mUser.setWeixinName("");
						mUser.setWeixinId("");
						updateRemoteUser();
					}
				}).create().show();
	}

	private void updateRemoteUser() {
		// Both callbacks run on the UI thread. On success, the user returned by the server, not
		// the local edit, becomes mUser.
		new UpdateRemoteUserTask(getActivity(), mUser) {
			@Override
			protected void onPreExecute() {
				showProgress(true);
			}

			@Override
			protected void onPostExecute(User user) {
				showProgress(false);
				if (user != null) {
					mUser = user;
					// The returned user is persisted before the labels are refreshed, so a later
					// onCreate loads the same binding shown here.
					UserUtils.getInstance(getActivity()).update(mUser);
					updateUi();
				} else {
					// The stored user still holds the binding the server has.
					mUser = UserUtils.getInstance(getActivity()).query();
					AndroidUtils.showToast(getActivity(), "微信绑定更新失败");
				}
			}
		}.execute();
	}

	private void logout() {
		UserUtils userUtils = UserUtils.getInstance(getActivity());
		// The stored user is deleted, so the next onCreate of this fragment finds none and
		// redirects to login.
		userUtils.setFirstLogin(true);
		userUtils.delete(); // 退出登录时清空数据
		userUtils.unRegisterXGPush();// 注销信鸽

		startActivity(new Intent(getActivity(), LoginActivity.class));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled account screen or a missing result intent leaves mUser and the labels
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_ACCOUNT && data != null) {
				mUser = (User) data
						.getSerializableExtra("extra_user");
				updateUi();
			}
		}
	}

	/**
	 * Finishes the host on any finish broadcast, including the one sent by this fragment's own
	 * logout confirmation.
	 */
	protected BroadcastReceiver mFinishActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (context != null && intent != null) {
				String action = intent.getAction();
				if (action != null && action.equals("cn.talsarel.com.action.FINISH")) {
					getActivity().finish();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		// This mirrors the registration condition in onCreate, where the receiver is registered
		// only after a non-null device is found.
		if (mDevice != null) {
			getActivity().unregisterReceiver(mFinishActivityReceiver);
		}
		// Non-null only if a WeChat reply was still pending when the fragment was destroyed.
		if (mWxLoginFeedbackReceiver != null) {
			getActivity().unregisterReceiver(mWxLoginFeedbackReceiver);
		}
	}

}
