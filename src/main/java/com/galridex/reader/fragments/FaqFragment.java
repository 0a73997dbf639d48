/*
 * Shows a help page in a WebView whose address comes from session preferences. The default is a
 * static page per organization, built from the org alias. On course platforms it is either a
 * configured URL or the FAQ path on the org domain. onActivityCreated configures the WebView and
 * loads the page, and the WebViewClient shows and hides the spinner as each page starts and
 * finishes.
 */
package com.galridex.reader.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

public class FaqFragment extends Fragment {

    private ProgressBar mProgressBar;
    private WebView aboutText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.webview_fragment, container, false);
        aboutText = (WebView) v.findViewById(R.id.webview);

        mProgressBar = (ProgressBar) v.findViewById(R.id.webview_progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);
        aboutText.getSettings().setDefaultTextEncodingName("UTF-8");
        return v;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SessionUtility prefs = SessionUtility.getInstance(getActivity());
        String faqUrl = "https://s3-ap-southeast-1.amazonaws.com/examplestatic/pages/" + prefs.getOrgAlias() + "/help-mobile.html";

        if (prefs.isCoursePlatform()) {
            String faqPath = prefs.getOrganizationInfoByString("faqs");
            // On course platforms, a "faqs" value of "url" loads the configured faqsURL. Any other
            // value loads the FAQ path on the org domain with a mobile query.
            if (faqPath.equalsIgnoreCase("url")) {
                faqUrl = prefs.getOrganizationInfoByString("faqsURL");
            } else {
                faqUrl = "https://" + getResources().getString(R.string.org_domain_name) + "/" + "faqs?mobile";
            }

        }

        aboutText.getSettings().setDefaultTextEncodingName("UTF-8");
        WebSettings webSettings = aboutText.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // No caching and JavaScript enabled; file access and cross-origin access from file URLs
        // are all off.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        final int sdkVersion = Build.VERSION.SDK_INT;

        aboutText.setWebChromeClient(new WebChromeClient());

        aboutText.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link, including links to other sites, loads in this WebView; returning
                // true stops the system from handing it to another app.
                if (url != null) {
                    view.loadUrl(url);

                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, null);
                // Shows the spinner for every navigation, including links followed inside the
                // page.
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                mProgressBar.setVisibility(View.GONE);

                aboutText.requestFocus();
            }

        });

        aboutText.loadUrl(faqUrl);
        // loadUrl returns before the page loads, so the spinner hides at once and onPageStarted
        // shows it again when loading begins.
        mProgressBar.setVisibility(View.GONE);

    }
}
