/*
 * Shows a course progress report from values passed in the fragment arguments: a circular
 * completion gauge, time spent, pre- and post-course level markers, and a completion card with a
 * certificate button. Which card and button appear depends first on an organisation-wide session
 * flag, then on whether a certificate was already issued, and otherwise on a background status
 * request. That request runs on an AsyncTask held in a field, so starting a new one or tearing
 * down the view cancels the previous one. Its result updates the same card, text and button fields
 * that onCreateView set up.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.CircleProgressView;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseReportFragment extends Fragment {

    Bundle args;
    /**
     * courseCredits defaults to "0.5" but is overwritten whenever arguments exist, even if that
     * key is absent, in which case getString returns null.
     */
    private String mCourseID="", mTimeSpent, courseCredits = "0.5";
    private LinearLayout mBloomTriangleCard, mCourseCompleteCard;
    /**
     * Percentages are treated as 0–100 integers; completePercentage drives both the gauge and the
     * 100 threshold for the completion card and download.
     */
    int completePercentage = 0, preCoursePercentage, postCoursePercentage;
    private CircleProgressView mCircleProgressView;
    private TextView mTimeSpentView, courseSuccessTextView;
    private Button mDownloadCertificateButton;
    private GetCertificateStatusTask mGetCertificateStatusTask;
    /**
     * isCertificate selects the certificate-details request and the viewing URL;
     * isCertificateIssued skips the network check entirely.
     */
    private boolean isCertificate = false, isCertificateIssued = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.course_report_fragment, container, false);
        mTimeSpentView = (TextView) view.findViewById(R.id.time_spent_view);
        courseSuccessTextView = (TextView) view.findViewById(R.id.course_success_message);
        mCircleProgressView = (CircleProgressView) view.findViewById(R.id.circleView);
        mBloomTriangleCard = (LinearLayout) view.findViewById(R.id.bloom_triangle_card);
        mCourseCompleteCard = (LinearLayout) view.findViewById(R.id.course_complete_card);
        mDownloadCertificateButton = (Button) view.findViewById(R.id.download_certificate_button);

        // Without arguments the course ID stays empty, the time spent stays null, and all
        // percentages and flags stay zero or false.
        args = getArguments();
        if (args != null) {
            mCourseID = args.getString("COURSE_ID");
            mTimeSpent = args.getString("TOTAL_TIME_SPENT");
            courseCredits = args.getString("COURSE_CREDITS");
            completePercentage = args.getInt("COURSE_PROGRESS");
            preCoursePercentage = args.getInt("PRE_COURSE_PERCENTAGE");
            postCoursePercentage = args.getInt("POST_COURSE_PERCENTAGE");
            isCertificate = args.getBoolean("IS_CERTIFICATE");
            isCertificateIssued = args.getBoolean("IS_CERTIFICATE_ISSUED");
        }
        // With the organisation flag set, the button is always shown, but the card appears only at
        // 100%, with a remark that embeds the credits, for example "0.5".
        if (SessionUtility.getInstance(getActivity()).getBooleanFromOrgByTag("course-completion-certificate")) {
            mDownloadCertificateButton.setVisibility(View.VISIBLE);
            if (completePercentage < 100) {
                mCourseCompleteCard.setVisibility(View.GONE);
            } else {
                mCourseCompleteCard.setVisibility(View.VISIBLE);
                courseSuccessTextView.setText(getString(R.string.course_completion_remark2, courseCredits));
            }
        } else {
            // Otherwise an issued certificate shows everything at once. An unissued one asks the
            // server and leaves visibility as the layout defines until the answer arrives. When
            // offline, no request is made.
            if (isCertificateIssued) {
                mDownloadCertificateButton.setVisibility(View.VISIBLE);
                mCourseCompleteCard.setVisibility(View.VISIBLE);
                courseSuccessTextView.setText(getString(R.string.course_completion_remark));
            } else {
                if (isCertificate) {
                    if (Utility.isInternetConnected(getActivity())) {
                        getCertificateStatus();
                    }
                } else {
                    mDownloadCertificateButton.setVisibility(View.GONE);
                    mCourseCompleteCard.setVisibility(View.GONE);
                }
            }

        }

        mCircleProgressView.setValueAnimated(completePercentage);
        mCircleProgressView.setText(completePercentage + "%");
        mCircleProgressView.setTextSize(45);
        mTimeSpentView.setText(mTimeSpent);

        // The Bloom card is hidden only when both scores are zero; level markers are only ever
        // made visible here, so each score reveals at most one marker.
        if (preCoursePercentage == 0 && postCoursePercentage == 0) {
            mBloomTriangleCard.setVisibility(View.GONE);
        }
        // Pre-course scores split into two bands at 50: 49 shows level 1 and 50 shows level 2.
        if (preCoursePercentage > 0) {
            if (preCoursePercentage >= 50) {
                view.findViewById(R.id.pre_level_2).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.pre_level_1).setVisibility(View.VISIBLE);
            }
        }

        // Post-course scores use 20-point bands: 85 shows level 5, 60 shows level 4 and 19 shows
        // level 1, while 0 or less shows none.
        if (postCoursePercentage > 0) {
            if (postCoursePercentage >= 80) {
                view.findViewById(R.id.post_level_5).setVisibility(View.VISIBLE);
            } else if (postCoursePercentage >= 60) {
                view.findViewById(R.id.post_level_4).setVisibility(View.VISIBLE);
            } else if (postCoursePercentage >= 40) {
                view.findViewById(R.id.post_level_3).setVisibility(View.VISIBLE);
            } else if (postCoursePercentage >= 20) {
                view.findViewById(R.id.post_level_2).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.post_level_1).setVisibility(View.VISIBLE);
            }
        }
        mDownloadCertificateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the certificate flow the details URL opens at any completion. Otherwise the
                // download opens only at exactly 100, and taps at lower values do nothing.
                if (isCertificate) {
                    final ApplicationLevel appDelegate = ApplicationLevel.getInstance();
                    // The session token, user ID and org ID are concatenated into the query string
                    // without encoding.
                    String url = ApiClient.getRootUrl() + "courses/" +
                            mCourseID + "/certificate?" +
                            "mobile=mobile&authToken=" + appDelegate.getSessionId() + "" +
                            "&userId=" + appDelegate.getUserId_2() +
                            "&orgId=" + appDelegate.getOrgId();

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else {
                    if (completePercentage == 100) {
                        final ApplicationLevel appDelegate = ApplicationLevel.getInstance();
                        String url = ApiClient.getRootUrl() + "courses/" + mCourseID +
                                "/certificate/download?" +
                                "authToken=" + appDelegate.getSessionId() +
                                "&userId=" + appDelegate.getUserId_2() +
                                "&orgId=" + appDelegate.getOrgId();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                }

            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // The status request belongs to this view; onCreateView asks again for a new one.
        if (mGetCertificateStatusTask != null)
            mGetCertificateStatusTask.cancel(true);
        super.onDestroyView();
    }

    /**
     * A cancelled AsyncTask receives onCancelled instead of onPostExecute, so only the latest
     * request updates the views.
     */
    private void getCertificateStatus() {
        if (mGetCertificateStatusTask != null)
            mGetCertificateStatusTask.cancel(true);
        mGetCertificateStatusTask = new GetCertificateStatusTask();
        // THREAD_POOL_EXECUTOR runs this alongside other AsyncTasks instead of queueing it on the
        // default serial executor.
        mGetCertificateStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class GetCertificateStatusTask extends AsyncTask<Void, Void, String> {

        /**
         * msg and flag are written in doInBackground and read in onPostExecute, which AsyncTask
         * runs afterwards on the main thread.
         */
        String msg;
        boolean flag = false;

        @Override
        protected String doInBackground(Void... voids) {
            // The response starts as NULL_STATUS_CODE, so a thrown IOException or
            // IllegalStateException falls through to "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> urlParams = new HashMap<>();
            String resourceUrl = "v1/courses/" + mCourseID + "/certificate/details";
            try {
                response = ApiClient.doGetRequest(resourceUrl, urlParams, true);

            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                String responseAsJson = response.getResponse();
                try {
                    JSONObject json = new JSONObject(responseAsJson);
                    // Only an HTTP 200 whose "response" field reads "true" counts as success; a
                    // missing field or malformed JSON returns "false".
                    String status = json.getString("response");
                    if (status.equals("true")) {
                        msg = json.optString("message", "");
                        // An absent certificateDetails is treated as false, so the server message
                        // is shown instead of the standard remark.
                        flag = json.optBoolean("certificateDetails", false);
                        return "true";
                    }
                } catch (JSONException e) {
                }
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A success with an empty message hides the card and button, just as a failure does.
            if (s.equals("true") && !msg.isEmpty()) {
                mCourseCompleteCard.setVisibility(View.VISIBLE);
                mDownloadCertificateButton.setVisibility(View.VISIBLE);
                // When flag is true, the standard remark shows with an enabled, fully opaque
                // button. When false, the server message shows and the button is disabled and
                // dimmed to 0.7 alpha.
                if (flag) {

                    courseSuccessTextView.setText(getString(R.string.course_completion_remark));
                    mDownloadCertificateButton.setEnabled(true);
                    mDownloadCertificateButton.setAlpha(1);
                } else {
                    courseSuccessTextView.setText(msg);
                    mDownloadCertificateButton.setEnabled(false);
                    mDownloadCertificateButton.setAlpha(0.7f);
                }
            } else {
                mDownloadCertificateButton.setVisibility(View.GONE);
                mCourseCompleteCard.setVisibility(View.GONE);
            }
        }
    }
}
