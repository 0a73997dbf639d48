/*
 * Opens the store book contents screen for a seeded book and checks its chapter tree. The test
 * reads the tree's adapter count before and after tapping the first row, so chapters open and
 * close in place.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.treeviews.TreeViewList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StoreBookTocDetailActivityTest extends ReaderScreensTest {

    /** A store book's contents as a tree; chapters with sections open and close. */
    @Test
    public void showsTheBooksContents() throws Exception {
        // The screen takes the book id and title from intent extras. Nothing here gives a link or
        // a slug.
        Intent intent = new Intent(app, StoreBookTocDetailActivity.class)
                .putExtra("BOOK_ID", "5e05a1000000000000000001").putExtra("BOOK_TITLE", "Rivers of the Plains");
        StoreBookTocDetailActivity activity = Robolectric.buildActivity(StoreBookTocDetailActivity.class, intent).setup().get();
        TreeViewList toc = activity.findViewById(R.id.mainTreeView);
        // The contents load asynchronously, so the adapter is null until they arrive.
        waitUntil(() -> toc.getAdapter() != null);
        // Four rows at the top level while every chapter is closed.
        assertEquals(4, toc.getAdapter().getCount());
        TextView first = toc.getAdapter().getView(0, null, toc).findViewById(R.id.headerTitle);
        assertEquals("Where Rivers Begin", first.getText().toString());
        // Tapping the first chapter opens it and shows its two sections, so the count goes from 4
        // to 6.
        toc.performItemClick(null, 0, toc.getAdapter().getItemId(0));
        assertEquals(6, toc.getAdapter().getCount());
        // A second tap on the same row closes it and the count falls back to 4.
        toc.performItemClick(null, 0, toc.getAdapter().getItemId(0));
        assertEquals(4, toc.getAdapter().getCount());
    }
}
