/*
 * Supplies a new RegisterFragment through the createFragment hook of SingleFragmentActivity.
 */
package cn.talsarel.taotie.activity;

import android.support.v4.app.Fragment;

import cn.talsarel.taotie.frag.RegisterFragment;

public class RegisterActivity extends SingleFragmentActivity {

	@Override
	public Fragment createFragment() {
		return new RegisterFragment();
	}
	

}
