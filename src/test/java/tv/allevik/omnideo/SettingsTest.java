/*
 * Walks the settings screen and the screens and dialogs reached from it, checking their effects in
 * the test server's store. openSettings reaches SettingActivity through the Archive tab's settings
 * button and waits until the notification toggle carries a tag, which marks the settings as
 * loaded. Most tests start there and follow each recorded start intent into the next screen with
 * launch. Helpers read list rows as text, pick menu items by their label in R.array.arrayconfirm
 * and play the Twitter web sign-in by following the sign-in url's redirect. Others find profile
 * dialog buttons by text and build ended streams straight in the store. Server-side changes are
 * mostly checked with await, since the requests run off the UI thread.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.Setting;
import tv.allevik.omnideo.DTO.SocialNick;
import tv.allevik.omnideo.DTO.UpdatePublishStreamData;
import tv.allevik.omnideo.Social.Twitter.WebViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, profile, linked accounts, the member profile dialog, the archive stream dialog and sharing the app. */
public class SettingsTest extends AppTest {

    @Before
    public void noAccountJustAdded() {
        // lastmember is a static of AddAccount, so it is emptied before each test rather than left
        // from the last one.
        AddAccount.lastmember = "";
    }

    /** Opens the settings screen from the Archive tab's settings button and waits until it has loaded. */
    private static ActivityController<SettingActivity> openSettings() throws Exception {
        // Settings are reached the way a user gets there, so the intent carries whatever the
        // Archive tab puts in it.
        Activity tab = launch(ArchiveActivity.class, null);
        tab.findViewById(R.id.hot_btnsetting).performClick();
        Intent intent = shadowOf(tab).getNextStartedActivity();
        // setup takes the activity through create, start and resume; the controller joins started
        // like the screens launch opens.
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        started.add(settings);
        // The notification toggle has no tag until the loaded settings are applied, so a null tag
        // means still loading.
        assertTrue(await(() -> settings.get().findViewById(R.id.setting_radionotification).getTag() != null, 30000));
        return settings;
    }

    @Test
    public void settingsLoadAndSaveAChangedToggleOnLeaving() throws Exception {
        Member me = SignedIn.facebook();
        ActivityController<SettingActivity> settings = openSettings();
        SettingActivity screen = settings.get();
        // A new member follows nobody, shown as "(0)", and has notifications on, tag "1".
        assertEquals(me.Username, text(screen.getWindow().getDecorView(), R.id.setting_tvusername));
        assertEquals("(0)", text(screen.getWindow().getDecorView(), R.id.setting_tvfollowingcount));
        assertEquals("1", screen.findViewById(R.id.setting_radionotification).getTag());
        // One more second of looper time, after which no progress dialog may still be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("progress box left showing", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // One tap flips notifications; the change reaches the server only when the screen pauses,
        // and share link stays at 1.
        screen.findViewById(R.id.setting_ln_notification).performClick();
        settings.pause();
        Setting saved = server.store().setting(me.ID);
        assertEquals(0, saved.Notifications);
        assertEquals(1, saved.ShareLinkWithAlleVik);

        String[] links = {"market://details?id=tv.allevik.omnideo", "http://www.videoapp.example/?page_id=69",
                "http://www.videoapp.example/?page_id=66"};
        int[] rows = {R.id.setting_ln_sendfeedback, R.id.setting_ln_termofservice, R.id.setting_ln_privacypolicy};
        // Each row's started intent must carry the matching link as its data, in the order of
        // links.
        for (int i = 0; i < rows.length; i++) {
            screen.findViewById(rows[i]).performClick();
            assertEquals(links[i], shadowOf(screen).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void editTheProfileTextAndUseTheFacebookPicture() throws Exception {
        Member me = SignedIn.twitter("lake_cam");
        SocialNick facebook = new SocialNick();
        facebook.AlleVikMemberID = me.ID;
        facebook.SocialNetworkType = "Facebook";
        facebook.ScreenName = "100000000000002";
        facebook.ProfileImage = "https://graph.facebook.com/100000000000002/picture?type=large";
        // A Facebook nick is linked to the Twitter member directly in the store, so the picture
        // dialog can offer the Facebook image.
        server.store().linkNick(facebook);
        SettingActivity settings = openSettings().get();
        settings.findViewById(R.id.setting_ln_title_template).performClick();
        // The title row starts DialogSettingEditUserInfo; it is launched from the intent
        // SettingActivity recorded.
        DialogSettingEditUserInfo edit = launch(DialogSettingEditUserInfo.class, shadowOf(settings).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.setting_dialogprofile_edt_tellusabout)).setText("Live from the lake");
        edit.findViewById(R.id.setting_dialogprofile_btn_btndone).performClick();
        // Done saves the text as the member's slogan and finishes the dialog.
        assertTrue(edit.isFinishing());
        assertEquals("Live from the lake", server.store().member(me.ID).Slogan);

        settings.findViewById(R.id.setting_ln_title_template).performClick();
        edit = launch(DialogSettingEditUserInfo.class, shadowOf(settings).getNextStartedActivity());
        edit.findViewById(R.id.setting_dialogprofile_img_profile_image).performClick();
        // The picture tap starts the picker for a result; its request intent is used both to
        // launch the picker and to deliver the result back.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        Dialog_select_profile_image select = launch(Dialog_select_profile_image.class, pick);
        // The Twitter option shows because the member signed in with Twitter.
        assertTrue(select.findViewById(R.id.setting_btn_usetwitterimage).isShown());
        select.findViewById(R.id.setting_btn_usefacebookimage).performClick();
        // The picker's result is handed to the edit dialog by hand; the dialog then saves the
        // Facebook image.
        shadowOf(edit).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(facebook.ProfileImage, server.store().member(me.ID).ProfileImage);
        // The session's member gets the new picture as well as the server.
        assertEquals(facebook.ProfileImage, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ProfileImage);
    }

    /** The rows of the linked accounts list as the user reads them: network, display name. */
    private static List<String> accounts(AddAccount screen) {
        // Rows are built with getView and a null convert view, so every row is read even before
        // layout; a network with no linked account reads with a trailing space.
        ListView list = screen.findViewById(R.id.listViewAccountType);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textViewNameSocial)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textViewUserNameAccountType)).getText());
        }
        return rows;
    }

    private static AddAccount openAccounts() throws Exception {
        SettingActivity settings = openSettings().get();
        settings.findViewById(R.id.linearlayout_btnAddOrEditAccount).performClick();
        return launch(AddAccount.class, shadowOf(settings).getNextStartedActivity());
    }

    /** Taps a row of the linked accounts list and, for a linked one, picks an action of the menu. */
    private static void tapAccount(AddAccount screen, int row, String action) {
        // With action null only the row is tapped; otherwise the menu item at that label's index
        // in arrayconfirm is clicked, and a label missing from the array gives index -1.
        shadowOf((ListView) screen.findViewById(R.id.listViewAccountType)).performItemClick(row);
        if (action != null)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(
                    screen.getResources().getStringArray(R.array.arrayconfirm)).indexOf(action));
    }

    @Test
    public void linkFacebookRemoveItThenRemoveTheSignInAccount() throws Exception {
        Member me = SignedIn.twitter("lake_cam");
        AddAccount screen = openAccounts();
        // The sign-in account, Twitter, comes first; the Facebook row stays empty until linked.
        assertEquals(Arrays.asList("Twitter lake_cam", "Facebook "), accounts(screen));

        // Tapping an unlinked row links the account without a menu; the row fills in with its name
        // once linking is done.
        tapAccount(screen, 1, null);
        assertTrue(await(() -> accounts(screen).get(1).equals("Facebook Sam Tester"), 30000));
        assertEquals(2, server.store().activeNicks(me.ID).size());

        tapAccount(screen, 1, "Remove account");
        assertTrue(await(() -> accounts(screen).get(1).equals("Facebook "), 30000));
        assertEquals(1, server.store().activeNicks(me.ID).size());

        // Removing the account the member signed in with asks first, hence the idle before taking
        // the dialog's button.
        tapAccount(screen, 0, "Remove account");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming signs out: FirstRun starts in a new, cleared task, LAST_LOGIN is emptied and
        // no active nick is left.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(FirstRun.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly these two, so any other flag on the intent fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals("", SignedIn.prefs().getString("LAST_LOGIN", null));
        assertEquals(0, server.store().activeNicks(me.ID).size());
    }

    @Test
    public void shareTheAppThroughAnInstalledApp() throws Exception {
        // An activity of another package that takes plain-text ACTION_SEND; CATEGORY_DEFAULT is
        // needed for implicit intents to resolve to it.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        ShadowPackageManager packages = shadowOf(SignedIn.app().getPackageManager());
        packages.addActivityIfNotPresent(chat);
        IntentFilter textShare = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        textShare.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(chat, textShare);
        // the app starts on a device that has this app
        ((alleVikApp) SignedIn.app()).onCreate();

        SignedIn.facebook();
        SettingActivity caller = openSettings().get();
        caller.findViewById(R.id.setting_ln_shareapp).performClick();
        ListView apps = ShadowDialog.getLatestDialog().findViewById(R.id.listViewAppShareVia);
        // The share list fills off the UI thread; only the registered app is expected in it.
        assertTrue(await(() -> apps.getAdapter().getCount() == 1, 30000));
        shadowOf(apps).performItemClick(0);
        // The started intent wraps the share as EXTRA_INTENT, the way a chooser intent carries its
        // target.
        Intent share = shadowOf(caller).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SignedIn.app().getString(R.string.textShare), share.getStringExtra(Intent.EXTRA_TEXT));
        // Resolving the inner share intent lands on the registered app.
        assertEquals(chat, SignedIn.app().getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo.getComponentName());
    }

    @Test
    public void eachToggleIsSavedUnderItsSettingAndPostingNeedsALinkedNetwork() throws Exception {
        Member me = SignedIn.facebook();
        ActivityController<SettingActivity> settings = openSettings();
        int[] rows = {R.id.setting_ln_notification, R.id.setting_ln_sharelink, R.id.setting_ln_followontwitter,
                R.id.setting_ln_likeonfb, R.id.setting_ln_postbyfacebook, R.id.setting_ln_postbytwitter};
        // One tap on each of the six rows before the pause saves them all.
        for (int row : rows)
            settings.get().findViewById(row).performClick();
        settings.pause();
        Setting saved = server.store().setting(me.ID);
        // Notifications and share link go from 1 to 0, the next three from 0 to 1, and posting to
        // Twitter stays 0 for a member who signed in with Facebook only.
        assertEquals("0 0 1 1 1 0", saved.Notifications + " " + saved.ShareLinkWithAlleVik + " "
                + saved.FollowAlleVikAppOnTwitter + " " + saved.LikeAlleVikOnFacebook + " " + saved.PostToFacebook
                + " " + saved.PostToTwitter);

        // Reopening reads the saved values back into the radio tags, in the same order as rows.
        SettingActivity again = openSettings().get();
        int[] radios = {R.id.setting_radionotification, R.id.setting_radiosharelink, R.id.setting_radiofollowtwitter,
                R.id.setting_radiolikeonfacebook, R.id.setting_postbyfacebook, R.id.setting_postbytwitter};
        StringBuilder shown = new StringBuilder();
        for (int radio : radios)
            shown.append(again.findViewById(radio).getTag());
        assertEquals("001110", shown.toString());
    }

    /** Waits until the activity has started the Twitter sign-in page for its result, and returns its intent. */
    private static Intent webSignInStarted(Activity activity) throws Exception {
        // A one-element array lets the lambda keep the last intent seen between polls.
        Intent[] started = new Intent[1];
        // The recorded starts include the plain ones, which are passed over
        assertTrue(await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            // A null from the shadow means no new start, so the last one seen is kept.
            started[0] = next == null ? started[0] : next.intent;
            return started[0] != null && started[0].getComponent().getClassName().equals(WebViewActivity.class.getName());
        }, 30000));
        return started[0];
    }

    /** Plays the Twitter sign-in page that AddAccount opened, through WebViewActivity, and hands its result back. */
    private static void signInOnTwitterPage(AddAccount screen) throws Exception {
        Intent started = webSignInStarted(screen);
        WebViewActivity page = launch(WebViewActivity.class, started);
        // The server's sign-in url answers with a redirect; following is turned off so the
        // Location header holds the callback url.
        HttpURLConnection signIn = (HttpURLConnection) new URL(started.getStringExtra("auth_url")).openConnection();
        signIn.setInstanceFollowRedirects(false);
        String callback = signIn.getHeaderField("Location");
        WebView web = page.findViewById(R.id.webView_oAuth);
        // The callback is handed to the page's WebViewClient as if the web view were loading it,
        // which makes the page set its result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        // The page's result is passed back to AddAccount against the same request intent.
        shadowOf(screen).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    @Test
    public void accountListShowsTwitterFirstAndALinkedRowOffersAddOrRemove() throws Exception {
        Member me = SignedIn.facebook();
        AddAccount screen = openAccounts();
        // Signed in with Facebook, so the Twitter row is empty and the Facebook row shows the
        // linked account.
        assertEquals(Arrays.asList("Twitter ", "Facebook Sam Tester"), accounts(screen));

        // Tapping the unlinked Twitter row starts the web sign-in; after it the row shows the
        // Twitter account.
        tapAccount(screen, 0, null);
        signInOnTwitterPage(screen);
        assertTrue(await(() -> accounts(screen).get(0).equals("Twitter tw_user"), 30000));
        assertEquals("Facebook Sam Tester", accounts(screen).get(1));

        // Removing the signed-in Facebook account first shows this warning, and nothing is removed
        // while it is open, so both nicks remain.
        tapAccount(screen, 1, "Remove account");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This is your logged in account. Do you want to continue?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(2, server.store().activeNicks(me.ID).size());
        // "Add account" on a linked Twitter row starts the web sign-in again.
        tapAccount(screen, 0, "Add account");
        webSignInStarted(screen);
    }

    @Test
    public void aFacebookAccountOfAnotherMemberIsNotLinkedAndItsTokenIsDropped() throws Exception {
        // The Facebook account is first used to sign in a member of its own, then Twitter signs in
        // a second one.
        SignedIn.facebook();
        Member me = SignedIn.twitter("lake_cam");
        AddAccount screen = openAccounts();
        tapAccount(screen, 1, null);
        // Linking that Facebook account to the second member is refused: the stored Facebook token
        // is emptied, only one nick stays active and the row stays blank.
        assertTrue(await(() -> "".equals(SignedIn.prefs().getString("access_token_facebook", null)), 30000));
        assertEquals(1, server.store().activeNicks(me.ID).size());
        assertEquals("Facebook ", accounts(screen).get(1));
    }

    /** Another member, signed in with Twitter under that name. */
    private Member other(String name) {
        Member in = new Member();
        in.SocialNetworkType = "Twitter";
        in.ScreenName = name;
        in.Username = name;
        // The store signs the member in and returns it with the ID the tests use.
        return server.store().signIn(in);
    }

    /** Waits for the list's first row to be laid out and returns it. */
    private static View firstRow(ListView list) throws Exception {
        // Rows exist only after the list has loaded and been laid out, so the wait is for a first
        // child.
        assertTrue(await(() -> list.getChildCount() > 0, 30000));
        return list.getChildAt(0);
    }

    /** Whether the pull-to-refresh indicator of the list's screen spins. */
    private static Supplier<Boolean> refreshing(View list) {
        // A method reference bound to this layout, so each call reads its current state.
        return ((SwipeRefreshLayout) list.getRootView().findViewById(R.id.swipeContainer))::isRefreshing;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void followingFollowersAndBlockedListsWithTheirActions() throws Exception {
        Member me = SignedIn.facebook();
        Member ann = other("ann"), bob = other("bob"), cat = other("cat");
        // Three relations, one of each kind: the member follows ann, bob follows the member, and
        // cat is blocked.
        server.store().follow(me.ID, ann.ID, true);
        server.store().follow(bob.ID, me.ID, true);
        server.store().block(me.ID, cat.ID);
        SettingActivity settings = openSettings().get();
        View screen = settings.getWindow().getDecorView();
        assertEquals("(1)(1)(1)", text(screen, R.id.setting_tvfollowingcount) + text(screen, R.id.setting_tvfollowercount)
                + text(screen, R.id.setting_tvblockcount));

        settings.findViewById(R.id.setting_ln_following).performClick();
        ListView list = launch(SettingListFollowActivity.class, shadowOf(settings).getNextStartedActivity())
                .findViewById(R.id.setting_lvfollow);
        View row = firstRow(list);
        // await returns false after 1.5 seconds in which the indicator never spun, so the list
        // loaded before it was due.
        assertFalse(await(refreshing(list), 1500));   // loaded before its indicator was due
        assertEquals("ann", text(row, R.id.item_listview_searchpeople_tvname));
        // In the following list the row button unfollows; the list empties once the server has it.
        row.findViewById(R.id.searchpeople_ln_btnfollow).performClick();
        // A final copy for the lambda, since list is reassigned below.
        ListView following = list;
        assertTrue(await(() -> following.getAdapter().getCount() == 0, 30000));   // the unfollow runs off the UI thread

        settings.findViewById(R.id.setting_ln_follower).performClick();
        list = launch(SettingListFollowActivity.class, shadowOf(settings).getNextStartedActivity())
                .findViewById(R.id.setting_lvfollow);
        row = firstRow(list);
        assertEquals("bob", text(row, R.id.item_listview_searchpeople_tvname));
        // In the followers list the same button follows back, so the member then follows only bob,
        // which also shows ann's unfollow held.
        row.findViewById(R.id.searchpeople_ln_btnfollow).performClick();
        assertTrue(await(() -> Arrays.asList(bob.ID).equals(ids(server.store().following(me.ID))), 30000));

        settings.findViewById(R.id.setting_ln_blocked).performClick();
        list = launch(SettingListBlockedActivity.class, shadowOf(settings).getNextStartedActivity())
                .findViewById(R.id.setting_lvblock);
        row = firstRow(list);
        assertFalse(await(refreshing(list), 1500));
        assertEquals("cat", text(row, R.id.item_listview_searchpeople_tvname));
        row.findViewById(R.id.setting_tv_unblock).performClick();
        // Unblocking takes the row off at once; both the list and the store are checked without
        // waiting.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(server.store().blocked(me.ID).isEmpty());
    }

    private static List<Integer> ids(List<Member> members) {
        List<Integer> ids = new ArrayList<>();
        for (Member member : members)
            ids.add(member.ID);
        return ids;
    }

    /** The shown profile dialog's button with that text (the dialog swaps its buttons for new ones). */
    private static View button(Dialog profile, String text) {
        // Returns null when no button has that text, which lets the awaits below wait for the
        // swapped button.
        LinearLayout row = profile.findViewById(R.id.dialog_profile_button_list_layout);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (((TextView) row.getChildAt(i)).getText().toString().equals(text))
                return row.getChildAt(i);
        }
        return null;
    }

    private static Dialog shownProfile() throws Exception {
        // The latest dialog must be a showing DialogUserProfile before its fields are read.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof DialogUserProfile && ShadowDialog.getLatestDialog().isShowing(), 30000));
        Dialog profile = ShadowDialog.getLatestDialog();
        // loaded: the report icon has its state
        assertTrue(await(() -> profile.findViewById(R.id.dialog_profile_buttonreport).getTag() != null, 30000));
        return profile;
    }

    @Test
    public void aMembersProfileFromSearchFollowBlockAndOpenTheirStreams() throws Exception {
        Member me = SignedIn.facebook();
        Member ann = other("ann");
        // as the people search dialog starts it
        Intent search = new Intent(SignedIn.app(), SearchActivity.class).putExtra("searchcontent", "ann");
        SearchActivity screen = launch(SearchActivity.class, search);
        firstRow(screen.findViewById(R.id.listviewsearch));
        // Tapping the found member opens the profile dialog.
        shadowOf((ListView) screen.findViewById(R.id.listviewsearch)).performItemClick(0);
        Dialog profile = shownProfile();
        assertEquals("ann", text(profile.getWindow().getDecorView(), R.id.dialog_profile_txt_username));

        button(profile, "FOLLOW").performClick();
        // FOLLOW becomes UNFOLLOW once the server has the follow; the follower count then shows 1.
        assertTrue(await(() -> button(profile, "UNFOLLOW") != null, 30000));
        assertEquals(Arrays.asList(ann.ID), ids(server.store().following(me.ID)));
        assertEquals("1", text(profile.getWindow().getDecorView(), R.id.dialog_profile_txt_follower_count));

        button(profile, "BLOCK").performClick();
        assertTrue(await(() -> button(profile, "UNBLOCK") != null, 30000));
        assertEquals(Arrays.asList(ann.ID), ids(server.store().blocked(me.ID)));
        // While ann is blocked the streams button is hidden.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.dialog_profile_button_usershare).getVisibility());
        button(profile, "UNBLOCK").performClick();
        assertTrue(await(() -> button(profile, "BLOCK") != null, 30000));
        assertTrue(server.store().blocked(me.ID).isEmpty());

        // The streams button opens UserStreamsActivity for ann and closes the dialog.
        profile.findViewById(R.id.dialog_profile_button_usershare).performClick();
        Intent streams = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserStreamsActivity.class.getName(), streams.getComponent().getClassName());
        assertEquals(ann.ID, streams.getIntExtra("USERID", 0));
        assertFalse(profile.isShowing());
    }

    @Test
    public void aBlockedMembersProfileUnblockedThenFollowed() throws Exception {
        Member me = SignedIn.facebook();
        Member ann = other("ann");
        server.store().block(me.ID, ann.ID);
        SearchActivity screen = launch(SearchActivity.class,
                new Intent(SignedIn.app(), SearchActivity.class).putExtra("searchcontent", "ann"));
        firstRow(screen.findViewById(R.id.listviewsearch));
        shadowOf((ListView) screen.findViewById(R.id.listviewsearch)).performItemClick(0);
        Dialog profile = shownProfile();

        // A member blocked beforehand: the dialog offers UNBLOCK, and following works once
        // unblocked.
        button(profile, "UNBLOCK").performClick();
        assertTrue(await(() -> button(profile, "BLOCK") != null, 30000));
        button(profile, "FOLLOW").performClick();
        assertTrue(await(() -> button(profile, "UNFOLLOW") != null, 30000));
        assertEquals(Arrays.asList(ann.ID), ids(server.store().following(me.ID)));
    }

    /** A stream of the member that is over (a replay), public. */
    private int replayOf(Member member, String message) {
        // Added, put on air with a message and a category, then stopped, all straight in the
        // store; the id of the ended stream is returned.
        int id = server.store().addStream(member.ID, 0, 0, member.SocialNickID, false, "").ID;
        UpdatePublishStreamData onAir = new UpdatePublishStreamData();
        onAir.PublishID = id;
        onAir.MemberID = member.ID;
        onAir.Message = message;
        onAir.Category = "Music";
        server.store().updateStream(onAir);
        server.store().stopStream(member.ID, id);
        return id;
    }

    @Test
    public void reportAMemberFromTheWatchersListAsksFirstAndATapAgainTakesItBack() throws Exception {
        Member me = SignedIn.facebook();
        Member ann = other("ann");
        int stream = replayOf(other("bob"), "Concert");
        // The stream being played is what the report refers to, so it is set before the dialog
        // opens.
        WorkingSession.getInstance().MyPlayingStream = server.store().streamPublish(stream);
        // as the watchers list of the player shows it
        Activity player = launch(Activity.class, null);
        DialogUserProfile profile = new DialogUserProfile(player, R.style.DialogTheme);
        profile.setSelectedMember(ann);
        profile.setUsertype("playinguser");
        profile.show();
        shownProfile();

        // The first tap asks; confirming flags ann for this member and sets the icon's tag to
        // "yes".
        profile.findViewById(R.id.dialog_profile_buttonreport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> "yes".equals(profile.findViewById(R.id.dialog_profile_buttonreport).getTag()), 30000));
        assertEquals(1, server.store().profile(ann.ID, me.ID).IsFlagUser);

        // A second tap takes the flag back without asking and sets the tag to "no".
        profile.findViewById(R.id.dialog_profile_buttonreport).performClick();
        assertTrue(await(() -> "no".equals(profile.findViewById(R.id.dialog_profile_buttonreport).getTag()), 30000));
        assertEquals(0, server.store().profile(ann.ID, me.ID).IsFlagUser);
    }

    /** Opens the Archive tab's page and taps its first stream. */
    private static ArchiveActivity tapArchivedStream(int tab, Supplier<View> page, int list) throws Exception {
        // tab selects the Archive page; page supplies that fragment's view, which is null until it
        // is attached.
        ArchiveActivity archive = launch(ArchiveActivity.class, null);
        archive.findViewById(tab).performClick();
        assertTrue(await(() -> page.get() != null, 30000));
        ListView streams = page.get().findViewById(list);
        firstRow(streams);
        shadowOf(streams).performItemClick(0);
        return archive;
    }

    @Test
    public void ownStreamFromTheArchiveTabMadePrivateSharedAndPlayed() throws Exception {
        Member me = SignedIn.facebook();
        // An ended public stream of the member's own, so the dialog offers privacy, delete and
        // play.
        int id = replayOf(me, "Sunset");
        ArchiveActivity archive = tapArchivedStream(R.id.archive_activity_Shared_tab,
                () -> ArchiveSharedFragment.getInstance().getView(), R.id.favorite_lv_history);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sunset", text(dialog.getWindow().getDecorView(), R.id.dialog_sharestream_tvtitle));

        // Ticking private makes the stream non-public on the server.
        dialog.findViewById(R.id.dialog_sharestream_ck_privatevideo).performClick();
        assertTrue(await(() -> !server.store().streamPublish(id).IsPublicShare, 30000));   // requests run off the UI thread

        // Share link starts a wrapped ACTION_SEND whose text holds the stream's title, and the
        // server counts one share.
        dialog.findViewById(R.id.dialog_sharestream_btnsharelink).performClick();
        Intent share = shadowOf(archive).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Sunset"));
        assertTrue(await(() -> server.store().streamPublish(id).TotalShare == 1, 30000));

        // Play starts the player as a replay and dismisses the dialog.
        dialog.findViewById(R.id.dialog_sharestream_btnplay).performClick();
        Intent play = shadowOf(archive).getNextStartedActivity();
        assertEquals(PlayStreamVP.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("replay", 0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPrivacyChangeTheServerRefusesLeavesTheChoiceAsItWas() throws Exception {
        Member me = SignedIn.facebook();
        int id = replayOf(me, "Sunset");
        tapArchivedStream(R.id.archive_activity_Shared_tab, () -> ArchiveSharedFragment.getInstance().getView(),
                R.id.favorite_lv_history);
        Dialog dialog = ShadowDialog.getLatestDialog();
        server.store().deleteStream(id);   // meanwhile, from another device
        // The server refuses the change for the deleted stream; once the result is logged, the
        // public box still has tag "1" and private "0".
        dialog.findViewById(R.id.dialog_sharestream_ck_privatevideo).performClick();
        assertTrue(await(() -> ShadowLog.getLogsForTag("Dialog_Share_Stream").stream()
                .anyMatch(line -> line.msg.startsWith("Set stream private result: ")), 30000));
        assertEquals("1", dialog.findViewById(R.id.dialog_sharestream_ck_publicvideo).getTag());
        assertEquals("0", dialog.findViewById(R.id.dialog_sharestream_ck_privatevideo).getTag());
    }

    @Test
    public void deletingAnOwnStreamAsksFirstAndTakesItOffTheList() throws Exception {
        Member me = SignedIn.facebook();
        replayOf(me, "Sunset");
        tapArchivedStream(R.id.archive_activity_Shared_tab, () -> ArchiveSharedFragment.getInstance().getView(),
                R.id.favorite_lv_history);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Delete asks first, so the stream still counts on the server until the confirmation is
        // accepted.
        dialog.findViewById(R.id.dialog_sharestream_btndelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.store().ownStreams(me.ID, 1, 20, 0).TotalRows);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = ArchiveSharedFragment.getInstance().getView().findViewById(R.id.favorite_lv_history);
        // After yes the list empties and the store holds none of the member's streams.
        assertTrue(await(() -> list.getAdapter().getCount() == 0, 30000));
        assertEquals(0, server.store().ownStreams(me.ID, 1, 20, 0).TotalRows);
    }

    @Test
    public void aFavouriteStreamOffersNoPrivacyOrDeleteAndPlaysAsAReplay() throws Exception {
        Member me = SignedIn.facebook();
        int id = replayOf(other("ann"), "Harbour");
        // Someone else's stream made a favourite of this member, so it shows on the favourites
        // page.
        server.store().favorite(id, me.ID, true);
        ArchiveActivity archive = tapArchivedStream(R.id.archive_activity_favorites_tab,
                () -> ArchiveFavoriteFragment.getInstance().getView(), R.id.listViewhotstream);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For a stream that is not the member's own, the dialog hides the privacy choice and
        // delete; play still starts a replay.
        assertFalse(dialog.findViewById(R.id.dialog_sharestream_ln_privateandpublic).isShown());
        assertFalse(dialog.findViewById(R.id.dialog_sharestream_btndelete).isShown());
        dialog.findViewById(R.id.dialog_sharestream_btnplay).performClick();
        assertEquals(1, shadowOf(archive).getNextStartedActivity().getIntExtra("replay", 0));
    }
}
