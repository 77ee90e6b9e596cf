/*
 * Shows a paged list of hot-people stream entries fetched from a web service, with
 * pull-to-refresh, a timed background reload and a profile dialog when a row is tapped. onResume
 * starts a polling thread that wakes every half second and, once more than sixty seconds have
 * passed since lastTest, clears the list and starts a DownloadData task for page one, unless
 * polling is paused, the list is scrolled away from the top or a load is already marked in
 * progress. The isRefresh flag is shared by the UI thread, the polling thread and the task's
 * worker thread, and most entry points check it before starting a load. DownloadData appends each
 * returned page to the list the adapter shows. A connect timeout pushes lastTest into the future
 * so the poller waits longer.
 */
package tv.allevik.omnideo;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.SearchStreamResult;

/**
 * The constructor records each new instance in theInstance, so getInstance returns the most
 * recently constructed one, or null before any exists.
 */
public class HotPeopleFragment extends Fragment {
    private String TAG = "HotPeopleFragment";
    /**
     * The task most recently started by any load path; earlier tasks are not cancelled when it is
     * replaced.
     */
    private HotPeopleFragment.DownloadData currentDataLoader;
    private DataCenter dta;
    private String strAPI;
    private HotPeopleAdapter adapter;
    private List<ResponeStreampublish> list;
    private Thread getHotPeopleThread;
    /**
     * Loop condition of the polling thread; set true in onResume and false in onPause and
     * onDestroy.
     */
    private boolean isGetHotPeopleRunning;
    private boolean firstupdate = true;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Set true before a load starts; DownloadData clears it on its worker thread once the request
     * returns, and again in onPostExecute.
     */
    private boolean isRefresh = false;
    /**
     * False after a refresh resets the list, true after any load completes; LoadMoreData shows the
     * footer text only while it is true.
     */
    private boolean isloadmore = false;
    public boolean IsCreateView = false;
    private ListView lvHotPeople;
    private int listViewCurrentFirstVisibleItem = 0;
    private int listViewCurrentVisibleItemCount = 0;
    private TextView tvloadmore;
    /**
     * Row index passed to LoadMoreData, compared in onPostExecute with the last visible row to
     * decide whether to nudge the list.
     */
    private int lastItemReachIdx = 0;
    public boolean IsFirstRun = true;
    /**
     * Start of the current sixty-second wait; it can hold a future time after a connect timeout.
     */
    private Time lastTest = new Time();

    public boolean isRefressData() {
        return isRefresh;
    }
    private static HotPeopleFragment theInstance = null;

    public static HotPeopleFragment getInstance() {
        return theInstance;
    }

    public HotPeopleFragment() {
        theInstance = this;
    }

    // Periodically reloads the list while the fragment is running and scrolled to the top
    private Runnable doGetHotPeople = new Runnable() {
        public void run() {
            // Starting the wait now means the first timed reload comes at least a minute after the
            // thread starts.
            lastTest.setToNow();
            while(isGetHotPeopleRunning) {
                try{
                Thread.sleep(500);

                Time currentTime = new Time();
                currentTime.setToNow();
                // Negative while lastTest lies in the future, which keeps the reload from firing.
                long distanceSeconds = TimeUnit.MILLISECONDS.toSeconds(currentTime.toMillis(true) - lastTest.toMillis(true));

                if(distanceSeconds > 60){
                    // Resetting the mark before the checks below means a skipped reload (paused,
                    // scrolled or busy) waits another full minute.
                    lastTest = currentTime;

                    if(isPauseRefreshData){
                        Log.d(TAG, "[doGetstreamreplay] pausing...");
                        continue;
                    }
                    // With no rows on screen, the scroll position is not checked and the reload
                    // goes ahead.
                    if(lvHotPeople.getChildCount() > 0)
                    {
                        if(lvHotPeople.getFirstVisiblePosition() != 0 ){
                            Log.d(TAG, "[GetTopListView] listview is not scroll on top");
                            continue;
                        }
                    }
                    if(isRefresh) continue;
                    if(!Thread.currentThread().isInterrupted())
                    {
                        isRefresh = true;
                        Log.d(TAG, "[doGetHotPeople]...");

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                swipeContainer.setRefreshing(true);
                            }
                        });

                        isloadmore = false;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                list.clear();
                                adapter.notifyDataSetChanged();
                            }
                        });
                        // The third value is not read by DownloadData, which uses only the page
                        // and the page size.
                        adapter.setpagenum(1);
                        currentDataLoader = new HotPeopleFragment.DownloadData();
                        currentDataLoader.execute(new Integer[] {1, WatchReplayFragment.DOWNLOAD_MAX_ITEM, 0});
                        Log.d(TAG, "load data in thread");
                    } else {
                        break;
                    }
                }
                } catch (InterruptedException e){
                    // onPause and onDestroy interrupt the thread, and an interrupt during the
                    // sleep ends the loop.
                    Log.d(TAG, "[doGetHotPeople] Thread interrupted");
                    break;
                } catch(Exception e){
                    // Any other exception is logged and the loop keeps polling.
                    Log.d(TAG, "[doGetHotPeople] " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "[onCreateView]...");
        View view = inflater.inflate(R.layout.hot_people_fragment, container, false);
        IsFirstRun = true;
        IsCreateView = true;
        Log.d(TAG, "Createview");
        list = new ArrayList<ResponeStreampublish>();
        adapter = new HotPeopleAdapter(this.getActivity(), R.layout.item_listview_hotpeople, list,HotPeopleFragment.this);
        strAPI = getResources().getString(R.string.data_ws);
        dta = new DataCenter(strAPI);

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull gesture while a load is marked in progress is ignored.
                if(isRefresh) return;

                isloadmore = false;
                list.clear();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        adapter.notifyDataSetChanged();
                    }
                });

                adapter.setpagenum(1);
                // isloadmore is false at this point, so LoadMoreData keeps the footer hidden for
                // this reload.
                LoadMoreData(1, WatchReplayFragment.DOWNLOAD_MAX_ITEM, 0);
            }
        });

        lvHotPeople = (ListView)view.findViewById(R.id.listViewhotpeople);
        lvHotPeople.setAdapter(adapter);
        lvHotPeople.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Log.d(TAG, "[lvHotPeople.onItemClick] position: " + position);
                //Get data
                final ResponeStreampublish item = (ResponeStreampublish) parent.getAdapter().getItem(position);

                // Tapping the logged-in member's own entry opens nothing.
                if (item.MemberID == WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID) return;


                WorkingSession.getInstance().ShowProgressBox(getActivity(), "Please wait...");
                final DialogUserProfile dialog = new DialogUserProfile(getActivity(), R.style.DialogTheme);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                // The member is fetched off the UI thread; the extra one-second sleep keeps the
                // progress box visible at least that long after the request.
                new AsyncTask<Void, Void, Member>() {
                    @Override
                    protected Member doInBackground(Void... params) {
                        Member response = dta.GetMemberByID(item.MemberID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
                        try{
                            Thread.sleep(1000);
                        } catch(Exception e){

                        }

                        return response;
                    }

                    @Override
                    protected void onPostExecute(Member member) {
                        super.onPostExecute(member);
                        WorkingSession.getInstance().DismissProgressBox(getActivity());
                        dialog.setSelectedMember(member);
                        dialog.setUsertype("showprofile");
                        dialog.show();
                    }
                }.execute();

                // Registering the listener after execute still works because the dialog is shown
                // only in onPostExecute, which runs later on the UI thread.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog1) {
                        // Follow and block choices made in the dialog are copied back into the row
                        // as 1 or 0 so the adapter redraws them.
                        if(dialog.getflagfollow())
                        {
                            item.IsFollow = 1;
                        }else item.IsFollow = 0;
                        if(dialog.getflagblock())
                        {
                            item.IsBlock = 1;
                        }else item.IsBlock = 0;

                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        lvHotPeople.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Cached so that onPostExecute can tell which rows are on screen after a page
                // arrives.
                listViewCurrentFirstVisibleItem = firstVisibleItem;
                listViewCurrentVisibleItemCount = visibleItemCount;
            }
        });

        tvloadmore = (TextView) view.findViewById(R.id.hotpeople_tv_loadmore);

        Log.d(TAG, "[onCreate] Done");
        return view;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "[onResume]...");
        super.onResume();

        // Only the first resume loads at once; a helper thread turns on the spinner half a second
        // later, if the fragment still has an activity. Later resumes leave reloads to the poller.
        if(!isGetHotPeopleRunning && IsFirstRun) {
            Log.d(TAG, "[onResume] Start get Hot people");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    FragmentActivity activity = getActivity();
                    if (activity == null) return;   // the user has left the screen meanwhile
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            swipeContainer.setRefreshing(true);
                        }
                    });
                }
            }).start();

            currentDataLoader = new HotPeopleFragment.DownloadData();
            currentDataLoader.execute(new Integer[]{1, WatchReplayFragment.DOWNLOAD_MAX_ITEM, 0});
            Log.d(TAG, "onresume hot people first run");
        }
        // A new polling thread is started on every resume, after the previous one was told to stop
        // in onPause.
        isGetHotPeopleRunning = true;
        IsFirstRun = false;
        getHotPeopleThread = new Thread(doGetHotPeople);
        getHotPeopleThread.start();

    }

    @Override
    public void onPause() {
        Log.d(TAG, "[onPause] ");
        super.onPause();

        try {
            Log.d(TAG, "[onPause] getHotPeopleThread.interrupt();");
            // Clearing the flag first makes the loop exit at its next check even when the
            // interrupt arrives outside the sleep.
            isGetHotPeopleRunning = false;
            getHotPeopleThread.interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        System.gc();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "[onDestroy] ");
        super.onDestroy();

        try {

            Log.d(TAG, "[onDestroy] getHotPeopleThread.interrupt();");
            isGetHotPeopleRunning = false;
            getHotPeopleThread.interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        System.gc();
    }

    /**
     * Public entry that reloads page one; it does nothing while a load is marked in progress.
     */
    public void RefreshDataOnSwipe(){
        if(isRefresh) return;
        isRefresh = true;


        swipeContainer.setRefreshing(true);

        isloadmore = false;
        list.clear();

        try {
            adapter.notifyDataSetChanged();
        } catch (Exception ex){
            Log.e(TAG, "[RefreshDataOnSwipe] " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        if(!isAdded()) {
            return;
        }
        adapter.setpagenum(1);
        currentDataLoader = new HotPeopleFragment.DownloadData();
        currentDataLoader.execute(new Integer[]{1, WatchReplayFragment.DOWNLOAD_MAX_ITEM, 0});
        Log.d(TAG, "refesh data on swipe");
    }

    /**
     * Loads one page and appends it; lastItemIdxReach is kept only for the scroll check after the
     * page arrives.
     */
    public void LoadMoreData(int pagenumber,int pagesize, int lastItemIdxReach) {
        if(isRefresh) {
            return;
        }
        isRefresh = true;
        lastItemReachIdx = lastItemIdxReach;
        if(!isAdded()) {
            return;
        }
        if(isloadmore) {
            tvloadmore.setVisibility(View.VISIBLE);
        }

        currentDataLoader = new HotPeopleFragment.DownloadData();
        currentDataLoader.execute(new Integer[]{pagenumber, pagesize});
    }

    /**
     * Parameters are page number then page size; a page of 1 also clears the list on the UI thread
     * before the request.
     */
    private class DownloadData extends AsyncTask<Integer, Void, SearchStreamResult> {

        @Override
        protected SearchStreamResult doInBackground(Integer... params) {
            int page = params[0];
            int records = params[1];
            FragmentActivity activity = getActivity();

            if(page == 1 && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        list.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            Log.d(TAG, String.format("[doInBackground] page: %d, records: %d", page, records));

            SearchStreamResult response = dta.GetStreamCategory(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, page, records, 0, GetStreamEnum.SearchHotPeople);
            // Cleared as soon as the request returns, so another load can begin before
            // onPostExecute runs.
            isRefresh = false;

            if(response == null){
                if(dta.getLastException() != null){
                    // The class is compared exactly, so subclasses of ConnectTimeoutException do
                    // not trigger the delay.
                    if(dta.getLastException().getClass() == ConnectTimeoutException.class ){
                        // With lastTest set 180 seconds ahead, the poller's elapsed time first
                        // exceeds sixty seconds about 240 seconds after the timeout.
                        long thisTime = System.currentTimeMillis() + 180 * 1000; //delay 3 mns
                        lastTest.set(thisTime);
                    }
                }
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        swipeContainer.setRefreshing(false);
                    }
                });
            }
            return response;
        }

        @Override
        protected void onPostExecute(SearchStreamResult searchStreamResult) {
            super.onPostExecute(searchStreamResult);

            if (searchStreamResult != null) {
                if (searchStreamResult.ListStream != null && searchStreamResult.ListStream.size() > 0) {
                    // The total row count is updated only when a page has at least one entry; an
                    // empty or failed page leaves the old value.
                    HotPeopleTotalRows = searchStreamResult.TotalRows;
                    ArrayList<ResponeStreampublish> mylist = new ArrayList<>();
                    for (ResponeStreampublish i : searchStreamResult.ListStream) {

                        mylist.add(i);
                    }
                    list.addAll(mylist);
                    adapter.notifyDataSetChanged();
                }
            }
            isRefresh = false;
            // Set even after a failed load, so the next LoadMoreData shows the footer text.
            isloadmore = true;
            IsCreateView = false;
            swipeContainer.setRefreshing(false);
            tvloadmore.setVisibility(View.GONE);

            // For example, first visible row 10 and 5 visible rows give 15; if lastItemReachIdx is
            // 12, the list scrolls 100 pixels over 2000 milliseconds.
            if (listViewCurrentFirstVisibleItem + listViewCurrentVisibleItemCount > lastItemReachIdx) {
                lvHotPeople.smoothScrollBy(100, 2000);
            }

        }
    }
    /**
     * Returns the last total reported by the service, or 0 before any non-empty page has arrived.
     */
    public int TotalRow(){
        return HotPeopleTotalRows;
    }
    private int HotPeopleTotalRows = 0;

    /**
     * Read only by the polling thread; pull-to-refresh and the public load methods ignore it.
     */
    private boolean isPauseRefreshData = false;

    public void toggleRefreshData(boolean isPause){
        isPauseRefreshData = isPause;
    }
}
