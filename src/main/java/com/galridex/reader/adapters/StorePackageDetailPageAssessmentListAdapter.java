/*
 * Binds a package's assessments into grid cells that show the publisher, the title and a
 * thumbnail. Thumbnails load through a single Glide request manager created from the constructor
 * context. The list is held by reference, and upDateEntries swaps it whole and redraws every cell.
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
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;

import java.util.ArrayList;

public class StorePackageDetailPageAssessmentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public static final String TAG = "StorePackageDetailPageAssessmentListAdapter";
    private ArrayList<AssessmentEntity> assessmentList;
    private Context mContext;
    /**
     * Created once, so every thumbnail load is tied to the lifecycle of the context passed to the
     * constructor.
     */
    private GlideRequests mGlideRequests;


    public StorePackageDetailPageAssessmentListAdapter(Context context,ArrayList<AssessmentEntity> entries) {
        assessmentList = entries;
        mContext = context;
        mGlideRequests = GlideApp.with(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Shares the bookstore_package_detail_page_gridview_item layout and its view ids with the
        // package book list adapter.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookstore_package_detail_page_gridview_item, parent, false);

        RecyclerView.ViewHolder mViewHolder;

        mViewHolder = new SpViewHolder(view);

        return mViewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        SpViewHolder vh = (SpViewHolder) holder;
        // Each bind reads the entry at position three times from the current list, which
        // upDateEntries may have replaced.
        vh.publisher.setText(assessmentList.get(position).getPublisher());
        vh.title.setText(assessmentList.get(position).getTitle());

        String imgUrl = assessmentList.get(position).getThumbnailUrl();

        // Loading into the same ImageView replaces any earlier request for a recycled cell, so an
        // old thumbnail cannot land on a reused cell.
        mGlideRequests.load(imgUrl).transition(DrawableTransitionOptions.withCrossFade()).into(vh.thumbnail);

    }

    @Override
    public int getItemCount() {

        if(assessmentList != null){
            return assessmentList.size();
        }else {
            return -1;
        }

    }

    /**
     * Swaps in the caller's list and rebinds every cell, with no per-item notifications.
     */
    public void upDateEntries(ArrayList<AssessmentEntity> items){
        assessmentList = items;
        notifyDataSetChanged();

    }

    /**
     * Looks up its views once when created, so binding only sets text and images.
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
