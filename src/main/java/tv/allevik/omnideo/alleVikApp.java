/*
 * Application subclass that runs once at process start. It sets up the logger and lifts the
 * StrictMode thread checks. It then seeds the WorkingSession singleton with an empty installation
 * id, a flag for whether a software navigation bar is likely, and the apps that can receive a
 * plain-text share. Configuration changes are only logged.
 */
package tv.allevik.omnideo;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.StrictMode;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.util.ArrayList;

import logger.Log;

import tv.allevik.omnideo.DTO.AndroidInstalledAppInfo;

public class alleVikApp extends Application {

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		// initial logger
		Log.LogFolderPath = Environment.getExternalStorageDirectory().getPath() + "/alleVikLogs/";
		Log.PrefixFileName = "debug";
		Log.EnableLogFile = false;
		Log.EnableLogCat = true;
		// 5242880 bytes is 5 × 1024 × 1024, a 5 MB cap per log file; file logging is off here, so
		// output goes to logcat only.
		Log.FileSizeLimit = 5242880;

		Log.d(TAG, "[onCreate]...");

		super.onCreate();

		// allow network and disk access on any thread
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		// Replaces the session's default of null with an empty string.
		WorkingSession.getInstance().installationId = "";
		WorkingSession.getInstance().HasSoftNavigationBar = isNavigationBarAvailable();
		// the installed apps that take a text share, listed by DialogAppShare
		WorkingSession.getInstance().ListAppShare = new ArrayList<>();
		// Each matching activity becomes one entry, so a package with several matching activities
		// appears more than once.
		for (ResolveInfo app : getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("text/plain"), 0)) {
			AndroidInstalledAppInfo info = new AndroidInstalledAppInfo();
			info.AppName = app.loadLabel(getPackageManager()).toString();
			info.AppIcon = app.loadIcon(getPackageManager());
			info.PackageName = app.activityInfo.packageName;
			WorkingSession.getInstance().ListAppShare.add(info);
		}
		Log.d(TAG, "[onCreate] DONE");
	}

	/**
	 * True unless the device reports both back and home keys; a device with only a back key gives
	 * true.
	 */
	public boolean isNavigationBarAvailable() {
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

		return !(hasBackKey && hasHomeKey);
	}

	private final String TAG = "alleVikApp";

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "[onConfigurationChanged] Keyboard: " + newConfig.keyboard
				+ ", keyboard hidden: " + newConfig.keyboardHidden
				+ ", orentiation: " + newConfig.orientation
				+ ", screenWidth DP: " + newConfig.screenWidthDp
				+ ", screenHeight DP: " + newConfig.screenHeightDp);
	}
}
