package tv.allevik.omnideo.base;

import android.app.TabActivity;

/**
 * FullScreenActivity for the tab host screen (Home).
 */
public class FullScreenTabActivity extends TabActivity {
    @Override
    public void onResume() {

        super.onResume();
        FullScreenActivity.resumed(this);
    }

}
