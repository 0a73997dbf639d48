/*
 * Lists the signed-in user's e-books or assessment subjects in a grid and opens the chosen one.
 * onCreateView reads TAB_TITLE and SEARCH_QUERY, builds an inline adapter over mItems, fills the
 * activity's shared tab strip and starts LoadLibraryTask on the thread pool. The task fetches up
 * to 500 entries in one request and turns them into BookEntity rows filtered by the search text,
 * or into distinct subject names. On the main thread it copies them into mItems and refreshes the
 * grid. ItemHolder binds either kind and routes clicks to open, which picks the target activity
 * from the item's class and book type.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentChaptersActivity;
import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.PdfReaderActivity;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's library of e-books (TAB_TITLE "My eBooks") or assessments ("My Assessments"), read
 * from v1/users/circleData/get. A book opens in the reader of its type; assessments are listed by
 * their subject, and a subject opens AssessmentChaptersActivity. SEARCH_QUERY keeps
 * the books whose title contains it. The home screen's tab strip switches between the two kinds.
 */
public class LibraryFragment extends Fragment {

    private String mTabTitle;
    private String mSearchQuery;
    private View mProgressBar;
    private View mNoDataText;
    /** BookEntity rows for e-books, subject names for assessments. */
    private final ArrayList<Object> mItems = new ArrayList<>();
    private RecyclerView.Adapter<ItemHolder> mAdapter;
    private TabLayout mTabs;
    /** Opens the chosen library kind as a home tab. */
    private final TabLayout.OnTabSelectedListener mTabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            ((HomeScreenActivity) getActivity()).selectItemWithInvalidateOptionsMenu(String.valueOf(tab.getText()));
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.library_items_fragment, container, false);
        // A missing bundle is replaced by an empty one, so the defaults below apply: the library
        // books tab and an empty query, which every title contains.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mTabTitle = args.getString("TAB_TITLE", HomeScreenActivity.LIBRARY_TAB);
        mSearchQuery = args.getString("SEARCH_QUERY", "");
        getActivity().setTitle(mTabTitle);
        mProgressBar = v.findViewById(R.id.course_progress_bar);
        mNoDataText = v.findViewById(R.id.no_data_text);
        RecyclerView list = (RecyclerView) v.findViewById(R.id.course_items_list);
        list.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));
        mAdapter = new RecyclerView.Adapter<ItemHolder>() {
            @Override
            public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item, parent, false));
            }

            @Override
            public void onBindViewHolder(ItemHolder holder, int position) {
                holder.bind(mItems.get(position));
            }

            @Override
            public int getItemCount() {
                return mItems.size();
            }
        };
        list.setAdapter(mAdapter);
        setUpTabs();
        new LoadLibraryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return v;
    }

    /** One tab per library kind the organisation enables; choosing one opens it as a home tab. */
    private void setUpTabs() {
        TabLayout tabs = (TabLayout) getActivity().findViewById(R.id.tabs);
        if (tabs == null) {
            return;
        }
        SessionUtility session = SessionUtility.getInstance(getActivity());
        // Detaching any ViewPager, dropping listeners left by earlier pages and removing their
        // tabs lets this page rebuild the strip from scratch; otherwise old tabs and callbacks
        // would remain.
        tabs.setupWithViewPager(null);
        tabs.clearOnTabSelectedListeners();
        tabs.removeAllTabs();
        tabs.setTabMode(TabLayout.MODE_FIXED);
        String[][] kinds = {{"library-books", HomeScreenActivity.LIBRARY_TAB}, {"library-assessments", HomeScreenActivity.LIBRARY_ASSESSMENT_TAB}};
        for (String[] kind : kinds) {
            // A kind gets a tab when its organisation flag reads "true". The current kind always
            // gets one, selected through the second addTab argument; e.g. with assessments
            // disabled, the books page shows a single tab.
            if (session.getOrganizationInfoByString(kind[0]).equals("true") || kind[1].equals(mTabTitle)) {
                tabs.addTab(tabs.newTab().setText(kind[1]), kind[1].equals(mTabTitle));
            }
        }
        mTabs = tabs;
        // The listener is attached only after the tabs are added, so selecting the current tab
        // inside addTab triggers no callback and does not reopen this page.
        tabs.addOnTabSelectedListener(mTabListener);
    }

    @Override
    public void onDestroyView() {
        // The strip belongs to the activity and outlives this page: later pages fill it themselves.
        if (mTabs != null) {
            mTabs.removeOnTabSelectedListener(mTabListener);
        }
        super.onDestroyView();
    }

    private void open(Object item) {
        // Assessment rows are plain subject names, so a String opens the chapter list for that
        // subject.
        if (item instanceof String) {
            Intent intent = new Intent(getActivity(), AssessmentChaptersActivity.class);
            intent.putExtra("SUBJECT_NAME", (String) item);
            startActivity(intent);
            return;
        }
        BookEntity book = (BookEntity) item;
        // The book type is compared case-insensitively: "fixed" and "pdf" pick their readers, and
        // any other value, including an empty one, falls back to the reflow reader.
        Class<?> reader = book.getBookType().equalsIgnoreCase("fixed") ? FixedFormatReaderActivity.class
                : book.getBookType().equalsIgnoreCase("pdf") ? PdfReaderActivity.class : ReflowReaderActivity.class;
        Intent intent = new Intent(getActivity(), reader);
        intent.putExtra("BOOK_ID_EXIST", book.getBookIdExist());
        intent.putExtra("BOOK_TITLE", book.getTitle());
        intent.putExtra("BOOK_DOWNLOAD_FLAG", true);
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
        startActivity(intent);
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        private final ImageView mCover;
        private final TextView mTitle;
        private final TextView mAuthor;

        ItemHolder(View v) {
            super(v);
            mCover = (ImageView) v.findViewById(R.id.course_item_thumnail);
            mTitle = (TextView) v.findViewById(R.id.course_item_title);
            mAuthor = (TextView) v.findViewById(R.id.course_item_author);
        }

        void bind(final Object item) {
            if (item instanceof BookEntity) {
                BookEntity book = (BookEntity) item;
                mTitle.setText(book.getTitle());
                mAuthor.setText(book.getPublisher());
                mCover.setVisibility(View.VISIBLE);
                GlideApp.with(LibraryFragment.this).load(book.getThumbnailUrl()).error(R.drawable.bg_course_cover).into(mCover);
            } else {
                mTitle.setText((String) item);
                mAuthor.setText("");
                // Subject rows have no cover, so the image is hidden. Setting text and visibility
                // in both branches resets a recycled holder that last showed the other kind.
                mCover.setVisibility(View.GONE);
            }
            // A new listener is set on every bind, so a recycled view always opens the item it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    open(item);
                }
            });
        }
    }

    /** Answers "true" with the rows in mLoaded, "auth" for an expired session, else "false". */
    private class LoadLibraryTask extends AsyncTask<Void, Void, String> {
        private final ArrayList<Object> mLoaded = new ArrayList<>();
        /**
         * Fixed when the task is created, from the tab title read in onCreateView; any title other
         * than the assessments tab loads e-books.
         */
        private final boolean mAssessments = HomeScreenActivity.LIBRARY_ASSESSMENT_TAB.equals(mTabTitle);

        @Override
        protected String doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", mAssessments ? "assessments" : "eBooks");
            params.put("queryData", "{}");
            // A single page of at most 500 entries from offset 0; nothing further is requested, so
            // entries beyond 500 are not shown.
            params.put("limit", "500");
            params.put("skip", "0");
            try {
                ServiceResponse response = ApiClient.doGetRequest("v1/users/circleData/get", params, true);
                if (response.getStatusCode() != 200) {
                    return "false";
                }
                // Checked after the 200 test and before JSON parsing; otherwise this plain-text
                // body would fail to parse and be reported as a general error.
                if (response.getResponse().trim().equals("Auth token do not match")) {
                    return "auth";
                }
                JSONArray data = new JSONObject(response.getResponse()).getJSONObject("data").getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    if (mAssessments) {
                        String subject = item.optString("subject", "");
                        // Blank subjects are skipped and repeats dropped in arrival order, e.g.
                        // Math, Physics, Math gives two rows.
                        if (!subject.isEmpty() && !mLoaded.contains(subject)) {
                            mLoaded.add(subject);
                        }
                    } else {
                        BookEntity book = Utility.parseProductResponse(item, "eBooks", null);
                        // The search is a case-insensitive substring match on the title, so an
                        // empty query keeps every book.
                        if (book.getTitle().toLowerCase().contains(mSearchQuery.toLowerCase())) {
                            mLoaded.add(book);
                        }
                    }
                }
                return "true";
            } catch (Exception e) {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The fragment may have been removed while the request ran. Touching views or calling
            // getString then would fail, so the result is dropped.
            if (!isAdded()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("auth")) {
                Utility.startLoginActivity(getActivity());
                return;
            } else if (result.equals("false")) {
                Toast.makeText(getActivity(), getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
            // Reached for both "true" and "false". After a failure the grid shows the rows parsed
            // before it, or none with the no-data text.
            mItems.clear();
            mItems.addAll(mLoaded);
            mAdapter.notifyDataSetChanged();
            mNoDataText.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
