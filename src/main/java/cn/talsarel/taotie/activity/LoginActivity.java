/*
 * Supplies a new LoginFragment through the createFragment hook of SingleFragmentActivity.
 */
package cn.talsarel.taotie.activity;

import android.support.v4.app.Fragment;

import cn.talsarel.taotie.frag.LoginFragment;

public class LoginActivity extends SingleFragmentActivity {

	@Override
	public Fragment createFragment() {
		return new LoginFragment();
	}

}
