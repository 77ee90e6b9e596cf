/*
 * Gives the archive pager three fixed fragments in order, favorites, watched and shared, each
 * created once when the adapter is built.
 */
package tv.allevik.omnideo;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/** Pages of ArchiveActivity: favorites (0), watched (1) and shared (2). */
public class ArchiveFragmentAdapter extends FixedPagesAdapter {

    public ArchiveFragmentAdapter(FragmentManager fm, FragmentActivity activity) {
        super(fm, new ArchiveFavoriteFragment(), new ArchiveWatchedFragment(), new ArchiveSharedFragment());
    }
}
