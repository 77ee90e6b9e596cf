package tv.allevik.omnideo.base;

import androidx.fragment.app.FragmentActivity;

/**
 * FullScreenActivity for screens that host fragments (Watch, HotActivity, ArchiveActivity).
 */
public class FullScreenFragmentActivity extends FragmentActivity {
    @Override
    public void onResume() {

        super.onResume();
        FullScreenActivity.resumed(this);
    }

}
