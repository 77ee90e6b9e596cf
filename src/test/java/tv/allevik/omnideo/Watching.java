package tv.allevik.omnideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import launcher.Start;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.PostMessage;
import tv.allevik.omnideo.DTO.StreamPublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing and watching: members and streams made through the REST stand-in's own routes
 * (DataCenter), Home with its tabs as the device's TabHost shows them, the activities the app starts,
 * and waits that run the main looper (and real time, for the app's background threads). The app's own
 * classes are instrumented so that they read Robolectric's clock, as the Android classes they work
 * with do (on a device there is one clock).
 */
@Config(instrumentedPackages = "tv.allevik.omnideo")
public abstract class Watching extends AppTest {
    private static final Map<ActivityController<? extends Activity>, Long> startedAt = new HashMap<>();
    private static final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
    private static String shownTab;

    /** A device as the user left it: no session or search of an earlier test, the screens' pages reset. */
    @Before
    public void freshDevice() throws Exception {
        Start.prepareDevice();
        Field session = WorkingSession.class.getDeclaredField("theInstance");
        session.setAccessible(true);
        session.set(null, null);
        HotActivity.currentpage = 0;
        ArchiveActivity.currentpage = 0;
        startedAt.clear();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                .init(new ImageLoaderConfiguration.Builder(RuntimeEnvironment.getApplication()).build());
    }

    static DataCenter dataCenter() {
        return SignedIn.dataCenter();
    }

    /** A member signed in with Facebook through the REST stand-in (POST /member/addorupdate2). */
    static Member member(String name) {
        Member member = new Member();
        member.ScreenName = name;
        member.Username = name;
        member.SocialNetworkType = "Facebook";
        member.Status = "Online";
        return dataCenter().AddUpdateMember2(member);
    }

    /**
     * The publisher goes live where the member's Latitude/Longitude say, as PrePublish and PublishStream
     * do it (add2, then update2 once on air), in portrait and without chat.
     */
    static StreamPublish goLive(Member publisher, String message, String category) {
        DataCenter dataCenter = dataCenter();
        StreamPublish stream = dataCenter.AddPublishing2(publisher.ID, publisher.Latitude, publisher.Longitude, "",
                publisher.SocialNickID, false);
        stream.PostInfo = stream.PostInfo != null ? stream.PostInfo : new PostMessage();
        stream.PostInfo.Message = message;
        stream.Category = category;
        stream.IsVideoPortrait = 1;
        stream.Latitude = publisher.Latitude;
        stream.Longitude = publisher.Longitude;
        stream.ListSocialNetWork = new ArrayList<>();
        stream.ListSocialNetWork.add("Facebook");
        return dataCenter.UpdatePublishing(stream);
    }

    /** The publisher stops: the stream becomes a replay. */
    static void stop(Member publisher, StreamPublish stream) {
        assertTrue(dataCenter().StopPublishing(publisher.ID, stream.ID) > 0);
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        long now = SystemClock.uptimeMillis();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        startedAt.put(controller, now);
        return controller;
    }

    /**
     * Starts the activity the app asks for next (startActivity), as the system would. The app's
     * clock stands still meanwhile, so a player's background thread sees the second it is at.
     */
    static <T extends Activity> ActivityController<T> next(Class<T> type) throws Exception {
        final Intent[] intent = new Intent[1];
        hold(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(intent[0].getComponent());
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        return start(type, intent[0]);
    }

    /** As next, for an activity started from the screen of from, which the system pauses behind it. */
    static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, Class<T> type)
            throws Exception {
        ActivityController<T> next = next(type);
        from.pause();
        return next;
    }

    /**
     * The finished child goes away and the screen it came from resumes (unless it finished, or is a
     * tab that Home no longer shows, meanwhile).
     */
    static void back(ActivityController<? extends Activity> child, ActivityController<? extends Activity> to) {
        assertTrue(child.get().isFinishing());
        child.pause().stop().destroy();
        boolean hiddenTab = tabs.containsValue(to) && tabs.get(shownTab) != to;
        if (!to.get().isFinishing() && !hiddenTab)
            to.resume();
    }

    /** As back, for a child started for a result: the result goes to the screen first. */
    static void result(ActivityController<? extends Activity> child, ActivityController<? extends Activity> to) {
        Activity activity = child.get();
        shadowOf(to.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        back(child, to);
    }

    /**
     * Home with its tabs. Robolectric's TabHost only records them, and Home's tab listener is not
     * registered there (its loop over the TabWidget's children stops first). So, as the device's
     * TabHost does, choosing a tab pauses the shown tab's activity, starts (the first time) or
     * resumes the chosen one from the tab's Intent, then runs Home's own listener.
     */
    static Home home() throws Exception {
        Home home = start(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class)).get();
        Field field = Home.class.getDeclaredField("tabhostchange");
        field.setAccessible(true);
        final TabHost.OnTabChangeListener homeListener = (TabHost.OnTabChangeListener) field.get(home);
        tabs.clear();
        shownTab = null;
        Home.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tag) {
                if (tag.equals(shownTab))
                    return;
                if (tabs.containsKey(shownTab))
                    tabs.get(shownTab).pause();
                shownTab = tag;
                if (tabs.containsKey(tag)) {
                    tabs.get(tag).resume();
                } else {
                    Intent intent = shadowOf(shadowOf(Home.tabHost).getSpecByTag(tag)).getContentAsIntent();
                    try {
                        tabs.put(tag, start(Class.forName(intent.getComponent().getClassName())
                                .asSubclass(Activity.class), intent));
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
                homeListener.onTabChanged(tag);
            }
        });
        return home;
    }

    /** The user chooses Home's tab (0 publish, 1 watch, 2 hot, 3 nearby, 4 archive). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> tab(int index) throws Exception {
        Home.tabHost.setCurrentTab(index);
        idle();
        return (ActivityController<T>) tabs.get(String.valueOf(index));
    }

    /**
     * The publisher of the live stream playing has stopped: the player's live check at its fifth
     * second shows the end screen; the user closes it, and the player closes too.
     */
    static void watchToTheEnd(ActivityController<PlayStreamVP> play) throws Exception {
        atSecond(play, 5);
        ActivityController<PlayStreamEnd> end = open(play, PlayStreamEnd.class);
        end.get().findViewById(R.id.playstream_end_close).performClick();
        result(end, play);
        hold(() -> play.get().isFinishing());
    }

    /**
     * Moves the app's clock on to the given second after the activity started. The player's
     * background thread counts the whole seconds of that clock since it started (and again from its
     * 30th), acting at some of them; with the clock standing still at that second, it sees it.
     */
    static void atSecond(ActivityController<? extends Activity> activity, int second) {
        long at = startedAt.get(activity) / 1000 * 1000 + second * 1000L;
        assertTrue("the clock is past second " + second, at > SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(at - SystemClock.uptimeMillis()));
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(20);
    }

    /** Runs the main looper, its clock and real time until the condition holds (AppTest.await's bound). */
    static void until(Supplier<Boolean> condition) throws Exception {
        assertTrue("timed out", await(condition, 30000));
    }

    /** As until, but the app's clock stands still: only what is due now runs on the main looper. */
    static void hold(Supplier<Boolean> condition) throws Exception {
        for (int round = 0; !condition.get(); round++) {
            assertTrue("timed out", round < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The rows a list shows, laid out as the user sees them. */
    static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }
}
