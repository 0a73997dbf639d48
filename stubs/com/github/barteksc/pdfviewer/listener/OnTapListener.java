// Stand-in for AndroidPdfViewer's tap listener, as the app implements it. Not the library's code.
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

public interface OnTapListener {

    boolean onTap(MotionEvent e);
}
