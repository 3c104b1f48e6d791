/*
 * Reads the post list once from Firebase and downloads images that the database helper lacks,
 * until the count passes maxSize. Each image is stored, handed to the OnProgress listener and
 * followed by a published count. Each post runs in its own runnable, and the shared count of
 * started runnables lets the runnable that reaches the child total push the progress to maxSize.
 * An empty list and a failed read also publish maxSize, so in those cases the progress ends too.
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

public class SyncWithMemes extends AsyncTask<Void, Integer, Void> {

    private DatabaseReference reference;
    private OnProgress listener;
    private DatabseHelper helper;
    private WeakReference<SplashScreen> context;
    /**
     * Used as given for the progress maximum and as the limit on downloads.
     */
    private int maxSize;
    private int currentProgress = 1;
    /**
     * Counts runnables that have started; it is compared with the child count to spot the last
     * one.
     */
    private int count = 0;


    public SyncWithMemes(WeakReference<SplashScreen> context, DatabaseReference reference, DatabseHelper helper, int maxSize, OnProgress listener) {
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
                    // maxSize is not lowered to the post count, so when few images are new the
                    // forced publish at the end makes up the difference.
                    listener.setMaxProgress(maxSize);

                    for (DataSnapshot data : snapshot.getChildren()) {
                        final String link = data.child(activity.getResources().getString(R.string.firebase_image_link_child)).getValue(String.class);

                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Counted before any work, so each post adds exactly one to the
                                // total that the final check compares against.
                                count++;
                                // Downloads a missing link only while currentProgress has not
                                // passed maxSize; with maxSize 5, fetching stops once
                                // currentProgress has risen to 6.
                                if (!helper.isImageExists(link) && maxSize >= currentProgress) {
                                    try {
                                        Bitmap b = Glide.with(context.get())
                                                .asBitmap()
                                                .override(400,400)
                                                .load(link)
                                                .submit().get();
                                        if (b != null) {
                                            helper.insertToDatabse(b, link);
                                            listener.addImages(b, link, -99, "", "");
                                            // Published only for new images, so the count follows
                                            // downloads rather than posts.
                                            publishProgress(++currentProgress);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Only the runnable that sees the final count forces completion,
                                // so the progress ends even if few images were new.
                                if (count == snapshot.getChildrenCount()) {
                                    // Skipped when downloads have already pushed the count to
                                    // maxSize.
                                    if (currentProgress < maxSize) {
                                        publishProgress(maxSize);
                                    }
                                }
                            }
                        });

                    }
                }
                // With no posts no runnable sees the final count, so the progress ends here.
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
        // Returns at once; the Firebase callback and its runnables do the work.
        return null;
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.setProgress(values[0]);
        // Dismisses at maxSize, whether downloads reached it or the final or failure publish
        // forced it.
        if (values[0] >= maxSize) {
            listener.dismissProgress();
        }
        super.onProgressUpdate(values);
    }
}
