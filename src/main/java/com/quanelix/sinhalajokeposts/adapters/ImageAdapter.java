/*
 * Shows all posts in a RecyclerView with alternating regular and large layouts, and each item has
 * download and favourite buttons. onBindViewHolder draws the bitmap with rounded corners and
 * forwards image taps to the OnClickListner. It routes download and favourite taps to the
 * Dashboard activity, but only when the context is a Dashboard; with any other context those
 * buttons do nothing. The favourite button's colour and action both follow the post's
 * added-to-favourite flag. A tap flips that flag and calls notifyItemChanged, which rebinds the
 * item so the button gets the new colour and listener.
 */
package com.quanelix.sinhalajokeposts.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.quanelix.sinhalajokeposts.activities.Dashboard;
import com.quanelix.sinhalajokeposts.listeners.OnClickListner;
import com.quanelix.sinhalajokeposts.models.Post;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<Post> arrayList;
    private OnClickListner onClickListner;

    public ImageAdapter(Context context, ArrayList<Post> arrayList, OnClickListner onClickListner) {
        this.context = context;
        this.arrayList = arrayList;
        this.onClickListner = onClickListner;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Type 0 maps to the regular meme layout; any other type maps to the large one.
        if (viewType == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.meme_item, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.large_meme_item, parent, false);
        }
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // A null list or an out-of-range position leaves the holder as it was.
        if (arrayList != null && arrayList.size() > position) {
            final Post meme = arrayList.get(position);
            // The same bitmap is drawn here and later handed to the download action, which
            // captures it.
            Bitmap b = meme.getImage();
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), b);
            roundedDrawable.setCornerRadius(15);
            Glide.with(context).load(roundedDrawable).into(holder.image);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickListner != null) {
                        onClickListner.onClicked(meme.getImage(), position);
                    }
                }
            });
            holder.download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Downloading goes through the hosting Dashboard; from any other context the
                    // tap is ignored.
                    if (context instanceof Dashboard) {
                        ((Dashboard) context).downloadButtonPressed(b);
                    }
                }
            });

            // The listener is chosen from the flag at bind time, so the item must be rebound after
            // each tap for the button to switch between adding and removing.
            if (!meme.isAddedToFav()) {
                holder.favourite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof Dashboard) {
                            ((Dashboard) context).addToFav(meme);
                            // The Dashboard is told first; then the local flag is set and the item
                            // rebound, which turns the button red with a remove listener.
                            meme.setAddedToFav(true);
                            notifyItemChanged(position);
                        }
                    }
                });
                holder.favourite.setColorFilter(Color.WHITE);
            } else {
                holder.favourite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof Dashboard) {
                            ((Dashboard) context).removeFromFav(meme);
                            // Mirrors the add path: clearing the flag and rebinding turns the
                            // button white and gives it an add listener.
                            meme.setAddedToFav(false);
                            notifyItemChanged(position);
                        }
                    }
                });
                holder.favourite.setColorFilter(Color.RED);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (arrayList != null) {
            return arrayList.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions (0, 2, 4 …) return type 1 and odd positions return type 0, so items
        // alternate starting with the large layout.
        if (position % 2 == 0) {
            return 1;
        }
        return 0;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView download;
        ImageView favourite;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            // All three ids must exist in both meme layouts.
            image = itemView.findViewById(R.id.image);
            download = itemView.findViewById(R.id.imageView);
            favourite = itemView.findViewById(R.id.imageView2);
        }
    }
}
