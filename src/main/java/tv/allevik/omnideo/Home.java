/*
 * Runs the app's main screen: a TabHost with five tabs (publish, watch, hot, nearby, archive), a
 * full-screen tutorial overlay for several of those screens, a keep-alive heartbeat and location
 * reporting. Tab changes reset shared PrePublish and search state, then refresh whichever fragment
 * or activity page is showing and may raise that page's tutorial. Each tutorial is wired in
 * SetUITutorial and shown by CheckShowTutorial only while its session flag is false and its stored
 * preference is not "checked"; the OK button hides it and saves the checkbox. A worker thread
 * started in onCreate and onResume calls the data service roughly every 31 seconds until onPause
 * or onDestroy clears isRunUpdate and interrupts it. Location fixes from GPS or network are copied
 * into the logged member's social info and sent to the service on AsyncTasks.
 */
package tv.allevik.omnideo;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.android.internal.telephony.ITelephony;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import logger.Log;

import tv.allevik.omnideo.HelperUtility.Utils;
import tv.allevik.omnideo.base.FullScreenTabActivity;

/**
 * Registered as its own LocationListener in initLocation, so onLocationChanged receives both GPS
 * and network fixes until onPause removes the updates.
 */
public class Home extends FullScreenTabActivity implements LocationListener {

	private final String TAG = "Home";
	/**
	 * Name of the private SharedPreferences file that holds one "checked" or "unchecked" string
	 * per tutorial.
	 */
	private final String tutorial_name = "TUTORIAL";
	/**
	 * Static so other screens can reach the tabs without a Home reference; it holds the TabHost of
	 * the most recent Home to reach getTabHost and is null before that.
	 */
	public static TabHost tabHost;
	
	private LocationManager locationManager;
	private double latitude;
	private double longitude;
	private String provider = LocationManager.GPS_PROVIDER;
	
	private SharedPreferences sharedPreferences;
	/**
	 * One editor shared by all five OK-button listeners; each listener commits right after its
	 * put, so the write is done before the overlay's session flag is set.
	 */
	SharedPreferences.Editor writer;
	/**
	 * Values accepted by CheckShowTutorial; each selects one overlay, its preference key and its
	 * session flag, and any other value does nothing.
	 */
	public static final int PREPUBLISH = 1,WATCH = 2, HOTPEOPLE = 3, HOTSTREAM = 4, SAVE = 5;
	private LinearLayout ln_parent_tabhot, prepublish_checkbox, watch_checkbox, hotpeople_checkbox, hotstream_checkbox, save_checkbox;
	/**
	 * Checkbox state of each overlay while it is visible; since they start false, pressing OK
	 * without touching the box stores "unchecked" and the tutorial is shown again next session.
	 */
	private boolean prepublishcheck = false,watchcheck = false, hotpeoplecheck = false, hotstreamcheck = false, savecheck = false;
	private RelativeLayout prepublish_rl, watch_rl, hotpeople_rl, hotstream_rl, save_rl;
	private Button prepublish_btnok, watch_btnok, hotpeople_btnok, hotstream_btnok, save_btnok;
	/**
	 * Width-bucket folder name from getResourceFolder, set in SetUITutorial.
	 */
	private String screensize;
	
	/**
	 * Loop condition of the keep-alive thread; set true before each start and cleared in onPause
	 * and onDestroy.
	 */
	private boolean isRunUpdate;
	/**
	 * Kept so onPause and onDestroy can interrupt the running thread; onResume replaces it with a
	 * fresh Thread because a finished thread cannot be restarted.
	 */
	private Thread updateAppStillAliveThread;
	private DataCenter dataCenter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.i(TAG, "[onCreate]...");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		
		// The editor is taken once here and reused by every tutorial listener for the life of the
		// activity.
		sharedPreferences = getSharedPreferences(tutorial_name, Context.MODE_PRIVATE);
		writer = sharedPreferences.edit();
		// init Data Center
		dataCenter = new DataCenter(getString(R.string.data_ws));
		
		// Both early exits run before tabs, tutorials or the keep-alive thread are set up, so
		// nothing started below needs undoing on these paths.
		if (WorkingSession.getInstance().ExitRequesting) // exit application
		{
			Log.i(TAG, "[onCreate] ExitRequesting = true. Finishing...");
			finish();
			return;
		}
		
		// Without a logged member the heartbeat and location code would have no ID to send, so the
		// user is sent to FirstRun on a new task and this activity closes.
		if (WorkingSession.getInstance().LoggedMember == null) // go back to login screen
		{
			Log.i(TAG, "[onCreate] Go back to login screen");
			Intent it = new Intent(this, FirstRun.class);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
			finish();
			return;
		}
		
		// Config UI Tutorial Fullscreen
		SetUITutorial();
		
		Log.i(TAG, "[onCreate] get TabHost");
		tabHost = getTabHost();
		
		// Setup the tab icons
		
		try {

			// add tabs
			Log.i(TAG, "[onCreate] add tab publish");
			// Tab ids "0" to "4" are parsed back into ints by tabhostchange, so the id order here
			// must match that switch; only the publish tab gets the "first-init" extra.
			TabSpec tabspec = tabHost.newTabSpec("0").setIndicator("", getResources().getDrawable(R.drawable.tab_publish)).setContent(new Intent(this, PrePublish.class).putExtra("first-init", true));
			tabHost.addTab(tabspec);
			
			Log.i(TAG, "[onCreate] add tab watch");
			tabspec = tabHost.newTabSpec("1").setIndicator("", getResources().getDrawable(R.drawable.tab_watch)).setContent(new Intent(this, Watch.class));
			tabHost.addTab(tabspec);
			
			Log.i(TAG, "[onCreate] add tab hot");
			tabspec = tabHost.newTabSpec("2").setIndicator("", getResources().getDrawable(R.drawable.tab_hot)).setContent(new Intent(this, HotActivity.class));
			tabHost.addTab(tabspec);
			
			Log.i(TAG, "[onCreate] add tab nearby");
			tabspec = tabHost.newTabSpec("3").setIndicator("", getResources().getDrawable(R.drawable.tab_nearly)).setContent(new Intent(this, NearbyActivity.class));
			tabHost.addTab(tabspec);
			
			Log.i(TAG, "[onCreate] add tab favorites");
			tabspec = tabHost.newTabSpec("4").setIndicator("", getResources().getDrawable(R.drawable.tab_archive)).setContent(new Intent(this, ArchiveActivity.class));
			tabHost.addTab(tabspec);
			
			Log.i(TAG, "[onCreate] change tabwidget background");
			
			// The bound 5 matches the five tabs added above; with fewer tabs getChildAt would
			// return null and the exception would land in the catch below, skipping the listener
			// registration.
			for(int i = 0; i < 5; i++)
			{
				tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.bkg_tabhost_selector); // set background
			}
			
			Log.i(TAG, "[onCreate] set current tab to watch");
			
			Log.i(TAG, "[onCreate] register setOnTabChangedListener");
			
			// Registered only after every tab exists, because onTabChanged reaches into each tab's
			// activity and fragment state.
			tabHost.setOnTabChangedListener(tabhostchange);
		
		} catch (Exception ex) {

			// A failure while building tabs is only logged; onCreate goes on to start the
			// heartbeat and the tutorial check either way.
			Log.i(TAG, "[onCreate] " + ex.getMessage());
			ex.printStackTrace();
		}
		
		// Setting the flag here keeps onResume from starting a second thread right after creation,
		// since it only starts one when isRunUpdate is false.
		isRunUpdate = true;
		updateAppStillAliveThread = new Thread(doUpdateApplicationStillAlive);
		updateAppStillAliveThread.start();
		
		// The publish tab is current at start and no tab change fires for it, so its tutorial is
		// checked directly.
		CheckShowTutorial(PREPUBLISH);
		
		Log.i(TAG, "[onCreate] Done");
	}
	
	/**
	 * Looks up an overlay's views and attaches its listeners only when that tutorial's session
	 * flag is false; otherwise the fields stay null. CheckShowTutorial tests the same flag before
	 * touching them, and the flags only move from false to true, so a null view is never reached.
	 */
	private void SetUITutorial() {
		screensize = getResourceFolder();
		Log.i(TAG, "Screen size: " + screensize);
		// The tab container that each overlay hides while it is shown and each OK button shows
		// again.
		ln_parent_tabhot = (LinearLayout) findViewById(R.id.parent_tabhost);
		
		if(!WorkingSession.getInstance().tutorialSession.ShowPrepublish){
			prepublish_rl = (RelativeLayout) findViewById(R.id.prepublish_tutorial_fullscreen);
			prepublish_btnok = (Button) findViewById(R.id.prepublish_tutorial_btnok);
			prepublish_checkbox = (LinearLayout) findViewById(R.id.prepublish_tutorial_checkbox);
			
			prepublish_btnok.setOnClickListener(prepublish_btnok_click);
			prepublish_checkbox.setOnClickListener(prepublish_checkbox_click);
		}

		if(!WorkingSession.getInstance().tutorialSession.ShowWatch){
			watch_rl = (RelativeLayout) findViewById(R.id.watch_tutorial_fullscreen);
			watch_btnok = (Button) findViewById(R.id.watch_tutorial_btnok);
			watch_checkbox = (LinearLayout) findViewById(R.id.watch_tutorial_checkbox);
			
			watch_btnok.setOnClickListener(watch_btnok_click);
			watch_checkbox.setOnClickListener(watch_checkbox_click);
		}

		if(!WorkingSession.getInstance().tutorialSession.ShowHotPeople){
			hotpeople_rl = (RelativeLayout) findViewById(R.id.hotpeople_tutorial_fullscreen);
			hotpeople_btnok = (Button) findViewById(R.id.hotpeople_tutorial_btnok);
			hotpeople_checkbox = (LinearLayout) findViewById(R.id.hotpeople_tutorial_checkbox);
			
			hotpeople_btnok.setOnClickListener(hotpeople_btnok_click);
			hotpeople_checkbox.setOnClickListener(hotpeople_checkbox_click);
		}
		if(!WorkingSession.getInstance().tutorialSession.ShowHotStream){
			hotstream_rl = (RelativeLayout) findViewById(R.id.hotstream_tutorial_fullscreen);
			hotstream_btnok = (Button) findViewById(R.id.hotstream_tutorial_btnok);
			hotstream_checkbox = (LinearLayout) findViewById(R.id.hotstream_tutorial_checkbox);
			
			hotstream_btnok.setOnClickListener(hotstream_btnok_click);
			hotstream_checkbox.setOnClickListener(hotstream_checkbox_click);
		}
		if(!WorkingSession.getInstance().tutorialSession.ShowSave){
			save_rl = (RelativeLayout) findViewById(R.id.save_tutorial_fullscreen);
			save_btnok = (Button) findViewById(R.id.save_tutorial_btnok);
			save_checkbox = (LinearLayout) findViewById(R.id.save_tutorial_checkbox);
			
			save_btnok.setOnClickListener(save_btnok_click);
			save_checkbox.setOnClickListener(save_checkbox_click);
		}
		
	}
	/*
	 * Set Background tutorial
	 */
	private void SetBackgroundTutorial(RelativeLayout obj, String path){
		// Builds the path filesDir/<width bucket>/<path>.jpg, e.g. files/720/watch_tutorial.jpg on
		// a 700-pixel-wide screen; when the file is missing or cannot be decoded, decodeFile
		// returns null and the overlay gets a transparent background instead.
		try {
			String filename = getFilesDir() + File.separator + getResourceFolder();
			Bitmap bitmap = BitmapFactory.decodeFile(filename +"/" + path + ".jpg"); 
			Resources res = this.getResources();
			if(bitmap == null){
				// "#00FFFFFF" has alpha 00, so the overlay shows nothing behind its own child
				// views.
				obj.setBackgroundColor(Color.parseColor("#00FFFFFF"));
			}else{
				obj.setBackground(new BitmapDrawable(res, bitmap));
			}
		} catch (Exception ex) {

			Log.e(TAG, "[SetBackgroundTutorial] " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	/**
	 * Same folder scheme as SetBackgroundTutorial but with a .png file, e.g.
	 * files/1080/check_tutorial.png on a 1000-pixel-wide screen; the folder is recomputed here
	 * from the current display width.
	 */
	private void SetImage_Checkbox_Tutorial(LinearLayout obj, String path, String screen){
		String filename = getFilesDir() + File.separator + getResourceFolder();
		Bitmap bitmap = BitmapFactory.decodeFile(filename +"/" + path + ".png"); 
		Resources res = this.getResources();
		obj.setBackground(new BitmapDrawable(res, bitmap));
	}
	
	/**
	 * Picks the smallest bucket not below the display width in pixels: 480 maps to "480", 481 to
	 * 600 to "600", 768 to "1080", and anything wider than 1080 to "1200", which is a folder name
	 * and not an upper limit.
	 */
	private String getResourceFolder() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
	 
		String sfolderPath = "";
		if (metrics.widthPixels <=480) {
			sfolderPath = "480";
	 	} else if (metrics.widthPixels <=600) {
	 		sfolderPath = "600";
	 	} else if (metrics.widthPixels <= 720) {
	 		sfolderPath = "720";
	 	} else if (metrics.widthPixels <= 1080) {
	 		sfolderPath = "1080";
	 	} else {
	 		sfolderPath = "1200";
	 	}
 
		return sfolderPath;
	}

	@Override
	protected void onPause() {

		Log.i(TAG, "[onPause]...");
		super.onPause();

		// locationManager is assigned at the very start of initLocation, before the permission
		// check, and onResume always runs initLocation before a pause can happen, so it is set
		// here.
		locationManager.removeUpdates(this);

		// The flag is cleared before the interrupt so the loop also stops at its next check if the
		// interrupt arrives outside the sleep.
		isRunUpdate = false;
		if(updateAppStillAliveThread != null)
			updateAppStillAliveThread.interrupt();
	}
	
	@Override
	public void onResume() {

		Log.i(TAG, "[onResume]...");
		super.onResume();

		Log.i(TAG, "[onResume] do garbage collector");
		System.gc();

		// onCreate's check runs only once; an exit requested while another screen was in front is
		// acted on here when Home comes back.
		if (WorkingSession.getInstance().ExitRequesting) // exit application
		{
			Log.i(TAG, "[onResume] ExitRequesting = true. Finishing...");
			finish();
			return;
		}

		// Runs on every resume to register again the location updates that onPause removed.
		initLocation();

		// onPause ended the keep-alive thread; it runs again while Home is shown.
		if (!isRunUpdate) {
			isRunUpdate = true;
			updateAppStillAliveThread = new Thread(doUpdateApplicationStillAlive);
			updateAppStillAliveThread.start();
		}
		
		// The extra is read and then removed, so a later resume with the same intent does not
		// switch tabs again; only the value 2 moves to the watch tab at index 1.
		int retFromActivity = getIntent().getIntExtra("RETURN-FROM-TAB", 0);
		getIntent().removeExtra("RETURN-FROM-TAB");

		if (retFromActivity == 2) {

			tabHost.setCurrentTab(1); // show watch tab
			
		}
		
		// Detect screen size
		String screensize = Utils.DetectScreenSize(this);
		// Publishes the detected screen size in the shared session for other screens to read.
		WorkingSession.getInstance().ScreenSize = screensize;
	}

	@Override
	protected void onDestroy() {

		Log.i(TAG, "[onDestroy]...");

		super.onDestroy();
		
		try {

			// Resets the shared live and replay search fields so a later Home starts with no
			// search conditions.
			WorkingSession.getInstance().Search_category_selectedNone = false;
			WorkingSession.getInstance().Search_live_category = "";
			WorkingSession.getInstance().Search_live_content = "";
			WorkingSession.getInstance().Search_replay_category = "";
			WorkingSession.getInstance().Search_replay_content = "";
			
			// Stops the heartbeat as in onPause; this also covers a destroy that skips the usual
			// pause path.
			isRunUpdate = false;
			
			if(updateAppStillAliveThread != null)
				updateAppStillAliveThread.interrupt();
			
			// Drops the image loader's in-memory bitmaps; its disk cache is not touched by this
			// call.
			ImageLoader.getInstance().clearMemoryCache();
			Log.i(TAG, "Clear memory cache ImageLoader");

		} catch (Exception ex) {

			Log.e(TAG, "[onDestroy] " + ex.getMessage());
			ex.printStackTrace();
		}
		
		
	}

	@Override
	public void onBackPressed() {

		Log.i(TAG, "[onBackPressed] ...");
		
		// Only the "Yes" listener finishes the activity; "No" passes no listener.
		WorkingSession.getInstance().ShowConfirmDialog(this, "Confirmation", "Are you sure you want to exit?", "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            
            	finish();
            }
        }, "No", null);
	}
	
	/**
	 * Registers for GPS and, when needed, network updates, then uses the last known fix at once so
	 * the session has coordinates before any live fix arrives. The outer try catches failures such
	 * as a missing location service and only logs them.
	 */
	private void initLocation() {

		try {
			
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		//Permission is Automatically Granted During App Installation if using Android API < 23 (Marshmallow, 6.0) 
		//If API is >= 23, the permission has to be granted at runtime
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
			&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			// Returns only on API 23 and up when both fine and coarse location are denied; either
			// grant alone lets the method go on.
			return;
		}

		boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		Location locCache = null;
		
		if (isGPS) {
			
			try {
				
				// Asks for fixes at least 1000 ms and 50 metres apart; an exception from either
				// call leaves locCache null, so the network provider is tried next.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 50, this);
				
				locCache = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				
			} catch (Exception ex) {}
		}

        // Network is used only when GPS gave no cached fix, so with GPS enabled and a cached GPS
        // fix no network updates are registered.
        if (isNetwork && locCache == null) {
        	
        	try {

				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 50, this);
				
				locCache = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				
			} catch (Exception ex) {}
        }

        // With no cached fix the registered updates stay active, so onLocationChanged may still
        // supply a position later.
        if (locCache == null) {
        	
        	Log.i(TAG, "[initLocation] can not get cache location");
        	
            return;
        }

        try {

        	// The cached coordinates are stored in the session first, then sent on a worker
        	// thread; doInBackground checks the member again because it runs later and the session
        	// may change in between.
        	if (WorkingSession.getInstance().LoggedMember != null && WorkingSession.getInstance().LoggedMember.SocialNetworkInfo != null) {
    			
    			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Latitude = locCache.getLatitude();
    			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Longitude = locCache.getLongitude();
    			
    			//Update location to WS
    			new AsyncTask<Location, Void, Void>() {

    				@Override
    				protected Void doInBackground(Location... params) {

    	    		        if (WorkingSession.getInstance().LoggedMember != null && WorkingSession.getInstance().LoggedMember.SocialNetworkInfo != null) {
    	    		        	
    	    		        	Log.i(TAG, "Update location to WS...");
    	    		        	
    	    		        	// The service result is only logged; a failed update is not
    	    		        	// retried here.
    	    		        	int result = dataCenter.Updatelocation(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, params[0].getLatitude(), params[0].getLongitude());
    		    						    		        	    		        	
    	    		        	Log.i(TAG, "Update Location result: " + String.valueOf(result));
    	    		        }

    					return null;
    				}
    			}.execute(locCache);
    		}
        	
		} catch (Exception ex) {

			Log.i(TAG, "[initLocation" + ex.getMessage());
		}

		} catch (Exception ex) {
			
			Log.i(TAG, ex.toString());
		
		}
	}
	
	
	
	/**
	 * Limits onLocationChanged to one server update per activity instance; later fixes only
	 * refresh the in-memory coordinates. initLocation's cached-fix update ignores this flag, so
	 * each resume can still send one.
	 */
	private boolean isLocationUpdated = false;
	
	/**
	 * Called on the main thread for each fix from either registered provider.
	 */
	public void onLocationChanged(Location location) {

		Log.i(TAG, "[onLocationChanged] "+" Location --> latitude: " + location.getLatitude() + ", longitude " + location.getLongitude());
		
		
		// The flag is set before the task starts, so a burst of fixes sends only the first one.
		if(!isLocationUpdated) {
			
			isLocationUpdated = true;
			
			//Update location to WS
			new AsyncTask<Location, Void, Void>() {

				@Override
				protected Void doInBackground(Location... params) {

	    		        if (WorkingSession.getInstance().LoggedMember != null && WorkingSession.getInstance().LoggedMember.SocialNetworkInfo != null) {
	    		        	
	    		        	Log.i(TAG, "[onLocationChanged] Update location to WS...");
	    		        	
	    		        	int result = dataCenter.Updatelocation(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, params[0].getLatitude(), params[0].getLongitude());
		    						    		        	    		        	
	    		        	Log.i(TAG, "Update Location result: " + String.valueOf(result));
	    		        } 
	    				
					return null;
				}
			}.execute(location);
		}
		
		// Every fix, not only the first, updates the session coordinates that other screens read.
		if (WorkingSession.getInstance().LoggedMember != null && WorkingSession.getInstance().LoggedMember.SocialNetworkInfo != null) {
			
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Latitude = location.getLatitude();
			WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Longitude = location.getLongitude();
		}
	}

	/**
	 * Only logs; provider status does not change registration or stored coordinates.
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {

		Log.i(TAG, "[onStatusChanged] " + " provider --> status: " + status);
		
	}

	public void onProviderEnabled(String provider) {

		Log.i(TAG, "[onProviderEnabled] " + " provider: " + provider);
		
	}

	public void onProviderDisabled(String provider) {

		Log.i(TAG, "[onProviderDisabled] " + " provider: " + provider);
		
	}
	
	/**
	 * Every switch first resets PrePublish's chat, category and social-click statics and clears
	 * search conditions, then refreshes the page now visible in the chosen tab. Pages are
	 * refreshed only when their instance exists and, for most of them, their create flag is false,
	 * so a page still building its view is left alone.
	 */
	private TabHost.OnTabChangeListener tabhostchange = new TabHost.OnTabChangeListener() {
		
		@Override
		public void onTabChanged(String tabId) {
			
			Log.i(TAG, "[onTabChanged] " + tabId);
			
			PrePublish.EnableChat = true;
			PrePublish.categorySelected = "Pick a Category";
			PrePublish.ico_TWClick = 0;
			PrePublish.ico_FBClick = 0;
			
			WorkingSession.getInstance().ClearSearchCondition();

			
			// Ids are the strings "0" to "4" set in onCreate; an id that is not a number would
			// throw NumberFormatException.
			switch (Integer.parseInt(tabId)) {
			case 0: 
				CheckShowTutorial(PREPUBLISH);	
				
				break;
				
			case 1: // watch
				
				// Read from Home's own intent and never removed here, so while the extra is set
				// every switch to the watch tab ends on the replay page.
				boolean IsReplay = getIntent().getBooleanExtra("IS-REPLAY", false);
	
				// Page 0 is live, which also raises the watch tutorial; page 1 is replay, which
				// has no tutorial.
				if(Watch.getInstance().getCurrentPage() == 0)
				{
					CheckShowTutorial(WATCH);
					if (WatchLiveFragment.getInstance() != null && !WatchLiveFragment.getInstance().IsCreateView) {
						
						WatchLiveFragment.getInstance().RefreshDataOnSwipe();
					}
					
				} else if(Watch.getInstance().getCurrentPage() == 1)
				{

					if (WatchReplayFragment.getInstance() != null && !WatchReplayFragment.getInstance().IsCreateView) {
						
						WatchReplayFragment.getInstance().RefreshDataOnSwipe();
					}
				}
				
				Watch.SetTabActivity(Home.this);
				
				
				// The refresh above used the page that was current before this switch; the replay
				// page is selected only afterwards.
				if (IsReplay) {
					Watch.getInstance().setCurrentPage(1);
				}

				break;
				
			case 2: // hot
				
				// currentpage 0 is the hot stream page and 1 the hot people page, each with its
				// own tutorial; only one of the two ifs can match.
				if(HotActivity.currentpage == 0)
				{
					CheckShowTutorial(HOTSTREAM);
					if (HotStreamFragment.getInstance() != null && !HotStreamFragment.getInstance().IsCreateView) {
						
						HotStreamFragment.getInstance().RefreshDataOnSwipe();
					}
				}
				if(HotActivity.currentpage == 1)
				{
					CheckShowTutorial(HOTPEOPLE);
					if (HotPeopleFragment.getInstance() != null && !HotPeopleFragment.getInstance().IsCreateView) {
						Log.i("HotPeopleFragment", "Home call");
						HotPeopleFragment.getInstance().RefreshDataOnSwipe();
					}
					
				}
				HotActivity.SetTabActivity(Home.this);
				break;
				
			case 3: // near by
				
				// Nearby has no tutorial; it is refreshed only when its instance exists and
				// IsCreate is false.
				if (NearbyActivity.getInstance() != null && !NearbyActivity.getInstance().IsCreate) {
					
					NearbyActivity.getInstance().RefreshDataOnSwipe();
				}
				
				break;
				
			case 4: // archive 
			{
			// Only the favorites page raises the save tutorial; the watched and shared pages
			// refresh whenever their instance exists, without a create-flag check.
			if(ArchiveActivity.currentpage == 0)
			{
				CheckShowTutorial(SAVE);
				if (ArchiveFavoriteFragment.getInstance() != null && !ArchiveFavoriteFragment.getInstance().GetIsCreate()) {
					
					ArchiveFavoriteFragment.getInstance().RefreshDataOnSwipe();
				}
				
			} else if(ArchiveActivity.currentpage == 1)
			{

				if (ArchiveWatchedFragment.getInstance() != null) {
					
					ArchiveWatchedFragment.getInstance().RefreshDataOnSwipe();
				}
			} else if(ArchiveActivity.currentpage == 2)
			{

				if (ArchiveSharedFragment.getInstance() != null) {
					
					ArchiveSharedFragment.getInstance().RefreshDataOnSwipe();
				}
			}
				
			ArchiveActivity.SetTabActivity(Home.this); 
				
			}
				
				break;
				
			default:
				break;
			}
		}
	};

	/**
	 * Hides the overlay, shows the tabs again, stores "checked" if the box was ticked (so
	 * CheckShowTutorial skips it in later sessions) or "unchecked" otherwise, and sets the session
	 * flag so it is not shown again this session.
	 */
	private OnClickListener prepublish_btnok_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			prepublish_rl.setVisibility(View.GONE);
			ln_parent_tabhot.setVisibility(View.VISIBLE);
			if(prepublishcheck)
			{
				writer.putString("prepublish_tutorial", "checked");
			}else{
				writer.putString("prepublish_tutorial", "unchecked");
			}
			writer.commit();
			
			WorkingSession.getInstance().tutorialSession.ShowPrepublish = true;
		}
	};
	/**
	 * Flips the flag and swaps the box image; the value is only saved when OK is pressed.
	 */
	private OnClickListener prepublish_checkbox_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(!prepublishcheck)
			{
				prepublishcheck = true;
				SetImage_Checkbox_Tutorial(prepublish_checkbox, "check_tutorial", screensize);
			}else{
				prepublishcheck = false;
				SetImage_Checkbox_Tutorial(prepublish_checkbox, "uncheck_tutorial", screensize);
			}
		}
	};
	
	/**
	 * Same as the publish OK button, with key watch_tutorial and flag ShowWatch.
	 */
	private OnClickListener watch_btnok_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			watch_rl.setVisibility(View.GONE);
			ln_parent_tabhot.setVisibility(View.VISIBLE);
			if(watchcheck)
			{
				writer.putString("watch_tutorial", "checked");
			}else{
				writer.putString("watch_tutorial", "unchecked");
			}
			writer.commit();
			
			WorkingSession.getInstance().tutorialSession.ShowWatch = true;
		}
	};
	/**
	 * Toggles the watch box the same way as the publish box.
	 */
	private OnClickListener watch_checkbox_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(!watchcheck)
			{
				watchcheck = true;
				SetImage_Checkbox_Tutorial(watch_checkbox, "check_tutorial", screensize);
			}else{
				watchcheck = false;
				SetImage_Checkbox_Tutorial(watch_checkbox, "uncheck_tutorial", screensize);
			}
		}
	};
	
	/**
	 * Same as the publish OK button, with key hotpeople_tutorial and flag ShowHotPeople.
	 */
	private OnClickListener hotpeople_btnok_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hotpeople_rl.setVisibility(View.GONE);
			ln_parent_tabhot.setVisibility(View.VISIBLE);
			if(hotpeoplecheck)
			{
				writer.putString("hotpeople_tutorial", "checked");
			}else{
				writer.putString("hotpeople_tutorial", "unchecked");
			}
			writer.commit();
			
			WorkingSession.getInstance().tutorialSession.ShowHotPeople = true;
		}
	};
	/**
	 * Toggles the hot people box the same way as the publish box.
	 */
	private OnClickListener hotpeople_checkbox_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(!hotpeoplecheck)
			{
				hotpeoplecheck = true;
				SetImage_Checkbox_Tutorial(hotpeople_checkbox, "check_tutorial", screensize);
			}else{
				hotpeoplecheck = false;
				SetImage_Checkbox_Tutorial(hotpeople_checkbox, "uncheck_tutorial", screensize);
			}
			
		}
	};
	
	/**
	 * Same as the publish OK button, with key hotstream_tutorial and flag ShowHotStream.
	 */
	private OnClickListener hotstream_btnok_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hotstream_rl.setVisibility(View.GONE);
			ln_parent_tabhot.setVisibility(View.VISIBLE);
			if(hotstreamcheck)
			{
				writer.putString("hotstream_tutorial", "checked");
			}else{
				writer.putString("hotstream_tutorial", "unchecked");
			}
			writer.commit();
			
			WorkingSession.getInstance().tutorialSession.ShowHotStream = true;
		}
	};
	
	/**
	 * Toggles the hot stream box the same way as the publish box.
	 */
	private OnClickListener hotstream_checkbox_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(!hotstreamcheck)
			{
				hotstreamcheck = true;
				SetImage_Checkbox_Tutorial(hotstream_checkbox, "check_tutorial", screensize);
			}else{
				hotstreamcheck = false;
				SetImage_Checkbox_Tutorial(hotstream_checkbox, "uncheck_tutorial", screensize);
			}
			
		}
	};
	
	/**
	 * Same as the publish OK button, with key save_tutorial and flag ShowSave.
	 */
	private OnClickListener save_btnok_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			save_rl.setVisibility(View.GONE);
			ln_parent_tabhot.setVisibility(View.VISIBLE);
			if(savecheck)
			{
				writer.putString("save_tutorial", "checked");
			}else{
				writer.putString("save_tutorial", "unchecked");
			}
			writer.commit();
			
			WorkingSession.getInstance().tutorialSession.ShowSave = true;
		}
	};
	
	/**
	 * Toggles the save box the same way as the publish box.
	 */
	private OnClickListener save_checkbox_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(!savecheck)
			{
				savecheck = true;
				SetImage_Checkbox_Tutorial(save_checkbox, "check_tutorial", screensize);
			}else{
				savecheck = false;
				SetImage_Checkbox_Tutorial(save_checkbox, "uncheck_tutorial", screensize);
			}
			
		}
	};
	
	
	/**
	 * On any broadcast it reads the call state and, only while ringing, ends the call through
	 * TelecomManager; failures are logged.
	 */
	private BroadcastReceiver receive = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent arg1) {
			// receiver phone call telephony
			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			
			int state = telephony.getCallState();
			
			if (state == TelephonyManager.CALL_STATE_RINGING) {

				try {

					telephony = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					
					Class<?> c = Class.forName(telephony.getClass().getName());
					
					Method m = c.getDeclaredMethod("getITelephony");
					
					m.setAccessible(true);
					
					ITelephony itelephony = (ITelephony) m.invoke(telephony);
					
					((android.telecom.TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall(); // End call phone
					
					Log.i(TAG, "Disconnect phone call success");

				} catch (Exception ex) {

					Log.i(TAG, ex.getMessage());
				}
			}
		}};
	
	private Runnable doUpdateApplicationStillAlive = new Runnable() {

		@Override
		public void run() {
			
			// Reference time for the heartbeat; it moves forward each time a call is due.
			Time timeRefresh = new Time();
			
			timeRefresh.setToNow();
			
			// The loop is started from onCreate and again from onResume after a pause. It ends
			// when onPause or onDestroy interrupts it, or after the current sleep once isRunUpdate
			// is cleared.
			while (isRunUpdate) {

				try {
					
					Thread.sleep(1000);

					Time timeNow = new Time();
					timeNow.setToNow();
					
			        // toMillis(true) ignores daylight-saving adjustment; with one-second sleeps
			        // the gap reaches 31 seconds after about 31 passes, so the first call comes
			        // roughly 31 seconds after start and then about every 31 seconds.
			        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeNow.toMillis(true) - timeRefresh.toMillis(true)); 
					if(seconds > 30)
					{
						
						// A null member or social info throws here, before timeRefresh moves, so
						// the generic catch logs it and the call is retried on each later pass.
						Log.i(TAG, "[doUpdateApplicationStillAlive] SocialNetworkInfo.ID: " + WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);

						// the refresh time moves on even if the call below fails
						timeRefresh = timeNow;

						dataCenter.IamALive(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
						
						Log.i(TAG, "[doUpdateApplicationStillAlive] Done");
					}
					
				} catch (InterruptedException ex) {
					
					// An interrupt from onPause or onDestroy usually lands in the sleep. Breaking here stops
					// the thread even if isRunUpdate is still true.
					Log.i(TAG, "[doUpdateApplicationStillAlive] Thread interrupted");
					
					break;
					
				} catch (Exception ex) {

					Log.i(TAG, "[doUpdateApplicationStillAlive] Exception " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		}
	};
	
	
	/**
	 * For each tutorial it does nothing once the session flag is true; otherwise it shows the
	 * overlay and hides the tabs when the stored value is empty or "unchecked", and only hides the
	 * overlay when it is "checked". The matching views exist because SetUITutorial looked them up
	 * under the same flag.
	 */
	public void CheckShowTutorial(int tutorial){
		String getPref= "";
		switch (tutorial) {
		case PREPUBLISH:
			// check show prepublish
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The overlay is considered only for rotations other than 0 and 180, such as
					// 90 or 270; otherwise the tutorial is only logged as disabled.
					if((PrePublish.takePictureRotation != 0) && (PrePublish.takePictureRotation != 180))
					{
						if(!WorkingSession.getInstance().tutorialSession.ShowPrepublish){
							String prepublishPref = sharedPreferences.getString("prepublish_tutorial", "");
							if(prepublishPref.equalsIgnoreCase("") || prepublishPref.equalsIgnoreCase("unchecked")){
								SetBackgroundTutorial(prepublish_rl, "prepublish_tutorial");
								SetImage_Checkbox_Tutorial(prepublish_checkbox, "uncheck_tutorial", screensize);
								prepublish_rl.setVisibility(View.VISIBLE);
								ln_parent_tabhot.setVisibility(View.GONE);
							}else{
								prepublish_rl.setVisibility(View.GONE);
							}
						}
					}else{
						Log.i(TAG, "Disable tutorial");
					}
					
				}
			}, 1000);
			break;
		case WATCH:		
			if(!WorkingSession.getInstance().tutorialSession.ShowWatch){
				getPref = sharedPreferences.getString("watch_tutorial", "");
				if(getPref.equalsIgnoreCase("") || getPref.equalsIgnoreCase("unchecked")){
					SetBackgroundTutorial(watch_rl, "watch_tutorial");
					SetImage_Checkbox_Tutorial(watch_checkbox, "uncheck_tutorial", screensize);
					watch_rl.setVisibility(View.VISIBLE);
					ln_parent_tabhot.setVisibility(View.GONE);
				}else{
					watch_rl.setVisibility(View.GONE);
				}
			}
			
			break;
		case HOTPEOPLE:
			if(!WorkingSession.getInstance().tutorialSession.ShowHotPeople){
				getPref = sharedPreferences.getString("hotpeople_tutorial", "");
				if(getPref.equalsIgnoreCase("") || getPref.equalsIgnoreCase("unchecked")){
					// The image names differ from the preference keys: hot_people_tutorial here
					// and saved_tutorial below, while the keys are hotpeople_tutorial and
					// save_tutorial.
					SetBackgroundTutorial(hotpeople_rl, "hot_people_tutorial");
					SetImage_Checkbox_Tutorial(hotpeople_checkbox, "uncheck_tutorial", screensize);
					hotpeople_rl.setVisibility(View.VISIBLE);
					ln_parent_tabhot.setVisibility(View.GONE);
				}else{
					hotpeople_rl.setVisibility(View.GONE);
				}
			}
			
			break;
		case HOTSTREAM:
			if(!WorkingSession.getInstance().tutorialSession.ShowHotStream){
				getPref = sharedPreferences.getString("hotstream_tutorial", "");
				if(getPref.equalsIgnoreCase("") || getPref.equalsIgnoreCase("unchecked")){
					SetBackgroundTutorial(hotstream_rl, "hot_stream_tutorial");
					SetImage_Checkbox_Tutorial(hotstream_checkbox, "uncheck_tutorial", screensize);
					hotstream_rl.setVisibility(View.VISIBLE);
					ln_parent_tabhot.setVisibility(View.GONE);
				}else{
					hotstream_rl.setVisibility(View.GONE);
				}
			}
			
			break;
		case SAVE:
			if(!WorkingSession.getInstance().tutorialSession.ShowSave){
				getPref = sharedPreferences.getString("save_tutorial", "");
				if(getPref.equalsIgnoreCase("") || getPref.equalsIgnoreCase("unchecked")){
					SetBackgroundTutorial(save_rl, "saved_tutorial");
					SetImage_Checkbox_Tutorial(save_checkbox, "uncheck_tutorial", screensize);
					save_rl.setVisibility(View.VISIBLE);
					ln_parent_tabhot.setVisibility(View.GONE);
				}else{
					save_rl.setVisibility(View.GONE);
				}
			}
			
			break;

		default:
			break;
		}
	}
	private void Parse4Notification_GetIDAndSave(){
		
		if(WorkingSession.getInstance().installationId != null && !WorkingSession.getInstance().installationId.isEmpty()){
		}
	}
}
