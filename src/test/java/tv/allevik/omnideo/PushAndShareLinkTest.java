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
import java.util.List;

import launcher.Start;
import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.Invite;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.PostMessage;
import tv.allevik.omnideo.DTO.ProfileInfo;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.IntentFilter.UrlShareLauncher;
import tv.allevik.omnideo.gcm.NotificationHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes (the test plays the push service: it sends Parse's RECEIVE intent with the payload the
 * backend stand-in recorded) and shared stream links, from the push or link to the screen opened.
 */
public class PushAndShareLinkTest extends AppTest {
    private static int names;
    private Application app;
    private DataCenter dc;

    @Before
    public void resetPlayingSession() {
        app = RuntimeEnvironment.getApplication();
        dc = new DataCenter(app.getString(R.string.data_ws));
        WorkingSession session = WorkingSession.getInstance();
        session.MemberTemp = null;
        session.MyPlayingStream = null;
        session.CurrentActivity = null;
        WorkingSession.isKillApp = false;
    }

    // ---- jobs

    @Test
    public void wentLivePushShowsANotificationThatPlaysTheStream() throws Exception {
        Member viewer = signIn(member());
        StreamPublish stream = goLive(followedBy(member(), viewer));

        String data = wentLive(viewer, "device-1");
        push(data);
        Notification notification = onlyNotification();
        assertEquals(new JSONObject(data).getString("message"), notification.extras.getString(Notification.EXTRA_TEXT));

        Intent player = open(notification);
        assertEquals(PlayStreamVP.class.getName(), player.getComponent().getClassName());
        assertFalse(player.hasExtra("replay"));
        assertTrue(player.getBooleanExtra("FROM-NOTIFICATION", false));
        assertEquals(stream.ID, WorkingSession.getInstance().MyPlayingStream.ID);
    }

    @Test
    public void notificationOpenedWhenTheAppWasNotRunningSignsInFirst() throws Exception {
        Member viewer = signIn(member());
        StreamPublish stream = goLive(followedBy(member(), viewer));
        WorkingSession.getInstance().LoggedMember = null;     // a new process: only the stored sign-in is left
        WorkingSession.getInstance().MemberTemp = null;

        push(wentLive(viewer, "device-1"));
        Intent signIn = open(onlyNotification());
        assertEquals(FirstRun.class.getName(), signIn.getComponent().getClassName());
        assertEquals(stream.ID, signIn.getIntExtra("STREAM-ID", 0));

        Start.prepareDevice();
        launch(FirstRun.class, signIn);
        Intent player = await(() -> shadowOf(app).getNextStartedActivity(), 60000);
        assertEquals(PlayStreamVP.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("FROM-NOTIFICATION", false));
        assertEquals(viewer.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
        assertEquals(stream.ID, WorkingSession.getInstance().MyPlayingStream.ID);
    }

    @Test
    public void adminPushWithALinkOpensTheLink() throws Exception {
        signIn(member());
        push(new JSONObject().put("memberId", 0).put("type", 1).put("message", "A new version is out")
                .put("url", "https://example.com/update").toString());

        Intent link = open(onlyNotification());
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/update", link.getDataString());
    }

    @Test
    public void sharedStreamLinkOpensThePlayer() throws Exception {
        signIn(member());
        StreamPublish stream = goLive(member());

        Intent player = openLink(stream.ShareStreamURL);
        assertEquals(PlayStreamVP.class.getName(), player.getComponent().getClassName());
        assertFalse(player.hasExtra("replay"));
        assertEquals(stream.ID, WorkingSession.getInstance().MyPlayingStream.ID);
    }

    @Test
    public void blockPushesTellThePublishScreenToStop() throws Exception {
        Member publisher = signIn(member());
        push(new JSONObject().put("memberId", publisher.ID + 1).put("message", "block stream").toString());
        push(new JSONObject().put("memberId", publisher.ID).put("message", "block stream").toString());
        push(new JSONObject().put("memberId", publisher.ID).put("message", "block user").toString());

        List<String> stops = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("intent.publishstream".equals(broadcast.getAction()))
                stops.add(broadcast.getStringExtra("type"));
        }
        assertEquals(java.util.Arrays.asList("stream", "user"), stops);
        assertEquals(0, notifications().size());
    }

    // ---- rules

    @Test
    public void pushesForAnotherMemberOrDeviceShowNothing() throws Exception {
        Member viewer = signIn(member());
        Member other = member();
        goLive(followedBy(followedBy(member(), viewer), other));
        String forViewer = wentLive(viewer, "device-1");

        push(wentLive(other, "device-1"));
        push(new JSONObject().put("memberId", other.ID).put("type", 2).put("message", "Hello").toString());
        prefs().edit().putString("parse.com.installationID", "device-2").commit();
        push(forViewer);
        assertEquals(0, notifications().size());

        prefs().edit().putString("parse.com.installationID", "device-1").commit();
        push(forViewer);
        assertEquals(1, notifications().size());
    }

    @Test
    public void notificationPlaysAnEndedPublicStreamAsReplayElseOpensTheWatchTab() throws Exception {
        Member viewer = signIn(member());
        Member publisher = followedBy(member(), viewer);

        StreamPublish ended = goLive(publisher);
        String endedPush = wentLive(viewer, "device-1");
        dc.StopPublishing(publisher.ID, ended.ID);
        Intent replay = openPush(endedPush);
        assertEquals(PlayStreamVP.class.getName(), replay.getComponent().getClassName());
        assertEquals(1, replay.getIntExtra("replay", 0));

        StreamPublish privateStream = goLive(publisher);
        String privatePush = wentLive(viewer, "device-1");
        dc.StopPublishing(publisher.ID, privateStream.ID);
        dc.SetStreamShare(privateStream.ID, 0);
        assertWatchTab(openPush(privatePush));

        StreamPublish failed = goLive(publisher);
        String failedPush = wentLive(viewer, "device-1");
        dc.SetStreamError(failed.ID);
        assertWatchTab(openPush(failedPush));

        goLive(publisher);
        notificationManager().cancelAll();
        push(wentLive(viewer, "device-1"));
        signIn(member());                                  // another member signs in before it is opened
        assertWatchTab(open(onlyNotification()));
    }

    @Test
    public void sharedLinkGoesThroughFirstRunWhenNobodyIsSignedInAndToTheWatchTabWhenTheStreamIsGone() throws Exception {
        Member publisher = member();
        StreamPublish ended = goLive(publisher);
        dc.StopPublishing(publisher.ID, ended.ID);

        Intent signIn = openLink(ended.ShareStreamURL);
        assertEquals(FirstRun.class.getName(), signIn.getComponent().getClassName());
        assertEquals(ended.ID, signIn.getIntExtra("STREAM-ID", 0));
        assertEquals(1, signIn.getIntExtra("replay", 0));

        signIn(member());
        dc.DeleteStream(ended.ID);
        assertWatchTab(openLink(ended.ShareStreamURL));
    }

    // ---- helpers

    /** A new member, signed up with Twitter. */
    private Member member() {
        String name = "member" + (++names);
        String[] twitter = server.twitter().signIn(name);
        Member in = new Member();
        in.ScreenName = name;
        in.Username = name;
        in.SocialNetworkType = "Twitter";
        in.APIAccessToken = twitter[0];
        in.APITokenSecret = twitter[1];
        in.TwitterID = twitter[2];
        Member member = dc.AddUpdateMember2(in);
        member.APIAccessToken = twitter[0];
        member.APITokenSecret = twitter[1];
        member.TwitterID = twitter[2];
        return member;
    }

    /** The member signed in as FirstRun leaves it: the session, LastMemberID and the stored Twitter sign-in. */
    private Member signIn(Member member) {
        ProfileInfo profile = new ProfileInfo();
        profile.SocialNetworkInfo = member;
        profile.ScreenName = member.ScreenName;
        profile.UserName = member.Username;
        WorkingSession.getInstance().LoggedMember = profile;
        WorkingSession.getInstance().MemberTemp = member;
        prefs().edit().putInt("LastMemberID", member.ID).putString("LAST_LOGIN", "Twitter")
                .putBoolean("is_twitter_logged_in", true).putString("twitter_access_token", member.APIAccessToken)
                .putString("twitter_access_token_secret", member.APITokenSecret)
                .putLong("twitter_user_id", Long.parseLong(member.TwitterID)).commit();
        return member;
    }

    private Member followedBy(Member publisher, Member follower) {
        assertEquals(1, dc.DoAction(publisher.ID, follower.ID, DoActionEnum.Follow));
        return publisher;
    }

    /** The member goes live the way PrePublish and PublishStream register a stream. */
    private StreamPublish goLive(Member publisher) {
        StreamPublish stream = dc.AddPublishing2(publisher.ID, 0, 0, "", publisher.SocialNickID, false);
        stream.PostInfo = new PostMessage();
        stream.PostInfo.Message = "On air";
        stream.ListSocialNetWork = new ArrayList<>();
        return dc.UpdatePublishing(stream);
    }

    /** The push the service sends the member for the newest notification the backend recorded for them. */
    private String wentLive(Member member, String installationId) throws Exception {
        List<Invite> sent = server.store().notifications(member.ID);
        Invite notification = sent.get(sent.size() - 1);
        return new JSONObject().put("memberId", member.ID).put("streamId", notification.StreamID)
                .put("message", notification.Message).put("installationId", installationId).toString();
    }

    /** Delivers the push as Android does to a manifest receiver: a new instance of the declared class each time. */
    private void push(String data) throws Exception {
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getConstructor().newInstance())
                .onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    private Notification onlyNotification() {
        assertEquals(1, notifications().size());
        return notifications().get(0);
    }

    /** Taps the notification: NotificationHandler runs and finishes; returns what it started. */
    private Intent open(Notification notification) throws Exception {
        notification.contentIntent.send();
        Intent handler = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationHandler.class.getName(), handler.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(NotificationHandler.class, handler).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent openPush(String data) throws Exception {
        notificationManager().cancelAll();
        push(data);
        return open(onlyNotification());
    }

    /** Opens the link as a browser would hand it on: the manifest must route it to UrlShareLauncher. */
    private Intent openLink(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(UrlShareLauncher.class.getName(), target.activityInfo.name);
        Activity activity = Robolectric.buildActivity(UrlShareLauncher.class,
                view.setClassName(app, target.activityInfo.name)).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertWatchTab(Intent intent) {
        assertEquals(Home.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("RETURN-FROM-TAB", 0));
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("temporary_store", Context.MODE_PRIVATE);
    }
}
