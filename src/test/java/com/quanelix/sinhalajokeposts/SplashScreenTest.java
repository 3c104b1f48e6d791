/*
 * Drives the SplashScreen activity under Robolectric against PostServer and the JSON-file Firebase
 * stubs. It checks that the screen reaches Dashboard, how many images are requested and stored
 * through DatabseHelper, and when a sync happens. Each test writes the database file before
 * building the activity. waitForNextActivity then pumps the main looper, where the stubbed reads
 * deliver their results. setUp starts a fresh server on a free port, and tearDown stops it and
 * clears the property, so one test's database file cannot reach the next.
 */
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

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.quanelix.sinhalajokeposts.activities.Dashboard;
import com.quanelix.sinhalajokeposts.activities.SplashScreen;
import com.quanelix.sinhalajokeposts.asynctasks.DownloadImages;
import com.quanelix.sinhalajokeposts.asynctasks.SyncWithMemes;
import com.quanelix.sinhalajokeposts.config.SharedPrefManager;
import com.quanelix.sinhalajokeposts.database.DatabseHelper;
import com.quanelix.sinhalajokeposts.listeners.OnProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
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
        // The loop gives up after 600 rounds of 50 ms, about 30 seconds. Each round runs due
        // main-looper tasks, such as a read result the stub posted, before looking for a started
        // activity.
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
        // Polls for up to about 5 seconds and stops early once the count is reached.
        for (int i = 0; i < 100 && helper.getMemeCount() < count; i++) {
            Thread.sleep(50);
        }
        // The extra wait lets a store beyond the expected count show up, so the assertion is not
        // made at the moment the count is first reached.
        Thread.sleep(300);
        assertEquals(count, helper.getMemeCount());
    }

    @Test
    public void firstRunDownloadsPostsThenOpensDashboard() throws Exception {
        // The file holds 55 posts, yet the checks below expect 50 stored and 50 requests, so any
        // posts past 50 must never be fetched.
        server.writeDatabase(55);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        Intent next = waitForNextActivity(splash);
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        assertEquals("Preparing Post 50 out of 50", ((TextView) splash.findViewById(R.id.count)).getText().toString());
        assertTrue(splash.isFinishing());
        waitForStoredPosts(50);
        // Exactly 50 requests means each post was fetched once and none twice.
        assertEquals(50, server.requests.get());
    }

    @Test
    public void firstRunOpensDashboardWhenTheReadFailsOrFindsFewPosts() throws Exception {
        // The relative file does not exist, so the stub's read throws and delivers onCancelled
        // instead of data.
        System.setProperty("firebase.database.file", "missing.json");
        assertEquals(Dashboard.class.getName(), waitForNextActivity(Robolectric.buildActivity(SplashScreen.class).setup().get()).getComponent().getClassName());
        server.writeDatabase(0);
        assertEquals(Dashboard.class.getName(), waitForNextActivity(Robolectric.buildActivity(SplashScreen.class).setup().get()).getComponent().getClassName());

        // Five posts, of which two fail to download.
        server.writeDatabase(5);
        // Posts 4 and 5 now get 404. The counter still ends at 5 out of 5, but only 3 images are
        // stored.
        server.served = 3;
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(Dashboard.class.getName(), waitForNextActivity(splash).getComponent().getClassName());
        assertEquals("Preparing Post 5 out of 5", ((TextView) splash.findViewById(R.id.count)).getText().toString());
        waitForStoredPosts(3);
    }

    @Test
    public void laterRunSyncsOnlyWhenTheLastSyncIsTwoHoursOld() throws Exception {
        server.writeDatabase(15);
        // Post 1's link is stored first with a blank bitmap, so the sync below must recognise it
        // by its link and skip it.
        helper.insertToDatabse(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), server.link(1));
        long hour = 3600000L;

        // Synced an hour ago: Dashboard after 2 s, nothing downloaded.
        SharedPrefManager.setLastSyncTime(context, System.currentTimeMillis() - hour);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // idleFor advances the looper clock. Nothing has started at 1.9 s and Dashboard has
        // started at 2.0 s, which places the delay in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Dashboard.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // No request at all shows that a sync less than two hours old downloads nothing.
        assertEquals(0, server.requests.get());

        // Synced over 2 hours ago: 10 posts not yet stored are stored, the stored one is skipped.
        SharedPrefManager.setLastSyncTime(context, System.currentTimeMillis() - 2 * hour);
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(Dashboard.class.getName(), waitForNextActivity(splash).getComponent().getClassName());
        // The 11 stored are the one stored beforehand plus 10 new ones, matching the 10 requests
        // below.
        waitForStoredPosts(11);
        assertEquals(10, server.requests.get());
        // The last sync time is renewed to about now after a sync.
        assertTrue(System.currentTimeMillis() - SharedPrefManager.getLastSyncTime(context) < hour);

        // A read that fails still opens Dashboard.
        SharedPrefManager.setLastSyncTime(context, 123435435L);
        System.setProperty("firebase.database.file", "missing.json");
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(Dashboard.class.getName(), waitForNextActivity(splash).getComponent().getClassName());

        // So does a database with no posts.
        SharedPrefManager.setLastSyncTime(context, 123435435L);
        server.writeDatabase(0);
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(Dashboard.class.getName(), waitForNextActivity(splash).getComponent().getClassName());
    }

    @Test
    public void readsThatReturnAfterTheSplashScreenIsGoneAreDropped() throws Exception {
        server.writeDatabase(5);
        // With the stub, this reference reads the "posts" node of the file written just above.
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child("posts");
        // A proxy that answers every call with null stands in for a progress listener.
        OnProgress listener = (OnProgress) Proxy.newProxyInstance(OnProgress.class.getClassLoader(), new Class<?>[]{OnProgress.class}, (proxy, method, args) -> null);
        // A WeakReference to null stands for an activity that is already gone, so both tasks must
        // drop the read result and request no image.
        new DownloadImages(new WeakReference<>(null), reference, helper, 50, listener).execute();
        new SyncWithMemes(new WeakReference<>(null), reference, helper, 10, listener).execute();
        // Lets the stub's posted results run and gives any download time to reach the server
        // before the count is checked.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(0, server.requests.get());
    }
}
