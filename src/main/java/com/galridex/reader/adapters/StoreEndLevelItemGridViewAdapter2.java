/*
 * Shows store items as RecyclerView rows, with a row layout chosen by the parent fragment's mType
 * ("videos", "courses" or any other value). Each row gets its title, publisher or package count,
 * price and discount, rating, thumbnail and counts. Binding the last row asks the parent fragment
 * for the next page through its LoadStoreItemListTask, and the static isLoading flag keeps that
 * request from repeating. Pages come back through upDateEntries, which appends them to the list.
 * The list is the caller's own object, so appends also change the caller's list.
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
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;

import java.util.ArrayList;

public class StoreEndLevelItemGridViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so one flag covers every instance of this adapter. loadMoreData sets it to true, and
     * bind skips paging while it stays true.
     */
    public static boolean isLoading = false;
    private final OnItemClickListener listener;
    private ArrayList<BookEntity> mItems;
    private Context mContext;
    private GlideRequests mGlideRequests;
    private boolean isCourseRatingsAllowed;
    private StoreEndLevelItemsFragment mItemParent;
    private Drawable mPackageDrawable;
    /**
     * Starts empty and is filled in the constructor, either from the session or from the string
     * resource.
     */
    private String mCurrencySymbol = "";

    public StoreEndLevelItemGridViewAdapter2(Context context, ArrayList<BookEntity> items,
                                             StoreEndLevelItemsFragment itemsFragment, OnItemClickListener listener1) {
        mItems = items;
        mContext = context;
        mGlideRequests = GlideApp.with(mContext);
        mItemParent = itemsFragment;
        listener = listener1;
        // Loaded once and reused as the left icon of every package row.
        mPackageDrawable = mContext.getResources().getDrawable(R.drawable.ic_package_gray);
        SessionUtility sessionUtility = SessionUtility.getInstance(mContext);
        // The ratings switch is read once here, so a change to the organisation setting only shows
        // in a new adapter.
        isCourseRatingsAllowed = sessionUtility.getBooleanFromOrgByTag("courseRatings");
        mCurrencySymbol = sessionUtility.getCurrencySymbol();
        // An empty session symbol falls back to the app's currency_symbol string.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = mContext.getResources().getString(R.string.currency_symbol);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v;
        StoreViewHolder holder;
        // The match is case-sensitive here, while bind compares mType with equalsIgnoreCase.
        if (mItemParent.mType.equals("videos")) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_end_level_video_list_item, parent, false);
        } else if (mItemParent.mType.equals("courses")) {
            // Course rows use the ebook-card layout only when this string resource reads "true",
            // in any letter case.
            if (mContext.getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true")) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.store_end_level_course_list_item_ebookview, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.store_end_level_course_list_item, parent, false);

            }
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_end_level_list_view_item, parent, false);
        }
        // The holder looks up every view id, and some layouts lack some of them, which is why bind
        // checks the overflow icon for null.
        holder = new StoreViewHolder(v);

        return holder;
    }

    /**
     * Every holder comes from onCreateViewHolder, so the cast to StoreViewHolder holds.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((StoreViewHolder) holder).bind(mItems.get(position), position, listener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * True only at the last index. With 24 items only position 23 matches, and an empty list gives
     * -1, which no position matches.
     */
    private boolean closeToEnd(int position) {
        return ((mItems.size() - 1) == position);
    }

    /**
     * Appends rather than replaces. A null list is swapped for a new one first.
     * notifyDataSetChanged rebinds every row, so the new last row can start the next page request.
     */
    public void upDateEntries(ArrayList<BookEntity> newitems) {

        if (mItems != null) {
            mItems.addAll(newitems);
        } else {
            mItems = new ArrayList<>();
            mItems.addAll(newitems);
        }

        notifyDataSetChanged();
    }

    // Fetches the next page only when the loaded items reach the parent's skip offset plus 12.
    private void loadMoreData() {

        // With skip 12, a list of 20 items returns here because 20 < 24. A list of 24 goes on to
        // fetch. A short page therefore stops further paging.
        if (mItems.size() < mItemParent.getSkip() + 12){
            return;
        }
        // Set before the task starts, so binding the last row again cannot launch a second
        // request.
        isLoading = true;
        // A running task is cancelled before a fresh one starts. Both branches end by executing a
        // new task with an empty argument array.
        if (mItemParent.mLoadStoreItemListTask != null) {
            mItemParent.mLoadStoreItemListTask.cancel(true);
            mItemParent.new LoadStoreItemListTask().execute(new String[0]);
        } else {
            mItemParent.new LoadStoreItemListTask().execute(new String[0]);
        }


    }

    /**
     * Called with the bound item when its thumbnail or whole row is tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
    }

    private class StoreViewHolder extends RecyclerView.ViewHolder {
        private ImageView mThumbnail;
        private ImageView mOverflowMenuIcon;
        private TextView publisher;
        private Button priceBtn;
        private TextView discount;
        private TextView mrp;
        private TextView mTitle;
        private TextView mThumbnailTitle;
        private TextView mPackageTagTextView;
        private TextView mThumbnailPublisherLabel;
        private LinearLayout mCountsContainer;
        private LinearLayout mRatingContainer;
        private RatingBar mRatingBar;
        private TextView mRatingLabel;

        public StoreViewHolder(View itemView) {
            super(itemView);
            mrp = itemView.findViewById(R.id.mrp_store_item);
            publisher = itemView.findViewById(R.id.store_item_publisher);
            discount = itemView.findViewById(R.id.discount_store_item);
            priceBtn = itemView.findViewById(R.id.price_store_item);
            mThumbnailTitle = itemView.findViewById(R.id.thumbnail_title);
            mPackageTagTextView = itemView.findViewById(R.id.package_label);
            mTitle = itemView.findViewById(R.id.store_item_title);
            mThumbnailPublisherLabel = itemView.findViewById(R.id.thumbnail_publisher);
            mThumbnail = itemView.findViewById(R.id.img_store_item);
            mOverflowMenuIcon = itemView.findViewById(R.id.store_item_overflow_menu);
            mCountsContainer = itemView.findViewById(R.id.user_count_container);
            mRatingContainer = itemView.findViewById(R.id.ratings_container);
            mRatingBar = itemView.findViewById(R.id.avg_rating_bar);
            mRatingLabel = itemView.findViewById(R.id.rating_label);
        }

        public void bind(final BookEntity item, final int position, final OnItemClickListener listener) {
            // Paging runs before the row is filled, from the position of the row being bound.
            if (closeToEnd(position) && !isLoading) {
                loadMoreData();
            }
            if (mOverflowMenuIcon != null) {
                // The position goes into the tag, and the handler reads the item from mItems when
                // tapped. The listener is set again on every bind, so the tag follows recycling.
                mOverflowMenuIcon.setTag(position);
                mOverflowMenuIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (Integer) v.getTag();
                        ShoppingCartUtil.overflowMenuItemClicked(mItems.get(pos), mContext, false, v, mCurrencySymbol);
                    }
                });
            }

            mTitle.setText(item.getTitle());

            if (mItemParent.mType.equalsIgnoreCase("courses")) {
                if (item.getCourseType().equalsIgnoreCase("package")) {
                    mPackageTagTextView.setVisibility(View.VISIBLE);
                    publisher.setText(mContext.getString(R.string.course_count, item.getCourseCountInPackage()));
                    // Rows are recycled, so the single-course branch clears this icon and padding,
                    // or a package icon would stay on a reused row.
                    publisher.setCompoundDrawablesWithIntrinsicBounds(mPackageDrawable, null, null, null);
                    publisher.setCompoundDrawablePadding(5);
                } else {
                    mPackageTagTextView.setVisibility(View.GONE);
                    publisher.setText(item.getPublisher());
                    publisher.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    publisher.setCompoundDrawablePadding(0);
                }
            } else {
                publisher.setText(item.getPublisher());
                mPackageTagTextView.setVisibility(View.GONE);
            }


            // The check is on the exact string "0". Example: price "450", mrp "500", discount
            // "12.6" shows the symbol with "500" struck through, "(13% off)" and a buy label with
            // 450. If either value is "0", the row shows "Free".
            if (!item.getPrice().equals("0") && !item.getMrp().equals("0")) {
                if (Double.parseDouble(item.getDiscount()) > 0) {
                    mrp.setText(mCurrencySymbol + item.getMrp());
                    mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    discount.setText("(" + (Math.round(Double.parseDouble(item.getDiscount()))) + "% off)");
                    priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, item.getPrice()));
                } else {
                    // The strike-through flag is removed in this branch and the next, because a
                    // recycled row may still carry it.
                    mrp.setText("");
                    mrp.setPaintFlags(mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    discount.setText("");
                    priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, item.getMrp()));
                }
            } else {
                mrp.setText("");
                mrp.setPaintFlags(mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                discount.setText("");
                priceBtn.setText("Free");
            }

            // Ratings appear only when the organisation allows them, the item allows reviews and
            // it has at least one rating.
            if (isCourseRatingsAllowed && item.isAllowReview() && item.getTotalRatings() > 0) {
                mRatingLabel.setText(mContext.getString(R.string.rating_lable, item.getRating(), item.getTotalRatings()));
                // The rating arrives as a string and is parsed for the bar. A non-numeric value
                // makes parseFloat throw.
                mRatingBar.setRating(Float.parseFloat(item.getRating()));
                mRatingContainer.setVisibility(View.VISIBLE);
            } else {
                mRatingContainer.setVisibility(View.GONE);
            }


            // Glide swaps in bg_course_cover when the URL fails to load and cross-fades the image
            // in.
            mGlideRequests.load(item.getThumbnailUrl())
                    .error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mThumbnail);

            // Course rows with at least one user show user and discussion counts. Other rows show
            // the title, plus a question count when one is present and not empty, or the publisher
            // otherwise.
            if (mItemParent.mType.equalsIgnoreCase("courses") && item.getUserCount() > 0) {
                mThumbnailTitle.setText(String.valueOf(item.getUserCount()));
                mThumbnailPublisherLabel.setText(String.valueOf(item.getDiscussionCount()));
                mCountsContainer.setVisibility(View.VISIBLE);
            } else {
                mThumbnailTitle.setText(item.getTitle());
                mCountsContainer.setVisibility(View.GONE);
                if (item.getTotalQuestionCount() != null && item.getTotalQuestionCount().length() > 0) {
                    mThumbnailPublisherLabel.setText(mContext.getString(R.string.question_count, item.getTotalQuestionCount()));
                } else {
                    mThumbnailPublisherLabel.setText(item.getPublisher());
                }
            }


            // Like the overflow icon, the price button finds its item by this tag when tapped.
            priceBtn.setTag(position);

            priceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = (Integer) view.getTag();
                    // Courses open the detail screen, keyed by the item's web URL id. The variant
                    // message extra is only added for product variants.
                    if (mItemParent.mType.equalsIgnoreCase("courses")) {
                        Intent intent = new Intent(mContext, StoreCourseDetailActivity.class);
                        intent.putExtra("COURSE_WEB_URL", mItems.get(pos).getWebUrlId());
                        if (mItems.get(pos).isProductVariant())
                            intent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
                        mContext.startActivity(intent);
                    } else {
                        ShoppingCartUtil.addProductToCart(mItems.get(pos), mContext, false);
                        // After the cart changes, the hosting activity is asked to rebuild its
                        // options menu.
                        mItemParent.getActivity().invalidateOptionsMenu();
                    }


                }
            });
            // The thumbnail and whole-row handlers use the item captured at bind time instead of a
            // position tag.
            mThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item);
                }
            });
        }

    }


}
