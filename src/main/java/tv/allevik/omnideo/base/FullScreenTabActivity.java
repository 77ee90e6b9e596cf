package tv.allevik.omnideo.base;

import android.app.TabActivity;

import logger.Log;

import tv.allevik.omnideo.WorkingSession;

/**
 * FullScreenActivity for the tab host screen (Home).
 */
public class FullScreenTabActivity extends TabActivity {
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
