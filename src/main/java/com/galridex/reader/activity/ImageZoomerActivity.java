package com.galridex.reader.activity;

import android.os.Bundle;
import android.text.Html;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;

/**
 * Shows one image of a question (extra URL: a data: URI or an absolute URL), or the table HTML
 * of extra TABLE_HTML when it is not empty, with pinch zoom and pan.
 */
public class ImageZoomerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoomer);
        WebView webView = findViewById(R.id.image_zoomer_webview);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        String table = getIntent().getStringExtra("TABLE_HTML");
        String url = getIntent().getStringExtra("URL");
        String body = table != null && !table.isEmpty() ? table
                : "<img style='max-width:100%' src='" + Html.escapeHtml(url == null ? "" : url) + "'/>";
        webView.loadDataWithBaseURL(url, "<html><body style='margin:0'>" + body + "</body></html>", "text/html", "UTF-8", null);
    }
}
