/*
 * Changes the signed-in user's password in two server steps. Save checks that all three fields are
 * filled and that the new entries match, storing MD5 hashes of the current and new passwords.
 * login() then resends the mobile number and current hash to the bind endpoint to verify them, and
 * only on success does modifyPassword() send the new hash for the user's id. One ProgressDialog,
 * created with the view, spans both requests and is dismissed on every ending path; on success the
 * hash is written both to the User from the arguments and to the record UserUtils holds.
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
import cn.talsarel.taotie.task.CommonTask2;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.UserUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.TreeMap;

public class ModifyPasswordFragment extends BaseFragment {

	// views
	private TextView mMobileTv;
	private EditText mCurPwdEditTv, mNewPwd1EditTv, mNewPwd2EditTv;

	// data
	private User mUser;
	private String mCurPassword;
	private String mNewPassword;
	private ProgressDialog mDialog;

	/**
	 * The User travels as a Serializable argument; onViewCreated reads it back and shows its
	 * mobile number.
	 */
	public static ModifyPasswordFragment newInstance(User user) {
		Bundle args = new Bundle();
		args.putSerializable("user", user);

		ModifyPasswordFragment fragment = new ModifyPasswordFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_modify_password,
				container, false);
		mMobileTv = (TextView) rootView.findViewById(R.id.txt_modify_pwd_mobile);
		mCurPwdEditTv = (EditText) rootView.findViewById(R.id.edit_current_pwd);
		mNewPwd1EditTv = (EditText) rootView.findViewById(R.id.edit_new_password1);
		mNewPwd2EditTv = (EditText) rootView.findViewById(R.id.edit_new_password2);
		
		mDialog = new ProgressDialog(getActivity());
		mDialog.setMessage("修改密码中，请稍后");

		createTitleBar(rootView);
		initTitleBar();
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mUser = (User) getArguments().getSerializable("user");
		mMobileTv.setText(mUser.getMobile());
	}

	private void initTitleBar() {
		setTitle(R.string.modify_password_title);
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
		String curPassword = mCurPwdEditTv.getText().toString();
		String newPwd1 = mNewPwd1EditTv.getText().toString();
		String newPwd2 = mNewPwd2EditTv.getText().toString();
		if (TextUtils.isEmpty(curPassword) || TextUtils.isEmpty(newPwd1)
				|| TextUtils.isEmpty(newPwd2)) {
			AndroidUtils.showToast(getActivity(), "密码不能为空");
		} else {
			mCurPassword = AndroidUtils.getMD5(curPassword);
			// A mismatch clears both new-password fields and sends nothing; for example, entering
			// abc and abd leaves only the current password field as typed.
			if (!newPwd1.equals(newPwd2)) {
				AndroidUtils.showToast(getActivity(), "两次新密码输入不一致，请重新输入");
				mNewPwd1EditTv.setText("");
				mNewPwd2EditTv.setText("");
			} else {
				mNewPassword = AndroidUtils.getMD5(newPwd1);
				login(); 
			}
		}
	}

	private void login() {
		String requestUrl = Uri.parse("http://server.example/TaoTieServer").buildUpon()
				.appendPath("bind").build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("mobile", mUser.getMobile());
		// mCurPassword is the hash set by the save click, so the server receives the same kind of
		// value LoginFragment sends at sign-in.
		params.put("passWord", mCurPassword);
		new CommonTask2(requestUrl, "bind", params) {
			@Override
			protected void onPreExecute() {
				// Shown here and kept open through modifyPassword, which dismisses it when
				// updatePwd answers.
				mDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					mDialog.dismiss();
					AndroidUtils.showToast(getActivity(), "修改失败");
				} else {
					JsonObject resultJson = new JsonParser().parse(result)
							.getAsJsonObject();
					int code = resultJson.get("code").getAsInt();
					// A rejected code is treated as a wrong current password, and in that case the
					// update request is never sent.
					if (validateResultCode(code)) {
						// 修改密码
						modifyPassword();
					} else {
						mDialog.dismiss();
						// 重置当前密码输入框
						mCurPwdEditTv.setText("");
						AndroidUtils.showToast(getActivity(), "当前密码错误");
					}
				}
			}
		}.execute();
	}

	private void modifyPassword() {
		String requestUrl = Uri.parse("http://server.example/TaoTieServer").buildUpon()
				.appendPath("updatePwd").build().toString();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(mUser.getUserId()));
		params.put("password", mNewPassword);
		new CommonTask(requestUrl, "updatePwd", params) {
			@Override
			protected void onPostExecute(Integer resultCode) {
				mDialog.dismiss();
				if (validateResultCode(resultCode)) {
					mUser.setPassWord(mNewPassword);
					// 获取数据库中用户信息，并修改（用户可能已离开本界面，故用对话框的Context）
					UserUtils userUtils = UserUtils.getInstance(mDialog.getContext());
					User user = userUtils.query();
					// Only an existing stored user is updated; if there is none, the new hash is
					// kept on mUser alone.
					if (user != null) {
						user.setPassWord(mNewPassword);
						userUtils.update(user);
					}
					AndroidUtils.showToast(getActivity(), "修改成功");
					// 关闭当前界面（已离开时无需关闭）
					if (getActivity() != null) {
						getActivity().finish();
					}
				} else {
					AndroidUtils.showToast(getActivity(), "修改失败");
				}
			}
		}.execute();
	}
}
