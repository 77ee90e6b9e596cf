/*
 * Drives the Watch tab and the PlayStreamVP player end to end against the test server: a viewer
 * signs in with SignedIn, hosts go live or stop through helpers inherited from Watching, and each
 * test checks both the screen and the server's counts through DataCenter. Small helpers here read
 * a TextView's text, search or count PlayStreamVP log lines, tap the positive button of the newest
 * dialog, tap a list row and wait for playback, and drag the seek bar. Log messages are the main
 * view into what the player did, so the tests depend on its exact log wording.
 */
package tv.allevik.omnideo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;
import tv.allevik.omnideo.DTO.CommentInSocial;
import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.DTO.StreamPublishHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Watching in PlayStreamVP. The player's background thread counts whole seconds of the app's clock
 * (Robolectric's, which moves only when the test says so), so the tests move it on to a second and
 * then wait, with the clock standing still, for what the player does at that second.
 */
public class WatchTest extends Watching {
    @After
    public void playersLastAMinute() {
        // The replay test sets the reported media duration through this system property; clearing
        // it after every test keeps that eight-second length out of later tests.
        System.clearProperty("vitamio.duration.ms");
    }

    private static void seconds(int n) {
        // Advances the main looper's clock by n seconds, running whatever falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayStreamVP"))
            if (item.msg.contains(text))
                return true;
        return false;
    }

    private static boolean playing(PlayStreamVP play) {
        // Counts as playing only when the VideoView reports playing and the loading text is
        // hidden, so a player that is still loading is not yet playing.
        return ((VideoView) play.findViewById(R.id.videoPlayer)).isPlaying() && !shown(play, R.id.play_txt_loading);
    }

    private static ResponeStreampublish seenBy(StreamPublish stream, Member viewer) {
        // Stream info as the server gives it to this viewer, carrying that viewer's like, follow,
        // flag and share state.
        return dataCenter().GetStreamInfo(stream.ID, viewer.ID);
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The user taps a row of a Watch list; the player opens and the stream plays. */
    private static ActivityController<PlayStreamVP> play(ActivityController<Watch> watch, ListView list, int row)
            throws Exception {
        // getChildAt takes an index among the visible children, so the adapter row is offset by
        // the first visible position; row 3 with first visible 2 is child 1.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        ActivityController<PlayStreamVP> play = open(watch, PlayStreamVP.class);
        hold(() -> playing(play.get()));
        return play;
    }

    @Test
    public void watchesALiveStreamWhichIsCountedRefreshedKeptAliveAndStoppedByBack() throws Exception {
        SignedIn.facebook();
        Member host = member("host");
        StreamPublish show = goLive(host, "the show", "");
        home();
        ActivityController<Watch> watch = tab(1);
        ListView live = watch.get().findViewById(R.id.watch_live_listview);
        until(() -> rows(live) == 1);
        ActivityController<PlayStreamVP> play = play(watch, live, 0);
        // The log shows the live URL built from the stream ID, which shows the player took the
        // live path and not the replay one.
        assertTrue(logged("[playVideo] rtmp://localhost:1935/rslive/" + show.StreamID));
        hold(() -> dataCenter().GetLikeShareWatch(show.ID).CurrentPlay == 1);

        // The like is made directly on the server by another member, so the player must refresh
        // before it shows; the test looks at second 10.
        assertEquals(1, dataCenter().DoAction(show.ID, member("fan").ID, DoActionEnum.Like));
        atSecond(play, 10);
        hold(() -> "1".equals(text(play.get(), R.id.play_tv_like)));
        assertEquals("1", text(play.get(), R.id.play_tv_play));
        atSecond(play, 30);
        // By second 30 the player is expected to have sent its viewing update, which the log
        // confirms.
        hold(() -> logged("[doUpdateStreamViewing] SUCCESS"));

        // Back asks for confirmation; once confirmed, the player finishes and the server's
        // current-viewer count drops back to 0.
        play.get().onBackPressed();
        yes();
        hold(() -> play.get().isFinishing() && dataCenter().GetLikeShareWatch(show.ID).CurrentPlay == 0);
        back(play, watch);
        // The handler thread is private, so it is read by reflection; renaming the field makes
        // this test fail with NoSuchFieldException.
        Field handlerField = PlayStreamVP.class.getDeclaredField("secondHandlerThread");
        handlerField.setAccessible(true);
        Thread handler = (Thread) handlerField.get(play.get());
        hold(() -> !handler.isAlive());   // its chat and player handler thread ends with it
    }

    /** The user drags the seek bar's thumb to the given share of its length. */
    private static void drag(SeekBar bar, float share) {
        long t = SystemClock.uptimeMillis();
        // The touch x is the given share of the track between the paddings; with width 200,
        // padding 10 on each side and share 0.5, x = 10 + 0.5 * 180 = 100.
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        // A down and then an up at the same point, 10 ms apart, is a tap on the track, which moves
        // the thumb there.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void watchesAReplaySeeksPausesAndReachesTheEndScreen() throws Exception {
        // An 8000 ms replay makes the total read 0:00:08 and the halfway point 0:00:04.
        System.setProperty("vitamio.duration.ms", "8000");
        SignedIn.facebook();
        Member host = member("host");
        StreamPublish show = goLive(host, "yesterday", "");
        stop(host, show);
        home();
        ActivityController<Watch> watch = tab(1);
        watch.get().findViewById(R.id.watch_activity_tvreplay).performClick();
        ListView replays = watch.get().findViewById(R.id.watch_replay_listview);
        until(() -> rows(replays) == 1);
        ActivityController<PlayStreamVP> play = play(watch, replays, 0);
        assertTrue(logged("[playVideo] rtmp://replay.media.example:1935/hist_stream/" + show.StreamID));
        assertEquals("0:00:08", text(play.get(), R.id.play_replay_total_duration_txt));

        SeekBar bar = play.get().findViewById(R.id.play_seekbar);
        drag(bar, 0.5f);
        hold(() -> playing(play.get()));
        assertEquals("0:00:04", text(play.get(), R.id.play_replay_current_txt));

        play.get().findViewById(R.id.play_replay_pause_btn).performClick();
        assertFalse(playing(play.get()));
        play.get().findViewById(R.id.play_replay_pause_btn).performClick();
        assertTrue(playing(play.get()));
        // After resuming at second 4, each one-second step must move the bar to the next whole
        // second: 5, 6, then 7.
        for (int second = 5; second < 8; second++) {
            final int at = second;
            seconds(1);
            hold(() -> bar.getProgress() == at);
        }
        // The eighth second reaches the 8000 ms end, which opens PlayStreamEnd.
        seconds(1);
        ActivityController<PlayStreamEnd> end = open(play, PlayStreamEnd.class);
        end.get().findViewById(R.id.playstream_end_close).performClick();
        // Closing the end screen hands its result back to the player, which then finishes.
        result(end, play);
        hold(() -> play.get().isFinishing());
        back(play, watch);
    }

    @Test
    public void likesFollowsFlagsSharesInvitesAndListsViewersThenFollowsLikesAndCommentsAtTheEnd() throws Exception {
        Member me = SignedIn.facebook();
        Member host = member("host"), follower = member("follower");
        goLive(member("other"), "the other show", "");
        StreamPublish show = goLive(host, "the show", "Travel");
        // Sets up a follow between the viewer and follower; the invite below is expected to notify
        // follower.
        assertEquals(1, dataCenter().DoAction(me.ID, follower.ID, DoActionEnum.Follow));
        home();
        ActivityController<Watch> watch = tab(1);
        ListView live = watch.get().findViewById(R.id.watch_live_listview);
        until(() -> rows(live) == 2);
        // Row 0 must be the show that went live last, because the checks below are made on its
        // state.
        ActivityController<PlayStreamVP> play = play(watch, live, 0);
        PlayStreamVP player = play.get();

        player.findViewById(R.id.play_btn_like).performClick();
        hold(() -> seenBy(show, me).UserLike == 1);
        player.findViewById(R.id.play_btn_follow).performClick();
        hold(() -> seenBy(show, me).IsFollow == 1);
        player.findViewById(R.id.play_btn_report).performClick();
        yes();
        hold(() -> seenBy(show, me).UserFlag == 1);

        player.findViewById(R.id.play_btn_share).performClick();
        player.findViewById(R.id.playstream_tv_share).performClick();
        // Sharing starts a chooser that wraps a send intent whose text is the playing stream's
        // share message.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(WorkingSession.getInstance().MyPlayingStream.MessageShare,
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        hold(() -> seenBy(show, me).TotalShare == 1);

        player.findViewById(R.id.play_btn_share).performClick();
        player.findViewById(R.id.playstream_tv_invite_all).performClick();
        Dialog invite = ShadowDialog.getLatestDialog();
        invite.findViewById(R.id.dialog_invite_btn_submit).performClick();
        hold(() -> server.store().notifications(follower.ID).size() == 1);
        // The expected message uses the viewer's first name, the part of UserName before the first
        // space.
        assertEquals(WorkingSession.getInstance().LoggedMember.UserName.split(" ")[0] + " wants you to watch the show by host",
                server.store().notifications(follower.ID).get(0).Message);

        player.findViewById(R.id.play_btn_contact).performClick();
        ListView viewers = ShadowDialog.getLatestDialog().findViewById(R.id.list_player_list_user);
        hold(() -> rows(viewers) == 1);
        // The viewer list holds just the signed-in user, the one member watching.
        assertEquals(me.ID, ((Member) viewers.getItemAtPosition(0)).ID);
        TextView location = ShadowDialog.getLatestDialog().findViewById(R.id.list_player_publisher_location);
        assertEquals("Travel", location.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // The host stops the stream on the server; by second 5 the player has moved to the end
        // screen.
        stop(host, show);
        atSecond(play, 5);
        ActivityController<PlayStreamEnd> end = open(play, PlayStreamEnd.class);
        // Follow and like act as toggles: tapping them again on the end screen sets both back to
        // 0.
        end.get().findViewById(R.id.playstream_end_img_follow).performClick();
        hold(() -> seenBy(show, me).IsFollow == 0);
        end.get().findViewById(R.id.playstream_end_img_like).performClick();
        hold(() -> seenBy(show, me).UserLike == 0);
        ((EditText) end.get().findViewById(R.id.playstream_end_edt_msg)).setText("great show");
        end.get().findViewById(R.id.playstream_end_btn_send).performClick();
        // The comment is read from the server store with no wait, so it must already be stored
        // when the click returns.
        CommentInSocial comment = server.store().comments(show.ID).get(0);
        assertEquals("great show", comment.Message);
        assertEquals(me.ID, comment.MemberID);

        result(end, play);
        hold(() -> play.get().isFinishing());
        back(play, watch);
        // With the show stopped, the refreshed live list keeps just the other show.
        until(() -> rows(live) == 1);
        assertEquals("the other show", ((StreamPublish) live.getItemAtPosition(0)).PostInfo.Title);
    }

    private static int logs(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayStreamVP"))
            if (item.msg.contains(text))
                n++;
        return n;
    }

    @Test
    public void aLiveStreamWhoseMediaServerCannotBeReachedIsTriedThreeTimesMoreThenEnds() throws Exception {
        SignedIn.facebook();
        StreamPublish show = goLive(member("host"), "far away", "");
        home();
        ActivityController<Watch> watch = tab(1);
        ListView live = watch.get().findViewById(R.id.watch_live_listview);
        until(() -> rows(live) == 1);
        // The media port moves from 1935 to 1936, so the player is sent to a URL it cannot open.
        WorkingSession.getInstance().ServiceInfo.MediaPort = 1936;
        live.performItemClick(live.getChildAt(0), 0, 0);
        ActivityController<PlayStreamVP> play = open(watch, PlayStreamVP.class);
        open(play, PlayStreamEnd.class);
        // One first failure plus three retries gives four errors but only three replay logs, each
        // on the changed port.
        assertEquals(4, logs("[MediaPlayer.onError] what=1, extra=-5"));
        assertEquals(3, logs("[replayVideo] Replay video: rtmp://localhost:1936/rslive/" + show.StreamID));
        assertEquals("Cannot access stream. Try again later", text(play.get(), R.id.play_txt_loading));
        // A failed play still counts one total play but leaves no current viewer.
        hold(() -> dataCenter().GetLikeShareWatch(show.ID).CurrentPlay == 0 && dataCenter().GetLikeShareWatch(show.ID).TotalPlay == 1);
    }

    @Test
    public void aReplayThePlayerCannotDecodeIsReportedOnceAndLeavesTheReplayList() throws Exception {
        Member me = SignedIn.facebook();
        Member fine = member("fine"), broken = member("broken");
        stop(fine, goLive(fine, "fine replay", ""));
        StreamPublish bad = goLive(broken, "broken replay", "");
        stop(broken, bad);
        home();
        ActivityController<Watch> watch = tab(1);
        watch.get().findViewById(R.id.watch_activity_tvreplay).performClick();
        ListView replays = watch.get().findViewById(R.id.watch_replay_listview);
        until(() -> rows(replays) == 2);
        ActivityController<PlayStreamVP> play = play(watch, replays, 0);
        hold(() -> dataCenter().GetLikeShareWatch(bad.ID).CurrentPlay == 1);
        // Remembers how many networks the playing stream lists, to check below that handling the
        // error leaves that list unchanged.
        int networks = WorkingSession.getInstance().MyPlayingStream.ListSocialNetWork.size();

        // Vitamio's report of a stream it cannot decode (the stand-in decodes nothing, so the test makes it).
        play.get().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1094995529);
        // The player records this stream's ID as the failed one and keeps playing; one report with
        // the viewer's ID and the what and extra values reaches the server.
        hold(() -> WorkingSession.getInstance().StreamIdError == bad.ID && playing(play.get()));
        assertEquals(1, server.store().errorReports().size());
        assertEquals(me.ID, server.store().errorReports().get(0).ViewerID);
        assertEquals("what: 1, extra: -1094995529", server.store().errorReports().get(0).ExtraInfo);

        play.get().onBackPressed();
        yes();
        hold(() -> play.get().isFinishing() && dataCenter().GetLikeShareWatch(bad.ID).CurrentPlay == 0);
        assertEquals(networks, WorkingSession.getInstance().MyPlayingStream.ListSocialNetWork.size());
        back(play, watch);
        // The failed replay is expected to drop out of the replay list, leaving only the fine one.
        until(() -> rows(replays) == 1);
        assertEquals("fine replay", ((StreamPublishHolder) replays.getItemAtPosition(0)).Data.PostInfo.Title);
    }
}
