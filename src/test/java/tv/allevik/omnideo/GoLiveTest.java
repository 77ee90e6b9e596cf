/*
 * Walks through going live the way a user does: signing in, opening PrePublish, pressing start,
 * running PublishStream, pausing, stopping, and resuming an older stream. It then checks what the
 * REST server stored, and what nginx-rtmp reports on its stat page and records to FLV files.
 * Before each test, device sets up the cameras, clock, traffic counters and static settings. After
 * each test, endStreams tears down every activity in started and waits for nginx to show nothing
 * publishing. The step helpers chain in order: signIn, openPrePublish, pressStart, then goLive or
 * goLiveController, each waiting for a visible sign that its step finished. stat, recorded and
 * count read the servers' side, and waitFor turns a polled condition into an assertion.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrora.alleVikLib.rtmp.view.CameraGLView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import launcher.Start;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.ProfileInfo;
import tv.allevik.omnideo.DTO.StreamPublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Going live as the user does it, against the REST stand-in and nginx-rtmp (stubs/servers.sh).
 * The device: a back and a front camera with 720p, the wall clock at the real date, network
 * counters that count what reached the server. Chat stays off (no XMPP server needed).
 */
@RunWith(HostRunner.class)
public class GoLiveTest extends AppTest {
    /**
     * Background thread that keeps Robolectric's traffic counters equal to the bytes the server
     * has seen; started in device and interrupted in endStreams.
     */
    private Thread counters;

    @Before
    public void device() {
        Start.prepareDevice();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Camera id 1 is a front camera mounted at 270 degrees. The loop below adds a 1280x720
        // preview size to both ids 0 and 1.
        ShadowCamera.addCameraInfo(1, front);
        for (int id = 0; id < 2; id++) {
            Camera camera = Camera.open(id);
            shadowOf(camera.getParameters()).addSupportedPreviewSize(1280, 720);
            camera.release();
        }
        // Robolectric's SystemClock is set to the real wall time, so times the app reads from it
        // match the server's.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        counters = new Thread(() -> {
            try {
                while (true) {
                    // Both directions report the same total, cast to int and refreshed every 5 ms,
                    // so a measurement the app takes sees the count grow as the server receives
                    // bytes.
                    ShadowTrafficStats.setTotalTxBytes((int) server.bandwidthBytes());
                    ShadowTrafficStats.setTotalRxBytes((int) server.bandwidthBytes());
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                // the test is over
            }
        });
        counters.start();
        // These values sit in the WorkingSession singleton and in static PrePublish fields. They
        // are reset here so one test's camera, chat, category, bandwidth and live stream do not
        // carry into the next.
        WorkingSession.getInstance().LastDetectedBandwidth = 0;
        WorkingSession.getInstance().MyLiveStream = null;
        WorkingSession.getInstance().IsPublishSendFollowerNotify = true;
        PrePublish.EnableChat = true;
        PrePublish.currentCameraId = -1;
        PrePublish.categorySelected = "Pick a Category";
    }

    @After
    public void endStreams() throws Exception {
        // The counter thread is stopped first. Then every activity still alive is torn down newest
        // first, the reverse of the order it was started.
        counters.interrupt();
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).get().isDestroyed())
                started.get(i).pause().stop().destroy();
        }
        // Waits until nginx lists no publisher, so this test's stream cannot show up in the next
        // test's stat checks.
        waitFor(() -> !stat().contains("<publishing/>"), 10000);
    }

    @Test
    public void prepareRegistersTheStreamAndOpensPublishStream() throws Exception {
        signIn();
        PrePublish pp = openPrePublish();
        pp.findViewById(R.id.btnPickCategory).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewPickCategory)).performItemClick(null, 2, 2);
        // With EnableChat reset to true, this click turns chat off, and pressStart then leaves it
        // off. The camera switch moves to id 1, the front camera set up in device.
        pp.findViewById(R.id.image_on_off_chat).performClick();
        pp.findViewById(R.id.imagenotification).performClick();
        pp.findViewById(R.id.prepublish_switch_camera).performClick();
        assertEquals("News", ((TextView) pp.findViewById(R.id.main_txt_category)).getText().toString());
        assertEquals(R.drawable.chat_disable, shadowOf(pp.findViewById(R.id.image_on_off_chat).getBackground()).getCreatedFromResId());

        Intent publish = pressStart(pp, "Morning run");

        assertEquals(1, publish.getIntExtra("CAMERA-ID", -1));
        assertFalse(publish.getBooleanExtra("ENABLE-CHAT", true));
        assertFalse(publish.getBooleanExtra("NOTIFY-FOLLOWER", true));
        StreamPublish live = WorkingSession.getInstance().MyLiveStream;
        assertEquals("Morning run", live.PostInfo.Message);
        assertEquals("News", live.Category);
        // After the notification click, the stream stores NotifiStatus as -1.
        assertEquals(-1, live.NotifiStatus);
        StreamPublish registered = server.store().streamPublish(live.ID);
        assertEquals(live.StreamID, registered.StreamID);
        // The stream is registered at the start press, so the server already holds it as Pending
        // with a thumbnail. The full picture arrives later, hence the wait below.
        assertEquals("Pending", registered.PublishStatus);
        assertTrue(registered.StreamImageUrl != null);
        waitFor(() -> server.store().streamPublish(live.ID).StreamFullImageUrl != null, 10000);
        assertEquals(PublishStream.class.getName(), publish.getComponent().getClassName());
    }

    @Test
    public void aDeviceWithOneFrontCameraPreviewsOnIt() throws Exception {
        signIn();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 90;
        // All camera info is replaced by a single front camera at id 0, and the preview must pick
        // id 0.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, front);
        launch(PrePublish.class, new Intent(RuntimeEnvironment.getApplication(), PrePublish.class).putExtra("first-init", true));
        assertEquals(0, PrePublish.currentCameraId);
    }

    @Test
    public void goLivePublishesCameraAndMicrophoneToNginx() throws Exception {
        signIn();
        Camera back = Camera.open(0);
        // A fixed 15 fps range is listed before 30, and after going live the range read back must
        // be 30000,30000 rather than the first one listed.
        back.getParameters().set("preview-fps-range-values", "(15000,15000),(30000,30000)");   // a fixed 15 fps before the 30 asked for
        back.release();
        PublishStream ps = goLive(pressStart(openPrePublish(), "Live now"));
        StreamPublish live = WorkingSession.getInstance().MyLiveStream;
        assertEquals("30000,30000", back.getParameters().get("preview-fps-range"));

        String stat = stat();
        // Splitting on the name tag counts its appearances: two matches give three pieces, and 3 -
        // 1 = 2.
        assertEquals(2, stat.split("<name>" + live.StreamID + "</name>").length - 1);   // live and rslive
        // nginx must see H.264 at the stream's own size and 30 fps, and stereo AAC-LC at 44.1 kHz.
        assertTrue(stat.contains("<width>" + (int) live.VideoWidth + "</width><height>" + (int) live.VideoHeight + "</height><frame_rate>30</frame_rate><codec>H264</codec>"));
        assertTrue(stat.contains("<codec>AAC</codec><profile>LC</profile><channels>2</channels><sample_rate>44100</sample_rate>"));
        // Once an 8:af01 tag is recorded, the 8:af00 AAC header must also be in the file.
        waitFor(() -> recorded(live.StreamID).contains("8:af01"), 5000);
        assertTrue(recorded(live.StreamID).contains("8:af00"));
        StreamPublish onAir = server.store().streamPublish(live.ID);
        assertEquals("Publishing", onAir.PublishStatus);
        assertEquals("Live now", onAir.PostInfo.Message);
        assertEquals(live.StreamBitrate, onAir.StreamBitrate);
        // An enabled Share button is also the sign goLive waits on.
        assertTrue(ps.findViewById(R.id.publish_btn_share).isEnabled());

        ps.findViewById(R.id.publishstream_tv_share).performClick();
        assertEquals(0, server.store().streamPublish(live.ID).TotalShare);   // counted once the chooser returns
        // The share chooser's result is fed back by hand with RESULT_OK, and only after that does
        // TotalShare reach 1.
        shadowOf(ps).receiveResult(shadowOf(ps).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor(() -> server.store().streamPublish(live.ID).TotalShare == 1, 10000);
    }

    @Test
    public void aMemberSettingThatFailsOncePublishedShowsTheErrorAndKeepsTheMember() throws Exception {
        signIn();
        Intent publish = pressStart(openPrePublish(), "Unlinked");
        ProfileInfo me = WorkingSession.getInstance().LoggedMember;
        Member member = me.SocialNetworkInfo;
        // Removing the nick after the start press leaves no member setting on the server when
        // PublishStream asks for one.
        server.store().removeNick(me.ScreenName, member.SocialNetworkType);   // unlinked on another device: no member setting
        PublishStream ps = launch(PublishStream.class, publish);
        TextView error = ps.findViewById(R.id.publish_txt_stream_stopped);
        waitFor(() -> error.getVisibility() == View.VISIBLE, 30000);
        assertEquals("Unable to publish this stream. Please try again later", error.getText().toString());
        // The failure shows the error text but leaves the signed-in member's network info as it
        // was.
        assertEquals(member, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo);
    }

    @Test
    public void pauseKeepsTheStreamWithTheInterruptPictureAndResumeRestartsTheEncoders() throws Exception {
        signIn();
        ActivityController<PublishStream> controller = goLiveController(pressStart(openPrePublish(), "Pause"));
        String key = WorkingSession.getInstance().MyLiveStream.StreamID;
        // Before the pause the recording has no video tags, so any video tag counted later comes
        // from the pause.
        assertFalse(recorded(key).toString().contains("9:"));

        controller.pause();
        // Pausing records video tags beginning 17 00 and 17 01, while nginx still lists the
        // stream.
        waitFor(() -> recorded(key).contains("9:1700") && recorded(key).contains("9:1701"), 10000);
        assertTrue(stat().contains("<name>" + key + "</name>"));

        // Counting AAC headers before resume lets the wait below detect a new header, the sign of
        // a restarted audio encoder.
        long audioHeaders = count(key, "8:af00");
        controller.resume();
        CameraGLView view = (CameraGLView) ((ViewGroup) controller.get().findViewById(R.id.publish_surface_layout)).getChildAt(0);
        // mRenderer is private, so it is read by reflection. Its onSurfaceCreated is then queued
        // on the view's GL thread to mark the surface as back.
        Field rendererField = CameraGLView.class.getDeclaredField("mRenderer");
        rendererField.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) rendererField.get(view);
        view.queueEvent(() -> renderer.onSurfaceCreated(null, null));   // the GL surface is back
        waitFor(() -> count(key, "8:af00") > audioHeaders, 10000);      // a new audio encoder
        long video = count(key, "9:"), audio = count(key, "8:af01");
        // Forty more audio data tags with the video count unchanged show that audio flows again
        // and the interrupt picture stopped.
        waitFor(() -> count(key, "8:af01") > audio + 40, 10000);
        assertEquals(video, count(key, "9:"));                           // the interrupt picture ended
        assertTrue(stat().contains("<name>" + key + "</name>"));
    }

    @Test
    public void stopPostsTheFinalCommentHidesTheReplayAndEndsTheStream() throws Exception {
        signIn();
        ActivityController<PublishStream> controller = goLiveController(pressStart(openPrePublish(), "Last one"));
        StreamPublish live = WorkingSession.getInstance().MyLiveStream;
        PublishStream ps = controller.get();

        ps.findViewById(R.id.publish_btn_stream_stop).performClick();
        // Stop opens the stream-over screen for a result, and the test runs that screen on its own
        // controller.
        Intent over = shadowOf(ps).getNextStartedActivityForResult().intent;
        ActivityController<StreamOverPublishActivity> overController = Robolectric.buildActivity(StreamOverPublishActivity.class, over).setup();
        StreamOverPublishActivity overScreen = overController.get();
        ((EditText) overScreen.findViewById(R.id.publish_streamover_edtfinalpost)).setText("Thanks for watching");
        // The save-stream box is clicked and the final post typed before send. Afterward the
        // server must hold the stream with IsPublicShare false and this text as its only comment.
        overScreen.findViewById(R.id.publish_streamover_cksavestream).performClick();
        overScreen.findViewById(R.id.publish_streamover_btnsend).performClick();
        waitFor(overScreen::isFinishing, 10000);   // once the final post is made
        // 200 is the code the stream-over screen returns once the post is sent. Passed back to
        // PublishStream, it leads to Home and to PublishStream finishing.
        assertEquals(200, shadowOf(overScreen).getResultCode());
        overController.pause().stop().destroy();
        shadowOf(ps).receiveResult(over, shadowOf(overScreen).getResultCode(), null);
        assertEquals(Home.class.getName(), shadowOf(ps).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ps.isFinishing());
        controller.pause().stop().destroy();
        // secondHandlerThread is private, so it is read by reflection after destroy, and the test
        // waits for it to exit.
        Field handlerField = PublishStream.class.getDeclaredField("secondHandlerThread");
        handlerField.setAccessible(true);
        Thread handler = (Thread) handlerField.get(ps);
        waitFor(() -> !handler.isAlive(), 10000);   // its chat and publishing handler thread ends with it

        // Separate waits are used because the stream leaving nginx and the server's status, share
        // flag and comment each settle on their own timing.
        waitFor(() -> !stat().contains("<name>" + live.StreamID + "</name>"), 10000);
        waitFor(() -> "stopped".equals(server.store().streamPublish(live.ID).PublishStatus), 10000);
        waitFor(() -> !server.store().streamPublish(live.ID).IsPublicShare, 10000);
        waitFor(() -> server.store().comments(live.ID).size() == 1, 10000);
        assertEquals("Thanks for watching", server.store().comments(live.ID).get(0).Message);
    }

    @Test
    public void resumeAnOlderStreamPublishesItAgain() throws Exception {
        signIn();
        int memberId = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID;
        // An older stream is created for this member and then stopped, so it appears in the resume
        // list.
        StreamPublish older = server.store().addStream(memberId, 0, 0, 0, false, "");
        server.store().stopStream(memberId, older.ID);
        PrePublish pp = openPrePublish();

        pp.findViewById(R.id.prepublish_btn_resumestream).performClick();
        ReStreamActivity list = launch(ReStreamActivity.class, shadowOf(pp).getNextStartedActivity());
        ListView rows = list.findViewById(R.id.older_stream_listview);
        waitFor(() -> rows.getAdapter().getCount() > 0 && ((StreamPublish) rows.getAdapter().getItem(0)).ID == older.ID, 10000);
        // The pin control lives on the row view, so the row is built through the adapter and its
        // pin clicked. The server then records Pinned 1 and the reloaded list shows it.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.ln_image_pin).performClick();
        assertEquals(1, server.store().streamPublish(older.ID).Pinned);
        waitFor(() -> rows.getAdapter().getCount() > 0 && ((StreamPublish) rows.getAdapter().getItem(0)).Pinned == 1, 10000);
        rows.performItemClick(null, 0, 0);
        Intent confirm = shadowOf(list).getNextStartedActivity();
        StreamResumeConfirm confirmScreen = launch(StreamResumeConfirm.class, confirm);
        confirmScreen.findViewById(R.id.resume_confirm_btn_yes).performClick();
        // The confirm screen's result code is passed back to the list by hand. The list then
        // starts PublishStream with STREAM-RESUME 1.
        shadowOf(list).receiveResult(confirm, shadowOf(confirmScreen).getResultCode(), null);
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 10000);
        Intent publish = shadowOf(list).getNextStartedActivity();
        assertEquals(1, publish.getIntExtra("STREAM-RESUME", 0));

        goLive(publish);
        assertTrue(stat().contains("<name>" + older.StreamID + "</name>"));
        StreamPublish again = server.store().streamPublish(older.ID);
        assertEquals("Publishing", again.PublishStatus);
        // Resuming counts as one re-stream on the server.
        assertEquals(1, again.TotalReStreams);
    }

    @Test
    public void theResumeListSetsUpWhenItOpensInLandscapeAlready() throws Exception {
        signIn();
        int memberId = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID;
        StreamPublish older = server.store().addStream(memberId, 0, 0, 0, false, "");
        server.store().stopStream(memberId, older.ID);
        openPrePublish();
        // The qualifiers switch to landscape before the list is built, so the list starts in
        // landscape with the extras it gets when it must rotate.
        RuntimeEnvironment.setQualifiers("+land");   // PrePublish held in landscape asks the list to rotate
        ReStreamActivity list = launch(ReStreamActivity.class, new Intent(RuntimeEnvironment.getApplication(), ReStreamActivity.class)
                .putExtra("CAMERA-ROTATION", 0).putExtra("MUST-BE-ROTATED", true));
        ListView rows = list.findViewById(R.id.older_stream_listview);
        // The list loads after launch, so its adapter may still be null; it must end with just the
        // one older stream.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 10000);

        rows.performItemClick(null, 0, 0);
        Intent confirm = shadowOf(list).getNextStartedActivity();
        StreamResumeConfirm confirmScreen = launch(StreamResumeConfirm.class, confirm);
        confirmScreen.findViewById(R.id.resume_confirm_btn_yes).performClick();
        shadowOf(list).receiveResult(confirm, shadowOf(confirmScreen).getResultCode(), null);
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 10000);
        goLive(shadowOf(list).getNextStartedActivity());   // PublishStream, asked to rotate too, sets up in landscape
        assertTrue(stat().contains("<name>" + older.StreamID + "</name>"));
    }

    @Test
    public void bandwidthTestMeasuresAnUploadAndPublishStreamPicksTheVideoSize() throws Exception {
        signIn();
        long uploaded = server.bandwidthBytes();
        PrePublish pp = openPrePublish();
        // Opening the screen sends two uploads of at least 29000 bytes each to the server, and the
        // counters thread passes them on to the traffic stats.
        assertTrue(server.bandwidthBytes() - uploaded >= 2 * 29000);   // two uploads of test_bandwidth.txt

        Intent publish = pressStart(pp, "Speed");
        double measured = WorkingSession.getInstance().LastDetectedBandwidth;
        PublishStream ps = goLive(publish);
        // the camera has 1280x720, 640x480 and 320x240: 720p above 1100 kbps, 480 above 400
        String size = measured > 1100 ? "1280x720" : measured > 400 ? "640x480" : "320x240";
        assertEquals(size, ((TextView) ps.findViewById(R.id.publish_resolution_txt)).getText().toString());
        StreamPublish onAir = server.store().streamPublish(WorkingSession.getInstance().MyLiveStream.ID);
        // The stored VideoHeight is compared with the first figure of the picked size, for example
        // 640 for 640x480.
        assertEquals(size.equals("1280x720") ? 1280 : size.equals("640x480") ? 640 : 320, (int) onAir.VideoHeight);
    }

    // ---- the user's steps

    private void signIn() throws Exception {
        assertEquals(Home.class.getName(), signInWithFacebook().getComponent().getClassName());
    }

    /** The Go Live tab (signed in): the camera preview is on and the bandwidth measured. */
    private PrePublish openPrePublish() throws Exception {
        PrePublish pp = launch(PrePublish.class, new Intent(RuntimeEnvironment.getApplication(), PrePublish.class).putExtra("first-init", true));
        // The preview surface's callbacks are called by hand to start the camera preview. The
        // screen counts as ready once a bandwidth above 0 is stored.
        SurfaceView preview = (SurfaceView) ((ViewGroup) pp.findViewById(R.id.prepublish_frame)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(preview.getHolder());
        waitFor(() -> WorkingSession.getInstance().LastDetectedBandwidth > 0, 20000);
        return pp;
    }

    /** Types the title, turns chat off if it is on and presses start: the intent that opens PublishStream. */
    private Intent pressStart(PrePublish pp, String title) throws Exception {
        // The chat button toggles, so it is clicked only while chat is on; a test that already
        // turned chat off keeps it off.
        if (PrePublish.EnableChat)
            pp.findViewById(R.id.image_on_off_chat).performClick();
        ((EditText) pp.findViewById(R.id.main_txt_status)).setText(title);
        pp.findViewById(R.id.image_btnStart).performClick();
        // Peeking leaves the intent queued until it appears, and the next line then takes it off
        // the queue.
        waitFor(() -> shadowOf(pp).peekNextStartedActivity() != null, 30000);
        return shadowOf(pp).getNextStartedActivity();
    }

    private PublishStream goLive(Intent publish) throws Exception {
        return goLiveController(publish).get();
    }

    /** PublishStream until the stream is on air and updated on the server (Share is enabled). */
    private ActivityController<PublishStream> goLiveController(Intent publish) throws Exception {
        // setup takes the activity through create, start and resume. Adding it to started lets
        // endStreams tear it down.
        ActivityController<PublishStream> controller = Robolectric.buildActivity(PublishStream.class, publish).setup();
        started.add(controller);
        View share = controller.get().findViewById(R.id.publish_btn_share);
        waitFor(share::isEnabled, 30000);
        // An enabled Share button alone is not enough: nginx must also list the stream key before
        // the stream counts as on air.
        String key = WorkingSession.getInstance().MyLiveStream.StreamID;
        waitFor(() -> stat().contains("<name>" + key + "</name>"), 10000);
        return controller;
    }

    // ---- what the servers see

    /** nginx-rtmp's stat page. */
    static String stat() throws IOException {
        // The whole body is read into one string; callers search it for name, publishing and codec
        // tags.
        try (InputStream in = new URL("http://127.0.0.1:18080/stat").openStream()) {
            return new String(in.readAllBytes());
        }
    }

    /** The tags nginx recorded for the stream, as "type:first two payload bytes" (8:af00 is the AAC header). */
    static List<String> recorded(String key) throws IOException {
        // The recording lives at the nginx record path under the stream key with an .flv
        // extension.
        byte[] flv = Files.readAllBytes(Paths.get("target/nginx/rec/" + key + ".flv"));
        List<String> tags = new ArrayList<>();
        // An FLV file starts with a 9-byte header and a 4-byte previous-tag size, hence the start
        // at 13. Each tag has an 11-byte header (type, 3-byte big-endian data size, timestamp,
        // stream id), then its data and a 4-byte back pointer, so the next tag begins 15 + size
        // further on. The loop stops once the header plus two data bytes no longer fit. Type 8 is
        // audio and 9 is video.
        for (int at = 13; at + 13 <= flv.length; at += 15 + ((flv[at + 1] & 255) << 16 | (flv[at + 2] & 255) << 8 | flv[at + 3] & 255))
            tags.add(flv[at] + ":" + String.format("%02x%02x", flv[at + 11], flv[at + 12]));
        return tags;
    }

    static long count(String key, String tagPrefix) throws IOException {
        // Counts tags whose text starts with the prefix, so "9:" counts every video tag and
        // "8:af00" counts only AAC headers.
        return recorded(key).stream().filter(tag -> tag.startsWith(tagPrefix)).count();
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws InterruptedException {
        // Checked exceptions from the condition are rethrown unchecked inside the polled callback,
        // and a timeout fails with the wait time in the message.
        assertTrue("not in " + millis + " ms", await(() -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, millis));
    }
}
