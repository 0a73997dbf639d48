/*
 * Builds a refer-and-earn screen from the signed-in user's refer code and the organization's
 * referral settings held in the session. The referEarnSettings object supplies two things. It
 * gives the reward sentences appended to the share text when the share button is tapped, and the
 * HTML terms list loaded into the web view once the activity exists. Both read the same newSignup
 * and firstTransaction objects, each holding referrer and referee credit counts. Both skip any
 * count of zero or less.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersFragment extends Fragment {

    private TextView mReferalCodeTextView;
    private WebView mWebView;
    private Button  mShareButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.refer_n_earn_fragment, container, false);
        mReferalCodeTextView = (TextView) v.findViewById(R.id.refral_code);
        mWebView = (WebView) v.findViewById(R.id.webview);
        // Matches the UTF-8 encoding named when the terms HTML is loaded below.
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mShareButton = (Button) v.findViewById(R.id.more_options_button);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Refer & Earn");
        final SessionUtility prefs = SessionUtility.getInstance(getActivity());
        String referCode = prefs.getUserInfoByStringKey("referCode");
        // The share handler later reads the code back from this text view, not from the session.
        mReferalCodeTextView.setText(referCode);
        mShareButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("Hi! Use my refer code " +mReferalCodeTextView.getText() + " to download " + getString(R.string.app_name) + " app. ");

                        // Settings are read at tap time, and any JSON failure is only logged. The
                        // share still goes out with the greeting and the download link alone.
                        try {
                            JSONObject orgResponseObject = prefs.getOrgResponseJson();
                            JSONObject settings = orgResponseObject.getJSONObject("referEarnSettings");
                            // When both keys exist, a credit sentence is added only if both
                            // referee counts are positive. For example, sign-up 50 with first
                            // purchase 0 adds nothing, and the single-key branches below are not
                            // tried.
                            if(settings.has("newSignup") && settings.has("firstTransaction")) {
                                JSONObject newSignup = settings.getJSONObject("newSignup");
                                JSONObject firstTransaction = settings.getJSONObject("firstTransaction");
                                if(newSignup.getInt("referee") > 0 && firstTransaction.getInt("referee") > 0) {
                                    builder.append("You will get " + newSignup.getInt("referee") + " credits on sign-up and " + firstTransaction.getInt("referee")+ " credits on first successful purchase. ");
                                }
                            } else if(settings.has("newSignup")) {
                                JSONObject newSignup = settings.getJSONObject("newSignup");
                                if(newSignup.getInt("referee") > 0) {
                                    builder.append("You will get " + newSignup.getInt("referee") + " credits on sign-up. ");
                                }
                            } else if(settings.has("firstTransaction")) {
                                JSONObject firstTransaction = settings.getJSONObject("firstTransaction");
                                if(firstTransaction.getInt("referee") > 0) {
                                    builder.append("You will get " + firstTransaction.getInt("referee")+ " credits on first successful purchase. ");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The store link is built from the packageName string resource, so it
                        // names whatever package that resource holds.
                        String appLink = "https://play.google.com/store/apps/details?id="+getResources().getString(R.string.packageName);
                        builder.append("App download link - "+appLink);
                        // ACTION_SEND with plain text lets the system offer any app that accepts
                        // shared text; no chooser is wrapped around the intent.
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
                        getActivity().startActivity(shareIntent);
                    }
                });
        try {
            JSONObject orgResponseJson = prefs.getOrgResponseJson();
            // A missing referEarnSettings object throws here, and a missing maxReferralCount
            // throws just below. Either way the web view is never loaded.
            JSONObject settings = orgResponseJson.getJSONObject("referEarnSettings");

            StringBuilder builder = new StringBuilder();
            builder.append("<html><body><p><b class=>Terms &amp; Conditions</b></p><ul >");
            builder.append("<li style=\"margin-top: 15px;\">You can refer <b>MAXIMUM "+settings.getInt("maxReferralCount")+"</b> friends.</li>");
            builder.append("<li style=\"margin-top: 15px;\">Each friend has to signup from a unique device/browser.</li>");
            if(settings.has("newSignup")) {
                JSONObject newSignup = settings.getJSONObject("newSignup");
                // The sign-up item appears when either side earns credits. For example, referrer
                // 100 with referee 0 gives the heading followed by "You get 100 credits."
                if(newSignup.getInt("referrer") > 0 || newSignup.getInt("referee") > 0) {
                    builder.append("<li style=\"margin-top: 15px;\"><b>Once your friend sign-up:</b>");
                    if(newSignup.getInt("referrer") > 0)
                        builder.append("You get <b>"+newSignup.getInt("referrer")+"</b> credits.");
                    if(newSignup.getInt("referee") > 0)
                        builder.append("Your friend gets <b>"+newSignup.getInt("referee")+"</b> credits.</li>");
                }
            }
            if(settings.has("firstTransaction")) {
                JSONObject firstTransaction = settings.getJSONObject("firstTransaction");
                // Only the heading depends on either count being positive. The two sentences below
                // check their own counts, so when both counts are zero nothing is added for this
                // section.
                if(firstTransaction.getInt("referrer") > 0 || firstTransaction.getInt("referee") > 0) {
                    builder.append("<li style=\"margin-top: 15px;\"><b>Once your friend makes first transaction:</b>");
                }
                if(firstTransaction.getInt("referrer") > 0)
                    builder.append("You get <b>"+firstTransaction.getInt("referrer")+"</b> credits.");
                if(firstTransaction.getInt("referee") > 0)
                    builder.append("Your friend gets <b>"+firstTransaction.getInt("referee")+"</b> credits.</li>");
            }
            mWebView.loadDataWithBaseURL("https://learn.platform.example/readerapi/", builder.toString(), "text/html", "UTF-8", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
