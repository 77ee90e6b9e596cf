package tv.allevik.omnideo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.RestServer;
import launcher.Start;
import tv.allevik.omnideo.DTO.CommentInSocial;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.ProfileInfo;
import tv.allevik.omnideo.DTO.ResolutionItem;
import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.DTO.UpdatePublishStreamData;
import tv.allevik.omnideo.HelperUtility.Size;
import tv.allevik.omnideo.HelperUtility.XMPPChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live chat (issue 6) against the prosody and nginx that stubs/prosody.sh and stubs/servers.sh
 * start. One side is the app; the other is a second device: the app's XMPPChat signed in as
 * another member.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static RestServer server;

    @BeforeClass
    public static void startServer() {
        server = RestServer.start(8080);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void device() {
        Start.prepareDevice();
    }

    @After
    public void leave() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        for (Device device : devices)
            device.chat.LogoutProcessing();
    }

    @Test
    public void publisherChatOpensOncePublished() throws Exception {
        Member viewer = member("viewer_one");
        PublishStream activity = goLive(member("pub_one"));
        ListView list = activity.findViewById(R.id.listViewChatPublishStream);
        waitFor(list::isShown, 30000);
        assertTrue(list.isShown());

        StreamPublish stream = WorkingSession.getInstance().MyLiveStream;
        Device other = new Device(viewer, stream.StreamID);
        waitFor(() -> other.heard.contains("pub_one_twitter joined"), 10000);   // the publisher is in that room
        assertTrue(other.heard.toString(), other.heard.contains("pub_one_twitter joined"));

        ((TextView) activity.findViewById(R.id.publish_edt_saysomething)).setText("hello viewers");
        activity.findViewById(R.id.publish_layout_send2).performClick();
        waitFor(() -> other.heard.contains("pub_one_twitter: hello viewers"), 10000);
        assertTrue(other.heard.toString(), other.heard.contains("pub_one_twitter: hello viewers"));
        assertEquals("hello viewers", comment(stream).Message);
        // the room's echo of my own line confirms its row: no second row, no "sending..." left
        BooleanSupplier sent = () -> rowView(list, "@pub_one: hello viewers").findViewById(R.id.textChatSendStatus)
                .getVisibility() == View.GONE;
        waitFor(sent, 10000);
        assertTrue(sent.getAsBoolean());
        assertEquals(1, Collections.frequency(rows(list), "@pub_one: hello viewers"));
    }

    @Test
    public void viewerChatsWithThePublisher() throws Exception {
        Member publisher = member("pub_two");
        StreamPublish stream = onAir(publisher);
        Device other = new Device(publisher, stream.StreamID);
        Member viewer = member("viewer_two");
        PlayStreamVP activity = watch(viewer, stream);
        ListView list = activity.findViewById(R.id.listViewChatPlayStream);

        other.chat.SendMessageToChatRoom("welcome");
        waitFor(() -> rows(list).contains("@pub_two: welcome"), 10000);
        ImageView avatar = rowView(list, "@pub_two: welcome").findViewById(R.id.imageAvatarCircleChat);
        waitFor(() -> avatar.getDrawable() != null, 10000);
        assertTrue(avatar.getDrawable() != null);

        ((TextView) activity.findViewById(R.id.edt_play_saysomething)).setText("thanks");
        activity.findViewById(R.id.play_layout_send).performClick();
        waitFor(() -> other.heard.contains("viewer_two_twitter: thanks"), 10000);
        assertTrue(other.heard.toString(), other.heard.contains("viewer_two_twitter: thanks"));
        CommentInSocial comment = comment(stream);
        assertEquals(viewer.ID, comment.MemberID);
        assertEquals("thanks", comment.Message);
    }

    @Test
    public void joinsLeavesAndKicksShowAsEventRows() throws Exception {
        Member publisher = member("pub_three"), first = member("first_three"), second = member("second_three");
        StreamPublish stream = onAir(publisher);
        Device host = new Device(publisher, stream.StreamID);
        ListView list = watch(member("viewer_three"), stream).findViewById(R.id.listViewChatPlayStream);

        new Device(first, stream.StreamID).chat.LogoutProcessing();
        new Device(second, stream.StreamID);
        host.chat.KickUserFromChatRoom(second.XmppUsername, "inappropriate");
        List<String> events = List.of("@first_three joined", "@first_three left", "@second_three joined", "@second_three kicked");
        waitFor(() -> rows(list).containsAll(events), 10000);
        assertTrue(rows(list).toString(), rows(list).containsAll(events));
    }

    @Test
    public void publisherBlocksUnblocksAndKicksFromTheProfile() throws Exception {
        Member viewer = member("viewer_four");
        PublishStream activity = goLive(member("pub_four"));
        ListView list = activity.findViewById(R.id.listViewChatPublishStream);
        waitFor(list::isShown, 30000);
        Device other = new Device(viewer, WorkingSession.getInstance().MyLiveStream.StreamID);
        other.chat.SendMessageToChatRoom("hi");
        waitFor(() -> rows(list).contains("@viewer_four: hi"), 10000);

        rowView(list, "@viewer_four: hi").findViewById(R.id.imageAvatarCircleChat).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        TextView name = profile.findViewById(R.id.dialog_profile_txt_username);
        waitFor(() -> name.getText().toString().equals("viewer_four"), 10000);
        button(profile, "BLOCK").performClick();
        String pair = WorkingSession.getInstance().MemberTemp.ID + "@block@" + viewer.ID;
        waitFor(() -> other.heard.contains("pub_four_twitter: \u00c6" + pair), 10000);
        assertTrue(other.heard.toString(), other.heard.contains("pub_four_twitter: \u00c6" + pair));
        assertEquals(1, server.store().profile(viewer.ID, WorkingSession.getInstance().MemberTemp.ID).IsBlock);
        other.chat.SendMessageToChatRoom("blocked line");

        waitFor(() -> button(profile, "UNBLOCK") != null, 10000);
        button(profile, "UNBLOCK").performClick();
        waitFor(() -> other.heard.contains("pub_four_twitter: \u00c6" + pair.replace("@block@", "@unblock@")), 10000);
        other.chat.SendMessageToChatRoom("unblocked line");
        waitFor(() -> rows(list).contains("@viewer_four: unblocked line"), 10000);
        assertFalse(rows(list).contains("@viewer_four: blocked line"));
        assertTrue(rows(list).contains("@viewer_four: unblocked line"));

        profile.findViewById(R.id.dialog_profile_buttonkick).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(list).contains("@viewer_four kicked"), 15000);
        assertTrue(rows(list).toString(), rows(list).contains("@viewer_four kicked"));
        assertFalse(other.chat.isJoined());
        assertEquals(1, server.store().profileOnStream(WorkingSession.getInstance().MyLiveStream.ID, viewer.ID, 0).IsKick);
    }

    @Test
    public void leavingTheStreamLogsOutOfTheChat() throws Exception {
        Member viewer = member("viewer_five");
        PublishStream live = goLive(member("pub_five"));
        waitFor(() -> live.findViewById(R.id.listViewChatPublishStream).isShown(), 30000);
        Device other = new Device(viewer, WorkingSession.getInstance().MyLiveStream.StreamID);
        live.findViewById(R.id.publish_btn_stream_stop).performClick();
        Intent over = shadowOf(live).getNextStartedActivityForResult().intent;
        shadowOf(live).receiveResult(over, 100, null);   // the stream-over screen's close button
        assertTrue(live.isFinishing());
        screens.remove(0).pause().stop().destroy();
        waitFor(() -> other.heard.contains("pub_five_twitter left"), 10000);
        assertTrue(other.heard.toString(), other.heard.contains("pub_five_twitter left"));

        Member publisher = member("pub_five_b");
        StreamPublish stream = onAir(publisher);
        Device host = new Device(publisher, stream.StreamID);
        PlayStreamVP watching = watch(member("viewer_five_b"), stream);
        watching.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(watching.isFinishing());
        waitFor(() -> host.heard.contains("viewer_five_b_twitter left"), 10000);
        assertTrue(host.heard.toString(), host.heard.contains("viewer_five_b_twitter left"));
    }

    @Test
    public void blockMessagesApplyWhenLiveNotFromHistory() throws Exception {
        Member publisher = member("pub_six"), viewer = member("viewer_six");
        StreamPublish stream = onAir(publisher);
        Device host = new Device(publisher, stream.StreamID);
        String block = "\u00c6" + publisher.ID + "@block@" + viewer.ID;
        host.chat.SendMessageToChatRoom("before");
        host.chat.SendMessageToChatRoom(block);
        ListView list = watch(viewer, stream).findViewById(R.id.listViewChatPlayStream);
        host.chat.SendMessageToChatRoom("after");
        waitFor(() -> rows(list).contains("@pub_six: after"), 10000);
        assertTrue(rows(list).toString(), rows(list).containsAll(List.of("@pub_six: before", "@pub_six: after")));

        host.chat.SendMessageToChatRoom(block);
        host.chat.SendMessageToChatRoom("while blocked");
        host.chat.SendMessageToChatRoom(block.replace("@block@", "@unblock@"));
        host.chat.SendMessageToChatRoom("unblocked");
        waitFor(() -> rows(list).contains("@pub_six: unblocked"), 10000);
        assertEquals(List.of("@pub_six: before", "@pub_six: after", "@pub_six: unblocked"), messages(rows(list)));
    }

    // ---- helpers

    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<Device> devices = new ArrayList<>();

    /** A second device in the stream's room: the app's XMPPChat signed in as the member. */
    class Device implements XMPPChat.ChatRoomListener {
        final XMPPChat chat;
        final List<String> heard = new CopyOnWriteArrayList<>();

        Device(Member member, String streamId) {
            chat = new XMPPChat(streamId + "@conference.localhost");
            chat.CreateXMPPConnection("localhost", "localhost", 5222, "ViewerApp");
            chat.setLoginCredential(member.XmppUsername + "@localhost", member.XmppPassword);
            chat.setChatRoomListen(this);
            chat.ConnectionProcessing();
            chat.LoginProcessing();
            chat.JoinChatRoomProcessing(member.XmppUsername);
            devices.add(this);
        }

        public void onMessageReceive(Message message) {
            heard.add(message.getFrom().split("/")[1] + ": " + message.getBody());
        }

        public void onParticipantKicked(String participant, String by, String reason) {
            heard.add(participant.split("/")[1] + " kicked");
        }

        public void onParticipantJoined(String participant) {
            heard.add(participant.split("/")[1] + " joined");
        }

        public void onParticipantLeft(String participant) {
            heard.add(participant.split("/")[1] + " left");
        }

        public void onReconnectInSecond(int seconds) {
        }

        public void onReconnectFailed(Exception e) {
        }
    }

    /** A member who signed in with Twitter under this screen name (REST stand-in and prosody account). */
    static Member member(String screenName) {
        Member in = new Member();
        in.SocialNetworkType = "Twitter";
        in.ScreenName = screenName;
        in.Username = screenName;
        in.TwitterID = server.twitter().signIn(screenName)[2];
        in.ProfileImage = "http://localhost:8080/twitter/profile_images/" + in.TwitterID + "_normal.png";
        return server.store().signIn(in);
    }

    /** What FirstRun leaves behind once the member has signed in. */
    static void signIn(Member member) {
        WorkingSession session = WorkingSession.getInstance();
        session.LoggedMember = new ProfileInfo();
        session.LoggedMember.ScreenName = member.ScreenName;
        session.LoggedMember.SocialNetworkInfo = member;
        session.MemberTemp = member;
        session.NamlastLogin = member.Username;
        session.ServiceInfo = new DataCenter("http://localhost:8080").GetAppPreconfig();
        session.LazyImageLoader = new com.fedorvlasov.lazylist.ImageLoader(RuntimeEnvironment.getApplication());
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
    }

    /** PublishStream as PrePublish starts it for a new stream with chat; it publishes over RTMP. */
    PublishStream goLive(Member publisher) {
        signIn(publisher);
        StreamPublish stream = server.store().addStream(publisher.ID, 0, 0, publisher.SocialNickID, false, "");
        stream.IsEnableChat = true;
        WorkingSession.getInstance().MyLiveStream = stream;
        ResolutionItem vga = new ResolutionItem();
        vga.Size = new Size(640, 480);
        vga.Ratio = "4:3";
        vga.Count = 1;
        WorkingSession.Resolution_4_3 = new ArrayList<>(List.of(vga));
        WorkingSession.Resolution_16_9 = new ArrayList<>();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishStream.class).putExtra("ENABLE-CHAT", true);
        ActivityController<PublishStream> screen = Robolectric.buildActivity(PublishStream.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** PlayStreamVP on the stream as the watch list opens it for the viewer, once its chat is shown. */
    PlayStreamVP watch(Member viewer, StreamPublish stream) throws InterruptedException {
        signIn(viewer);
        WorkingSession.getInstance().MyPlayingStream =
                ResponeStreampublish.ConvertToStreamPublic(server.store().streamRow(stream.ID, viewer.ID));
        ActivityController<PlayStreamVP> screen = Robolectric.buildActivity(PlayStreamVP.class).setup();
        screens.add(screen);
        View list = screen.get().findViewById(R.id.listViewChatPlayStream);
        waitFor(list::isShown, 30000);
        assertTrue(list.isShown());
        return screen.get();
    }

    /** A stream of another device's publisher, on air with chat. */
    static StreamPublish onAir(Member publisher) {
        StreamPublish stream = server.store().addStream(publisher.ID, 0, 0, publisher.SocialNickID, false, "");
        UpdatePublishStreamData update = new UpdatePublishStreamData();
        update.PublishID = stream.ID;
        update.MemberID = publisher.ID;
        update.IsEnableChat = true;
        server.store().updateStream(update);
        return stream;
    }

    /** The first comment on the stream's post, once the app has posted it. */
    static CommentInSocial comment(StreamPublish stream) throws InterruptedException {
        waitFor(() -> !server.store().comments(stream.ID).isEmpty(), 10000);
        return server.store().comments(stream.ID).get(0);
    }

    /** The chat rows as shown: "name: text" for messages, the text for events. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(row(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /** The rows that are messages (not join, leave or kick events). */
    static List<String> messages(List<String> rows) {
        List<String> messages = new ArrayList<>();
        for (String row : rows) {
            if (row.contains(": "))
                messages.add(row);
        }
        return messages;
    }

    static View rowView(ListView list, String shown) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row(row).equals(shown))
                return row;
        }
        throw new AssertionError("No row " + shown + " in " + rows(list));
    }

    private static String row(View row) {
        TextView name = row.findViewById(R.id.textUserNameChat);
        String text = ((TextView) row.findViewById(R.id.textChatContent)).getText().toString();
        return name == null ? text : name.getText() + ": " + text;
    }

    /** The dialog's button with this text (the profile swaps its follow and block buttons for new ones). */
    static Button button(Dialog dialog, String text) {
        ViewGroup buttons = dialog.findViewById(R.id.dialog_profile_button_list_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(text))
                return (Button) child;
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
