/*
 * Shows course reviews with a rating, tags and a circular avatar, plus a delete button on the
 * user's own reviews. The first constructor accepts any context and takes the paging flag from its
 * caller. The second takes a ReviewDetailActivity, always pages, and calls its loadReviews when
 * the last row is bound. Deleting removes the row at once, then posts the delete to the server in
 * an AsyncTask. In non-paging mode the finished task calls onReviewDeleted, which requires the
 * context to be a StoreCourseDetailActivity. The static isLoading flag is set here and is never
 * cleared in this file.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.ReviewDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private DeleteReviewTask mDeleteReviewTask;
    private ArrayList<ReviewsEntity> mDataList;
    private Context mContext;
    private boolean isPagination = false;
    private ReviewDetailActivity mItemParent;
    private String mCourseId;
    /**
     * Static, so every ReviewAdapter instance shares it. Once it is true, no further page is
     * requested until code elsewhere resets it.
     */
    public static boolean isLoading = false;
    private GlideRequests mGlideRequests;

    /**
     * mItemParent is not set by this constructor. When isPagination is false, the context must be
     * a StoreCourseDetailActivity, because the delete callback casts to it.
     */
    public ReviewAdapter(Context context, ArrayList<ReviewsEntity> feedEntityList, String mCourseId, boolean isPagination) {
        this.mDataList = feedEntityList;
        this.mContext = context;
        this.isPagination = isPagination;
        this.mCourseId = mCourseId;
        mGlideRequests = GlideApp.with(mContext);
    }

    /**
     * This constructor always enables paging, and the activity doubles as both the context and the
     * page loader.
     */
    public ReviewAdapter(ReviewDetailActivity context, ArrayList<ReviewsEntity> feedEntityList, String mCourseId) {
        this.mDataList = feedEntityList;
        this.mContext = context;
        this.mItemParent = context;
        this.isPagination = true;
        this.mCourseId = mCourseId;
        this.isPagination = true;
        mGlideRequests = GlideApp.with(mContext);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.course_reviews_list_item, parent, false);
        return new ItemViewHolder(v);

    }

    @Override
    public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder holder, final int i) {

        // The paging check runs before the row is filled. With skip 0 and 12 reviews, binding
        // position 11 calls loadReviews.
        if (isPagination && closeToEnd(i) && !isLoading) {
            loadMoreData();
        }

        final ItemViewHolder mHolder = (ItemViewHolder) holder;
        final ReviewsEntity mReviewsEntity = mDataList.get(i);

        mHolder.mProfileName.setText(mReviewsEntity.getOwnerName());
        mHolder.mUserReviewTextView.setText(mReviewsEntity.getReviewTextm());
        mHolder.mRatingBar.setRating(mReviewsEntity.getRating());
        mHolder.mTimeStamp.setText(mReviewsEntity.getCreatedDate());

        // Every tag's visibility is set in both branches. Holders are recycled, so a tag shown for
        // one review would otherwise remain on a later row.
        if (mReviewsEntity.isFeatured()) {
            mHolder.mFeaturedTagTextView.setVisibility(View.VISIBLE);
        } else {
            mHolder.mFeaturedTagTextView.setVisibility(View.GONE);
        }

        if (mReviewsEntity.isMyReview()) {
            mHolder.mMyReviewsTagTextView.setVisibility(View.VISIBLE);
            mHolder.mDeleteButton.setVisibility(View.VISIBLE);
        } else {
            mHolder.mMyReviewsTagTextView.setVisibility(View.GONE);
            mHolder.mDeleteButton.setVisibility(View.GONE);
        }

        if (mReviewsEntity.isVerifiedPurchase()) {
            mHolder.mVerifiedTagTextView.setVisibility(View.VISIBLE);
        } else {
            mHolder.mVerifiedTagTextView.setVisibility(View.GONE);
        }

        //Avatar picture
        mGlideRequests
                .load(mReviewsEntity.getProfileImageUrl())
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mHolder.mProfileImageView);

        // The delete button is visible only on rows that are the user's own review.
        mHolder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The holder's current position is used rather than the bound index i, because
                // earlier removals shift rows after binding. NO_POSITION means the holder is no
                // longer tied to a row.
                final int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                // The id is read before the row is removed from the shared list.
                final String reviewId = mDataList.get(position).getId();

                // The row disappears before the server answers. The task's result never restores
                // it.
                mDataList.remove(position);
                notifyItemRemoved(position);

                deleteReviewInBackground(reviewId);

            }
        });

    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Ids are simply positions, so an item's id changes whenever a row above it is removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Only redraws. Callers add reviews directly to the list they passed in, which this adapter
     * holds by reference.
     */
    public void updateEntries() {
        notifyDataSetChanged();
    }


    private boolean closeToEnd(int position) {
        return mDataList.size() - 1 == position;
    }

    private void loadMoreData() {

        // With skip 10 and 15 reviews, 15 < 22 returns early, since the last page was short.
        if (mDataList.size() < mItemParent.getSkip() + 12) return;

        isLoading = true;

        mItemParent.loadReviews();
    }

    private void deleteReviewInBackground(final String reviewId) {

        // Each delete runs in its own task; an earlier one still running is left to complete.
        mDeleteReviewTask = new DeleteReviewTask();
        // THREAD_POOL_EXECUTOR lets deletes run in parallel instead of queuing behind AsyncTask's
        // default serial executor.
        mDeleteReviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reviewId);
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mUserReviewTextView, mMyReviewsTagTextView, mFeaturedTagTextView, mVerifiedTagTextView, mProfileName, mTimeStamp;
        private ImageView mDeleteButton;
        private RatingBar mRatingBar;
        private ImageView mProfileImageView;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            mUserReviewTextView = itemView.findViewById(R.id.user_review_text_view);
            mMyReviewsTagTextView = itemView.findViewById(R.id.my_review_tag_text_view);
            mFeaturedTagTextView = itemView.findViewById(R.id.featured_tag_text_view);
            mVerifiedTagTextView = itemView.findViewById(R.id.verified_tag_text_view);
            mProfileName = itemView.findViewById(R.id.profile_name);
            mTimeStamp = itemView.findViewById(R.id.timestamp);
            mDeleteButton = itemView.findViewById(R.id.delete_btn);
            mRatingBar = itemView.findViewById(R.id.user_rating_bar);
            mProfileImageView = itemView.findViewById(R.id.profile_pic);
        }
    }

    /**
     * Returns "true" on HTTP 200, "false" on any other status or a request exception,
     * "no_internet" when offline, or the auth mismatch text.
     */
    public class DeleteReviewTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            if (Utility.isInternetConnected(mContext)) {
                // This default stands until the request returns. Each exception path returns
                // before it is read.
                ServiceResponse deleteTeamResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                HashMap<String, String> postParams = new HashMap<>();
                try {
                    // Posts an empty parameter map to a path built from the course id and the
                    // review id.
                    deleteTeamResponse = ApiClient.doPostRequest("/courses/" + mCourseId + "/review/" + params[0] + "/delete", postParams);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                // The auth mismatch text is checked before the status code, so it is reported even
                // though its status would otherwise count as "false".
                if (deleteTeamResponse.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }

                if (deleteTeamResponse.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }

        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // The result string is not examined. In non-paging mode the activity is notified
            // whether or not the delete succeeded.
            if (!isPagination) {
                ((StoreCourseDetailActivity) mContext).onReviewDeleted();
            }

        }

    }
}
