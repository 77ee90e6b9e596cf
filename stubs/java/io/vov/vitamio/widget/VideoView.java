// Stand-in for io.vov.vitamio.widget.VideoView (Vitamio player library): the view a video plays in,
// inflatable from layout XML. It runs an io.vov.vitamio.MediaPlayer for the URI it is given (see there:
// it connects to the stream's server and reports prepared, buffering, completion or an error on the
// main thread) and hands that player the app's listeners. It shows no picture: nothing is decoded.
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends SurfaceView {

    private Uri uri;
    // Read by isPlaying from other threads
    private volatile MediaPlayer mediaPlayer;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Nothing is decoded, so the choice of decoder changes nothing.
     */
    public void setHardwareDecoder(boolean hardware) {
    }

    /**
     * The buffer is reported in percent of its size, whatever that size is.
     */
    public void setBufferSize(int bufferSize) {
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        openVideo();
    }

    /**
     * Opens the last URI again, e.g. after stopPlayback.
     */
    public void resume() {
        if (uri != null)
            openVideo();
    }

    public void start() {
        if (mediaPlayer != null)
            mediaPlayer.start();
    }

    public void pause() {
        if (mediaPlayer != null)
            mediaPlayer.pause();
    }

    public boolean isPlaying() {
        MediaPlayer player = mediaPlayer;
        return player != null && player.isPlaying();
    }

    public long getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : -1;
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void openVideo() {
        stopPlayback();
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(onPreparedListener);
        player.setOnCompletionListener(onCompletionListener);
        player.setOnBufferingUpdateListener(onBufferingUpdateListener);
        player.setOnSeekCompleteListener(onSeekCompleteListener);
        player.setOnInfoListener(onInfoListener);
        player.setOnErrorListener(onErrorListener);
        player.setDataSource(uri);
        player.prepareAsync();
        mediaPlayer = player;
    }
}
