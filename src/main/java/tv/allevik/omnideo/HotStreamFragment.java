/*
 * Shows a list of hot streams, loading pages from a DataCenter through the DownloadData task into
 * a shared list bound to a Big_item_ListAdapter. onResume schedules DoResume, which triggers a
 * first page-1 load and starts a polling thread that runs doGetHotStream. Once more than 60
 * seconds have passed, that loop reloads page 1, or only runs CheckNewStream to show a "new
 * streams" banner when the list is scrolled down. isRefresh marks a load in progress: it is
 * checked before most loads start and cleared by DownloadData. onPause and onDestroy stop the loop
 * by clearing isGetHotStreamRunning and interrupting the thread.
 */
package tv.allevik.omnideo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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

public class HotStreamFragment extends Fragment {

    /**
     * Set by the constructor, so getInstance returns the most recently constructed fragment.
     */
    private static HotStreamFragment theInstance;
    /**
     * Refreshed from getActivity in onResume; DownloadData fetches only when this is exactly a
     * HotActivity.
     */
    public FragmentActivity owner;
    public boolean IsCreateView = true;
    public boolean IsFirstRun = true;
    private Big_item_ListAdapter adapter;
    private ListView lvHotStream;
    /**
     * Backing list handed to the adapter; cleared before each page-1 reload and appended by
     * DownloadData on the UI thread.
     */
    private List<StreamPublish> list = new ArrayList<>();
    /**
     * Set when a page returns fewer than DOWNLOAD_MAX_ITEM rows; onPostExecute then skips its
     * nudge scroll.
     */
    private boolean IsLastPage = false;
    private SwipeRefreshLayout swipeContainer;
    private boolean isRefresh = false;
    private Thread getHotStreamThread;
    /**
     * isGetHotStreamRunning keeps the polling loop alive; isNewStream is set by CheckNewStream and
     * cleared when the user scrolls back to the very top.
     */
    private boolean isGetHotStreamRunning, isNewStream = false;
    private LinearLayout ln_message_newstream;
    private TextView tv_message_newstream;
    private TextView tv_loadmore;
    private String TAG = "HotStreamFragment", strAPI;
    /**
     * Kept current by onScroll and compared with lastItemReachIdx after each load.
     */
    private int listViewCurrentFirstVisibleItem = 0;
    private int listViewCurrentVisibleItemCount = 0;
    private int lastItemReachIdx = 0;
    private DownloadData currentDataLoader;
    /**
     * Time of the last poll tick that did work; DownloadData can push it three minutes into the
     * future after a connect timeout.
     */
    private Time lastTest = new Time();
    /**
     * Total row count from the last successful response, exposed through TotalRow.
     */
    private int HotStreamTotalRows = 0;
    /**
     * Set through toggleRefreshData; while true the poll loop skips both reloads and new-stream
     * checks.
     */
    private boolean isPauseRefreshData = false;
    private DataCenter dta;

    /**
     * Polling loop: wakes every 500 ms but acts at most once a minute, and ends on interrupt or
     * when isGetHotStreamRunning turns false.
     */
    private Runnable doGetHotStream = new Runnable() {
        public void run() {
            lastTest.setToNow();
            while (isGetHotStreamRunning) {
                try {
                    Thread.sleep(500);
                    Time now = new Time();
                    now.setToNow();
                    // Seconds since lastTest. At 61 s the check passes and lastTest resets to now;
                    // at 60 s it waits. If a timeout moved lastTest 180 s ahead, the difference
                    // stays negative, so work resumes about 240 s later.
                    long diff = now.toMillis(true) - lastTest.toMillis(true);
                    diff = TimeUnit.MILLISECONDS.toSeconds(diff);
                    if (diff > 60) {
                        lastTest = now;
                    } else {
                        continue;
                    }

                    if (isPauseRefreshData) {
                        Log.d(TAG, "[doGetstreamreplay] pausing...");
                        continue;
                    }
                    // list is scrolled down: only check whether new streams exist
                    if (lvHotStream.getChildCount() > 0 && lvHotStream.getChildAt(0).getTop() < 0 && listViewCurrentFirstVisibleItem != 0) {
                        CheckNewStream();
                        continue;
                    }

                    // A load already in flight makes this tick do nothing; since lastTest was just
                    // reset, the next try comes a minute later.
                    if (!isRefresh) {
                        if (!Thread.currentThread().isInterrupted()) {
                            isRefresh = true;
                            Log.d(TAG, "[doGetHotStream]...");
                            // The list and the spinner belong to the UI, so they are reset there;
                            // the loader itself is started from this thread.
                            owner.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeContainer.setRefreshing(true);
                                    list.clear();
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            // Keeps the load-more text hidden for a full reload and resets the
                            // adapter to page 1.
                            isloadmore = false;
                            adapter.setpagenum(1);
                            currentDataLoader = new DownloadData();
                            currentDataLoader.execute(1, 0);

                        } else {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "[doGetHotStream] Thread interrupted");
                    break;
                } catch (Exception ex) {
                    Log.d(TAG, "[doGetHotStream] " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * Scrolling to the top lets onScroll see the top row at offset 0, which hides the banner and
     * refreshes.
     */
    private View.OnClickListener ln_newstream_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            lvHotStream.setSmoothScrollbarEnabled(true);
            lvHotStream.smoothScrollToPosition(0);
        }
    };
    private boolean issearch = false;
    private boolean isloadmore = false;

    public HotStreamFragment() {
        theInstance = this;
    }

    /**
     * True while a load started here has not yet finished.
     */
    public boolean isRefressData() {
        return isRefresh;
    }

    public void setissearch(boolean issearch) {
        this.issearch = issearch;
    }

    public static HotStreamFragment getInstance() {
        return theInstance;
    }


    /**
     * Builds a new adapter on every view creation, while the list object itself outlives recreated
     * views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "[onCreateView]...");
        View view = inflater.inflate(R.layout.hot_stream_fragment, container, false);

        IsFirstRun = true;
        IsCreateView = true;
        adapter = new Big_item_ListAdapter(getActivity(), R.layout.item_listview_big, list, 0, HotStreamFragment.this, owner);
        strAPI = getResources().getString(R.string.data_ws);
        dta = new DataCenter(strAPI);
        // setting up pull to refresh
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Pull-to-refresh is ignored while a load runs; otherwise it clears the list and loads
        // page 1 with lastItemIdx 0.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isRefresh) {
                    isloadmore = false;
                    list.clear();
                    adapter.notifyDataSetChanged();
                    adapter.setpagenum(1);
                    LoadMoreData(1, 0, 0);
                }
            }
        });

        lvHotStream = (ListView) view.findViewById(R.id.listViewhotstream);
        lvHotStream.setAdapter(adapter);

        // Stores the tapped item in WorkingSession. It opens PlayStreamVP only for a stream whose
        // status is "Publishing" or that allows replay; a replayable stream that is not publishing
        // gets replay=1.
        lvHotStream.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StreamPublish item = (StreamPublish) parent.getAdapter().getItem(position);
                WorkingSession.getInstance().MyPlayingStream = item;
                //Check if Replay or Stream is Finish
                if (item.PublishStatus.equalsIgnoreCase("Publishing") || item.AllowReplay == 1) {
                    Intent myIntent = new Intent(getActivity(), PlayStreamVP.class);

                    if (item.AllowReplay == 1 && !item.PublishStatus.equalsIgnoreCase("Publishing"))
                        myIntent.putExtra("replay", 1);
                    // The rotation flag is true when IsVideoPortrait is 0.
                    boolean isrotated = WorkingSession.getInstance().MyPlayingStream.IsVideoPortrait == 0;
                    myIntent.putExtra("MUST-BE-ROTATED", isrotated);

                    startActivity(myIntent);
                }
            }
        });

        lvHotStream.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            // Records the scroll window for later use. When the first row sits exactly at the top
            // and a new stream was flagged, it hides the banner and refreshes after 500 ms.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                listViewCurrentFirstVisibleItem = firstVisibleItem;
                listViewCurrentVisibleItemCount = visibleItemCount;

                int childCount = lvHotStream.getChildCount();
                if (firstVisibleItem == 0 && childCount > 0 && lvHotStream.getChildAt(0).getTop() == 0 && isNewStream) {
                    ln_message_newstream.setVisibility(View.GONE);
                    isNewStream = false;

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RefreshDataOnSwipe();
                        }
                    }, 500);
                }
            }
        });


        tv_loadmore = (TextView) view.findViewById(R.id.hotstream_tv_loadmore);
        tv_message_newstream = (TextView) view.findViewById(R.id.message_newstream_tvcontent);
        tv_message_newstream.setText(Html.fromHtml("&#8679; New Streams"));
        ln_message_newstream = (LinearLayout) view.findViewById(R.id.message_newstream_lnparent);
        // Hidden until CheckNewStream reports a newer stream.
        ln_message_newstream.setVisibility(View.GONE);
        ln_message_newstream.setOnClickListener(ln_newstream_click);
        Log.d(TAG, "[onCreate] Done");

        return view;
    }

    /**
     * Stops polling; a DownloadData already running still completes.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "[onPause] ");
        super.onPause();
        try {
            Log.d(TAG, "[onPause] getHotStreamThread.interrupt();");
            isGetHotStreamRunning = false;
            if (getHotStreamThread != null)
                getHotStreamThread.interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        System.gc();
    }

    /**
     * If WorkingSession names an ended stream ID, list2 collects every other item, and retainAll
     * then keeps the entries that list2 contains. Resetting the ID to 0 makes the removal happen
     * only once.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "[onResume] issearch: " + String.valueOf(issearch));
        super.onResume();
        owner = getActivity();
        if (WorkingSession.getInstance().StreamIdFromStreamOver != 0) {
            List<StreamPublish> list2 = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).ID != WorkingSession.getInstance().StreamIdFromStreamOver) {
                    list2.add(list.get(i));
                }
            }
            WorkingSession.getInstance().StreamIdFromStreamOver = 0;
            list.retainAll(list2);
            adapter.notifyDataSetChanged();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DoResume();
            }

        }, 100);
    }

    /**
     * Acts only when polling is not already running. A helper thread waits 200 ms and then starts
     * a page-1 load on the UI thread, while the poll thread starts at once; because the loop
     * stamps lastTest at its start, its first own reload comes no sooner than a minute later.
     */
    private void DoResume() {
        if (!isGetHotStreamRunning) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();

                    }
                    owner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isRefresh = true;
                            swipeContainer.setRefreshing(true);
                            list.clear();
                            adapter.notifyDataSetChanged();
                            currentDataLoader = new DownloadData();
                            currentDataLoader.execute(1, 0);
                        }
                    });

                }
            }).start();


            Log.d(TAG, "start load Hot streams");
            isGetHotStreamRunning = true;
            IsFirstRun = false;
            getHotStreamThread = new Thread(doGetHotStream);
            getHotStreamThread.start();

            if (isRefresh) {
                Log.d(TAG, "return DoResume");
                return;
            }
        }
    }

    /**
     * Stops the poll loop the same way onPause does.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "[onDestroy] ");
        super.onDestroy();
        try {
            Log.d(TAG, "[onDestroy] getHotStreamThread.interrupt();");
            isGetHotStreamRunning = false;
            if (getHotStreamThread != null)
                getHotStreamThread.interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called 500 ms after the user reaches the top following a new-stream notice. It skips if a
     * load is running, otherwise it clears and reloads page 1. It also resets lastTest so the poll
     * loop's one-minute wait restarts.
     */
    public void RefreshDataOnSwipe() {
        Log.d(TAG, "RefreshDataOnSwipe");
        if (isRefresh) {
            Log.d(TAG, "return RefreshDataOnSwipe");
            return;
        }

        isRefresh = true;
        swipeContainer.setRefreshing(true);
        isloadmore = false;
        list.clear();
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "[RefreshDataOnSwipe] " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        if (!this.isAdded())
            return;
        adapter.setpagenum(1);
        currentDataLoader = new DownloadData();
        currentDataLoader.execute(1, 0);
        Time now = new Time();
        now.setToNow();
        lastTest = now;
    }

    /**
     * Loads a page of hot streams unless a load is already running.
     *
     * @param page        page to load
     * @param offset      offset the data
     * @param lastItemIdx index of the last item reached in the list view
     */
    public void LoadMoreData(int page, int offset, int lastItemIdx) {
        // Only one load at a time; the flag is cleared by DownloadData.
        if (isRefresh == true)
            return;

        isRefresh = true;
        lastItemReachIdx = lastItemIdx;
        if (!this.isAdded()) return;
        // isloadmore is true only after a load has finished and no full reload has cleared it
        // since, so the load-more text appears only when paging further.
        if (isloadmore)
            tv_loadmore.setVisibility(View.VISIBLE);

        currentDataLoader = new DownloadData();
        currentDataLoader.execute(page, offset);
    }

    public int TotalRow() {
        return HotStreamTotalRows;
    }

    /**
     * Fetches one row of page 1 and compares it with the first shown item. It flags a new stream
     * when the fetched item has more CurrentPlay, or equal CurrentPlay and a later StartDate. For
     * example, 10 against 8 is flagged; 5 against 5 with a later start is flagged; 4 against 5 is
     * never flagged.
     */
    private void CheckNewStream() {
        // check have newstream
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                SearchStreamResult data = new SearchStreamResult();

                data = dta.GetStreamCategory(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, 1, 1, 0, GetStreamEnum.SearchHotStream);
                if (data == null || data.ListStream == null || data.ListStream.size() == 0) {
                    Log.d(TAG, "No data found");
                    return false;
                }
                StreamPublish _comparestream = ResponeStreampublish.ConvertToStreamPublic(data.ListStream.get(0));
                // Reads list.get(0), so it relies on the list having rows; the poll loop calls
                // this only when the list view has children.
                if (_comparestream.CurrentPlay <= list.get(0).CurrentPlay &&
                        (_comparestream.StartDate.compareTo(list.get(0).StartDate) <= 0 || _comparestream.CurrentPlay < list.get(0).CurrentPlay)) {
                    return false;
                }
                Log.d(TAG, "have new stream");
                isNewStream = true;
                return true;

            }

            @Override
            protected void onPostExecute(Boolean isnewstream) {
                super.onPostExecute(isnewstream);
                // Runs on the UI thread, so the banner visibility can be set directly.
                if (isnewstream) {
                    ln_message_newstream.setVisibility(View.VISIBLE);
                } else {
                    ln_message_newstream.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    /**
     * Pausing leaves the poll loop running but makes each tick skip its work.
     */
    public void toggleRefreshData(boolean isPause) {
        isPauseRefreshData = isPause;
    }

    /**
     * params are page and offset. Rows are converted and appended on the UI thread. When the owner
     * is not exactly a HotActivity, it returns the empty SearchStreamResult without fetching.
     */
    private class DownloadData extends AsyncTask<Integer, Void, SearchStreamResult> {
        @Override
        protected SearchStreamResult doInBackground(Integer... params) {
            int page = params[0];
            int offset = params[1];
            Log.d(TAG, "[LoadFollowData] GetFollowingStream...");
            SearchStreamResult data = new SearchStreamResult();
            // Only Hot Stream
            if (owner != null && owner.getClass() == HotActivity.class) {
                data = dta.GetStreamCategory(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, page, WatchReplayFragment.DOWNLOAD_MAX_ITEM, offset, GetStreamEnum.SearchHotStream);
                if (data != null && data.ListStream != null) {
                    HotStreamTotalRows = data.TotalRows;
                    List<StreamPublish> ls = new ArrayList<>();
                    for (ResponeStreampublish r : data.ListStream) {
                        ls.add(ResponeStreampublish.ConvertToStreamPublic(r));

                    }
                    owner.runOnUiThread(new Runnable() {
                        public void run() {
                            //Update data on UI thread
                            list.addAll(ls);
                            adapter.notifyDataSetChanged();
                        }
                    });

                    // A short page, for example 7 rows against a larger maximum, marks the end of
                    // paging.
                    if (data.ListStream.size() < WatchReplayFragment.DOWNLOAD_MAX_ITEM) {
                        IsLastPage = true;
                    } else
                        IsLastPage = false;
                } else {
                    //if we found any timeoutexception, hold the time for 3 min
                    if (dta.getLastException() != null && dta.getLastException().getClass() == ConnectTimeoutException.class) {
                        // 1000 * 60 * 3 = 180000 ms, so the poll loop waits until a minute after
                        // that moment.
                        long _timeout = System.currentTimeMillis() + (1000 * 60 * 3);
                        lastTest.set(_timeout);

                    }

                    Log.d(TAG, "[doGetHotStream] No data found");
                    owner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeContainer.setRefreshing(false);
                        }
                    });
                }

            }
            Log.d(TAG, "[doGetHotStream] GetFollowingStream done");
            // Cleared on the background thread before onPostExecute, so another load may start as
            // soon as the fetch returns.
            isRefresh = false;
            return data;
        }

        @Override
        protected void onPostExecute(SearchStreamResult data) {
            super.onPostExecute(data);

            Log.d(TAG, "[onPostExecute] result: " + data);
            // A null result already stopped the spinner in the background, and it leaves
            // isloadmore unchanged.
            if (data == null) {
                return;
            }
            isloadmore = true;
            IsCreateView = false;
            adapter.notifyDataSetChanged();
            swipeContainer.setRefreshing(false);
            tv_loadmore.setVisibility(View.GONE);
            isRefresh = false;

            // If the visible window passes the index reached when paging began, for example rows 5
            // to 10 (5 + 6 = 11) against index 10, and more pages remain, the list scrolls 100 px
            // over 2000 ms to bring the new rows into view.
            if (listViewCurrentFirstVisibleItem + listViewCurrentVisibleItemCount > lastItemReachIdx && !IsLastPage) {
                lvHotStream.smoothScrollBy(100, 2000);
            }
        }
    }
}
