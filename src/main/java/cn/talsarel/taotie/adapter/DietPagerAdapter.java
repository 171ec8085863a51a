package cn.talsarel.taotie.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of fragments added in order with addFragment (the diet pages, the intro pages).
 */
public class DietPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments = new ArrayList<Fragment>();

	public DietPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addFragment(Fragment fragment) {
		mFragments.add(fragment);
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	/**
	 * Every page counts as changed, so notifyDataSetChanged rebuilds the page views and each
	 * fragment loads its data again in onViewCreated.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
