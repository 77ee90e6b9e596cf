/*
 * Builds Watch's two pages in order. Only the replay page gets the activity, through its
 * constructor.
 */
package tv.allevik.omnideo;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/** Pages of Watch: live (0) and replay (1). */
public class WatchFragmentAdapter extends FixedPagesAdapter {

	public WatchFragmentAdapter(FragmentManager fm, FragmentActivity activity) {
		super(fm, new WatchLiveFragment(), new WatchReplayFragment(activity));
	}
}
