/*
 * Supplies a new SettingFragment through the createFragment hook of SingleFragmentActivity.
 */
package cn.talsarel.taotie.activity;

import android.support.v4.app.Fragment;

import cn.talsarel.taotie.frag.SettingFragment;

public class SettingActivity extends SingleFragmentActivity {

	@Override
	public Fragment createFragment() {
		return new SettingFragment();
	}

}
