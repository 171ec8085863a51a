/*
 * Creates a FoodFragment from the Food serialized under "extra_food" and the int under
 * "extra_position".
 */
package cn.talsarel.taotie.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.talsarel.taotie.bean.Food;
import cn.talsarel.taotie.frag.FoodFragment;

public class FoodActivity extends SingleFragmentActivity {

	@Override
	public Fragment createFragment() {
		// Stays null, and null is returned, when there is no intent; otherwise the fragment gets
		// the extras, with position -1 if absent.
		Fragment fragment = null;
		Intent intent = getIntent();
		if (intent != null) {
			Food food = (Food) intent
					.getSerializableExtra("extra_food");
			int position = intent.getIntExtra("extra_position", -1);
			fragment = FoodFragment.newInstance(food, position);
		}
		return fragment;
	}

}
