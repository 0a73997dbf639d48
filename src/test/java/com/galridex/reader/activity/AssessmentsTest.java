package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentGridViewAdapter2;
import com.galridex.reader.adapters.AssessmentQuestionsViewPagerAdapter;
import com.galridex.reader.models.AssessmentAnalyticsData;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.AssessmentDataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** Issue 3 (assessments): the screens of tests against the replacement backend. */
public class AssessmentsTest extends ReaderScreensTest {

    private static final String MOTION = "5e02a0000000000000000001";
    private static final String PRE_LIVE = "5e02a0000000000000000002";
    private static final String COURSE_QUIZ = "5e02a0000000000000000005";
    private static final String COURSE = "5e06c0000000000000000001";

    /** Opens the subject, taps a chapter and returns the detail screen it starts. */
    private AssessmentDetailActivity openChapter(int row) throws Exception {
        AssessmentChaptersActivity chapters = Robolectric.buildActivity(AssessmentChaptersActivity.class,
                new Intent(app, AssessmentChaptersActivity.class).putExtra("SUBJECT_NAME", "Physics")).setup().get();
        ListView list = chapters.findViewById(R.id.assessment_chapters_listview);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(row);
        Intent next = shadowOf(chapters).getNextStartedActivity();
        assertEquals(AssessmentDetailActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AssessmentDetailActivity.class, next).setup().get();
    }

    /** Taps the n-th test tile of the chapter and waits for the screen it starts. */
    private Intent tapTest(AssessmentDetailActivity detail, int tile) throws Exception {
        RecyclerView grid = detail.findViewById(R.id.assessment_detail_gridview);
        layOut(detail.getWindow().getDecorView());
        grid.getChildAt(tile).performClick();
        waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null || (ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing()));
        return shadowOf(detail).getNextStartedActivity();
    }

    /** Starts the Motion test and returns its player, past the instructions. */
    private AssessmentPlayerActivity2 startMotionTest() throws Exception {
        Intent player = tapTest(openChapter(0), 0);
        assertEquals(AssessmentPlayerActivity2.class.getName(), player.getComponent().getClassName());
        AssessmentPlayerActivity2 activity = Robolectric.buildActivity(AssessmentPlayerActivity2.class, player).setup().get();
        DialogFragment instructions = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        instructions.getDialog().findViewById(R.id.assessment_instruction_diaog_button).performClick();
        return activity;
    }

    private static void answer(int index, String qid, String type, String selection) {
        new AssessmentQuestionsViewPagerAdapter.AssessmentQuestionFragment.AssessmentJSHandler()
                .updateUserSelectedOptions(String.valueOf(index), qid, type, selection);
    }

    private JSONArray data(String key) throws Exception {
        synchronized (server) {
            return new JSONArray(server.data().getJSONArray(key).toString());
        }
    }

    private void takeOnServer(String id, String courseId, String answers) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("totalTime", "90000");
        params.put("answers", answers);
        if (courseId != null) {
            params.put("courseId", courseId);
        }
        assertEquals(200, ApiClient.doPostRequest("assessments/" + id + "/questions/attempted/update", params).getStatusCode());
        params.clear();
        if (courseId != null) {
            params.put("courseId", courseId);
        }
        assertEquals(200, ApiClient.doPostRequest("v1/assessments/" + id + "/submit", params).getStatusCode());
    }

    /** F-J1: a subject lists its chapters with their goals; a tap opens the chapter with its tests. */
    @Test
    public void subjectListsChaptersAndOpensOne() throws Exception {
        logIn();
        AssessmentDetailActivity detail = openChapter(0);
        RecyclerView goals = detail.findViewById(R.id.assessments_goals_gridview);
        RecyclerView grid = detail.findViewById(R.id.assessment_detail_gridview);
        assertEquals("Motion", detail.getSupportActionBar().getTitle().toString());
        assertEquals(2, goals.getAdapter().getItemCount());
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    /** F-J2: after a test, the chapter's goals show the completion computed from the marks. */
    @Test
    public void chapterGoalsShowCompletionAfterATest() throws Exception {
        logIn();
        takeOnServer(MOTION, null, "{\"m1\":[\"b\"],\"m2\":[\"a\"],\"m3\":[\"2\"],\"m4\":[]}");
        AssessmentDetailActivity detail = openChapter(0);
        RecyclerView goals = detail.findViewById(R.id.assessments_goals_gridview);
        layOut(detail.getWindow().getDecorView());
        // Speed: 4 - 2 of 8 marks = 25%; Acceleration: 3 of 7 = 43%.
        waitUntil(() -> goals.getChildCount() == 2
                && "25%".equals(((TextView) goals.getChildAt(0).findViewById(R.id.assessment_goal_percentage)).getText().toString())
                && "43%".equals(((TextView) goals.getChildAt(1).findViewById(R.id.assessment_goal_percentage)).getText().toString()));
    }

    /** F-J3, F-J5, F-J6, F-J11: start, read the instructions, answer the four types, submit; the backend grades it. */
    @Test
    public void answerTheFourTypesAndSubmit() throws Exception {
        logIn();
        AssessmentPlayerActivity2 player = startMotionTest();
        assertEquals(4, AssessmentDataManager.getInstance().getTotalQuestionCount());
        answer(0, "m1", "objective", "[\"b\"]");
        answer(1, "m2", "multichoice", "[\"a\",\"b\"]");
        answer(2, "m3", "numerical", "[\"2\"]");
        answer(3, "m4", "match", "[\"aP\",\"bQ\"]");
        answer(2, "m3", "numerical", "");
        player.showResultDialog();
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("3", ((TextView) result.findViewById(R.id.answered_text_count)).getText().toString());
        assertEquals("1", ((TextView) result.findViewById(R.id.skipped_text_count)).getText().toString());
        assertEquals("0", ((TextView) result.findViewById(R.id.unattempted_text_count)).getText().toString());
        result.findViewById(R.id.submit_test).performClick();
        waitUntil(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent report = shadowOf(player).getNextStartedActivity();
        assertEquals(AssessmentAnalyticsActivity.class.getName(), report.getComponent().getClassName());
        JSONObject attempt = data("assessmentAttempts").getJSONObject(0);
        assertTrue(attempt.getBoolean("submitted"));
        assertEquals(12.0, attempt.getDouble("marksObtained"), 0.001);
        assertEquals(MOTION, AssessmentDetailActivity.mRecentlyTakenAssessmentId);
    }

    /** F-J7: the palette jumps to a question; the section spinner lists the objectives. */
    @Test
    public void paletteAndSectionsMoveBetweenQuestions() throws Exception {
        logIn();
        AssessmentPlayerActivity2 player = startMotionTest();
        ViewPager pager = player.findViewById(R.id.questionViewPager);
        player.jumpToQuestion(3);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Acceleration", AssessmentDataManager.getInstance().getObjectiveByPosition(3));
        assertEquals(2, AssessmentDataManager.getInstance().getIndexByObjective("acceleration"));
        assertEquals(2, AssessmentDataManager.getInstance().getObjectiveList().size());
    }

    /** F-J9: a reported error in a question reaches the backend. */
    @Test
    public void reportAnErrorInAQuestion() throws Exception {
        logIn();
        AssessmentPlayerActivity2 player = startMotionTest();
        player.findViewById(R.id.report_question_icon).performClick();
        player.reportError("Option B has a typo");
        waitUntil(() -> {
            try {
                return data("assessmentErrorReports").length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject report = data("assessmentErrorReports").getJSONObject(0);
        assertEquals(MOTION, report.getString("assessmentId"));
        assertEquals("Option B has a typo", report.getString("description"));
    }

    /** F-J12, F-J10, F-J3 resume: leaving syncs the answers; opening the test again resumes them. */
    @Test
    public void leavingSyncsAnswersAndReopeningResumesThem() throws Exception {
        logIn();
        AssessmentPlayerActivity2 player = startMotionTest();
        answer(0, "m1", "objective", "[\"c\"]");
        player.onBackPressed();
        shadowOf(ShadowDialog.getLatestDialog()).clickOn(android.R.id.button2);
        waitUntil(() -> {
            try {
                JSONArray attempts = data("assessmentAttempts");
                return attempts.length() == 1 && attempts.getJSONObject(0).getJSONObject("answers").has("m1");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(player.isFinishing());
        assertEquals("c", data("assessmentAttempts").getJSONObject(0).getJSONObject("answers").getJSONArray("m1").getString(0));

        startMotionTest();
        assertEquals("[\"c\"]", AssessmentDataManager.getInstance().getAnswerJsonArrayByQuestionId("m1").toString());
        assertEquals(1, AssessmentPlayerActivity2.answeredQuestionsCount);
    }

    /** F-J13: the report of a standalone test shows the marks the backend computed. */
    @Test
    public void standaloneReportShowsMarks() throws Exception {
        logIn();
        takeOnServer(MOTION, null, "{\"m1\":[\"b\"],\"m2\":[\"a\",\"b\"],\"m3\":[\"5\"],\"m4\":[]}");
        AssessmentAnalyticsActivity report = Robolectric.buildActivity(AssessmentAnalyticsActivity.class,
                new Intent(app, AssessmentAnalyticsActivity.class).putExtra("ASSESSMENT_id", MOTION)
                        .putExtra("ASSESSMENT_TITLE", "Motion Practice Test").putExtra("INSTANT_REPORT", false)
                        .putExtra("POST_SUBMIT_MESSAGE", "")).setup().get();
        ViewPager pager = report.findViewById(R.id.report_pager);
        waitUntil(() -> pager.getAdapter() != null);
        layOut(report.getWindow().getDecorView());
        TextView summary = report.findViewById(R.id.report_page_summary);
        assertTrue(summary.getText().toString(), summary.getText().toString().startsWith("Marks: 8/15"));
    }

    /** F-J14: the course report shows marks, accuracy, rank and the leaderboard. */
    @Test
    public void courseReportShowsScoreAccuracyAndRank() throws Exception {
        logIn();
        takeOnServer(COURSE_QUIZ, COURSE, "{\"c1\":[\"a\"],\"c2\":[\"100\"]}");
        CourseAssessmentAnalyticsActivity report = Robolectric.buildActivity(CourseAssessmentAnalyticsActivity.class,
                new Intent(app, CourseAssessmentAnalyticsActivity.class).putExtra("ASSESSMENT_id", COURSE_QUIZ)
                        .putExtra("ASSESSMENT_TITLE", "Motion Course Quiz").putExtra("COURSE_ID", COURSE)
                        .putExtra("COURSE_TYPE", "normal").putExtra("INDEX", "last").putExtra("IS_LIVE_TEST", true)).setup().get();
        TextView marks = report.findViewById(R.id.marks_obtained);
        waitUntil(() -> marks.getText().toString().contains("/"));
        assertEquals("5.00/10.00", marks.getText().toString());
        assertEquals("50.00", ((TextView) report.findViewById(R.id.accuracy_textview)).getText().toString().replace("%", "").trim());
        RecyclerView leaders = report.findViewById(R.id.leader_board_recycler_view);
        assertEquals(1, leaders.getAdapter().getItemCount());
    }

    /** F-J15: review solutions marks each question from the backend's report. */
    @Test
    public void reviewSolutionsColoursTheQuestions() throws Exception {
        logIn();
        takeOnServer(MOTION, null, "{\"m1\":[\"b\"],\"m2\":[\"a\"],\"m3\":[],\"m4\":[\"aP\",\"bQ\"]}");
        AssessmentDetailActivity detail = openChapter(0);
        detail.openAssessment(((java.util.ArrayList<com.galridex.reader.entities.AssessmentEntity>)
                detail.getIntent().getSerializableExtra("CHAPTER_ASSESSMENTS")).get(0), true, "practiceReport");
        waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        AssessmentDataManager manager = AssessmentDataManager.getInstance();
        assertTrue(manager.isSolutionMode());
        assertEquals(app.getResources().getColor(R.color.green_button), manager.getQuestionByIndex(0).getReviseListColor());
        assertEquals(app.getResources().getColor(R.color.red), manager.getQuestionByIndex(1).getReviseListColor());
        assertEquals(app.getResources().getColor(R.color.galridex_blue), manager.getQuestionByIndex(2).getReviseListColor());
    }

    /** F-J16: the result card shows the accuracy of the latest attempt. */
    @Test
    public void offlineResultCardShowsAccuracy() throws Exception {
        logIn();
        AssessmentOfflineAnalyticsActivity card = Robolectric.buildActivity(AssessmentOfflineAnalyticsActivity.class,
                new Intent(app, AssessmentOfflineAnalyticsActivity.class).putExtra(AssessmentOfflineAnalyticsActivity.ASSESSMENT_ANALYTICS_DATA_KEY,
                        new AssessmentAnalyticsData(MOTION, "Motion Practice Test", 3, 1, 0, "9/15", "1.5"))).setup().get();
        assertEquals("75%", ((TextView) card.findViewById(R.id.offline_analytics_accuracy)).getText().toString());
        assertEquals("9/15", ((TextView) card.findViewById(R.id.offline_analytics_score)).getText().toString());
    }

    /** F-J17: a live test before its window shows the window and does not open. */
    @Test
    public void liveTestBeforeItsWindowIsRefused() throws Exception {
        logIn();
        AssessmentDetailActivity detail = openChapter(1);
        assertNull(tapTest(detail, 0));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("2100-01-01"));
        assertTrue(AssessmentGridViewAdapter2.mOnSubmitMessage.startsWith("Results will be announced"));
    }

    /** F-J4, F-J10: a course test opens online, syncs its answers in the background and submits to the course report. */
    @Test
    public void courseTestSyncsAndSubmitsToTheCourseReport() throws Exception {
        logIn();
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        new com.galridex.reader.utility.LoadAssessmentTask(host, "Motion Course Quiz", COURSE_QUIZ, COURSE, "normal", false, false, false, true, "last")
                .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        waitUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        AssessmentPlayerActivity2 player = Robolectric.buildActivity(AssessmentPlayerActivity2.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertTrue(AssessmentDataManager.getInstance().isCourseQuiz());
        answer(0, "c1", "objective", "[\"a\"]");
        answer(1, "c2", "numerical", "[\"1000\"]");
        player.syncAnswerTimerTask.run();
        waitUntil(() -> {
            try {
                JSONArray attempts = data("assessmentAttempts");
                return attempts.length() == 1 && attempts.getJSONObject(0).getJSONObject("answers").has("c2");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(COURSE, data("assessmentAttempts").getJSONObject(0).getString("courseId"));
        player.showResultDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_test).performClick();
        waitUntil(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent report = shadowOf(player).getNextStartedActivity();
        assertEquals(CourseAssessmentAnalyticsActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(10.0, data("assessmentAttempts").getJSONObject(0).getDouble("marksObtained"), 0.001);
    }

    /** F-J8: a bilingual test switches its questions to the second language. */
    @Test
    public void bilingualTestSwitchesLanguage() throws Exception {
        logIn();
        Intent start = tapTest(openChapter(1), 2);
        AssessmentPlayerActivity2 player = Robolectric.buildActivity(AssessmentPlayerActivity2.class, start).setup().get();
        assertTrue(AssessmentDataManager.getInstance().isAssessmentMultiLingual());
        player.findViewById(R.id.change_language_icon).performClick();
        assertEquals("hi", player.getLanguageKey());
    }
}
