package tv.allevik.omnideo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of HotActivity: streams (0) and people (1). Both fragments are built here, in page order,
 * so their getInstance() is set as soon as the pager has its adapter. The stream fragment gets its
 * owner here, because its list adapter and first download read it before onResume sets it.
 */
public class HotFragmentAdapter extends FragmentPagerAdapter {

	private final Fragment[] fragments;

	public HotFragmentAdapter(FragmentManager fm, FragmentActivity activity) {
		super(fm);
		HotStreamFragment streamFragment = new HotStreamFragment();
		streamFragment.owner = activity;
		fragments = new Fragment[] {
				streamFragment,
				new HotPeopleFragment()
		};
	}

	@Override
	public Fragment getItem(int position) {
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}
}
