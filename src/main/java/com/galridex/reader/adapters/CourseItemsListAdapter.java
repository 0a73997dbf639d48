/*
 * Renders a course table of contents as an expandable tree, built on the multilevelview library's
 * MultiLevelAdapter and MultiLevelRecyclerView. Each CourseTocEntity row gets an icon chosen from
 * its type, a grey background if it is a label, an extra view for sub-items and an expand arrow if
 * it is a parent. Tapping the arrow asks the MultiLevelRecyclerView to toggle the group at that
 * row. The arrow is then rotated to match the item's new expanded state.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.multilevelview.MultiLevelAdapter;
import com.multilevelview.MultiLevelRecyclerView;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CourseTocEntity;

import java.util.ArrayList;

public class CourseItemsListAdapter extends MultiLevelAdapter {
    private ArrayList<CourseTocEntity> mItems;
    private Context mContext;
    /**
     * Holder currently being bound. onBindViewHolder sets it just before calling bind, and bind
     * reaches the expand views through it.
     */
    private CourseTocItemViewHolder mViewHolder;
    /**
     * Needed because expanding and collapsing are done by the recycler view, not by this adapter.
     */
    private MultiLevelRecyclerView mMultiLevelRecyclerView;


    public CourseItemsListAdapter(Context context, ArrayList<CourseTocEntity> items, MultiLevelRecyclerView multiLevelRecyclerView) {
        super(items);
        mMultiLevelRecyclerView = multiLevelRecyclerView;
        mItems = items;
        mContext = context;
    }

    /**
     * Cancels any running rotation before snapping to the final angle, so a recycled row does not
     * finish an animation started for another item. The arrow sits at -180 degrees when expanded
     * and at 0 when collapsed.
     */
    private void setExpandButton(ImageView imageView, boolean isExpanded) {
        imageView.animate().cancel();
        imageView.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
        imageView.setRotation(isExpanded ? -180 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.course_toc_item, parent, false);
        return new CourseItemsListAdapter.CourseTocItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Must be stored before bind runs, because bind reads the arrow views through this field.
        mViewHolder = (CourseTocItemViewHolder) holder;
        CourseTocEntity entity = mItems.get(position);
        mViewHolder.bind(entity);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    private class CourseTocItemViewHolder extends RecyclerView.ViewHolder {

        TextView itemTitleView;
        ImageView itemIconView;
        ImageView lockIconView;
        ImageView mExpandIcon;
        LinearLayout mExpandButton;
        View alterNateView;
        private FrameLayout downloadIconParent;


        public CourseTocItemViewHolder(View itemView) {
            super(itemView);
            itemTitleView = itemView.findViewById(R.id.course_toc_title);
            itemIconView = itemView.findViewById(R.id.course_toc_icon);
            lockIconView = itemView.findViewById(R.id.toc_lock_icon);
            alterNateView = itemView.findViewById(R.id.alternate_view);
            mExpandIcon = itemView.findViewById(R.id.image_view);
            mExpandButton = itemView.findViewById(R.id.expand_field);
            downloadIconParent = itemView.findViewById(R.id.download_icon_container);

        }

        /**
         * Resets the background, download container, lock icon and title colour on every bind,
         * because recycled rows may still show another item's state.
         */
        public void bind(CourseTocEntity item) {
            itemTitleView.setText(item.getTitle());
            itemView.setBackgroundColor(Color.parseColor("#ffffff"));
            downloadIconParent.setVisibility(View.GONE);
            // Video and assessment need an exact type match, while the other types only need to
            // contain the word. Order matters: a type containing both "discussion" and "pdf" gets
            // the discussion icon, and anything unmatched gets the article icon.
            if (item.getType().equals("video")) {
                itemIconView.setImageResource(R.drawable.ic_video);
            } else if (item.getType().equals("assessment")) {
                itemIconView.setImageResource(R.drawable.ic_test);
            } else if (item.getType().contains("discussion")) {
                itemIconView.setImageResource(R.drawable.ic_discussion);
            } else if (item.getType().contains("pdf")) {
                itemIconView.setImageResource(R.drawable.ic_pdf);
            } else if (item.getType().contains("label")) {
                itemIconView.setImageResource(R.drawable.ic_label);
                itemView.setBackgroundColor(Color.parseColor("#FFF5F5F5"));//Grey color
            } else if (item.getType().contains("audio")) {
                itemIconView.setImageResource(R.drawable.ic_audio);
            } else if (item.getType().contains("assignment")) {
                itemIconView.setImageResource(R.drawable.ic_assignment);
            } else {
                itemIconView.setImageResource(R.drawable.ic_article);
            }

            // The arrow appears only when the item has at least one child; hasChildren alone is
            // not enough.
            if (item.hasChildren() && item.getChildren().size() > 0) {
                //This means current item is a parent
                setExpandButton(mViewHolder.mExpandIcon, item.isExpanded());
                mViewHolder.mExpandButton.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.mExpandButton.setVisibility(View.GONE);
            }

            if (item.isSubItem()) {
                //Current item is a child or sub-item
                alterNateView.setVisibility(View.VISIBLE);
            } else {
                alterNateView.setVisibility(View.GONE);
            }
            lockIconView.setVisibility(View.GONE);
            itemTitleView.setTextColor(mContext.getResources().getColor(R.color.text_color_normal));//set normal color to title.
            // getAdapterPosition is read at tap time, so the toggle targets the row's current
            // index even after groups above it have expanded or collapsed. isExpanded is read
            // after toggleItemsGroup, so the rotation reflects the new state.
            mExpandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMultiLevelRecyclerView.toggleItemsGroup(getAdapterPosition());
                    mExpandIcon.animate().rotation(mItems.get(getAdapterPosition()).isExpanded() ? -180 : 0).start();
                }
            });
        }//bind() ENDS
    }//CourseTocItemViewHolder class ENDS
}//CourseItemsListAdapter class ENDS
