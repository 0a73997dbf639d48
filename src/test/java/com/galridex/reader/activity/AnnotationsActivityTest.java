/*
 * Drives the reader's two annotation screens against the seeded backend after logging in. The
 * first test hands AnnotationsActivity a bookmark list in its intent and deletes a row. It then
 * reads the list returned on back and feeds that list into a second instance, to check that a
 * tapped row returns its section. The second test lets AnnotationsActivity2 fetch a book's
 * annotations itself and finds each tab's list through its fragment arguments. Server data is read
 * back to confirm that deletes reached it.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AnnotationPagerAdapter;
import com.galridex.reader.entities.BookmarkEntity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class AnnotationsActivityTest extends ReaderScreensTest {

    private static final String BOOK = "5e05b1000000000000000003";

    /**
     * Builds a bookmark as the list screen receives it in BOOKMARKS_LIST; its section id is what a
     * tapped row hands back as GO_TO_PAGE.
     */
    private static BookmarkEntity bookmark(String id, String sectionId, String text) {
        BookmarkEntity entity = new BookmarkEntity();
        entity.setId(id);
        entity.setSectionId(sectionId);
        entity.setSelectedText(text);
        entity.setCreatedDate("12 Mar 2026");
        return entity;
    }

    private int annotationsOnServer() {
        // Holds the server's lock while counting, so the read cannot overlap a change made while a
        // request is answered.
        synchronized (server) {
            return server.data().optJSONArray("annotations").length();
        }
    }

    /** The bookmarks passed in are listed; a deleted one goes from the server and the list, a tapped one returns its page. */
    @Test
    public void listsDeletesAndJumpsToBookmarks() throws Exception {
        logIn();
        ArrayList<BookmarkEntity> list = new ArrayList<>();
        list.add(bookmark("5e05d1000000000000000001", "ng-ch2", "Seeds"));
        list.add(bookmark("5e05d1000000000000000002", "ng-ch3", "Water"));
        Intent intent = new Intent(app, AnnotationsActivity.class).putExtra("ITEM_TITLE", "Notes").putExtra("BOOKMARKS_LIST", list);
        AnnotationsActivity activity = Robolectric.buildActivity(AnnotationsActivity.class, intent).setup().get();
        RecyclerView rows = activity.findViewById(R.id.store_items_list);
        // A RecyclerView has view holders for its rows only after a layout pass, so the list is
        // laid out before its first row is looked up.
        layOut(activity.getWindow().getDecorView());
        // Deletes the first row, the "Seeds" bookmark, through its own delete button.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.annotation_delete_btn).performClick();
        // The delete runs in the background, so the test waits for the adapter to go from 2 rows
        // to 1 before checking the server.
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals(2, annotationsOnServer());
        activity.onBackPressed();
        // Leaving the screen returns the list as it now stands, holding only the "Water" bookmark.
        ArrayList<?> refreshed = (ArrayList<?>) shadowOf(activity).getResultIntent().getSerializableExtra("REFRESH_BOOKMARK_LIST");
        assertEquals(1, refreshed.size());

        // Reuses the first intent, with the returned list replacing the original one.
        intent.putExtra("BOOKMARKS_LIST", refreshed);
        AnnotationsActivity second = Robolectric.buildActivity(AnnotationsActivity.class, intent).setup().get();
        RecyclerView secondRows = second.findViewById(R.id.store_items_list);
        layOut(second.getWindow().getDecorView());
        // With "Seeds" gone, row 0 is "Water", so tapping the row itself rather than its delete
        // button returns its section, ng-ch3.
        secondRows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("ng-ch3", shadowOf(second).getResultIntent().getStringExtra("GO_TO_PAGE"));
    }

    private static RecyclerView listOf(AnnotationsActivity2 activity, String type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Each tab is an AnnotationListFragment that is told its type through the
            // ANNOTATION_TYPE argument.
            if (fragment instanceof AnnotationPagerAdapter.AnnotationListFragment && type.equals(fragment.getArguments().getString("ANNOTATION_TYPE"))) {
                return fragment.getView().findViewById(R.id.store_items_list);
            }
        }
        // Null until the pager has created that tab, which is why the waits below check for null
        // before reading the adapter.
        return null;
    }

    /** Bookmarks and highlights of a book in two tabs; deleted bookmark ids go back to the reader. */
    @Test
    public void tabsOfBookmarksAndHighlights() throws Exception {
        logIn();
        // Passing a book id instead of a list makes the screen fetch that book's bookmarks and
        // highlights from the server.
        Intent intent = new Intent(app, AnnotationsActivity2.class).putExtra("ITEM_TITLE", "Notes").putExtra("BOOK_ID_EXIST", BOOK);
        AnnotationsActivity2 activity = Robolectric.buildActivity(AnnotationsActivity2.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        ViewPager pager = activity.findViewById(R.id.annotation_view_pager);
        assertEquals("Bookmarks", pager.getAdapter().getPageTitle(0));
        assertEquals("Highlights", pager.getAdapter().getPageTitle(1));
        layOut(root);
        // Each tab fills after its own fetch, so both are awaited: 2 bookmarks and 1 highlight.
        waitUntil(() -> listOf(activity, "Bookmarks") != null && listOf(activity, "Bookmarks").getAdapter().getItemCount() == 2);
        waitUntil(() -> listOf(activity, "Highlights") != null && listOf(activity, "Highlights").getAdapter().getItemCount() == 1);

        RecyclerView bookmarks = listOf(activity, "Bookmarks");
        layOut(root);
        bookmarks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.annotation_delete_btn).performClick();
        waitUntil(() -> bookmarks.getAdapter().getItemCount() == 1);
        activity.onBackPressed();
        // The result carries the deleted id as a plain string, here the id of the first bookmark.
        assertEquals("5e05d1000000000000000001", shadowOf(activity).getResultIntent().getStringExtra("DELETED_BOOKMARK_LIST"));
        JSONArray left = server.data().getJSONArray("annotations");
        assertEquals(2, left.length());
    }
}
