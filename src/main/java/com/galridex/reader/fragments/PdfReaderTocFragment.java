/*
 * Loads the table of contents for the book open in the PDF reader activity and shows it as a
 * collapsible tree. For a sample book it first fetches the book description, which sets the book
 * entity and sample section ids on the activity, and then fetches the contents from the server.
 * For a full book it reads the contents the activity holds offline. The JSON is flattened into
 * tree relations plus a map from row id to "sectionId#label", which the adapter renders. Taps come
 * back through the TocClickListener methods and are forwarded to the activity.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.PdfReaderActivity;
import com.galridex.reader.adapters.FixedFormatTocAdapter;
import com.galridex.reader.customviews.treeviews.InMemoryTreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfReaderTocFragment extends Fragment implements FixedFormatTocAdapter.TocClickListener{

    // Vars & flags
    private static int LEVEL_NUMBER = 1;
    /**
     * Passed to the adapter as its selection set; this class never adds to it itself.
     */
    private final Set<Long> selected = new HashSet<Long>();
    /**
     * Row ids are handed out by incrementing first, so the first contents node gets 2. Each new
     * fragment instance starts this counter again at 1.
     */
    long rowId = 1;
    public static ProgressDialog progressDialog = null;

    // UI elements
    private TreeViewList treeView;
    public ProgressBar mProgressBar;
    private TreeStateManager<Long> manager = null;
    private TreeBuilder<Long> treeBuilder = null;
    /**
     * Maps each tree row id to the node's section id and label joined by '#', the form the adapter
     * receives.
     */
    Map<Long, String> tocList = new HashMap<Long, String>();
    private boolean mTocParseFailed;
    private FixedFormatTocAdapter tocAdapter;
    private LoadBookTocTask mLoadBookTocTask;
    private LoadMetaTask mLoadMetaTask;
    private SessionUtility mPrefs;
    private String mCountryCode;

    // Hold a reference of attached activity
    private PdfReaderActivity mActivity;
    private FixedFormatTocAdapter.TocClickListener mTocClickListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a PdfReaderActivity, because the tasks and click
        // handlers call its methods directly.
        mActivity = (PdfReaderActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ff_toc_fragment, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.bs_booktoc_progress_bar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTocClickListener = this;
        mPrefs = SessionUtility.getInstance(mActivity);
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        manager = new InMemoryTreeStateManager<Long>();
        treeBuilder = new TreeBuilder<Long>(manager);
        treeView = (TreeViewList) getActivity().findViewById(R.id.mainTreeView);
        treeView.setDivider(null);
        // Sample books run the description request first and reach loadToc only if it succeeds;
        // full books go straight to the offline contents.
        if (PdfReaderActivity.isSample) {
            mLoadMetaTask = new LoadMetaTask();
            mLoadMetaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadToc();
        }
    }

    private void loadToc() {
        // LEVEL_NUMBER is static and only rises above 1 after makeToc has parsed a tree. It stays
        // that way until onDestroyView resets it, and until then no new task starts.
        if (LEVEL_NUMBER == 1) {
            mLoadBookTocTask = new LoadBookTocTask();
            mLoadBookTocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity().getIntent().getStringExtra("BOOK_ID_EXIST"));
        }
    }

    /**
     * Fetches the detailed description of the book named by the BOOK_WEB_URL extra, adding the
     * country code when one is required, and stores the first data entry on the activity.
     */
    private class LoadMetaTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            ServiceResponse mServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("detailed", "true");
            if (mCountryCode != null) {
                parameters.put("country", mCountryCode);
            }
            try {
                Intent intent = getActivity().getIntent();
                mServiceResponse = ApiClient.doGetRequest("books/description/"+ URLEncoder.encode(intent.getStringExtra("BOOK_WEB_URL"),"UTF-8"),parameters);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A network exception leaves the placeholder response with Utility.NULL_STATUS_CODE.
            // That falls to "no_data" like any other status that is not 200.
            if (mServiceResponse.getStatusCode() == 200) {
                try {
                    JSONArray responseArray = new JSONObject(mServiceResponse.getResponse()).getJSONArray("data");
                    // Only the first element of data is used, and an empty array throws and is
                    // reported as "no_data".
                    JSONObject bookObject = responseArray.getJSONObject(0);
                    mActivity.setBookEntity(Utility.parseProductResponse(bookObject, "eBooks", mCountryCode));
                    mActivity.setSampleSectionIds(bookObject.getJSONArray("sampleSectionIds"));
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "no_data";
                }
            } else {
                return "no_data";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("true")) {
                loadToc();
            } else {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class LoadBookTocTask extends AsyncTask<String, Void, String> {
        String tocResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String bookId = params[0];
            if(!PdfReaderActivity.isSample) {
                tocResponse = mActivity.getOfflineToc();
            } else {
                ServiceResponse mServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                HashMap<String, String> urlParam = new HashMap<String, String>();
                try {
                    mServiceResponse = ApiClient.doGetRequest("/books/" + bookId + "/toc", urlParam);
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if (mServiceResponse.getStatusCode() == 200) {
                    String outSectionResponse = mServiceResponse.getResponse();
                    tocResponse = outSectionResponse;
                    // The server reports a rejected session in the body of a 200 reply. That text
                    // is returned unchanged so onPostExecute can match it exactly and send the
                    // user to the login screen.
                    if (outSectionResponse.trim().equals("Auth token do not match")) {
                        return mServiceResponse.getResponse();
                    } else {
                        try {
                            JSONObject jSectionObject = new JSONObject(outSectionResponse);
                            // The sample reply is an object: chapterIds go to the activity and
                            // only its toc array is kept. If this throws, tocResponse still holds
                            // the whole object. parseTocResponse then fails to read it as an array
                            // and sets mTocParseFailed.
                            JSONArray jSectionArray = jSectionObject.getJSONArray("chapterIds");
                            mActivity.setSectionIds(jSectionArray);
                            tocResponse = new JSONObject(mServiceResponse.getResponse()).getJSONArray("toc").toString();
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                } else
                    return "false";
            }
            // Empty contents yield "false" and the error toast rather than an empty tree.
            if (tocResponse == null || tocResponse.isEmpty()) {
                return "false";
            }
            // Parsing runs on the worker thread and fills the tree builder, the manager and
            // tocList before onPostExecute hands them to the adapter.
            parseTocResponse(tocResponse);
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mActivity);
                mActivity.finish();
            } else {
                if (result.equals("true")) {
                    try {
                        // By this point LEVEL_NUMBER holds the deepest level found while parsing.
                        // The cast relies on tocList being a HashMap, which every assignment in
                        // this class ensures.
                        tocAdapter = new FixedFormatTocAdapter(mActivity, selected, manager, LEVEL_NUMBER, (HashMap<Long, String>) tocList, "pdf");
                        tocAdapter.setTocClickListener(mTocClickListener);
                        treeView.setAdapter(tocAdapter);
                        treeView.setCollapsible(true);
                        mActivity.onTocLoaded();
                    } catch (Exception e) {
                    }
                    // A parse failure can still leave a partial tree from the nodes read before
                    // the error, so the tree is shown and an error toast is added.
                    if (mTocParseFailed) {
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Adds each child in parentNode's branch array under row id, giving it the next row id and a
     * tocList entry. It then recurses into any child whose own branch is not null. A failure is
     * logged and ends only this level's loop. Example: a top node at row 2 with children A and B,
     * where A has child C, gives A=3, C=4, B=5 and LEVEL_NUMBER 3.
     */
    public void makeToc(JSONObject parentNode, long id, int level) {
        int currentLevel = level + 1;
        if (currentLevel > LEVEL_NUMBER) {
            LEVEL_NUMBER = currentLevel;
        }
        try {
            JSONArray childBranches = new JSONArray(parentNode.getString("branch"));
            for (int i = 0; i < childBranches.length(); i++) {
                JSONObject branchJsonObject = childBranches.getJSONObject(i);
                rowId = rowId + 1L;
                long cid = rowId;
                treeBuilder.addRelation(id, cid);
                tocList.put(cid, branchJsonObject.getString("id") + "#"+ branchJsonObject.getString("label"));
                if (!branchJsonObject.isNull("branch"))
                    makeToc(branchJsonObject, cid, currentLevel);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds each top-level node at level 0 in order, builds its subtree with makeToc, then
     * collapses its children so the tree opens on top-level entries only. Any exception ends the
     * loop, keeps the nodes added so far and sets mTocParseFailed.
     */
    public void parseTocResponse(String response) {
        mTocParseFailed = false;
        try {
            JSONArray tocJsonArray = new JSONArray(response);
            for (int i = 0; i < tocJsonArray.length(); i++) {
                JSONObject eachNodeJsonObject = tocJsonArray.getJSONObject(i);
                rowId = rowId + 1L;
                long id = rowId;
                treeBuilder.sequentiallyAddNextNode(rowId, 0);
                tocList.put(rowId, eachNodeJsonObject.getString("id") + "#"+ eachNodeJsonObject.getString("label"));

                if (!eachNodeJsonObject.isNull("branch"))
                    makeToc(eachNodeJsonObject, rowId, 1);
                manager.collapseChildren(id);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            mTocParseFailed = true;
        }
    }

    @Override
    public void onDestroyView() {
        progressDialog = null;
        manager = null;
        treeBuilder = null;
        treeView = null;
        tocAdapter = null;
        tocList = new HashMap<Long, String>();
        // Resetting the static level lets the next instance's loadToc start a task. The running
        // tasks are cancelled so their onPostExecute is not delivered to this destroyed view.
        LEVEL_NUMBER = 1;
        if (mLoadMetaTask != null) {
            mLoadMetaTask.cancel(true);
        }
        if (mLoadBookTocTask != null) {
            mLoadBookTocTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onTocItemClicked(String sectionId) {
        try {
            mActivity.goToPageBySectionId(sectionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideTocPanel(String sectionId) {
        mActivity.hideTocPanel();
    }

    @Override
    public boolean checkForSampleSectionId(String sectionId) {
        // Lets the adapter ask the activity whether a section belongs to the sample set.
        return mActivity.hasSectionId(sectionId);
    }
}
