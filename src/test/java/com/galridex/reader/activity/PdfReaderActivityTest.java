package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.ReaderBookView;
import com.galridex.reader.customviews.treeviews.TreeViewList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PdfReaderActivityTest extends ReaderScreensTest {

    private static final String BOOK = "5e05b1000000000000000001";

    /** Opens the book's store page and taps its sample button: a PDF book's sample opens in this reader. */
    private ActivityController<PdfReaderActivity> openSample() throws Exception {
        Intent store = new Intent(app, StoreBookDetailActivity.class).putExtra("BOOK_WEB_URL", "rivers-of-the-plains");
        StoreBookDetailActivity page = Robolectric.buildActivity(StoreBookDetailActivity.class, store).setup().get();
        final View preview = page.findViewById(R.id.store_item_preview_button);
        waitUntil(() -> preview.getVisibility() == View.VISIBLE);
        preview.performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(BOOK, intent.getStringExtra("BOOK_ID_EXIST"));
        final ActivityController<PdfReaderActivity> controller = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup();
        final ReaderBookView pager = controller.get().findViewById(R.id.pdfViewPager);
        waitUntil(() -> pager.getAdapter() != null);
        layOut(controller.get().getWindow().getDecorView());
        return controller;
    }

    /** The sample pages come from free/pdf/books; after them the end-of-sample page offers the book. */
    @Test
    public void sampleShowsItsPagesThenTheBuyPage() throws Exception {
        ActivityController<PdfReaderActivity> controller = openSample();
        PdfReaderActivity activity = controller.get();
        ReaderBookView pager = activity.findViewById(R.id.pdfViewPager);
        assertEquals(3, pager.getAdapter().getCount()); // two sample chapters + the end-of-sample page
        assertEquals("1 / 4", ((TextView) activity.findViewById(R.id.pageNumber)).getText().toString());
        final PDFView page = activity.findViewById(R.id.pdfView);
        waitUntil(() -> page.getPageCount() == 2);

        pager.setCurrentItem(2);
        layOut(activity.getWindow().getDecorView());
        waitUntil(() -> activity.findViewById(R.id.sample_buy_button) != null);
        assertTrue(((Button) activity.findViewById(R.id.sample_buy_button)).getText().toString().contains("299"));
        controller.pause().stop().destroy();
    }

    /** TOC taps jump to a chapter (beyond the sample: to the end page); the seek bar snaps back to the sample. */
    @Test
    public void tocAndSeekBarNavigateWithinTheSample() throws Exception {
        ActivityController<PdfReaderActivity> controller = openSample();
        PdfReaderActivity activity = controller.get();
        ReaderBookView pager = activity.findViewById(R.id.pdfViewPager);
        TreeViewList toc = activity.findViewById(R.id.mainTreeView);
        assertEquals(4, toc.getAdapter().getCount());

        toc.performItemClick(null, 1, toc.getAdapter().getItemId(1)); // "The Long Middle"
        assertEquals(1, pager.getCurrentItem());
        toc.performItemClick(null, 2, toc.getAdapter().getItemId(2)); // "Deltas": not in the sample
        assertEquals(2, pager.getCurrentItem());

        SeekBar seekBar = activity.findViewById(R.id.pdf_reader_seek_bar);
        pager.setCurrentItem(0);
        seekBar.setProgress(3);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(2, seekBar.getProgress());
        assertEquals(2, pager.getCurrentItem());
        controller.pause().stop().destroy();
    }

    /** An owned book's package needs the keys of the native library hello-jni, which is not here: reading stops there. */
    @Test
    public void ownedBookStopsAtThePackageKey() throws Exception {
        Intent intent = new Intent(app, PdfReaderActivity.class)
                .putExtra("BOOK_ID_EXIST", BOOK).putExtra("BOOK_TITLE", "Rivers of the Plains");
        PdfReaderActivity activity = Robolectric.buildActivity(PdfReaderActivity.class, intent).create().get();
        String toc;
        try {
            toc = activity.getOfflineToc();
        } catch (LinkageError expected) {
            toc = null; // PdfFileDecryptManager takes its keys from the native library hello-jni
        }
        assertTrue("the book package opened without its key", toc == null || toc.isEmpty());
        assertNull(((ReaderBookView) activity.findViewById(R.id.pdfViewPager)).getAdapter());
    }
}
