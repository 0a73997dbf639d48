/*
 * Shows the result of an assessment taken offline, built from an AssessmentAnalyticsData extra:
 * accuracy, total time, score and a pie chart of correct, incorrect and skipped answers drawn with
 * AChartEngine. The solution button opens the solution straight away when IS_SHOW_SOLUTION is
 * true. Otherwise UpdateAssessmentStatus first asks the server whether results may be shown, then
 * either opens the solution or shows a toast. Both paths end in showSolution, which starts a
 * LoadAssessmentTask for this assessment.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentGridViewAdapter2;
import com.galridex.reader.models.AssessmentAnalyticsData;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentOfflineAnalyticsActivity extends AppCompatActivity {

    /**
     * The three counts stay strings and are read with Integer.parseInt, so they must be plain
     * decimal integers or onCreate throws.
     */
    private String correctCount=null;
    private String IncorrectCount=null;
    private String skippedCount=null;
    private String timePerQuestion = "";
    private String mScore=null;
    private Toolbar mToolbar;
    private GraphicalView mChart;
    private DefaultRenderer renderer;
    private String assessmentId,assessmentTitle;
    private boolean mIsShowSolution;
    private Context mContext;

    /**
     * Intent extra key under which the caller must put a serializable AssessmentAnalyticsData;
     * onCreate dereferences it without a null check.
     */
    public static final String ASSESSMENT_ANALYTICS_DATA_KEY = "assessment_analytics_data";
    private AssessmentAnalyticsData assessmentAnalyticsData;
    private String totalTimeTaken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_offline_analytics);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mContext = this;
        assessmentAnalyticsData = (AssessmentAnalyticsData) getIntent().getSerializableExtra(ASSESSMENT_ANALYTICS_DATA_KEY);
        // Defaults to true, so a caller that leaves out the extra gets the direct-solution path.
        mIsShowSolution = getIntent().getBooleanExtra("IS_SHOW_SOLUTION", true);

        correctCount = assessmentAnalyticsData.getCorrectQuestionsCount();
        mScore = assessmentAnalyticsData.getMarksObtained();
        IncorrectCount = assessmentAnalyticsData.getInCorrectQuestionsCount();
        skippedCount = assessmentAnalyticsData.getSkippedQuestionsCount();
        totalTimeTaken = assessmentAnalyticsData.getTotalTimeTakenInSeconds();
        assessmentId = assessmentAnalyticsData.getAssessmentId();
        assessmentTitle = assessmentAnalyticsData.getAssessmentTitle();
        LinearLayout chartView = (LinearLayout) findViewById(R.id.offline_chart);

        TextView accresultView = (TextView) findViewById(R.id.offline_analytics_accuracy);
        TextView timeTakenView = (TextView) findViewById(R.id.offline_analytics_total_time_taken);
        TextView tpqResultView = (TextView) findViewById(R.id.offline_analytics_time_per_question);
        TextView scoreResultView = (TextView) findViewById(R.id.offline_analytics_score);

        Button showOfflineSolBtn = (Button) findViewById(R.id.asmt_show_offline_solution_button);
        showOfflineSolBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // When solutions are not shown by default, the server decides through
                // UpdateAssessmentStatus before anything opens.
                if ( mIsShowSolution){
                    showSolution();
                }else{
                    UpdateAssessmentStatus updateAssessmentStatus = new UpdateAssessmentStatus();
                    updateAssessmentStatus.execute();
                }
            }
        });

        // Accuracy counts only attempted questions and uses integer division: 7 correct and 3
        // incorrect give 700 / 10 = 70%, 2 of 3 give 66%, and no attempts give 0% instead of
        // dividing by zero.
        int attemptedCount = Integer.parseInt(correctCount) + Integer.parseInt(IncorrectCount);
        accresultView.setText((attemptedCount > 0 ? (Integer.parseInt(correctCount)*100) / attemptedCount : 0) + "%");
        // The value is shown exactly as it comes from the data object, with " Mins" appended; no
        // unit conversion happens here.
        timeTakenView.setText(totalTimeTaken + " Mins");
        tpqResultView.setText(timePerQuestion + " Mins");
        scoreResultView.setText(mScore);

        // The slice order here must match the colour order below, because the renderer matches its
        // i-th series renderer to the i-th category.
        CategorySeries series = new CategorySeries("pie");
        series.add("CORRECT", Integer.parseInt(correctCount));
        series.add("INCORRECT ", Integer.parseInt(IncorrectCount));
        series.add("SKIPPED ", Integer.parseInt(skippedCount));


        List<Integer> colorList = new ArrayList();
        int[] color = new int[]{Color.parseColor("#00BFC0"), Color.parseColor("#FF8497"), Color.parseColor("#56ADDB")};
        for (int i = 0; i < 3; i++) {
            colorList.add(color[i]);
        }

        renderer = new DefaultRenderer();
        // One SimpleSeriesRenderer per colour, so there are exactly three, one for each slice
        // added above.
        for (int i = 0; i < colorList.size(); i++) {
            SimpleSeriesRenderer simpleRenderer = new SimpleSeriesRenderer();
            simpleRenderer.setColor(colorList.get(i));
            simpleRenderer.setDisplayBoundingPoints(false);
            simpleRenderer.setDisplayChartValues(false);
            simpleRenderer.setChartValuesTextSize(18);
            simpleRenderer.setStroke(BasicStroke.SOLID);
            renderer.addSeriesRenderer(simpleRenderer);
        }

        renderer.setZoomEnabled(false);
        renderer.setPanEnabled(false);
        renderer.setZoomButtonsVisible(false);
        renderer.setApplyBackgroundColor(false);
        renderer.setBackgroundColor(Color.WHITE);
        renderer.setChartTitle("Result");
        renderer.setLabelsColor(Color.BLACK);
        renderer.setMargins(new int[]{20, 100, 20, 15});
        renderer.setLabelsTextSize(20f);
        renderer.setChartTitleTextSize(30f);
        // Slice labels are hidden, so the categories can be told apart only by the legend and the
        // values shown by setDisplayValues.
        renderer.setShowLabels(false);
        renderer.setLegendTextSize(25f);
        renderer.setDisplayValues(true);
        renderer.setStartAngle(90);

        // The chart view is built from the finished series and renderer and only then added to the
        // layout container.
        mChart = ChartFactory.getPieChartView(AssessmentOfflineAnalyticsActivity.this, series, renderer);
        mChart.repaint();
        chartView.addView(mChart);

        // Firebase Analytics
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logs a LEVEL_START event tagged with this screen's name each time the activity is
        // created.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Assessment Offline Report Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(Utility.isCountly(this)) {
            Countly.sharedInstance().onStart(this);
        }}

    @Override
    protected void onStop() {
        if(Utility.isCountly(this)) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar has no menu items; the up button
        // is still handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class UpdateAssessmentStatus extends AsyncTask<Void, Void, String> {

        ProgressDialog progressDialog;
        /**
         * Starts at Utility.NULL_STATUS_CODE, so if the request throws IOException the status
         * check below fails and null is returned.
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("saveAssessmentAnalyticsDataTask", "Task onPreExecute ");
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(AssessmentOfflineAnalyticsActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Loading...");
            }
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // The assessment id goes both into the path and into the query parameters.
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("assessmentId", assessmentId);
            try {
                response = ApiClient.doGetRequest("/assessments/" + assessmentId + "/info", requestParams);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(response.getStatusCode() == 200){
                JSONObject resultObj = null;
                try {
                    JSONObject responseObject = new JSONObject(response.getResponse());
                    resultObj = responseObject.getJSONObject("galridex:resource");
                    // "true" or "false" is returned only when the resource carries
                    // galridex:showResult; a missing key, a JSON error or a non-200 status all fall
                    // through to null.
                    if ( resultObj.has("galridex:showResult")) {
                        if (resultObj.getBoolean("galridex:showResult")) {
                            return "true";
                        } else {
                            return "false";
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String aResult) {
            super.onPostExecute(aResult);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Three outcomes: "true" opens the solution, "false" shows the not-declared message,
            // and null shows the generic error toast.
            if ("true".equals(aResult)) {
                showSolution();
            } else if ("false".equals(aResult)) {
                String errorMsg = "Result is not yet declared by your Institute.";
                // A non-empty static submit message set on AssessmentGridViewAdapter2 takes the
                // place of the default text.
                if (AssessmentGridViewAdapter2.mOnSubmitMessage.length() > 0)
                    errorMsg = AssessmentGridViewAdapter2.mOnSubmitMessage;
                Toast.makeText(AssessmentOfflineAnalyticsActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(AssessmentOfflineAnalyticsActivity.this, (String) getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    @SuppressLint("NewApi")
    private void showSolution() {
        // Passes true for the sheet-practice flag and an empty mode, and runs on the thread-pool
        // executor so it does not wait behind other AsyncTasks.
        LoadAssessmentTask loadAssessmentTask = new LoadAssessmentTask(mContext, assessmentTitle, assessmentId, true, "");
        loadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
