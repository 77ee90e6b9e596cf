package tv.allevik.omnideo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of ArchiveActivity: favorites (0), watched (1) and shared (2). All three fragments are
 * built here, in page order, so their getInstance() is set as soon as the pager has its adapter.
 */
public class ArchiveFragmentAdapter extends FragmentPagerAdapter {

    private final Fragment[] fragments;

    public ArchiveFragmentAdapter(FragmentManager fm, FragmentActivity activity) {
        super(fm);
        fragments = new Fragment[] {
                new ArchiveFavoriteFragment(),
                new ArchiveWatchedFragment(),
                new ArchiveSharedFragment()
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
