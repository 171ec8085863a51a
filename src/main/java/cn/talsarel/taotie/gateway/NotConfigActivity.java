/*
 * Offers the entry points into gateway setup and a logout. The title bar shows the logo and a
 * logout label in place of a back icon. Clicks are routed by view id to ConfigWifiActivity,
 * IntroActivity or SearchActivity. The right title asks for confirmation; if the user confirms,
 * the stored user is cleared, LoginActivity opens and this screen finishes. As on the other
 * gateway screens, a receiver registered in onCreate finishes the activity on the shared FINISH
 * broadcast and is unregistered in onDestroy.
 */
package cn.talsarel.taotie.gateway;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.LoginActivity;
import cn.talsarel.taotie.utils.UserUtils;

public class NotConfigActivity extends BaseActivity implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_not_config);
		
		createTitleBar();
		initTitleBar();
		
		registerReceiver(mFinishActivityReceiver, new IntentFilter(
				"cn.talsarel.com.action.FINISH"));
	}
	
	private void initTitleBar() {
		showLogo(true);
		setLogo(R.drawable.img_logo_letter_white);
		showLeftIcon(false);
		showRightTitle(true);
		setRightTitle(R.string.logout_menu_label);
	}

	public void onClick(View v) {
		Intent intent = null;
		// Each known id picks the next screen, and the dark and blue ids share one case that opens
		// SearchActivity.
		switch (v.getId()) {
		case R.id.txt_fast_blue_light:
			intent = new Intent(this,ConfigWifiActivity.class);
			break;
		case R.id.txt_slow_red_light:
			intent = new Intent(this,IntroActivity.class);
			break;
		case R.id.txt_dark_light:
		case R.id.txt_blue_light:
			intent = new Intent(this,SearchActivity.class);
			break;
		default:
			break;
		}
		startActivity(intent);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public void onRightImageBtnClicked(View v) {
		// The base handling runs first, then a confirmation dialog is built from a custom layout
		// with its own title and text views.
		super.onRightImageBtnClicked(v);
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_with_textview, null);
		TextView titleTv = (TextView) view
				.findViewById(R.id.txt_dialog_title);
		titleTv.setText(getString(R.string.dialog_notice_title));
		TextView contentTv = (TextView) view
				.findViewById(R.id.txt_dialog_content);
		contentTv.setText(getString(R.string.logout_label));
		new AlertDialog.Builder(this)
				.setView(view)
				.setNegativeButton(R.string.cancel_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setPositiveButton(R.string.okay_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								logOut();
								// Finishing after the login screen is started means back does not
								// lead to this screen.
								finish();
							}
						}).create().show();
	}
	
	// 登出账号
	private void logOut() {
		// Sets the first-login flag and deletes the stored user through UserUtils, then opens the
		// login screen.
		UserUtils.getInstance(this).setFirstLogin(true);
		UserUtils.getInstance(this).delete();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
	
	protected BroadcastReceiver mFinishActivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (context == null || intent == null) {
				return;
			}
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("cn.talsarel.com.action.FINISH")) {
					finish();
				}
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This pairs with the registration in onCreate.
		unregisterReceiver(mFinishActivityReceiver);
	}
}
