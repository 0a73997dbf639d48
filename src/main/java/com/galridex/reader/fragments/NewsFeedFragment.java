/*
 * Fills one RecyclerView from the shared rssItems list, which each loading path writes and then
 * hands to the adapter through refreshData. In feed mode loadRSSFeedItems asks the parser for the
 * page named in the meta entity and appends it; in favourites mode loadOfflineNews replaces the
 * list from the local database. saveNewsInDb downloads an article, keeps only allowed HTML, stores
 * its images and body under a folder named by the new row id and sets NewsFragment.refreshfavList.
 * The favourites instance clears that flag and reloads on resume or when it becomes visible.
 * removeNewsFromDb deletes a row and its folder, then reloads.
 */
package com.galridex.reader.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.adapters.NewsListAdapter2;
import com.galridex.reader.datamanagers.GalridexNewsDbHelper;
import com.galridex.reader.entities.NewsFeedMetaEntity;
import com.galridex.reader.entities.RSSFeed;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.utility.RSSParser;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

/**
 * Shows one RSS feed page by page. When IS_FAV is set, it instead shows articles saved offline in
 * sqlite, with their images and HTML under external Pictures/GalridexNews.
 */
public class NewsFeedFragment extends Fragment implements NewsListAdapter2.OnItemClickListener {

    private RecyclerView mNewsListView;
    private NewsListAdapter2 mAdapter;
    private ProgressBar mProgressBar, mFooterProgressBar;
    private ProgressDialog mProgressDialog;
    /**
     * The running feed task; it is cancelled on pause, on view destruction and before
     * onActivityCreated starts a new first-page load.
     */
    public loadRSSFeedItems mloadRSSFeedItems;
    RSSFeed rssFeed;
    private TextView noNewsTextView;

    public static final String TAG_TITLE = "title";
    public static final String TAG_LINK = "link";
    public static final String TAG_DESRIPTION = "description";
    public static final String TAG_PUB_DATE = "pubDate";

    RSSParser rssParser = new RSSParser();
    /**
     * Shared with the adapter: loadRSSFeedItems clears or appends to this list, and
     * loadOfflineNews replaces it with a new one from the database.
     */
    ArrayList<RSSItem> rssItems = new ArrayList<RSSItem>();
    private NewsFeedMetaEntity mMetaEntity;
    private boolean isFav = false;
    /**
     * These three are filled by loadHtml with raw resources wrapped in style or script tags.
     */
    String newsCSS = "";
    String newsJS = "";
    String jqueryText = "";

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the favourites instance reacts, and only when a save elsewhere has set the shared
        // refresh flag.
        if (isVisibleToUser && isFav) {
            // we check that the fragment is becoming visible
            if (NewsFragment.refreshfavList) {
                // Clearing the flag first means the visibility hint and onResume do not both
                // reload for one change.
                NewsFragment.refreshfavList = false;
                loadOfflineNews();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFav) {

            // reload the saved list if it was changed elsewhere
            if (NewsFragment.refreshfavList) {
                NewsFragment.refreshfavList = false;
                // A visible main progress bar means a load is already running, so no second one
                // starts; the flag stays cleared either way.
                if (mProgressBar.getVisibility() != View.VISIBLE) {
                    loadOfflineNews();
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_item_list, container, false);

        mNewsListView = (RecyclerView) view.findViewById(R.id.rss_item_list);
        noNewsTextView = (TextView) view.findViewById(R.id.rss_no_news);
        mFooterProgressBar = (ProgressBar) view.findViewById(R.id.news_feed_footer_progress_bar);
        mProgressBar = (ProgressBar) view.findViewById(R.id.rss_progress_bar);
        return view;
    }

    @Override
    public void onItemClick(RSSItem rssItem) {

        Intent detail = new Intent(getActivity(), NewsDetailActivity.class);

        detail.putExtra("ITEM", rssItem);
        // Tells the detail screen whether this item comes from the locally saved favourites.
        detail.putExtra("IS_OFFLINE", isFav);
        detail.putExtra("IS_FROM_BLOG", false);

        startActivity(detail);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With arguments but no META_ENTITY key, getSerializable yields null here; without
        // arguments a fresh entity is used and favourites mode is off.
        mMetaEntity = (getArguments() != null) ? (NewsFeedMetaEntity) getArguments().getSerializable("META_ENTITY") : new NewsFeedMetaEntity();
        isFav = (getArguments() != null) ? getArguments().getBoolean("IS_FAV") : false;
        // The adapter is given the rssItems list; later tasks call refreshData to redraw it.
        mAdapter = new NewsListAdapter2(getActivity(), rssItems, this, isFav, this);
        mNewsListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mNewsListView.setAdapter(mAdapter);

        if (isFav) {
            loadOfflineNews();
        } else {
            // The list lives as long as the fragment, so a rebuilt view reuses loaded items
            // instead of fetching page 0 again.
            if (rssItems.size() == 0) {
                // set page no 0 , for the first time.
                mMetaEntity.setPageNo(0);
                mAdapter.setLastpage(false);
                if (mloadRSSFeedItems != null) {
                    mloadRSSFeedItems.cancel(true);
                }
                mloadRSSFeedItems = new loadRSSFeedItems();
                // The thread-pool executor lets the feed fetch run beside the execute() tasks
                // below, which share the default serial executor and would otherwise wait behind
                // it.
                mloadRSSFeedItems.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    // method to load saved news from sqlite
    public void loadOfflineNews() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mFooterProgressBar.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                // When detached, "false" leads onPostExecute to refresh the adapter with the
                // current list and show no empty-list message.
                if (getActivity() == null) {
                    return "false";
                }
                // Makes sure the folder that saved articles live under exists and hands its file
                // URI to the database helper.
                File imageSaveDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GalridexNews");
                if (!imageSaveDir.exists()) {
                    imageSaveDir.mkdirs();
                }
                rssItems = GalridexNewsDbHelper.loadNewsFromDb(getActivity(), Uri.fromFile(imageSaveDir).toString());
                if (rssItems.size() > 0) {
                    return "true";
                } else {
                    return "no_data";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.GONE);
                if (rssItems != null) {
                    noNewsTextView.setVisibility(View.GONE);
                    mAdapter.refreshData(rssItems);
                }
                if (result.equals("no_data")) {
                    // Builds "Click on <icon> to save articles…": the ImageSpan covers the single
                    // space appended after "Click on ", drawing the download icon in its place.
                    SpannableStringBuilder spanBld = new SpannableStringBuilder();
                    spanBld.append("Click on ").append(' ');
                    spanBld.setSpan(new ImageSpan(getActivity(), R.drawable.ic_download),
                            spanBld.length() - 1, spanBld.length(), 0);
                    spanBld.append(" to save articles for offline reading.");
                    noNewsTextView.setText(spanBld);
                    noNewsTextView.setVisibility(View.VISIBLE);
                }
            }

        }.execute(null, null, null);
    }


    // method to remove news from db
    public void removeNewsFromDb(final String id) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // The folder is deleted only after the row delete succeeds; a failed folder delete
                // is just logged and still returns "true".
                if (GalridexNewsDbHelper.deleteNewsItem(id, getActivity())) {
                    // Each article's folder is named by its row id, the same newsidRef that
                    // saveNewsInDb writes images and HTML under.
                    File imageSaveDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GalridexNews/" + id);
                    if (imageSaveDir.exists()) {
                        try {
                            FileUtils.deleteDirectory(imageSaveDir);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return "true";
                }
                else return "false";
            }

            @Override
            protected void onPostExecute(String result) {
                if (result.equals("true")) {
                    Toast.makeText(getActivity(), getString(R.string.article_removed_success_msg), Toast.LENGTH_SHORT).show();
                    //refresh list
                    loadOfflineNews();

                } else if (result.equals("false")) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_message),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(null, null, null);
    }


    public void saveNewsInDb(final RSSItem item) {


        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // One dialog is reused while a save is running; onPostExecute dismisses and nulls
                // it so the next save builds a new one.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setMessage(getString(R.string.saving_article));
                }
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
                // Runs on the UI thread before the background fetch, filling newsJS, jqueryText
                // and newsCSS.
                loadHtml();

            }

            @Override
            protected String doInBackground(Void... id) {
                // Checked before any network or database work, so an offline attempt stores
                // nothing.
                if (!Utility.isInternetConnected(getActivity()))
                    return "no_internet";
                try {
                    // The fetch times out after 12000 ms. Any failure here, or later in this
                    // block, lands in the catch and returns "false"; a failed fetch stores no row.
                    Document doc = Jsoup.connect(item.getLink().trim()).timeout(12000).get();

                    // inserting news item to db
                    int newsidRef = GalridexNewsDbHelper.insertUpdateNews(getActivity(), item.getLink().trim(), item.getDescription(), item.getPubdate(), item.getTitle()
                            , item.getCleanRegex());
                    String html = "";

                    // getCleanRegex is used as a jsoup CSS selector. For "div.article" only the
                    // matching elements' outer HTML is cleaned, while an empty value cleans the
                    // whole page.
                    if (item.getCleanRegex().length() > 0) {
                        Elements elements = doc.select(item.getCleanRegex());
                        if (elements != null) {
                            // The basic whitelist plus div, img and input, with only the listed
                            // attributes, strips scripts and any other tag or attribute.
                            html = Jsoup.clean(elements.outerHtml(), Whitelist.basic().addTags("input", "div", "img").
                                    addAttributes("img", "src").
                                    addAttributes("input", "type", "value", "style").
                                    addAttributes("div", "style"));
                        }
                    } else {
                        html = Jsoup.clean(doc.html(), Whitelist.basic().addTags("input", "div", "img").
                                addAttributes("img", "src").
                                addAttributes("input", "type", "value", "style").
                                addAttributes("div", "style"));
                    }

                    // store images locally and point each img at its saved file name
                    Document jsoupDoc = Jsoup.parse(html, item.getLink().trim());
                    Elements imgElements = jsoupDoc.select("img");
                    for (Element imgElement : imgElements) {
                        String url = imgElement.absUrl("src");
                        String[] imgArr = (url.substring(url.lastIndexOf("/") + 1)).split("\\?");
                        String fileName = imgArr[0];
                        // A failed download keeps the remote src, as no saved file exists for it.
                        if (!url.equals(Utility.saveNewsImages(getActivity(), url, fileName, newsidRef + "")))
                            imgElement.attr("src", fileName);
                    }

                    // Only the body's inner HTML, with its rewritten image sources, is written to
                    // the article's folder.
                    boolean newsSaved = Utility.saveNewsHtml(getActivity(), jsoupDoc.body().html(), newsidRef + "");

                    // A save counts only when the insert returned a positive id and the HTML file
                    // was written.
                    if (newsidRef > 0 && newsSaved)
                        return "true";
                    else
                        return "false";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return "false";
            }

            @Override
            protected void onPostExecute(String result) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                if (result.equals("true")) {
                    // Signals the favourites instance to reload the next time it resumes or
                    // becomes visible.
                    NewsFragment.refreshfavList = true;
                    Toast.makeText(getActivity(), getString(R.string.article_saved_success_msg), Toast.LENGTH_SHORT).show();
                } else if (result.equals("false")) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_message),
                            Toast.LENGTH_SHORT).show();
                } else if (result.equals("no_internet")) {
                    Toast.makeText(getActivity(), getString(R.string.no_internet_connection),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(null, null, null);

    }

    public class loadRSSFeedItems extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A later page (pageNo above 0) while the adapter is loading keeps the list and shows
            // the footer spinner. Otherwise a non-negative page clears the list under the main
            // spinner, and a negative page changes nothing.
            if (mAdapter.isLoading() && mMetaEntity.getPageNo() > 0) {
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                if (mMetaEntity.getPageNo() >= 0) {
                    mFooterProgressBar.setVisibility(View.GONE);
                    rssItems.clear();
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected String doInBackground(Void... args0) {

            // A negative page number skips fetching, leaving the list as it was.
            if (mMetaEntity.getPageNo() >= 0) {
                // The parser fetches the page the meta entity names; an empty page marks the
                // adapter's last page, which onActivityCreated resets for page 0.
                List<RSSItem> rssFeedItems = rssParser.getRSSFeedItems(mMetaEntity);
                if (rssFeedItems.size() > 0)
                    rssItems.addAll(rssFeedItems);
                else
                    mAdapter.setLastpage(true);

            }
            return "";
        }

        @Override
        protected void onCancelled() {
            // Cancellation skips onPostExecute, so this hides whichever spinner was shown and
            // clears the adapter's loading flag.
            if (!mAdapter.isLoading()) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                mAdapter.setLoading(false);
                mFooterProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(String args) {
            if (!mAdapter.isLoading()) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                mFooterProgressBar.setVisibility(View.GONE);
            }
            // Only an empty result sets the message; loadOfflineNews is the path that hides it
            // again.
            if (rssItems.size() > 0) {
                mAdapter.refreshData(rssItems);
            } else {
                // no news items loaded, tell the user
                noNewsTextView.setText(getString(R.string.no_data_message));
                noNewsTextView.setVisibility(View.VISIBLE);

            }
            // Clears the flag that onPreExecute used to choose the footer spinner, so the next
            // load is judged afresh.
            if (mAdapter.isLoading()) {
                mAdapter.setLoading(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelled before the view goes, so a finished fetch cannot reach onPostExecute;
        // onCancelled runs instead.
        if (mloadRSSFeedItems != null) {
            mloadRSSFeedItems.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume does not restart a feed load cancelled here; only favourites reload there.
        if (mloadRSSFeedItems != null) {
            mloadRSSFeedItems.cancel(true);
        }
    }

    /**
     * Reads three raw resources whole, sizing each buffer by available(), and decodes them with
     * the default charset. It wraps the two scripts in script tags and the stylesheet in a style
     * tag. Any failure is only logged, and a field not yet reached keeps its earlier value, empty
     * at first.
     */
    private void loadHtml() {
        byte[] buffer;
        try {
            Resources res = getResources();
            InputStream is = res.openRawResource(R.raw.js_news);
            buffer = new byte[is.available()];
            buffer = new byte[is.available()];
            is.read(buffer);
            newsJS = new String(buffer);
            newsJS = "\n\n<script type=\"text/javascript\">\n\n" + newsJS + "\n</script>\n\n";
            is.close();

            InputStream isJquery = res.openRawResource(R.raw.jquery_min);
            byte[] bufferJQuery = new byte[isJquery.available()];
            isJquery.read(bufferJQuery);
            jqueryText = new String(bufferJQuery);
            jqueryText = "\n\n<script type=\"text/javascript\">\n\n" + jqueryText + "\n</script>\n\n";
            isJquery.close();


            is = res.openRawResource(R.raw.news);
            buffer = new byte[is.available()];
            is.read(buffer);
            newsCSS = new String(buffer);
            newsCSS = "<style type=\"text/css\">\n\n" + newsCSS + "\n\n</style>";
            is.close();
            // Turns escaped quotes (backslash followed by ") in the CSS into &quot;.
            newsCSS = newsCSS.replaceAll("\\\\\"", "&quot;");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
