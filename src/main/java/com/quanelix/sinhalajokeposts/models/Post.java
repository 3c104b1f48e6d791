package com.quanelix.sinhalajokeposts.models;

import android.graphics.Bitmap;

/**
 * One stored post: its image, the link it came from, its row id, the folder and file name of the
 * stored image, and whether it is a favourite.
 */
public class Post {

    /**
     * Kept in memory as long as the post is. It may be null: the tests build posts without one.
     */
    private Bitmap image;
    private String link;
    private int id;
    private String imagePath;
    private String imageName;
    /**
     * Starts false; AllImageFragment sets it from the favourites table.
     */
    private boolean addedToFav;

    public Post(Bitmap image, String link, int id, String imagePath, String imageName) {
        this.image = image;
        this.link = link;
        this.id = id;
        this.imagePath = imagePath;
        this.imageName = imageName;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * The link is the key used to match a post across both tables and both grids.
     */
    public String getLink() {
        return link;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getImageName() {
        return imageName;
    }

    public boolean isAddedToFav() {
        return addedToFav;
    }

    public void setAddedToFav(boolean addedToFav) {
        this.addedToFav = addedToFav;
    }
}
