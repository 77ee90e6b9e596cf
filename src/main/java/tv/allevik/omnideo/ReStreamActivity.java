/*
 * Shows the signed-in member's earlier streams in a paged list and, once one is picked and
 * confirmed, hands it to PublishStream to resume it. On resume a background thread clears the list
 * and starts a DownloadData task for page 1. After that, ReStreamAdapter asks for further pages
 * through LoadMoreData when its last row is drawn, while pull-to-refresh and pin changes restart
 * from page 1. LoadMoreData starts no fetch while isRefresh is set; DownloadData clears the flag
 * after its web-service call. Camera and sharing options arrive as intent extras and are forwarded
 * to PublishStream.
 */
package tv.allevik.omnideo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import logger.Log;

import tv.allevik.omnideo.DTO.GetStreamEnum;
import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.SearchStreamResult;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.HelperUtility.Utils;
import tv.allevik.omnideo.base.FullScreenActivity;

public class ReStreamActivity extends FullScreenActivity {

    /**
     * Backing list shared with the adapter; DownloadData appends converted entries to it, and
     * every page-1 load empties it first.
     */
    private List<StreamPublish> dataSource;
    private ReStreamAdapter dataAdapter;
    private DataCenter dta;
    private ListView lvolderStream;
    private LinearLayout btnback;
    private SwipeRefreshLayout swipeContainer;
    private final String TAG = "ReStreamActivity";
    /**
     * Degrees passed on to PublishStream, 90 when absent; 0 or 180 marks the resumed stream as
     * landscape video.
     */
    private int CameraRotation;
    /**
     * True while this instance only waits for the orientation change; onPause, onResume and
     * onDestroy then return at once, since onCreate set nothing up.
     */
    private boolean mustBeRotated;
    /**
     * Stays -1 when the intent carries no CAMERA-ID extra.
     */
    private int selectdCamera = -1;
    private StreamPublish selectedStream;
    private boolean FacebookPost;
    private boolean TwitterPost;
    private boolean FollowerNotify;
    private boolean EnableChat;
    private boolean firstupdate = true;
    /**
     * Set while a page fetch is pending; the adapter reads it through isRefressData so it does not
     * request another page meanwhile.
     */
    private boolean isRefresh = false;
    /**
     * False until a first page has arrived; LoadMoreData shows the load-more text only when it is
     * true, so page-1 fetches do not show it.
     */
    private boolean isloadmore = false;
    /**
     * Cleared when the confirm screen returns anything but RESULT_OK; since onActivityResult runs
     * before onResume, the list is then not reloaded on return.
     */
    private boolean not_resume_stream = true;
    /**
     * Latest visible row count from the scroll listener, used to pick the scroll target after a
     * page arrives.
     */
    private int itemvisblecount = 0;
    private TextView txtLoadMore;

    public boolean isRefressData() {
        return isRefresh;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[onCreate]...");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_stream);
        Intent intent = getIntent();
        selectdCamera = intent.getIntExtra("CAMERA-ID", -1);
        FacebookPost = intent.getBooleanExtra("POST-FACEBOOK", false);
        TwitterPost = intent.getBooleanExtra("POST-TWITTER", false);
        FollowerNotify = intent.getBooleanExtra("NOTIFY-FOLLOWER", false);
        EnableChat = intent.getBooleanExtra("ENABLE-CHAT", false);
        CameraRotation = intent.getIntExtra("CAMERA-ROTATION", 90);
        mustBeRotated = intent.getBooleanExtra("MUST-BE-ROTATED", false);
        // Switch to landscape first; the activity is recreated and set up then
        if (mustBeRotated) {
            intent.removeExtra("MUST-BE-ROTATED");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Already in landscape nothing changes and no new instance comes, so this one sets up.
            mustBeRotated = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            if (mustBeRotated)
                return;
        }
        // Views and data objects are built only once no rotation is pending.
        dataSource = new ArrayList<>();
        dataAdapter = new ReStreamAdapter(this, R.layout.item_listview_sharestream, dataSource, 0);
        dta = new DataCenter(getResources().getString(R.string.data_ws));
        btnback = (LinearLayout) findViewById(R.id.olderstream_btnback);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // Pull-to-refresh restarts paging at page 1 with last ID 0; it goes through LoadMoreData,
        // which does nothing while another fetch is still pending.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isloadmore = false;
                dataSource.clear();
                dataAdapter.setpagenum(1);
                LoadMoreData(1, 0);
            }
        });
        lvolderStream = (ListView) findViewById(R.id.older_stream_listview);
        lvolderStream.setAdapter(dataAdapter);
        // Before confirming, copies the current member's identity from MemberTemp into the chosen
        // stream; the network type decides whether ScreenName or Username is copied.
        lvolderStream.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedStream = (StreamPublish) parent.getAdapter().getItem(position);
                selectedStream.SocialNickID = WorkingSession.getInstance().MemberTemp.SocialNickID;
                selectedStream.UserInfo.ID = WorkingSession.getInstance().MemberTemp.ID;
                if (WorkingSession.getInstance().MemberTemp.SocialNetworkType.equalsIgnoreCase("twitter")) {
                    selectedStream.UserInfo.ScreenName = WorkingSession.getInstance().MemberTemp.ScreenName;
                    selectedStream.UserInfo.SocialNetworkType = "twitter";
                } else if (WorkingSession.getInstance().MemberTemp.SocialNetworkType.equalsIgnoreCase("facebook")) {
                    selectedStream.UserInfo.Username = WorkingSession.getInstance().MemberTemp.Username;
                    selectedStream.UserInfo.SocialNetworkType = "facebook";
                }
                Intent intent = new Intent(ReStreamActivity.this, StreamResumeConfirm.class);
                // The answer arrives in onActivityResult under REQUEST_CONFIRM_RESUME.
                ReStreamActivity.this.startActivityForResult(intent, REQUEST_CONFIRM_RESUME);
            }
        });
        lvolderStream.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                itemvisblecount = visibleItemCount;
            }
        });
        txtLoadMore = (TextView) findViewById(R.id.sharestream_tv_loadmore);
        Log.d(TAG, "[onCreate] Done");
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "[onPause] ");
        super.onPause();
        if (mustBeRotated) {
            return;
        }
        try {
            Log.d(TAG, "[onPause] getSharedStreamThread.interrupt();");
            // The flag is cleared before interrupting so the next onResume starts a fresh loader;
            // the interrupt also cuts short the loader's 500 ms sleep.
            isGetolderStreamRunning = false;
            getolderStreamThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "[onResume] ");
        super.onResume();
        if (mustBeRotated) {
            return;
        }
        // Loads only when the confirm screen was not cancelled and no loader is marked running, so
        // each pause and resume cycle reloads the list once.
        if (not_resume_stream && (!isGetolderStreamRunning)) {
            Log.d(TAG, "[onResume] Start get older stream");
            isGetolderStreamRunning = true;
            getolderStreamThread = new Thread(doGetOlderStream);
            getolderStreamThread.start();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "[onDestroy] ");
        super.onDestroy();

        if (mustBeRotated) {
            return;
        }

        try {
            Log.d(TAG, "[onDestroy] getolderStreamThread.interrupt();");
            isGetolderStreamRunning = false;
            getolderStreamThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Thread getolderStreamThread;
    private boolean isGetolderStreamRunning;

    private Runnable doGetOlderStream = new Runnable() {
        @Override
        public void run() {
            // Marks a fetch as pending at once, so rows drawn during the delay do not trigger
            // LoadMoreData.
            isRefresh = true;
            Log.d(TAG, "[doGetolderStream]...");
            try {
                // An interrupt during this pause is only printed, and the thread still goes on to
                // start the download.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The list and spinner may only be touched on the main thread.
            ReStreamActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeContainer.setRefreshing(true);
                    dataSource.clear();
                    dataAdapter.setpagenum(1);
                    dataAdapter.notifyDataSetChanged();
                }
            });
            isloadmore = false;
            // Page 1 with last ID 0 always means a full reload from the start.
            new DownloadData().execute(1, 0);
        }
    };

    /**
     * Called by the adapter with its next page number and the ID of its first row; for example,
     * after page 1 it passes 2 and that ID.
     */
    public void LoadMoreData(int pagenum, int LastID) {
        if (isRefresh == true) {

            return;
        }
        isRefresh = true;
        if (isloadmore) {
            txtLoadMore.setVisibility(View.VISIBLE);
        }
        new DownloadData().execute(pagenum, LastID);
    }

    /**
     * Both parameters are ignored; it always clears the list and fetches page 1 with last ID 0,
     * without checking isRefresh.
     */
    public void ReloadWhenPind(int pagenum, int LastID) {
        isloadmore = false;
        dataSource.clear();
        dataAdapter.setpagenum(1);
        new DownloadData().execute(1, 0);
    }

    /**
     * Takes a page number and a last ID, asks the web service for 20 share streams of the logged
     * member, and appends them on the main thread.
     */
    private class DownloadData extends AsyncTask<Integer, Void, SearchStreamResult> {

        @Override
        protected SearchStreamResult doInBackground(Integer... params) {
            int _pageNum = params[0];
            int lastId = params[1];
            // A page-1 request empties the list before the call, so stale rows are not shown while
            // it runs.
            if (_pageNum == 1) {
                ReStreamActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dataSource.clear();
                        dataAdapter.notifyDataSetChanged();
                    }
                });
            }
            Log.d(TAG, "[DownloadData] GetStreamCategory GetStreamEnum.SearchShareStream...");
            // Without a logged member or social network info no request is made; null then reaches
            // onPostExecute, which only hides the spinner.
            if ((WorkingSession.getInstance().LoggedMember == null) || (WorkingSession.getInstance().LoggedMember.SocialNetworkInfo == null)) {
                Log.d(TAG, "[DownloadData] Member info is NULL");
                return null;
            }

            SearchStreamResult result = dta.GetStreamCategory(WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID, _pageNum, 20, lastId, GetStreamEnum.SearchShareStream);
            Log.d(TAG, "[DownloadData] GetStreamEnum.SearchShareStream done");
            // Cleared on the worker thread as soon as the call returns, before onPostExecute
            // appends the rows.
            isRefresh = false;
            if (result == null) {
                Log.d(TAG, "No data found");
                ReStreamActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(false);
                    }
                });

            }
            return result;
        }

        @Override
        protected void onPostExecute(SearchStreamResult result) {
            super.onPostExecute(result);
            if ((result != null) && (result.ListStream != null)) {
                // Kept for the adapter, which stops asking for pages once its last row index
                // reaches TotalRows minus 1.
                OlderStreamTotalRows = result.TotalRows;
                for (ResponeStreampublish stream : result.ListStream) {
                    StreamPublish entity = ResponeStreampublish.ConvertToStreamPublic(stream);
                    dataSource.add(entity);
                }
                dataAdapter.notifyDataSetChanged();
            } else {
                Log.d(TAG, "[doGetHotStream] No data found");
            }
            // Runs whether or not data arrived, so later fetches may show the load-more text.
            isloadmore = true;
            swipeContainer.setRefreshing(false);
            txtLoadMore.setVisibility(View.GONE);
            // For example, with last visible position 9, 6 visible rows and 3 subtracted, the list
            // scrolls toward position 12.
            int curentpos = lvolderStream.getLastVisiblePosition() + itemvisblecount - (Utils.NumberReturnSmallItem(WorkingSession.getInstance().ScreenSize));
            lvolderStream.smoothScrollToPosition(curentpos);
        }
    }

    private int OlderStreamTotalRows = 0;

    public int TotalRow() {
        return this.OlderStreamTotalRows;
    }

    private final int REQUEST_CONFIRM_RESUME = 5009;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK a progress box is shown and the resume runs on its own thread; any other
        // result only disables the reload in onResume.
        if ((resultCode == RESULT_OK) && (requestCode == REQUEST_CONFIRM_RESUME)) {
            WorkingSession.getInstance().ShowProgressBox(ReStreamActivity.this, "Please wait...");
            Thread resumeThread = new Thread(doResumeStream);
            resumeThread.start();
        } else {
            not_resume_stream = false;
        }
    }

    /**
     * Publishes the chosen stream as the session's live stream, then opens PublishStream with the
     * original options and closes this screen. IsVideoPortrait is 0 for rotation 0 or 180 and 1
     * otherwise, so the default 90 gives 1.
     */
    private Runnable doResumeStream = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "[doResumeStream] Call WS to resume stream...");

            Log.d(TAG, "[doResumeStream] Start publish stream...");
            selectedStream.ParseInstallationID = WorkingSession.getInstance().installationId;
            WorkingSession.getInstance().MyLiveStream = selectedStream;
            WorkingSession.getInstance().MyLiveStream.IsVideoPortrait = (CameraRotation == 0 || CameraRotation == 180) ? 0 : 1;
            WorkingSession.getInstance().DismissProgressBox(ReStreamActivity.this);
            ReStreamActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ReStreamActivity.this, PublishStream.class);
                    intent.putExtra("CAMERA-ID", selectdCamera);
                    intent.putExtra("STREAM-RESUME", 1);
                    intent.putExtra("CAMERA-ROTATION", CameraRotation);
                    intent.putExtra("POST-FACEBOOK", FacebookPost);
                    intent.putExtra("POST-TWITTER", TwitterPost);
                    intent.putExtra("NOTIFY-FOLLOWER", FollowerNotify);
                    intent.putExtra("ENABLE-CHAT", EnableChat);
                    // The same 0 or 180 test as IsVideoPortrait, so PublishStream is asked to turn
                    // landscape for landscape video.
                    intent.putExtra("MUST-BE-ROTATED", (CameraRotation == 0 || CameraRotation == 180) ? true : false);
                    startActivity(intent);
                    if (PrePublish.getInstance() != null)
                        PrePublish.getInstance().ResetToDefault();
                    // Finishing here keeps this list out of the back stack behind PublishStream.
                    finish();
                }
            });
        }
    };
}
