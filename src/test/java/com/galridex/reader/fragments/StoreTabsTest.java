/*
 * Hosts each store fragment in a bare activity with an item-type argument and checks its lists
 * once the backend has answered. Tests change the backend's data through server.data() before
 * showing the fragment, and rely on the backend serving those changes. They cover counting listed
 * books, fetching the next course page when the last row is bound, showing one category as a
 * single tag, and hiding the spinner once loading ends.
 */
package com.galridex.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.BackendTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;


/** The store home's tabs for the other kinds of item. */
public class StoreTabsTest extends BackendTest {

    /**
     * Every test needs an organisation id on the app. The id is read from response._id in the
     * saved organisation's body.
     */
    @Before
    public void loadOrganisation() throws Exception {
        String body = saveOrganization();
        app.setOrgId(new JSONObject(body).getJSONObject("response").getString("_id"));
    }

    /**
     * commitNow attaches the fragment at once, so getView() is already set when settle() returns
     * and the fragment's loading has had time to finish.
     */
    private Fragment show(Fragment fragment, String type) throws InterruptedException {
        Bundle args = new Bundle();
        args.putString("ITEM_TYPE", type);
        fragment.setArguments(args);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        return fragment;
    }

    @Test
    public void eBooksTabListsEveryStoreBook() throws Exception {
        Fragment fragment = show(new StoreFragment(), "eBooks");
        RecyclerView list = fragment.getView().findViewById(R.id.store_items_list);
        JSONArray books = server.data().getJSONArray("books");
        int listed = 0;
        // A book is counted unless it is explicitly marked unavailable. optBoolean defaults to
        // true, so a missing availableForMarket flag counts as listed.
        for (int i = 0; i < books.length(); i++) {
            listed += books.getJSONObject(i).getJSONObject("galridex:resource").optBoolean("galridex:availableForMarket", true) ? 1 : 0;
        }
        assertEquals(listed, list.getAdapter().getItemCount());
    }

    @Test
    public void theCourseGridLoadsTheNextPageAtItsLastRow() throws Exception {
        JSONArray courses = server.data().getJSONArray("courses");
        // The last course is deep-copied through its JSON text, so forcing it onto the market does
        // not change the original entry.
        JSONObject course = new JSONObject(courses.getJSONObject(courses.length() - 1).toString());
        course.getJSONObject("galridex:resource").put("galridex:availableForMarket", true);
        // This adds 13 market courses, with ids ending 10 through 22. A fresh copy each time gives
        // every entry its own object.
        for (int i = 10; i < 23; i++) {
            courses.put(new JSONObject(course.toString()).put("_id", "5e01000000000000000009" + i));
        }
        Fragment fragment = show(new StoreCoursesFragment(), "courses");
        RecyclerView list = fragment.getView().findViewById(R.id.course_items_list);
        // The first page holds 12 courses. Scrolling to row 11 and laying out the list at
        // 1080×1920 binds that last row, which should fetch the next page before settle() ends.
        assertEquals(12, list.getAdapter().getItemCount());
        list.scrollToPosition(11);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        settle();
        assertTrue(list.getAdapter().getItemCount() > 12);
    }

    @Test
    public void aSingleCategoryWithoutSubCategoriesIsListedAsItsTag() throws Exception {
        JSONArray books = server.data().getJSONArray("books");
        // Each book gets one top-level category and no second-level filter, so the first row
        // should show exactly one tag.
        for (int i = 0; i < books.length(); i++) {
            books.getJSONObject(i).getJSONObject("galridex:resource").put("galridex:filter1", "Science").remove("galridex:filter2");
        }
        Fragment fragment = show(new StoreCourseHomeFragment(), "eBooks");
        RecyclerView rows = fragment.getView().findViewById(R.id.store_home_vertical_list);
        // Without measure and layout, the RecyclerView has no children and getChildAt(0) would be
        // null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        settle();
        RecyclerView tags = rows.getChildAt(0).findViewById(R.id.tags_horizontal_list);
        assertEquals(1, tags.getAdapter().getItemCount());
    }

    @Test
    public void filterViewHomeWithoutCuratedRowsStopsItsSpinner() throws Exception {
        Fragment fragment = show(new StoreCourseHomeFragment(), "eBooks");
        // After loading, the spinner must be gone and the list shown, even with no curated rows to
        // fill it.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.store_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.store_home_vertical_list).getVisibility());
    }
}
