/*
 * Shows a Facebook comments thread for a page URL inside a WebView. onCreate reads the URL and
 * title from the intent extras and configures the WebView with JavaScript on. It then loads HTML
 * built by createHtml, using that URL as the base. createHtml inlines jQuery from a raw resource,
 * adds scripts that load the Facebook JavaScript SDK, and places an fb-comments block pointing at
 * the URL. The WebViewClient shows a progress bar when a page starts and hides it six seconds
 * after the page finishes.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.io.InputStream;

import ly.count.android.sdk.Countly;

public class NewsDiscussionActivity extends AppCompatActivity {

    private WebView webview;
    /**
     * Comes from the page_url extra and stays null when the intent has no extras.
     */
    private String url;
    private ProgressBar mProgressBar;
    private Toolbar mToolbar;


    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_discussion);
        mToolbar = findViewById(R.id.toolbar);
        mProgressBar = findViewById(R.id.news_progress_bar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        webview = findViewById(R.id.news_discussion_webview);
        webview.getSettings().setSupportZoom(true);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        webview.setFocusable(true);
        // JavaScript must be enabled for the inlined jQuery and the SDK scripts from createHtml to
        // run.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setSupportZoom(false);
        // The WebViewClient below drives the progress bar; this chrome client adds nothing of its
        // own.
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The Handler is created on the UI thread that calls onPageFinished, so the
                // delayed hide runs there too. The bar stays visible for 6000 ms after the page
                // reports finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 6000);
            }
        });
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("page_url");
            // The title comes from the page_title extra; without extras the toolbar keeps its
            // default title.
            getSupportActionBar().setTitle(extras.getString("page_title"));
        }

        // The URL is the base, so the page loads with that URL as its origin and relative
        // references resolve against it. The markup itself comes from createHtml.
        webview.loadDataWithBaseURL(url, createHtml(url),
                "text/html", "UTF-8", null);

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Utility.isCountly(this)) Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        if (Utility.isCountly(this)) Countly.sharedInstance().onStop();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Assembles the head, the inlined jQuery, the SDK scripts and then the body with the comments
     * block, in that order, because the scripts in htmlMid use jQuery's $.
     */
    private String createHtml(String url) {
        String htmlStart = "<html><head>";
        String htmlEnd = "</body></html>";

        String htmlJquery = "";
        InputStream jqueryInput = getResources().openRawResource(
                R.raw.jquery_min);
        try {
            // available() is used as the full size of the raw resource. Reads repeat until the
            // buffer is filled or the stream ends, and the bytes are decoded with the platform charset.
            byte[] jqueryData = new byte[jqueryInput.available()];
            int total = 0;
            int n;
            while (total < jqueryData.length
                    && (n = jqueryInput.read(jqueryData, total, jqueryData.length - total)) != -1) {
                total += n;
            }
            // If an IOException is thrown, htmlJquery stays empty and the page is built without
            // the inlined script.
            htmlJquery = "\n\n<script type=\"text/javascript\">\n" + new String(jqueryData, 0, total) + "\n</script>\n";
            jqueryInput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The first script waits for document ready, fetches the SDK with caching on and calls
        // FB.init. The second inserts a script tag with id facebook-jssdk unless an element with
        // that id already exists.
        String htmlMid = "<meta property=\"fb:app_id\" content=\"YOUR_FACEBOOK_APP_ID\" />" +
                "<script type=\"text/javascript\">$(document).ready(function() {$.ajaxSetup({ cache: true });" +
                "$.getScript('https://connect.facebook.net/en_US/sdk.js', function(){FB.init({appId: 'YOUR_FACEBOOK_APP_ID',version: 'v2.5'});" +
                "$('#loginbutton,#feedbutton').removeAttr('disabled');" +
                "FB.getLoginStatus(updateStatusCallback);});});" +
                "</script>" +
                "<script>(function(d, s, id) { " +
                "var js, fjs = d.getElementsByTagName(s)[0];if (d.getElementById(id)) return;js = d.createElement(s); js.id = id;js.src = \"https://connect.facebook.net/en_US/sdk.js#xfbml=1&version=v2.5\";fjs.parentNode.insertBefore(js, fjs);}(document, 'script', 'facebook-jssdk'));</script>";


        // The URL is HTML-encoded before it goes into the data-href attribute. String.valueOf
        // turns a null url into the text "null". data-numposts is set to 5.
        String htmlFb1 = "</head><body><div id=\"fb-root\"></div><div class=\"fb-comments\" data-href=\"" + TextUtils.htmlEncode(String.valueOf(url)) + "\" data-numposts=\"5\"></div> ";
        String html = htmlStart + htmlJquery + htmlMid + htmlFb1 + htmlEnd;
        return html;
    }

}
