/*
 * Shows two swipeable pages, hot streams at page 0 and hot people at page 1, and keeps the tab
 * highlights, the static currentpage and the two fragments' refresh flags in step with the
 * selected page. Tab clicks set the highlight and move the pager, and the page-change listener
 * does the per-page work. The search button opens a search dialog, but only the stream page waits
 * for a result. That result is written into WorkingSession before Home is switched to tab 1.
 * SetTabActivity must be given a Home before any page change, because the listener casts the
 * stored activity to Home.
 */
package tv.allevik.omnideo;

import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import logger.Log;

import tv.allevik.omnideo.base.FullScreenFragmentActivity;

public class HotActivity extends FullScreenFragmentActivity {
	private final String		TAG							= "HotActivity";
	private final int			RESULTCODE_SEARCH_HOT		= 101;
	/**
	 * Mirrors the selected page for other classes, with 0 for streams and 1 for people. It is
	 * written only in onPageSelected, so it stays 0 until the first page change.
	 */
	public static int			currentpage					= 0;
	private ViewPager			viewPager;
	private ImageButton			btn_search;
	private ImageButton			btn_setting;
	public Fragment				fragment;
	private LinearLayout		ln_peopletab;
	private LinearLayout		tv_people;
	private LinearLayout		ln_streamtab;
	private LinearLayout		tv_stream;
	private boolean				isRefresh					= false;
	private static TabActivity	tabActivity;
	/**
	 * Set in the constructor, so getInstance returns the most recently constructed instance, or
	 * null before any exists.
	 */
	private static HotActivity	theInstance;
	
	public boolean isRefressData() {
		return isRefresh;
	}
	
	public static void SetTabActivity(TabActivity activity) {
		tabActivity = activity;
	}
	
	public static HotActivity getInstance() {
		return theInstance;
	}
	
	public HotActivity() {
		theInstance = this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to come before setContentView, because Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.hot_activity);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		viewPager = (ViewPager) findViewById(R.id.vpPager);
		HotFragmentAdapter adapter = new HotFragmentAdapter(getSupportFragmentManager(), this);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Any position other than 0 is treated as the people page.
				if (position == 0) {
					tv_stream.setBackgroundResource(R.drawable.background_button_hot_activity);
					tv_people.setBackgroundResource(0);
					currentpage = 0;
					((Home) tabActivity).CheckShowTutorial(Home.HOTSTREAM);
					// The newly shown fragment reloads here only when its IsCreateView is false.
					// The refresh flags are then set in opposite ways: false for the shown
					// fragment and true for the hidden one.
					if (!HotStreamFragment.getInstance().IsCreateView) {
						HotStreamFragment.getInstance().RefreshDataOnSwipe();
					}
					HotStreamFragment.getInstance().toggleRefreshData(false);
					HotPeopleFragment.getInstance().toggleRefreshData(true);
				} else {
					tv_stream.setBackgroundResource(0);
					tv_people.setBackgroundResource(R.drawable.background_button_hot_activity);
					currentpage = 1;
					((Home) tabActivity).CheckShowTutorial(Home.HOTPEOPLE);
					if (!HotPeopleFragment.getInstance().IsCreateView) {
						HotPeopleFragment.getInstance().RefreshDataOnSwipe();
					}
					HotStreamFragment.getInstance().toggleRefreshData(true);
					HotPeopleFragment.getInstance().toggleRefreshData(false);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		ln_streamtab = (LinearLayout) findViewById(R.id.hot_activity_streamtab);
		ln_streamtab.setOnClickListener(ln_streamtab_click);
		
		ln_peopletab = (LinearLayout) findViewById(R.id.hot_activity_peopletab);
		ln_peopletab.setOnClickListener(ln_pepletab_click);
		
		tv_stream = (LinearLayout) findViewById(R.id.hot_activity_tvstream);
		tv_stream.setOnClickListener(ln_streamtab_click);
		
		tv_people = (LinearLayout) findViewById(R.id.hot_activity_tvpeople);
		tv_people.setOnClickListener(ln_pepletab_click);
		
		btn_search = (ImageButton) findViewById(R.id.hot_btnsearch);
		btn_search.setOnClickListener(btn_search_click);
		
		btn_setting = (ImageButton) findViewById(R.id.hot_btnsetting);
		btn_setting.setOnClickListener(btn_setting_click);
		
		Log.d(TAG, "[onCreate] Done");
	}
	
	private View.OnClickListener	btn_search_click			= new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																Intent intent = new Intent(HotActivity.this, SearchDialogActivity.class);
																// Only the stream search uses startActivityForResult
																// with RESULTCODE_SEARCH_HOT (101), also passed as
																// the "resultcode" extra. The people search starts
																// without asking for a result, so it never reaches
																// onActivityResult.
																if (viewPager.getCurrentItem() == 0) {
																	intent.putExtra("searchtype", "searchstream");
																	intent.putExtra("resultcode", RESULTCODE_SEARCH_HOT);
																	startActivityForResult(intent, RESULTCODE_SEARCH_HOT);
																} else {
																	intent.putExtra("searchtype", "searchpeople");
																	startActivity(intent);
																}
															}
														};
	
	private View.OnClickListener	ln_streamtab_click			= new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																tv_stream.setBackgroundResource(R.drawable.background_button_hot_activity);
																tv_people.setBackgroundResource(0);
																viewPager.setCurrentItem(0);
															}
														};
	
	private View.OnClickListener	ln_pepletab_click			= new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																tv_stream.setBackgroundResource(0);
																tv_people.setBackgroundResource(R.drawable.background_button_hot_activity);
																viewPager.setCurrentItem(1);
															}
														};
	
	private View.OnClickListener	btn_setting_click			= new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																Intent intent = new Intent(HotActivity.this, SettingActivity.class);
																startActivity(intent);
															}
														};
	
	@Override
	public void onBackPressed() {
		Log.d(TAG, "[onBackPressed] ...");
		// Back asks for confirmation first, and "No" has a null listener, so it only closes the
		// dialog.
		WorkingSession.getInstance().ShowConfirmDialog(this, "Confirmation", "Are you sure you want to exit?", "Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent startMain = new Intent(HotActivity.this, Home.class);
						startMain.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(startMain);
						
						// ExitRequesting is raised on the shared session between the two starts of
						// Home and before this activity finishes.
						WorkingSession.getInstance().ExitRequesting = true;
						startActivity(startMain);
						HotActivity.this.finish();
					}
				}, "No", null);
	}
	
	@Override
	protected void onActivityResult(int requestcode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		super.onActivityResult(requestcode, resultCode, data);
		// A result without data is ignored. Neither requestcode nor resultCode is checked, so any
		// returned Intent updates the search.
		if (data == null) {
			return;
		}
		
		String _searchcontent = data.getStringExtra("searchcontent");
		String _category = data.getStringExtra("category");
		// A missing extra is stored as null. IsSearched is cleared, then Home's tab 1 is shown
		// with Watch on page 0.
		WorkingSession.getInstance().Search_live_category = _category;
		WorkingSession.getInstance().Search_live_content = _searchcontent;
		WorkingSession.getInstance().IsSearched = false;
		Home.tabHost.setCurrentTab(1);
		Watch.getInstance().setCurrentPage(0);
	}
}
