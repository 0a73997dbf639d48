/*
 * Displays a single book page inside a pager. newInstance packs the page id, book id and width
 * into arguments. onCreateView sizes the PDF view to that width and starts LoadPageTask on the
 * thread pool, and onDestroyView cancels the task. The task fetches the page bytes from the host
 * activity's getSection off the main thread, then hides the spinner and either shows an error
 * toast or loads the bytes into the PDF view, where a tap toggles the activity's action bar.
 */
package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.ReflowReaderActivity;

/**
 * One page of a book in ReflowReaderActivity / FixedFormatReaderActivity: the page's section,
 * shown at the pager's width; a tap shows or hides the toolbar.
 */
public class BookViewFragment extends Fragment {

    public static Fragment newInstance(String pageId, String bookIdExist, int totalWidth) {
        BookViewFragment fragment = new BookViewFragment();
        Bundle args = new Bundle();
        args.putString("PAGE_ID", pageId);
        args.putString("BOOK_ID_EXIST", bookIdExist);
        args.putInt("WIDTH", totalWidth);
        fragment.setArguments(args);
        return fragment;
    }

    private PDFView mPdfView;
    private View mProgressLayout;
    private LoadPageTask mTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pdf_viewer_fragment, container, false);
        mPdfView = view.findViewById(R.id.pdfView);
        // Overrides the inflated layout width before layout, so the page takes exactly the width
        // passed to newInstance (e.g. 1080 px) rather than the layout's own value.
        mPdfView.getLayoutParams().width = getArguments().getInt("WIDTH");
        mProgressLayout = view.findViewById(R.id.progress_bar_layout);
        mTask = new LoadPageTask();
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments().getString("PAGE_ID"));
        return view;
    }

    @Override
    public void onDestroyView() {
        mTask.cancel(true);
        super.onDestroyView();
    }

    private class LoadPageTask extends AsyncTask<String, Void, byte[]> {
        /**
         * Taken when the task is created in onCreateView. The cast requires the host to be a
         * ReflowReaderActivity or a subclass of it; any other host makes construction throw
         * ClassCastException.
         */
        private final ReflowReaderActivity mActivity = (ReflowReaderActivity) getActivity();

        @Override
        protected byte[] doInBackground(String... params) {
            return mActivity.getSection(params[0]);
        }

        @Override
        protected void onPostExecute(byte[] page) {
            mProgressLayout.setVisibility(View.GONE);
            if (page == null) {
                Toast.makeText(mActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                return;
            }
            mPdfView.fromBytes(page).enableSwipe(false).defaultPage(0).onTap(new OnTapListener() {
                @Override
                public boolean onTap(MotionEvent e) {
                    mActivity.toggleActionBar();
                    return false;
                }
            }).load();
        }
    }
}
