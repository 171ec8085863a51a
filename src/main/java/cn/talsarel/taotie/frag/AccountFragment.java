/*
 * Shows one User passed in through the arguments bundle and lets each profile item be edited in a
 * dialog that writes both the on-screen view and the in-memory mUser. The title bar's right-hand
 * save label sends mUser to the server through UpdateRemoteUserTask. On success the returned user
 * replaces mUser, is stored locally through UserUtils and is handed to the host activity as its
 * result. Picking an avatar is separate from saving: the chosen image is previewed and uploaded at
 * once. Build the fragment with newInstance, since the title bar and the data load both read its
 * arguments.
 */
package cn.talsarel.taotie.frag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.TaotieActivity;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.task.UpdateRemoteUserTask;
import cn.talsarel.taotie.task.UploadAvatarTask;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.UserUtils;
import cn.talsarel.taotie.view.BirthdayDialog;
import cn.talsarel.taotie.view.CircleImageView;
import cn.talsarel.taotie.view.SexDialog;
import cn.talsarel.taotie.view.TTEditableDialog;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AccountFragment extends BaseFragment implements View.OnClickListener {

    public static final String EXTRA_USER = "extra_user";
    public static final String EXTRA_PARENT_ACTIVITY = "extra_parent_activity";

    /**
     * Request code that ties the gallery pick started in onClick to its answer in
     * onActivityResult.
     */
    private static final int REQUEST_AVATAR = 1001;
    public static final int USER_AVATAR_SIZE = 200;

    private CircleImageView mAvatarIv;
    private TextView mMobileTv;
    private EditText mNameEt;
    private TextView mSexTv;
    private EditText mBirthdayEt;
    private EditText mJobEt;
    /**
     * Decoded preview of the most recently picked avatar; it is recycled before a new one replaces
     * it, so at most one is held.
     */
    private Bitmap mUserAvatar;

    private User mUser = null;

    /**
     * parentActivity must be non-null, because initTitleBar and the save callback call equals on
     * it. The value RegisterActivity switches the fragment into its post-registration flow.
     */
    public static AccountFragment newInstance(User user, String parentActivity) {
	Bundle args = new Bundle();
	args.putSerializable(EXTRA_USER, user);
	args.putString(EXTRA_PARENT_ACTIVITY, parentActivity);
	AccountFragment f = new AccountFragment();
	f.setArguments(args);
	return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View rootView = inflater.inflate(R.layout.frag_account, container, false);

	mAvatarIv = (CircleImageView) rootView.findViewById(R.id.img_account_avatar);
	mMobileTv = (TextView) rootView.findViewById(R.id.txt_account_phone);
	mNameEt = (EditText) rootView.findViewById(R.id.edit_account_name);
	mSexTv = (TextView) rootView.findViewById(R.id.txt_account_sex);
	mBirthdayEt = (EditText) rootView.findViewById(R.id.edit_account_birthday);
	mJobEt = (EditText) rootView.findViewById(R.id.edit_account_job);

	RelativeLayout mAvatarItem = (RelativeLayout) rootView.findViewById(R.id.view_account_avatar);
	mAvatarItem.setOnClickListener(this);

	RelativeLayout mMobileItem = (RelativeLayout) rootView.findViewById(R.id.view_account_phone);
	mMobileItem.setOnClickListener(this);

	RelativeLayout mNameItem = (RelativeLayout) rootView.findViewById(R.id.view_account_name);
	mNameItem.setOnClickListener(this);

	RelativeLayout mSexItem = (RelativeLayout) rootView.findViewById(R.id.view_account_sex);
	mSexItem.setOnClickListener(this);

	RelativeLayout mBirthdayItem = (RelativeLayout) rootView.findViewById(R.id.view_account_birthday);
	mBirthdayItem.setOnClickListener(this);
	
	RelativeLayout mRoleItem = (RelativeLayout) rootView.findViewById(R.id.view_account_role);
	mRoleItem.setOnClickListener(this);

	RelativeLayout mJobItem = (RelativeLayout) rootView.findViewById(R.id.view_account_job);
	mJobItem.setOnClickListener(this);

	createTitleBar(rootView);
	initTitleBar();
	return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	// The user is read here, after onCreateView has found every view. A null user leaves the form
	// empty and makes onClick ignore all items.
	mUser = (User) getArguments().getSerializable(EXTRA_USER);
	if(mUser != null) {
	    updateUi();
	}
    }

    private void initTitleBar() {
	setTitle(R.string.account_title);
	showRightTitle(true);
	setRightTitle(R.string.save_menu_label);
	// Coming from RegisterActivity, no back icon is shown; a successful save then opens
	// TaotieActivity and finishes this activity.
	if (!getArguments().getString(EXTRA_PARENT_ACTIVITY).equals("RegisterActivity")) {
	    showLeftIcon(true);
	    setLeftIcon(R.drawable.ic_menu_back);
	    // Replaces the listener createTitleBar put on mLeftView, so this click finishes the
	    // activity directly instead of going through onLeftImageBtnClicked. createTitleBar must
	    // run first, or it would overwrite this listener.
	    mLeftView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        getActivity().finish();
		    }
		});
	}
    }

    /**
     * Only the name field is checked here. The name sent is whatever mUser holds, which the name
     * dialog updates together with the field. A missing user, or a user id of 0 or below, makes
     * the press do nothing.
     */
    @Override
    public void onRightImageBtnClicked(View v) {
	String userName = mNameEt.getText().toString();
	if (TextUtils.isEmpty(userName)) {
	    AndroidUtils.showToast(getActivity(), "用户昵称不能为空");
	} else {
	    if (mUser != null && mUser.getUserId() > 0) {
		updateRemoteUser();
	    }
	}
    }

    @Override
    public void onClick(View v) {
	// Without a user there is nothing to edit, so no item opens.
	if (mUser == null) {
	    return;
	}
	switch (v.getId()) {
	case R.id.view_account_avatar: {
	    Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    startActivityForResult(pickPhotoIntent, REQUEST_AVATAR);
	    break;
	}
	case R.id.view_account_name:
	    new TTEditableDialog(getActivity(), String.format("编辑%s", getString(R.string.account_name_label)),
		    "请输入用户昵称", mUser.getName(), false).setOnOkayButtonClickedListener(new TTEditableDialog.OnOkayButtonClickedListener() {
		@Override
		public void onOkayButtonClicked(String name) {
			mNameEt.setText(name);
			mUser.setName(name);
		}
	    }).create();
	    break;
	case R.id.view_account_sex:
	    new SexDialog(getActivity()).setOnSexChangedListener(new SexDialog.OnSexChangedListener() {
		@Override
		public void onSexChanged(String sex) {
			mSexTv.setText(sex);
			// Any choice other than the male label is stored as 0; updateUi maps 1 back to the
			// male label and every other value to the female label.
			mUser.setSex(sex.equals(getString(R.string.male_label)) ? 1 : 0);
		}
	    }).create();
	    break;
	case R.id.view_account_birthday:
	    new BirthdayDialog(getActivity()).setOnBirthdaySelectedListener(new BirthdayDialog.OnBirthdaySelectedListener() {
		@Override
		public void onBirthdaySelected(String birthday) {
			// A null selection leaves both the field and mUser unchanged.
			if (birthday != null) {
			    mBirthdayEt.setText(birthday);
			    mUser.setBirthday(birthday);
			}
		}
	    }).create();
	    break;
	case R.id.view_account_job:
	    new TTEditableDialog(getActivity(), String.format("编辑%s", getString(R.string.account_job_label)),
		    "请输入职位名称", mUser.getJob(), false).setOnOkayButtonClickedListener(new TTEditableDialog.OnOkayButtonClickedListener() {
		@Override
		public void onOkayButtonClicked(String job) {
			mJobEt.setText(job);
			mUser.setJob(job);
		}
	    }).create();
	    break;

	default:
	    break;
	}
    }

    /**
     * Copies mUser into the views; ImageLoader fetches the avatar from the user's image URL in the
     * background.
     */
    private void updateUi() {
	ImageLoader.getInstance().displayImage(mUser.getImgUrl(), mAvatarIv);
	mMobileTv.setText(mUser.getMobile());
	mNameEt.setText(mUser.getName());
	mSexTv.setText(mUser.getSex() == 1 ? getString(R.string.male_label) : getString(R.string.female_label));
	mBirthdayEt.setText(mUser.getBirthday());
	mJobEt.setText(mUser.getJob());
    }

    /**
     * The dialog shown in onPreExecute is dismissed in onPostExecute whatever the outcome. A null
     * result from the task counts as failure and leaves mUser as it was.
     */
    private void updateRemoteUser() {
	new UpdateRemoteUserTask(getActivity(), mUser) {
	    private ProgressDialog mDialog;

	    @Override
	    protected void onPreExecute() {
	        mDialog = new ProgressDialog(getActivity());
	        mDialog.setMessage("修改个人资料中，请稍后...");
		mDialog.show();
	    }

	    @Override
	    protected void onPostExecute(User newUser) {
		mDialog.dismiss();
		if (newUser != null) {
		    AndroidUtils.showToast(getActivity(), "保存成功");
		    // mUser is replaced before setResult, so the host activity receives the server's copy
		    // rather than the locally edited one.
		    mUser = newUser;
		    UserUtils.getInstance(getActivity()).update(newUser);                
		    setResult();
		    if(getArguments().getString(EXTRA_PARENT_ACTIVITY).equals("RegisterActivity")) {
			startActivity(new Intent(getActivity(), TaotieActivity.class));
			getActivity().finish();
		    }
		}else {
		    AndroidUtils.showToast(getActivity(), "保存失败");
		}
	    }
	}.execute();
    }

    /**
     * Runs independently of save: the avatar is uploaded as soon as it is picked, keyed by user
     * id, and the task's Boolean result only selects the toast text.
     */
    private void uploadAvatar(int userId, String picPath) {
	new UploadAvatarTask(userId, picPath) {
	    private ProgressDialog mDialog;

	    @Override
	    protected void onPreExecute() {
	        mDialog = new ProgressDialog(getActivity());
	        mDialog.setMessage("上传头像中...");
	        mDialog.show();
	    }

	    @Override
	    protected void onPostExecute(Boolean success) {
	        mDialog.dismiss();
	        AndroidUtils.showToast(getActivity(), "上传头像" + (success ? "成功" : "失败"));
	    }
	}.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	if (resultCode == Activity.RESULT_OK) {
	    if (requestCode == REQUEST_AVATAR && data != null) {
		// resolve the picked image's file path through the media store
		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
		    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		    String picturePath = cursor.getString(columnIndex);
		    // Frees the previous preview's pixel memory before decoding the next one, so repeated
		    // picks do not pile up bitmaps.
		    if (mUserAvatar != null) {
			mUserAvatar.recycle();
			mUserAvatar = null;
		    }
		    mUserAvatar = AndroidUtils.decodeSampledBitmapFromFile(picturePath, USER_AVATAR_SIZE, USER_AVATAR_SIZE);
		    // A failed decode only skips the preview, and the released bitmap is no longer shown.
		    // The upload below still runs with the path.
		    if (mUserAvatar != null) {
			mAvatarIv.setImageBitmap(mUserAvatar);
		    } else {
			mAvatarIv.setImageDrawable(null);
		    }
		    uploadAvatar(mUser.getUserId(), picturePath);
		}
		// Closed outside the moveToFirst check, so a cursor with no rows is released too.
		if (cursor != null) {
		    cursor.close();
		}
	    }
	}
    }
    
    /**
     * Returns the current user under EXTRA_USER with RESULT_OK, so the activity that started the
     * host can read the saved profile.
     */
    private void setResult() {
        Intent data = new Intent();
        data.putExtra(EXTRA_USER, mUser);
        getActivity().setResult(Activity.RESULT_OK, data);
    }

}
