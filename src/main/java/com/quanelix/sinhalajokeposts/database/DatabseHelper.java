/*
 * Keeps posts in SQLite and their images as JPEG files in a private app folder, and each row names
 * its file by folder and file name. Favourites use the same columns but store the folder and name
 * the caller gives, and no file is written for them. Every lookup, count and delete matches rows
 * by exact link. The cursor methods leave closing the cursor to the caller.
 */
package com.quanelix.sinhalajokeposts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.quanelix.sinhalajokeposts.config.Methods;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Stored posts and favourites. Both tables have the columns 0 id, 1 link, 2 file name, 3 folder;
 * a stored post's image is a file in the app's own storage.
 */
public class DatabseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "memes.db";
    private static final int DATABASE_VERSION = 1;
    private static final String IMAGES_TABLE = "images";
    private static final String FAV_TABLE = "favourites";
    /**
     * Both tables share these columns, so cursors from either read the same column indexes.
     * AUTOINCREMENT ids only grow, so sorting by id gives insertion order.
     */
    private static final String COLUMNS = "(id INTEGER PRIMARY KEY AUTOINCREMENT, link TEXT, name TEXT, path TEXT)";

    private Context context;

    public DatabseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + IMAGES_TABLE + " " + COLUMNS);
        db.execSQL("CREATE TABLE " + FAV_TABLE + " " + COLUMNS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Writes the bitmap to a new file in the app's storage and adds its row.
     */
    public void insertToDatabse(Bitmap bitmap, String link) {
        File folder = context.getDir("images", Context.MODE_PRIVATE);
        // The name is a random UUID, so storing the same link twice makes two files instead of
        // overwriting one.
        String name = UUID.randomUUID() + ".jpg";
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            // If creating or writing the file throws, the method returns before insert and no row
            // is added for that image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        insert(IMAGES_TABLE, link, folder.getAbsolutePath(), name);
    }

    public void insertToFav(String link, String path, String name) {
        insert(FAV_TABLE, link, path, name);
    }

    private void insert(String table, String link, String path, String name) {
        ContentValues values = new ContentValues();
        values.put("link", link);
        values.put("name", name);
        values.put("path", path);
        // Rows are added without checking for an existing link, so the same link can appear more
        // than once.
        getWritableDatabase().insert(table, null, values);
    }

    public Cursor getAllImages() {
        return getReadableDatabase().query(IMAGES_TABLE, null, null, null, null, null, "id");
    }

    public Cursor getAllFavImages() {
        return getReadableDatabase().query(FAV_TABLE, null, null, null, null, null, "id");
    }

    public boolean isImageExists(String link) {
        return count(IMAGES_TABLE, link) > 0;
    }

    public boolean isImageExistInFav(String link) {
        return count(FAV_TABLE, link) > 0;
    }

    private long count(String table, String link) {
        // The link is bound as a parameter, so a link containing quotes needs no escaping.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table, "link=?", new String[]{link});
    }

    public int getMemeCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), IMAGES_TABLE);
    }

    /**
     * The stored bitmap of the post with this link, or null when none is stored.
     */
    public Bitmap getImage(String link) {
        // Only the first matching row is used. Column 3 is the folder and column 2 the file name,
        // and a missing file also gives null.
        Cursor c = getReadableDatabase().query(IMAGES_TABLE, null, "link=?", new String[]{link}, null, null, null);
        Bitmap bitmap = null;
        if (c.moveToFirst()) {
            bitmap = Methods.loadImageFromStorage(c.getString(3), c.getString(2));
        }
        c.close();
        return bitmap;
    }

    /**
     * Returns true when a favourite was deleted.
     */
    public boolean deleteAFav(String link) {
        // Removes every favourite row with this link. A link stored twice is cleared by one call,
        // which still returns true.
        return getWritableDatabase().delete(FAV_TABLE, "link=?", new String[]{link}) > 0;
    }
}
