/*
 * Loads one level of the video category tree and shows it as two tabs, subcategories and videos,
 * or opens the flat video list when no deeper level exists. A LoadUserVideos task builds a JSON
 * filter from the breadcrumb of category titles already chosen, plus the title just picked. It
 * fetches matching subcategories and videos, then moves the level and breadcrumb one step deeper.
 * The activity fields it fills are what CategoriesViewPagerAdapter packs into each tab fragment's
 * arguments. The adapter must only be attached after the task has filled them.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.fragments.MyVideosCategoriesFragment;
import com.galridex.reader.fragments.MyVideosFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryVideoCategoryActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private CategoriesViewPagerAdapter mPagerAdapter;
    private ProgressBar mProgressBar;
    /**
     * Subcategories for the next level down, filled by the task and passed to the categories tab.
     */
    private ArrayList<StoreCategoryEntity> mVerticalList = new ArrayList<StoreCategoryEntity>();
    /**
     * Videos matching the current filter, filled by the task and passed to the videos tab or the
     * end-level screen.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<BookEntity>();
    private String mType = "videos";
    /**
     * Titles chosen at earlier levels, in order; entry i-1 becomes filter key i in the request.
     */
    private ArrayList<String> mBreadCrum = new ArrayList<String>();
    private String mTitle = "";
    private int mLevel = 0;
    private String mQueryData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_category);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mViewPager = findViewById(R.id.store_category_viewpager);
        mPagerAdapter = new CategoriesViewPagerAdapter(getSupportFragmentManager());
        mTabLayout = findViewById(R.id.tabs);
        mProgressBar = findViewById(R.id.store_progress_bar);
        Intent intent = getIntent();
        mTitle = intent.getStringExtra("ITEM_TITLE");
        mQueryData = intent.getStringExtra("QUERY_DATA");
        mBreadCrum = intent.getStringArrayListExtra("BREAD_CRUM");
        mLevel = intent.getIntExtra("ITEM_LEVEL", 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // On recreation the adapter is attached again without a new request, so the list fields in
        // this instance stay empty.
        if (savedInstanceState != null && mPagerAdapter != null) {
            mViewPager.setAdapter(mPagerAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        } else {
            LoadUserVideos mLoadTask = new LoadUserVideos();
            // The screen's own title is the category just chosen, used as the filter value for the
            // current level.
            mLoadTask.execute(mTitle);
        }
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private class CategoriesViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * getString works in this initializer because the adapter is created in onCreate, after
         * the activity has its resources.
         */
        final private String TITLES[] = {getString(R.string.categories), getString(R.string.home)};

        public CategoriesViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Each call builds a new fragment from the current field values, so the fields must be
            // filled before the adapter is attached.
            switch (position) {
                case 0:
                    Fragment mCategoryFragment = new MyVideosCategoriesFragment();
                    Bundle mArg = new Bundle();
                    mArg.putSerializable("ITEM_VRT_LIST", mVerticalList);
                    mArg.putInt("ITEM_LEVEL", mLevel);
                    mArg.putString("QUERY_DATA", mQueryData);
                    mArg.putStringArrayList("BREAD_CRUM", mBreadCrum);
                    mCategoryFragment.setArguments(mArg);
                    return mCategoryFragment;

                case 1:
                    Fragment mResultFragment = new MyVideosFragment();
                    Bundle mArg2 = new Bundle();
                    mArg2.putSerializable("ITEM_LIST", mItemsList);
                    mArg2.putString("ITEM_TYPE", mType);
                    mArg2.putString("OUERY_DATA", mQueryData);
                    // Tab 1 receives the level as a string, while tab 0 receives it as an int
                    // under the same key.
                    mArg2.putString("ITEM_LEVEL", "" + mLevel);
                    mResultFragment.setArguments(mArg2);
                    return mResultFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            // Always two tabs, so getItem never reaches its null return.
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }

    private class LoadUserVideos extends AsyncTask<String, Void, String> {
        JSONObject json;

        @Override
        protected String doInBackground(String... params) {
            /*
             * Query Parameters
             * type
             * limit = 100
             * skip
             * queryData
             * categoryLevel
             * isVerticalFilters
             */
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> queryParams = new HashMap<String, String>();
            JSONObject mJsQuery = new JSONObject();
            try {
                // At level 0 no filter is added and the query is an empty JSON object. For
                // example, at level 2 with breadcrumb ["A"] and title "B", the query gets filter1
                // = "A" and filter2 = "B".
                if (mLevel > 0) {
                    for (byte i = 1; i <= mBreadCrum.size(); i++) {
                        mJsQuery.put("galridex:resource.galridex:filter" + i, mBreadCrum.get(i - 1));
                    }
                    mJsQuery.put("galridex:resource.galridex:filter" + mLevel, params[0]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            queryParams.put("type", "videos");
            queryParams.put("limit", "100");
            queryParams.put("skip", "0");
            queryParams.put("queryData", mJsQuery.toString());
            queryParams.put("categoryLevel", "" + mLevel);
            queryParams.put("isVerticalFilters", "true");

            String mEndPoint = "v1/users/circleData/get";

            try {
                serviceResponse = ApiClient.doGetRequest(mEndPoint, queryParams, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    json = new JSONObject(serviceResponse.getResponse());
                    JSONArray mVerticalArray = json.getJSONArray("verticalFilters");
                    mVerticalList.clear();
                    for (int i = 0; i < mVerticalArray.length(); i++) {
                        StoreCategoryEntity mEntity = new StoreCategoryEntity();
                        // This local shadows the title field, which keeps the chosen category's
                        // title. The subcategory name is read from the key one level deeper, so at
                        // level 2 it reads filter3.
                        String mTitle = mVerticalArray.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter" + (mLevel + 1));
                        // Empty names and the literal strings "{}" and "null" are skipped, so such
                        // entries never appear as subcategories.
                        if (mTitle.isEmpty() || mTitle == null || mTitle.equals("{}") || mTitle.equals("null")) {
                            continue;
                        }
                        mEntity.setTitle(mTitle);
                        mEntity.setCount(mVerticalArray.getJSONObject(i).getInt("count"));
                        mVerticalList.add(mEntity);
                    }
                    JSONObject mFullObject = new JSONObject(serviceResponse.getResponse());
                    JSONArray mDataArray = mFullObject.getJSONObject("data").getJSONArray("data");
                    for (int i = 0; i < mDataArray.length(); i++) {
                        BookEntity mEntity = Utility.parseProductResponse(mDataArray.getJSONObject(i), "videos", null);
                        mItemsList.add(mEntity);
                    }
                    // These updates happen only after both arrays parsed. Continuing the example,
                    // the breadcrumb becomes ["A", "B"] and the level 3, ready for a deeper
                    // screen.
                    mQueryData = mJsQuery.toString();
                    if (mLevel > 0) {
                        mBreadCrum.add(params[0]);
                    }
                    mLevel = mLevel + 1;
                    // "true" means deeper subcategories exist; "false" means this is the last
                    // level; "NULL", returned below, covers a non-200 status and parse errors.
                    if (mVerticalList.size() > 0)
                        return "true";
                    else return "false";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "NULL";
                }
            }
            return "NULL";
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            mProgressBar.setVisibility(View.GONE);
            if (!string.equals("NULL")) {

                if (string.equals("true")) {
                    // The pager is attached only now, so each tab fragment is built from the
                    // freshly loaded fields.
                    mViewPager.setAdapter(mPagerAdapter);
                    mTabLayout.setupWithViewPager(mViewPager);
                } else {
                    Intent intent = new Intent(LibraryVideoCategoryActivity.this, LibraryEndLevelVideoListActivity.class);
                    intent.putExtra("ITEMS_TYPE", mType);
                    intent.putExtra("ITEMS_TITLE", mTitle);
                    intent.putExtra("QUERY_DATA", mQueryData);
                    intent.putExtra("ITEM_LEVEL", mLevel);
                    intent.putExtra("ITEM_LIST", mItemsList);

                    // This screen is finished before the end-level list starts, so going back from
                    // that list skips this screen.
                    finish();
                    startActivity(intent);
                }
            } else {
                // No retry is offered; the spinner is hidden and the tabs stay unattached.
                Toast.makeText(LibraryVideoCategoryActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
