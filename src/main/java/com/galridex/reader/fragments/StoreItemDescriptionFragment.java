/*
 * Shows a store item's HTML description in a WebView and fetches it from the server unless saved
 * state shows one was already loaded. onActivityCreated reads the country code from the session
 * and the item URL and type from the arguments, then either re-renders the retained
 * mBookDescription or starts getItemDataFromServer. The task builds a type-specific description
 * path, parses the first element of the response's "data" array into mBook, and onPostExecute
 * renders the description or the no-data text. setRetainInstance keeps the fields across
 * configuration changes, and the restore path relies on that.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//fragment showing the description of a store item
public class StoreItemDescriptionFragment extends Fragment {

    /**
     * Set on the background thread by doInBackground; onPostExecute reads it only when the result
     * is "true".
     */
    private BookEntity mBook;

    private SessionUtility mPrefs;
    /**
     * Replaced by the ITEM_WEB_URL argument when arguments exist; the task URL-encodes it and
     * appends it to the description path.
     */
    String itemWebUrl = "";
    /**
     * Chooses the endpoint from "eBooks", "assessments", "packages" or "videos", compared ignoring
     * case, and is also passed to the product parser.
     */
    String itemType = "";

    WebView mDescriptionView;

    private ProgressBar mProgressBar;

    Bundle args;

    /**
     * Stays null unless the session says a country code is required; while null, no "country"
     * query parameter is sent.
     */
    private String mCountryCode;

    /**
     * Captured in onAttach so that onPostExecute can load the no-data string.
     */
    public Activity mActivity;

    /**
     * The last fetched description; it is saved under "DESCRIPTION" so that a recreated view can
     * tell a fetch already happened.
     */
    private String mBookDescription = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields across configuration changes, so mBookDescription
        // still holds text when the restore branch renders it.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("DESCRIPTION", mBookDescription);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookstore_book_description_fragment, container, false);
        mDescriptionView = view.findViewById(R.id.bookstore_book_description_textview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.description_progress_bar);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPrefs = SessionUtility.getInstance(getActivity());

        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }

        args = getArguments();


        if (args != null) {
            itemWebUrl = args.getString("ITEM_WEB_URL");
            itemType = args.getString("ITEM_TYPE");
        }

        // Only the saved string's length is checked; the HTML rendered is the field
        // mBookDescription, which holds its value because the instance is retained. A missing key
        // or a null description counts as empty, and "{}" shows the no-data text as before.
        if (savedInstanceState != null && savedInstanceState.getString("DESCRIPTION", "").length() > 0) {
            mDescriptionView.loadDataWithBaseURL(null, "{}".equals(mBookDescription) ? getString(R.string.no_data_found) : mBookDescription, "text/html", "UTF-8", null);
        } else {
            // The item URL becomes params[0]; the task encodes it.
            new getItemDataFromServer().execute(itemWebUrl);
        }

    }

    private class getItemDataFromServer extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // A string flag that stays "false" on any caught exception, a non-200 status or a JSON
            // parse failure.
            String result = "false";

            // Starts with NULL_STATUS_CODE so that a thrown IOException leaves a non-200 status
            // and the method returns "false".
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> urlParams = new HashMap<String, String>();

            String url = "";

            if (mCountryCode != null) {
                urlParams.put("country", mCountryCode);
            }

            // If the type matches none of these branches, url stays empty and the request path is
            // just the encoded item URL.
            if (itemType.equalsIgnoreCase("eBooks")) {
                url = "books/description/";
            } else if (itemType.equalsIgnoreCase("assessments")) {
                url = "assessments/description/";
            } else if (itemType.equalsIgnoreCase("packages")) {
                url = "packages/description/";
            } else if(itemType.equalsIgnoreCase("videos")){
                url = "videos/description/";
            }

            try {
                // Example: type "videos" and item URL "my book" give "videos/description/my+book",
                // because URLEncoder turns spaces into '+'.
                serviceResponse = ApiClient.doGetRequest(url + URLEncoder.encode(params[0], "UTF-8").toString(), urlParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (serviceResponse.getStatusCode() == 200) {
                try {

                    JSONObject data = new JSONObject(serviceResponse.getResponse());

                    // Only the first product is used; an empty "data" array throws JSONException,
                    // so the result stays "false".
                    JSONObject productDetail = data.getJSONArray("data").getJSONObject(0);

                    mBook = Utility.parseProductResponse(productDetail, itemType, mCountryCode);

                    result = "true";

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // "true" is set only after mBook has been assigned in this run.
            if (result.equals("true")) {
                mBookDescription = mBook.getDescription();
                // A null, empty or literal "{}" description all show the no-data text.
                if (mBookDescription != null && mBookDescription.length() > 0 && !mBookDescription.equals("{}")) {
                    mDescriptionView.loadDataWithBaseURL(null, mBookDescription, "text/html", "UTF-8", null);
                } else {
                    mDescriptionView.loadDataWithBaseURL(null, mActivity.getString(R.string.no_data_found), "text/html", "UTF-8", null);
                }
            } else {
                mDescriptionView.loadDataWithBaseURL(null, mActivity.getString(R.string.no_data_found), "text/html", "UTF-8", null);
            }
        }
    }
}
