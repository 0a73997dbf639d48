/*
 * Loads a book's table of contents, from the host's offline copy or from the server, and shows it
 * as a collapsible tree. The parser walks the JSON entries depth-first. It gives each entry a new
 * id from the rowId counter, adds the entry to the tree through TreeBuilder, and stores its
 * "id#label" text in tocList; top-level entries also go to mScrubberData. After parsing, the
 * adapter is built from the tree manager, tocList and the deepest level seen, and the scrubber
 * data is passed to the host. Item clicks and section checks are delegated to the host activity.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.adapters.FixedFormatTocAdapter;
import com.galridex.reader.customviews.treeviews.InMemoryTreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowReaderTocFragment extends Fragment implements FixedFormatTocAdapter.TocClickListener {

	 private  ReflowReaderActivity mActivity;
   private FixedFormatTocAdapter tocAdapter;
   private FixedFormatTocAdapter.TocClickListener mTocClickListener;
   /**
    * This set is passed to the adapter, which records selected rows in it.
    */
   private final Set<Long> selected = new HashSet<Long>();
   private TreeViewList treeView;
   /**
    * Because it is static, the value is shared across instances. It holds the deepest TOC level
    * seen: makeToc raises it and onDestroyView resets it to 1. A load starts only while it is 1.
    */
   private static int LEVEL_NUMBER =1;
   public ProgressBar mProgressBar;
   /**
    * The row id counter. Ids are taken by pre-increment, so the first entry parsed gets id 2.
    */
   long rowId = 1;
   private TreeStateManager<Long> manager = null;
   private TreeBuilder<Long> treeBuilder = null;
   private LoadBookTocTask mLoadBookTocTask;
   Map<Long,String> tocList = new HashMap<Long, String>();
   private ArrayList<String> mScrubberData = new ArrayList<String>();
   /**
    * Set by parseTocResponse, so onPostExecute can warn the user even when a partial tree was
    * built.
    */
   private boolean mTocParseFailed;

    public ReflowReaderTocFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	mActivity = (ReflowReaderActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View rootView = inflater.inflate(R.layout.ff_toc_fragment, container, false);
       mProgressBar = (ProgressBar) rootView.findViewById(R.id.bs_booktoc_progress_bar);

       return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	mTocClickListener = this;

       // Each new view gets fresh tree state, maps and counter, because onDestroyView drops them.
       manager = new InMemoryTreeStateManager<Long>();
       treeBuilder = new TreeBuilder<Long>(manager);
       tocList = new HashMap<Long, String>();
       mScrubberData = new ArrayList<String>();
       rowId = 1;
       // Looked up in the activity's view hierarchy rather than in this fragment's root view.
       treeView = (TreeViewList) getActivity().findViewById(R.id.mainTreeView);
       treeView.setDivider(null);

       if(LEVEL_NUMBER == 1){
           mLoadBookTocTask = new LoadBookTocTask();
           // The book id comes from the host activity's intent extras, not from the fragment
           // arguments.
           mLoadBookTocTask.execute(getActivity().getIntent().getExtras().getString("BOOK_ID_EXIST"));
       }
    }
    @Override
    public void onDestroyView() {
       if(mLoadBookTocTask != null){
           mLoadBookTocTask.cancel(true);
       }
       manager = null;
       treeBuilder = null;
       treeView = null;
       tocAdapter = null;
       // tocList is nulled here and re-created in onActivityCreated when the view is rebuilt.
       tocList = null;
       LEVEL_NUMBER = 1;
       super.onDestroyView();
    }
    /**
     * Adds each entry in tocObject's branch under parentId, then recurses into entries that have a
     * branch of their own. level is the parent's depth, so children of a top-level entry are level
     * 2. For example, a chain of top-level entry, child and grandchild leaves LEVEL_NUMBER at 3.
     * Exceptions are caught in each call, so a bad entry drops the rest of its own branch while
     * the caller continues with its siblings; mTocParseFailed is not set in that case.
     */
    public void makeToc(JSONObject tocObject, long parentId, int level) {

       level = level + 1;
       if (level > LEVEL_NUMBER) {
          LEVEL_NUMBER = level;
       }

       try {
          JSONArray branchArray = new JSONArray(tocObject.getString("branch"));

          for(int j = 0 ;j < branchArray.length() ; j++){
             JSONObject branchObj = branchArray.getJSONObject(j);
             // Children draw ids from the same counter as top-level entries, so ids follow
             // depth-first order. For example, top-level entry 2 with two leaf children gives them
             // ids 3 and 4, and the next top-level entry gets 5.
             long rId = ++rowId;
             treeBuilder.addRelation(parentId, rId);
             tocList.put(rId, branchObj.getString("id") + "#" + branchObj.getString("label"));

             if (!branchObj.isNull("branch")) {
                makeToc(branchObj, rId, level);
             }
          }
       } catch (NumberFormatException e) {
          e.printStackTrace();
       } catch (JSONException e) {
          e.printStackTrace();
       }
    }
    public void parseTocResponse(String response) {
       JSONArray rootToc;
       mTocParseFailed = false;
       try {

          // Offline data is a bare JSON array, while the server's response wraps the array in an
          // object under "toc".
          if(ReflowReaderActivity.isDownloaded) {
             rootToc = new JSONArray(response);
          }else {
             JSONObject jsonObject = new JSONObject(response);
             rootToc = jsonObject.getJSONArray("toc");
          }

          for (int i = 0; i < rootToc.length(); i++) {
             JSONObject tocObject = rootToc.getJSONObject(i);
             ++rowId;
             long parentId = rowId;
             treeBuilder.sequentiallyAddNextNode(parentId, 0);
             mScrubberData.add(tocObject.getString("id") + "#" + tocObject.getString("label"));
             tocList.put(rowId, tocObject.getString("id") + "#" + tocObject.getString("label"));
             if (!tocObject.isNull("branch")) {
                makeToc(tocObject, rowId, 1);
             }
             // Each entry is collapsed after its children are added, so the tree opens with only
             // the top-level entries visible.
             manager.collapseChildren(parentId);
          }
       } catch (Exception e) {
          e.printStackTrace();
          mTocParseFailed = true;
       }
    }
   private class LoadBookTocTask extends AsyncTask<String, Void, String> {

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         mProgressBar.setVisibility(View.VISIBLE);
      }

      @Override
      protected String doInBackground(String... id) {

         String resp = null;
         if(ReflowReaderActivity.isDownloaded) {
            resp = mActivity.getOfflineToc();
         }else {
            ServiceResponse response = new ServiceResponse("",
                  Utility.NULL_STATUS_CODE);
            Map<String, String> params = new HashMap<String, String>();
            try {
               // A request that throws leaves the null status code in place, which returns "false"
               // below.
               response = ApiClient.doGetRequest("/books/" + id[0] + "/toc", params);
            } catch (IllegalStateException e) {
               e.printStackTrace();
            } catch (IOException e) {
               e.printStackTrace();
            }

            if (response.getStatusCode() != 200) {
               return "false";
            }
            resp = response.getResponse();
            // This body is passed through unchanged, so onPostExecute can recognise it and send
            // the user to the login screen.
            if (resp.trim().equals("Auth token do not match"))
               return resp;
         }
         if (resp == null || resp.isEmpty()) {
            return "false";
         }
         // Parsing runs on the background thread and fills the tree before onPostExecute builds
         // the adapter.
         parseTocResponse(resp);
         return "true";
      }

      @Override
      protected void onPostExecute(String response) {
         super.onPostExecute(response);
         mProgressBar.setVisibility(View.GONE);
         // An auth token mismatch opens the login screen and closes the reader.
         if (response.equals("Auth token do not match")) {
            cancel(true);
            Utility.startLoginActivity(mActivity);
            mActivity.finish();
            return;
         } else if (response.equals("true")) {
            try {
               // The cast holds because this class always creates tocList as a HashMap.
               tocAdapter = new FixedFormatTocAdapter(mActivity, selected, manager, LEVEL_NUMBER, (HashMap<Long, String>) tocList, "reflow");
               tocAdapter.setTocClickListener(mTocClickListener);
               treeView.setAdapter(tocAdapter);
               treeView.setCollapsible(true);
               mActivity.setTocData(mScrubberData);
               mActivity.onTocLoaded();

            } catch (Exception e) {

            }
            // A partially parsed tree is still shown, along with the error toast.
            if (mTocParseFailed) {
               Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
         }
      }
   }

	@Override
	public void onTocItemClicked(String sectionId) {
      mActivity.hideTocPanel();
      mActivity.handleTocItemClick(sectionId);
	}

   @Override
   public void hideTocPanel(String sectionId) {
         mActivity.hideTocPanelAndMoveToPara(sectionId);
   }

   @Override
   public boolean checkForSampleSectionId(String sectionId) {
      return mActivity.hasSectionId(sectionId);

   }


}
