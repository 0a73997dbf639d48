/*
 * Shows the store's price, language, author and publisher choices passed in through the intent,
 * lets the user tick them in one shared list, shows each ticked choice as a removable tag, and
 * returns a JSON query to the caller. onCreate reads the four lists and a prior query string from
 * the extras. init wires each label to swap the adapter's data and then rebuilds the tags from the
 * checked entries. The FiltersEntity lists are shared state: the tag close icons and clearFilters
 * flip their checked flags, and applyFilter reads them to build the query. applyFilter also hands
 * the lists back with the result. addRemoveTags is the public way in for adding or removing a
 * single tag.
 */
package com.galridex.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.StoreFilterListAdapter;
import com.galridex.reader.entities.FiltersEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreFiltersActivity extends AppCompatActivity {

    /**
     * These type strings are stored as the tag on each tag's text view and passed to the adapter.
     * The close handler and removePriceTagView compare against them to find which list an entry
     * belongs to.
     */
    public final static String FILTER_TYPE_PRICE = "price";
    public final static String FILTER_TYPE_LANGUAGE = "language";
    public final static String FILTER_TYPE_AUTHOR = "author";
    public final static String FILTER_TYPE_PUBLISHER = "publisher";
    StoreFilterListAdapter mAdapter;
    private LinearLayout mTagsParentView;
    private Toolbar mToolbar;
    private RecyclerView mItemList;
    private TextView mPriceLabel;
    private TextView mLanguageLabel;
    private TextView mAuthorLabel;
    private TextView mPublisherLabel;
    private Button mApplyButton;
    /**
     * Starting query as JSON text. applyFilter parses it when it is non-empty and only overwrites
     * or drops the four filter keys, so any other keys pass through to the result unchanged.
     */
    private String mQueryData = "";
    private ArrayList<FiltersEntity> mPriceFilters;
    private ArrayList<FiltersEntity> mAuthorsData;
    private ArrayList<FiltersEntity> mLanguageFilters;
    private ArrayList<FiltersEntity> mPublishersData;
    /**
     * Set by clearFilters. Once it is set, a back press applies the cleared filters and returns a
     * result instead of just closing the screen.
     */
    public boolean clearFilterFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_filters);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mTagsParentView = (LinearLayout) findViewById(R.id.filter_tags);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Bundle bundle = getIntent().getExtras();
        // Any of the four lists may be missing and come back null. restorefilters then hides that
        // label, and applyFilter leaves that key of the query untouched.
        mQueryData = bundle.getString("QUERY_DATA");
        mAuthorsData = (ArrayList<FiltersEntity>) bundle.getSerializable("AUTHOR_FILTER");
        mPriceFilters = (ArrayList<FiltersEntity>) bundle.getSerializable("PRICE_FILTER");
        mLanguageFilters = (ArrayList<FiltersEntity>) bundle.getSerializable("LANGUAGE_FILTER");
        mPublishersData = (ArrayList<FiltersEntity>) bundle.getSerializable("PUBLISHER_FILTER");

        // init must run after the lists are read, because it hands mPriceFilters to the adapter
        // and rebuilds the tags from all four lists.
        init();

        // Firebase Analytics
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle analyticBundle = new Bundle();
        analyticBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Store filters activity");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, analyticBundle);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Countly is started here and stopped in onStop only when Utility.isCountly allows it, so
        // the two calls stay paired.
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

    @Override
    public void onBackPressed() {
        // After a clear, back unchecks everything again and calls applyFilter, so the caller
        // receives a query with the filter keys removed. Without a clear, back leaves without
        // calling setResult.
        if (clearFilterFlag) {
            clearFilters();
            try {
                applyFilter();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Price allows one tag at a time: any existing price tag is removed before the new one is
     * added. Removal matches on the visible text, so if two tags share the same text only the
     * first is removed.
     */
    public void addRemoveTags(String filterType, String label, boolean isAdd, int position) {
        if (isAdd) {
            if (filterType.equals(FILTER_TYPE_PRICE)) {
                removePriceTagView();
                addTagView(label, filterType, position);
            } else {
                addTagView(label, filterType, position);
            }

        } else {
            removeTagView(label);
        }
    }

    private void removeTagView(String label) {
        // The loop stops at the first match, so removing a child while iterating never skips a
        // sibling or removes a second view.
        if (mTagsParentView.getChildCount() > 0) {
            for (int index = 0; index < mTagsParentView.getChildCount(); index++) {
                View view = mTagsParentView.getChildAt(index);
                TextView textView = (TextView) view.findViewById(R.id.tag_text);
                CharSequence title = textView.getText();
                if (title.toString().equals(label.trim())) {
                    mTagsParentView.removeView(view);
                    break;
                }
            }
        }
    }

    /**
     * Finds the price tag by the type stored on its text view rather than by its label, because
     * the old price label is not known here.
     */
    private void removePriceTagView() {
        if (mTagsParentView.getChildCount() > 0) {
            for (int index = 0; index < mTagsParentView.getChildCount(); index++) {
                View view = mTagsParentView.getChildAt(index);
                TextView textView = (TextView) view.findViewById(R.id.tag_text);
                Object tag = textView.getTag();
                if (tag.equals(FILTER_TYPE_PRICE)) {
                    mTagsParentView.removeView(view);
                    break;
                }
            }
        }
    }

    /**
     * Builds one tag and stores enough on it to map a tap back to its entry: the type goes on the
     * text view, and the list index goes on the close icon.
     */
    private void addTagView(final String label, final String type, final int position) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tagView = inflater.inflate(R.layout.removable_tags, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(5, 10, 5, 10);
        tagView.setLayoutParams(layoutParams);
        final TextView tagTilteView = (TextView) tagView.findViewById(R.id.tag_text);
        tagTilteView.setText(label.trim());
        tagTilteView.setTag(type);
        final ImageView closeTagIcon = (ImageView) tagView.findViewById(R.id.tag_icon);
        // position is the entry's index within the list for its type. The close handler uses it
        // with get(), so it relies on that list not being reordered while the tag exists.
        closeTagIcon.setTag(position);
        closeTagIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon's direct parent is taken as the tag's root view, which is what
                // addTagView added to the tag row.
                View tagParentView = (View) view.getParent();
                mTagsParentView.removeView(tagParentView);
                String filterType = (String) tagTilteView.getTag();
                int index = (int) closeTagIcon.getTag();
                if (filterType.equals(FILTER_TYPE_PRICE)) {
                    FiltersEntity filtersEntity = mPriceFilters.get(index);
                    filtersEntity.setChecked(false);
                } else if (filterType.equals(FILTER_TYPE_PUBLISHER)) {
                    FiltersEntity filtersEntity = mPublishersData.get(index);
                    filtersEntity.setChecked(false);
                } else if (filterType.equals(FILTER_TYPE_AUTHOR)) {
                    FiltersEntity filtersEntity = mAuthorsData.get(index);
                    filtersEntity.setChecked(false);
                } else if (filterType.equals(FILTER_TYPE_LANGUAGE)) {
                    FiltersEntity filtersEntity = mLanguageFilters.get(index);
                    filtersEntity.setChecked(false);
                }
                // Refreshes the visible list so its checkmarks match the unchecked entry,
                // whichever type the list is showing at the moment.
                mAdapter.notifyDataSetChanged();
            }
        });
        mTagsParentView.addView(tagView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_filters_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clearing only resets the screen and sets clearFilterFlag. The result is sent later,
        // through Apply or back.
        if (id == R.id.clear_filter) {
            clearFilters();
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void init() {
        mItemList = (RecyclerView) findViewById(R.id.filter_item_list);
        mPriceLabel = (TextView) findViewById(R.id.price_label);
        mLanguageLabel = (TextView) findViewById(R.id.language_label);
        mAuthorLabel = (TextView) findViewById(R.id.author_label);
        mPublisherLabel = (TextView) findViewById(R.id.publisher_label);
        mApplyButton = (Button) findViewById(R.id.apply_filter_button);

        // On a course platform the author label is made invisible but keeps its space.
        // restorefilters may still set it to GONE if the author list is empty.
        if (SessionUtility.getInstance(this).isCoursePlatform()) {
            mAuthorLabel.setVisibility(View.INVISIBLE);
        }

        mItemList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // One adapter is reused for all four types. The label handlers below call updateData to
        // swap in a different list and type, and the list opens on price.
        mAdapter = new StoreFilterListAdapter(this, mPriceFilters, FILTER_TYPE_PRICE);
        mItemList.setAdapter(mAdapter);
        // Index 0 to 3 means price, language, author, publisher. The chosen label turns white and
        // the other three turn gray.
        setBackgroundColor(0);

        mApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    applyFilter();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mPriceLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.updateData(mPriceFilters, FILTER_TYPE_PRICE);
                setBackgroundColor(0);
            }
        });

        mLanguageLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.updateData(mLanguageFilters, FILTER_TYPE_LANGUAGE);
                setBackgroundColor(1);
            }
        });

        mAuthorLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.updateData(mAuthorsData, FILTER_TYPE_AUTHOR);
                setBackgroundColor(2);
            }
        });

        mPublisherLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.updateData(mPublishersData, FILTER_TYPE_PUBLISHER);
                setBackgroundColor(3);
            }
        });

        // Runs last because it needs the label views bound above in order to hide the ones whose
        // lists are empty.
        restorefilters();
    }

    private void restorefilters() {
        // Removes all existing tags first so the rebuild never duplicates one. Tags are then added
        // in this order: price, author, language, publisher.
        mTagsParentView.removeAllViews();
        if (mPriceFilters != null && mPriceFilters.size() > 0) {
            for (int index = 0; index < mPriceFilters.size(); index++) {
                FiltersEntity filtersEntity = mPriceFilters.get(index);
                // Passes the entry's index in its own list so that tapping the tag's close icon
                // unchecks this same entry.
                if (filtersEntity.isChecked()) {
                    addTagView(filtersEntity.getLabel(), FILTER_TYPE_PRICE, index);
                }
            }
        } else {
            mPriceLabel.setVisibility(View.GONE);
        }

        if (mAuthorsData != null && mAuthorsData.size() > 0) {
            for (int index = 0; index < mAuthorsData.size(); index++) {
                FiltersEntity filtersEntity = mAuthorsData.get(index);
                if (filtersEntity.isChecked()) {
                    addTagView(filtersEntity.getLabel(), FILTER_TYPE_AUTHOR, index);
                }
            }
        } else {
            mAuthorLabel.setVisibility(View.GONE);
        }

        if (mLanguageFilters != null && mLanguageFilters.size() > 0) {
            for (int index = 0; index < mLanguageFilters.size(); index++) {
                FiltersEntity filtersEntity = mLanguageFilters.get(index);
                if (filtersEntity.isChecked()) {
                    addTagView(filtersEntity.getLabel(), FILTER_TYPE_LANGUAGE, index);
                }
            }
        } else {
            mLanguageLabel.setVisibility(View.GONE);
        }

        if (mPublishersData != null && mPublishersData.size() > 0) {
            for (int index = 0; index < mPublishersData.size(); index++) {
                FiltersEntity filtersEntity = mPublishersData.get(index);
                if (filtersEntity.isChecked()) {
                    addTagView(filtersEntity.getLabel(), FILTER_TYPE_PUBLISHER, index);
                }
            }
        } else {
            mPublisherLabel.setVisibility(View.GONE);
        }
    }

    private void removeKeyFromJson(JSONObject jsonObject, String key) {
        if (jsonObject.has(key)) {
            jsonObject.remove(key);
        }
    }

    private void applyFilter() throws JSONException {
        JSONObject queryObject;
        // An empty query string starts a fresh object. Otherwise the existing keys are kept and
        // only the filter keys below are changed.
        if (mQueryData.length() > 0) {
            queryObject = new JSONObject(mQueryData);
        } else {
            queryObject = new JSONObject();
        }

        String labels = "";

        // Each of the four blocks follows one pattern. If there are selected values, they are put
        // under the block's key. If there are none, that key is removed from the incoming query so
        // an old filter does not survive. A null list leaves the key as it was.
        if (mPriceFilters != null) {
            String priceValue = createPriceFilterData(mPriceFilters);
            if (priceValue.length() > 0) {
                queryObject.put("galridex:resource.galridex:price", priceValue);
                // labels grows as ", Price, Lang" and so on. For example, price plus author gives
                // ", Price, Author".
                labels = labels + ", Price";
            } else if (queryObject.has("galridex:resource.galridex:price")) {
                queryObject.remove("galridex:resource.galridex:price");
            }
        }

        if (mLanguageFilters != null) {
            JSONArray languageFilterArray = createLanguageFilterData(mLanguageFilters);

            if (languageFilterArray.length() > 0) {
                queryObject.put("galridex:resource.galridex:language", languageFilterArray);
                labels = labels + ", Lang";
            } else if (queryObject.has("galridex:resource.galridex:language")) {
                queryObject.remove("galridex:resource.galridex:language");
            }
        }

        if (mAuthorsData != null) {
            JSONArray authorValue = createFilterData(mAuthorsData);
            if (authorValue.length() > 0) {
                queryObject.put("galridex:resource.galridex:authors.galridex:author", authorValue);
                labels = labels + ", Author";
            } else if (queryObject.has("galridex:resource.galridex:authors.galridex:author")) {
                queryObject.remove("galridex:resource.galridex:authors.galridex:author");
            }
        }

        if (mPublishersData != null) {
            JSONArray publisherValue = createFilterData(mPublishersData);
            if (publisherValue.length() > 0) {
                queryObject.put("galridex:resource.galridex:publisher", publisherValue);
                labels = labels + ", Publisher";
            } else if (queryObject.has("galridex:resource.galridex:publisher")) {
                queryObject.remove("galridex:resource.galridex:publisher");
            }
        }

        if (labels.length() > 0) {
            // substring(1) drops only the leading comma, so ", Price, Author" becomes " Price,
            // Author", which keeps a leading space.
            labels = labels.substring(1, labels.length());
        }

        Intent intent = new Intent();
        intent.putExtra("FILTER_QUERY_DATA", queryObject.toString());
        intent.putExtra("FILTER_LABEL", labels);
        intent.putExtra("PRICE_FILTER", mPriceFilters);
        intent.putExtra("LANGUAGE_FILTER", mLanguageFilters);
        intent.putExtra("AUTHOR_FILTER", mAuthorsData);
        intent.putExtra("PUBLISHER_FILTER", mPublishersData);
        // Result code 1 carries the query, the label text and the four lists. The caller can pass
        // those lists back in to reopen the screen with the same choices checked.
        setResult(1, intent);
        finish();
    }

    /**
     * Collects the trimmed labels of the checked entries in list order. It gives an empty array
     * when nothing is checked, and applyFilter treats that as a signal to drop the key.
     */
    private JSONArray createFilterData(ArrayList<FiltersEntity> filtersEntityArrayList) {
        JSONArray filterArray = new JSONArray();
        for (FiltersEntity filterData : filtersEntityArrayList) {
            if (filterData.isChecked()) {
                String value = filterData.getLabel().trim();
                filterArray.put(value);
            }
        }

        return filterArray;
    }

    /**
     * Works the same way as createFilterData but sends each entry's language key instead of its
     * display label.
     */
    private JSONArray createLanguageFilterData(ArrayList<FiltersEntity> filtersEntityArrayList) {
        JSONArray filterArray = new JSONArray();
        for (FiltersEntity filterData : filtersEntityArrayList) {
            if (filterData.isChecked()) {
                String value = filterData.getLanguageKey().trim();
                filterArray.put(value);
            }
        }

        return filterArray;
    }

    /**
     * Only the first checked price entry counts, and all whitespace is stripped: a label "0 - 500"
     * gives "0-500". With nothing checked it returns an empty string, which removes the price key.
     */
    private String createPriceFilterData(ArrayList<FiltersEntity> filtersEntityArrayList) {
        for (FiltersEntity filterData : filtersEntityArrayList) {
            if (filterData.isChecked()) {
                String value = filterData.getLabel();
                return value.replaceAll("\\s+", "");
            }
        }
        return "";
    }

    /**
     * Removes every tag, unchecks every entry in all four lists, and shows the price list again.
     * It does not send a result itself.
     */
    private void clearFilters() {
        mTagsParentView.removeAllViews();
        clearFilterFlag = true;
        if (mPriceFilters != null && mPriceFilters.size() > 0) {
            for (FiltersEntity entity : mPriceFilters) {
                entity.setChecked(false);
            }
        }

        if (mAuthorsData != null && mAuthorsData.size() > 0) {
            for (FiltersEntity entity : mAuthorsData) {
                entity.setChecked(false);
            }
        }

        if (mLanguageFilters != null && mLanguageFilters.size() > 0) {
            for (FiltersEntity entity : mLanguageFilters) {
                entity.setChecked(false);
            }
        }

        if (mPublishersData != null && mPublishersData.size() > 0) {
            for (FiltersEntity entity : mPublishersData) {
                entity.setChecked(false);
            }
        }

        mAdapter.updateData(mPriceFilters, FILTER_TYPE_PRICE);
        setBackgroundColor(0);
    }

    /**
     * An index outside 0 to 3 matches no case and leaves all four label colors unchanged.
     */
    private void setBackgroundColor(int index) {
        switch (index) {
            case 0:
                mLanguageLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mAuthorLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mPublisherLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mPriceLabel.setBackgroundColor(getResources().getColor(R.color.white));
                break;

            case 1:
                mPriceLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mAuthorLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mPublisherLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mLanguageLabel.setBackgroundColor(getResources().getColor(R.color.white));
                break;

            case 2:
                mPriceLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mLanguageLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mPublisherLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mAuthorLabel.setBackgroundColor(getResources().getColor(R.color.white));
                break;

            case 3:
                mPriceLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mLanguageLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mAuthorLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mPublisherLabel.setBackgroundColor(getResources().getColor(R.color.white));
                break;
        }
    }
}
