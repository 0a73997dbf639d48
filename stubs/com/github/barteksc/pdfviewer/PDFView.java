// Stand-in for AndroidPdfViewer's PDFView (its renderer is native code): a plain view that takes
// the PDF it is given, reads the document's real page count from the file's page tree, keeps the
// current page, reports page changes and taps to the listeners, and draws a plain page with its
// number. It renders no page content and decrypts nothing. Not the library's code.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

public class PDFView extends View {

    private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages(?![A-Za-z])");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPageCount;
    private int mCurrentPage;
    private boolean mSwipeEnabled = true;
    private boolean mSwipeHorizontal;
    private OnPageChangeListener mPageChangeListener;
    private OnTapListener mTapListener;
    private float mDownX, mDownY;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes, null);
    }

    public Configurator fromFile(File file) {
        return new Configurator(null, file);
    }

    public int getPageCount() {
        return mPageCount;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * withAnimation is ignored here and the page changes at once; AndroidPdfViewer scrolls to the
     * page with an animation when it is true.
     */
    public void jumpTo(int page, boolean withAnimation) {
        if (mPageCount == 0) return;
        mCurrentPage = Math.max(0, Math.min(page, mPageCount - 1));
        invalidate();
        if (mPageChangeListener != null) mPageChangeListener.onPageChanged(mCurrentPage, mPageCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = e.getX();
            mDownY = e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            float d = mSwipeHorizontal ? e.getX() - mDownX : e.getY() - mDownY;
            float slop = 48 * getResources().getDisplayMetrics().density;
            if (mSwipeEnabled && Math.abs(d) > slop) {
                jumpTo(mCurrentPage + (d < 0 ? 1 : -1), true);
            } else if (mTapListener != null) {
                mTapListener.onTap(e);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        int m = getWidth() / 20;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(m, m, getWidth() - m, getHeight() - m, mPaint);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
        String text = mPageCount > 0 ? "Page " + (mCurrentPage + 1) + " / " + mPageCount : "No pages";
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, mPaint);
    }

    /** Pages in the document: the largest /Count of a /Pages node, else the /Page objects, also inside object streams. */
    static int countPages(byte[] pdf) {
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        int count = countPagesIn(text);
        if (count > 0) return count;
        StringBuilder unpacked = new StringBuilder();
        for (int at = text.indexOf("/ObjStm"); at >= 0; at = text.indexOf("/ObjStm", at)) {
            int data = text.indexOf("stream", at);
            if (data < 0) break;
            data += text.startsWith("\r\n", data + 6) ? 8 : 7;
            unpacked.append(inflate(pdf, data)).append('\n');
            at = data;
        }
        return countPagesIn(unpacked.toString());
    }

    private static int countPagesIn(String text) {
        int max = 0;
        Matcher pages = PAGES.matcher(text);
        while (pages.find()) {
            Matcher c = COUNT.matcher(dictAround(text, pages.start()));
            while (c.find()) max = Math.max(max, Integer.parseInt(c.group(1)));
        }
        if (max > 0) return max;
        Matcher page = PAGE.matcher(text);
        while (page.find()) max++;
        return max;
    }

    /** The dictionary that encloses position pos, its nested dictionaries' keys left out. */
    private static String dictAround(String text, int pos) {
        int start = -1, depth = 0;
        for (int i = pos - 1; i > 0 && start < 0; i--) {
            if (text.startsWith(">>", i - 1)) { depth++; i--; }
            else if (text.startsWith("<<", i - 1)) { if (depth-- == 0) start = i - 1; i--; }
        }
        if (start < 0) return "";
        StringBuilder own = new StringBuilder();
        depth = 0;
        for (int i = start; i < text.length() - 1; i++) {
            if (text.startsWith("<<", i)) { depth++; i++; }
            else if (text.startsWith(">>", i)) { if (--depth == 0) break; i++; }
            else if (depth == 1) own.append(text.charAt(i));
        }
        return own.toString();
    }

    private static String inflate(byte[] pdf, int offset) {
        Inflater inflater = new Inflater();
        inflater.setInput(pdf, offset, pdf.length - offset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished() && !inflater.needsInput()) {
                int n = inflater.inflate(buf);
                if (n == 0 && inflater.needsDictionary()) break;
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            // not a Flate stream: nothing to read from it
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public class Configurator {

        private final byte[] mBytes;
        private final File mFile;
        private int mDefaultPage;
        private boolean mSwipe = true;
        private boolean mHorizontal;
        private OnPageChangeListener mOnPageChange;
        private OnTapListener mOnTap;

        private Configurator(byte[] bytes, File file) {
            mBytes = bytes;
            mFile = file;
        }

        /**
         * The password is dropped in this stub; AndroidPdfViewer passes it on to open a
         * password-protected document.
         */
        public Configurator password(String password) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            mSwipe = enable;
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            mHorizontal = horizontal;
            return this;
        }

        /**
         * The flag is ignored here; in AndroidPdfViewer it turns double-tap zooming on or off.
         */
        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        /**
         * Ignored in this stub; AndroidPdfViewer uses it to snap the nearest page into place after
         * a scroll.
         */
        public Configurator pageSnap(boolean snap) {
            return this;
        }

        /**
         * Ignored in this stub; AndroidPdfViewer uses it to adjust the spacing between pages so
         * each one fits the screen.
         */
        public Configurator autoSpacing(boolean autoSpacing) {
            return this;
        }

        /**
         * Ignored in this stub; AndroidPdfViewer uses it so that a fling moves one page at a time.
         */
        public Configurator pageFling(boolean fling) {
            return this;
        }

        public Configurator defaultPage(int page) {
            mDefaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            mOnPageChange = listener;
            return this;
        }

        public Configurator onTap(OnTapListener listener) {
            mOnTap = listener;
            return this;
        }

        /**
         * The file is read and its pages are counted on the calling thread before load returns;
         * AndroidPdfViewer decodes the document in the background.
         */
        public void load() {
            byte[] pdf = mBytes;
            if (pdf == null) {
                try {
                    pdf = Files.readAllBytes(mFile.toPath());
                } catch (IOException e) {
                    pdf = new byte[0];
                }
            }
            mSwipeEnabled = mSwipe;
            mSwipeHorizontal = mHorizontal;
            mPageChangeListener = mOnPageChange;
            mTapListener = mOnTap;
            mPageCount = countPages(pdf);
            mCurrentPage = 0;
            invalidate();
            jumpTo(mDefaultPage, false);
        }
    }
}
