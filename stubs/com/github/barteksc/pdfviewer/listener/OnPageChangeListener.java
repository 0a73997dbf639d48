// Stand-in for AndroidPdfViewer's page-change listener, as the app implements it. Not the library's code.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
