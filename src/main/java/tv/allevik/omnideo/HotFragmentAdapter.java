package tv.allevik.omnideo;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Pages of HotActivity: streams (0) and people (1). The stream fragment gets its owner here,
 * because its list adapter and first download read it before onResume sets it.
 */
public class HotFragmentAdapter extends FixedPagesAdapter {

	public HotFragmentAdapter(FragmentManager fm, FragmentActivity activity) {
		super(fm, new HotStreamFragment(), new HotPeopleFragment());
		((HotStreamFragment) getItem(0)).owner = activity;
	}
}
