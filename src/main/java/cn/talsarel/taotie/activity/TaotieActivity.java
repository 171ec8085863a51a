/*
 * Home screen hosting a TaoTieFragment; when it receives a new intent, it adopts that intent only
 * for the dinner action.
 */
package cn.talsarel.taotie.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.talsarel.taotie.frag.TaoTieFragment;

public class TaotieActivity extends SingleFragmentActivity {

	@Override
	public Fragment createFragment() {
		return new TaoTieFragment();
	}

	/**
	 * Keeps the old intent unless the "extra_action" of the new one equals the DINNER action
	 * string, so later getIntent calls see only such intents.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null
				&& intent.hasExtra("extra_action")) {
			String action = intent
					.getStringExtra("extra_action");
			if (action.equals("cn.talsarel.taotie.action.DINNER")) {
				setIntent(intent);
			}
		}
	}

}
