/*
 * Shows the memes from Dashboard.imageList in a swipeable pager, starting at the index passed
 * under Dashboard.POSITION_KEY, and lets the user favourite, download or share the meme on screen.
 * The page listener keeps currentlyShowingMeme and the heart tint in step with the pager, and all
 * three buttons act on that field. Each favourite toggle is written to DatabseHelper and recorded
 * in the public static newFavStateChangedList. Leaving with back returns the last viewed index as
 * the activity result. Saving follows the same one-permission-at-a-time flow as Dashboard,
 * resuming from onRequestPermissionsResult.
 */
package com.quanelix.sinhalajokeposts.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quanelix.sinhalajokeposts.R;
import com.quanelix.sinhalajokeposts.adapters.ImagePagerAdapter;
import com.quanelix.sinhalajokeposts.database.DatabseHelper;
import com.quanelix.sinhalajokeposts.fragments.ImageFragment;
import com.quanelix.sinhalajokeposts.models.Post;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

public class MemeFullScreen extends AppCompatActivity {


    /**
     * Result extra key carrying the pager index the user was on when leaving.
     */
    public static final String WATCHED_POSITION_KEY="watchedPos";
    /**
     * Holds every meme whose favourite state changed during this visit, each at most once; it is
     * recreated empty in setData, so it only reflects the latest visit.
     */
    public static ArrayList<Post> newFavStateChangedList;


    private int position;
    public int watchedMemePosition=0;
    /**
     * Assigned only by the page listener; the buttons and the permission callback act on it.
     */
    private Post currentlyShowingMeme;
    private DatabseHelper helper;
    private ViewPager viewPager;
    private ImageView download,fav,share;
    /**
     * Remembers whether the pending save was for sharing, so the permission callback repeats the
     * same action.
     */
    private boolean isSharing=false;






    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; setResult comes before finish so the caller gets the
        // index. For example, swiping from 5 to 8 and pressing back returns 8.
        watchedMemePosition=viewPager.getCurrentItem();
        Intent intent=new Intent();
        intent.putExtra(WATCHED_POSITION_KEY,watchedMemePosition);
        setResult(RESULT_OK,intent);
        finish();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode==100){
            // As in Dashboard, only the first grant is checked because each request asks for a
            // single permission.
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED && currentlyShowingMeme!=null){
                SaveImage(currentlyShowingMeme.getImage(),isSharing);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meme_full_screen);
        Bundle bundle=getIntent().getExtras();
        if (bundle!=null){
            // Without extras the pager starts at index 0.
            position=bundle.getInt(Dashboard.POSITION_KEY);
        }

        initViews();
        setData();

    }

    private void setData() {

        // Reset here so changes from an earlier visit are dropped.
        newFavStateChangedList=new ArrayList<>();
        helper=new DatabseHelper(MemeFullScreen.this);
        // The pager reads Dashboard's static list directly, so memeFullScreenViewed must have set
        // it before this activity starts.
        final ImagePagerAdapter adapter=new ImagePagerAdapter(getSupportFragmentManager(),Dashboard.imageList,getApplicationContext());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the index of the leftmost page on screen, so during a swipe to the
                // right this still names the page being left until the scroll settles.
                Fragment fragment=adapter.getItem(position);
                if (fragment instanceof ImageFragment){
                    currentlyShowingMeme=((ImageFragment) fragment).getMeme();
                    if (helper.isImageExistInFav(currentlyShowingMeme.getLink())){
                        // MULTIPLY with red tints the heart red for a favourite; with white it
                        // leaves the icon's own colours unchanged.
                        fav.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                    }
                    else
                        fav.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles by checking the database rather than the Post's own flag, so the icon
                // follows the stored state.
                if (helper.isImageExistInFav(currentlyShowingMeme.getLink())){
                    helper.deleteAFav(currentlyShowingMeme.getLink());
                    currentlyShowingMeme.setAddedToFav(false);
                    fav.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    // contains and indexOf rely on Post equality, so a second toggle of the same
                    // meme updates the recorded entry instead of adding another. For example, add
                    // then remove leaves one entry with addedToFav false.
                    if (newFavStateChangedList.contains(currentlyShowingMeme)){

                        int listPosition=newFavStateChangedList.indexOf(currentlyShowingMeme);
                        newFavStateChangedList.get(listPosition).setAddedToFav(false);

                    }
                    else{
                        newFavStateChangedList.add(currentlyShowingMeme);
                    }
                }
                else {
                    helper.insertToFav(currentlyShowingMeme.getLink(),currentlyShowingMeme.getImagePath(),currentlyShowingMeme.getImageName());
                    currentlyShowingMeme.setAddedToFav(true);
                    fav.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                    if (newFavStateChangedList.contains(currentlyShowingMeme)){

                        int listPosition=newFavStateChangedList.indexOf(currentlyShowingMeme);
                        newFavStateChangedList.get(listPosition).setAddedToFav(true);

                    }
                    else{
                        newFavStateChangedList.add(currentlyShowingMeme);
                    }

                }
            }
        });


        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before SaveImage so a permission prompt resumes with the right
                // action.
                isSharing=false;
                SaveImage(currentlyShowingMeme.getImage(),isSharing);

            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSharing=true;
                SaveImage(currentlyShowingMeme.getImage(),isSharing);
            }
        });




    }

    private void initViews() {

        viewPager=findViewById(R.id.viewPager);
        download=findViewById(R.id.download);
        fav=findViewById(R.id.fav);
        share=findViewById(R.id.share);


    }






    /**
     * The same save runs for download and for share. When sharing, the saved file's content URI is
     * sent in the share intent and no toast is shown.
     */
    public void SaveImage(Bitmap finalBitmap, boolean sharing) {


        // Same chain as Dashboard: read permission first, then write, each returning early until
        // granted.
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
        File myDir = new File(root+getString(R.string.image_save_path));
        myDir.mkdirs();
        Random generator = new Random();
        // The name suffix is in 0–9999, and an existing file with the drawn name is deleted and
        // replaced.
        int n = generator.nextInt(10000);

        String fname = "Image-" + n + ".jpg";
        final File file = new File(myDir, fname);
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG quality 90 out of 100.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            if (!sharing){
                Toast.makeText(this,getString(R.string.saved_to_gallery_text)+file.toString(), Toast.LENGTH_SHORT).show();
            }
            else{
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                // The authority is the package name plus ".fileprovider" and must match a
                // FileProvider declared for this app. getUriForFile throws
                // IllegalArgumentException when the file lies outside that provider's configured
                // paths, and the catch below receives it.
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName()+".fileprovider", file));
                // Lets the app picked in the chooser read the content URI.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, "Share"));
            }

        } catch (Exception e) {
            // On failure neither the toast nor the share happens, yet the scan below still runs.
            e.printStackTrace();
        }

        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        MediaScannerConnection.scanFile(MemeFullScreen.this, new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });

    }


}
