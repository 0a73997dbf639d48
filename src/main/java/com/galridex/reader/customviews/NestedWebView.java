package com.galridex.reader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that takes part in nested scrolling: vertical drags are offered to the scrolling
 * parent first (e.g. a collapsing toolbar), and what the parent leaves scrolls the page.
 */
public class NestedWebView extends WebView {

    private int mLastY;
    private final int[] mConsumed = new int[2];
    private final int[] mOffset = new int[2];

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                int dy = mLastY - y;
                mLastY = y;
                if (dispatchNestedPreScroll(0, dy, mConsumed, mOffset)) {
                    dy -= mConsumed[1];
                    mLastY -= mOffset[1];
                    event.offsetLocation(0, -mOffset[1]);
                }
                // At the page's top a downward drag is left to the parent (the toolbar expands).
                if (dy < 0 && !canScrollVertically(-1) && dispatchNestedScroll(0, 0, 0, dy, mOffset)) {
                    mLastY -= mOffset[1];
                    event.offsetLocation(0, -mOffset[1]);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
        }
        return super.onTouchEvent(event);
    }
}
