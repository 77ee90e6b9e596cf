/*
 * Runs the startup sign-in screen. It asks for runtime permissions, then on a worker thread
 * downloads a resource zip sized to the screen width whenever its saved name, size or checksum no
 * longer match. Each resume starts a schedule thread that loads the app pre-config, checks the
 * camera preview sizes to pick a recording size, and then either shows the Facebook and Twitter
 * buttons or signs in automatically with saved tokens. Auto sign-in races the social logins under
 * a watchdog with retries, registers the member with the web service, fills the WorkingSession
 * singleton and opens the next screen. Threads coordinate only through plain instance flags polled
 * in sleep loops, and the progress bar (max 210) tracks the stages.
 */
package tv.allevik.omnideo;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.fedorvlasov.lazylist.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logger.Log;

import tv.allevik.omnideo.DTO.ConfigInfo;
import tv.allevik.omnideo.DTO.FileDownloadInfo;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.ProfileInfo;
import tv.allevik.omnideo.DTO.ResolutionItem;
import tv.allevik.omnideo.DTO.TutorialSession;
import tv.allevik.omnideo.HelperUtility.Size;
import tv.allevik.omnideo.HelperUtility.ZipFile;
import tv.allevik.omnideo.Social.Facebook.FacebookUtility;
import tv.allevik.omnideo.Social.Twitter.TwitterUtility;
import tv.allevik.omnideo.base.FullScreenActivity;

/**
 * Most fields here are written by one background thread and polled by another in sleep loops; the
 * flag meanings are given at each declaration.
 */
public class FirstRun extends FullScreenActivity {

	private final String TAG = "FirstRun";
	/**
	 * Set by doSchedule once it has either shown the login buttons or finished AutoLogin; it ends
	 * the schedule loop.
	 */
	private boolean scheduleCompleted = false;
	/**
	 * RETURN_FROM_TAB comes from the launching intent (default 1), is forced to 2 by
	 * doCheckCameraResolution when no usable camera size exists, and is passed on to Home;
	 * STREAM_ID above 0 sends the user to PlayStreamVP instead.
	 */
	private int RETURN_FROM_TAB = 1, STREAM_ID = 0;
	private LinearLayout btnFacebook, btnTwitter, btnGoolePlus;
	/**
	 * Static, so both helpers are shared across instances of this activity; onActivityResult
	 * forwards login results to whichever instance was created last.
	 */
	private static FacebookUtility m_facebookUtility;
	private static TwitterUtility twitterUtility;
	/**
	 * Mark a login started by a button press; only then do the save methods show an error dialog
	 * when the service returns no member, so auto sign-in fails silently.
	 */
	private boolean fbclick = false, twclick = false;
	private String screensize = "";
	/**
	 * hasPermissionGranted gates onResume: the schedule thread starts only after all six
	 * permissions are held.
	 */
	private boolean fromNotification = false, hasPermissionGranted = false;
	private Thread scheduleInitAndAutoLogin;

	/**
	 * Request code for the permission dialog, matched again in onRequestPermissionsResult.
	 */
	private final int MY_PERMISSIONS_REQUEST_ALLEVIK = 123123;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "[onCreate]...");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		// permitAll lifts the StrictMode checks for this thread, so network or disk work started
		// on the UI thread, such as saveTwitterInfoAndGoNext reached from onActivityResult, does
		// not raise a policy violation.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

		StrictMode.setThreadPolicy(policy);

		WorkingSession.getInstance().ExitRequesting = false;
		// The ExitRequesting flag is reset and a lazy image loader bound to this activity is
		// installed in the shared session before any later screen uses it.
		WorkingSession.getInstance().LazyImageLoader = new ImageLoader(this);

		Intent intent = getIntent();
		// Defaults apply when the activity is launched without extras: tab 1, no stream, not from
		// a notification.
		RETURN_FROM_TAB = intent.getIntExtra("RETURN-FROM-TAB", 1);
		STREAM_ID = intent.getIntExtra("STREAM-ID", 0);
		fromNotification = intent.getBooleanExtra("FROM-NOTIFICATION", false);

		Log.i(TAG, String.format(
				"\nModel: %s\nProduct: %s\nBrand: %s\nDevice: %s\n",
				Build.MODEL, Build.PRODUCT, Build.BRAND, Build.DEVICE));

		// The image loader singleton must be initialised once before any screen loads images
		// through it; here it gets a 1 MB memory cache and a limit of 200 cached files on disk.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).memoryCacheSize(1024 * 1024).diskCacheFileCount(200)
				.build();
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);

		theHandler = new Handler();

		screensize = CheckScreensize();
		// InitUI hides the login buttons, so the screen shows only the progress bar until
		// doSchedule decides on the next step.
		InitUI();

		// The TutorialSession must exist before GetInfoTutorial writes its flags into it.
		WorkingSession.getInstance().tutorialSession = new TutorialSession();
		GetInfoTutorial();

		// When permissions are already held, the tutorial download starts at once on its own
		// thread; otherwise it starts from onRequestPermissionsResult after the user grants them.
		if (checkPermission()) {
			hasPermissionGranted = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					DownloadTutorial();
				}
			}).start();
		}

		Log.d(TAG, "[onCreate] Done");
	}

	/**
	 * From API 23 on, permissions are granted at runtime, so all six are checked; if any one is
	 * missing, all six are requested together and false is returned, and the answer arrives later
	 * in onRequestPermissionsResult. Older versions grant them at install time, so the method
	 * returns true.
	 */
	private boolean checkPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean b1 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			boolean b2 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			boolean b3 = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
			boolean b4 = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
			boolean b5 = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			boolean b6 = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

			if (b1 && b2 && b3 && b4 && b5 && b6) {
				Log.d(TAG, "[checkPermission] all permissions are granted!!!");
				return true;
			}

			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
					Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ALLEVIK);

			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * grantResults is matched by position against the six permissions in the order checkPermission
	 * requested them. An empty or short array, which Android can return when the request is
	 * interrupted, falls into the error branch just like a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_ALLEVIK:
				if (grantResults.length >= 6 && grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED
						&& grantResults[2] == PackageManager.PERMISSION_GRANTED
						&& grantResults[3] == PackageManager.PERMISSION_GRANTED
						&& grantResults[4] == PackageManager.PERMISSION_GRANTED
						&& grantResults[5] == PackageManager.PERMISSION_GRANTED) {
					hasPermissionGranted = true;
					new Thread(new Runnable() {
						@Override
						public void run() {
							DownloadTutorial();
						}
					}).start();
				}
				else {
					// Any refusal ends the screen: the dialog's button finishes the activity, and
					// no schedule thread is ever started for it.
					WorkingSession.getInstance().ShowErrorDialog(FirstRun.this, "Error", "Please accept all permission requests to continue.", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FirstRun.this.finish();
						}
					});
				}
				break;
		}
	}


	/**
	 * Each tutorial flag is true only when its stored value equals "checked", ignoring case; a
	 * missing key reads as "" and so gives false.
	 */
	private void GetInfoTutorial() {
		SharedPreferences shareTutorial = getSharedPreferences("TUTORIAL",
				Context.MODE_PRIVATE);
		String save_tutorial = shareTutorial.getString("save_tutorial", "");
		String hotstream_tutorial = shareTutorial.getString(
				"hotstream_tutorial", "");
		String hotpeople_tutorial = shareTutorial.getString(
				"hotpeople_tutorial", "");
		String watch_tutorial = shareTutorial
				.getString("watch_tutorial", "");
		String prepublish_tutorial = shareTutorial.getString(
				"prepublish_tutorial", "");
		WorkingSession.getInstance().tutorialSession.ShowPrepublish = prepublish_tutorial.equalsIgnoreCase("checked");
		WorkingSession.getInstance().tutorialSession.ShowWatch = watch_tutorial.equalsIgnoreCase("checked");
		WorkingSession.getInstance().tutorialSession.ShowHotStream = hotstream_tutorial.equalsIgnoreCase("checked");
		WorkingSession.getInstance().tutorialSession.ShowHotPeople = hotpeople_tutorial.equalsIgnoreCase("checked");
		WorkingSession.getInstance().tutorialSession.ShowSave = save_tutorial.equalsIgnoreCase("checked");
	}

	@SuppressWarnings("deprecation")
	private void InitUI() {
		Log.d(TAG, "[InitUI] ...");

		btnFacebook = (LinearLayout) findViewById(R.id.login_btn_facebook);
		btnFacebook.setOnClickListener(btnFacebookClick);

		btnTwitter = (LinearLayout) findViewById(R.id.login_btn_twitter);
		btnTwitter.setOnClickListener(btnTwitterClick);

		btnGoolePlus = (LinearLayout) findViewById(R.id.login_btn_google_plus);
		btnGoolePlus.setOnClickListener(btnGooglePlusClick);

		progressBar = (ProgressBar) findViewById(R.id.progBarLoading);
		// The bar runs from 0 to 210: the social login stage ends at 105 and a finished service
		// registration sets 210.
		progressBar.setMax(210);

		// All three buttons start hidden; showLoginButtons later reveals only Facebook and
		// Twitter, so the Google Plus button stays hidden.
		btnTwitter.setVisibility(View.INVISIBLE);
		btnGoolePlus.setVisibility(View.INVISIBLE);
		btnFacebook.setVisibility(View.INVISIBLE);

		TextView text = (TextView) findViewById(R.id.login_txt_version);
		try {
			// A failure to read the version only leaves the label unset; startup goes on.
			text.setText("version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
			Log.e(TAG, "[onCreate] Could not get app version. " + e.getMessage());
			e.printStackTrace();
		}

		Log.d(TAG, "[InitUI] Done");
	}

	/**
	 * Starts true and is cleared by DownloadTutorial when nothing needs downloading or no file
	 * info comes back, or by DownloadFileAsync when it finishes; doSchedule waits on it before
	 * auto sign-in.
	 */
	private boolean IsTutorialDownloading = true;
	/**
	 * Camera check state: -1 not started, 0 running, 1 done (with or without a chosen size).
	 */
	private int isCheckCameraResolutionComplete;
	/**
	 * Pre-config state: -100 request not yet launched, 0 in flight, 1 loaded, -1 failed.
	 */
	private int isPreconfigLoaded = 0;
	/**
	 * Set in onPause so the schedule loop stops at its next check.
	 */
	private boolean isPaused = false;

	/**
	 * With no saved Facebook token the interactive login runs; with a token, a silent profile
	 * fetch is tried first under a progress box.
	 */
	private View.OnClickListener btnFacebookClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fbclick = true;

			SharedPreferences settings = getSharedPreferences("temporary_store",
					Context.MODE_PRIVATE);
			String facebookToken = settings.getString("access_token_facebook", "");
			if (facebookToken.equalsIgnoreCase("")) {
				//No profile,login again
				(new Thread(doLoginByFacebookbyclick)).start();
			}
			else {
				WorkingSession.getInstance().ShowProgressBox(FirstRun.this, "Loading...");
				(new Thread(doLoginByFacebook)).start();
			}
		}
	};

	/**
	 * Interactive Facebook login on a worker thread. logOut clears any current session so the
	 * login UI is always shown. The result comes back through onActivityResult into
	 * m_facebookUtility, and this thread polls getProcessStatus every 100 ms for as long as it
	 * stays 0.
	 */
	private Runnable doLoginByFacebookbyclick = new Runnable() {
		@Override
		public void run() {
			WorkingSession.getInstance().ShowProgressBox(FirstRun.this, "Loading...");
			try {
				Log.d(TAG, "start login by facebook");

				m_facebookUtility = new FacebookUtility(FirstRun.this);
				LoginManager.getInstance().logOut();
				LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
				LoginManager.getInstance().logInWithReadPermissions(FirstRun.this, Arrays.asList(new String[]{"public_profile"}));

				//check status
				while (m_facebookUtility.getProcessStatus() == 0) {
					Thread.sleep(100);
				}

				// Status 1 records Facebook as the last login and registers the member; -2 is only
				// logged as a cancel; any other value shows an error.
				if (m_facebookUtility.getProcessStatus() == 1) {
					SharedPreferences setting = getSharedPreferences(
							"temporary_store", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = setting.edit();
					editor.putString("LAST_LOGIN", "Facebook");
					editor.commit();

					saveFacebookInfoAndGoNext();
				}
				else if (m_facebookUtility.getProcessStatus() == -2) {
					Log.d(TAG, "Login facebook cancel");
				}
				else {
					WorkingSession.getInstance().ShowErrorDialog(FirstRun.this, "Sign In Error", "Unable sign in to FaceBook. Please try again later");
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "[doLoginByFacebook] " + ex.getMessage());
				ex.printStackTrace();

				WorkingSession.getInstance().ShowErrorDialog(FirstRun.this, "Sign In Error", "System Error. Unable sign in to FaceBook");
			}
			// Reached on every path, including after the error dialogs, so the progress box shown
			// at the start is always dismissed.
			WorkingSession.getInstance().DismissProgressBox(FirstRun.this);
		}
	};

	/**
	 * Silent Facebook login using the saved token. It is started both by the button when a token
	 * exists and by CheckMultiLogin during auto sign-in. A non-null member sets LoginFBSuccess,
	 * which CheckMultiLogin and AutoLogin poll; the actual registration happens later in
	 * LoginAllevikFB.
	 */
	private Runnable doLoginByFacebook = new Runnable() {
		@Override
		public void run() {
			try {
				Log.d(TAG, "start login by facebook");

				m_facebookUtility = new FacebookUtility(FirstRun.this);

				Member member = m_facebookUtility.GetUserInfo();
				if (member != null) {
					LoginFBSuccess = true;
					Log.d(TAG, "member detail:" + member.toString());
				}
				else {
					// On failure the watchdog is interrupted so it stops waiting for a success
					// that will not come.
					if (threadCheckMultiLogin != null) {
						threadCheckMultiLogin.interrupt();
					}

					// For status -3, performClick re-enters btnFacebookClick, which again picks
					// its path from the saved token; this happens only if the named package is
					// installed, and otherwise the buttons are shown.
					if (m_facebookUtility.getProcessStatus() == -3) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Check install or not
								if (CheckAppInstallOrNot("com.facebook.katana")) {
									btnFacebook.performClick();
									Log.d(TAG, "auto click facebook button");
								}
								else {
									showLoginButtons();
								}
							}
						});
					}
					else {
						WorkingSession.getInstance().DismissProgressBox(FirstRun.this);
						WorkingSession.getInstance().ShowErrorDialog(FirstRun.this, "Sign In Error", "Unable sign in to FaceBook. Please try again later",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showLoginButtons();
									}
								});
					}
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "[doLoginByFacebook] " + ex.getMessage());
				if (threadCheckMultiLogin != null) {
					threadCheckMultiLogin.interrupt();
				}
				ex.printStackTrace();
				WorkingSession.getInstance().ShowErrorDialog(FirstRun.this, "Sign In Error", "System Error. Unable sign in to FaceBook", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showLoginButtons();
					}
				});
			}

			// isStop is set on every path, success or failure, so AutoLogin's wait loop ends as
			// soon as this runnable finishes.
			isStop = true;
			Log.d(TAG, "is stop: " + isStop);
			WorkingSession.getInstance().DismissProgressBox(FirstRun.this);
		}
	};

	private View.OnClickListener btnTwitterClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The progress box is shown on the UI thread before the worker starts; each outcome
			// below either dismisses it or passes control on.
			WorkingSession.getInstance().ShowProgressBox(FirstRun.this, "Logging In...");
			twclick = true;

			(new Thread(doLoginByTwitterbyclick)).start();
		}
	};

	/**
	 * Interactive Twitter login. A negative login() result means an error. A non-negative result
	 * with a logged-in user registers the member at once; otherwise the result arrives through
	 * onActivityResult under TwitterUtility.WEBVIEW_REQUEST_CODE.
	 */
	private Runnable doLoginByTwitterbyclick = new Runnable() {

		@Override
		public void run() {
			try {
				Log.d(TAG, "start login by twitter");
				// The consumer key and secret come from ServiceInfo, which DoGetPreConfigAsync
				// fills; the login buttons only become visible after that step succeeded.
				twitterUtility = new TwitterUtility(FirstRun.this, WorkingSession.getInstance().ServiceInfo.Twitter_ConsummerKey,
						WorkingSession.getInstance().ServiceInfo.Twitter_ConsummerSecret, WorkingSession.getInstance().IsForceLoginTwitter);
				int check = twitterUtility.login();
				if (check < 0) {
					WorkingSession.getInstance().DismissProgressBox(
							FirstRun.this);
					WorkingSession.getInstance().ShowErrorDialog(FirstRun.this,
							"Sign In Error",
							"System Error. Unable sign in to Twitter",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int i) {
									showLoginButtons();
								}
							});
				}
				else {
					if (twitterUtility.isLoggedIn()) {
						SharedPreferences setting = getSharedPreferences(
								"temporary_store", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = setting.edit();
						editor.putString("LAST_LOGIN", "Twitter");
						editor.commit();

						saveTwitterInfoAndGoNext();
					}
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "[btnTwitterClick] " + ex.getMessage());
				ex.printStackTrace();
				WorkingSession.getInstance().DismissProgressBox(
						FirstRun.this);
				WorkingSession.getInstance().ShowErrorDialog(FirstRun.this,
						"Sign In Error",
						"System Error. Unable sign in to Twitter",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int i) {
								showLoginButtons();
							}
						});
			}
		}
	};

	/**
	 * Auto sign-in variant. It never forces a fresh login, and on success it only sets
	 * LoginTWSuccess; registration happens later in LoginAllevikTW. Exceptions are just logged, so
	 * a failure shows up as the watchdog timing out.
	 */
	private Runnable doLoginByTwitter = new Runnable() {

		@Override
		public void run() {
			try {
				Log.d(TAG, "start login by twitter");
				twitterUtility = new TwitterUtility(FirstRun.this, WorkingSession.getInstance().ServiceInfo.Twitter_ConsummerKey,
						WorkingSession.getInstance().ServiceInfo.Twitter_ConsummerSecret, false);
				int check = twitterUtility.login();
				Thread.sleep(100);

				if (check < 0) {
					WorkingSession.getInstance().DismissProgressBox(
							FirstRun.this);
					WorkingSession.getInstance().ShowErrorDialog(FirstRun.this,
							"Sign In Error",
							"System Error. Unable sign in to Twitter");
				}
				else {
					if (twitterUtility.isLoggedIn()) {
						LoginTWSuccess = true;
					}
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "[btnTwitterClick] " + ex.getMessage());
				ex.printStackTrace();
			}
		}
	};

	private View.OnClickListener btnGooglePlusClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	private ProgressDialog progressDialog;
	private ProgressBar progressBar;
	private Handler theHandler;

	/**
	 * Drives startup as a small state machine polled every 500 ms on scheduleInitAndAutoLogin. It
	 * launches the pre-config request, starts the camera check once the config has loaded, and
	 * finally chooses between the login buttons and AutoLogin. The loop ends when paused,
	 * interrupted, on a pre-config failure, or when scheduleCompleted is set.
	 */
	private Runnable doSchedule = new Runnable() {
		@Override
		public void run() {
			Time timeNow = new Time();
			timeNow.setToNow();
			Log.d(TAG, "[doSchedule] " + timeNow.toString());

			scheduleCompleted = false;

			try {
				// Reset on every run because onResume starts a fresh schedule after each pause, so
				// both checks are redone.
				isPreconfigLoaded = -100;
				isCheckCameraResolutionComplete = -1;
				long time = 0;
				long sec;

				while (!isPaused && !scheduleCompleted) {
					try {
						Thread.sleep(500);

						Time now = new Time();
						now.setToNow();
						time = now.toMillis(true) - timeNow.toMillis(true);
						sec = TimeUnit.MILLISECONDS.toSeconds(time);
					}
					catch (InterruptedException ie) {
						Log.e(TAG, "[doSchedule] InterruptedException");
						break;
					}

					// The AsyncTask is created and executed on the UI thread, as classic AsyncTask
					// requires. Setting the state to 0 first keeps the next 500 ms tick from
					// launching a second request.
					if (isPreconfigLoaded == -100) {
						isPreconfigLoaded = 0;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new DoGetPreConfigAsync().execute();
							}
						});
					}

					if (isPreconfigLoaded > 0) {
						// Moving from -1 to 0 before starting the thread ensures the camera check
						// is launched only once per schedule run.
						if (isCheckCameraResolutionComplete == -1) {
							isCheckCameraResolutionComplete = 0;

							Log.d(TAG, "[doSchedule] Load pre-config done.");
							(new Thread(doCheckCameraResolution)).start();
						}
					}
					else if (isPreconfigLoaded < 0) {

						// Only -1 reaches this branch, since 0 is in flight. The dialog's button
						// finishes the activity, and the break leaves scheduleCompleted false.
						WorkingSession.getInstance().ShowErrorDialog(FirstRun.this, "Error", "Unable connect to server, please try again later.", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								FirstRun.this.finish();
							}
						});

						break;
					}

					// Saved state decides the path: with no LAST_LOGIN, or with both tokens empty,
					// the buttons are shown; otherwise auto sign-in runs.
					if (isCheckCameraResolutionComplete == 1) {
						String last_login;
						SharedPreferences settings = getSharedPreferences(PREF_NAME,
								Context.MODE_PRIVATE);
						String FBtoken = settings.getString("access_token_facebook", "");
						String TWtoken = settings.getString("twitter_access_token", "");
						last_login = settings.getString("LAST_LOGIN", "");
						if (last_login.equalsIgnoreCase("")
								|| (FBtoken.equalsIgnoreCase("") && TWtoken
								.equalsIgnoreCase(""))) {
							WorkingSession.getInstance().DismissProgressBox(
									FirstRun.this);
							showLoginButtons();
						}
						else {
							// Auto sign-in waits until the resource download has ended, checking
							// every 500 ms. AutoLogin then runs on this same schedule thread and
							// blocks it until the whole login finishes.
							do {
								Thread.sleep(500);
							} while (IsTutorialDownloading);
							Log.d(TAG, "Start auto login");
							AutoLogin();
						}
						scheduleCompleted = true;
					}
				}
			}
			catch (Exception ex) {
				Log.d(TAG, "[doSchedule] Exception: " + ex.getMessage());
				ex.printStackTrace();
			}
			Log.d(TAG, "[doSchedule] Done. scheduleCompleted = " + scheduleCompleted);
		}
	};

	private Thread threadDoLoginFacebook, threadDoLoginTwitter,
			threadCheckMultiLogin, threadLoginAllevik, threadBegin;
	/**
	 * Set by doLoginByFacebook when it finishes; AutoLogin treats it as a reason to stop waiting
	 * even when the login failed.
	 */
	private boolean isStop = false;

	/**
	 * Runs on the schedule thread. It starts CheckMultiLogin and raises the bar by 1 about once a
	 * second until a social login succeeds or the Facebook attempt ends. The retry clock is
	 * measured from the start: at 35 s count becomes 2, with a toast and a fresh watchdog; at 70 s
	 * count becomes 3, likewise; at 105 s count becomes 4, and the buttons and an error are shown.
	 * That allows at most three attempts.
	 */
	private void AutoLogin() {
		isStop = false;
		Time now = new Time();
		now.setToNow();
		// start the thread that runs the social network logins
		threadCheckMultiLogin = new Thread(CheckMultiLogin);
		threadCheckMultiLogin.start();

		long sec = 0;
		int count = 1;
		while (true) {
			Time timeNow = new Time();
			timeNow.setToNow();
			long time = timeNow.toMillis(true) - now.toMillis(true);
			sec = TimeUnit.MILLISECONDS.toSeconds(time);

			updateProgressBarValue(progressBar.getProgress() + 1);

			// Success jumps the bar to 105, half of the 210 maximum, which marks the social stage
			// as done.
			if (LoginFBSuccess || LoginTWSuccess || isStop) {
				Log.d(TAG, "login 50%");
				updateProgressBarValue(105);
				threadCheckMultiLogin.interrupt();
				break;
			}
			else {
				// 35 s matches the watchdog's own limit of 30 s plus its 5 s pause, so each
				// restart follows a watchdog that has just given up.
				if (sec >= 35 * count) {
					threadCheckMultiLogin.interrupt();
					count = count + 1;
					if (count < 4) {
						WorkingSession.getInstance().ShowToast(FirstRun.this,
								"Social network is not responding, retry after 5s...",
								Toast.LENGTH_SHORT);
					}
					if (count == 4) {
						showLoginButtons();
						WorkingSession
								.getInstance()
								.ShowErrorDialog(
										FirstRun.this,
										"Error",
										"Unable login to alleVik, please check your network and try again later.");
						break;
					}
					// A success that landed during the retry check skips the restart and goes
					// straight on to registration.
					if (!LoginFBSuccess && !LoginTWSuccess) {
						threadCheckMultiLogin = new Thread(CheckMultiLogin);
						threadCheckMultiLogin.start();
					}
					else {
						break;
					}
				}
				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Registration starts only after a social success; the isStop and give-up exits return
		// without it.
		if (LoginFBSuccess || LoginTWSuccess) {
			StartLoginAllevik();
		}
	}

	/**
	 * Callers on worker threads read the progress before posting, so the value can be stale. The
	 * guard only ever raises the bar and never past its max: at progress 105, a posted 104 is
	 * ignored and 106 is applied.
	 */
	private void updateProgressBarValue(final int val) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (val <= progressBar.getMax() && val > progressBar.getProgress()) {
					Log.d(TAG, "process value: " + String.valueOf(val));
					progressBar.setProgress(val);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "[onPause]...");
		super.onPause();

		// isPaused ends the schedule loop at its next check, and the interrupt wakes it from its
		// 500 ms sleep.
		isPaused = true;

		WorkingSession.getInstance().DismissProgressBox(this);

		if (scheduleInitAndAutoLogin != null) {
			scheduleInitAndAutoLogin.interrupt();
		}
	}

	@Override
	public void onResume() {
		Log.d(TAG, "[onResume]...");
		super.onResume();

		// Clearing isPaused lets a new schedule run. It starts only after permissions were
		// granted; a grant arriving later starts only the download, and the schedule waits for the
		// next resume.
		isPaused = false;
		isPreconfigLoaded = 0;
		if (hasPermissionGranted) {
			scheduleInitAndAutoLogin = new Thread(doSchedule);
			scheduleInitAndAutoLogin.start();
		}
	}

	/**
	 * Same preferences file as the "temporary_store" literal used by the button handlers, so
	 * tokens and LAST_LOGIN are shared by both paths.
	 */
	private static final String PREF_NAME = "temporary_store";

	/**
	 * The first pair marks the social login stage; the Upeekby pair marks successful registration
	 * with the service and ends BeginLoginAlleVik's wait.
	 */
	private boolean LoginFBSuccess = false, LoginTWSuccess = false,
			LoginUpeekbyTWSuccess = false, LoginUpeekbyFBSuccess = false;

	/**
	 * Watchdog for one auto sign-in attempt. It starts a login thread for each saved token and
	 * then polls every 200 ms. On the first success it interrupts both login threads and exits.
	 * After 30 s it interrupts them, waits 5 s (the retry delay the toast mentions) and exits. An
	 * interrupt from AutoLogin ends it through InterruptedException; other exceptions keep it
	 * polling.
	 */
	private Runnable CheckMultiLogin = new Runnable() {
		@Override
		public void run() {
			SharedPreferences settings = getSharedPreferences(
					PREF_NAME,
					Context.MODE_PRIVATE);

			String FBtoken = settings.getString("access_token_facebook", "");
			String TWtoken = settings.getString("twitter_access_token", "");

			if (FBtoken != null && !FBtoken.isEmpty()) {
				threadDoLoginFacebook = new Thread(doLoginByFacebook);
				threadDoLoginFacebook.start();
			}
			if (TWtoken != null && !TWtoken.isEmpty()) {
				threadDoLoginTwitter = new Thread(doLoginByTwitter);
				threadDoLoginTwitter.start();
			}
			long sec = 0;
			long time;
			Time timeNow = new Time();
			timeNow.setToNow();
			while (true) {
				try {
					Thread.sleep(200);

					Time now = new Time();
					now.setToNow();
					time = now.toMillis(true) - timeNow.toMillis(true);
					sec = TimeUnit.MILLISECONDS.toSeconds(time);
					Log.d(TAG, "timer " + String.valueOf(sec));
					if (LoginTWSuccess) {
						Log.d(TAG, "login tw success" + String.valueOf(sec));
					}
					if (sec >= 30) {

						if (threadDoLoginFacebook != null) {
							threadDoLoginFacebook.interrupt();
						}
						if (threadDoLoginTwitter != null) {
							threadDoLoginTwitter.interrupt();
						}
						Thread.sleep(5000);
						break;
					}
					if (LoginFBSuccess) {
						Log.d(TAG, "Login facebook and stop threadDoLoginTwitter");
						if (threadDoLoginTwitter != null) {
							threadDoLoginTwitter.interrupt();
						}
						if (threadDoLoginFacebook != null) {
							threadDoLoginFacebook.interrupt();
						}
						break;
					}
					if (LoginTWSuccess) {
						Log.d(TAG, "Login twitter and stop threadDoLoginFacebook");
						if (threadDoLoginTwitter != null) {
							threadDoLoginTwitter.interrupt();
						}
						if (threadDoLoginFacebook != null) {
							threadDoLoginFacebook.interrupt();
						}
						break;
					}
				} catch (InterruptedException ie) {
					Log.d(TAG, "[CheckMultiLogin] Thread CheckMultiLogin interrupted");
					break;
				} catch (Exception ex) {
					Log.d(TAG, "[CheckMultiLogin] " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		}
	};

	/**
	 * Starts the registration thread only while threadBegin is still null, preferring Facebook
	 * when both logins succeeded. The field is kept afterwards, so retry rounds from
	 * StartLoginAllevik start no second registration and only wait again. The wait raises the bar
	 * by 1 per second until a registration flag is set or the thread is interrupted.
	 */
	private Runnable BeginLoginAlleVik = new Runnable() {
		@Override
		public void run() {
			if (threadBegin == null) {
				if (LoginFBSuccess) {
					threadBegin = new Thread(LoginAllevikFB);
				}
				else if (LoginTWSuccess) {
					threadBegin = new Thread(LoginAllevikTW);
				}

				if (threadBegin != null) {
					threadBegin.start();
				}
			}

			while (true) {
				if (LoginUpeekbyFBSuccess || LoginUpeekbyTWSuccess) {
					break;
				}
				else {
					updateProgressBarValue(progressBar.getProgress() + 1);

					try {
						Thread.currentThread().sleep(1000);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		}
	};

	/**
	 * Counts StartLoginAllevik rounds; it is never reset, so the limit of three covers every round
	 * this instance runs.
	 */
	private int counttrythread = 0;

	private Runnable LoginAllevikFB = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "login to allevik by facebook");
			saveFacebookInfoAndGoNext();
		}
	};

	private Runnable LoginAllevikTW = new Runnable() {
		@Override
		public void run() {
			saveTwitterInfoAndGoNext();
		}
	};

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, and that is the only
	 * case reported as not installed.
	 */
	private boolean CheckAppInstallOrNot(String uritext) {
		boolean app_installed = false;
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(uritext,
					PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		Log.d(TAG, "app_installed: " + app_installed);
		return app_installed;
	}

	/**
	 * Builds the session profile from the logged-in Facebook user and registers it with
	 * AddUpdateMember2. A returned member completes login: settings and the social network list
	 * are loaded, LastMemberID is stored and the next screen opens. Called on worker threads from
	 * the interactive and auto paths; exceptions are only logged.
	 */
	private void saveFacebookInfoAndGoNext() {
		try {
			Member member = m_facebookUtility.getLoggedInUserProfile();

			WorkingSession.getInstance().LoggedMember = new ProfileInfo();

			WorkingSession.getInstance().LoggedMember.UserName = member.Username;
			WorkingSession.getInstance().LoggedMember.ScreenName = member.ScreenName;
			WorkingSession.getInstance().LoggedMember.Location = "";
			WorkingSession.getInstance().LoggedMember.ProfileImageURL = member.ProfileImage;

			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo = new Member();
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.APIAccessToken = member.APIAccessToken;
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType = DataCenter.SocialType.Facebook.toString();
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Status = DataCenter.AlleVikType.Online.toString();
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ProfileImage = member.ProfileImage;
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Username = member.Username;
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ScreenName = member.ScreenName;

			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.alleVik_Version
					= getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

			DataCenter dataCenter = new DataCenter(getString(R.string.data_ws));

			Member memberdetail = dataCenter
					.AddUpdateMember2(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo);

			if (memberdetail != null) {
				Log.d(TAG, "MemberID: " + memberdetail.ID + " SocialNickID: " + memberdetail.SocialNickID);
				// ID -31 is handled as a blocked account: saved tokens and LAST_LOGIN are cleared
				// so the next start shows the buttons, and the login threads are interrupted.
				if (memberdetail.ID == -31) {
					WorkingSession.getInstance().ShowErrorDialog(FirstRun.this, "Error",
							"Account has been blocked by system");
					SharedPreferences settings = getSharedPreferences(PREF_NAME,
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// putString with a null value removes the key, so later reads return the empty
					// default and count as no token.
					editor.putString("access_token_facebook", null);
					editor.putString("twitter_access_token", null);
					editor.putString("LAST_LOGIN", "");
					editor.commit();
					threadLoginAllevik.interrupt();
					threadBegin.interrupt();
					showLoginButtons();
					return;
				}
				// The flag is set before the settings fetches, so BeginLoginAlleVik stops waiting
				// and StartLoginAllevik's join returns while this thread finishes.
				LoginUpeekbyFBSuccess = true;

				WorkingSession.getInstance().NameLastLogin = member.Username;
				WorkingSession.getInstance().LoggedMember.SocialNetworkInfo = memberdetail;
				WorkingSession.getInstance().MemberTemp = memberdetail;
				//Get user settings
				Log.d(TAG, "Get user settings...");
				WorkingSession.getInstance().UserSetting = dataCenter.GetMemberSetting(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);

				//Get list of social networks
				Log.d(TAG, "Get list of social networks...");
				WorkingSession.getInstance().ListSocial = dataCenter.GetListSocialNetWork(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
				SharedPreferences setting = getSharedPreferences(PREF_NAME,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = setting.edit();
				// LastMemberID is stored after the member is confirmed, so only registered IDs are
				// ever saved.
				editor.putInt("LastMemberID",
						WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
				editor.commit();
				// 210 is the bar's maximum, marking the end of login.
				updateProgressBarValue(210);
				GotoNextScreen();
			}
			else {
				// For auto sign-in a null result is silent here; StartLoginAllevik's retry loop
				// reports the failure instead.
				if (fbclick) {
					WorkingSession.getInstance().DismissProgressBox(
							FirstRun.this);
					WorkingSession.getInstance().ShowErrorDialog(FirstRun.this,
							"Sign In Error",
							"System Error. Please try again later",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int i) {
									showLoginButtons();
								}
							});
				}
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "[saveFacebookInfoAndGoNext] " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Forwards results from the login screens. A Twitter result whose "Login" extra is "error"
	 * shows a credentials dialog; otherwise the result is handed to twitterUtility, and on success
	 * registration runs right here on the UI thread. Facebook results go to m_facebookUtility,
	 * whose status change releases the polling loop in doLoginByFacebookbyclick.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Twitter login result
		if (requestCode == TwitterUtility.WEBVIEW_REQUEST_CODE && data != null) {
			if (data.getExtras().getString("Login", "").equalsIgnoreCase(
					"error")) {
				WorkingSession.getInstance().ShowErrorDialog(FirstRun.this,
						"Sign Error", "The user name or password is incorrect");
			}
			else {
				if (twitterUtility != null) {
					// set Activity Result for twitterUtility
					twitterUtility.setActivityResult(requestCode, resultCode,
							data);
					if (twitterUtility.isLoggedIn()) {
						saveTwitterInfoAndGoNext();
					}
					else {
						WorkingSession.getInstance().DismissProgressBox(
								FirstRun.this);
					}
				}
			}
		}

		// Facebook login result
		if (requestCode == FacebookUtility.FACEBOOK_REQUEST_CODE) {
			m_facebookUtility.SetonActivityResult(requestCode, resultCode, data);

			return;
		}
	}

	/**
	 * Twitter counterpart of saveFacebookInfoAndGoNext, with the same blocked-account, success and
	 * click-only error handling. It also sends the token secret and the numeric Twitter ID, and
	 * stores the screen name, not the display name, as NameLastLogin.
	 */
	private void saveTwitterInfoAndGoNext() {
		try {
			WorkingSession.getInstance().LoggedMember = new ProfileInfo();

			WorkingSession.getInstance().LoggedMember.UserName = twitterUtility.getLoggedInUserInfo().getName();
			WorkingSession.getInstance().LoggedMember.ScreenName = twitterUtility.getLoggedInUserInfo().getScreenName();
			WorkingSession.getInstance().LoggedMember.Location = twitterUtility.getLoggedInUserInfo().getLocation();
			WorkingSession.getInstance().LoggedMember.ProfileImageURL = twitterUtility.getLoggedInUserInfo().getProfileImageURL();

			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo = new Member();
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.APIAccessToken = twitterUtility.getAccessToken().getToken();
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.APITokenSecret = twitterUtility.getAccessToken().getTokenSecret();
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType = DataCenter.SocialType.Twitter.toString();
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Status = DataCenter.AlleVikType.Online.toString();
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ProfileImage = twitterUtility.getLoggedInUserInfo().getProfileImageURL();
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ScreenName = twitterUtility.getLoggedInUserInfo().getScreenName();
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Username = twitterUtility.getLoggedInUserInfo().getName();
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.TwitterID = String.valueOf(twitterUtility.getLoggedInUserInfo().getId());

			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.alleVik_Version
					= getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

			DataCenter dataCenter = new DataCenter(getString(R.string.data_ws));

			Member memberdetail = dataCenter.AddUpdateMember2(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo);

			if (memberdetail != null) {
				Log.d(TAG, "MemberID: " + memberdetail.ID + " SocialNickID: " + memberdetail.SocialNickID);
				if (memberdetail.ID == -31) {
					WorkingSession.getInstance().ShowErrorDialog(FirstRun.this,"Error","Account has been blocked by system");
					SharedPreferences settings = getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("access_token_facebook", null);
					editor.putString("twitter_access_token", null);
					editor.putString("LAST_LOGIN", "");
					editor.commit();
					threadLoginAllevik.interrupt();
					threadBegin.interrupt();
					showLoginButtons();
					return;
				}

				LoginUpeekbyTWSuccess = true;
				WorkingSession.getInstance().NameLastLogin = twitterUtility.getLoggedInUserInfo().getScreenName();
				WorkingSession.getInstance().LoggedMember.SocialNetworkInfo = memberdetail;
				WorkingSession.getInstance().MemberTemp = memberdetail;
				//Get user settings
				Log.d(TAG, "Get user settings...");
				WorkingSession.getInstance().UserSetting = dataCenter.GetMemberSetting(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);

				//Get list of social networks
				Log.d(TAG, "Get list of social networks...");
				WorkingSession.getInstance().ListSocial = dataCenter.GetListSocialNetWork(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
				SharedPreferences setting = getSharedPreferences(PREF_NAME,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = setting.edit();
				editor.putInt("LastMemberID",
						WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
				editor.commit();
				updateProgressBarValue(210);
				GotoNextScreen();
			}
			else {
				if (twclick) {
					WorkingSession.getInstance().DismissProgressBox(
							FirstRun.this);
					Log.e(TAG, "[saveTwitterInfoAndGoNext] Could not get member detail information.");
					WorkingSession.getInstance().ShowErrorDialog(FirstRun.this,
							"Sign In Error",
							"Could not get user information. Please try again later",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int i) {
									showLoginButtons();
								}
							});
				}
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "[saveTwitterInfoAndGoNext] " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Posts to the UI thread so any worker can call it; hiding the progress bar tells the user
	 * that auto sign-in has stopped.
	 */
	private void showLoginButtons() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnFacebook.setVisibility(View.VISIBLE);
				btnTwitter.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Picks the recording size in this order of preference: 1280x720 among the 16:9 sizes, then
	 * 640x480 among the 4:3 sizes, then the smallest match among the 4:3 sizes. The choice is
	 * stored as "width,height", for example "1280,720". Every exit sets the completion flag to 1,
	 * so doSchedule always moves on; exits without a size also set RETURN_FROM_TAB to 2.
	 */
	private Runnable doCheckCameraResolution = new Runnable() {
		@Override
		public void run() {
			if (!hasCamera()) {
				RETURN_FROM_TAB = 2;
				isCheckCameraResolutionComplete = 1;
				return;
			}

			int cnt = Camera.getNumberOfCameras();
			ArrayList<ResolutionItem> camera16By9 = new ArrayList<>();
			ArrayList<ResolutionItem> camera4By3 = new ArrayList<>();

			Log.d(TAG, "[doCheckCameraResolution] Collect cameras resolution...");
			// False means no camera exists or one could not be opened; in the second case a dialog
			// that finishes the activity is already showing.
			if (!doCollectCameraResolution(camera16By9, camera4By3)) {
				RETURN_FROM_TAB = 2;
				isCheckCameraResolutionComplete = 1;
				return;
			}

			// Both complete lists are kept in the session before any choice is made, so later
			// screens see every size collected.
			WorkingSession.getInstance().Resolution_16_9 = camera16By9;
			WorkingSession.getInstance().Resolution_4_3 = camera4By3;

			SharedPref theSharedPref = new SharedPref(FirstRun.this);
			ResolutionItem rsitem;
			Size desiredSize;

			// 1280*720
			Log.d(TAG, "[doCheckCameraResolution] select best resolution of 16:9...");
			desiredSize = new Size(1280, 720);
			rsitem = ResolutionItem.findMatchedItemBySize(camera16By9, cnt, desiredSize);

			if (rsitem != null) {
				Log.d(TAG, String.format("[doCheckCameraResolution] found ratio %s with matched resolution %dx%d",
						rsitem.Ratio, rsitem.Size.width, rsitem.Size.height));
				theSharedPref.putRecordingSize(rsitem.Size.width + "," + rsitem.Size.height);
				isCheckCameraResolutionComplete = 1;
				return;
			}

			// find match for 640*480
			Log.d(TAG, "[doCheckCameraResolution] select resolution 640*480...");
			desiredSize = new Size(640, 480);
			rsitem = ResolutionItem.findMatchedItemBySize(camera4By3, cnt, desiredSize);

			if (rsitem != null) {
				Log.d(TAG, String.format("[doCheckCameraResolution] found ratio %s with matched resolution %dx%d",
						rsitem.Ratio, rsitem.Size.width, rsitem.Size.height));
				theSharedPref.putRecordingSize(rsitem.Size.width + "," + rsitem.Size.height);
				isCheckCameraResolutionComplete = 1;
				return;
			}

			// find the minimum matched size of 4:3
			Log.d(TAG, "[doCheckCameraResolution] select best resolution of 4:3...");
			rsitem = ResolutionItem.findMatchedMinSize(camera4By3, cnt);
			if (rsitem != null) {
				Log.d(TAG, String.format("[doCheckCameraResolution] found ratio %s with matched resolution %dx%d",
						rsitem.Ratio, rsitem.Size.width, rsitem.Size.height));
				theSharedPref.putRecordingSize(rsitem.Size.width + "," + rsitem.Size.height);
				isCheckCameraResolutionComplete = 1;
				return;
			}

			// No size to record with: go on as with no usable camera
			RETURN_FROM_TAB = 2;
			isCheckCameraResolutionComplete = 1;
		}
	};

	/**
	 * Opens each camera in turn, reads its supported preview sizes and reduces each one to a ratio
	 * by the gcd, keeping only 16:9 and 4:3. Each distinct size appears once per list, with Count
	 * raised once per occurrence across cameras; for example, back and front cameras that both
	 * list 1280x720 give Count 2. Returns false when there are no cameras.
	 */
	private boolean doCollectCameraResolution(List<ResolutionItem> camera16By9, List<ResolutionItem> camera4By3) {
		Camera mCamera;
		int cnt = Camera.getNumberOfCameras();
		for (int i = 0; i < cnt; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);

			try {
				mCamera = Camera.open(i);
			} catch (Exception ex) {
				Log.e(TAG, "[doCollectCameraResolution] " + ex.getMessage());
				ex.printStackTrace();
				WorkingSession.getInstance().ShowErrorDialog(FirstRun.this, "Error", "Unable to start camera. " + ex.getMessage(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FirstRun.this.finish();
					}
				});
				return false;
			}

			List<Camera.Size> lst = mCamera.getParameters().getSupportedPreviewSizes();
			for (Camera.Size size : lst) {
				// Examples: 1920x1080 has gcd 120, giving "16:9"; 640x480 has gcd 160, giving
				// "4:3"; 720x480 has gcd 240, giving "3:2", which is skipped.
				int gcd = gcd(size.width, size.height);
				String ratio = String.format("%d:%d", size.width / gcd, size.height / gcd);

				int index;
				Size sz = new Size(size.width, size.height);
				if (ratio.equals("16:9")) {
					index = ResolutionItem.findResolutionBySize(camera16By9, sz);
				} else if (ratio.equals("4:3")) {
					index = ResolutionItem.findResolutionBySize(camera4By3, sz);
				} else {
					continue;
				}

				if (index == -1) {
					ResolutionItem rsItem = new ResolutionItem();
					rsItem.Size = new Size(size.width, size.height);
					rsItem.Count = 1;
					rsItem.Ratio = ratio;
					if (ratio.equals("16:9")) {
						camera16By9.add(rsItem);
					} else {
						camera4By3.add(rsItem);
					}
				} else {
					if (ratio.equals("16:9")) {
						camera16By9.get(index).Count++;
					} else {
						camera4By3.get(index).Count++;
					}
				}
			}

			// Each camera is released before the next one opens, which frees it for the next open
			// and for later users.
			mCamera.release();
		}

		return cnt > 0;
	}

	/**
	 * Euclid's algorithm: gcd(1280,720) goes to (720,560), (560,160), (160,80), (80,0) and returns
	 * 80, so 1280x720 reduces to 16:9.
	 */
	private int gcd(int a, int b) {
		return (b != 0) ? gcd(b, a % b) : a;
	}

	/**
	 * A pending stream (STREAM_ID above 0 with a playing stream set) opens the player, with
	 * rotation required when IsVideoPortrait is 0; anything else opens Home on the tab in
	 * RETURN_FROM_TAB. CLEAR_TOP plus finish removes this screen, so Back does not return to it.
	 */
	private void GotoNextScreen() {
		Intent nextpage;

		if (STREAM_ID > 0 && WorkingSession.getInstance().MyPlayingStream != null) {
			nextpage = new Intent(this, PlayStreamVP.class);
			nextpage.putExtra("MUST-BE-ROTATED", WorkingSession.getInstance().MyPlayingStream.IsVideoPortrait == 0);
			// The replay extra is passed on only when it is exactly 1.
			if (this.getIntent().getIntExtra("replay", 0) == 1)
				nextpage.putExtra("replay", 1);
			nextpage.putExtra("FROM-NOTIFICATION", fromNotification);
		} else {
			nextpage = new Intent(this, Home.class);
			nextpage.putExtra("RETURN-FROM-TAB", RETURN_FROM_TAB);
		}

		nextpage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(nextpage);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Interrupts whichever login threads have been created; the schedule thread is interrupted
		// in onPause.
		super.onDestroy();

		if (threadLoginAllevik != null) {
			threadLoginAllevik.interrupt();
		}
		if (threadCheckMultiLogin != null) {
			threadCheckMultiLogin.interrupt();
		}
		if (threadBegin != null) {
			threadBegin.interrupt();
		}
		if (threadLoginAllevik != null) {
			threadLoginAllevik.interrupt();
		}
	}

	/**
	 * Runs on the schedule thread and waits up to 30 s for BeginLoginAlleVik. If neither
	 * registration flag is set, it retries recursively after a 5 s pause and a +5 progress step.
	 * Rounds 1 and 2 show a toast, and round 3 shows the error and the buttons, so the worst case
	 * is about 3 x 30 + 2 x 5 = 100 s. An interrupt from onPause lands in the catch and ends the
	 * retries.
	 */
	private void StartLoginAllevik() {
		threadLoginAllevik = new Thread(BeginLoginAlleVik);
		threadLoginAllevik.start();
		try {
			threadLoginAllevik.join(30000);
			threadLoginAllevik.interrupt();
			threadBegin.interrupt();
			if (!LoginUpeekbyFBSuccess && !LoginUpeekbyTWSuccess) {
				++counttrythread;
				if (counttrythread == 3) {
					updateProgressBarValue(210);
					WorkingSession
							.getInstance()
							.ShowErrorDialog(
									FirstRun.this,
									"Error",
									"Unable login to alleVik, please check your network and try again later.");
					showLoginButtons();
				}
				else {
					if (counttrythread < 3) {
						WorkingSession.getInstance().ShowToast(FirstRun.this,
								"Connect to alleVik Server failed, retry after 5s...",
								Toast.LENGTH_SHORT);
					}
					Thread.currentThread().sleep(5000);
					updateProgressBarValue(progressBar.getProgress() + 5);
					StartLoginAllevik();
				}
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Buckets by pixel width: 1080 px gives "1080.zip", 500 px gives "600.zip", and anything above
	 * 1080, such as 1440, gives "1200.zip".
	 */
	private String getDownloadResourceFile() {
		DisplayMetrics theDisplayMetrics = getResources().getDisplayMetrics();
		String rsFile;

		if (theDisplayMetrics.widthPixels <= 480) {
			rsFile = "480.zip";
		}
		else if (theDisplayMetrics.widthPixels <= 600) {
			rsFile = "600.zip";
		}
		else if (theDisplayMetrics.widthPixels <= 720) {
			rsFile = "720.zip";
		}
		else if (theDisplayMetrics.widthPixels <= 1080) {
			rsFile = "1080.zip";
		}
		else {
			rsFile = "1200.zip";
		}

		return rsFile;
	}

	/**
	 * -1 means the file is absent, which keeps it apart from an existing empty file of length 0.
	 */
	private long getFileSize(String fileName) {
		String filePath = getFilesDir() + File.separator + fileName;
		File file = new File(filePath);
		if (!file.exists())
			return -1;

		return file.length();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
	 * separator keeps a sibling directory whose name merely starts with the files directory's name
	 * from matching.
	 */
	private boolean isInsideFilesDir(File file) throws IOException {
		String base = getFilesDir().getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Server info for the resource zip, written by DownloadTutorial and read by
	 * DownloadFileAsync.onPreExecute for the dialog's maximum.
	 */
	private FileDownloadInfo fdi = null;

	/**
	 * A download is needed when nothing was recorded, when the screen now wants a different file,
	 * or when the local size differs from the recorded one. For example, with "720.zip" recorded
	 * at 5000 bytes, a missing local file gives -1, which differs from 5000, so the file is
	 * fetched again.
	 */
	private boolean checkFileDownload(String localFileName) {
		SharedPref theSharedPref = new SharedPref(this);
		String previousFileName = theSharedPref.getStringValue("DOWNLOADED-TUTORIAL-FILE");
		long previousFileSize = theSharedPref.getLongValue("DOWNLOADED-TUTORIAL-FILE-SIZE", -1);
		long currentFileSize = getFileSize(localFileName);

		if (previousFileName == null || previousFileName.isEmpty() || previousFileSize == -1) {
			Log.d(TAG, "[checkFileDownload] need to download file [1]");
			return true;
		}

		if (!localFileName.equals(previousFileName)) {
			Log.d(TAG, "[checkFileDownload] need to download file, different file name [2]");
			return true;
		}

		if (currentFileSize != previousFileSize) {
			Log.d(TAG, "[checkFileDownload] need to download file, different file size [3]");
			return true;
		}

		return false;
	}

	/**
	 * Runs on a worker thread. Server info is fetched first. Without it the flag is cleared and
	 * the method returns, so auto sign-in is not held up. A local copy that looks current is still
	 * downloaded again when the server CRC differs from the saved one.
	 */
	private void DownloadTutorial() {
		Log.d(TAG, "[DownloadTutorial]...");

		boolean need2download;
		String fileName = getDownloadResourceFile();
		Log.d(TAG, "[DownloadTutorial] Checking file: " + fileName);

		need2download = checkFileDownload(fileName);
		Log.d(TAG, "[DownloadTutorial] need2download: " + need2download);

		DataCenter dataCenter = new DataCenter(this.getString(R.string.data_ws));
		SharedPref theSharedPref = new SharedPref(this);

		fdi = dataCenter.getFileDownloadInfo(fileName);
		Log.d(TAG, "[DownloadTutorial] dataCenter.getFileDownloadInfo: " + (fdi == null ? "NULL" : fdi.toString()));

		// Without server info the download flag is cleared here, since the download task that
		// would otherwise clear it is never started.
		if (fdi == null) {
			Log.e(TAG, "[DownloadTutorial] Unable to get file info.");
			IsTutorialDownloading = false;
			return;
		}

		if (!need2download) {
			if (fdi != null) {
				String previousFileCRC = theSharedPref.getStringValue("DOWNLOADED-TUTORIAL-FILE-CRC");
				if (!fdi.FileCRC.equals(previousFileCRC)) {
					Log.d(TAG, String.format(
							"[DownloadTutorial] Different CRC --> internet: %s --- local: %s",
							fdi.FileCRC, previousFileCRC));
					need2download = true;
				}
			} else {
				Log.e(TAG, "[DownloadTutorial] Unable to get file info.");
				need2download = false;
			}
		}

		if (!need2download) {
			Log.d(TAG, "[DownloadTutorial] No download file.");

			IsTutorialDownloading = false;
			return;
		}

		// update sharedPreferences
		theSharedPref.putString("DOWNLOADED-TUTORIAL-FILE", fileName);
		theSharedPref.putLong("DOWNLOADED-TUTORIAL-FILE-SIZE", fdi.FileLength);
		theSharedPref.putString("DOWNLOADED-TUTORIAL-FILE-CRC", fdi.FileCRC);

		Log.d(TAG, "[DownloadTutorial] Download file: " + fdi.DownloadFileUrl);
		// The AsyncTask is created and executed on the UI thread, as classic AsyncTask requires,
		// because this method runs on a worker thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DownloadFileAsync downloadTask = new DownloadFileAsync();
				downloadTask.theOwner = FirstRun.this;
				downloadTask.execute(fdi);
			}
		});
	}

	/**
	 * Returns a width bucket as a string, defaulting to "1200". The first three buckets also need
	 * at least 320 dpi. So an 800 px screen at 240 dpi keeps "1200", while a 540 px screen gives
	 * "600".
	 */
	@SuppressWarnings("unused")
	private String CheckScreensize() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		String rt = "1200";
		int width = metrics.widthPixels;
		int density = metrics.densityDpi;

		if (width >= 1200 && density >= 320) {
			rt = "1200";
		}
		else if (width >= 1080 && density >= 320) {
			rt = "1080";
		}
		else if (width >= 720 && density >= 320) {
			rt = "720";
		}
		else if (width <= 600) {
			rt = "600";
		}
		else if (width <= 480) {
			rt = "480";
		}

		return rt;
	}


	/**
	 * Downloads the resource zip into the app's files directory with a determinate progress
	 * dialog, then unpacks it there. onPostExecute clears IsTutorialDownloading whatever happened,
	 * so doSchedule is released even after a failed download.
	 */
	private class DownloadFileAsync extends AsyncTask<FileDownloadInfo, Integer, String> {
		public Activity theOwner;
		int fileLength = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog is assigned to the activity field, so doInBackground can change its
			// message through runOnUiThread.
			progressDialog = new ProgressDialog(FirstRun.this);
			progressDialog.setTitle("Please wait...");
			progressDialog.setMessage("Updating alleVik... ");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);

			Log.d(TAG, "[ShowProgressBox] set flag WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE");
			// The dialog window is made unfocusable before show() and copies the activity's system
			// UI visibility before the flag is cleared, so it takes on the full-screen flags
			// before it gains focus.
			progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

			Log.d(TAG, "[ShowProgressBox] showingProgress.show();");
			// The maximum uses the server-reported length; onProgressUpdate clamps the values it
			// receives against fileLength.
			progressDialog.setMax((int) fdi.FileLength);
			progressDialog.setProgress(1);
			progressDialog.show();

			Log.d(TAG, "[ShowProgressBox] setSystemUiVisibility from activity");
			progressDialog.getWindow().getDecorView().
					setSystemUiVisibility(theOwner.getWindow().getDecorView().getSystemUiVisibility());

			Log.d(TAG, "[ShowProgressBox] clear WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE");
			progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}

		@Override
		protected String doInBackground(FileDownloadInfo... params) {
			Log.d(TAG, "[DownloadFileAsync] " + params[0].DownloadFileUrl);

			// The server supplies the file name, so the resolved path is checked to stay inside
			// the files directory before anything is written.
			File destFile = new File(getFilesDir() + File.separator + params[0].FileName);

			try {
				if (!isInsideFilesDir(destFile)) {
					throw new IOException("Invalid file name: " + params[0].FileName);
				}

				URL url = new URL(params[0].DownloadFileUrl);

				// this will be useful so that you can show a tipical 0-100%
				// progress bar
				fileLength = url.openConnection().getContentLength();

				// getContentLength returns -1 when the server does not report a length, and the
				// server-side FileLength is used then.
				if (fileLength == -1)
					fileLength = (int) params[0].FileLength;

				Log.d(TAG, "[DownloadFileAsync] File length: " + fileLength);

				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				FileOutputStream fileOutputStream = new FileOutputStream(destFile);
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 512);

				byte data[] = new byte[512];
				long total = 0;
				int count;

				Log.d(TAG, "[DownloadFileAsync] Downloading...");
				// read returns -1 at end of stream. Progress is the running byte total, cast to
				// int for the dialog.
				while (!isCancelled() && (count = input.read(data, 0, data.length)) >= 0) {
					bufferedOutputStream.write(data, 0, count);
					total += count;
					// publishing the progress
					publishProgress((int) total);
				}

				Log.d(TAG, "[DownloadFileAsync] Done");
				bufferedOutputStream.close();
				fileOutputStream.close();
				input.close();

				// A cancelled download leaves a partial file, which is deleted rather than
				// unzipped.
				if (isCancelled()) {
					Log.d(TAG, "[DownloadFileAsync] Cancelled. Delete file...");
					destFile.delete();
				}
				else {
					Log.d(TAG, "[DownloadFileAsync] Unzip file...");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.setMessage("Applying updates... ");
						}
					});

					// The archive is unpacked into the files directory itself, next to the
					// downloaded zip.
					ZipFile zipFile = new ZipFile(destFile.toString(),
							getFilesDir().toString() + File.separator);
					zipFile.unzip();
				}
			}
			catch (MalformedURLException mue) {
				mue.printStackTrace();
				Log.e(TAG, "[DownloadFileAsync] MalformedURLException. " + mue.getMessage());
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				Log.e(TAG, "[DownloadFileAsync] IOException. " + ioe.getMessage());
			}
			catch (Exception ex) {
				ex.printStackTrace();
				Log.e(TAG, "[DownloadFileAsync] Exception. " + ex.getMessage());
			}

			// The path is returned even after an error; onPostExecute does not inspect it.
			return destFile.toString();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			int value = values[0];
			// Clamps to the expected length: if the server reported 1000 bytes and 1200 arrive,
			// the dialog stops at 1000.
			if (value >= fileLength)
				value = fileLength;

			progressDialog.setProgress(value);
		}

		@Override
		protected void onPostExecute(String filePath) {
			super.onPostExecute(filePath);

			progressDialog.setProgress(fileLength);
			progressDialog.dismiss();
			IsTutorialDownloading = false;
		}
	}

	/**
	 * Loads the app pre-config off the UI thread. It reports 1 or -1 in isPreconfigLoaded for
	 * doSchedule's polling loop, and on success stores the config as ServiceInfo, which the
	 * Twitter logins read.
	 */
	private class DoGetPreConfigAsync extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "[DoGetPreConfigAsync] get pre-config from ws...");

			ConfigInfo info = new DataCenter(FirstRun.this.getString(R.string.data_ws)).GetAppPreconfig();
			if (info != null) {
				WorkingSession.getInstance().ServiceInfo = info;
				isPreconfigLoaded = 1;
			}
			else {
				isPreconfigLoaded = -1;
			}

			return null;
		}
	}
}
