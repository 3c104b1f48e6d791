package com.quanelix.sinhalajokeposts.listeners;

import android.graphics.Bitmap;

/**
 * A tap on a post in a grid, with its image and position.
 */
public interface OnClickListner {

    /**
     * position is the post's index in the grid's list, the page full screen opens at.
     */
    void onClicked(Bitmap bitmap, int position);
}
