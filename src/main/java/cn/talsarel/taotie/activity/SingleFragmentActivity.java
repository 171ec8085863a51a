package cn.talsarel.taotie.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import cn.talsarel.taotie.R;

import com.umeng.analytics.MobclickAgent;

/**
 * Base activity that holds a single fragment. The title bar belongs to each fragment, so the layout
 * is only the container R.id.frag_container.
 */
public abstract class SingleFragmentActivity extends FragmentActivity {

	/**
	 * The fragment to show; may be null (e.g. FoodActivity without an intent), then nothing is
	 * added.
	 */
	public abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		// After a recreation the fragment manager already holds the fragment.
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.frag_container);
		if (fragment == null) {
			fragment = createFragment();
			if (fragment != null) {
				fm.beginTransaction().add(R.id.frag_container, fragment)
						.commit();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
