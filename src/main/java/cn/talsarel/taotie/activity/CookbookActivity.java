/*
 * Builds a CookbookFragment from the Cookbook serialized under "extra_cookbook" and the int under
 * "extra_position".
 */
package cn.talsarel.taotie.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.talsarel.taotie.bean.Cookbook;
import cn.talsarel.taotie.frag.CookbookFragment;

public class CookbookActivity extends SingleFragmentActivity {

	@Override
	public Fragment createFragment() {
		Intent intent = getIntent();
		Cookbook cookbook = (Cookbook) intent
				.getSerializableExtra("extra_cookbook");
		// getIntExtra returns -1 when the intent carries no position, so the fragment receives -1
		// in that case.
		int position = intent.getIntExtra("extra_position", -1);
		return CookbookFragment.newInstance(cookbook, position);
	}

}
