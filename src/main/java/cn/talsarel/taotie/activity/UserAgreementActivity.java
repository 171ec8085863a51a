/*
 * Supplies a new UserAgreementFragment through the createFragment hook of SingleFragmentActivity.
 */
package cn.talsarel.taotie.activity;

import android.support.v4.app.Fragment;

import cn.talsarel.taotie.frag.UserAgreementFragment;

public class UserAgreementActivity extends SingleFragmentActivity {

	@Override
	public Fragment createFragment() {
		return new UserAgreementFragment();
	}

}
