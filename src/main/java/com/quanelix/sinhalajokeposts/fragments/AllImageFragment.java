/*
 * Shows the stored posts in a two-column staggered grid and keeps each post's favourite mark in
 * step with the database and with other screens. A database load started in onCreateView feeds the
 * grid through the OnProgress callbacks: setMaxProgress empties the list and addImages appends one
 * post at a time, both switched onto the main thread. Taps open the full-screen view through
 * Dashboard. On return, onActivityResult applies the favourite changes recorded there and asks
 * Dashboard to refresh the favourites tab.
 */
package com.quanelix.sinhalajokeposts.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.quanelix.sinhalajokeposts.R;
import com.quanelix.sinhalajokeposts.activities.Dashboard;
import com.quanelix.sinhalajokeposts.activities.MemeFullScreen;
import com.quanelix.sinhalajokeposts.adapters.ImageAdapter;
import com.quanelix.sinhalajokeposts.asynctasks.LoadImagesFromDatabase;
import com.quanelix.sinhalajokeposts.database.DatabseHelper;
import com.quanelix.sinhalajokeposts.listeners.OnClickListner;
import com.quanelix.sinhalajokeposts.listeners.OnProgress;
import com.quanelix.sinhalajokeposts.models.Post;

import java.util.ArrayList;

/**
 * The memes tab: a grid of every stored post, each marked when it is a favourite.
 */
public class AllImageFragment extends Fragment implements OnProgress {

    private Activity activity;
    private DatabseHelper helper;
    private RecyclerView recyclerView;
    /**
     * The adapter reads this list directly. Its entries are added and cleared only inside
     * runOnUiThread, and each change is followed by a notify call.
     */
    private ArrayList<Post> memeList = new ArrayList<>();
    private ImageAdapter adapter;

    public AllImageFragment(Activity activity) {
        this.activity = activity;
        helper = new DatabseHelper(activity);
        // The click passes Dashboard the whole list and the tapped position, not the single
        // bitmap.
        adapter = new ImageAdapter(activity, memeList, new OnClickListner() {
            @Override
            public void onClicked(Bitmap bitmap, int position) {
                ((Dashboard) activity).memeFullScreenViewed(memeList, position);
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_image, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        // A new load runs each time the view is created. Because the list is cleared as the load
        // starts, recreating the view does not double the posts.
        new LoadImagesFromDatabase(helper, this).execute();
        return view;
    }

    /**
     * The result of MemeFullScreen: scrolls to the post watched last and shows the favourite
     * changes made there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 is handled. The watched position defaults to 0 when the extra is
        // missing.
        if (requestCode == 100) {
            recyclerView.scrollToPosition(data.getIntExtra(MemeFullScreen.WATCHED_POSITION_KEY, 0));
            // Reads the static list MemeFullScreen.newFavStateChangedList and copies each post's
            // favourite flag onto the grid entries with the same link.
            for (Post meme : MemeFullScreen.newFavStateChangedList) {
                setFavState(meme.getLink(), meme.isAddedToFav());
            }
            ((Dashboard) activity).updateFavFragment();
        }
    }

    public void memeHasBeenRemovedFromFav(Post meme) {
        setFavState(meme.getLink(), false);
    }

    /**
     * Matches by link, not by position. Every entry with that link is updated, and only the
     * changed cells are redrawn.
     */
    private void setFavState(String link, boolean addedToFav) {
        for (int i = 0; i < memeList.size(); i++) {
            if (memeList.get(i).getLink().equals(link)) {
                memeList.get(i).setAddedToFav(addedToFav);
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void dismissProgress() {
    }

    @Override
    public void setMaxProgress(int max) {
        // Called as a load starts, so a new load replaces the list.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                memeList.clear();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setProgress(int progress) {
    }

    @Override
    public void addImages(Bitmap bitmap, String link, int id, String imagePath, String imageName) {
        final Post meme = new Post(bitmap, link, id, imagePath, imageName);
        // The favourite lookup queries the database here, on the calling thread, before the post
        // is handed to the main thread.
        meme.setAddedToFav(helper.isImageExistInFav(link));
        // Loaded on a background thread; the grid changes only on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                memeList.add(meme);
                adapter.notifyItemInserted(memeList.size() - 1);
            }
        });
    }
}
