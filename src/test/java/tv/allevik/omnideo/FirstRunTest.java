package tv.allevik.omnideo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.RestServer;
import launcher.Start;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private static RestServer server;

    @BeforeClass
    public static void startServer() {
        server = RestServer.start(8080);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void startUpShowsTheSignInButtons() throws Exception {
        Start.prepareDevice();
        FirstRun activity = Robolectric.buildActivity(FirstRun.class).setup().get();
        Start.runUntilShown(activity, R.id.login_btn_facebook, 30000);
        assertTrue(activity.findViewById(R.id.login_btn_facebook).isShown());
        assertTrue(activity.findViewById(R.id.login_btn_twitter).isShown());
    }
}
