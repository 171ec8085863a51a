/*
 * Introduces gateway setup. The start button opens ConfigWifiActivity only when NetworkUtils
 * reports a network; otherwise it shows a toast and stays on this screen. The title bar shows only
 * the left icon, which closes the screen. A receiver is registered in onCreate and released in
 * onDestroy, and it closes the activity whenever the shared FINISH action is broadcast.
 */
package cn.talsarel.taotie.gateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.NetworkUtils;

import org.apache.log4j.Logger;

public class IntroActivity extends BaseActivity {
	private final Logger LOGGER = Logger.getLogger(IntroActivity.class);
	private Button mStartConfigGatewayBtn;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_intro);
		
		mStartConfigGatewayBtn = (Button) findViewById(R.id.btn_start_config_gateway);
		mStartConfigGatewayBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The network is checked on every click, not once at creation, so a connection
				// lost after the screen opened still blocks the next step.
				if (!NetworkUtils.isNetworkAvailable(IntroActivity.this)) {
					AndroidUtils.showToast(IntroActivity.this, "无网络连接");
					return;
				}
				startConfigGateway();
			}
		});
		
		createTitleBar();
		initTitleBar();
		
		// The other gateway screens use the same action string, so one broadcast closes all of
		// them; the text must match exactly.
		registerReceiver(mFinishActivityReceiver, new IntentFilter(
				"cn.talsarel.com.action.FINISH"));
	}

	private void initTitleBar() {
		setTitle(R.string.gateway_title);
		showLeftIcon(true);
		showRightIcon(false);
	}

	public void onLeftImageBtnClicked(View view) {
		finish();
	}

	private void startConfigGateway() {
		Intent intent = new Intent(this,ConfigWifiActivity.class);
		startActivity(intent);
		LOGGER.info("-----------开始配置网关-----------");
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
		// This pairs with the registration in onCreate, which runs once per instance.
		unregisterReceiver(mFinishActivityReceiver);
	}
}
