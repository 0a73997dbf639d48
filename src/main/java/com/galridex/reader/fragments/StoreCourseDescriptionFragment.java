/*
 * Shows a course item's HTML description in a TextView. When the item is not downloaded, the
 * description passed in the arguments is drawn directly. When it is downloaded, the description is
 * fetched in the background from either the preview or the full video-details endpoint and drawn
 * when the fetch completes. The background task returns either the description or a marker string,
 * and onPostExecute shows a fixed fallback text for any marker and for an empty result.
 */
package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreCourseDescriptionFragment extends Fragment {

    /**
     * A TextView that shows the description as HTML-styled text.
     */
    private TextView mWebView;

    public StoreCourseDescriptionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.plain_webview, container, false);
        mWebView = (TextView) v.findViewById(R.id.webview);
        // The nested scrolling setter exists only from API 21, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.setNestedScrollingEnabled(true);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        boolean isSample = false;
        boolean isItemDownloaded = false;
        String pdfUrl = "";
        String courseId = "";
        String videoId = "";
        if (args != null) {
            // Holds the description markup that is drawn below when the item is not downloaded.
            pdfUrl = args.getString("ITEM_DESCRIPTION");
            courseId = args.getString("COURSE_ID");
            videoId = args.getString("ITEM_ID");
            isSample = args.getBoolean("IS_SAMPLE");
            isItemDownloaded = args.getBoolean("IS_ITEM_DOWNLOADED");
        }
        // Downloaded items take the network path, and the description from the arguments is then
        // ignored.
        if (isItemDownloaded) {
            loadVideoDescription(courseId, videoId, isSample);
        } else {
            // A null or empty description becomes a plain message, so the wrapped HTML is never
            // empty.
            if (pdfUrl == null || pdfUrl.isEmpty()) {
                pdfUrl = "No description found";
            }
            pdfUrl = "<html><body>" + pdfUrl + "</body></html>";
            mWebView.setText(Html.fromHtml(pdfUrl));
        }
    }

    private void loadVideoDescription(final String courseId, final String videoId, final boolean isSample) {

        // Both relative paths are built up front. isSample picks the preview path, which is
        // requested without the extra true argument that the full path passes.
        final String videoDetailsUrl = "courses/" + courseId + "/videos/" + videoId + "/get";
        final String previewVideoDetailsUrl = "preview/courses/" + courseId + "/videos/" + videoId + "/get";
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                if (Utility.isInternetConnected(getActivity())) {

                    // Starting value with an empty body and the null status code; whichever
                    // request runs replaces it.
                    ServiceResponse sr = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    HashMap<String, String> paramsMap = new HashMap<>();
                    try {
                        if (isSample) {
                            sr = ApiClient.doGetRequest(previewVideoDetailsUrl, paramsMap);
                        } else {
                            sr = ApiClient.doGetRequest(videoDetailsUrl, paramsMap, true);
                        }

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "false";
                    }
                    // This check runs before the status check, so a body of exactly this text
                    // counts as an auth failure whatever the status.
                    if (sr.getResponse().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    } else if (sr.getStatusCode() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(sr.getResponse());
                            // Reads galridex:description from the galridex:resource object. A
                            // missing description gives "", while a missing resource object throws
                            // and yields "false".
                            return jsonObject.getJSONObject("galridex:resource").optString("galridex:description", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return "false";
                        }
                    }
                    // Any status other than 200 also ends in "false".
                    return "false";
                }
                return "no_internet";
            }

            @Override
            protected void onPostExecute(final String desc) {
                super.onPostExecute(desc);
                // The markers are compared ignoring case. For example, "false", "no_internet", the
                // auth text or "" all show the fallback, while any other text is wrapped in html
                // and body tags and drawn.
                if (!desc.isEmpty() && !desc.equalsIgnoreCase("no_internet")
                        && !desc.equalsIgnoreCase("false") && !desc.equalsIgnoreCase("Auth token do not match")) {
                    String pdfUrl = "<html><body>" + desc + "</body></html>";
                    mWebView.setText(Html.fromHtml(pdfUrl));
                } else {
                    mWebView.setText(Html.fromHtml("<html><body>No description found.</body></html>"));
                }
            }
        };
        // Runs on AsyncTask's default executor; doInBackground ignores the array of nulls.
        asyncTask.execute(new Void[]{null, null, null});
    }
}
