/*
 * Drives a search screen built on a persistent SearchBox. Typing in it fetches suggestions, and
 * submitting a term or tapping a suggestion runs doSearch, which shows the results pager.
 * Suggestions come from LoadAutoSuggestData: with an empty query it uses the organization's
 * comma-separated default list, and otherwise it calls the suggest endpoint. Only one suggestion
 * task runs at a time, because each new one cancels the last. A "PRE_SEARCH_QUERY" intent extra
 * skips the suggestion step and opens results for that term straight away.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.SearchResultPagerAdapter;
import com.galridex.reader.customviews.UnScrollableViewPager;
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

/**
 * Activity which shows Search
 */
public class SearchActivity extends AppCompatActivity {

    private SearchBox search;
    private UnScrollableViewPager mViewPager;
    private TabLayout mTabLayout;
    private LinearLayout mSearchContainer;
    /**
     * The suggestion task in flight, kept so that loadAutoSuggestData can cancel it before
     * starting another.
     */
    private LoadAutoSuggestData mLoadAutoSuggestData;
    private ApplicationLevel mApp;
    /**
     * Created on the first search and reused afterwards.
     */
    private SearchResultPagerAdapter mAdapter;
    /**
     * The last term passed to doSearch.
     */
    private String mSearchQuery;

    public SearchActivity() {
        mSearchQuery = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        search = (SearchBox) findViewById(R.id.searchbox);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager = (UnScrollableViewPager) findViewById(R.id.search_result_view_pager);
        mSearchContainer = (LinearLayout) findViewById(R.id.search_container);

        mApp = ApplicationLevel.getInstance();
        search.enableVoiceRecognition(this);

        // With a preset query, the box is pre-filled and results are shown at once, and no
        // suggestions are loaded.
        if (getIntent().hasExtra("PRE_SEARCH_QUERY")) {
            search.preSearch(getIntent().getStringExtra("PRE_SEARCH_QUERY"));
            doSearch(getIntent().getStringExtra("PRE_SEARCH_QUERY"));
        } else {
            // Opens the box without the keyboard; the empty-query load below reopens it with the
            // keyboard once the suggestions are added.
            search.openSearch(false);
            // load auto suggest - default search suggest
            loadAutoSuggestData("", true);
        }


        search.setMenuListener(new SearchBox.MenuListener() {

            @Override
            public void onMenuClick() {
                onBackPressed();
            }

        });

        search.setSearchListener(new SearchBox.SearchListener() {

            @Override
            public void onSearchOpened() {
            }

            @Override
            public void onSearchClosed() {
            }

            // Each edit hides the results and fetches suggestions for the new term, without
            // forcing the keyboard.
            @Override
            public void onSearchTermChanged(String term) {
                hideSearchContainer();
                // React to the search term changing
                loadAutoSuggestData(term, false);

            }

            @Override
            public void onSearch(String searchTerm) {
                doSearch(searchTerm);
            }

            @Override
            public void onResultClick(SearchResult result) {
                // Tapping a suggestion searches for its title, which is the suggestion text.
                doSearch(result.title);
            }

            @Override
            public void onSearchCleared() {

            }

        });

        // Log Firebase Event
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logs a Firebase LEVEL_START event naming this screen each time the activity is created.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Store Search Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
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

    private void doSearch(String searchTerm) {

        mSearchQuery = searchTerm;


        // Later searches only push the new query into the existing pager adapter, so the fragments
        // and tab setup are kept.
        if (mAdapter != null) {
            mAdapter.updateSearchQuery(mSearchQuery);
        } else {
            mAdapter = new SearchResultPagerAdapter(getSupportFragmentManager(), this, searchTerm);
            mViewPager.setAdapter(mAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        }

        // The tabs are hidden when the adapter has a single page; nothing in this class makes them
        // visible again.
        if (mAdapter.getCount() == 1) {
            mTabLayout.setVisibility(View.GONE);
        }
        mSearchContainer.setVisibility(View.VISIBLE);
    }


    /**
     * INVISIBLE keeps the container's space in the layout, so the view does not reflow while the
     * user types.
     */
    private void hideSearchContainer() {
        mSearchContainer.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On an OK result for request code 1234, the first entry of RecognizerIntent.EXTRA_RESULTS
        // is placed in the search box.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            ArrayList<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            search.populateEditText(matches.get(0));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Cancels the previous suggestion task so that a slower, older response does not open the box
     * after a newer one.
     */
    private void loadAutoSuggestData(String query, boolean openKeyboardFlag) {
        if (mLoadAutoSuggestData != null)
            mLoadAutoSuggestData.cancel(true);
        mLoadAutoSuggestData = new LoadAutoSuggestData(openKeyboardFlag);
        mLoadAutoSuggestData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    private class LoadAutoSuggestData extends AsyncTask<String, Void, String> {

        /**
         * Passed to openSearch when the task succeeds: true for the initial default load, false
         * for loads started by typing.
         */
        private boolean openKeyboardFlag;
        // Filled in the background and handed to the search box on the main thread.
        private ArrayList<SearchResult> results = new ArrayList<>();

        private LoadAutoSuggestData(boolean openKeyBoardFlag) {
            this.openKeyboardFlag = openKeyBoardFlag;
        }

        @Override
        protected String doInBackground(String... params) {

            SessionUtility sessionUtility = SessionUtility.getInstance(SearchActivity.this);
            // For an empty query with a non-empty defaultSearchSuggest, the suggestions come from
            // that setting and no request is made. For example, "a,b" adds two suggestions, "a"
            // and "b".
            if (params[0].equals("")) {
                String getDefaultSearchSuggest = sessionUtility.getOrganizationInfoByString("defaultSearchSuggest");
                if (getDefaultSearchSuggest.length() > 0) {
                    String str[] = getDefaultSearchSuggest.split(",");
                    for (String string : str) {
                        SearchResult searchResult = new SearchResult(string, getResources().getDrawable(R.drawable.ic_history));
                        results.add(searchResult);
                    }
                    return "true";
                }
            }

            // If the request throws, this initial response with Utility.NULL_STATUS_CODE is the
            // one checked below.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> queryParams = new HashMap<>();
            // The query is lowercased, and the suggestion type depends on whether the session
            // supports courses.
            queryParams.put("query", params[0].toLowerCase());


            if (sessionUtility.hasCourseSupport())
                queryParams.put("type", "courses");
            else
                queryParams.put("type", "eBooks");

            String apiUrl = "bs/organizations/" + mApp.getOrgId() + "/suggest";

            try {
                serviceResponse = ApiClient.doGetRequest(apiUrl, queryParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (serviceResponse.getStatusCode() == 200) {
                try {
                    // Each array element's "_id" string becomes a suggestion. Any parse failure
                    // returns "false", so the box is not opened.
                    JSONArray jsonArray = new JSONArray(serviceResponse.getResponse());
                    for (byte i = 0; i < jsonArray.length(); i++) {
                        SearchResult searchResult = new SearchResult(jsonArray.getJSONObject(i).getString("_id"), getResources().getDrawable(R.drawable.ic_history));
                        results.add(searchResult);
                    }
                    return "true";
                } catch (Exception e) {
                    return "false";
                }
            }

            // A non-200 response still returns "true", so the box opens with whatever suggestions
            // it already holds.
            return "true";

        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            for (SearchResult searchResult : results) {
                search.addSearchable(searchResult);
            }
            // The box opens only on "true", using the keyboard choice given to this task.
            if (s.equals("true"))
                search.openSearch(openKeyboardFlag);
        }
    }
}
