/*
 * Turns one Bitmap into a short H.264 clip while the constructor runs. toI420 converts the pixels
 * once, then encode feeds that same picture to a MediaCodec encoder for every frame and drains the
 * output in the same loop. Parameter sets come from the output format's csd-0/csd-1 or from a
 * codec-config buffer and end up in AVCConfig, wrapped by MediaVideoEncoder.createAVCConfig. Each
 * coded frame is wrapped by createAVCFrame and appended to AVCFrames, so the public fields are
 * filled, or an IOException thrown, before the constructor returns.
 */
package com.lorrora.alleVikLib.rtmp.encoder.bitmap;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.lorrora.alleVikLib.rtmp.encoder.MediaVideoEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import logger.Log;

/**
 * Encodes a still picture once into H.264 for the "stream interrupted" video: the sequence header
 * (AVCConfig) and a group of frames whose first one is a key frame (AVCFrames). Every buffer is a
 * ready FLV video payload, the same format MediaVideoEncoder.pushMessage sends.
 */
public class EncodeBitmap2Avc {
    private static final boolean DEBUG = true;
    private static final String TAG = "RTMP/EncodeBitmap2Avc";

    private static final String MIME_TYPE = "video/avc";
    /**
     * Wait in microseconds for each dequeue call, 10 ms, so one loop turn never blocks long and
     * both input and output keep moving.
     */
    private static final int TIMEOUT_USEC = 10000;
    /**
     * Limit in milliseconds on the whole encode loop; when it passes before end of stream, the
     * frames drained so far are kept.
     */
    private static final long ENCODE_TIMEOUT_MS = 5000;

    /**
     * Settings the encoder format is built from; mBitRate is in kbit/s and multiplied by 1000
     * there, so 500 gives 500000 bit/s.
     */
    public int mVideoWidth, mVideoHeight, mBitRate, mFrameRate;
    public AVCFrame AVCConfig;
    /**
     * Filled in output order by encode; the first entry is always flagged as a key frame.
     */
    public List<AVCFrame> AVCFrames = new ArrayList<AVCFrame>();

    public static class AVCFrame {
        public byte[] Buffer;

        AVCFrame(byte[] buffer) {
            Buffer = buffer;
        }
    }

    /**
     * @param bitmap           the picture, already width x height
     * @param bitRate          kbit/s
     * @param keyFrameInterval seconds
     * @param frameRate        frames per second; also the number of frames encoded (at least 2)
     */
    public EncodeBitmap2Avc(Bitmap bitmap, int width, int height, int bitRate, int keyFrameInterval, int frameRate) throws IOException {
        mVideoWidth = width;
        mVideoHeight = height;
        mBitRate = bitRate;
        mFrameRate = frameRate;
        // At least two frames are encoded even when frameRate is 0 or 1; with frameRate 1 the two
        // frames get pts 0 and 1000000 µs.
        encode(bitmap, Math.max(frameRate, 2), keyFrameInterval);
        if (DEBUG) Log.d(TAG, "encoded " + width + "x" + height + " config " + AVCConfig.Buffer.length + " bytes, " + AVCFrames.size() + " frames");
    }

    private void encode(Bitmap bitmap, int frameCount, int keyFrameInterval) throws IOException {
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mVideoWidth, mVideoHeight);
        // The flexible format lets the codec choose its plane layout, which fillInput reads back
        // through getInputImage.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        // The I420 picture is built once and copied into every input buffer.
        final byte[] i420 = toI420(bitmap, mVideoWidth, mVideoHeight);

        MediaCodec codec = MediaCodec.createEncoderByType(MIME_TYPE);
        ByteArrayOutputStream parameterSets = new ByteArrayOutputStream();
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            final long deadline = System.currentTimeMillis() + ENCODE_TIMEOUT_MS;
            int queued = 0;
            boolean eos = false;
            // Input and output are served in one loop so the encoder does not stall on full output
            // buffers; the loop ends at end of stream or at the deadline.
            while (!eos && System.currentTimeMillis() < deadline) {
                if (queued < frameCount) {
                    int index = codec.dequeueInputBuffer(TIMEOUT_USEC);
                    if (index >= 0) {
                        int size = fillInput(codec, index, i420);
                        // Evenly spaced timestamps in microseconds: at 15 fps frame 3 gets 3 *
                        // 1000000 / 15 = 200000; Math.max avoids dividing by zero.
                        long pts = queued * 1000000L / Math.max(mFrameRate, 1);
                        // The last frame carries END_OF_STREAM, so the codec flushes and marks its
                        // final output buffer with the same flag, which ends the loop.
                        codec.queueInputBuffer(index, 0, size, pts,
                                queued == frameCount - 1 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        queued++;
                    }
                }
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_USEC);
                // The format change carries the SPS and PPS as csd-0 and csd-1, appended here in
                // that order.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    append(parameterSets, outputFormat.getByteBuffer("csd-0"));
                    append(parameterSets, outputFormat.getByteBuffer("csd-1"));
                } else if (index >= 0) {
                    ByteBuffer output = codec.getOutputBuffer(index);
                    byte[] data = new byte[info.size];
                    // Only info.size bytes starting at info.offset are valid, and data's length
                    // bounds the get.
                    output.position(info.offset);
                    output.get(data);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // A codec-config buffer is used only while parameterSets is still empty,
                        // that is when no format change has supplied csd buffers yet.
                        if (parameterSets.size() == 0) parameterSets.write(data, 0, data.length);
                    } else if (data.length > 0) {
                        // The first frame is always marked key so the clip can open a stream on
                        // its own.
                        boolean keyFrame = AVCFrames.isEmpty() || (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        AVCFrames.add(new AVCFrame(MediaVideoEncoder.createAVCFrame(data, 0, data.length, keyFrame)));
                    }
                    // Output buffers must go back to the codec, or dequeueOutputBuffer runs out of
                    // them.
                    codec.releaseOutputBuffer(index, false);
                    eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            codec.stop();
        } finally {
            // Runs also when configure, start or a buffer call throws, so the codec is freed on
            // every path.
            codec.release();
        }
        // Nothing usable came out before the deadline; AVCConfig stays null in that case.
        if (AVCFrames.isEmpty()) {
            throw new IOException("no frame encoded from the bitmap");
        }
        // Built after the loop so both parameter-set sources have been seen.
        AVCConfig = new AVCFrame(MediaVideoEncoder.createAVCConfig(parameterSets.toByteArray()));
    }

    /**
     * Copies every byte of a csd buffer from index 0 to its limit; the duplicate leaves the
     * format's own buffer position untouched, and a null buffer adds nothing.
     */
    private static void append(ByteArrayOutputStream out, ByteBuffer buffer) {
        if (buffer == null) return;
        ByteBuffer b = buffer.duplicate();
        b.position(0);
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Writes the picture into the input buffer: through its Image planes (the layout the codec
     * chose for the flexible format), else as planar I420 bytes, as many as the buffer holds.
     */
    private int fillInput(MediaCodec codec, int index, byte[] i420) {
        Image image = codec.getInputImage(index);
        // With an Image the plane strides decide where each sample goes, so padded rows or
        // interleaved chroma with pixelStride 2 are handled.
        if (image != null) {
            int w = mVideoWidth, h = mVideoHeight;
            Image.Plane[] planes = image.getPlanes();
            // Start of Y, U and V inside the I420 array: for 640x360 that is 0, 230400 and 288000.
            int[] planeOffset = {0, w * h, w * h + (w / 2) * (h / 2)};
            for (int p = 0; p < 3; p++) {
                int pw = p == 0 ? w : w / 2, ph = p == 0 ? h : h / 2;
                ByteBuffer buffer = planes[p].getBuffer();
                int rowStride = planes[p].getRowStride(), pixelStride = planes[p].getPixelStride();
                for (int y = 0; y < ph; y++) {
                    for (int x = 0; x < pw; x++) {
                        // The absolute put leaves the buffer position alone; the index is row
                        // times rowStride plus column times pixelStride.
                        buffer.put(y * rowStride + x * pixelStride, i420[planeOffset[p] + y * pw + x]);
                    }
                }
            }
            // Reported size is the I420 size: 640x360 gives 345600.
            return w * h * 3 / 2;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        // Without an Image the I420 bytes are copied raw; a smaller buffer gets only the first
        // bytes that fit.
        int size = Math.min(input.remaining(), i420.length);
        input.put(i420, 0, size);
        return size;
    }

    /**
     * BT.601 limited range, chroma from the top-left pixel of each 2x2 block
     */
    private static byte[] toI420(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        // Reads width x height pixels from the top-left corner, so the bitmap must be at least
        // that large.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // Y plane plus two quarter-size chroma planes; odd sizes round the chroma dimensions down.
        byte[] yuv = new byte[width * height + 2 * (width / 2) * (height / 2)];
        int uIndex = width * height, vIndex = uIndex + (width / 2) * (height / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                // Integer BT.601 luma: white (255,255,255) gives ((220*255+128)>>8)+16 = 235 and
                // black gives 16.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Only even rows and columns give chroma, one sample per 2x2 block; the extra
                // tests drop the last column or row of an odd size so the U and V cursors stay
                // inside their planes.
                if ((y & 1) == 0 && (x & 1) == 0 && x / 2 < width / 2 && y / 2 < height / 2) {
                    // For any grey with r = g = b the U and V weights sum to zero, giving 128.
                    yuv[uIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[vIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
