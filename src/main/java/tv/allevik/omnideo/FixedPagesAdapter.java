package tv.allevik.omnideo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager adapter over fragments built once, in page order, so each fragment's getInstance() is set
 * as soon as the pager has its adapter.
 */
public class FixedPagesAdapter extends FragmentPagerAdapter {

	private final Fragment[] fragments;

	public FixedPagesAdapter(FragmentManager fm, Fragment... fragments) {
		super(fm);
		this.fragments = fragments;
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
