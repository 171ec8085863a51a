/*
 * Reads the User serialized under the "user" extra and passes it to
 * CollectionsFragment.newInstance; a missing extra passes null.
 */
package cn.talsarel.taotie.activity;

import android.support.v4.app.Fragment;

import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.frag.CollectionsFragment;

public class CollectionsActivity extends SingleFragmentActivity {

	@Override
	public Fragment createFragment() {
		User user = (User) getIntent().getSerializableExtra("user");
		return CollectionsFragment.newInstance(user);
	}

}
