/*
 * Supplies a new OrdersFragment through the createFragment hook of SingleFragmentActivity.
 */
package cn.talsarel.taotie.activity;

import android.support.v4.app.Fragment;

import cn.talsarel.taotie.frag.OrdersFragment;

public class OrdersActivity extends SingleFragmentActivity {

	@Override
	public Fragment createFragment() {
		return new OrdersFragment();
	}
	
}
