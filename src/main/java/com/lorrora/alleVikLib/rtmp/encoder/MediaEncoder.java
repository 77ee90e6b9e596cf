/*
 * Base for one audio or video encoder that runs a MediaCodec on its own Looper thread and sends
 * each encoded buffer to an optional MP4 muxer and, as RTMP Audio or Video messages, to the
 * publisher. The constructor starts that thread and blocks until run() has built the handler.
 * Capture is turned on by startCapture; each frameAvailableSoon posts a message so that drain runs
 * on the encoder thread, and stopCapture posts the stop message that drains, ends the stream,
 * releases the codec and quits the looper. Muxer state arrives as MuxerEvents on the default
 * EventBus and is passed on as EncoderEvents.
 */
package com.lorrora.alleVikLib.rtmp.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.flazr.rtmp.RtmpMessage;
import com.flazr.rtmp.message.Audio;
import com.flazr.rtmp.message.Video;
import com.lorrora.alleVikLib.PublisherEventBus;
import com.lorrora.alleVikLib.RtmpPublisher;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import logger.Log;

public abstract class MediaEncoder implements Runnable {
    private final boolean DEBUG = true; // TODO set false on release
    private final String TAG = "RTMP/MediaEncoder";
    public static enum MediaType {VIDEO, AUDIO};
    protected final Object mSync = new Object();
    protected int mRequestDrain;
    /**
     * Each dequeue waits up to 10 ms; drainCodec's retry limits are counted in these waits.
     */
    protected static final int TIMEOUT_USEC = 10000;	// 10[msec]
    protected static final int MSG_FRAME_AVAILABLE = 1;
    
    protected static final int MSG_STOP_RECORDING = 9;

    public static long mTotalDeltaTimeVideoSent = 0, mTotalDeltaTimeAudioSent = 0;
    
    protected MediaCodec mMediaCodec;
    
    public int ChannelId, StreamId;
    public RtmpPublisher mRtmpPublisher;	
    
	MediaType mMediaType;
	
	
    protected volatile boolean mIsCapturing;
    protected volatile boolean mRequestStop;
    protected boolean mIsEOS;
    protected boolean mMuxerStarted;
    
    public long firstTimestamp = 0, lastTimestamp = 0;
    
    protected final WeakReference<MediaMuxerWrapper> mWeakMuxer;
    protected MediaCodec.BufferInfo mBufferInfo;
    
    
    public MediaEncoder(RtmpPublisher aRtmpPublisher, MediaType aMediaType, MediaMuxerWrapper muxer) {
    	mRtmpPublisher = aRtmpPublisher;
    	 
    	// Registration lets onEvent receive MuxerEvents; failures are ignored, and run()
    	// unregisters when the thread ends.
    	try {EventBus.getDefault().register(this); } catch (Exception e) {}
    	mMediaType = aMediaType;
    	// With a null muxer no encoder thread is started and the constructor returns at once.
    	if (muxer == null) {
    		if (DEBUG) Log.d(TAG, "MediaMuxerWrapper is null");
    		mWeakMuxer = null;
    		return;
    	}
    	
        mWeakMuxer = new WeakReference<MediaMuxerWrapper>(muxer);
        muxer.addEncoder(this);
        // The lock is held while the thread starts, so run() cannot call notify before wait() has
        // released mSync; the notify is never missed.
        synchronized (mSync) {
            mBufferInfo = new MediaCodec.BufferInfo();
            new Thread(this, "Media " + mMediaType + " Encoder").start();
            try {
            	mSync.wait();
            } catch (InterruptedException ex) {
				// If interrupted, an onError event is posted and the constructor returns, possibly
				// before the handler exists.
				EventBus.getDefault().post(new PublisherEventBus.EncoderEvent(mMediaType, PublisherEventBus.EncoderEvent.EncoderAction.onError, this, "MediaEncoder: " + ex.toString()));          	            }
            
        }
        
    }
    
    public void setChannelId(int aChannelId){
    	ChannelId = aChannelId;
    }
    public void setStreamId(int aStreamId){
    	StreamId = aStreamId;
    }
    
    public void setTimespan(long t1, long t2) {
        firstTimestamp = t1;
        lastTimestamp = t2;
    }  



    public void startCapture() {
        if (DEBUG) Log.d(TAG, mMediaType + " startCapture");
        // Milliseconds from nanoTime; set only when still 0, so a value given through setTimespan
        // is kept.
        if (firstTimestamp == 0) {
            firstTimestamp = System.nanoTime() / 1000000;
        }
        synchronized (mSync) {
            mIsCapturing = true;
            mRequestStop = false;
            mSync.notifyAll();
        }
    }    

    /**
     * forceStopMuxer is kept in mForceStopMuxer and decides whether release() stops the muxer. The call is
     * ignored if capture never started or a stop is already pending.
     */
    public void stopCapture(boolean forceStopMuxer) {
        if (DEBUG) Log.d(TAG, mMediaType + " stopCapture");
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) {
                return;
            }
            // Remembered for release(), which runs later on the encoder thread.
            mForceStopMuxer=forceStopMuxer;
            mRequestStop = true;
            mSync.notifyAll();
            // ハンドラにも通知
            mEncoderHandler.removeMessages(MSG_FRAME_AVAILABLE);
            mEncoderHandler.sendEmptyMessage(MSG_STOP_RECORDING);
        }
    }
    
    public final void handleStopRecording() {
        if (DEBUG) Log.d(TAG, mMediaType + " handleStopRecording");
        // Flushes pending output first, then ends input, then the second drain waits for the
        // end-of-stream buffer before the codec is released.
        drain();
        signalEndOfInputStream();
        drain();
        release();
    }	
    
    protected void release() {
        if (DEBUG) Log.d(TAG, mMediaType + " release:");
        // Cleared first so that any drainCodec loop stops.
        mIsCapturing = false;
         	if (mMediaCodec != null) {
        		try {
        			if (DEBUG) Log.d(TAG, mMediaType+ " release -- mMediaCodec.stop()");
        			mMediaCodec.stop();
        			if (DEBUG) Log.d(TAG, mMediaType+ " release -- mMediaCodec.release()");
        			mMediaCodec.release();
        			if (DEBUG) Log.d(TAG, mMediaType+ " release -- set mMediaCodec = null");
        			mMediaCodec = null;
                } catch (Exception e) {
                	if (DEBUG) Log.e(TAG, mMediaType+ " failed releasing MediaCodec", e);
                    EventBus.getDefault().post(new PublisherEventBus.EncoderEvent(this.mMediaType, PublisherEventBus.EncoderEvent.EncoderAction.onError, this, "failed releasing MediaCodec" + e.toString()));
                }
        	}
        	
        	// The muxer is stopped only if a stop with forceStopMuxer=true was requested and the muxer has
        	// reported onReady.
        	if (mForceStopMuxer && mMuxerStarted) {
                final MediaMuxerWrapper muxer = mWeakMuxer != null ? mWeakMuxer.get() : null;
                if (muxer != null) {
                    try {
                    	if (DEBUG) Log.d(TAG, mMediaType+ " release -- muxer.stop()");
                    	
                        muxer.stop();
                    } catch (Exception e) {
                    	if (DEBUG) Log.e(TAG, mMediaType+ " failed stopping muxer", e);
                        EventBus.getDefault().post(new PublisherEventBus.EncoderEvent(this.mMediaType, PublisherEventBus.EncoderEvent.EncoderAction.onError, this, "failed stopping muxer" + e.toString()));
                    }
                }
            }
        	// With mBufferInfo null, later drainCodec calls return at once.
        	mBufferInfo = null;
        if (DEBUG) Log.d(TAG, mMediaType + " release -- [Finished]");
            
    }
    
    /**
     * Any MuxerEvent posted on the default bus reaches every registered encoder; onReady lets
     * release() stop the muxer, and onError prevents it.
     */
    public void onEvent(PublisherEventBus.MuxerEvent aMuxerEvent) {
        if (aMuxerEvent.Action == PublisherEventBus.MuxerEvent.MuxerAction.onReady) {
            mMuxerStarted = true;
            EventBus.getDefault().post(new PublisherEventBus.EncoderEvent(this.mMediaType, PublisherEventBus.EncoderEvent.EncoderAction.onReady, this, ""));          	            
        } else if (aMuxerEvent.Action == PublisherEventBus.MuxerEvent.MuxerAction.onError) {
            mMuxerStarted = false;
            EventBus.getDefault().post(new PublisherEventBus.EncoderEvent(this.mMediaType, PublisherEventBus.EncoderEvent.EncoderAction.onError, this, aMuxerEvent.Message));          	            
        } 
    }    
    
    abstract void prepare();
    
    /**
     * Defaults to true, so release() may stop the muxer unless stopCapture(false) is called.
     */
    boolean mForceStopMuxer = true;
    
    /**
     * Returns false, and posts nothing, while not capturing or once a stop is pending; otherwise
     * the drain happens later on the encoder thread.
     */
    public boolean frameAvailableSoon() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) {
                return false;
            }
            mEncoderHandler.sendEmptyMessage(MSG_FRAME_AVAILABLE);
        }
        return true;
    }   
    
/**
     * encoding loop on private thread
     */
    @Override
    public void run() {
        // The handler must be created after Looper.prepare so that it is bound to this thread's
        // looper.
        Looper.prepare();
        synchronized (mSync) {
            mEncoderHandler = new EncoderHandler(this);
            mRequestStop = false;
            mSync.notify();
        }
        // Blocks here handling messages until MSG_STOP_RECORDING quits the looper.
        Looper.loop();
        if (DEBUG) Log.d(TAG, mMediaType+ " Encoder thread exiting");
        // Marks the encoder stopped so that later frameAvailableSoon or stopCapture calls return
        // without posting.
        synchronized (mSync) {
            mIsCapturing = false;
            mRequestStop = true;
            mEncoderHandler = null;
        }
        
        try {
        	EventBus.getDefault().post(new PublisherEventBus.EncoderEvent(this.mMediaType, PublisherEventBus.EncoderEvent.EncoderAction.onStopped, this, ""));
        } catch (Exception ex) {
        	if (DEBUG) Log.e(TAG, mMediaType+ " failed onStopped", ex);
        	EventBus.getDefault().post(new PublisherEventBus.EncoderEvent(mMediaType, PublisherEventBus.EncoderEvent.EncoderAction.onError, this, "MediaEncoder run() exception: " + ex.toString()));
        }
        
        try {EventBus.getDefault().unregister(this); } catch (Exception e) {}
         
        
    }    
    
    
    EncoderHandler mEncoderHandler;
    /**
     * Encoder Handler
     */
    private static final class EncoderHandler extends Handler {
        String TAG="RTMP/EncoderHandler";
        MediaEncoder Encoder=null;
        public EncoderHandler(MediaEncoder encoder) {
            Encoder=encoder;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (Encoder == null) {
                Log.w(TAG,"EncoderHandler#handleMessage: encoder is null");
                return;
            }
            switch (what) {
                case MSG_FRAME_AVAILABLE:
                	Encoder.drain();
                    break;
                case MSG_STOP_RECORDING: 
                	Encoder.handleStopRecording();
                    // Quitting after the release discards any messages still queued, and run()
                    // continues past Looper.loop().
                    Looper.myLooper().quit();
                    break;
                default:
                    // Any other message code throws on the encoder thread.
                    throw new RuntimeException("unknown message what=" + what);
            }
        }
    }    
    
    

    protected abstract void initConfigBuffer(MediaFormat format);
    protected abstract void signalEndOfInputStream();
    protected abstract void drain();
    protected abstract void processDataEncoded(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo);
    protected abstract int pushMessage(byte[] data, int length);

    /** Whether this encoder's output format has gone to the muxer (once per prepare). */
    protected boolean mFormatReported = false;

    /**
     * drain() of both encoders, run on the encoder thread. Before end of stream it stops once the
     * codec has nothing more; after end of stream it waits (at most about a second) for the EOS buffer.
     */
    protected void drainCodec() {
        // Returns at once after release, when codec or buffer info are null.
        if (mMediaCodec == null || mBufferInfo == null) return;
        final MediaMuxerWrapper muxer = mWeakMuxer != null ? mWeakMuxer.get() : null;
        // Counts every try-again in this call, not only consecutive ones: before end of stream the
        // 6th ends the loop (about 60 ms of waiting), after it the 101st (about 1 s).
        int count = 0;
        while (mIsCapturing) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!mIsEOS ? ++count > 5 : ++count > 100) break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                final MediaFormat format = mMediaCodec.getOutputFormat();
                if (DEBUG) Log.d(TAG, "output format " + format);
                // Runs on every format change; the muxer gets the track and the start request only
                // once per prepare.
                initConfigBuffer(format);
                if (!mFormatReported && muxer != null) {
                    mFormatReported = true;
                    muxer.addTrack(mMediaType, format);
                    muxer.start(mMediaType);
                }
            } else if (index >= 0) {
                ByteBuffer encodedData = mMediaCodec.getOutputBuffer(index);
                // Codec-config data goes to onCodecConfig and its size is zeroed, so it is never
                // written as a sample.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    if (encodedData != null) onCodecConfig(encodedData, mBufferInfo);
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0 && encodedData != null) {
                    // Restricts the buffer to the valid bytes, e.g. offset 0 and size 1200 give
                    // position 0 and limit 1200.
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    if (muxer != null) {
                        muxer.writeSampleData(mMediaType, encodedData, mBufferInfo);
                        // Restores the start position in case the muxer write moved it, so
                        // processDataEncoded sees the whole payload.
                        encodedData.position(mBufferInfo.offset);
                    }
                    // Nothing goes out before the publisher is published: it would drop the messages anyway.
                    if (mRtmpPublisher.isPublishStarted()) processDataEncoded(encodedData, mBufferInfo);
                }
                // Released only after both consumers are done, since the buffer belongs to the
                // codec.
                mMediaCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Sends one FLV payload as this encoder's RTMP audio or video message at the given time (ms).
     * Timestamps never go back, also across encoder restarts (setTimespan).
     */
    protected int pushMessage(byte[] data, int length, long timestamp) {
        // Clamps to the last sent time, e.g. 480 after 500 is sent as 500.
        if (timestamp < lastTimestamp) timestamp = lastTimestamp;
        lastTimestamp = timestamp;
        RtmpMessage message = mMediaType == MediaType.VIDEO
                ? new Video((int) timestamp, data, length) : new Audio((int) timestamp, data, length);
        message.getHeader().setChunkStreamId(ChannelId);
        message.getHeader().setStreamId(StreamId);
        if (mLogAudioVideoPacket) Log.d(TAG, "pushMessage " + message);
        mRtmpPublisher.pushMessage(message);
        return length;
    }

    /** A codec-config buffer in the output; by default already taken from the output format. */
    protected void onCodecConfig(ByteBuffer data, MediaCodec.BufferInfo info) {
    }
  
    
    byte[] mAVCConfig = null;
    byte AVCProfile = 0, AVCLevel = 0;
    ByteBuffer[] mEncoderOutputBuffers;
    ByteBuffer mEncodedData;
    
    boolean mAVCConfigSent = false;
    
    boolean mLogAudioVideoPacket = false;
    
}
