package com.quanelix.sinhalajokeposts.config;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class Methods {

    /**
     * The bitmap stored under the folder with that file name, or null when there is none.
     */
    public static Bitmap loadImageFromStorage(String path, String name) {
        // The file is looked up as folder plus name, the path and name columns of DatabseHelper; a
        // file that cannot be decoded also gives null.
        File file = new File(path, name);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
