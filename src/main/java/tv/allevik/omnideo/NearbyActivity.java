/*
 * Shows a refreshable list of live streams fetched from a DataCenter with the SearchLocation
 * category, and keeps that list current while the screen is visible. onResume starts a background
 * polling thread, and it also starts a first load unless a swipe refresh is pending. Each page is
 * fetched by the DownloadData AsyncTask, which appends results to the list that backs the adapter.
 * When the list is scrolled away from the top, the poller only probes for newer streams and shows
 * a banner. Scrolling back to the top then triggers a full reload. The isRefresh flag is shared by
 * every loading path, so only one page download runs at a time; onPause and onDestroy clear the
 * running flag and interrupt the poller.
 */
package tv.allevik.omnideo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.Time;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logger.Log;

import org.apache.http.conn.ConnectTimeoutException;

import tv.allevik.omnideo.DTO.GetStreamEnum;
import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.SearchStreamResult;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.base.FullScreenActivity;

public class NearbyActivity extends FullScreenActivity {
    //runs doGetNearbyStream in another thread to keep the list of streams on air up to date

    private boolean isGetNearbyStreamRunning;
    private final String TAG = "Nearby";
    /**
     * Polling thread running doGetNearbyStream; it is created in onResume's delayed runnable and
     * stays null until that runnable has run.
     */
    private Thread getNearbyStreamThread;
    private List<StreamPublish> list;
    private Small_item_ListAdapter adapter;
    private DataCenter dta;
    private String strAPI;
    private SwipeRefreshLayout swipeContainer;
    private ListView listNearbyStream;
    private ImageButton btn_search, btn_setting;
    /**
     * Used both as the request code for the search dialog and as the result code that
     * onActivityResult expects back from it.
     */
    private final int RESULTCODE_SEARCH_NEARBY = 104;
    /**
     * isRefresh is set before any download starts and cleared at the end of
     * DownloadData.doInBackground, so a second load request is ignored while one is in flight.
     * isloadmore is false for page-1 reloads and becomes true once a download finishes.
     */
    private boolean isRefresh = false, isloadmore = false;
    private TextView tv_loadmore;

    private boolean IsFirstRun = true;
    public boolean IsCreate = false;
    /**
     * Written by CheckNewStream's background task and consumed by the scroll listener once the
     * list reaches its very top.
     */
    private boolean isNewStream = false;
    /**
     * Last values reported by onScroll; onPostExecute compares them with lastItemReachIdx to
     * decide whether to nudge the list down.
     */
    private int listViewCurrentFirstVisibleItem = 0,
            listViewCurrentVisibleItemCount = 0;
    private int lastItemReachIdx = 0;
    /**
     * Reference time for the 60-second auto-reload interval; after a connection timeout it is set
     * into the future to postpone the next reload.
     */
    private Time lastTest = new Time();
    private TextView tv_message_newstream;
    private LinearLayout ln_message_newstream;

    /**
     * Lets callers outside the activity see whether a download is in progress before asking for
     * more data.
     */
    public boolean isRefressData() {
        return isRefresh;
    }

    public static NearbyActivity getInstance() {
        return theInstance;
    }

    private static NearbyActivity theInstance;

    /**
     * Each construction overwrites the static reference, so getInstance returns the most recently
     * created activity.
     */
    public NearbyActivity() {
        theInstance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby_activity);
        IsCreate = true;

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        list = new ArrayList<StreamPublish>();
        adapter = new Small_item_ListAdapter(this, R.layout.item_listview_small, list, 0, null);
        strAPI = this.getResources().getString(R.string.data_ws);
        dta = new DataCenter(strAPI);

        //when swipe, get the new following stream

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull gesture during an ongoing download does nothing; otherwise the list is
                // emptied and page 1 is requested from offset 0.
                if (!isRefresh) {
                    isloadmore = false;
                    list.clear();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // The adapter's page counter is reset together with the list, so later page
                    // requests start again after page 1.
                    adapter.setpagenum(1);
                    LoadMoreData(1, 0, 0);
                }
            }
        });

        listNearbyStream = (ListView) findViewById(R.id.listViewNearby);
        listNearbyStream.setAdapter(adapter);
        listNearbyStream.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The tapped stream is stored in the session before anything else. Only streams
                // whose status is "Publishing" open the player, and the player is told to rotate
                // when IsVideoPortrait is 0.
                StreamPublish item = (StreamPublish) parent.getAdapter().getItem(position);
                WorkingSession.getInstance().MyPlayingStream = item;
                if (item.PublishStatus.equalsIgnoreCase("Publishing")) {
                    Intent intplaystream = new Intent(NearbyActivity.this, PlayStreamVP.class);
                    intplaystream.putExtra("MUST-BE-ROTATED", WorkingSession.getInstance().MyPlayingStream.IsVideoPortrait == 0);
                    startActivity(intplaystream);
                }
            }
        });

        listNearbyStream.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean isfirst_scroll = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                listViewCurrentFirstVisibleItem = firstVisibleItem;
                listViewCurrentVisibleItemCount = visibleItemCount;

                int childCount = listNearbyStream.getChildCount();
                // The reload fires only when the first row is fully at the top (first index 0 and
                // top offset 0). A partly scrolled first row does not count.
                if (firstVisibleItem == 0 && childCount > 0 && listNearbyStream.getChildAt(0).getTop() == 0) {
                    if (isNewStream) {
                        Log.d(TAG, "Load data when have new stream");
                        ln_message_newstream.setVisibility(View.GONE);
                        isNewStream = false;
                        // The 500 ms delay hides the banner first and starts the reload only after
                        // the scroll gesture has settled.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RefreshDataOnSwipe();
                            }
                        }, 500);
                    }
                }
            }
        });

        IsFirstRun = true;

        btn_search = (ImageButton) findViewById(R.id.nearby_btnsearch);
        btn_search.setOnClickListener(btn_search_click);

        btn_setting = (ImageButton) findViewById(R.id.nearby_btnsetting);
        btn_setting.setOnClickListener(btn_setting_click);

        tv_loadmore = (TextView) findViewById(R.id.nearby_tv_loadmore);

        tv_message_newstream = (TextView) findViewById(R.id.message_newstream_tvcontent);
        tv_message_newstream.setText(Html.fromHtml("&#8679; New Streams"));
        ln_message_newstream = (LinearLayout) findViewById(R.id.message_newstream_lnparent);
        ln_message_newstream.setVisibility(View.GONE);
        ln_message_newstream.setOnClickListener(ln_newstream_click);
        Log.d(TAG, "[onCreate] Done");
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "[onPause] ");
        super.onPause();
        // A pause within the 500 ms drops the delayed start; the next onResume posts it again.
        handler.removeCallbacksAndMessages(null);
        try {
            Log.d(TAG, "[onPause] getNearbyStreamThread.interrupt();");
            isGetNearbyStreamRunning = false;
            // The catch also covers a pause that arrives before the delayed start has created the
            // thread, when getNearbyStreamThread is still null.
            getNearbyStreamThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    private boolean isswipe = false;
    private Handler handler = new Handler();

    @Override
    public void onResume() {
        Log.d(TAG, "[onResume] ");
        super.onResume();
        // A non-zero StreamIdFromStreamOver names a stream that should no longer be listed. All
        // entries with that ID are dropped, and the marker is reset to 0 so the removal happens
        // once.
        if (WorkingSession.getInstance().StreamIdFromStreamOver != 0) {
            ArrayList<StreamPublish> templist = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).ID != WorkingSession.getInstance().StreamIdFromStreamOver) {
                    templist.add(list.get(i));
                }
            }
            WorkingSession.getInstance().StreamIdFromStreamOver = 0;
            // retainAll keeps exactly the entries copied into templist, so the list object that
            // the adapter holds is changed in place rather than replaced.
            list.retainAll(templist);
            adapter.notifyDataSetChanged();
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The running flag prevents a second poller when onResume repeats while the first
                // thread is still alive.
                if (!isGetNearbyStreamRunning) {
                    Log.d(TAG, "[onResume] Start get Nearby Stream");
                    isGetNearbyStreamRunning = true;
                    IsFirstRun = false;
                    //wait 1s to load new data
                    getNearbyStreamThread = new Thread(doGetNearbyStream);
                    getNearbyStreamThread.start();

                    // When a swipe refresh set isswipe and its download has not finished, the
                    // extra initial load is skipped so the list is not cleared twice.
                    if (isswipe) return;
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            swipeContainer.setRefreshing(true);
                                            list.clear();
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                    new DownloadData().execute(1, 0);
                                }
                            }
                    ).start();
                }
            }
        }, 500);
    }

    private Runnable doGetNearbyStream = new Runnable() {
        public void run() {
            // Starting the clock here means the first automatic reload comes about a minute after
            // the thread starts, since onResume already loads the first page.
            lastTest.setToNow();

            while (isGetNearbyStreamRunning) {
                try {
                    Thread.sleep(500);
                    Time now = new Time();
                    now.setToNow();
                    // The loop wakes every 500 ms, but toSeconds truncates, so a reload needs at
                    // least 61 whole seconds: for example, 60 900 ms gives 60, which is not above
                    // 60. lastTest advances only when the interval has passed.
                    if (TimeUnit.MILLISECONDS.toSeconds(now.toMillis(true) - lastTest.toMillis(true)) > 60f) {
                        lastTest = now;
                    } else {
                        continue;
                    }

                    //when the list is scrolled away from the top, only check whether new streams exist
                    if (listNearbyStream.getChildCount() > 0
                            && listNearbyStream.getChildAt(0).getTop() < 0
                            && listViewCurrentFirstVisibleItem != 0
                            ) {
                        Log.d(TAG, "[doGetLivestream] listview is not scroll on top");
                        // A scrolled list is not cleared under the user; only a one-item probe
                        // runs, and lastTest has already advanced, so the next probe waits another
                        // interval.
                        CheckNewStream();
                        continue;
                    }

                    // A download already in progress makes this tick skip its reload, and the next
                    // attempt waits for the following interval.
                    if (isRefresh) continue;
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    // The flag is claimed before the UI is cleared, so swipe and load-more
                    // requests made meanwhile return early.
                    isRefresh = true;
                    Log.d(TAG, "[doGetNearbyStream]...");

                    // Now update your view.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeContainer.setRefreshing(true);
                        }
                    });
                    isloadmore = false;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            list.clear();
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // Page 1 at offset 0 matches the cleared list, so the reloaded rows start from
                    // an empty adapter.
                    adapter.setpagenum(1);
                    new DownloadData().execute(1, 0);
                } catch (InterruptedException ex) {
                    Log.d(TAG, "[doGetNearbyStream] Thread interrupted");
                    break;
                } catch (Exception ex) {
                    Log.d(TAG, "[doGetNearbyStream] " + ex.getMessage());
                    ex.printStackTrace();
                }

            }
        }
    };

    @Override
    protected void onDestroy() {
        Log.d(TAG, "[onDestroy] ");
        super.onDestroy();
        try {
            Log.d(TAG, "[onDestroy] getNearbyStreamThread.interrupt();");
            // The same shutdown as in onPause, repeated in case the activity is destroyed without
            // the pause path having stopped the thread.
            isGetNearbyStreamRunning = false;
            getNearbyStreamThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    public void onBackPressed() {
        Log.d(TAG, "[onBackPressed] ...");
        //need to confirm for user check if they want to exit or not
        WorkingSession.getInstance().ShowConfirmDialog(this,
                "Confirmation",
                "Are you sure you want to exit?",
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                        // On confirmation, Home is started, the session's ExitRequesting flag is
                        // set, Home is started again, and this activity finishes.
                        Intent intent = new Intent(NearbyActivity.this, Home.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        startActivity(intent);
                        WorkingSession.getInstance().ExitRequesting = true;
                        startActivity(intent);
                        NearbyActivity.this.finish();
                    }
                },
                "No",
                null);
    }

    //lastItemReachIdx: index of last item listview before calling loadmore
    public void LoadMoreData(int page, int offset, int lastItemReachIdx) {
        // A public entry point for paging. It returns at once while a download runs, and it
        // records the last reached row index so onPostExecute can reveal the appended rows.
        if (isRefresh) return;
        isRefresh = true;
        this.lastItemReachIdx = lastItemReachIdx;
        // The footer text is shown only for a real load-more, after a first download has
        // completed, and not for page-1 refreshes.
        if (isloadmore) {
            tv_loadmore.setVisibility(View.VISIBLE);
        }
        new DownloadData().execute(page, offset);
    }

    /**
     * Called from the scroll listener after new streams were detected. It reloads page 1 and sets
     * isswipe, so a pending onResume start does not also load.
     */
    public void RefreshDataOnSwipe() {
        if (isRefresh) return;
        isRefresh = true;
        isswipe = true;
        swipeContainer.setRefreshing(true);
        isloadmore = false;
        list.clear();
        adapter.notifyDataSetChanged();
        adapter.setpagenum(1);
        new DownloadData().execute(1, 0);
    }

    private class DownloadData extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            // params are page and offset, in that order.
            int page = params[0];
            int offset = params[1];
            Log.d(TAG, "[doGetNearbyStream] GetFollowingStream...");
            // Requests 20 rows per page for the logged-in member's social network ID; the offset
            // shifts the window inside the page.
            SearchStreamResult result = dta.GetStreamCategory(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                    page, 20, offset, GetStreamEnum.SearchLocation);
            Log.d(TAG, "[doGetNearbyStream] GetFollowingStream done");
            // NearbyTotalRows changes only when rows come back, so an empty or failed fetch keeps
            // the previous total.
            if (result != null && result.ListStream != null && result.ListStream.size() > 0) {
                NearbyTotalRows = result.TotalRows;
                ArrayList<StreamPublish> mylist = new ArrayList<StreamPublish>();
                for (ResponeStreampublish item : result.ListStream) {
                    mylist.add(ResponeStreampublish.ConvertToStreamPublic(item));
                }
                // The converted rows are appended on the UI thread because the list is the
                // adapter's backing data.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        list.addAll(mylist);
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                Log.d(TAG, "[doGetNearbyStream] No data found");
                // Only an exact ConnectTimeoutException postpones polling. For a timeout at time
                // T, lastTest becomes T plus 180 s and the elapsed value stays negative, so the
                // next automatic reload waits until about T plus 241 s.
                if (dta.getLastException() != null && dta.getLastException().getClass() == ConnectTimeoutException.class) {
                    //push the next automatic reload back by 3 minutes after a connection timeout
                    long nextStartTime = System.currentTimeMillis() + 3 * 60 * 1000;
                    lastTest.set(nextStartTime);
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(false);
                    }
                });

            }
            // The guard is released in the background thread, before onPostExecute runs on the UI
            // thread.
            isRefresh = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Any finished download clears the swipe marker, enables the load-more footer for
            // later pages and hides the spinner and the footer.
            isswipe = false;
            isloadmore = true;
            IsCreate = false;
            adapter.notifyDataSetChanged();
            swipeContainer.setRefreshing(false);
            tv_loadmore.setVisibility(View.GONE);
            // Example: with rows 15 to 20 visible (first 15, count 6) and lastItemReachIdx 19, 21
            // > 19, so the list scrolls 100 px over 2 s to reveal the new rows. A page-1 load via
            // LoadMoreData(1, 0, 0) sets the index to 0, so it scrolls whenever any row is
            // visible.
            if (listViewCurrentFirstVisibleItem + listViewCurrentVisibleItemCount > lastItemReachIdx)
                listNearbyStream.smoothScrollBy(100, 2000);
        }
    }

    /**
     * Total row count reported by the last non-empty response, exposed through TotalRow.
     */
    private int NearbyTotalRows = 0;

    public int TotalRow() {
        return NearbyTotalRows;
    }


    //=============================START SEARCH====================================================
    private View.OnClickListener btn_search_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the search dialog in stream-search mode and passes it the code it should
            // return.
            Intent intentSearch = new Intent(NearbyActivity.this, SearchDialogActivity.class);
            intentSearch.putExtra("searchtype", "searchstream");
            intentSearch.putExtra("resultcode",RESULTCODE_SEARCH_NEARBY);
            NearbyActivity.this.startActivityForResult(intentSearch, RESULTCODE_SEARCH_NEARBY);
        }
    };

    private View.OnClickListener btn_setting_click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent in_setting = new Intent(NearbyActivity.this, SettingActivity.class);
            startActivity(in_setting);
        }
    };

    //set result of search get from searchDialogActivity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matching on the result code, not the request code, means any result returned with 104 is
        // treated as a search. The search text and category are stored in the session, and the
        // marker is cleared so the search is run afresh.
        if (resultCode == RESULTCODE_SEARCH_NEARBY) {
            String strSearch = data.getStringExtra("searchcontent");
            String strCat = data.getStringExtra("category");
            WorkingSession.getInstance().Search_live_category = strCat;
            WorkingSession.getInstance().Search_live_content = strSearch;
            WorkingSession.getInstance().IsSearched = false;
            // The search is shown on the Home tab at index 1, with the Watch page reset to its
            // first page.
            Home.tabHost.setCurrentTab(1);
            Watch.getInstance().setCurrentPage(0);
        }
    }

    //==========================End search keyword===============
    private void CheckNewStream() {
        // Fetches a single row (page 1, size 1, offset 0) and compares its start date with the
        // first listed stream to decide whether newer streams exist.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                SearchStreamResult result = dta.GetStreamCategory(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                        1, 1, 0, GetStreamEnum.SearchLocation);
                // With an empty local list there is nothing to compare against, so no banner is
                // shown.
                if (result == null || result.ListStream == null || result.ListStream.isEmpty() || list.isEmpty()) {
                    Log.d(TAG, "No data found");
                    return false;
                } else if (ResponeStreampublish.ConvertToStreamPublic(result.ListStream.get(0)).StartDate.compareTo(list.get(0).StartDate) > 0) {
                    Log.d(TAG, "have new stream");
                    isNewStream = true;
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // The banner's visibility follows each probe, so a later probe that finds nothing
                // new hides it again.
                if (aBoolean) {
                    ln_message_newstream.setVisibility(View.VISIBLE);
                } else {
                    ln_message_newstream.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    /**
     * Tapping the banner only scrolls to the top; reaching the top then lets the scroll listener
     * hide the banner and reload.
     */
    private View.OnClickListener ln_newstream_click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            listNearbyStream.setSmoothScrollbarEnabled(true);
            listNearbyStream.smoothScrollToPosition(0);
        }
    };
}
