/*
 * Builds one page of the full-screen pager from a Post given at construction, and Glide draws the
 * post's in-memory bitmap into the inflated view.
 */
package com.quanelix.sinhalajokeposts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.quanelix.sinhalajokeposts.R;
import com.quanelix.sinhalajokeposts.models.Post;

/**
 * One page of the full-screen pager: the post's image.
 */
public class ImageFragment extends Fragment {

    private Context context;
    private Post meme;

    public ImageFragment(Context context, Post meme) {
        this.context = context;
        this.meme = meme;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must itself be an ImageView, because the inflated view is cast and
        // returned as the page.
        ImageView image = (ImageView) inflater.inflate(R.layout.fragment_image, container, false);
        Glide.with(context).load(meme.getImage()).into(image);
        return image;
    }

    public Post getMeme() {
        return meme;
    }
}
