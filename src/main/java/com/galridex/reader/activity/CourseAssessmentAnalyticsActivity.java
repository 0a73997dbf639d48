/*
 * Shows the result report of a course assessment: marks, accuracy, time taken, the answer
 * breakdown, goal-wise scores, a remark, a chart of recent attempts and, for live tests, a
 * leaderboard. onCreate reads the intent extras. For SD-card based courses the figures come
 * straight from those extras. For other courses the getCourseAssessmentReport task fetches the
 * report off the main thread and fills shared fields such as correctCnt, totalMarks,
 * comparisonData and the goal and leaderboard lists, and its onPostExecute then pushes them into
 * the views. The course stage and the pass result decide which cards appear and whether the
 * solution label becomes a re-attempt action. The next-item label sends a local broadcast asking
 * for the following course item to be opened.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.CourseGoalwiseListAdapter;
import com.galridex.reader.adapters.LeaderboardAdapter;
import com.galridex.reader.customviews.DonutChart;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single screen with two data sources: intent extras for SD-card courses and the server report
 * for all other courses; both end by writing the same summary views.
 */
public class CourseAssessmentAnalyticsActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private TextView mCorrectQuestions, mInCorrectQuestions, mSkippedQuestions, mTimeTakenTextView, nextItemTextView, mPreCourseTextView;
    private TextView marksTextView, mAccuracyTextView, mRemarksLabelTextView, mGoalsAnalyticsLabel, mQuickSummaryLabelTextView;
    private TextView mChartLegendsTextView,viewSolutionTextView, mRankTextView , mBreakDownLabelTextView, mComparisionLabelTextView;
    private TextView mPercentileTextView, mLeaderBoardLabel;
    private ProgressBar mProgressBar;
    /**
     * marksObtained holds the display string "obtained/total", and accuracy holds the percentage
     * text without the "%" sign; the report task writes both before onPostExecute reads them.
     */
    private String mAssessmentTitle = "", mAssessmentId = "", marksObtained, mRemarkHtml, accuracy, mCourseType;
    private String mCourseStage = "";
    /**
     * True when the latest percentage reaches the assessment's passing percentage; it is only
     * evaluated for midCourse and postCourse stages and otherwise stays false.
     */
    private boolean isPaasInMidCourseQuiz = false;
    private String mCourseId = "";
    private String mItemIndexInToc = "";
    private boolean isCourseDownloaded = false;
    private boolean isControlledFlow = false;
    private CardView mPreCourseCard, mPostCourseCard, mLeaderBoardCard;
    private Button mDownloadCertificateButton , mLeaderBoardButton;
    private SessionUtility mPrefs;
    private AssessmentDataManager mDataManager;
    private LoadAssessmentTask mLoadAssessmentTask;
    /**
     * Answer counts of the attempt being shown; accuracy and the donut chart angles are derived
     * from them.
     */
    private int correctCnt, inCorrectCnt, skippedCnt;
    /**
     * Question totals laid out as [total questions, correct, incorrect, skipped], filled by both
     * the extras path and the server path.
     */
    int[] expense = new int[4];
    private CardView mMarksCard, mComparisionChartCard, mBreakDownCard, mReamrkCardView;
    private String totalTimeTaken;
    double totalMarks;
    String userMarks;
    /**
     * Marks of up to five attempts in chart order, oldest first; the fixed size of five matches
     * the cap applied to previousAttemptsCount.
     */
    int[] comparisonData = { 00, 00, 00, 00, 00 };
    /**
     * X positions for the comparison chart; openCompariosionChart adds a text label at every one
     * of these five positions.
     */
    int[] index = { 0, 1, 2, 3, 4 };
    /**
     * Axis labels for the five chart slots; the same D1 to D5 prefixes are used for the dated
     * legend lines built in mComparisionChartHtml.
     */
    private String[] mComparisonChartLabels = {"D1" , "D2", "D3" , "D4", "D5"};
    /**
     * Number of attempts plotted, min(attempt count, 5), set only by the report task.
     */
    private int previousAttemptsCount;
    private DonutChart mDonutChart;
    private RecyclerView mGoalsRecyclerView , mLeaderBoardRecyclerView;
    private ArrayList<AssessmentGoalsEntity> mGoalsList;
    private LinearLayout mPercentileContainer, mRankContainer;
    private View comparisonChart;
    private WebView mRemarkTextView;
    DecimalFormat mNumberFormat;
    private ScrollView mMainContainer;
    private CourseGoalwiseListAdapter mGoalsAdapter;
    /**
     * Legend markup for the comparison chart: starts with an opening body tag, gets one paragraph
     * per plotted attempt, and is closed only when at least one attempt exists.
     */
    private StringBuilder mComparisionChartHtml = new StringBuilder("<body>");
    /**
     * Filled by the report task in live-test mode and handed to LeaderboardAdapter in
     * onPostExecute.
     */
    private ArrayList<LeaderBoardEntity> mLeaderBoardList = new ArrayList<>();

    /**
     * Read from the optional IS_LIVE_TEST extra; when true the report task also loads the top five
     * leaderboard rows.
     */
    private boolean isLiveTest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Block screenshots and screen recording of the report
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // The secure flag is set before the content view exists, so the first frame is already
        // protected.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_assessment_analytics);
        mToolbar = findViewById(R.id.toolbar);
        mDonutChart = findViewById(R.id.donutChart);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mMainContainer = findViewById(R.id.main_container);
        mProgressBar = findViewById(R.id.course_report_progress_bar);
        mRemarksLabelTextView = findViewById(R.id.remark_textview_label);
        mChartLegendsTextView = findViewById(R.id.chart_legends_text);
        mGoalsAnalyticsLabel = findViewById(R.id.goal_wise_report_label);
        nextItemTextView = findViewById(R.id.next_item_label);
        viewSolutionTextView = findViewById(R.id.view_solution_label);
        marksTextView = findViewById(R.id.marks_obtained);
        mCorrectQuestions = findViewById(R.id.correct_questions_label);
        mInCorrectQuestions = findViewById(R.id.incorrect_questions_label);
        mSkippedQuestions = findViewById(R.id.skipped_questions_label);
        mTimeTakenTextView = findViewById(R.id.time_taken_textview);
        mAccuracyTextView = findViewById(R.id.accuracy_textview);
        mPreCourseTextView = findViewById(R.id.pre_course_textview);
        mRankTextView = findViewById(R.id.rank_textview);
        mPercentileTextView = findViewById(R.id.percentile_textview);
        mLeaderBoardLabel = findViewById(R.id.leader_board_label);
        mQuickSummaryLabelTextView = findViewById(R.id.quick_summary_textview_label);
        mComparisionLabelTextView = findViewById(R.id.previous_attempt_comparision_label);
        mRemarkTextView = findViewById(R.id.remark_text_view);
        mBreakDownLabelTextView = findViewById(R.id.break_down_label);
        mBreakDownCard = findViewById(R.id.pie_chart_card);
        mMarksCard = findViewById(R.id.marks_card);
        mPreCourseCard = findViewById(R.id.pre_course_card);
        mComparisionChartCard = findViewById(R.id.comparision_card);
        mReamrkCardView = findViewById(R.id.remark_card);

        mPostCourseCard = findViewById(R.id.course_certificate_card);
        mLeaderBoardCard = findViewById(R.id.leader_board_card);
        mDownloadCertificateButton = findViewById(R.id.download_certificate_button);
        mPercentileContainer = findViewById(R.id.percentile_container);
        mRankContainer = findViewById(R.id.rank_container);
        mLeaderBoardButton = findViewById(R.id.view_leaderboard_button);

        mLeaderBoardRecyclerView= findViewById(R.id.leader_board_recycler_view);
        mGoalsRecyclerView = findViewById(R.id.goals_recycler_view);
        // Goal-wise scores scroll horizontally; the leaderboard list gets its vertical layout
        // manager later, only in live-test mode.
        mGoalsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        // Assumes the intent carries extras, because every read below goes through this bundle.
        Bundle bundle = getIntent().getExtras();

        if (getIntent().hasExtra("IS_LIVE_TEST")) {
            isLiveTest = bundle.getBoolean("IS_LIVE_TEST");
        }

        mAssessmentTitle = bundle.getString("ASSESSMENT_TITLE");
        mAssessmentId = bundle.getString("ASSESSMENT_id");
        isCourseDownloaded = bundle.getBoolean("IS_COURSE_DOWNLOADED", false);
        // Controlled flow defaults to true when the caller does not pass it; the flag is only
        // forwarded to LoadAssessmentTask.
        isControlledFlow = bundle.getBoolean("IS_CONTROLLED_FLOW", true);
        mCourseId = bundle.getString("COURSE_ID");
        mCourseType = bundle.getString("COURSE_TYPE");
        // INDEX must be present, since it is compared with "last" right below and again in
        // onPostExecute.
        mItemIndexInToc = bundle.getString("INDEX");
        getSupportActionBar().setTitle(mAssessmentTitle);
        mPrefs = SessionUtility.getInstance(this);
        mDataManager = AssessmentDataManager.getInstance();
        // "#.00" keeps two decimals and drops a leading zero, so 20 becomes "20.00" and 0.5
        // becomes ".50".
        mNumberFormat = new DecimalFormat("#.00");

        // The last item of the course has no successor, so the next-item label starts hidden for
        // it.
        if(mItemIndexInToc.equalsIgnoreCase("last")){
            nextItemTextView.setVisibility(View.GONE);
        }else{
            nextItemTextView.setVisibility(View.VISIBLE);
        }


        nextItemTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the label still shows the next_item string, then broadcasts a
                // request for the item after this assessment and closes this screen.
                if(nextItemTextView.getText().equals(getString(R.string.next_item))){
                    openCourseItem(mAssessmentId,"next",true);
                    finish();
                }
            }
        });

        viewSolutionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text selects the action: onPostExecute may relabel it "Re Attempt" on
                // a failed mid- or post-course quiz, which sends clicks to the reload branch
                // below.
                if(viewSolutionTextView.getText().equals(getString(R.string.view_solution))){
                    // SD-card courses reuse the assessment already held by AssessmentDataManager
                    // and simply switch it to solution mode before opening the player.
                    if (Utility.isSdCardBasedCourse(mCourseType)) {
                        mDataManager.setSolutionMode(true);
                        Intent intent = new Intent(CourseAssessmentAnalyticsActivity.this, AssessmentPlayerActivity2.class);
                        startActivity(intent);
                    }else {
                        // Other courses drop the cached assessment and reload it through
                        // LoadAssessmentTask, with the two boolean positions after the course type
                        // set for solution viewing.
                        mDataManager.destroyInstance();
                        mLoadAssessmentTask = new LoadAssessmentTask(CourseAssessmentAnalyticsActivity.this, mAssessmentTitle, mAssessmentId,mCourseId,mCourseType,true,isCourseDownloaded,false,isControlledFlow,mItemIndexInToc);
                        mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                }else{
                    // Re-attempt path: the same reload, but with the two booleans flipped relative
                    // to the solution branch.
                    mDataManager.destroyInstance();
                    mLoadAssessmentTask = new LoadAssessmentTask(CourseAssessmentAnalyticsActivity.this, mAssessmentTitle, mAssessmentId,mCourseId,mCourseType,false,isCourseDownloaded,true,isControlledFlow,mItemIndexInToc);
                    mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        mDownloadCertificateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
                // The download address carries the course id plus the org, user and session ids of
                // the current session as query values; the request is handed to any app that
                // handles ACTION_VIEW.
                String url = "https://learn.example/readerapi/" + "/courses/" + mCourseId + "/certificate/download?orgId=" + applicationLevel.getOrgId() + "&userId=" + applicationLevel.getUserId_2() + "&authToken=" + applicationLevel.getSessionId();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        mLeaderBoardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationLevel applicationLevel = ApplicationLevel.getInstance();

                // Profile thumbnail address for the current user; the profilePicVersion value is
                // appended as a query value.
                String url = "https://learn.example/readerapi" + "/profile/" + applicationLevel.getUserId_2() + "/thumb?&v=" + mPrefs.getUserInfoByStringKey("profilePicVersion");

                Intent intent = new Intent(CourseAssessmentAnalyticsActivity.this, LeaderBoardActivity.class);
                intent.putExtra("course_id", mCourseId);
                intent.putExtra("assessment_id", mAssessmentId);
                intent.putExtra("name", mPrefs.getUserInfoByStringKey("fname"));
                // userMarks is only assigned by the report task, so it is null on the SD-card
                // path.
                intent.putExtra("marks", userMarks);
                intent.putExtra("profile_pic_url", url);
                // The rank is copied from the view text, so it is whatever the report task posted,
                // or the layout's default text when no rank was received.
                intent.putExtra("rank" , mRankTextView.getText());
                startActivity(intent);
            }
        });


        // SD-card courses get every figure from the extras and never start the network task, so
        // the progress bar is hidden at once.
        if (Utility.isSdCardBasedCourse(mCourseType)) {

            mProgressBar.setVisibility(View.GONE);
            String marksObt = bundle.getString("MARKS_OBTAINED");
            totalMarks = bundle.getDouble("TOTAL_MARKS");
            correctCnt = bundle.getInt("CORRECT_COUNT");
            inCorrectCnt = bundle.getInt("INCORRECT_COUNT");
            skippedCnt = bundle.getInt("SKIPPED_COUNT");
            totalTimeTaken = Utility.getDurationString(bundle.getInt("TIME_TAKEN_IN_SECS"));

            // Accuracy ignores skipped questions: for example 6 correct and 2 incorrect give 6 *
            // 100.0 / 8 = "75.00"; with no answered questions the text is "0" to avoid dividing by
            // zero.
            if (correctCnt + inCorrectCnt == 0)
                accuracy = "0";
            else
                accuracy = new DecimalFormat("0.00").format(correctCnt * 100.0 / (correctCnt + inCorrectCnt));

            expense[00] = bundle.getInt("TOTAL_QUESTION");
            expense[01] = bundle.getInt("CORRECT_COUNT");
            expense[02] = bundle.getInt("INCORRECT_COUNT");
            expense[03] = bundle.getInt("SKIPPED_COUNT");

            // The obtained marks keep the caller's string form, while the total uses
            // mNumberFormat, e.g. "18/20.00".
            marksObtained = marksObt + "/" + mNumberFormat.format(totalMarks);

            marksTextView.setText(marksObtained);
            mAccuracyTextView.setText(accuracy + " %");
            mTimeTakenTextView.setText(totalTimeTaken);
            mCorrectQuestions.setText(String.valueOf(correctCnt));
            mInCorrectQuestions.setText(String.valueOf(inCorrectCnt));
            mSkippedQuestions.setText(String.valueOf(skippedCnt));
            // Rank, percentile, pre-course, comparison, goals, remark and leaderboard sections
            // need server data, so this path hides them all.
            mRankContainer.setVisibility(View.GONE);
            mPercentileContainer.setVisibility(View.GONE);
            mPreCourseCard.setVisibility(View.GONE);
            mMarksCard.setVisibility(View.VISIBLE);
            mComparisionChartCard.setVisibility(View.GONE);
            mGoalsAnalyticsLabel.setVisibility(View.GONE);
            mGoalsRecyclerView.setVisibility(View.GONE);
            mReamrkCardView.setVisibility(View.GONE);
            mRemarksLabelTextView.setVisibility(View.GONE);
            mLeaderBoardCard.setVisibility(View.GONE);
            mLeaderBoardLabel.setVisibility(View.GONE);
            mComparisionLabelTextView.setVisibility(View.GONE);
            viewSolutionTextView.setVisibility(View.VISIBLE);

        } else {
            // Server-based courses load the report asynchronously; the views are filled in
            // onPostExecute.
            getCourseAssessmentReport task = new getCourseAssessmentReport();
            task.execute();
        }

        // A LEVEL_START event tagged with this screen's name is logged on every creation,
        // whichever data path is taken.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle firebaeBundle = new Bundle();
        firebaeBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Course Assessment Analytics Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, firebaeBundle);

    }


    @Override protected void onStart() {
        super.onStart();

        // Countly session tracking starts with the activity only when Utility.isCountly allows it.
        if(Utility.isCountly(this)){
            Countly.sharedInstance().onStart(this);
        }

    }

    @Override protected void onStop() {

        // The matching Countly stop runs before super.onStop, using the same isCountly check as
        // onStart.
        if(Utility.isCountly(this)){
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    /**
     * Fetches the assessment report in doInBackground and applies it in onPostExecute;
     * doInBackground returns "true", "false" or the auth-mismatch marker string, and onPostExecute
     * branches on that text.
     */
    private class getCourseAssessmentReport extends AsyncTask<Void, Void, String> {

        /**
         * flag becomes true once at least one attempt exists, which tells onPostExecute to draw
         * the comparison chart.
         */
        boolean flag = false;
        /**
         * Failure message for mid- and post-course quizzes; it stays empty when the pass check
         * succeeds or is not run.
         */
        String htmlMessage = "";
        String minimumPassingMarks = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The whole report stays invisible until onPostExecute has filled it, so the user
            // never sees half-populated cards.
            mMainContainer.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Starts as an empty response with the null status code, so a failure before any
            // request cannot pass as success.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> urlParameters = new HashMap<>();
            double marksObt;
            double percent = 0;

            try {

                // Live tests first request the top five leaderboard rows; a non-200 reply only
                // leaves the list empty and does not stop the main report.
                if (isLiveTest) {
                    urlParameters.put("assessmentId", mAssessmentId);
                    urlParameters.put("courseId", mCourseId);
                    urlParameters.put("limit", "5");
                    urlParameters.put("skip", "0");
                    response = (ApiClient.doGetRequest("assessments/"+mAssessmentId+"/org/reports", urlParameters));

                    if(response.getStatusCode() == 200) {
                        JSONArray itemJson = new JSONObject(response.getResponse()).getJSONArray("data");
                        for (byte i = 0; i < itemJson.length(); i++) {
                            LeaderBoardEntity entity = new LeaderBoardEntity();
                            JSONObject jsonObject = itemJson.getJSONObject(i);
                            entity.setName(jsonObject.getString("fname"));
                            // Leaderboard marks use the same "#.00" format as the user's own
                            // marks.
                            entity.setMarksObtainer(mNumberFormat.format(jsonObject.getDouble("marksObtained")));
                            entity.setRank(jsonObject.getInt("rank"));
                            entity.setProfileImageUrl("https://learn.example/readerapi/profile/" + jsonObject.getString("userId") + "/thumb");
                            mLeaderBoardList.add(entity);
                        }
                    }
                }

                JSONObject liveReport = null;
                JSONObject practiceReport = null;
                JSONArray attempts = new JSONArray();
                // The map is cleared so the leaderboard paging values are not sent with the report
                // request.
                urlParameters.clear();
                urlParameters.put("assessmentId", mAssessmentId);
                urlParameters.put("courseId", mCourseId);
                response = (ApiClient.doGetRequest("v1/assessments/"+mAssessmentId+"/users", urlParameters));
                if(response.getStatusCode() == 200) {

                    // The server signals an expired session with this plain body text; returning
                    // it unchanged makes onPostExecute send the user to login.
                    if (response.getResponse().trim().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    } else {

                        JSONObject obj = new JSONObject(response.getResponse());

                        // A live report wins over a practice report when both keys are present.
                        if (obj.has("liveReport")) {
                            liveReport = new JSONObject(response.getResponse()).getJSONObject("liveReport");
                        } else if (new JSONObject(response.getResponse()).has("practiceReport")) {
                            // For practice reports attempts is cleared here and reassigned from
                            // the report a few lines below.
                            attempts = null;
                            practiceReport = new JSONObject(response.getResponse()).getJSONObject("practiceReport");
                        }

                         JSONObject report = null;
                         if (liveReport != null) {
                            report = liveReport;
                        } else if (practiceReport != null) {
                            report = practiceReport;
                        }

                        // When neither report key exists, liveReport stays null and reading its
                        // marks below throws; the catch turns that into "false".
                        if (report != null) {

                            // Goal rows are only kept when they belong to the first question-level
                            // report, matched through its _id.
                            if (report.has("userGoalLevelReport") && report.has("userQuestionLevelReport")) {
                                String questionLevelId = report.getJSONArray("userQuestionLevelReport").getJSONObject(0).getString("_id");
                                mGoalsList = new ArrayList<AssessmentGoalsEntity>();
                                JSONArray goals = report.getJSONArray("userGoalLevelReport");
                                for (byte byteCount = 0; byteCount < goals.length(); byteCount++) {
                                    AssessmentGoalsEntity goal = new AssessmentGoalsEntity();
                                    JSONObject jsonObject = goals.getJSONObject(byteCount);
                                    if (jsonObject.getString("questionLevelId").equals(questionLevelId)) {
                                        goal.setGoalTitle(jsonObject.getString("goalName"));
                                        // Missing counts default to 0, so a goal row without
                                        // answers still shows a zero entry instead of failing the
                                        // whole report.
                                        goal.setCorrectQuestions(jsonObject.optInt("correctQuestions", 0));
                                        goal.setIncorrectQuestions(jsonObject.optInt("incorrectQuestions", 0));
                                        goal.setSkipped(jsonObject.optInt("skipped", 0));
                                        goal.setTotalMarks(jsonObject.optInt("totalMarks", 0));
                                        goal.setTotalQuestions(jsonObject.optInt("totalQuestions", 0));
                                        goal.setMarksObtained(jsonObject.optInt("marksObtained", 0));
                                        mGoalsList.add(goal);
                                    }
                                }
                            }

                            // The attempt list is expected newest first; liveReport is reused from
                            // here on to hold the latest attempt rather than the whole report.
                            attempts = report.getJSONArray("userAssessmentLevelReport");
                            // latest attempt's assessment-level report
                            liveReport = attempts.getJSONObject(0);

                            // Rank and percentile only apply on the course platform. UI changes go
                            // through View.post or runOnUiThread because this code runs on a
                            // background thread.
                            if (mPrefs.isCoursePlatform()) {
                                final String rank = report.optString("rank");
                                final String percentile = report.optString("percentile");
                                if (report.has("rank"))
                                    mRankTextView.post(() -> mRankTextView.setText(rank));
                                else
                                    hideRankContainer();
                                // Percentile is shown only when more than one student took the
                                // test, since it says little for a single taker.
                                if (report.has("percentile") && report.has("totalStudents") && report.getInt("totalStudents") > 1)
                                    mPercentileTextView.post(() -> mPercentileTextView.setText(percentile));
                                else
                                    hidePercentileContainer();
                            } else {
                                hidePercentileContainer();
                                hideRankContainer();
                            }
                        }


                        // At most five attempts are plotted, matching the size of comparisonData
                        // and the D1 to D5 labels.
                        previousAttemptsCount = attempts.length() >= 5 ? 5 : attempts.length();

                        if (previousAttemptsCount > 0) {
                            flag = true;
                            // i walks from the oldest plotted attempt down to the latest while j
                            // counts up, so the chart reads oldest to newest. With three attempts
                            // [latest, middle, oldest], D1 is oldest and D3 is latest. j is
                            // incremented inside the legend append, after index and comparisonData
                            // have used it.
                            for (int i = previousAttemptsCount - 1, j = 0; i >= 0; i--) {
                                index[j] = j;
                                long date = attempts.getJSONObject(i).getJSONObject("createdDate").getLong("time");
                                comparisonData[j] = attempts.getJSONObject(i).getInt("marksObtained");
                                mComparisionChartHtml.append("<p>").append("D").append(String.valueOf(++j)).append(": ").append(Utility.getDateFromTimeInMillies(date,"yyyy-MM-dd HH:mm")).append("</p>");
                            }

                            mComparisionChartHtml.append("</body>");
                        }

                        // Every headline figure below comes from the latest attempt only.
                        marksObt = liveReport.getDouble("marksObtained");
                        totalMarks = liveReport.getDouble("assessmentTotalMarks");
                        correctCnt = liveReport.optInt("correctQuestions", 0);
                        inCorrectCnt = liveReport.optInt("incorrectQuestions", 0);
                        skippedCnt = liveReport.optInt("skippedQuestions", 0);
                        // totalTime arrives in milliseconds and is turned into whole seconds
                        // before formatting.
                        totalTimeTaken = Utility.getDurationString((int) liveReport.getLong("totalTime") / 1000);

                        if ((correctCnt + inCorrectCnt) > 0)
                            accuracy = new DecimalFormat("0.00").format(correctCnt * 100.0 / (correctCnt + inCorrectCnt));
                        else
                            accuracy = "0";

                        expense[00] = liveReport.getInt("totalQuestions");
                        expense[01] = correctCnt;
                        expense[02] = inCorrectCnt;
                        expense[03] = skippedCnt;

                        userMarks = mNumberFormat.format(marksObt);
                        marksObtained = userMarks + "/" + mNumberFormat.format(totalMarks);

                        // Percentage of total marks, e.g. 18 out of 25 gives 72.0; it drives both
                        // the custom remark and the pass check.
                        percent = (marksObt * 100) / totalMarks;

                        if (obj.getJSONObject("assessment").getJSONObject("galridex:resource").optBoolean("galridex:showCustomMessages", false)) {

                            // Negative marks are clamped to 0 here so the remark ranges, which
                            // start at 0 by default, can still match.
                            if (percent < 0) {
                                percent = 0;
                            }

                            JSONArray msgArray = obj.getJSONObject("assessment").getJSONObject("galridex:resource").getJSONArray("galridex:customMessages");
                            for (byte itemPos = 0; itemPos < msgArray.length(); itemPos++) {
                                JSONObject msg = msgArray.getJSONObject(itemPos);
                                int min = msg.optInt("min", 0);
                                int max = msg.optInt("max", 0);
                                // The first message whose inclusive range contains the percentage
                                // wins, e.g. 72 with ranges 0-50 and 51-100 picks the second; a
                                // missing min or max counts as 0.
                                if (percent >= min && percent <= max) {
                                    mRemarkHtml = msg.optString("msg", "");
                                    break;
                                }
                            }

                        }

                        mCourseStage = obj.getJSONObject("assessment").getJSONObject("galridex:resource").optString("galridex:courseStage", "");
                        if (mCourseStage.equals("midCourse") || mCourseStage.equals("postCourse")) {
                            // The passing percentage defaults to 0, so without it any non-negative
                            // score counts as a pass.
                            double passingPercentage = obj.getJSONObject("assessment").getJSONObject("galridex:resource").optInt("galridex:passingPercentage", 0);
                            if (percent >= passingPercentage) {
                                isPaasInMidCourseQuiz = true;
                            } else {
                                isPaasInMidCourseQuiz = false;
                                DecimalFormat df = new DecimalFormat("#.00");
                                // Minimum marks come from the percentage of the total, e.g. 40% of
                                // 25 gives "10.00".
                                minimumPassingMarks = df.format((passingPercentage * totalMarks) / 100);
                                htmlMessage = "<body><p>You scored <span style='color:#b02019'>" + marksObt + "</span> marks out of <span style='color:#025915'>" + totalMarks + "</font>.</p><p> Minimum passing marks are  <span style='color:#025915'>" + minimumPassingMarks + "</span></p></body>";
                            }
                        }


                    }

                    // Progress is stored locally only for downloaded courses: a pre-course test
                    // always unlocks the item and saves a "pre" score, and a passed mid- or
                    // post-course quiz unlocks it, with only post-course also saving a "post"
                    // score.
                    if (isCourseDownloaded) {

                        if (mCourseStage.equals("preCourse")) {
                            mPrefs.enableCourseItem(mCourseId, mAssessmentId);
                            mPrefs.savePrePostCourseScore(mCourseId, "pre", marksObt, percent);
                        }

                        if (isPaasInMidCourseQuiz) {
                            mPrefs.enableCourseItem(mCourseId, mAssessmentId);
                            if (mCourseStage.equals("postCourse"))
                                mPrefs.savePrePostCourseScore(mCourseId, "post", marksObt, percent);
                        }

                    }

                    return "true";

                }else{
                    // Any non-200 status, and any exception below, becomes "false", which
                    // onPostExecute reports with a short toast.
                    return "false";
                }

            }catch (Exception e){
                e.printStackTrace();
                return "false";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mProgressBar.setVisibility(View.GONE);
            if(result.equals("Auth token do not match")){
                // The task is already finished at this point; the user is sent to login to get a
                // new session.
                cancel(true);
                Utility.startLoginActivity(CourseAssessmentAnalyticsActivity.this);

            }else if(result.equals("true")){
                marksTextView.setText(marksObtained);
                mCorrectQuestions.setText(String.valueOf(correctCnt));
                mInCorrectQuestions.setText(String.valueOf(inCorrectCnt));
                mSkippedQuestions.setText(String.valueOf(skippedCnt));
                mAccuracyTextView.setText(accuracy + " %");
                mTimeTakenTextView.setText(totalTimeTaken);
                mMarksCard.setVisibility(View.VISIBLE);
                mPreCourseCard.setVisibility(View.GONE);

                if(isLiveTest ){
                    mLeaderBoardRecyclerView.setLayoutManager(new LinearLayoutManager(CourseAssessmentAnalyticsActivity.this, RecyclerView.VERTICAL, false));
                    LeaderboardAdapter adapter = new LeaderboardAdapter(CourseAssessmentAnalyticsActivity.this,mLeaderBoardList);
                    mLeaderBoardRecyclerView.setAdapter(adapter);
                    mLeaderBoardCard.setVisibility(View.VISIBLE);
                    mLeaderBoardLabel.setVisibility(View.VISIBLE);
                    // The request asks for five rows, so a full page of five suggests more entries
                    // and the button to the full leaderboard appears.
                    if(adapter.getItemCount() >= 5){
                        mLeaderBoardButton.setVisibility(View.VISIBLE);
                    }else {
                        mLeaderBoardButton.setVisibility(View.GONE);
                    }
                }else{
                    mLeaderBoardCard.setVisibility(View.GONE);
                    mLeaderBoardLabel.setVisibility(View.GONE);
                }

                // Pre-course tests show no breakdown card, so the donut chart is only drawn for
                // other stages.
                if (!mCourseStage.equals("preCourse"))
                    openChart();

                // A null list means the report had no goal data; an empty list means no goal
                // matched the first question level. Both hide the section.
                if (mGoalsList != null && mGoalsList.size() > 0) {
                    mGoalsAdapter = new CourseGoalwiseListAdapter(mGoalsList);
                    mGoalsRecyclerView.setAdapter(mGoalsAdapter);
                } else {
                    mGoalsAnalyticsLabel.setVisibility(View.GONE);
                    mGoalsRecyclerView.setVisibility(View.GONE);
                }

                if (mRemarkHtml != null && !mRemarkHtml.isEmpty()) {
                    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                    if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP){
                        // Mixed content is allowed so the remark HTML can load http resources
                        // under the https base address.
                        mRemarkTextView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                    }

                    try {
                        final byte[] buffer;
                        try (InputStream is = CourseAssessmentAnalyticsActivity.this.getResources().openRawResource(R.raw.course_activity_css)) {
                            // The stylesheet is read in one call using available() as its size and
                            // is then inlined inside a style tag in the page head.
                            buffer = new byte[is.available()];
                            is.read(buffer);
                        }
                        String cssContents = new String(buffer);
                        cssContents = "<style type=\"text/css\">\n\n" + cssContents + "\n\n" + "</style>";
                        // The pattern matches a backslash followed by a double quote, and each
                        // match is replaced by the &quot; entity.
                        cssContents = cssContents.replaceAll("\\\\\"", "&quot;");
                        String data = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes, initial-scale=1\"><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n" + cssContents + "\n\n</head><body>" + mRemarkHtml + "</body></html>";

                        String baseUrl = CourseAssessmentAnalyticsActivity.this.getResources().getString(R.string.org_domain_name);
                        // The org domain resource may lack a scheme; https is added so relative
                        // links in the remark resolve against it.
                        if (!baseUrl.contains("http")) {
                            baseUrl = "https://" + baseUrl;
                        }
                        // Any failure while building or loading the page skips the two visibility
                        // calls below, leaving the remark card as the layout set it.
                        mRemarkTextView.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null);
                        mReamrkCardView.setVisibility(View.VISIBLE);
                        mRemarksLabelTextView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {

                    }
                }else{
                    mReamrkCardView.setVisibility(View.GONE);
                    mRemarksLabelTextView.setVisibility(View.GONE);
                }

                // flag is only set when at least one attempt was read, so the chart is never drawn
                // from empty data.
                if (flag)
                    openCompariosionChart();

                // Pre-course: only the success card and, when this is not the last item, the
                // next-item label stay visible.
                if (mCourseStage.equalsIgnoreCase("preCourse")) {

                    viewSolutionTextView.setVisibility(View.GONE);
                    nextItemTextView.setVisibility(mItemIndexInToc.equalsIgnoreCase("last") ? View.GONE : View.VISIBLE);
                    mPreCourseTextView.setText(getResources().getString(R.string.pre_course_success_title));
                    mPreCourseCard.setVisibility(View.VISIBLE);
                    mQuickSummaryLabelTextView.setVisibility(View.GONE);
                    mMarksCard.setVisibility(View.GONE);
                    mBreakDownLabelTextView.setVisibility(View.GONE);
                    mBreakDownCard.setVisibility(View.GONE);
                    mGoalsAnalyticsLabel.setVisibility(View.GONE);
                    mGoalsRecyclerView.setVisibility(View.GONE);
                    mComparisionLabelTextView.setVisibility(View.GONE);
                    mComparisionChartCard.setVisibility(View.GONE);
                    mReamrkCardView.setVisibility(View.GONE);
                    mRemarksLabelTextView.setVisibility(View.GONE);

                } else if (mCourseStage.equalsIgnoreCase("postCourse")) {
                    // Post-course pass shows the certificate card and hides next-item. A fail
                    // shows the score message and relabels the solution label, which switches its
                    // click to the re-attempt reload.
                    if (isPaasInMidCourseQuiz) {
                        mPostCourseCard.setVisibility(View.VISIBLE);
                        viewSolutionTextView.setVisibility(View.VISIBLE);
                        nextItemTextView.setVisibility(View.GONE);
                    } else {
                        mPreCourseTextView.setText(Html.fromHtml(htmlMessage), BufferType.SPANNABLE);
                        mPreCourseCard.setVisibility(View.VISIBLE);
                        viewSolutionTextView.setText("Re Attempt");
                        viewSolutionTextView.setVisibility(View.VISIBLE);
                        nextItemTextView.setVisibility(View.GONE);
                    }
                }  else {
                    // Any other stage, including midCourse: a pass also allows moving on, unless
                    // this is the last item.
                    if (isPaasInMidCourseQuiz) {
                        viewSolutionTextView.setVisibility(View.VISIBLE);
                        nextItemTextView.setVisibility(mItemIndexInToc.equalsIgnoreCase("last") ? View.GONE : View.VISIBLE);
                    } else if (Utility.isNormalCourse(mCourseType) || htmlMessage.isEmpty()) {
                        // An empty message means no pass mark was evaluated (no mid/post stage), so nothing failed.
                        mPreCourseCard.setVisibility(View.GONE);
                        // Keeps the solution label reachable even when no pass check ran.
                        viewSolutionTextView.setVisibility(View.VISIBLE);
                    } else {
                        // Failed mid-course quiz outside a normal course: the score message blocks
                        // moving on and offers a re-attempt instead.
                        mPreCourseTextView.setText(Html.fromHtml(htmlMessage), BufferType.SPANNABLE);
                        mPreCourseCard.setVisibility(View.VISIBLE);
                        viewSolutionTextView.setText("Re Attempt");
                        viewSolutionTextView.setVisibility(View.VISIBLE);
                        nextItemTextView.setVisibility(View.GONE);
                    }
                }

                // Revealed only on success; on failure the container stays invisible behind the
                // toast.
                mMainContainer.setVisibility(View.VISIBLE);

            }else{
                Toast.makeText(CourseAssessmentAnalyticsActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Exposes finish() to code that holds a reference to this activity.
     */
    public void finishActivity(){
        finish();
    }

    /**For opening next item in Toc**/
    private void openCourseItem(String currentItemId , String action , boolean nextItemEnable){
        // Local broadcast only; whichever receiver handles OPEN_COURSE_ITEM decides what "next"
        // means for CURRENT_ITEM_ID.
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID",currentItemId);
        intent.putExtra("ACTION",action);
        intent.putExtra("ENABLE_NEXT_ITEM",nextItemEnable);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up button goes through onBackPressed so that it also sets the refresh flag.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Marks the course contents for a refresh so item unlocks saved by the report task show up
        // on return.
        CourseTocActivity.sRefreshItemFlag = true;
        super.onBackPressed();
    }

    /**
     * Posts to the UI thread because it is called from doInBackground.
     */
    private void hideRankContainer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRankContainer.setVisibility(View.GONE);
            }
        });
    }

    private void hidePercentileContainer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPercentileContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Converts the answer counts into donut angles. With 6 correct, 2 incorrect and 2 skipped out
     * of 10, correct is 216 and incorrect 72 degrees, leaving 72 for skipped. Integer division
     * rounds each angle down, and a zero total returns without touching the chart.
     */
    private void openChart(){
        int correctAngle = 0;
        int incorrectAngle = 0;

        int totalCount = correctCnt + inCorrectCnt + skippedCnt;
        if (totalCount == 0) {
            return;
        }

        correctAngle = (360 * correctCnt) / totalCount;
        incorrectAngle = (360 * inCorrectCnt) / totalCount;

        mDonutChart.setDonutChartIndexes(correctAngle,incorrectAngle);
    }

    private void openCompariosionChart(){

        // The chart title carries the plotted count, e.g. "Last 3 attempt(s)".
        String chartTitle = "Last "+previousAttemptsCount+ " attempt(s)";
        XYSeries series = new XYSeries(chartTitle);

        for (int i = 0; i < previousAttemptsCount; i++) {
            // Only real attempts are plotted, at x = 0 to count-1, in the oldest-to-newest order
            // set by the report task.
            series.add(i, comparisonData[i]);
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(series);

        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(Color.rgb(0, 157, 72));
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setPointStrokeWidth(06);
        renderer.setFillPoints(false);
        renderer.setChartValuesSpacing(8);
        renderer.setChartValuesTextSize(25);
        renderer.setChartValuesTextAlign(Paint.Align.RIGHT);
        renderer.setLineWidth(03);
        renderer.setDisplayChartValues(true);

        XYMultipleSeriesRenderer multipleRenderer = new XYMultipleSeriesRenderer();
        multipleRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        // Numeric x labels are turned off; the D1 to D5 text labels added below replace them.
        multipleRenderer.setXLabels(0);
        multipleRenderer.setChartTitle("");
        multipleRenderer.setXTitle("");
        multipleRenderer.setYTitle("");

        multipleRenderer.setChartTitleTextSize(32);
        multipleRenderer.setAxisTitleTextSize(30);
        multipleRenderer.setLabelsTextSize(30);
        multipleRenderer.setLegendTextSize(25);
        multipleRenderer.setZoomButtonsVisible(false);
        multipleRenderer.setPanEnabled(false,false);
        multipleRenderer.setClickEnabled(false);
        multipleRenderer.setZoomEnabled(false,false);
        multipleRenderer.setShowGridY(false);
        multipleRenderer.setShowGridX(false);
        multipleRenderer.setFitLegend(true);
        multipleRenderer.setShowGrid(false);
        multipleRenderer.setZoomEnabled(false);
        multipleRenderer.setExternalZoomEnabled(false);
        multipleRenderer.setAntialiasing(true);
        multipleRenderer.setInScroll(false);
        multipleRenderer.setLegendHeight(30);

        multipleRenderer.setXLabelsAlign(Paint.Align.CENTER);
        multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        multipleRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);

        multipleRenderer.setYLabels(8);
        multipleRenderer.setYLabelsPadding(5);
        // The y axis tops out at the assessment's total marks, so attempts compare on a fixed
        // scale.
        multipleRenderer.setYAxisMax(totalMarks);
        // The padding before x = 0 and the maximum of 5 leave room for all five slots even when
        // fewer attempts are drawn.
        multipleRenderer.setXAxisMin(-0.5);
        multipleRenderer.setXAxisMax(5);
        multipleRenderer.setBarSpacing(1);

        multipleRenderer.setBackgroundColor(Color.WHITE);
        multipleRenderer.setMarginsColor(getResources().getColor(R.color.white));
        multipleRenderer.setApplyBackgroundColor(true);
        multipleRenderer.setMargins(new int[] { 40, 40, 40, 40 });

        // All five text labels are added whatever the attempt count, so unused slots still show
        // their D labels.
        for (int i = 0; i < index.length; i++) {
            multipleRenderer.addXTextLabel(i, mComparisonChartLabels[i]);
        }

        multipleRenderer.addSeriesRenderer(renderer);
        LinearLayout compariosionChartContainer = findViewById(R.id.comparision_chart_container);

        // Old chart views are removed first so a repeated call replaces the chart instead of
        // stacking a second one.
        compariosionChartContainer.removeAllViews();
        comparisonChart = ChartFactory.getLineChartView(this, dataset, multipleRenderer);
        compariosionChartContainer.addView(comparisonChart);
        // The legend lists the date of each plotted attempt under the same D numbering as the x
        // labels.
        mChartLegendsTextView.setText(Html.fromHtml(mComparisionChartHtml.toString()));
        compariosionChartContainer.setVisibility(View.VISIBLE);
    }

}
