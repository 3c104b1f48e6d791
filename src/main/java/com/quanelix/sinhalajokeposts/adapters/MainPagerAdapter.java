/*
 * Supplies the three main tabs (all images, favourites and upload) to a pager and passes each
 * fragment the hosting activity. Each fragment is created the first time its position is asked for
 * and cached in a field. Later requests for that position return the same instance.
 */
package com.quanelix.sinhalajokeposts.adapters;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quanelix.sinhalajokeposts.fragments.AllImageFragment;
import com.quanelix.sinhalajokeposts.fragments.FavouriteFragment;
import com.quanelix.sinhalajokeposts.fragments.UploadFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

    private Activity activity;

    private AllImageFragment allImageFragment;
    private FavouriteFragment favouriteFragment;
    private UploadFragment uploadFragment;

    public MainPagerAdapter(@NonNull FragmentManager fm, Activity activity) {
        super(fm);
        this.activity = activity;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Positions 0, 1 and 2 map to the three tabs, and any other position would leave fragment
        // null; the count of 3 keeps the pager within 0 to 2.
        switch (position) {
            case 0:
                // Caching the fragment means a repeat request for position 0 does not build a new
                // AllImageFragment.
                if (allImageFragment == null) {
                    allImageFragment = new AllImageFragment(activity);
                }
                fragment = allImageFragment;
                break;
            case 1:
                if (favouriteFragment == null) {
                    favouriteFragment = new FavouriteFragment(activity);
                }
                fragment = favouriteFragment;
                break;
            case 2:
                if (uploadFragment == null){
                    uploadFragment = new UploadFragment(activity);
                }
                fragment = uploadFragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the number of cases in getItem.
        return 3;
    }
}
