package com.galridex.reader.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The readers' page pager (one book section per page).
 */
public class ReaderBookView extends ViewPager {

    public ReaderBookView(Context context) {
        super(context);
    }

    public ReaderBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
