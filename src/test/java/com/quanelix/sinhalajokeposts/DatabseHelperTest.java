/*
 * Checks DatabseHelper's rows and image files and both database loaders under Robolectric. Each
 * test starts from an empty database because the application is rebuilt for every test.
 */
package com.quanelix.sinhalajokeposts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;

import com.quanelix.sinhalajokeposts.asynctasks.LoadFavFromDatabase;
import com.quanelix.sinhalajokeposts.asynctasks.LoadImagesFromDatabase;
import com.quanelix.sinhalajokeposts.config.Methods;
import com.quanelix.sinhalajokeposts.database.DatabseHelper;
import com.quanelix.sinhalajokeposts.listeners.OnProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DatabseHelperTest {

    /**
     * Built per test instance on that test's application, so counts start at zero.
     */
    private final DatabseHelper helper = new DatabseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void storedPostKeepsItsImageFileAndRow() {
        helper.insertToDatabse(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888), "http://a/1.png");

        // Exactly one row, which shows the table was empty before the insert.
        assertEquals(1, helper.getMemeCount());
        assertTrue(helper.isImageExists("http://a/1.png"));
        assertFalse(helper.isImageExists("http://a/2.png"));
        Cursor c = helper.getAllImages();
        assertTrue(c.moveToNext());
        assertEquals("http://a/1.png", c.getString(1));
        // Columns 3 and 2 give the folder and file name, which together must name a file that
        // really exists.
        File file = new File(c.getString(3), c.getString(2));
        c.close();
        assertTrue(file.exists());
        // Height 30 shows that the decoded file is the stored 20 by 30 bitmap.
        assertEquals(30, helper.getImage("http://a/1.png").getHeight());
        assertNull(helper.getImage("http://a/2.png"));

        // A missing image file gives null.
        assertTrue(file.delete());
        assertNull(helper.getImage("http://a/1.png"));
        // The same null comes straight from Methods once the file is gone.
        assertNull(Methods.loadImageFromStorage(file.getParent(), file.getName()));
    }

    @Test
    public void favouritesAreAddedAndDeletedByLink() {
        // The favourite row stores the given folder and name as they are, and no file is written.
        helper.insertToFav("http://a/1.png", "/folder", "name.jpg");

        assertTrue(helper.isImageExistInFav("http://a/1.png"));
        assertFalse(helper.isImageExistInFav("http://a/2.png"));
        Cursor c = helper.getAllFavImages();
        assertTrue(c.moveToNext());
        assertEquals("http://a/1.png", c.getString(1));
        assertEquals("name.jpg", c.getString(2));
        assertEquals("/folder", c.getString(3));
        c.close();
        assertTrue(helper.deleteAFav("http://a/1.png"));
        assertFalse(helper.deleteAFav("http://a/1.png"));
        assertFalse(helper.isImageExistInFav("http://a/1.png"));
    }

    @Test
    public void loadersOfEmptyTablesStillDismissTheirProgress() throws Exception {
        AtomicInteger dismissed = new AtomicInteger();
        // The dynamic proxy implements every OnProgress method as a no-op returning null and
        // counts only calls to dismissProgress.
        OnProgress listener = (OnProgress) Proxy.newProxyInstance(OnProgress.class.getClassLoader(), new Class<?>[]{OnProgress.class}, (proxy, method, args) -> {
            if (method.getName().equals("dismissProgress")) dismissed.incrementAndGet();
            return null;
        });
        new LoadImagesFromDatabase(helper, listener).execute();
        new LoadFavFromDatabase(helper, listener).execute();
        // Idles the main looper so work posted there runs, and sleeps 20 ms so background work can
        // finish. The loop stops after 100 rounds or once both loaders have dismissed.
        for (int i = 0; i < 100 && dismissed.get() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Exactly two, so each loader dismisses once even when it has no rows to load.
        assertEquals(2, dismissed.get());
    }
}
