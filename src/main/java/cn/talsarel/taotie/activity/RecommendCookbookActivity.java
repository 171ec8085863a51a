/*
 * Supplies a new RecommendCookbookFragment through the createFragment hook of
 * SingleFragmentActivity, taking nothing from the intent.
 */
package cn.talsarel.taotie.activity;

import android.support.v4.app.Fragment;

import cn.talsarel.taotie.frag.RecommendCookbookFragment;

public class RecommendCookbookActivity extends SingleFragmentActivity {

	@Override
	public Fragment createFragment() {
		return new RecommendCookbookFragment();
	}
}
