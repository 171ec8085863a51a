package cn.talsarel.taotie.view;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import cn.talsarel.taotie.R;

import java.util.Locale;

/**
 * Birthday picker dialog. Reports the picked date as "yyyy-MM-dd", the text stored in
 * User.birthday.
 */
public class BirthdayDialog extends BaseDialog {

	public interface OnBirthdaySelectedListener {
		void onBirthdaySelected(String birthday);
	}

	private DatePicker mBirthdayPicker;
	private OnBirthdaySelectedListener mBirthdaySelectedListener;

	public BirthdayDialog(Context context) {
		super(context);
	}

	public BirthdayDialog setOnBirthdaySelectedListener(
			OnBirthdaySelectedListener listener) {
		mBirthdaySelectedListener = listener;
		return this;
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txt_dialog_titlebar_save:
				// DatePicker months start at 0.
				String birthday = String.format(Locale.CHINA, "%04d-%02d-%02d",
						mBirthdayPicker.getYear(),
						mBirthdayPicker.getMonth() + 1,
						mBirthdayPicker.getDayOfMonth());
				if (mBirthdaySelectedListener != null) {
					mBirthdaySelectedListener.onBirthdaySelected(birthday);
				}
				break;
			}
			// Cancel reports nothing; both buttons close the dialog.
			dismiss();
		}
	};

	@Override
	protected void initContentView(View rootView) {
		TextView cancelTv = (TextView) rootView
				.findViewById(R.id.txt_dialog_titlebar_cancel);
		cancelTv.setOnClickListener(listener);

		TextView saveTv = (TextView) rootView
				.findViewById(R.id.txt_dialog_titlebar_save);
		saveTv.setOnClickListener(listener);

		mBirthdayPicker = (DatePicker) rootView
				.findViewById(R.id.picker_birthday);
	}

	@Override
	protected int getContentViewLayoutResId() {
		return R.layout.dialog_birthday;
	}
}
