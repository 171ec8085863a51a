/*
 * Base activity that reports resume and pause to MobclickAgent and manages a shared title bar.
 * createTitleBar must run after setContentView and before any title bar setter or show method,
 * since those use the view fields it fills and would throw on null otherwise. Elements come in
 * exclusive pairs (title or logo, left icon or left title, right icon or right title), so showing
 * one hides its partner. Taps on the left and right areas go to onLeftImageBtnClicked and
 * onRightImageBtnClicked, which subclasses override.
 */
package cn.talsarel.taotie.gateway;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talsarel.taotie.R;

import com.umeng.analytics.MobclickAgent;

/**
 * Activity基类，定义了统一的标题栏处理逻辑
 */
public class BaseActivity extends Activity {

	private RelativeLayout mLeftView;
	private RelativeLayout mRightView;
	private ImageButton mLeftImageBtn;
	private ImageButton mRightImageBtn;
	private ImageView mLogoIv;
	private TextView mTitleTv;
	private TextView mLeftTitleTv;
	private TextView mRightTitleTv;
	private ProgressBar mProgress;

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call below for session tracking.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Looks views up in the current content view; if the layout lacks the left or right area, the
	 * setOnClickListener calls below throw.
	 */
	public void createTitleBar() {
		mTitleTv = (TextView) findViewById(R.id.txt_titlebar_title);
		mLogoIv = (ImageView) findViewById(R.id.img_titlebar_logo);
		
		mLeftView = (RelativeLayout) findViewById(R.id.view_titlebar_left);
		mLeftTitleTv = (TextView) findViewById(R.id.txt_titlebar_title_left);
		mLeftImageBtn = (ImageButton) findViewById(R.id.btn_titlebar_left);
		
		mRightView = (RelativeLayout) findViewById(R.id.view_titlebar_right);
		mRightTitleTv = (TextView) findViewById(R.id.txt_titlebar_title_right);
		mRightImageBtn = (ImageButton) findViewById(R.id.btn_titlebar_right);
		
		mProgress = (ProgressBar) findViewById(R.id.titlebar_progress);
		// The listener sits on the whole left container, so tapping its text title fires the same
		// callback as the icon.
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
	
	@Override
	public void setTitle(int titleResId) {
		// Overrides Activity.setTitle(int) without calling super, so the text goes to the title
		// bar view.
		setTitle(getResources().getString(titleResId));
	}
	
	public void setLogo(int logoResId) {
		mLogoIv.setImageResource(logoResId);
	}
	
	public void setLeftTitle(int titleResId) {
		mLeftTitleTv.setText(getResources().getString(titleResId));
	}
	
	public void setLeftIcon(int iconResId) {
		mLeftImageBtn.setImageResource(iconResId);
	}
	
	/**
	 * 设置标题栏标题显示
	 * 
	 * @param visible {@code true}显示标题
	 * <p>
	 * {@code false}隐藏标题
	 */
	public void showTitle(boolean visible) {
		// Only the true branch calls the partner, and with false, so the mutual calls stop after
		// one step.
		if (visible) {
			showLogo(false);
			mTitleTv.setVisibility(View.VISIBLE);
		} else {
			mTitleTv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置标题栏Logo显示
	 * 
	 * @param visible {@code true}显示Logo
	 * <p>
	 * {@code false}隐藏Logo
	 */
	public void showLogo(boolean visible) {
		// Like showTitle, only a true value touches the partner.
		if (visible) {
			showTitle(false);
			mLogoIv.setVisibility(View.VISIBLE);
		} else {
			mLogoIv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置标题栏返回按钮显示
	 * 
	 * @param visible {@code true}显示返回按钮
	 * <p>
	 * {@code false}隐藏返回按钮
	 */
	public void showLeftIcon(boolean visible) {
		// Showing the icon hides the left title; hiding it leaves the left title as it was.
		if (visible) {
			showLeftTitle(false);
			mLeftImageBtn.setVisibility(View.VISIBLE);
		} else {
			mLeftImageBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置标题栏返回标题显示
	 * 
	 * @param visible {@code true}显示返回标题
	 * <p>
	 * {@code false}隐藏返回标题
	 */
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
	
	/**
	 * 设置标题栏功能按钮显示
	 * 
	 * @param visible {@code true}显示功能按钮
	 * <p>
	 * {@code false}隐藏功能按钮
	 */
	public void showRightIcon(boolean visible) {
		if (visible) {
			showRightTitle(false);
			mRightImageBtn.setVisibility(View.VISIBLE);
		} else {
			mRightImageBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置标题栏功能标题显示
	 * 
	 * @param visible {@code true}显示功能标题
	 * <p>
	 * {@code false}隐藏功能标题
	 */
	public void showRightTitle(boolean visible) {
		if (visible) {
			showRightIcon(false);
			mRightTitleTv.setVisibility(View.VISIBLE);
		} else {
			mRightTitleTv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置标题栏进度显示
	 * 
	 * @param visible {@code true}显示进度条
	 * <p>
	 * {@code false}隐藏进度条
	 */
	public void showProgress(boolean visible) {
		// Independent of the paired elements; nothing else hides it.
		mProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * 左侧按钮的事件监听
	 * 
	 * @param v {@link View} 响应点击事件（默认为无）
	 */
	public void onLeftImageBtnClicked(View v) {
		// 无默认响应
	}
	
	/**
	 * 右侧按钮的事件监听
	 * 
	 * @param v {@link View} 响应点击事件（默认为无）
	 */
	public void onRightImageBtnClicked(View v) {
		// 无默认响应
	}
	
}
