/*
 * Feeds a pager with two AnnotationListFragment pages, bookmarks at position 0 and highlights at
 * 1. Each page receives the book id and its type through its arguments. Each page loads its list
 * from the server when its view is created and shows it through AnnotationAdapter. A tap returns
 * to the calling activity with the annotation's page as the result; a delete goes to
 * AnnotationsActivity2, routed by type.
 */
package com.galridex.reader.adapters;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AnnotationsActivity2;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The two tabs of AnnotationsActivity2: a book's bookmarks and its highlights.
 */
public class AnnotationPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * This order sets the tab positions, titles and count.
     */
    private static final String[] TYPES = {AnnotationsActivity2.ANNOTATION_TYPE_BOOKMARK, AnnotationsActivity2.ANNOTATION_TYPE_HIGHLIGHT};
    private final String mBookId;

    public AnnotationPagerAdapter(FragmentManager fm, String bookId) {
        super(fm);
        mBookId = bookId;
    }

    @Override
    public Fragment getItem(int position) {
        AnnotationListFragment fragment = new AnnotationListFragment();
        Bundle args = new Bundle();
        args.putString("BOOK_ID_EXIST", mBookId);
        args.putString("ANNOTATION_TYPE", TYPES[position]);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return TYPES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The tab title is the type constant itself.
        return TYPES[position];
    }

    /**
     * The annotations of one type (GET activities/books/<bookId>, type = "bookmark" | "highlight");
     * a tap returns the annotation's page to the reader, a delete is reported to AnnotationsActivity2.
     */
    public static class AnnotationListFragment extends Fragment implements AnnotationAdapter.OnItemClickListener {

        /**
         * The adapter is given this same list, which is filled in place and followed by
         * notifyDataSetChanged.
         */
        private final ArrayList<BookmarkEntity> mAnnotations = new ArrayList<BookmarkEntity>();
        private AnnotationAdapter mAdapter;
        private View mNoDataView;
        private View mProgressBar;
        private String mType;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.annotation_list_fragment, container, false);
            mType = getArguments().getString("ANNOTATION_TYPE");
            mNoDataView = view.findViewById(R.id.no_data_message);
            mProgressBar = view.findViewById(R.id.progress_bar);
            RecyclerView list = view.findViewById(R.id.store_items_list);
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            mAdapter = new AnnotationAdapter(getContext(), mAnnotations, this);
            list.setAdapter(mAdapter);
            // Starts loading on each view creation, passing the book id as the task's only
            // parameter.
            new LoadAnnotationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments().getString("BOOK_ID_EXIST"));
            return view;
        }

        @Override
        public void onItemClick(BookmarkEntity annotation) {
            // Result code 1 carries the section id as GO_TO_PAGE, plus SEGMENTS only when they are
            // non-empty.
            Intent intent = new Intent();
            intent.putExtra("GO_TO_PAGE", annotation.getSectionId());
            if (annotation.getSegments() != null && !annotation.getSegments().isEmpty()) intent.putExtra("SEGMENTS", annotation.getSegments());
            getActivity().setResult(1, intent);
            getActivity().finish();
        }

        @Override
        public void onBookmarkDeleted(String annotationId) {
            AnnotationsActivity2 activity = (AnnotationsActivity2) getActivity();
            // Bookmarks and highlights report deletes to different AnnotationsActivity2 callbacks.
            if (AnnotationsActivity2.ANNOTATION_TYPE_BOOKMARK.equals(mType)) {
                activity.onBookmarkDeleted(annotationId);
            } else {
                activity.onAnnotationDeleted(annotationId);
            }
        }

        @Override
        public void checkEmptyDataList() {
            mNoDataView.setVisibility(mAnnotations.isEmpty() ? View.VISIBLE : View.GONE);
        }

        private class LoadAnnotationsTask extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> parameters = new HashMap<String, String>();
                // The bookmark constant maps to "bookmark"; any other type is queried as
                // "highlight".
                parameters.put("type", AnnotationsActivity2.ANNOTATION_TYPE_BOOKMARK.equals(mType) ? "bookmark" : "highlight");
                try {
                    ServiceResponse response = ApiClient.doGetRequest("activities/books/" + params[0], parameters);
                    // A non-200 answer becomes null, which onPostExecute shows as an error.
                    return response.getStatusCode() == 200 ? response.getResponse() : null;
                } catch (Exception e) {
                    Log.e("AnnotationListFragment", "Cannot load annotations", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String response) {
                // The fragment may have been detached while loading; getString and getActivity
                // would then fail.
                if (!isAdded()) {
                    return;
                }
                mProgressBar.setVisibility(View.GONE);
                try {
                    if (response == null) {
                        // A missing answer is sent to the same catch as a parse error, so the user
                        // sees one error toast.
                        throw new IllegalStateException("no answer");
                    }
                    // This plain-text body means the session is invalid: the login screen opens
                    // and this screen closes.
                    if (response.trim().equals("Auth token do not match")) {
                        Utility.startLoginActivity(getActivity());
                        getActivity().finish();
                        return;
                    }
                    JSONArray data = new JSONObject(response).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        BookmarkEntity entity = new BookmarkEntity();
                        // A missing _id throws, which ends parsing with the error toast; the other
                        // fields are optional.
                        entity.setId(item.getString("_id"));
                        entity.setSectionId(item.optString("sectionId"));
                        entity.setSegments(item.optString("segments"));
                        entity.setSelectedText(item.optString("selectedText"));
                        entity.setCreatedDate(item.optString("createdDate"));
                        mAnnotations.add(entity);
                    }
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Toast.makeText(getContext(), getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
                // Runs after success or failure, so the empty message always matches the list.
                checkEmptyDataList();
            }
        }
    }
}
