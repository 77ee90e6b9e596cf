/*
 * Hosts a three-page pager of archived stream lists (page 0 favorites, 1 watched, 2 shared) under
 * a header of tabs, and keeps the highlighted header in step with the visible page. A header click
 * highlights its tab and moves the pager; the page listener then re-highlights, records the page
 * in a static field and asks that page's fragment, reached through its static instance, to reload.
 * The search button opens a search dialog for a result, whose text and category are written into
 * the shared WorkingSession before Home's tab host switches to tab 1. Back asks for confirmation
 * before returning to Home.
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

public class ArchiveActivity extends FullScreenFragmentActivity {

    private final String TAG = "Favorite";
    /**
     * Sent both as an extra and as the request code, but onActivityResult does not compare it, so
     * any result that carries data is handled as a search.
     */
    private final int RESULTCODE_SEARCH_FAVORITE = 103;

    private ViewPager viewPager;
    private ImageButton btn_search;
    private ImageButton btn_setting;
    private boolean isRefresh = false;
    /**
     * Index of the selected page, set in onPageSelected; being static, it can be read without a
     * reference to the activity and keeps its value across instances.
     */
    public static int currentpage = 0;

    private LinearLayout ln_favorite_tab;
    private LinearLayout ln_watched_tab;
    private LinearLayout ln_shared_tab;

    /**
     * Only these *_text layouts get the highlight background; both these and the *_tab layouts act
     * as click targets for the same handlers.
     */
    private LinearLayout ln_favorite_text;
    private LinearLayout ln_watched_text;
    private LinearLayout ln_shared_text;


    public boolean isRefressData() {
        return this.isRefresh;
    }

    /**
     * Cast to Home when the favorites page is selected, so SetTabActivity must have been given a
     * Home before that page can be selected.
     */
    private static TabActivity tabActivity;

    public static void SetTabActivity(TabActivity v){
        tabActivity = v;
    }

    private static ArchiveActivity theInstance;

    public static ArchiveActivity getInstance(){
        return theInstance;
    }

    /**
     * Each construction overwrites the static instance, so getInstance returns the most recently
     * created activity, or null before any has been created.
     */
    public ArchiveActivity(){
        theInstance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.archive_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // SetUI fills the header fields that the page listener and the click handlers change, so
        // it runs before the pager is wired.
        SetUI();

        ArchiveFragmentAdapter pagerAdapter = new ArchiveFragmentAdapter(getSupportFragmentManager(),this);

        viewPager = (ViewPager) findViewById(R.id.vpPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {
                // Each case highlights its own header, clears the other two (resource 0 removes
                // the background), stores the page index and reloads that page's data.
                switch (position) {
                    case 0: {

                        ln_favorite_text.setBackgroundResource(R.drawable.background_button_hot_activity);
                        ln_watched_text.setBackgroundResource(0);
                        ln_shared_text.setBackgroundResource(0);
                        currentpage = 0;
                        ((Home) tabActivity).CheckShowTutorial(Home.SAVE);
                        // GetIsCreate stays true from the fragment's onCreateView until its first
                        // download completes; while it is true the page is already loading itself
                        // from onResume, so it is not reloaded here.
                        if (!ArchiveFavoriteFragment.getInstance().GetIsCreate()) {


                            ArchiveFavoriteFragment.getInstance().RefreshDataOnSwipe();
                        }

                        break;
                    }
                    case 1: {
                        ln_watched_text.setBackgroundResource(R.drawable.background_button_hot_activity);
                        ln_favorite_text.setBackgroundResource(0);
                        ln_shared_text.setBackgroundResource(0);
                        currentpage = 1;

                        // The watched page reloads on every selection, with no created-view check.
                        ArchiveWatchedFragment.getInstance().RefreshDataOnSwipe();
                        break;
                    }
                    case 2: {
                        ln_shared_text.setBackgroundResource(R.drawable.background_button_hot_activity);
                        ln_favorite_text.setBackgroundResource(0);
                        ln_watched_text.setBackgroundResource(0);
                        currentpage = 2;

                        // The shared page's created-view flag is read directly as a field rather
                        // than through a getter.
                        if (!ArchiveSharedFragment.getInstance().IsCreateView) {
                            ArchiveSharedFragment.getInstance().RefreshDataOnSwipe();
                        }
                        break;

                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        Log.d(TAG,"[onCreate] Done");
    }

    private void SetUI() {

        ln_favorite_tab = (LinearLayout) findViewById(R.id.archive_activity_favorites_tab);
        ln_favorite_tab.setOnClickListener(ln_favoritestab_click);

        ln_watched_tab = (LinearLayout) findViewById(R.id.archive_activity_watched_tab);
        ln_watched_tab.setOnClickListener(ln_watchedtab_click);
        ln_shared_tab = (LinearLayout) findViewById(R.id.archive_activity_Shared_tab);
        ln_shared_tab.setOnClickListener(ln_sharedtab_click);
        ln_favorite_text = (LinearLayout) findViewById(R.id.archive_activity_ln_favorites);
        ln_favorite_text.setOnClickListener(ln_favoritestab_click);
        ln_watched_text = (LinearLayout) findViewById(R.id.archive_activity_ln_watched);
        ln_watched_text.setOnClickListener(ln_watchedtab_click);

        ln_shared_text = (LinearLayout) findViewById(R.id.archive_activity_ln_Shared);
        ln_shared_text.setOnClickListener(ln_sharedtab_click);

        btn_search = (ImageButton) findViewById(R.id.hot_btnsearch);
        btn_search.setOnClickListener(btn_search_click);

        btn_setting = (ImageButton) findViewById(R.id.hot_btnsetting);
        btn_setting.setOnClickListener(btn_setting_click);
    }

    /**
     * The dialog's answer arrives in onActivityResult.
     */
    private View.OnClickListener btn_search_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(ArchiveActivity.this, SearchDialogActivity.class);
            i.putExtra("searchtype", "searchstream");
            i.putExtra("resultcode", RESULTCODE_SEARCH_FAVORITE);
            startActivityForResult(i, RESULTCODE_SEARCH_FAVORITE);
        }
    };


    /**
     * Highlights the header at once and then moves the pager; the page listener does the rest,
     * including the data reload.
     */
    private View.OnClickListener ln_favoritestab_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            ln_favorite_text.setBackgroundResource(R.drawable.background_button_hot_activity);
            ln_watched_text.setBackgroundResource(0);
            ln_shared_text.setBackgroundResource(0);
            viewPager.setCurrentItem(0);
        }
    };


    private View.OnClickListener ln_watchedtab_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ln_shared_text.setBackgroundResource(0);
            ln_favorite_text.setBackgroundResource(0);
            ln_watched_text.setBackgroundResource(R.drawable.background_button_hot_activity);
            viewPager.setCurrentItem(1);
        }
    };

    private View.OnClickListener ln_sharedtab_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            ln_watched_text.setBackgroundResource(0);
            ln_favorite_text.setBackgroundResource(0);
            ln_shared_text.setBackgroundResource(R.drawable.background_button_hot_activity);
            viewPager.setCurrentItem(2);

        }
    };

    private View.OnClickListener btn_setting_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(ArchiveActivity.this, SettingActivity.class);
            startActivity(intent);


        }
    };

    /**
     * On Yes, Home is brought to the front, the session's ExitRequesting flag is set and this
     * activity finishes; No passes no listener.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "[onBackPressed] ...");

        WorkingSession.getInstance().ShowConfirmDialog(ArchiveActivity.this, "Confirmation", "Are you sure you want to exit?", "Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ArchiveActivity.this, Home.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
                WorkingSession.getInstance().ExitRequesting = true;
                startActivity(intent);
                finish();
            }
        }, "No", null);
    }

    public Fragment fragment;

    /**
     * A result without data returns early; otherwise the search content and category go into the
     * session, IsSearched is reset to false, and Home's tab host is switched to tab 1 and Watch to
     * page 0.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        if (data == null) {
            return;
        }
        String searchcontent = data.getStringExtra("searchcontent");
        String searchcategory = data.getStringExtra("category");

        WorkingSession.getInstance().Search_live_category = searchcategory;
        WorkingSession.getInstance().Search_live_content = searchcontent;
        WorkingSession.getInstance().IsSearched = false;
        Home.tabHost.setCurrentTab(1);
        Watch.getInstance().setCurrentPage(0);


    }


}
