package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.TocListAdapter;
import com.galridex.reader.customviews.treeviews.InMemoryTreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A store book's table of contents (GET books/<BOOK_ID>/toc), as a collapsible tree.
 */
public class StoreBookTocDetailActivity extends AppCompatActivity {

    private final TreeStateManager<Long> mManager = new InMemoryTreeStateManager<Long>();
    private final HashMap<Long, String> mToc = new HashMap<Long, String>();
    private long mRowId;
    private int mLevels = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_book_toc_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getIntent().getStringExtra("BOOK_TITLE"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        new LoadTocTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getStringExtra("BOOK_ID"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addNodes(TreeBuilder<Long> builder, Long parent, JSONArray nodes, int level) throws Exception {
        mLevels = Math.max(mLevels, level + 1);
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            long id = ++mRowId;
            if (parent == null) {
                builder.sequentiallyAddNextNode(id, 0);
            } else {
                builder.addRelation(parent, id);
            }
            mToc.put(id, node.getString("id") + "#" + node.getString("label"));
            JSONArray branch = node.optJSONArray("branch");
            if (branch != null) {
                addNodes(builder, id, branch, level + 1);
                if (parent == null) mManager.collapseChildren(id);
            }
        }
    }

    private class LoadTocTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                ServiceResponse response = ApiClient.doGetRequest("books/" + params[0] + "/toc", new HashMap<String, String>(), false);
                if (response.getStatusCode() != 200) {
                    return false;
                }
                addNodes(new TreeBuilder<Long>(mManager), null, new JSONObject(response.getResponse()).getJSONArray("toc"), 0);
                return true;
            } catch (Exception e) {
                Log.e("StoreBookTocDetail", "Cannot load the table of contents", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            if (ok) {
                TreeViewList treeView = findViewById(R.id.mainTreeView);
                treeView.setDivider(null);
                treeView.setAdapter(new TocListAdapter(StoreBookTocDetailActivity.this, mManager, mLevels, mToc));
                treeView.setCollapsible(true);
            } else {
                Toast.makeText(StoreBookTocDetailActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
