/*
 * Exercises the FirstRun start-up screen against the test server. It covers loading the service
 * config, the tutorial images and the camera's recording size, the closing dialog when the server
 * is down, and sign-in through Facebook, through Twitter's web page, and with a token stored by an
 * earlier sign-in. Each test starts the screen with startUp, waits for the sign-in buttons or the
 * next screen, then checks the WorkingSession singleton, the shared preferences and the server's
 * store. signInWithTwitter is a static helper that plays the browser's part by hand: it fetches
 * the sign-in page over HTTP and passes its redirect to the WebView's client.
 */
package tv.allevik.omnideo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.Social.Twitter.WebViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FirstRun: start-up and the three ways of signing in. */
public class FirstRunTest extends AppTest {

    @Test
    public void startUpReadsConfigTutorialAndCameraThenShowsTheSignInButtons() throws Exception {
        FirstRun firstRun = startUp();
        // The buttons are checked only after they appear, so the test polls for up to 30 s before
        // reading the config, tutorial and camera results below.
        assertTrue(await(() -> buttonsShown(firstRun), 30000));

        assertEquals("localhost", WorkingSession.getInstance().ServiceInfo.PublishServerAddress);
        String zip = new SharedPref(firstRun).getStringValue("DOWNLOADED-TUTORIAL-FILE");
        // The tutorial is unpacked into a folder named after the stored zip with ".zip" dropped;
        // for example a stored "tutorial.zip" gives filesDir/tutorial. Each listed image must be
        // there and non-empty.
        File folder = new File(firstRun.getFilesDir(), zip.replace(".zip", ""));
        for (String name : new String[]{"prepublish_tutorial.jpg", "watch_tutorial.jpg", "hot_people_tutorial.jpg",
                "hot_stream_tutorial.jpg", "saved_tutorial.jpg", "check_tutorial.png", "uncheck_tutorial.png"})
            assertTrue(name, new File(folder, name).length() > 0);
        // The recording size is stored as "width,height" text.
        assertEquals("640,480", new SharedPref(firstRun).getRecordingSize());
    }

    @Test
    public void withoutTheServerStartUpSaysSoAndCloses() throws Exception {
        // Stopping the server before start-up makes the first config request fail.
        server.stop();
        FirstRun firstRun = startUp();

        AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog, 30000);
        assertEquals("Unable connect to server, please try again later.", shadowOf(dialog).getMessage().toString());
        // The negative button closes the dialog, and the activity must then finish within 5 s.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(await(firstRun::isFinishing, 5000));
    }

    @Test
    public void facebookSignInReachesHomeWithTheMembersSettingsAndAccounts() throws Exception {
        Intent home = signInWithFacebook();

        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // The store finds members by network name and user id, so this is the member the Facebook
        // sign-in created or matched.
        Member member = server.store().memberByNick("Facebook", "100000000000001");
        assertEquals(member.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
        assertEquals(member.ID, WorkingSession.getInstance().UserSetting.MemberID);
        // The first linked social account carries the Facebook id as its screen name.
        assertEquals("100000000000001", WorkingSession.getInstance().ListSocial.get(0).ScreenName);
    }

    /** Starts the app, clicks "Twitter", plays the browser's part on the sign-in page and returns the intent of the next screen. */
    static Intent signInWithTwitter() throws InterruptedException, IOException {
        FirstRun firstRun = startUp();
        assertTrue(await(() -> buttonsShown(firstRun), 30000));
        firstRun.findViewById(R.id.login_btn_twitter).performClick();

        ShadowActivity.IntentForResult page = await(() -> shadowOf(firstRun).getNextStartedActivityForResult(), 30000);
        shadowOf(firstRun).getNextStartedActivity();   // the same page, also listed among the started activities
        WebViewActivity webViewActivity = launch(WebViewActivity.class, page.intent);
        WebView webView = webViewActivity.findViewById(R.id.webView_oAuth);
        // the page loaded redirects to the callback, which the WebView's client is asked about
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header can be read and handed to the
        // WebView's client as the URL a browser would go to.
        connection.setInstanceFollowRedirects(false);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));
        // Handling the callback URL must close the sign-in page.
        assertTrue(webViewActivity.isFinishing());
        // Results are not routed between these activities, so the page's result code and intent
        // are delivered to FirstRun by hand.
        shadowOf(firstRun).receiveResult(page.intent, shadowOf(webViewActivity).getResultCode(),
                shadowOf(webViewActivity).getResultIntent());
        return await(() -> shadowOf(firstRun).getNextStartedActivity(), 30000);
    }

    @Test
    public void twitterSignInThroughTheWebPageReachesHome() throws Exception {
        Intent home = signInWithTwitter();

        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        Member member = server.store().memberByNick("Twitter", "tw_user");
        assertEquals(member.ID, WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
        assertEquals(member.ID, WorkingSession.getInstance().UserSetting.MemberID);
    }

    @Test
    public void aTwitterSignInThatFailsOnTheDeviceSaysSoAndTakesDownItsProgressBox() throws Exception {
        FirstRun firstRun = startUp();
        assertTrue(await(() -> buttonsShown(firstRun), 30000));
        WorkingSession.getInstance().ServiceInfo.Twitter_ConsummerKey = null;   // a config without the app's Twitter key
        firstRun.findViewById(R.id.login_btn_twitter).performClick();

        // The progress box is also an AlertDialog, so the wait skips it and waits for a different
        // latest dialog, the error.
        AlertDialog error = await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ? null
                : ShadowAlertDialog.getLatestAlertDialog(), 30000);
        assertEquals("System Error. Unable sign in to Twitter", shadowOf(error).getMessage().toString());
        // Every dialog shown during the test is checked, so a progress box left showing anywhere
        // fails the test.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
    }

    @Test
    public void startingAgainSignsInWithTheStoredToken() throws Exception {
        signInWithFacebook();
        // Clearing the signed-in member means the next start-up must sign in again from what was
        // stored.
        WorkingSession.getInstance().LoggedMember = null;

        FirstRun again = startUp();
        Intent home = await(() -> shadowOf(again).getNextStartedActivity(), 60000);

        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(server.store().memberByNick("Facebook", "100000000000001").ID,
                WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID);
        // Signing in from the stored token reaches Home without the buttons being shown.
        assertFalse(buttonsShown(again));
    }

    @Test
    public void aBlockedAccountGetsTheMessageAndLosesItsStoredTokens() throws Exception {
        signInWithTwitter();
        // The member is blocked on the server after the stored sign-in, so only the next start-up
        // meets the block.
        server.store().blockMember(server.store().memberByNick("Twitter", "tw_user").ID);

        FirstRun again = startUp();
        assertTrue(await(() -> buttonsShown(again), 60000));

        assertEquals("Account has been blocked by system",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        SharedPreferences prefs = again.getSharedPreferences(SharedPref.PREF_NAME, 0);
        // Both the stored Twitter token and the last-login record must come back empty.
        assertEquals("", prefs.getString("twitter_access_token", ""));
        assertEquals("", prefs.getString("LAST_LOGIN", ""));
        // Unlike the server-down case, the screen stays open with its buttons shown.
        assertFalse(again.isFinishing());
    }
}
