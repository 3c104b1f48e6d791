/*
 * Hosts the three-tab main screen and routes user actions from its fragments through an
 * interstitial ad before carrying them out. Download and full-screen requests store their input in
 * fields. If an ad is loaded, it is shown with adState set to 0 or 1, and the listener's
 * onAdClosed replays the stored action. If no ad is ready, the action runs at once and a delayed
 * ad load is scheduled. Saving asks for storage permissions one at a time and resumes from
 * onRequestPermissionsResult with the kept bitmap. Favourite changes go to DatabseHelper and then
 * refresh the favourites or memes fragment, while imageList is the static list that MemeFullScreen
 * pages through.
 */
package com.quanelix.sinhalajokeposts.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.tabs.TabLayout;
import com.quanelix.sinhalajokeposts.R;
import com.quanelix.sinhalajokeposts.adapters.MainPagerAdapter;
import com.quanelix.sinhalajokeposts.database.DatabseHelper;
import com.quanelix.sinhalajokeposts.fragments.AllImageFragment;
import com.quanelix.sinhalajokeposts.fragments.FavouriteFragment;
import com.quanelix.sinhalajokeposts.models.Post;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

public class Dashboard extends AppCompatActivity {



    /**
     * Delay in milliseconds (30 seconds) before loadInterstitialAd actually requests a new ad; it
     * applies each time that method finds no ad loaded and none loading.
     */
    private static final int AD_LOAD_WAITING_TIME=30000;

    /**
     * Tab and page indexes; they must follow MainPagerAdapter's page order, since setupTabIcons
     * and the fragment lookups use them as positions.
     */
    private static final int MEMES=0,FAV=1,UPLOAD=2;

    public static final String POSITION_KEY="pos";

    private TabLayout tab_layout;
    private MainPagerAdapter adapter;

    /**
     * Static so MemeFullScreen can read the list last passed to memeFullScreenViewed when it
     * builds its pager.
     */
    public static ArrayList<Post> imageList;

    private DatabseHelper helper;
    private ViewPager mainPager;
    private InterstitialAd mInterstitialAd;
    /**
     * Bitmap waiting to be saved, kept so the save can resume after an ad closes or a permission
     * is granted.
     */
    private Bitmap downloadBitmap=null;
    /**
     * True while a delayed ad load is scheduled, so repeated loadInterstitialAd calls queue at
     * most one pending request.
     */
    private boolean isExecuting=false;

    /**
     * adState tells onAdClosed what to resume: 0 a download, 1 opening the full-screen view, -1
     * nothing; imageSelectedPosition is the list index to open.
     */
    private int adState,imageSelectedPosition=0;


    @Override
    public void onBackPressed() {

        // From the favourites or upload tab, back returns to the memes tab; only from the memes
        // tab does it leave the activity.
        if(mainPager.getCurrentItem()!=MEMES){
            mainPager.setCurrentItem(MEMES,true);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode==100){
            // Only the first result is checked because SaveImage asks for one permission per
            // request. With both missing, the first grant re-enters SaveImage, which then asks for
            // the write permission, and the second grant performs the save.
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED && downloadBitmap!=null){
                SaveImage(downloadBitmap);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        helper=new DatabseHelper(Dashboard.this);

        mainPager=findViewById(R.id.mainPager);
        tab_layout=findViewById(R.id.tab_layout);



        adapter=new MainPagerAdapter(getSupportFragmentManager(),this);
        mainPager.setAdapter(adapter);
        // With three pages, a limit of 3 keeps every tab's page alive while switching tabs.
        mainPager.setOffscreenPageLimit(3);
        tab_layout.setupWithViewPager(mainPager);
        setupTabIcons();
        mInterstitialAd=new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstials_ad_id));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {


            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // The ad is neither loaded nor loading here, so this schedules another attempt
                // after AD_LOAD_WAITING_TIME.
                loadInterstitialAd();
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
                // Replays the action the ad interrupted; downloadButtonPressed is called rather
                // than SaveImage, so if another ad is already loaded it is shown first.
                if (adState==0 && downloadBitmap!=null) {
                    downloadButtonPressed(downloadBitmap);
                }
                else if (adState==1){
                    memeFullScreenViewed(imageList,imageSelectedPosition);
                }
                // Prepares the next ad; a new request is only made after the 30-second delay.
                loadInterstitialAd();
            }
        });

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
    private void setupTabIcons() {

        int tabIcons[]={R.drawable.ic_download,R.drawable.ic_fav,R.drawable.ic_upload};
        // Titles and icons are indexed by the same tab constants; the tabs exist only after
        // setupWithViewPager, which is why this runs after it in onCreate.
        String titles[]={getResources().getString(R.string.first_tab_name),
                getResources().getString(R.string.second_tab_name),
                getResources().getString(R.string.third_tab_name)};
        tab_layout.getTabAt(MEMES).setIcon(tabIcons[MEMES]);
        tab_layout.getTabAt(MEMES).setText(titles[MEMES]);

        tab_layout.getTabAt(FAV).setIcon(tabIcons[FAV]);
        tab_layout.getTabAt(FAV).setText(titles[FAV]);

        tab_layout.getTabAt(UPLOAD).setIcon(tabIcons[UPLOAD]);
        tab_layout.getTabAt(UPLOAD).setText(titles[UPLOAD]);

    }


    /**
     * Saves the bitmap at once when no ad is ready; otherwise the save waits until the ad closes,
     * with adState 0.
     */
    public void downloadButtonPressed(Bitmap photoBitmap){
        downloadBitmap=photoBitmap;

        if (mInterstitialAd.isLoaded()) {
            adState=0;
            mInterstitialAd.show();
        }
        else {
            SaveImage(downloadBitmap);
            loadInterstitialAd();
        }
    }







    public void addToFav(Post meme){

        // Runs before the duplicate check, so a loaded ad is shown, with adState -1, on every add
        // attempt, even when the meme is already a favourite.
        loadInterstitialAd();
        // Duplicates are detected by the meme's link, the same key used for deletion.
        if (helper.isImageExistInFav(meme.getLink()))
        Toast.makeText(this,getResources().getString(R.string.already_added_text), Toast.LENGTH_SHORT).show();
        else{
            helper.insertToFav(meme.getLink(),meme.getImagePath(),meme.getImageName());
            // Rebuilds the favourites tab's views so the new entry appears without leaving the
            // screen.
            Fragment fragment=adapter.getItem(FAV);
            if (fragment instanceof FavouriteFragment){
                ((FavouriteFragment) fragment).initViews();
            }
        }

    }









    public void SaveImage(Bitmap finalBitmap) {


        // Stored again so the permission callback can resume with this bitmap.
        downloadBitmap=finalBitmap;
        // Runtime permissions exist from API 23, and older versions save straight away. Each
        // missing permission returns early, and the save restarts from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT>=23){
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED){
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},100);
                return;
            }
            else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED){
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},100);
                return;
            }
        }

        final String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        // The resource string is appended directly to the Pictures path, with no separator added
        // between them.
        File myDir = new File(root+getString(R.string.image_save_path));
        myDir.mkdirs();
        Random generator = new Random();
        // The name suffix is in 0–999999, and an existing file with the drawn name is deleted and
        // replaced; for example, a second draw of 4217 overwrites Image-4217.jpg.
        int n = generator.nextInt(1000000);

        String fname = "Image-" + n + ".jpg";
        final File file = new File(myDir, fname);
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 is the maximum. On any exception the stack trace is printed and no toast
            // appears, but the scan below still runs on the path.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            Toast.makeText(this,getResources().getString(R.string.saved_to_gallery_text)+file.getAbsolutePath(),Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
        }

// Tell the media scanner about the new file so that it is
// immediately available to the user.
        MediaScannerConnection.scanFile(Dashboard.this, new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }



    /**
     * Stores the list and position, then either shows a loaded ad (adState 1, so opening resumes
     * in onAdClosed) or opens MemeFullScreen right away.
     */
    public void memeFullScreenViewed(ArrayList<Post> memeList,int position){

        imageSelectedPosition=position;
        imageList=memeList;

        if (mInterstitialAd.isLoaded()) {
            adState=1;
            mInterstitialAd.show();
        }
        else {
            // Started from the memes fragment with request code 100, so the result, the last
            // watched position, is delivered to that fragment's onActivityResult rather than to
            // this activity.
            Fragment fragment=adapter.getItem(MEMES);
            if (fragment instanceof AllImageFragment){
                Intent intent=new Intent(Dashboard.this,MemeFullScreen.class);
                Bundle bundle=new Bundle();
                // MemeFullScreen reads this position together with the static imageList.
                bundle.putInt(POSITION_KEY,imageSelectedPosition);
                intent.putExtras(bundle);
                ((AllImageFragment) fragment).startActivityForResult(intent,100);

            }
        }

    }


    public void loadInterstitialAd() {
        // Any caller shows an ad that is already loaded, not only the download and full-screen
        // paths.
        if (mInterstitialAd.isLoaded()) {
            // This ad interrupts neither a download nor the full-screen view.
            adState=-1;
            mInterstitialAd.show();
        } else if (mInterstitialAd.isLoading()) {

        } else {
            if (!isExecuting) {
                isExecuting=true;
                // The Handler posts to the calling thread's looper. The run issues the load after
                // AD_LOAD_WAITING_TIME and clears the flag, which lets the next call schedule
                // again.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run(){

                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                        isExecuting=false;

                    }
                }, AD_LOAD_WAITING_TIME);
            }
        }
    }












    public void removeFromFav(Post meme){

        // The favourites tab is refreshed only when deleteAFav returns true.
        if (helper.deleteAFav(meme.getLink()))
            updateFavFragment();

    }




    public void updateFavFragment(){
        Fragment fragment=adapter.getItem(FAV);
        if (fragment instanceof FavouriteFragment){
            ((FavouriteFragment) fragment).initViews();
        }
    }



    /**
     * Lets the memes tab update its copy of a meme after it is removed from the favourites tab.
     */
    public void removedFromFavInFavFragment(Post meme){
        Fragment fragment=adapter.getItem(MEMES);
        if (fragment instanceof AllImageFragment){
            ((AllImageFragment) fragment).memeHasBeenRemovedFromFav(meme);
        }
    }


}
