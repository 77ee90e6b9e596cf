/*
 * Shows the logged-in member's favorite streams in a pull-to-refresh list, fetched page by page
 * from the data web service. onCreateView builds the adapter over one shared list and wires the
 * swipe, click and scroll listeners; the first onResume after a view is built starts a thread that
 * clears the list and runs a DownloadData task for page 1, and RefreshDataOnSwipe, LoadMoreData
 * and RemoveAndReloadData start the same task. RefreshDataOnSwipe, LoadMoreData and the swipe
 * listener start a load only while isRefresh is false; it is set before their task starts and
 * cleared once the request returns. Each finished task appends converted rows to the list, updates
 * the empty-state text, stops the spinner and allows the load-more footer.
 */
package tv.allevik.omnideo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

import logger.Log;

import tv.allevik.omnideo.DTO.GetStreamEnum;
import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.SearchStreamResult;
import tv.allevik.omnideo.DTO.StreamPublish;

public class ArchiveFavoriteFragment extends Fragment {

    private String TAG = "ArchiveFavoriteFragment";

    /**
     * Latest constructed instance, used by ArchiveActivity to trigger reloads; null until the
     * first construction.
     */
    private static ArchiveFavoriteFragment theInstance;

    public static ArchiveFavoriteFragment getInstance(){
        return theInstance;
    }

    public ArchiveFavoriteFragment(){
        theInstance = this;
    }
    /**
     * Set when onResume starts the load thread and cleared in onPause and onDestroy; onResume will
     * not start a thread while it is true.
     */
    private boolean isGetFavoriteStreamRunning;
    private ListView lvFavoriteStream;
    private Big_item_ListAdapter adapter;

    private String strAPI;
    private DataCenter dta;
    /**
     * The same list object is handed to the adapter, so it is cleared and appended in place and
     * then followed by notifyDataSetChanged.
     */
    private List<StreamPublish> list = new ArrayList<StreamPublish>();
    private SwipeRefreshLayout swipeContainer;
    private TextView tv_loadmore;
    private boolean isRefresh = false;
    private boolean issearch = false;
    private boolean isloadmore = false;
    private LinearLayout message_newstream_lnparent;
    /**
     * True from onCreateView until a DownloadData task finishes with a non-null result;
     * ArchiveActivity skips its swipe reload while it is true.
     */
    private boolean IsCreateView = false;
    /**
     * These two fields and lastItemReachIdx feed the scroll check at the end of onPostExecute.
     */
    private int listViewCurrentFirstVisibleItem = 0;
    private int listViewCurrentVisibleItemCount = 0;
    private int lastItemReachIdx = 0;

    /**
     * Reset on every view creation and consumed by the next onResume, so the initial load runs
     * once per created view.
     */
    private boolean IsFirstRun = true;
    private TextView tv_NoRecord;


    public boolean isRefressData() {
        return this.isRefresh;
    }

    public boolean GetIsCreate() {
        return IsCreateView;
    }

    public void setissearch(boolean issearch) {
        this.issearch = issearch;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        Log.d(TAG, "[onCreateView]...");
        View rootView = inflater.inflate(R.layout.hot_stream_fragment, container, false);
        IsCreateView = true;
        IsFirstRun = true;
        owner = getActivity();
        adapter = new Big_item_ListAdapter(getActivity(), R.layout.item_listview_big, list, 0, this, owner);

        strAPI = getResources().getString(R.string.data_ws);
        dta = new DataCenter(strAPI);


        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a load is ignored. Otherwise the list and the adapter's page
                // number are reset, and LoadMoreData(1, 0, 0) runs with isloadmore false, so no
                // load-more footer appears.
                if (!isRefresh) {

                    isloadmore = false;
                    list.clear();
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        Log.e(TAG, "[onRefresh] " + ex.getLocalizedMessage());
                        ex.printStackTrace();
                    }
                    adapter.setpagenum(1);
                    tv_NoRecord.setVisibility(View.GONE);
                    LoadMoreData(1, 0, 0);

                }
            }

        });


        lvFavoriteStream = (ListView) rootView.findViewById(R.id.listViewhotstream);
        lvFavoriteStream.setAdapter(adapter);
        lvFavoriteStream.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Streams whose PublishStatus is "Publishing" (case ignored) open the player, with
                // MUST-BE-ROTATED true when IsVideoPortrait is 0. Other streams open the share
                // dialog only if this fragment sits in ArchiveActivity and the stream is a public
                // share, or if the stream's user ID equals the logged-in member's ID.
                StreamPublish item = (StreamPublish) parent.getAdapter().getItem(position);
                WorkingSession.getInstance().MyPlayingStream = item;
                if (item.PublishStatus.equalsIgnoreCase("Publishing")) {
                    Intent intent = new Intent(getActivity(), PlayStreamVP.class);
                    intent.putExtra("MUST-BE-ROTATED", (WorkingSession.getInstance().MyPlayingStream.IsVideoPortrait == 0) ? true : false);
                    startActivity(intent);
                } else {
                    if ((owner.getClass() == ArchiveActivity.class && item.IsPublicShare)
                            || (item.UserInfo.ID == WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID)) {
                        Dialog_Share_Stream shareStream = new Dialog_Share_Stream(getActivity(), R.style.DialogTheme);
                        shareStream.setCancelable(false);
                        shareStream.setCanceledOnTouchOutside(false);
                        shareStream.setSelectedStream(item);
                        shareStream.setScreentype("favorites");
                        shareStream.show();
                    }
                }


            }
        });
        lvFavoriteStream.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                        // Stores the visible range on each scroll for use when the next page
                        // arrives.
                        listViewCurrentFirstVisibleItem = firstVisibleItem;
                        listViewCurrentVisibleItemCount = visibleItemCount;
                    }
                });

        tv_loadmore = (TextView) rootView.findViewById(R.id.hotstream_tv_loadmore);
        message_newstream_lnparent = (LinearLayout) rootView.findViewById(R.id.message_newstream_lnparent);
        message_newstream_lnparent.setVisibility(View.GONE);

        tv_NoRecord = (TextView) rootView.findViewById(R.id.tv_favorite_message);


        Log.d(TAG, "[onCreate] Done");
        return rootView;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "[onPause] ");
        super.onPause();
        // Clearing the flag lets a later onResume pass its running check, but a new load starts
        // there only when IsFirstRun is true again, which happens after a new view is created.
        try {
            Log.d(TAG, "[onPause] getsharedThread.interrupt();");
            this.isGetFavoriteStreamRunning = false;
            if (this.getFavoriteStreamThread != null)
                this.getFavoriteStreamThread.interrupt();

        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "start load favorites streams");
        // Both checks must pass: no load thread marked running and no initial load yet for this
        // view.
        if (!isGetFavoriteStreamRunning && IsFirstRun) {
            IsFirstRun = false;
            Log.d(TAG, "[onResume] Start get Favorite stream");
            this.isGetFavoriteStreamRunning = true;
            getFavoriteStreamThread = new Thread(doGetFavoriteStream);
            getFavoriteStreamThread.start();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "[onDestroy] ");
        super.onDestroy();
        try {
            Log.d(TAG, "[onDestroy] getsharedThread.interrupt();");
            this.isGetFavoriteStreamRunning = false;
            // Any exception here, including a null thread when onResume never started one, is
            // caught and printed.
            this.getFavoriteStreamThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    private Thread getFavoriteStreamThread;

    private Runnable doGetFavoriteStream = new Runnable() {
        @Override
        public void run() {
            // Returns when the fragment is detached, because getActivity would then be null; the
            // reset below is posted to the UI thread because this code runs on a worker thread and
            // touches views.
            if (!ArchiveFavoriteFragment.this.isAdded()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    swipeContainer.setRefreshing(true);
                    isloadmore = false;
                    list.clear();
                    adapter.notifyDataSetChanged();
                    adapter.setpagenum(1);
                }

            });

            // Requests page 1 at offset 0; this entry point neither checks nor sets isRefresh.
            DownloadData a = new DownloadData();
            a.execute(1, 0);

        }
    };

    public void RefreshDataOnSwipe() {

        // The flag is set before any work, so a second call made before the request returns does
        // nothing.
        if (!isRefresh) {
            isRefresh = true;
            tv_NoRecord.setVisibility(View.GONE);
            swipeContainer.setRefreshing(true);
            isloadmore = false;
            list.clear();
            if (!isAdded()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();

                }
            });

            adapter.setpagenum(1);

            DownloadData a = new DownloadData();
            a.execute(1, 0);

        }
    }

    /**
     * pagenumber and offset go straight to the task; lastItemReachIdx is stored for the scroll
     * check in onPostExecute. The footer shows only when isloadmore is true, which is after a load
     * has finished since the last reset.
     */
    public void LoadMoreData(int pagenumber, int offset, int lastItemReachIdx) {
        if (!isRefresh) {
            isRefresh = true;

            this.lastItemReachIdx = lastItemReachIdx;
            if (isloadmore) {
                tv_loadmore.setVisibility(View.VISIBLE);

            }
            if (!isAdded()) return;
            DownloadData a = new DownloadData();
            a.execute(pagenumber, offset);

        }
    }

    private int FavoriteStreamTotalRows = 0;

    private class DownloadData extends AsyncTask<Integer, Void, SearchStreamResult> {
        protected SearchStreamResult doInBackground(Integer... params) {

            int pageIndex = params[0];
            // Every request asks for 20 rows per page.
            int pageSize = 20;
            int offset = params[1];

            Log.d(TAG, "[LoadFollowData] GetFollowingStream...");
            SearchStreamResult streamresult = new SearchStreamResult();


            // Get favorite stream on server
            streamresult = dta.GetStreamCategory(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, pageIndex, pageSize, offset, GetStreamEnum.SearchFavorite);


            Log.d(TAG, "[doGetFavoriteStreamStream] GetFollowingStream done");

            // isRefresh is cleared here, on the background thread, as soon as the request returns
            // and before onPostExecute runs. A null result stops the spinner from this point.
            isRefresh = false;
            if (streamresult == null) {
                owner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(false);
                    }
                });
            }
            return streamresult;


        }

        protected void onPostExecute(SearchStreamResult result) {
            super.onPostExecute(result);

            // A null result shows the no-record text and returns before the resets below, so
            // IsCreateView and isloadmore keep their previous values.
            if (result == null) {
                tv_NoRecord.setVisibility(View.VISIBLE);
                return;
            }

            if (result == null || result.ListStream == null) {
                Log.d(TAG, "[doGetHotStream] No data found");
            } else {
                // Kept for TotalRow.
                FavoriteStreamTotalRows = result.TotalRows;
                // convert into StreamPublish
                List<StreamPublish> newliststream = new ArrayList<StreamPublish>();
                for (ResponeStreampublish stream : result.ListStream) {
                    newliststream.add(ResponeStreampublish.ConvertToStreamPublic(stream));
                }

                // Rows are appended, so a page-1 load shows only fresh rows when the caller has
                // cleared the list first.
                list.addAll(newliststream);
                adapter.notifyDataSetChanged();

                if (list.size() == 0)
                    tv_NoRecord.setVisibility(View.VISIBLE);
                else
                    tv_NoRecord.setVisibility(View.GONE);
            }

            isRefresh = false;
            isloadmore = true;
            IsCreateView = false;
            if (swipeContainer.isRefreshing())
                swipeContainer.setRefreshing(false);
            tv_loadmore.setVisibility(View.GONE);
            // For example, with first visible item 15 and 6 visible rows, 15 + 6 = 21 exceeds a
            // stored index of 20, so the list scrolls 100 pixels over 2000 ms to reveal the new
            // rows.
            if (listViewCurrentFirstVisibleItem + listViewCurrentVisibleItemCount > lastItemReachIdx)
                lvFavoriteStream.smoothScrollBy(100, 2000);

        }

    }

    /**
     * Set in onCreateView to the hosting activity; the background task posts to its UI thread and
     * the click handler checks its class.
     */
    public FragmentActivity owner;

    /**
     * The index must be valid for the list or remove throws. Page 1 is fetched again only when the
     * last row has been removed, and this path does not touch isRefresh.
     */
    public void RemoveAndReloadData(int index) {
        list.remove(index);
        adapter.notifyDataSetChanged();
        if (!isAdded()) return;
        if (list.size() == 0)
            new DownloadData().execute(1, 0);
    }

    /**
     * Total row count from the last successful load, or 0 before any has succeeded.
     */
    public int TotalRow() {
        return FavoriteStreamTotalRows;
    }
}
