/*
 * Shows a pull-to-refresh list of replay streams that DataCenter fetches page by page, using
 * either the active search condition or the category listing. A background poller keeps the list
 * fresh. onCreateView wires the adapter, swipe, click and scroll listeners. LoadMoreData and
 * RefreshDataOnSwipe start the DownloadData task, which converts each page and appends it to the
 * shared list on the UI thread, and sets IsLastPage. onResume removes a stream flagged in
 * WorkingSession.StreamIdError; 500 ms later DoResume decides whether to reload and starts the
 * doGetstreamreplay thread, which onPause and onDestroy stop by clearing isGetReplayRunning and
 * interrupting it. The isRefresh and isloadmore flags are shared by all these paths to hold back a
 * new download while one is pending.
 */
package tv.allevik.omnideo;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logger.Log;

import org.apache.http.conn.ConnectTimeoutException;

import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.GetStreamEnum;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.SearchStreamResult;
import tv.allevik.omnideo.DTO.SocialNick;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.DTO.StreamPublishHolder;

/**
 * Each construction stores the fragment in the static theInstance, so getInstance returns the most
 * recently created one.
 */
public class WatchReplayFragment extends Fragment {

    private String TAG = "WatchReplayFragment";
    private SwipeRefreshLayout swipeContainer;
    private ListViewBigItemHolderAdapter adapter;
    private List<StreamPublishHolder> list;
    private ListView lvreplay;
    private boolean isRefresh = false;
    private boolean isloadmore = false;
    /**
     * Page size sent with every download and given to the adapter; a page that returns fewer rows
     * than this marks IsLastPage.
     */
    public static int DOWNLOAD_MAX_ITEM = 10;
    /**
     * True until DoResume's first pass, which lets that pass do a full reload of page 1.
     */
    private boolean IsFirstRun = true;
    private TextView tv_loadmore;
    /**
     * One-based page index; reset to 1 on every full reload and advanced by onLastItemReach.
     */
    private int CurrentPageNumber = 1;
    /**
     * Set by DownloadData when a page is empty or shorter than DOWNLOAD_MAX_ITEM; while set,
     * onLastItemReach does not page further.
     */
    private boolean IsLastPage = false;
    private DownloadData currentDataLoader;
    private DataCenter dta;
    /**
     * Set in onCreateView and cleared when a download finishes.
     */
    public boolean IsCreateView = false;
    /**
     * Latest scroll position from onScroll, read by the poller to detect a scrolled-down list and
     * by DownloadData.onPostExecute.
     */
    private int listViewCurrentFirstVisibleItem=0;
    private FragmentActivity owner;
    /**
     * Set by CheckNewStream on a background thread when a newer stream exists; onScroll consumes
     * it once the list is back at the very top.
     */
    private boolean isNewStream = false;
    private LinearLayout ln_messagenewstream;
    private TextView tv_message_newstream;
    /**
     * Blocks further item clicks while a stream is being prepared; it is cleared only after
     * PlayStreamVP has been started.
     */
    private boolean isClick=false;

    /**
     * True from the moment LoadMoreData or RefreshDataOnSwipe claims a download until
     * DownloadData.onPostExecute releases it; onLastItemReach checks it before paging.
     */
    public boolean isRefressData(){
        return this.isRefresh;
    }

    private int listViewCurrentVisibleItemCount=0;
    /**
     * Index of the last item the adapter reported as reached; DownloadData.onPostExecute compares
     * it with the visible window.
     */
    private int lastItemReachIdx=0;

    private static WatchReplayFragment theInstance;
    public static WatchReplayFragment getInstance(){
        return theInstance;
    }
    /**
     * Each new construction replaces the previously registered instance.
     */
    public WatchReplayFragment(){
        Log.d(TAG,"[ctor]...");
        isGetReplayRunning=false;
        IsLastPage = false;
        theInstance=this;
    }

    @SuppressLint("ValidFragment")
    public WatchReplayFragment(FragmentActivity activity){
        this();
        Log.d(TAG,"[ctor]...");
        this.owner=activity;
        isGetReplayRunning=false;
        IsLastPage = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"[onCreateView] -----------------");

        View rootView = inflater.inflate(R.layout.watch_replay_activity, container, false);

        IsFirstRun = true;
        IsCreateView = true;
        // A new list and adapter are made on every view creation, so items loaded into an earlier
        // view are not carried over.
        list = new ArrayList<>();
        adapter = new ListViewBigItemHolderAdapter(getActivity(),
                R.layout.item_listview_big, this.list
                , DOWNLOAD_MAX_ITEM);

        adapter.setItemActionListener(new ListViewBigItemHolderAdapter.ItemActionListener() {

            // Moves to the next page only when no download is pending and the last page has not
            // been reached.
            @Override
            public void onLastItemReach(StreamPublishHolder item) {

                Log.d(TAG,"[onLastItemReach] Idx: "+ item.Index);
                lastItemReachIdx = item.Index;

                if(!isRefressData() && !IsLastPage) {
                    CurrentPageNumber++;

                    Log.d(TAG,"Call from onLastItemReach");
                    LoadMoreData(CurrentPageNumber);
                }
            }

            @Override
            public void onAvatarClick(final StreamPublishHolder item) {
                Log.d(TAG,"[onAvatarClick]...");

                final DialogUserProfile dialog = new DialogUserProfile(getActivity(), R.style.DialogTheme);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                // The progress box stays up until onPostExecute runs on the UI thread after the
                // lookup.
                WorkingSession.getInstance().ShowProgressBox(getActivity(),"Please wait...");

                new AsyncTask<Void, Void,  Member>() {
                    @Override
                    protected Member doInBackground(Void... voids) {


                        Member m = null;
                        // Each lookup makes its own DataCenter instead of using the shared dta.
                        DataCenter db = new DataCenter(getString(R.string.data_ws));
                        try {
                            // Any exception, including a missing logged-in member, is caught and
                            // leaves m null; onPostExecute then only dismisses the progress box
                            // and shows no dialog.
                            m = db.GetMemberByID(item.Data.UserInfo.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);

                            Thread.sleep(1000);

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        return m;
                    }

                    @Override
                    protected void onPostExecute(Member member) {
                        WorkingSession.getInstance().DismissProgressBox(getActivity());
                        if(member!=null){
                            dialog.setSelectedMember(member);
                            dialog.setUsertype("showprofile");
                            dialog.show();
                        }
                    }

                }.execute();
            }

            @Override
            public boolean onFavoriteClick(final StreamPublishHolder item) {
                Log.d(TAG,"[onFavoriteClick]...");


                int rs = 0;
                DataCenter db = new DataCenter(getString(R.string.data_ws));
                //unfavorite
                if (item.Data.VerifyStream == 2) {
                    rs = db.DoAction(item.Data.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, DoActionEnum.UnFavorite);
                    if (rs > 0) {
                        item.Data.VerifyStream=1;

                        return true;
                    }
                }
                //favorite
                else {
                    rs = db.DoAction(item.Data.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, DoActionEnum.Favorite);
                    if (rs > 0) {

                        item.Data.VerifyStream=2;

                        return true;
                    }
                }


                return false;
            }
        });

        dta = new DataCenter(getResources().getString(R.string.data_ws));
        this.swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        this.swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if(!isRefresh){


                    Log.d(TAG,"swipe refresh");
                    WorkingSession.getInstance().ClearSearchCondition();

                    isloadmore = false;
                    list.clear();

                    if(getActivity()!=null){

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });

                    }
                    CurrentPageNumber=1;
                    IsLastPage =false;
                    Log.d(TAG,"Call from swipeContainer OnRefreshListener");

                    LoadMoreData(CurrentPageNumber);
                }
            }
        });

        lvreplay = (ListView) rootView.findViewById(R.id.watch_replay_listview);
        lvreplay.setAdapter(this.adapter);

        lvreplay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                Log.d(TAG, "[lvreplay.onItemClick] position: " + position);

                //prevent user click very many time
                if(isClick ) return;
                else isClick = true;

                WorkingSession.getInstance().ShowProgressBox(getActivity(), "Loading...");
                final StreamPublishHolder item = (StreamPublishHolder) parent.getAdapter().getItem(position);

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {

                        // The social network types of the stream owner are appended to the
                        // holder's existing list, which is created here if it is null.
                        List<SocialNick> listOfConnectNetWork = dta.GetListSocialNetWork(item.Data.UserInfo.ID);
                        if(item.Data.ListSocialNetWork==null)
                            item.Data.ListSocialNetWork= new ArrayList<>();

                        if(listOfConnectNetWork!=null) {
                            for (int i = 0; i < listOfConnectNetWork.size(); i++) {

                                item.Data.ListSocialNetWork.add(listOfConnectNetWork.get(i).SocialNetworkType);
                            }
                        }

                        // When GetStreamInfo returns null, the list item itself is played with
                        // IsPublicShare set to false. Otherwise the converted fresh stream is used
                        // and given the network list gathered above. If the conversion yields
                        // null, MyPlayingStream keeps its previous value.
                        ResponeStreampublish respone = dta.GetStreamInfo(item.Data.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
                        if(respone==null) {
                            item.Data.IsPublicShare = false;
                            WorkingSession.getInstance().MyPlayingStream = item.Data;
                        }
                        else{
                            StreamPublish stream = ResponeStreampublish.ConvertToStreamPublic(respone);
                        if(stream!=null){
                            stream.ListSocialNetWork=item.Data.ListSocialNetWork;

                            WorkingSession.getInstance().MyPlayingStream = stream;
                        }}

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        FragmentActivity activity = getActivity();

                        // If the fragment has been detached by now, the progress box is dismissed
                        // and nothing is started; isClick stays set in that case.
                        if (activity == null) {
                            WorkingSession.getInstance().DismissProgressBox(getActivity());
                            return;
                        }
                        Intent intent = new Intent(activity, PlayStreamVP.class);
                        intent.putExtra("replay", 1);
                        // The extra is true only when IsVideoPortrait is 0, so a value of 0 sends
                        // true and 1 sends false.
                        intent.putExtra("MUST-BE-ROTATED", item.Data.IsVideoPortrait == 0);
                        startActivity(intent);

                        WorkingSession.getInstance().DismissProgressBox(getActivity());

                        isClick=false;
                    }
                }.execute();

            }
        });

        lvreplay.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listViewCurrentFirstVisibleItem = firstVisibleItem;
                listViewCurrentVisibleItemCount = visibleItemCount;

                int cnt = lvreplay.getChildCount();
                if (firstVisibleItem == 0 && cnt > 0 && lvreplay.getChildAt(0).getTop() == 0 && isNewStream) {

                    Log.d(TAG,"Load data when have new stream");
                    ln_messagenewstream.setVisibility(View.GONE);
                    isNewStream = false;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RefreshDataOnSwipe();
                        }
                    }, 500);
                }
            }

        });

        IsFirstRun=true;

        this.tv_loadmore = (TextView) rootView.findViewById(R.id.watch_replay_tv_loadmore);
        this.tv_loadmore.setVisibility(View.GONE);

        this.ln_messagenewstream = (LinearLayout) rootView.findViewById(R.id.message_newstream_lnparent);

        this.ln_messagenewstream.setVisibility(View.GONE);
        this.ln_messagenewstream.setOnClickListener(ln_newstream_click);
        this.tv_message_newstream = (TextView) rootView.findViewById(R.id.message_newstream_tvcontent);
        // Html.fromHtml turns the character entity into its glyph before the text is shown.
        String message = "&#8679; New Streams";

        this.tv_message_newstream.setText(Html.fromHtml(message));


        Log.d(TAG,"[onCreateView] Done");
        return rootView;
    }

    @Override
    public void onPause() {
        Log.d(TAG,"[onPause] -----------------------");
        super.onPause();
        try {
            Log.d(TAG,"[onPause] getReplayThread.interrupt();");
            isGetReplayRunning = false;
            if(getReplayThread!=null) getReplayThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the image references held by each item's cached row layout and nulls that holder's
     * Layout and Data, then empties the list and requests a garbage collection. Returns early for
     * a null or empty list. Holders without a Layout keep their Data until the list is cleared.
     */
    public void ReleaseMemory(){

        if(list==null) return;
        if(list.size()==0) return;

        Log.d(TAG,"[ReleaseMemory] ----------------");

        try {

            int j=0;
            for (StreamPublishHolder item : this.list) {

                Log.d(TAG,"[clean item] " + j++);

                if (item.Layout != null) {
                    CircularImageView cimageAvatar = (CircularImageView) item.Layout.findViewById(R.id.imageAvatarCircle);
                    if (cimageAvatar != null) {
                        cimageAvatar.setImageResource(0);
                        cimageAvatar.setImageDrawable(null);
                        cimageAvatar.setImageBitmap(null);
                        cimageAvatar.destroyDrawingCache();
                    }
                    ImageView imageWall = (ImageView) item.Layout.findViewById(R.id.imageProfileWall);
                    if (imageWall != null) {
                        imageWall.setImageResource(0);
                        imageWall.setImageDrawable(null);
                        imageWall.setImageBitmap(null);
                        imageWall.destroyDrawingCache();
                    }

                    item.Layout = null;
                    item.Data = null;
                }
            }



        } catch (Exception e) {
            e.printStackTrace();
        }
        this.list.clear();
        Log.d(TAG,"[ReleaseMemory] Call System.gc()");
        System.gc();

    }


    @Override
    public void onResume() {
        Log.d(TAG,"[onResume] ----------------");
        super.onResume();

        if(WorkingSession.getInstance().StreamIdError!=0){

            List<StreamPublishHolder> tempList = new ArrayList<>();

            for(int i=0; i<this.list.size(); i++){

                if(this.list.get(i).Data.ID!=WorkingSession.getInstance().StreamIdError){

                    tempList.add(this.list.get(i));
                }
            }

            WorkingSession.getInstance().StreamIdError=0;

            // Filtering with retainAll changes the same list object the adapter holds instead of
            // replacing it.
            this.list.retainAll(tempList);

            if (getActivity() != null) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

            }
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DoResume();
            }
        }, 500);
    }

    private boolean isGetReplayRunning=false;
    /**
     * Time of the last poll-triggered action. The poller acts only once more than 60 seconds have
     * passed since it, and DownloadData may move it into the future to delay polling.
     */
    private Time lastTest = new Time();

    private void DoResume(){

        Log.d(TAG,"[onResume] Start get Replay stream");

        // The reload branch is entered on the first pass while no poller is running, after the
        // category filter was set to none, or while a search condition is active.
        if ((!isGetReplayRunning && IsFirstRun) || WorkingSession.getInstance().Search_category_selectedNone || WorkingSession.getInstance().Search_replay_category.length() > 0
                || WorkingSession.getInstance()
                .Search_replay_content.length() > 0) {

            // The current list is kept, with only the flags reset and a new poller started, in two
            // cases: returning from playback while scrolled away from the top, or after an
            // onScroll-triggered refresh when not returning from search.
            if ((WorkingSession.getInstance().isReturnFromPlayStream_Replay && this.lvreplay.getFirstVisiblePosition() != 0)
                    || (isRefreshDataOnSwipe && !WorkingSession.getInstance().isReturnFromSearchReplay)) {

                Log.d(TAG,"isReturnFromPlayStream_Replay: "+WorkingSession.getInstance().isReturnFromPlayStream_Replay);
                Log.d(TAG,"lvreplay.getFirstVisiblePosition: "+this.lvreplay.getFirstVisiblePosition());
                Log.d(TAG,"isRefreshDataOnSwipe: "+isRefreshDataOnSwipe);

                isRefreshDataOnSwipe = false;
                isGetReplayRunning = true;
                IsFirstRun = false;
                WorkingSession.getInstance().isReturnFromPlayStream_Replay = false;

                getReplayThread = new Thread(doGetstreamreplay);
                getReplayThread.start();
                return;
            }

            WorkingSession.getInstance().Search_category_selectedNone = false;

            // Otherwise page 1 is reloaded on a worker thread after a 300 ms pause. The list is
            // cleared on the UI thread, LoadMoreData(1) is called, and then the spinner is turned
            // on.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);

                        Log.d(TAG,"Call from onresume");

                        if (getActivity() != null) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    list.clear();
                                    adapter.notifyDataSetChanged();
                                }
                            });

                        }

                        LoadMoreData(1);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeContainer.setRefreshing(true);
                            }
                        });

                    }
                }
            }).start();
        }

        // Reached on every path except the early return above, and both paths start a new poller
        // thread. The return flags are cleared so the next resume is judged afresh.
        WorkingSession.getInstance().isReturnFromSearchReplay=false;
        WorkingSession.getInstance().isReturnFromPlayStream_Replay=false;
        isGetReplayRunning = true;
        IsFirstRun = false;

        getReplayThread = new Thread(doGetstreamreplay);
        getReplayThread.start();

    }


    @Override
    public void onDestroyView() {
        Log.d(TAG,"[onDestroyView] ------------------------------");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        Log.d(TAG,"[onDestroy] ------------------------------");
        super.onDestroy();
        try {
            Log.d(TAG,"[onDestroy] getReplayThread.interrupt();");
            isGetReplayRunning = false;

            getReplayThread.interrupt();

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG,"Call System.gc()...");
        System.gc();
    }

    /**
     * Downloads one page of replay streams. execute takes two integers: the one-based page index
     * and a minimum stream ID, which is 0 for page 1.
     */
    private class DownloadData extends AsyncTask<Integer, Void, Void> {

        private int currentPageIdx;

        @Override
        protected Void doInBackground(Integer... args) {

            try {

                currentPageIdx = args[0];
                int currentMinID = args[1];

                Log.d(TAG,"[DownloadData] pageIndex: "+ currentPageIdx);
                SearchStreamResult foundStreams = new SearchStreamResult();

                // An active search condition selects SearchStreamwithcondition; otherwise the
                // category listing is used. Both receive the page index, DOWNLOAD_MAX_ITEM and the
                // minimum ID.
                if (WorkingSession.getInstance().Search_replay_category.length() > 0
                        || WorkingSession.getInstance().Search_replay_content.length() > 0) {

                    Log.d(TAG,"[DownloadData] GetStreamEnum.SearchConditionReplay...");

                    foundStreams = dta.SearchStreamwithcondition(
                            WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                            currentPageIdx, DOWNLOAD_MAX_ITEM,currentMinID, WorkingSession.getInstance()
                                    .Search_replay_content, WorkingSession.getInstance().Search_replay_category,
                            GetStreamEnum.SearchConditionReplay);


                } else {

                    Log.d(TAG,"[DownloadData] GetStreamEnum.SearchReplay...");

                    foundStreams = dta.GetStreamCategory(
                            WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                            currentPageIdx, DOWNLOAD_MAX_ITEM, currentMinID, GetStreamEnum.SearchReplay);

                }

                WorkingSession.getInstance().IsSearched = true;

                // A null result, a null list and an empty page all count as the end of the data.
                if (foundStreams == null || foundStreams.ListStream == null || foundStreams.ListStream.size() <= 0) {
                    Log.d(TAG,"[DownloadData] No data found");

                    IsLastPage = true;

                    // Only a connect timeout, matched by exact class, moves lastTest. Because the
                    // poller needs more than 60 s past lastTest, the next poll then comes about
                    // 240 s from now instead of 60.
                    if (dta.getLastException() != null
                            && dta.getLastException().getClass() == ConnectTimeoutException.class) {

                        // postpone the next automatic refresh by three minutes
                        long newTime = System.currentTimeMillis() + 180000L;

                        lastTest.set(newTime);
                    }

                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeContainer.setRefreshing(false);
                            }
                        });

                    }
                }
                else {

                    Log.d(TAG, "Get list reply done -> list size " + foundStreams.ListStream.size() + " && Total row: " + foundStreams.TotalRows);
                    // Stored so TotalRow() can report it.
                    ReplayTotalRows=foundStreams.TotalRows;
                    List<StreamPublishHolder> listTemp = new ArrayList<>();

                    // Each response is converted separately; one that throws is logged and
                    // skipped, so the rest of the page still loads.
                    for(ResponeStreampublish respone: foundStreams.ListStream){

                        try {

                            StreamPublish item = ResponeStreampublish.ConvertToStreamPublic(respone);
                            StreamPublishHolder holder = new StreamPublishHolder();
                            holder.Data = item;
                            listTemp.add(holder);
                        }
                        catch (Exception e){
                            Log.e(TAG,"[DownloadData] " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    // The list is appended, and the adapter notified, on the UI thread.
                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                list.addAll(listTemp);
                                adapter.notifyDataSetChanged();
                            }
                        });

                    }
                    // For example, 10 rows with DOWNLOAD_MAX_ITEM at 10 leaves paging open, while
                    // 7 rows marks the last page. This runs on the worker thread and may happen
                    // before the UI-thread append above.
                    if(foundStreams.ListStream.size() < DOWNLOAD_MAX_ITEM) {
                        IsLastPage = true;
                    }
                    else{
                        IsLastPage =false;
                    }
                }
            }
            catch (Exception e){
                    Log.e(TAG,"[DownloadData] " + e.getMessage());
                    e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            Log.d(TAG,"[onCancelled]...");
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isloadmore = true;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG,"[onPostExecute]...");

            super.onPostExecute(aVoid);

            WorkingSession.getInstance().Search_category_selectedNone = false;

            isRefresh = false;
            isloadmore = false;
            IsCreateView = false;
            swipeContainer.setRefreshing(false);
            tv_loadmore.setVisibility(View.GONE);

            Log.d(TAG,String.format("[DownloadData] current Page: %d, lastItemReachIdx: %d, listViewFirstVisibleItem: %d, listViewVisibleItemCount: %d"
                    , currentPageIdx
                    , lastItemReachIdx
                    , listViewCurrentFirstVisibleItem
                    ,listViewCurrentVisibleItemCount));

            // If the visible window already reaches past the item that triggered paging and more
            // pages remain, the list is nudged 100 px over 2000 ms. For example, first visible 5
            // plus 4 visible gives 9, which is more than an index of 8, so it scrolls.
            if(listViewCurrentFirstVisibleItem+listViewCurrentVisibleItemCount>lastItemReachIdx && !IsLastPage) {

                lvreplay.smoothScrollBy(100, 2000);
            }
        }
    }

    /**
     * Most recent poller thread; DoResume replaces it each time, and onPause and onDestroy
     * interrupt it.
     */
    private Thread getReplayThread;
    /**
     * Poller loop that wakes every 500 ms but acts only when more than 60 s have passed since
     * lastTest. For example, lastTest at T and now at T+61 s gives a delta of 61, so it acts and
     * moves lastTest to now.
     */
    private Runnable doGetstreamreplay = new Runnable() {
        @Override
        public void run() {
            // Because the clock starts when the thread starts, the first action comes about a
            // minute after start.
            lastTest.setToNow();
            while (isGetReplayRunning) {
                try {

                    Thread.sleep(500);

                    Time now = new Time();
                    now.setToNow();
                    // If lastTest lies in the future, the delta is negative and the loop keeps
                    // waiting.
                    long delta = TimeUnit.MILLISECONDS.toSeconds(now.toMillis(true) - lastTest.toMillis(true));
                    if (delta <= 60) {
                        continue;
                    } else {
                        lastTest = now;
                    }

                    // lastTest has already been reset by this point, so after unpausing the next
                    // action comes a full minute later.
                    if(isPauseRefreshData) {
                        Log.d(TAG,"[doGetstreamreplay] pausing...");
                        continue;
                    }

                    // A scrolled-down list (first visible index not 0 and its top row above the
                    // edge) is not reloaded, which keeps the user's position; only a one-row check
                    // for newer streams runs.
                    if (lvreplay.getChildCount() > 0 && lvreplay.getChildAt(0).getTop() < 0 && listViewCurrentFirstVisibleItem!=0) {

                        CheckNewStream();
                    }
                    else if (!isRefresh) {

                        // With the list at the top and no download pending, the whole list is
                        // cleared and page 1 reloaded; an interrupted thread leaves the loop
                        // instead.
                        if(!Thread.currentThread().isInterrupted()) {

                            Log.d(TAG,"[doGetstreamreplay]...");

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeContainer.setRefreshing(true);
                                    }
                                });
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        list.clear();
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            isloadmore = false;
                            CurrentPageNumber = 1;

                            Log.d(TAG, "Call from thread");
                            LoadMoreData(CurrentPageNumber);
                        }
                        else {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "[doGetstreamreplay] Thread interrupted");
                    break;
                }
                catch (Exception e){
                    Log.d(TAG, "[doGetstreamreplay] "+ e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Starts a DownloadData for the given page and returns true. It returns false without starting
     * one when a download is pending, isloadmore is set, or the fragment is not added.
     */
    public boolean LoadMoreData(int pageNumber){
        if(isRefresh) return false;

        isRefresh = true;

        if(isloadmore) {
            Log.d(TAG,"isloadmore=true");
            return false;
        }

        if(!isAdded()) return false;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_loadmore.setVisibility(View.VISIBLE);
                }
            });
        }
        int currentMinId = 0;
        // For pages after the first, the ID of the first list item is passed as the second
        // argument; for example, page 3 with a top item ID of 512 executes with {3, 512}. Page 1
        // sends 0.
        if(pageNumber>1)
            currentMinId = list.get(0).Data.ID;
        currentDataLoader = new DownloadData();
        currentDataLoader.execute(new Integer[]{pageNumber,currentMinId});

        return true;
    }

    private boolean isRefreshDataOnSwipe=false;
    /**
     * Full reload of page 1 that starts DownloadData directly instead of going through
     * LoadMoreData. It claims isRefresh the same way, marks isRefreshDataOnSwipe so the next
     * DoResume keeps this list, and resets lastTest so the poller waits another minute.
     */
    public void RefreshDataOnSwipe(){

        if(isRefresh) return;

        isRefresh = true;
        isRefreshDataOnSwipe =true;

        swipeContainer.setRefreshing(true);

        // The list is cleared on the calling thread; only the adapter notification is posted to
        // the UI thread.
        list.clear();

        if(!isAdded()) return;

        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

        }
        isloadmore = false;
        CurrentPageNumber=1;

        Log.d(TAG,"Call from RefreshDataOnSwipe");
        currentDataLoader = new DownloadData();
        currentDataLoader.execute(new Integer[]{1,0});

        Time now = new Time();
        now.setToNow();
        lastTest = now;
    }

    private int ReplayTotalRows =0;
    /**
     * Total row count reported by the last non-empty page; 0 until one arrives.
     */
    public int TotalRow(){
        return ReplayTotalRows;
    }

    /**
     * Fetches only the newest stream (page 1, size 1, minimum ID 0), choosing between search and
     * category the same way DownloadData does. Its StartDate is compared with the first list
     * item's; a later date sets isNewStream and shows the banner, and any other outcome hides it.
     * The list and paging state are left untouched.
     */
    private void CheckNewStream(){

        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... params) {

                SearchStreamResult foundStreams = new SearchStreamResult();

                if (WorkingSession.getInstance().Search_replay_category.length() > 0
                        || WorkingSession.getInstance().Search_replay_content.length() > 0) {

                    Log.d(TAG,"[DownloadData] GetStreamEnum.SearchConditionReplay...");

                    foundStreams = dta.SearchStreamwithcondition(
                            WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                            1, 1,0, WorkingSession.getInstance()
                                    .Search_replay_content, WorkingSession.getInstance().Search_replay_category,
                            GetStreamEnum.SearchConditionReplay);

                    WorkingSession.getInstance().IsSearched = true;


                } else {

                    foundStreams = dta.GetStreamCategory(
                            WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                            1, 1,0, GetStreamEnum.SearchReplay);

                }

                if (foundStreams == null || foundStreams.ListStream == null || foundStreams.ListStream.isEmpty()) {
                    Log.d(TAG, "No data found");
                    return false;
                } else {


                    StreamPublish stream = ResponeStreampublish.ConvertToStreamPublic(foundStreams.ListStream.get(0));

                    // compareTo above zero means the fetched stream started later than the current
                    // top item. This reads list.get(0), so it relies on the list holding at least
                    // one item when the poller calls it.
                    int cp = stream.StartDate.compareTo(list.get(0).Data.StartDate);
                    if(cp>0){
                        Log.d(TAG,"have new stream");
                        isNewStream=true;
                        return true;
                    }
                    else{

                        return false;
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                if(aBoolean) {
                    ln_messagenewstream.setVisibility(View.VISIBLE);
                }else
                    ln_messagenewstream.setVisibility(View.GONE);
            }

        }.execute();
    }

    private boolean isPauseRefreshData=false;
    /**
     * Pauses or resumes the poller's reloads and new-stream checks without stopping its thread.
     */
    public void toggleRefreshData(boolean isPause){
        isPauseRefreshData=isPause;
    }

    /**
     * Tapping the banner smooth-scrolls to row 0; onScroll then sees the top row at offset 0 and,
     * while isNewStream is still set, starts the reload.
     */
    private View.OnClickListener ln_newstream_click =new View.OnClickListener(){

        @Override
        public void onClick(View v) {

            lvreplay.setSmoothScrollbarEnabled(true);
            lvreplay.smoothScrollToPosition(0);

        }
    };

}
