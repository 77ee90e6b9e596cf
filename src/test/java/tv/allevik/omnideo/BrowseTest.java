/*
 * Signs in and seeds members and streams through the data center. It then drives the Watch, Hot,
 * Nearby and Archive tabs, a user's streams screen and the search screens, using clicks, scrolls
 * and the main looper's clock. Lists are checked by row count, item order and what each laid-out
 * row shows. Reloads and polls are reached in two ways: by moving the looper clock past them (31
 * s, 61 s) or by a pull built from touch events. The helpers here read rows and titles, find a row
 * by its item, pull a SwipeRefreshLayout and enter a stream search; waiting, navigation and
 * seeding come from Watching.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.BiPredicate;

import javax.imageio.ImageIO;

import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.Playing;
import tv.allevik.omnideo.DTO.PostMessage;
import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.DTO.StreamPublishHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing: the Watch, Hot, Nearby and Archive tabs, a user's streams and search.
 */
public class BrowseTest extends Watching {
    /** The title the row shows, once the list has laid it out. */
    private static String title(ListView list, int row) {
        // getChildAt counts from the first visible row, so the position is offset by it; a row not
        // laid out gives null, which the caller's wait treats as not yet.
        View shown = list.getChildAt(row - list.getFirstVisiblePosition());
        return shown == null ? null : ((TextView) shown.findViewById(R.id.textLastPostBig)).getText().toString();
    }

    /**
     * The user pulls the list down from its top: the spinner shows. The widget tells its listener
     * when the spinner's animation ends; Robolectric runs no view animations, so that call is made here.
     */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // All events share downTime t, and their event times grow with y, so the gesture reads as
        // one drag.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // Down at y 10 near the top, then moves in 20 px steps to 1200, enough for the assert
        // below to find the spinner armed.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1200; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        assertTrue(swipe.isRefreshing());
        // The listener field is private, so it is read by reflection; the name must match the
        // library's field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void watchListsLiveStreamsNewestFirstPagesRefreshesAndShowsNewStreams() throws Exception {
        SignedIn.facebook();
        // Twelve live streams are more than the first page of ten, so scrolling down loads the
        // other two.
        for (int i = 1; i <= 12; i++)
            goLive(member("publisher" + i), "live " + i, "");
        Member old = member("replayer");
        // Stopped at once, this is the only replay.
        stop(old, goLive(old, "a replay", ""));
        home();
        Watch watch = Watching.<Watch>tab(1).get();
        final ListView live = watch.findViewById(R.id.watch_live_listview);
        final ListView replay = watch.findViewById(R.id.watch_replay_listview);
        // Newest first: "live 12", started last, is row 0.
        until(() -> rows(live) == 10 && rows(replay) == 1 && "live 12".equals(title(live, 0)));

        // Selecting row 9, the last of the first page, makes the list load the next page.
        live.setSelection(9);
        until(() -> rows(live) == 12);
        assertEquals("live 1", ((StreamPublish) live.getItemAtPosition(11)).PostInfo.Title);

        // Over a second passes, so the new stream's time differs from those already listed.
        Thread.sleep(1100);
        goLive(member("publisher13"), "live 13", "");
        live.setSelection(0);
        until(() -> !WatchLiveFragment.getInstance().isRefressData());   // a pull during a load is ignored
        pull(WatchLiveFragment.getInstance().getView().findViewById(R.id.swipeContainer));
        until(() -> rows(live) == 10 && "live 13".equals(title(live, 0)));

        // Scrolled down, the next poll only tells of a newer stream; its banner takes the user up.
        Thread.sleep(1100);
        goLive(member("publisher14"), "live 14", "");
        // Row 3 shifted up 20 px: the list is off its top, so the poll shows the banner rather
        // than reloading.
        live.setSelectionFromTop(3, -20);
        idle();
        // Moving the clock 31 s runs the next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        View banner = WatchLiveFragment.getInstance().getView().findViewById(R.id.message_newstream_lnparent);
        until(banner::isShown);
        banner.performClick();
        // Three seconds let the reload started by the banner finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        until(() -> rows(live) == 10 && "live 14".equals(title(live, 0)));
        assertFalse(banner.isShown());

        watch.findViewById(R.id.watch_activity_tvreplay).performClick();
        until(() -> rows(replay) == 1);
        // Replay items are StreamPublishHolder with the stream under Data; live items are
        // StreamPublish.
        assertEquals("a replay", ((StreamPublishHolder) replay.getItemAtPosition(0)).Data.PostInfo.Title);
        assertTrue(replay.isShown());
    }

    @Test
    public void anEmptyReplayListShowsAReplayMadeLaterAfterThePagesReload() throws Exception {
        SignedIn.facebook();
        home();
        Watch watch = Watching.<Watch>tab(1).get();
        watch.findViewById(R.id.watch_activity_tvreplay).performClick();
        final ListView replay = watch.findViewById(R.id.watch_replay_listview);
        // The replay page logs "[onPostExecute]..." when a load ends, so zero rows below is a
        // result and not an unfinished load.
        until(() -> ShadowLog.getLogsForTag("WatchReplayFragment").stream()
                .anyMatch(line -> line.msg.equals("[onPostExecute]...")));   // the first load is done
        assertEquals(0, rows(replay));

        Member old = member("replayer");
        stop(old, goLive(old, "a replay", ""));
        // 61 s on the clock reaches the pages' reload, which finds the replay made meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        until(() -> rows(replay) == 1);
    }

    /** The row of the list that shows the item the condition picks. */
    private static View row(ListView list, java.util.function.Predicate<Object> which) throws Exception {
        // An array, so the lambda can store the index it finds.
        int[] at = {-1};
        until(() -> {
            for (int i = 0; i < rows(list); i++)
                if (which.test(list.getItemAtPosition(i)))
                    return (at[0] = i) >= 0;
            return false;
        });
        // Scrolls the item into view, then waits until its row is laid out.
        list.setSelection(at[0]);
        until(() -> list.getChildAt(at[0] - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(at[0] - list.getFirstVisiblePosition());
    }

    @Test
    public void hotListsStreamsAndPeopleFollowsAPersonAndOpensTheirLiveStream() throws Exception {
        Member me = SignedIn.facebook();
        final Member star = member("star");
        StreamPublish live = goLive(star, "star is live", "");
        Member other = member("other");
        // One live and one finished stream, so Hot's streams show two rows.
        stop(other, goLive(other, "over", ""));
        home();
        ActivityController<HotActivity> hot = tab(2);
        final ListView streams = hot.get().findViewById(R.id.listViewhotstream);
        until(() -> rows(streams) == 2);

        hot.get().findViewById(R.id.hot_activity_tvpeople).performClick();
        ListView people = hot.get().findViewById(R.id.listViewhotpeople);
        View starRow = row(people, item -> ((ResponeStreampublish) item).MemberID == star.ID);
        starRow.findViewById(R.id.hot_people_ln_btnfollow).performClick();
        // The follow is checked in the server's data, not on the button.
        assertEquals(1, dataCenter().GetMemberByID(star.ID, me.ID).IsFollow);

        starRow.findViewById(R.id.item_lview_hotpeople_lninfostream).performClick();
        // The row's stream area opens the player on the star's live stream.
        ActivityController<PlayStreamVP> play = open(hot, PlayStreamVP.class);
        assertEquals(live.ID, WorkingSession.getInstance().MyPlayingStream.ID);
        assertEquals("star is live", ((TextView) play.get().findViewById(R.id.play_txt_message)).getText().toString());

        // Back from the stream's end, the hot streams are those of now.
        goLive(member("newcomer"), "just started", "");
        // The star's stream ends while it is being watched.
        stop(star, live);
        watchToTheEnd(play);
        back(play, hot);
        hot.get().findViewById(R.id.hot_activity_tvstream).performClick();
        // A third row, and a stream at row 2 that is no longer publishing, show the list was
        // loaded after the player closed rather than kept from before.
        until(() -> rows(streams) == 3 && !((StreamPublish) streams.getItemAtPosition(2)).PublishStatus.equals("Publishing"));
    }

    /** As goLive, for a stream with a picture on its wall. */
    private static StreamPublish goLiveWithPicture(Member publisher, String message) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x8 JPEG, base64-encoded, is the wall picture.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        StreamPublish stream = dataCenter().AddPublishing2(publisher.ID, 0, 0,
                Base64.getEncoder().encodeToString(jpeg.toByteArray()), publisher.SocialNickID, false);
        // PostInfo can come back null, so one is made before the message is set.
        stream.PostInfo = stream.PostInfo != null ? stream.PostInfo : new PostMessage();
        stream.PostInfo.Message = message;
        stream.IsVideoPortrait = 1;
        stream.ListSocialNetWork = new ArrayList<>();
        stream.ListSocialNetWork.add("Facebook");
        // The stream as UpdatePublishing returns it is what callers get.
        return dataCenter().UpdatePublishing(stream);
    }

    /** Scrolls the list down a row at a time; each row it lays out must come to show its own item. */
    private static void eachRow(ListView list, BiPredicate<View, Object> showsItsItem) throws Exception {
        // rows(list) is read on each pass; each selection brings row i on screen, and the wait
        // retries until the row is bound to item i.
        for (int i = 0; i < rows(list); i++) {
            final int at = i;
            list.setSelection(at);
            until(() -> {
                View row = list.getChildAt(at - list.getFirstVisiblePosition());
                return row != null && showsItsItem.test(row, list.getItemAtPosition(at));
            });
        }
    }

    @Test
    public void rowsShowTheirOwnStreamsLockAndPictureAndAFollowButtonForOthers() throws Exception {
        Member me = SignedIn.facebook();
        // Seven stars, the painter, my replay and my private live make the ten Hot stream rows.
        for (int i = 1; i <= 7; i++)
            goLive(member("star" + i), "show " + i, "");
        goLiveWithPicture(member("painter"), "a picture");
        stop(me, goLive(me, "my replay", ""));
        StreamPublish mine = goLive(me, "just for me", "");
        // Share 0 makes my live stream not public, so its row must show the lock.
        assertTrue(dataCenter().SetStreamShare(mine.ID, 0) > 0);
        assertTrue(dataCenter().DoAction(me.ID, member("fan").ID, DoActionEnum.Follow) > 0);   // my row comes first
        home();
        ActivityController<HotActivity> hot = tab(2);
        ListView streams = hot.get().findViewById(R.id.listViewhotstream);
        until(() -> rows(streams) == 10);
        eachRow(streams, (row, item) -> {
            StreamPublish stream = (StreamPublish) item;
            boolean picture = ((ImageView) row.findViewById(R.id.imageProfileWall)).getDrawable() != null;
            // The lock shows exactly when the stream is not public, and a wall picture is drawn
            // exactly when the stream has an image URL.
            return row.findViewById(R.id.imgblockstream_white).isShown() != stream.IsPublicShare
                    && picture == (stream.StreamImageUrl != null);
        });

        hot.get().findViewById(R.id.hot_activity_tvpeople).performClick();
        ListView people = hot.get().findViewById(R.id.listViewhotpeople);
        until(() -> rows(people) == 9 && ((ResponeStreampublish) people.getItemAtPosition(0)).MemberID == me.ID);
        // Every row but my own shows a follow button.
        eachRow(people, (row, item) -> row.findViewById(R.id.item_lview_hotpeople_btnfollow).isShown()
                == (((ResponeStreampublish) item).MemberID != me.ID));

        ListView nearby = Watching.<NearbyActivity>tab(3).get().findViewById(R.id.listViewNearby);
        // Nearby lists the nine live streams: the seven stars, the painter and my private one.
        until(() -> rows(nearby) == 9);
        eachRow(nearby, (row, item) -> row.findViewById(R.id.imgblockstream).isShown() != ((StreamPublish) item).IsPublicShare);
    }

    @Test
    public void nearbyListsTheLiveStreamsNearTheMember() throws Exception {
        SignedIn.facebook();
        // The device's last GPS fix is central Paris.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Member near = member("nearby"), neighbour = member("neighbour"), far = member("faraway");
        // Two members close to that fix and one on the other side of the globe; only the near two
        // may be listed.
        near.Latitude = neighbour.Latitude = 48.86;
        near.Longitude = neighbour.Longitude = 2.35;
        far.Latitude = -33.87;
        far.Longitude = 151.21;
        goLive(neighbour, "two doors down", "");
        goLive(near, "around the corner", "");
        goLive(far, "other side of the world", "");
        home();
        ActivityController<NearbyActivity> nearby = tab(3);
        final ListView list = nearby.get().findViewById(R.id.listViewNearby);
        // Only the two near streams, in this order.
        until(() -> shows(list, "around the corner", "two doors down"));

        // The user watches one to its end; back on the tab, the list is that of now.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ActivityController<PlayStreamVP> play = open(nearby, PlayStreamVP.class);
        // The same member goes live again, then the watched stream is stopped.
        goLive(near, "next door", "");
        stop(near, WorkingSession.getInstance().MyPlayingStream);
        watchToTheEnd(play);
        back(play, nearby);
        // Back on the tab, the new stream has taken the ended one's place.
        until(() -> shows(list, "next door", "two doors down"));
    }

    @Test
    public void nearbyLeftAtOnceStartsItsPollingOnlyWhenShownAgain() throws Exception {
        SignedIn.facebook();
        home();
        tab(3);
        tab(2);   // before Nearby's start, half a second after it shows
        // Two seconds pass with Nearby hidden; its start log must not appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, logged("Nearby", "[onResume] Start get Nearby Stream"));
        tab(3);
        // Shown again, Nearby starts polling exactly once.
        until(() -> logged("Nearby", "[onResume] Start get Nearby Stream") == 1);
    }

    @Test
    public void archiveListsFavouritesWatchedAndOwnStreams() throws Exception {
        Member me = SignedIn.facebook();
        Member publisher = member("archived");
        StreamPublish favourite = goLive(publisher, "my favourite", ""), watched = goLive(publisher, "seen it", "");
        DataCenter dataCenter = dataCenter();
        assertTrue(dataCenter.DoAction(favourite.ID, me.ID, DoActionEnum.Favorite) > 0);
        Playing play = new Playing();
        play.StreamPublishID = watched.ID;
        play.MemberID = me.ID;
        assertTrue(dataCenter.AddPlaying(play) > 0);
        stop(me, goLive(me, "mine", ""));
        home();
        ArchiveActivity archive = Watching.<ArchiveActivity>tab(4).get();
        // The favourites page's list uses the listViewhotstream id.
        final ListView favourites = ArchiveFavoriteFragment.getInstance().getView().findViewById(R.id.listViewhotstream);
        until(() -> rows(favourites) == 1);
        assertEquals("my favourite", ((StreamPublish) favourites.getItemAtPosition(0)).PostInfo.Title);

        archive.findViewById(R.id.archive_activity_ln_watched).performClick();
        final ListView seen = ArchiveWatchedFragment.getInstance().getView().findViewById(R.id.favorite_lv_history);
        // isShown confirms the page really switched, not only that data loaded.
        until(() -> rows(seen) == 1 && seen.isShown());
        assertEquals("seen it", ((StreamPublish) seen.getItemAtPosition(0)).PostInfo.Title);

        archive.findViewById(R.id.archive_activity_ln_Shared).performClick();
        final ListView own = ArchiveSharedFragment.getInstance().getView().findViewById(R.id.favorite_lv_history);
        until(() -> rows(own) == 1 && own.isShown());
        assertEquals("mine", ((StreamPublish) own.getItemAtPosition(0)).PostInfo.Title);
    }

    /**
     * Counts the log lines under tag whose message equals msg exactly.
     */
    private static long logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().filter(line -> line.msg.equals(msg)).count();
    }

    @Test
    public void emptyWatchedAndOwnPagesShowWhatCameLaterAfterAPull() throws Exception {
        Member me = SignedIn.facebook();
        home();
        ArchiveActivity archive = Watching.<ArchiveActivity>tab(4).get();
        archive.findViewById(R.id.archive_activity_ln_watched).performClick();
        final ListView seen = ArchiveWatchedFragment.getInstance().getView().findViewById(R.id.favorite_lv_history);
        until(() -> seen.isShown() && logged("ArchiveWatchedFragment", "[doGetWatchableStream] No data found") == 2
                && !ArchiveWatchedFragment.getInstance().isRefressData());   // the first load and the page's reload
        Playing play = new Playing();
        play.StreamPublishID = goLive(member("publisher"), "seen it", "").ID;
        play.MemberID = me.ID;
        assertTrue(dataCenter().AddPlaying(play) > 0);
        // The pull reloads the page, which now finds the watched stream.
        pull(ArchiveWatchedFragment.getInstance().getView().findViewById(R.id.swipeContainer));
        until(() -> rows(seen) == 1);

        archive.findViewById(R.id.archive_activity_ln_Shared).performClick();
        final ListView own = ArchiveSharedFragment.getInstance().getView().findViewById(R.id.favorite_lv_history);
        until(() -> own.isShown() && logged("ArchiveSharedFragment", "[doGetSharedStream] No data found") == 2
                && !ArchiveSharedFragment.getInstance().isRefressData());
        // My own finished stream exists only after the page's loads found none.
        stop(me, goLive(me, "mine", ""));
        pull(ArchiveSharedFragment.getInstance().getView().findViewById(R.id.swipeContainer));
        until(() -> rows(own) == 1);
    }

    @Test
    public void aProfilesFolderButtonListsTheUsersStreamsAndPlaysOne() throws Exception {
        SignedIn.facebook();
        final Member author = member("author");
        stop(author, goLive(author, "first show", ""));
        // Over a second apart, so the second show is listed first.
        Thread.sleep(1100);
        StreamPublish now = goLive(author, "second show", "");
        home();
        ActivityController<HotActivity> hot = tab(2);
        hot.get().findViewById(R.id.hot_activity_tvpeople).performClick();
        ListView people = hot.get().findViewById(R.id.listViewhotpeople);
        View authorRow = row(people, item -> ((ResponeStreampublish) item).MemberID == author.ID);
        // Clicking a person's row opens their profile dialog.
        people.performItemClick(authorRow, people.getPositionForView(authorRow), 0);
        until(() -> ShadowDialog.getLatestDialog() instanceof DialogUserProfile && ShadowDialog.getLatestDialog().isShowing());
        // The profile's streams button opens that user's streams screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_profile_button_usershare).performClick();
        ActivityController<UserStreamsActivity> streams = open(hot, UserStreamsActivity.class);
        final ListView list = streams.get().findViewById(R.id.userstream_listview);
        // Both of the author's streams, the finished and the live one.
        until(() -> rows(list) == 2);
        assertEquals("second show", ((StreamPublish) list.getItemAtPosition(0)).PostInfo.Title);
        assertEquals("author", ((TextView) streams.get().findViewById(R.id.setting_tvusername)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        open(streams, PlayStreamVP.class);
        assertEquals(now.ID, WorkingSession.getInstance().MyPlayingStream.ID);
    }

    @Test
    public void aHotPersonsProfileClosesOverAListReloadedWithoutThem() throws Exception {
        SignedIn.facebook();
        Member first = member("first"), second = member("second");
        goLive(first, "first show", "");
        StreamPublish leaving = goLive(second, "second show", "");
        assertTrue(dataCenter().DoAction(first.ID, member("fan").ID, DoActionEnum.Follow) > 0);   // first comes first
        home();
        ActivityController<HotActivity> hot = tab(2);
        hot.get().findViewById(R.id.hot_activity_tvpeople).performClick();
        ListView people = hot.get().findViewById(R.id.listViewhotpeople);
        until(() -> rows(people) == 2);
        View secondRow = row(people, item -> ((ResponeStreampublish) item).MemberID == second.ID);
        people.performItemClick(secondRow, people.getPositionForView(secondRow), 0);
        until(() -> ShadowDialog.getLatestDialog() instanceof DialogUserProfile && ShadowDialog.getLatestDialog().isShowing());

        // While the profile is open, the second's stream is deleted and the minute's reload drops them.
        assertTrue(dataCenter().DeleteStream(leaving.ID) > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        until(() -> rows(people) == 1);
        // The profile closes after the reload, over a list that already has one row.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals(first.ID, ((ResponeStreampublish) people.getItemAtPosition(0)).MemberID);
        assertEquals(0, ((ResponeStreampublish) people.getItemAtPosition(0)).IsFollow);
    }

    @Test
    public void theStreamsOfAUserWhoIsNotFoundOpenEmpty() throws Exception {
        SignedIn.facebook();
        // An ID 1000 past a new member's matches no user.
        ActivityController<UserStreamsActivity> streams = start(UserStreamsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserStreamsActivity.class).putExtra("USERID", member("gone").ID + 1000));
        // The download's log line ends the wait; idle lets the list take the empty result.
        until(() -> logged("UserStreamsActivity", "[DownloadData] GetStreamEnum.SearchUserStream done") == 1);
        idle();
        assertEquals(0, rows(streams.get().findViewById(R.id.userstream_listview)));
    }

    /** The user searches streams from a tab: text, then a category from the picker (null: none picked). */
    private static void searchStreams(ActivityController<? extends Activity> tab, int button, String text, String category)
            throws Exception {
        tab.get().findViewById(button).performClick();
        ActivityController<SearchDialogActivity> search = open(tab, SearchDialogActivity.class);
        ((EditText) search.get().findViewById(R.id.searchdialog_stream_edtcontent)).setText(text);
        if (category != null) {
            search.get().findViewById(R.id.btnPickCategory).performClick();
            idle();
            ListView categories = ShadowDialog.getLatestDialog().findViewById(R.id.listViewPickCategory);
            // Clicks the picker row whose item equals category; the loop still runs to the end.
            for (int i = 0; i < categories.getCount(); i++)
                if (categories.getItemAtPosition(i).equals(category))
                    categories.performItemClick(categories.getChildAt(i), i, i);
        }
        search.get().findViewById(R.id.stream_popup_btnsearch).performClick();
        result(search, tab);
    }

    /**
     * True only when the list has exactly these titles in this order.
     */
    private static boolean shows(ListView list, String... titles) {
        if (rows(list) != titles.length)
            return false;
        for (int i = 0; i < titles.length; i++)
            if (!titles[i].equals(((StreamPublish) list.getItemAtPosition(i)).PostInfo.Title))
                return false;
        return true;
    }

    @Test
    public void searchesStreamsFromEachTabAndPeopleFromHot() throws Exception {
        SignedIn.facebook();
        goLive(member("singer"), "guitar evening", "Music");
        goLive(member("drummer"), "drum solo", "Music");
        goLive(member("player"), "guitar match", "Sports");
        member("alice");
        member("malice");
        member("bob");
        home();
        ActivityController<Watch> watch = tab(1);
        final ListView live = watch.get().findViewById(R.id.watch_live_listview);
        until(() -> rows(live) == 3);

        // Text and category together: only the Music stream with "guitar".
        searchStreams(watch, R.id.watch_btnsearch, "guitar", "Music");
        until(() -> shows(live, "guitar evening"));
        // Empty text with a category matches on the category alone.
        searchStreams(watch, R.id.watch_btnsearch, "", "Sports");
        until(() -> shows(live, "guitar match"));
        // Earlier log lines are skipped, so only the replay reload that "None" starts is waited
        // for.
        int logged = ShadowLog.getLogsForTag("WatchReplayFragment").size();
        // "None" clears the category, so all three streams are back.
        searchStreams(watch, R.id.watch_btnsearch, "", "None");
        until(() -> rows(live) == 3);
        until(() -> ShadowLog.getLogsForTag("WatchReplayFragment").stream().skip(logged)
                .dropWhile(line -> !line.msg.equals("Call from onresume"))
                .anyMatch(line -> line.msg.equals("[onPostExecute]...")));   // the replay reload "None" started is done

        ActivityController<HotActivity> hot = tab(2);
        // A search made from Hot shows its result on Watch's live page, page 0.
        searchStreams(hot, R.id.hot_btnsearch, "drum", null);
        until(() -> shows(live, "drum solo") && watch.get().getCurrentPage() == 0);
        searchStreams(tab(3), R.id.nearby_btnsearch, "match", null);
        until(() -> shows(live, "guitar match"));
        searchStreams(tab(4), R.id.hot_btnsearch, "", "Music");
        // Both Music streams, newest first.
        until(() -> shows(live, "drum solo", "guitar evening"));

        tab(2);
        hot.get().findViewById(R.id.hot_activity_tvpeople).performClick();
        hot.get().findViewById(R.id.hot_btnsearch).performClick();
        ActivityController<SearchDialogActivity> dialog = open(hot, SearchDialogActivity.class);
        ((EditText) dialog.get().findViewById(R.id.hot_popup_edtsearch)).setText("lice");
        dialog.get().findViewById(R.id.hot_popup_btnsearch).performClick();
        ActivityController<SearchActivity> found = next(SearchActivity.class);
        final ListView people = found.get().findViewById(R.id.listviewsearch);
        until(() -> rows(people) == 2);
        assertEquals("lice", ((TextView) found.get().findViewById(R.id.tvsearchcontent)).getText().toString());
        assertEquals("alice", ((Member) people.getItemAtPosition(0)).Username);
    }

    @Test
    public void peopleFoundPageToTheEndOnceAndAFollowedRowStaysFollowed() throws Exception {
        Member me = SignedIn.facebook();
        for (int i = 1; i <= 20; i++)
            member(String.format("fan%02d", i));
        ActivityController<SearchActivity> found = start(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("searchcontent", "fan"));
        final ListView people = found.get().findViewById(R.id.listviewsearch);
        until(() -> rows(people) == 20);
        final View follow = people.getChildAt(0).findViewById(R.id.searchpeople_btnfollow);
        people.getChildAt(0).findViewById(R.id.searchpeople_ln_btnfollow).performClick();
        // The button's tag becomes "yes" once the follow is done.
        until(() -> "yes".equals(follow.getTag()));
        assertEquals(1, server.store().following(me.ID).size());

        // The second page is empty: it is the end, asked for once.
        people.setSelection(19);
        until(() -> logged("SearchActivity", "No data found") >= 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        idle();
        // Two requests: the first page and the empty second; none after the end.
        assertEquals(2, logged("SearchActivity", "[LoadData] GetSearchStream..."));

        people.setSelection(0);
        until(() -> people.getFirstVisiblePosition() == 0 && people.getChildAt(0) != null);
        // Scrolling back rebinds row 0, and it keeps its followed tag.
        assertEquals("yes", people.getChildAt(0).findViewById(R.id.searchpeople_btnfollow).getTag());
    }

    private static String replayTitle(ListView list, int row) {
        return ((StreamPublishHolder) list.getItemAtPosition(row)).Data.PostInfo.Title;
    }

    @Test
    public void laterPagesFollowTheFirstPagesTopRowAndPagingStopsAtTheEnd() throws Exception {
        SignedIn.facebook();
        for (int i = 1; i <= 15; i++)
            goLive(member("live" + i), "live " + i, "");
        for (int i = 1; i <= 12; i++) {
            Member m = member("replay" + i);
            stop(m, goLive(m, "replay " + i, ""));
        }
        home();
        Watch watch = Watching.<Watch>tab(1).get();
        final ListView live = watch.findViewById(R.id.watch_live_listview);
        final ListView replay = watch.findViewById(R.id.watch_replay_listview);
        until(() -> rows(live) == 10 && rows(replay) == 10);

        // Meanwhile another stream goes live: the next page goes on from the rows shown.
        goLive(member("live16"), "live 16", "");
        live.setSelection(9);
        // Fifteen rows, "live 15" down to "live 1": "live 16" is not added, and no row repeats.
        until(() -> rows(live) == 15);
        for (int row = 0; row < 15; row++)
            assertEquals("live " + (15 - row), ((StreamPublish) live.getItemAtPosition(row)).PostInfo.Title);
        watch.findViewById(R.id.watch_activity_tvreplay).performClick();
        until(() -> rows(replay) == 10);
        replay.setSelection(9);
        // Twelve replays, "replay 12" first and "replay 1" last.
        until(() -> rows(replay) == 12);
        assertEquals("replay 12", replayTitle(replay, 0));
        assertEquals("replay 1", replayTitle(replay, 11));

        // At the end nothing more is asked for, and the rows stay.
        live.setSelection(14);
        replay.setSelection(11);
        // Both the looper clock and wall time move on, so any further load would have run before
        // the counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        idle();
        assertEquals(15, rows(live));
        assertEquals(12, rows(replay));
    }

    @Test
    public void aSearchIsHandedOverOnlyWhenItCanRunAndToTheRightPage() throws Exception {
        SignedIn.facebook();
        Member cook = member("cook"), runner = member("runner");
        stop(cook, goLive(cook, "cooking pasta", "Other"));
        stop(runner, goLive(runner, "morning run", "Sports"));
        home();
        ActivityController<Watch> watch = tab(1);
        watch.get().findViewById(R.id.watch_activity_tvreplay).performClick();
        final ListView replay = watch.get().findViewById(R.id.watch_replay_listview);
        until(() -> rows(replay) == 2);

        watch.get().findViewById(R.id.watch_btnsearch).performClick();
        ActivityController<SearchDialogActivity> search = open(watch, SearchDialogActivity.class);
        EditText text = search.get().findViewById(R.id.searchdialog_stream_edtcontent);
        text.setText("co");
        search.get().findViewById(R.id.stream_popup_btnsearch).performClick();
        // "co" is not handed over: the dialog stays open.
        assertFalse(search.get().isFinishing());
        text.setText("cooking");
        search.get().findViewById(R.id.stream_popup_btnsearch).performClick();
        result(search, watch);
        // The search goes to the replay page, the page being shown.
        until(() -> rows(replay) == 1 && replayTitle(replay, 0).equals("cooking pasta"));

        // The search is kept for the page: the dialog opens with it, and leaving the dialog changes nothing.
        watch.get().findViewById(R.id.watch_btnsearch).performClick();
        search = open(watch, SearchDialogActivity.class);
        assertEquals("cooking", ((EditText) search.get().findViewById(R.id.searchdialog_stream_edtcontent)).getText().toString());
        search.get().onBackPressed();
        result(search, watch);
        idle();
        until(() -> rows(replay) == 1);

        // Leaving the dialog opened from another tab stays on that tab.
        ActivityController<ArchiveActivity> archive = tab(4);
        archive.get().findViewById(R.id.hot_btnsearch).performClick();
        search = open(archive, SearchDialogActivity.class);
        search.get().onBackPressed();
        result(search, archive);
        // The tab host is still on tab 4, Archive.
        assertEquals(4, Home.tabHost.getCurrentTab());
    }
}
