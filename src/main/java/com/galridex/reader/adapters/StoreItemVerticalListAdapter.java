/*
 * Shows store categories as one-line rows that read a formatted title and count, and passes a tap
 * on a row to the caller's listener with that row's entity. The adapter keeps the list it is
 * given, and refreshData swaps it and redraws every row.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class StoreItemVerticalListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**
     * The empty initial list is replaced by the constructor argument, so the adapter holds the
     * caller's list reference itself.
     */
    private ArrayList<StoreCategoryEntity> mCategories = new ArrayList<StoreCategoryEntity>();
    private final OnItemClickListener listener;
    private Context mContext;

    public interface OnItemClickListener {
        void onItemClick(StoreCategoryEntity item);
    }

    public StoreItemVerticalListAdapter(Context ctx,ArrayList<StoreCategoryEntity> categories, OnItemClickListener listener) {
        this.mCategories = categories;
        this.listener = listener;
        this.mContext = ctx;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Uses the platform simple_list_item_1 layout, whose single TextView has the id
        // android.R.id.text1 that the holder looks up.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);

        RecyclerView.ViewHolder mViewHolder;


        mViewHolder = new StoreViewHolder(view);

        return mViewHolder;


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StoreViewHolder vh = (StoreViewHolder) holder;
        vh.bind(mCategories.get(position),listener);

    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    /**
     * Replaces the whole list and rebinds every row, with no per-item change notifications.
     */
    public void refreshData(ArrayList<StoreCategoryEntity> items) {
        mCategories = items;
        notifyDataSetChanged();
    }

    /**
     * Ids are plain positions, so an id does not follow its item when the list changes.
     */
    public long getItemId(int position) {
        return position;

    }


    private class StoreViewHolder extends RecyclerView.ViewHolder {


        TextView mTitleView;

        public StoreViewHolder(View v) {
            super(v);

            mTitleView = (TextView)v.findViewById(android.R.id.text1);

        }

        public void bind(final StoreCategoryEntity item, final OnItemClickListener listener) {

            // The title_with_count resource receives the title and the count as its two format
            // arguments.
            mTitleView.setText(mContext.getString(R.string.title_with_count,item.getTitle(),item.getCount()));


            // The click listener is set again on every bind, so a recycled row reports the item it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }
}
