/*
 * Binds a package's books or courses into grid cells with publisher, title and a thumbnail loaded
 * through one Glide request manager. Thumbnail size follows the item type given at construction:
 * "courses" in any letter case gives a wide 105 by 70 cell, and any other type gives 50 by 70. The
 * list is held by reference and swapped whole by upDateEntries.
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
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

public class StorePackageDetailPageBookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<BookEntity> bookList;
    private Context mContext;
    private GlideRequests mGlideRequests;
    /**
     * Compared to "courses" with equalsIgnoreCase on every bind, so it must be non-null.
     */
    private String mType;

    public StorePackageDetailPageBookListAdapter(Context context, ArrayList<BookEntity> entries,String type) {
        bookList = entries;
        mType = type;
        mContext = context;
        mGlideRequests = GlideApp.with(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Uses the same grid cell layout and view ids as the assessment list adapter.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookstore_package_detail_page_gridview_item, parent, false);

        RecyclerView.ViewHolder mViewHolder;

        mViewHolder = new SpViewHolder(view);

        return mViewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        SpViewHolder vh = (SpViewHolder) holder;
        vh.publisher.setText(bookList.get(position).getPublisher());
        vh.title.setText(bookList.get(position).getTitle());

        // Both branches change the thumbnail's existing layout params in place on every bind,
        // passing the 105, 50 and 70 values through Utility.pixelsToDip with the context.
        if(mType.equalsIgnoreCase("courses")){
            vh.thumbnail.getLayoutParams().width = Utility.pixelsToDip(mContext,105);
            vh.thumbnail.getLayoutParams().height = Utility.pixelsToDip(mContext,70);
        }else{
            vh.thumbnail.getLayoutParams().width = Utility.pixelsToDip(mContext,50);
            vh.thumbnail.getLayoutParams().height = Utility.pixelsToDip(mContext,70);
        }

        String imgUrl = bookList.get(position).getThumbnailUrl();

        // Loading into the same ImageView replaces any pending request on a recycled cell.
        mGlideRequests.load(imgUrl).transition(DrawableTransitionOptions.withCrossFade()).into(vh.thumbnail);


    }

    @Override
    public int getItemCount() {
        if(bookList != null){
            return bookList.size();
        }else {
            return -1;
        }

    }

    /**
     * Swaps in the caller's list and rebinds all cells at once.
     */
    public void upDateEntries(ArrayList<BookEntity> items){
        bookList = items;
        notifyDataSetChanged();

    }

    /**
     * Resolves its views once at creation, so binding only sets text, size and image.
     */
    private class SpViewHolder extends RecyclerView.ViewHolder {


        TextView publisher;
        TextView title;
        ImageView thumbnail;

        public SpViewHolder(View view) {

            super(view);
            publisher = (TextView)view.findViewById(R.id.bs_package_item_publisher);
            title = (TextView)view.findViewById(R.id.bs_package_item_title);
            thumbnail = (ImageView)view.findViewById(R.id.bs_package_item_thumnail);

        }
    }
}
