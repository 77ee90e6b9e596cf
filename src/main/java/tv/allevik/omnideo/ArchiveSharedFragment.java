/*
 * Shows the logged-in member's streams in a swipe-to-refresh list, fetched page by page from a
 * web-service address held in a string resource. onResume starts a one-time thread that switches
 * to the UI thread, empties the list and launches a DownloadData task for page 1. Swipe refresh
 * and LoadMoreData launch further tasks. Each task fetches 20 rows in the background and posts
 * them onto the shared list on the main looper, while isRefresh, IsLastPage and isloadmore decide
 * when another download may start. Tapping a row opens a share dialog whose dismissal either
 * removes the row or updates its public-share flag.
 */
package tv.allevik.omnideo;

import android.content.DialogInterface;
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

import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.SearchStreamResult;
import tv.allevik.omnideo.DTO.StreamPublish;

public class ArchiveSharedFragment extends Fragment {

    private  String TAG = "ArchiveSharedFragment";
    private ListView lvshared;
    private Small_item_ListAdapter adapter;
    private List<StreamPublish> list;
    private String strAPI;

    private SwipeRefreshLayout swipeContainer;
    /**
     * True while a download started through RefreshDataOnSwipe or LoadMoreData runs; it is cleared
     * at the end of doInBackground, and those paths and the swipe listener check it to drop
     * overlapping requests.
     */
    private boolean isRefresh = false;
    /**
     * Set when a fetch returns no rows so LoadMoreData stops asking for pages; cleared by a swipe
     * and by each non-empty page.
     */
    private boolean IsLastPage = false;
    private  boolean isloadmore = false;
    private TextView tv_loadmore;
    private int listViewCurrentFirstVisibleItem = 0;
    private int listViewCurrentVisibleItemCount = 0;
    /**
     * Index handed to LoadMoreData; after a download the list nudges down if the visible window
     * reaches past it. With first visible 15, 6 visible and index 19, 21 > 19, so it scrolls 100
     * pixels over 2000 ms.
     */
    private int lastItemReachIdx = 0;
    private DataCenter dta;
    private boolean IsFirstRun = true;
    private Dialog_Share_Stream dialog;
    public boolean IsCreateView = false;
    private Thread getsharedThread;
    private boolean isGetsharedRunning;
    /**
     * PublishID of the first row of the latest page 1, passed as maxId when a swipe reloads page
     * 1; zero until a first page arrives.
     */
    private int firstStreamId = 0;
    private static ArchiveSharedFragment theInstance;

    /**
     * Each construction replaces the static instance, so getInstance returns the most recently
     * constructed fragment, or null before any exists.
     */
    public ArchiveSharedFragment()
    {
        theInstance = this;
    }

    public boolean isRefressData()
    {
        return isRefresh;
    }

    public static ArchiveSharedFragment getInstance() {return theInstance;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "[onCreateView]...");
        View view = inflater.inflate(R.layout.archive_history_fragment, container, false);
        IsLastPage =false;
        IsCreateView = true;
        IsFirstRun = true;
        list = new ArrayList<>();
        adapter = new Small_item_ListAdapter(getActivity(), R.layout.item_listview_small, list,0,ArchiveSharedFragment.this);
        strAPI = getResources().getString(R.string.data_ws);
        dta = new DataCenter(strAPI);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

        // Setup refresh listener which triggers new data loading
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // A swipe made while a guarded download is in flight is ignored, and the spinner
                // state is left as it is.
                if(isRefresh)
                    return;
                Log.d(TAG,"swipe refresh");
                isloadmore = false;
                IsLastPage = false;
                // The list is cleared before the isAdded check, so a detached fragment still loses
                // its rows but starts no download.
                list.clear();
                if (!isAdded())
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }

                });
                // The adapter's page counter goes back to 1 to match the page requested below.
                adapter.setpagenum(1);
                // With lastItemReachIdx 0, any visible row satisfies the post-load scroll check in
                // onPostExecute.
                LoadMoreData(1, firstStreamId,0);
            }
        });

        lvshared=(ListView) view.findViewById(R.id.favorite_lv_history);
        lvshared.setAdapter(adapter);
        lvshared.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Log.d(TAG, "[lvshared.onItemClick] position: " + position);
                final StreamPublish item = (StreamPublish) parent.getItemAtPosition(position);
                // The row's user ID is overwritten with the logged-in member's ID, and the row
                // becomes the session's playing stream before the dialog opens.
                item.UserInfo.ID = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID;
                WorkingSession.getInstance().MyPlayingStream = item;

                dialog = new Dialog_Share_Stream(getActivity(), R.style.DialogTheme);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setScreentype("shared");
                dialog.setSelectedStream(item);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if(dialog.getIsdeleteStream()){//Delete
                            list.remove(position);
                            adapter.notifyDataSetChanged();
                        }else {//Share
                            // A share type of 1 means public; the row is redrawn only when that
                            // differs from the item's stored flag.
                            boolean IsPublicShare = dialog.getShareType() == 1;
                            if(item.IsPublicShare != IsPublicShare)
                            {
                                list.get(position).IsPublicShare = IsPublicShare;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
                dialog.show();
            }
        });
        lvshared.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Only records the visible window for onPostExecute to compare against
                // lastItemReachIdx; scrolling itself starts no load here.
                listViewCurrentFirstVisibleItem = firstVisibleItem;
                listViewCurrentVisibleItemCount = visibleItemCount;
            }
        });
        tv_loadmore = (TextView) view.findViewById(R.id.favorite_history_tv_loadmore);
        Log.d(TAG, "[onCreate] Done");

        return view;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "[onPause] ");
        super.onPause();
        try
        {
            Log.d(TAG,"[onPause] getsharedThread.interrupt();");
            // The flag is cleared, but onResume also requires IsFirstRun, which stays false after
            // the first start, so later resumes do not restart the fetch.
            isGetsharedRunning = false;
            if(getsharedThread != null){
                // Interrupting stops only the short starter thread; a DownloadData task that is
                // already executing carries on.
                getsharedThread.interrupt();
            }

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        System.gc();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "[onResume] ");
        super.onResume();
        // IsFirstRun becomes true again only in onCreateView, so this initial fetch runs once per
        // created view.
        if(!isGetsharedRunning && IsFirstRun){
            IsFirstRun = false;
            Log.d(TAG, "[onResume] Start get shared stream");
            isGetsharedRunning = true;
            getsharedThread = new Thread(doGetSharedStream);
            getsharedThread.start();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "[onDestroy] ");
        super.onDestroy();
        try
        {
            Log.d(TAG,"[onDestroy] getsharedThread.interrupt();");
            isGetsharedRunning = false;
            getsharedThread.interrupt();
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        System.gc();
    }

    /**
     * Runs on getsharedThread but does all its work on the UI thread, so the list and adapter are
     * touched only there; unlike the other paths, this one never sets isRefresh.
     */
    private Runnable doGetSharedStream = new Runnable() {
        @Override
        public void run() {
            if(!isAdded())
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeContainer.setRefreshing(true);

                    isloadmore = false;
                    list.clear();
                    // This code is already on the UI thread, so runOnUiThread runs the notify at
                    // once, before the page counter is reset.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }

                    });
                    adapter.setpagenum(1);
                    // started after the clear, which would otherwise drop rows a quick download added
                    new DownloadData().execute(1,0); // Note start first page
                }
            });
        }
    };

    /**
     * Reloads page 1 with maxId 0 and sets isRefresh itself, whereas the swipe listener goes
     * through LoadMoreData with firstStreamId.
     */
    public void RefreshDataOnSwipe() {
        if(isRefresh)
            return;
        isRefresh = true;

        swipeContainer.setRefreshing(true);
        isloadmore = false;
        list.clear();
        try
        {
            adapter.notifyDataSetChanged();
        }catch (Exception ex)
        {
            Log.e(TAG, "[RefreshDataOnSwipe] " + ex.getLocalizedMessage() );
            ex.printStackTrace();
        }

        // The list is cleared even when the fragment is detached; the download starts only while
        // it is attached.
        if (!isAdded())
            return;
        adapter.setpagenum(1);
        new DownloadData().execute(1,0); // Note start first page
    }

    /**
     * Starts a fetch only when no guarded download runs and the last page has not been reached.
     * isloadmore becomes true after any finished download, so the footer shows for follow-up pages
     * but not for the first load after a swipe.
     */
    public void LoadMoreData( int page, int maxId, int lastItemReachIdx  ) {
        if(isRefresh)
            return;
        if(IsLastPage)
            return;
        isRefresh = true;
        this.lastItemReachIdx = lastItemReachIdx;
        if (isloadmore) {
            tv_loadmore.setVisibility(View.VISIBLE);
        }
        if (!isAdded())
            return;
        new DownloadData().execute(page,maxId);
    }

    /**
     * Total row count from the latest non-empty response; it is written from the background thread
     * and kept unchanged when a page comes back empty.
     */
    private  int SharedStreamTotalRows = 0;
    public int TotalRow() {return SharedStreamTotalRows;}

    private class DownloadData extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            // get shared stream data from DataCenter
            int page = params[0];
            int maxId = params[1];
            Log.d(TAG,String.format("[doInBackground] page: %d, maxId: %d",page,maxId));
            Log.d(TAG,"[LoadFollowData] GetSharedStream...");
            // The page size is fixed at 20 rows.
            SearchStreamResult result = dta.GetOwnerAllStream(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,page, 20,maxId);
            if(result != null && result.ListStream != null && result.ListStream.size() > 0)
            {
                Log.d(TAG,"Get list Shared history done -> list size" + result.ListStream.size() + " && Total row: " + result.TotalRows);
                SharedStreamTotalRows = result.TotalRows;


                // Rows are converted off the UI thread into a separate list; the shared list is
                // appended only inside the main-looper post, which may run after onPostExecute has
                // already notified the adapter.
                List<StreamPublish> temp = new ArrayList<>();
                for (ResponeStreampublish obj: result.ListStream)
                {
                    StreamPublish stream = ResponeStreampublish.ConvertToStreamPublic(obj);
                    temp.add(stream);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        list.addAll(temp);
                        adapter.notifyDataSetChanged();
                    }
                });
                IsLastPage = false;
                if(page == 1)
                {
                    // The first row of page 1 becomes the maxId used by later swipe refreshes.
                    firstStreamId = result.ListStream.get(0).PublishID;
                }
            }else
            {
                Log.d(TAG,"[doGetSharedStream] No data found");
                // A null result and an empty one both mark the last page; the spinner stop posted
                // here is repeated in onPostExecute.
                IsLastPage= true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(false);
                    }
                });
            }
            // isRefresh is cleared before onPostExecute runs, so a new LoadMoreData can start
            // before the rows posted above have reached the list.
            isRefresh = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // After any download, later loads count as load-more; the footer and spinner are
            // hidden and IsCreateView is cleared.
            isloadmore = true;
            IsCreateView = false;
            adapter.notifyDataSetChanged();

            swipeContainer.setRefreshing(false);
            tv_loadmore.setVisibility(View.GONE);
            // The check compares the index just past the last visible row with the index the
            // caller passed to LoadMoreData.
            if(listViewCurrentFirstVisibleItem + listViewCurrentVisibleItemCount > lastItemReachIdx)
            {
                lvshared.smoothScrollBy(100, 2000);
            }

        }
    }
}
