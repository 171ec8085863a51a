/*
 * Supplies a new AboutTaoTieFragment through the createFragment hook of SingleFragmentActivity.
 */
package cn.talsarel.taotie.activity;

import android.support.v4.app.Fragment;

import cn.talsarel.taotie.frag.AboutTaoTieFragment;

public class AboutTaoTieActivity extends SingleFragmentActivity {

	@Override
	public Fragment createFragment() {
		return new AboutTaoTieFragment();
	}

}
