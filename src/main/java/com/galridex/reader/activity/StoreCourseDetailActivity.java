/*
 * Shows a store course or package detail page and lets the user buy it, add it to the cart, open a
 * preview, wishlist it, share it, and read or post reviews. onNewIntent takes a web id, either
 * from an extra or from the last segment of the intent's data URI, and starts
 * getItemDataFromServer. Its background step fills the shared fields (mCourse, ratings, reviews,
 * items and flags). Its onPostExecute then calls setUpUI, which runs setUpCoursePricing and
 * setUpReviewUI. Click handlers and the wishlist and review tasks read those same fields, so they
 * depend on that load having finished.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.multilevelview.MultiLevelRecyclerView;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.CourseAdapter;
import com.galridex.reader.adapters.CourseItemsListAdapter;
import com.galridex.reader.adapters.ProductVariantAdapter;
import com.galridex.reader.adapters.ReviewAdapter;
import com.galridex.reader.adapters.ValidityVariantAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.entities.ProductVariant;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.entities.ValidityVariant;
import com.galridex.reader.fragments.AddReviewBottomSheet;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.wasabeef.glide.transformations.BlurTransformation;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Purpose - This activity show course detail (metadata/description of selected item) with actions
 * like Buy, WishList, Preview this item
 */

public class StoreCourseDetailActivity extends AppCompatActivity
        implements CourseAdapter.OnItemClickListener, AddReviewBottomSheet.PostReviewListener {

    /**
     * Header above the list below the description. setUpUI sets it to the package-items or
     * course-items string, depending on isPackage.
     */
    private TextView mItemsLabel;
    private TextView mUserCountTextView, mValidityTextView, mLanguageTextView,
            mInstructorTextView, mPackageTagTextView, mReadMoreDescription;
    private TextView mAvgRatingTextView, mRatingCountTextView;
    private Toolbar mToolbar;
    /**
     * Stays null unless the session says a country code is required. While null, no "country"
     * query parameter is sent with the description request.
     */
    private String mCountryCode;
    /**
     * Prefixed to every "BUY" label and passed to the package course adapter. onCreate falls back
     * to the currency_symbol resource when the session value is empty.
     */
    private String mCurrencySymbol = "";
    /**
     * Non-null only when the description response has a valid "userReport", taken from its
     * "status" field. A non-null value turns the buy button into an "open course" button and hides
     * the preview and variant pickers.
     */
    private String mBuyButtonLabel;
    private ImageView mCourseThumbnail, mCourseThumbnailBg;
    private WebView mShortDescriptionWebView;
    private TextView mDescriptionText;
    private Button mCoursePreviewButton;
    private Button mCourseBuyButton;
    private RecyclerView mPackageCourseList;
    private MultiLevelRecyclerView mCourseItemsRecyclerView;
    private Button mRateCourseButton, mViewAllReviewButton;
    private View mOneRatingsView, mTwoRatingsView, mThreeRatingsView, mFourRatingsView, mFiveRatingsView, mRatingSeparator;
    private ProgressBar mProgressBar;
    private AppBarLayout mAppBarLayout;
    private NestedScrollView mMainContainer;

    private RatingBar mAvgRatingsBar;
    private RecyclerView mReviewsRecyclerView;
    /**
     * Top reviews shown on this page, rebuilt by processReviews on each load or post. When
     * present, the user's own review is always at index 0.
     */
    private ArrayList<ReviewsEntity> mReviewsList;
    private ReviewAdapter mReviewsAdapter;
    private SessionUtility mPrefs;
    /**
     * Course parsed by the background load. Every click handler and setUp method dereferences it,
     * so it is only meaningful after getItemDataFromServer has succeeded.
     */
    private BookEntity mCourse;
    private String mCourseDescription = "";
    private String mHowToUseHtml = "";
    private String mTitle = "";
    /**
     * True when the response has no "galridex:items" and the course type is "package". Selects the
     * grid of member courses instead of the item tree in setUpUI.
     */
    private boolean isPackage = false;
    /**
     * Filled with member courses by the background load when the course is a package. The same
     * list instance is handed to the CourseAdapter.
     */
    private ArrayList<BookEntity> mPackageCoursesList = new ArrayList<>();

    /**
     * Per-course review switch from the response. setUpReviewUI ANDs it with
     * isCourseRatingsAllowed, so once either is false it stays false.
     */
    private boolean allowReviews = true;
    /**
     * Set by processReviews when the reviews response includes "userReview". It hides the rate
     * button because the user has already reviewed.
     */
    private boolean isMyReviewFlag = false;
    private boolean isCourseRatingsAllowed = true;
    /**
     * The "rating" object from the description response. It holds avgRating, total and a
     * ratingsCount map. While null, setUpReviewUI shows the empty-ratings state.
     */
    private JSONObject mRatingsObj;
    private String mShortDescription;
    private UpdateWishlistTask mUpdateWishlistTask;
    /**
     * Wishlist state drawn by onPrepareOptionsMenu. It is initialised from the response's
     * "wishlist" flag and flipped on each successful toggle request in updateWishList.
     */
    private boolean isFav = false;

    private PostReviewTask mPostReviewTask;
    private CourseItemsListAdapter mCourseItemsListAdapter;
    private ArrayList<CourseTocEntity> mCourseItems;
    /**
     * Passed to the preview screen. It is true only if discussions are enabled for the org and the
     * course does not turn them off.
     */
    private boolean allowDiscussions = true;
    private boolean isDiscussionEnabledInOrg = false;
    /**
     * From "galridex:showDescriptionInternalCourses". When true, onItemClick opens any member
     * course, even ones not available on Android.
     */
    private boolean openPackageCoursesFlag = false;
    /**
     * Validity spinner adapter. It is reused when the product spinner changes: its data is swapped
     * rather than the adapter being recreated.
     */
    private ValidityVariantAdapter VVAdapter;
    /**
     * Set when this screen was opened from a package's member list (IS_PACKAGE_COURSE extra). It
     * is never reset here, and it sends updatePrice down its package branch.
     */
    private boolean isPackageCourse = false;
    private LinearLayout mProductVariantLayout, mValidityVariantLayout;
    private Spinner mProductVariantSpinner, mValidityVariantSpinner;

    /**
     * Most recent description load. onDestroy cancels it so its onPostExecute does not touch views
     * of a destroyed activity.
     */
    private getItemDataFromServer mLoadCourseMetatask;
    /**
     * Kept so PostReviewTask can re-enable or dismiss the same sheet the user typed into.
     */
    private AddReviewBottomSheet mAddReviewBottomSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_course_detail);

        mMainContainer = findViewById(R.id.container);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Session values read once here: country code, currency symbol, and the org-level switches
        // for ratings and discussions. They are later combined with per-course flags.
        mPrefs = SessionUtility.getInstance(this);
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        mCurrencySymbol = mPrefs.getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        }
        isCourseRatingsAllowed = mPrefs.getBooleanFromOrgByTag("courseRatings");
        isDiscussionEnabledInOrg = mPrefs.getBooleanFromOrgByTag("courseDiscussions");

        mAvgRatingTextView = findViewById(R.id.avg_rating_text_view);
        mRatingCountTextView = findViewById(R.id.total_rating_count_text_view);

        mFiveRatingsView = findViewById(R.id.five_rating_bar);
        mFourRatingsView = findViewById(R.id.four_rating_bar);
        mThreeRatingsView = findViewById(R.id.three_rating_bar);
        mTwoRatingsView = findViewById(R.id.two_rating_bar);
        mOneRatingsView = findViewById(R.id.one_rating_bar);
        mRatingSeparator = findViewById(R.id.rate_button_seprator);
        mRateCourseButton = findViewById(R.id.rate_course_button);
        mViewAllReviewButton = findViewById(R.id.view_all_reviews);
        mAvgRatingsBar = findViewById(R.id.avg_rating_bar);
        mReviewsRecyclerView = findViewById(R.id.top_reviews_list);

        mProductVariantSpinner = findViewById(R.id.product_variant_spinner);
        mValidityVariantSpinner = findViewById(R.id.validity_variant_spinner);
        mProductVariantLayout = findViewById(R.id.product_variant_parent);
        mValidityVariantLayout = findViewById(R.id.validity_variant_parent);
        mProgressBar = findViewById(R.id.course_description_progress_bar);

        mCourseBuyButton = findViewById(R.id.course_buy_button);
        mCoursePreviewButton = findViewById(R.id.course_preview_button);
        mCourseThumbnail = findViewById(R.id.course_thumbnail);
        mCourseThumbnailBg = findViewById(R.id.course_thumbnail_bg);
        mPackageTagTextView = findViewById(R.id.package_label);
        mShortDescriptionWebView = findViewById(R.id.short_description_text_view);
        mDescriptionText = findViewById(R.id.description_text);
        mReadMoreDescription = findViewById(R.id.read_more_description);

        mInstructorTextView = findViewById(R.id.instructor_text_view);
        mLanguageTextView = findViewById(R.id.language_text_view);
        mValidityTextView = findViewById(R.id.validity_text_view);
        mUserCountTextView = findViewById(R.id.user_count_text_view);

        mItemsLabel = findViewById(R.id.items_label);
        mPackageCourseList = findViewById(R.id.package_course_list);
        mCourseItemsRecyclerView = findViewById(R.id.course_item_list);

        mAppBarLayout = findViewById(R.id.app_bar);
        mCourseBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A non-null status label means the user already has this course. Tapping opens
                // the course contents directly instead of adding it to the cart.
                if (mBuyButtonLabel != null) {
                    String applicationName = getResources().getString(R.string.packageName);
                    Intent mIntent = new Intent(StoreCourseDetailActivity.this, CourseTocActivity.class);
                    mIntent.putExtra("IS_DOWNLOADED", false);
                    mIntent.putExtra("TITLE", mTitle);
                    mIntent.putExtra("COURSE_ID", mCourse.getBookId());
                    // COURSE_TYPE is forced by substrings of the packageName resource. Only when
                    // neither substring matches is the course's own type passed on.
                    if (applicationName.contains("suraasa"))
                        mIntent.putExtra("COURSE_TYPE", "gamified");
                    else if (applicationName.contains("idams"))
                        mIntent.putExtra("COURSE_TYPE", "sdcard");
                    else
                        mIntent.putExtra("COURSE_TYPE", mCourse.getCourseType());
                    mIntent.putExtra("IS_SAMPLE", false);
                    mIntent.putExtra("IS_ITEM_DOWNLOADABLE", mCourse.isAllowOffLine());
                    mIntent.putExtra("VALIDITY_TYPE", mCourse.getValidityType());
                    startActivity(mIntent);
                } else {
                    // For variant courses, the selected product and validity are written into the
                    // course before it goes to the cart. For example, product type "Online" with
                    // validity label "6 months" becomes the description "Online | 6 months", with
                    // price, mrp, pid and vid taken from the chosen pair.
                    if (mCourse.isProductVariant()) {
                        try {
                            ProductVariant pv = (ProductVariant) mProductVariantSpinner.getSelectedItem();
                            ValidityVariant vv = (ValidityVariant) mValidityVariantSpinner.getSelectedItem();
                            JSONObject bookJSON = new JSONObject(mCourse.getBookJsonObject());
                            bookJSON.put("price", Double.parseDouble(vv.getPrice()));
                            bookJSON.put("mrp", Double.parseDouble(vv.getMrp()));
                            bookJSON.put("pid", pv.getId());
                            bookJSON.put("vid", vv.getId());
                            bookJSON.put("description", pv.getProductType() + " | " + vv.getLabel());

                            mCourse.setPrice(vv.getPrice());
                            mCourse.setMrp(vv.getMrp());
                            // The entity's price and mrp and its JSON copy are both updated, so
                            // the cart sees the same selected variant whichever form it reads.
                            mCourse.setBookJsonObject(bookJSON.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Reached both for plain courses and for variant courses after the rewrite
                    // above. On a JSONException the course is added unchanged.
                    ShoppingCartUtil.addProductToCart(mCourse, StoreCourseDetailActivity.this, true);
                }
            }
        });

        mCoursePreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(StoreCourseDetailActivity.this, CourseTocActivity.class);
                mIntent.putExtra("IS_DOWNLOADED", false);
                mIntent.putExtra("TITLE", mTitle);
                mIntent.putExtra("COURSE_ID", mCourse.getBookId());
                mIntent.putExtra("COURSE_TYPE", mCourse.getCourseType());
                // Preview mode: IS_SAMPLE follows the course's sample flag and downloads are
                // disabled. The sample sections and full TOC JSON are passed so the next screen
                // can show the preview without another fetch.
                mIntent.putExtra("IS_SAMPLE", mCourse.isSample());
                mIntent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                mIntent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
                mIntent.putExtra("SAMPLE_SECTIONS", mCourse.getSampleSectionJsonArray());
                mIntent.putExtra("COURSE_TOC_ITEMS", mCourse.getCourseTocItemsJsonArray());
                startActivity(mIntent);
            }
        });

        // Opens the full description screen with the raw description HTML. The how-to-use HTML is
        // added only when the response had a non-empty one.
        mReadMoreDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(StoreCourseDetailActivity.this, StoreBookDescriptionDetailActivity.class);
                mIntent.putExtra("BOOK_TITLE", mTitle);
                mIntent.putExtra("BOOK_DESCRIPTION", mCourseDescription);
                if (!mHowToUseHtml.isEmpty())
                    mIntent.putExtra("HOW_TO_USE", mHowToUseHtml);
                startActivity(mIntent);
            }
        });

        mRateCourseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting a review needs a logged-in session. Guests only get a toast, and the
                // sheet is never shown.
                if (mPrefs.isLoggedIn()) {
                   showAddReviewBottomSheet();
                } else {
                    Toast.makeText(StoreCourseDetailActivity.this,
                            getString(R.string.post_comment_login_alert),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        mViewAllReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full list is loaded by ReviewDetailActivity from the course id. This page
                // only holds the top three.
                Intent mIntent = new Intent(StoreCourseDetailActivity.this, ReviewDetailActivity.class);
                mIntent.putExtra("course_id", mCourse.getBookId());
                startActivity(mIntent);
            }
        });
        // Calling onNewIntent with the launch intent means first launch and later re-delivered
        // intents go through the same id parsing and loading path.
        onNewIntent(getIntent());
        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics mFireAnalytics = FirebaseAnalytics.getInstance(this);
        //Send Data to Firebase
        Bundle bundle = new Bundle();
        // Logs a LEVEL_START event whose item name marks this screen.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Store Course detail Screen");
        mFireAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Countly session tracking is started and stopped with the activity's visible lifetime,
        // only when Utility reports Countly as enabled.
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop() {
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    /**
     * This method shows new AddReview bottom sheet on Top of new activity
     */
    private void showAddReviewBottomSheet() {
        // A new sheet is made on each tap and stored in the field, so PostReviewTask always
        // updates the latest sheet shown.
        mAddReviewBottomSheet = new AddReviewBottomSheet();
        mAddReviewBottomSheet.setListener(StoreCourseDetailActivity.this);
        mAddReviewBottomSheet.show(getSupportFragmentManager(), mAddReviewBottomSheet.getTag());
    }

    @Override
    public void onDestroy() {
        // Only the description load is cancelled here. The wishlist and review tasks are left to
        // finish.
        if (mLoadCourseMetatask != null)
            mLoadCourseMetatask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String webId = "";
        if (intent.hasExtra("COURSE_WEB_URL")) {
            webId = intent.getStringExtra("COURSE_WEB_URL");
            if (intent.hasExtra("IS_PACKAGE_COURSE")) {
                isPackageCourse = true;
            }
        } else {
            String urlString = intent.getDataString();
            if (urlString != null && urlString.length() > 0) {
                int start = urlString.lastIndexOf("/");
                String lastSegment = intent.getData().getLastPathSegment();
                webId = lastSegment != null ? lastSegment : urlString.substring(start + 1);
            }
        }
        // Each call starts a fresh load whose result replaces the page contents. With no id, webId
        // stays empty and the request goes to "courses/description/" with nothing after it.
        mLoadCourseMetatask = new getItemDataFromServer();
        mLoadCourseMetatask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webId);
        // An extra set by the caller adds a hint that this course has several buying options.
        if (intent.hasExtra("SHOW_PRODUCT_VARIANT_MESSAGE"))
            Toast.makeText(this, "This course has multiple buying options.", Toast.LENGTH_SHORT).show();
        super.onNewIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search is hidden on this screen. The cart item uses a custom action view with a count
        // badge.
        getMenuInflater().inflate(R.menu.store_course_detail_page_menu, menu);
        menu.findItem(R.id.store_search).setVisible(false);
        // store cart item
        final View menu_cart = menu.findItem(R.id.store_cart_item).getActionView();
        TextView txtTextView = menu_cart.findViewById(R.id.txtCount);
        ShoppingCartFragment mCartFragment = ShoppingCartFragment.getInstance();
        // The badge shows the cart size from the ShoppingCartFragment singleton and is hidden when
        // the cart is empty. It is refreshed whenever the menu is recreated.
        int size = mCartFragment.getCartItems().size();
        if (size > 0) {
            txtTextView.setVisibility(View.VISIBLE);
            txtTextView.setText(Integer.toString(mCartFragment.getCartItems().size()));
        } else {
            txtTextView.setVisibility(View.GONE);
        }

        // Taps on a custom action view do not reach onOptionsItemSelected, so the cart action view
        // needs its own listener, mirroring the store_cart_item case there.
        menu_cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ShoppingCartFragment shoppingCartFragment = ShoppingCartFragment.getInstance();
                if (shoppingCartFragment.isCartEmpty()) {
                    Toast.makeText(StoreCourseDetailActivity.this,
                            getString(R.string.empty_cart_message),
                            Toast.LENGTH_SHORT).show();
                } else {
                    shoppingCartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after every invalidateOptionsMenu, so the heart icon follows isFav after the load
        // and after each toggle.
        if (isFav) {
            menu.findItem(R.id.wishlist).setIcon(R.drawable.ic_heart_white);
        } else {
            menu.findItem(R.id.wishlist).setIcon(R.drawable.ic_heart);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.share:
                // Sharing needs the loaded title. Before the load finishes, mTitle is empty and
                // only an error toast is shown.
                if (mTitle != null && mTitle.length() > 0) {
                    BranchUtil bUtils = new BranchUtil();
                    bUtils.shareProductLinkWithBranch(StoreCourseDetailActivity.this,
                            mTitle, mCourse.getWebUrlId(), "courses", mCourse.getThumbnailUrl());
                } else {
                    Toast.makeText(StoreCourseDetailActivity.this,
                            getString(R.string.error_message),
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.wishlist:
                // Wishlist changes need a logged-in user. Guests get a toast.
                if (mPrefs.isLoggedIn())
                    updateWishList();
                else
                    Toast.makeText(StoreCourseDetailActivity.this,
                            getString(R.string.login_wishlist_alert),
                            Toast.LENGTH_SHORT).show();
                return true;
            case R.id.store_cart_item:
                ShoppingCartFragment shoppingCartFragment = ShoppingCartFragment.getInstance();
                if (shoppingCartFragment.isCartEmpty()) {
                    Toast.makeText(StoreCourseDetailActivity.this,
                            getString(R.string.empty_cart_message),
                            Toast.LENGTH_SHORT).show();
                } else {
                    shoppingCartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Optimistic toggle: with a connection, the toast, isFav and the menu icon change at once,
     * before the server call. A pending toggle request is cancelled so only the newest add or
     * remove is sent. It also flags MyWishListActivity to reload its list.
     */
    private void updateWishList() {

        if (Utility.isInternetConnected(this)) {
            String status;
            if (isFav) {
                Toast.makeText(StoreCourseDetailActivity.this,
                        getString(R.string.wishlist_removed_message),
                        Toast.LENGTH_SHORT).show();
                status = "false";
            } else {
                Toast.makeText(StoreCourseDetailActivity.this,
                        getString(R.string.wishlist_success_message),
                        Toast.LENGTH_SHORT).show();
                status = "true";
            }
            isFav = !isFav;
            invalidateOptionsMenu();
            MyWishListActivity.sRefreshList = true;
            if (mUpdateWishlistTask != null) {
                mUpdateWishlistTask.cancel(true);
            }
            mUpdateWishlistTask = new UpdateWishlistTask();
            // Arguments are the course id and "true" to add or "false" to remove, matching what
            // UpdateWishlistTask reads.
            mUpdateWishlistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCourse.getBookId(), status);

        } else {
            Toast.makeText(StoreCourseDetailActivity.this,
                    getString(R.string.no_internet_connection),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity in the task (for example, opened from a link), the home
        // screen is started first so Back lands in the app instead of leaving it.
        if (Utility.isLastActivityInStack(this)) {
            Intent mIntent = new Intent(StoreCourseDetailActivity.this, HomeScreenActivity.class);
            startActivity(mIntent);
        }
        super.onBackPressed();
    }

    /**
     * Restores the rate button after the user's review is removed. The empty label appears and the
     * separator hides only when the adapter has no reviews left.
     */
    public void onReviewDeleted() {
        mRateCourseButton.setVisibility(View.VISIBLE);
        if (mReviewsAdapter.getItemCount() == 0) {
            findViewById(R.id.no_review_label).setVisibility(View.VISIBLE);
            mRatingSeparator.setVisibility(View.GONE);
        } else {
            mRatingSeparator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses one of three states. With ratings data and reviews allowed, it shows the average,
     * the star histogram and the top reviews. With reviews allowed but no ratings, it shows an
     * empty state with "rate now". Otherwise it hides the whole ratings section. PostReviewTask
     * calls it again after a new review.
     */
    private void setUpReviewUI() {
        allowReviews = allowReviews && isCourseRatingsAllowed;
        if (mRatingsObj != null && allowReviews) {
            try {
                // The average is shown as text cut to three characters, while the star bar gets
                // the exact value. For example, "4.3333" shows as "4.3" with 4.3333 stars.
                String avgRating = mRatingsObj.getString("avgRating");
                if (avgRating != null && avgRating.length() > 3)
                    avgRating = avgRating.substring(0, 3);
                mAvgRatingTextView.setText(avgRating);
                mAvgRatingsBar.setRating((float) mRatingsObj.getDouble("avgRating"));
                mRatingCountTextView.setText(String.valueOf(mRatingsObj.getInt("total")));

                JSONObject individualRats = mRatingsObj.getJSONObject("ratingsCount");
                // Each star row's width scales with its count against the largest count, using the
                // five-star bar's current pixel width as full length. For example, with width 300,
                // maxCount 40 and 20 five-star votes, the bar becomes 300*20/40 = 150 px. Rows
                // with zero votes get 5 px so a sliver stays visible.
                int maxWidth = mFiveRatingsView.getWidth();
                int maxRatingCount = individualRats.getInt("maxCount");

                ViewGroup.LayoutParams params = mFiveRatingsView.getLayoutParams();
                if (individualRats.getInt("5-stars") > 0) {
                    params.width = (int) (maxWidth * (individualRats.getDouble("5-stars") / maxRatingCount));
                } else {
                    params.width = 5;
                }
                mFiveRatingsView.setLayoutParams(params);

                params = mFourRatingsView.getLayoutParams();
                if (individualRats.getInt("4-stars") > 0) {
                    params.width = (int) (maxWidth * (individualRats.getDouble("4-stars") / maxRatingCount));
                } else {
                    params.width = 5;
                }
                mFourRatingsView.setLayoutParams(params);

                params = mThreeRatingsView.getLayoutParams();
                if (individualRats.getInt("3-stars") > 0) {
                    params.width = (int) (maxWidth * (individualRats.getDouble("3-stars") / maxRatingCount));
                } else {
                    params.width = 5;
                }
                mThreeRatingsView.setLayoutParams(params);

                params = mTwoRatingsView.getLayoutParams();
                if (individualRats.getInt("2-stars") > 0) {
                    params.width = (int) (maxWidth * (individualRats.getDouble("2-stars") / maxRatingCount));
                } else {
                    params.width = 5;
                }
                mTwoRatingsView.setLayoutParams(params);

                params = mOneRatingsView.getLayoutParams();
                if (individualRats.getInt("1-stars") > 0) {
                    params.width = (int) (maxWidth * (individualRats.getDouble("1-stars") / maxRatingCount));
                } else {
                    params.width = 5;
                }
                mOneRatingsView.setLayoutParams(params);

                // The adapter is created once and bound to mReviewsList. Later calls only ask it
                // to refresh, since processReviews refills the same list in place.
                if (mReviewsAdapter == null) {
                    mReviewsAdapter = new ReviewAdapter(this, mReviewsList, mCourse.getBookId(), false);
                    mReviewsRecyclerView.setAdapter(mReviewsAdapter);
                } else {
                    mReviewsAdapter.updateEntries();
                }

                // The page requests three reviews, so fewer than three means there is nothing more
                // to see. For example, with two reviews the "view all" button is hidden.
                if (mReviewsList.size() < 3)
                    mViewAllReviewButton.setVisibility(View.GONE);

                // A user who already reviewed cannot rate again from this page.
                if (isMyReviewFlag) {
                    mRateCourseButton.setVisibility(View.GONE);
                    mRatingSeparator.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (allowReviews) {
            // Reviews are allowed but there are no ratings yet. The list is shown only if it holds
            // the user's own review; otherwise it shows the empty label.
            findViewById(R.id.ratings_child_container).setVisibility(View.GONE);
            findViewById(R.id.no_review_label).setVisibility(View.VISIBLE);
            mRateCourseButton.setText(getString(R.string.rate_now));
            if (mReviewsAdapter == null) {
                mReviewsAdapter = new ReviewAdapter(this, mReviewsList, mCourse.getBookId(), false);
                mReviewsRecyclerView.setAdapter(mReviewsAdapter);
            } else {
                mReviewsAdapter.updateEntries();
            }

            if (isMyReviewFlag) {
                findViewById(R.id.no_review_label).setVisibility(View.GONE);
                mRateCourseButton.setVisibility(View.GONE);
                mReviewsRecyclerView.setVisibility(View.VISIBLE);
            } else {
                mReviewsRecyclerView.setVisibility(View.GONE);
            }
            mViewAllReviewButton.setVisibility(View.GONE);
            mRatingSeparator.setVisibility(View.GONE);
        } else {
            // Reviews are off for this course or org, so the label, divider and container are all
            // removed.
            findViewById(R.id.ratings_container).setVisibility(View.GONE);
            findViewById(R.id.ratings_label).setVisibility(View.GONE);
            findViewById(R.id.ratings_divider).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the page from mCourse and the parsed fields. It must run on the UI thread after a
     * successful load. It also sets up pricing, reviews, and either the package grid or the item
     * tree.
     */
    private void setUpUI() {
        /**
         *  set course name
         */
        mTitle = mCourse.getTitle();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
        }

        // Language and instructor lines are built as small HTML strings with a coloured value and
        // rendered through Html.fromHtml. A missing instructor hides its line, but an empty
        // language just leaves the line unset.
        if (!mCourse.getDisplayLanguage().isEmpty()) {
            String content = "Language: <span style=\"color:#08A3F5\">" + mCourse.getDisplayLanguage() + "</span>";
            mLanguageTextView.setText(Html.fromHtml(content));
        }

        if (!mCourse.getPublisher().isEmpty()) {
            String content = "Instructor: <span style=\"color:#08A3F5\">" + mCourse.getPublisher() + "</span>";
            mInstructorTextView.setText(Html.fromHtml(content));
        } else
            mInstructorTextView.setVisibility(View.GONE);

        // The short description is HTML loaded into a WebView with the org domain as base URL, so
        // relative links and images resolve against it. A scheme is prefixed when the domain
        // string lacks one.
        if (!mShortDescription.isEmpty()) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mShortDescriptionWebView.getSettings().setMixedContentMode(0);
            }
            String baseUrl = getResources().getString(R.string.org_domain_name);

            if (!baseUrl.contains("http")) {
                baseUrl = "https://" + baseUrl;
            }
            mShortDescriptionWebView.loadDataWithBaseURL(baseUrl,
                    mShortDescription, "text/html", "UTF-8", null);
            mShortDescriptionWebView.setVisibility(View.VISIBLE);

        }

        // The enrolled count is shown only when positive.
        if (mCourse.getUserCount() > 0) {
            String userCount = "Enrolled Learners: <span style=\"color:#08A3F5\">" + mCourse.getUserCount() + "</span>";
            mUserCountTextView.setText(Html.fromHtml(userCount));
            mUserCountTextView.setVisibility(View.VISIBLE);
        }

        // Preview is offered only for courses with a sample. INVISIBLE keeps its space in the
        // layout.
        if (mCourse.isSample()) {
            mCoursePreviewButton.setVisibility(View.VISIBLE);
        } else {
            mCoursePreviewButton.setVisibility(View.INVISIBLE);
        }
        mCourseBuyButton.setVisibility(View.VISIBLE);

        // load image using Glide
        GlideRequests mGlideRequest = GlideApp.with(this);
        // The thumbnail is loaded twice: once blurred (radius 25, sampling 1) as the backdrop and
        // once sharp in front. Both use a cross-fade.
        mGlideRequest.load(mCourse.getThumbnailUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(25, 1)))
                .into(mCourseThumbnailBg);
        mGlideRequest.load(mCourse.getThumbnailUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mCourseThumbnail);
        // Pricing runs before reviews. It decides the buy button label, preview visibility and
        // variant pickers.
        setUpCoursePricing();

        // Nested scrolling is turned off so the lists scroll with the outer NestedScrollView
        // instead of on their own.
        mReviewsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mReviewsRecyclerView.setNestedScrollingEnabled(false);
        setUpReviewUI();

        // Packages show member courses in a grid whose column count comes from a resource. Each
        // card calls back into onItemClick.
        if (isPackage) {
            mItemsLabel.setText(getString(R.string.package_items));
            mPackageCourseList.setLayoutManager(
                    new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));
            mPackageCourseList.setNestedScrollingEnabled(false);
            CourseAdapter courseAdapter = new CourseAdapter(this, mPackageCoursesList, mCurrencySymbol, true, this);
            mPackageCourseList.setAdapter(courseAdapter);
            mPackageCourseList.setVisibility(View.VISIBLE);
            mCourseItemsRecyclerView.setVisibility(View.GONE);
            mPackageTagTextView.setVisibility(View.VISIBLE);
        } else {
            mItemsLabel.setText(getString(R.string.course_items));

            // The item tree is shown only when the response had items. The library's tap-to-toggle
            // and accordion options are both switched off.
            if (mCourseItems != null && mCourseItems.size() > 0) {
                mCourseItemsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                mCourseItemsRecyclerView.setNestedScrollingEnabled(false);
                mCourseItemsListAdapter = new CourseItemsListAdapter(this, mCourseItems, mCourseItemsRecyclerView);
                mCourseItemsRecyclerView.setAdapter(mCourseItemsListAdapter);

                mCourseItemsRecyclerView.setToggleItemOnClick(false);
                mCourseItemsRecyclerView.setAccordion(false);
                mCourseItemsRecyclerView.openTill(0);
                mCourseItemsRecyclerView.setVisibility(View.VISIBLE);
            }
            mPackageCourseList.setVisibility(View.GONE);
            mPackageTagTextView.setVisibility(View.GONE);
        }

        // The app bar is revealed half a second after setup, on the main thread through a Handler
        // bound to its looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAppBarLayout.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    /**
     * Three cases. An owned course shows the status label and no pickers. A course with product
     * variants gets two linked spinners, starting on the first product and its first validity. A
     * plain course shows its own price.
     */
    private void setUpCoursePricing() {
        final ArrayList<ProductVariant> variants = mCourse.getProductVariants();
        if (mBuyButtonLabel != null) {
            mCourseBuyButton.setText(mBuyButtonLabel);
            mCoursePreviewButton.setVisibility(View.INVISIBLE);
            mProductVariantLayout.setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
            mValidityVariantLayout.setVisibility(View.GONE);
            updateValidityLabel(false);
        } else if (variants != null && variants.size() > 0) {
            mProductVariantLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.divider).setVisibility(View.VISIBLE);
            mValidityVariantLayout.setVisibility(View.VISIBLE);
            ProductVariantAdapter adapter = new ProductVariantAdapter(this, R.layout.spinner_item, variants);
            mProductVariantSpinner.setAdapter(adapter);
            mProductVariantSpinner.setSelection(0);
            VVAdapter = new ValidityVariantAdapter(this, R.layout.spinner_item,
                    variants.get(0).getValidityVariants());
            mValidityVariantSpinner.setAdapter(VVAdapter);
            mValidityVariantSpinner.setSelection(0);
            // The first validity of the first product sets the opening price, matching the default
            // selection of both spinners.
            ValidityVariant vv = (ValidityVariant) variants.get(0).getValidityVariants().get(0);
            updatePrice(vv.getPrice(), vv.getMrp());
            // Changing the product swaps the validity spinner's data to that product's list,
            // resets it to the first entry and reprices from that entry.
            mProductVariantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                    if (VVAdapter != null) {
                        VVAdapter.updateData(variants.get(pos).getValidityVariants());
                    }
                    mValidityVariantSpinner.setSelection(0);
                    ValidityVariant vv = (ValidityVariant) variants.get(pos).getValidityVariants().get(0);
                    updatePrice(vv.getPrice(), vv.getMrp());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Changing the validity reprices from the chosen entry. The buy handler reads both
            // spinners' selections again at tap time.
            mValidityVariantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                    ValidityVariant vv = (ValidityVariant) adapterView.getItemAtPosition(pos);
                    updatePrice(vv.getPrice(), vv.getMrp());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Pickers with a single choice are hidden. For example, one product with one validity
            // hides both rows; one product with three validities hides only the product row.
            if (adapter.getCount() == 1) {
                mProductVariantLayout.setVisibility(View.GONE);
                findViewById(R.id.divider).setVisibility(View.GONE);
                if (VVAdapter.getCount() == 1) {
                    mValidityVariantLayout.setVisibility(View.GONE);
                    updateValidityLabel(false);
                } else
                    updateValidityLabel(true);
            } else
                updateValidityLabel(true);
        } else {
            // Not owned and no variants: the price comes straight from the course fields.
            mProductVariantLayout.setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
            mValidityVariantLayout.setVisibility(View.GONE);
            updatePrice(mCourse.getPrice(), mCourse.getMrp());
            updateValidityLabel(false);
        }
    }

    /**
     * Builds the validity line from the validity type. For example, type "days" with validity "30"
     * gives "Validity Period: 30 days". "date" and "date,viewingHours" give "Valid Till",
     * "viewingHours" appends " hours", and "days,viewingHours" shows the raw value. Any other type
     * leaves the string empty.
     */
    private void updateValidityLabel(boolean hide) {
        String validityCheck = "";
        if (!mCourse.getValidity().isEmpty()) {

            if (mCourse.getValidityType().equalsIgnoreCase("date") || mCourse.getValidityType().equalsIgnoreCase("date,viewingHours"))
                validityCheck = "Valid Till: <span style=\"color:#08A3F5\">" + mCourse.getValidity() + "</span>";

            else if (mCourse.getValidityType().equalsIgnoreCase("viewingHours"))
                validityCheck = "Viewing Time: <span style=\"color:#08A3F5\">" + mCourse.getValidity() + " hours</span>";

            else if (mCourse.getValidityType().equalsIgnoreCase("days"))
                validityCheck = "Validity Period: <span style=\"color:#08A3F5\">" + mCourse.getValidity() + " days</span>";

            else if (mCourse.getValidityType().equalsIgnoreCase("days,viewingHours"))
                validityCheck = "Validity: <span style=\"color:#08A3F5\">" + mCourse.getValidity() + "</span>";
        }

        // The line is hidden when there is no known type or when the course uses product variants.
        if (validityCheck.isEmpty() || mCourse.isProductVariant()) {
            mValidityTextView.setVisibility(View.GONE);
        } else {
            mValidityTextView.setText(Html.fromHtml(validityCheck));
            mValidityTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the buy button for a given price pair. When either price or mrp is the exact string
     * "0", the label is "ADD" instead of "BUY" plus currency and price. For example, price "499"
     * with symbol "$" gives "BUY $499".
     */
    private void updatePrice(String price, String mrp) {
        // Courses opened from a package hide the buy button unless they are available on Android.
        // The owned-status label is not checked on this branch.
        if (isPackageCourse) {
            if (mCourse.isAvailableOnAndroid()) {
                mCourseBuyButton.setVisibility(View.VISIBLE);
                if (price.equals("0") || mrp.equals("0")) {
                    mCourseBuyButton.setText("ADD");
                } else {
                    mCourseBuyButton.setText("BUY " + mCurrencySymbol + price);
                }
            } else {
                mCourseBuyButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // For other courses, an owned-status label always wins over the price. A free course
            // also hides the preview button.
            if (mBuyButtonLabel != null) {
                mCourseBuyButton.setText(mBuyButtonLabel);
                mCoursePreviewButton.setVisibility(View.INVISIBLE);
            } else {
                if (price.equals("0") || mrp.equals("0")) {
                    mCourseBuyButton.setText("ADD");
                    mCoursePreviewButton.setVisibility(View.INVISIBLE);
                } else {
                    mCourseBuyButton.setText("BUY " + mCurrencySymbol + price);
                }
            }
        }
    }

    /**
     * Loads everything the page shows. The course description comes first, then its top three
     * reviews. It returns the string "true" only when both calls return 200 and parse without
     * error; every other outcome returns "false" and shows an error toast.
     */
    private class getItemDataFromServer extends AsyncTask<String, Void, String> {

        /**
         * The content is hidden and the spinner shown while loading. onPostExecute reveals the
         * content only on success.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            mMainContainer.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... bookId) {

            // Starts with a placeholder status, so a thrown IOException or IllegalStateException
            // falls through to the non-200 path.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> parms = new HashMap<>();
            if (mCountryCode != null) {
                parms.put("country", mCountryCode);
            }
            try {
                // The web id is URL-encoded as a path segment. For example, "my course" becomes
                // "my+course".
                String encodedURL = URLEncoder.encode(bookId[0], "UTF-8");
                serviceResponse = ApiClient.doGetRequest("courses/description/" + encodedURL, parms);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject resourcesObject = new JSONObject(serviceResponse.getResponse());
                    // Only the first element of "data" is used.
                    JSONObject resultJson = resourcesObject.getJSONArray("data")
                            .getJSONObject(0);

                    isFav = resultJson.optBoolean("wishlist", false);

                    // Reviews are governed by the course's allowReviews only when a rating block
                    // exists. Without one, allowReviews keeps its earlier value and mRatingsObj
                    // stays as before.
                    if (resultJson.has("rating")) {
                        mRatingsObj = resultJson.getJSONObject("rating");
                        allowReviews = resultJson.getJSONObject("galridex:resource")
                                .optBoolean("galridex:allowReviews", true);
                    }

                    // Discussion permission needs both the org switch read in onCreate and the
                    // course flag, which defaults to true.
                    allowDiscussions = isDiscussionEnabledInOrg && resultJson.getJSONObject("galridex:resource")
                            .optBoolean("galridex:allowDiscussions", true);

                    // A valid user report marks the course as already available to the user. Its
                    // status string becomes the buy button label; without one the button buys.
                    mBuyButtonLabel = null;
                    if (resourcesObject.has("userReport")) {
                        final JSONObject userReport = resourcesObject.getJSONObject("userReport");
                        boolean isValidReport = userReport.optBoolean("isValid", true);
                        if (isValidReport) {
                            mBuyButtonLabel = userReport.optString("status", null);
                        }
                    }
                    // The course entity is parsed with the same country code so its prices match
                    // the country sent in the request.
                    mCourse = Utility.parseCourseResponse(resultJson, mCountryCode);
                    mShortDescription = resultJson.getJSONObject("galridex:resource")
                            .optString("galridex:shortDescription", "");
                    // A course whose resource has "galridex:items" is treated as a single course
                    // with a two-level item tree. Otherwise a "package" course type reads its
                    // member courses from "courses".
                    if (resultJson.getJSONObject("galridex:resource").has("galridex:items")) {
                        isPackage = false;
                        JSONArray mCourseTocItemsJsonArray = resultJson.getJSONObject("galridex:resource")
                                .getJSONArray("galridex:items");
                        mCourseItems = new ArrayList<>();

                        // Each top-level item becomes a TOC entity. If its "items" value is an
                        // array, each child is also parsed, marked as a sub-item and attached.
                        // Deeper levels are not read.
                        for (int i = 0; i < mCourseTocItemsJsonArray.length(); i++) {
                            JSONObject tempJson = mCourseTocItemsJsonArray.getJSONObject(i);
                            CourseTocEntity tempEntity = getCourseTocItems(tempJson);

                            if (tempJson.has("items")) {
                                if (tempJson.get("items") instanceof JSONArray) {
                                    JSONArray mTempJsonArray = tempJson.getJSONArray("items");
                                    ArrayList<CourseTocEntity> mChildItemList = new ArrayList<>();
                                    for (int j = 0; j < mTempJsonArray.length(); j++) {
                                        JSONObject tempSubJson = mTempJsonArray.getJSONObject(j);
                                        CourseTocEntity subTempEntity = getCourseTocItems(tempSubJson);
                                        subTempEntity.setSubItem(true);

                                        mChildItemList.add(subTempEntity);
                                    }
                                    tempEntity.addChildren(mChildItemList);
                                }
                            }
                            mCourseItems.add(tempEntity);
                        }

                    } else if (mCourse.getCourseType().equalsIgnoreCase("package")) {
                        isPackage = true;
                        openPackageCoursesFlag = resultJson.getJSONObject("galridex:resource")
                                .optBoolean("galridex:showDescriptionInternalCourses", false);
                        // Member courses replace those of a package shown before.
                        mPackageCoursesList.clear();
                        JSONArray mCourseJsonArray = resultJson.getJSONArray("courses");
                        for (int i = 0; i < mCourseJsonArray.length(); i++) {
                            JSONObject courseJSON = mCourseJsonArray.getJSONObject(i);
                            BookEntity bookEntity = Utility.parseCourseResponse(courseJSON, mCountryCode);
                            mPackageCoursesList.add(bookEntity);
                        }
                    }
                    // The how-to-use HTML defaults to empty, which makes the read-more screen omit
                    // it.
                    mHowToUseHtml = resultJson.getJSONObject("galridex:resource")
                            .optString("galridex:howtouse", "");

                    // The same map is reused for the reviews request after clearing the country
                    // parameter. It asks for the first three reviews.
                    parms.clear();
                    parms.put("limit", "3");
                    parms.put("skip", "0");
                    ServiceResponse reviewResponse = ApiClient.doGetRequest("/courses/" + mCourse.getBookId()
                            + "/description/reviews/get", parms);

                    // A non-200 reviews response skips the return here, so the whole load reports
                    // failure even though the course itself was parsed.
                    if (reviewResponse.getStatusCode() == 200) {
                        JSONObject responseString = new JSONObject(reviewResponse.getResponse());
                        processReviews(responseString);
                        return "true";
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
            return "false";
        }

        protected void onPostExecute(String postExecuteResultString) {

            super.onPostExecute(postExecuteResultString);

            // The "true" and "false" strings are this task's own result values.
            if (postExecuteResultString.equals("true")) {
                mCourseDescription = mCourse.getDescription();
                // The description counts as empty when it is null, blank or the literal "{}". In
                // that case its container, label and divider are hidden. Otherwise Jsoup strips
                // the HTML to plain body text for the preview.
                if (mCourseDescription != null && mCourseDescription.length() > 0 && !mCourseDescription.equals("{}")) {
                    Document mDocument = Jsoup.parse(mCourseDescription);
                    mDescriptionText.setText(mDocument.body().text());
                } else {
                    findViewById(R.id.description_container).setVisibility(View.GONE);
                    findViewById(R.id.description_label).setVisibility(View.GONE);
                    findViewById(R.id.description_divider).setVisibility(View.GONE);
                }
                // Redraws the menu so the heart icon reflects the wishlist flag just loaded.
                invalidateOptionsMenu();
                setUpUI();

                mMainContainer.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(StoreCourseDetailActivity.this,
                        getResources().getString(R.string.error_message),
                        Toast.LENGTH_SHORT).show();
            }
            // The progress bar is hidden on both success and failure. On failure the content stays
            // invisible.
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the wishlist add or remove request for the course id in the first argument, chosen by
     * the second argument ("true" adds). There is no onPostExecute, so the menu state set in
     * updateWishList is left as is.
     */
    public class UpdateWishlistTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {

            try {
                if (strings[1].equals("true")) {
                    ApiClient.doPostRequest("wishlist/" + strings[0] + "/add", new HashMap<>());

                } else {
                    ApiClient.doPostRequest("wishlist/" + strings[0] + "/remove", new HashMap<>());

                }
                return null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "false";

        }
    }

    /**
     * Opens a member course of a package in a new instance of this activity. IS_PACKAGE_COURSE
     * makes that instance price it through the package branch of updatePrice. Members that are not
     * openable are ignored silently.
     */
    @Override
    public void onItemClick(BookEntity item) {
        if (openPackageCoursesFlag || item.isAvailableOnAndroid()) {
            Intent mIntent = new Intent(StoreCourseDetailActivity.this, StoreCourseDetailActivity.class);
            mIntent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
            mIntent.putExtra("ITEM_TYPE", item.getProductType());
            mIntent.putExtra("IS_PACKAGE_COURSE", true);
            startActivity(mIntent);
        }
    }

    /**
     * Callback from the review sheet. Any earlier post still running is cancelled before this one
     * starts.
     */
    @Override
    public void postReview(String text, int mCurrentRating) {
        if (mPostReviewTask != null)
            mPostReviewTask.cancel(true);
        mPostReviewTask = new PostReviewTask(mCurrentRating);
        mPostReviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
    }

    /**
     * Posts a review, then re-reads the top three reviews so setUpReviewUI can redraw with the new
     * one. The rating is passed through the constructor and the text as the task argument.
     */
    public class PostReviewTask extends AsyncTask<String, Void, String> {

        int rating;

        private PostReviewTask(int mCurrentRating) {
            this.rating = mCurrentRating;
        }

        @Override
        protected String doInBackground(String... strings) {

            try {

                // Connectivity is checked inside the task and reported as "no_internet", so
                // onPostExecute can dismiss the sheet with a specific toast.
                if (!Utility.isInternetConnected(StoreCourseDetailActivity.this)) {
                    return "no_internet";
                }
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> jsonParams = new HashMap<>();
                // The star rating is sent as a string form parameter next to the review text.
                jsonParams.put("rating", String.valueOf(rating));
                jsonParams.put("text", strings[0]);
                serviceResponse = ApiClient.doPostRequest(
                        "/courses/" + mCourse.getBookId() + "/review/add", jsonParams);

                // The reviews are re-fetched only after the add call returns 200. processReviews
                // then replaces mReviewsList, so the user's review appears first and
                // isMyReviewFlag becomes true.
                if (serviceResponse.getStatusCode() == 200) {
                    jsonParams.clear();
                    jsonParams.put("limit", "3");
                    jsonParams.put("skip", "0");
                    ServiceResponse reviewResponse = ApiClient.doGetRequest("/courses/" + mCourse.getBookId()
                            + "/description/reviews/get", jsonParams);
                    if (reviewResponse.getStatusCode() == 200) {
                        JSONObject responseString = new JSONObject(reviewResponse.getResponse());
                        processReviews(responseString);
                        return "true";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The sheet's button is re-enabled on every outcome. Skipping this when finishing
            // avoids touching a fragment of a closing activity.
            if (mAddReviewBottomSheet != null && !isFinishing())
                mAddReviewBottomSheet.enableButton();

            if (s.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(StoreCourseDetailActivity.this);
                finish();
            } else if (s.equals("true")) {
                if (mAddReviewBottomSheet != null)
                    mAddReviewBottomSheet.dismiss();
                // Success dismisses the sheet and redraws ratings and reviews. A generic failure
                // leaves the sheet open with the text still in it and only shows an error toast.
                setUpReviewUI();
            } else if (s.equals("no_internet")) {
                if (mAddReviewBottomSheet != null)
                    mAddReviewBottomSheet.dismiss();
                Toast.makeText(StoreCourseDetailActivity.this,
                        getString(R.string.no_internet_connection2),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(StoreCourseDetailActivity.this,
                        getResources().getString(R.string.error_message),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds one TOC entry from an item JSON. "type", "id" and "title" are required, and a missing
     * one throws, which makes the whole load fail. Progress fields get fixed defaults because this
     * is a store view, not the user's progress.
     */
    private CourseTocEntity getCourseTocItems(JSONObject resultJson) throws JSONException {
        CourseTocEntity mCourseTocItems = new CourseTocEntity(0);
        mCourseTocItems.setType(resultJson.getString("type"));
        mCourseTocItems.setId(resultJson.getString("id"));
        mCourseTocItems.setTitle(resultJson.getString("title"));
        mCourseTocItems.setCompleted(false);
        mCourseTocItems.setEnabled(true);
        mCourseTocItems.setTotalTimeSpent(100);
        // Video items also get a start position of 0 and a video type defaulting to "upload".
        if (resultJson.getString("type").equalsIgnoreCase("video")) {
            mCourseTocItems.setVideoSeekPosition(0L);
            mCourseTocItems.setVideoType(resultJson.optString("videoType", "upload"));
        }
        mCourseTocItems.setPostId("");
        mCourseTocItems.setCommentId("");
        mCourseTocItems.setPostInstruction(resultJson.optString("instructions", ""));
        mCourseTocItems.setActivityDataJson("");
        return mCourseTocItems;
    }

    /**
     * Refills mReviewsList in place so the adapter bound to it sees the new contents. The user's
     * own review, when present, is added first and flagged as theirs. The other reviews follow in
     * server order.
     */
    private void processReviews(JSONObject responseString) throws JSONException {

        if (mReviewsList == null) {
            mReviewsList = new ArrayList<>();
        } else {
            mReviewsList.clear();
        }
        // Review timestamps are parsed as ISO-style UTC strings with milliseconds and a literal
        // 'Z'. The formatter is set to UTC to match that suffix.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (responseString.has("userReview")) {
            isMyReviewFlag = true;
            mReviewsList.add(Utility.parseCourseReviews(
                    responseString.getJSONObject("userReview"), formatter, isMyReviewFlag));
        }
        // "data" is required. If it is missing, a JSONException is thrown to the caller, which
        // then reports failure.
        JSONArray mArray = responseString.getJSONArray("data");

        for (byte i = 0; i < mArray.length(); i++) {
            JSONObject tempJSON = mArray.getJSONObject(i);
            mReviewsList.add(Utility.parseCourseReviews(tempJSON, formatter, false));
        }
    }

    /**
     * Called by the package grid's CourseAdapter at its last card. A package's courses all come with
     * the page, so nothing more loads; the adapter's static flag is released for the other grids.
     */
    @Override
    public void loadMoreData(boolean isSortedByRating) {
        CourseAdapter.isLoading = false;
    }

    /**
     * Always 0, since this page only ever shows the first page of reviews.
     */
    @Override
    public int getSkipCount() {
        return 0;
    }
}
