/*
 * Reads the User under the "user" extra and hands it to FamilyMemberFragment.newInstance; a
 * missing extra passes null.
 */
package cn.talsarel.taotie.activity;

import android.support.v4.app.Fragment;

import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.frag.FamilyMemberFragment;

public class FamilyMemberActivity extends SingleFragmentActivity {

	@Override
	public Fragment createFragment() {
		User user = (User) getIntent().getSerializableExtra(
				"user");
		return FamilyMemberFragment.newInstance(user);
	}

}
