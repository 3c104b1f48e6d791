package com.quanelix.sinhalajokeposts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.quanelix.sinhalajokeposts.config.Methods;
import com.quanelix.sinhalajokeposts.database.DatabseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabseHelperTest {

    private final DatabseHelper helper = new DatabseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void storedPostKeepsItsImageFileAndRow() {
        helper.insertToDatabse(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888), "http://a/1.png");

        assertEquals(1, helper.getMemeCount());
        assertTrue(helper.isImageExists("http://a/1.png"));
        assertFalse(helper.isImageExists("http://a/2.png"));
        Cursor c = helper.getAllImages();
        assertTrue(c.moveToNext());
        assertEquals("http://a/1.png", c.getString(1));
        File file = new File(c.getString(3), c.getString(2));
        c.close();
        assertTrue(file.exists());
        assertEquals(30, helper.getImage("http://a/1.png").getHeight());
        assertNull(helper.getImage("http://a/2.png"));

        // A missing image file gives null.
        assertTrue(file.delete());
        assertNull(helper.getImage("http://a/1.png"));
        assertNull(Methods.loadImageFromStorage(file.getParent(), file.getName()));
    }

    @Test
    public void favouritesAreAddedAndDeletedByLink() {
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
}
