/*
 * Supplies a new FoodHistoryFragment through the createFragment hook of SingleFragmentActivity.
 */
package cn.talsarel.taotie.activity;

import android.support.v4.app.Fragment;

import cn.talsarel.taotie.frag.FoodHistoryFragment;

public class FoodHistoryActivity extends SingleFragmentActivity {

	@Override
	public Fragment createFragment() {
		return new FoodHistoryFragment();
	}

}
