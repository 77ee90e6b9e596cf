/*
 * Drives Home after a Facebook sign-in through two scenarios on Robolectric's main looper. The
 * first checks the five tab specs and starts each tab's screen from its intent. It then moves the
 * looper clock to see keep-alive reports reach the test server, go on after a pause and resume,
 * and store a simulated GPS fix as the member's position. The second checks the publish tab's
 * tutorial overlay and that its "don't show again" choice is read back by the next FirstRun. It
 * also checks that Back asks before finishing. Both lean on AppTest's launch, await and server
 * store.
 */
package tv.allevik.omnideo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home, the main tab screen a sign-in leads to. */
public class HomeTest extends AppTest {

    @Test
    public void homeHoldsTheFiveTabsAndReportsAliveAndTheLocation() throws Exception {
        Home home = launch(Home.class, signInWithFacebook());
        // Home's controller is taken as the last entry of started, so the pause and resume below
        // act on Home itself and not on a tab screen.
        ActivityController<?> homeScreen = started.get(started.size() - 1);
        // The key under which the server store keeps this member's keep-alive time and position.
        int id = WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.ID;

        // Robolectric's TabHost only records the tabs: the test starts each tab's screen as the host would
        ShadowTabHost tabs = Shadow.extract(Home.tabHost);
        // The order here must match the tab tags: tag "0" is PrePublish, up to tag "4",
        // ArchiveActivity.
        Class<?>[] screens = {PrePublish.class, Watch.class, HotActivity.class, NearbyActivity.class, ArchiveActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Tags are the loop index as a string, so a tab added or moved in Home shifts every
            // check after it.
            ShadowTabHost.ShadowTabSpec tab = Shadow.extract(tabs.getSpecByTag(String.valueOf(i)));
            assertEquals(screens[i].getName(), tab.getContentAsIntent().getComponent().getClassName());
            // Each screen is started from its tab's own intent and must not finish itself on
            // start.
            assertFalse(launch(screens[i].asSubclass(Activity.class), tab.getContentAsIntent()).isFinishing());
        }

        // Zero before any clock movement, so the later positive value can only come from a report
        // sent after the advance.
        assertEquals(0, server.store().lastAlive(id));
        // Runs every task posted on the main looper within the next 31 seconds of fake time; the
        // report itself then travels to the server on its own thread, hence the wait that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(await(() -> server.store().lastAlive(id) > 0, 10000));

        // The user leaves Home for a moment and comes back: the reports go on.
        homeScreen.pause().resume();
        Thread.sleep(1500);   // the keep-alive loop's one-second tick has passed: a loop the pause ended is gone
        long before = server.store().lastAlive(id);
        // Each poll moves the fake clock another 5 seconds, so a report scheduled by the resumed
        // loop gets to run; the check passes only once a time later than before is stored, up to
        // 20 seconds of real time.
        assertTrue(await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return server.store().lastAlive(id) > before;
        }, 20000));

        // A fix from the GPS provider, fed through the shadow LocationManager to whatever listener
        // Home registered.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Exact double equality holds because the same literal is sent and stored; longitude is
        // compared with zero tolerance for the same reason.
        assertTrue(await(() -> server.store().member(id).Latitude == 59.91, 10000));
        assertEquals(10.75, server.store().member(id).Longitude, 0);
    }

    @Test
    public void tutorialOverlayRemembersDontShowAgainAndBackAsksBeforeLeaving() throws Exception {
        // A static of PrePublish, set before Home builds the publish tab that reads it.
        PrePublish.takePictureRotation = 90;
        Home home = launch(Home.class, signInWithFacebook());
        View overlay = home.findViewById(R.id.prepublish_tutorial_fullscreen);

        // The overlay appears only after the tab has set it up, so the test waits; its background
        // must then be a bitmap already in memory.
        assertTrue(await(overlay::isShown, 10000));
        assertNotNull(((BitmapDrawable) overlay.getBackground()).getBitmap());
        // The checkbox is ticked before OK, since OK is what hides the overlay and records the
        // choice.
        home.findViewById(R.id.prepublish_tutorial_checkbox).performClick();
        home.findViewById(R.id.prepublish_tutorial_btnok).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        // the next start reads the choice back
        launch(FirstRun.class, null);
        // After the tick and OK, the next FirstRun reads ShowPrepublish back as true.
        assertTrue(WorkingSession.getInstance().tutorialSession.ShowPrepublish);

        // Back does not finish Home at once: it shows this confirmation, and only the positive
        // button finishes the activity.
        home.onBackPressed();
        assertEquals("Are you sure you want to exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(home::isFinishing, 5000));
    }
}
