/*
 * Coordinates one optional MPEG-4 MediaMuxer shared by up to one video and one audio MediaEncoder,
 * which register themselves through addEncoder. Each encoder calls addTrack then start on its
 * first output format; the muxer starts only when the start count reaches the number of registered
 * encoders, and the MuxerEvent onReady posted on EventBus then tells the encoders. writeSampleData
 * drops samples until that point. stop counts encoders down and releases the muxer at zero. With a
 * null output path nothing is written, but the counting and events still run.
 */
package com.lorrora.alleVikLib.rtmp.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lorrora.alleVikLib.PublisherEventBus;
import com.lorrora.alleVikLib.rtmp.Utils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;

import logger.Log;

public class MediaMuxerWrapper {
	private static final boolean DEBUG = true;	// TODO set false on release
	private static final String TAG = "RTMP/MediaMuxerWrapper";
    private static final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
    private String mOutputPath;
    protected final Object mSync = new Object();
    private int UniqueID;
    private MediaMuxer mMediaMuxer;	// API >= 18
    /**
     * mEncoderCount is how many encoders registered; mStartedCount is how many have called start
     * minus stop calls.
     */
    private int mEncoderCount, mStartedCount;
    private boolean mIsStarted, mIsStopped;
    private MediaEncoder mVideoEncoder, mAudioEncoder;
    public MediaMuxerWrapper(String outputPath) throws IOException {
    	mOutputPath = outputPath;
        if (mOutputPath != null) {
            mMediaMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } else {
            mMediaMuxer = null;
        }
        
        mEncoderCount = mStartedCount = 0;
        
        mIsStarted = mIsStopped = false;
        // Used only to tag log and event messages.
        UniqueID = Utils.getUniqueID();
        
    }    

    public String getOutputPath() {
        return mOutputPath;
    }
    

    public void prepare() {
        if (mVideoEncoder != null)
            mVideoEncoder.prepare();
        if (mAudioEncoder != null)
            mAudioEncoder.prepare();
    }        
    
    public void startRecording() {
		if (mVideoEncoder != null)
            mVideoEncoder.startCapture();
        if (mAudioEncoder != null)
            mAudioEncoder.startCapture();
    }    
    
    /**
     * stopCapture(true) lets each encoder's release stop this muxer once it has started; the
     * references are cleared, so later prepare or startRecording calls do nothing, while
     * mEncoderCount stays unchanged.
     */
    public void stopRecording() {
    	if (mVideoEncoder != null) {
    		mVideoEncoder.stopCapture(true);
    		mVideoEncoder = null;
    	}
        if (mAudioEncoder != null) {
        	mAudioEncoder.stopCapture(true);

        	mAudioEncoder = null;
        }
		
    }    
    
    public synchronized boolean isStarted() {
        return mIsStarted;
    }   
    
	
	/**
     * request start recording from encoder
     * @return true when muxer is ready to write
     */
	synchronized boolean start(MediaEncoder.MediaType aMediaType) {
    	// With two encoders: the first start makes 1 of 2 and launches the 5 s watchdog; the
    	// second makes 2 of 2, starts the muxer and wakes the watchdog. With no encoders nothing
    	// happens and false is returned.
    	mStartedCount++;
    	if (DEBUG) Log.d(TAG, "ID:" + UniqueID + " " + aMediaType + " start() mStartedCount[" + mStartedCount + "] mEncoderCount[" + mEncoderCount + "]"); 
    	if ((mEncoderCount > 0)){
    	    if (mStartedCount == mEncoderCount) {
    		if (mMediaMuxer != null)
    		    mMediaMuxer.start();
    	    	mIsStarted = true;
    	    	notifyAll();
            synchronized(mSync){
                // Wakes the watchdog, which then sees mIsStarted set and posts nothing.
                mSync.notify();
            }
			EventBus.getDefault().post(new PublisherEventBus.MuxerEvent(PublisherEventBus.MuxerEvent.MuxerAction.onReady, ""));
    	    } else {
                // report an error if the other encoder does not start within 5 seconds
                new Thread( new Runnable() {
                    public void run() {
						try {
							synchronized(mSync){
								// Returns early on notify from start or stop, or after 5 s.
								mSync.wait(5000);
								// the field, not isStarted(): the wrapper lock is not taken while mSync is held
								if (!mIsStarted){
									String s = null;
                                    // mIsStopped tells a stop during the wait apart from a real
                                    // timeout.
                                    if (mIsStopped)
                                        s = "ID:" + UniqueID + " stopped by user.";
                                    else
    								s = "ID:" + UniqueID + " mStartedCount[" + mStartedCount + "] < mEncoderCount[" + mEncoderCount + "] Wait " + (aMediaType==MediaEncoder.MediaType.VIDEO?"AUDIO":"VIDEO") +
    									" encoder is timeout(5s).";
									EventBus.getDefault().post(new PublisherEventBus.MuxerEvent(PublisherEventBus.MuxerEvent.MuxerAction.onError, s));
								}
							}
						} catch (InterruptedException ex) {
							EventBus.getDefault().post(new PublisherEventBus.MuxerEvent(PublisherEventBus.MuxerEvent.MuxerAction.onError, "ID:" + UniqueID + " InterruptedException " + ex.getMessage()));
						}
                    }
                }
                ).start();
    	    }
    	}
    	
    	return mIsStarted;
    }    
    
	
	/**
     * request stop recording from encoder when encoder received EOS
    */
    synchronized void stop() {
        mIsStopped = true;

        synchronized(mSync){
            mSync.notify();
            // With two started encoders the first stop leaves 1 and the second reaches 0 and
            // releases; if only one had started, its stop releases the muxer without
            // MediaMuxer.stop.
            mStartedCount--;
            if (DEBUG) Log.d(TAG, "ID:" + UniqueID + " stop mStartedCount=" + mStartedCount);
            // The <= 0 check keeps extra stop calls from dropping below the threshold unnoticed.
            // MediaMuxer.stop runs only on a started muxer, release on each call that reaches zero.
            if ((mEncoderCount > 0) && mStartedCount <= 0) {
                if (mMediaMuxer != null) {
                    if (mIsStarted)
                        mMediaMuxer.stop();
                    mMediaMuxer.release();
                }			
                mIsStarted = false;
                if (DEBUG) Log.d(TAG, "ID:" + UniqueID + " MediaMuxer stopped");
           }
        }
    }    

    
    /**
     * A second encoder of the same kind is ignored, as is any encoder that is neither
     * MediaVideoEncoder nor MediaAudioEncoder.
     */
    synchronized void addEncoder(final MediaEncoder encoder) {
        if (encoder instanceof MediaVideoEncoder) {
            if (mVideoEncoder != null) {
            	if (DEBUG) Log.d(TAG, "ID:" + UniqueID + " Video encoder already added.");
            	return;
            }
            mVideoEncoder = encoder;
        } else if (encoder instanceof MediaAudioEncoder) {
            if (mAudioEncoder != null) {
            	if (DEBUG) Log.d(TAG, "ID:" + UniqueID + " Audio encoder already added.");
            	return;
            }
            mAudioEncoder = encoder;
        }
        // Recounted from the two fields, so duplicates never raise it.
        mEncoderCount = (mVideoEncoder != null ? 1 : 0) + (mAudioEncoder != null ? 1 : 0);
    }   
    
    /**
     * -1 until a track of that type is added; each type is added to the muxer only once.
     */
    int mVideoTrackIndex = -1, mAudioTrackIndex = -1;
    
    synchronized int addTrack(MediaEncoder.MediaType aMediaType, final MediaFormat format) {
        // Tracks cannot be added to a started MediaMuxer, so -1 is returned instead.
        if (isStarted()) {
            if (DEBUG) Log.d(TAG, "ID:" + UniqueID + " muxer already started");
            return -1;
        }
        if (mMediaMuxer != null) {
            if (aMediaType == MediaEncoder.MediaType.VIDEO) {
                if (mVideoTrackIndex == -1)
                    mVideoTrackIndex = mMediaMuxer.addTrack(format);
                if (DEBUG) Log.d(TAG, "ID:" + UniqueID + " addTrack:trackNum=" + mEncoderCount + ",videoTrackIndex=" + mVideoTrackIndex + ",format=" + format);
                // Repeated calls return the same index without adding another track.
                return mVideoTrackIndex;
            } else {
                if (mAudioTrackIndex == -1)
                    mAudioTrackIndex = mMediaMuxer.addTrack(format);
                if (DEBUG) Log.d(TAG, "ID:" + UniqueID + " addTrack:trackNum=" + mEncoderCount + ",audioTrackIndex=" + mAudioTrackIndex + ",format=" + format);
                return mAudioTrackIndex;
            }
            
        } else {
        	if (DEBUG) Log.d(TAG, "ID:" + UniqueID + " addTrack mMediaMuxer = null [mp4 muxer is disabled]");
            return -1;
        }
    }
    
  /**
   * The gate is mIsStarted: MediaMuxer takes samples only once started. Samples are dropped
   * until every encoder has called start() and after all have stopped.
   */
  synchronized void writeSampleData(MediaEncoder.MediaType aMediaType, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
     if (mIsStarted) {
         if (mMediaMuxer != null){
        	 // Video samples go to the video track and all others to the audio track.
        	 if(aMediaType == MediaEncoder.MediaType.VIDEO)
        		 mMediaMuxer.writeSampleData(mVideoTrackIndex, byteBuf, bufferInfo);
        	 else
        		 mMediaMuxer.writeSampleData(mAudioTrackIndex, byteBuf, bufferInfo);
         }
     }
 }

}
