/*
 * Shared title bar support for fragments whose layouts contain the title bar views. createTitleBar
 * looks them up from the root view and must run before any setter or show method, which would
 * otherwise act on null fields. The centre and each side hold a pair of views: showing one of a
 * pair hides its partner, while hiding one touches only itself. Clicks on the left and right
 * containers are forwarded to two protected hooks that do nothing here; subclasses override them
 * to react.
 */
package cn.talsarel.taotie.frag;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talsarel.taotie.R;

public class BaseFragment extends Fragment {

    private ProgressBar mProgress;
    /**
     * Public so a subclass can replace the click listener that createTitleBar installs, as
     * AccountFragment does for its back button.
     */
    public RelativeLayout mLeftView;
    private TextView mLeftTitleTv;
    private ImageButton mLeftImageBtn;
    public RelativeLayout mRightView;
    private TextView mRightTitleTv;
    private ImageButton mRightImageBtn;
    private TextView mTitleTv;
    private ImageView mLogoIv;

    protected void createTitleBar(View rootView) {
	mTitleTv = (TextView) rootView.findViewById(R.id.txt_titlebar_title);
	mLogoIv = (ImageView) rootView.findViewById(R.id.img_titlebar_logo);
	mLeftView = (RelativeLayout) rootView.findViewById(R.id.view_titlebar_left);
	mLeftTitleTv = (TextView) rootView.findViewById(R.id.txt_titlebar_title_left);
	mLeftImageBtn = (ImageButton) rootView.findViewById(R.id.btn_titlebar_left);
	mRightView = (RelativeLayout) rootView.findViewById(R.id.view_titlebar_right);
	mRightTitleTv = (TextView) rootView.findViewById(R.id.txt_titlebar_title_right);
	mRightImageBtn = (ImageButton) rootView.findViewById(R.id.btn_titlebar_right);
	mProgress = (ProgressBar) rootView.findViewById(R.id.titlebar_progress);
	
	// The containers, not the inner buttons, get the listeners, so a tap anywhere in a side area
	// triggers the hook.
	mLeftView.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    onLeftImageBtnClicked(v);
		}
	});
	
	mRightView.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    onRightImageBtnClicked(v);
		}
	});
    }

    public void setTitle(String title) {
	mTitleTv.setText(title);
    }

    public void setTitle(int titleResId) {
	setTitle(getResources().getString(titleResId));
    }

    public void setLogo(int logoResId) {
	mLogoIv.setImageResource(logoResId);
    }

    /**
     * showTitle(true) calls showLogo(false), which takes only its else branch, so the paired calls
     * never recurse further; for example, showLogo(true) hides the title and then shows the logo.
     */
    public void showTitle(boolean visible) {
	if (visible) {
	    showLogo(false);
	    mTitleTv.setVisibility(View.VISIBLE);
	} else {
	    mTitleTv.setVisibility(View.GONE);
	}
    }

    public void showLogo(boolean visible) {
	if (visible) {
	    showTitle(false);
	    mLogoIv.setVisibility(View.VISIBLE);
	} else {
	    mLogoIv.setVisibility(View.GONE);
	}
    }

    public void setLeftTitle(int titleResId) {
	mLeftTitleTv.setText(getResources().getString(titleResId));
    }

    public void setLeftIcon(int iconResId) {
	mLeftImageBtn.setImageResource(iconResId);
    }

    /**
     * Same pairing as showTitle and showLogo, applied to the left icon and left text; the right
     * side below works the same way.
     */
    public void showLeftIcon(boolean visible) {
	if (visible) {
	    showLeftTitle(false);
	    mLeftImageBtn.setVisibility(View.VISIBLE);
	} else {
	    mLeftImageBtn.setVisibility(View.GONE);
	}
    }

    public void showLeftTitle(boolean visible) {
	if (visible) {
	    showLeftIcon(false);
	    mLeftTitleTv.setVisibility(View.VISIBLE);
	} else {
	    mLeftTitleTv.setVisibility(View.GONE);
	}
    }

    public void setRightIcon(int iconResId) {
	mRightImageBtn.setImageResource(iconResId);
    }

    public void setRightTitle(int titleResId) {
	mRightTitleTv.setText(getResources().getString(titleResId));
    }

    public void showRightIcon(boolean visible) {
	if (visible) {
	    showRightTitle(false);
	    mRightImageBtn.setVisibility(View.VISIBLE);
	} else {
	    mRightImageBtn.setVisibility(View.GONE);
	}
    }

    public void showRightTitle(boolean visible) {
	if (visible) {
	    showRightIcon(false);
	    mRightTitleTv.setVisibility(View.VISIBLE);
	} else {
	    mRightTitleTv.setVisibility(View.GONE);
	}
    }

    public void showProgress(boolean visible) {
	mProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Default no-op hooks called by the container listeners; override them to react to title bar
     * taps.
     */
    protected void onLeftImageBtnClicked(View v) {

    }

    protected void onRightImageBtnClicked(View v) {

    }
}
