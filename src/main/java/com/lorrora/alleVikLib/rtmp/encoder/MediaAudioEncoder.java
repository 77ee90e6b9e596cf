package com.lorrora.alleVikLib.rtmp.encoder;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.flazr.io.flv.AudioTag;
import com.lorrora.alleVikLib.PublisherEventBus;
import com.lorrora.alleVikLib.RtmpPublisher;

import de.greenrobot.event.EventBus;

import java.nio.ByteBuffer;

import logger.Log;

/**
 * AAC-LC encoder fed with PCM from the microphone by its own capture thread. Encoded frames go
 * out as RTMP audio messages (FLV AAC packets: the AudioSpecificConfig first, then raw frames)
 * with timestamps in ms from firstTimestamp, and into the muxer when it records a file.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final boolean DEBUG = true;
    private static final String TAG = "RTMP/MediaAudioEncoder";

    private static final String MIME_TYPE = "audio/mp4a-latm";
    /** PCM samples per channel in one AAC frame */
    private static final int SAMPLES_PER_FRAME = 1024;
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final AudioFormat mAudioFormat;
    private AudioThread mAudioThread;
    private long mLastPresentationTimeUs = 0;

    public MediaAudioEncoder(RtmpPublisher rtmpPublisher, MediaMuxerWrapper muxer, AudioFormat audioFormat, boolean logAudioVideoPacket) {
        super(rtmpPublisher, MediaType.AUDIO, muxer);
        mAudioFormat = new AudioFormat(audioFormat);
        mLogAudioVideoPacket = logAudioVideoPacket;
    }

    @Override
    void prepare() {
        if (DEBUG) Log.d(TAG, "prepare " + mAudioFormat.SampleRate + "Hz " + mAudioFormat.Channel + "ch " + mAudioFormat.BitRate + "bps");
        mIsEOS = false;
        mMuxerStarted = false;
        mAVCConfigSent = false;
        mFormatReported = false;
        final MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, mAudioFormat.SampleRate, mAudioFormat.Channel);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, mAudioFormat.Channel == 1
                ? android.media.AudioFormat.CHANNEL_IN_MONO : android.media.AudioFormat.CHANNEL_IN_STEREO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mAudioFormat.BitRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mAudioFormat.Channel);
        try {
            mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();
        } catch (Exception e) {
            Log.e(TAG, "prepare", e);
            EventBus.getDefault().post(new PublisherEventBus.EncoderEvent(mMediaType, PublisherEventBus.EncoderEvent.EncoderAction.onError, this, "MediaAudioEncoder prepare: " + e.toString()));
            return;
        }
        EventBus.getDefault().post(new PublisherEventBus.EncoderEvent(mMediaType, PublisherEventBus.EncoderEvent.EncoderAction.onPrepared, this, ""));
    }

    @Override
    public void startCapture() {
        super.startCapture();
        if (mAudioThread == null && mMediaCodec != null) {
            mAudioThread = new AudioThread();
            mAudioThread.start();
        }
    }

    /**
     * Reads PCM from the microphone while capturing and queues it into the codec. Presentation
     * times count the samples read from the capture start, so they run at the audio clock. The
     * loop never runs ahead of real time by more than a few frames, also when reads return at once.
     */
    private class AudioThread extends Thread {
        AudioThread() {
            super("Media AUDIO Capture");
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            final int channelConfig = mAudioFormat.Channel == 1
                    ? android.media.AudioFormat.CHANNEL_IN_MONO : android.media.AudioFormat.CHANNEL_IN_STEREO;
            final int bytesPerFrame = SAMPLES_PER_FRAME * mAudioFormat.Channel * 2;
            AudioRecord audioRecord = null;
            try {
                // a whole number of AAC frames, at least four, and not below the minimum size
                int minBufferSize = AudioRecord.getMinBufferSize(mAudioFormat.SampleRate, channelConfig, android.media.AudioFormat.ENCODING_PCM_16BIT);
                int bufferSize = Math.max(4, (minBufferSize + bytesPerFrame - 1) / bytesPerFrame) * bytesPerFrame;
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mAudioFormat.SampleRate, channelConfig,
                        android.media.AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException("AudioRecord is not initialized");
                }
                if (DEBUG) Log.d(TAG, "AudioThread start recording");
                audioRecord.startRecording();
                final byte[] buffer = new byte[bytesPerFrame];
                final long startNs = System.nanoTime();
                long samples = 0;
                while (mIsCapturing && !mRequestStop) {
                    int read = audioRecord.read(buffer, 0, bytesPerFrame);
                    if (read <= 0) continue;
                    long presentationTimeUs = startNs / 1000 + samples * 1000000L / mAudioFormat.SampleRate;
                    encode(buffer, read, presentationTimeUs);
                    samples += read / (mAudioFormat.Channel * 2);
                    long aheadMs = (samples * 1000L / mAudioFormat.SampleRate) - (System.nanoTime() - startNs) / 1000000;
                    if (aheadMs > 50) {
                        try {
                            Thread.sleep(aheadMs - 50);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                if (DEBUG) Log.d(TAG, "AudioThread stop recording");
                audioRecord.stop();
            } catch (Exception e) {
                Log.e(TAG, "AudioThread", e);
                EventBus.getDefault().post(new PublisherEventBus.EncoderEvent(mMediaType, PublisherEventBus.EncoderEvent.EncoderAction.onError, MediaAudioEncoder.this, "AudioThread: " + e.toString()));
            } finally {
                if (audioRecord != null) audioRecord.release();
            }
        }
    }

    /**
     * Queues the PCM bytes into as many input buffers as it takes, each with the presentation time
     * of its first sample, and asks for a drain after each one.
     */
    private void encode(byte[] buffer, int length, long presentationTimeUs) {
        final int bytesPerSecond = mAudioFormat.SampleRate * mAudioFormat.Channel * 2;
        int offset = 0;
        while (offset < length && mIsCapturing && !mRequestStop) {
            int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index < 0) {
                frameAvailableSoon();
                continue;
            }
            ByteBuffer input = mMediaCodec.getInputBuffer(index);
            input.clear();
            int size = Math.min(input.remaining(), length - offset);
            input.put(buffer, offset, size);
            long pts = presentationTimeUs + (long) offset * 1000000L / bytesPerSecond;
            mMediaCodec.queueInputBuffer(index, 0, size, pts, 0);
            mLastPresentationTimeUs = pts;
            offset += size;
            frameAvailableSoon();
        }
    }

    /**
     * Runs on the encoder thread once capture is asked to stop: the capture thread ends first, then
     * an empty input buffer carries the end of stream flag.
     */
    @Override
    protected void signalEndOfInputStream() {
        if (DEBUG) Log.d(TAG, "signalEndOfInputStream");
        if (mAudioThread != null) {
            try {
                mAudioThread.join(1000);
            } catch (InterruptedException e) {
                // ignore
            }
            mAudioThread = null;
        }
        mIsEOS = true;
        if (mMediaCodec == null) return;
        int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
        if (index >= 0) {
            mMediaCodec.queueInputBuffer(index, 0, 0, mLastPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Override
    protected void drain() {
        drainCodec();
    }

    /**
     * The AAC sequence header: csd-0 (AudioSpecificConfig) of the output format, or, when the
     * codec gives none, the two-byte AudioSpecificConfig for AAC-LC at this sample rate and
     * channel count.
     */
    @Override
    protected void initConfigBuffer(MediaFormat format) {
        byte[] asc;
        ByteBuffer csd = format.getByteBuffer("csd-0");
        if (csd != null) {
            ByteBuffer b = csd.duplicate();
            b.position(0);
            asc = new byte[b.remaining()];
            b.get(asc);
        } else {
            int frequencyIndex = 15;
            for (int i = 0; i < SAMPLE_RATES.length; i++) {
                if (SAMPLE_RATES[i] == mAudioFormat.SampleRate) frequencyIndex = i;
            }
            int objectType = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
            asc = new byte[]{(byte) ((objectType << 3) | (frequencyIndex >> 1)),
                    (byte) (((frequencyIndex & 1) << 7) | (mAudioFormat.Channel << 3))};
        }
        mAVCConfig = new byte[asc.length + 2];
        mAVCConfig[0] = soundFormat();
        mAVCConfig[1] = 0;  // AAC sequence header
        System.arraycopy(asc, 0, mAVCConfig, 2, asc.length);
    }

    /**
     * first byte of every FLV audio payload: AAC, 44 kHz, 16 bit, stereo/mono (for AAC the rate
     * and the channel bits are fixed by the FLV specification; the real values are in the config)
     */
    private byte soundFormat() {
        return (byte) ((AudioTag.CodecType.AAC.intValue() << 4) | (3 << 2) | (1 << 1) | (mAudioFormat.Channel == 1 ? 0 : 1));
    }

    @Override
    protected void processDataEncoded(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        long timestamp = bufferInfo.presentationTimeUs / 1000 - firstTimestamp;
        if (!mAVCConfigSent && mAVCConfig != null) {
            pushMessage(mAVCConfig, mAVCConfig.length, timestamp);
            mAVCConfigSent = true;
        }
        byte[] payload = new byte[bufferInfo.size + 2];
        payload[0] = soundFormat();
        payload[1] = 1;  // raw AAC frame
        encodedData.get(payload, 2, bufferInfo.size);
        pushMessage(payload, payload.length, timestamp);
    }

    @Override
    protected int pushMessage(byte[] data, int length) {
        return pushMessage(data, length, System.nanoTime() / 1000000 - firstTimestamp);
    }
}
