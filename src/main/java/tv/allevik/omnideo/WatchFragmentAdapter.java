package tv.allevik.omnideo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of Watch: live (0) and replay (1). Both fragments are built here, in page order, so their
 * getInstance() is set as soon as the pager has its adapter.
 */
public class WatchFragmentAdapter extends FragmentPagerAdapter {

	private final Fragment[] fragments;

	public WatchFragmentAdapter(FragmentManager fm, FragmentActivity activity) {
		super(fm);
		fragments = new Fragment[] {
				new WatchLiveFragment(),
				new WatchReplayFragment(activity)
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
