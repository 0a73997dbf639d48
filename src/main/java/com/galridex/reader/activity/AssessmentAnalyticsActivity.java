/*
 * Fetches one assessment's report from the API on a background task and shows it as one or two
 * pages in a tabbed pager. onCreate reads the title, id, instant-report flag and post-submit
 * message from the intent extras and starts the task. doInBackground adds a report entity to
 * reportsData for each of the "liveReport" and "practiceReport" keys found in the response, and
 * each entity carries the whole response body. onPostExecute then opens login on an auth mismatch,
 * builds the pager through setUpUI on success, or shows an error toast. Countly sessions follow
 * onStart and onStop when Utility.isCountly allows it.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentReportPagerAdapter;
import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONObject;

public class AssessmentAnalyticsActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private PagerSlidingTabStrip tabs;
    private ProgressBar mProgressBar;
    /**
     * Filled by the background task and read by setUpUI only after onPostExecute. The live report
     * is appended before the practice report, so when both exist, index 0 is live and index 1 is
     * practice.
     */
    private ArrayList<AssessmentReportEntity> reportsData = new ArrayList<>();
    private AssessmentReportPagerAdapter mPagerAdapter;
    private String mAssessmentTitle = "";
    private String mAssessmentId = "";
    private boolean instantReport = false;
    private String postSubmitMessage = "";
    /**
     * Set when the response holds both reports, so setUpUI shows the tab strip and jumps to the
     * second page.
     */
    private boolean isBothReports = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assessment_report);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mProgressBar = (ProgressBar) findViewById(R.id.assessment_report_progress_bar);
        mViewPager = (ViewPager) findViewById(R.id.report_pager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.report_tabs);

        // These values are stored before the task starts because doInBackground copies
        // instantReport and postSubmitMessage into every report entity. Bundle.getBoolean gives
        // false for a missing key.
        Bundle bundle = getIntent().getExtras();
        mAssessmentTitle = bundle.getString("ASSESSMENT_TITLE");
        mAssessmentId = bundle.getString("ASSESSMENT_id");
        instantReport = bundle.getBoolean("INSTANT_REPORT");
        postSubmitMessage = bundle.getString("POST_SUBMIT_MESSAGE");

        // The id becomes args[0], which is used both in the URL path and as the assessmentId form
        // field.
        new getAssessmentReport().execute(mAssessmentId);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Assessment Report Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop() {
        // Countly is stopped before super.onStop, which mirrors onStart where it is started after
        // super.onStart.
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    /**
     * Runs only from onPostExecute after a "true" result, so reportsData is complete when the
     * adapter receives it.
     */
    private void setUpUI() {
        mPagerAdapter = new AssessmentReportPagerAdapter(
                getSupportFragmentManager(), reportsData, mAssessmentId, mAssessmentTitle);
        mViewPager.setAdapter(mPagerAdapter);

        // Converts 4dp to pixels, and the int cast truncates. For example, density 1.5 gives 6.0,
        // which becomes 6px, and density 2.0 gives 8px.
        final int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, getResources().getDisplayMetrics());
        mViewPager.setPageMargin(pageMargin);
        tabs.setViewPager(mViewPager);

        tabs.setIndicatorColor(getResources().getColor(R.color.colorPrimary));

        // With both reports, page 1 is the practice report because it was appended second. With a
        // single page the tab strip is hidden.
        if (isBothReports) {
            mViewPager.setCurrentItem(1);
        } else {
            tabs.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the options menu has no items.
        return true;
    }

    private class getAssessmentReport extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {

            ServiceResponse postResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> formData = new HashMap<String, String>();
            formData.put("assessmentId", args[0]);
            try {
                ServiceResponse response
                        = ApiClient.doGetRequest("v1/assessments/"+args[0]+"/users", formData);
                if (response.getStatusCode() == 200) {
                    // The server reports a token mismatch as a 200 response with this plain text.
                    // It is returned unchanged so onPostExecute can match the same string.
                    if (response.getResponse().trim().equals("Auth token do not match")) {
                        return  response.getResponse().trim();
                    } else {
                        // A body that is not a JSON object throws here. The catch below then makes
                        // the result "false".
                        JSONObject object = new JSONObject(response.getResponse());
                        if (object.has("liveReport")) {
                            AssessmentReportEntity liveReport = new AssessmentReportEntity();
                            liveReport.setReportData(response.getResponse());
                            liveReport.setReportTitle(getResources().getString(R.string.live_test_report));
                            liveReport.setInstantReport(instantReport);
                            liveReport.setPostSubmitMessage(postSubmitMessage);
                            reportsData.add(liveReport);
                        }
                        if (object.has("practiceReport")) {
                            AssessmentReportEntity practiceReport = new AssessmentReportEntity();
                            practiceReport.setReportData(response.getResponse());
                            practiceReport.setReportTitle(getResources().getString(R.string
                                    .practice_test_report));
                            practiceReport.setInstantReport(instantReport);
                            practiceReport.setPostSubmitMessage(postSubmitMessage);
                            reportsData.add(practiceReport);
                            // Becomes true only when both keys are present, since this branch runs
                            // after the live check.
                            isBothReports = object.has("liveReport");
                        }
                        // Returned even when neither key exists, in which case setUpUI builds a
                        // pager over an empty list.
                        return "true";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached on a non-200 status or on any exception.
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mProgressBar.setVisibility(View.GONE);

            // Compares against the exact text that doInBackground returned for a token mismatch.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(AssessmentAnalyticsActivity.this);
            } else {
                if (result.equals("true")) {
                    setUpUI();
                } else {
                    Toast.makeText(AssessmentAnalyticsActivity.this,
                            getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
