/*
 * Serves one ReportPageFragment per AssessmentReportEntity through a Bundle. The Bundle carries
 * the report's JSON text, title, instant flag and post-submit message, plus the shared assessment
 * id and title. Each page parses that JSON when its view is created. It picks the "liveReport" or
 * "practiceReport" object by comparing its title with the live-report string. It then shows a
 * summary of the first attempt, rank data when present, and goal lines that match the first
 * question-level report. Its solution button starts LoadAssessmentTask with the same key.
 */
package com.galridex.reader.adapters;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The pages of an assessment report, one per report (live, practice), titled for the tab strip.
 */
public class AssessmentReportPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Page order and tab titles follow this list's order, since getCount and getPageTitle index it
     * directly.
     */
    private final ArrayList<AssessmentReportEntity> mReports;
    private final String mAssessmentId;
    private final String mAssessmentTitle;

    public AssessmentReportPagerAdapter(FragmentManager fm, ArrayList<AssessmentReportEntity> reports, String assessmentId, String assessmentTitle) {
        super(fm);
        mReports = reports;
        mAssessmentId = assessmentId;
        mAssessmentTitle = assessmentTitle;
    }

    @Override
    public Fragment getItem(int position) {
        AssessmentReportEntity report = mReports.get(position);
        // Values go in arguments rather than fields so they survive when the state pager adapter
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putString("REPORT_DATA", report.getReportData());
        args.putString("REPORT_TITLE", report.getReportTitle());
        args.putBoolean("INSTANT_REPORT", report.isInstantReport());
        args.putString("POST_SUBMIT_MESSAGE", report.getPostSubmitMessage());
        args.putString("ASSESSMENT_id", mAssessmentId);
        args.putString("ASSESSMENT_TITLE", mAssessmentTitle);
        ReportPageFragment fragment = new ReportPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return mReports.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mReports.get(position).getReportTitle();
    }

    /**
     * One report: the latest attempt's marks, counts, time, rank and goals, and "View solution".
     * A live report whose result is neither instant nor declared shows the post-submit message.
     */
    public static class ReportPageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.assessment_report_page, container, false);
            TextView summary = v.findViewById(R.id.report_page_summary);
            TextView goals = v.findViewById(R.id.report_page_goals);
            Button solution = v.findViewById(R.id.report_page_solution_button);
            final Bundle args = getArguments();
            // The entity carries no key, so the page knows its report by the title it was given.
            final String key = getString(R.string.live_test_report).equals(args.getString("REPORT_TITLE")) ? "liveReport" : "practiceReport";
            try {
                // Any parse or lookup failure from here on lands in the catch below, which shows
                // the error message and hides the solution button.
                JSONObject data = new JSONObject(args.getString("REPORT_DATA"));
                JSONObject assessment = data.optJSONObject("assessment");
                // The result is held back only for the live report. That happens when the result
                // is not instant and the assessment object is missing, or its resultDeclared is
                // absent or false.
                if (key.equals("liveReport") && !args.getBoolean("INSTANT_REPORT")
                        && (assessment == null || !assessment.optBoolean("resultDeclared"))) {
                    String message = args.getString("POST_SUBMIT_MESSAGE");
                    // A missing or empty post-submit message falls back to the generic
                    // not-declared text. Returning here also leaves the hidden solution button
                    // with no listener.
                    summary.setText(message == null || message.isEmpty() ? getString(R.string.test_result_not_declared_msg) : message);
                    solution.setVisibility(View.GONE);
                    return v;
                }
                JSONObject report = data.getJSONObject(key);
                // Only the first entry of userAssessmentLevelReport is read; an empty array throws
                // and leads to the error state.
                JSONObject attempt = report.getJSONArray("userAssessmentLevelReport").getJSONObject(0);
                // "0.##" keeps at most two decimals and drops trailing zeros. For example, 8.0
                // prints as 8, 7.5 as 7.5 and 3.456 as 3.46.
                DecimalFormat format = new DecimalFormat("0.##");
                // Missing numbers default to 0. totalTime is divided by 1000 with integer division
                // before formatting, so 95500 becomes 95.
                StringBuilder text = new StringBuilder()
                        .append("Marks: ").append(format.format(attempt.optDouble("marksObtained", 0))).append("/")
                        .append(format.format(attempt.optDouble("assessmentTotalMarks", 0)))
                        .append("\n").append(getString(R.string.correct)).append(": ").append(attempt.optInt("correctQuestions"))
                        .append("\n").append(getString(R.string.incorrect)).append(": ").append(attempt.optInt("incorrectQuestions"))
                        .append("\n").append(getString(R.string.skipped)).append(": ").append(attempt.optInt("skippedQuestions"))
                        .append("\nTime: ").append(Utility.getDurationString(attempt.optInt("totalTime") / 1000));
                // Rank and percentile lines appear only when the report object has a rank key;
                // totalStudents and percentile default to 0 when absent.
                if (report.has("rank")) {
                    text.append("\nRank: ").append(report.optInt("rank")).append("/").append(report.optInt("totalStudents"))
                            .append("\nPercentile: ").append(format.format(report.optDouble("percentile", 0)));
                }
                summary.setText(text);
                // Goal rows are kept only when their questionLevelId equals the _id of the first
                // question-level report. If that array is missing, the code throws after the
                // summary was set, and the catch overwrites the summary with the error text.
                String levelId = report.getJSONArray("userQuestionLevelReport").getJSONObject(0).optString("_id");
                JSONArray goalReports = report.optJSONArray("userGoalLevelReport");
                StringBuilder goalText = new StringBuilder();
                // A missing userGoalLevelReport gives an empty goals view instead of an error.
                for (int i = 0; goalReports != null && i < goalReports.length(); i++) {
                    JSONObject goal = goalReports.getJSONObject(i);
                    if (levelId.equals(goal.optString("questionLevelId"))) {
                        goalText.append(goal.optString("goalName")).append(": ")
                                .append(format.format(goal.optDouble("marksObtained", 0))).append("/")
                                .append(format.format(goal.optDouble("totalMarks", 0))).append("\n");
                    }
                }
                goals.setText(goalText);
            } catch (Exception e) {
                e.printStackTrace();
                summary.setText(getString(R.string.error_message));
                solution.setVisibility(View.GONE);
            }
            // This listener is also registered after the catch has hidden the button. It passes
            // the key chosen above, with the assessment title, the id and a true flag.
            solution.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Runs on the thread pool executor so the task is not queued behind other
                    // AsyncTasks on the default serial executor.
                    new LoadAssessmentTask(getActivity(), args.getString("ASSESSMENT_TITLE"), args.getString("ASSESSMENT_id"), true, key)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            return v;
        }
    }
}
