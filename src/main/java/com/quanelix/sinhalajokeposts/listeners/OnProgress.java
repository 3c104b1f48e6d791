package com.quanelix.sinhalajokeposts.listeners;

import android.graphics.Bitmap;

/**
 * Progress of a task that downloads or loads posts; addImages hands on each post it reaches.
 */
public interface OnProgress {

    void showProgress();

    void dismissProgress();

    /**
     * The fragments use this call, made as a load starts, to clear their lists.
     */
    void setMaxProgress(int max);

    void setProgress(int progress);

    /**
     * id is the row id; imagePath and imageName locate the stored image file.
     */
    void addImages(Bitmap bitmap, String link, int id, String imagePath, String imageName);
}
