/*
 * Starts password reset with a VerifyPhoneFragment, so the phone number is checked first.
 */
package cn.talsarel.taotie.activity;

import android.support.v4.app.Fragment;

import cn.talsarel.taotie.frag.VerifyPhoneFragment;

public class ResetPasswordActivity extends SingleFragmentActivity {

	@Override
	public Fragment createFragment() {
		return new VerifyPhoneFragment();
	}

}
