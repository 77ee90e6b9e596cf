package tv.allevik.omnideo.base;

import android.app.Activity;
import android.content.pm.PackageManager;

import logger.Log;

import tv.allevik.omnideo.WorkingSession;

public class FullScreenActivity extends Activity {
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

    public boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public boolean hasCallingSupport() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

}
