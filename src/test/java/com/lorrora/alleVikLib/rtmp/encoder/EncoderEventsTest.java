package com.lorrora.alleVikLib.rtmp.encoder;

import com.lorrora.alleVikLib.RtmpPublisher;
import com.lorrora.alleVikLib.RtmpPublisher.StreamState;
import com.lorrora.alleVikLib.rtmp.view.CameraGLView;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The encoder and muxer events the publisher rests on: PUBLISHED once both encoders are ready,
 * not again when they are rebuilt, and an error when one of them never starts.
 */
@RunWith(RobolectricTestRunner.class)
public class EncoderEventsTest {
    /**
     * States heard by the publisher under test; they are written from its threads while the test
     * thread reads them.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void publishedOnceBothEncodersAreReadyAndNotAgainWhenTheyAreRebuilt() throws Exception {
        List<String> leftBehind = new CopyOnWriteArrayList<>();
        // Its list must stay empty: no event of the live publisher may reach this one.
        publisher(leftBehind);   // an earlier PublishStream's publisher that never went live
        RtmpPublisher publisher = publisher(heard);
        publisher.publish("127.0.0.1", 1935, "live", "events", "", "");   // nginx-rtmp (stubs/servers.sh)
        waitFor(StreamState.PUBLISHED, 1);

        publisher.onPreviewStarted();   // the camera is back after a pause: the encoders are rebuilt
        // The second PUBLISHED_START_ENCODER comes from the rebuild, the first from publish.
        waitFor(StreamState.PUBLISHED_START_ENCODER, 2);
        // Gives a second PUBLISHED time to arrive before the count must still be exactly one.
        Thread.sleep(1000);
        assertEquals(heard.toString(), 1, Collections.frequency(heard, StreamState.PUBLISHED.name()));
        assertTrue(leftBehind.toString(), leftBehind.isEmpty());
        publisher.stop();
        waitFor(StreamState.STOPPED, 1);
        // Unregistering can trail the STOPPED event, so this polls for up to about 10 s.
        for (int i = 0; i < 200 && EventBus.getDefault().isRegistered(publisher); i++)
            Thread.sleep(50);
        assertFalse(EventBus.getDefault().isRegistered(publisher));   // the bus lets the stopped publisher go
    }

    @Test
    public void stopWhileTheStreamStartsEndsTheSession() throws Exception {
        RtmpPublisher publisher = publisher(heard);
        // Replaces the listener set in publisher(heard); this one records each state and also
        // stops on the encoder start.
        publisher.setRtmpPublisherListener((state, message) -> {
            heard.add(state.name());
            if (state == StreamState.PUBLISHED_START_ENCODER)
                publisher.stop();   // the user stops before the encoders are ready
        });
        publisher.publish("127.0.0.1", 1935, "live", "stopping", "", "");
        waitFor(StreamState.STOPPED, 1);
        assertEquals(heard.toString(), 0, Collections.frequency(heard, StreamState.PUBLISHED.name()));
        // Encoder threads are found by their "Media " name prefix.
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Media ")); i++)
            Thread.sleep(50);   // its encoders end before the next test
    }

    @Test
    public void anEncoderThatNeverStartsIsAnErrorAfterFiveSeconds() throws Exception {
        RtmpPublisher publisher = publisher(heard);
        // Only the video encoder is started below, so the muxer never gets both encoders ready.
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(null);
        MediaVideoEncoder video = new MediaVideoEncoder(publisher, muxer, 720, 1280, 720, 1280, 720, 1280, 90, 30, 1, 650, false);
        MediaAudioEncoder audio = new MediaAudioEncoder(publisher, muxer, new AudioFormat(44100, 16, 2, 64000), false);
        try {
            video.prepare();
            video.startCapture();
            // After four seconds, still under the five-second limit, nothing may be reported yet.
            Thread.sleep(4000);
            assertTrue(heard.toString(), heard.isEmpty());
            // The up to 10 s wait covers the rest of the limit.
            waitFor(StreamState.ERROR, 1);
        } finally {
            video.stopCapture(true);
            audio.startCapture();   // lets its thread end
            audio.stopCapture(true);
            for (MediaEncoder encoder : new MediaEncoder[] {video, audio})   // their muxer's ready event reaches no later test
                for (int i = 0; i < 200 && encoder.mEncoderHandler != null; i++)
                    Thread.sleep(50);
        }
    }

    /**
     * Each call makes a fresh view and publisher; its listener appends state names to the given
     * list.
     */
    private RtmpPublisher publisher(List<String> heard) {
        CameraGLView view = new CameraGLView(RuntimeEnvironment.getApplication());
        // The view gets its preview size and frame rate before the publisher is built on it.
        view.setPreviewSize(1280, 720, 90);
        view.setFrameRate(30);
        RtmpPublisher publisher = new RtmpPublisher(view, null, false, new AudioFormat(44100, 16, 2, 64000), 5000, 3000, 5);
        publisher.setRtmpPublisherListener((state, message) -> heard.add(state.name()));
        return publisher;
    }

    /**
     * Polls up to 200 times at 50 ms, then fails, showing the states heard, if state was heard
     * fewer than times times.
     */
    private void waitFor(StreamState state, int times) throws InterruptedException {
        for (int i = 0; i < 200 && Collections.frequency(heard, state.name()) < times; i++)
            Thread.sleep(50);
        assertTrue(heard.toString(), Collections.frequency(heard, state.name()) >= times);
    }
}
