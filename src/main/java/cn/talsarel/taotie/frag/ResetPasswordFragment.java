/*
 * Lets a user whose mobile was just verified set a new password without the current one. The user
 * id comes in through newInstance arguments, and the mobile shown is read from the locally stored
 * user. Save checks the two fields, hashes the password with MD5 and posts it with the id. Only
 * after the server accepts it is the stored user updated with the same hash, then the screen
 * closes.
 */
package cn.talsarel.taotie.frag;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.task.CommonTask;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.UserUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Password reset. Shown after the mobile was verified by SMS (VerifyPhoneFragment), so no current
 * password is asked; it reuses the modify-password layout without the current-password field.
 */
public class ResetPasswordFragment extends BaseFragment {

	/**
	 * Argument key shared by newInstance and onViewCreated.
	 */
	private static final String EXTRA_USER_ID = "extra_user_id";

	// views
	private TextView mMobileTv;
	private EditText mNewPwd1EditTv, mNewPwd2EditTv;
	private ProgressDialog mDialog;

	// data
	private int mUserId;
	/**
	 * Set before resetPassword runs, so the success callback writes exactly the hash that was sent
	 * to the server.
	 */
	private String mNewPassword;

	public static ResetPasswordFragment newInstance(int userId) {
		Bundle args = new Bundle();
		args.putInt(EXTRA_USER_ID, userId);

		ResetPasswordFragment fragment = new ResetPasswordFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_modify_password,
				container, false);
		mMobileTv = (TextView) rootView.findViewById(R.id.txt_modify_pwd_mobile);
		// The mobile is already verified: no current password here.
		rootView.findViewById(R.id.edit_current_pwd).setVisibility(View.GONE);
		mNewPwd1EditTv = (EditText) rootView.findViewById(R.id.edit_new_password1);
		mNewPwd2EditTv = (EditText) rootView.findViewById(R.id.edit_new_password2);

		mDialog = new ProgressDialog(getActivity());
		mDialog.setMessage("重置密码中，请稍后");

		createTitleBar(rootView);
		initTitleBar();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A missing argument yields 0, the Bundle default for an int.
		mUserId = getArguments().getInt(EXTRA_USER_ID);
		// VerifyPhoneFragment stored the user before showing this screen.
		User user = UserUtils.getInstance(getActivity()).query();
		// With no stored user the mobile label keeps its layout text.
		if (user != null) {
			mMobileTv.setText(user.getMobile());
		}
	}

	private void initTitleBar() {
		setTitle(R.string.forget_password_title);
		showLeftIcon(true);
		showRightTitle(true);
		setRightTitle(R.string.save_menu_label);
	}

	@Override
	protected void onLeftImageBtnClicked(View v) {
		getActivity().finish();
	}

	@Override
	protected void onRightImageBtnClicked(View v) {
		// 点击“保存”
		String newPwd1 = mNewPwd1EditTv.getText().toString();
		String newPwd2 = mNewPwd2EditTv.getText().toString();
		if (TextUtils.isEmpty(newPwd1) || TextUtils.isEmpty(newPwd2)) {
			AndroidUtils.showToast(getActivity(), "密码不能为空");
		} else if (!newPwd1.equals(newPwd2)) {
			AndroidUtils.showToast(getActivity(), "两次新密码输入不一致，请重新输入");
			// Both fields are cleared so the pair is typed again together.
			mNewPwd1EditTv.setText("");
			mNewPwd2EditTv.setText("");
		} else {
			mNewPassword = AndroidUtils.getMD5(newPwd1);
			resetPassword();
		}
	}

	private void resetPassword() {
		String requestUrl = Uri.parse("http://server.example/TaoTieServer").buildUpon()
				.appendPath("updatePwd").build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(mUserId));
		// Unlike registration, the key here is password, not passWord.
		params.put("password", mNewPassword);
		new CommonTask(requestUrl, "updatePwd", params) {
			@Override
			protected void onPreExecute() {
				mDialog.show();
			}

			@Override
			protected void onPostExecute(Integer resultCode) {
				mDialog.dismiss();
				// validateResultCode is not defined in this class; it decides which result codes
				// count as success.
				if (validateResultCode(resultCode)) {
					// 获取数据库中用户信息，写入新密码
					UserUtils userUtils = UserUtils.getInstance(getActivity());
					User user = userUtils.query();
					// The local copy is changed only when a user is stored; the server-side change
					// stands either way.
					if (user != null) {
						user.setPassWord(mNewPassword);
						userUtils.update(user);
					}
					AndroidUtils.showToast(getActivity(), "密码重置成功");
					// 关闭当前界面，回到登录界面
					getActivity().finish();
				} else {
					AndroidUtils.showToast(getActivity(), "密码重置失败");
				}
			}
		}.execute();
	}
}
