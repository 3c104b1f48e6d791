/*
 * Shows the stored favourites in a two-column staggered grid, filled by a favourites load task
 * through the OnProgress callbacks. setMaxProgress empties the list and addImages appends each
 * post, both on the main thread. Because of this, initViews can be called again to rebuild the
 * grid from the database. Removals and taps are handed on to Dashboard.
 */
package com.quanelix.sinhalajokeposts.fragments;

import android.app.Activity;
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
import com.quanelix.sinhalajokeposts.adapters.FavAdapter;
import com.quanelix.sinhalajokeposts.asynctasks.LoadFavFromDatabase;
import com.quanelix.sinhalajokeposts.database.DatabseHelper;
import com.quanelix.sinhalajokeposts.listeners.OnClickListner;
import com.quanelix.sinhalajokeposts.listeners.OnProgress;
import com.quanelix.sinhalajokeposts.models.Post;

import java.util.ArrayList;

/**
 * The favourites tab: a grid of the stored favourites, each with a remove button.
 */
public class FavouriteFragment extends Fragment implements OnProgress {

    private Activity activity;
    private DatabseHelper helper;
    private ArrayList<Post> favList = new ArrayList<>();
    private FavAdapter adapter;

    public FavouriteFragment(Activity activity) {
        this.activity = activity;
        helper = new DatabseHelper(activity);
        // Taps pass Dashboard the whole favourites list and the tapped position.
        adapter = new FavAdapter(activity, favList, this, new OnClickListner() {
            @Override
            public void onClicked(Bitmap bitmap, int position) {
                ((Dashboard) activity).memeFullScreenViewed(favList, position);
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        // The first load starts only after the adapter is attached, so the posts it adds go
        // straight into a grid that is already bound.
        initViews();
        return view;
    }

    /**
     * (Re)loads the favourites into the grid.
     */
    public void initViews() {
        new LoadFavFromDatabase(helper, this).execute();
    }

    /**
     * Dashboard is told twice, in this order: first removeFromFav, then
     * removedFromFavInFavFragment. This method does not touch favList itself.
     */
    public void removeItem(Post meme) {
        ((Dashboard) activity).removeFromFav(meme);
        ((Dashboard) activity).removedFromFavInFavFragment(meme);
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void dismissProgress() {
    }

    @Override
    public void setMaxProgress(int max) {
        // Called as a load starts, so a reload replaces the list.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                favList.clear();
                // notifyDataSetChanged redraws the whole grid, since the cleared entries have no
                // single position to report.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setProgress(int progress) {
    }

    @Override
    public void addImages(Bitmap bitmap, String link, int id, String imagePath, String imageName) {
        // The favourite flag is not set here, so these posts keep the default false.
        final Post meme = new Post(bitmap, link, id, imagePath, imageName);
        // Loaded on a background thread; the grid changes only on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                favList.add(meme);
                adapter.notifyItemInserted(favList.size() - 1);
            }
        });
    }
}
