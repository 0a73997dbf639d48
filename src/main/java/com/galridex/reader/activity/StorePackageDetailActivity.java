/*
 * Builds a package's store page by fetching each content kind from the server in loadMore, then
 * building tabs in showPages only for the kinds that came back with items. loadMore fills mItems
 * with courses, eBooks and videos keyed by type, and fills mAssessments with assessments.
 * showPages counts what loadMore stored, so loadMore has to run first.
 */
package com.galridex.reader.activity;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.StorePackageDetailViewPagerAdapter;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A package's store page (PACKAGE_URL or a data URI): header and price, then one tab per kind of
 * content it holds (read from packages/<id>/courses|books|assessments|videos) and its description.
 * The list tabs take their items from this activity (getPackageItems / getPackageAssessments).
 */
public class StorePackageDetailActivity extends StoreBookDetailActivity {

    private final HashMap<String, ArrayList<BookEntity>> mItems = new HashMap<>();
    private final ArrayList<AssessmentEntity> mAssessments = new ArrayList<>();

    @Override
    protected String getItemType() {
        return "packages";
    }

    @Override
    protected String getWebUrlExtra() {
        return "PACKAGE_URL";
    }

    /** The package's courses, eBooks or videos ("courses" | "eBooks" | "videos"). */
    public ArrayList<BookEntity> getPackageItems(String type) {
        // A type that was never stored, or whose request threw, yields a fresh empty list and
        // never null; "assessments" maps to an empty list because assessments go to mAssessments
        // instead.
        return mItems.containsKey(type) ? mItems.get(type) : new ArrayList<BookEntity>();
    }

    public ArrayList<AssessmentEntity> getPackageAssessments() {
        return mAssessments;
    }

    @Override
    protected void loadMore() {
        // "eBooks" is the key used here and by the tabs, but the request path uses "books".
        for (String type : new String[]{"courses", "eBooks", "assessments", "videos"}) {
            // Starting empty means a non-200 status still stores an empty list under the type
            // instead of skipping it.
            JSONArray data = new JSONArray();
            try {
                ServiceResponse response = ApiClient.doGetRequest("packages/" + mItem.getBookId() + "/"
                        + (type.equals("eBooks") ? "books" : type), new HashMap<String, String>());
                if (response.getStatusCode() == 200) {
                    data = new JSONObject(response.getResponse()).getJSONArray("data");
                }
                ArrayList<BookEntity> list = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    BookEntity entity = Utility.parseProductResponse(data.getJSONObject(i), type, null);
                    // An assessment is copied into an AssessmentEntity holding only id, title,
                    // publisher and thumbnail, so it never reaches the list stored under the type.
                    if (type.equals("assessments")) {
                        AssessmentEntity assessment = new AssessmentEntity();
                        assessment.setAssessmentId(entity.getBookId());
                        assessment.setTitle(entity.getTitle());
                        assessment.setPublisher(entity.getPublisher());
                        assessment.setThumbnailUrl(entity.getThumbnailUrl());
                        mAssessments.add(assessment);
                    } else {
                        list.add(entity);
                    }
                }
                mItems.put(type, list);
            } catch (IllegalStateException | IOException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void showPages() {
        ArrayList<String> titles = new ArrayList<>();
        // Description is always the first tab; the others follow in the fixed order courses,
        // eBooks, assessments, videos, and each is added only when its list is non-empty.
        titles.add(getString(R.string.description));
        if (getPackageItems("courses").size() > 0) {
            titles.add(getString(R.string.STORE_COURSES_TAB));
        }
        if (getPackageItems("eBooks").size() > 0) {
            titles.add(getString(R.string.STORE_EBOOKS_TAB));
        }
        if (mAssessments.size() > 0) {
            titles.add(getString(R.string.STORE_ASSESSMENTS_TAB));
        }
        if (getPackageItems("videos").size() > 0) {
            titles.add(getString(R.string.STORE_VIDEOS_TAB));
        }
        ViewPager pager = (ViewPager) findViewById(R.id.store_item_pager);
        TabLayout tabs = (TabLayout) findViewById(R.id.store_item_tabs);
        pager.setVisibility(View.VISIBLE);
        tabs.setVisibility(View.VISIBLE);
        // The offscreen limit equals the tab count, so every page stays alive once created; with
        // three tabs the limit is 3.
        pager.setOffscreenPageLimit(titles.size());
        pager.setAdapter(new StorePackageDetailViewPagerAdapter(getSupportFragmentManager(), titles, this, mWebUrl));
        tabs.setupWithViewPager(pager);
    }
}
