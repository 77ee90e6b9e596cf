/*
 * Publishes camera video and audio to an RTMP server, and coordinates the encoders, the muxer and
 * the connection through the global EventBus. publish opens the client on its own thread, and then
 * the RtmpEvent and EncoderEvent handlers drive the state. PUBLISHED_START_ENCODER builds the
 * encoders and the muxer. Both encoders reporting ready posts PUBLISHED. Error, stop and unpublish
 * events tear everything down. pushMessage forwards messages to the server only while the state is
 * PUBLISHED. When the camera surface pauses, a pre-encoded bitmap clip can stand in for the video,
 * paced by the audio messages. The state field is shared across threads and is guarded by mSync in
 * its helpers.
 */
package com.lorrora.alleVikLib;

import android.graphics.Bitmap;

import com.flazr.io.flv.AudioTag;
import com.flazr.io.flv.VideoTag;
import com.flazr.rtmp.RtmpMessage;
import com.flazr.rtmp.client.ClientOptions;
import com.flazr.rtmp.message.MessageType;
import com.flazr.rtmp.message.MetadataAmf0;
import com.lorrora.alleVikLib.rtmp.Client.PingNetwork;
import com.lorrora.alleVikLib.rtmp.Client.RTMPClient;
import com.lorrora.alleVikLib.rtmp.encoder.AudioFormat;
import com.lorrora.alleVikLib.rtmp.encoder.MediaAudioEncoder;
import com.lorrora.alleVikLib.rtmp.encoder.MediaEncoder;
import com.lorrora.alleVikLib.rtmp.encoder.MediaMuxerWrapper;
import com.lorrora.alleVikLib.rtmp.encoder.MediaVideoEncoder;
import com.lorrora.alleVikLib.rtmp.encoder.bitmap.EncodeBitmap2Avc;
import com.lorrora.alleVikLib.rtmp.view.CameraGLView;

import de.greenrobot.event.EventBus;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

import logger.Log;

public class RtmpPublisher
        implements CameraGLView.SurfaceHandler, CameraGLView.SurfaceHandlerEx {
    private boolean DEBUG = true;
    private String TAG = "RTMP/RtmpPublisher";
    /**
     * Written to the log by the full constructor, together with DESCRIPTION.
     */
    public static String VERSION = "2.0.6";
    public static String DESCRIPTION = "11-Mar-2016: Fixed fire old event ENCODER_ERROR (wait 5s).\r\n" +
            "19-Feb-2016: disable function GLDrawer2D.deleteTex ===> crash some phone.\r\n" +
            "4-Feb-2016: remove event PUBLISHED when switchCamera & Add synchronized for switchCamera.\r\n" +
            "26-Jan-2016: restore function isPublishStarted to public.\r\n" +
            "21-Jan-2016: Remove Red5 rtmp libray. Changed to Flazr rtmp libray.\r\n";

    /**
     * Replaced on every publish. sendMetaData and pushMessage write through it, and initEncoder
     * reads its stream id and channel ids.
     */
    public RTMPClient rtmpClient;
    /**
     * The connection fields below are overwritten by publish before the client is built.
     */
    public String mAppName = "live";
    public String mUser = "";
    public String mPassword = "";
    public String mStreamName = "";
    public String mHost;
    public int mPort;
    public boolean isAuthenticationRequired;
    public static final String RECORD = "record";
    public static final String APPEND = "append";
    public static final String LIVE = "live";
    private int streamId;
    private final Semaphore lock = new Semaphore(1, true);
    private BlockingQueue<byte[]> mQueueFlvPackets = new LinkedBlockingDeque<byte[]>();
    /**
     * Passed to the RTMP client and to both encoders on every build.
     */
    boolean mLogAudioVideoPacket = false;
    /**
     * These defaults are overwritten by the full constructor, and publish hands them to
     * PingNetwork.
     */
    int mPingInterval = 10000,
            mPingTimeOut = 2000,
            mPingMaxRetry = 5;
    /**
     * Started on its own thread by publish. It is stopped and cleared by stop and by every
     * terminal RtmpEvent.
     */
    PingNetwork mPingNetwork;

    /**
     * Serves both as the publisher's own state and as the kind of event posted on the bus. onEvent
     * ignores INFO events, and listeners receive ENCODER_ERROR as ERROR.
     */
    public enum StreamState {
        AUTHENTICATE,
        ERROR,
        STOPPED,
        CONNECTING,
        STREAM_CREATING,
        PUBLISHING,
        PUBLISHED,
        UNPUBLISHED,
        ENCODER_ERROR,
        INFO,
        PUBLISHED_START_ENCODER
    }

    /**
     * Guarded by mSync through setState, getState and isPublishStarted. Its value is INFO from
     * construction until PUBLISHED or a terminal event arrives.
     */
    StreamState state;
    private IRtmpPublisherListener mPublisherListener;
    /**
     * When true, a surface pause switches to the bitmap clip instead of stopping.
     * process_SurfacePaused_2 clears it when the clip cannot start.
     */
    public boolean mAllowShowInterruptStreamOnPause = false;
    /**
     * Replaced by a fresh instance each time an interrupt run starts, so all counters and flags
     * reset per run.
     */
    InterruptInfo mInterruptInfo = new InterruptInfo();

    /**
     * mInterruptRunning marks an active bitmap run, and mAVCConfigSent records whether metadata
     * and config have gone out in this run. mLeftAudio flips on every audio message, so only every
     * second one sends a frame. idxFrame is the index of the last frame sent, and count is the
     * number of frames sent since frame 0 was last forced.
     */
    class InterruptInfo {
        public boolean mInterruptRunning = false;
        public boolean mAVCConfigSent = false;
        public boolean mLeftAudio = false;
        public int idxFrame = -1;
        public int count = 0;

        InterruptInfo() {
        }
    }

    public void setRtmpPublisherListener(IRtmpPublisherListener l) {
        mPublisherListener = l;
    }

    /**
     * Called from onEvent for PUBLISHED_START_ENCODER, PUBLISHED and each terminal state, on the
     * thread that delivered the event.
     */
    public interface IRtmpPublisherListener {
        public void OnPublisherEvent(StreamState state, String message);
    }

    public RtmpPublisher(CameraGLView cameraView, String recordFilePath) {
        this(cameraView, recordFilePath, false);
    }

    /**
     * Uses an AudioFormat built from 44100, 16, 2 and 64000, with ping settings 10000, 2000 and 5.
     */
    public RtmpPublisher(CameraGLView cameraView,
                         String recordFilePath,
                         boolean logAudioVideoPacket
    ) {
        this(cameraView,
                recordFilePath,
                logAudioVideoPacket,
                new AudioFormat(44100, 16, 2, 64000),
                10000,
                2000,
                5
        );

    }

    public RtmpPublisher(CameraGLView cameraView, String recordFilePath,
                         boolean logAudioVideoPacket, AudioFormat audioFormat) {
        this(cameraView,
                recordFilePath,
                logAudioVideoPacket,
                audioFormat,
                10000,
                2000,
                5
        );

    }

    public RtmpPublisher(CameraGLView cameraView, String recordFilePath,
                         boolean logAudioVideoPacket, AudioFormat audioFormat
            , int pingInterval, int pingTimeOut) {
        this(cameraView,
                recordFilePath,
                logAudioVideoPacket,
                audioFormat,
                pingInterval,
                pingTimeOut,
                5
        );

    }

    public RtmpPublisher(CameraGLView cameraView, String recordFilePath,
                         boolean logAudioVideoPacket, AudioFormat audioFormat
            , int pingInterval, int pingTimeOut, int pingMaxRetry) {
        this(cameraView,
                recordFilePath,
                logAudioVideoPacket,
                audioFormat,
                pingInterval,
                pingTimeOut,
                pingMaxRetry,
                null
        );

    }

    /**
     * Static, so every publisher shares it. It is chosen whenever the camera view's ORIENTATION is
     * not 1.
     */
    static EncodeBitmap2Avc mLandscapeEncodeBitmap2Avc = null;

    /**
     * Pre-encodes a bitmap as an AVC clip for use when the surface pauses; a null bitmap leaves
     * the previous clip in place. Example of the rounding: 1920x1080 becomes 1920x1072, since
     * 1080/16 = 67 and 67*16 = 1072.
     */
    public static void setLandscapeBitmap4StreamInterrupted(Bitmap bitmap, int videoWidth, int videoHeight, int videoBitrate, int keyFrameInterval, int frameRate) {
        if (bitmap == null) return;
        // round dimensions down to a multiple of 16
        videoHeight = (videoHeight / 16) * 16;
        videoWidth = (videoWidth / 16) * 16;
        try {
            int bw = bitmap.getWidth(), bh = bitmap.getHeight();
            Bitmap bmp = null;
            // A bitmap already at the rounded size is used as is. Any other bitmap is scaled to
            // the rounded size without filtering.
            if (bh == videoHeight && bw == videoWidth) {
                bmp = Bitmap.createBitmap(bitmap);
            } else {
                bmp = Bitmap.createScaledBitmap(bitmap, videoWidth, videoHeight, false);
            }
            mLandscapeEncodeBitmap2Avc = new EncodeBitmap2Avc(bmp, videoWidth, videoHeight, videoBitrate, keyFrameInterval, frameRate);
        } catch (Exception ex) {
            // Clearing the clip makes process_SurfacePaused_2 refuse to start an interrupt run.
            // The INFO event posted next is ignored by onEvent.
            mLandscapeEncodeBitmap2Avc = null;
            Log.e("RTMP/RtmpPublisher", "setLandscapeBitmap4StreamInterrupted call EncodeBitmap2Avc throw exception ", ex);
            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.INFO, "setLandscapeBitmap4StreamInterrupted | Ex: " + ex.getMessage()));
        }
    }

    /**
     * Static and shared like the landscape clip. It is chosen when the camera view's ORIENTATION
     * is 1.
     */
    static EncodeBitmap2Avc mPortraitEncodeBitmap2Avc = null;

    public static void setPortraitBitmap4StreamInterrupted(Bitmap bitmap, int videoWidth, int videoHeight, int videoBitrate, int keyFrameInterval, int frameRate) {
        if (bitmap == null) return;
        // round dimensions down to a multiple of 16
        videoHeight = (videoHeight / 16) * 16;
        videoWidth = (videoWidth / 16) * 16;
        try {
            int bw = bitmap.getWidth(), bh = bitmap.getHeight();
            Bitmap bmp = null;
            if (bh == videoHeight && bw == videoWidth) {
                bmp = Bitmap.createBitmap(bitmap);
            } else {
                bmp = Bitmap.createScaledBitmap(bitmap, videoWidth, videoHeight, false);
            }
            mPortraitEncodeBitmap2Avc = new EncodeBitmap2Avc(bmp, videoWidth, videoHeight, videoBitrate, keyFrameInterval, frameRate);
        } catch (Exception ex) {
            mPortraitEncodeBitmap2Avc = null;
            Log.e("RTMP/RtmpPublisher", "setPortraitBitmap4StreamInterrupted call EncodeBitmap2Avc throw exception ", ex);
            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.INFO, "setPortraitBitmap4StreamInterrupted | Ex: " + ex.getMessage()));
        }
    }

    /**
     * A pause has three outcomes. During a run already in progress it does nothing. When the
     * interrupt is allowed and possible, it starts a bitmap run and stops video capture. Otherwise
     * it stops publishing.
     */
    private void process_SurfacePaused_2(EncodeBitmap2Avc encodeBitmap2Avc) {
        Log.d(TAG, "process_SurfacePaused_2 mAllowShowInterruptStreamOnPause : " + mAllowShowInterruptStreamOnPause);
        try {
            if (mInterruptInfo == null) {
                return;
            }
            // A second pause during a run must not reset the run's counters or stop the stream.
            if (mInterruptInfo.mInterruptRunning) {
                return;
            }
            if (mAllowShowInterruptStreamOnPause) {
                // Start Interrupted Stream
                if (isPublishStarted() && encodeBitmap2Avc != null && encodeBitmap2Avc.AVCFrames != null) {
                    mInterruptInfo = new InterruptInfo();
                    mInterruptInfo.mInterruptRunning = true;
                    if (mMediaVideoEncoder != null) {
                        // Only video capture is stopped. The audio encoder keeps running, and its
                        // messages reach pushMessage, which paces the bitmap frames.
                        mMediaVideoEncoder.stopCapture(false);
                    }
                } else mAllowShowInterruptStreamOnPause = false;
                return;
            }
            // Marking the run first keeps a repeated pause out while stop runs; stop then clears
            // the flag again.
            mInterruptInfo.mInterruptRunning = true;
            stop("process_SurfacePaused_2");
        } catch (Exception ex) {
            Log.e(TAG, "process_SurfacePaused_2 call EncodeBitmap2Avc throw exception ", ex);
            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.INFO, "process_SurfacePaused_2 | Ex: " + ex.getMessage()));
        }
    }

    protected final Object mSync = new Object();

    /**
     * Called by pushMessage after each audio message. Example with 3 frames and mFrameRate 4: sent
     * calls pick indices 0,1,2,1,0,1,2,1,0. After the last frame the index wraps to 1, and frame 0
     * comes back only when count reaches mFrameRate.
     */
    void sendInterruptStreamFollowAudio(EncodeBitmap2Avc encodeBitmap2Avc) {
        try {
            if (!mInterruptInfo.mInterruptRunning) {
                if (DEBUG) Log.d(TAG, "sendInterruptStreamFollowAudio mSurfacePaused = false");
                return;
            }
            // The first call of each pair only flips the flag, which halves the video rate
            // relative to audio messages.
            if (mInterruptInfo.mLeftAudio == false) {
                // is not time to send video packet
                mInterruptInfo.mLeftAudio = !mInterruptInfo.mLeftAudio;
                return;
            }
            mInterruptInfo.mLeftAudio = !mInterruptInfo.mLeftAudio;
            // Each run starts with metadata sized to the clip and its AVC config, before any
            // frame.
            if (!mInterruptInfo.mAVCConfigSent) {
                sendMetaData(encodeBitmap2Avc.mVideoWidth
                        , encodeBitmap2Avc.mVideoHeight
                        , encodeBitmap2Avc.mBitRate, encodeBitmap2Avc.mFrameRate
                );
                mMediaVideoEncoder.pushMessage(encodeBitmap2Avc.AVCConfig.Buffer, encodeBitmap2Avc.AVCConfig.Buffer.length);
                mInterruptInfo.mAVCConfigSent = true;
                // Starting at -1 makes the first increment send frame 0.
                mInterruptInfo.idxFrame = -1;
            }
            if (mInterruptInfo.idxFrame < encodeBitmap2Avc.AVCFrames.size() - 1) {
                mInterruptInfo.idxFrame += 1;
            } else mInterruptInfo.idxFrame = 1;
            // Forces frame 0 every mFrameRate frames, overriding the normal step.
            if (mInterruptInfo.count == encodeBitmap2Avc.mFrameRate) {
                mInterruptInfo.idxFrame = 0;
                mInterruptInfo.count = 0;
            }
            mInterruptInfo.count++;
            EncodeBitmap2Avc.AVCFrame avcFrame = encodeBitmap2Avc.AVCFrames.get(mInterruptInfo.idxFrame);
            mMediaVideoEncoder.pushMessage(avcFrame.Buffer, avcFrame.Buffer.length);
        } catch (Exception ex) {
            Log.e(TAG, "sendInterruptStreamFollowAudio", ex);
            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.ERROR, "sendInterruptStreamFollowAudio | Ex: " + ex.getMessage()));
        }
    }

    /**
     * True from publish until stop. While false, onEvent drops PUBLISHED and
     * PUBLISHED_START_ENCODER.
     */
    boolean mStarted = false;

    /**
     * Registers on the bus, where a failure is only logged and publish registers again. It then
     * sets state INFO and attaches itself to the camera view as both kinds of surface handler.
     */
    public RtmpPublisher(CameraGLView cameraView, String recordFilePath,
                         boolean logAudioVideoPacket, AudioFormat audioFormat
            , int pingInterval, int pingTimeOut, int pingMaxRetry, Bitmap bitmap
    ) {
        Log.d(TAG, "Version: " + VERSION);
        Log.d(TAG, "Info: [21-Jan-2015] " + DESCRIPTION);
        try {
            Log.d(TAG, "constructor register EventBus [PublisherEventBus MuxerEvent & EncoderEvent]");
            EventBus.getDefault().register(this);
        } catch (Exception ex) {
            Log.d(TAG, "constructor register EventBus throw exception " + ex.toString());
        }
        mLogAudioVideoPacket = logAudioVideoPacket;
        // Keeps an AudioFormat built from the argument. sendMetaData and every audio encoder read
        // it.
        mAudioFormat = new AudioFormat(audioFormat);
        setState(StreamState.INFO);
        mCameraGLView = cameraView;
        mCameraGLView.addSurfaceHandler(this);
        mCameraGLView.addSurfaceHandlerEx(this);
        mMp4RecordFilePath = recordFilePath;
        mPingInterval = pingInterval;
        mPingTimeOut = pingTimeOut;
        mPingMaxRetry = pingMaxRetry;
    }

    private boolean cameraSwitching = false;

    @Override
    public void onSurfacePause() {
        // ORIENTATION 1 selects the portrait clip, and any other value selects the landscape one.
        if (mCameraGLView.ORIENTATION == 1)
            process_SurfacePaused_2(mPortraitEncodeBitmap2Avc);
        else
            process_SurfacePaused_2(mLandscapeEncodeBitmap2Avc);
    }

    @Override
    public void onSurfaceResume() {
        // Only logs. Resuming from an interrupt run happens in onPreviewStarted.
        Log.d(TAG, "onSurfaceResume");
    }

    /**
     * Set by onReady for each media type. Both must be set before PUBLISHED is posted, and they
     * are then cleared together.
     */
    boolean bVideoReady = false, bAudioReady = false;

    /**
     * While published, this ends the interrupt run and drops the encoders and muxer. The rebuild
     * follows once both encoders report onStopped, which posts PUBLISHED_START_ENCODER.
     */
    @Override
    public void onPreviewStarted() {
        if (DEBUG) Log.d(TAG, "onPreviewStarted RTMP State: " + state);
        if (isPublishStarted()) {
            if (mInterruptInfo != null) {
                mInterruptInfo.mInterruptRunning = false;
            }
            stopRecording();
            return;
        }
    }

    @Override
    public void onSurfaceCreated() {
    }

    @Override
    public void onSurfaceChanged() {
    }

    @Override
    public void onSurfaceDestroyed() {
    }

    /**
     * Stores the connection settings and starts the ping thread. It then builds a live-publish
     * client and connects it on a new thread. Construction failures post ERROR.
     */
    public void publish(String host, int port, String appName, String streamName, String userName,
                        String password) {
        this.mHost = host;
        this.mPort = port;
        this.mAppName = appName;
        this.mUser = userName;
        this.mPassword = password;
        this.mStreamName = streamName;
        // Resetting to INFO lifts onEvent's block on terminal states from an earlier session. stop
        // also uses INFO to recognise a connection still in progress.
        setState(StreamState.INFO);
        // Terminal events unregister the publisher, so a new publish has to register again.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        mPingNetwork = new PingNetwork(this.mHost, this.mPort
                , mPingInterval, mPingTimeOut, mPingMaxRetry
        );
        new Thread(mPingNetwork, "Publisher Ping Network").start();

        try {
            ClientOptions opt = new ClientOptions(mHost, mPort, mAppName, mStreamName, userName, password, null, false, null);
            opt.publishLive();
            this.rtmpClient = new RTMPClient(mLogAudioVideoPacket, opt);
            // No branch of onEvent handles CONNECTING, so the state stays INFO until PUBLISHED or
            // a terminal event arrives.
            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.CONNECTING, "Connect " + mHost + " port " + mPort + " appName " + mAppName));
            // Set before the connect thread starts, so events from this connection are not
            // dropped.
            mStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the caller's thread, so publish returns once the thread has
                    // started.
                    rtmpClient.connect();
                }
            }).start();
        } catch (Exception ex) {
            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.ERROR, "RtmpPublisher.createRTMPClient | Ex: " + ex.getMessage()));
        }
    }


    public void stop() {
        stop("N/A");
    }

    /**
     * Stops the ping thread and ends any interrupt run. Disconnects if published or still
     * connecting. The disconnect runs on its own thread, and STOPPED is posted only after it
     * returns.
     */
    public void stop(String info) {
        try {
            if (DEBUG) Log.d(TAG, "stop [" + info + "]");
            if (mPingNetwork != null) {
                mPingNetwork.stop();
                mPingNetwork = null;
            }
            if (DEBUG) Log.d(TAG, "_stop begin...");
            // From here on, onEvent drops late PUBLISHED and PUBLISHED_START_ENCODER events.
            mStarted = false;
            if (mInterruptInfo != null) {
                mInterruptInfo.mInterruptRunning = false;
            }


            // Disconnects only when published, or while connecting with a client and state still
            // INFO. After a terminal state nothing is disconnected or posted.
            if (isPublishStarted() || (rtmpClient != null && getState() == StreamState.INFO)) {
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (rtmpClient != null) {
                            rtmpClient.disconnect();
                        }
                        // onEvent handles this STOPPED like any terminal event: it tears down
                        // recording, sets the state, notifies the listener and unregisters.
                        EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.STOPPED, "unpublish & disconnect"));
                    }
                };
                new Thread(r).start();
            }
        } catch (Exception ex) {
            if (DEBUG) Log.e(TAG, "_stop", ex);
            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.ERROR, "RtmpPublisher._stop | Ex: [" + ex.getMessage() + "]"));
        } finally {
            if (DEBUG) Log.d(TAG, "_stop end.");
        }
    }

    /**
     * EventBus finds this handler by its onEvent name and RtmpEvent parameter type, and runs it
     * for every RtmpEvent posted by any publisher.
     */
    public void onEvent(PublisherEventBus.RtmpEvent event) {
        try {
            StreamState cs = getState();
            // Once terminal, every event is swallowed until publish resets the state.
            // ENCODER_ERROR is not in this list, so events after it still run.
            if (cs == StreamState.ERROR || cs == StreamState.STOPPED || cs == StreamState.UNPUBLISHED) {
                if (DEBUG) Log.d(TAG, "onEvent Current State:" + cs + " RtmpEvent[State:" + event.State + " Message:" + event.Message + "] ==> return");
                return;
            }
            if (DEBUG)
                Log.d(TAG, "onEvent Current State:" + cs + " RtmpEvent[State:" + event.State + " Message:" + event.Message + "]");

            if (event.State == StreamState.INFO)
                return;
            // The events are global: a publisher not started, or stopped, leaves another
            // session's start to the publisher it belongs to.
            if (!mStarted && (event.State == StreamState.PUBLISHED_START_ENCODER || event.State == StreamState.PUBLISHED))
                return;
            // Builds the encoders and muxer and sends metadata from the camera view's settings.
            // The state is left unchanged, so after an encoder restart it stays PUBLISHED.
            if (event.State == StreamState.PUBLISHED_START_ENCODER) {
                initEncoder();
                sendMetaData(mCameraGLView.mVideoWidth, mCameraGLView.mVideoHeight,
                        mCameraGLView.mVideoBitRate, mCameraGLView.mMaxFrameRate
                );
                startRecording();
                if (mPublisherListener != null) {
                    mPublisherListener.OnPublisherEvent((event.State == StreamState.ENCODER_ERROR ? StreamState.ERROR : event.State), event.Message);
                }
                return;
            }
            if (event.State == StreamState.PUBLISHED) {
                // The camera view gets the same state. From now on pushMessage forwards messages.
                setState(event.State);
                mCameraGLView.setState(event.State);
                if (mPublisherListener != null) {
                    mPublisherListener.OnPublisherEvent((event.State == StreamState.ENCODER_ERROR ? StreamState.ERROR : event.State), event.Message);
                }
                return;
            }
            // All four states tear down the same way: the ping stops, recording stops, the state
            // is set and the listener is told.
            if (event.State == StreamState.ENCODER_ERROR || event.State == StreamState.ERROR || event.State == StreamState.STOPPED || event.State == StreamState.UNPUBLISHED) {
                if (mPingNetwork != null) {
                    mPingNetwork.stop();
                    mPingNetwork = null;
                }
                stopRecording();
                setState(event.State);
                mCameraGLView.setState(event.State);
                if (mPublisherListener != null) {
                    mPublisherListener.OnPublisherEvent((event.State == StreamState.ENCODER_ERROR ? StreamState.ERROR : event.State), event.Message);
                }
                // A state that drops every later event lets go of the bus until publish registers
                // again. After ENCODER_ERROR the STOPPED of its own stop still comes.
                if (event.State != StreamState.ENCODER_ERROR)
                    EventBus.getDefault().unregister(this);
                return;
            }
        } catch (Exception ex) {
            if (DEBUG)
                Log.e(TAG, "onEvent(RtmpEvent) State:" + event.State + " Message " + event.Message + " throw Exception: ", ex);
        }
    }

    /**
     * Rebuilt by initEncoder and dropped by stopRecording. The bitmap run also pushes its frames
     * through the video encoder.
     */
    MediaVideoEncoder mMediaVideoEncoder;
    MediaAudioEncoder mMediaAudioEncoder;
    CameraGLView mCameraGLView;

    /**
     * Stops recording, then reconfigures the camera view. While published, new encoders come
     * through the onStopped path that posts PUBLISHED_START_ENCODER.
     */
    public void changeVideoPreview(int width, int height, int
            rotation, int frameRate, int iFrameIntervals, int videoBitRate) {
        try {
            Log.d(TAG, "changeVideoPreview " + width + "x" + height +
                    " rotation " + rotation +
                    " framerate " + frameRate +
                    " frameInterval " + iFrameIntervals +
                    " videoBitrate " + videoBitRate
            );
            stopRecording();
            mCameraGLView.setPreviewSize(width, height, rotation);
            mCameraGLView.setFrameRate(frameRate);
            mCameraGLView.setKeyFrameInterval(iFrameIntervals);
            mCameraGLView.setVideoBitrate(videoBitRate);
            mCameraGLView.updateViewport();
        } catch (Exception e) {
            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.ERROR, "changeVideoPreview | Ex: " + e.getMessage()));
        }
    }

    /**
     * onStopped counts stopped encoders, onPrepared hands the video encoder to the camera view,
     * onReady counts ready encoders, and onError ends the session.
     */
    public void onEvent(PublisherEventBus.EncoderEvent event) {
        try {
            // every publisher hears every encoder: only its own count
            if (event.Encoder.mRtmpPublisher != this)
                return;
            switch (event.Action) {
                case onStopped:
                    if (DEBUG)
                        Log.d(TAG, "EncoderEvent onStopped state=" + state + " onVideoStopped=" + onVideoStopped + " onAudioStopped=" + onAudioStopped + " encoder=" + event.Encoder);
                    if (event.Type == MediaEncoder.MediaType.VIDEO) {
                        // Detaching the video encoder from the camera view stops frames being
                        // routed to it.
                        mCameraGLView.setVideoEncoder(null);
                        onVideoStopped = true;
                    } else if (event.Type == MediaEncoder.MediaType.AUDIO) {
                        onAudioStopped = true;
                    }
                    // Needs both media types in either order. The flags are cleared before the
                    // publish check, so the next pair starts from zero.
                    if (onAudioStopped && onVideoStopped) {
                        onVideoStopped = false;
                        onAudioStopped = false;
                        if (!isPublishStarted())
                            return;
                        EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.PUBLISHED_START_ENCODER, "EncoderEvent onStopped | state[PUBLISHED] | send PUBLISHED_START_ENCODER"));
                    }
                    break;
                case onPrepared:
                    if (DEBUG) Log.d(TAG, "EncoderEvent onPrepared encoder=" + event.Encoder);
                    if (event.Type == MediaEncoder.MediaType.VIDEO) {
                        // The camera view feeds frames to the video encoder once it is prepared.
                        mCameraGLView.setVideoEncoder((MediaVideoEncoder) event.Encoder);
                    }
                    break;
                case onReady:
                    if (DEBUG) Log.d(TAG, "EncoderEvent onReady encoder=" + event.Encoder);
                    if (event.Type == MediaEncoder.MediaType.AUDIO) {
                        bAudioReady = true;
                    } else {
                        bVideoReady = true;
                    }
                    // After an encoder restart the state is already PUBLISHED, so no second
                    // PUBLISHED is posted.
                    if (bAudioReady && bVideoReady) {
                        bVideoReady = bAudioReady = false;
                        if (!isPublishStarted())
                            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.PUBLISHED, "NetStream.Publish.Start"));
                    }
                    break;
                case onError:
                    if (DEBUG)
                        Log.d(TAG, "EncoderEvent onError encoder=" + event.Encoder + " message:" + event.Message);
                    // ENCODER_ERROR is posted before stop. stop only disconnects while the state
                    // is still PUBLISHED or connecting, and the event is delivered through the
                    // bus, so the state may not yet have changed.
                    EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.ENCODER_ERROR, "EncoderEvent " + event.Type + " " + event.Message));
                    stop("ENCODER_ERROR " + event.Message);
                    break;
            }
        } catch (Exception ex) {
            // Any failure here becomes ERROR, which ends the session through onEvent.
            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.ERROR, " EncoderEvent " + event.Action + " " + event.Type + " | Ex: [" + ex.getMessage() + "]"));
        }
    }

    AudioFormat mAudioFormat;
    /**
     * Reset together once both are true. Until then a single stop does nothing.
     */
    boolean onAudioStopped = false, onVideoStopped = false;

    protected void sendMetaData(int width, int height, int bitRate, int frameRate) {
        try {
            Map<Object, Object> params = new LinkedHashMap<>();
            params.put("encoder", "Lavf55.19.104");
            params.put("filesize", 0);
            params.put("duration", 0);
            params.put("hasVideo", true);
            params.put("width", width);
            params.put("height", height);
            params.put("framerate", frameRate);
            params.put("videoframerate", frameRate);

            params.put("videodatarate", bitRate);
            // Codec ids come from the FLV tag enums, so they match the AVC and AAC data the
            // encoders produce.
            params.put("videocodecid", VideoTag.CodecType.AVC.intValue());
            params.put("audiocodecid", AudioTag.CodecType.AAC.intValue());

            // Any channel count other than 1 is reported as stereo.
            params.put("stereo", mAudioFormat.Channel != 1);
            params.put("hasAudio", true);
            params.put("aacaot", mAudioFormat.Channel);
            params.put("audiosamplerate", mAudioFormat.SampleRate);
            params.put("audiosamplesize", mAudioFormat.ChannelSize);
            params.put("audiochannels", mAudioFormat.Channel);
            // Integer division to kbit/s, for example 64000 becomes 64 and 96500 becomes 96.
            params.put("audiodatarate", (mAudioFormat.BitRate / 1000));
            MetadataAmf0 framemetaData = new MetadataAmf0("@setDataFrame", "onMetaData", params);
            rtmpClient.writeMetadata(framemetaData);
        } catch (Exception e) {
            Log.e(TAG, "@SetDataFrame", e);
            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.ERROR, "@SetDataFrame | Ex:" + e.getMessage() + "]"));
        }
    }

    /**
     * Handed to a new MediaMuxerWrapper on every initEncoder.
     */
    String mMp4RecordFilePath;

    /**
     * Creates a new muxer and both encoders, tied to the client's stream id and channel ids. The
     * two try blocks are independent, so a video failure still lets audio be built, and each
     * failure posts ERROR.
     */
    private void initEncoder() {
        if (DEBUG) Log.d(TAG, "initEncoder");
        try {
            mMuxer = new MediaMuxerWrapper(mMp4RecordFilePath);
            mMediaVideoEncoder = new MediaVideoEncoder(
                    this,
                    mMuxer,
                    mCameraGLView.mCameraWidth,
                    mCameraGLView.mCameraHeight,
                    mCameraGLView.mPreviewWidth,
                    mCameraGLView.mPreviewHeight,
                    mCameraGLView.mVideoWidth,
                    mCameraGLView.mVideoHeight,
                    mCameraGLView.mRotation,
                    mCameraGLView.mMaxFrameRate,
                    mCameraGLView.mKeyFrameInterval,
                    mCameraGLView.mVideoBitRate,
                    mLogAudioVideoPacket);
            mMediaVideoEncoder.setStreamId(rtmpClient.streamId);
            mMediaVideoEncoder.setChannelId(rtmpClient.videoChannelId);
            // Hands over the timestamps that stopRecording saved from the previous encoder, which
            // are zero on the first build.
            mMediaVideoEncoder.setTimespan(mVideoFirstTimestamp, mVideoLastTimestamp);
        } catch (Exception ex) {
            if (DEBUG) Log.e(TAG, "new MediaVideoEncoder", ex);
            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.ERROR, "new MediaVideoEncoder is Failed | Ex: [" + ex.getMessage() + "]"));
        }
        try {
            mMediaAudioEncoder = new MediaAudioEncoder(this, mMuxer, mAudioFormat, mLogAudioVideoPacket);
            mMediaAudioEncoder.setStreamId(rtmpClient.streamId);
            mMediaAudioEncoder.setChannelId(rtmpClient.audioChannelId);
            mMediaAudioEncoder.setTimespan(mAudioFirstTimestamp, mAudioLastTimestamp);
        } catch (Exception ex) {
            if (DEBUG) Log.e(TAG, "new MediaAudioEncoder", ex);
            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.ERROR, "new MediaAudioEncoder is Failed | Ex: [" + ex.getMessage() + "]"));
        }
    }

    /**
     * prepare the muxer and start recording
     */
    private void startRecording() {
        if (DEBUG) Log.d(TAG, "startRecording ");
        try {
            // Skipped when there is no muxer.
            if (mMuxer != null) {
                mMuxer.prepare();
                mMuxer.startRecording();
            }
        } catch (Exception ex) {
            if (DEBUG) Log.e(TAG, "muxer.prepare & muxer.startRecording", ex);
            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.ERROR, "muxer.prepare & muxer.startRecording is Failed  | Ex: [" + ex.getMessage() + "]"));
        }
    }

    /**
     * keep the encoder timestamps, release the encoders and stop the muxer
     */
    private void stopRecording() {
        if (DEBUG) Log.d(TAG, "stopRecording ");
        try {
            if (mMediaVideoEncoder != null) {
                // The timestamps are read before the reference is dropped so the next initEncoder
                // can pass them on.
                mVideoFirstTimestamp = mMediaVideoEncoder.firstTimestamp;
                mVideoLastTimestamp = mMediaVideoEncoder.lastTimestamp;
                mMediaVideoEncoder = null;
            }
            if (mMediaAudioEncoder != null) {
                mAudioFirstTimestamp = mMediaAudioEncoder.firstTimestamp;
                mAudioLastTimestamp = mMediaAudioEncoder.lastTimestamp;
                mMediaAudioEncoder = null;
            }
            if (mMuxer != null) {
                // Only the muxer gets a stop call here. The encoders are just dereferenced.
                mMuxer.stopRecording();
                mMuxer = null;
            }
        } catch (Exception ex) {
            if (DEBUG) Log.e(TAG, "stopRecording", ex);
            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.ERROR, "RtmpPublisher muxer.stopRecording() | Ex: [" + ex.getMessage() + "]"));
        }

    }

    /**
     * Zero until the first stopRecording, then overwritten by each later one.
     */
    long mVideoFirstTimestamp = 0, mVideoLastTimestamp = 0,
            mAudioFirstTimestamp = 0, mAudioLastTimestamp = 0;
    MediaMuxerWrapper mMuxer;
    /**
     * @param thread
     * @param timeout: millisecond
     */
    private void stopThread(Thread thread, long timeout) {
        if (thread != null) {
            while (thread.isAlive()) {
                try {
                    thread.join(timeout);
                } catch (final InterruptedException e) {
                    // ignore
                }
                if (thread.isAlive()) {
                    thread.interrupt();
                    try {
                        thread.join();
                    } catch (final InterruptedException e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Reads under mSync. Only PUBLISHED counts; CONNECTING-era INFO and every terminal state
     * return false.
     */
    public boolean isPublishStarted() {
        synchronized (mSync) {
            return state == StreamState.PUBLISHED;
        }
    }

    private void setState(StreamState value) {
        synchronized (mSync) {
            state = value;
        }
    }

    private StreamState getState() {
        synchronized (mSync) {
            return state;
        }
    }

    /**
     * Messages are dropped unless PUBLISHED. After an audio message is written during an interrupt
     * run, the bitmap clip for the current orientation gets its turn. Failures post ERROR, which
     * ends the session.
     */
    public void pushMessage(RtmpMessage message) {
        try {
            if (!isPublishStarted())
                return;
            rtmpClient.writeToStream(message);
            if (message.getHeader().getMessageType() == MessageType.AUDIO) {
                if (mInterruptInfo != null && mInterruptInfo.mInterruptRunning && isPublishStarted())
                    if (mCameraGLView.ORIENTATION == 1)
                        sendInterruptStreamFollowAudio(mPortraitEncodeBitmap2Avc);
                    else
                        sendInterruptStreamFollowAudio(mLandscapeEncodeBitmap2Avc);
            }
        } catch (Exception ex) {
            Log.e(TAG, "pushMessage", ex);
            EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(StreamState.ERROR, "RtmpPublisher pushMessage | Ex: [" + ex.getMessage() + "]"));
        }
    }
}
