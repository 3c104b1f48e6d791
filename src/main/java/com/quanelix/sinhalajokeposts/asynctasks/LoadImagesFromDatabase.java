/*
 * Reads every stored image row from the database helper in the background and rebuilds each bitmap
 * from its saved file. It gives the bitmap and the row's values to the OnProgress listener. Each
 * row publishes one count, and onProgressUpdate uses those counts to move the progress and dismiss
 * it at the row count.
 */
package com.quanelix.sinhalajokeposts.asynctasks;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.quanelix.sinhalajokeposts.config.Methods;
import com.quanelix.sinhalajokeposts.database.DatabseHelper;
import com.quanelix.sinhalajokeposts.listeners.OnProgress;

public class LoadImagesFromDatabase extends AsyncTask<Void, Integer, Void> {

    private DatabseHelper helper;
    private OnProgress listener;
    int maxSize = 0;
    int currentProgress = 1;

    public LoadImagesFromDatabase(DatabseHelper helper, OnProgress listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.showProgress();
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Cursor c = helper.getAllImages();
        // The cursor's row count sets the progress maximum before the first row is handed to the
        // listener.
        maxSize = c.getCount();
        listener.setMaxProgress(maxSize);
        while (c.moveToNext()) {
            // Path and file name come from columns 3 and 2 and locate the file that
            // Methods.loadImageFromStorage reads.
            String path = c.getString(3);
            String name = c.getString(2);
            Bitmap bitmap = Methods.loadImageFromStorage(path, name);
            listener.addImages(bitmap, c.getString(1), c.getInt(0),path,name);
            // Pre-incremented from 1, so the first published count is 2.
            publishProgress(++currentProgress);
        }
        // Releases the cursor after the last row.
        c.close();
        // With zero rows the loop publishes nothing, so the progress is ended here.
        if (maxSize == 0) {
            publishProgress(maxSize);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.setProgress(values[0]);
        // The count published for each row is compared with the row count; once it reaches it, the
        // progress is dismissed.
        if (values[0] >= maxSize) {
            listener.dismissProgress();
        }
        super.onProgressUpdate(values);
    }
}
