/*
 * Reads the post list once from Firebase and downloads the images whose links the database helper
 * does not hold yet, storing them without showing anything. Each post runs in its own runnable on
 * AsyncTask's shared executor. A shared budget starts at ten and counts down with each stored
 * image. When a runnable finds a missing image after the budget is spent, it logs a miss and
 * cancels this task. No progress is published, and a failed read is ignored.
 */
package com.quanelix.sinhalajokeposts.asynctasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.quanelix.sinhalajokeposts.R;
import com.quanelix.sinhalajokeposts.activities.SplashScreen;
import com.quanelix.sinhalajokeposts.database.DatabseHelper;

import java.lang.ref.WeakReference;

public class SyncImages extends AsyncTask<Void, Integer, Void> {

    private DatabaseReference reference;
    private DatabseHelper helper;
    private WeakReference<SplashScreen> context;
    /**
     * Budget of new images for one sync; each successful store lowers it by one.
     */
    private int maxImagePerSync = 10;


    public SyncImages(WeakReference<SplashScreen> context, DatabaseReference reference, DatabseHelper helper) {
        this.reference = reference;
        this.helper = helper;
        this.context = context;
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
                    for (DataSnapshot data : snapshot.getChildren()) {
                        final String link = data.child(activity.getResources().getString(R.string.firebase_image_link_child)).getValue(String.class);


                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Links that are already stored are skipped without touching the
                                // budget.
                                if (!helper.isImageExists(link)) {
                                    try {
                                        // With the budget at zero, no image is fetched.
                                        if (maxImagePerSync > 0) {
                                            Bitmap b = Glide.with(context.get()).asBitmap().load(link).override(400, 400).submit().get();

                                            if (b != null) {
                                                helper.insertToDatabse(b, link);
                                                Log.d("Status", "Not Missed " + maxImagePerSync);
                                                // Lowered only after a successful store, so a failed
                                                // download does not use up the budget.
                                                maxImagePerSync--;
                                            }
                                        } else {
                                            Log.d("Status", "Missed " + maxImagePerSync);
                                            // Cancelling the task is the only signal here that the
                                            // budget ran out; the log line tells a missed image
                                            // apart from a stored one.
                                            cancel(true);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        // Returns as soon as the Firebase listener is registered.
        return null;
    }


}
