/*
 * Plays one live or replay video stream with Vitamio's VideoView and lays over it the publisher's
 * details, like/follow/flag/share controls and an XMPP chat room for the stream. Data for the
 * stream comes from WorkingSession.getInstance().MyPlayingStream. The main thread handles views
 * and media-player callbacks. SecondHandlerThread runs blocking web-service and XMPP work one
 * message at a time and posts results back through theUIHandler. A polling Runnable on its own
 * thread ticks every 500 ms to advance the replay clock, send viewing heartbeats, refresh
 * counters, auto-hide controls and check whether a live stream ended. onCreate builds views and
 * starts playback, onResume registers the play and starts chat and polling, and onPause stops
 * playback, reports the stop and interrupts the poller.
 */
package tv.allevik.omnideo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import logger.Log;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

import tv.allevik.omnideo.DTO.CommentInSocial;
import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.Playing;
import tv.allevik.omnideo.DTO.SocialNick;
import tv.allevik.omnideo.DTO.StreamErrorInfo;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.DTO.XMPPChatBubble;
import tv.allevik.omnideo.HelperUtility.CircleBitmapDisplayer;
import tv.allevik.omnideo.HelperUtility.MyFrameLayout;
import tv.allevik.omnideo.HelperUtility.Size;
import tv.allevik.omnideo.HelperUtility.Utils;
import tv.allevik.omnideo.HelperUtility.XMPPChat;
import tv.allevik.omnideo.base.FullScreenActivity;

/**
 * The activity is its own listener for all six media-player callbacks; playVideo registers each of
 * them on videoPlayer before the stream URI is set, so they are in place before the player starts
 * opening the stream.
 */
@SuppressWarnings("deprecation")
public class PlayStreamVP extends FullScreenActivity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Request code passed to startActivityForResult by ShowStreamOver when it opens the end
     * screen; onActivityResult matches only this code and then stops playing and chat and leaves,
     * whatever result code comes back.
     */
    public static final int STREAM_OVER_REQUEST = 5000;

    private final String TAG = "PlayStreamVP";

    /**
     * Snapshot of the session stream taken near the end of onCreate; onResume writes it back into
     * WorkingSession, so the session stream again matches the one this activity plays after each
     * resume.
     */
    private StreamPublish CurrentStreamPlaying;
    /**
     * Web-service client built in onCreate from the data_ws string resource; its calls are made
     * from the handler thread, AsyncTasks, the poll thread and the media error callback.
     */
    private DataCenter dataCenter;

    private VideoView videoPlayer;
    /**
     * The Vitamio player handed to onPrepared; it stays null until the first prepare, and the
     * frame grabs in the pause paths check it for null before use.
     */
    private MediaPlayer internalMediaPlayer;
    private ImageView imgFullCover;
    private TextView txtLoading;
    private TextView txtLoadError;
    private TextView groupBigCurrentLike;
    private TextView groupBigCurrentPlay;
    private TextView groupBigTotalShare;
    private TextView groupSmallCurrentPlay;
    private TextView groupSmallCurrentLike;
    private ListView listChat;

    private LinearLayout commandBar;
    private RelativeLayout headerGroupBig;
    private RelativeLayout headerGroupBigBkg;
    private LinearLayout headerGroupSmall;
    private LinearLayout btnShowHideChat;
    private LinearLayout layoutTopSpace;

    private ImageView btnCmdFlag;
    private ImageView btnCmdFollow;
    private ImageView btnCmdLike;
    private ImageView btnCmdShare;
    private ImageView btnCmdUserViewing;

    /**
     * Adapter behind listChat; created by initChatList in onCreate and cleared in onResume before
     * the chat engine is started again.
     */
    private ChatListAdapter chatListAdapter;
    private LinearLayout layoutTopSpace2;

    private LinearLayout ln_UserInfo;
    private LinearLayout ln_group_share;
    private LinearLayout ln_btnclose720;
    private TextView tv_inviteall;
    private TextView tv_share;

    /**
     * Whether the chat list and send box are meant to be visible; toggleChat flips it and onResume
     * resets it to false, so the first successful room join opens the chat.
     */
    private boolean flagChatShowing;
    /**
     * True while the chat edit box has focus or was just touched; it blocks auto-hiding in
     * doCheckCleanScreen, changes how system UI visibility changes are handled, and keeps replay
     * controls hidden in playOnBuffering.
     */
    private boolean flagShowHideKeyboard;

    private EditText edtChatMsg;
    private LinearLayout groupChatBox;
    private MyFrameLayout frameLayout;
    private SeekBar seekBar;
    private LinearLayout groupReplayDuration;
    private TextView txtReplayDuration1;
    private TextView txtReplayDuration2;
    private ImageView btnReplayPause;
    /**
     * Member found for the most recent message from another user in processShowChat;
     * onMessageReceive reads its IsBlock before the new message has been looked up, so the check
     * uses whichever lookup finished last.
     */
    private Member senderchat = new Member();
    /**
     * Set in onCreate when the intent extra replay equals 1; it selects the replay URL, enables
     * the seek bar and replay clock, and changes how low buffering and completion are handled.
     */
    private boolean IsReplay = false;
    /**
     * Set by onMessageReceive when the packet's first extension is a DelayInformation;
     * processShowChat then always creates a bubble for the user's own delayed message instead of
     * matching it to a recent send.
     */
    private boolean IsOldMessage = false;
    /**
     * Playback position in milliseconds, mostly derived from seek bar progress in whole seconds
     * times 1000; for example progress 75 gives 75000. It drives the resume seek in onPrepared and
     * the replay clock in the poll thread.
     */
    private long CurrentPositionMedia = 0;
    /**
     * Guards playVideo so the player is set up only once per resume cycle; onResume clears it
     * again.
     */
    private boolean IsPlayerSetup = false;
    /**
     * True while the user has paused a replay or is dragging the seek bar; buffering callbacks and
     * BUFFERING_END then leave the player stopped and skip the loading text.
     */
    private boolean IsPlayerPaused = false;

    /**
     * Set only for replays, in onPrepared, from the player's reported duration; the poll thread
     * compares its predicted position against it to detect the end.
     */
    private long StreamDuration; // miliseconds

    /**
     * Orientation read once in onCreate; layout sizes, navigation bar detection, chat list
     * visibility and the keyboard margins all branch on this stored value.
     */
    private int orientation;
    /**
     * Current like, follow and report state for the viewer, loaded from the session stream in
     * onCreate; 1 means active. For reporting, 0 and -3 both count as not yet reported.
     */
    private int flagReport, flagFollow, flagLike;
    /**
     * Poll thread created in onResume only when the stream may be played, and interrupted in
     * onPause so its loop ends.
     */
    private Thread doBackgroudThread;
    /**
     * Handler on the main looper, created in onCreate; the handler thread, the XMPP listener and
     * the poll thread post view changes through it.
     */
    private Handler theUIHandler;
    /**
     * Viewer-list dialog opened by the viewing button; onDestroy dismisses it if one was created.
     */
    PlayStreamListPlaying dialog;
    private LinearLayout layoutBelowCmd;
    private LinearLayout layoutRightCmd;
    /**
     * True means the overlay controls are hidden; callers pass its negation to showFullStuff, and
     * touching the screen flips it.
     */
    private boolean isFullScreen;
    /**
     * Where the soft navigation bar sits, decided by detectNavigationBarPosition; showFullStuff
     * and showStuffKeyboard use these two flags to pick the bottom or the right spacer.
     */
    private boolean isBelowContent;
    private boolean isRightOfContent;
    /**
     * Times of the last screen touch and key press; doCheckCleanScreen hides the controls once
     * both are more than six seconds old.
     */
    private Time lastScreenTouch;
    private Time lastKeyPress;
    /**
     * Set from the FROM-NOTIFICATION intent extra; together with WorkingSession.isKillApp it makes
     * goToHomeScreen start Home before finishing.
     */
    private boolean isFromNotification = false;
    /**
     * True while this instance only asked for landscape and is waiting to be recreated; onDestroy,
     * onPause and onResume then return early without touching the player or chat.
     */
    private boolean mustBeRotated;
    /**
     * Set once the user moves the seek bar by hand and not cleared in this class;
     * onBufferingUpdate then steps bufferCycleCount back one stage when playback stalls.
     */
    private boolean isSeekByUser;
    /**
     * Last video frame captured when pausing, dragging the seek bar or leaving the activity;
     * onResume shows it in imgFullCover until playback hides the cover.
     */
    private Bitmap streamLastFrame;

    /**
     * Carries a sender and message text from the handler thread to the main thread; the setters
     * return this so both can be chained before posting, and run adds the bubble through
     * createChatBubble.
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
     * Screen size bucket from DetectScreenSize, computed only in landscape; the values 720 and 480
     * enable the extra close button.
     */
    private String screenSize="";

    /**
     * Play record id returned by AddPlaying; doUpdateStreamViewing sends it with every
     * still-viewing heartbeat.
     */
    private int currentPlayStreamID;

    /**
     * Stays true in the code here, so in landscape the keyboard branch of
     * systemUiVisibilityChangeListener also calls showStuffKeyboard a second time with the
     * opposite value.
     */
    private boolean firstRunlanscape = true;

    /**
     * Posted to theUIHandler by UPDATE_STREAM_ACTIVITY; it copies the like, current-play and share
     * counts into both the big and the small header.
     */
    private class DoAfterGetStreamActivitySuccess implements Runnable {
        private StreamPublish dataResult;

        public void setDataResult(StreamPublish data) {
            this.dataResult = data;
        }

        @Override
        public void run() {
            // Nothing is shown when setDataResult was not called or was given null.
            if (dataResult == null)
                return;

            Log.i(TAG, String.format("Total like: %d, current play: %d, total share: %d",
                    dataResult.TotalLike, dataResult.CurrentPlay, dataResult.TotalShare));
            PlayStreamVP.this.groupBigCurrentLike.setText(String.valueOf(dataResult.TotalLike));
            PlayStreamVP.this.groupBigCurrentPlay.setText(String.valueOf(dataResult.CurrentPlay));
            PlayStreamVP.this.groupBigTotalShare.setText(String.valueOf(dataResult.TotalShare));
            PlayStreamVP.this.groupSmallCurrentPlay.setText(String.valueOf(dataResult.CurrentPlay));
            PlayStreamVP.this.groupSmallCurrentLike.setText(String.valueOf(dataResult.TotalLike));
        }
    }

    /**
     * Background looper that serializes all blocking network and chat work. Its public methods
     * only enqueue message codes, with payloads in a Bundle or in chatSendBubbleQueue, and
     * internalHandlerCallback runs them in arrival order. start must be called before
     * prepareHandler, because getLooper waits for the thread's looper to exist.
     */
    private class SecondHandlerThread extends HandlerThread {
        private final String TAG = "SecondHandlerThread";

        private Handler internalHandler;
        /**
         * Holds outgoing bubbles because SEND_CHAT messages carry no payload; each SEND_CHAT polls
         * one entry. Capacity is 100, and add throws IllegalStateException when the queue is full.
         */
        private Queue<XMPPChatBubble> chatSendBubbleQueue = new ArrayBlockingQueue<>(100);
        /**
         * Both flags start false but prepareHandler sets them true, so heartbeat and activity
         * refresh requests are ignored until UPDATE_PLAY_STREAM_TO_WS stores a valid play id; they
         * are also set while a request runs so duplicates are skipped.
         */
        private boolean isStreamActivityUpdating = false;
        private boolean isStreamViewUpdating = false;
        /**
         * Created by initXMPP each time START_CHAT_ENGINE runs; it is null until the first start,
         * which the stop paths check.
         */
        private XMPPChat chatEngine;

        /**
         * Message codes for internalHandlerCallback; they only need to be distinct, with the 1000s
         * for chat and the 2000s for stream and session work.
         */
        private final int SEND_CHAT = 1000;
        private final int SHOW_CHAT = 1001;
        private final int CHAT_PARTICIPANT_JOINED = 1002;
        private final int CHAT_PARTICIPANT_LEFT = 1003;
        private final int CHAT_PARTICIPANT_KICKED = 1004;
        private final int START_CHAT_ENGINE = 2000;
        private final int START_RTMP_PLAY = 2001;
        private final int UPDATE_PLAY_STREAM_TO_WS = 2002;
        private final int UPDATE_STREAM_STILL_VIEWING = 2003;
        private final int UPDATE_STREAM_ACTIVITY = 2004;
        private final int STOP_PLAYING_AND_CHAT = 2005;
        private final int STOP_CHAT_ONLY = 2006;
        private final int REPORTED_STREAM_ERROR = 2007;
        private final int GET_LIST_SOCIALNETWORK = 2008;

        public SecondHandlerThread(String name) {
            super(name);
        }

        public SecondHandlerThread(String name, int priority) {
            super(name, priority);
        }

        /**
         * Must run after start; it binds the handler to this thread's looper and blocks the
         * periodic updates until the play is registered.
         */
        public void prepareHandler() {
            internalHandler = new Handler(getLooper(), internalHandlerCallback);
            isStreamViewUpdating = true;
            isStreamActivityUpdating = true;
        }

        public void startChatEngine() {
            internalHandler.sendEmptyMessage(START_CHAT_ENGINE);
        }

        /**
         * The bubble is queued before the signal is sent, so the SEND_CHAT handler always finds
         * it; messages are sent in the order they were queued.
         */
        public void sendChat(XMPPChatBubble xcb) {
            Log.i(TAG, "[sendChat] " + xcb.Message);
            chatSendBubbleQueue.add(xcb);
            internalHandler.sendEmptyMessage(SEND_CHAT);
        }

        /**
         * The keys written here are the ones SHOW_CHAT reads back from the message data.
         */
        public void showChat(String sender, String msg) {
            android.os.Message m = internalHandler.obtainMessage(SHOW_CHAT);
            Bundle b = new Bundle();
            b.putString("SENDER-NAME", sender);
            b.putString("CONTENT", msg);
            m.setData(b);
            internalHandler.sendMessage(m);
        }

        public void chatPaticipantJoined(String userName) {
            android.os.Message m = internalHandler.obtainMessage(CHAT_PARTICIPANT_JOINED);
            Bundle b = new Bundle();
            b.putString("XMPP-USER", userName);
            m.setData(b);
            internalHandler.sendMessage(m);
        }

        public void chatPaticipantLeft(String userName) {
            android.os.Message m = internalHandler.obtainMessage(CHAT_PARTICIPANT_LEFT);
            Bundle b = new Bundle();
            b.putString("XMPP-USER", userName);
            m.setData(b);
            internalHandler.sendMessage(m);
        }

        /**
         * Both the kicked user and the acting user travel in the Bundle under separate keys.
         */
        public void chatPaticipantKicked(String userName, String actor) {
            android.os.Message m = internalHandler.obtainMessage(CHAT_PARTICIPANT_KICKED);
            Bundle b = new Bundle();
            b.putString("XMPP-PARTICIPANT", userName);
            b.putString("XMPP-ACTOR", actor);
            m.setData(b);
            internalHandler.sendMessage(m);
        }

        public void updateStartPlayStream() {
            internalHandler.sendEmptyMessage(UPDATE_PLAY_STREAM_TO_WS);
        }

        /**
         * Skipped while the play is not registered or a previous heartbeat is still running.
         */
        public void updateStreamStillViewing() {
            if (!isStreamViewUpdating)
                internalHandler.sendEmptyMessage(UPDATE_STREAM_STILL_VIEWING);
        }

        /**
         * Skipped while the play is not registered or a previous counter refresh is still running.
         */
        public void updateStreamActivity() {
            if (!isStreamActivityUpdating)
                internalHandler.sendEmptyMessage(UPDATE_STREAM_ACTIVITY);
        }

        public void stopPlayingAndChat() {
            internalHandler.sendEmptyMessage(STOP_PLAYING_AND_CHAT);
        }

        public void stopUserChat() {
            internalHandler.sendEmptyMessage(STOP_CHAT_ONLY);
        }

        public void reportedStreamError(String extraInfo) {
            android.os.Message m = internalHandler.obtainMessage(REPORTED_STREAM_ERROR);
            Bundle b = new Bundle();
            b.putString("EXTRA_INFO", extraInfo);
            m.setData(b);
            internalHandler.sendMessage(m);
        }

        public void getListSocialNetwork()
        {
            internalHandler.sendEmptyMessage(GET_LIST_SOCIALNETWORK);
        }

        /**
         * Runs every request on this thread. The Handler is not subclassed, so when this callback
         * returns false the default Handler.handleMessage does nothing; the early false returns
         * simply end handling of that message.
         */
        private Handler.Callback internalHandlerCallback = new Handler.Callback() {

            @Override
            public boolean handleMessage(android.os.Message msg) {

                switch (msg.what) {
                    // Creates a new chat engine and joins; because join retries sleep on this
                    // thread, every message queued behind it waits until joining finishes.
                    case START_CHAT_ENGINE:
                        Log.i(TAG, "[handleMessage] START_CHAT_ENGINE");
                        initXMPP();
                        doJoinXMPPChatRoom();
                        break;
                    case UPDATE_PLAY_STREAM_TO_WS:
                        Log.i(TAG, "[handleMessage] UPDATE_PLAY_STREAM_TO_WS");

                        Log.i(TAG, "[handleMessage] StreamID = " +
                                WorkingSession.getInstance().MyPlayingStream.ID);
                        try {
                            // Registers a new play record, with ID 0 for a new row, for this
                            // stream and member. A result of 0 or less returns early and leaves
                            // both update flags set, so heartbeats and counter refreshes stay off.
                            Playing play = new Playing();
                            play.ID = 0;
                            play.StreamPublishID = WorkingSession.getInstance().MyPlayingStream.ID;
                            play.MemberID = WorkingSession.getInstance().MemberTemp.ID;

                            currentPlayStreamID = dataCenter.AddPlaying(play);
                            Log.i(TAG, "[handleMessage] AddPlaying result: " + String.valueOf(currentPlayStreamID));

                            if (currentPlayStreamID <= 0) {
                                return false;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "[handleMessage] " + e.getMessage());
                            e.printStackTrace();
                        }
                        // Reached after a valid id or after an exception; clearing the flags lets
                        // the poll thread's heartbeat and counter requests through.
                        isStreamViewUpdating = false;
                        isStreamActivityUpdating = false;

                        break;
                    case START_RTMP_PLAY:
                        break;
                    case UPDATE_STREAM_STILL_VIEWING:
                        Log.i(TAG, "[handleMessage] UPDATE_STREAM_STILL_VIEWING");
                        // The flag brackets the call so that requests arriving meanwhile are
                        // dropped by updateStreamStillViewing.
                        isStreamViewUpdating = true;
                        doUpdateStreamViewing();
                        isStreamViewUpdating = false;
                        break;
                    case UPDATE_STREAM_ACTIVITY:
                        Log.i(TAG, "[handleMessage] UPDATE_STREAM_ACTIVITY");
                        Log.i(TAG, "[UPDATE_STREAM_ACTIVITY] Stream ID: " +
                                WorkingSession.getInstance().MyPlayingStream.ID);
                        // The flag is cleared before the null check, so a failed fetch does not
                        // block later refreshes.
                        isStreamActivityUpdating = true;

                        StreamPublish streamInfo = dataCenter.GetLikeShareWatch(
                                WorkingSession.getInstance().MyPlayingStream.ID);

                        isStreamActivityUpdating = false;

                        if (streamInfo == null)
                            return false;

                        DoAfterGetStreamActivitySuccess doAfterSuccess = new DoAfterGetStreamActivitySuccess();
                        doAfterSuccess.setDataResult(streamInfo);
                        theUIHandler.post(doAfterSuccess);
                        break;
                    case STOP_PLAYING_AND_CHAT:
                        Log.i(TAG, "[handleMessage] STOP_PLAYING_AND_CHAT");

                        // The stop is recorded by stream ID and the logged-in member's social id
                        // rather than by currentPlayStreamID; an exception here is logged so the
                        // chat logout below still runs.
                        try {
                            Log.i(TAG, "[handleMessage] Update stop with ID: " + currentPlayStreamID);
                            dataCenter.StopPlaying(WorkingSession.getInstance().MyPlayingStream.ID,
                                    WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
                        } catch (Exception ex2) {
                            Log.i(TAG, "[handleMessage] Exception: " + ex2.getMessage());
                            ex2.printStackTrace();
                        }
                        Log.i(TAG, "[STOP_PLAYING_AND_CHAT] Logout chat engine...");
                        if (chatEngine != null) {
                            try {
                                chatEngine.LogoutProcessing();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Logs out of the chat without recording a stop of the play.
                    case STOP_CHAT_ONLY:
                        Log.i(TAG, "[STOP_CHAT] Logout chat engine...");
                        if (chatEngine != null)
                            chatEngine.LogoutProcessing();
                        break;
                    case REPORTED_STREAM_ERROR:
                        // Reports the replay as unplayable with viewer details; the session's
                        // StreamIdError becomes this stream's ID when the server returns a
                        // positive state, otherwise 0.
                        StreamErrorInfo streamErrorInfo = new StreamErrorInfo();
                        streamErrorInfo.StreamID = WorkingSession.getInstance().MyPlayingStream.ID;
                        streamErrorInfo.ExtraInfo = msg.getData().getString("EXTRA_INFO");
                        streamErrorInfo.ViewerID = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID;
                        streamErrorInfo.ViewerName = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Username;
                        Log.i(TAG, "Reported stream as unplayable...");
                        int state = dataCenter.SetStreamError(streamErrorInfo);
                        Log.i(TAG, "Result: " + state);
                        if (state > 0) {
                            WorkingSession.getInstance().StreamIdError = WorkingSession.getInstance().MyPlayingStream.ID;
                        } else {
                            WorkingSession.getInstance().StreamIdError = 0;
                        }
                        break;
                    case GET_LIST_SOCIALNETWORK:
                        // Appends each social network type of the publisher to the stream's list,
                        // creating it when null; earlier entries are kept, not replaced.
                        List<SocialNick> lstsocialnick;
                        lstsocialnick = dataCenter.GetListSocialNetWork(WorkingSession.getInstance().MyPlayingStream.UserInfo.ID);
                        if(WorkingSession.getInstance().MyPlayingStream.ListSocialNetWork == null)
                            WorkingSession.getInstance().MyPlayingStream.ListSocialNetWork = new ArrayList<>();
                        if(lstsocialnick != null)
                        {
                            for (int i =0; i<lstsocialnick.size(); i++)
                            {
                                WorkingSession.getInstance().MyPlayingStream.ListSocialNetWork.add(lstsocialnick.get(i).SocialNetworkType);
                            }
                        }
                        break;
                    case SEND_CHAT:
                        Log.i(TAG, "[handleMessage] SEND_CHAT");
                        // One queued bubble per SEND_CHAT message; an empty queue ends handling.
                        XMPPChatBubble chat = chatSendBubbleQueue.poll();
                        if (chat == null)
                            return false;

                        // Ring buffer write: the index is wrapped before the write. After ten
                        // sends it reads 10, so the eleventh send wraps it to 0, overwrites slot 0
                        // and leaves it at 1.
                        last10SendMsgIdx = last10SendMsgIdx % 10;
                        last10SendMsg[last10SendMsgIdx] = chat;
                        last10SendMsgIdx++;
                        // Each message goes to the chat room first and is then posted as a comment
                        // through the web service.
                        processSendChat(chat);
                        processPostComment(chat);
                        break;
                    case SHOW_CHAT:
                        Log.i(TAG, "[handleMessage] SHOW_CHAT");
                        Bundle data = msg.getData();
                        String sender = data.getString("SENDER-NAME");
                        String chatMsg = data.getString("CONTENT");
                        processShowChat(sender, chatMsg);
                        break;
                    // Join, leave and kick notices are looked up and filtered on this thread
                    // before any event bubble is posted to the UI.
                    case CHAT_PARTICIPANT_JOINED:
                        Log.i(TAG, "[handleMessage] CHAT_PARTICIPANT_JOINED");
                        String joinedParticipant = msg.getData().getString("XMPP-USER");
                        notifyChatParticipantJoined(joinedParticipant);
                        break;
                    case CHAT_PARTICIPANT_LEFT:
                        Log.i(TAG, "[handleMessage] CHAT_PARTICIPANT_LEFT");
                        String leftParticipant = msg.getData().getString("XMPP-USER");
                        notifyChatParticipantLeft(leftParticipant);
                        break;
                    case CHAT_PARTICIPANT_KICKED:
                        Log.i(TAG, "[handleMessage] CHAT_PARTICIPANT_KICKED");
                        Bundle data2 = msg.getData();
                        String kickedParticipant = data2.getString("XMPP-PARTICIPANT");
                        data2.putString("XMPP-PARTICIPANT", kickedParticipant);
                        String actor = data2.getString("XMPP-ACTOR");
                        notifyChatParticipantKicked(kickedParticipant, actor);
                        break;
                }

                return true;
            }
        };

        // ring buffer of the last sent chat bubbles, used to confirm own echoed messages
        private XMPPChatBubble[] last10SendMsg = new XMPPChatBubble[10];
        /**
         * Next slot to write, from 0 to 10; processShowChat scans slots below this value to match
         * echoes of the user's own messages.
         */
        private int last10SendMsgIdx = 0;

        /**
         * Only configures the engine: the room JID is the stream's StreamID at service_name, the
         * connection uses host_name as both host and service with a fixed port and the resource
         * ViewerApp, and the login is XmppUsername at host_name. Connecting happens in
         * doJoinXMPPChatRoom.
         */
        private void initXMPP() {
            Log.i(TAG, "[InitXMPP] create chatEngine");

            chatEngine = new XMPPChat(WorkingSession.getInstance().MyPlayingStream.StreamID +
                    "@" + getString(R.string.service_name));

            Log.i(TAG, "[InitXMPP] create CreateXMPPConnection");
            chatEngine.CreateXMPPConnection(
                    getString(R.string.host_name),
                    getString(R.string.host_name),
                    5222,
                    "ViewerApp");

            String username = WorkingSession.getInstance().MemberTemp.XmppUsername +
                    "@" +
                    getString(R.string.host_name);

            String password = WorkingSession.getInstance().MemberTemp.XmppPassword;
            Log.i(TAG, "[InitXMPP] create setLoginCredential: " +
                    username);
            chatEngine.setLoginCredential(username, password);
            Log.i(TAG, "[InitXMPP] create setChatRoomListen");
            chatEngine.setChatRoomListen(onMsgReceived);
        }

        /**
         * Steps must run in this order: connect, then log in, then join. Nothing happens when chat
         * is disabled for the stream or the engine has already joined; connect or login failure is
         * only logged.
         */
        private void doJoinXMPPChatRoom() {
            if (!WorkingSession.getInstance().MyPlayingStream.IsEnableChat)
                return;
            if (chatEngine.isJoined()) {
                Log.i(TAG, "[doJoinXMPPChatRoom] already joined...");
                return;
            }

            Log.i(TAG, "[doJoinXMPPChatRoom] connect to server...");
            chatEngine.ConnectionProcessing();

            if (chatEngine.isConnected()) {
                Log.i(TAG, "[XMPP] connect to server SUCCESS");

                Log.i(TAG, "[XMPP] Logging in...");
                if (chatEngine.LoginProcessing()) {
                    Log.i(TAG, "[XMPP] Login SUCCESS");

                    Log.i(TAG, "[XMPP] join chatroom...");
                    int retryCount = 0;
                    // Up to three join attempts using the user's XMPP name as nickname; each
                    // failed attempt is followed by a 30 second sleep, so a failing join holds
                    // this thread for about 90 seconds. Success posts doAfterJoinXMPPSuccess and
                    // leaves the loop at once.
                    while (retryCount < 3 && !chatEngine.isJoined()) {
                        chatEngine.JoinChatRoomProcessing(String.valueOf(WorkingSession.getInstance().MemberTemp.XmppUsername));
                        if (chatEngine.isJoined()) {
                            Log.i(TAG, "[XMPP] Join chatroom SUCCESS");
                            theUIHandler.post(doAfterJoinXMPPSuccess);
                            break;
                        } else {
                            Log.i(TAG, "[XMPP] Unable to join chat room");
                        }

                        if (retryCount >= 3) {
                            WorkingSession.getInstance().ShowErrorDialog(PlayStreamVP.this, "Error",
                                    "Still unable join to chat room. Please try again later");
                        }

                        try {
                            Thread.sleep(30000);
                            retryCount++;
                        } catch (Exception ex) {
                            Log.e(TAG, "[XMPPThread] " + ex.getMessage());
                            ex.printStackTrace();
                            return;
                        }
                    }
                } else {
                    Log.e(TAG, "[doJoinXMPPChatRoom] Unable to login to XMPP Server");
                }
            } else {
                Log.e(TAG, "[doJoinXMPPChatRoom] Unable to connect to XMPP Server");
            }
        }

        /**
         * Sends only when joined; messages containing the character with code 198 return right
         * after sending, skipping the log. processShowChat treats such messages as block commands
         * when they also contain block@.
         */
        private void processSendChat(XMPPChatBubble chat) {
            if (chatEngine != null && chatEngine.isJoined()) {
                boolean sendResult = chatEngine.SendMessageToChatRoom(chat.Message);

                if (findSpecialChar(chat.Message, 198) != -1)
                    return;

                Log.i(TAG, "[processSendChat] Send message to chat room: " + sendResult);
            } else {
                Log.i(TAG, "[doInBackground] Not join room");
            }
        }

        /**
         * Every queued message, including ones with the special character, is posted as a comment
         * on the stream's post under the sender's member id and the session's social nick id.
         */
        private void processPostComment(XMPPChatBubble chat) {
            CommentInSocial commentData = new CommentInSocial();
            commentData.MemberID = chat.Sender.ID;
            commentData.Message = chat.Message;
            commentData.PostMessageID = WorkingSession.getInstance().MyPlayingStream.PostInfo.ID;
            commentData.SocialNickID = WorkingSession.getInstance().MemberTemp.SocialNickID;

            Log.i(TAG, "[processSendChat] Post comment");
            String postResult = dataCenter.PostComment(commentData);
            Log.i(TAG, "[processSendChat] Post comment result: " + postResult);
        }

        /**
         * Three cases: a special-character message with block@ is a block command, a message from
         * the user's own XMPP name is an echo of a sent message, and anything else is shown as
         * another user's chat after a member lookup.
         */
        private void processShowChat(String sender, String chatMsg) {
            Log.i(TAG, "[processShowChat]...");

            int specialCharIndex = findSpecialChar(chatMsg, 198);
            if (specialCharIndex != -1 && chatMsg.contains("block@")) {
                // The user's own block commands come back from the room and are ignored.
                if (sender.equals(WorkingSession.getInstance().MemberTemp.XmppUsername))
                    return;
                // only "ids@block@ids" or "ids@unblock@ids" is a block message; anything else is dropped
                if (!chatMsg.substring(1).matches("\\d+(,\\d+)*@(un)?block@\\d+(,\\d+)*"))
                    return;
                // substring(1) drops the leading character. For a message whose body after it is
                // 12,15@block@40, t is the three parts 12,15 then block then 40; a viewer with ID
                // 12 or 15 blocks 40, and a viewer with ID 40 blocks 12 and 15.
                String[] t = chatMsg.substring(1).split("@");
                String[] s = t[0].split(",");
                String[] d = t[2].split(",");

                // The source side is checked first and the first match returns, so a viewer listed
                // on both sides only applies the source-side update.
                for (int i = 0; i < s.length; i++)
                {
                    if(WorkingSession.getInstance().MemberTemp.ID == Integer.parseInt(s[i]))
                    {
                        if(t[1].equalsIgnoreCase("unblock"))
                        {
                            UpdateUserBlock(d,false);
                        }
                        else
                        {
                            UpdateUserBlock(d,true);
                        }
                        return;
                    }
                }

                for (int i = 0; i < d.length; i++)
                {
                    if(WorkingSession.getInstance().MemberTemp.ID == Integer.parseInt(d[i]))
                    {
                        if(t[1].equalsIgnoreCase("unblock"))
                        {
                            UpdateUserBlock(s,false);
                        }
                        else
                        {
                            UpdateUserBlock(s,true);
                        }
                        return;
                    }
                }
            } else if (sender.equals(WorkingSession.getInstance().MemberTemp.XmppUsername)) {
                Log.i(TAG, "[processShowChat] is my message");

                // My mesage from queue
                int availCount = last10SendMsgIdx;
                boolean isContinue = false;
                for (int i = 0; i < availCount; i++) {
                    if (last10SendMsg[i].Sender.XmppUsername.equals(sender) &&
                            last10SendMsg[i].Message.equals(chatMsg)) {
                        last10SendMsg[i].Status = XMPPChatBubble.MSG_SENT;
                        isContinue = true;
                    }
                }

                // A new bubble is created when no recent send matches or the message is delayed
                // history; otherwise the matched bubble's status changed in place and the list is
                // only redrawn.
                if (!isContinue || IsOldMessage) {
                    CreateChatBubbleRunnable runnable = new CreateChatBubbleRunnable();
                    runnable.setMsgContent(chatMsg);
                    runnable.setSenderInfo(WorkingSession.getInstance().MemberTemp);
                    theUIHandler.post(runnable);
                } else {
                    theUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            chatListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } else {
                // From other user
                Log.i(TAG, "[processShowChat] GetMemberByXMPPUserName: " + sender);
                // The lookup uses the viewer's own ID; a sender with IsBlock above 0 or equal to
                // -3 is dropped without a bubble. An unknown sender gets a placeholder member
                // holding only the XMPP name.
                Member senderInfo = dataCenter.GetMemberByXMPPUserName(sender, WorkingSession.getInstance().MemberTemp.ID);
                senderchat = senderInfo;
                if (senderInfo != null && (senderInfo.IsBlock > 0 || senderInfo.IsBlock == -3))
                    return;
                if (senderInfo == null) {
                    Log.i(TAG, "[processShowChat] GetMemberByXMPPUserName: null");
                    senderInfo = new Member();
                    senderInfo.Username = sender;
                } else if (senderInfo.ProfileImage != null && senderInfo.ProfileImage.length() > 0) {
                    // The profile image is loaded synchronously on this thread, so the bubble
                    // already has its bitmap when it is posted.
                    senderInfo.ProfileImageBitmap = ImageLoader.getInstance().loadImageSync(senderInfo.ProfileImage);
                }
                CreateChatBubbleRunnable runnable = new CreateChatBubbleRunnable();
                runnable.setMsgContent(chatMsg);
                runnable.setSenderInfo(senderInfo);
                theUIHandler.post(runnable);
            }
        }

        /**
         * Event bubbles are shown only for members the lookup finds and that are not blocked
         * (IsBlock above 0 or equal to -3); the screen name gets an @ prefix unless the member's
         * network type matches the one compared here, ignoring case.
         */
        private void notifyChatParticipantJoined(String userName) {
            Log.i(TAG, "[notifyChatParticipantJoined] get information of user: " + userName);
            final Member mem = dataCenter.GetMemberByXMPPUserName(userName,
                    WorkingSession.getInstance().MemberTemp.ID);
            if (mem == null)
                return;

            Log.i(TAG, "[notifyChatParticipantJoined] Add event to chat list");
            if(mem.IsBlock > 0 || mem.IsBlock == -3)
                return;

            theUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    String screenName;
                    if(mem.SocialNetworkType.equalsIgnoreCase("facebook"))
                        screenName = mem.ScreenName;
                    else
                        screenName = "@"+mem.ScreenName;
                    createEventBubble(screenName + " joined");
                }
            });
        }

        /**
         * Same lookup, block filter and @ prefix rule as the join notice, ending the text with
         * left.
         */
        private void notifyChatParticipantLeft(String userName) {
            Log.i(TAG, "[onParticipantLeft] get information of user: " + userName);
            final Member mem = dataCenter.GetMemberByXMPPUserName(userName,
                    WorkingSession.getInstance().MemberTemp.ID);
            if (mem == null)
                return;

            Log.i(TAG, "[onParticipantLeft] Add event to chat list");
            if(mem.IsBlock > 0 || mem.IsBlock == -3)
                return;
            theUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    String screenName;
                    if(mem.SocialNetworkType.equalsIgnoreCase("facebook"))
                        screenName = mem.ScreenName;
                    else
                        screenName = "@"+mem.ScreenName;
                    createEventBubble(screenName + " left");
                }
            });
        }

        /**
         * Unlike the join and leave notices, the @ prefix is added only for the network type
         * compared here, so other types are shown without it.
         */
        private void notifyChatParticipantKicked(String userName, String actor) {
            Log.i(TAG, "[notifyChatParticipantKickd] 1. get information of user: " + userName);
            final Member mem = dataCenter.GetMemberByXMPPUserName(userName,
                    WorkingSession.getInstance().MemberTemp.ID);
            if (mem == null) {
                Log.i(TAG, "[notifyChatParticipantKickd] Could not get info of " + userName);
                return;
            }
            if(mem.IsBlock > 0 || mem.IsBlock == -3)
                return;
            Log.i(TAG, "[notifyChatParticipantKickd] Add event to chat list");
            theUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    String screenName = mem.ScreenName;
                    if(mem.SocialNetworkType.equalsIgnoreCase("twitter"))
                        screenName = "@"+mem.ScreenName;
                    createEventBubble(screenName + " kicked");
                }
            });
        }
    }

    /**
     * Created and started in onCreate; onDestroy ends it with quitSafely.
     */
    private SecondHandlerThread secondHandlerThread;

    /* Begin private method */

    private void detectNavigationBarPosition() {
        Display routineDisplay = getWindowManager().getDefaultDisplay();
        Point displayPoint = new Point(0, 0);
        routineDisplay.getRealSize(displayPoint);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isRightOfContent = false;
            isBelowContent = true;
        } else {
            isRightOfContent = displayPoint.y == metrics.heightPixels;
            isBelowContent = displayPoint.x == metrics.widthPixels;
        }
        Log.i(TAG, "[detectNavigationBarPosition] isRightOfContent=" + isRightOfContent +
                ", isBelowContent=" + isBelowContent);
    }

    /**
     * Needs setContentView and orientation first. It sizes the video frame to 16:9, fills the
     * header from the session stream, wires the chat box, command buttons and replay seek bar, and
     * hides the parts that appear only after playback or chat joins.
     */
    private void InitUIAndRegisterEvent() {
        frameLayout = (MyFrameLayout) findViewById(R.id.play_surface_layout);
        frameLayout.setOwnerActivity(this);
        frameLayout.setOnSizeChangedListener(onSizeChangedListener);

        videoPlayer = (VideoView) findViewById(R.id.videoPlayer);

        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point realSize = new Point(0,0);
        defaultDisplay.getRealSize(realSize);
        Log.i(TAG, "[InitUIAndRegisterEvent] real size: " + realSize.toString());

        Log.i(TAG, "[InitUIAndRegisterEvent] Create io.vov.vitamio.widget.VideoView");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Portrait keeps the real width and derives the height as width*16/9, for example 1080
        // becomes 1920; landscape keeps the real height and derives the width, for example 720
        // becomes 1280, with integer division truncating.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.width = realSize.x;
            layoutParams.height = (layoutParams.width * 16) / 9;
        } else {
            layoutParams.height = realSize.y;
            layoutParams.width = (layoutParams.height * 16) / 9;
        }
        Log.i(TAG, String.format("[InitUIAndRegisterEvent] view size: [%d, %d]",
                layoutParams.width, layoutParams.height));
        // The size is also stored statically in MyFrameLayout before the layout params are applied
        // to the frame.
        MyFrameLayout.setCustomSize(new Size(layoutParams.width, layoutParams.height));
        frameLayout.setLayoutParams(layoutParams);

        Log.i(TAG, "[InitUIAndRegisterEvent] setup other components event handler...");
        headerGroupBig = (RelativeLayout) findViewById(R.id.play_ln_title_big);
        headerGroupBigBkg = (RelativeLayout) findViewById(R.id.play_ln_title_big_bkg);
        groupBigCurrentLike = (TextView) findViewById(R.id.play_tv_like);
        groupBigTotalShare = (TextView) findViewById(R.id.play_tv_share);
        groupBigCurrentPlay = (TextView) findViewById(R.id.play_tv_play);
        LinearLayout ln_close_big = (LinearLayout) findViewById(R.id.play_close_big_layout);
        ln_close_big.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToHomeScreen();
            }
        });

        ImageView userImage = (ImageView) findViewById(R.id.play_img_profile);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 2))
                .cacheInMemory(true)
                .build();

        ImageLoader.getInstance().displayImage(
                WorkingSession.getInstance().MyPlayingStream.UserInfo.ProfileImage, userImage, options);
        TextView userName = (TextView) findViewById(R.id.play_txt_username);
        // For the one network type compared here the header shows @ and the screen name; for any
        // other type it shows the user name.
        if (WorkingSession.getInstance().MyPlayingStream.UserInfo.SocialNetworkType.equalsIgnoreCase("Twitter")) {
            userName.setText("@" + WorkingSession.getInstance().MyPlayingStream.UserInfo.ScreenName);
        } else
            userName.setText(WorkingSession.getInstance().MyPlayingStream.UserInfo.Username);

        TextView locationCategory = (TextView) findViewById(R.id.play_txt_location);
        // Location and category are joined with a separator when both are present, for example
        // LocA and Music give LocA | Music.
        String pStr = WorkingSession.getInstance().MyPlayingStream.LocationName;
        if (WorkingSession.getInstance().MyPlayingStream.Category != null &&
                WorkingSession.getInstance().MyPlayingStream.Category.length() > 0) {
            if (pStr != null && pStr.length() > 0)
                pStr += " | ";

            pStr += WorkingSession.getInstance().MyPlayingStream.Category;
        }
        locationCategory.setText(pStr);
        TextView txtStreamTitle = (TextView) findViewById(R.id.play_txt_message);
        txtStreamTitle.setText(WorkingSession.getInstance().MyPlayingStream.PostInfo.Message);

        headerGroupSmall = (LinearLayout) findViewById(R.id.play_ln_title_small);
        headerGroupSmall.setVisibility(View.GONE);

        groupSmallCurrentPlay = (TextView) findViewById(R.id.play_tv_play_title_small);
        groupSmallCurrentLike = (TextView) findViewById(R.id.play_tv_like_title_small);
        LinearLayout ln_close_small = (LinearLayout) findViewById(R.id.play_close_small_layout);
        ln_close_small.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToHomeScreen();
            }
        });

        // Below KitKat the small close button is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            ln_close_small.setVisibility(View.GONE);

        btnShowHideChat = (LinearLayout) findViewById(R.id.btnShowHideChat);
        // The chat toggle only gets a click handler when chat is enabled, and it stays hidden
        // until doAfterJoinXMPPSuccess shows it.
        if (WorkingSession.getInstance().MyPlayingStream.IsEnableChat)
            btnShowHideChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleChat();
                }
            });
        btnShowHideChat.setVisibility(View.GONE);

        listChat = (ListView) findViewById(R.id.listViewChatPlayStream);

        listChat.setVisibility(View.GONE);

        edtChatMsg = (EditText) findViewById(R.id.edt_play_saysomething);
        edtChatMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "[edtChatMsg] onFocusChange - " + v.getClass().getName() + ", " + hasFocus);
                // The keyboard flag follows focus so the layout and auto-hide logic know the
                // keyboard may be up.
                flagShowHideKeyboard = hasFocus;
            }
        });
        edtChatMsg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i(TAG, "[edtChatMsg] onTouch");
                flagShowHideKeyboard = true;
                return false;
            }
        });
        edtChatMsg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i(TAG, "[edtChatMsg] onEditorAction --> actionId: " + actionId);
                // Send is accepted for either the app-defined action id or IME_ACTION_SEND; the
                // box is cleared after the message is handed to createMyChatBubble.
                if (actionId == getResources().getInteger(R.integer.playstream_kb_send) ||
                        actionId == EditorInfo.IME_ACTION_SEND)
                {
                    String msg = edtChatMsg.getText().toString();
                    createMyChatBubble(msg);
                    edtChatMsg.setText("");
                    return true;
                }

                return false;
            }
        });
        groupChatBox = (LinearLayout) findViewById(R.id.play_layout_saysomething);
        LinearLayout btnsend = (LinearLayout) findViewById(R.id.play_layout_send);
        btnsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = edtChatMsg.getText().toString();
                createMyChatBubble(msg);
                edtChatMsg.setText("");
            }
        });

        groupChatBox.setVisibility(View.GONE);

        commandBar = (LinearLayout) findViewById(R.id.play_layout_cmd);

        btnCmdFlag = (ImageView) findViewById(R.id.play_btn_report);
        btnCmdFlag.setOnClickListener(btnFlagClicked);

        btnCmdUserViewing = (ImageView) findViewById(R.id.play_btn_contact);
        btnCmdUserViewing.setOnClickListener(btnUerViewingClicked);

        btnCmdFollow = (ImageView) findViewById(R.id.play_btn_follow);
        btnCmdFollow.setOnClickListener(btnFollowClicked);

        btnCmdLike = (ImageView) findViewById(R.id.play_btn_like);
        btnCmdLike.setOnClickListener(btnLikeClicked);

        btnCmdShare = (ImageView) findViewById(R.id.play_btn_share);
        btnCmdShare.setOnClickListener(btnshareclick);

        txtLoadError = (TextView) findViewById(R.id.play_txt_error);
        txtLoadError.setVisibility(View.GONE);

        txtLoading = (TextView) findViewById(R.id.play_txt_loading);
        txtLoading.setText(IsReplay ? "Loading replay..." : "Loading stream...");

        // add cover image from stream
        imgFullCover = (ImageView) findViewById(R.id.play_full_cover_image);
        if (imgFullCover != null) {
            DisplayImageOptions opts1 = new DisplayImageOptions.Builder()
                    .displayer(new SimpleBitmapDisplayer())
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            ImageLoader.getInstance().displayImage(
                    WorkingSession.getInstance().MyPlayingStream.StreamFullImageUrl,
                    imgFullCover,
                    opts1);
        }

        groupReplayDuration = (LinearLayout) findViewById(R.id.play_replay_duration_group);
        // The replay bar is raised above the video and takes focus, then it is hidden until
        // playback starts.
        groupReplayDuration.bringToFront();
        groupReplayDuration.setFocusableInTouchMode(true);
        groupReplayDuration.requestFocus();
        txtReplayDuration1 = (TextView) findViewById(R.id.play_replay_current_txt);
        txtReplayDuration2 = (TextView) findViewById(R.id.play_replay_total_duration_txt);
        btnReplayPause = (ImageView)findViewById(R.id.play_replay_pause_btn);
        if(btnReplayPause != null)
        {
            // The tag holds the button state: Pause means the replay is playing and a click pauses
            // it, Play means it is paused and a click resumes it.
            btnReplayPause.setTag("Pause");
            btnReplayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(btnReplayPause.getTag().toString().equals("Pause"))
                    {
                        videoPlayer.pause();
                        IsPlayerPaused = true;
                        // The saved position comes from the seek bar in seconds times 1000, and a
                        // frame is captured for the cover in case the activity is left while
                        // paused.
                        CurrentPositionMedia = seekBar.getProgress()*1000;
                        Log.i(TAG, "[btnReplayPause] Current position media player: " + CurrentPositionMedia);
                        try {
                            if (internalMediaPlayer != null)
                                streamLastFrame = internalMediaPlayer.getCurrentFrame();
                        } catch (Exception ex) {
                            Log.i(TAG, "Exception: " + ex.getMessage());
                        }
                        btnReplayPause.setTag("Play");
                        btnReplayPause.setBackgroundResource(R.drawable.ico_replay_play);
                    }
                    else if (btnReplayPause.getTag().toString().equals("Play"))
                    {
                        IsPlayerPaused = false;
                        Log.i(TAG, "[btnReplayPause] Seek to: " + CurrentPositionMedia);
                        if(!videoPlayer.isPlaying())
                            videoPlayer.start();
                        btnReplayPause.setTag("Pause");
                        btnReplayPause.setBackgroundResource(R.drawable.ico_replay_pause);
                        // Resuming only restarts the player; the seek bar is reset to the saved
                        // second without a seekTo call.
                        SetProcessSeekbar((int) (CurrentPositionMedia / 1000));
                    }
                }
            });
        }
        groupReplayDuration.setVisibility(View.GONE);
        seekBar = (SeekBar) findViewById(R.id.play_seekbar);
        // Max stays 0 until onPrepared sets the replay length in seconds, so SetProcessSeekbar
        // accepts only 0 before that.
        seekBar.setMax(0);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            seekBar.setMin(0);
        //get the seekBar Thumb
        seekBar.getThumb().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#00FA9A"), PorterDuff.Mode.MULTIPLY));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each progress change, from code or user, updates the time label and sets
                // CurrentPositionMedia to whole seconds times 1000.
                setText(txtReplayDuration1, Utils.convertSecondsToHMmSs(progress));
                CurrentPositionMedia = progress*1000;
                if(fromUser)
                    isSeekByUser = fromUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.i(TAG,"start tracking");
                if (videoPlayer == null) {
                    Log.i(TAG, "[onStartTrackingTouch] videoPlayer == null");
                    return;
                }
                // A drag pauses playback, saves the position and captures a frame, and switches
                // the button to the Play state.
                videoPlayer.pause();
                IsPlayerPaused = true;
                CurrentPositionMedia = seekBar.getProgress()*1000;
                Log.i(TAG, "[onStartTrackingTouch] Current position media player: " + CurrentPositionMedia);
                try {
                    if (internalMediaPlayer != null)
                        streamLastFrame = internalMediaPlayer.getCurrentFrame();
                } catch (Exception ex) {
                    Log.i(TAG, "Exception: " + ex.getMessage());
                }
                btnReplayPause.setTag("Play");
                btnReplayPause.setBackgroundResource(R.drawable.ico_replay_play);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(TAG,"stop tracking");
                if (videoPlayer == null) {
                    Log.i(TAG, "[onStopTrackingTouch] videoPlayer == null");
                    return;
                }
                IsPlayerPaused = false;
                CurrentPositionMedia = seekBar.getProgress()*1000;
                Log.i(TAG, "[onStopTrackingTouch] Seek to: " + CurrentPositionMedia + " in total: " + videoPlayer.getDuration());
                // Releasing the drag seeks the Vitamio player to the chosen position in
                // milliseconds; the player may then buffer and the buffering callbacks restart
                // playback.
                internalMediaPlayer.seekTo(CurrentPositionMedia);
                btnReplayPause.setTag("Pause");
                btnReplayPause.setBackgroundResource(R.drawable.ico_replay_pause);
            }
        });

        layoutTopSpace = (LinearLayout) findViewById(R.id.play_space_top);
        // Spacers the height of the status bar keep the header below the system bar when it is
        // shown.
        layoutTopSpace.getLayoutParams().height = Utils.getStatusBarHeight(this);

        layoutTopSpace2 = (LinearLayout) findViewById(R.id.play_space_top2);
        if(layoutTopSpace2 != null)
            layoutTopSpace2.getLayoutParams().height = Utils.getStatusBarHeight(this);

        // Spacer size in pixels: 2 by default, or the navigation bar height plus 2 when the device
        // has a soft navigation bar; it sets the height of the bottom spacer and the width of the
        // right one.
        int layoutSpacer = 2;

        layoutBelowCmd = (LinearLayout) findViewById(R.id.ln_height_below_edtchat);
        layoutRightCmd = (LinearLayout) findViewById(R.id.play_space_right_cmd_landscap);
        if (WorkingSession.getInstance().HasSoftNavigationBar) {
            int navHeight = Utils.getNavigationBarHeight(this, orientation);
            layoutSpacer = navHeight + 2;
            layoutBelowCmd.getLayoutParams().height = layoutSpacer;
            if (layoutRightCmd != null)
                layoutRightCmd.getLayoutParams().width = layoutSpacer;
        } else {
            layoutBelowCmd.getLayoutParams().height = layoutSpacer;
            if (layoutRightCmd != null)
                layoutRightCmd.getLayoutParams().width = layoutSpacer;
        }
        layoutBelowCmd.setVisibility(View.GONE);
        if (layoutRightCmd != null)
            layoutRightCmd.setVisibility(View.GONE);
        layoutTopSpace.setVisibility(View.GONE);

        ln_group_share = (LinearLayout) findViewById(R.id.playstream_ln_group_share);
        tv_inviteall = (TextView) findViewById(R.id.playstream_tv_invite_all);
        tv_share = (TextView) findViewById(R.id.playstream_tv_share);
        ln_group_share.setVisibility(View.GONE);
        tv_inviteall.setOnClickListener(inviteAll_click);
        tv_share.setOnClickListener(share_click);

        ln_UserInfo = (LinearLayout) findViewById(R.id.play_ln_userinfo);

        // Only landscape layouts in the 720 or 480 size bucket get the extra close button wired.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenSize = DetectScreenSize(Configuration.ORIENTATION_LANDSCAPE);
            if (screenSize.equalsIgnoreCase("720") || screenSize.equalsIgnoreCase("480")) {
                ln_btnclose720 = (LinearLayout) findViewById(R.id.play_close_big_layout1);
                ln_btnclose720.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToHomeScreen();
                    }
                });
            }
        }

        Log.i(TAG, "[InitUIAndRegisterEvent] Done");
    }

    /**
     * Positions above the current max are ignored; setProgress then fires onProgressChanged, which
     * updates the label and CurrentPositionMedia.
     */
    private void SetProcessSeekbar(int position)
    {
        if(position<=seekBar.getMax())
            seekBar.setProgress(position);
    }

    /**
     * The adapter gets separate row layouts for chat messages and join or leave events and starts
     * empty.
     */
    private void initChatList() {
        chatListAdapter = new ChatListAdapter(this,
                R.layout.item_chat_listview,
                R.layout.item_chat_listview_event,
                new ArrayList<XMPPChatBubble>());

        if (listChat != null)
            listChat.setAdapter(chatListAdapter);
    }

    /**
     * Flips chat visibility and the chat icon; the top divider shows only in portrait when neither
     * chat nor full screen hides it, and hiding chat also closes the keyboard.
     */
    private void toggleChat() {
        flagChatShowing = !flagChatShowing;
        listChat.setVisibility(flagChatShowing ? View.VISIBLE : View.GONE);
        groupChatBox.setVisibility(flagChatShowing ? View.VISIBLE : View.GONE);

        final LinearLayout layout_top2 = (LinearLayout) findViewById(R.id.play_cmd_top_line);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layout_top2.setVisibility(flagChatShowing || isFullScreen ?
                    View.GONE : View.VISIBLE);
        } else {
            layout_top2.setVisibility(View.GONE);
        }

        ImageView chatBubble = (ImageView) findViewById(R.id.play_img_chat_bubble);
        chatBubble.setImageDrawable(flagChatShowing ? getResources().getDrawable(R.drawable.ico_chat2) :
                getResources().getDrawable(R.drawable.ico_chat2_off));

        if (!flagChatShowing) {
            hideKeyboard();
        }
        ln_group_share.setVisibility(View.GONE);
        // Replay controls come back only after playback has begun; the divider is hidden whenever
        // the command bar is gone.
        if(IsReplay && !playerFirstRun)
            groupReplayDuration.setVisibility(View.VISIBLE);
        if(commandBar.getVisibility()==View.GONE)
            layout_top2.setVisibility(View.GONE);
    }

    private void ConfirmStopView() {
        // Before the player is prepared the screen is left at once without sending a stop;
        // afterwards the user confirms, and Yes sends the stop and leaves.
        if (!mIsVideoReadyToBePlayed) {
            Log.e(TAG, "[doStopStreaming] Go to main screen");
            goToHomeScreen();
            return;
        }

        WorkingSession.getInstance().ShowConfirmDialog(this,
                "Confirmation", "Stop Watching?",
                "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        secondHandlerThread.stopPlayingAndChat();
                        goToHomeScreen();
                    }
                },
                "No", null);
    }

    /**
     * Sets ExitRequesting false and the session's return flag for either replay or live. Home is
     * started only when the activity came from a notification and WorkingSession.isKillApp is set,
     * which is then cleared; the activity finishes in every case.
     */
    private void goToHomeScreen() {
        WorkingSession.getInstance().ExitRequesting = false;
        if(IsReplay)
            WorkingSession.getInstance().isReturnFromPlayStream_Replay = true;
        else
            WorkingSession.getInstance().isReturnFromPlayStream_Live = true;
        Log.e(TAG, "[goToHomeScreen] Go to home screen");
        Log.i(TAG, "isNofitication: " + isFromNotification + "isKillApp: " + WorkingSession.isKillApp);
        if (isFromNotification && WorkingSession.isKillApp) {
            WorkingSession.isKillApp = false;
            Intent it = new Intent(this, Home.class);
            it.putExtra("RETURN-FROM-TAB", 2);
            it.putExtra("IS-REPLAY", IsReplay);
            it.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(it);
        }
        finish();
    }

    /**
     * Each id string is parsed and its blocked state updated in the data center's cached XMPP
     * member data.
     */
    public void UpdateUserBlock(String[] lstblockid, boolean isblock)
    {
        for(int i=0; i<lstblockid.length; i++)
        {
            dataCenter.UpdateBlockUser_XmppCached(Integer.parseInt(lstblockid[i]), isblock);
        }
    }

    /**
     * Runs one flag request at a time. Flagging succeeds on a result above 0 or equal to -3,
     * giving 1. Unflagging keeps 1 only for results of 0 or less other than -3, so a result of 1
     * gives 0. The state is copied to the session and the icon updated on the main thread.
     */
    private void FlagAndUnFlagStream() {
        if (isProcessingFlag)
            return;

        isProcessingFlag = true;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (flagReport == 0 || flagReport == -3) {
                    int result = dataCenter.DoAction(
                            WorkingSession.getInstance().MyPlayingStream.ID,
                            WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                            DoActionEnum.FlagStream
                    );
                    flagReport = (result > 0 || result == -3) ? 1 : 0;
                } else {
                    int result = dataCenter.DoAction(
                            WorkingSession.getInstance().MyPlayingStream.ID,
                            WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                            DoActionEnum.UnFlagStream
                    );
                    flagReport = (result <= 0 && result != -3) ? 1 : 0;
                }
                WorkingSession.getInstance().MyPlayingStream.UserFlag = flagReport;

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                isProcessingFlag = false;
                if (flagReport == 1)
                    btnCmdFlag.setBackgroundResource(R.drawable.ico_report_active);
                else
                    btnCmdFlag.setBackgroundResource(R.drawable.ico_report);
            }
        };

        task.execute();
    }

    /* End private method */
    /* Begin handle button event */

    private boolean isProcessingFlag = false;
    /**
     * Keeps the largest frame size seen: a new size replaces it when its width or height is
     * larger. For example 1080x1920 followed by 1080x1200 keeps the first, while a later 1920x1080
     * replaces it because the width grew.
     */
    private MyFrameLayout.OnSizeChangedListener onSizeChangedListener = new MyFrameLayout.OnSizeChangedListener() {
        @Override
        public void onSizeChange(Size layoutSize) {
            if (lastKnowwnFrameSize == null)
                lastKnowwnFrameSize = layoutSize;
            else if (layoutSize.width > lastKnowwnFrameSize.width ||
                    layoutSize.height > lastKnowwnFrameSize.height)
                lastKnowwnFrameSize = layoutSize;
        }
    };

    private Size lastKnowwnFrameSize = null;
    private View.OnClickListener btnFlagClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only flagging asks for confirmation; unflagging runs at once.
            if (flagReport == 0 || flagReport == -3) {
                WorkingSession.getInstance().ShowConfirmDialog(
                        PlayStreamVP.this,
                        "Confirmation",
                        "Are you sure you want to report this Stream for inappropriate content?",
                        "Yes",
                        confirm_flagstream_yes_click,
                        "No",
                        confirm_flagstream_no_click
                );
            } else {
                FlagAndUnFlagStream();
            }
        }
    };

    private DialogInterface.OnClickListener confirm_flagstream_yes_click = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            FlagAndUnFlagStream();
        }
    };

    private DialogInterface.OnClickListener confirm_flagstream_no_click = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    private View.OnClickListener btnUerViewingClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new viewer-list dialog is built for each click; only the latest one is kept for
            // onDestroy to dismiss.
            dialog = new PlayStreamListPlaying(PlayStreamVP.this, R.style.DialogTheme);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setStreamPublish(WorkingSession.getInstance().MyPlayingStream);
            dialog.show();
        }
    };

    /**
     * Follow state toggles for the stream's publisher, UserInfo.ID, not the stream. Results above
     * 0 or equal to -3 count as success in both directions, and failure restores the previous
     * state, which is mirrored in the session.
     */
    private boolean isProcessingFollow = false;
    private View.OnClickListener btnFollowClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isProcessingFollow)
                return;

            isProcessingFollow = true;
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    if (flagFollow == 0) {
                        int result = dataCenter.DoAction(
                                WorkingSession.getInstance().MyPlayingStream.UserInfo.ID,
                                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                DoActionEnum.Follow
                        );
                        if (result > 0 || result == -3) {
                            flagFollow = 1;
                            WorkingSession.getInstance().MyPlayingStream.UserFollow = 1;
                        } else {
                            flagFollow = 0;
                            WorkingSession.getInstance().MyPlayingStream.UserFollow = 0;
                        }
                    } else {
                        int result = dataCenter.DoAction(
                                WorkingSession.getInstance().MyPlayingStream.UserInfo.ID,
                                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                DoActionEnum.UnFollow
                        );
                        if (result > 0 || result == -3) {
                            flagFollow = 0;
                            WorkingSession.getInstance().MyPlayingStream.UserFollow = 0;
                        } else {
                            flagFollow = 1;
                            WorkingSession.getInstance().MyPlayingStream.UserFollow = 1;
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    isProcessingFollow = false;
                    if (flagFollow == 1) {
                        btnCmdFollow.setBackgroundResource(R.drawable.ico_follow_active);
                        Toast.makeText(getApplicationContext(), "Following", Toast.LENGTH_SHORT).show();
                    } else {
                        btnCmdFollow.setBackgroundResource(R.drawable.ico_follow);
                        Toast.makeText(getApplicationContext(), "Not Following", Toast.LENGTH_SHORT).show();
                    }
                }
            };

            task.execute();
        }
    };

    /**
     * Like state toggles for the stream ID with the same success rule as follow: a result above 0
     * or -3 applies the change, anything else keeps the old state.
     */
    private boolean isProcessingLike = false;
    private View.OnClickListener btnLikeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isProcessingLike)
                return;

            isProcessingLike = true;
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    if (flagLike == 0) {
                        int result = dataCenter.DoAction(
                                WorkingSession.getInstance().MyPlayingStream.ID,
                                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                DoActionEnum.Like
                        );
                        if (result > 0 || result == -3) {
                            flagLike = 1;
                            WorkingSession.getInstance().MyPlayingStream.UserLike = 1;
                        } else {
                            flagLike = 0;
                            WorkingSession.getInstance().MyPlayingStream.UserLike = 0;
                        }
                    } else {
                        int result = dataCenter.DoAction(
                                WorkingSession.getInstance().MyPlayingStream.ID,
                                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                DoActionEnum.UnLike
                        );
                        if (result > 0 || result == -3) {
                            flagLike = 0;
                            WorkingSession.getInstance().MyPlayingStream.UserLike = 0;
                        } else {
                            flagLike = 1;
                            WorkingSession.getInstance().MyPlayingStream.UserLike = 1;
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    isProcessingLike = false;
                    if (flagLike == 1) {
                        btnCmdLike.setBackgroundResource(R.drawable.ico_love2_active);
                        Toast.makeText(getApplicationContext(), "Liked", Toast.LENGTH_SHORT).show();
                    } else {
                        btnCmdLike.setBackgroundResource(R.drawable.ico_love2);
                        Toast.makeText(getApplicationContext(), "UnLiked", Toast.LENGTH_SHORT).show();
                    }
                }
            };

            task.execute();
        }
    };

    /**
     * The invite dialog hides the share group right after it is shown; closing it hides the
     * keyboard and toggles chat when chat is enabled.
     */
    private View.OnClickListener inviteAll_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Dialog_inviteAll _inviteAll = new Dialog_inviteAll(PlayStreamVP.this, R.style.DialogTheme);
            _inviteAll.setCancelable(true);
            _inviteAll.setCanceledOnTouchOutside(true);
            _inviteAll.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Utils.HideKeyBoard(PlayStreamVP.this);
                    if (WorkingSession.getInstance().MyPlayingStream.IsEnableChat)
                        toggleChat();
                }
            });
            _inviteAll.show();
            hidegroupshare();
        }
    };

    /**
     * Opens the system share chooser with the stream's share text and records a Share action in
     * the background as soon as the chooser opens, whether or not anything is shared; errors are
     * only logged.
     */
    private View.OnClickListener share_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent enter = new Intent();
                enter.setAction(Intent.ACTION_SEND);
                enter.setType("text/plain");

                enter.putExtra(android.content.Intent.EXTRA_TEXT, WorkingSession.getInstance().MyPlayingStream.MessageShare);
                startActivity(Intent.createChooser(enter, "Share via"));

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        int state = dataCenter.DoAction(WorkingSession.getInstance().MyPlayingStream.ID,
                                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID,
                                DoActionEnum.Share);
                        Log.i("Share: ", "> 0 success else fail!" + state);
                        return null;
                    }
                }.execute();
            } catch (Exception e) {
                Log.i("Share Intent: ", e.getMessage());
            }
            ln_group_share.setVisibility(View.GONE);
            if(IsReplay)
                groupReplayDuration.setVisibility(View.VISIBLE);
        }
    };

    /**
     * When the member's InviteAll is 1 the share group with invite and share options is shown;
     * otherwise the plain share path runs at once.
     */
    private View.OnClickListener btnshareclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.InviteAll == 1) {
                if (ln_group_share.getVisibility() == View.GONE) {
                    showgroupshare();
                }
            } else
                tv_share.performClick();
        }
    };

    /* End handle button event */
    /* Begin override from superclass */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, String.format(Locale.getDefault(), "[onCreate] hasCode: %d", hashCode()));
        // The theme is set before super.onCreate so it applies to the window; the activity returns
        // without a layout when Vitamio is not initialized.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            setTheme(R.style.Theme_TransparentNavBar);

        super.onCreate(savedInstanceState);
        if (!Vitamio.isInitialized(getApplicationContext())) {
            return;
        }

        // determine input intent to make request orientation
        Intent inputIntent = getIntent();
        mustBeRotated = inputIntent.getBooleanExtra("MUST-BE-ROTATED", false);

        // if mustBeRotated = true then request orientation to landscape and
        // do nothing in onCreate unless already in landscape, else do normal stuff
        if (mustBeRotated) {
            Log.i(TAG, "[onCreate] setRequestOrientation...");
            // The extra is removed so the recreated instance, which gets the same intent, sees
            // false and sets itself up normally.
            inputIntent.removeExtra("MUST-BE-ROTATED");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Already in landscape nothing changes and no next onCreate comes, so this one sets up.
            mustBeRotated = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            if (mustBeRotated)
                return;
        }

        setContentView(R.layout.playstream);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Without a logged-in member the login screen is started and this activity finishes before
        // any player or thread exists.
        if (WorkingSession.getInstance().LoggedMember == null) {
            Log.i(TAG, "[onCreate] Go back to login screen");
            Intent i = new Intent(this, FirstRun.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            return;
        }

        // determine if stream is replay
        int rep = inputIntent.getIntExtra("replay", 0);
        Log.i(TAG, "[onCreate] REPLAY = " + rep);
        IsReplay = rep == 1;
        IsPlayerPaused = false;

        isFromNotification = inputIntent.getBooleanExtra("FROM-NOTIFICATION", false);
        Log.i(TAG, "get notification from intent: " + isFromNotification);

        // initialize the secondHandlerThread
        theUIHandler = new Handler();
        // start must come before prepareHandler, which needs the running thread's looper.
        secondHandlerThread = new SecondHandlerThread("Play-2nd-Handler", Thread.NORM_PRIORITY);
        secondHandlerThread.start();
        secondHandlerThread.prepareHandler();

        // initialize keyboard open/close event handler
        attachKeyboardListeners();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiVisibilityChangeListener);

        // Orientation must be stored before detectNavigationBarPosition and
        // InitUIAndRegisterEvent, which both branch on it.
        orientation = getResources().getConfiguration().orientation;

        detectNavigationBarPosition();

        dataCenter = new DataCenter(getString(R.string.data_ws));
        InitUIAndRegisterEvent();

        hideKeyboard();

        initChatList();

        // search flag
        if (WorkingSession.getInstance().MyPlayingStream != null) {
            flagReport = WorkingSession.getInstance().MyPlayingStream.UserFlag;
            flagFollow = WorkingSession.getInstance().MyPlayingStream.UserFollow;
            flagLike = WorkingSession.getInstance().MyPlayingStream.UserLike;
        }

        // set the like, follow and report button state
        if (flagReport == 1)
            btnCmdFlag.setBackgroundResource(R.drawable.ico_report_active);
        else
            btnCmdFlag.setBackgroundResource(R.drawable.ico_report);

        if (flagLike == 1)
            btnCmdLike.setBackgroundResource(R.drawable.ico_love2_active);
        else
            btnCmdLike.setBackgroundResource(R.drawable.ico_love2);

        if (flagFollow == 1)
            btnCmdFollow.setBackgroundResource(R.drawable.ico_follow_active);
        else
            btnCmdFollow.setBackgroundResource(R.drawable.ico_follow);

        if (!WorkingSession.getInstance().MyPlayingStream.IsEnableChat) {
            btnShowHideChat.setVisibility(View.GONE);
            groupChatBox.setVisibility(View.GONE);
        }

        lastKeyPress = new Time();
        lastKeyPress.setToNow();
        lastScreenTouch = new Time();
        lastScreenTouch.setToNow();

        isFullScreen = true;

        CurrentStreamPlaying = WorkingSession.getInstance().MyPlayingStream;

        Log.i(TAG, "[onCreate] play stream...");
        // A stream that is not publicly shared can only be played by its publisher, whose
        // UserInfo.ID must equal the logged-in member's social id.
        boolean CanPlay = false;
        if(!WorkingSession.getInstance().MyPlayingStream.IsPublicShare && WorkingSession.getInstance().MyPlayingStream.UserInfo.ID != WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID)
            CanPlay =false;
        else
            CanPlay = true;
        // Playback starts only when playing is allowed and no app exit is pending.
        if (CanPlay && !WorkingSession.ExitRequesting)
            playVideo();

        //get list socialnetwork for this member
        secondHandlerThread.getListSocialNetwork();
        Log.i(TAG, "[onCreate] Done");
    }

    /**
     * Only the exact flag values for visible and full screen are handled; the controls follow the
     * system bars with toggleSysUi false, so the listener does not change the system UI again.
     * With the keyboard up the keyboard layout is used instead.
     */
    private View.OnSystemUiVisibilityChangeListener systemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int flag) {
            Log.i(TAG, "[onSystemUiVisibilityChange] visibility = " + flag);
            if (!flagShowHideKeyboard && (flag == View.SYSTEM_UI_FLAG_VISIBLE || flag == View.SYSTEM_UI_FLAG_FULLSCREEN)) {
                if(flag == View.SYSTEM_UI_FLAG_VISIBLE)
                    isFullScreen = false;
                else
                    isFullScreen = true;
                Log.i(TAG, "[onSystemUiVisibilityChange] isFullScreen = " + isFullScreen);
                showFullStuff(!isFullScreen, false);
            } else if (flagShowHideKeyboard) {
                showStuffKeyboard(isFullScreen);
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && firstRunlanscape) {
                    showStuffKeyboard(!isFullScreen);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the end screen stops playing and chat and leaves this screen.
        if (requestCode == STREAM_OVER_REQUEST) {
            secondHandlerThread.stopPlayingAndChat();
            goToHomeScreen();
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the keyboard flag first lets the following layout changes treat the keyboard as
        // closed.
        flagShowHideKeyboard = false;
        Log.i(TAG, "[onBackPressed] ...");

        ConfirmStopView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every tap flips the controls and system bars, closes the keyboard when it was up, and
        // hides the share group; returning false means later events of the same gesture are not
        // delivered here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastScreenTouch.setToNow();

            if (flagShowHideKeyboard) {
                flagShowHideKeyboard = false;
                hideKeyboard();
            }

            isFullScreen = !isFullScreen;
            showFullStuff(!isFullScreen);
            Log.i(TAG, "[onTouchEvent] isFullScreen = " + isFullScreen);
            ln_group_share.setVisibility(View.GONE);
            if(IsReplay && !playerFirstRun)
                groupReplayDuration.setVisibility(View.VISIBLE);
            return false;
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, String.format("[onDestroy] hasCode: %d", hashCode()));
        // Dedupe lists are cleared first; instances without a member or still waiting for rotation
        // stop there, since they never started a player or thread.
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        chatMsgs.clear();
        joinedList.clear();
        leftList.clear();
        kickedList.clear();

        if (WorkingSession.getInstance().LoggedMember == null)
            return;

        if (mustBeRotated)
            return;

        Log.i(TAG, "[onDestroy] do clean up");

        releaseMediaPlayer();
        doCleanUp();
        // quitSafely lets messages already due, such as a queued stop, run before the thread ends.
        secondHandlerThread.quitSafely();

        if (PrePublish.getInstance() != null) {
            PrePublish.getInstance().ResetToDefault();
        }
        if(keyboardListenersAttached)
        {
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
        if(dialog!= null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "[onPause] ");
        super.onPause();

        // The poll loop checks this flag and ends on its next tick.
        isPaused = true;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mustBeRotated)
            return;

        // Playback is stopped only if it is playing and has not failed; the frame grab afterwards
        // may fail and is then only logged.
        if (videoPlayer != null && !IsPlayError &&
                videoPlayer.isPlaying()) {
            videoPlayer.stopPlayback();
            Log.i(TAG, "[onPause] Current position media player: " + CurrentPositionMedia);
            try{
                if(internalMediaPlayer!=null)
                    streamLastFrame = internalMediaPlayer.getCurrentFrame();
            }
            catch (Exception ex)
            {
                Log.i(TAG, "Exception: "+ex.getMessage());
            }
        }
        // The seek bar position in seconds is stored in milliseconds for the resume seek.
        CurrentPositionMedia = seekBar.getProgress()*1000;
        bufferCycleCount = 0;

        // Leaving the screen records the stop and logs out of chat; onResume registers and joins
        // again.
        secondHandlerThread.stopPlayingAndChat();
        doCleanUp();

        // do interrupt the thread
        if (doBackgroudThread != null) {
            Log.i(TAG, "[onPause] interupt doBackgroudThread");
            doBackgroudThread.interrupt();
        }

        // Clearing the dedupe lists lets messages and joins replayed after a rejoin be shown
        // again.
        chatMsgs.clear();
        joinedList.clear();
        leftList.clear();
        kickedList.clear();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "[onResume] ");
        super.onResume();

        flagChatShowing = false;
        // Per-resume state is reset: the live flag, player setup guard and error flag, so playback
        // can be set up again.
        isStreamLiving = 0;
        IsPlayerSetup = false;
        IsPlayError = false;

        if (WorkingSession.getInstance().LoggedMember == null ||
                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo == null) {
            Log.i(TAG, "[onResume] Go back to login screen");
            Intent i = new Intent(this, FirstRun.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            return;
        }

        if (mustBeRotated)
            return;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Restores the session stream in case it changed while this activity was in the
        // background.
        WorkingSession.getInstance().MyPlayingStream = CurrentStreamPlaying;

        playerFirstRun = true;

        bufferCycleCount = 0;

        // update loading

        if (!IsPlayerPaused)
            showLoading(IsReplay ? "Loading replay (0%)..." : "Loading stream...", true);
        boolean CanPlay = false;
        if(!WorkingSession.getInstance().MyPlayingStream.IsPublicShare && WorkingSession.getInstance().MyPlayingStream.UserInfo.ID != WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID)
            CanPlay =false;
        else
            CanPlay = true;
        // isPaused is true only when coming back from onPause; with a saved position the player is
        // asked to resume.
        if(isPaused && CanPlay && CurrentPositionMedia>0)
        {
            Log.i(TAG, "[onPrepared] Seek to: " + CurrentPositionMedia);
            videoPlayer.resume();
        }

        if (!CanPlay)
            showLoading("This video has been made private\n by the publisher.", true);
        else
            secondHandlerThread.updateStartPlayStream();
        Log.i(TAG, "[onResume] check player kicked");
        // Chat is joined only for a viewer not kicked (IsKick 0 or less), with chat enabled and
        // the stream playable; old bubbles are cleared first.
        if (WorkingSession.getInstance().MyPlayingStream.UserInfo.IsKick <= 0 &&
                WorkingSession.getInstance().MyPlayingStream.IsEnableChat &&
                (CanPlay)) {
            Log.i(TAG, "[onResume] start join room thread");
            chatListAdapter.clear();
            secondHandlerThread.startChatEngine();
        }

        // Cleared before the poll thread starts, because the loop exits while it is true.
        isPaused = false;

        if(CanPlay) {

            doBackgroudThread = new Thread(onDoBackgroundThread);
            doBackgroudThread.start();
        }

        // The last captured frame covers the video until buffering ends or playback starts and
        // hides the cover.
        if(streamLastFrame!= null && imgFullCover != null)
        {
            try {
                imgFullCover.setImageBitmap(streamLastFrame);
                imgFullCover.setVisibility(View.VISIBLE);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "[onResume] imgFullCover.setImageBitmap error. " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        isFullScreen = true;
        showFullStuff(!isFullScreen, true);
        Log.i(TAG, "[onResume] Done");
    }

    /**
     * Posts through runOnUiThread so the player callbacks and background threads can call it; the
     * text is set even when the view is hidden.
     */
    private void showLoading(final String msg, final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (txtLoading != null) {
                    txtLoading.setText(msg);
                    if (show)
                        txtLoading.setVisibility(View.VISIBLE);
                    else
                        txtLoading.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showFullStuff(boolean show) {
        showFullStuff(show, true);
    }

    /**
     * show true reveals the command bar, big header, status spacer and the navigation spacer on
     * the side where the bar sits, and hides the small header. With toggleSysUi the system bars
     * are shown or hidden to match.
     */
    private void showFullStuff(boolean show, boolean toggleSysUi) {
        commandBar.setVisibility(show ? View.VISIBLE : View.GONE);
        headerGroupBig.setVisibility(show ? View.VISIBLE : View.GONE);
        if (headerGroupBigBkg != null)
            headerGroupBigBkg.getLayoutParams().height = show ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        headerGroupSmall.setVisibility(show ? View.GONE : View.VISIBLE);

        // Below KitKat the chat box hides whenever the controls are shown; otherwise, with chat
        // open, the list and box stay visible, except that the list hides in landscape while the
        // keyboard is up.
        if (show && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            groupChatBox.setVisibility(View.GONE);
        }
        else if (flagChatShowing && WorkingSession.getInstance().MyPlayingStream.IsEnableChat) {
            listChat.setVisibility(flagChatShowing ? View.VISIBLE : View.GONE);
            groupChatBox.setVisibility(flagChatShowing ? View.VISIBLE : View.GONE);

            if (orientation == Configuration.ORIENTATION_LANDSCAPE &&
                    flagShowHideKeyboard) {
                listChat.setVisibility(View.GONE);
            }
        }
        layoutTopSpace.setVisibility(show ? View.VISIBLE : View.GONE);

        if (WorkingSession.getInstance().HasSoftNavigationBar) {
            if (isBelowContent) {
                layoutBelowCmd.setVisibility(show ? View.VISIBLE : View.GONE);
                if (layoutRightCmd != null)
                    layoutRightCmd.setVisibility(View.GONE);
            } else {
                layoutBelowCmd.setVisibility(View.GONE);
                if (layoutRightCmd != null)
                    layoutRightCmd.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }

        if (toggleSysUi) {
            if (show) {
                Utils.showSystemUI(getWindow().getDecorView());
            } else {
                Utils.hideSystemUI(getWindow().getDecorView());
            }
        }

        // The divider under the header only shows in portrait, with the controls visible and chat
        // closed.
        if (!flagChatShowing) {
            // show top line to split from other commands
            final LinearLayout layout_top2 = (LinearLayout) findViewById(R.id.play_cmd_top_line);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                layout_top2.setVisibility(!show ? View.GONE : View.VISIBLE);
            } else {
                layout_top2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Layout used while the keyboard is up: the header follows show, the status spacer stays
     * visible, and in landscape with a right-side navigation bar the right spacer is always shown.
     */
    private void showStuffKeyboard(boolean show) {
        headerGroupBig.setVisibility(show ? View.VISIBLE : View.GONE);
        if (headerGroupBigBkg != null)
            headerGroupBigBkg.getLayoutParams().height = show ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        headerGroupSmall.setVisibility(show ? View.GONE : View.VISIBLE);
        layoutTopSpace.setVisibility(View.VISIBLE);

        if (WorkingSession.getInstance().HasSoftNavigationBar) {
            if (isBelowContent) {
                layoutBelowCmd.setVisibility(show ? View.VISIBLE : View.GONE);
                if (layoutRightCmd != null)
                    layoutRightCmd.setVisibility(View.GONE);
            } else {
                layoutBelowCmd.setVisibility(View.GONE);
                if (layoutRightCmd != null)
                    layoutRightCmd.setVisibility(View.VISIBLE);
            }
        }
    }

    /* End override from superclass */

    public void createMyChatBubble(String Message) {
        // Blank messages are dropped. Each message is queued for sending with status pending; ones
        // containing the special character are not shown locally.
        if (Message == null || Message.trim().length() == 0)
            return;

        // add to list
        XMPPChatBubble chat = new XMPPChatBubble();
        chat.InflatedView = null;
        chat.Message = Message;
        chat.Status = XMPPChatBubble.MSG_PENDING;
        chat.Sender = WorkingSession.getInstance().MemberTemp;
        chat.Type = XMPPChatBubble.MSG_TYPE_CHAT;

        secondHandlerThread.sendChat(chat);

        if (findSpecialChar(Message, 198) != -1)
            return;

        chatListAdapter.add(chat);
        chatListAdapter.notifyDataSetChanged();
    }

    /**
     * Event bubbles have no sender and are created already sent, so the adapter can render them
     * with the event layout.
     */
    private void createEventBubble(String Message) {
        if (Message == null || Message.trim().length() == 0)
            return;

        // add to list
        XMPPChatBubble chat = new XMPPChatBubble();
        chat.Message = Message;
        chat.Status = XMPPChatBubble.MSG_SENT;
        chat.Type = XMPPChatBubble.MSG_TYPE_EVENT;

        chatListAdapter.add(chat);
        chatListAdapter.notifyDataSetChanged();
    }

    /**
     * Received messages become bubbles only when both a sender and non-blank text are present; the
     * bubble is marked sent at once.
     */
    private void createChatBubble(Member sender, String Message) {
        if (sender == null)
            return;

        if (Message == null || Message.trim().length() == 0)
            return;

        XMPPChatBubble chat = new XMPPChatBubble();
        chat.InflatedView = null;
        chat.Message = Message;
        chat.Status = XMPPChatBubble.MSG_SENT; // receive
        chat.Sender = sender;
        chat.Type = XMPPChatBubble.MSG_TYPE_CHAT;

        chatListAdapter.add(chat);
        chatListAdapter.notifyDataSetChanged();
    }

    /* Begin background thread section */

    private void doUpdateStreamViewing() {
        // Sends the still-viewing heartbeat for the registered play id; the result is only logged.
        Log.i(TAG, "[doUpdateStreamViewing]...");
        if (dataCenter.PostStreamPlayingLive(currentPlayStreamID) > 0)
            Log.i(TAG, "[doUpdateStreamViewing] SUCCESS");
        else
            Log.i(TAG, "[doUpdateStreamViewing] ERROR");
    }

    private void doCheckCleanScreen() {

        Time nowTime = new Time();
        nowTime.setToNow();

        // Both delays are whole seconds. For example a last touch 7 s ago and a key press 8 s ago,
        // with no keyboard, hide the controls, while any value of 6 or less keeps them.
        long screenDelay = TimeUnit.MILLISECONDS.toSeconds(
                nowTime.toMillis(true) - lastScreenTouch.toMillis(true));
        long keyboardDelay = TimeUnit.MILLISECONDS.toSeconds(
                nowTime.toMillis(true) - lastKeyPress.toMillis(true));

        if (screenDelay > 6 &&
                keyboardDelay > 6 &&
                !flagShowHideKeyboard) {
            isFullScreen = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFullStuff(!isFullScreen);
                }
            });
        }
    }

    /**
     * Linear scan that returns the first index of the character with code n, or -1 when absent; a
     * null input throws.
     */
    private int findSpecialChar(String input, int n) {
        char[] msg = input.toCharArray();
        for (int i = 0; i < msg.length; i++) {
            if (msg[i] == (char) n) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Loop ticks every 500 ms until paused or interrupted. The count since startTime picks one
     * task per tick: at 30 s or more a heartbeat and reset, at multiples of 15 the auto-hide check
     * plus a 600 ms wait, at 10 and 20 a counter refresh, and at 5 and 25 a live check for live
     * streams. Each second is seen by about two ticks.
     */
    private Runnable onDoBackgroundThread = new Runnable() {
        @Override
        public void run() {
        Time startTime = new Time();
        startTime.setToNow();
        Time lastTickTime = new Time();
        lastTickTime.setToNow();
        try {
            int IsStreamError = 0;
            while (!isPaused && !Thread.interrupted()) {

                try {
                    // sleep for 500 miliseconds
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    Log.e(TAG, "[onDoBackgroundThread] InterruptedException");
                    break;
                }

                Time endTime = new Time();
                endTime.setToNow();
                long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(
                        endTime.toMillis(true) - startTime.toMillis(true));
                // Replay clock: at least 1000 ms after the last tick it predicts newPosition as
                // CurrentPositionMedia plus the elapsed time. For example 12000 plus 1040 gives
                // 13040, so progress becomes 13 and onProgressChanged resets CurrentPositionMedia
                // to 13000.
                if(IsReplay && videoPlayer != null && videoPlayer.isPlaying()) {
                    // verify time elapsed
                    long elapsed = System.currentTimeMillis() - lastTickTime.toMillis(true);
                    if (elapsed >= 1000) {
                        long newPosition = CurrentPositionMedia + elapsed;
                        lastTickTime.setToNow();
                        if(newPosition<=StreamDuration) {
                            setText(txtReplayDuration1, Utils.convertSecondsToHMmSs(newPosition / 1000));
                            SetProcessSeekbar((int) (newPosition / 1000));
                        }
                        else
                        {
                            // Passing the duration opens the end screen.
                            ShowStreamOver();
                        }
                    }
                }
                else
                    lastTickTime.setToNow();
                if (elapsedSeconds >= 30) {
                    startTime.setToNow();
                    secondHandlerThread.updateStreamStillViewing();
                } else if (elapsedSeconds % 15 == 0) {
                    doCheckCleanScreen();
                    try {
                        // wait 600ms
                        Thread.sleep(600);
                    } catch (InterruptedException ex) {
                        Log.e(TAG, "[onDoBackgroundThread] InterruptedException");
                        break;
                    }
                } else if (elapsedSeconds % 10 == 0) {
                    secondHandlerThread.updateStreamActivity();
                } else if (elapsedSeconds % 5 == 0 && !IsReplay) {
                    // Live check: 0 ends the stream at once. Each 0 or -1 adds to the error count,
                    // so a second -1 also ends it. The thread then returns.
                    isStreamLiving = dataCenter.IsStreamLive(WorkingSession.getInstance().MyPlayingStream.ID);
                    if (0 == isStreamLiving || isStreamLiving == -1) {
                        IsStreamError++;
                    }

                    if (isStreamLiving == 0 || IsStreamError > 1) {
                        ShowStreamOver();
                        return;
                    }

                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "[onDoBackgroundThread] " + ex.getMessage());
            ex.printStackTrace();
        }

        Log.i(TAG, "[onDoBackgroundThread] Done");
        }
    };

    /* End background thread section */

    /* Begin XMPPChat Listener */

    private List<String> chatMsgs = new ArrayList<>();
    private List<String> joinedList = new ArrayList<>();
    private List<String> leftList = new ArrayList<>();
    private List<String> kickedList = new ArrayList<>();

    private XMPPChat.ChatRoomListener onMsgReceived = new XMPPChat.ChatRoomListener() {
        @Override
        public void onMessageReceive(Message packet) {
            IsOldMessage = false;
            Log.i(TAG, "[onMessageReceive] " + packet.getBody());
            String from_jid = packet.getFrom();
            String from_user = from_jid.split("/")[1];
            String msg = packet.getBody();

            int msgBanCharPos = findSpecialChar(msg, 198);
            List<ExtensionElement> extensions = packet.getExtensions();
            if(extensions.size()>0 && extensions.get(0).getClass() == DelayInformation.class)
            {
                IsOldMessage = true;
                Log.e(TAG, "old message");
                if(msgBanCharPos != -1)
                    return;
            }
            String key = from_jid + "_" + msg;
            if (chatMsgs.contains(key)) {
                Log.e(TAG, "duplicated msg");
                return;
            }
            chatMsgs.add(key);

            secondHandlerThread.showChat(from_user, msg);

            // The chat icon lights only for ordinary messages when the last looked-up sender is
            // not blocked.
            if(msgBanCharPos==-1 && senderchat.IsBlock!=-3 && !(senderchat.IsBlock >0)) {
                theUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageView chatBubble = (ImageView) findViewById(R.id.play_img_chat_bubble);
                        chatBubble.setImageDrawable(getResources().getDrawable(R.drawable.ico_chat2));
                    }
                });
            }
        }

        @Override
        public void onParticipantJoined(String userName) {
            // A user is kept in at most one of the joined and left lists, so join, leave, join
            // again produces three notices while a repeated join with no leave in between is
            // ignored.
            if (joinedList.contains(userName)) {
                Log.i(TAG, "[onParticipantJoined] duplicated");
                return;
            } else {
                joinedList.add(userName);
                if (leftList.contains(userName))
                    leftList.remove(userName);
            }

            String u = userName.split("/")[1];
            Log.i(TAG, "[onParticipantJoined] get information of user: " + u);

            secondHandlerThread.chatPaticipantJoined(u);
            theUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView chatBubble = (ImageView) findViewById(R.id.play_img_chat_bubble);
                    chatBubble.setImageDrawable(getResources().getDrawable(R.drawable.ico_chat2));
                }
            });
        }

        @Override
        public void onParticipantLeft(String userName) {
            if (leftList.contains(userName)) {
                Log.i(TAG, "[onParticipantLeft] duplicated");
                return;
            } else {
                leftList.add(userName);
                if (joinedList.contains(userName))
                    joinedList.remove(userName);
            }

            String u = userName.split("/")[1];
            Log.i(TAG, "[onParticipantLeft] get information of user: " + u);

            secondHandlerThread.chatPaticipantLeft(u);
            theUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView chatBubble = (ImageView) findViewById(R.id.play_img_chat_bubble);
                    chatBubble.setImageDrawable(getResources().getDrawable(R.drawable.ico_chat2));
                }
            });
        }

        @Override
        public void onParticipantKicked(String userName, String actor, String reason) {
            // Kicked users are never removed from this list, so each user is reported kicked once
            // until the lists are cleared.
            if (kickedList.contains(userName)) {
                Log.i(TAG, "[onParticipantKicked] duplicated");
                return;
            } else {
                kickedList.add(userName);
            }

            String u = userName.split("/")[1];
            Log.i(TAG, String.format("[onParticipantKicked] %s is kicked by %s. %s", u, actor, reason));
            secondHandlerThread.chatPaticipantKicked(u, actor);

            theUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView chatBubble = (ImageView) findViewById(R.id.play_img_chat_bubble);
                    chatBubble.setImageDrawable(getResources().getDrawable(R.drawable.ico_chat2));
                }
            });
        }

        @Override
        public void onReconnectFailed(Exception e) {

        }

        @Override
        public void onReconnectInSecond(final int wait) {
        }
    };
    /* End XMPPChat Listener */


    private Runnable doAfterJoinXMPPSuccess = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "[doAfterJoinXMPPSuccess]...");
            btnShowHideChat.setVisibility(View.VISIBLE);
            toggleChat();
        }
    };

    /* Begin media player process */

    private boolean playerFirstRun = true;
    private boolean mIsVideoReadyToBePlayed = false;
    private long startBufferTimestamp = 0;
    private boolean IsPlayedFromBuffering = false;
    /**
     * Stage of the buffer threshold for restarting: at 0 playback resumes at 6 percent, at 1 at 13
     * percent, and after that at 20 percent.
     */
    private int bufferCycleCount = 0;
    /**
     * Count of reopen attempts after errors; each buffering update resets it, so only errors with
     * no buffering between them use up the three retries.
     */
    private int RetryPlayCount = 0;

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // While buffering and not paused, the loading text shows the percentage, for example
        // Loading replay (42%)... for a replay.
        if(!IsPlayerPaused && !IsPlayedFromBuffering) {
           showLoading(IsReplay ? "Loading replay (" +
                           String.valueOf(percent) + "%)..." :
                   "Loading stream (" + String.valueOf(percent) + "%)...",
                   true);
        }
        // Below 1 percent while playing, a replay pauses and a live stream is stopped and
        // reopened. IsPlayedFromBuffering is cleared so a threshold can start playback again.
        if(percent<1) {
            if(videoPlayer.isPlaying()) {
                    Log.i(TAG, "[onBufferingUpdate] Buffering below 1%, pause player");
                    if(IsReplay)
                    {
                        videoPlayer.pause();
                    }
                    else
                    {
                        videoPlayer.stopPlayback();
                        theUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                replayVideo();
                            }
                        });
                    }
                // After a user seek the stage steps back one, so a stalled replay resumes at a
                // lower threshold again.
                if (isSeekByUser) {
                    if (bufferCycleCount == 1)
                        bufferCycleCount = 0;
                    else if (bufferCycleCount == 2)
                        bufferCycleCount = 1;
                }
            }
            IsPlayedFromBuffering = false;
            startBufferTimestamp = System.currentTimeMillis();
        }
        // Thresholds by stage: a first load at stage 0 ignores 3 percent and starts at 6, moving
        // to stage 1. The next stall needs 13 percent and moves to stage 2, and later stalls need
        // 20. Each start sets IsPlayedFromBuffering so the same load starts only once.
        if ((percent >= 6 &&
                bufferCycleCount == 0) &&
                !videoPlayer.isPlaying() &&
                !IsPlayedFromBuffering &&
                !IsPlayerPaused) {
            Log.i(TAG, "[onBufferingUpdate] Buffering above 6% at first time, resume player");
            bufferCycleCount++;
            playOnBuffering();
        } else if ((percent >= 13 &&
                bufferCycleCount == 1) &&
                !videoPlayer.isPlaying() &&
                !IsPlayedFromBuffering &&
                !IsPlayerPaused) {
            Log.i(TAG, "[onBufferingUpdate] Buffering above 13% at second time, resume player");
            bufferCycleCount++;
            playOnBuffering();
        } else if (percent >= 20 &&
                !videoPlayer.isPlaying() &&
                !IsPlayedFromBuffering &&
                !IsPlayerPaused) {
            Log.i(TAG, "[onBufferingUpdate] Buffering above 20%, resume player");
            bufferCycleCount++;
            playOnBuffering();
        }
        RetryPlayCount = 0;
    }

    /**
     * Hides the cover on the first start, shows replay controls unless the keyboard or share group
     * is up, starts the player if idle and hides the loading text.
     */
    private void playOnBuffering() {
        Log.i(TAG, "[playOnBuffering] ...");
        IsPlayedFromBuffering = true;
        if (playerFirstRun) {
            playerFirstRun = false;
            if(imgFullCover != null)
                imgFullCover.setVisibility(View.GONE);
        }

        if(IsReplay) {
            if(!flagShowHideKeyboard) {
                if(ln_group_share.getVisibility()!= View.VISIBLE)
                    groupReplayDuration.setVisibility(View.VISIBLE);
                else
                    groupReplayDuration.setVisibility(View.GONE);
            }
            else
                groupReplayDuration.setVisibility(View.GONE);
        }
        else
            groupReplayDuration.setVisibility(View.GONE);
        if(!videoPlayer.isPlaying())
            videoPlayer.start();
        showLoading(IsReplay ? "Loading replay (0%)..." : "Loading stream...", false);

    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.i(TAG, "[onSeekComplete] ...");
        showLoading(IsReplay ? "Loading replay (0%)..." : "Loading stream...", true);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i(TAG, "onCompletion called");

        if (IsReplay) {
            if (CurrentPositionMedia < videoPlayer.getDuration() - 5000)
                replayVideo();
            else {
                SetProcessSeekbar(seekBar.getMax());
                ShowStreamOver();
            }
        }


        if (isStreamLiving == 1) {
            theUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    replayVideo();
                }
            });
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "onPrepared called");

        mIsVideoReadyToBePlayed = true;
        internalMediaPlayer = mp;

        if (IsReplay) {
            mp.setPlaybackSpeed(1.0f);
            StreamDuration = videoPlayer.getDuration();
            txtReplayDuration1.setText(Utils.convertSecondsToHMmSs(CurrentPositionMedia / 1000));
            txtReplayDuration2.setText(Utils.convertSecondsToHMmSs(StreamDuration / 1000));

            seekBar.setMax((int) (StreamDuration / 1000));

            if (CurrentPositionMedia > 0 &&
                    CurrentPositionMedia < StreamDuration &&
                    !IsPlayerPaused)
                mp.seekTo(CurrentPositionMedia);
        }
    }

    private void releaseMediaPlayer() {
        Log.i(TAG, "releaseMediaPlayer called");

        // Stopping playback through the view is the only release step here.
        videoPlayer.stopPlayback();
    }

    private void doCleanUp() {
        Log.i(TAG, "doCleanUp called");

        // Resets readiness and first-run state so the cover and replay controls act as on a fresh
        // start.
        mIsVideoReadyToBePlayed = false;
        playerFirstRun = true;
    }

    /**
     * Runs at most once per resume cycle. The live URL is built from the session's play server
     * address, media port and StreamID, and replays use a fixed replay host path instead. Decoding
     * is set to software with a 3 MiB buffer, and all listeners are registered before setVideoURI
     * starts opening the stream.
     */
    private void playVideo() {
        if (IsPlayerSetup)
            return;

        Log.i(TAG, "[playVideo]...");

        IsPlayerSetup = true;
        doCleanUp();

        try {
            String replayServer = "replay.media.example";
            String mediaServer = "rtmp://" + WorkingSession.getInstance().ServiceInfo.PlayServerAddress +
                    ":" + WorkingSession.getInstance().ServiceInfo.MediaPort
                    + "/rslive/" + WorkingSession.getInstance().MyPlayingStream.StreamID;
            if (IsReplay)
                mediaServer = "rtmp://" + replayServer + ":1935/hist_stream/" +
                        WorkingSession.getInstance().MyPlayingStream.StreamID;

            Log.i(TAG, "[playVideo] " + mediaServer);

            videoPlayer.setHardwareDecoder(false);
            videoPlayer.setBufferSize(3 * 1024 * 1024);
            videoPlayer.requestFocus();

            videoPlayer.setOnInfoListener(this);
            videoPlayer.setOnBufferingUpdateListener(this);
            videoPlayer.setOnCompletionListener(this);
            videoPlayer.setOnPreparedListener(this);
            videoPlayer.setOnErrorListener(this);
            videoPlayer.setOnSeekCompleteListener(this);

            Uri video = Uri.parse(mediaServer);
            videoPlayer.setVideoURI(video);
        } catch (Exception e) {
            Log.e(TAG, "[playVideo] error: " + e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the same URL as playVideo and reopens it after stopping; the listeners registered
     * by playVideo stay attached.
     */
    private void replayVideo() {
        doCleanUp();
        try {
            String replayServer = "replay.media.example";
            String mediaServer = "rtmp://" + WorkingSession.getInstance().ServiceInfo.PlayServerAddress +
                    ":" + WorkingSession.getInstance().ServiceInfo.MediaPort
                    + "/rslive/" + WorkingSession.getInstance().MyPlayingStream.StreamID;
            if (IsReplay)
                mediaServer = "rtmp://" + replayServer + ":1935/hist_stream/" +
                        WorkingSession.getInstance().MyPlayingStream.StreamID;

            Log.i(TAG, "[replayVideo] Replay video: " + mediaServer);

            videoPlayer.stopPlayback();
            Uri video = Uri.parse(mediaServer);
            videoPlayer.setVideoURI(video);
        } catch (Exception e) {
            Log.e(TAG, "[replayVideo] error: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                Log.i(TAG, "[MediaPlayer.onInfo] MEDIA_INFO_VIDEO_TRACK_LAGGING: The video is too complex for the decoder");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.i(TAG, "[MediaPlayer.onInfo] MEDIA_INFO_BUFFERING_START");
                break;
            case MediaPlayer.MEDIA_INFO_FILE_OPEN_OK:
                Log.i(TAG, "[MediaPlayer.onInfo] File open OK");
                break;
            case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                Log.i(TAG, "[MediaPlayer.onInfo] MEDIA_INFO_DOWNLOAD_RATE_CHANGED: " + extra + "kb / s");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.i(TAG, "[MediaPlayer.onInfo] MEDIA_INFO_BUFFERING_END. CurrentPositionMedia: " + CurrentPositionMedia + ", StreamDuration: " + StreamDuration);
                if ((playerFirstRun || CurrentPositionMedia < StreamDuration) && !IsPlayerPaused) {
                    playerFirstRun = false;
                    if(imgFullCover != null) {
                        imgFullCover.setVisibility(View.GONE);
                    }
                    showLoading(IsReplay ? "Loading replay..." : "Loading stream...", false);
                    if(IsReplay)
                    {
                        groupReplayDuration.setVisibility(View.VISIBLE);
                    }
                        else
                    {
                        groupReplayDuration.setVisibility(View.GONE);
                    }
                }
                if(!mp.isPlaying())
                    mp.start();
                break;
            default:
                Log.i(TAG, "[MediaPlayer.onInfo] what: " + what + ", extra: " + extra);
                break;
        }
        return true;
    }

    /**
     * Set when playback is given up after errors; onPause then skips stopPlayback, and onResume
     * clears it.
     */
    private boolean IsPlayError = false;
    /**
     * Last result of the live check; 1 makes onCompletion reopen a live stream.
     */
    private int isStreamLiving = 0;

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, String.format(Locale.getDefault(), "[MediaPlayer.onError] what=%d, extra=%d", what, extra));
        switch (what) {
            case -5: // MEDIA_ERROR_IO
                Log.i(TAG, "[MediaPlayer.onError] MEDIA_ERROR_IO");
                break;
            case -1010: // MEDIA_ERROR_UNSUPPORTED
                Log.i(TAG, "[MediaPlayer.onError] MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.i(TAG, "[MediaPlayer.onError] MEDIA_ERROR_UNKNOWN");
                if (extra != -5 && IsReplay) {
                    Log.i(TAG, "reported stream error");
                    secondHandlerThread.reportedStreamError(String.format(Locale.getDefault(),
                            "what: %d, extra: %d", what, extra));
                }
                break;
        }

        if (RetryPlayCount < 3) {
            if (!IsReplay) {
                isStreamLiving = dataCenter.IsStreamLive(WorkingSession.getInstance().MyPlayingStream.ID);
                if (isStreamLiving != 1) {
                    IsPlayError = true;
                    videoPlayer.stopPlayback();
                    secondHandlerThread.stopPlayingAndChat();

                    showLoading("Cannot access stream. Try again later", true);

                    ShowStreamOver();
                    return true;
                }
            }

            RetryPlayCount++;
            theUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    replayVideo();
                }
            });
        } else {
            IsPlayError = true;
            videoPlayer.stopPlayback();
            secondHandlerThread.stopPlayingAndChat();

            showLoading("Cannot access stream. Try again later", true);

            ShowStreamOver();
        }
        return true;
    }

    /* End media player process */

    private void setText(final TextView tv, final String text) {
        if (tv == null || text == null)
            return;

        theUIHandler.post(new Runnable() {
            @Override
            public void run() {
                tv.setText(text);
            }
        });
    }

    /* Begin keyboard event controller */
    private boolean keyboardListenersAttached = false;
    private ViewGroup rootLayout;

    /**
     * Attaches the layout listener once; it needs the content view, because rootLayout is looked
     * up here and used by the listener.
     */
    protected void attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return;
        }

        rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        keyboardListenersAttached = true;
    }

    /**
     * The keyboard counts as shown when the visible frame is shorter than the root view by more
     * than a third of its height; for example root 1920 and visible 1000 give 920, above 640. The
     * flag makes each state change fire only once.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        private boolean flag = false;

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            rootLayout.getWindowVisibleDisplayFrame(r);

            int screenHeight = rootLayout.getRootView().getHeight();
            int heightDifference = screenHeight - (r.bottom - r.top);

            if (heightDifference > (screenHeight / 3))
                // keyboard is shown
            {
                if (!flag) {
                    flag = true;
                    onShowKeyboard(heightDifference);
                }
            } else {
                if (flag) {
                    flag = false;
                    onHideKeyboard();
                }
            }
        }
    };

    /**
     * The bottom margin lifts the send box over the keyboard: keyboard height, minus the status
     * bar height when a soft navigation bar exists, minus sub. isFullScreen was just set true, so
     * sub is -10 in portrait and 0 in landscape; keyboard 900 and status bar 72 in portrait give
     * 838.
     */
    protected void onShowKeyboard(int keyboardHeight) {
        Log.i(TAG, "[onShowKeyboard] " + keyboardHeight);

        if (keyboardHeight <= 0)
            return;

        lastScreenTouch.setToNow();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            btnShowHideChat.setVisibility(View.GONE);
            listChat.setVisibility(View.GONE);
        }
        if(IsReplay)
            groupReplayDuration.setVisibility(View.GONE);

        showFullStuff(false);
        isFullScreen = true;

        LinearLayout.LayoutParams paramsSendBox =
                (LinearLayout.LayoutParams) groupChatBox.getLayoutParams();
        int sub = 0;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            sub = (isFullScreen ? -10 : commandBar.getHeight() + layoutBelowCmd.getHeight());
        } else {
            sub = isFullScreen ? 0 : layoutBelowCmd.getHeight();
        }
        int latestBottomMargin = keyboardHeight -
                (WorkingSession.getInstance().HasSoftNavigationBar ? Utils.getStatusBarHeight(this) : 0) - sub;
        paramsSendBox.setMargins(
                paramsSendBox.leftMargin,
                paramsSendBox.topMargin,
                paramsSendBox.rightMargin,
                latestBottomMargin
        );
        groupChatBox.setLayoutParams(paramsSendBox);
        layoutTopSpace.setVisibility(View.VISIBLE);

        if (WorkingSession.getInstance().MyPlayingStream.IsEnableChat) {
            ImageView chatBubble = (ImageView) findViewById(R.id.play_img_chat_bubble);
            chatBubble.setImageDrawable(getResources().getDrawable(R.drawable.ico_chat2));

            groupChatBox.setBackgroundResource(R.drawable.bkg_sendbox_dark);
        }
    }

    /**
     * Restores the controls to the current full-screen state and the send box margin to 2; in
     * landscape with chat enabled the chat list and toggle come back.
     */
    protected void onHideKeyboard() {
        Log.i(TAG, "[onHideKeyboard] ");

        lastScreenTouch.setToNow();
        showFullStuff(isFullScreen);
        groupChatBox.setBackgroundResource(R.drawable.bkg_sendbox_white);

        LinearLayout.LayoutParams paramsSendBox =
                (LinearLayout.LayoutParams) groupChatBox.getLayoutParams();
        paramsSendBox.setMargins(
                paramsSendBox.leftMargin,
                paramsSendBox.topMargin,
                paramsSendBox.rightMargin,
                2
        );
        groupChatBox.setLayoutParams(paramsSendBox);

        if (WorkingSession.getInstance().MyPlayingStream.IsEnableChat && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            listChat.setVisibility(View.VISIBLE);
            btnShowHideChat.setVisibility(View.VISIBLE);
        }
        if(IsReplay)
            groupReplayDuration.setVisibility(playerFirstRun ? View.GONE : View.VISIBLE);
        else
            groupReplayDuration.setVisibility(View.GONE);
    }

    /**
     * Closes the keyboard for the chat box window and, after the first playback start, shows the
     * replay controls again.
     */
    private void hideKeyboard() {
        // hide keyboard as default
        if (edtChatMsg != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtChatMsg.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if(IsReplay && !playerFirstRun)
            groupReplayDuration.setVisibility(View.VISIBLE);
    }

    /* End keyboard event controller */

    private boolean isPaused = false;

    /**
     * Buckets the height in landscape, or the width in portrait, by the first bound it fits: 480
     * or less gives 480, then 600, 720 and 1080, and anything larger gives 1200. For example 800
     * gives 1080; any other orientation gives an empty string.
     */
    private String DetectScreenSize(int orientation) {
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        String value = "";
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (displaymetrics.heightPixels > 480) {
                if (displaymetrics.heightPixels <= 600) {
                    value = "600";
                } else if (displaymetrics.heightPixels <= 720) {
                    value = "720";
                } else if (displaymetrics.heightPixels <= 1080) {
                    value = "1080";
                } else {
                    value = "1200";
                }
            } else {
                value = "480";
            }

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {

            if (displaymetrics.widthPixels > 480) {
                if (displaymetrics.widthPixels <= 600) {
                    value = "600";
                } else if (displaymetrics.widthPixels <= 720) {
                    value = "720";
                } else if (displaymetrics.widthPixels <= 1080) {
                    value = "1080";
                } else {
                    value = "1200";
                }
            } else {
                value = "480";
            }

        }
        return value;
    }

    /**
     * Posts to the main thread so any thread can call it; each call starts another end screen for
     * result.
     */
    private void ShowStreamOver() {
        Log.i(TAG, "[ShowStreamOver] Stream is over. " + WorkingSession.getInstance().MyPlayingStream.ID);
        theUIHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent it = new Intent(PlayStreamVP.this, PlayStreamEnd.class);
                startActivityForResult(it, STREAM_OVER_REQUEST);
            }
        });
    }

    /**
     * Hides the share options, restores the replay bar for replays and the chat parts when chat is
     * enabled, and closes the keyboard.
     */
    private void hidegroupshare() {
        ln_group_share.setVisibility(View.GONE);
        if(IsReplay)
            groupReplayDuration.setVisibility(View.VISIBLE);
        if (WorkingSession.getInstance().MyPlayingStream.IsEnableChat) {
            groupChatBox.setVisibility(View.VISIBLE);
            listChat.setVisibility(View.VISIBLE);
        }
        Utils.HideKeyBoard(this);
    }

    /**
     * Closes open chat first so the share options replace it, and hides the replay bar and chat
     * parts while they are shown.
     */
    private void showgroupshare() {
        if (flagChatShowing && WorkingSession.getInstance().MyPlayingStream.IsEnableChat)
            toggleChat();
        ln_group_share.setVisibility(View.VISIBLE);
        if(IsReplay)
            groupReplayDuration.setVisibility(View.GONE);
        groupChatBox.setVisibility(View.GONE);
        listChat.setVisibility(View.GONE);
    }
}
