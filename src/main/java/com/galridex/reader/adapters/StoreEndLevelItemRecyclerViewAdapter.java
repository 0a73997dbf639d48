/*
 * Shows store items (courses, eBooks, packages, assessments, videos) in a RecyclerView list and
 * asks the host activity for more when the last row is bound. The constructor reads the
 * organisation's rating flag and currency symbol once, and onBindViewHolder uses them with the
 * item type to fill price, rating and count views. onCreateViewHolder picks a layout from the
 * activity's type and gives each holder a MyViewHolderClicks callback. That callback opens the
 * matching detail screen or adds the item to the cart. When the bound row is the last one and the
 * static isLoading flag is clear, loadMoreData starts the activity's LoadStoreItemListTask, and
 * upDateEntries later appends the new items.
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequest;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;

import java.util.ArrayList;

public class StoreEndLevelItemRecyclerViewAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<BookEntity> mItems;
    private LayoutInflater mInflater;
    private Context mContext;
    private StoreEndLevelItemListActivity mItemParent;
    private String mType;
    private GlideRequests mGlideRequests;
    private Drawable mPackageDrawable;
    /**
     * Stays null until the constructor fills it from the session, or from the currency_symbol
     * string resource when the session value is empty.
     */
    private String mCurrencySymbol = null;
    /**
     * Overwritten in the constructor by the organisation's "courseRatings" flag, so the true
     * default only holds before construction finishes.
     */
    private boolean isCourseRatingsAllowed = true;

    /**
     * The activity acts as the Context, as the parent that gets options-menu and load-more calls,
     * and as the source of mType for layout choice. The items list is kept as given, so later
     * appends change the caller's list too.
     */
    public StoreEndLevelItemRecyclerViewAdapter(StoreEndLevelItemListActivity context, ArrayList<BookEntity> items, String type) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mItemParent = context;
        this.mType = type;
        this.mGlideRequests = GlideApp.with(mContext);
        this.mItems = items;
        this.mPackageDrawable = mContext.getResources().getDrawable(R.drawable.ic_package_gray);

        SessionUtility sessionUtil = SessionUtility.getInstance(mContext);
        this.isCourseRatingsAllowed = sessionUtil.getBooleanFromOrgByTag("courseRatings");
        this.mCurrencySymbol = sessionUtil.getCurrencySymbol();

        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = context.getResources().getString(R.string.currency_symbol);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final ItemViewHolder itemViewHoder = (ItemViewHolder) holder;

        // Only the last position counts as close to the end, and the isLoading flag stops a second
        // load while one is pending.
        if (closeToEnd(position) && !isLoading) {
            loadMoreData();
        }

        final BookEntity item = mItems.get(position);
        itemViewHoder.mTitle.setText(item.getTitle());

        // Rows are recycled, so each branch resets the package tag, the drawable and the padding.
        // Otherwise a plain course could show a package icon left over from an earlier row.
        if (mType.equalsIgnoreCase("courses")) {

            if (item.getCourseType().equalsIgnoreCase("package")) {

                itemViewHoder.mPackageTagTextView.setVisibility(View.VISIBLE);
                itemViewHoder.publisher.setText(mContext.getString(R.string.course_count, item.getCourseCountInPackage()));
                itemViewHoder.publisher.setCompoundDrawablesWithIntrinsicBounds(mPackageDrawable, null, null, null);
                itemViewHoder.publisher.setCompoundDrawablePadding(5);

            } else {

                itemViewHoder.mPackageTagTextView.setVisibility(View.GONE);
                itemViewHoder.publisher.setText(item.getPublisher());
                itemViewHoder.publisher.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                itemViewHoder.publisher.setCompoundDrawablePadding(0);

            }
        } else {
            itemViewHoder.publisher.setText(item.getPublisher());
            itemViewHoder.mPackageTagTextView.setVisibility(View.GONE);
        }

        // Prices are compared as strings, so "0" means free but "0.0" does not and falls through
        // to the paid branch.
        if (item.getPrice().equals("0") || item.getMrp().equals("0")) {
            itemViewHoder.mrp.setText("");
            // The strike-through flag is cleared here and in the no-discount branch because a
            // recycled view may still carry it from a discounted item.
            itemViewHoder.mrp.setPaintFlags(itemViewHoder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            itemViewHoder.discount.setText("");
            itemViewHoder.priceBtn.setText("Free");

        } else {
            // The discount must be a parseable decimal string or this throws. For example "12.6"
            // is greater than 0, so the MRP is struck through, the label reads "(13% off)" after
            // rounding, and the button shows the selling price.
            if (Double.parseDouble(item.getDiscount()) > 0) {

                itemViewHoder.mrp.setText(mCurrencySymbol + item.getMrp());
                itemViewHoder.mrp.setPaintFlags(itemViewHoder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                itemViewHoder.discount.setText("(" + Math.round(Double.parseDouble(item.getDiscount())) + "% off)");
                itemViewHoder.priceBtn.setText(mContext.getString(R.string.buy_button_lable,
                        mCurrencySymbol,
                        item.getPrice()));
            } else {
                itemViewHoder.mrp.setText("");
                itemViewHoder.mrp.setPaintFlags(itemViewHoder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                itemViewHoder.discount.setText("");
                // With no discount the button shows the MRP rather than the price.
                itemViewHoder.priceBtn.setText(mContext.getString(R.string.buy_button_lable,
                        mCurrencySymbol,
                        item.getMrp()));
            }
        }

        // The rating row needs all three: the organisation-wide flag, the per-item review switch
        // and at least one rating. The rating string must parse as a float for the bar.
        if (isCourseRatingsAllowed && item.isAllowReview() && item.getTotalRatings() > 0) {
            itemViewHoder.mRatingLabel.setText(mContext.getString(R.string.rating_lable,
                    item.getRating(),
                    item.getTotalRatings()));
            itemViewHoder.mRatingBar.setRating(Float.parseFloat(item.getRating()));
            itemViewHoder.mRatingContainer.setVisibility(View.VISIBLE);
        } else {
            itemViewHoder.mRatingContainer.setVisibility(View.GONE);
        }
        // Glide swaps in bg_course_cover if the thumbnail fails to load, and cross-fades the image
        // in.
        GlideRequest<Drawable> request = mGlideRequests
                .load(item.getThumbnailUrl())
                .error(R.drawable.bg_course_cover)
                .transition(DrawableTransitionOptions.withCrossFade());
        request.into(itemViewHoder.mThumbnail);

        // Courses with users show the user and discussion counts over the thumbnail. Every other
        // case hides the counts and reuses those two views for the title and the question count,
        // or the publisher when no question count is set.
        if (mType.equalsIgnoreCase("courses")
                && item.getUserCount() > 0) {
            // Set user-count in course list
            itemViewHoder.mThumbnailTitle.setText(String.valueOf(item.getUserCount()));

            itemViewHoder.mThumbnailPublisherLabel.setText(String.valueOf(item.getDiscussionCount()));
            itemViewHoder.mCountsContainer.setVisibility(View.VISIBLE);
        } else {
            itemViewHoder.mCountsContainer.setVisibility(View.GONE);
            itemViewHoder.mThumbnailTitle.setText(item.getTitle());
            if (item.getTotalQuestionCount() != null && item.getTotalQuestionCount().length() > 0) {
                itemViewHoder.mThumbnailPublisherLabel.setText(mContext.getString(R.string.question_count, item.getTotalQuestionCount()));
            } else {
                itemViewHoder.mThumbnailPublisherLabel.setText(item.getPublisher());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The layout is chosen from the activity's own mType with case-sensitive equals, while
        // binding compares the adapter's mType ignoring case. The course layout also depends on a
        // string resource that must read "true" in any case.
        if (mItemParent.mType.equals("videos")) {
            view = mInflater.inflate(R.layout.store_end_level_video_list_item, parent, false);
        } else if (mItemParent.mType.equals("courses")) {
            if (mContext.getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true")) {
                view = mInflater.inflate(R.layout.store_end_level_course_list_item_ebookview, parent, false);
            } else {
                view = mInflater.inflate(R.layout.store_end_level_course_list_item, parent, false);
            }

        } else {
            view = mInflater.inflate(R.layout.store_end_level_list_view_item, parent, false);
        }
        // One anonymous listener is created per holder. It reads the item from mItems at click
        // time, so it follows the row's current position, not the one at creation.
        return new ItemViewHolder(view, new MyViewHolderClicks() {
            @Override
            public void onBuyButtonClicked(int position) {

                // Course product variants cannot go straight to the cart. They open the course
                // detail screen with a flag asking it to show the variant message.
                if (mType.equalsIgnoreCase("courses") &&
                        mItems.get(position).isProductVariant()) {
                    Intent courseActivity = new Intent(mContext, StoreCourseDetailActivity.class);
                    courseActivity.putExtra("COURSE_WEB_URL", mItems.get(position).getWebUrlId());
                    courseActivity.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
                    mContext.startActivity(courseActivity);
                } else {
                    ShoppingCartUtil.addProductToCart(mItems.get(position), mContext, false);
                    // The cart changed, so the activity is told to rebuild its options menu.
                    mItemParent.invalidateOptionsMenu();
                }

            }

            @Override
            public void onOverflowMenuItemClicked(int position, View view) {

                ShoppingCartUtil.overflowMenuItemClicked(mItems.get(position),
                        mContext, false,
                        view, mCurrencySymbol);
            }

            @Override
            public void onItemClicked(int position) {

                // The type is matched ignoring case. Assessments pass the whole entity as an
                // extra, so BookEntity has to be Parcelable or Serializable. The others pass only
                // the web URL id. A type matching none of these ignores the click.
                if (mType.equalsIgnoreCase("courses")) {

                    BookEntity courseEntity = mItems.get(position);

                    Intent courseActivity = new Intent(mContext, StoreCourseDetailActivity.class);
                    courseActivity.putExtra("COURSE_WEB_URL", courseEntity.getWebUrlId());
                    mContext.startActivity(courseActivity);

                } else if (mType.equalsIgnoreCase("eBooks")) {

                    BookEntity bookEntity = mItems.get(position);

                    Intent bookActivity = new Intent(mContext, StoreBookDetailActivity.class);
                    bookActivity.putExtra("BOOK_WEB_URL", bookEntity.getWebUrlId());
                    mContext.startActivity(bookActivity);

                } else if (mType.equalsIgnoreCase("packages")) {

                    Intent packageActivity = new Intent(mContext, StorePackageDetailActivity.class);
                    packageActivity.putExtra("PACKAGE_URL", mItems.get(position).getWebUrlId());
                    mContext.startActivity(packageActivity);

                } else if (mType.equalsIgnoreCase("assessments")) {

                    BookEntity assessmentEntity = mItems.get(position);
                    Intent assessmentDetail = new Intent(mContext, StoreAssessmentDetailActivity.class);
                    assessmentDetail.putExtra("BOOK_Entity", assessmentEntity);
                    mContext.startActivity(assessmentDetail);

                } else if (mType.equalsIgnoreCase("videos")) {
                    BookEntity videoEntity = mItems.get(position);
                    Intent videoDetailActivity = new Intent(mContext, StoreVideoDetailActivity.class);
                    videoDetailActivity.putExtra("VIDEO_WEB_URL", videoEntity.getWebUrlId());
                    mContext.startActivity(videoDetailActivity);
                }
            }
        });
    }

    public interface MyViewHolderClicks {
        void onItemClicked(int position);

        void onBuyButtonClicked(int position);

        void onOverflowMenuItemClicked(int position, View view);
    }

    /**
     * Looks up every child view once. Views missing from the inflated layout come back null from
     * findViewById.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolderClicks mListener;
        private TextView mrp;
        private TextView publisher;
        private TextView discount;
        private Button priceBtn;
        private TextView mThumbnailTitle;
        private TextView mTitle;
        private TextView mPackageTagTextView;
        private TextView mThumbnailPublisherLabel;
        private ImageView mThumbnail;
        private ImageView mOverflowMenuIcon;
        private LinearLayout mCountsContainer;
        private LinearLayout mRatingContainer;
        private RatingBar mRatingBar;
        private TextView mRatingLabel;

        public ItemViewHolder(View v, MyViewHolderClicks listener) {
            super(v);
            mListener = listener;

            mrp = (TextView) v.findViewById(R.id.mrp_store_item);
            publisher = (TextView) v.findViewById(R.id.store_item_publisher);
            discount = (TextView) v.findViewById(R.id.discount_store_item);
            priceBtn = (Button) v.findViewById(R.id.price_store_item);
            mThumbnailTitle = (TextView) v.findViewById(R.id.thumbnail_title);
            mTitle = (TextView) v.findViewById(R.id.store_item_title);
            mPackageTagTextView = (TextView) v.findViewById(R.id.package_label);
            mThumbnailPublisherLabel = (TextView) v.findViewById(R.id.thumbnail_publisher);
            mThumbnail = (ImageView) v.findViewById(R.id.img_store_item);
            mOverflowMenuIcon = (ImageView) v.findViewById(R.id.store_item_overflow_menu);
            mCountsContainer = (LinearLayout) v.findViewById(R.id.user_count_container);
            mRatingContainer = (LinearLayout) v.findViewById(R.id.ratings_container);
            mRatingBar = (RatingBar) v.findViewById(R.id.avg_rating_bar);
            mRatingLabel = (TextView) v.findViewById(R.id.rating_label);

            this.mThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the holder is no longer tied to an adapter item, for
                    // example during a pending layout after a data change, so the click is dropped
                    // instead of indexing mItems with -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    mListener.onItemClicked(getAdapterPosition());
                }
            });

            this.priceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    mListener.onBuyButtonClicked(getAdapterPosition());
                }
            });

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    mListener.onItemClicked(getAdapterPosition());
                }
            });

            // Only layouts that contain the overflow icon get this listener.
            if (mOverflowMenuIcon != null) {
                mOverflowMenuIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        mListener.onOverflowMenuItemClicked(getAdapterPosition(), v);
                    }
                });
            }
        }
    }

    /**
     * Static, so it is shared by every adapter instance. It is set here but not cleared in this
     * class.
     */
    public static boolean isLoading = false;

    private boolean closeToEnd(int position) {

        // True only for the final index. For example, with 24 items only position 23 matches.
        return (mItems.size() - 1 == position);
    }

    /**
     * Appends rather than replaces, creating the list first if it is null. It then redraws every
     * row, since the number of new items is not reported as a range.
     */
    public void upDateEntries(ArrayList<BookEntity> bookData) {

        if (this.mItems != null) {
            this.mItems.addAll(bookData);
        } else {
            this.mItems = new ArrayList<>();
            this.mItems.addAll(bookData);
        }

        this.notifyDataSetChanged();
    }

    private void loadMoreData() {

        if (mItemParent instanceof StoreEndLevelItemListActivity) {

            // This skips the request when fewer items are held than the activity's static skip
            // plus 12. For example, with skip 12 and 20 items, 20 < 24, so nothing is requested.
            if (mItems.size() < StoreEndLevelItemListActivity.skip + 12) {
                return;
            }
            isLoading = true;
            // A running task is cancelled before a fresh one starts, so at most one load started
            // from here runs at a time. Both paths build the inner task through the activity
            // instance.
            if (mItemParent.mLoadStoreItemListTask != null) {
                mItemParent.mLoadStoreItemListTask.cancel(true);
                mItemParent.new LoadStoreItemListTask(true).execute("");
            } else {
                mItemParent.new LoadStoreItemListTask(true).execute("");
            }
        }
    }
}
