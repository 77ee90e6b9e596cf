/*
 * Plays the push service and a browser to check how the app turns Parse pushes and shared stream
 * links into screens. push builds Parse's RECEIVE intent, finds the single manifest receiver for
 * it and calls a fresh instance. open taps the posted notification, runs NotificationHandler and
 * returns the activity it started. openLink routes a browsable VIEW intent to UrlShareLauncher the
 * same way. Streams are registered and put on air through DataCenter, and wentLive builds a push
 * payload from the last notification the test server recorded for a member. The tests then cover
 * addressing, blocking, replays and the fallback to the watch tab.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import launcher.Start;
import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.Invite;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.PostMessage;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.IntentFilter.UrlShareLauncher;
import tv.allevik.omnideo.gcm.NotificationHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.allevik.omnideo.SignedIn.prefs;

/**
 * Pushes and shared stream links, from the push or the link to the screen it opens. The test plays
 * the push service: it delivers Parse's RECEIVE intent with the payload to the manifest's receiver.
 */
public class PushAndShareLinkTest extends AppTest {
    /**
     * The Robolectric application; its shadow records every started activity and sent broadcast
     * the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from SignedIn again before each test rather than kept across tests.
     */
    private DataCenter dc;

    /**
     * WorkingSession is a singleton and isKillApp a static, so streams, the current activity and
     * the kill flag left by one test would otherwise reach the next.
     */
    @Before
    public void resetStreams() {
        dc = SignedIn.dataCenter();
        WorkingSession.getInstance().MemberTemp = null;
        WorkingSession.getInstance().MyPlayingStream = null;
        WorkingSession.getInstance().MyLiveStream = null;
        WorkingSession.getInstance().CurrentActivity = null;
        WorkingSession.isKillApp = false;
    }

    @Test
    public void wentLivePushShowsANotificationThatPlaysTheStream() throws Exception {
        Member publisher = SignedIn.twitter("publisher");
        Member viewer = follow(publisher, SignedIn.twitter("viewer"));
        StreamPublish stream = goLive(publisher);

        // The payload is addressed to installation device-1, the id the signed-in app holds; the
        // rule test below shows a different stored id silences it.
        String data = wentLive(viewer, "device-1");
        push(data);
        Notification notification = onlyNotification();
        // The notification text is the payload's message unchanged.
        assertEquals(new JSONObject(data).getString("message"), notification.extras.getString(Notification.EXTRA_TEXT));

        Intent player = open(notification);
        assertEquals(PlayStreamVP.class.getName(), player.getComponent().getClassName());
        // No replay extra: a stream still on air plays live.
        assertFalse(player.hasExtra("replay"));
        assertTrue(player.getBooleanExtra("FROM-NOTIFICATION", false));
        // Opening the notification also sets the session's playing stream to the pushed one.
        assertEquals(stream.ID, WorkingSession.getInstance().MyPlayingStream.ID);
    }

    @Test
    public void notificationOpenedWhenTheAppWasNotRunningSignsInFirst() throws Exception {
        Member publisher = SignedIn.twitter("publisher");
        Member viewer = follow(publisher, SignedIn.twitter("viewer"));
        StreamPublish stream = goLive(publisher);
        WorkingSession.getInstance().LoggedMember = null;     // a new process: only the stored sign-in is left
        WorkingSession.getInstance().MemberTemp = null;

        push(wentLive(viewer, "device-1"));
        Intent signIn = open(onlyNotification());
        assertEquals(FirstRun.class.getName(), signIn.getComponent().getClassName());
        // With nobody signed in the tap leads to FirstRun, which carries the stream id on.
        assertEquals(stream.ID, signIn.getIntExtra("STREAM-ID", 0));

        Start.prepareDevice();
        launch(FirstRun.class, signIn);
        // FirstRun signs in from the stored sign-in and then starts the player; await keeps
        // polling for the next recorded start, for up to a minute.
        Intent player = await(() -> shadowOf(app).getNextStartedActivity(), 60000);
        assertEquals(PlayStreamVP.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("FROM-NOTIFICATION", false));
        // The member restored is the viewer, the last one SignedIn stored.
        assertEquals(viewer.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
        assertEquals(stream.ID, WorkingSession.getInstance().MyPlayingStream.ID);
    }

    @Test
    public void adminPushWithALinkOpensTheLink() throws Exception {
        SignedIn.twitter("viewer");
        // A payload with a url: the notification opens a plain VIEW intent on that url rather than
        // a screen of the app.
        push(new JSONObject().put("memberId", 0).put("type", 1).put("message", "A new version is out")
                .put("url", "https://example.com/update").toString());

        Intent link = open(onlyNotification());
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/update", link.getDataString());
    }

    @Test
    public void blockPushStopsTheMembersLiveStream() throws Exception {
        signInWithFacebook();                                  // FirstRun also learns the camera's sizes
        Member me = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo;
        StreamPublish live = register(me);
        // Put in the session as PrePublish hands it to PublishStream, which reads the live stream
        // from there.
        WorkingSession.getInstance().MyLiveStream = live;
        WorkingSession.getInstance().LastDetectedBandwidth = 0;
        PublishStream publishing = launch(PublishStream.class, new Intent(app, PublishStream.class)
                .putExtra("CAMERA-ID", 0).putExtra("CAMERA-ROTATION", 90));
        // The share button turns enabled once publishing runs; only then does GoLiveTest.stat list
        // the stream's name.
        assertTrue(await(publishing.findViewById(R.id.publish_btn_share)::isEnabled, 30000));
        assertTrue(GoLiveTest.stat().contains("<name>" + live.StreamID + "</name>"));

        // A "block user" push for this member stops the stream on the server, takes it off the
        // stat listing and empties the saved LAST_LOGIN, so the member is signed out.
        push(new JSONObject().put("memberId", me.ID).put("message", "block user").toString());
        assertTrue(await(() -> "stopped".equals(server.store().streamPublish(live.ID).PublishStatus), 10000));
        GoLiveTest.waitFor(() -> !GoLiveTest.stat().contains("<name>" + live.StreamID + "</name>"), 10000);
        GoLiveTest.waitFor(() -> prefs().getString("LAST_LOGIN", "").isEmpty(), 10000);
    }

    @Test
    public void sharedStreamLinkOpensThePlayer() throws Exception {
        StreamPublish stream = goLive(SignedIn.twitter("publisher"));
        String shared = dc.GetStreamMessage4Share(stream.ID);        // the text the publisher's Share button sends
        SignedIn.twitter("viewer");

        // The share text has words before the link, so everything from the first "http" on is
        // taken as the url.
        Intent player = openLink(shared.substring(shared.indexOf("http")));
        assertEquals(PlayStreamVP.class.getName(), player.getComponent().getClassName());
        assertFalse(player.hasExtra("replay"));
        assertEquals(stream.ID, WorkingSession.getInstance().MyPlayingStream.ID);
    }

    // ---- rules

    @Test
    public void pushesForAnotherMemberOrDeviceShowNothing() throws Exception {
        Member publisher = SignedIn.twitter("publisher");
        Member other = follow(publisher, SignedIn.twitter("other"));
        Member viewer = follow(publisher, SignedIn.twitter("viewer"));
        goLive(publisher);
        // Built now, while device-1 is the stored installation id, and pushed only later.
        String forViewer = wentLive(viewer, "device-1");

        // Addressed to "other", not the member signed in last on this device: nothing may show.
        push(wentLive(other, "device-1"));
        // A direct message for that other member is dropped as well.
        push(new JSONObject().put("memberId", other.ID).put("type", 2).put("message", "Hello").toString());
        // Right member, but the stored installation id no longer matches the payload's device-1:
        // still nothing.
        prefs().edit().putString("parse.com.installationID", "device-2").commit();
        push(forViewer);
        assertEquals(0, notifications().size());

        // Restoring device-1 lets the same payload through as exactly one notification.
        prefs().edit().putString("parse.com.installationID", "device-1").commit();
        push(forViewer);
        assertEquals(1, notifications().size());

        notificationManager().cancelAll();
        prefs().edit().remove("LastMemberID").commit();       // signed in, but no member saved
        push(forViewer);
        // After cancelAll the count was 0, so this 1 is the new push: without LastMemberID the
        // member check no longer filters it out.
        assertEquals(1, notifications().size());
    }

    @Test
    public void blockPushesAreForTheMemberOnly() throws Exception {
        Member me = SignedIn.twitter("publisher");
        // Only pushes for the member's own id become an intent.publishstream broadcast carrying
        // the word after "block "; the one for id + 1 is dropped, and none of them posts a
        // notification.
        push(new JSONObject().put("memberId", me.ID + 1).put("message", "block stream").toString());
        push(new JSONObject().put("memberId", me.ID).put("message", "block stream").toString());
        push(new JSONObject().put("memberId", me.ID).put("message", "block user").toString());

        List<String> stops = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("intent.publishstream".equals(broadcast.getAction()))
                stops.add(broadcast.getStringExtra("type"));
        }
        // The broadcasts follow the push order: stream, then user.
        assertEquals(Arrays.asList("stream", "user"), stops);
        assertEquals(0, notifications().size());
    }

    @Test
    public void notificationPlaysAnEndedPublicStreamAsReplayElseOpensTheWatchTab() throws Exception {
        Member publisher = SignedIn.twitter("publisher");
        Member viewer = follow(publisher, SignedIn.twitter("viewer"));

        StreamPublish ended = goLive(publisher);
        String endedPush = wentLive(viewer, "device-1");
        // Stopped after the push was made, so the stream is over when the notification is opened.
        dc.StopPublishing(publisher.ID, ended.ID);
        Intent replay = openPush(endedPush);
        assertEquals(PlayStreamVP.class.getName(), replay.getComponent().getClassName());
        // An ended public stream opens the player as a replay, with replay set to 1.
        assertEquals(1, replay.getIntExtra("replay", 0));

        StreamPublish privateStream = goLive(publisher);
        String privatePush = wentLive(viewer, "device-1");
        dc.StopPublishing(publisher.ID, privateStream.ID);
        // Stopped and then made non-public: opening this push falls back to the watch tab.
        dc.SetStreamShare(privateStream.ID, 0);
        assertWatchTab(openPush(privatePush));

        StreamPublish failed = goLive(publisher);
        String failedPush = wentLive(viewer, "device-1");
        // A stream the backend marks as failed also falls back to the tab.
        dc.SetStreamError(failed.ID);
        assertWatchTab(openPush(failedPush));

        goLive(publisher);
        notificationManager().cancelAll();
        push(wentLive(viewer, "device-1"));
        SignedIn.twitter("other");                             // another member signs in before it is opened
        // A push for the viewer, opened after another member signed in, goes to the tab and not to
        // the player.
        assertWatchTab(open(onlyNotification()));
    }

    @Test
    public void sharedLinkGoesThroughFirstRunWhenNobodyIsSignedInAndToTheWatchTabWhenTheStreamIsGone() throws Exception {
        Member publisher = SignedIn.twitter("publisher");
        StreamPublish ended = goLive(publisher);
        dc.StopPublishing(publisher.ID, ended.ID);
        WorkingSession.getInstance().LoggedMember = null;     // a device nobody signed in on
        // Clearing prefs also drops the stored sign-in, so the link has to go through FirstRun.
        prefs().edit().clear().commit();

        Intent signIn = openLink(ended.ShareStreamURL);
        assertEquals(FirstRun.class.getName(), signIn.getComponent().getClassName());
        assertEquals(ended.ID, signIn.getIntExtra("STREAM-ID", 0));
        // The stream has ended, so FirstRun is asked to play it as a replay.
        assertEquals(1, signIn.getIntExtra("replay", 0));

        SignedIn.twitter("viewer");
        // Someone is signed in now, but the stream no longer exists: the link falls back to the
        // watch tab.
        dc.DeleteStream(ended.ID);
        assertWatchTab(openLink(ended.ShareStreamURL));
    }

    // ---- helpers

    private Member follow(Member publisher, Member follower) {
        // DoAction must report 1 for the follow to count; the follower is returned so a sign-in
        // call can be wrapped inline.
        assertEquals(1, dc.DoAction(publisher.ID, follower.ID, DoActionEnum.Follow));
        return follower;
    }

    /** The stream as PrePublish registers it before PublishStream puts it on air. */
    private StreamPublish register(Member publisher) {
        // The returned stream gets a post message and an empty network list, which
        // UpdatePublishing reads when goLive hands it on.
        StreamPublish stream = dc.AddPublishing2(publisher.ID, 0, 0, "", publisher.SocialNickID, false);
        stream.PostInfo = new PostMessage();
        stream.PostInfo.Message = "On air";
        stream.ListSocialNetWork = new ArrayList<>();
        return stream;
    }

    /** On air, as PublishStream reports it once publishing runs; the backend notifies the followers. */
    private StreamPublish goLive(Member publisher) {
        return dc.UpdatePublishing(register(publisher));
    }

    /** The push the service sends the member for the newest notification the backend recorded for them. */
    private String wentLive(Member member, String installationId) throws Exception {
        // The store lists the member's notifications oldest first, so the newest is the last; an
        // empty list makes get throw, which means the member was not notified.
        List<Invite> sent = server.store().notifications(member.ID);
        Invite notification = sent.get(sent.size() - 1);
        return new JSONObject().put("memberId", member.ID).put("streamId", notification.StreamID)
                .put("message", notification.Message).put("installationId", installationId).toString();
    }

    /** Delivers the push as Android does to a manifest receiver: a new instance of the declared class each time. */
    private void push(String data) throws Exception {
        // Bound to the app's package, so only this app's receivers can match the action.
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data);
        // Exactly one receiver must be declared for the action; it is built by reflection through
        // its public no-argument constructor.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getConstructor().newInstance())
                .onReceive(app, intent);
        // Runs whatever the receiver posted to the main looper before the caller checks
        // notifications or broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    private Notification onlyNotification() {
        // Fails unless exactly one notification is showing, so callers cancel older ones first.
        assertEquals(1, notifications().size());
        return notifications().get(0);
    }

    /** Taps the notification: NotificationHandler runs and finishes; returns what it started. */
    private Intent open(Notification notification) throws Exception {
        // Sending the PendingIntent only records the start of NotificationHandler; building it
        // with create runs its routing, after which it must have finished and recorded where it
        // sends the user.
        notification.contentIntent.send();
        Intent handler = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationHandler.class.getName(), handler.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(NotificationHandler.class, handler).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent openPush(String data) throws Exception {
        // Cancels earlier notifications so onlyNotification sees just this push's.
        notificationManager().cancelAll();
        push(data);
        return open(onlyNotification());
    }

    /** Opens the link as a browser hands it on: the manifest routes it to UrlShareLauncher, which finishes. */
    private Intent openLink(String url) {
        // BROWSABLE is added as a browser does; resolveActivity checks that the manifest sends
        // this url to UrlShareLauncher.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(UrlShareLauncher.class.getName(), target.activityInfo.name);
        // The resolved class is set on the same intent, so the launcher is created with the url as
        // its data.
        Activity activity = Robolectric.buildActivity(UrlShareLauncher.class,
                view.setClassName(app, target.activityInfo.name)).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The fallback these tests call the watch tab: Home opened with RETURN-FROM-TAB set to 2.
     */
    private static void assertWatchTab(Intent intent) {
        assertEquals(Home.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("RETURN-FROM-TAB", 0));
    }
}
