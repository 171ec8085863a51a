/*
 * Builds an AccountFragment from two intent extras: the User under "extra_user" and the name of
 * the calling screen under "extra_parent_activity".
 */
package cn.talsarel.taotie.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.frag.AccountFragment;

public class AccountActivity extends SingleFragmentActivity {

	@Override
	public Fragment createFragment() {

		Intent intent = getIntent();
		String parentActivity = intent
				.getStringExtra("extra_parent_activity");
		// The cast yields null when the extra is absent, and that null is passed on to the
		// fragment.
		User user = (User) intent.getSerializableExtra("extra_user");
		return AccountFragment.newInstance(user, parentActivity);
	}

}
