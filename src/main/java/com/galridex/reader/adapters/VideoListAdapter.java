/*
 * Shows videos as tiles with a title and a Glide-loaded thumbnail, and reports taps through
 * OnItemClickListener. The adapter holds the caller's list by reference and reads it on every bind
 * and count, so rows reflect what that list holds at bind time.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.GlideApp;

import java.util.ArrayList;

/**
 * Grid of videos (thumbnail and title); a tap hands the video to the listener.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
    }

    private final Context mContext;
    private final ArrayList<BookEntity> mItems;
    private final OnItemClickListener mListener;

    public VideoListAdapter(Context context, ArrayList<BookEntity> items, OnItemClickListener listener) {
        mContext = context;
        mItems = items;
        mListener = listener;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        final BookEntity item = mItems.get(position);
        holder.mTitle.setText(item.getTitle());
        // Glide cross-fades the image in once it loads. Each bind starts a new load into the same
        // ImageView, replacing the earlier request for that view, so a recycled tile ends up with
        // its own thumbnail.
        GlideApp.with(mContext).load(item.getThumbnailUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(holder.mThumbnail);
        // The listener is set again on every bind and captures this bind's item, so a recycled
        // tile reports the video it now shows. mListener must be non-null by the time a tile is
        // tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is ever bound and mItems.get is never reached.
        return mItems == null ? 0 : mItems.size();
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        final ImageView mThumbnail;
        final TextView mTitle;

        VideoViewHolder(View view) {
            super(view);
            mThumbnail = view.findViewById(R.id.video_thumbnail);
            mTitle = view.findViewById(R.id.video_title);
        }
    }
}
