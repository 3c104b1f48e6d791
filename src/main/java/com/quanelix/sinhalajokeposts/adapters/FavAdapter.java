/*
 * Shows favourite posts in a RecyclerView whose item layout alternates: getItemViewType returns a
 * type for each position, and onCreateViewHolder turns that type into a layout. onBindViewHolder
 * draws each post's bitmap with 15-pixel rounded corners through Glide. It forwards image taps,
 * with the bitmap and position, to the OnClickListner and sends remove taps to the
 * FavouriteFragment. The adapter keeps the list reference it was given, so binding reads whatever
 * that list holds at the time.
 */
package com.quanelix.sinhalajokeposts.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quanelix.sinhalajokeposts.R;
import com.quanelix.sinhalajokeposts.fragments.FavouriteFragment;
import com.quanelix.sinhalajokeposts.listeners.OnClickListner;
import com.quanelix.sinhalajokeposts.models.Post;

import java.util.ArrayList;

public class FavAdapter extends RecyclerView.Adapter<FavAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<Post> arrayList;
    private OnClickListner onClickListner;
    /**
     * Receives remove taps; it is called without a null check, so it must be set before a remove
     * button can be tapped.
     */
    private FavouriteFragment favouriteFragment;

    public FavAdapter(Context context, ArrayList<Post> arrayList, FavouriteFragment favouriteFragment, OnClickListner onClickListner) {
        this.context = context;
        this.arrayList = arrayList;
        this.onClickListner = onClickListner;
        this.favouriteFragment = favouriteFragment;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Type 0, which getItemViewType gives odd positions, gets the regular layout; any other
        // type gets the large layout.
        if (viewType == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.fav_item, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.large_fav_item, parent, false);
        }
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // A null list or a position past the end skips binding, so the holder keeps whatever it
        // showed before.
        if (arrayList != null && arrayList.size() > position) {
            final Post meme = arrayList.get(position);
            Bitmap image = meme.getImage();
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), image);
            roundedDrawable.setCornerRadius(15);
            Glide.with(context).load(roundedDrawable).into(holder.image);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickListner != null) {
                        // Passes the post's bitmap as it is at tap time, together with the
                        // position captured when the item was bound.
                        onClickListner.onClicked(meme.getImage(), position);
                    }
                }
            });
            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Reads the post again at the bound position instead of using the captured
                    // one, so the fragment gets whatever the list holds at that index when the
                    // button is tapped.
                    favouriteFragment.removeItem(arrayList.get(position));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (arrayList != null) {
            return arrayList.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions return 1, so positions 0, 2 and 4 use the large layout and positions 1, 3
        // and 5 use the regular one.
        if (position % 2 == 0) {
            return 1;
        }
        return 0;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView remove;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            // Both layouts need views with the ids image and imageView, because the holder looks
            // them up the same way for either type.
            image = itemView.findViewById(R.id.image);
            remove = itemView.findViewById(R.id.imageView);
        }
    }
}
