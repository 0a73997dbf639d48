/*
 * Shows store course cards in a RecyclerView and asks the host for more rows when the last card is
 * bound. The constructor captures the currency symbol, a session flag for ratings and one Glide
 * request manager. onBindViewHolder hands each BookEntity to VideoViewHolder.bind, which fills in
 * the title, the publisher or package course count, the price or preview button, the rating, the
 * counts and the thumbnail, and then wires the clicks. Card and thumbnail taps go back through
 * OnItemClickListener. The price button opens a table of contents, a course detail screen or the
 * shopping cart. Paging relies on closeToEnd and loadMoreData together with the static isLoading
 * flag.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;

import java.util.ArrayList;

public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so one flag is shared by every CourseAdapter. Once loadMoreData sets it, bind stops
     * asking for pages; this class only ever sets it to true.
     */
    public static boolean isLoading = false;
    private String mCurrencySymbol = "";
    private boolean isFromDescriptionPage = false;
    /**
     * Read once in the constructor from the session's "courseRatings" tag. When it is false, every
     * card hides its rating row.
     */
    private boolean isCourseRatingsAllowed = true;
    private GlideRequests mGlideRequests;
    private Context mContext;
    private ArrayList<BookEntity> courseList;
    private final OnItemClickListener listener;
    private Drawable mPackageDrawable;


    /**
     * Callbacks to the host: onItemClick for card and thumbnail taps, loadMoreData(true) when
     * another page should be fetched, and getSkipCount so loadMoreData can tell whether the last
     * page came back full.
     */
    public interface OnItemClickListener {
        void onItemClick(BookEntity item);

        void loadMoreData(boolean val);

        int getSkipCount();
    }

    /**
     * courses is kept by reference, so upDateEntries appends into the caller's own list.
     * isFromDescriptionPage turns the price button into a preview button that is shown only for
     * sample items.
     */
    public CourseAdapter(Context context, ArrayList<BookEntity> courses, String currencySymbol, boolean isFromDescriptionPage, OnItemClickListener listener) {
        mContext = context;
        courseList = courses;
        this.listener = listener;
        mCurrencySymbol = currencySymbol;
        this.isFromDescriptionPage = isFromDescriptionPage;
        isCourseRatingsAllowed = SessionUtility.getInstance(mContext).getBooleanFromOrgByTag("courseRatings");
        mPackageDrawable = mContext.getResources().getDrawable(R.drawable.ic_package_gray);
        mGlideRequests = GlideApp.with(mContext);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both layouts are bound by the same VideoViewHolder, so each must provide every view id
        // it looks up.
        View view;
        //If ebook card needs to shown inside couse listing page, then use following layout.
        if (mContext.getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_course_list_item_ebookview, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_course_list_item, parent, false);

        }
        return new VideoViewHolder(view);
    }

    /**
     * The cast holds because onCreateViewHolder creates no other holder type.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((VideoViewHolder) holder).bind(courseList.get(position), position, listener);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        if (courseList != null) {
            return courseList.size();
        }
        return -1;
    }

    /**
     * Appends rather than replaces, so a caller passes only the newly fetched page; a null list is
     * first replaced by an empty one. notifyDataSetChanged then rebinds every visible card.
     */
    public void upDateEntries(ArrayList<BookEntity> list) {
        if (courseList != null) {
            courseList.addAll(list);
        } else {
            courseList = new ArrayList<>();
            courseList.addAll(list);
        }
        notifyDataSetChanged();

    }

    /**
     * RecyclerView reuses holders, so bind sets every visibility, text, paint flag and compound
     * drawable on both branches; otherwise nothing would stop state from the previous course
     * leaking into the card.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {
        private TextView mrp;
        private TextView publisher;
        private TextView discount;
        private Button priceBtn;
        private TextView mTitle;
        private TextView mPackageTagTextView;
        private TextView mUserCount;
        private TextView mDiscussionCount;
        private LinearLayout mCountsContainer;
        private LinearLayout mRatingContainer;
        private ImageView mThumbnail;
        private RatingBar mRatingBar;
        private TextView mRatingLabel;


        public VideoViewHolder(View itemView) {
            super(itemView);
            mrp = itemView.findViewById(R.id.item_mrp);
            publisher = itemView.findViewById(R.id.course_item_publisher);
            discount = itemView.findViewById(R.id.item_discount);
            priceBtn = itemView.findViewById(R.id.buy_course_button);
            mTitle = itemView.findViewById(R.id.course_item_title);
            mPackageTagTextView = itemView.findViewById(R.id.package_label);
            mUserCount = itemView.findViewById(R.id.user_count);
            mDiscussionCount = itemView.findViewById(R.id.discussion_count);
            mCountsContainer = itemView.findViewById(R.id.user_count_container);
            mRatingContainer = itemView.findViewById(R.id.ratings_container);
            mThumbnail = itemView.findViewById(R.id.course_item_thumnail);
            mRatingBar = itemView.findViewById(R.id.avg_rating_bar);
            mRatingLabel = itemView.findViewById(R.id.rating_label);

        }

        public void bind(BookEntity item, int position, OnItemClickListener listener) {
            // Checked first, so the next page is requested as soon as the final row is bound,
            // before the card is filled in.
            if (closeToEnd(position) && !isLoading) {
                loadMoreData();
            }

            mTitle.setText(item.getTitle());
            if (item.getCourseType().equalsIgnoreCase("package")) {
                mPackageTagTextView.setVisibility(View.VISIBLE);
                // Packages reuse the publisher line for a course count with a package icon. The
                // else branch clears the icon and padding so a recycled card does not keep them.
                publisher.setText(mContext.getString(R.string.course_count, item.getCourseCountInPackage()));//here publisher field is reused as course count
                publisher.setCompoundDrawablesWithIntrinsicBounds(mPackageDrawable, null, null, null);
                publisher.setCompoundDrawablePadding(5);
            } else {
                mPackageTagTextView.setVisibility(View.GONE);
                publisher.setText(item.getPublisher());
                publisher.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                publisher.setCompoundDrawablePadding(0);

            }
            if (isFromDescriptionPage) {
                if (item.isSample()) {
                    priceBtn.setText(mContext.getString(R.string.preview));
                    priceBtn.setVisibility(View.VISIBLE);
                } else {
                    priceBtn.setVisibility(View.GONE);
                }
            } else {
                // Example: price "0" gives "Free". With mrp "499", discount "12.6" and price
                // "436", the symbol and "499" are struck through, the label reads "(13% off)"
                // because round(12.6) is 13, and the button uses the price. With discount "0", the
                // MRP is shown plainly and the button uses it. Prices are compared as strings, so
                // only the exact text "0" counts as free. The discount must parse as a number.
                if (item.getPrice().equals("0") || item.getMrp().equals("0")) {
                    mrp.setText("");
                    // The strike-through is masked off here and in the no-discount branch because
                    // a recycled holder may still carry it from a discounted course.
                    mrp.setPaintFlags(mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    discount.setText("");
                    priceBtn.setText("Free");
                } else {
                    if (Double.parseDouble(item.getDiscount()) > 0) {
                        mrp.setText(mCurrencySymbol + item.getMrp());
                        mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        discount.setText("(" + Math.round(Double.parseDouble(item.getDiscount())) + "% off)");
                        priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, item.getPrice()));
                    } else {
                        mrp.setText(mCurrencySymbol + item.getMrp());
                        mrp.setPaintFlags(mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                        discount.setText("");
                        priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, item.getMrp()));
                    }
                }
            }

            // The rating row shows only when the organization allows ratings, the course allows
            // reviews and it has at least one rating. getRating must be a numeric string, because
            // it is parsed for the bar.
            if (isCourseRatingsAllowed) {
                if (item.isAllowReview()) {
                    if (item.getTotalRatings() > 0) {
                        mRatingLabel.setText(mContext.getString(R.string.rating_lable, item.getRating(), item.getTotalRatings()));
                        mRatingBar.setRating(Float.parseFloat(item.getRating()));
                        mRatingContainer.setVisibility(View.VISIBLE);
                    } else {
                        mRatingContainer.setVisibility(View.GONE);
                    }
                } else {
                    mRatingContainer.setVisibility(View.GONE);
                }
            } else {
                mRatingContainer.setVisibility(View.GONE);
            }

            // A failed thumbnail load falls back to the default course cover, and the image
            // cross-fades in.
            mGlideRequests.load(item.getThumbnailUrl()).error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mThumbnail);

            // Both counts are driven by the user count alone, so a course with zero users also
            // hides its discussion count.
            if (item.getUserCount() > 0) {
                mUserCount.setText(String.valueOf(item.getUserCount()));
                mDiscussionCount.setText(String.valueOf(item.getDiscussionCount()));
                mCountsContainer.setVisibility(View.VISIBLE);
            } else {

                mCountsContainer.setVisibility(View.GONE);
            }

            // Listeners are replaced on every bind so they capture the current item and not one
            // from an earlier use of this holder.
            mThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
            //if "Buy course" button is tapped
            priceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preview branch applies only on the description page for sample items,
                    // which is also when the button is visible. It passes the sample sections and
                    // the table of contents as extras. In all other cases, product variants open
                    // the detail page with a variant message, and other courses go straight to the
                    // cart.
                    if (isFromDescriptionPage && item.isSample()) {
                        Intent intent = new Intent(mContext, CourseTocActivity.class);
                        intent.putExtra("IS_DOWNLOADED", false);
                        intent.putExtra("TITLE", item.getTitle());
                        intent.putExtra("COURSE_ID", item.getBookId());
                        intent.putExtra("COURSE_TYPE", item.getCourseType());
                        intent.putExtra("IS_SAMPLE", true);
                        intent.putExtra("SAMPLE_SECTIONS", item.getSampleSectionJsonArray());
                        intent.putExtra("COURSE_TOC_ITEMS", item.getCourseTocItemsJsonArray());
                        mContext.startActivity(intent);
                    } else {
                        if (item.isProductVariant()) {
                            Intent intent = new Intent(mContext, StoreCourseDetailActivity.class);
                            intent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
                            intent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
                            mContext.startActivity(intent);
                        } else {
                            ShoppingCartUtil.addProductToCart(item, mContext, false);
                        }
                    }
                }
            });

            //If some where else(except on thumbnail and on "Buy course" button) is tapped
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    /**
     * True only for the last index; with 24 courses, that is position 23.
     */
    private boolean closeToEnd(int position) {
        return courseList.size() - 1 == position;
    }

    /**
     * limit is the page size. Example: with skip 12 and 24 courses, 24 < 24 is false, so it sets
     * isLoading and asks the host for more. With 20 courses, 20 < 24 and it returns without a
     * request.
     */
    private void loadMoreData() {
        int limit = 12;
        int skip = listener.getSkipCount();
        if (courseList.size() < skip + limit) {
            return;
        }
        isLoading = true;
        listener.loadMoreData(true);
    }//loadMoreData() Ends
}
