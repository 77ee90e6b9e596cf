/*
 * Process-wide holder, reached through getInstance, for the profile, service config, current
 * streams, search filters and other session state. It also has helpers that show error, confirm,
 * toast and progress dialogs for an activity. Every helper does its UI work through runOnUiThread
 * or a main-looper Handler, so it can be called from a worker thread. The progress box appears
 * after a 100 ms delayed post, and DismissProgressBox cancels any pending post before it
 * dismisses, so showing and hiding should both go through these two methods.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import com.fedorvlasov.lazylist.ImageLoader;

import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.AndroidInstalledAppInfo;
import tv.allevik.omnideo.DTO.ConfigInfo;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.ProfileInfo;
import tv.allevik.omnideo.DTO.ResolutionItem;
import tv.allevik.omnideo.DTO.Setting;
import tv.allevik.omnideo.DTO.SocialNick;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.DTO.TutorialSession;

public class WorkingSession {

	/**
	 * Created on the first getInstance call; alleVikApp.onCreate makes that call at process start.
	 */
	private static WorkingSession theInstance;

	public ImageLoader LazyImageLoader;

	/**
	 * Set at startup by alleVikApp: true unless the device has both hardware back and home keys.
	 */
	public boolean HasSoftNavigationBar;

	public ConfigInfo ServiceInfo;

	public ProfileInfo LoggedMember;

	public StreamPublish MyLiveStream;

	public List<SocialNick> ListSocial;

	public Activity CurrentActivity;

	public Setting UserSetting;

	public String NameLastLogin;

	public Member MemberTemp;

	/**
	 * installationId has no initializer and starts null until alleVikApp sets it; only ScreenSize
	 * starts as an empty string.
	 */
	public String installationId, ScreenSize = "";

	/**
	 * Filled once in alleVikApp.onCreate with each activity that handles a plain-text ACTION_SEND.
	 */
	public List<AndroidInstalledAppInfo> ListAppShare;

	public static boolean isKillApp;

	public double LastDetectedBandwidth;

	/**
	 * Starts true, so a publish sends the follower notify unless something turns it off.
	 */
	public boolean IsPublishSendFollowerNotify = true;

	public TutorialSession tutorialSession;

	public StreamPublish MyPlayingStream;

	public int StreamIdFromStreamOver = 0, StreamIdError = 0;

	public static List<ResolutionItem> Resolution_16_9, Resolution_4_3;

	public boolean IsIntelArch = false;
	/**
	 * Static, and reset to false each time a WorkingSession is constructed.
	 */
	public static boolean ExitRequesting = false;

	/**
	 * Creates the shared instance on the first call and returns that same object after.
	 */
	public static WorkingSession getInstance() {
		if (theInstance == null)
			theInstance = new WorkingSession();
		return theInstance;
	}

	/**
	 * The constructor is public, so separate instances are possible; each one resets the static
	 * ExitRequesting.
	 */
	public WorkingSession() {
		ExitRequesting = false;
	}

	/**
	 * Passes a null listener, so pressing OK just closes the dialog.
	 */
	public void ShowErrorDialog(final Activity activity, final String dialogTitle, final String content) {
		ShowErrorDialog(activity, dialogTitle, content, null);
	}

	public void ShowErrorDialog(final Activity activity, final String dialogTitle, final String content,
			final DialogInterface.OnClickListener negativeButtonClick) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);

					// The only button is a negative one labelled OK; with setCancelable(false) the
					// back key can't close the dialog, so OK is the only way out.
					alertBuilder.setNegativeButton("OK", negativeButtonClick);
					AlertDialog dialog = alertBuilder.create();
					dialog.setTitle(dialogTitle);
					dialog.setMessage(content);
					dialog.setCancelable(false);

					dialog.show();
				} catch (WindowManager.BadTokenException ex) {
					Log.e(TAG, "[ShowErrorDialog] BadTokenException: " + ex.getMessage());
					ex.printStackTrace();
				} catch (Exception ex) {
					Log.e(TAG, "[ShowErrorDialog] " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Dismisses any box that is showing or waiting first, so a new call replaces the previous box
	 * instead of stacking a second one.
	 */
	public void ShowProgressBox(final Activity activity, final String content) {
		DismissProgressBox(activity);
		// Runs on the main looper after 100 ms; a DismissProgressBox call within that window
		// removes this runnable, so the box never appears.
		progressHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG,
							"[ShowProgressBox] create ProgressDialog instance");
					showingProgress = new ProgressDialog(activity);
					showingProgress.setMessage(content);
					showingProgress.setCancelable(false);

					Log.d(TAG,
							"[ShowProgressBox] set flag WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE");
					// The window is shown non-focusable, then given the activity's system UI
					// visibility, then made focusable again; this order copies the activity's
					// visibility flags before the dialog takes focus.
					showingProgress
					.getWindow()
					.setFlags(
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

					Log.d(TAG, "[ShowProgressBox] showingProgress.show();");
					showingProgress.show();

					Log.d(TAG,
							"[ShowProgressBox] setSystemUiVisibility from activity");
					showingProgress
					.getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							activity.getWindow().getDecorView()
							.getSystemUiVisibility());
					Log.d(TAG,
							"[ShowProgressBox] clear WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE");
					showingProgress.getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				} catch (Exception ex) {
					Log.e(TAG, "[ShowProgressBox] " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		}, 100);
	}

	/**
	 * Read and written only inside runnables on the main thread, from ShowProgressBox and
	 * DismissProgressBox.
	 */
	private ProgressDialog showingProgress;
	/**
	 * Tied to the main looper, so the delayed show runs on the UI thread whichever thread calls
	 * ShowProgressBox.
	 */
	private final Handler progressHandler = new Handler(Looper.getMainLooper());

	/**
	 * Drops a box still waiting to be shown, then, on the main thread after any show already
	 * running, does nothing when no box is showing. showingProgress is nulled even if dismiss throws.
	 */
	public void DismissProgressBox(final Activity activity) {
		try {
			progressHandler.removeCallbacksAndMessages(null);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (showingProgress == null)
						return;
					try {
						showingProgress.dismiss();
						Log.d(TAG, "dismiss dialog");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					showingProgress = null;
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "[DismissProgressBox] " + ex.getMessage());
		}
	}

	/**
	 * duration goes straight to Toast.makeText, e.g. Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
	 */
	public void ShowToast(final Activity activity, final String text, final int duration) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(activity, text, duration);
				toast.show();
			}
		});
	}

	/**
	 * Works like ShowErrorDialog but with two labelled buttons; neither the back key nor a touch
	 * outside closes it, so one of the two buttons must be pressed.
	 */
	public void ShowConfirmDialog(
			final Activity activity,
			final String dialogTitle,
			final String content,
			final String positiveButtonText,
			final DialogInterface.OnClickListener positiveButtonClick,
			final String negativeButtonText,
			final DialogInterface.OnClickListener negativeButtonClick) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
					alertBuilder.setPositiveButton(positiveButtonText, positiveButtonClick);
					alertBuilder.setNegativeButton(negativeButtonText, negativeButtonClick);

					AlertDialog dialog = alertBuilder.create();
					dialog.setTitle(dialogTitle);
					dialog.setMessage(content);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				} catch (Exception ex) {
					Log.e(TAG, "[ShowConfirmDialog] " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		});
	}

	public boolean isReturnFromPlayStream_Replay = false;
	public boolean isReturnFromPlayStream_Live = false;

	public boolean isReturnFromSearchReplay = false;
	public boolean isReturnFromSearchLive = false;

	public boolean IsSearched = false;
	public boolean Search_category_selectedNone = false;
	public String Search_replay_category = "";
	public String Search_replay_content = "";
	public String Search_live_category = "";
	public String Search_live_content = "";

	/**
	 * Clears the text only when IsSearched is true; IsSearched and Search_category_selectedNone
	 * stay unchanged.
	 */
	public void ClearSearchCondition() {
		if (IsSearched) {
			Search_replay_category = "";
			Search_replay_content = "";
			Search_live_content = "";
			Search_live_category = "";
		}
	}

	private final String TAG = "WorkingSession";
	public boolean IsForceLoginTwitter = false;
}
