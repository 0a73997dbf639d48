/*
 * Shows a store home screen for courses: a header strip of category tags, then one titled,
 * sideways-scrolling row for each store filter read from the organization settings.
 * onActivityCreated builds the row list once and attaches VerticalAdapter. That adapter binds
 * position 0 to the header and each later position to a row with its own HorizontalAdapter. Each
 * HorizontalAdapter pages course cards from the server in steps of 12 through LoadHorizontalData,
 * and keeps skip, the loading flag and the loaded items on the row's StoreHomeEntity.
 * CategoriesAdapter fetches the tags through LoadCategoryDataTask, and both tasks report back on
 * the main thread through small delegate interfaces.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.customviews.WrapContentLinearLayoutManager;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the row list and the lookup settings in fields, so the inner adapters and background tasks
 * read them directly instead of receiving them as parameters.
 */
public class StoreCourseHomeFragment extends Fragment {

    private ProgressBar mProgressBar;
    private VerticalAdapter mVerticalAdapter;
    private RecyclerView mStoreHomeScreenRecyclerView;
    /**
     * Item type from the ITEM_TYPE argument; rows are built only when it is "courses", and it is
     * sent as the type parameter in both server requests.
     */
    private String mType;
    /**
     * Set only when the session says a country code is required; while it is null, both requests
     * leave out the country parameter.
     */
    private String mCountryCode;
    private Activity mActivity;
    private Bundle mArgs;
    /**
     * Prefix for every price shown on a card; it falls back to the currency_symbol string when the
     * session returns an empty one.
     */
    private String mCurrencySymbol = "";
    /**
     * One entry per horizontal row, and also the store for each row's loaded items and paging
     * state, so it outlives any single adapter.
     */
    private ArrayList<StoreHomeEntity> mDataList = new ArrayList<>();
    private GlideRequests mGlideRequests;
    private SessionUtility prefs;
    /**
     * Icon drawn to the left of the publisher line on package cards, loaded once here instead of
     * on every bind.
     */
    private Drawable mPackageDrawable;
    ApplicationLevel mApp;
    /**
     * Global switch read from organization settings; a card shows ratings only when this and the
     * course's own isAllowReview are both true.
     */
    private boolean isCourseRatingsAllowed = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for building intents, Glide requests and toasts from the adapters and tasks, which
        // run after attach.
        this.mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_fragment, container, false);
        mProgressBar = v.findViewById(R.id.store_progress_bar);
        mStoreHomeScreenRecyclerView = v.findViewById(R.id.store_home_vertical_list);

        // Tells RecyclerView its own size does not change with adapter contents, so updates to
        // rows do not trigger a new layout of the whole list.
        mStoreHomeScreenRecyclerView.setHasFixedSize(true);
        mStoreHomeScreenRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Store");

        mGlideRequests = GlideApp.with(mActivity);
        prefs = SessionUtility.getInstance(getActivity());

        // Read once per view creation; every card bound later checks this cached value.
        isCourseRatingsAllowed = prefs.getBooleanFromOrgByTag("courseRatings");
        mPackageDrawable = getResources().getDrawable(R.drawable.ic_package_gray);

        // Without this flag mCountryCode stays null, and the requests then go out without a
        // country.
        if (prefs.isCountryCodeRequired()) {
            mCountryCode = prefs.getCountryCode();
        }
        mCurrencySymbol = prefs.getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        }

        // Arguments may be absent, in which case mType stays null.
        mArgs = getArguments();
        if (mArgs != null) {
            if (mArgs.containsKey("ITEM_TYPE")) {
                mType = mArgs.getString("ITEM_TYPE");
            }
        }


        // Rows are parsed only while the list is empty, so a view recreated on the same fragment
        // instance reuses rows with their loaded items and skip values. Any exception while
        // reading or parsing the filters is caught, and the list keeps whatever rows were added
        // before it.
        if (mDataList.size() == 0) {
            JSONArray filters = new JSONArray();
            try {
                // For any type other than "courses" the filter array stays empty, so only the
                // header row is shown.
                if (mType.equals("courses")) {
                    filters = prefs.getOrgResponseJson().getJSONObject("androidOptions").getJSONArray("storeFilters");
                }
                for (byte i = 0; i < filters.length(); i++) {
                    mDataList.add(Utility.parseStoreUrl(filters.getJSONObject(i), mType));
                }
            } catch (Exception e) {

            }
        }

        // The adapter is created after the rows exist, because its item count is read straight
        // from mDataList.
        mVerticalAdapter = new VerticalAdapter();
        mStoreHomeScreenRecyclerView.setAdapter(mVerticalAdapter);
        // Without rows no row task ends the loading state, so the header is shown now.
        if (mDataList.size() == 0) {
            mProgressBar.setVisibility(View.GONE);
            mStoreHomeScreenRecyclerView.setVisibility(View.VISIBLE);
        }
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Two-level list adapter: position 0 is the category header and position n shows mDataList
     * entry n - 1.
     */
    private class VerticalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View view = null;

            if (viewType == TYPE_HEADER) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_header, parent, false);
                HeaderViewHolder VHHeader = new HeaderViewHolder(view);
                return VHHeader;
            } else if (viewType == TYPE_ITEM) {
                view = LayoutInflater.from(context).inflate(R.layout.store_home_gridview_item, parent, false);
                VerticalListViewHolder VHItem = new VerticalListViewHolder(view);
                return VHItem;
            }
            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            if (holder instanceof VerticalListViewHolder) {
                // position 0 is the header, so list entries are shifted by one
                final int pos = position - 1;

                final VerticalListViewHolder VHitem = (VerticalListViewHolder) holder;

                VHitem.title.setText(mDataList.get(pos).getTitle());
                // A new horizontal adapter is made on every bind. Skip, the loading flag and the
                // items live on the StoreHomeEntity, so a recycled or rebound row picks up where
                // its paging stopped.
                final HorizontalAdapter horizontalAdapter = new HorizontalAdapter();
                VHitem.horizontalList.setAdapter(horizontalAdapter);
                // setData runs after setAdapter and receives this holder's progress bar. The row's
                // progress bar is therefore hidden when that row's load finishes, even if the load
                // started on an earlier bind.
                horizontalAdapter.setData(mDataList.get(pos), VHitem.secondryProgressBar);


                VHitem.mMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the row's type, query data, level and sort settings, so the list
                        // screen can rerun the same filter without the home screen's items.
                        Intent intent = new Intent(getActivity(), StoreEndLevelItemListActivity.class);
                        intent.putExtra("HOME_ITEMS_JSON", "");
                        intent.putExtra("ITEMS_TYPE", mDataList.get(pos).getType());
                        intent.putExtra("ITEMS_TITLE", mDataList.get(pos).getTitle());
                        intent.putExtra("QUERY_DATA", mDataList.get(pos).getQueryData());
                        intent.putExtra("ITEM_LEVEL", mDataList.get(pos).getLevel());
                        intent.putExtra("SORT_BY", mDataList.get(pos).getSortBy());
                        intent.putExtra("SORT_DIR", mDataList.get(pos).getSortDir());
                        intent.putExtra("FILTER_LABEL", mDataList.get(pos).getFilterLabel());

                        startActivity(intent);
                    }
                });

            } else if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder VHHeader = (HeaderViewHolder) holder;
                // The header asks for tags only while its adapter has none, so rebinding the
                // header does not refetch them.
                VHHeader.tagsAdapter.setData();
            }

        }// onBind


        @Override
        public int getItemViewType(int position) {

            if (isPositionHeader(position)) {
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }


        @Override
        public int getItemCount() {
            // One extra item for the header. With 3 rows the count is 4, and position 3 maps to
            // mDataList index 2.
            return mDataList.size() + 1;
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }


        @Override
        public long getItemId(int position) {
            // Returns the position itself as the id.
            return position;
        }

        /**
         * Holds the horizontal tag strip and the CategoriesAdapter that fills it.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            private RecyclerView tagsViewList;
            private CategoriesAdapter tagsAdapter;

            private HeaderViewHolder(View itemView) {
                super(itemView);
                Context context = itemView.getContext();

                tagsViewList = itemView.findViewById(R.id.tags_horizontal_list);

                tagsViewList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                // Turns off nested scrolling for the inner list, so it does not share scroll
                // events with the outer vertical list.
                tagsViewList.setNestedScrollingEnabled(false);
                tagsAdapter = new CategoriesAdapter();
                tagsViewList.setAdapter(tagsAdapter);
            }


        }

        /**
         * Holds one row's title, view-more button, row progress bar and the horizontal list of
         * course cards.
         */
        private class VerticalListViewHolder extends RecyclerView.ViewHolder {
            private TextView title;
            private Button mMoreBtn;
            private ProgressBar secondryProgressBar;
            private RecyclerView horizontalList;

            private VerticalListViewHolder(View itemView) {
                super(itemView);
                Context context = itemView.getContext();
                title = itemView.findViewById(R.id.store_category_title);
                mMoreBtn = itemView.findViewById(R.id.store_category_view_more_btn);
                secondryProgressBar = itemView.findViewById(R.id.secondary_progress_bar);
                horizontalList = itemView.findViewById(R.id.item_horizontal_list);

                horizontalList.setLayoutManager(new WrapContentLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                horizontalList.setNestedScrollingEnabled(false);
            }

        }
    }



    /**
     * Cards for one row. setData links the adapter to a StoreHomeEntity, and reaching the last
     * card asks for the next page, which returns through onTaskFinishGettingData.
     */
    private class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TaskDelegate {

        private ArrayList<BookEntity> mStoreEntityList;
        private LoadHorizontalData mLoadHorizontalData;
        private StoreHomeEntity mItem;
        private ProgressBar secondaryProgressBar;

        @Override
        public void onTaskFinishGettingData(ArrayList<BookEntity> data) {
            if (data != null && data.size() > 0) {
                mItem.addItemList(data);
                notifyDataSetChanged();
            }
            if (secondaryProgressBar != null) {
                secondaryProgressBar.setVisibility(View.GONE);
            }
        }


        /**
         * With no cached items it starts a page load; otherwise it just redraws the cached items
         * of the entity.
         */
        public void setData(StoreHomeEntity item, ProgressBar secondaryProgressBar) {
            this.secondaryProgressBar = secondaryProgressBar;
            mStoreEntityList = item.getItemList();
            mItem = item;
            if (mStoreEntityList.size() == 0) {
                loadMoreData();
            } else {
                notifyDataSetChanged();
            }


        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View view = null;

            // The card layout is chosen by a string resource compared with "true", ignoring case,
            // so both card types use the same ItemViewHolder ids.
            if(getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true")) {
                view = LayoutInflater.from(context).inflate(R.layout.store_course_ebook_grid_view_item, parent, false);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.store_course_grid_view_item, parent, false);
            }
            ItemViewHolder vh = new ItemViewHolder(view);

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            // Binding the last card starts the next page when no load is running. The small
            // spinner is shown only if loadMoreData actually set the loading flag. Every other
            // bind, including a last card while a load is running, hides it.
            if (closeToEnd(position) && !mItem.isLoading()) {
                loadMoreData();
                if (mItem.isLoading()) {
                    itemViewHolder.smallProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                itemViewHolder.smallProgressBar.setVisibility(View.GONE);
            }

            final BookEntity courseItem = mStoreEntityList.get(position);

            itemViewHolder.mTitle.setText(courseItem.getTitle());

            // A price or MRP of exactly "0" counts as free. No price text is shown and the button
            // reads ADD.
            if (!courseItem.getPrice().equals("0") && !courseItem.getMrp().equals("0")) {

                // With a discount the MRP is struck through. For example, a discount of "33.4"
                // rounds to 33 and shows "(33% off)".
                if (Double.parseDouble(courseItem.getDiscount()) > 0) {
                    itemViewHolder.mrp.setText(mCurrencySymbol + courseItem.getMrp());
                    itemViewHolder.mrp.setPaintFlags(itemViewHolder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    itemViewHolder.discount.setText("(" + Math.round(Double.parseDouble(courseItem.getDiscount())) + "% off)");
                    itemViewHolder.mBuyButton.setText(getString(R.string.buy_button_lable, mCurrencySymbol, courseItem.getPrice()));
                } else {
                    itemViewHolder.mrp.setText(mCurrencySymbol + courseItem.getMrp());
                    // The strike flag is cleared explicitly because holders are recycled, and a
                    // card may keep the flag from a discounted course bound earlier.
                    itemViewHolder.mrp.setPaintFlags(itemViewHolder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    itemViewHolder.discount.setText("");
                    itemViewHolder.mBuyButton.setText(getString(R.string.buy_button_lable, mCurrencySymbol, courseItem.getPrice()));
                }

            } else {
                itemViewHolder.mrp.setText("");
                itemViewHolder.mrp.setPaintFlags(itemViewHolder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                itemViewHolder.discount.setText("");
                itemViewHolder.mBuyButton.setText(getString(R.string.ADD));
            }

            // User and discussion counts are shown together, and only when the user count is above
            // zero.
            if (courseItem.getUserCount() > 0) {
                itemViewHolder.mUserCount.setText(String.valueOf(courseItem.getUserCount()));
                itemViewHolder.mDiscussionCount.setText(String.valueOf(courseItem.getDiscussionCount()));
                itemViewHolder.mCountsContainer.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.mCountsContainer.setVisibility(View.GONE);
            }

            if (isCourseRatingsAllowed && courseItem.isAllowReview()) {
                if (courseItem.getTotalRatings() > 0) {
                    itemViewHolder.mRatingLabel.setText(getString(R.string.rating_lable, courseItem.getRating(), courseItem.getTotalRatings()));
                    // The rating string is parsed as a float for the bar, while the label shows
                    // the same string as is.
                    itemViewHolder.mRatingBar.setRating(Float.parseFloat(courseItem.getRating()));
                } else {
                    itemViewHolder.mRatingLabel.setText("");
                    itemViewHolder.mRatingBar.setRating(0);
                }
                itemViewHolder.mRatingContainer.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.mRatingContainer.setVisibility(View.GONE);
            }

            // Glide shows bg_course_cover when the thumbnail fails to load, and cross-fades in the
            // loaded image.
            mGlideRequests
                    .load(courseItem.getThumbnailUrl())
                    .error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(itemViewHolder.mThumbnail);

            // Package cards replace the publisher with a course count and the package icon. The
            // other branch clears the icon and padding again for recycled holders.
            if (courseItem.getCourseType().equalsIgnoreCase("package")) {
                itemViewHolder.mPackageTagTextView.setVisibility(View.VISIBLE);
                itemViewHolder.mPublisher.setText(getString(R.string.course_count, courseItem.getCourseCountInPackage()));
                itemViewHolder.mPublisher.setCompoundDrawablesWithIntrinsicBounds(mPackageDrawable, null, null, null);
                itemViewHolder.mPublisher.setCompoundDrawablePadding(5);
            } else {
                itemViewHolder.mPackageTagTextView.setVisibility(View.GONE);
                itemViewHolder.mPublisher.setText(courseItem.getPublisher());
                itemViewHolder.mPublisher.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                itemViewHolder.mPublisher.setCompoundDrawablePadding(0);
            }

            // The position is stored on the card view so the click handler in ItemViewHolder can
            // find the course later.
            itemViewHolder.itemView.setTag(position);

            itemViewHolder.mBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Courses with product variants open the detail screen with a variant message
                    // instead of going straight to the cart.
                    if (courseItem.isProductVariant()) {
                        Intent intent = new Intent(mActivity, StoreCourseDetailActivity.class);
                        intent.putExtra("COURSE_WEB_URL", courseItem.getWebUrlId());
                        intent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
                        mActivity.startActivity(intent);
                    } else {
                        ShoppingCartUtil.addProductToCart(courseItem, mActivity, false);
                    }
                }
            });
        } // onBind

        @Override
        public int getItemCount() {
            // Reads the entity's list obtained in setData, so setData must run before this adapter
            // is laid out.
            return mStoreEntityList.size();
        }

        /**
         * True only for the last index. An empty list gives -1, which matches no position.
         */
        private boolean closeToEnd(int position) {
            if ((mStoreEntityList.size() - 1) == position) {
                return true;
            }
            return false;
        }

        private void loadMoreData() {
            // only request the next page once the current one has been filled
            if (!mItem.isLoading() && mStoreEntityList.size() >= (mItem.getSkip() + 12)) {
                // For example, with skip 0 and 12 items loaded, 12 >= 12 passes. onPreExecute then
                // raises skip to 12 and the request asks for the next 12. If only 5 come back (17
                // in all), the next check 17 >= 24 fails, so paging stops at a short page.
                mItem.setIsLoading(true);
                // A previous task is cancelled before a new one replaces it, so only the newest
                // task is kept in this field.
                if (mLoadHorizontalData != null) {
                    mLoadHorizontalData.cancel(true);
                }
                mLoadHorizontalData = new LoadHorizontalData();
                mLoadHorizontalData.setDelegate(this);
                mLoadHorizontalData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        }

        /**
         * Finds every card view once and opens the detail screen when the card itself is tapped.
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder {

            private TextView mTitle, mPublisher, mBuyButton, mPackageTagTextView, mUserCount, mDiscussionCount, mRatingLabel;
            private ImageView mThumbnail;
            private ProgressBar smallProgressBar;
            private TextView mrp, discount;
            private LinearLayout mCountsContainer, mRatingContainer;
            private RatingBar mRatingBar;

            private ItemViewHolder(View itemView) {
                super(itemView);
                mrp = itemView.findViewById(R.id.item_mrp);
                discount = itemView.findViewById(R.id.item_discount);
                mTitle = itemView.findViewById(R.id.course_item_title);
                mPublisher = itemView.findViewById(R.id.course_item_publisher);
                mThumbnail = itemView.findViewById(R.id.course_item_thumnail);
                mBuyButton = itemView.findViewById(R.id.buy_button);
                smallProgressBar = itemView.findViewById(R.id.small_progress_bar);
                mPackageTagTextView = itemView.findViewById(R.id.package_label);
                mUserCount = itemView.findViewById(R.id.user_count);
                mDiscussionCount = itemView.findViewById(R.id.discussion_count);
                mCountsContainer = itemView.findViewById(R.id.user_count_container);
                mRatingContainer = itemView.findViewById(R.id.ratings_container);
                mRatingBar = itemView.findViewById(R.id.avg_rating_bar);
                mRatingLabel = itemView.findViewById(R.id.rating_label);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openCourseDetailPage(view);
                    }
                });
            }

            void openCourseDetailPage(View view) {
                // The tag set in onBindViewHolder gives the position. The bounds check skips taps
                // whose position is no longer inside the list.
                int itemPos = (int) view.getTag();
                if (itemPos >= 0 && itemPos < mStoreEntityList.size()) {
                    BookEntity itemEntity = mStoreEntityList.get(itemPos);
                    Intent intent = new Intent(mActivity, StoreCourseDetailActivity.class);
                    intent.putExtra("COURSE_WEB_URL", itemEntity.getWebUrlId());
                    mActivity.startActivity(intent);
                }
            }
        }

        /**
         * Fetches one page of courses for the row in mItem. The skip step is done before the
         * request, and the loading flag and main spinner are settled after it.
         */
        private class LoadHorizontalData extends AsyncTask<String, String, ArrayList<BookEntity>> {

            TaskDelegate delegate;

            void setDelegate(TaskDelegate delegate) {
                this.delegate = delegate;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the calling thread before the background work. Skip is
                // therefore already advanced when doInBackground builds the request.
                mItem.setIsLoading(true);
                mItem.setSkip(mItem.getSkip() + 12);
            }

            @Override
            protected ArrayList<BookEntity> doInBackground(String... strings) {
                // Starts with the null status code, so if the request throws, the status check
                // below fails and an empty list is returned.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> requestMap = new HashMap<>();

                requestMap.put("type", mType);
                // The page size of 12 matches the step used in loadMoreData and onPreExecute;
                // changing one means changing all three.
                requestMap.put("limit", "12");
                requestMap.put("skip", "" + mItem.getSkip());
                requestMap.put("isVerticalFilters", "false");
                requestMap.put("queryData", mItem.getQueryData());
                requestMap.put("categoryLevel", "" + mItem.getLevel());
                requestMap.put("apiVersion", "6");
                if (mCountryCode != null) {
                    requestMap.put("country", mCountryCode);
                }

                try {
                    response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", requestMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ArrayList<BookEntity> items = new ArrayList<>();
                // Only a 200 response is parsed, as sub-home.data. A JSON error stops parsing, and
                // the courses added before it are still returned.
                if (response.getStatusCode() == 200) {
                    JSONObject responseJson = null;
                    try {
                        responseJson = new JSONObject(response.getResponse());
                        JSONObject homeJson = responseJson.getJSONObject("sub-home");
                        JSONArray mJsonArray = homeJson.getJSONArray("data");

                        for (byte i = 0; i < mJsonArray.length(); i++) {
                            items.add(Utility.parseCourseResponse(mJsonArray.getJSONObject(i), mCountryCode));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return items;
            }

            @Override
            protected void onPostExecute(ArrayList<BookEntity> posts) {
                // Every finished page load shows the vertical list and hides the fragment's main
                // spinner, so the first row to load ends the screen's loading state.
                mStoreHomeScreenRecyclerView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                if (posts == null) {
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }

                // The flag is cleared before the delegate redraws the cards. Rebinding the last
                // card can then start the next page when the count check allows it.
                if (mItem.isLoading()) {
                    mItem.setIsLoading(false);
                }

                if (delegate != null) {
                    delegate.onTaskFinishGettingData(posts);
                }
            }
        }

    }

    /**
     * Tag strip for the header. It loads the category list once and opens a category screen for
     * the tapped tag.
     */
    private class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CategoryDelegate {

        private ArrayList<StoreCategoryEntity> mCategoryList = new ArrayList<>();
        private LoadCategoryDataTask mLoadCategories;


        @Override
        public void onTaskFinishGettingData(ArrayList<StoreCategoryEntity> data) {
            addData(data);
        }

        public void setData() {
            // Only an empty adapter loads, so repeated header binds do not stack requests while it
            // already holds tags.
            if (mCategoryList.size() == 0) {
                loadCategoryData();
            }
        }

        public void addData(ArrayList<StoreCategoryEntity> data) {
            // Appends rather than replaces. The redraw runs even when the task returns null.
            if (data != null) {
                mCategoryList.addAll(data);
            }
            notifyDataSetChanged();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = null;

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_category_tags_view, parent, false);
            VerticalListViewHolder VHitem = new VerticalListViewHolder(view);
            return VHitem;

        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            VerticalListViewHolder VHitem = (VerticalListViewHolder) holder;
            final StoreCategoryEntity categoryEntity = mCategoryList.get(position);

            VHitem.tag.setText(categoryEntity.getTitle());

            VHitem.tag.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), StoreCategoryActivity.class);
                    intent.putExtra("ITEM_TYPE", mType);
                    intent.putExtra("ITEM_LEVEL", categoryEntity.getLevel());
                    intent.putExtra("ITEM_TITLE", categoryEntity.getTitle());
                    intent.putExtra("QUERY_DATA", categoryEntity.getQueryData());
                    intent.putStringArrayListExtra("BREAD_CRUM", categoryEntity.getBreadCrum());
                    getActivity().startActivity(intent);
                }


            });

        } // onBind


        @Override
        public int getItemCount() {
            return mCategoryList.size();
        }

        private void loadCategoryData() {
            // Any running category task is cancelled before a new one is started and stored here.
            if (mLoadCategories != null) {
                mLoadCategories.cancel(true);
            }
            mLoadCategories = new LoadCategoryDataTask();
            mLoadCategories.setDelegate(this);
            mLoadCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        private class VerticalListViewHolder extends RecyclerView.ViewHolder {
            private final TextView tag;

            public VerticalListViewHolder(View itemView) {
                super(itemView);
                tag = (TextView) itemView.findViewById(R.id.store_category_tag_text);
            }

        }

        /**
         * Loads level-0 categories. When there is exactly one, it also loads that category's
         * level-1 children and returns those as level-2 tags.
         */
        private class LoadCategoryDataTask extends AsyncTask<String, String, ArrayList<StoreCategoryEntity>> {

            CategoryDelegate delegate;

            private void setDelegate(CategoryDelegate delegate) {
                this.delegate = delegate;
            }


            @Override
            protected ArrayList<StoreCategoryEntity> doInBackground(String... strings) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);


                Map<String, String> requestMap = new HashMap<>();

                // Starts as an empty object for the level-0 request and gains the single top
                // category's filter1 value before the second request. Every sub-category tag then
                // carries that same query string.
                JSONObject queryData = new JSONObject();
                requestMap.put("type", mType);
                requestMap.put("queryData", queryData.toString());
                requestMap.put("level", "0");

                if (mCountryCode != null) {
                    requestMap.put("country", mCountryCode);
                }

                try {
                    response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/categories/level/v2", requestMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ArrayList<StoreCategoryEntity> items = new ArrayList<>();


                if (response.getStatusCode() == 200) {
                    JSONArray categoryData = null;
                    try {
                        categoryData = new JSONArray(response.getResponse());
                        // a single top-level category is skipped and its sub-categories are shown instead
                        if (categoryData.length() == 1) {
                            // The breadcrumb holds only the single top category's name, and all
                            // sub-category tags share this one list.
                            ArrayList<String> breadCrum = new ArrayList<>();
                            breadCrum.add(categoryData.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1"));
                            queryData.put("galridex:resource.galridex:filter1", categoryData.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1"));
                            requestMap.put("queryData", queryData.toString());
                            requestMap.put("level", "1");

                            // This second request is inside the outer try. An exception here is
                            // caught below and returns whatever items exist so far, which is none
                            // at this point.
                            response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/categories/level/v2", requestMap);
                            JSONArray topLevelData = categoryData;
                            if (response.getStatusCode() == 200) {
                                categoryData = new JSONArray(response.getResponse());
                                // A non-empty sub-category answer is returned straight away, even
                                // if the title filter removes every entry.
                                if (categoryData.length() >= 1) {
                                    for (int i = 0; i < categoryData.length(); i++) {
                                        String title = categoryData.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter2");
                                        // Blank titles and the literal strings "{}" and "null" are
                                        // skipped, so empty group keys from the server do not
                                        // become tags.
                                        if (!title.isEmpty() && title != null && !title.equals("{}") && !title.equals("null")) {
                                            StoreCategoryEntity categoryEntity = new StoreCategoryEntity();
                                            categoryEntity.setTitle(title);
                                            categoryEntity.setBreadCrum(breadCrum);
                                            categoryEntity.setQueryData(queryData.toString());
                                            categoryEntity.setLevel(2);
                                            // The count comes from each entry's count field. A
                                            // missing count throws, and the outer catch ends
                                            // parsing.
                                            categoryEntity.setCount(categoryData.getJSONObject(i).getInt("count"));

                                            items.add(categoryEntity);
                                        }

                                    }
                                    return items;
                                }
                                // An empty sub-category answer falls back to the top-level array.
                                // On a non-200 answer categoryData was never replaced, so the
                                // single top category is listed as before.
                                categoryData = topLevelData;
                            }


                        }


                        // Builds level-1 tags with an empty breadcrumb and empty query data. This
                        // covers several top categories and the fallback cases above.
                        for (int i = 0; i < categoryData.length(); i++) {
                            String title = categoryData.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter1");
                            if (!title.isEmpty() && title != null && !title.equals("{}") && !title.equals("null")) {
                                StoreCategoryEntity categoryEntity = new StoreCategoryEntity();
                                categoryEntity.setTitle(title);
                                categoryEntity.setBreadCrum(new ArrayList<String>());
                                categoryEntity.setQueryData("");
                                categoryEntity.setLevel(1);
                                categoryEntity.setCount(categoryData.getJSONObject(i).getInt("count"));

                                items.add(categoryEntity);
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return items;
            }

            @Override
            protected void onPostExecute(ArrayList<StoreCategoryEntity> posts) {
                if (delegate != null) {
                    delegate.onTaskFinishGettingData(posts);
                }
            }
        }

    }


    /**
     * Callback from LoadHorizontalData to HorizontalAdapter with one page of courses.
     */
    private interface TaskDelegate {
        void onTaskFinishGettingData(ArrayList<BookEntity> data);
    }

    /**
     * Callback from LoadCategoryDataTask to CategoriesAdapter with the parsed tags.
     */
    private interface CategoryDelegate {
        void onTaskFinishGettingData(ArrayList<StoreCategoryEntity> data);
    }


}
