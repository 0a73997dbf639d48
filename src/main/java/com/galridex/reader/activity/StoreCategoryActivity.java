/*
 * Shows one level of a store category tree. On first creation it asks the server for the
 * sub-filters of the category named in the launching intent. If that category has subcategories,
 * it shows a two-tab pager: the subcategories and the category's items. If it has none, it hands
 * the fetched JSON to an end-level list screen and closes itself. The background task builds its
 * query from the breadcrumb path plus the current title, refills the shared lists and then
 * advances the breadcrumb, level and query data, all of which the pager adapter later copies into
 * fragment arguments.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.fragments.StoreCategoriesFragment;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreCategoryActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private CategoriesViewPagerAdapter mPagerAdapter;
    private TabLayout mTabLayout;
    private SessionUtility mPrefs;
    private ProgressBar mProgressBar;
    /**
     * Subcategories of the next level, refilled by the task and handed to the first tab.
     */
    private ArrayList<StoreCategoryEntity> mVerticalList;
    /**
     * Items of the current category, refilled by the task and handed to the second tab.
     */
    private ArrayList<BookEntity> mItemsList ;
    /**
     * Item type from the intent; the value "courses", in any case, selects the course parser
     * instead of the product parser.
     */
    private String mType = "";
    /**
     * Stays null unless the session says a country code is required; while null, the request
     * carries no "country" parameter.
     */
    private String mCountryCode;
    /**
     * Titles of the ancestor categories in order; entry i-1 becomes query key filter i.
     */
    private ArrayList<String> mBreadCrum ;
    private String mTitle;
    /**
     * One-based depth of this screen; the task adds one after a successful parse.
     */
    private int mLevel;
    /**
     * JSON query string sent to child screens; rebuilt by the task once parsing succeeds.
     */
    private String mQueryData;

    /**
     * Defaults only; onCreate replaces the type, title, query data, breadcrumb and level with the
     * intent's extras.
     */
    public StoreCategoryActivity(){
        mVerticalList = new ArrayList<>();
        mItemsList = new ArrayList<>();
        mBreadCrum = new ArrayList<>();
        mTitle = "";
        mLevel = 1;
        mQueryData ="";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_category);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mViewPager = (ViewPager) findViewById(R.id.store_category_viewpager);
        mPagerAdapter = new CategoriesViewPagerAdapter(getSupportFragmentManager());
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mProgressBar = (ProgressBar) findViewById(R.id.store_progress_bar);
        mPrefs = SessionUtility.getInstance(this);
        if(mPrefs.isCountryCodeRequired()){
            mCountryCode = mPrefs.getCountryCode();
        }

        Intent intent = getIntent();
        mType = intent.getStringExtra("ITEM_TYPE");
        mTitle = intent.getStringExtra("ITEM_TITLE");
        mQueryData = intent.getStringExtra("QUERY_DATA");
        mBreadCrum = intent.getStringArrayListExtra("BREAD_CRUM");
        // Level falls back to 1 when the extra is absent.
        mLevel = intent.getIntExtra("ITEM_LEVEL",1);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // After recreation the pager is reattached without a network call, and the fragment
        // manager restores the pages it saved.
        if (savedInstanceState != null) {
            mViewPager.setAdapter(mPagerAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        }else{
            // First creation: fetch the sub-filters for this level's title.
            new LoadStoreSubCategoriesData().execute(mTitle);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Countly session tracking runs only when Utility enables it, and is paired with the
        // matching onStop call.
        if(Utility.isCountly(this))
            Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        if(Utility.isCountly(this))
            Countly.sharedInstance().onStop();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // When Utility reports this as the last activity in the stack, the home screen is started
        // before this one finishes, so back lands there instead of leaving the app.
        if(Utility.isLastActivityInStack(this)) {
            startActivity(new Intent(this, HomeScreenActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
        // Share is hidden, and selecting it in onOptionsItemSelected does nothing.
        MenuItem shareMenu = menu.findItem(R.id.share);
        shareMenu.setVisible(false);
        // Search is hidden on course platforms.
        if(mPrefs.isCoursePlatform()){
            MenuItem searchMenu = menu.findItem(R.id.store_search);
            searchMenu.setVisible(false);
        }
        // The cart badge reads its count from the shared cart fragment when the menu is built, for
        // example "3" for three items, and is hidden at zero. The menu is not rebuilt by this
        // code, so the count refreshes only when the menu is invalidated.
        MenuItem menuItem = menu.findItem(R.id.store_cart_item);
        View actionView = menuItem.getActionView();
        TextView textView = (TextView) actionView.findViewById(R.id.txtCount);
        ShoppingCartFragment shoppingCartFragment = ShoppingCartFragment.getInstance();
        if(shoppingCartFragment.getCartItems().size() > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(String.format("%d", shoppingCartFragment.getCartItems().size()));
        }else{
            textView.setVisibility(View.GONE);
        }

        // The cart uses a custom action view, so its clicks are handled by this listener rather
        // than by onOptionsItemSelected. A non-empty cart opens the cart dialog; an empty one
        // shows a toast.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShoppingCartFragment dialog = ShoppingCartFragment.getInstance();
                if(!dialog.isCartEmpty())
                    dialog.show(getSupportFragmentManager(),"Order Dialog Fragment");
                else
                    Toast.makeText(StoreCategoryActivity.this,getString(R.string.empty_cart_message),Toast.LENGTH_SHORT).show();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed so it keeps the home-screen fallback.
            case android.R.id.home :
                onBackPressed();
                return true;
            case R.id.share :
                return true;
            case R.id.store_search :
                Intent i = new Intent(StoreCategoryActivity.this,SearchActivity.class);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Two fixed pages, whose titles must stay in the same order as the positions in getItem. Each
     * page gets a new fragment whose arguments are read from the activity's fields at that moment,
     * so the adapter is attached only after the task has advanced those fields.
     */
    private class CategoriesViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Index 0 is the subcategory tab and index 1 is the item tab.
         */
        private final String[] TITLES = { getString(R.string.categories), getString(R.string.home)};

        public CategoriesViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0 :
                    fragment = new StoreCategoriesFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ITEM_VRT_LIST", mVerticalList);
                    // The level and breadcrumb have already been advanced by the task, so these
                    // describe the child level that the subcategory tab will open.
                    bundle.putInt("ITEM_LEVEL", mLevel);
                    bundle.putString("ITEM_TYPE", mType);
                    bundle.putString("QUERY_DATA", mQueryData);
                    bundle.putStringArrayList("BREAD_CRUM", mBreadCrum);
                    fragment.setArguments(bundle);
                    break;
                case 1 :
                    fragment = new StoreEndLevelItemsFragment();
                    bundle = new Bundle();
                    bundle.putSerializable("ITEM_LIST", mItemsList);
                    bundle.putString("ITEM_TYPE", mType);
                    bundle.putString("OUERY_DATA", mQueryData);
                    // The level page 1 was requested with, so later pages ask the same query.
                    bundle.putString("ITEM_LEVEL", ""+(mLevel-1));
                    fragment.setArguments(bundle);
                    break;
            }
            return  fragment;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }

    /**
     * Takes the category title as its only parameter. It returns "true" when subcategories were
     * found, "false" when there are none, and "NULL" on request or parse failure.
     */
    private class LoadStoreSubCategoriesData extends AsyncTask<String, Void, String> {

        JSONObject json;
        /**
         * Starts with Utility.NULL_STATUS_CODE, so if the request throws, the status check below
         * fails and the task returns "NULL".
         */
        ServiceResponse response = new ServiceResponse("",Utility.NULL_STATUS_CODE);

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            JSONObject queryDataObj = new JSONObject();
            try {
                // Example: breadcrumb ["A","B"], level 3 and title "C" give filter1=A, filter2=B
                // and filter3=C, because the level is always one more than the breadcrumb size.
                for(byte i=1;i<=mBreadCrum.size();i++){
                    queryDataObj.put("galridex:resource.galridex:filter"+i,mBreadCrum.get(i-1));
                }
                queryDataObj.put("galridex:resource.galridex:filter"+mLevel,params[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Asks for the first 12 items, newest first, together with the vertical (subcategory)
            // filters.
            map.put("type", mType);
            map.put("limit", "12");
            map.put("skip", "0");
            map.put("isVerticalFilters", "true");
            map.put("queryData", queryDataObj.toString());
            map.put("categoryLevel", ""+mLevel);
            map.put("apiVersion","6");
            map.put("sortBy", "createdDate");
            map.put("sortDir", "-1");
            if(mCountryCode != null)
                map.put("country",mCountryCode);
            try {
                response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", map);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // Any status other than 200, including the default status, leads to the error toast.
            if (response.getStatusCode() == 200) {
                try {
                    json = new JSONObject(response.getResponse());
                    JSONArray vrtList = json.getJSONArray("verticalFilters");
                    mVerticalList.clear();
                    for (int i = 0; i < vrtList.length(); i++) {
                        StoreCategoryEntity subItemEntity = new StoreCategoryEntity();
                        // Each subcategory title sits under the next level's key,
                        // filter(mLevel+1). Entries whose title is empty, "{}" or "null" are
                        // skipped.
                        String title = vrtList.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter"+(mLevel+1));
                        if(!title.isEmpty() && title != null && !title.equals("{}") && !title.equals("null")){
                            subItemEntity.setTitle(title);
                            subItemEntity.setCount(vrtList.getJSONObject(i).getInt("count"));
                            mVerticalList.add(subItemEntity);
                        }
                    }
                    //Items List
                    JSONArray homeItemsList = json.getJSONObject("sub-home").getJSONArray("data");
                    mItemsList.clear();
                    if(mType.equalsIgnoreCase("courses")){
                        for (byte i = 0; i < homeItemsList.length(); i++) {
                            BookEntity entityList = Utility.parseCourseResponse(homeItemsList.getJSONObject(i),mCountryCode);
                            mItemsList.add(entityList);
                        }
                    }else {
                        for (byte i = 0; i < homeItemsList.length(); i++) {
                            BookEntity entityList = Utility.parseProductResponse(homeItemsList.getJSONObject(i),mType,mCountryCode);
                            mItemsList.add(entityList);
                        }
                    }

                    // State advances only after both lists parse. A JSON error earlier returns
                    // "NULL" and leaves the query data, breadcrumb and level unchanged.
                    mQueryData = queryDataObj.toString();
                    mBreadCrum.add(params[0]);
                    mLevel = mLevel+1;

                    // An empty subcategory list means this is a leaf category, which onPostExecute
                    // turns into the end-level screen.
                    if(mVerticalList.size() > 0){
                        return "true";
                    }else{
                        return "false";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "NULL";
                }
            } else {
                return "NULL";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // "NULL" shows the error toast; otherwise "true" shows the tabs and "false" forwards
            // to the list screen.
            if (!result.equals("NULL")) {
                if(result.equals("true")){
                    mViewPager.setAdapter(mPagerAdapter);
                    mTabLayout.setupWithViewPager(mViewPager);
                }else {
                    // For a leaf category, the full JSON is forwarded along with the advanced
                    // query and level, so the list screen can show the same items without a new
                    // request. The sort values match the request above.
                    Intent i = new Intent(StoreCategoryActivity.this, StoreEndLevelItemListActivity.class);
                    i.putExtra("HOME_ITEMS_JSON", json.toString());
                    i.putExtra("ITEMS_TYPE", mType);
                    i.putExtra("ITEMS_TITLE", mTitle);
                    i.putExtra("QUERY_DATA", mQueryData);
                    i.putExtra("ITEM_LEVEL", mLevel);
                    i.putExtra("SORT_BY", "createdDate");
                    i.putExtra("SORT_DIR", "-1");
                    i.putExtra("FILTER_LABEL", "");
                    // Finishing first removes this empty category screen, so back from the list
                    // skips it.
                    finish();
                    startActivity(i);
                }
            } else {
                Toast.makeText(StoreCategoryActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
