package tv.allevik.omnideo.base;

import androidx.fragment.app.FragmentActivity;

import logger.Log;

import tv.allevik.omnideo.WorkingSession;

/**
 * FullScreenActivity for screens that host fragments (Watch, HotActivity, ArchiveActivity).
 */
public class FullScreenFragmentActivity extends FragmentActivity {
    @Override
    public void onResume() {

        super.onResume();
        // An exit request finishes each activity as it comes back to the front.
        if (WorkingSession.getInstance().ExitRequesting) {
            Log.d(this.getClass().getName(), "[onResume] ExitRequesting = true. Finishing...");
            finish();
        }
        // Add current activity
        WorkingSession.getInstance().CurrentActivity = this;
    }

}
