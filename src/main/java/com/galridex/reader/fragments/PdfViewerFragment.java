/*
 * Shows one section of a PDF book in a PDFView. The fragment reads the page id, book id and
 * position from its arguments and starts a background task that fetches the page bytes. In sample
 * mode the bytes come over the network from the free-book endpoint; otherwise they come from the
 * host activity's section store. The task renders the bytes when they arrive, and it is cancelled
 * when the view is torn down.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.PdfReaderActivity;
import com.galridex.reader.network.ApiClient;

import java.io.IOException;
import java.util.HashMap;

public class PdfViewerFragment extends Fragment {

    public PdfViewerFragment() {

    }
    private PDFView pdfView;
    private LinearLayout mProgressbarLayout;
    private PageLoaderTask pageLoadertask;
    private PdfReaderActivity mActivity;
    private  String mBookIdExist = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a PdfReaderActivity, or this cast throws ClassCastException.
        mActivity = (PdfReaderActivity) activity;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pdf_viewer_fragment, container, false);
        pdfView = rootView.findViewById(R.id.pdfView);
        mProgressbarLayout = rootView.findViewById(R.id.progress_bar_layout);
        Bundle bdl = getArguments();
        String pageId = "";
        // Without arguments, the task runs with an empty page id and position -1.
        int pos = -1;
        if(bdl != null){
            pageId = bdl.getString("PAGE_ID");
            mBookIdExist = bdl.getString("BOOK_ID_EXIST");
            pos = bdl.getInt("POSITION");
        }
        pageLoadertask = new PageLoaderTask(pos);
        // The thread pool executor lets several page fragments fetch at the same time, instead of
        // queuing on AsyncTask's default serial executor.
        pageLoadertask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageId);

        return rootView;
    }
    @Override
    public void onDestroyView() {
        if(pageLoadertask != null){
            // A cancelled AsyncTask never calls onPostExecute, so the result never reaches views
            // that have been destroyed.
            pageLoadertask.cancel(true);
        }
        super.onDestroyView();
    }
    private class PageLoaderTask extends AsyncTask<String, Void, byte[]> {
        int pos;
        public PageLoaderTask(int pos) {
            this.pos = pos;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressbarLayout.setVisibility(View.VISIBLE);
        }
        @Override
        protected byte[] doInBackground(String... params) {

            byte[] resp = null;
            // Outside sample mode the activity supplies the section. In sample mode it is
            // downloaded with no extra headers; for example, book "42" and page "7" request
            // free/pdf/books/42/7.
            if (PdfReaderActivity.isSample == false) {
                resp = PdfReaderActivity.getSection(params[0]);
            }else {
                try {
                    HashMap<String, String> authHeaders = new HashMap<String, String>();
                    resp = ApiClient.doGetByteRequest("free/pdf/books/" + mBookIdExist + "/" + params[0], authHeaders);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return resp;
        }

        @Override
        protected void onPostExecute(final byte[] resp) {
            super.onPostExecute(resp);
            if (resp != null) {
                try {
                    // Loads the page in a vertical layout from the first page, with swipe and
                    // fling turned off. The tap listener toggles the host's action bar and returns
                    // false, so the tap is not marked as consumed.
                    pdfView.fromBytes(resp).enableSwipe(false).swipeHorizontal(false).enableDoubletap(true).pageSnap(false)
                            .autoSpacing(true).pageFling(false).defaultPage(0).enableDoubletap(true)
                            .onTap(new OnTapListener() {
                                @Override
                                public boolean onTap(MotionEvent e) {
                                    mActivity.toggleActionBar();
                                    return false;
                                }
                            })
                           .load();
                } catch (Exception e) {
                }

            }else {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
            // Runs on both the success path and the error path.
            mProgressbarLayout.setVisibility(View.GONE);
        }
    }
}
