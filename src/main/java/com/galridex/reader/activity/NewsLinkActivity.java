/*
 * Loads a web page given by the launching intent's data URI inside an in-app WebView and blocks
 * screenshots of it. The toolbar shows the title extra and the page's domain as a subtitle. The
 * WebViewClient keeps every link inside this WebView, and the chrome client drives a horizontal
 * progress bar while pages load. The back key first walks the WebView's history. The share menu
 * item passes the intent extras and URL on to BranchUtil.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.net.URI;
import java.net.URISyntaxException;

import ly.count.android.sdk.Countly;

public class NewsLinkActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private WebView mWebView;
    /**
     * Filled from the launching intent in onCreate and sent along unchanged when sharing.
     */
    private String mURL, mNewsID, mPageTitle;
    private ProgressBar mProgressBarHorizontal;
    private String mCleanRegex,mPubDate;
    /**
     * Sent as the channel argument on every share from this screen.
     */
    private String mChannel="other";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE stops the window content from appearing in screenshots, screen recordings
        // and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_news_link);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mWebView = (WebView) findViewById(R.id.webView);
        mProgressBarHorizontal = (ProgressBar) findViewById(R.id.progressBarHorizontal);
        // Hidden until onPageStarted shows it; the max of 100 matches the 0–100 range that
        // WebChromeClient reports.
        mProgressBarHorizontal.setVisibility(View.GONE);
        mProgressBarHorizontal.setMax(100);

        setSupportActionBar(mToolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.white));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.black));
        mToolbar.setSubtitleTextColor(getResources().getColor(R.color.text_color_normal));

        Intent intent = getIntent();
        mPageTitle = intent.getStringExtra("title");
        mCleanRegex = intent.getStringExtra("cleanRegex");
        mPubDate = intent.getStringExtra("pubDate");
        mNewsID = intent.getStringExtra("item_id");
        // The intent must carry a data URI, because it is the page that gets loaded; the extras
        // above may be absent and are then null.
        mURL = intent.getData().toString();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mPageTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_activity);
        }

        try {
            getSupportActionBar().setSubtitle(getDomainName(mURL));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        WebSettings webSettings = mWebView.getSettings();

        // Pages cannot read local files, even with JavaScript enabled below.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        int currentapiVersion = Build.VERSION.SDK_INT;
        // TEXT_AUTOSIZING is only available from KitKat (API 19), so older devices keep the
        // default layout algorithm.
        if (currentapiVersion >= Build.VERSION_CODES.KITKAT){
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // Together with wide viewport, the page is laid out at its own viewport width and then
        // zoomed out to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        mWebView.setWebViewClient(new DisPlayWebPageActivityClient());
        mWebView.setWebChromeClient(new myWebChromeClient());

        mWebView.loadUrl(mURL);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(Utility.isCountly(this))
            Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        if(Utility.isCountly(this))
            Countly.sharedInstance().onStop();
        super.onStop();
    }

    /**
     * Forwards each load-progress value (0–100) to setValue, which moves the horizontal bar.
     */
    private class myWebChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int newProgress) {
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    private class DisPlayWebPageActivityClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String urlNew = url;
            if(!url.startsWith("https://") && !url.startsWith("http://")){
                urlNew = "http://" + url;
            }

            System.out.println("urlNew = " + urlNew);
            view.loadUrl(urlNew);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The favicon is passed on as null. Showing the bar and resetting it to 0 gives each
            // new page its own progress run.
            super.onPageStarted(view, url, null);
            mProgressBarHorizontal.setVisibility(View.VISIBLE);
            mProgressBarHorizontal.setProgress(0);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only hidden here; onPageStarted shows it again for the next navigation.
            mProgressBarHorizontal.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load, so the page is not shown.
            handler.cancel();// Android default behavior
        }
    }

    public void setValue(int progress) {
        this.mProgressBarHorizontal.setProgress(progress);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history; only when there is no earlier page does it fall
        // through and close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.news_link, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The home button shows the close icon set in onCreate; it closes the screen with a
            // reverse slide animation.
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(R.anim.reverse_slide_in,R.anim.reverse_slide_out);
                return true;
            case  R.id.share:
                GalridexLogger.debug("Share:","Enter");
                BranchUtil branchUtil=new BranchUtil();
                // Passes this screen's fixed channel and the "blogs" type along with the intent
                // extras and URL.
                branchUtil.shareNewsLinkUpdated(NewsLinkActivity.this,mNewsID,mURL,mPageTitle,mCleanRegex,mPubDate,mChannel,"blogs",false,false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        return domain.startsWith("www.") ? domain : "www." + domain;
    }
}
