package tv.allevik.omnideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import backend.RestServer;
import launcher.Start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app's screens as a user would, against the REST stand-in started for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static RestServer server;
    static final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() {
        ShadowLog.stream = System.out;   // the app's log, in the test's output file
        server = RestServer.start(8080);
        WorkingSession.getInstance().ServiceInfo = null;
        WorkingSession.getInstance().LoggedMember = null;
        WorkingSession.getInstance().UserSetting = null;
        WorkingSession.getInstance().ListSocial = null;
    }

    @After
    public void stopServer() {
        // pausing ends the screens' background loops
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        started.clear();
        server.stop();
    }

    /** Runs the main looper (and its clock) until probe gives a value other than null/false, for at most millis. */
    static <T> T await(Supplier<T> probe, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = probe.get();
            if ((value != null && !Boolean.FALSE.equals(value)) || System.currentTimeMillis() > end)
                return value;
            Thread.sleep(50);
        }
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The launcher start, on a device whose user granted the permissions FirstRun asks for. */
    static FirstRun startUp() {
        Start.prepareDevice();
        return launch(FirstRun.class, null);
    }

    static boolean buttonsShown(FirstRun firstRun) {
        return firstRun.findViewById(R.id.login_btn_facebook).isShown() && firstRun.findViewById(R.id.login_btn_twitter).isShown();
    }

    /** Starts the app, clicks "Facebook" and returns the intent of the screen it goes on to. */
    static Intent signInWithFacebook() throws InterruptedException {
        FirstRun firstRun = startUp();
        assertTrue(await(() -> buttonsShown(firstRun), 30000));
        firstRun.findViewById(R.id.login_btn_facebook).performClick();
        return await(() -> shadowOf(firstRun).getNextStartedActivity(), 30000);
    }
}
