/*
 * Pages through posts and creates a new ImageFragment for each position when the pager asks,
 * passing it the stored context and that position's post.
 */
package com.quanelix.sinhalajokeposts.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quanelix.sinhalajokeposts.fragments.ImageFragment;
import com.quanelix.sinhalajokeposts.models.Post;

import java.util.ArrayList;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Post> list;
    private Context context;

    public ImagePagerAdapter(FragmentManager fm, ArrayList<Post> list, Context context) {
        super(fm);
        this.context = context;
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        // For a null list or a position past the end, it returns null instead of a fragment.
        if (list != null && list.size() > position) {
            return new ImageFragment(context, list.get(position));
        }
        return null;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages.
        if (list != null) {
            return list.size();
        } else {
            return 0;
        }
    }
}
