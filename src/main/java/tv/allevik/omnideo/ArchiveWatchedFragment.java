/*
 * Shows the logged-in member's watched-stream history as a paged list with pull-to-refresh and
 * load-more. The first resume after a view is created starts a thread that clears the list and
 * launches a DownloadData task for page 1; later pages go through LoadMoreData, which the swipe
 * listener also calls with page 1. DownloadData fetches 20 rows per page through DataCenter,
 * converts them, appends them on the main thread, and sets IsLastPage when a page comes back
 * empty. LoadMoreData and RefreshDataOnSwipe return early while isRefresh is set, and each
 * DownloadData clears it at the end of doInBackground.
 */
package tv.allevik.omnideo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.GetStreamEnum;
import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.SearchStreamResult;
import tv.allevik.omnideo.DTO.StreamPublish;

public class ArchiveWatchedFragment extends Fragment {
    private List<StreamPublish> list;
    private Small_item_ListAdapter adapter;
    private ListView lvhistory;
    private String TAG = "ArchiveWatchedFragment";

    /**
     * Thread that runs doGetstreamhistory; isGethistoryRunning is cleared in onPause and onDestroy
     * and checked in onResume before a new one is started.
     */
    private Thread gethistoryThread;
    private boolean isGethistoryRunning;
    private DataCenter dta;
    private String strAPI;
    private TextView tv_loadmore;
    private final int RESULTCODE_SEARCH_HISTORY = 104;

    /**
     * Reset to true in every onCreateView, so the initial load runs on the first resume after a
     * view is created, not on every resume.
     */
    private boolean IsFirstRun = true;
    /**
     * Set by LoadMoreData and RefreshDataOnSwipe while a fetch is pending and exposed through
     * isRefressData; a second load request is ignored until it is cleared.
     */
    private boolean isRefresh = false;
    /**
     * Set when a fetch returns no rows; LoadMoreData then refuses every page until a page-1
     * download or a swipe clears it.
     */
    private boolean IsLastPage = false;
    /**
     * False during a first-page load and true after any download finishes; when true, LoadMoreData
     * shows the load-more text.
     */
    private boolean isloadmore = false;
    /**
     * Set by the constructor, so getInstance returns the most recently constructed fragment, or
     * null before any.
     */
    private static ArchiveWatchedFragment theInstance;
    /**
     * Visible window recorded by onScroll and compared in onPostExecute with lastItemReachIdx, the
     * row that triggered the last load.
     */
    private int listViewCurrentFirstVisibleItem = 0;
    private int listViewCurrentVisibleItemCount = 0;
    private int lastItemReachIdx = 0;
    private SwipeRefreshLayout swipeContainer;
    public ArchiveWatchedFragment() {
        // Required empty public constructor
        theInstance = this;
    }
    public boolean isRefressData(){
        return isRefresh;
    }
    public static ArchiveWatchedFragment getInstance() {
        return theInstance;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "[onCreateView]...");
        View rootView = inflater.inflate(R.layout.archive_history_fragment, container, false);
        IsFirstRun = true;
        IsLastPage = false;
        list = new ArrayList<>();
        // The adapter shares this same list object, so clearing or adding to list and then calling
        // notifyDataSetChanged is how the rows are updated.
        adapter = new Small_item_ListAdapter(getActivity(), R.layout.item_listview_small, list, 0 , this);
        strAPI = getResources().getString(R.string.data_ws);
        dta = new DataCenter(strAPI);
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                //需要刷新時要執行的內容
                if (!isRefresh){
                    Log.d(TAG, "swipe refresh");
                    isloadmore = false;
                    IsLastPage = false;

                    list.clear();
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            adapter.notifyDataSetChanged();
                        }
                    });
                    adapter.setpagenum(1);
                    LoadMoreData(1,0,0);
                }
            }
        });
        lvhistory = (ListView)rootView.findViewById(R.id.favorite_lv_history);

        lvhistory.setAdapter(adapter);
        lvhistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "[lvhistory.onItemClick] position: " + position);
                // The tapped stream becomes the session's playing stream. A live stream opens the
                // player directly, asking for rotation when IsVideoPortrait is 0; any other stream
                // opens a share dialog marked "watched".
                StreamPublish selectedStream  = (StreamPublish)parent.getAdapter().getItem(position);
                WorkingSession.getInstance().MyPlayingStream = selectedStream;
                    boolean isBroadcasting = selectedStream.PublishStatus.equalsIgnoreCase("Publishing");
                    if (isBroadcasting){
                        Intent intentStreaming = new Intent(getActivity(), PlayStreamVP.class);
                        intentStreaming.putExtra("MUST-BE-ROTATED",
                                WorkingSession.getInstance().MyPlayingStream.IsVideoPortrait == 0 );
                        startActivity(intentStreaming);
                        return;
                    }
                    Dialog_Share_Stream shareDialog = new Dialog_Share_Stream(getActivity(), R.style.DialogTheme);
                    shareDialog.setCancelable(false);
                    shareDialog.setCanceledOnTouchOutside(false);
                    shareDialog.setSelectedStream(selectedStream);
                    shareDialog.setScreentype("watched");
                    shareDialog.show();
            }
        });
        lvhistory.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only the latest visible window is kept; nothing else reads these values apart
                // from onPostExecute.
                listViewCurrentFirstVisibleItem = firstVisibleItem;
                listViewCurrentVisibleItemCount = visibleItemCount;
            }
        });
        tv_loadmore = (TextView)rootView.findViewById(R.id.favorite_history_tv_loadmore);

        Log.d(TAG, "[onCreate] Done");
        return rootView;
    }
    @Override
    public void onPause() {
        Log.d(TAG, "[onPause] ");
        super.onPause();
        try {
            Log.d(TAG, "[onPause] getNearbyStreamThread.interrupt();");
            // Clearing the flag lets onResume start a thread again, but it only does so while
            // IsFirstRun is still true.
            isGethistoryRunning = false;
            if (gethistoryThread != null) gethistoryThread.interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();

    }

    @Override
    public void onResume() {
        Log.d(TAG, "[onResume] ");
        super.onResume();
        // After the first resume IsFirstRun is false, so later resumes start nothing unless
        // onCreateView runs again.
        if (!isGethistoryRunning){
            if (IsFirstRun) {
                IsFirstRun = false;
                Log.d(TAG, "[onResume] Start get Nearby stream");
                isGethistoryRunning = true;
                gethistoryThread = new Thread(doGetstreamhistory);
                gethistoryThread.start();
            }
        }
    }
    @Override
    public void onDestroy() {
        Log.d(TAG, "[onDestroy] ");
        super.onDestroy();
        try {
            Log.d(TAG, "[onDestroy] getNearbyStreamThread.interrupt();");
            isGethistoryRunning = false;
            gethistoryThread.interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();

    }
    /**
     * Runs on gethistoryThread and does nothing if the fragment is detached. The list reset is
     * posted to the UI thread, then page 1 is requested with maxId 0.
     */
    private Runnable doGetstreamhistory = new Runnable() {
        @Override
        public void run() {
            if (!ArchiveWatchedFragment.this.isAdded())
                return;

            ArchiveWatchedFragment.this.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    swipeContainer.setRefreshing(true);
                    isloadmore = false;
                    list.clear();
                    adapter.notifyDataSetChanged();

                    adapter.setpagenum(1);
                }
            });
            new DownloadData().execute(1,0);
        }
    };
    public void RefreshDataOnSwipe(){
        // isRefresh is claimed before anything else, so a second refresh or a LoadMoreData call
        // returns at once while this load is pending.
        if (isRefresh) return;
        isRefresh = true;
        swipeContainer.setRefreshing(true);
        isloadmore = false;
        list.clear();
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception ex){
            Log.e(TAG,"[RefreshDataOnSwipe] " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        if(!ArchiveWatchedFragment.this.isAdded())
            return;

        if (getActivity()==null) return;
        if (adapter == null) return;
        // The adapter's page counter is reset to 1 to match the page about to be fetched.
        adapter.setpagenum(1);
        new DownloadData().execute(1,0);


    }
    /**
     * pagenum is the page to fetch, maxId is passed on to the service unchanged, and reachidx
     * is the row position that triggered the call. Nothing is fetched while a load runs or after
     * an empty page marked the end.
     */
    public void LoadMoreData(int pagenum,int maxId,int reachidx) {
        if (isRefresh) return;
        if (IsLastPage) return;
        isRefresh = true;
        // Kept for onPostExecute, which compares it with the visible window.
        lastItemReachIdx = reachidx;
        // The text appears only once a previous download has finished, so it never shows during a
        // first-page load.
        if (isloadmore) tv_loadmore.setVisibility(View.VISIBLE);
        {
            if(!ArchiveWatchedFragment.this.isAdded())
                return;

            new DownloadData().execute(pagenum,maxId);
        }
    }
    /**
     * TotalRows of the last non-empty page; 0 until rows arrive, and left unchanged when a page is
     * empty.
     */
    public int TotalRow(){
        return HistoryWatchedTotalRows;
    }

    private int HistoryWatchedTotalRows = 0;
    /**
     * Takes two Integer params, the page number and the maxId, and fetches that page in the
     * background.
     */
    private class DownloadData extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            int pagenum = params[0];
            int maxId = params[1];
            Log.d(TAG, String.format("[doInBackground] page: %d, maxId: %d", pagenum, maxId));
            // A page-1 fetch starts a fresh list and clears the end marker so that paging can
            // resume.
            if (pagenum == 1){
                IsLastPage = false;
                list.clear();
            }
            Log.d(TAG, "[LoadFollowData] GetFollowingStream...");

            // Requests 20 rows of the SearchHistory category for the session's logged member,
            // starting from maxId.
            SearchStreamResult result = dta.GetStreamCategory(
                    WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                    pagenum,20,maxId, GetStreamEnum.SearchHistory);
            // A null result, a null list and an empty list all mark the end: if page 3 returns 0
            // rows, IsLastPage is set and later LoadMoreData calls do nothing until page 1 is
            // loaded again.
            if (result != null
                    && result.ListStream != null
                    && result.ListStream.size() > 0 ) {
                Log.d(TAG, "Get list watched done -> list size " + result.ListStream.size() +
                            " && Total row: " + result.TotalRows);
                HistoryWatchedTotalRows = result.TotalRows;
                List<StreamPublish> liststreampublic = new ArrayList<>();
                for (ResponeStreampublish stream : result.ListStream){
                    liststreampublic.add(ResponeStreampublish.ConvertToStreamPublic(stream));
                }
                // The converted rows are appended on the main looper and the adapter is notified
                // there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {

                        list.addAll(liststreampublic);
                        adapter.notifyDataSetChanged();
                    }
                });
                IsLastPage = false;
            }else{
                Log.d(TAG, "[doGetWatchableStream] No data found");
                IsLastPage = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(false);
                    }
                });

            }
            // Cleared in the background right after the fetch, before onPostExecute runs.
            isRefresh = false;

            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            super.onPostExecute(v);
            isloadmore = true;
            adapter.notifyDataSetChanged();
            swipeContainer.setRefreshing(false);
            tv_loadmore.setVisibility(View.GONE);
            //listview 滚到底部但是不止一页
            if (listViewCurrentFirstVisibleItem + listViewCurrentVisibleItemCount> lastItemReachIdx && !IsLastPage) {
                lvhistory.smoothScrollBy(100,2000);
            }
        }
    }
}
