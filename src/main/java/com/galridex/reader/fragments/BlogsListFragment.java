/*
 * Lists blog posts in a RecyclerView in one of two modes chosen by the IS_FAV argument. In normal
 * mode it shows the BLOG_ITEM_LIST argument, with an empty-state message when there are none. In
 * favourite mode it loads saved articles from GalridexNewsDbHelper on a background task and
 * refreshes the adapter. It reloads again when the static refreshfavList flag is set and the page
 * becomes visible or resumes. Taps open NewsDetailActivity with the item and whether it came from
 * offline storage.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.adapters.BlogsListAdapter;
import com.galridex.reader.datamanagers.GalridexNewsDbHelper;
import com.galridex.reader.entities.RSSItem;

import java.io.File;
import java.util.ArrayList;

public class BlogsListFragment extends Fragment implements BlogsListAdapter.OnItemClickListener
{

    private Bundle args;
    private ProgressBar mProgressBar;
    private ImageView mNoContentIcon;
    /**
     * Stays false until onActivityCreated reads the arguments, so visibility or resume callbacks
     * that come earlier never trigger an offline reload.
     */
    private boolean isFav = false;
    private RecyclerView mNewsListView;
    private BlogsListAdapter mAdapter;
    private TextView noNewsTextView;
    ArrayList<RSSItem> rssItems = new ArrayList<RSSItem>();
    private ProgressBar mFooterProgressBar;
    /**
     * Static, so one flag is shared by every instance. The first favourite-mode instance that sees
     * it set clears it, and only that instance reloads.
     */
    public static boolean refreshfavList = false;

    @Override
    public void setUserVisibleHint (boolean isVisibleToUser)
    {

        super.setUserVisibleHint(isVisibleToUser);

        // The flag is cleared before loading, so later visibility changes do not reload again
        // until it is set anew.
        if (isVisibleToUser && isFav)
        {

            if (refreshfavList)
            {

                refreshfavList = false;

                loadOfflineNews();

            }

        }

    }

    @Override
    public void onResume ()
    {

        super.onResume();

        if (isFav)
        {

            if (refreshfavList)
            {

                refreshfavList = false;

                // A visible progress bar means a load is already running, because onPreExecute
                // shows it and onPostExecute hides it. The flag is still cleared in that case.
                if (mProgressBar.getVisibility() != View.VISIBLE)
                {

                    loadOfflineNews();

                }

            }

        }

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.rss_item_list, container, false);

        mNewsListView = (RecyclerView)view.findViewById(R.id.rss_item_list);
        noNewsTextView = (TextView)view.findViewById(R.id.rss_no_news);
        mNoContentIcon = (ImageView)view.findViewById(R.id.empty_list_icon);
        mFooterProgressBar = (ProgressBar)view.findViewById(R.id.news_feed_footer_progress_bar);
        mProgressBar = (ProgressBar)view.findViewById(R.id.rss_progress_bar);

        return view;

    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);

        args = getArguments();

        if (args != null)
        {

            // In favourite mode the adapter first shows this passed list, until loadOfflineNews
            // replaces it.
            rssItems = (ArrayList<RSSItem>)args.getSerializable("BLOG_ITEM_LIST");

            isFav = args.getBoolean("IS_FAV");

            mAdapter = new BlogsListAdapter(getActivity(), rssItems, this);

            mNewsListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

            mNewsListView.setAdapter(mAdapter);

        }

        // Favourite mode always reloads from the database and skips this empty check.
        // loadOfflineNews sets its own empty message.
        if (isFav)
        {

            loadOfflineNews();

        }
        else if (rssItems.size() > 0)
        {

            noNewsTextView.setVisibility(View.GONE);
            mNoContentIcon.setVisibility(View.GONE);

        }
        else
        {

            noNewsTextView.setText(getActivity().getString(R.string.no_data_message));
            noNewsTextView.setVisibility(View.VISIBLE);
            mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
            mNoContentIcon.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onItemClick (RSSItem item)
    {

        Intent intentNewsDetailActivity = new Intent(getActivity(), NewsDetailActivity.class);
        intentNewsDetailActivity.putExtra("ITEM", item);
        // True only on the favourite page, telling the detail screen that the item came from saved
        // storage.
        intentNewsDetailActivity.putExtra("IS_OFFLINE", isFav);
        intentNewsDetailActivity.putExtra("IS_FROM_BLOG", true);

        startActivity(intentNewsDetailActivity);

    }

    /**
     * Runs on AsyncTask's default serial executor. The result is "false" when detached, "true"
     * when saved items exist, and "no_data" when none do.
     */
    public void loadOfflineNews ()
    {

        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>()
        {

            @Override
            protected void onPreExecute ()
            {

                super.onPreExecute();

                mFooterProgressBar.setVisibility(View.GONE);

                mProgressBar.setVisibility(View.VISIBLE);

            }

            @Override
            protected String doInBackground (Void... params)
            {

                if (getActivity() == null)
                {

                    // noinspection SpellCheckingInspection
                    return "false";

                }
                else
                {

                    // Saved article files live in a "GalridexNews" folder under the app's external
                    // pictures directory, created on first use; its URI is passed to the database
                    // loader.
                    File externalFolder = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GalridexNews");

                    if (!externalFolder.exists())
                    {

                        externalFolder.mkdirs();

                    }

                    // Replaces the rssItems field from the background thread with what the
                    // database returns for this folder URI.
                    rssItems = GalridexNewsDbHelper.loadNewsFromDb(getActivity(), Uri.fromFile(externalFolder).toString());

                    if (rssItems.size() > 0)
                    {

                        return "true";

                    }
                    else
                    {

                        return "no_data";

                    }

                }

            }

            @Override
            protected void onPostExecute (String result)
            {

                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.GONE);

                // On "false" the field keeps its previous list, so the adapter is refreshed with
                // that. For "no_data", the hidden empty views are shown again just below.
                if (rssItems != null)
                {

                    noNewsTextView.setVisibility(View.GONE);
                    mNoContentIcon.setVisibility(View.GONE);
                    mAdapter.refreshData(rssItems);

                }

                if (result.equals("no_data"))
                {

                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    // The trailing space is a placeholder that the span replaces with the download
                    // icon. For example, "Click on " plus the space is 10 characters, so the span
                    // covers 9 to 10.
                    ssb.append("Click on ").append(' ');
                    ssb.setSpan(new ImageSpan(getActivity(), R.drawable.ic_download), ssb.length() - 1, ssb.length(), 0);
                    ssb.append(" to save articles for offline reading.");
                    noNewsTextView.setText(ssb);

                    noNewsTextView.setVisibility(View.VISIBLE);
                    mNoContentIcon.setVisibility(View.VISIBLE);

                }

            }

        };

        // The arguments are ignored, because doInBackground never reads its parameters.
        asyncTask.execute((Void)null, null, null);

    }

}
