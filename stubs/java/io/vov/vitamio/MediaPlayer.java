// Stand-in for io.vov.vitamio.MediaPlayer (Vitamio player library): plays a network stream without
// decoding it. prepareAsync opens a TCP connection to the stream's server (the URL's host and port;
// rtmp 1935, rtsp 554, https 443, else 80 when none is given) on a background thread. If it connects,
// the player is prepared and fills its buffer (buffering start, 25..100 %, buffering end); if not, it
// reports MEDIA_ERROR_UNKNOWN with extra -5 (an I/O error). While playing, a position clock advances
// (times the playback speed); when it reaches the media's duration, the playback is complete. That
// duration is the system property vitamio.duration.ms [60000; 0 means a stream that does not end].
// Every callback comes on the main thread.
package io.vov.vitamio;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.InetSocketAddress;
import java.net.Socket;

public class MediaPlayer {

    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_FILE_OPEN_OK = 704;
    public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;

    // ffmpeg's AVERROR(EIO), the extra Vitamio gives for a network failure
    private static final int ERROR_IO = -5;
    private static final int CONNECT_TIMEOUT_MS = 10000;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;

    private Uri uri;
    private volatile boolean released;
    private volatile boolean playing;
    // Milliseconds; -1 until prepared
    private long duration = -1;
    // Position (ms) when the clock was last set, and the uptime then
    private long position;
    private long positionSetAt;
    private float speed = 1.0f;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            position = duration;
            playing = false;
            if (onCompletionListener != null)
                onCompletionListener.onCompletion(MediaPlayer.this);
        }
    };

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setDataSource(Uri uri) {
        this.uri = uri;
    }

    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(uri.getHost(), port(uri)), CONNECT_TIMEOUT_MS);
                } catch (Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (onErrorListener != null)
                                onErrorListener.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, ERROR_IO);
                        }
                    });
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        duration = Math.max(0, Long.getLong("vitamio.duration.ms", 60000));
                        if (onPreparedListener != null)
                            onPreparedListener.onPrepared(MediaPlayer.this);
                        fillBuffer();
                    }
                });
            }
        }).start();
    }

    public void start() {
        if (playing || duration < 0)
            return;
        setClock(position);
        playing = true;
        scheduleCompletion();
    }

    public void pause() {
        if (!playing)
            return;
        setClock(currentPosition());
        playing = false;
        handler.removeCallbacks(completion);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Seeking only moves the position clock and reports seek completion on a later main-thread
     * turn; no stream data is read, unlike Vitamio, which seeks in the stream before it reports
     * completion.
     */
    public void seekTo(long msec) {
        setClock(duration > 0 ? Math.min(msec, duration) : msec);
        scheduleCompletion();
        post(new Runnable() {
            @Override
            public void run() {
                if (onSeekCompleteListener != null)
                    onSeekCompleteListener.onSeekComplete(MediaPlayer.this);
            }
        });
        fillBuffer();
    }

    /**
     * The speed only scales the position clock and the delay before completion; nothing is played
     * faster, unlike Vitamio, which changes the rate of the decoded media.
     */
    public void setPlaybackSpeed(float speed) {
        setClock(currentPosition());
        this.speed = speed;
        scheduleCompletion();
    }

    /**
     * Nothing is decoded, so there is no frame to give.
     */
    public Bitmap getCurrentFrame() {
        return null;
    }

    /**
     * Release only stops the clock and drops queued callbacks; there is no native player to free,
     * unlike Vitamio, whose release frees its native decoder.
     */
    public void release() {
        released = true;
        playing = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void fillBuffer() {
        info(MEDIA_INFO_BUFFERING_START);
        for (int percent = 25; percent <= 100; percent += 25) {
            final int filled = percent;
            post(new Runnable() {
                @Override
                public void run() {
                    if (onBufferingUpdateListener != null)
                        onBufferingUpdateListener.onBufferingUpdate(MediaPlayer.this, filled);
                }
            });
        }
        info(MEDIA_INFO_BUFFERING_END);
    }

    private void info(final int what) {
        post(new Runnable() {
            @Override
            public void run() {
                if (onInfoListener != null)
                    onInfoListener.onInfo(MediaPlayer.this, what, 0);
            }
        });
    }

    private long currentPosition() {
        if (!playing)
            return position;
        long now = position + (long) ((SystemClock.uptimeMillis() - positionSetAt) * speed);
        return duration > 0 ? Math.min(now, duration) : now;
    }

    private void setClock(long msec) {
        position = msec;
        positionSetAt = SystemClock.uptimeMillis();
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (playing && duration > 0)
            handler.postDelayed(completion, (long) ((duration - position) / speed));
    }

    // Runs on the main thread unless the player has been released by then
    private void post(final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released)
                    callback.run();
            }
        });
    }

    private static int port(Uri uri) {
        if (uri.getPort() != -1)
            return uri.getPort();
        switch (String.valueOf(uri.getScheme())) {
            case "rtmp":
                return 1935;
            case "rtsp":
                return 554;
            case "https":
                return 443;
            default:
                return 80;
        }
    }
}
