/*
 * Binds trending hashtags to the platform's two-line rows. The first line shows the tag, always
 * starting with '#', and the second shows a localized post count. The fragment builds the adapter
 * with its list and later passes a refreshed list to updateEntries, which swaps the reference and
 * redraws every row.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.TrendsFeedItem;

import java.util.ArrayList;

/**
 * Rows of TrendingFeedFragment: each trending hashtag with how many posts used it.
 */
public class TrendingFeedAdapter extends RecyclerView.Adapter<TrendingFeedAdapter.TrendViewHolder> {

    private final Activity mActivity;
    /**
     * Not final because updateEntries replaces it; getItemCount and onBindViewHolder read
     * whichever list is current.
     */
    private ArrayList<TrendsFeedItem> mItems;

    public TrendingFeedAdapter(Activity activity, ArrayList<TrendsFeedItem> items) {
        mActivity = activity;
        mItems = items;
    }

    /**
     * The fragment hands in the very list it filled, so the list is taken, not appended.
     */
    public void updateEntries(ArrayList<TrendsFeedItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public TrendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The platform two-line layout provides the text1 and text2 views that the holder looks
        // up.
        return new TrendViewHolder(LayoutInflater.from(mActivity).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(TrendViewHolder holder, int position) {
        TrendsFeedItem item = mItems.get(position);
        String label = item.getTrendLabel();
        // '#' is added only when missing: 'news' becomes '#news', and '#news' stays as it is.
        holder.label.setText(label.startsWith("#") ? label : "#" + label);
        holder.count.setText(mActivity.getString(R.string.trend_post_count, item.getTrendCount()));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class TrendViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView count;

        TrendViewHolder(View view) {
            super(view);
            label = (TextView) view.findViewById(android.R.id.text1);
            count = (TextView) view.findViewById(android.R.id.text2);
        }
    }
}
