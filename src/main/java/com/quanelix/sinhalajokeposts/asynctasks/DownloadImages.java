/*
 * Reads the post list once from a Firebase reference and turns each post's image link into a
 * bitmap. A bitmap comes from the database helper, or it is downloaded through Glide at 400 by 400
 * and stored. Each post's work runs as its own runnable, which hands the bitmap to the OnProgress
 * listener and publishes the next count. onProgressUpdate forwards each count and dismisses the
 * progress once the count reaches maxSize. The Firebase callback does the work, so doInBackground
 * returns as soon as it has registered the callback, and the splash screen is reached only through
 * a weak reference.
 */
package com.quanelix.sinhalajokeposts.asynctasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.quanelix.sinhalajokeposts.R;
import com.quanelix.sinhalajokeposts.activities.SplashScreen;
import com.quanelix.sinhalajokeposts.database.DatabseHelper;
import com.quanelix.sinhalajokeposts.listeners.OnProgress;

import java.lang.ref.WeakReference;

public class DownloadImages extends AsyncTask<Void, Integer, Void> {

    private DatabaseReference reference;
    private OnProgress listener;
    private DatabseHelper helper;
    private WeakReference<SplashScreen> context;
    /**
     * Upper end of the progress; onDataChange lowers it to the post count when there are fewer
     * posts.
     */
    private int maxSize;
    /**
     * Starts at 1 and is incremented before each publish, so the first finished post reports 2.
     */
    private int currentProgress = 1;

    public DownloadImages(WeakReference<SplashScreen> context, DatabaseReference reference, DatabseHelper helper, int maxSize, OnProgress listener) {
        this.reference = reference;
        this.listener = listener;
        this.helper = helper;
        this.context = context;
        this.maxSize = maxSize;
    }

    @Override
    protected void onPreExecute() {
        listener.showProgress();
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A splash screen that is gone by the time the read returns is left alone.
                SplashScreen activity = context.get();
                if (activity == null) {
                    return;
                }
                if (snapshot.exists()) {
                    // With fewer posts than maxSize, the progress ends at the number of posts.
                    maxSize = (int) Math.min(maxSize, snapshot.getChildrenCount());
                    listener.setMaxProgress(maxSize);
                    for (DataSnapshot data : snapshot.getChildren()) {
                        // The link is read from the child named by a string resource and captured
                        // as final for that post's runnable.
                        final String link = data.child(activity.getString(R.string.firebase_image_link_child)).getValue(String.class);


                        // Each post gets its own runnable on AsyncTask's shared executor, so
                        // several may run at once and each publishes its count when it finishes.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // A link that is already stored, or any post once the count has
                                // passed maxSize, goes through helper.getImage instead of a
                                // download. For example, with maxSize 3, once currentProgress
                                // reaches 4 the remaining posts are not fetched.
                                if (helper.isImageExists(link) || maxSize < currentProgress) {
                                    listener.addImages(helper.getImage(link), link,-99,"","");
                                    publishProgress(++currentProgress);
                                } else {
                                    try {
                                        // Blocks this runnable until Glide has fetched the image
                                        // at 400 by 400.
                                        Bitmap b = Glide.with(context.get()).asBitmap().override(400, 400).load(link).submit().get();
                                        if (b != null) {
                                            // Stored before it is shown, so a later run finds it
                                            // through isImageExists.
                                            helper.insertToDatabse(b, link);
                                            listener.addImages(b, link, -99, "", "");
                                            publishProgress(++currentProgress);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // A post that fails still counts, so the progress
                                        // reaches maxSize.
                                        publishProgress(++currentProgress);
                                    }
                                }
                            }
                        });
                    }
                }
                // With no posts nothing runs to end the progress, so it ends here.
                if (snapshot.getChildrenCount() == 0) {
                    publishProgress(maxSize);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A failed read still ends the progress.
                publishProgress(maxSize);
            }
        });
        // Returns before the Firebase read completes; the callback and runnables do the rest.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the main thread, so the listener's progress updates happen there.
        listener.setProgress(values[0]);
        // Once the count reaches maxSize the progress ends, and later updates only set the
        // progress.
        if (values[0] >= maxSize) {
            listener.dismissProgress();
        }
        super.onProgressUpdate(values);
    }
}
