/*
 * Runs a live camera broadcast. It picks a capture size and bitrate from the last measured
 * bandwidth, builds a CameraGLView and an RtmpPublisher around it, and publishes to the session's
 * server while showing viewer counts and an XMPP chat room over the preview. Most web-service and
 * chat work is queued on SecondHandlerThread, whose handler runs one message at a time, and
 * results reach views through theUIHandler or runOnUiThread. A separate background thread ticks
 * once a second to schedule keep-alive posts, stat refreshes and auto-hiding of the controls.
 * Publisher callbacks arrive in OnPublisherEvent: the first PUBLISHED event registers the stream
 * with the web service, and only a successful registration starts the chat engine, while stopping
 * goes through StreamOverPublishActivity, onActivityResult and doStopStreaming, with onDestroy
 * queuing the final stop on the worker.
 */
package tv.allevik.omnideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorrora.alleVikLib.RtmpPublisher;
import com.lorrora.alleVikLib.RtmpPublisher.StreamState;
import com.lorrora.alleVikLib.rtmp.encoder.AudioFormat;
import com.lorrora.alleVikLib.rtmp.view.CameraGLView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import logger.Log;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

import tv.allevik.omnideo.DTO.CommentInSocial;
import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.EnumBandwidthRange;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.ResolutionItem;
import tv.allevik.omnideo.DTO.SocialNick;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.DTO.XMPPChatBubble;
import tv.allevik.omnideo.HelperUtility.BandwidthDetector;
import tv.allevik.omnideo.HelperUtility.CircleBitmapDisplayer;
import tv.allevik.omnideo.HelperUtility.MyFrameLayout;
import tv.allevik.omnideo.HelperUtility.Size;
import tv.allevik.omnideo.HelperUtility.Utils;
import tv.allevik.omnideo.HelperUtility.XMPPChat;
import tv.allevik.omnideo.base.FullScreenActivity;

public class PublishStream extends FullScreenActivity implements RtmpPublisher.IRtmpPublisherListener {
    private static final String PREF_NAME = "temporary_store";
    private final String TAG = "PublishStream";
    /**
     * Static so other classes can read it. It is filled from the CAMERA-ROTATION extra (default
     * 90) and passed to every preview and display size call on the camera view. A value of 0 or
     * 180 together with MUST-BE-ROTATED forces landscape in onCreate.
     */
    public static int cameraOrientation = 90;
    private CameraGLView mCameraGLView = null;

    /**
     * Capture defaults. setupCameraAndEncoder replaces the width and height only when a matching
     * ResolutionItem is found. Otherwise the values from the previous call, or these defaults, are
     * kept.
     */
    public static int imageRecordWidth = 640;
    public static int imageRecordHeight = 480;
    public static int recordVideoFPS = 30;

    private RtmpPublisher mRtmpPubisher;

    /**
     * Values for streamRecordingState, written from OnPublisherEvent and ShowStreamError. Starting
     * at UNKNOWN means the first PUBLISHED event is always seen as a transition, so it triggers
     * the web-service registration.
     */
    private final int STREAM_STATE_UNKNOWN = -1000;
    private final int STREAM_STATE_ERROR = -1;
    private final int STREAM_STATE_PUBLISHED = 1;
    private final int STREAM_STATE_AUTHENTICATE = 2;
    private final int STREAM_STATE_STOPPED = 0;

    private int streamRecordingState = STREAM_STATE_UNKNOWN;

    /**
     * Request codes matched in onActivityResult. The share chooser result updates the share count,
     * and the stream-over result leaves the screen.
     */
    private final int SHARE_REQUEST = 5000;
    private final int STREAM_OVER_REQUEST = 5001;

    private boolean isChatShowing = false;
    private boolean isKeyboardShowing = false;
    private boolean isCleared;
    private boolean isPaused;
    /**
     * isCameraSwitched decides which icon the switch button shows and starts true when CAMERA-ID
     * is 1. isCameraSwitchable is set only when the camera view reports onPreviewStarted and is
     * cleared on each switch, so taps during a switch are ignored.
     */
    private boolean isCameraSwitched = false;
    private boolean isCameraSwitchable;

    private boolean isFlashOn = false;
    private boolean isStreamResume = false;

    /**
     * Default video bitrate handed to the encoder. setupCameraAndEncoder replaces it with its tier
     * bitrate only when a resolution match is found, then saves it into
     * MyLiveStream.StreamBitrate.
     */
    private int recordVideoBitrate = 900;
    private int keyframeInteval = 1;
    /**
     * Both are set to now in onResume, and lastScreenTouch is refreshed on touches and keyboard
     * events. doCheckCleanScreen hides the controls once both are more than 6 seconds old.
     */
    private Time lastScreenTouch;
    private Time lastKeyPress;
    /**
     * Post ID returned by the web service after publishing or resuming. processSendChat sends it
     * as PostMessageID with each comment, so comments posted before registration completes carry
     * the field default 0.
     */
    private int streamPublishInternalId;
    private DataCenter dataCenter;
    /**
     * Member found by the worker for the latest incoming chat sender, or null when that lookup
     * found nobody. The XMPP message callback reads it to decide whether to light the chat icon,
     * so it reflects an earlier lookup rather than the message being handled.
     */
    private Member senderchat=new Member();

    /**
     * Options from the launching intent. EnableChat is copied into MyLiveStream.IsEnableChat in
     * onCreate; the others are applied to the stream only on the resume path of
     * updateWSStreamPublish.
     */
    private boolean FacebookPost;
    private boolean TwitterPost;
    private boolean FollowerNotify;
    private boolean EnableChat;
    /**
     * Set whenever the user or a block broadcast ends the stream. While it is true, STOPPED and
     * error events show no overlay. onResume and every PUBLISHED event reset it.
     */
    private boolean isStreamStoppedByUser = false;
    /**
     * Seeded in InitUIAndRegisterEvent from the session's last detected bandwidth, together with
     * the time it was set.
     */
    private EnumBandwidthRange lastBandwidthRange=EnumBandwidthRange.RANGE_UNKNOWN;

    private long lastBandwidthRangeChanged;
    private BandwidthDetector bandwidthDetector;
    private int forceBandwidthRange = -1;
    private int orientation;
    private int preSelectedCamera;
    /**
     * Selects the RTMP port: 0 uses ServiceInfo.MediaPort and any other value uses MediaPort2nd.
     * OnPublisherEvent raises it to 1 on the first failure, so exactly one retry on the second
     * port happens before an error is shown.
     */
    private int publishRetryCount = 0;
    /**
     * Set while the second-port retry is being prepared, so a "Network is Interrupted" error from
     * the abandoned session does not end the stream. The next PUBLISHED event clears it.
     */
    private boolean ignoreRtmpPingError = false;

    private LinearLayout commandBar;
    private ImageView btnStopStream;
    private ImageView btnShare;
    private ImageView btnFlashToggle;
    private ImageView btnCameraSwitch;
    private ImageView btnPlayerList;
    private TextView txtStreamStopped;
    private TextView txtBandwidth;
    private TextView txtResolution;
    private ListView listChat;
    private EditText edtChatMsg;
    private LinearLayout layoutChatSend;
    private LinearLayout layoutShowHideChat;
    private RelativeLayout headerGroupBig, headerGroupBigBkg;
    private LinearLayout headerGroupSmall, layoutTopSpace, layoutBottomSpace,layoutRightSpace;
    private TextView groupBigCurrentLike, groupBigTotalShare, groupBigCurrentPlay;
    private TextView groupSmallCurrentLike, groupSmallCurrentPlay;
    private boolean isRightOfContent, isBelowContent;

    private ChatListAdapter chatListAdapter;

    private SecondHandlerThread secondHandlerThread;

    private Handler theUIHandler;

    // xu ly su kien stop stream khi user co hanh dong block stream or user
    private final BroadcastReceiver receiver_stopstream = new BroadcastReceiver() {
        // Acts only on the "intent.publishstream" action (the filter also admits
        // "intent.playstream") and only when the "type" extra is "user" or "stream". The stop runs
        // off the main thread in a fixed order: the web service is told first, then
        // isStreamStoppedByUser is set so the STOPPED event shows no overlay, then the publisher
        // is stopped. For "user", onPostExecute then clears the saved login values in
        // temporary_store on the main thread.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "[onReceive]...");
            if (intent.getAction().equalsIgnoreCase("intent.publishstream")) {
                String type = intent.getExtras().getString("type");
                if (type.equalsIgnoreCase("user") || type.equalsIgnoreCase("stream")) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            dataCenter.StopPublishing(
                                    WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                    WorkingSession.getInstance().MyLiveStream.ID);
                            Log.i(TAG, "[onReceive] Stop recording...");
                            isStreamStoppedByUser = true;
                            mRtmpPubisher.stop();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            if (intent.getExtras().getString("type").equalsIgnoreCase("stream")) {
                                Log.i(TAG, "[onReceive] Stream Blocked");
                            } else if (intent.getExtras().getString("type").equalsIgnoreCase("user")) {
                                Log.i(TAG, "[onReceive] User Blocked");

                                // xoa token dang nhap
                                SharedPreferences pref = getSharedPreferences(PREF_NAME, 0);
                                SharedPreferences.Editor edit = pref.edit();
                                edit.putString("access_token_facebook", null);
                                edit.putString("twitter_access_token", null);
                                edit.putString("LAST_LOGIN", "");
                                // commit writes synchronously, so the cleared values are on disk
                                // before onPostExecute returns.
                                edit.commit();
                            }
                        }
                    }.execute();
                }
            }
        }
    };

    /**
     * Camera view callbacks. All of them only log except onPreviewStarted, which re-enables the
     * camera switch handler once the new preview is running.
     */
    private CameraGLView.SurfaceHandler mCameraGLView_Event = new CameraGLView.SurfaceHandler() {

        @Override
        public void onSurfaceCreated() {
            Log.i(TAG, "[mCameraGLView_Event] onSurfaceCreated");
        }

        @Override
        public void onSurfaceChanged() {
            Log.i(TAG, "[mCameraGLView_Event] onSurfaceChanged");
        }

        @Override
        public void onSurfaceDestroyed() {
            Log.i(TAG, "[mCameraGLView_Event] onSurfaceDestroyed");
        }

        @Override
        public void onPreviewStarted() {
            Log.i(TAG, "[mCameraGLView_Event] onPreviewStarted. Set isCameraSwitchable = true");
            isCameraSwitchable = true;
        }

    };


    /**
     * Largest frame size reported by the surface layout. A new size replaces it when either
     * dimension grows. After 1080x1920, a 1080x1794 report is ignored, while 1920x1080 replaces it
     * because its width is larger.
     */
    private Size lastKnowwnFrameSize = null;
    private MyFrameLayout.OnSizeChangedListener onSizeChangedListener = new MyFrameLayout.OnSizeChangedListener() {
        @Override
        public void onSizeChange(Size size) {
            Log.i(TAG, "[onSizeChange] " + size);
            if (lastKnowwnFrameSize == null)
                lastKnowwnFrameSize = size;
            else if ((size.width > lastKnowwnFrameSize.width)
                    || (size.height > lastKnowwnFrameSize.height))
                lastKnowwnFrameSize = size;
        }
    };

    /**
     * Posts to the UI thread so it can be called from any thread. The null check covers calls made
     * before InitUIAndRegisterEvent has found the text view.
     */
    private void updateResolution(final int width, final int height) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (txtResolution != null)
                    txtResolution.setText(String.format("%dx%d", width, height));
            }

        });
    }

    /**
     * Maps a bandwidth value to a range using mixed bounds. 1500 falls in 1000-1500 because only
     * values above 1500 reach the top range, and 1000 also lands there because that test is >=.
     * 999.5 gives 651-999, 650 gives 251-650, and 250 or less, including negatives, gives 0-250.
     */
    private EnumBandwidthRange getBandwidthInRange(double bandwidth) {
        if (bandwidth > 1500)
            return EnumBandwidthRange.RANGE_1501_UP_KBPS;// >1500
        else if (bandwidth >= 1000)
            return EnumBandwidthRange.RANGE_1000_1500_KBPS;// 1000 - 1500
        else if (bandwidth > 650)
            return EnumBandwidthRange.RANGE_651_999_KBPS;// 651 - 999
        else if (bandwidth > 250)
            return EnumBandwidthRange.RANGE_251_650_KBPS;// 251 - 650
        else
            return EnumBandwidthRange.RANGE_0_250_KBPS;// 0 - 250
    }

    /**
     * Set while the system share chooser is open, either by share_click or by the direct-share
     * path of btnShareClick. onResume uses it to decide how to restore chat and then resets it.
     */
    private boolean isShareShowing = false;
    /**
     * Thread running onDoBackgroundThread. DoStopPublishing interrupts it to end the tick loop.
     */
    private Thread doBackgroudThread;

    /**
     * Setup order matters. The intent is read first, and the screen may be rotated and this pass
     * abandoned. Then the layout is inflated, the worker thread is started and its handler
     * prepared, and the UI and publisher are built. Only after all that is recording queued and
     * the tick thread started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "[onCreate]...");

        // set thanh statusbar va nav bar trong suot
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The theme must be set before super.onCreate so it applies to the window being
            // created.
            this.setTheme(R.style.Theme_TransparentNavBar);
        }
        super.onCreate(savedInstanceState);

        // kiem tra co stream dang live khong
        if (WorkingSession.getInstance().MyLiveStream == null) {
            // must go back to welcome screen
            Log.i(TAG, "[onCreate] Go back to login screen");
            // Without a live stream there is nothing to publish. A new task is started on the
            // first-run screen, and this activity finishes before any view or thread is created.
            Intent intent = new Intent(PublishStream.this, FirstRun.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // doc thong tin param truyen vao
        Intent callIntent = getIntent();
        // -1 means no camera was chosen, so the camera view keeps its default face. A value of 1
        // also marks the switch button as already switched.
        preSelectedCamera = callIntent.getIntExtra("CAMERA-ID", -1);
        // An int extra. Only 1 selects the resume path in updateWSStreamPublish; any other value
        // registers a fresh stream.
        isStreamResume = callIntent.getIntExtra("STREAM-RESUME", 0) == 1;
        FacebookPost = callIntent.getBooleanExtra("POST-FACEBOOK", false);
        TwitterPost = callIntent.getBooleanExtra("POST-TWITTER", false);
        FollowerNotify = callIntent.getBooleanExtra("NOTIFY-FOLLOWER", false);
        EnableChat = callIntent.getBooleanExtra("ENABLE-CHAT", false);
        // Stored on the shared stream object because InitUIAndRegisterEvent, the worker thread and
        // the keyboard handlers all read the flag from there rather than from EnableChat.
        WorkingSession.getInstance().MyLiveStream.IsEnableChat = EnableChat;
        cameraOrientation = callIntent.getIntExtra("CAMERA-ROTATION", 90);
        mustBeRotated = callIntent.getBooleanExtra("MUST-BE-ROTATED", false);
        isCameraSwitched = (preSelectedCamera == 1);

        if (mustBeRotated) {
            // xoay man hinh roi doi lan onCreate tiep theo
            Log.i(TAG, "[onCreate] setRequestedOrientation");
            // The extra is removed from the intent so that, when the activity is recreated after
            // the orientation request, this branch is not taken a second time.
            callIntent.removeExtra("MUST-BE-ROTATED");
            // Only rotations of 0 or 180 request landscape. When this pass returns, onPause and
            // onResume see mustBeRotated still true and skip all camera and publisher calls, since
            // none of those objects exist yet.
            if (cameraOrientation == 0 || cameraOrientation == 180) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // Already in landscape nothing changes and no next onCreate comes, so this one sets up.
                mustBeRotated = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                if (mustBeRotated) {
                    Log.e(TAG, "[onCreate] Break!!! wait for next onCreate...");
                    return;
                }
            }
        }

        // giu man hinh luon sang
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The keep-screen-on flag is also re-added in onResume and cleared in onPause and
        // onDestroy.
        setContentView(R.layout.publishstream);//set giao dien

        // Lifts StrictMode checks for the main thread, so blocking disk or network calls made
        // there are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //khoi tao uihandler sau khi da setcontentview
        theUIHandler = new Handler();

        //khoi tao secondhandlerthread
        secondHandlerThread = new SecondHandlerThread("Publish-2nd-Handler", 5);
        // HandlerThread.getLooper waits until the started thread has its looper, so prepareHandler
        // must follow start. Until prepareHandler runs, internalHandler is null and no
        // SecondHandlerThread send method can be used. prepareHandler also marks both periodic
        // updates as in progress, so the tick thread sends none before the stream is registered.
        secondHandlerThread.start();
        // wait for ready
        secondHandlerThread.prepareHandler();


        //khoi tao datacenter
        dataCenter = new DataCenter(getString(R.string.data_ws));

        //gan trang thai clear va pause
        isCleared = false;
        // false means the overlay controls are shown. isPaused guards onPause from running its
        // body twice.
        isPaused = false;

        //lang nghe thay doi hien thi system ui
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                systemUiVisibilityChangeListener);

        //lay huong hien thi dt
        orientation = getResources().getConfiguration().orientation;

        //kiem tra navigation tren screen position : duoi hay phai
        detectNavigationBarPosition();

        // Chat starts hidden. doAfterJoinXMPPSuccess turns it on after the room is joined.
        isChatShowing = false;// default la khong hien thi chat

        //khoi tao control va set up event
        Log.i(TAG, "[onCreate] Init UI and register event handler");
        // Builds the camera view and calls setupCameraAndEncoder, so mRtmpPubisher exists before
        // recording is queued below.
        InitUIAndRegisterEvent();

        // When publishing is not allowed for this account, or the IsIntelArch flag is set, only
        // the error text is shown. No chat list, keyboard listener, recording or tick thread is
        // started, though the preview and controls stay.
        if (WorkingSession.getInstance().IsIntelArch
                || WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.AllowPublishStream == 0) {
            TextView txtErrorMessage = (TextView) findViewById(R.id.publish_txt_stream_stopped);
            txtErrorMessage.setText("Unable to publish this stream. Please try again later");
            txtErrorMessage.setVisibility(View.VISIBLE);

        } else {
            //khoi tao chat list rong
            Log.i(TAG, "[onCreate] Init chat with empty");
            // The adapter must exist before any chat event, because every bubble-creating method
            // adds to it without a null check.
            initChatList();
            // The keyboard listener is attached once and removed in onDestroy. The recording
            // request queued right after this runs on the worker after a 2 second delay with
            // priority 0, so the first publish targets MediaPort.
            attachKeyboardListeners();
            //bat dau ghi rtmp
            secondHandlerThread.startRecording(publishRetryCount);

            Log.i(TAG, "[onCreate] Start background thread...");

            // bat dau khoi tao thread do background run
            if (!isThreadBackgroundRunning) {
                // isThreadBackgroundRunning is set inside the runnable, so on a fresh instance it
                // is still false here and the tick thread is started. Its priority is two below
                // normal.
                doBackgroudThread = new Thread(onDoBackgroundThread);
                doBackgroudThread.setPriority(Thread.NORM_PRIORITY - 2);
                doBackgroudThread.start();
            }

            Log.i(TAG, "[onCreate] Done");
        }
    }

    /**
     * Picks a capture size and bitrate tier from WorkingSession.LastDetectedBandwidth, applies
     * encoder settings to the camera view, then creates a new RtmpPublisher on that view. It runs
     * once from InitUIAndRegisterEvent and again for the second-port retry, each time replacing
     * mRtmpPubisher.
     */
    private void setupCameraAndEncoder() {
        int numOfCameras = Camera.getNumberOfCameras();

        // Tiers by bandwidth. Above 1800 gives 2000, above 1400 gives 1700 and above 1100 gives
        // 1300, each trying 1280x720 in 16:9 and then 1024x768 in 4:3. Above 800 gives 950 and
        // above 400 gives 650, both at 640x480 in 4:3; anything else gives 300 at 320x240. For a
        // bandwidth of 1200 the third tier applies, and a supported 1280x720 is used at bitrate
        // 1300.
        int bitRate = 0;
        ResolutionItem info = null;
        // chon size va bitrate theo bandwidth
        if (WorkingSession.getInstance().LastDetectedBandwidth > 1800) {
            info = ResolutionItem.findMatchedItemBySize(WorkingSession.Resolution_16_9, numOfCameras,
                    new Size(1280, 720));
            if (info == null)
                info = ResolutionItem.findMatchedItemBySize(WorkingSession.Resolution_4_3, numOfCameras,
                        new Size(1024, 768));
            bitRate = 2000;
        } else if (WorkingSession.getInstance().LastDetectedBandwidth > 1400) {
            info = ResolutionItem.findMatchedItemBySize(WorkingSession.Resolution_16_9, numOfCameras,
                    new Size(1280, 720));
            if (info == null)
                info = ResolutionItem.findMatchedItemBySize(WorkingSession.Resolution_4_3, numOfCameras,
                        new Size(1024, 768));
            bitRate = 1700;
        } else if (WorkingSession.getInstance().LastDetectedBandwidth > 1100) {
            info = ResolutionItem.findMatchedItemBySize(WorkingSession.Resolution_16_9, numOfCameras,
                    new Size(1280, 720));
            if (info == null)
                info = ResolutionItem.findMatchedItemBySize(WorkingSession.Resolution_4_3, numOfCameras,
                        new Size(1024, 768));
            bitRate = 1300;
        } else if (WorkingSession.getInstance().LastDetectedBandwidth > 800) {
            info = ResolutionItem.findMatchedItemBySize(WorkingSession.Resolution_4_3, numOfCameras,
                    new Size(640, 480));
            bitRate = 950;
        } else if (WorkingSession.getInstance().LastDetectedBandwidth > 400) {
            info = ResolutionItem.findMatchedItemBySize(WorkingSession.Resolution_4_3, numOfCameras,
                    new Size(640, 480));
            bitRate = 650;
        } else {
            info = ResolutionItem.findMatchedItemBySize(WorkingSession.Resolution_4_3, numOfCameras,
                    new Size(320, 240));
            bitRate = 300;
        }

        // With no match the tier bitrate is discarded as well, so size and bitrate stay as they
        // were, from the defaults or the previous call.
        if (info != null) {
            imageRecordWidth = info.Size.width;
            imageRecordHeight = info.Size.height;
            recordVideoBitrate = bitRate;
        }

        Log.i(TAG, String.format("[setupCameraAndEncoder] Video size: %d x %d", imageRecordWidth,
                imageRecordHeight));

        // Encoder settings go on the camera view before the publisher is created from it.
        mCameraGLView.setPreviewSize(imageRecordWidth, imageRecordHeight, cameraOrientation);
        mCameraGLView.setFrameRate(recordVideoFPS);
        mCameraGLView.setKeyFrameInterval(keyframeInteval);
        mCameraGLView.setVideoBitrate(recordVideoBitrate);
        mCameraGLView.setAutoFocus(true);
        // -1 leaves the camera view's default face.
        if (preSelectedCamera != -1)
            mCameraGLView.setCameraFace(preSelectedCamera);

        // Audio settings are passed positionally to the library's AudioFormat. The publisher takes
        // this format together with the camera view, so both must be final before construction.
        AudioFormat audioFormat = new AudioFormat(44100, 16, 2, 64000);

        //khoi tao rtmp voi camera base
        mRtmpPubisher = new RtmpPublisher(mCameraGLView, null, false,
                audioFormat,
                5000,
                3000,
                5);

        //set anh hien thi khi disconnect Rtmp
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            RtmpPublisher.setPortraitBitmap4StreamInterrupted(Utils.getBitmapFromAsset(this,
                            "video_interrupted_p.jpg"),
                    mCameraGLView.mVideoWidth,
                    mCameraGLView.mVideoHeight,
                    recordVideoBitrate, keyframeInteval, recordVideoFPS);
        else
            RtmpPublisher.setLandscapeBitmap4StreamInterrupted(Utils.getBitmapFromAsset(this,
                            "video_interrupted_l.jpg"),
                    mCameraGLView.mVideoWidth,
                    mCameraGLView.mVideoHeight,
                    recordVideoBitrate, keyframeInteval, recordVideoFPS);

        // The interrupted-stream image above is chosen by the orientation read in onCreate. It is
        // sized with the view's mVideoWidth and mVideoHeight, which can differ from the requested
        // size. The listener registration routes publisher state changes to OnPublisherEvent.
        mRtmpPubisher.setRtmpPublisherListener(this);

        //luu size va bitrate vao stream
        WorkingSession.getInstance().MyLiveStream.VideoWidth = mCameraGLView.mVideoWidth;
        // The view's actual video size and the chosen bitrate are stored on MyLiveStream, the
        // object UpdatePublishing later sends when the stream is registered.
        WorkingSession.getInstance().MyLiveStream.VideoHeight = mCameraGLView.mVideoHeight;
        WorkingSession.getInstance().MyLiveStream.StreamBitrate = recordVideoBitrate;
    }

    /**
     * Builds the camera view and sizes its frame, creates the publisher, and fills the header from
     * the session. It also wires the chat, command-bar and share controls and sizes the spacer
     * views for the system bars. Called once from onCreate, after setContentView.
     */
    private void InitUIAndRegisterEvent() {
        MyFrameLayout surfaceLayout = (MyFrameLayout) findViewById(R.id.publish_surface_layout);
        surfaceLayout.setOwnerActivity(this);
        surfaceLayout.setOnSizeChangedListener(onSizeChangedListener);

        Display display = getWindowManager().getDefaultDisplay();
        Point realSize = new Point(0, 0);
        // getRealSize includes the areas under the status and navigation bars, so the frame below
        // is sized against the full panel.
        display.getRealSize(realSize);
        Log.i(TAG, "[InitUIAndRegisterEvent] real size: " + realSize.toString());

        int numOfCameras = Camera.getNumberOfCameras();
        mCameraGLView = new CameraGLView(this);
        mCameraGLView.addSurfaceHandler(mCameraGLView_Event);
        // The camera view starts from the largest 16:9 size, falling back to the largest 4:3.
        // setupCameraAndEncoder later sets the actual capture size.
        ResolutionItem largest = ResolutionItem.findLargestResolution(WorkingSession.Resolution_16_9, numOfCameras);
        if (largest == null)
            largest = ResolutionItem.findLargestResolution(WorkingSession.Resolution_4_3, numOfCameras);
        mCameraGLView.initCameraPreviewSize(largest.Size.width, largest.Size.height, cameraOrientation);

        // khung hien thi camera theo ti le 16:9
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The frame keeps a 16:9 shape over the full short side. A portrait panel 1080 wide gives
        // 1080x1920 (1080*16/9), and a landscape panel 1080 high gives 1920x1080. The camera view
        // receives the real size with the long side first in both cases.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mCameraGLView.setDisplaySize(realSize.y, realSize.x, cameraOrientation);
            lp.width = realSize.x;
            lp.height = lp.width * 16 / 9;
        } else {
            mCameraGLView.setDisplaySize(realSize.x, realSize.y, cameraOrientation);
            lp.height = realSize.y;
            lp.width = lp.height * 16 / 9;
        }
        Log.i(TAG, String.format("[InitUIAndRegisterEvent] Surface view size: [%d, %d]", lp.width,
                lp.height));
        surfaceLayout.addView(mCameraGLView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // MyFrameLayout keeps this size through a static setter.
        MyFrameLayout.setCustomSize(new Size(lp.width, lp.height));
        surfaceLayout.setLayoutParams(lp);

        // Seeds the bandwidth range before setupCameraAndEncoder reads the same
        // LastDetectedBandwidth.
        lastBandwidthRange = getBandwidthInRange(WorkingSession.getInstance().LastDetectedBandwidth);
        lastBandwidthRangeChanged = System.currentTimeMillis();
        setupCameraAndEncoder();

        headerGroupBig = (RelativeLayout) findViewById(R.id.publish_ln_title_big);
        headerGroupBigBkg = (RelativeLayout) findViewById(R.id.publish_ln_title_big_bkg);
        groupBigCurrentLike = (TextView) findViewById(R.id.publish_tv_like);
        groupBigTotalShare = (TextView) findViewById(R.id.publish_tv_share);
        groupBigCurrentPlay = (TextView) findViewById(R.id.publish_tv_play);

        ImageView imgProfile = (ImageView) findViewById(R.id.publish_img_profile);
        // The profile picture is drawn through CircleBitmapDisplayer with a white color and cached
        // in memory.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 2)).cacheInMemory(true).build();
        ImageLoader.getInstance().displayImage(
                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ProfileImage, imgProfile, options);

        TextView txtUsername = (TextView) findViewById(R.id.publish_txt_username);
        // Network type "twitter" shows the name with a leading @, and "facebook" shows it plain.
        // Any other type, or null, leaves the layout's text.
        String networkType = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType;
        if (networkType != null) {
            if (networkType.equalsIgnoreCase("twitter"))
                txtUsername.setText("@" + WorkingSession.getInstance().NameLastLogin);
            else if (networkType.equalsIgnoreCase("facebook"))
                txtUsername.setText(WorkingSession.getInstance().NameLastLogin);
        }

        TextView txtLocation = (TextView) findViewById(R.id.publish_txt_location);
        // Location and category are joined with " | " when both are set. "Park" and "Music" give
        // "Park | Music"; an empty location and "Music" give "Music".
        String location = WorkingSession.getInstance().MyLiveStream.LocationName;
        if (WorkingSession.getInstance().MyLiveStream.Category != null
                && WorkingSession.getInstance().MyLiveStream.Category.length() > 0) {
            if (location != null && location.length() > 0)
                location = location + " | ";
            location = location + WorkingSession.getInstance().MyLiveStream.Category;
        }
        txtLocation.setText(location);
        ((TextView) findViewById(R.id.publish_txt_message))
                .setText(WorkingSession.getInstance().MyLiveStream.PostInfo.Message);

        // The small header is the compact counterpart that showFullStuff shows when the controls
        // are hidden. It starts gone.
        headerGroupSmall = (LinearLayout) findViewById(R.id.publish_ln_title_small);
        headerGroupSmall.setVisibility(View.GONE);
        groupSmallCurrentPlay = (TextView) findViewById(R.id.publish_tv_play_title_small);
        groupSmallCurrentLike = (TextView) findViewById(R.id.publish_tv_like_title_small);

        layoutShowHideChat = (LinearLayout) findViewById(R.id.btnShowHideChat);
        // The toggle gets a click handler only when chat is enabled. It stays hidden until the
        // chat room is joined.
        if (WorkingSession.getInstance().MyLiveStream.IsEnableChat) {
            layoutShowHideChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleChat();
                }
            });
        }
        layoutShowHideChat.setVisibility(View.GONE);

        listChat = (ListView) findViewById(R.id.listViewChatPublishStream);
        listChat.setVisibility(View.GONE);

        // These listeners keep isKeyboardShowing current, which the auto-hide check and the touch
        // handler read.
        edtChatMsg = (EditText) findViewById(R.id.publish_edt_saysomething);
        edtChatMsg.setOnFocusChangeListener(edtChatMsgOnFocusChange);
        edtChatMsg.setOnTouchListener(edtChatMsgOnTouchListener);
        edtChatMsg.setOnEditorActionListener(edtChatMsgOnEditorActionListener);

        // The send box is hidden when chat is disabled. For the send button, blank messages are
        // dropped inside createMyChatBubble, and the field is cleared either way.
        layoutChatSend = (LinearLayout) findViewById(R.id.publish_layout_send);
        if (!WorkingSession.getInstance().MyLiveStream.IsEnableChat)
            layoutChatSend.setVisibility(View.GONE);
        findViewById(R.id.publish_layout_send2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = edtChatMsg.getText().toString();
                createMyChatBubble(content);
                edtChatMsg.setText("");
            }
        });

        commandBar = (LinearLayout) findViewById(R.id.publish_cmd_layout);
        btnStopStream = (ImageView) findViewById(R.id.publish_btn_stream_stop);
        btnStopStream.setOnClickListener(btnStreamStopClick);
        btnShare = (ImageView) findViewById(R.id.publish_btn_share);
        btnShare.setOnClickListener(btnShareClick);
        // Share stays disabled until a share message is fetched after registration, or until a
        // resume succeeds.
        btnShare.setEnabled(false);

        btnFlashToggle = (ImageView) findViewById(R.id.publish_btn_flash);
        // Without a flash feature, the button and its spacer are hidden and get no click handler.
        boolean hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (hasFlash) {
            btnFlashToggle.setOnClickListener(btnFlashToggleClick);
        } else {
            btnFlashToggle.setVisibility(View.GONE);
            findViewById(R.id.publish_left_flash).setVisibility(View.GONE);
        }

        btnCameraSwitch = (ImageView) findViewById(R.id.publish_btn_camera_switch);
        // The switch button gets a handler only when there is more than one camera. Its icon
        // reflects the CAMERA-ID preselection.
        if (Camera.getNumberOfCameras() > 1) {
            btnCameraSwitch.setOnClickListener(btnCameraSwitchClick);
            btnCameraSwitch.setImageResource(isCameraSwitched ? R.drawable.ico_camera_press
                    : R.drawable.ico_camera);
        } else {
            btnCameraSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ico_camera_disable));
        }

        // camera truoc khong co flash
        if (hasFlash) {
            // The front camera hides the flash controls, and the icon is reset to off.
            // btnCameraSwitchClick repeats this after each switch.
            if (mCameraGLView.getCameraFace() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                btnFlashToggle.setVisibility(View.GONE);
                findViewById(R.id.publish_left_flash).setVisibility(View.GONE);
            } else {
                btnFlashToggle.setVisibility(View.VISIBLE);
                findViewById(R.id.publish_left_flash).setVisibility(View.VISIBLE);
            }
            btnFlashToggle.setImageResource(R.drawable.ico_flash);
        }

        btnPlayerList = (ImageView) findViewById(R.id.publish_btn_players);
        btnPlayerList.setOnClickListener(btnPlayerButtonClick);

        txtStreamStopped = (TextView) findViewById(R.id.publish_txt_stream_stopped);
        txtStreamStopped.setVisibility(View.GONE);
        txtBandwidth = (TextView) findViewById(R.id.publish_bandwidth_txt);
        txtResolution = (TextView) findViewById(R.id.publish_resolution_txt);
        // Shows the capture size chosen by setupCameraAndEncoder.
        updateResolution(imageRecordWidth, imageRecordHeight);

        layoutTopSpace = (LinearLayout) findViewById(R.id.publish_space_top);
        // Spacers pad the content around the system bars. The top one matches the status bar; the
        // bottom and right ones match the navigation bar plus 2 pixels, or just 2 without a soft
        // bar. publish_space_right is null-checked at each use.
        layoutTopSpace.getLayoutParams().height = Utils.getStatusBarHeight(this);
        layoutBottomSpace = (LinearLayout) findViewById(R.id.ln_height_below_edtchat);
        layoutRightSpace = (LinearLayout) findViewById(R.id.publish_space_right);
        if (WorkingSession.getInstance().HasSoftNavigationBar) {
            int navBarHeight = Utils.getNavigationBarHeight(this, orientation);
            layoutBottomSpace.getLayoutParams().height = navBarHeight + 2;
            if (layoutRightSpace != null)
                layoutRightSpace.getLayoutParams().width = navBarHeight + 2;
        } else {
            layoutBottomSpace.getLayoutParams().height = 2;
            if (layoutRightSpace != null)
                layoutRightSpace.getLayoutParams().width = 2;
        }
        // All spacers start hidden. ShowSpace and showFullStuff reveal them when the system bars
        // appear.
        layoutBottomSpace.setVisibility(View.GONE);
        if (layoutRightSpace != null)
            layoutRightSpace.setVisibility(View.GONE);
        layoutTopSpace.setVisibility(View.GONE);

        // Share options panel, revealed by showgroupshare when InviteAll is 1.
        ln_group_share = (LinearLayout) findViewById(R.id.publishstream_ln_group_share);
        tv_inviteall = (TextView) findViewById(R.id.publishstream_tv_invite_all);
        tv_share = (TextView) findViewById(R.id.publishstream_tv_share);
        ln_group_share.setVisibility(View.GONE);
        tv_inviteall.setOnClickListener(inviteAll_click);
        tv_share.setOnClickListener(share_click);
    }

    /**
     * With InviteAll equal to 1, the share options panel is shown. Otherwise share_click runs at
     * once through performClick and the chooser opens directly.
     */
    private ImageView.OnClickListener btnShareClick = new ImageView.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.InviteAll == 1) {
                showgroupshare();
            } else {
                tv_share.performClick();
                isShareShowing = true;
            }

        }
    };

    /**
     * Opens a dialog bound to the current live stream, which can be canceled by back or by a touch
     * outside.
     */
    private ImageView.OnClickListener btnPlayerButtonClick = new ImageView.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlayStreamListPlaying dialogInvite=new PlayStreamListPlaying(PublishStream.this, R.style.DialogTheme);
            dialogInvite.setCancelable(true);
            dialogInvite.setCanceledOnTouchOutside(true);
            dialogInvite.setStreamPublish(WorkingSession.getInstance().MyLiveStream);
            dialogInvite.show();
        }
    };

    /**
     * Dedup sets for XMPP callbacks: chatMsgs holds sender_body keys, and the other three hold
     * full JIDs. Entries are removed only in onDestroy, except that joining and leaving remove
     * each other's entry, so a leave followed by a rejoin is reported again.
     */
    private List<String> chatMsgs = new ArrayList<>();
    private List<String> joinedList = new ArrayList<>();
    private List<String> leftList = new ArrayList<>();
    private List<String> kickedList = new ArrayList<>();
    /**
     * Callbacks from XMPPChat. View work is posted through theUIHandler, and member lookups are
     * passed to the worker thread.
     */
    private XMPPChat.ChatRoomListener onMsgReceived = new XMPPChat.ChatRoomListener() {
        @Override
        public void onMessageReceive(final Message message) {
            Log.i(TAG, "[onMessageReceive] body: " + message.getBody());
            // The sender's nickname is the resource after the slash in the room JID:
            // "room@service/nick" gives "nick".
            String[] userresource = message.getFrom().split("/");
            String username = userresource[1];
            int msgBanCharPos = findSpecialChar(message.getBody(), 198);

            // History messages carrying a delay extension are still shown unless they contain char
            // code 198.
            if (message.getExtensions().size() > 0
                    && message.getExtensions().get(0).getClass() == DelayInformation.class) {
                Log.e(TAG, "old message");

                if (msgBanCharPos != -1)
                    return;
            }

            // bo qua tin nhan trung lap
            String tmp = message.getFrom() + "_" + message.getBody();
            // The key joins sender and body, so the same text from the same sender is shown only
            // once for the life of the activity. A second "hi" from one user is dropped.
            if (chatMsgs.contains(tmp)) {
                Log.e(TAG, "duplicated msg");
                return;
            }
            chatMsgs.add(tmp);

            // The worker parses block commands, looks up the sender and posts the bubble.
            secondHandlerThread.showChat(username, message.getBody());

            // Lights the chat icon for ordinary messages unless the last sender looked up is
            // blocked (IsBlock positive or -3). senderchat comes from an earlier lookup, since the
            // worker has not yet processed this message.
            if (msgBanCharPos == -1) {
                if (senderchat == null || (senderchat.IsBlock != -3 && senderchat.IsBlock <= 0))
                    theUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageView img = (ImageView) findViewById(R.id.publish_img_chat_bubble);
                            img.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ico_chat2));
                        }
                    });
            }

        }

        // Join events can arrive twice for one JID. The first one records it and clears any
        // earlier leave, so a later leave is reported.
        @Override
        public void onParticipantJoined(String fullJId) {
            if (joinedList.contains(fullJId)) {
                // tranh callback 2 lan.
                Log.i(TAG, "[onParticipantJoined] duplicated");
                return;
            }
            joinedList.add(fullJId);

            if (leftList.contains(fullJId))
                leftList.remove(fullJId);

            String[] userresource = fullJId.split("/");
            final String member = userresource[1];

            Log.i(TAG, "[onParticipantJoined] get information of user: " + member);
            secondHandlerThread.chatPaticipantJoined(member);

            theUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView img = (ImageView) findViewById(R.id.publish_img_chat_bubble);
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ico_chat2));
                }
            });
        }

        // Mirror of onParticipantJoined. Removing the JID from joinedList lets a later rejoin be
        // reported.
        @Override
        public void onParticipantLeft(String fullJId) {
            if (leftList.contains(fullJId)) {
                // tranh callback 2 lan.
                Log.i(TAG, "[onParticipantLeft] duplicated");
                return;
            }
            leftList.add(fullJId);
            if (joinedList.contains(fullJId))
                joinedList.remove(fullJId);

            String[] userresource = fullJId.split("/");
            final String member = userresource[1];

            Log.i(TAG, "[onParticipantLeft] get information of user: " + member);
            secondHandlerThread.chatPaticipantLeft(member);
            theUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView img = (ImageView) findViewById(R.id.publish_img_chat_bubble);
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ico_chat2));
                }
            });
        }

        // kickedList is never trimmed, so a second kick of the same JID during this activity is
        // not reported.
        @Override
        public void onParticipantKicked(String fullJId, String actor, String reason) {
            if (kickedList.contains(fullJId)) {
                // tranh callback 2 lan.
                Log.i(TAG, "[onParticipantKicked] duplicated");
                return;
            }
            kickedList.add(fullJId);

            String[] userresource = fullJId.split("/");
            final String participant = userresource[1];

            Log.i(TAG, String.format("[onParticipantKicked] %s is kicked %s. %s", participant, actor, reason));
            secondHandlerThread.chatPaticipantKicked(participant, actor);
            theUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView img = (ImageView) findViewById(R.id.publish_img_chat_bubble);
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ico_chat2));
                }
            });
        }

        // Reconnect events are ignored.
        @Override
        public void onReconnectFailed(Exception exception) {
        }

        @Override
        public void onReconnectInSecond(int in) {
        }

    };

    /**
     * True while onCreate waits for the requested landscape recreation. onPause and onResume then
     * return before touching the camera view or publisher.
     */
    private boolean mustBeRotated;
    /**
     * Checked by onPause and onResume to skip their normal work around a call. Each PHONE_STATE
     * broadcast resets it to false.
     */
    private boolean isInCommingCall = false;

    // xu ly khi co cuoc goi dien
    private BroadcastReceiver blockIncomingCall = new BroadcastReceiver() {
        // Registered for PHONE_STATE in RegisterBroadcast, so while this screen is registered,
        // every phone-state change leads to an attempt to end the current call through
        // TelecomManager.endCall. Any failure is caught and only logged.
        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.i(TAG, "[blockIncomingCall] ");
            isInCommingCall = false;

            TelephonyManager telManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            Log.i(TAG, "[blockIncomingCall] call state: " + telManager.getCallState());

            try {
                Log.i(TAG, "[blockIncomingCall] Attemping to end call...");
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                Class c = Class.forName(tm.getClass().getName());
                Method m = c.getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                ITelephony telephonyService = (ITelephony) m.invoke(tm);
                ((android.telecom.TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
                Log.i(TAG, "[blockIncomingCall] Disconnect phone call success");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

    };

    /**
     * Set by detectScreenOff and reset in onResume.
     */
    private boolean isScreenOff = false;

    /**
     * On screen off, the pause path runs at once through a direct onPause call. That also sets
     * isPaused, so the later system onPause pauses the camera view again and then returns early.
     */
    private BroadcastReceiver detectScreenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                isScreenOff = true;
                onPause();
            }
        }
    };

    @Override
    protected void onStart() {
        Log.i(TAG, "[onStart] ...");
        super.onStart();
    }

    /**
     * Runs for every instance, including ones that returned early from onCreate. The keyboard
     * listener is removed only if it was attached, receivers are unregistered inside try blocks,
     * and DoStopPublishing null-checks its threads.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "[onDestroy] ...");
        super.onDestroy();

        // The dedup sets are cleared so they do not outlive the activity.
        chatMsgs.clear();
        joinedList.clear();
        leftList.clear();
        kickedList.clear();

        //bo giu man hinh sang
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (keyboardListenerAttached) {
            // remove kbd control event.
            rootLayout.getViewTreeObserver()
                    .removeGlobalOnLayoutListener(keyboardLayoutListener);
        }

        // xoa dang ky broadcastreceiver
        UnRegisterBroadcast();

        // Queues the final stop on the worker. The worker's looper is then quit safely, so that
        // stop message still runs.
        DoStopPublishing();
    }

    /**
     * Sets isPublishStopping, which onBackPressed and onShowKeyboard check and doStopStreaming
     * waits on. stopAll on the worker clears it once the publisher is stopped and the web service
     * has been told.
     */
    private void DoStopPublishing() {
        try {
            isPublishStopping = true;
            Log.i(TAG, "[DoStopPublishing] interupt doBackgroudThread");
            // Interrupting ends the tick loop, either inside its sleep or at its next check.
            if (doBackgroudThread != null)
                doBackgroudThread.interrupt();
            // Cleared here too, since the tick thread clears it only when its loop exits.
            isThreadBackgroundRunning = false;

            Log.i(TAG, "[DoStopPublishing] Stop recording...");
            if (secondHandlerThread != null) {
                secondHandlerThread.stopAllRecording();
                // quitSafely lets messages that are already due run before the looper ends,
                // including the stop just sent. Delayed messages due later, such as a pending
                // publish retry, are dropped.
                secondHandlerThread.quitSafely();
            }
        } catch (Exception e) {
            Log.e(TAG, "[DoStopPublishing] Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Pausing keeps the publisher alive: only the camera view is paused, after
     * mAllowShowInterruptStreamOnPause is set. isPaused makes the body run once per pause, and
     * while it is true, STOPPED and error events show no overlay.
     */
    @Override
    protected void onPause() {
        Log.i(TAG, "[onPause] ...");
        super.onPause();

        //bo giu man hinh sang
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Nothing was built in a pass that is waiting for rotation.
        if (mustBeRotated) {
            return;
        }

        mRtmpPubisher.mAllowShowInterruptStreamOnPause = true;
        mCameraGLView.onPause();

        if (isInCommingCall) {
            Log.i(TAG, "[onPause] isInCommingCall = true");
            return;
        }

        if (isPaused)
            return;

        //set ispaused la true
        isPaused = true;

        //neu dang share 
        if (isShareShowing) {
            Log.i(TAG, "[onPause] Share is showing. Return");
            return;
        }

        Log.i(TAG, "[onPause]  Done");

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "[onStop]  ---");
    }

    /**
     * Restarts the camera view, resets the auto-hide timers, settles chat and control visibility,
     * clears the pause and share flags, and registers the broadcast receivers. It returns early
     * while waiting for rotation, and after a call it returns without re-registering receivers.
     */
    @Override
    public void onResume() {
        Log.i(TAG, "[onResume] ...");
        super.onResume();

        //giu man hinh luon sang
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mustBeRotated) {
            Log.e(TAG, "[onCreate] Break!!! wait for next onCreate...");
            return;

        }

        mCameraGLView.onResume();

        if (isInCommingCall) {
            isInCommingCall = false;
            return;
        }

        Log.i(TAG, "[onResume] isPaused: " + isPaused + ", isShareShowing: "
                + isShareShowing);

        // The touch and key times start at resume, so the auto-hide check measures idle time from
        // here.
        lastKeyPress = new Time();
        lastKeyPress.setToNow();
        lastScreenTouch = new Time();
        lastScreenTouch.setToNow();

        // show chat on resume
        isChatShowing = true;
        // isChatShowing is set true and then flipped by toggleChat, so with chat enabled and no
        // share open it ends false with the list hidden. With a share open, the else branch below
        // flips it instead. In both cases chat returns only through a later toggle, such as
        // doAfterJoinXMPPSuccess.
        if (WorkingSession.getInstance().MyLiveStream.IsEnableChat && !isShareShowing) {
            toggleChat();
        }

        // Without an open share, the controls and system bars are hidden. Coming back from a
        // share, they are left as they were.
        if (!isShareShowing)
            showFullStuff(false);
        else
            toggleChat();

        //gan lai trang thai
        isScreenOff = false;
        //dang share hay o man hinh main tro lai (isShareShowing = false)
        isShareShowing = false;
        //gan lai trang thai dang pause cua activity. isPaused = false
        isPaused = false;
        // gan lai trang thai stream bi stop bang tay = false.
        isStreamStoppedByUser = false;

        // dang ky lai receiver
        RegisterBroadcast();

        Log.i(TAG, "[onResume] Done");
    }

    // khoi tao receiver
    private void RegisterBroadcast() {
        // Each registration has its own try, so one failure does not skip the others. Receivers
        // are registered on every completed onResume and removed only in onDestroy.
        try {
            IntentFilter screenOffFilter = new IntentFilter();
            screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(detectScreenOff, screenOffFilter);
        } catch (Exception e) {
            Log.e(TAG, "[RegisterBroadcast] ACTION_SCREEN_OFF -- Exception: " + e.getMessage());
            e.printStackTrace();
        }

        try {
            IntentFilter filter_stop = new IntentFilter("intent.publishstream");
            filter_stop.addAction("intent.playstream");
            registerReceiver(receiver_stopstream, filter_stop);
        } catch (Exception e) {
            Log.e(TAG, "[RegisterBroadcast] intent.playstream -- Exception: " + e.getMessage());
            e.printStackTrace();
        }

        try {
            Log.i(TAG, "[RegisterBroadcast] registerReceiver android.intent.action.PHONE_STATE");
            IntentFilter phonestate = new IntentFilter();
            phonestate.addAction("android.intent.action.PHONE_STATE");
            registerReceiver(blockIncomingCall, phonestate);
        } catch (Exception e) {
            Log.e(TAG, "[RegisterBroadcast] android.intent.action.PHONE_STATE -- Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // huy dang ky receiver
    private void UnRegisterBroadcast() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which each try catches. This happens when onResume never completed.
        try {
            Log.i(TAG, "[UnRegisterBroadcast] receiver_stopstream");
            unregisterReceiver(receiver_stopstream);
        } catch (Exception e) {
            Log.e(TAG, "[UnRegisterBroadcast] " + e.getMessage());
            e.printStackTrace();
        }

        try {
            Log.i(TAG, "[UnRegisterBroadcast] detectScreenOff");
            unregisterReceiver(detectScreenOff);
        } catch (Exception e) {
            Log.e(TAG, "[UnRegisterBroadcast] " + e.getMessage());
            e.printStackTrace();
        }
        try {
            Log.i(TAG, "[UnRegisterBroadcast] blockIncomingCall");
            unregisterReceiver(blockIncomingCall);
        } catch (Exception e) {
            Log.e(TAG, "[UnRegisterBroadcast] " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Decides where the soft navigation bar sits by comparing the real panel size with the app's
     * display metrics. Portrait always assumes it is below. In landscape, a 1920x1080 panel with
     * 1794x1080 metrics has equal heights, so the bar is on the right; equal widths mean it is
     * below.
     */
    private void detectNavigationBarPosition() {
        Display display = getWindowManager().getDefaultDisplay();
        Point realSize = new Point(0, 0);
        display.getRealSize(realSize);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isRightOfContent = false;
            isBelowContent = true;
        } else {
            isRightOfContent = (realSize.y == displayMetrics.heightPixels);
            isBelowContent = (realSize.x == displayMetrics.widthPixels);
        }
        Log.i(TAG, "[detectNavigationBarPosition] isRightOfContent=" + isRightOfContent
                + ", isBelowContent=" + isBelowContent);
    }


    /**
     * Called when the share chooser or the stream-over screen returns. resultCode is only logged,
     * so a canceled share is counted too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG,
                String.format("[onActivityResult] requestCode: %d, resultCode: %d", requestCode,
                        resultCode));
        Log.i(TAG, "[onActivityResult] isPaused: " + isPaused + ", isShareShowing: "
                + isShareShowing);
        if (requestCode == SHARE_REQUEST) {
            // Stops a second share-count update from starting before the first finishes. The flag
            // is cleared on the main thread in onPostExecute.
            if (isUpdatingShareCount)
                return;
            isUpdatingShareCount = true;
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... arg0) {
                    Log.i(TAG, "[onActivityResult] Update share count to WS...");
                    Log.i(TAG, "[onActivityResult] Result: "

                            + dataCenter.DoAction(
                            WorkingSession.getInstance().MyLiveStream.ID,
                            WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                            DoActionEnum.Share));
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    isUpdatingShareCount = false;
                }
            }.execute();
        } else if (requestCode == STREAM_OVER_REQUEST) {
            // Returning from the stream-over screen always leads to the home screen, whatever it
            // returned.
            doStopStreaming();
        }
    }

    /**
     * Before publishing has started, back skips confirmation and goes straight to the stream-over
     * screen. While a stop is running, back is ignored. Otherwise a Yes/No dialog leads to the
     * same screen.
     */
    @Override
    public void onBackPressed() {
        isKeyboardShowing = false;
        Log.i(TAG, "[onBackPressed] ...");
        WorkingSession.getInstance().DismissProgressBox(this);
        if (!mRtmpPubisher.isPublishStarted()) {
            isStreamStoppedByUser = true;
            startActivityForResult(new Intent(this, StreamOverPublishActivity.class),
                    STREAM_OVER_REQUEST);
            return;
        }
        if (isPublishStopping)
            return;
        WorkingSession.getInstance().ShowConfirmDialog(this, "Confirmation",
                "Are you sure you want to stop sharing?", "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "Show Stream Over...");
                        isStreamStoppedByUser = true;
                        startActivityForResult(new Intent(PublishStream.this,
                                StreamOverPublishActivity.class), STREAM_OVER_REQUEST);
                    }
                }, "No", null);
    }

    /**
     * Runs on the worker and publishes to the session's server under application "live", with the
     * stream ID and stream credentials. Priority 0 picks MediaPort and any other value picks
     * MediaPort2nd. A true result only means publish returned without an exception.
     */
    private boolean startRtmpRecording(int priority) {
        boolean success = false;
        try {
            Log.i(TAG, "[startRtmpRecording] mRtmpPubisher.publish...");
            Log.i(TAG, "[startRtmpRecording] host="
                    + WorkingSession.getInstance().ServiceInfo.PublishServerAddress);
            Log.i(TAG, "[startRtmpRecording] port="
                    + (priority == 0 ? WorkingSession.getInstance().ServiceInfo.MediaPort
                    : WorkingSession.getInstance().ServiceInfo.MediaPort2nd));
            Log.i(TAG, "[startRtmpRecording] appName=live");
            Log.i(TAG, "[startRtmpRecording] streamID="
                    + WorkingSession.getInstance().MyLiveStream.StreamID);
            mRtmpPubisher.publish(WorkingSession.getInstance().ServiceInfo.PublishServerAddress,
                    (priority == 0 ? WorkingSession.getInstance().ServiceInfo.MediaPort
                            : WorkingSession.getInstance().ServiceInfo.MediaPort2nd),
                    "live",
                    WorkingSession.getInstance().MyLiveStream.StreamID,
                    WorkingSession.getInstance().ServiceInfo.StreamUser,
                    WorkingSession.getInstance().ServiceInfo.StreamPassword);

            Log.i(TAG, "[startRtmpRecording] Done");
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "[startRtmpRecording] " + e.getMessage());
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Runs on the worker for STOP_ALL_RECORDING_AND_CHAT. The publisher is stopped before the web
     * service is told, and isPublishStopping is cleared last, which releases the wait in
     * doStopStreaming. An exception before that point leaves the flag set, and doStopStreaming
     * then gives up after 5 seconds.
     */
    private void stopAll() {
        try {
            Log.i(TAG, "[stopAll] Stop recording...");
            mRtmpPubisher.stop();
            Log.i(TAG, "[stopAll] Notify stop publishing to WS...");
            Log.i(TAG, "[stopAll] "
                    + dataCenter.StopPublishing(
                    WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                    WorkingSession.getInstance().MyLiveStream.ID));
            isPublishStopping = false;
            Log.i(TAG, "[stopAll] Done");
        } catch (Exception e) {
            Log.e(TAG, "[stopAll] Thread exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // flag to avoid duplicated event
    private boolean isUpdatingShareCount = false;

    // send my chat message and show it in the chat list
    public void createMyChatBubble(String msg) {
        // Runs on the UI thread from the send button or the keyboard action. The bubble starts as
        // MSG_PENDING and is queued for the worker, which marks it MSG_SENT when the room echoes
        // the same text back. Messages containing char code 198 are sent but never added to the
        // list.
        if (msg == null || msg.trim().length() == 0)
            return;
        XMPPChatBubble bubble = new XMPPChatBubble();
        bubble.InflatedView = null;
        bubble.Message = msg;
        bubble.Status = XMPPChatBubble.MSG_PENDING;
        bubble.Sender = WorkingSession.getInstance().MemberTemp;
        bubble.Type = XMPPChatBubble.MSG_TYPE_CHAT;
        secondHandlerThread.sendChat(bubble);

        if (findSpecialChar(msg, 198) == -1) {

            chatListAdapter.add(bubble);
            chatListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Event bubbles have no sender and are created already sent. They carry the join, leave and
     * kick notices.
     */
    private void createEventBubble(String msg) {
        if (msg == null || msg.trim().length() == 0)
            return;
        XMPPChatBubble bubble = new XMPPChatBubble();
        bubble.Message = msg;
        bubble.Status = XMPPChatBubble.MSG_SENT;
        bubble.Type = XMPPChatBubble.MSG_TYPE_EVENT;
        chatListAdapter.add(bubble);
        chatListAdapter.notifyDataSetChanged();
    }

    /**
     * Carries sender and text from the worker to the UI thread. The setters return this, so both
     * values can be chained before posting.
     */
    private class CreateChatBubbleRunnable implements Runnable {
        private Member senderInfo;
        private String msgContent;

        public CreateChatBubbleRunnable setSenderInfo(Member senderInfo) {
            this.senderInfo = senderInfo;
            return this;
        }

        public CreateChatBubbleRunnable setMsgContent(String msgContent) {
            this.msgContent = msgContent;
            return this;
        }

        @Override
        public void run() {
            createChatBubble(senderInfo, msgContent);
        }
    }

    /**
     * Must run on the UI thread because it changes the adapter. A null member or blank text adds
     * nothing.
     */
    private void createChatBubble(Member memberInf, String msg) {
        if (memberInf == null)
            return;

        if (msg == null || msg.trim().length() == 0)
            return;

        XMPPChatBubble bubble = new XMPPChatBubble();
        bubble.InflatedView = null;
        bubble.Message = msg;
        bubble.Status = XMPPChatBubble.MSG_SENT;
        bubble.Sender = memberInf;
        bubble.Type = XMPPChatBubble.MSG_TYPE_CHAT;
        chatListAdapter.add(bubble);
        chatListAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the worker after registration. It stores the share text and enables the share
     * button; a null result leaves the button disabled.
     */
    private void doStreamGetMessage4Share() {
        try {
            String result = dataCenter.GetStreamMessage4Share(WorkingSession.getInstance().MyLiveStream.ID);
            if (result != null) {
                WorkingSession.getInstance().MyLiveStream.MessageShare = result;
                theUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        btnShare.setEnabled(true);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "[doStreamGetMessage4Share] " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Keep-alive post, sent every 45 seconds by the tick thread. The result is only logged, and
     * -15 logs nothing.
     */
    private void doUpdateStateStreamLive() {
        Log.i(TAG, "[doUpdateStateStreamLive]...");
        int ret = dataCenter.PostStreamLive(WorkingSession.getInstance().MyLiveStream.ID);
        if (ret != -15) {
            if (ret > 0) {
                Log.i(TAG, "[doUpdateStateStreamLive] SUCCESS");
            } else {
                Log.i(TAG, "[doUpdateStateStreamLive] ERROR");
            }
        }
    }

    /**
     * Posted by the worker after a stats fetch and run on the UI thread; a null result changes
     * nothing. Both header sizes get the same counts, so switching between them always shows
     * current values.
     */
    private class DoAfterGetStreamActivitySuccess implements Runnable {
        private StreamPublish dataResult;

        public void setDataResult(StreamPublish dataResult) {
            this.dataResult = dataResult;
        }

        public void run() {
            Log.i(TAG, "[DoAfterGetStreamActivitySuccess]...");
            if (dataResult == null)
                return;
            Log.i(TAG, "[UpdateStreamActivitesAsync] update GUI...");
            Log.i(TAG, String.format("Total like: %d, current play: %d, total share: %d",
                    dataResult.TotalLike, dataResult.CurrentPlay, dataResult.TotalShare));

            groupBigCurrentLike.setText(String.valueOf(dataResult.TotalLike));
            groupBigCurrentPlay.setText(String.valueOf(dataResult.CurrentPlay));
            groupBigTotalShare.setText(String.valueOf(dataResult.TotalShare));
            groupSmallCurrentPlay.setText(String.valueOf(dataResult.CurrentPlay));
            groupSmallCurrentLike.setText(String.valueOf(dataResult.TotalLike));
        }
    }

    /**
     * Once a second, compares the current time with stopwatch in whole seconds. At 10, 20 and 40
     * it requests a stats update, and at 15 and 30 it runs the auto-hide check; 30 goes to
     * auto-hide because that test comes first. At 45 or more it posts the keep-alive and restarts
     * the count. A late tick can skip a second, and the step for that second is then missed in
     * that round.
     */
    private Runnable onDoBackgroundThread = new Runnable() {
        public void run() {
            isThreadBackgroundRunning = true;
            Time stopwatch = new Time();
            stopwatch.setToNow();
            Log.i(TAG, "[onDoBackgroundThread] " + stopwatch.toString());
            try {
                long diff;
                // Ends when DoStopPublishing interrupts the thread. An interrupt during sleep
                // breaks out of the loop, and one between sleeps is seen by Thread.interrupted.
                while (!Thread.interrupted()) {
                    try {
                        Thread.sleep(1000);
                        Time temp = new Time();
                        temp.setToNow();
                        diff = TimeUnit.MILLISECONDS.toSeconds(temp.toMillis(true)
                                - stopwatch.toMillis(true));
                    } catch (InterruptedException e) {
                        Log.e(TAG, "[onDoBackgroundThread] InterruptedException");
                        break;
                    }
                    // updateStreamStillLive and updateStreamActivity send nothing while their
                    // worker flags are set. So none goes out before registration succeeds, or
                    // while an earlier one is still running.
                    if (diff >= 45) {
                        stopwatch.setToNow();
                        Log.i(TAG, "[onDoBackgroundThread] Update stream still live...");
                        secondHandlerThread.updateStreamStillLive();

                    } else if (diff % 15 == 0) {
                        doCheckCleanScreen();
                    } else if (diff % 10 == 0) {
                        Log.i(TAG, "[onDoBackgroundThread] Update stream activity...");
                        secondHandlerThread.updateStreamActivity();
                    }
                }

            } catch (Exception e) {

                Log.e(TAG, "[onDoBackgroundThread] " + e.getMessage());
                e.printStackTrace();
            }
            isThreadBackgroundRunning = false;
            Log.i(TAG, "[onDoBackgroundThread] Done");
        }
    };

    /**
     * Runs on the tick thread. Controls are hidden only when the last touch and the last key time
     * are both more than 6 seconds old and the keyboard is not open. A recent event just marks
     * them as not cleared, without changing any view.
     */
    private void doCheckCleanScreen() {
        Log.i(TAG, "[doCheckCleanScreen]...");
        Time temp = new Time();
        temp.setToNow();
        long time_diff_second = TimeUnit.MILLISECONDS.toSeconds(temp.toMillis(true)
                - lastScreenTouch.toMillis(true));
        long time_diff_second_key_press = TimeUnit.MILLISECONDS.toSeconds(temp.toMillis(true)
                - lastKeyPress.toMillis(true));

        if (time_diff_second > 6 && time_diff_second_key_press > 6) {
            if (!isKeyboardShowing) {
                isCleared = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFullStuff(!isCleared, true);
                    }
                });
            }
        } else {
            isCleared = false;
        }
    }

    /**
     * Only visibility 0 or exactly the fullscreen flag reveals the spacers. Any other combination
     * of flags leaves them as they are.
     */
    private View.OnSystemUiVisibilityChangeListener systemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            Log.i(TAG, "[onSystemUiVisibilityChange] visibility = " + visibility);
            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE || visibility == View.SYSTEM_UI_FLAG_FULLSCREEN) {
                ShowSpace();
            }
        }
    };

    /**
     * The top spacer is always shown. With a soft navigation bar, the bottom or right spacer is
     * chosen by isBelowContent.
     */
    private void ShowSpace() {
        layoutTopSpace.setVisibility(View.VISIBLE);
        if (WorkingSession.getInstance().HasSoftNavigationBar) {
            if (isBelowContent) {
                layoutBottomSpace.setVisibility(View.VISIBLE);
                if (layoutRightSpace != null)
                    layoutRightSpace.setVisibility(View.GONE);
            } else {
                layoutBottomSpace.setVisibility(View.GONE);
                if (layoutRightSpace != null)
                    layoutRightSpace.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Convenience form that always updates the system bars.
     */
    private void showFullStuff(boolean full) {
        showFullStuff(full, true);
    }

    /**
     * full true shows the command bar and big header, hides the small header, and reveals the
     * spacer on the navigation bar's side; false does the reverse. With updateSystemLayout, the
     * system bars follow the same choice. In portrait, the top line is changed only while chat is
     * hidden or disabled, since toggleChat manages it otherwise.
     */
    private void showFullStuff(boolean full, boolean updateSystemLayout) {
        Log.i(TAG, "[showFullStuff] full = " + full + ", updateSystemLayout = "
                + updateSystemLayout);

        commandBar.setVisibility(full ? View.VISIBLE : View.GONE);
        headerGroupBig.setVisibility(full ? View.VISIBLE : View.GONE); // big group
        if (headerGroupBigBkg != null)
            headerGroupBigBkg.setVisibility(full ? View.VISIBLE : View.GONE);
        headerGroupSmall.setVisibility(full ? View.GONE : View.VISIBLE); // small group
        layoutTopSpace.setVisibility(!full ? View.GONE : View.VISIBLE);
        if (WorkingSession.getInstance().HasSoftNavigationBar) {
            if (isBelowContent) {
                layoutBottomSpace.setVisibility(!full ? View.GONE : View.VISIBLE);
                if (layoutRightSpace != null)
                    layoutRightSpace.setVisibility(View.GONE);
            } else {
                layoutBottomSpace.setVisibility(View.GONE);
                if (layoutRightSpace != null)
                    layoutRightSpace.setVisibility(!full ? View.GONE : View.VISIBLE);
            }
        }
        if (updateSystemLayout) {
            if (full)
                Utils.showSystemUI(getWindow().getDecorView());
            else
                Utils.hideSystemUI(getWindow().getDecorView());
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!isChatShowing || !WorkingSession.getInstance().MyLiveStream.IsEnableChat)
                findViewById(R.id.publish_cmd_top_line).setVisibility(!full ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The adapter uses one row layout for chat bubbles and one for event bubbles, and starts
     * empty.
     */
    private void initChatList() {
        chatListAdapter = new ChatListAdapter(this, R.layout.item_chat_listview,
                R.layout.item_chat_listview_event, new ArrayList<XMPPChatBubble>());
        if (listChat != null)
            listChat.setAdapter(chatListAdapter);
    }

    /**
     * Returns the index of the first char equal to the given code, or -1. findSpecialChar("hello",
     * 198) returns -1. The worker has its own identical copy.
     */
    private int findSpecialChar(String msg, int specialChat) {
        char[] chars = msg.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == specialChat)
                return i;
        }
        return -1;
    }

    /**
     * Flips chat visibility for the list and the send box. In portrait, the top line hides when
     * chat is shown or the controls are cleared, and again whenever the command bar is gone. The
     * share panel always closes.
     */
    private void toggleChat() {
        Log.i(TAG, "show hide chat content");

        isChatShowing = !isChatShowing;
        listChat.setVisibility(isChatShowing ? View.VISIBLE : View.GONE);
        layoutChatSend.setVisibility(isChatShowing ? View.VISIBLE : View.GONE);
        LinearLayout cmLayout = (LinearLayout) findViewById(R.id.publish_cmd_top_line);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            cmLayout.setVisibility((isChatShowing || isCleared) ? View.GONE : View.VISIBLE);
        }

        ImageView img = (ImageView) findViewById(R.id.publish_img_chat_bubble);
        img.setImageDrawable(isChatShowing ? getResources().getDrawable(R.drawable.ico_chat2)
                : getResources().getDrawable(R.drawable.ico_chat2_off));
        if (!isKeyboardShowing)
            hideKeyboard();
        ln_group_share.setVisibility(View.GONE);
        if (commandBar.getVisibility() == View.GONE)
            cmLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the soft keyboard for the chat field's window. A null field means the UI was never
     * built.
     */
    private void hideKeyboard() {
        if (edtChatMsg != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder token = edtChatMsg.getWindowToken();
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Set by the tick thread while it runs. onCreate checks it before starting one.
     */
    private boolean isThreadBackgroundRunning = false;

    /**
     * Posted to the UI thread once the room is joined. It shows the chat toggle and flips chat,
     * which onResume left hidden, to visible.
     */
    private Runnable doAfterJoinXMPPSuccess = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "[doAfterJoinXMPPSuccess]...");
            layoutShowHideChat.setVisibility(View.VISIBLE);
            toggleChat();
        }
    };

    /**
     * Worker thread for network and chat tasks. Its public methods only post messages, and
     * internalHandlerCallback handles them one at a time, so a long call such as a 30-second join
     * retry delays everything queued behind it. prepareHandler must run after start and before any
     * other method.
     */
    private class SecondHandlerThread extends HandlerThread {
        private final String TAG = "SecondHandlerThread";
        private Handler internalHandler;
        private XMPPChat chatEngine;

        /**
         * Pending outgoing chat bubbles, one per SEND_CHAT message. The capacity is 100, and add
         * throws IllegalStateException when the queue is full.
         */
        private Queue<XMPPChatBubble> chatSendBubbleQueue = new ArrayBlockingQueue<XMPPChatBubble>(100);

        /**
         * Set while their web-service call is in flight, and also from prepareHandler until
         * registration succeeds. They are written on the worker and read on the tick thread.
         */
        private boolean isStreamActivityUpdating = false;
        private boolean isStreamLiveUpdating = false;

        /**
         * Message codes dispatched in internalHandlerCallback.
         */
        private int SEND_CHAT = 1000;
        private int SHOW_CHAT = 1001;
        private int CHAT_PARTICIPANT_JOINED = 1002;
        private int CHAT_PARTICIPANT_LEFT = 1003;
        private int CHAT_PARTICIPANT_KICKED = 1004;
        private int START_CHAT_ENGINE = 2000;
        private int START_RTMP_RECORDING = 2001;
        private int UPDATE_STREAM_STILL_LIVE = 2003;
        private int UPDATE_STREAM_ACTIVITY = 2004;
        private int STOP_ALL_RECORDING_AND_CHAT = 2005;
        private int STREAM_GET_MESSAGE_4_SHARE = 2006;
        private int KICK_USER_FROM_CHAT_ROOM = 2007;

        private int UPDATE_STREAM_PUBLISH_TO_WS = 2002;

        public SecondHandlerThread(String name) {
            super(name);
        }

        public SecondHandlerThread(String name, int priority) {
            super(name, priority);
        }

        /**
         * Creates the chat client for room StreamID@service_name, sets the server and the XMPP
         * login from MemberTemp, and hooks onMsgReceived. Called on the worker only after
         * registration, and only when chat is enabled.
         */
        private void initXMPP() {
            Log.i(TAG, "[InitXMPP] create chatEngine");
            chatEngine = new XMPPChat(WorkingSession.getInstance().MyLiveStream.StreamID + "@"
                    + getString(R.string.service_name));

            Log.i(TAG, "[InitXMPP] create CreateXMPPConnection");
            chatEngine.CreateXMPPConnection("xmpp.server.example",
                    "xmpp.server.example", 5222,
                    "alleVikApp");
            String user_name = WorkingSession.getInstance().MemberTemp.XmppUsername + "@"
                    + getString(R.string.host_name);
            String password = WorkingSession.getInstance().MemberTemp.XmppPassword;
            Log.i(TAG, "[InitXMPP] create setLoginCredential: " + user_name);
            chatEngine.setLoginCredential(user_name, password);

            Log.i(TAG, "[InitXMPP] create setChatRoomListen");
            chatEngine.setChatRoomListen(onMsgReceived);
        }

        /**
         * Same as the outer findSpecialChar.
         */
        private int findSpecialChar(String msg, int specialChat) {
            char[] chars = msg.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == specialChat)
                    return i;
            }
            return -1;
        }

        /**
         * Returns early when chat is off or the room is already joined. After connecting and
         * logging in, it tries to join up to three times, passing true as the second argument on
         * the later attempts. A successful join posts doAfterJoinXMPPSuccess; connect or login
         * failures are only logged.
         */
        private void doJoinXMPPChatRoom() {
            if (!WorkingSession.getInstance().MyLiveStream.IsEnableChat)
                return;

            if (chatEngine.isJoined()) {
                Log.i(TAG, "[doJoinXMPPChatRoom] already joined...");
                return;
            }

            Log.i(TAG, "[doJoinXMPPChatRoom] connect to server...");
            chatEngine.ConnectionProcessing();

            if (chatEngine.isConnected()) {
                Log.i(TAG, "[XMPPChat] connect to server SUCCESS");

                Log.i(TAG, "[XMPPChat] Logging in...");
                if (chatEngine.LoginProcessing()) {
                    Log.i(TAG, "[XMPPChat] Login SUCCESS");

                    // Join chat room
                    Log.i(TAG, "[XMPPChat] join chatroom...");
                    for (int i = 0; i < 3 && !chatEngine.isJoined(); i++) {
                        String nickName = String.valueOf(WorkingSession.getInstance().MemberTemp.XmppUsername);
                        chatEngine.JoinChatRoomProcessing(nickName, i != 0);
                        if (chatEngine.isJoined()) {
                            Log.i(TAG, "[XMPPChat] Join chatroom SUCCESS");
                            theUIHandler.post(doAfterJoinXMPPSuccess);
                            break;
                        } else {
                            Log.i(TAG, "[XMPPChat] Unable to join chat room");
                            if (i >= 3)
                                WorkingSession.getInstance().ShowErrorDialog(PublishStream.this,
                                        "Error", "Still unable join to chat room. Please try again later");
                            try {
                                // This sleep blocks every queued worker message, including chat
                                // sends and stats updates, for 30 seconds. An interrupt stops the
                                // retries.
                                Thread.sleep(30 * 1000);
                            } catch (Exception e) {
                                Log.e(TAG, "[XMPPThread] " + e.getMessage());
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                } else
                    Log.e(TAG, "[doJoinXMPPChatRoom] Unable to login to XMPP Server");
            } else
                Log.e(TAG, "[doJoinXMPPChatRoom] Unable to connect to XMPP Server");
        }

        /**
         * Runs on the worker for each SEND_CHAT. If the room is not joined, the bubble is dropped
         * and stays pending. After sending, messages containing char code 198 stop here; others
         * are also posted as a comment against streamPublishInternalId with the sender and social
         * nick IDs.
         */
        private void processSendChat(XMPPChatBubble bubble) {
            if (chatEngine != null && chatEngine.isJoined()) {
                boolean isok = chatEngine.SendMessageToChatRoom(bubble.Message);
                int specialCharIndex = findSpecialChar(bubble.Message, 198);
                if (specialCharIndex != -1)
                    return;
                Log.i(TAG, "[processSendChat] Send message to chat room: " + isok);

                CommentInSocial commentData = new CommentInSocial();
                commentData.MemberID = bubble.Sender.ID;
                commentData.Message = bubble.Message;
                commentData.PostMessageID = streamPublishInternalId;
                commentData.SocialNickID = WorkingSession.getInstance().MemberTemp.SocialNickID;
                Log.i(TAG, "[processSendChat] Post comment");
                String ret = dataCenter.PostComment(commentData);
                Log.i(TAG, "[processSendChat] Post comment result: " + ret);
            } else
                Log.i(TAG, "[doInBackground] Not join room");
        }

        /**
         * Ring of the last 10 sent bubbles, used to mark echoes as sent. The index wraps before
         * each write: after 10 sends it is 10, and the 11th send stores into slot 0 and leaves it
         * at 1.
         */
        private XMPPChatBubble[] last10SendMsg = new XMPPChatBubble[10];
        private int last10SendMsgIdx = 0;

        /**
         * Runs on the worker. A message with char code 198 and "block@" is a block command. Any
         * other text becomes a bubble, either matched to a pending message of this user or looked
         * up as another member's.
         */
        private void processShowChat(String fromuser, String msg) {
            Log.i(TAG, "[processShowChat]...");
            int specialCharIndex = findSpecialChar(msg, 198);
            if (specialCharIndex != -1 && msg.contains("block@")) {
                if (fromuser.equals(WorkingSession.getInstance().MemberTemp.XmppUsername))
                    return;

                // The first character is dropped before the format check.
                String sm = msg.substring(1);
                // only "ids@block@ids" or "ids@unblock@ids" is a block message; anything else is dropped
                if (!sm.matches("\\d+(,\\d+)*@(un)?block@\\d+(,\\d+)*"))
                    return;

                // Example: "12,15@block@30" splits into ["12,15", "block", "30"]. If this user is
                // 15, the ids in the third part (30) are marked blocked; if this user is 30
                // instead, 12 and 15 are. With "unblock" the same ids are unmarked, and only the
                // first matching side is applied.
                String[] blocklist = sm.split("@");
                String blockId = blocklist[0];
                String[] blocklist2 = blockId.split(",");

                String unblockID = blocklist[2];
                String[] unblocklist = unblockID.split(",");

                boolean isblock = false;
                for (int i = 0; i < blocklist2.length; i++) {
                    int userid = WorkingSession.getInstance().MemberTemp.ID;
                    int blockuser_id = Integer.parseInt(blocklist2[i]);
                    Log.i(TAG, "Memberid: " + userid + "--> userid: " + blockuser_id);
                    if (userid == blockuser_id) {
                        isblock = true;
                        if (blocklist[1].equalsIgnoreCase("unblock")) {
                            UpdateUserBlock(unblocklist, false);
                            Log.i(TAG, "Unblock list: " + unblocklist.toString());

                        } else {
                            UpdateUserBlock(unblocklist, true);
                            Log.i(TAG, "Block list: " + unblocklist.toString());
                        }
                        break;
                    }

                }
                if (!isblock) {
                    for (int i = 0; i < unblocklist.length; i++) {
                        int userid = WorkingSession.getInstance().MemberTemp.ID;
                        int unblockuser_id = Integer.parseInt(unblocklist[i]);

                        if (userid == unblockuser_id) {
                            if (blocklist[1].equalsIgnoreCase("unblock")) {
                                UpdateUserBlock(blocklist2, false);
                                Log.i(TAG, "UnBlock list: " + blocklist2.toString());

                            } else {
                                UpdateUserBlock(blocklist2, true);
                                Log.i(TAG, "Block list: " + blocklist2.toString());
                            }
                            break;
                        }

                    }
                }
                return;
            }

            // Handles this user's own messages echoed by the room. Every matching entry in the
            // ring is marked sent and the list refreshed. If none matches, the text is shown as a
            // new bubble from MemberTemp.
            if (fromuser.equals(WorkingSession.getInstance().MemberTemp.XmppUsername)) {

                Log.i(TAG, "[processShowChat] is my message");
                boolean isupdated = false;
                for (int i = 0; i < last10SendMsgIdx; i++) {
                    if (last10SendMsg[i].Sender.XmppUsername.equals(fromuser)
                            && last10SendMsg[i].Message.equals(msg)) {
                        last10SendMsg[i].Status = XMPPChatBubble.MSG_SENT;
                        isupdated = true;
                    }
                }
                if (isupdated)
                    theUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            chatListAdapter.notifyDataSetChanged();
                        }
                    });
                else {
                    CreateChatBubbleRunnable chatBubbleRunnable = new CreateChatBubbleRunnable();
                    chatBubbleRunnable.setMsgContent(msg).setSenderInfo(
                            WorkingSession.getInstance().MemberTemp);
                    theUIHandler.post(chatBubbleRunnable);
                }

            } else {
                Log.i(TAG, "[processShowChat] GetMemberByXMPPUserName: " + fromuser);
                // Network lookup on the worker. The result is stored in senderchat before the
                // block check, so the chat callback sees it on the next message.
                Member member = dataCenter.GetMemberByXMPPUserName(fromuser,
                        WorkingSession.getInstance().MemberTemp.ID);

                senderchat = member;
                if (member != null && member.IsBlock > 0)
                    return;

                // Unknown senders get a placeholder member carrying only the nickname. Known
                // senders have their avatar loaded synchronously here, which holds the worker
                // until the image is loaded.
                if (member == null) {
                    Log.i(TAG, "[processShowChat] GetMemberByXMPPUserName: null");
                    member = new Member();
                    member.Username = fromuser;

                } else if (member.ProfileImage != null && member.ProfileImage.length() > 0) {
                    member.ProfileImageBitmap = ImageLoader.getInstance().loadImageSync(
                            member.ProfileImage);
                }

                CreateChatBubbleRunnable chatBubbleRunnable = new CreateChatBubbleRunnable();
                chatBubbleRunnable.setMsgContent(msg).setSenderInfo(member);
                theUIHandler.post(chatBubbleRunnable);
            }
        }

        /**
         * Looks up the joining user on the worker and posts an event bubble unless the user is
         * unknown or blocked. A "facebook" network type shows the screen name as is; any other
         * type gets a leading @.
         */
        private void notifyChatParticipantJoined(String user) {
            Log.i(TAG, "[notifyChatParticipantJoined] get information of user: " + user);
            final Member mem = dataCenter.GetMemberByXMPPUserName(user,
                    WorkingSession.getInstance().MemberTemp.ID);
            if (mem == null)
                return;
            Log.i(TAG, "[notifyChatParticipantJoined] Add event to chat list");

            if (mem.IsBlock > 0)
                return;

            theUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    String str = mem.SocialNetworkType.equalsIgnoreCase("facebook") ? mem.ScreenName
                            : ("@" + mem.ScreenName);
                    createEventBubble(str + " joined");
                }
            });
        }

        /**
         * Same as notifyChatParticipantJoined, with the text "left".
         */
        private void notifyChatParticipantLeft(String user) {
            Log.i(TAG, "[onParticipantLeft] get information of user: " + user);
            final Member mem = dataCenter.GetMemberByXMPPUserName(user,
                    WorkingSession.getInstance().MemberTemp.ID);
            if (mem == null)
                return;
            Log.i(TAG, "[onParticipantLeft] Add event to chat list");

            if (mem.IsBlock > 0)
                return;

            theUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    String str = mem.SocialNetworkType.equalsIgnoreCase("facebook") ? mem.ScreenName
                            : ("@" + mem.ScreenName);
                    createEventBubble(str + " left");
                }
            });

        }

        /**
         * Like the join notice, except the @ prefix is added only for network type "twitter" and
         * the actor is not shown.
         */
        private void notifyChatParticipantKicked(String user, String actor) {
            Log.i(TAG, "[notifyChatParticipantKickd] 1. get information of user: " + user);
            final Member mem = dataCenter.GetMemberByXMPPUserName(user,
                    WorkingSession.getInstance().MemberTemp.ID);
            if (mem == null) {
                Log.i(TAG, "[notifyChatParticipantKickd] Could not get info of " + user);
                return;
            }

            if (mem.IsBlock > 0)
                return;

            Log.i(TAG, "[notifyChatParticipantKickd] Add event to chat list");
            theUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    String str = mem.ScreenName;
                    str = mem.SocialNetworkType.equalsIgnoreCase("twitter") ? ("@" + mem.ScreenName)
                            : str;
                    createEventBubble(str + " kicked");
                }
            });

        }

        /**
         * Must follow start(): getLooper waits for the looper, and the handler then runs
         * internalHandlerCallback on this thread. Both update flags start true, so no periodic
         * update is sent until UPDATE_STREAM_PUBLISH_TO_WS succeeds.
         */
        public void prepareHandler() {
            // Start processing messages
            internalHandler = new Handler(getLooper(), internalHandlerCallback);
            isStreamLiveUpdating = true;
            isStreamActivityUpdating = true;
        }

        /**
         * Queues a chat start. START_CHAT_ENGINE is also sent internally after registration.
         */
        public void startChatEngine() {
            internalHandler.sendEmptyMessage(START_CHAT_ENGINE);
        }

        /**
         * Returning true marks the message as handled. The false returns let Handler.handleMessage
         * also run, which does nothing on a plain Handler.
         */
        private Handler.Callback internalHandlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message msg) {
                if (msg.what == SEND_CHAT) {
                    Log.i(TAG, "[handleMessage] SEND_CHAT");
                    // One bubble is taken per message, matching the single add in sendChat. A null
                    // poll means the queue was already empty.
                    XMPPChatBubble xmppBubble = chatSendBubbleQueue.poll();
                    if (xmppBubble == null)
                        return false;
                    // Wraps the ring index before the write so it stays within 0..9.
                    last10SendMsgIdx = last10SendMsgIdx % 10;
                    last10SendMsg[last10SendMsgIdx] = xmppBubble;
                    last10SendMsgIdx++;

                    processSendChat(xmppBubble);
                } else if (msg.what == SHOW_CHAT) {
                    Log.i(TAG, "[handleMessage] SHOW_CHAT");

                    Bundle bundle = msg.getData();
                    String sender = bundle.getString("SENDER-NAME");
                    String chatMsg = bundle.getString("CONTENT");

                    processShowChat(sender, chatMsg);
                } else if (msg.what == CHAT_PARTICIPANT_JOINED) {
                    Log.i(TAG, "[handleMessage] CHAT_PARTICIPANT_JOINED");
                    Bundle bundle = msg.getData();
                    String user = bundle.getString("XMPP-USER");
                    notifyChatParticipantJoined(user);
                } else if (msg.what == CHAT_PARTICIPANT_LEFT) {
                    Log.i(TAG, "[handleMessage] CHAT_PARTICIPANT_LEFT");
                    Bundle bundle = msg.getData();
                    String user = bundle.getString("XMPP-USER");
                    notifyChatParticipantLeft(user);
                } else if (msg.what == CHAT_PARTICIPANT_KICKED) {
                    Log.i(TAG, "[handleMessage] CHAT_PARTICIPANT_KICKED");
                    Bundle bundle = msg.getData();
                    String participant = bundle.getString("XMPP-PARTICIPANT");
                    bundle.putString("XMPP-PARTICIPANT", participant);
                    String actor = bundle.getString("XMPP-ACTOR");
                    notifyChatParticipantKicked(participant, actor);
                } else if (msg.what == START_CHAT_ENGINE) {
                    Log.i(TAG, "[handleMessage] START_CHAT_ENGINE");

                    // Chat starts only when it is enabled on the stream. initXMPP and then
                    // doJoinXMPPChatRoom both run on this thread.
                    if (WorkingSession.getInstance().MyLiveStream.IsEnableChat) {
                        initXMPP();
                        doJoinXMPPChatRoom();
                    } else {
                        Log.i(TAG, "[handleMessage] Chat is disabled");
                    }

                } else if (msg.what == START_RTMP_RECORDING) {
                    Log.i(TAG, "[handleMessage] START_RTMP_RECORDING");
                    Bundle bundle = msg.getData();
                    int priority = bundle.getInt("PRIORITY", 0);
                    boolean b = startRtmpRecording(priority);
                    // A publish that throws shows an error dialog and marks the stream as errored,
                    // which also queues the stop of recording and chat.
                    if (!b) {
                        WorkingSession.getInstance().ShowErrorDialog(PublishStream.this,
                                "Error", "Unable to share video, please try again later.");
                        ShowStreamError();
                        return false;
                    }
                } else if (msg.what == UPDATE_STREAM_STILL_LIVE) {
                    Log.i(TAG, "[handleMessage] UPDATE_STREAM_STILL_LIVE");

                    // The flags bracket the blocking call, so the tick thread does not queue
                    // another update while it runs.
                    isStreamLiveUpdating = true;
                    doUpdateStateStreamLive();
                    isStreamLiveUpdating = false;
                } else if (msg.what == UPDATE_STREAM_ACTIVITY) {
                    Log.i(TAG, "[handleMessage] UPDATE_STREAM_ACTIVITY");
                    Log.i(TAG, "[UPDATE_STREAM_ACTIVITY] Stream ID: " + WorkingSession.getInstance().MyLiveStream.ID);

                    // A null stats result returns without updating the UI.
                    isStreamActivityUpdating = true;
                    StreamPublish dataResult = dataCenter
                            .GetLikeShareWatch(WorkingSession.getInstance().MyLiveStream.ID);
                    isStreamActivityUpdating = false;

                    if (dataResult == null)
                        return false;
                    DoAfterGetStreamActivitySuccess doAfter = new DoAfterGetStreamActivitySuccess();
                    doAfter.setDataResult(dataResult);
                    theUIHandler.post(doAfter);
                } else if (msg.what == UPDATE_STREAM_PUBLISH_TO_WS) {
                    Log.i(TAG, "[handleMessage] UPDATE_STREAM_PUBLISH_TO_WS");
                    // Any non-negative post ID counts as success: the periodic-update flags are
                    // cleared and the chat engine is started. A negative value leaves the updates
                    // off; after -1 a retry may already be queued.
                    int priority = updateWSStreamPublish();
                    if (priority < 0) {
                        return false;
                    } else {
                        isStreamLiveUpdating = false;
                        isStreamActivityUpdating = false;
                        internalHandler.sendEmptyMessage(START_CHAT_ENGINE);
                    }
                } else if (msg.what == STOP_ALL_RECORDING_AND_CHAT) {
                    Log.i(TAG, "[handleMessage] STOP_ALL_RECORDING_AND_CHAT");
                    // Stops the publisher and notifies the web service, then logs out of chat if
                    // the chat client was created.
                    stopAll();
                    Log.i(TAG, "[STOP_ALL_RECORDING_AND_CHAT] Logout chat engine...");
                    if (chatEngine != null)
                        chatEngine.LogoutProcessing();
                } else if (msg.what == STREAM_GET_MESSAGE_4_SHARE) {
                    Log.i(TAG, "[handleMessage] STREAM_GET_MESSAGE_4_SHARE");
                    doStreamGetMessage4Share();
                } else if (msg.what == KICK_USER_FROM_CHAT_ROOM) {
                    // Kicks each listed nick by the name "ScreenName_network", with the network
                    // type lowercased, e.g. "abc_twitter". Each kick is followed by a 4-second
                    // sleep, which holds the worker.
                    if (kicklist != null) {
                        for (int i = 0; i < kicklist.size(); i++) {
                            String xmpp_user = kicklist.get(i).ScreenName
                                    + "_"
                                    + kicklist.get(i).SocialNetworkType.toLowerCase();
                            boolean ret = chatEngine.KickUserFromChatRoom(xmpp_user, "inappropriate");
                            if (ret) {
                                Log.i(TAG, "Kick user " + xmpp_user + " from chat room success");
                            } else {
                                Log.i(TAG, "Kick user " + xmpp_user + " from chat room failed");
                            }
                            try {
                                Thread.sleep(4000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                return true;
            }
        };

        /**
         * Called from the UI thread. The bubble and a SEND_CHAT message are added as a pair, so
         * the handler polls exactly one bubble per message.
         */
        public void sendChat(XMPPChatBubble xmppBubble) {
            Log.i(TAG, "[sendChat] " + xmppBubble.Message);

            chatSendBubbleQueue.add(xmppBubble);

            internalHandler.sendEmptyMessage(SEND_CHAT);
        }

        /**
         * Sender and text travel in the message bundle under SENDER-NAME and CONTENT.
         */
        public void showChat(String fromuser, String msg) {
            android.os.Message showChatMsg = internalHandler.obtainMessage(SHOW_CHAT);

            Bundle bundle = new Bundle();
            bundle.putString("SENDER-NAME", fromuser);
            bundle.putString("CONTENT", msg);

            showChatMsg.setData(bundle);
            internalHandler.sendMessage(showChatMsg);
        }

        public void chatPaticipantJoined(String user) {
            android.os.Message msg = internalHandler.obtainMessage(CHAT_PARTICIPANT_JOINED);
            Bundle bundle = new Bundle();
            bundle.putString("XMPP-USER", user);
            msg.setData(bundle);
            internalHandler.sendMessage(msg);

        }

        public void chatPaticipantLeft(String user) {
            android.os.Message msg = internalHandler.obtainMessage(CHAT_PARTICIPANT_LEFT);
            Bundle bundle = new Bundle();
            bundle.putString("XMPP-USER", user);
            msg.setData(bundle);
            internalHandler.sendMessage(msg);
        }

        public void chatPaticipantKicked(String user, String actor) {
            android.os.Message msg = internalHandler.obtainMessage(CHAT_PARTICIPANT_KICKED);
            Bundle bundle = new Bundle();
            bundle.putString("XMPP-PARTICIPANT", user);
            bundle.putString("XMPP-ACTOR", actor);
            msg.setData(bundle);
            internalHandler.sendMessage(msg);
        }

        /**
         * Delayed by 2 seconds. Priority 0 selects MediaPort, and any other value selects
         * MediaPort2nd.
         */
        public void startRecording(int priority) {
            android.os.Message msg = internalHandler.obtainMessage(START_RTMP_RECORDING);
            Bundle bundle = new Bundle();
            bundle.putInt("PRIORITY", priority);
            msg.setData(bundle);
            internalHandler.sendMessageDelayed(msg, 2000);
        }

        /**
         * Sends nothing while the flag is set, so requests do not pile up and nothing goes out
         * before registration.
         */
        public void updateStreamStillLive() {
            if (!isStreamLiveUpdating)
                internalHandler.sendEmptyMessage(UPDATE_STREAM_STILL_LIVE);
        }

        public void updateStreamActivity() {
            if (!isStreamActivityUpdating)
                internalHandler.sendEmptyMessage(UPDATE_STREAM_ACTIVITY);
        }

        public void stopAllRecording() {
            internalHandler.sendEmptyMessage(STOP_ALL_RECORDING_AND_CHAT);
        }

        /**
         * The kick list is shared through this field. A second call before the first message is
         * handled replaces it, and both messages then use the newer list.
         */
        private List<SocialNick> kicklist =null;
        public void kickUserFromChatRoom(List<SocialNick> socialNicks){
            kicklist =socialNicks;
            internalHandler.sendEmptyMessage(KICK_USER_FROM_CHAT_ROOM);
        }

        public void getStreamMessage4Share() {
            internalHandler.sendEmptyMessage(STREAM_GET_MESSAGE_4_SHARE);
        }

        public void updateStreamPublishToWS() {
            internalHandler.sendEmptyMessage(UPDATE_STREAM_PUBLISH_TO_WS);
        }

        /**
         * Retry path for a failed registration, spaced 2 seconds apart.
         */
        public void updateStreamPublishToWSRetry() {
            internalHandler.sendEmptyMessageDelayed(UPDATE_STREAM_PUBLISH_TO_WS, 2000);
        }

    }

    /**
     * Counts failed fresh registrations; retries stop once it reaches 5.
     */
    private int updateWSStreamPublishRetryCount = 0;

    /**
     * Runs on the worker. A resumed stream reapplies the intent options to MyLiveStream and calls
     * ResumeStream; a fresh stream sends MyLiveStream to UpdatePublishing. Returns the post ID on
     * success, -1 when a fresh registration failed and -2 when a resume failed.
     */
    private int updateWSStreamPublish() {
        Log.i(TAG, "[updateWSStreamPublish] Post message to social network");

        //neu stream dang resume
        if (isStreamResume) {
            Log.i(TAG, "[updateWSStreamPublish] Stream resume...");
            WorkingSession.getInstance().MyLiveStream.ListSocial = new ArrayList<>();
            if (FacebookPost)
                WorkingSession.getInstance().MyLiveStream.ListSocial.add("facebook");
            if (TwitterPost)
                WorkingSession.getInstance().MyLiveStream.ListSocial.add("twitter");
            WorkingSession.getInstance().MyLiveStream.IsEnableChat = EnableChat;
            // NotifiStatus is 0 when followers are to be notified, and -1 otherwise.
            WorkingSession.getInstance().MyLiveStream.NotifiStatus = FollowerNotify ? 0 : -1;
            WorkingSession.getInstance().MyLiveStream.UserInfo.SocialNickID = WorkingSession
                    .getInstance().MemberTemp.SocialNickID;
            String strResult = dataCenter.ResumeStream(WorkingSession.getInstance().MyLiveStream.ID);
            Log.i(TAG, "[updateWSStreamPublish] " + strResult);
            // A null or empty reply counts as failure, and this path has no retry.
            if (strResult == null || strResult.length() == 0) {
                WorkingSession.getInstance().DismissProgressBox(PublishStream.this);
                WorkingSession.getInstance().ShowErrorDialog(PublishStream.this, "Error",
                        "Unable to resume this stream. Please try again later");
                return -2;
            } else {
                // A resume keeps the post ID already on MyLiveStream and enables sharing directly,
                // without fetching a share message.
                streamPublishInternalId = WorkingSession
                        .getInstance().MyLiveStream.PostInfo.ID;
                theUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        btnShare.setEnabled(true);
                    }
                });
            }
        } else {
            Log.i(TAG, "[UpdatePublishStreamAsync] New fresh stream...");
            StreamPublish result = dataCenter
                    .UpdatePublishing(WorkingSession.getInstance().MyLiveStream);
            Log.i(TAG,
                    "[UpdatePublishStreamAsync] Result: "
                            + ((result == null) ? "Failed" : (" " + result.PostInfo.ID)));
            if (result == null) {
                // Five retries follow the first failure, 2 seconds apart, so at most six attempts
                // are made. The sixth failure, with the count at 5, shows the error dialog.
                if (updateWSStreamPublishRetryCount < 5) {
                    secondHandlerThread.updateStreamPublishToWSRetry();
                    updateWSStreamPublishRetryCount++;
                } else {
                    WorkingSession.getInstance().ShowErrorDialog(PublishStream.this, "Error",
                            "Unable to publish this stream. Please try again later");
                }
                return -1;
            } else {
                // The returned post info replaces the stream's, and fetching the share text is
                // queued to run after this message.
                WorkingSession.getInstance().MyLiveStream.PostInfo = result.PostInfo;
                streamPublishInternalId = result.PostInfo.ID;
                Log.i(TAG, "[UpdatePublishStreamAsync] get stream message for share");
                secondHandlerThread.getStreamMessage4Share();
            }
        }
        return streamPublishInternalId;
    }

    /**
     * With no stop pending, it dismisses the progress box, brings the home screen forward with
     * RETURN-FROM-TAB 1 and finishes. With a stop pending, a new thread polls isPublishStopping
     * every 200 ms for up to 5 seconds, then clears the flag and calls this method again on the UI
     * thread, so the first branch runs.
     */
    private void doStopStreaming() {
        if (!isPublishStopping) {
            WorkingSession.getInstance().DismissProgressBox(PublishStream.this);
            Log.i(TAG, "[doStopStreaming] Go to main screen");
            Intent mainIntent = new Intent(PublishStream.this, Home.class);
            mainIntent.putExtra("RETURN-FROM-TAB", 1);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(mainIntent);
            finish();
        } else {
            WorkingSession.getInstance().ShowProgressBox(PublishStream.this, "Please wait...");
            new Thread(new Runnable() {
                public void run() {
                    Time stopwatch = new Time();
                    stopwatch.setToNow();
                    long diff = 0;
                    // doi toi da 5 giay cho viec stop publish xong
                    while ((isPublishStopping) && (diff < 5)) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "[doStopStreaming] Thread aborted");
                            break;
                        }
                        Time temp = new Time();
                        temp.setToNow();
                        diff = TimeUnit.MILLISECONDS.toSeconds(temp.toMillis(true)
                                - stopwatch.toMillis(true));
                    }
                    isPublishStopping = false;
                    theUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            doStopStreaming();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Any finger-down toggles the controls: isCleared flips and showFullStuff shows or hides them.
     * It also closes the keyboard if open, and the share panel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            Log.i(TAG, "[onTouchEvent] MotionEvent.ACTION_DOWN");
            lastScreenTouch.setToNow();
            if (isKeyboardShowing) {
                isKeyboardShowing = false;
                hideKeyboard();
            }
            isCleared = !isCleared;
            showFullStuff(!isCleared);
            ln_group_share.setVisibility(View.GONE);
            return false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Publisher state callback. PUBLISHED after any other state checks the member's permission and
     * registers the stream, and STOPPED shows the stopped overlay. Encoder errors and unpublishing
     * allow one restart. Errors allow one restart on the second port when the session could not be
     * obtained; otherwise they mark the stream errored and open the stream-over screen.
     */
    @Override
    public void OnPublisherEvent(StreamState state, String message) {

        Log.i(TAG, "[OnPublisherEvent] state :" + state + ", message: " + message);


        if (state == StreamState.PUBLISHED) {
            // Synchronized so that two PUBLISHED events close together register only once: the
            // second sees PUBLISHED already. A PUBLISHED that follows any other state, such as
            // STOPPED or AUTHENTICATE, registers again.
            synchronized (PublishStream.this) {
                if (streamRecordingState != STREAM_STATE_PUBLISHED) {

                    Log.i(TAG, "[OnPublisherEvent] call updateStreamPublishToWS");
                    new AsyncTask<Void, Void, Member>() {
                        @Override
                        protected Member doInBackground(Void... params) {
                            Member member = dataCenter.GetMemberSetting(
                                    WorkingSession.getInstance().LoggedMember.ScreenName,
                                    WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.SocialNetworkType);
                            return member;
                        }

                        @Override
                        protected void onPostExecute(Member member) {
                            super.onPostExecute(member);

                            if (member != null)
                                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo = member;
                            // Permission is re-read from the server. Only AllowPublishStream equal
                            // to 1 proceeds to registration, and a failed lookup counts as not
                            // allowed.
                            if (member != null && member.AllowPublishStream == 1) {
                                secondHandlerThread.updateStreamPublishToWS();
                            } else {
                                TextView txtErrorMessage = (TextView) findViewById(R.id.publish_txt_stream_stopped);
                                txtErrorMessage.setText("Unable to publish this stream. Please try again later");
                                txtErrorMessage.setVisibility(View.VISIBLE);
                            }
                        }
                    }.execute();

                }
                streamRecordingState = STREAM_STATE_PUBLISHED;
                isStreamStoppedByUser = false;
                ignoreRtmpPingError = false;
            }
        } else if (state == StreamState.AUTHENTICATE) {
            streamRecordingState = STREAM_STATE_AUTHENTICATE;
        } else if (state == StreamState.STOPPED) {
            streamRecordingState = STREAM_STATE_STOPPED;
            // No overlay when the user stopped the stream or the screen is paused.
            if (!isStreamStoppedByUser && !isPaused)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtStreamStopped.setVisibility(View.VISIBLE);
                    }
                });
        } else if (state == StreamState.ENCODER_ERROR || state == StreamState.UNPUBLISHED) {
            // The first failure restarts on the second port after the usual 2-second delay. The
            // second failure shows the error and tells the web service.
            if (publishRetryCount == 0) {
                publishRetryCount++;
                secondHandlerThread.startRecording(publishRetryCount);
            } else {
                ShowStreamError();
                dataCenter.SetStreamError(WorkingSession.getInstance().MyLiveStream.ID);
            }
        } else if (state == StreamState.ERROR) {

            final String rtmpPingError = "Network is Interrupted";
            // A session failure on the first attempt tears down the publish, rebuilds the encoder
            // and publisher on the UI thread, and restarts on the second port, ignoring ping
            // errors from the old session meanwhile. On a later attempt, the same failure falls
            // through to the error path.
            if (message.startsWith("RtmpPublisher.handleException() --> Failed to get the session")) {
                if (publishRetryCount == 0) {
                    ignoreRtmpPingError = true;
                    Log.i(TAG, "Retry with 2nd port");
                    publishRetryCount++;

                    secondHandlerThread.stopAllRecording();
                    theUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setupCameraAndEncoder();
                            secondHandlerThread.startRecording(publishRetryCount);
                        }
                    });
                    return;
                } else {
                    ignoreRtmpPingError = false;
                }
            }
            // Only this exact message prefix is ignored, and only during the retry window.
            if (message.startsWith(rtmpPingError) && ignoreRtmpPingError)
                return;
            ShowStreamError();
            dataCenter.SetStreamError(WorkingSession.getInstance().MyLiveStream.ID);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clicking the stop button opens the stream-over screen, as if the user had
                    // stopped the stream.
                    btnStopStream.performClick();
                }
            });
        }

    }

    /**
     * Marks the stream errored. Unless the user stopped it or the screen is paused, the error
     * overlay is shown and recording and chat are stopped on the worker; when paused, only the
     * state changes.
     */
    private void ShowStreamError() {
        streamRecordingState = STREAM_STATE_ERROR;
        if (!isStreamStoppedByUser && !isPaused)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.publish_txt_stream_error).setVisibility(View.VISIBLE);
                    secondHandlerThread.stopAllRecording();
                }
            });
    }

    /**
     * Marks the stop as made by the user, so no stopped or error overlay follows. It turns off the
     * interrupt image flag and opens the stream-over screen, whose result ends in doStopStreaming.
     */
    private View.OnClickListener btnStreamStopClick = new ImageView.OnClickListener() {
        @Override
        public void onClick(View v) {
            isStreamStoppedByUser = true;
            mRtmpPubisher.mAllowShowInterruptStreamOnPause = false;
            Intent intent = new Intent(PublishStream.this, StreamOverPublishActivity.class);
            startActivityForResult(intent, STREAM_OVER_REQUEST);
        }
    };

    /**
     * Updates the cached block state for each id. Called on the worker from processShowChat, where
     * the ids have already passed the digits-only format check.
     */
    public void UpdateUserBlock(String[] mListBlockID, boolean isblock) {
        for (int i = 0; i < mListBlockID.length; i++) {
            dataCenter.UpdateBlockUser_XmppCached(Integer.parseInt(mListBlockID[i]), isblock);
        }
    }

    /**
     * Queues a kick of the given nicks on the worker. The list is held by reference until the
     * message runs.
     */
    public void startKickUserFromChat(List<SocialNick> userKickList) {
        secondHandlerThread.kickUserFromChatRoom(userKickList);
    }

    // Switch camera, enable disable flash button
    private ImageView.OnClickListener btnFlashToggleClick = new ImageView.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCameraGLView.toggleFlash();
            Log.i(TAG, "[toggleFlash] done");

            // isFlashOn only mirrors the taps to pick the icon; it does not read the camera's
            // state.
            isFlashOn = !isFlashOn;
            btnFlashToggle.setImageResource(isFlashOn ? R.drawable.ico_flash_press
                    : R.drawable.ico_flash);

        }
    };

    /**
     * Ignored until the previous switch's preview has started. After a switch, the icon follows
     * isCameraSwitched, and the flash controls are shown only for a back camera, with the icon
     * reset to off.
     */
    private ImageView.OnClickListener btnCameraSwitchClick = new ImageView.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isCameraSwitchable) {

                Log.i(TAG, "[switchCamera] not switchable!!!");
                return;
            }

            isCameraSwitchable = false;
            mCameraGLView.switchCamera();
            Log.i(TAG, "[switchCamera] done");

            isCameraSwitched = !isCameraSwitched;

            btnCameraSwitch.setImageResource(isCameraSwitched ? R.drawable.ico_camera_press
                    : R.drawable.ico_camera);

            // restore back to default
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                if (mCameraGLView.getCameraFace() == Camera.CameraInfo.CAMERA_FACING_FRONT) {

                    btnFlashToggle.setVisibility(View.GONE);
                    findViewById(R.id.publish_left_flash).setVisibility(View.GONE);

                } else {
                    btnFlashToggle.setVisibility(View.VISIBLE);
                    findViewById(R.id.publish_left_flash).setVisibility(View.VISIBLE);
                }
                btnFlashToggle.setImageResource(R.drawable.ico_flash);
            }
        }
    };

    /**
     * Focus on the chat field marks the keyboard as showing, and losing focus clears it.
     */
    private View.OnFocusChangeListener edtChatMsgOnFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.i(TAG, "[edtChatMsg] onFocusChange - " + v.getClass().getName() + ", " + hasFocus);
            isKeyboardShowing = hasFocus;
        }
    };

    /**
     * A touch marks the keyboard as showing before it appears. Returning false lets the field
     * handle the touch.
     */
    private View.OnTouchListener edtChatMsgOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.i(TAG, "[edtChatMsg] onTouch");
            isKeyboardShowing = true;
            return false;
        }
    };

    /**
     * Sends on either the app's own action id or IME_ACTION_SEND, then clears the field. Other
     * actions are left to default handling.
     */
    private TextView.OnEditorActionListener edtChatMsgOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            Log.i(TAG, "[edtChatMsg] onEditorAction --> actionId: " + actionId);
            boolean handled = false;

            if (actionId == getResources().getInteger(R.integer.playstream_kb_send)
                    || actionId == EditorInfo.IME_ACTION_SEND) {
                String content = edtChatMsg.getText().toString();
                createMyChatBubble(content);
                edtChatMsg.setText("");
                handled = true;
            }
            return handled;
        }
    };

    private boolean keyboardListenerAttached = false;

    private ViewGroup rootLayout;

    /**
     * Attaches the layout listener only once. rootLayout is kept so onDestroy can remove the same
     * listener.
     */
    protected void attachKeyboardListeners() {
        if (keyboardListenerAttached) {
            return;
        }

        rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        keyboardListenerAttached = true;
    }

    /**
     * Infers keyboard visibility from layout changes. flag remembers the last state, so each
     * transition calls onShowKeyboard or onHideKeyboard only once.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        private boolean flag = false;

        @Override
        public void onGlobalLayout() {
            checkHeightDifference();
        }

        private void checkHeightDifference() {

            Log.i(TAG, "[checkHeightDifference] ");

            // get root view layout rectangle
            Rect visibleFrame = new Rect();
            rootLayout.getWindowVisibleDisplayFrame(visibleFrame);
            Log.i(TAG, "[checkHeightDifference] getWindowVisibleDisplayFrame = " + visibleFrame.toString());
            // get root view height
            int winHeight = rootLayout.getRootView().getHeight();
            Log.i(TAG, "[checkHeightDifference] rootLayout.getRootView().getHeight = " + winHeight);
            // calculate the difference between root view height and root layout height
            int keybHeight = winHeight - (visibleFrame.bottom - visibleFrame.top);

            // A gap larger than a third of the window counts as a keyboard. With a 1920 window and
            // a visible frame of 0..1000, the gap is 920, above 640, so the keyboard is shown with
            // height 920. A frame of 0..1794 leaves 126 and counts as hidden.
            if (keybHeight > (winHeight / 3)) {
                // keyboard probably just became visible
                if (!flag) {
                    Log.i(TAG, "[checkHeightDifference] checkHeightDifference keyboard show");
                    flag = true;
                    onShowKeyboard(keybHeight);
                }
            } else {
                // keyboard probably just became hidden
                if (flag) {
                    Log.i(TAG, "[checkHeightDifference] checkHeightDifference keyboard hidden");
                    flag = false;
                    onHideKeyboard();
                }
            }
        }
    };

    /**
     * Moves the send box above the keyboard and hides the controls. Zero or negative heights, and
     * a stop in progress, are ignored.
     */
    protected void onShowKeyboard(int keyboardHeight) {
        Log.i(TAG, "[onShowKeyboard] " + keyboardHeight);
        if (keyboardHeight <= 0)
            return;
        // quit if it is stopping publishing
        if (isPublishStopping)
            return;

        lastScreenTouch.setToNow();
        isCleared = true;

        // In landscape the chat list and toggle are hidden to make room; onHideKeyboard brings
        // them back.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutShowHideChat.setVisibility(View.GONE);
            listChat.setVisibility(View.GONE);
        }

        layoutChatSend.setBackgroundResource(R.drawable.bkg_sendbox_dark);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutChatSend
                .getLayoutParams();
        // With a soft navigation bar, the status bar height is subtracted: a 920 keyboard and a 63
        // status bar give a margin of 857.
        lp.bottomMargin = keyboardHeight
                - (WorkingSession.getInstance().HasSoftNavigationBar ? Utils
                .getStatusBarHeight(PublishStream.this) : 0);
        layoutChatSend.setLayoutParams(lp);

        ImageView img = (ImageView) findViewById(R.id.publish_img_chat_bubble);
        img.setImageDrawable(getResources().getDrawable(R.drawable.ico_chat2));

        // isCleared is true here, so this call hides the controls; the top spacer is then shown
        // anyway.
        showFullStuff(!isCleared);
        layoutTopSpace.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the send box to its normal look and margin, and restores the landscape chat views
     * when chat is enabled. isCleared becomes false and showFullStuff receives that value, so the
     * controls and system bars are hidden.
     */
    protected void onHideKeyboard() {
        Log.i(TAG, "[onHideKeyboard] ");
        lastScreenTouch.setToNow();
        isCleared = false;
        layoutChatSend.setBackgroundResource(R.drawable.bkg_sendbox_white);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutChatSend
                .getLayoutParams();
        lp.bottomMargin = 2;
        layoutChatSend.setLayoutParams(lp);

        if (WorkingSession.getInstance().MyLiveStream.IsEnableChat
                && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutShowHideChat.setVisibility(View.VISIBLE);
            listChat.setVisibility(View.VISIBLE);
        }
        showFullStuff(isCleared);
    }

    /**
     * Set by DoStopPublishing, and cleared by stopAll or by the 5-second wait in doStopStreaming.
     */
    private boolean isPublishStopping;
    private TextView tv_inviteall, tv_share;
    private LinearLayout ln_group_share;

    /**
     * Opens the invite dialog and closes the share panel at once. When the dialog closes, the
     * keyboard is hidden and chat is toggled if enabled.
     */
    private LinearLayout.OnClickListener inviteAll_click = new LinearLayout.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            Dialog_inviteAll dialogInvite = new Dialog_inviteAll(PublishStream.this, R.style.DialogTheme);
            dialogInvite.setCancelable(true);
            dialogInvite.setCanceledOnTouchOutside(true);
            dialogInvite.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    Utils.HideKeyBoard(PublishStream.this);
                    if (WorkingSession.getInstance().MyLiveStream.IsEnableChat) {
                        toggleChat();
                    }
                }
            });
            dialogInvite.show();
            hidegroupshare();
        }
    };

    /**
     * Closes the share panel and shows the chat views directly when chat is enabled, without
     * changing isChatShowing.
     */
    private void hidegroupshare() {
        ln_group_share.setVisibility(View.GONE);
        Utils.HideKeyBoard(PublishStream.this);
        if (WorkingSession.getInstance().MyLiveStream.IsEnableChat) {
            layoutChatSend.setVisibility(View.VISIBLE);
            listChat.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chat is hidden through toggleChat first so its flag stays in step; then the share panel
     * replaces the chat views.
     */
    private void showgroupshare() {
        if (isChatShowing) {
            toggleChat();
        }
        ln_group_share.setVisibility(View.VISIBLE);
        layoutChatSend.setVisibility(View.GONE);
        listChat.setVisibility(View.GONE);
    }

    /**
     * Opens the system chooser with MessageShare as plain text. The result comes back as
     * SHARE_REQUEST and updates the share count, and isShareShowing tells onResume it is returning
     * from a share. A failure shows a dialog, and the panel closes either way.
     */
    private LinearLayout.OnClickListener share_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The interrupt image flag is set before leaving the screen, as in onPause.
                mRtmpPubisher.mAllowShowInterruptStreamOnPause = true;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                isShareShowing = true;
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        WorkingSession.getInstance().MyLiveStream.MessageShare);
                startActivityForResult(Intent.createChooser(sendIntent, "Share via"),
                        SHARE_REQUEST);
            } catch (Exception e) {
                Log.e(TAG, "[btnShareClick] Exception: " + e.getMessage());
                e.printStackTrace();
                WorkingSession.getInstance().ShowErrorDialog(PublishStream.this,
                        "Share failed",
                        "Unable to share, please try again later.");
            }
            ln_group_share.setVisibility(View.GONE);

        }

    };
}
