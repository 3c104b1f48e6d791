/*
 * Drives Dashboard and MemeFullScreen under Robolectric against a database seeded in setUp, and
 * checks tabs, favourite toggling, the full-screen round trip, downloads and sharing. Background
 * loads are awaited with waitUntil. Grid cells are reached through the pager adapter's fragments.
 * Favourite state is read both from DatabseHelper and from each heart's colour filter: red when a
 * favourite and white when not, with SRC_ATOP in the grids and MULTIPLY in full screen.
 */
package com.quanelix.sinhalajokeposts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quanelix.sinhalajokeposts.activities.Dashboard;
import com.quanelix.sinhalajokeposts.activities.MemeFullScreen;
import com.quanelix.sinhalajokeposts.adapters.MainPagerAdapter;
import com.quanelix.sinhalajokeposts.database.DatabseHelper;
import com.quanelix.sinhalajokeposts.models.Post;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Both storage permissions, which are granted together before a permission result is replayed.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private DatabseHelper helper;
    private Dashboard dashboard;

    /** Three stored posts, the second one a favourite, then the Dashboard with both grids loaded. */
    @Before
    public void setUp() {
        // As on a device, Pictures sits in the external storage directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Uses the application context, so it writes the same database file the Dashboard opens.
        helper = new DatabseHelper(RuntimeEnvironment.getApplication());
        for (int n = 0; n < 3; n++) {
            // Widths 10, 11 and 12 make the three bitmaps differ, and each is stored under its own
            // link.
            helper.insertToDatabse(Bitmap.createBitmap(10 + n, 10, Bitmap.Config.ARGB_8888), link(n));
        }
        // Only link(1) is a favourite, so the favourites grid should hold one cell and the memes
        // grid should mark only position 1.
        helper.insertToFav(link(1), "/folder", "name.jpg");
        dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // Waits for child views rather than adapter counts, because item() needs cells that are
        // laid out.
        waitUntil(() -> grid(0).getChildCount() == 3 && grid(1).getChildCount() == 1);
    }

    static String link(int n) {
        return "http://a/" + n + ".png";
    }

    static void waitUntil(BooleanSupplier condition) {
        // Each round checks the condition, then advances the main looper by 20 ms so posted UI
        // work runs, then sleeps 10 ms so background loads can progress. After at most 200 rounds
        // the final check is asserted, so a condition that never holds fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The grid of the memes tab (0) or of the favourites tab (1). */
    private RecyclerView grid(int tab) {
        // The page's root view is the RecyclerView itself, so it is cast directly.
        return (RecyclerView) page(tab);
    }

    private View page(int tab) {
        ViewPager pager = dashboard.findViewById(R.id.mainPager);
        return ((MainPagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    private View item(int tab, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a cell that is not laid out, and this
        // call would then throw.
        return grid(tab).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static boolean tinted(View view, int color, PorterDuff.Mode mode) {
        // PorterDuffColorFilter compares by colour and mode, so a filter with equal settings
        // counts as a match.
        return new PorterDuffColorFilter(color, mode).equals(((ImageView) view).getColorFilter());
    }

    @Test
    public void tabsShowIconAndTitleAndBackReturnsToMemes() {
        TabLayout tabs = dashboard.findViewById(R.id.tab_layout);
        String[] titles = {"Memes", "Favourites", "Upload"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        ViewPager pager = dashboard.findViewById(R.id.mainPager);
        pager.setCurrentItem(2);
        assertEquals("Upload", ((TextView) page(2)).getText().toString());
        // A back press on any other tab returns to tab 0. A back press on tab 0 finishes the
        // activity.
        dashboard.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(1);
        dashboard.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void memesGridShowsEveryPostAndItsHeartTogglesTheFavourite() {
        assertEquals(3, grid(0).getAdapter().getItemCount());
        assertTrue(tinted(item(0, 0, R.id.imageView2), Color.WHITE, PorterDuff.Mode.SRC_ATOP));
        // Position 0 is white, and position 1, the seeded favourite, is red.
        assertTrue(tinted(item(0, 1, R.id.imageView2), Color.RED, PorterDuff.Mode.SRC_ATOP));

        // The click writes to the database at once, but both grids update asynchronously, hence
        // the wait.
        item(0, 0, R.id.imageView2).performClick();
        assertTrue(helper.isImageExistInFav(link(0)));
        waitUntil(() -> grid(1).getChildCount() == 2 && tinted(item(0, 0, R.id.imageView2), Color.RED, PorterDuff.Mode.SRC_ATOP));

        item(0, 0, R.id.imageView2).performClick();
        assertFalse(helper.isImageExistInFav(link(0)));
        waitUntil(() -> grid(1).getChildCount() == 1 && tinted(item(0, 0, R.id.imageView2), Color.WHITE, PorterDuff.Mode.SRC_ATOP));

        // Adding a post that is already a favourite only says so.
        dashboard.addToFav(new Post(null, link(1), 0, "/folder", "name.jpg"));
        assertEquals("Already added to favourites", ShadowToast.getTextOfLatestToast());
        assertEquals(1, helper.getAllFavImages().getCount());
    }

    @Test
    public void favouritesTabRemoveButtonUnmarksThePostInTheMemesGrid() {
        // imageView in a favourites cell is the remove button. It clears the database row and also
        // the memes grid's mark on post 1.
        item(1, 0, R.id.imageView).performClick();

        assertFalse(helper.isImageExistInFav(link(1)));
        waitUntil(() -> grid(1).getChildCount() == 0 && tinted(item(0, 1, R.id.imageView2), Color.WHITE, PorterDuff.Mode.SRC_ATOP));
    }

    @Test
    public void fullScreenOpensAtTheTappedPostAndBackShowsTheChangesInTheGrid() {
        // Tapping cell 1's image starts MemeFullScreen. Its Intent carries the position and is
        // reused to build that activity and later to deliver the result.
        item(0, 1, R.id.image).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra(Dashboard.POSITION_KEY, -1));
        MemeFullScreen fullScreen = Robolectric.buildActivity(MemeFullScreen.class, intent).setup().get();
        ViewPager pager = fullScreen.findViewById(R.id.viewPager);
        View fav = fullScreen.findViewById(R.id.fav);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tinted(fav, Color.RED, PorterDuff.Mode.MULTIPLY));

        // false turns off the page animation, so the switch is immediate and the fav button can be
        // checked right away.
        pager.setCurrentItem(2, false);
        assertTrue(tinted(fav, Color.WHITE, PorterDuff.Mode.MULTIPLY));
        fav.performClick();
        assertTrue(helper.isImageExistInFav(link(2)));
        assertTrue(tinted(fav, Color.RED, PorterDuff.Mode.MULTIPLY));
        pager.setCurrentItem(1, false);
        fav.performClick();
        assertFalse(helper.isImageExistInFav(link(1)));
        assertTrue(tinted(fav, Color.WHITE, PorterDuff.Mode.MULTIPLY));

        // Back reports 1 as the watched position, the page that was on screen when it closed.
        fullScreen.onBackPressed();
        assertEquals(1, shadowOf(fullScreen).getResultIntent().getIntExtra(MemeFullScreen.WATCHED_POSITION_KEY, -1));
        // The result is handed to Dashboard by hand, because the full-screen activity was built
        // separately rather than started by it.
        shadowOf(dashboard).receiveResult(intent, Activity.RESULT_OK, shadowOf(fullScreen).getResultIntent());
        // Post 1 lost its favourite and post 2 gained one, so the favourites grid is back to one
        // cell.
        waitUntil(() -> tinted(item(0, 1, R.id.imageView2), Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                && tinted(item(0, 2, R.id.imageView2), Color.RED, PorterDuff.Mode.SRC_ATOP)
                && grid(1).getChildCount() == 1);
    }

    @Test
    public void downloadFromTheGridAsksForStorageThenSavesAJpeg() {
        // imageView in a memes cell is the download button. Without the permission it asks with
        // request code 100 and saves nothing yet.
        item(0, 0, R.id.imageView).performClick();
        assertEquals(100, shadowOf(dashboard).getLastRequestedPermission().requestCode);
        assertEquals(0, savedImages().length);
        // A request that ends with no answer saves nothing.
        dashboard.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals(0, savedImages().length);

        // The permission is granted in the shadow and the result replayed, which lets the save
        // run. One JPEG lands in Pictures/SinhalaJokePosts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        dashboard.onRequestPermissionsResult(100, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, savedImages().length);
        assertEquals("Saved to " + savedImages()[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndShareFromFullScreen() throws Exception {
        item(0, 0, R.id.image).performClick();
        MemeFullScreen fullScreen = Robolectric.buildActivity(MemeFullScreen.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        fullScreen.findViewById(R.id.download).performClick();
        assertEquals(100, shadowOf(fullScreen).getLastRequestedPermission().requestCode);
        assertEquals(0, savedImages().length);
        fullScreen.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals(0, savedImages().length);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        fullScreen.onRequestPermissionsResult(100, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, savedImages().length);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to "));

        fullScreen.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(fullScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream is a content URI through which other apps read the saved image.
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Decoding through the ContentResolver shows the URI resolves to a readable image.
        assertNotNull(BitmapFactory.decodeStream(fullScreen.getContentResolver().openInputStream(stream)));
    }

    private static File[] savedImages() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SinhalaJokePosts");
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".jpg"));
        // listFiles gives null when the folder does not exist yet, as before any save.
        return files == null ? new File[0] : files;
    }
}
