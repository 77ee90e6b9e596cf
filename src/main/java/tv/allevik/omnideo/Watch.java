/*
 * Portrait tab screen with a two-page ViewPager, live at index 0 and replay otherwise, plus search
 * and settings buttons. SetUI binds the views and click listeners; SetData installs
 * WatchFragmentAdapter and a page listener that recolors the tab headers, clears the search
 * condition and tells each fragment whether to refresh. The search button opens
 * SearchDialogActivity with the current page's type, and onActivityResult stores the returned
 * terms in WorkingSession for that page. The constructor keeps the newest instance in a static
 * field for getInstance. Selecting page 0 casts the static tabActivity to Home, so SetTabActivity
 * needs a Home before then.
 */
package tv.allevik.omnideo;

import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import logger.Log;

import tv.allevik.omnideo.base.FullScreenFragmentActivity;

public class Watch extends FullScreenFragmentActivity {

	private final String TAG = "Watch";
	private ImageButton btn_search,btn_setting;
	private LinearLayout tv_live, tv_replay, ln_livetab,ln_replaytab;
	private ViewPager viewPager;

	/**
	 * Static, so it is shared by every Watch instance until SetTabActivity is called again.
	 */
	private static TabActivity tabActivity;
	public static void SetTabActivity(TabActivity activity)
	{
		tabActivity = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "[onCreate]...");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.watch_screen_activity);
		// Locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		SetUI();
		SetData();
		
		Log.d(TAG, "[onCreate] Done");
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "[onPause]...");
		super.onPause();
	}
	
	@Override
	public void onDetachedFromWindow() {
		Log.d(TAG, "[onDetachedFromWindow]...");
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "[onDestroy]...");
		super.onDestroy();
	}
	
	private void SetUI()
	{
		btn_search = (ImageButton)findViewById(R.id.watch_btnsearch);
		btn_search.setOnClickListener(btn_search_click);
		
		btn_setting = (ImageButton)findViewById(R.id.watch_btnsetting);
		btn_setting.setOnClickListener(btn_setting_click);
		
		tv_live = (LinearLayout)findViewById(R.id.watch_activity_tvlive);
		tv_live.setOnClickListener(ln_livetab_click);
		
		tv_replay = (LinearLayout)findViewById(R.id.watch_activity_tvreplay);
		tv_replay.setOnClickListener(ln_replaytab_click);
		
		ln_livetab = (LinearLayout)findViewById(R.id.watch_activity_livetab);
		ln_livetab.setOnClickListener(ln_livetab_click);
		
		ln_replaytab = (LinearLayout)findViewById(R.id.watch_activity_replaytab);
		ln_replaytab.setOnClickListener(ln_replaytab_click);
		
		viewPager = (ViewPager) findViewById(R.id.vpPager);
	}
	
	/**
	 * Each construction overwrites this, so getInstance returns the most recently constructed
	 * Watch, or null before any.
	 */
	private static Watch theInstance = null;
	public Watch() {
		theInstance = this;
	}
	public static Watch getInstance(){
		return theInstance;
	}
	private void SetData()
	{
		WatchFragmentAdapter adapter = new WatchFragmentAdapter(getSupportFragmentManager(), this);
		
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				Log.d(TAG, "[viewPager.onPageSelected] index="+index);
				// Switching pages drops any search condition held in WorkingSession.
				WorkingSession.getInstance().ClearSearchCondition();
				
				// Index 0 is the live page; any other index takes the replay branch.
				if(index == 0)
				{
					// go LiveFragment
					tv_live.setBackgroundResource(R.drawable.background_button_hot_activity);
					tv_replay.setBackgroundResource(0);
					((Home)tabActivity).CheckShowTutorial(Home.WATCH);
					if(WatchLiveFragment.getInstance() != null)
					{
						// if data was not loaded, refresh
						if(WatchLiveFragment.getInstance() != null && !WatchLiveFragment.getInstance().IsCreateView)
						{
							WatchLiveFragment.getInstance().RefreshDataOnSwipe();
						}
						
						// check for loading stream from replay
						WatchReplayFragment.getInstance().toggleRefreshData(true);
						
						WatchReplayFragment.getInstance().ReleaseMemory();
						
						WatchLiveFragment.getInstance().toggleRefreshData(false);
					}
				}
				else
				{
					// go ReplayFragment
					tv_live.setBackgroundResource(0);
					tv_replay.setBackgroundResource(R.drawable.background_button_hot_activity);
					
					// if data was not loaded, refresh
					if(WatchReplayFragment.getInstance() != null)
					{
						// check for loading stream from live
						if(!WatchReplayFragment.getInstance().IsCreateView)
						{
							WatchReplayFragment.getInstance().RefreshDataOnSwipe();
						}
						
						WatchReplayFragment.getInstance().toggleRefreshData(false);
						
						WatchLiveFragment.getInstance().toggleRefreshData(true);
					}
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "[onBackPressed] ...");
		
		WorkingSession.getInstance().ShowConfirmDialog(Watch.this, "Confirmation", "Are you sure you want to exit?", "Yes", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						
						// go to Home
						Intent intent = new Intent(Watch.this, Home.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(intent);
						
						// UserStreamsActivity reads ExitRequesting in onResume and finishes, so
						// screens left behind close when shown again.
						WorkingSession.getInstance().ExitRequesting = true;
						
						// finish this activity
						startActivity(intent);
						finish();
				    }
        	}, "No", null);
	}
	
	private View.OnClickListener ln_livetab_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tv_live.setBackgroundResource(R.drawable.background_button_hot_activity);
			tv_replay.setBackgroundResource(0);
			// Changing the current item makes ViewPager call onPageSelected, which runs the
			// refresh logic above.
			viewPager.setCurrentItem(0);
		}
	};
	
	private View.OnClickListener ln_replaytab_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tv_live.setBackgroundResource(0);
			tv_replay.setBackgroundResource(R.drawable.background_button_hot_activity);
			viewPager.setCurrentItem(1);
		}
	};

	/**
	 * The same number is sent to the dialog as the "resultcode" extra and checked against
	 * resultCode on return.
	 */
	private final int RESULTCODE_SEARCH_WATCH = 102;
	private View.OnClickListener btn_search_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Watch.this, SearchDialogActivity.class);
			intent.putExtra("searchtype", "searchstream");
			intent.putExtra("resultcode", RESULTCODE_SEARCH_WATCH);
			// When getCurrentPage is -1, no "type" extra is added.
			if(getCurrentPage() == 0){
				intent.putExtra("type", "live");
			}
			else if(getCurrentPage() == 1){
				intent.putExtra("type", "replay");
			}
			startActivityForResult(intent, RESULTCODE_SEARCH_WATCH);
		}
	};
	
	private View.OnClickListener btn_setting_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Watch.this, SettingActivity.class);
			startActivity(intent);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The match is on resultCode, the value the dialog was given in the "resultcode" extra.
		if(resultCode == RESULTCODE_SEARCH_WATCH){
			String content = data.getStringExtra("searchcontent");
			String category = data.getStringExtra("category");
			boolean selectNone = data.getBooleanExtra("SelectNone", false);
			Log.d(TAG, "Onactivity Result -> content: " + content 
					+ " category: " + category + " category none: " + selectNone);
			// save search values to the working session for live or replay
			Log.d(TAG, "Current page: " + getCurrentPage());
			
			// The no-category choice is stored once, shared by both pages.
			WorkingSession.getInstance().Search_category_selectedNone = selectNone;
			
			// The terms go only to the page shown when the result arrives, together with a return
			// flag for that page.
			if(getCurrentPage() == 0){ // live
				WorkingSession.getInstance().isReturnFromSearchLive = true;
				WorkingSession.getInstance().Search_live_category = category;
				WorkingSession.getInstance().Search_live_content = content;
			}
			else if(getCurrentPage() == 1){ // replay
				WorkingSession.getInstance().isReturnFromSearchReplay = true;
				WorkingSession.getInstance().Search_replay_category = category;
				WorkingSession.getInstance().Search_replay_content = content;
			}
			
			// IsSearched is cleared after the new terms are stored.
			WorkingSession.getInstance().IsSearched = false;
		}
	}
	
	/**
	 * Returns -1 until SetUI has bound the pager.
	 */
	public int getCurrentPage(){
		if(viewPager != null){
			return viewPager.getCurrentItem();
		}
		else
			return -1;
	}
	
	public void setCurrentPage(int index){
		if(viewPager != null){
			// Only indexes below the adapter's page count are applied; larger ones are ignored.
			if(index < viewPager.getAdapter().getCount()){
				viewPager.setCurrentItem(index);
			}
		}
	}
}
