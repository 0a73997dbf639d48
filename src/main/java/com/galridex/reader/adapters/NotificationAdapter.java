/*
 * Shows a user's notifications in a RecyclerView, choosing thumbnail width, error drawable and
 * subtitle from each item's type string, and opening a matching screen when a row is tapped.
 * Paging is driven by binding: when the last row is bound and no load is pending, the adapter asks
 * its listener, which also supplies the current skip count, to fetch more. The loading flag is
 * static, so all instances share it, and this class only ever sets it to true.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.entities.NotificationEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<NotificationEntity> mDataList;
    private final NotificationListenerListener listener;
    private Context mContext;
    private ApplicationLevel mApp;
    /**
     * Public and static: whoever handles loadMoreData must reset it, or no later page is requested
     * from any instance.
     */
    public static boolean isLoading;
    /**
     * Converted from dp once here so that binding only assigns the stored pixel widths.
     */
    private int fiftyPx, seventyFivePx, thirtyThreePx;
    /**
     * One Glide request manager tied to the constructor's context and reused for every image load.
     */
    private GlideRequests mGlideRequests;

    public NotificationAdapter(Context context, NotificationListenerListener listener, ArrayList<NotificationEntity> dataList) {
        mContext = context;
        mApp = ApplicationLevel.getInstance();
        this.listener = listener;
        this.mDataList = dataList;
        fiftyPx = (int) Utility.dipToPixels(mContext, 50);
        seventyFivePx = (int) Utility.dipToPixels(mContext, 75);
        thirtyThreePx = (int) Utility.dipToPixels(mContext, 75);
        mGlideRequests = GlideApp.with(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Checked before the item is bound, so reaching the last index starts the next fetch while
        // that row is still being filled in.
        if (closeToEnd(position) && !isLoading)
            loadMoreData();

        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        final NotificationEntity item = mDataList.get(position);

        // Type strings are compared ignoring case; any unmatched type falls to the final branch
        // and is loaded as a circular avatar.
        if (item.getType().equalsIgnoreCase("recommended-book")) {
            // Each branch sets subtitle visibility and image width itself, because a recycled
            // holder may still carry the previous type's values.
            itemHolder.mNotifacationSubTitle.setVisibility(View.GONE);
            itemHolder.mProfileImageView.getLayoutParams().width = thirtyThreePx;
            mGlideRequests.load(item.getThumbnailUrl())
                    .error(R.drawable.store_item_bg)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(itemHolder.mProfileImageView);

        } else if (item.getType().equalsIgnoreCase("assessment-result")) {
            itemHolder.mNotifacationSubTitle.setVisibility(View.GONE);
            itemHolder.mProfileImageView.getLayoutParams().width = seventyFivePx;
            mGlideRequests.load(item.getThumbnailUrl())
                    .error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(itemHolder.mProfileImageView);

        } else if (item.getType().equalsIgnoreCase("course-update")) {
            itemHolder.mProfileImageView.getLayoutParams().width = seventyFivePx;
            // The subtitle is shown only here and only for a non-empty message;
            // getItemsAddedMessage must not return null, or isEmpty throws.
            if (!item.getItemsAddedMessage().isEmpty()) {
                itemHolder.mNotifacationSubTitle.setText(item.getItemsAddedMessage());
                itemHolder.mNotifacationSubTitle.setVisibility(View.VISIBLE);
            } else {
                itemHolder.mNotifacationSubTitle.setVisibility(View.GONE);
            }
            mGlideRequests.load(item.getThumbnailUrl())
                    .error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(itemHolder.mProfileImageView);

        } else {
            itemHolder.mNotifacationSubTitle.setVisibility(View.GONE);
            itemHolder.mProfileImageView.getLayoutParams().width = fiftyPx;
            // The session id is appended with a leading "&", which fits a thumbnail URL that
            // already carries a query string; a failed load shows the avatar drawable.
            mGlideRequests.load(item.getThumbnailUrl() + "&authToken=" + mApp.getSessionId())
                    .error(R.drawable.avatar)
                    .apply(RequestOptions.circleCropTransform())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(itemHolder.mProfileImageView);
        }
        // The notification text is parsed as HTML so that markup in it renders as styled text.
        itemHolder.mNotificationTextView.setText(Html.fromHtml(item.getNotificationText()));
        itemHolder.mNotificationTime.setText(item.getDate());

        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tap routing repeats the type checks; any type not matched below, including those
                // drawn by the avatar branch, does nothing when tapped.
                if (item.getType().equalsIgnoreCase("course-update")) {
                    Intent detailIntent = new Intent(mContext, CourseTocActivity.class);
                    detailIntent.putExtra("IS_DOWNLOADED", false);
                    detailIntent.putExtra("IS_ITEM_DOWNLOADABLE", true);
                    detailIntent.putExtra("TITLE", item.getNotificationText());
                    detailIntent.putExtra("COURSE_ID", item.getItemId());
                    detailIntent.putExtra("COURSE_TYPE", "normal");
                    detailIntent.putExtra("IS_SAMPLE", false);
                    detailIntent.putExtra("ITEMS_ADDED", item.getItemsAddedJsonArray());

                    mContext.startActivity(detailIntent);
                } else if (item.getType().equalsIgnoreCase("discussion-comment")
                        || item.getType().equalsIgnoreCase("discussion-tagged")
                        || item.getType().equalsIgnoreCase("discussion-comment-tagged")) {
                    // All three discussion types open the same post screen, passing the item id as
                    // post_id and empty item_type and comment_id.
                    Intent detailIntent = new Intent(mContext, PostDetailActivity.class);
                    detailIntent.putExtra("post_id", item.getItemId());
                    detailIntent.putExtra("item_type", "");
                    detailIntent.putExtra("comment_id", "");
                    mContext.startActivity(detailIntent);
                } else if (item.getType().equalsIgnoreCase("assessment-result")) {
                    // The platform setting, not the item, picks the analytics screen; the course
                    // variant takes its COURSE_ID from getItemWebUrl.
                    if (SessionUtility.getInstance(mContext).isCoursePlatform()) {
                        Intent analyticsIntent = new Intent(mContext, CourseAssessmentAnalyticsActivity.class);
                        analyticsIntent.putExtra("ASSESSMENT_id", item.getItemId());
                        // The title is the notification text with "result declared" removed; e.g.
                        // "Quiz 3 result declared" becomes "Quiz 3 ", trailing space kept.
                        analyticsIntent.putExtra("ASSESSMENT_TITLE", item.getNotificationText().replace("result declared", ""));
                        analyticsIntent.putExtra("ASSESSMENT_TYPE", "live");
                        analyticsIntent.putExtra("IS_COURSE_DOWNLOADED", false);
                        analyticsIntent.putExtra("IS_CONTROLLED_FLOW", false);
                        analyticsIntent.putExtra("IS_COMPLETED", true);
                        analyticsIntent.putExtra("COURSE_ID", item.getItemWebUrl());
                        analyticsIntent.putExtra("COURSE_TYPE", "normal");
                        analyticsIntent.putExtra("INDEX", "");
                        analyticsIntent.putExtra("IS_LIVE_TEST", true);
                        mContext.startActivity(analyticsIntent);

                    } else {
                        Intent analyticsIntent = new Intent(mContext, AssessmentAnalyticsActivity.class);
                        analyticsIntent.putExtra("ASSESSMENT_id", item.getItemId());
                        analyticsIntent.putExtra("ASSESSMENT_TITLE", item.getNotificationText().replace("result declared", ""));
                        analyticsIntent.putExtra("ASSESSMENT_TYPE", "live");
                        analyticsIntent.putExtra("INSTANT_REPORT", false);
                        analyticsIntent.putExtra("POST_SUBMIT_MESSAGE", "");
                        mContext.startActivity(analyticsIntent);
                    }
                } else if (item.getType().equalsIgnoreCase("recommended-book")) {
                    Intent detailIntent = new Intent(mContext, StoreBookDetailActivity.class);
                    detailIntent.putExtra("BOOK_WEB_URL", item.getItemWebUrl());
                    mContext.startActivity(detailIntent);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * True only at the final index; e.g. with 12 notifications, only position 11.
     */
    private boolean closeToEnd(int position) {
        return mDataList.size() - 1 == position;
    }


    private void loadMoreData() {
        // With a skip count of 24, a list of 36 or more requests more, while 35 or fewer returns
        // and leaves isLoading unchanged.
        if (mDataList.size() < listener.getSkipCount() + 12)
            return;
        isLoading = true;
        listener.loadMoreData(true);
    }

    /**
     * Implemented by the owner of the list: loadMoreData performs the fetch, and getSkipCount
     * gives the offset that the size check in loadMoreData measures against.
     */
    public interface NotificationListenerListener {
        void loadMoreData(boolean isLoadMore);

        int getSkipCount();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView mProfileImageView;
        private TextView mNotificationTextView;
        private TextView mNotificationTime;
        private TextView mNotifacationSubTitle;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mProfileImageView = (ImageView) itemView.findViewById(R.id.profile_pic);
            mNotificationTextView = (TextView) itemView.findViewById(R.id.notification_text_view);
            mNotificationTime = (TextView) itemView.findViewById(R.id.notification_time);
            mNotifacationSubTitle = (TextView) itemView.findViewById(R.id.notification_sub_title);

        }
    }
}
