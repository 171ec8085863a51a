/*
 * Base for dialogs pinned to the bottom of the screen. Subclasses supply a layout id and wire up
 * its views, and create inflates that layout, shows an AlertDialog, then puts the view in the
 * dialog's window at full screen width with a window animation style.
 */
package cn.talsarel.taotie.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.talsarel.taotie.R;

public abstract class BaseDialog {

	protected Context mCtx;
	protected Dialog mDialog;

	public BaseDialog(Context context) {
		mCtx = context;
	}

	protected abstract void initContentView(View rootView);
	protected abstract int getContentViewLayoutResId();
	
	public void create() {
		int layoutResId = getContentViewLayoutResId();
		// A layout id of 0 makes create do nothing and leaves mDialog null.
		if (layoutResId != 0) {
			View rootView = LayoutInflater.from(mCtx).inflate(layoutResId,
					null);
			initContentView(rootView);
			mDialog = new AlertDialog.Builder(mCtx).create();
			mDialog.show();
			// 设置Dialog在窗口中显示位置及大小
			Window win = mDialog.getWindow();
			win.setContentView(rootView);
			// The context must be an Activity here; any other Context type fails this cast.
			WindowManager wm = ((Activity) mCtx).getWindowManager();
			int screenWidth = wm.getDefaultDisplay().getWidth();
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.gravity = Gravity.BOTTOM;
			lp.width = screenWidth;
			win.setAttributes(lp);
			// 设置动画
			win.setWindowAnimations(R.style.BIBOAnimation);
		}
	}
	
	protected void dismiss(){
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			// Clearing the field makes a second dismiss a no-op, and create must run again to show
			// the dialog anew.
			mDialog = null;
		}
	}
}
