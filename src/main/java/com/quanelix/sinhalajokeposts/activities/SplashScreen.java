/*
 * Decides at launch whether the local meme store must be filled or refreshed from the Firebase
 * path named by firebase_root_path, then opens Dashboard. An empty database starts DownloadImages
 * for up to 50 memes. Otherwise, a last sync two or more hours old, or a stored time equal to
 * 123435435L, starts SyncWithMemes for up to 10, while a recent sync just waits two seconds. Both
 * tasks report through OnProgress callbacks that post progress bar and counter updates to the UI
 * thread, and dismissProgress opens Dashboard. The splash cannot be left with back.
 */
package com.quanelix.sinhalajokeposts.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.quanelix.sinhalajokeposts.R;
import com.quanelix.sinhalajokeposts.asynctasks.DownloadImages;
import com.quanelix.sinhalajokeposts.asynctasks.SyncWithMemes;
import com.quanelix.sinhalajokeposts.config.SharedPrefManager;
import com.quanelix.sinhalajokeposts.database.DatabseHelper;
import com.quanelix.sinhalajokeposts.listeners.OnProgress;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class SplashScreen extends AppCompatActivity {

    /**
     * Minimum whole hours between syncs, compared with the truncated hour count in onCreate.
     */
    private static final int SYNC_PERIOD_HOURS=2;
    /**
     * Limit passed to DownloadImages when the database holds no memes.
     */
    private static final int FIRST_TIME_DOWNLOAD_MEME_MAX=50;
    /**
     * Limit passed to SyncWithMemes on a periodic sync.
     */
    private static final int SYNC_MAX_MEME_SIZE=10;
    private ProgressBar progressBar;
    private DatabaseReference reference;
    private TextView count;
    private DatabseHelper helper;
    /**
     * Set by the first dismissProgress, so Dashboard is started and this activity finished only
     * once, even if the callback fires again.
     */
    private boolean isDismissed=false;











    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Animated loading GIF shown while the tasks run.
        Glide.with(getApplicationContext())
                .asGif()
                .load(R.drawable.loading)
                .into((ImageView) findViewById(R.id.progress_image));

        count=findViewById(R.id.count);


        helper=new DatabseHelper(getApplicationContext());
        reference= FirebaseDatabase.getInstance().getReference().child(getString(R.string.firebase_root_path));
        progressBar=findViewById(R.id.progress_bar);


        //checking for the 1st time download
        if (helper.getMemeCount()==0){
            // A weak reference does not by itself keep this activity alive while the task runs.
            WeakReference<SplashScreen> weakReference = new WeakReference<SplashScreen>(this);
            new DownloadImages(weakReference,reference,helper, FIRST_TIME_DOWNLOAD_MEME_MAX, new OnProgress() {
                @Override
                public void showProgress() {

                    // View changes are posted to the UI thread so the callback works from
                    // whichever thread the task calls it on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.VISIBLE);

                        }
                    });


                }

                @Override
                public void dismissProgress() {
                    if (!isDismissed) {
                        isDismissed = true;
                        Intent intent = new Intent(SplashScreen.this, Dashboard.class);
                        startActivity(intent);
                        SplashScreen.this.finish();
                    }
                }

                @Override
                public void setMaxProgress(final int max) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setMax(max);

                        }
                    });
                }

                @Override
                public void setProgress(final int progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progress);
                            // Reads back from the bar, so the text shows the bar's stored values,
                            // for example "Preparing Post 12 out of 50".
                            count.setText("Preparing Post "+progressBar.getProgress() +" out of "+progressBar.getMax());

                        }
                    });

                }

                @Override
                public void addImages(Bitmap bitmap, String link, int id, String imagePath, String imageName) {



                }


            }).execute();
        }
        else {
            Long lastSyncTime = SharedPrefManager.getLastSyncTime(getApplicationContext());
            Long currentTime=System.currentTimeMillis();
            // toHours truncates, so 1 h 59 min gives 1 and skips the sync, while 2 h 0 min gives 2
            // and runs it; a negative difference also counts as recent.
            Long timeDifference=currentTime-lastSyncTime;
            long diffHours = TimeUnit.MILLISECONDS.toHours(timeDifference);
            // When the stored time equals 123435435L, a sync runs whatever the difference.
            if (lastSyncTime!=123435435L && diffHours<SYNC_PERIOD_HOURS) { // no need to sync
                // No work is needed, so Dashboard opens after a fixed two-second splash.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SplashScreen.this, Dashboard.class);
                        startActivity(intent);
                        SplashScreen.this.finish();
                    }
                }, 2000);
            }
            else {// first sync or need to sync
                WeakReference<SplashScreen> weakReference = new WeakReference<SplashScreen>(this);
                new SyncWithMemes(weakReference,reference, helper, SYNC_MAX_MEME_SIZE, new OnProgress() {
                    @Override
                    public void showProgress() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void dismissProgress() {

                        if (!isDismissed){
                            isDismissed=true;
                            Intent intent = new Intent(SplashScreen.this, Dashboard.class);
                            startActivity(intent);
                            SplashScreen.this.finish();
                        }

                    }

                    @Override
                    public void setMaxProgress(final int max) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setMax(max);

                            }
                        });
                    }

                    @Override
                    public void setProgress(final int progress) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(progress);
                                count.setText("Preparing Image "+progressBar.getProgress() +" out of "+progressBar.getMax());
                            }
                        });

                    }

                    @Override
                    public void addImages(Bitmap bitmap, String link, int id, String imagePath, String imageName) {

                    }
                }).execute();

               // Written as soon as the task is started, not when it finishes, so a launch within
               // the next two hours skips the sync whatever its outcome.
               SharedPrefManager.setLastSyncTime(getApplicationContext(),System.currentTimeMillis());

            }
        }

    }

    @Override
    public void onBackPressed() {
        //dont allow back pressed
    }
}
