/*
 * Runs the app's live chat end to end under Robolectric. Each test signs members in and puts a
 * stream on air, either through the app's own PublishStream or straight into the server store,
 * then opens the matching screen. Device objects join the same conference room through XMPPChat
 * and record every message and presence change as a string in heard. rows and rowView read what
 * the ListView adapter renders. Tests wait on both sides with await until the expected lines
 * appear, and every Device registers itself in devices so leaveRooms can log it out after each
 * test.
 */
package tv.allevik.omnideo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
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
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import launcher.Start;
import tv.allevik.omnideo.DTO.CommentInSocial;
import tv.allevik.omnideo.DTO.Member;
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
 * The live chat against prosody (stubs/prosody.sh) and nginx-rtmp (stubs/servers.sh). One side is
 * the app; the other is another device: the app's XMPPChat signed in as another member.
 */
public class ChatTest extends AppTest {
    /**
     * Each Device adds itself here in its constructor, so one built without being kept in a
     * variable is still logged out by leaveRooms.
     */
    private final List<Device> devices = new ArrayList<>();

    @Before
    public void device() {
        // Runs before each test so the ImageLoader is ready when chat rows load avatars;
        // viewerChatsWithThePublisher waits on such a drawable.
        Start.prepareDevice();
        // as FirstRun sets it up when the app starts
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(SignedIn.app()));
    }

    @After
    public void leaveRooms() {
        // Runs after each test, failed ones included. A Device that already called
        // LogoutProcessing itself, as in joinsLeavesAndKicksShowAsEventRows, gets it called a
        // second time here.
        for (Device device : devices)
            device.chat.LogoutProcessing();
    }

    @Test
    public void publisherChatOpensOncePublished() throws Exception {
        // The viewer is signed in before pub_one, so pub_one is the member goLive takes from
        // MemberTemp.
        Member viewer = SignedIn.twitter("viewer_one");
        SignedIn.twitter("pub_one");
        PublishStream activity = goLive();
        ListView list = activity.findViewById(R.id.listViewChatPublishStream);
        // The chat list waits up to 30 seconds to be shown, longer than the 10 seconds allowed for
        // single chat lines.
        assertTrue(await(list::isShown, 30000));

        StreamPublish stream = WorkingSession.getInstance().MyLiveStream;
        // The test expects heard to record the publisher, already in the room, as joined, under
        // its room nickname.
        Device other = new Device(viewer, stream.StreamID);
        assertTrue(await(() -> other.heard.contains("pub_one_twitter joined"), 10000));   // the publisher is in that room

        ((TextView) activity.findViewById(R.id.publish_edt_saysomething)).setText("hello viewers");
        activity.findViewById(R.id.publish_layout_send2).performClick();
        assertTrue(await(() -> other.heard.contains("pub_one_twitter: hello viewers"), 10000));
        // Besides the room, the app posts the line as a comment on the stream's post; comment()
        // waits for the first one.
        assertEquals("hello viewers", comment(stream).Message);
        // the room's echo of my own line confirms its row: no second row, no "sending..." left
        assertTrue(await(() -> rowView(list, "@pub_one: hello viewers").findViewById(R.id.textChatSendStatus)
                .getVisibility() == View.GONE, 10000));
        // Collections.frequency counts exact matches, so a second row created by the echo would
        // make this 2.
        assertEquals(1, Collections.frequency(rows(list), "@pub_one: hello viewers"));
    }

    @Test
    public void viewerChatsWithThePublisher() throws Exception {
        Member publisher = SignedIn.twitter("pub_two");
        // The publisher's stream goes straight into the store and the publisher is only a Device;
        // the viewer, signed in last, is the member watch uses.
        StreamPublish stream = onAir(publisher);
        Device other = new Device(publisher, stream.StreamID);
        Member viewer = SignedIn.twitter("viewer_two");
        PlayStreamVP activity = watch(stream);
        ListView list = activity.findViewById(R.id.listViewChatPlayStream);

        other.chat.SendMessageToChatRoom("welcome");
        assertTrue(await(() -> rows(list).contains("@pub_two: welcome"), 10000));
        ImageView avatar = rowView(list, "@pub_two: welcome").findViewById(R.id.imageAvatarCircleChat);
        // The drawable stays null until the avatar has loaded, hence the wait.
        assertTrue(await(() -> avatar.getDrawable() != null, 10000));

        ((TextView) activity.findViewById(R.id.edt_play_saysomething)).setText("thanks");
        activity.findViewById(R.id.play_layout_send).performClick();
        assertTrue(await(() -> other.heard.contains("viewer_two_twitter: thanks"), 10000));
        CommentInSocial comment = comment(stream);
        // The comment belongs to the signed-in viewer who typed it, not to the publisher.
        assertEquals(viewer.ID, comment.MemberID);
        assertEquals("thanks", comment.Message);
    }

    @Test
    public void joinsLeavesAndKicksShowAsEventRows() throws Exception {
        Member first = SignedIn.twitter("first_three"), second = SignedIn.twitter("second_three");
        Member publisher = SignedIn.twitter("pub_three");
        StreamPublish stream = onAir(publisher);
        Device host = new Device(publisher, stream.StreamID);
        SignedIn.twitter("viewer_three");
        ListView list = watch(stream).findViewById(R.id.listViewChatPlayStream);

        // This member joins and logs out at once, which should give one joined and one left row.
        new Device(first, stream.StreamID).chat.LogoutProcessing();
        new Device(second, stream.StreamID);
        // The kick names the member by XmppUsername, the same nickname that Device joined with.
        host.chat.KickUserFromChatRoom(second.XmppUsername, "inappropriate");
        // Event rows show "@" plus the short name, while heard uses room nicknames; containsAll
        // ignores order.
        List<String> events = List.of("@first_three joined", "@first_three left", "@second_three joined", "@second_three kicked");
        assertTrue(await(() -> rows(list).containsAll(events), 10000));
    }

    @Test
    public void publisherBlocksUnblocksAndKicksFromTheProfile() throws Exception {
        Member viewer = SignedIn.twitter("viewer_four");
        Member publisher = SignedIn.twitter("pub_four");
        ListView list = goLive().findViewById(R.id.listViewChatPublishStream);
        assertTrue(await(list::isShown, 30000));
        StreamPublish stream = WorkingSession.getInstance().MyLiveStream;
        Device other = new Device(viewer, stream.StreamID);
        other.chat.SendMessageToChatRoom("hi");
        assertTrue(await(() -> rows(list).contains("@viewer_four: hi"), 10000));

        rowView(list, "@viewer_four: hi").findViewById(R.id.imageAvatarCircleChat).performClick();
        // await keeps polling while the lambda gives null, so this waits until the latest dialog
        // is a DialogUserProfile and returns it.
        Dialog profile = await(() -> ShadowDialog.getLatestDialog() instanceof DialogUserProfile ? ShadowDialog.getLatestDialog() : null, 10000);   // once the member is fetched
        TextView name = profile.findViewById(R.id.dialog_profile_txt_username);
        assertTrue(await(() -> name.getText().toString().equals("viewer_four"), 10000));
        button(profile, "BLOCK").performClick();
        String block = "pub_four_twitter: \u00c6" + publisher.ID + "@block@" + viewer.ID;
        assertTrue(await(() -> other.heard.contains(block), 10000));
        // IsBlock is stored per member pair; IsKick at the end of this test is stored per stream.
        assertEquals(1, server.store().profile(viewer.ID, publisher.ID).IsBlock);
        // Sent while blocked; the assertFalse below expects this line never to become a row.
        other.chat.SendMessageToChatRoom("blocked line");

        // button gives null until the profile has put UNBLOCK in place of BLOCK, so this await
        // also waits for that swap.
        await(() -> button(profile, "UNBLOCK"), 10000).performClick();
        assertTrue(await(() -> other.heard.contains(block.replace("@block@", "@unblock@")), 10000));
        other.chat.SendMessageToChatRoom("\u00c6" + viewer.ID + "@block@");   // a block message without its second list
        other.chat.SendMessageToChatRoom("unblocked line");
        // The blocked line is checked only after this later line has shown.
        assertTrue(await(() -> rows(list).contains("@viewer_four: unblocked line"), 10000));
        assertFalse(rows(list).contains("@viewer_four: blocked line"));

        profile.findViewById(R.id.dialog_profile_buttonkick).performClick();
        // Kicking asks for confirmation first; the positive button confirms it.
        await(ShadowAlertDialog::getLatestAlertDialog, 1000).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> rows(list).contains("@viewer_four kicked"), 15000));
        // The kicked Device must no longer be in the room.
        assertFalse(other.chat.isJoined());
        assertEquals(1, server.store().profileOnStream(stream.ID, viewer.ID, publisher.ID).IsKick);
    }

    @Test
    public void leavingTheStreamLogsOutOfTheChat() throws Exception {
        Member viewer = SignedIn.twitter("viewer_five");
        SignedIn.twitter("pub_five");
        PublishStream live = goLive();
        assertTrue(await(() -> live.findViewById(R.id.listViewChatPublishStream).isShown(), 30000));
        Device other = new Device(viewer, WorkingSession.getInstance().MyLiveStream.StreamID);
        live.findViewById(R.id.publish_btn_stream_stop).performClick();
        // Stopping starts the stream-over screen for a result; the test hands back its intent with
        // code 100.
        Intent over = shadowOf(live).getNextStartedActivityForResult().intent;
        shadowOf(live).receiveResult(over, 100, null);   // the stream-over screen's close button
        assertTrue(live.isFinishing());
        // Drives the first entry of started through pause, stop and destroy, after which the
        // viewer Device must hear the publisher leave.
        started.remove(0).pause().stop().destroy();
        assertTrue(await(() -> other.heard.contains("pub_five_twitter left"), 10000));

        Member publisher = SignedIn.twitter("pub_five_b");
        // Second half: a viewer leaves a stream the host Device publishes.
        StreamPublish stream = onAir(publisher);
        Device host = new Device(publisher, stream.StreamID);
        SignedIn.twitter("viewer_five_b");
        PlayStreamVP watching = watch(stream);
        watching.onBackPressed();
        // Back press only asks first; confirming finishes the activity and should take the viewer
        // out of the room.
        await(ShadowAlertDialog::getLatestAlertDialog, 1000).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(watching::isFinishing, 1000));
        assertTrue(await(() -> host.heard.contains("viewer_five_b_twitter left"), 10000));
    }

    @Test
    public void blockMessagesApplyWhenLiveNotFromHistory() throws Exception {
        Member publisher = SignedIn.twitter("pub_six");
        StreamPublish stream = onAir(publisher);
        Device host = new Device(publisher, stream.StreamID);
        Member viewer = SignedIn.twitter("viewer_six");
        String block = "\u00c6" + publisher.ID + "@block@" + viewer.ID;
        host.chat.SendMessageToChatRoom("before");
        // "before" and this block are sent before the viewer opens the stream, so they reach it
        // only as room history, and this block must not hide "before".
        host.chat.SendMessageToChatRoom(block);
        ListView list = watch(stream).findViewById(R.id.listViewChatPlayStream);
        host.chat.SendMessageToChatRoom("after");
        assertTrue(await(() -> rows(list).contains("@pub_six: after"), 10000));
        assertTrue(rows(list).contains("@pub_six: before"));

        // This time the block arrives live. It hides "while blocked", the unblock ends it, and the
        // block without a second list leaves "unblocked" visible.
        host.chat.SendMessageToChatRoom(block);
        host.chat.SendMessageToChatRoom("while blocked");
        host.chat.SendMessageToChatRoom(block.replace("@block@", "@unblock@"));
        host.chat.SendMessageToChatRoom("\u00c6" + publisher.ID + "@block@");   // a block message without its second list
        host.chat.SendMessageToChatRoom("unblocked");
        assertTrue(await(() -> rows(list).contains("@pub_six: unblocked"), 10000));
        // Block lines would show as "@pub_six: ..." rows, so this exact list also proves that no
        // block message becomes a row.
        assertEquals(List.of("@pub_six: before", "@pub_six: after", "@pub_six: unblocked"), messages(rows(list)));
    }

    // ---- helpers

    /** Another device in the stream's room: the app's XMPPChat signed in as the member. */
    class Device implements XMPPChat.ChatRoomListener {
        /**
         * One separate connection and login per Device, using the app's own chat class.
         */
        final XMPPChat chat;
        /**
         * Listener callbacks append here while await lambdas read it; a CopyOnWriteArrayList lets
         * readers iterate without locking against those writes.
         */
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
            // The kicker and the reason are dropped; tests only match "<nickname> kicked".
            heard.add(participant.split("/")[1] + " kicked");
        }

        public void onParticipantJoined(String participant) {
            heard.add(participant.split("/")[1] + " joined");
        }

        public void onParticipantLeft(String participant) {
            heard.add(participant.split("/")[1] + " left");
        }

        /**
         * Reconnect callbacks do nothing; no test checks them.
         */
        public void onReconnectInSecond(int seconds) {
        }

        public void onReconnectFailed(Exception e) {
        }
    }

    /**
     * PublishStream as PrePublish starts it for the signed-in member's new stream with chat, on a
     * camera FirstRun found 640x480 on; it publishes to nginx-rtmp.
     */
    static PublishStream goLive() {
        Member me = WorkingSession.getInstance().MemberTemp;
        // Stored as MyLiveStream so tests read its StreamID for the room name.
        StreamPublish stream = server.store().addStream(me.ID, 0, 0, me.SocialNickID, false, "");
        stream.IsEnableChat = true;
        WorkingSession.getInstance().MyLiveStream = stream;
        // The only resolution offered is 640x480 at 4:3, and the 16:9 list is empty.
        ResolutionItem vga = new ResolutionItem();
        vga.Size = new Size(640, 480);
        vga.Ratio = "4:3";
        vga.Count = 1;
        WorkingSession.Resolution_4_3 = new ArrayList<>(List.of(vga));
        WorkingSession.Resolution_16_9 = new ArrayList<>();
        return launch(PublishStream.class, new Intent(SignedIn.app(), PublishStream.class).putExtra("ENABLE-CHAT", true));
    }

    /** A stream of another device's publisher, on air with chat. */
    static StreamPublish onAir(Member publisher) {
        // Chat is turned on through updateStream on the stored row.
        StreamPublish stream = server.store().addStream(publisher.ID, 0, 0, publisher.SocialNickID, false, "");
        UpdatePublishStreamData update = new UpdatePublishStreamData();
        update.PublishID = stream.ID;
        update.MemberID = publisher.ID;
        update.IsEnableChat = true;
        server.store().updateStream(update);
        return stream;
    }

    /** PlayStreamVP on the stream as the watch list opens it for the signed-in member, once its chat is shown. */
    static PlayStreamVP watch(StreamPublish stream) throws InterruptedException {
        int me = WorkingSession.getInstance().MemberTemp.ID;
        // MyPlayingStream is built from the store's row for this stream as seen by the signed-in
        // member; PlayStreamVP launches with no intent.
        WorkingSession.getInstance().MyPlayingStream = ResponeStreampublish.ConvertToStreamPublic(server.store().streamRow(stream.ID, me));
        PlayStreamVP activity = launch(PlayStreamVP.class, null);
        assertTrue(await(() -> activity.findViewById(R.id.listViewChatPlayStream).isShown(), 30000));
        return activity;
    }

    /** The first comment on the stream's post, once the app has posted it. */
    static CommentInSocial comment(StreamPublish stream) throws InterruptedException {
        // The wait's result is ignored; if no comment comes within 10 seconds, get(0) throws and
        // fails the test.
        await(() -> !server.store().comments(stream.ID).isEmpty(), 10000);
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
            // Messages are told apart by ": ", which event rows such as "@first_three joined"
            // lack.
            if (row.contains(": "))
                messages.add(row);
        }
        return messages;
    }

    static View rowView(ListView list, String shown) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // This is a fresh view from the adapter, not the one on screen; clicks in the tests
            // rely on the listeners the adapter sets on it.
            View row = list.getAdapter().getView(i, null, list);
            if (row(row).equals(shown))
                return row;
        }
        // The failure lists the current rows.
        throw new AssertionError("No row " + shown + " in " + rows(list));
    }

    private static String row(View row) {
        TextView name = row.findViewById(R.id.textUserNameChat);
        String text = ((TextView) row.findViewById(R.id.textChatContent)).getText().toString();
        // Event rows have no textUserNameChat, so only their text is used. A message joins name
        // and text, so "@pub_two" and "welcome" give "@pub_two: welcome".
        return name == null ? text : name.getText() + ": " + text;
    }

    /** The profile's button with this text (it swaps its follow and block buttons for new ones). */
    static Button button(Dialog profile, String text) {
        // Only direct children of the button layout are checked. A null result means no match yet,
        // which await treats as not done.
        ViewGroup buttons = profile.findViewById(R.id.dialog_profile_button_list_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(text))
                return (Button) child;
        }
        return null;
    }
}
