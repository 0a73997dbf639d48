/*
 * Shows the organization's about page in a WebView, picking its address from the current session:
 * course-platform sessions use either a configured URL or a page on the app's organization domain,
 * and other sessions use a static page keyed by the organization alias. onCreateView only binds
 * the WebView and progress bar, and onActivityCreated does the rest in order: it picks the URL,
 * configures the WebView, starts the load, installs the client that drives the progress bar, and
 * logs an analytics event. The progress bar is visible from each page start until that page
 * finishes.
 */
package com.galridex.reader.fragments;

import android.graphics.Bitmap;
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

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

public class AboutOrganizationFragment extends Fragment {

    private WebView aboutText;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained fragment survives configuration changes, but its view is still rebuilt, so
        // onCreateView and onActivityCreated run again and the page is reloaded each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.webview_fragment, container, false);
        aboutText = (WebView) v.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) v.findViewById(R.id.webview_progress_bar);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle("About");
        // Each branch below overwrites this empty default.
        String aboutUrl = "";

        SessionUtility instance = SessionUtility.getInstance(getActivity());

        // Example: if the organization info "aboutus" is "url" or "URL", the stored "aboutusURL"
        // value is loaded, and any other value falls back to the aboutus page on the org domain
        // with the mobile query.
        if (instance.isCoursePlatform()) {

            if (instance.getOrganizationInfoByString("aboutus").equalsIgnoreCase("url"))
                aboutUrl = instance.getOrganizationInfoByString("aboutusURL");
            else
                aboutUrl = "https://" + getResources().getString(R.string.org_domain_name)+"/aboutus?mobile";
        } else {
            // Outside the course platform, the page path is built only from the organization
            // alias.
            aboutUrl = "https://s3-ap-southeast-1.amazonaws.com/learnhubstatic/pages/" + instance.getOrgAlias() + "/aboutus.html";
        }

        aboutText.getSettings().setDefaultTextEncodingName("UTF-8");

        WebSettings webSettings = aboutText.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // LOAD_NO_CACHE fetches every page from the network, so edits to the about page show on
        // the next open.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Enable Javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        aboutText.setWebViewClient(new WebViewClient());
        aboutText.setWebChromeClient(new WebChromeClient());
        aboutText.loadUrl(aboutUrl);

        // This client replaces the plain one set just above, and it is the one that handles
        // navigation and progress for the rest of the fragment's life.
        aboutText.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each non-null link is loaded in this same WebView, and returning true tells the
                // WebView the app handled it, so links stay inside the fragment.
                if (url != null) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, null);
                // The progress bar is shown at the start of every navigation, including link
                // clicks, not only the first load.
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
                // Focus is moved to the page once it has finished, so key input goes to the loaded
                // content.
                aboutText.requestFocus();
            }
        });

        // FIREBASE Update for ABOUT US SCREEN
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        // The generic LEVEL_START event is reused with an item name that identifies this screen,
        // and it is logged each time onActivityCreated runs.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "About us Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);

    }

}
