package com.quanelix.sinhalajokeposts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.quanelix.sinhalajokeposts.activities.Dashboard;
import com.quanelix.sinhalajokeposts.activities.SplashScreen;
import com.quanelix.sinhalajokeposts.config.SharedPrefManager;
import com.quanelix.sinhalajokeposts.database.DatabseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private PostServer server;
    private Context context;
    private DatabseHelper helper;

    @Before
    public void setUp() throws Exception {
        server = new PostServer(0);
        context = RuntimeEnvironment.getApplication();
        helper = new DatabseHelper(context);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("firebase.database.file");
    }

    /** Runs the main looper until the splash screen starts its next activity. */
    static Intent waitForNextActivity(SplashScreen splash) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the splash screen opened nothing");
    }

    /** Waits for the downloads that go on after the splash screen has closed. */
    private void waitForStoredPosts(int count) throws InterruptedException {
        for (int i = 0; i < 100 && helper.getMemeCount() < count; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertEquals(count, helper.getMemeCount());
    }

    @Test
    public void firstRunDownloadsPostsThenOpensDashboard() throws Exception {
        server.writeDatabase(55);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        Intent next = waitForNextActivity(splash);
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        assertEquals("Preparing Post 50 out of 50", ((TextView) splash.findViewById(R.id.count)).getText().toString());
        assertTrue(splash.isFinishing());
        waitForStoredPosts(50);
        assertEquals(50, server.requests.get());
    }

    @Test
    public void laterRunSyncsOnlyWhenTheLastSyncIsTwoHoursOld() throws Exception {
        server.writeDatabase(15);
        helper.insertToDatabse(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), server.link(1));
        long hour = 3600000L;

        // Synced an hour ago: Dashboard after 2 s, nothing downloaded.
        SharedPrefManager.setLastSyncTime(context, System.currentTimeMillis() - hour);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Dashboard.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, server.requests.get());

        // Synced over 2 hours ago: 10 posts not yet stored are stored, the stored one is skipped.
        SharedPrefManager.setLastSyncTime(context, System.currentTimeMillis() - 2 * hour);
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(Dashboard.class.getName(), waitForNextActivity(splash).getComponent().getClassName());
        waitForStoredPosts(11);
        assertEquals(10, server.requests.get());
        assertTrue(System.currentTimeMillis() - SharedPrefManager.getLastSyncTime(context) < hour);

        // A read that fails still opens Dashboard.
        SharedPrefManager.setLastSyncTime(context, 123435435L);
        System.setProperty("firebase.database.file", "missing.json");
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(Dashboard.class.getName(), waitForNextActivity(splash).getComponent().getClassName());
    }
}
