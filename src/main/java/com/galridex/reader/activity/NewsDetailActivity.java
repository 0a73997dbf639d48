/*
 * Shows one article or blog post in a WebView, opened either from a list item passed in the intent
 * or from a deep link that carries only a blog id. onCreate picks one of three loading paths: a
 * saved offline file, a blog post fetched through the API by LoadBlog, or an external page scraped
 * and sanitized by LoadPageUrl. Each path wraps the body in bundled CSS, jQuery and a news script
 * before loading it. SaveNewsInDb stores the article in the local news database, with its html and
 * images in a per-row folder, and removeNewsFromDb undoes that. stateFlag records whether the
 * article is saved and decides which menu item and double-tap action apply. The background tasks
 * write shared fields such as item and blogData, and the menu, share and save paths read them
 * later.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.datamanagers.GalridexNewsDbHelper;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.fragments.BlogsListFragment;
import com.galridex.reader.fragments.NewsFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;

public class NewsDetailActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    /**
     * Title shown in the action bar; for a deep link this is the raw blog id.
     */
    private String pageTitle;
    /**
     * Article link for list items, or the blog id for a deep link; it is the key for the
     * saved-news lookup and the "url" parameter sent to the blogs API.
     */
    private String pageUrl;
    /**
     * File URI of the saved html, taken from the item or rebuilt by createOfflineUri; deleteNews
     * derives the row id from its last path segment.
     */
    private String pageOfflineUri;
    private String pubDate = "";
    /**
     * Article metadata; for a deep link it starts empty and LoadBlog fills it from the API
     * response.
     */
    private RSSItem item;
    private ImageView mImageView;
    private boolean isOffline = false;
    private LoadPageUrl mLoadPageUrl;
    private LoadOfflineNews mLoadOfflineNews;
    private ProgressBar mProgressBar;
    /**
     * Organization domain read from resources; used to build cover image URLs and WebView base
     * URLs.
     */
    private String orgDomainNmae;
    /**
     * Id returned by the saved-news lookup, or an empty string when the article is not stored.
     */
    private String mFileName;
    /**
     * For news this is a CSS selector applied with doc.select; for blogs it carries the author,
     * and after a blog share it holds a JSON string of id, height and width.
     */
    private String mCleanregex = "";
    /**
     * True while the article is stored locally; save and delete flip it, and it drives the menu
     * items and the double-tap action.
     */
    private boolean stateFlag = false;
    private boolean isFromBlog = false;
    private LoadBlog mLoadBlog;
    /**
     * Raw blog content from the API, which LoadBlog's onPostExecute then replaces with the full
     * wrapped page; SaveNewsInDb saves whatever it holds at that moment.
     */
    private String blogData = "";
    /**
     * Comment plugin type, either "facebook" or "disqus"; any other value is cleared to an empty
     * string together with discussionId.
     */
    private String discussionType = "";
    /**
     * Facebook app id or Disqus forum name, depending on discussionType.
     */
    private String discussionId = "";
    /**
     * True only when the activity was opened with a "blog_id" extra, so LoadBlog must fill item
     * itself.
     */
    private boolean isDeepLink = false;
    /**
     * Created lazily for a save and set back to null when dismissed, so the next save builds a
     * fresh dialog.
     */
    private ProgressDialog mProgressDialog;
    private WebView webview;
    private SaveNewsInDb mSaveNewsTask;


    /**
     * Reads the intent, configures the WebView and starts exactly one loading path, then checks
     * whether the article is already saved so the delete action has a file path to work from.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"}) @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_news_detail);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        Intent data = getIntent();
        // A "blog_id" extra means a deep link: only the id is known, so the item starts empty and
        // the content always comes from the API.
        if (data.hasExtra("blog_id")) {

            pageUrl = data.getStringExtra("blog_id");
            isFromBlog = true;
            isOffline = false;
            pageTitle = pageUrl;
            item = new RSSItem();
            isDeepLink = true;
        } else {
            // When "blog_id" is absent the "ITEM" extra is required, otherwise item.getTitle()
            // below throws.
            item = (RSSItem) data.getSerializableExtra("ITEM");
            isFromBlog = data.getBooleanExtra("IS_FROM_BLOG", false);
            pageTitle = item.getTitle();
            pageUrl = item.getLink();
            pageOfflineUri = item.getOfflineUri();
            // Blogs reuse mCleanregex to carry the author, while news items carry their content
            // selector in it.
            if (isFromBlog)
                mCleanregex = item.getAuthor();
            else
                mCleanregex = item.getCleanRegex();
            pubDate = item.getPubdate();
            // Only list items can open in offline mode; the IS_OFFLINE extra defaults to false.
            isOffline = data.getBooleanExtra("IS_OFFLINE", false);
        }
        orgDomainNmae = getResources().getString(R.string.org_domain_name);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(pageTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

        }

        mImageView = findViewById(R.id.thumbnail);
        webview = findViewById(R.id.news_detail_webview);
        // From API 21 third-party cookies are enabled per WebView; older versions only have the
        // global accept switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        mProgressBar = findViewById(R.id.rss_progress_bar);
        mProgressBar.setVisibility(View.GONE);

        // JavaScript is needed because every wrapped page embeds jQuery, the news script and, for
        // blogs, the comment widget loaders.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDefaultTextEncodingName("UTF-8");
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        // Every link the page requests is handed to DisPlayWebPageActivityClient, which opens it
        // in NewsLinkActivity instead.
        webview.setWebViewClient(new DisPlayWebPageActivityClient());
        webview.setWebChromeClient(new WebChromeClient());
        // Saved pages and their images are files of the app.
        webview.getSettings().setAllowFileAccess(true);
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureListener());
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // Older saved articles are complete html pages; newer ones hold only the body and get wrapped here
        if (isOffline) {
            try {
                // A null pageOfflineUri or an unreadable file lands in the catch, which only
                // prints the stack trace and leaves the WebView empty.
                URI uri = new URI(pageOfflineUri);
                String htmlParser = Utility.getStringFromFile(uri);
                // Pages saved from a blog contain the full wrapped page from LoadBlog, so they
                // also take this branch and load straight from the file.
                if (htmlParser.contains("<html>")) {
                    GalridexLogger.info("OLD OFFLINE NEWS", pageOfflineUri);
                    this.webview.loadUrl(pageOfflineUri);
                    handleFeaturedImage();

                } else {
                    GalridexLogger.info("NEW OFFLINE NEWS", pageOfflineUri);
                    // mLoadOfflineNews is only created here, so in practice it is still null at
                    // this point.
                    if (mLoadOfflineNews != null)
                        mLoadOfflineNews.cancel(true);
                    mLoadOfflineNews = new LoadOfflineNews();
                    mLoadOfflineNews.execute(htmlParser);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            if (isFromBlog) {
                // The comment plugin is resolved before LoadBlog starts, because LoadBlog's
                // doInBackground reads discussionType and discussionId to build the widget script.
                SessionUtility sessionUtility = SessionUtility.getInstance(this);
                discussionType = sessionUtility.getOrganizationInfoByString("blogCommentsPlugin");
                if (discussionType.equalsIgnoreCase("facebook")) {
                    discussionId = sessionUtility.getOrganizationInfoByString("facebookAppId");
                } else if (discussionType.equalsIgnoreCase("disqus")) {
                    discussionId = sessionUtility.getOrganizationInfoByString("disqusForumName");
                } else {
                    discussionType = "";
                    discussionId = "";
                }
                mLoadBlog = new LoadBlog();
                // executeOnExecutor uses the shared thread pool, so this fetch does not queue
                // behind other tasks on the serial default executor that execute() uses.
                mLoadBlog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mLoadPageUrl = new LoadPageUrl();
                mLoadPageUrl.execute(pageUrl);
            }
        }

        // The lookup returns the stored id, or an empty string when nothing is saved under
        // pageUrl.
        mFileName = GalridexNewsDbHelper.CheckIsNewsAlreadyInDBorNot(this, pageUrl);
        if (mFileName.length() > 0) {
            stateFlag = true;
            // The offline path is rebuilt from the stored id so that deleteNews can extract the id
            // again later.
            createOfflineUri(mFileName);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Countly session is only tracked when analytics is enabled for this app.
        if (Utility.isCountly(this))
            Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {

        // The Countly session is stopped before super.onStop(), mirroring the order used in
        // onStart.
        if (Utility.isCountly(this))
            Countly.sharedInstance().onStop();
        super.onStop();
    }

    private void handleFeaturedImage() {
        if (item.isCover()) {
            if (!isOffline) {
                String url = "https://" + orgDomainNmae + "/blog/" + item.getId() + "/cover";
                GlideApp.with(this).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(mImageView);
                mImageView.setVisibility(View.VISIBLE);
            }
        } else
            mImageView.setVisibility(View.GONE);
    }

    /**
     * Builds the URI string <external pictures dir>/GalridexNews/<id>/<id>.html, creating the
     * GalridexNews folder if it is missing; for id "17" the path ends in "GalridexNews/17/17.html".
     * Only the parent folder is created, and the html file is not checked.
     */
    private void createOfflineUri(String id) {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GalridexNews");
        if (!file.exists()) {
            file.mkdirs();
        }
        this.pageOfflineUri = Uri.fromFile(file).toString() + "/" + id + "/" + id + ".html";
    }

    @Override
    protected void onDestroy() {

        // Only the save task and the offline loader are cancelled here before the activity goes
        // away.
        if (mSaveNewsTask != null)
            mSaveNewsTask.cancel(true);
        if (mLoadOfflineNews != null)
            mLoadOfflineNews.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When nothing else is below this activity, as after a deep link, the home screen is
        // started first so that back does not leave the app. Blogs land on the "Store" tab and
        // news on the "Blogs" tab.
        if (Utility.isLastActivityInStack(this)) {
            Intent in = new Intent(this, HomeScreenActivity.class);
            if (isFromBlog)
                in.putExtra("GO_TO_TAB", "Store");
            else
                in.putExtra("GO_TO_TAB", "Blogs");
            startActivity(in);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through the WebView history and only leaves the activity
        // once there is no history left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Swaps download for delete only when the article is saved, and only for blogs or when
        // Localytics is enabled. A false stateFlag changes nothing here, because
        // invalidateOptionsMenu re-inflates the menu and restores the resource defaults.
        if (Utility.isLocalyticsEnabled(this) || isFromBlog) {
            if (stateFlag) {
                menu.findItem(R.id.news_download).setVisible(false);
                menu.findItem(R.id.news_delete).setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_detail, menu);

        // The same download/delete swap runs at inflation time, but only for blogs.
        if (isFromBlog) {
            if (stateFlag) {
                menu.findItem(R.id.news_download).setVisible(false);
                menu.findItem(R.id.news_delete).setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.news_download:
                // Any running save is cancelled so that only one save task runs at a time.
                if (mSaveNewsTask != null) {
                    mSaveNewsTask.cancel(true);
                }
                mSaveNewsTask = new SaveNewsInDb();
                mSaveNewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;

            case R.id.news_share: {
                boolean isConnected = Utility.isInternetConnected(this);
                if (isConnected) {
                    // For blogs the selector slot is overwritten with a JSON string of id and
                    // cover size before sharing. mCleanregex keeps that value afterwards, so later
                    // link taps also pass the JSON to NewsLinkActivity.
                    if (isFromBlog) {
                        try {
                            JSONObject jsonObjectImages = new JSONObject();
                            jsonObjectImages.put("id", this.item.getId());
                            jsonObjectImages.put("height", this.item.getImgHeight());
                            jsonObjectImages.put("width", this.item.getImgWidth());
                            mCleanregex = jsonObjectImages.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    BranchUtil obj = new BranchUtil();
                    // The share link is built from the item id, URL, title, selector/JSON and
                    // publication date, with fixed "other" and "blogs" values and the blog and
                    // cover flags.
                    obj.shareNewsLinkUpdated(this, this.item.getId(), pageUrl, pageTitle, mCleanregex, pubDate, "other", "blogs", isFromBlog, this.item.isCover());

                } else {
                    Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case R.id.news_delete:
                deleteNews();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Deletes the database row in the background and then recursively removes the folder
     * GalridexNews/<id>. A failed folder delete is only logged, and the result is still "true"
     * because the row is already gone.
     */
    public void removeNewsFromDb(final String id) {


        new AsyncTask<Void, Void, String>() {


            @Override
            protected String doInBackground(Void... voids) {
                if (GalridexNewsDbHelper.deleteNewsItem(id, NewsDetailActivity.this)) {
                    File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GalridexNews/" + id);
                    if (file.exists()) {
                        try {
                            FileUtils.deleteDirectory(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return "true";
                } else
                    return "false";
            }

            @Override
            protected void onPostExecute(String result) {
                // On success the matching list fragment is flagged to reload its saved list, and
                // the menu is rebuilt with the download action restored.
                if (result.equals("true")) {
                    if (isFromBlog)
                        BlogsListFragment.refreshfavList = true;
                    else
                        NewsFragment.refreshfavList = true;//reload fav list
                    Toast.makeText(NewsDetailActivity.this, getString(R.string.article_removed_success_msg), Toast.LENGTH_SHORT).show();
                    stateFlag = false;
                    invalidateOptionsMenu();
                } else if (result.equals("false")) {
                    Toast.makeText(NewsDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Takes the last path segment of pageOfflineUri and strips ".html", so
     * ".../GalridexNews/17/17.html" gives "17". pageOfflineUri must already be set, which
     * createOfflineUri ensures for saved articles.
     */
    public void deleteNews() {
        String id = pageOfflineUri.substring(pageOfflineUri.lastIndexOf("/") + 1).replace(".html", "");
        GalridexLogger.debug("id", id);
        removeNewsFromDb(id);
    }

    /**
     * Scrapes an external news page: it fetches the document, loads the bundled script, jQuery and
     * CSS, keeps only the selected and sanitized markup, and loads the wrapped result on the UI
     * thread.
     */
    private class LoadPageUrl extends AsyncTask<String, String, String> {
        private String newsCSS;
        private String newsJS;
        private String jqueryText;
        String data;

        public LoadPageUrl() {
            super();
            newsCSS = "";
            newsJS = "";
            jqueryText = "";
            data = "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The page fetch gives up after 12 seconds; any failure in this block returns
                // "false", and onPostExecute then shows the error toast.
                Document doc = Jsoup.connect(params[0]).timeout(12000).get();
                Resources resource = getResources();
                InputStream js = resource.openRawResource(R.raw.js_news);
                // Each raw resource is read into a buffer sized by available() with a single read
                // call, then decoded with the platform default charset.
                int size = js.available();
                byte[] buffer = new byte[size];
                js.read(buffer);
                newsJS = "\n\n" + "<script type=\"text/javascript\">" + "\n\n" + new String(buffer) + "\n" + "</script>" + "\n\n";
                js.close();

                js = resource.openRawResource(R.raw.jquery_min);
                size = js.available();
                buffer = new byte[size];
                js.read(buffer);
                jqueryText = "\n\n" + "<script type=\"text/javascript\">" + "\n\n" + new String(buffer) + "\n" + "</script>" + "\n\n";
                js.close();

                InputStream css = resource.openRawResource(R.raw.news);
                size = css.available();
                buffer = new byte[size];
                css.read(buffer);
                newsCSS = "<style type=\"text/css\">" + "\n\n" + new String(buffer) + "\n\n" + "</style>";
                // The regex matches a backslash followed by a double quote, so each \" in the CSS
                // becomes &quot;.
                newsCSS = newsCSS.replaceAll("\\\\\"", "&quot;");
                css.close();
                if (mCleanregex.length() > 0) {
                    // An empty selection yields an empty body, so the page then shows only the
                    // "View this page in browser" link.
                    org.jsoup.select.Elements elements = doc.select(mCleanregex);
                    if (elements != null) {
                        GalridexLogger.debug("JSoup", elements.outerHtml());
                        // Jsoup.clean keeps the basic whitelist plus input, div and img with the
                        // listed attributes, and removes scripts, styles blocks and any tag not
                        // listed.
                        data = Jsoup.clean(elements.outerHtml(), Whitelist.basic().addTags("input", "div", "img").addAttributes("img", "src").addAttributes("input", "type", "value", "style").addAttributes("div", "style"));

                    }
                } else {
                    data = Jsoup.clean(doc.html(), Whitelist.basic().addTags("input", "div", "img").addAttributes("img", "src").addAttributes("input", "type", "value", "style").addAttributes("div", "style"));

                }
                // The link back to the source page is appended after cleaning, so it survives;
                // tapping it goes through the WebViewClient into NewsLinkActivity.
                data += "<div style='text-align:center'> <a href='" + TextUtils.htmlEncode(params[0]) + "'>View this page in browser</a></div></br>";

                return "true";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressBar.setVisibility(View.GONE);
            if (s.equals("true")) {
                // The head holds the viewport, the CSS, jQuery and then the news script, so jQuery
                // is already loaded when the news script runs; the cleaned markup becomes the
                // body.
                data = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes, initial-scale=1\"><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">" + "\n\n" + newsCSS + "\n\n" + jqueryText + "\n\n\n\n" + newsJS + "\n\n" + "</head><body>" + data + "</body></html>";
                // Relative links and images in the cleaned markup resolve against the source
                // page URL.
                webview.loadDataWithBaseURL(pageUrl, data, "text/html", "UTF-8", null);
                handleFeaturedImage();
            } else
                Toast.makeText(NewsDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the current article: it inserts or updates the database row, downloads the images
     * into the row's folder, and writes the html there. It returns "true", "false" or
     * "no_internet" for onPostExecute to report.
     */
    private class SaveNewsInDb extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(NewsDetailActivity.this);
                // The dialog cannot be cancelled by back or by an outside touch, so it stays up
                // until onPostExecute dismisses it.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(getString(R.string.saving_article));
            }
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "false";
            int rowID;
            boolean status;
            boolean isConnected = Utility.isInternetConnected(NewsDetailActivity.this);
            // Without a connection nothing is written to the database.
            if (!isConnected) {
                return "no_internet";
            }
            try {
                String data = "";
                String original = "";

                if (!isFromBlog) {
                    // News pages are fetched again and cleaned with the same selector and
                    // whitelist as LoadPageUrl, but without the browser link.
                    org.jsoup.nodes.Document doc = Jsoup.connect(item.getLink().trim()).timeout(12000).get();

                    if (item.getCleanRegex().length() <= 0) {
                        original = doc.html();
                        data = Jsoup.clean(original, Whitelist.basic().addTags("input", "div", "img").addAttributes("img", "src").addAttributes("input", "type", "value", "style").addAttributes("div", "style"));


                    } else {
                        org.jsoup.select.Elements elements = doc.select(item.getCleanRegex());
                        if (elements != null) {
                            original = elements.outerHtml();
                            data = Jsoup.clean(original, Whitelist.basic().addTags("input", "div", "img").addAttributes("img", "src").addAttributes("input", "type", "value", "style").addAttributes("div", "style"));

                        }
                    }

                }

                if (isFromBlog) {
                    // Blogs store a JSON string of id and cover size in the same column where news
                    // items store their selector.
                    JSONObject jsonObjectImages = new JSONObject();
                    jsonObjectImages.put("id", NewsDetailActivity.this.item.getId());
                    jsonObjectImages.put("height", NewsDetailActivity.this.item.getImgHeight());
                    jsonObjectImages.put("width", NewsDetailActivity.this.item.getImgWidth());
                    rowID = GalridexNewsDbHelper.insertUpdateNews(NewsDetailActivity.this, NewsDetailActivity.this.item.getLink().trim(), NewsDetailActivity.this.item.getDescription(), NewsDetailActivity.this.item.getPubdate(), NewsDetailActivity.this.item.getTitle(), jsonObjectImages.toString());
                } else {
                    // The returned rowID names the folder that holds the images and html for this
                    // article.
                    rowID = GalridexNewsDbHelper.insertUpdateNews(NewsDetailActivity.this, item.getLink().trim(), item.getDescription(), item.getPubdate(), item.getTitle(), item.getCleanRegex());
                }

                // Blogs use blogData, which after LoadBlog finishes is the full wrapped page;
                // before that it is still an empty string.
                org.jsoup.nodes.Document doc2 = isFromBlog ? Jsoup.parse(blogData, "http://" + orgDomainNmae + "/blog/" + item.getLink()) : Jsoup.parse(data, item.getLink().trim());

                org.jsoup.select.Elements elements = doc2.select("img");

                for (org.jsoup.nodes.Element element : elements) {
                    // absUrl resolves a relative src against the page address that doc2 is
                    // parsed with.
                    final String absUrl = element.absUrl("src");

                    String fileName = absUrl.substring(absUrl.lastIndexOf("/") + 1);
                    fileName = fileName.split("\\?")[0];
                    // A failed download keeps the remote src, as no saved file exists for it.
                    if (!absUrl.equals(Utility.saveNewsImages(NewsDetailActivity.this, absUrl, fileName, rowID + "")))
                        element.attr("src", fileName);
                }

                if (isFromBlog) {
                    // The cover image is downloaded under the item id and prepended as a
                    // full-width img, using the path that saveNewsImages returns.
                    if (item.isCover()) {
                        String url = "https://" + getResources().getString(R.string.org_domain_name) + "/blog/" + item.getId() + "/cover";
                        String imgUrl = Utility.saveNewsImages(NewsDetailActivity.this, url, item.getId(), rowID + "");
                        String img = "<div><img src=\"" + imgUrl + "\" style=\"max-width:100%\"" + "></div>";
                        doc2.body().prepend(img);
                    }
                    status = Utility.saveNewsHtml(NewsDetailActivity.this, doc2.outerHtml(), rowID + "");
                } else
                    status = Utility.saveNewsHtml(NewsDetailActivity.this, doc2.body().html(), rowID + "");
                // Success needs both a positive row id and a successful html write; an exception
                // anywhere gives "false".
                if (rowID > 0 && status)
                    result = "true";
            } catch (Exception e) {
                e.printStackTrace();
                result = "false";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                // The dialog reference is cleared so the next save creates a new one.
                mProgressDialog = null;
            }
            if (result.equals("true")) {
                if (isFromBlog)
                    BlogsListFragment.refreshfavList = true;
                else
                    NewsFragment.refreshfavList = true;
                Toast.makeText(NewsDetailActivity.this, getString(R.string.article_saved_success_msg), Toast.LENGTH_SHORT).show();
                // The database is queried again for the stored id, so the offline URI and the
                // delete action match the new row.
                mFileName = GalridexNewsDbHelper.CheckIsNewsAlreadyInDBorNot(NewsDetailActivity.this, item.getLink().trim());
                createOfflineUri(mFileName);
                stateFlag = true;
                invalidateOptionsMenu();
            } else if (result.equals("false")) {
                Toast.makeText(NewsDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            } else if (result.equals("no_internet")) {
                Toast.makeText(NewsDetailActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Intercepts every navigation the page requests and opens it in NewsLinkActivity along with
     * this article's title, selector, date and id. Returning true keeps the WebView on the current
     * page.
     */
    private class DisPlayWebPageActivityClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String retUrl = url;
            if (!retUrl.startsWith("https://") && !retUrl.startsWith("http://")) {
                retUrl = "http://" + retUrl;
            }
            Intent i = new Intent(NewsDetailActivity.this, NewsLinkActivity.class);
            i.putExtra("title", pageTitle);
            i.putExtra("cleanRegex", mCleanregex);
            i.putExtra("pubDate", pubDate);
            i.putExtra("item_id", item.getId());
            i.setData(Uri.parse(retUrl));
            startActivity(i);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            return true;
        }
    }

    /**
     * Wraps a saved body-only article in the same head used for online pages; the body comes in as
     * the only parameter from onCreate.
     */
    private class LoadOfflineNews extends AsyncTask<String, String, String> {
        private String newsCSS;
        private String newsJS;
        private String jqueryText;
        String data;

        public LoadOfflineNews() {
            super();
            newsCSS = "";
            newsJS = "";
            jqueryText = "";
            data = "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            data = params[0];
            Resources resource = getResources();
            try {
                InputStream js = resource.openRawResource(R.raw.js_news);
                int size = js.available();
                byte[] buffer = new byte[size];
                js.read(buffer);
                newsJS = "\n\n" + "<script type=\"text/javascript\">" + "\n\n" + new String(buffer) + "\n" + "</script>" + "\n\n";
                js.close();

                js = resource.openRawResource(R.raw.jquery_min);
                size = js.available();
                buffer = new byte[size];
                js.read(buffer);
                jqueryText = "\n\n" + "<script type=\"text/javascript\">" + "\n\n" + new String(buffer) + "\n" + "</script>" + "\n\n";
                js.close();

                InputStream css = resource.openRawResource(R.raw.news);
                size = css.available();
                buffer = new byte[size];
                css.read(buffer);
                newsCSS = "<style type=\"text/css\">" + "\n\n" + new String(buffer) + "\n\n" + "</style>";
                newsCSS = newsCSS.replaceAll("\\\\\"", "&quot;");
                css.close();

                return "true";
            } catch (Exception e) {
                // If any resource cannot be read, the saved body is not shown and onPostExecute
                // shows the error toast instead.
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressBar.setVisibility(View.GONE);
            if (s.equals("true")) {
                data = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes, initial-scale=1\"><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">" + "\n\n" + newsCSS + "\n\n" + jqueryText + "\n\n\n\n" + newsJS + "\n\n" + "</head><body>" + data + "</body></html>";
                webview.loadDataWithBaseURL(pageOfflineUri, data, "text/html", "UTF-8", null);
                handleFeaturedImage();
            } else
                Toast.makeText(NewsDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches a blog post through the API, fills the item for deep links, builds the Facebook or
     * Disqus comment embed, and loads the wrapped post with the comments below it.
     */
    private class LoadBlog extends AsyncTask<String, String, String> {
        private String newsCSS;
        private String newsJS;
        private String jqueryText;
        String script;
        private String discussionHtml;
        private String discussionDiv;


        public LoadBlog() {
            super();
            newsCSS = "";
            newsJS = "";
            jqueryText = "";
            script = "";
            discussionHtml = "";
            discussionDiv = "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "false";
            try {
                Resources resource = getResources();
                InputStream js = resource.openRawResource(R.raw.js_news);
                int size = js.available();
                byte[] buffer = new byte[size];
                js.read(buffer);
                newsJS = "\n\n" + "<script type=\"text/javascript\">" + "\n\n" + new String(buffer) + "\n" + "</script>" + "\n\n";
                js.close();

                js = resource.openRawResource(R.raw.jquery_min);
                size = js.available();
                buffer = new byte[size];
                js.read(buffer);
                jqueryText = "\n\n" + "<script type=\"text/javascript\">" + "\n\n" + new String(buffer) + "\n" + "</script>" + "\n\n";
                js.close();

                InputStream css = resource.openRawResource(R.raw.news);
                size = css.available();
                buffer = new byte[size];
                css.read(buffer);
                newsCSS = "<style type=\"text/css\">" + "\n\n" + new String(buffer) + "\n\n" + "</style>";
                // If a resource read fails, the catch leaves the remaining strings empty and the
                // post still loads, only without them.
                newsCSS = newsCSS.replaceAll("\\\\\"", "&quot;");
                css.close();
            } catch (Exception e) {

            }
            // The default response has an empty body and NULL_STATUS_CODE, so a network exception
            // falls through to the status check below and gives "false".
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> boydParams = new HashMap<String, String>();
            boydParams.put("url", pageUrl);
            try {
                serviceResponse = ApiClient.doGetRequest("blogs/description/get", boydParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                result = "false";
            } catch (IOException e) {
                e.printStackTrace();
                result = "false";
            }

            // An auth mismatch is returned as its own string; onPostExecute treats every value
            // other than "true" as an error.
            if (serviceResponse.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            } else {
                if (serviceResponse.getStatusCode() == 200) {
                    try {
                        // Only the first entry of blogs.data is used; a missing key or an empty
                        // array throws JSONException and the result stays "false".
                        JSONObject blogObject = (new JSONObject(serviceResponse.getResponse()))
                                .getJSONObject("blogs")
                                .getJSONArray("data").getJSONObject(0);
                        blogData = blogObject.getJSONObject("galridex:resource").getString("galridex:content");
                        // A deep link has no item data, so id, author, text, link, title, cover
                        // flag and publication date are all taken from the response. Missing cover
                        // sizes default to height 600 and width 400.
                        if (isDeepLink) {
                            JSONObject resource = blogObject.getJSONObject("galridex:resource");
                            item.setId(blogObject.getString("_id"));
                            item.setAuthor(resource.getString("galridex:author"));
                            item.setDescription(resource.getString("galridex:text"));
                            item.setLink(resource.getString("galridex:url"));
                            item.setTitle(resource.getString("galridex:title"));
                            item.setCover(resource.optBoolean("galridex:cover", false));
                            if (item.isCover()) {
                                item.setImgHeight(resource.optInt("galridex:coverHeight", 600));
                                item.setImgWidth(resource.optInt("galridex:coverWidth", 400));
                            }
                            item.setPubdate(Utility.stringToGalridexDate(blogObject.getJSONObject("createdDate").getString("$date")));
                        }
                        String blogId = blogObject.getString("_id");
                        JSONObject jsonRoot = SessionUtility.getInstance(NewsDetailActivity.this).getOrgResponseJson();
                        JSONArray jsonArray = jsonRoot.getJSONArray("domainName");
                        // The comment widgets use the first domainName from the organization
                        // response, not the domain string resource used for base URLs.
                        String domainName = jsonArray.getString(0);
                        if (discussionType.equalsIgnoreCase("facebook")) {
                            // Loads the Facebook SDK once, guarded by the "facebook-jssdk" id,
                            // with the configured app id; the fb-comments div below is bound to
                            // this post's page URL.
                            script = "<script>(function(d, s, id) {\n" +
                                    "  var js, fjs = d.getElementsByTagName(s)[0];\n" +
                                    "  if (d.getElementById(id)) return;\n" +
                                    "  js = d.createElement(s); js.id = id;\n" +
                                    "  js.src = 'https://connect.facebook.net/en_GB/sdk.js#xfbml=1&version=v3.0&appId=" + discussionId + "&autoLogAppEvents=1';\n" +
                                    "  fjs.parentNode.insertBefore(js, fjs);\n" +
                                    "}(document, 'script', 'facebook-jssdk'));\n" +
                                    "</script>";
                            discussionHtml = "<hr><div class=\"fb-comments\" data-width=\"100%\" data-href=\"http://" + domainName + "/blog/" + item.getLink() + "\" data-numposts=\"5\"></div>\n<div id=\"fb-root\"></div>";
                        } else if (discussionType.equalsIgnoreCase("disqus")) {
                            // Disqus is configured with this post's page URL and its id as
                            // identifier, and loads embed.js from the configured forum's
                            // subdomain.
                            script = ("<script>\n" +
                                    "var disqus_config = function () {\n" +
                                    "this.page.url = \"http://" + domainName + "/blog/" + item.getLink() + "\";\n" +
                                    "this.page.identifier = \"" + blogId + "\";\n" +
                                    "};\n" +
                                    "(function() {\n" +
                                    "var d = document, s = d.createElement('script');\n" +
                                    "s.src = 'https://" + discussionId + ".disqus.com/embed.js';\n" +
                                    "s.setAttribute('data-timestamp', +new Date());\n" +
                                    "(d.head || d.body).appendChild(s);\n" +
                                    "})();\n" +
                                    "</script>\n" +
                                    "<noscript>Please enable JavaScript to view the <a href=\"https://disqus.com/?ref_noscript\">comments powered by Disqus.</a></noscript>");
                            discussionHtml = "<hr><div id=\"disqus_thread\"></div>";
                        } else {
                            discussionType = "";
                            discussionId = "";
                        }
                        result = "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    result = "false";

                }
            }


            return result;
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressBar.setVisibility(View.GONE);
            if (s.equals("true")) {
                // blogData is replaced with the full page: the head holds CSS, jQuery, the plugin
                // script and the news script, and the body holds the content in a blog_content div
                // followed by the comment container. SaveNewsInDb later saves this full page.
                blogData = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes, initial-scale=1\"><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">" + "\n\n" + newsCSS + "\n\n" + jqueryText + "\n" + script + "\n\n\n\n" + newsJS + "\n\n" + "</head><body><div class='blog_content'>" + blogData + "</div>\n" + discussionHtml + "</body></html>";
                // Using the blog's page URL as base lets relative links and the comment widgets
                // resolve against the post's own address.
                webview.loadDataWithBaseURL("http://" + orgDomainNmae + "/blog/" + item.getLink(), blogData, "text/html", "UTF-8", null);
                handleFeaturedImage();
                // A link names the post by its id: title and saved-state key come from the post.
                if (isDeepLink) {
                    pageUrl = item.getLink();
                    pageTitle = item.getTitle();
                    getSupportActionBar().setTitle(pageTitle);
                    mFileName = GalridexNewsDbHelper.CheckIsNewsAlreadyInDBorNot(NewsDetailActivity.this, pageUrl);
                    if (mFileName.length() > 0) {
                        stateFlag = true;
                        createOfflineUri(mFileName);
                        invalidateOptionsMenu();
                    }
                }
            } else
                Toast.makeText(NewsDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Double-tap toggles the saved state: it starts a save when the article is not stored and
     * deletes it otherwise.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!stateFlag) {
                if (mSaveNewsTask != null) {
                    mSaveNewsTask.cancel(true);
                }
                mSaveNewsTask = new SaveNewsInDb();
                mSaveNewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                deleteNews();
            }

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // onDown returns false, so a single touch is not consumed by this listener.
            return false;
        }
    }
}
