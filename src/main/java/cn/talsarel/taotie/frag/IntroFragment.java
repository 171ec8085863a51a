/*
 * Displays one page of the intro sequence: newInstance packs a background drawable id and an
 * end-of-sequence flag into the arguments, and onViewCreated reads them back. Only the last page
 * shows its button. On first use that button clears the first-use flag and opens LoginActivity;
 * otherwise it is relabelled to close the page and just finishes the activity.
 */
package cn.talsarel.taotie.frag;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.LoginActivity;
import cn.talsarel.taotie.utils.AndroidUtils;

public class IntroFragment extends Fragment {

	public static final String EXTRA_INTRO_RESID = "extra_intro_resid";
	public static final String EXTRA_INTRO_END = "extra_intro_end";

	private ImageView mIntroBgIv;
	private Button mHelloTaoTieBtn;

	/**
	 * Clearing the first-use flag here is what makes later visits to the last page show the close
	 * button instead of the login path.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AndroidUtils.setFirstUsed(
					getActivity().getApplicationContext(), false);
			startActivity(new Intent(getActivity(), LoginActivity.class));
			getActivity().finish();
		}
	};

	private View.OnClickListener mCloseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getActivity().finish();
		}
	};

	public static IntroFragment newInstance(int introResId, boolean isEnd) {
		Bundle args = new Bundle();
		args.putInt(EXTRA_INTRO_RESID, introResId);
		args.putBoolean(EXTRA_INTRO_END, isEnd);

		IntroFragment fragment = new IntroFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_intro, container, false);
		mIntroBgIv = (ImageView) rootView.findViewById(R.id.img_intro_background);
		mHelloTaoTieBtn = (Button) rootView.findViewById(R.id.btn_hello);
		mHelloTaoTieBtn.setOnClickListener(mListener);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		int introBgResId = getArguments().getInt(EXTRA_INTRO_RESID);
		Bitmap bitmap = AndroidUtils.readBitMap(getActivity(),
				introBgResId);
		// If readBitMap returns null, the ImageView keeps whatever image the layout gave it.
		if (bitmap != null) {
			mIntroBgIv.setImageBitmap(bitmap);
		}

		boolean isEnd = getArguments().getBoolean(EXTRA_INTRO_END, false);
		if (isEnd) {
			mHelloTaoTieBtn.setVisibility(View.VISIBLE);
			// The close listener replaces the one set in onCreateView, so after first use this
			// button no longer opens LoginActivity.
			if (!AndroidUtils.isFirstUsed(getActivity()
					.getApplicationContext())) {
				mHelloTaoTieBtn.setText("关闭本页");
				mHelloTaoTieBtn.setOnClickListener(mCloseListener);
			}
		} else {
			// INVISIBLE rather than GONE keeps the button's space, so every page lays out the same
			// way.
			mHelloTaoTieBtn.setVisibility(View.INVISIBLE);
		}
	}
}
