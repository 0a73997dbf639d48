/*
 * Loads one store course from the server by an id taken from the launching intent and shows its
 * header, a three-tab pager and buy, preview and share actions. onCreate sends its own intent
 * through onNewIntent, which works out the id and starts LoadCourseMetatask. That task fetches and
 * parses the course on a worker thread into activity fields (mCourse, mCourseItems,
 * mCourseTocItems, mSampleSectionIds, hasSample, mHowToUseHtml). Back on the main thread it turns
 * the description into plain text and calls setUpUI, which fills the views and builds the pager
 * whose fragments read those same fields. The buttons and the share action read mCourse and the
 * JSON arrays, so they depend on a load that has succeeded.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.fragments.StoreCourseDescriptionFragment;
import com.galridex.reader.fragments.StoreCourseTocFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class StoreCourseDetailActivity2 extends AppCompatActivity {

    private SessionUtility prefs;
    private Toolbar mToolbar;
    private String mCurrencySymbol = "";
    /**
     * Stays null unless the session says a country code is required; when null, no "country" query
     * parameter is sent and null is passed to parseCourseResponse.
     */
    private String mCountryCode;

    private Button mCourseBuyButton, mCoursePreviewButton;
    private ProgressBar mProgressBar;

    private String mTitle = "";
    private BookEntity mCourse;
    private ArrayList<CourseTocEntity> mCourseItems;

    private AppBarLayout mAppBarLayout;

    private LoadCourseMetatask mLoadCourseMetatask;

    /**
     * Runs course loads one after another so that two loads never write the shared fields at once.
     */
    private static final Executor COURSE_LOAD_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Counts adapters built by setUpUI so each load gets its own fragment ids.
     */
    private long mPagerGeneration = 0;

    /**
     * Set from "sampleAvailable" by the background task; it decides whether the preview button is
     * shown and is passed on as IS_SAMPLE.
     */
    private boolean hasSample = false;

    /**
     * Assigned only when a sample is available and the response has "sampleSectionIds".
     */
    private JSONArray mSampleSectionIds;
    /**
     * Raw top-level items of "galridex:resource"; kept as JSON so the preview can pass them on as a
     * string.
     */
    private JSONArray mCourseTocItems;

    private ImageView mCourseThumbnail;
    private TextView mInstructorTextView, mTitleTextView, mLanguageTextView, mValidityTextView;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    private String mType;
    private String mHowToUseHtml = "";

    /**
     * Holds plain text once onPostExecute has stripped the HTML; the Description tab reads it.
     */
    private String mCourseDescription = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_course_detail2);

        prefs = SessionUtility.getInstance(this);
        if (prefs.isCountryCodeRequired()) {
            mCountryCode = prefs.getCountryCode();
        }
        mCurrencySymbol = prefs.getCurrencySymbol();
        // An empty stored symbol falls back to the app's default currency_symbol string resource.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = this.getResources().getString(R.string.currency_symbol);
        }
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("");
        }

        mProgressBar = findViewById(R.id.course_description_progress_bar);
        mCourseBuyButton = findViewById(R.id.course_buy_button);
        mCoursePreviewButton = findViewById(R.id.course_preview_button);

        mCourseThumbnail = (ImageView) findViewById(R.id.course_thumbnail);

        mViewPager = findViewById(R.id.pager);
        mTabLayout = findViewById(R.id.tab_layout);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar);

        mInstructorTextView = (TextView) findViewById(R.id.instructor_text);
        mTitleTextView = (TextView) findViewById(R.id.course_title);
        mLanguageTextView = (TextView) findViewById(R.id.language_text);
        mValidityTextView = (TextView) findViewById(R.id.validity_text);

        mCourseBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //The product is added to the shopping cart.
                ShoppingCartUtil.addProductToCart(mCourse, StoreCourseDetailActivity2.this, true);
            }
        });

        mCoursePreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StoreCourseDetailActivity2.this, CourseTocActivity.class);
                // CourseTocActivity gets the sample ids and TOC items as JSON strings; this button
                // is visible only when hasSample is true and neither the price nor the MRP is "0".
                intent.putExtra("IS_DOWNLOADED", false);
                intent.putExtra("TITLE", mTitle);
                intent.putExtra("COURSE_ID", mCourse.getBookId());
                intent.putExtra("COURSE_TYPE", mCourse.getCourseType());
                intent.putExtra("IS_SAMPLE", hasSample);
                intent.putExtra("SAMPLE_SECTIONS", mSampleSectionIds != null ? mSampleSectionIds.toString() : "[]");
                intent.putExtra("COURSE_TOC_ITEMS", mCourseTocItems.toString());

                startActivity(intent);
            }
        });

        // Routing the first intent through onNewIntent means the first launch and any later
        // delivered intent share the same id extraction and loading.
        onNewIntent(getIntent());

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Store Course detail Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Utility.isCountly(this))
            Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        if (Utility.isCountly(this))
            Countly.sharedInstance().onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mLoadCourseMetatask != null) {
            // Cancelling keeps a load that is still running from updating the views of a destroyed
            // activity, because AsyncTask skips onPostExecute for a cancelled task.
            mLoadCourseMetatask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stays "" when there is neither an extra nor data, so the request then targets
        // "courses/description/" with an empty id.
        String webUrlId = "";

        if (intent.hasExtra("ITEM_TYPE")) {
            mType = intent.getStringExtra("ITEM_TYPE");
        } else {
            mType = "courses";
        }

        if (intent.hasExtra("COURSE_WEB_URL")) {
            webUrlId = intent.getStringExtra("COURSE_WEB_URL");
        } else {
            String data = intent.getDataString();
            if (data != null && data.length() > 0) {
                // Use the last path segment of the deep link as the course id
                String lastSegment = intent.getData().getLastPathSegment();
                webUrlId = lastSegment != null ? lastSegment : data.substring(data.lastIndexOf("/") + 1);
            }
        }

        if (mLoadCourseMetatask != null) {
            mLoadCourseMetatask.cancel(true);
        }
        mLoadCourseMetatask = new LoadCourseMetatask();
        mLoadCourseMetatask.executeOnExecutor(COURSE_LOAD_EXECUTOR, webUrlId);
        super.onNewIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
        MenuItem search = menu.findItem(R.id.store_search);
        search.setVisible(false);

        View cartItem = menu.findItem(R.id.store_cart_item).getActionView();
        TextView cartCount = (TextView) cartItem.findViewById(R.id.txtCount);
        // The badge count is read from the shared cart fragment only when the menu is built, and
        // it is hidden when the cart is empty.
        if (ShoppingCartFragment.getInstance().getCartItems().size() > 0) {
            cartCount.setVisibility(View.VISIBLE);
            cartCount.setText(Integer.toString(ShoppingCartFragment.getInstance().getCartItems().size()));
        } else {
            cartCount.setVisibility(View.GONE);
        }
        // Clicks on a custom action view don't reach onOptionsItemSelected, so the same empty-cart
        // check and dialog logic is repeated here.
        cartItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ShoppingCartFragment orderDialog = ShoppingCartFragment.getInstance();

                if (orderDialog.isCartEmpty()) {
                    Toast.makeText(StoreCourseDetailActivity2.this, "Cart is empty.", Toast.LENGTH_SHORT).show();
                } else {
                    orderDialog.show(StoreCourseDetailActivity2.this.getSupportFragmentManager(),"Order Dialog Fragment");
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.share:
                // mTitle is set only in setUpUI, so sharing works only after a successful load;
                // until then the user gets the generic error toast.
                if (mTitle != null && mTitle.length() > 0) {
                    BranchUtil branch = new BranchUtil();
                    branch.shareProductLinkWithBranch(StoreCourseDetailActivity2.this, mTitle, mCourse.getWebUrlId(), "courses", mCourse.getThumbnailUrl());
                } else {
                    Toast.makeText(StoreCourseDetailActivity2.this, this.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.store_cart_item:
                final ShoppingCartFragment orderDialog = ShoppingCartFragment.getInstance();

                if (orderDialog.isCartEmpty()) {
                    Toast.makeText(StoreCourseDetailActivity2.this, "Cart is empty.", Toast.LENGTH_SHORT).show();
                } else {
                    orderDialog.show(StoreCourseDetailActivity2.this.getSupportFragmentManager(),"Order Dialog Fragment");
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // When no other activity is left in the stack, the home screen is started first so that
        // going back does not leave the app.
        if (Utility.isLastActivityInStack(this)) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    private class LoadCourseMetatask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the fetch, so the progress bar shows while the
            // request is in flight.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            // Starts at NULL_STATUS_CODE so that a request which throws leaves a non-200 status
            // and the task returns "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> queryParams = new HashMap<String, String>();
            if (mCountryCode != null) {
                queryParams.put("country", mCountryCode);
            }
            try {
                // The id is URL-encoded so it stays in one path segment; for example "a b" becomes
                // "a+b".
                response = ApiClient.doGetRequest("courses/description" + "/" + URLEncoder.encode(params[0], "UTF-8"), queryParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    JSONObject courseObject = new JSONObject(response.getResponse());
                    JSONArray dataArray = courseObject.getJSONArray("data");
                    // Only the first element of "data" is used.
                    JSONObject mObject = dataArray.getJSONObject(0);

                    hasSample = mObject.optBoolean("sampleAvailable", false);
                    mSampleSectionIds = null;

                    if (hasSample && mObject.has("sampleSectionIds")) {
                        mSampleSectionIds = mObject.getJSONArray("sampleSectionIds");
                    }

                    // A missing "galridex:resource" or "galridex:items" throws JSONException, which
                    // makes the whole load return "false".
                    mCourseTocItems = mObject.getJSONObject("galridex:resource").getJSONArray("galridex:items");
                    mHowToUseHtml = mObject.getJSONObject("galridex:resource").optString("galridex:howtouse", "");

                    mCourse = Utility.parseCourseResponse(mObject, mCountryCode);
                    mCourseItems = new ArrayList<>();

                    // Only two levels are read: top-level items and their direct "items" children,
                    // which are flagged as sub-items and attached to the parent.
                    for (int i = 0; i < mCourseTocItems.length(); i++) {
                        JSONObject object = mCourseTocItems.getJSONObject(i);
                        CourseTocEntity tocEntity = getCourseTocItems(object);

                        // A non-array "items" value is ignored, and the entry is added without
                        // children.
                        if (object.has("items") && object.get("items") instanceof JSONArray) {
                            JSONArray subItems = object.getJSONArray("items");
                            ArrayList<CourseTocEntity> subCourseTocItems = new ArrayList<>();
                            for (int j = 0; j < subItems.length(); j++) {
                                CourseTocEntity subItem = getCourseTocItems(subItems.getJSONObject(j));
                                subItem.setSubItem(true);
                                subCourseTocItems.add(subItem);
                            }

                            tocEntity.addChildren(subCourseTocItems);
                        }

                        mCourseItems.add(tocEntity);
                    }

                    // The result is passed as the string "true" or "false" and compared by equals
                    // in onPostExecute.
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }


        private CourseTocEntity getCourseTocItems(JSONObject object) throws JSONException {
            // Every entry gets fixed defaults (not completed, enabled, time spent 100, empty post,
            // comment and activity data). A missing type, id or title throws and fails the whole
            // load. Video entries start at seek 0, with videoType "upload" when none is given.
            CourseTocEntity item = new CourseTocEntity(0);
            item.setType(object.getString("type"));
            item.setId(object.getString("id"));
            item.setTitle(object.getString("title"));
            item.setCompleted(false);

            item.setEnabled(true);
            item.setTotalTimeSpent(100);

            if (object.getString("type").equalsIgnoreCase("video")) {
                item.setVideoSeekPosition(0L);
                item.setVideoType(object.optString("videoType", "upload"));
            }

            item.setPostId("");
            item.setCommentId("");
            item.setPostInstruction(object.optString("instructions", ""));
            item.setActivityDataJson("");
            return item;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mProgressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                mCourseDescription = mCourse.getDescription();

                // Skips an empty or "{}" description. Otherwise Jsoup keeps only the body text, so
                // "<p>Learn <b>Java</b></p>" becomes "Learn Java".
                if (mCourseDescription != null && mCourseDescription.length() > 0 && !mCourseDescription.equals("{}")) {
                    Document document = Jsoup.parse(mCourseDescription);
                    mCourseDescription = document.body().text();
                }

                // setUpUI runs only after a successful parse, because it and the pager fragments
                // dereference mCourse and mCourseItems.
                setUpUI();
            } else {
                Toast.makeText(StoreCourseDetailActivity2.this, StoreCourseDetailActivity2.this.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class PagerAdapter extends FragmentPagerAdapter {
        /**
         * The list order sets the tab order, and getItem matches on these exact strings, so a
         * title changed here must be changed there too.
         */
        private ArrayList<String> TITLES = new ArrayList<>();

        private final long mGeneration = mPagerGeneration;

        @Override
        public long getItemId(int position) {
            return mGeneration * TITLES.size() + position;
        }

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            TITLES.add("Desceiption");
            TITLES.add("Course Contents");
            TITLES.add("How to use");
        }

        @Override
        public Fragment getItem(int position) {
            if (TITLES.get(position).equals("Desceiption")) {

                Fragment fragment = new StoreCourseDescriptionFragment();
                Bundle args = new Bundle();
                args.putString("ITEM_DESCRIPTION", mCourseDescription);
                fragment.setArguments(args);
                return fragment;
            } else if (TITLES.get(position).equals("Course Contents")) {
                Fragment fragment = new StoreCourseTocFragment();
                Bundle args = new Bundle();
                // The parsed TOC list is handed to the contents tab through the fragment
                // arguments.
                args.putSerializable("ITEM_LIST", mCourseItems);
                fragment.setArguments(args);
                return fragment;
            } else if (TITLES.get(position).equals("How to use")) {
                Fragment fragment = new StoreCourseDescriptionFragment();
                Bundle args = new Bundle();
                // The How to use tab reuses the description fragment, passing the raw how-to-use HTML.
                args.putString("ITEM_DESCRIPTION", mHowToUseHtml);
                fragment.setArguments(args);
                return fragment;
            }

            // Reached only if a title matches none of the branches above.
            return null;
        }

        @Override
        public int getCount() {
            return TITLES.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES.get(position);
        }
    }

    /**
     * Called on the main thread from onPostExecute. The adapter is built here, not in onCreate, so
     * the fragments get the loaded data.
     */
    private void setUpUI() {
        mTitle = mCourse.getTitle();
        mPagerGeneration++;
        PagerAdapter mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        // A course with a sample shows the preview button; otherwise it is made invisible but
        // keeps its layout space.
        if (hasSample) {
            mCoursePreviewButton.setVisibility(View.VISIBLE);
        } else {
            mCoursePreviewButton.setVisibility(View.INVISIBLE);
        }

        mCourseBuyButton.setVisibility(View.VISIBLE);

        GlideApp.with(StoreCourseDetailActivity2.this).load(mCourse.getThumbnailUrl()).into(mCourseThumbnail);

        mInstructorTextView.setText("Instructor : " + mCourse.getPublisher());
        mTitleTextView.setText(mCourse.getTitle());
        mLanguageTextView.setText("Language : " + mCourse.getDisplayLanguage());

        String validDate = mCourse.getValidityType();
        // The validity type picks the label; any type other than "date" or "viewingHours" leaves
        // the text blank.
        if (validDate.equalsIgnoreCase("date")) {
            mValidityTextView.setText("Valid till : " + mCourse.getValidity());
        } else if (validDate.equalsIgnoreCase("viewingHours")) {
            mValidityTextView.setText("Viewing Time : " + mCourse.getValidity());
        } else {
            mValidityTextView.setText("");
        }

        String mMrp = mCourse.getMrp();
        String strPrice;

        // For example, symbol "₹" and price "499" give "BUY ₹499".
        strPrice = "BUY " + mCurrencySymbol + mCourse.getPrice();

        mCourseBuyButton.setText(strPrice);

        // A price or MRP of "0" replaces the buy label with "ADD" and hides the preview even when
        // a sample exists.
        if (mCourse.getPrice().equals("0") || mMrp.equals("0")) {
            mCourseBuyButton.setText("ADD");
            mCoursePreviewButton.setVisibility(View.INVISIBLE);
        }

        Handler handler = new Handler();
        // The Handler is created on the main thread, so the app bar is shown 500 ms later on that
        // same thread.
        handler.postDelayed(new Runnable() {
            public void run() {
                mAppBarLayout.setVisibility(View.VISIBLE);
            }
        }, 500);
    }
}
