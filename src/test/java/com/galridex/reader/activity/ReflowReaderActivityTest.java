/*
 * Reader tests on the pieces set up by ReaderScreensTest. A reflow sample is opened and its guide
 * overlay, page count, page label, PDF pages and TOC navigation are checked. An owned fixed-format
 * book is expected to fail while opening its package. The guide overlay's two pages are also
 * stepped through on their own.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.github.barteksc.pdfviewer.PDFView;
import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.ReaderBookView;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.galridex.reader.utility.SessionUtility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ReflowReaderActivityTest extends ReaderScreensTest {

    /** A reflow sample's TOC and pages; the reader guide shows once. */
    @Test
    public void sampleTocAndPages() throws Exception {
        // Setting the flag to true asks the reader to show its guide. The assertion near the end
        // expects it to be false again once the guide has been launched.
        SessionUtility.getInstance(app).updateUserGuideFlagForReader(true);
        Intent intent = new Intent(app, ReflowReaderActivity.class)
                .putExtra("BOOK_ID_EXIST", "5e05b1000000000000000003").putExtra("BOOK_TITLE", "Notes on Small Gardens")
                .putExtra("BOOK_DOWNLOAD_FLAG", false).putExtra("IS_SAMPLE", true).putExtra("BOOK_WEB_URL", "notes-on-small-gardens");
        ActivityController<ReflowReaderActivity> controller = Robolectric.buildActivity(ReflowReaderActivity.class, intent).setup();
        ReflowReaderActivity activity = controller.get();
        // The guide overlay is the first activity the reader starts.
        assertEquals(ReaderScreenOverlayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ReaderBookView pager = activity.findViewById(R.id.pdfViewPager);
        // The pager's adapter is set by background work, so the test waits for it before laying
        // the screen out.
        waitUntil(() -> pager.getAdapter() != null);
        layOut(activity.getWindow().getDecorView());
        // A sample has three pages: two sample chapters and the end-of-sample page.
        assertEquals(3, pager.getAdapter().getCount()); // two sample chapters + the end-of-sample page
        assertEquals("1 / 3", ((TextView) activity.findViewById(R.id.pageNumber)).getText().toString());
        PDFView page = activity.findViewById(R.id.pdfView);
        waitUntil(() -> page.getPageCount() == 2);

        TreeViewList toc = activity.findViewById(R.id.mainTreeView);
        assertEquals(3, toc.getAdapter().getCount());
        // performItemClick with a null view passes the position and the adapter's own id for it.
        toc.performItemClick(null, 1, toc.getAdapter().getItemId(1)); // "Seeds"
        assertEquals(1, pager.getCurrentItem());
        // A chapter outside the sample maps to the end-of-sample page, index 2.
        toc.performItemClick(null, 2, toc.getAdapter().getItemId(2)); // "Water": outside the sample
        assertEquals(2, pager.getCurrentItem());
        // Tapping an entry that has children expands it, so the list grows from 3 to 5 entries.
        toc.performItemClick(null, 0, toc.getAdapter().getItemId(0)); // "Soil" opens its sub-entries
        assertEquals(5, toc.getAdapter().getCount());
        // After the expansion, index 1 is Soil's first sub-entry, not "Seeds". It shares Soil's
        // page, so the pager goes to 0.
        toc.performItemClick(null, 1, toc.getAdapter().getItemId(1)); // "Testing soil": on Soil's page
        assertEquals(0, pager.getCurrentItem());
        assertTrue(SessionUtility.getInstance(app).isUserGuideShownOnReader() == false);
        controller.pause().stop().destroy();
    }

    /** An owned fixed-format book is read from its package, whose keys are missing (hello-jni): the reader stops with an error. */
    @Test
    public void ownedFixedFormatBookStopsAtThePackageKey() throws Exception {
        // logIn logs in against the fake server the way the log-in screen does.
        logIn();
        Intent intent = new Intent(app, FixedFormatReaderActivity.class)
                .putExtra("BOOK_ID_EXIST", "5e05b1000000000000000002").putExtra("BOOK_TITLE", "Drawing Maps by Hand")
                .putExtra("BOOK_DOWNLOAD_FLAG", true).putExtra("IS_SAMPLE", false);
        ActivityController<FixedFormatReaderActivity> controller = Robolectric.buildActivity(FixedFormatReaderActivity.class, intent).setup();
        String error = app.getString(R.string.error_message);
        // The failure is only visible as the error_message toast, so the test waits until that
        // text is the latest toast.
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // A null adapter shows the reader created no pages after the failure.
        assertNull(((ReaderBookView) controller.get().findViewById(R.id.pdfViewPager)).getAdapter());
        controller.pause().stop().destroy();
    }

    /** The guide's first page leads to the second, whose button closes it. */
    @Test
    public void readerGuideOverlay() {
        ReaderScreenOverlayActivity activity = Robolectric.buildActivity(ReaderScreenOverlayActivity.class).setup().get();
        activity.findViewById(R.id.guideLineGotItButton).performClick();
        // The first button moves the flipper from child 0 to child 1.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.readerGuidelineFlipper)).getDisplayedChild());
        activity.findViewById(R.id.guideLineGotItButton2).performClick();
        assertTrue(activity.isFinishing());
    }
}
