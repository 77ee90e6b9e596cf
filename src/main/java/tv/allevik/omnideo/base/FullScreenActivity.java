/*
 * Base activity that, on each resume, finishes itself when the shared `WorkingSession` asks the
 * app to exit and records itself as the current activity. It also reports whether the device has a
 * camera or telephony.
 */
package tv.allevik.omnideo.base;

import android.app.Activity;
import android.content.pm.PackageManager;

import logger.Log;

import tv.allevik.omnideo.WorkingSession;

public class FullScreenActivity extends Activity {
    @Override
    public void onResume() {

        super.onResume();
        resumed(this);
    }

    /** onResume of every full-screen base class (Activity, FragmentActivity, TabActivity). */
    static void resumed(Activity activity) {
        if (WorkingSession.getInstance().ExitRequesting) {
            Log.d(activity.getClass().getName(), "[onResume] ExitRequesting = true. Finishing...");
            activity.finish();
        }
        // Add current activity
        WorkingSession.getInstance().CurrentActivity = activity;
    }

    /**
     * Both checks ask the package manager for a system feature, so they report what the device
     * offers, not whether permission was granted.
     */
    public boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public boolean hasCallingSupport() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

}
