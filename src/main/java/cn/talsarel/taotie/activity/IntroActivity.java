package cn.talsarel.taotie.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import cn.talsarel.taotie.R;
import cn.talsarel.taotie.adapter.DietPagerAdapter;
import cn.talsarel.taotie.frag.IntroFragment;

/**
 * The intro pages. One IntroFragment per intro picture; the last page carries the button that ends
 * the intro (IntroFragment decides between going on to login and closing).
 */
public class IntroActivity extends FragmentActivity {

	private static final int[] INTRO_RES_IDS = { R.drawable.img_intro_1,
			R.drawable.img_intro_2, R.drawable.img_intro_3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		DietPagerAdapter pagerAdapter = new DietPagerAdapter(
				getSupportFragmentManager());
		for (int i = 0; i < INTRO_RES_IDS.length; i++) {
			pagerAdapter.addFragment(IntroFragment.newInstance(
					INTRO_RES_IDS[i], i == INTRO_RES_IDS.length - 1));
		}

		ViewPager viewPager = (ViewPager) findViewById(R.id.pager_intro);
		viewPager.setAdapter(pagerAdapter);
	}
}
