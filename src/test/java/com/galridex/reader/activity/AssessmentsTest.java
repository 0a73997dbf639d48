/*
 * Exercises the assessment screens end to end against the replacement backend: chapter lists, the
 * test player, its reports and result cards, and the gating of live and course tests. Where
 * possible the tests reach a screen the way a learner would, building each started intent into the
 * next Robolectric activity. Otherwise they call the screen methods or LoadAssessmentTask
 * directly. The server's JSON data is also changed while it answers requests, so reads go through
 * copies made under the server's lock. Edits to its records are made under that same lock before
 * the app asks for them. Several asserts read static fields of the player and its helpers
 * directly.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentGridViewAdapter2;
import com.galridex.reader.adapters.AssessmentQuestionsViewPagerAdapter;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.models.AssessmentAnalyticsData;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Assessments: the screens of tests against the replacement backend. */
public class AssessmentsTest extends ReaderScreensTest {

    /**
     * Assessment and course ids as the backend data holds them: MOTION is the first test of the
     * first Physics chapter, PRE_LIVE a live test of the second chapter, and COURSE_QUIZ a quiz
     * inside COURSE.
     */
    private static final String MOTION = "5e02a0000000000000000001";
    private static final String PRE_LIVE = "5e02a0000000000000000002";
    private static final String COURSE_QUIZ = "5e02a0000000000000000005";
    private static final String COURSE = "5e0600000000000000000001";

    /** Opens the subject, taps a chapter and returns the detail screen it starts. */
    private AssessmentDetailActivity openChapter(int row) throws Exception {
        // The subject name is the only extra the chapters screen gets; it loads the chapters
        // itself, and this subject has two.
        AssessmentChaptersActivity chapters = Robolectric.buildActivity(AssessmentChaptersActivity.class,
                new Intent(app, AssessmentChaptersActivity.class).putExtra("SUBJECT_NAME", "Physics")).setup().get();
        ListView list = chapters.findViewById(R.id.assessment_chapters_listview);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The item click starts the detail screen.
        shadowOf(list).performItemClick(row);
        // getNextStartedActivity also removes the intent from the queue, so later peeks see only
        // what is started afterwards.
        Intent next = shadowOf(chapters).getNextStartedActivity();
        assertEquals(AssessmentDetailActivity.class.getName(), next.getComponent().getClassName());
        // Building from the started intent keeps its extras, including CHAPTER_ASSESSMENTS, which
        // refusal and the review test read back.
        return Robolectric.buildActivity(AssessmentDetailActivity.class, next).setup().get();
    }

    /** Taps the n-th test tile of the chapter and waits for the screen it starts. */
    private Intent tapTest(AssessmentDetailActivity detail, int tile) throws Exception {
        RecyclerView grid = detail.findViewById(R.id.assessment_detail_gridview);
        // Tiles become children of the grid only after a layout pass.
        layOut(detail.getWindow().getDecorView());
        grid.getChildAt(tile).performClick();
        // A tap either starts a screen or answers with a dialog; the loading ProgressDialog is not
        // such an answer, so it is excluded from the wait.
        waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null || (ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing()));
        // Null when the tap ended in a dialog, which liveTestBeforeItsWindowIsRefused relies on.
        return shadowOf(detail).getNextStartedActivity();
    }

    /** Starts the Motion test and returns its player, past the instructions. */
    private AssessmentPlayerActivity2 startMotionTest() throws Exception {
        Intent player = tapTest(openChapter(0), 0);
        assertEquals(AssessmentPlayerActivity2.class.getName(), player.getComponent().getClassName());
        AssessmentPlayerActivity2 activity = Robolectric.buildActivity(AssessmentPlayerActivity2.class, player).setup().get();
        // The player opens with its instructions in a DialogFragment; pressing its button moves
        // past them, as a learner would.
        DialogFragment instructions = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        instructions.getDialog().findViewById(R.id.assessment_instruction_diaog_button).performClick();
        return activity;
    }

    /**
     * Sends a selection the way a question page reports it: the index as text and the selection as
     * JSON array text. An empty selection clears the answer, and the counts then show that
     * question as skipped.
     */
    private static void answer(int index, String qid, String type, String selection) {
        new AssessmentQuestionsViewPagerAdapter.AssessmentQuestionFragment.AssessmentJSHandler()
                .updateUserSelectedOptions(String.valueOf(index), qid, type, selection);
    }

    private JSONArray data(String key) throws Exception {
        synchronized (server) {
            // Returns a copy parsed from text, so the caller can read it after the lock is
            // released while requests go on changing the live array.
            return new JSONArray(server.data().getJSONArray(key).toString());
        }
    }

    /**
     * Takes a test without the UI: the attempt is saved with the given answers and then submitted,
     * which is when the backend sets its marks.
     */
    private void takeOnServer(String id, String courseId, String answers) throws Exception {
        Map<String, String> params = new HashMap<>();
        // 90000 ms of time spent, sent as text like every other parameter.
        params.put("totalTime", "90000");
        params.put("answers", answers);
        // Only course tests send courseId; standalone tests pass null, and the key is left out of
        // both calls.
        if (courseId != null) {
            params.put("courseId", courseId);
        }
        assertEquals(200, ApiClient.doPostRequest("assessments/" + id + "/questions/attempted/update", params).getStatusCode());
        // The submit call should carry only courseId, so the time and answers are cleared from the
        // shared map first.
        params.clear();
        if (courseId != null) {
            params.put("courseId", courseId);
        }
        assertEquals(200, ApiClient.doPostRequest("v1/assessments/" + id + "/submit", params).getStatusCode());
    }

    /** The server's own record of a test; edit it (under synchronized (server)) before the app asks for it. */
    private JSONObject serverTest(String id) throws Exception {
        // Returns the live record rather than a copy, so a put on it changes what the server
        // serves next; returns null when no test has the id.
        JSONArray tests = server.data().getJSONArray("assessmentTests");
        for (int i = 0; i < tests.length(); i++) {
            if (tests.getJSONObject(i).getString("_id").equals(id)) {
                return tests.getJSONObject(i);
            }
        }
        return null;
    }

    /** Records a submitted attempt of a user with the given marks, as the submit endpoint leaves it. */
    private void addAttempt(String id, String courseId, String userId, double marks) throws Exception {
        synchronized (server) {
            JSONArray attempts = server.data().getJSONArray("assessmentAttempts");
            // The id is "5e02b" followed by the new count in 19 hex digits, 24 characters like the
            // seeded ids; with two attempts stored, the next id is 5e02b0000000000000000003. It is
            // marked submitted so that the app treats the test as taken.
            attempts.put(new JSONObject().put("_id", "5e02b" + String.format("%019x", attempts.length() + 1)).put("assessmentId", id)
                    .put("userId", userId).put("courseId", courseId).put("submitted", true).put("marksObtained", marks));
        }
    }

    /** Waits for a new dialog other than the loading one; returns it. */
    private static Dialog nextDialog(Dialog before) throws Exception {
        // A dialog counts only if it differs from before, is not the loading dialog, and is
        // showing; with before null, any such dialog counts.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Opens a test of the chapter as its tile does and returns the message it answers with instead of the player. */
    private static String refusal(AssessmentDetailActivity detail, String id) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        // Finds the test in the chapter's list and opens it as its tile would, without needing the
        // grid laid out.
        for (AssessmentEntity test : (ArrayList<AssessmentEntity>) detail.getIntent().getSerializableExtra("CHAPTER_ASSESSMENTS")) {
            if (test.getAssessmentId().equals(id)) {
                detail.openAssessment(test, false, "");
            }
        }
        Dialog dialog = nextDialog(before);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissed so that the next refusal waits for a fresh dialog instead of finding this one.
        dialog.dismiss();
        return message;
    }

    /** Opens the course quiz online as the course contents do and returns its player. */
    private AssessmentPlayerActivity2 openCourseQuiz() throws Exception {
        // A plain Activity hosts the task, so the player intent it starts can be read from that
        // host.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Runs on the AsyncTask thread pool, so its network calls use real threads and the wait
        // below drives the main looper until the player is started.
        new com.galridex.reader.utility.LoadAssessmentTask(host, "Motion Course Quiz", COURSE_QUIZ, COURSE, "normal", false, false, false, true, "last")
                .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        waitUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(AssessmentPlayerActivity2.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** Opens the course report of the course quiz and waits until it is filled. */
    private CourseAssessmentAnalyticsActivity courseReport(String courseType, String index) throws Exception {
        CourseAssessmentAnalyticsActivity report = Robolectric.buildActivity(CourseAssessmentAnalyticsActivity.class,
                new Intent(app, CourseAssessmentAnalyticsActivity.class).putExtra("ASSESSMENT_id", COURSE_QUIZ)
                        .putExtra("ASSESSMENT_TITLE", "Motion Course Quiz").putExtra("COURSE_ID", COURSE)
                        .putExtra("COURSE_TYPE", courseType).putExtra("INDEX", index).putExtra("IS_LIVE_TEST", true)).setup().get();
        // The report makes main_container visible only after its data has arrived, so that
        // visibility is the signal that the screen is filled.
        waitUntil(() -> report.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        return report;
    }

    /** A subject lists its chapters with their goals; a tap opens the chapter with its tests. */
    @Test
    public void subjectListsChaptersAndOpensOne() throws Exception {
        // Chapter 0 is Motion, with two goals and a single test tile.
        logIn();
        AssessmentDetailActivity detail = openChapter(0);
        RecyclerView goals = detail.findViewById(R.id.assessments_goals_gridview);
        RecyclerView grid = detail.findViewById(R.id.assessment_detail_gridview);
        assertEquals("Motion", detail.getSupportActionBar().getTitle().toString());
        assertEquals(2, goals.getAdapter().getItemCount());
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    /** After a test, the chapter's goals show the completion computed from the marks. */
    @Test
    public void chapterGoalsShowCompletionAfterATest() throws Exception {
        logIn();
        // Submits on the server first, so the chapter's goals already have marks when the screen
        // loads.
        takeOnServer(MOTION, null, "{\"m1\":[\"b\"],\"m2\":[\"a\"],\"m3\":[\"2\"],\"m4\":[]}");
        AssessmentDetailActivity detail = openChapter(0);
        RecyclerView goals = detail.findViewById(R.id.assessments_goals_gridview);
        layOut(detail.getWindow().getDecorView());
        // Speed: 4 - 2 of 8 marks = 25%; Acceleration: 3 of 7 = 43%.
        waitUntil(() -> goals.getChildCount() == 2
                && "25%".equals(((TextView) goals.getChildAt(0).findViewById(R.id.assessment_goal_percentage)).getText().toString())
                && "43%".equals(((TextView) goals.getChildAt(1).findViewById(R.id.assessment_goal_percentage)).getText().toString()));
    }

    /** Start, read the instructions, answer the four types, submit; the backend grades it. */
    @Test
    public void answerTheFourTypesAndSubmit() throws Exception {
        logIn();
        AssessmentPlayerActivity2 player = startMotionTest();
        // The player loads four questions, one of each answer type used below.
        assertEquals(4, AssessmentDataManager.getInstance().getTotalQuestionCount());
        answer(0, "m1", "objective", "[\"b\"]");
        answer(1, "m2", "multichoice", "[\"a\",\"b\"]");
        answer(2, "m3", "numerical", "[\"2\"]");
        answer(3, "m4", "match", "[\"aP\",\"bQ\"]");
        // Clears m3 again, so m1, m2 and m4 stay answered and m3 counts as skipped: the result
        // dialog shows 3, 1 and 0.
        answer(2, "m3", "numerical", "");
        player.showResultDialog();
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("3", ((TextView) result.findViewById(R.id.answered_text_count)).getText().toString());
        assertEquals("1", ((TextView) result.findViewById(R.id.skipped_text_count)).getText().toString());
        assertEquals("0", ((TextView) result.findViewById(R.id.unattempted_text_count)).getText().toString());
        // Submitting starts the report screen once the backend has answered.
        result.findViewById(R.id.submit_test).performClick();
        waitUntil(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent report = shadowOf(player).getNextStartedActivity();
        assertEquals(AssessmentAnalyticsActivity.class.getName(), report.getComponent().getClassName());
        JSONObject attempt = data("assessmentAttempts").getJSONObject(0);
        assertTrue(attempt.getBoolean("submitted"));
        // The backend grades the final answers, with m3 left empty, at 12 marks.
        assertEquals(12.0, attempt.getDouble("marksObtained"), 0.001);
        // The detail screen learns which test was just taken through a static field.
        assertEquals(MOTION, AssessmentDetailActivity.mRecentlyTakenAssessmentId);
    }

    /** The palette jumps to a question; the section spinner lists the objectives. */
    @Test
    public void paletteAndSectionsMoveBetweenQuestions() throws Exception {
        logIn();
        AssessmentPlayerActivity2 player = startMotionTest();
        ViewPager pager = player.findViewById(R.id.questionViewPager);
        // Question 3 falls under the second objective, Acceleration, whose first question is at
        // index 2; the key used for that lookup is lower case.
        player.jumpToQuestion(3);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Acceleration", AssessmentDataManager.getInstance().getObjectiveByPosition(3));
        assertEquals(2, AssessmentDataManager.getInstance().getIndexByObjective("acceleration"));
        assertEquals(2, AssessmentDataManager.getInstance().getObjectiveList().size());
        // Back at question 0, so that choosing the second section visibly moves the pager to index
        // 2.
        player.jumpToQuestion(0);
        ((android.widget.Spinner) player.findViewById(R.id.objective_spinner)).setSelection(1);
        // Idling runs whatever the selection posted to the main thread before the pager is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
    }

    /** A reported error in a question reaches the backend. */
    @Test
    public void reportAnErrorInAQuestion() throws Exception {
        logIn();
        AssessmentPlayerActivity2 player = startMotionTest();
        // Taps the icon as a learner would, then hands the description straight to reportError.
        player.findViewById(R.id.report_question_icon).performClick();
        player.reportError("Option B has a typo");
        // data throws checked exceptions and a BooleanSupplier cannot, so a failed read counts as
        // not yet done.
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

    /** Leaving syncs the answers; opening the test again resumes them. */
    @Test
    public void leavingSyncsAnswersAndReopeningResumesThem() throws Exception {
        logIn();
        AssessmentPlayerActivity2 player = startMotionTest();
        answer(0, "m1", "objective", "[\"c\"]");
        // Leaving asks for confirmation; button2, the dialog's negative button, is the choice that
        // syncs the answers and finishes the player.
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
        // The player is finishing by the time the synced answer is on the server.
        assertTrue(player.isFinishing());
        assertEquals("c", data("assessmentAttempts").getJSONObject(0).getJSONObject("answers").getJSONArray("m1").getString(0));

        // Starting the same test again reads the saved attempt back, restoring m1's answer and an
        // answered count of 1.
        startMotionTest();
        assertEquals("[\"c\"]", AssessmentDataManager.getInstance().getAnswerJsonArrayByQuestionId("m1").toString());
        assertEquals(1, AssessmentPlayerActivity2.answeredQuestionsCount);
    }

    /** The report of a standalone test shows the marks the backend computed. */
    @Test
    public void standaloneReportShowsMarks() throws Exception {
        logIn();
        // With m1 b, m2 a and b, m3 5 and m4 empty, the backend gives 8 of 15 marks, and the
        // summary starts with that.
        takeOnServer(MOTION, null, "{\"m1\":[\"b\"],\"m2\":[\"a\",\"b\"],\"m3\":[\"5\"],\"m4\":[]}");
        AssessmentAnalyticsActivity report = Robolectric.buildActivity(AssessmentAnalyticsActivity.class,
                new Intent(app, AssessmentAnalyticsActivity.class).putExtra("ASSESSMENT_id", MOTION)
                        .putExtra("ASSESSMENT_TITLE", "Motion Practice Test").putExtra("INSTANT_REPORT", false)
                        .putExtra("POST_SUBMIT_MESSAGE", "")).setup().get();
        ViewPager pager = report.findViewById(R.id.report_pager);
        // The report sets its pager adapter only after it has loaded.
        waitUntil(() -> pager.getAdapter() != null);
        layOut(report.getWindow().getDecorView());
        TextView summary = report.findViewById(R.id.report_page_summary);
        assertTrue(summary.getText().toString(), summary.getText().toString().startsWith("Marks: 8/15"));
    }

    /** The course report shows marks, accuracy, rank and the leaderboard. */
    @Test
    public void courseReportShowsScoreAccuracyAndRank() throws Exception {
        logIn();
        // c1 a with c2 100 gives 5 of 10 marks; in courseTestSyncsAndSubmitsToTheCourseReport the
        // same c1 with c2 1000 gives 10, so c2 carries the other 5.
        takeOnServer(COURSE_QUIZ, COURSE, "{\"c1\":[\"a\"],\"c2\":[\"100\"]}");
        CourseAssessmentAnalyticsActivity report = Robolectric.buildActivity(CourseAssessmentAnalyticsActivity.class,
                new Intent(app, CourseAssessmentAnalyticsActivity.class).putExtra("ASSESSMENT_id", COURSE_QUIZ)
                        .putExtra("ASSESSMENT_TITLE", "Motion Course Quiz").putExtra("COURSE_ID", COURSE)
                        .putExtra("COURSE_TYPE", "normal").putExtra("INDEX", "last").putExtra("IS_LIVE_TEST", true)).setup().get();
        TextView marks = report.findViewById(R.id.marks_obtained);
        waitUntil(() -> marks.getText().toString().contains("/"));
        assertEquals("5.00/10.00", marks.getText().toString());
        // Accuracy is compared as text, with the percent sign and spaces removed; 5 of 10 marks
        // shows as 50.00.
        assertEquals("50.00", ((TextView) report.findViewById(R.id.accuracy_textview)).getText().toString().replace("%", "").trim());
        RecyclerView leaders = report.findViewById(R.id.leader_board_recycler_view);
        // Only this user has attempted the quiz, so the leaderboard has one row; the quiz has one
        // goal.
        assertEquals(1, leaders.getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) report.findViewById(R.id.goals_recycler_view)).getAdapter().getItemCount());
    }

    /** Review solutions marks each question from the backend's report. */
    @Test
    public void reviewSolutionsColoursTheQuestions() throws Exception {
        logIn();
        takeOnServer(MOTION, null, "{\"m1\":[\"b\"],\"m2\":[\"a\"],\"m3\":[],\"m4\":[\"aP\",\"bQ\"]}");
        AssessmentDetailActivity detail = openChapter(0);
        // Passing true with practiceReport opens the taken test for review, and the manager then
        // holds its questions in solution mode.
        detail.openAssessment(((java.util.ArrayList<com.galridex.reader.entities.AssessmentEntity>)
                detail.getIntent().getSerializableExtra("CHAPTER_ASSESSMENTS")).get(0), true, "practiceReport");
        waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        AssessmentDataManager manager = AssessmentDataManager.getInstance();
        assertTrue(manager.isSolutionMode());
        // m1, answered b, is shown in green; m2, answered a alone, in red; and m3, left empty, in
        // blue.
        assertEquals(app.getResources().getColor(R.color.green_button), manager.getQuestionByIndex(0).getReviseListColor());
        assertEquals(app.getResources().getColor(R.color.red), manager.getQuestionByIndex(1).getReviseListColor());
        assertEquals(app.getResources().getColor(R.color.galridex_blue), manager.getQuestionByIndex(2).getReviseListColor());
    }

    /** The result card shows the accuracy of the latest attempt. */
    @Test
    public void offlineResultCardShowsAccuracy() throws Exception {
        logIn();
        AssessmentOfflineAnalyticsActivity card = Robolectric.buildActivity(AssessmentOfflineAnalyticsActivity.class,
                new Intent(app, AssessmentOfflineAnalyticsActivity.class).putExtra(AssessmentOfflineAnalyticsActivity.ASSESSMENT_ANALYTICS_DATA_KEY,
                        new AssessmentAnalyticsData(MOTION, "Motion Practice Test", 3, 1, 0, "9/15", "1.5"))).setup().get();
        // The expected 75% equals 3 out of 3 + 1 + 0, the three counts passed in; the score string
        // is shown as given.
        assertEquals("75%", ((TextView) card.findViewById(R.id.offline_analytics_accuracy)).getText().toString());
        assertEquals("9/15", ((TextView) card.findViewById(R.id.offline_analytics_score)).getText().toString());
    }

    /** A live test before its window shows the window and does not open. */
    @Test
    public void liveTestBeforeItsWindowIsRefused() throws Exception {
        logIn();
        // Chapter 1's first tile is a live test whose window has not yet begun, so the tap ends in
        // a dialog and tapTest returns null.
        AssessmentDetailActivity detail = openChapter(1);
        assertNull(tapTest(detail, 0));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("2100-01-01"));
        // Opening the tile also stores the test's post-submit message in a static field of the
        // grid adapter.
        assertTrue(AssessmentGridViewAdapter2.mOnSubmitMessage.startsWith("Results will be announced"));
    }

    /** A course test opens online, syncs its answers in the background and submits to the course report. */
    @Test
    public void courseTestSyncsAndSubmitsToTheCourseReport() throws Exception {
        logIn();
        AssessmentPlayerActivity2 player = openCourseQuiz();
        assertTrue(AssessmentDataManager.getInstance().isCourseQuiz());
        answer(0, "c1", "objective", "[\"a\"]");
        answer(1, "c2", "numerical", "[\"1000\"]");
        // Runs the periodic answer sync once, directly, instead of waiting for its timer.
        player.syncAnswerTimerTask.run();
        waitUntil(() -> {
            try {
                JSONArray attempts = data("assessmentAttempts");
                return attempts.length() == 1 && attempts.getJSONObject(0).getJSONObject("answers").has("c2");
            } catch (Exception e) {
                return false;
            }
        });
        // The synced attempt is tied to the course.
        assertEquals(COURSE, data("assessmentAttempts").getJSONObject(0).getString("courseId"));
        player.showResultDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_test).performClick();
        waitUntil(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent report = shadowOf(player).getNextStartedActivity();
        assertEquals(CourseAssessmentAnalyticsActivity.class.getName(), report.getComponent().getClassName());
        // c1 a and c2 1000 earn the full 10 marks.
        assertEquals(10.0, data("assessmentAttempts").getJSONObject(0).getDouble("marksObtained"), 0.001);
    }

    /** A bilingual test switches its questions to the second language. */
    @Test
    public void bilingualTestSwitchesLanguage() throws Exception {
        logIn();
        // Chapter 1's third tile is the bilingual test.
        Intent start = tapTest(openChapter(1), 2);
        AssessmentPlayerActivity2 player = Robolectric.buildActivity(AssessmentPlayerActivity2.class, start).setup().get();
        assertTrue(AssessmentDataManager.getInstance().isAssessmentMultiLingual());
        player.findViewById(R.id.change_language_icon).performClick();
        // One tap switches the questions from the default language to the one keyed "hi".
        assertEquals("hi", player.getLanguageKey());
    }

    /** A question with a single option, which the server sends as one object, loads with the rest of the test. */
    @Test
    public void singleOptionQuestionLoadsWithTheRest() throws Exception {
        logIn();
        synchronized (server) {
            // Question 1's options become a single object under "option" instead of an array,
            // which is how the server sends one option.
            serverTest(MOTION).getJSONObject("galridex:resource").getJSONObject("galridex:questions").getJSONArray("question")
                    .getJSONObject(1).getJSONObject("options").put("option", new JSONObject().put("id", "a").put("content", "m/s"));
        }
        startMotionTest();
        assertEquals(4, AssessmentDataManager.getInstance().getTotalQuestionCount());
        // That question still loads, with its one option.
        assertEquals(1, AssessmentDataManager.getInstance().getQuestionByIndex(1).getOptions().size());
    }

    /** Swiping back and forth marks each question left unvisited as skipped, in the counts and the palette. */
    @Test
    public void swipingMarksTheQuestionsLeftAsSkipped() throws Exception {
        logIn();
        AssessmentPlayerActivity2 player = startMotionTest();
        ViewPager pager = player.findViewById(R.id.questionViewPager);
        // Moving from 0 to 1, then 2, then back to 1 visits questions 0, 1 and 2 without answering
        // them, giving 3 skipped. Question 3 is never shown, so it counts as 1 unattempted and
        // stays not_visited in the palette.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        pager.setCurrentItem(1);
        assertEquals(3, AssessmentPlayerActivity2.skippedQuestionsCount);
        assertEquals(1, AssessmentPlayerActivity2.unattemptedQuestionsCount);
        assertEquals("skipped", AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(2).getQuestionStatus());
        assertEquals("not_visited", AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(3).getQuestionStatus());
    }

    /** A live test past its window, taken or not, with its result declared or not, and a live test already taken. */
    @Test
    public void liveTestGatingMessages() throws Exception {
        logIn();
        String weekly = "5e02a0000000000000000003";
        AssessmentDetailActivity detail = openChapter(1);
        // Past its window and never taken, the weekly test is refused with its start and end
        // times, formatted the way the app formats them.
        assertEquals(app.getString(R.string.failed_to_attempt_live_test_msg, Utility.getDate(1577836800000L, "dd/MM/yyyy hh:mm"),
                Utility.getDate(1577844000000L, "dd/MM/yyyy hh:mm")), refusal(detail, weekly));
        // Once this user has an attempt, the refusal becomes the test's post-submit message.
        addAttempt(weekly, "", app.getUserId_2(), 3);
        assertEquals("Results will be announced after the test window closes.", refusal(detail, weekly));
        synchronized (server) {
            // Declaring the weekly result changes its refusal again. PRE_LIVE's window is moved to
            // have started a minute ago and its post-submit message is dropped, so a taken
            // PRE_LIVE yields the generic not-declared text.
            serverTest(weekly).put("resultDeclared", true);
            serverTest(PRE_LIVE).getJSONObject("galridex:resource").put("galridex:startTime", System.currentTimeMillis() - 60000)
                    .remove("galridex:postSubmitMessage");
        }
        assertEquals(app.getString(R.string.test_result_declared_msg), refusal(detail, weekly));
        addAttempt(PRE_LIVE, "", app.getUserId_2(), 3);
        assertEquals(app.getString(R.string.test_result_not_declared_msg), refusal(detail, PRE_LIVE));
    }

    /** A course live test whose result is declared offers its report, which opens the course report. */
    @Test
    public void declaredCourseLiveTestOffersItsReport() throws Exception {
        logIn();
        synchronized (server) {
            // Makes the course quiz a live test with a past window and a declared result.
            serverTest(COURSE_QUIZ).put("resultDeclared", true).getJSONObject("galridex:resource").put("galridex:type", "live")
                    .put("galridex:startTime", 1577836800000L).put("galridex:endTime", 1577844000000L);
        }
        // The user's own submitted attempt, so the quiz counts as taken.
        addAttempt(COURSE_QUIZ, COURSE, app.getUserId_2(), 5);
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        new com.galridex.reader.utility.LoadAssessmentTask(host, "Motion Course Quiz", COURSE_QUIZ, COURSE, "normal", false, false, false, true, "last")
                .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        // With the result declared, the task answers with an AlertDialog offering the report
        // instead of starting the player.
        android.app.AlertDialog dialog = (android.app.AlertDialog) nextDialog(null);
        assertEquals(app.getString(R.string.test_result_declared_msg2), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the course report; idling runs anything the click posted.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent report = shadowOf(host).getNextStartedActivity();
        assertEquals(CourseAssessmentAnalyticsActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getBooleanExtra("IS_LIVE_TEST", false));
    }

    /** Time used in an earlier attempt is taken off; when the rest runs out the result dialog opens and cannot be left. */
    @Test
    public void timeUpForcesTheSubmitDialog() throws Exception {
        logIn();
        Map<String, String> params = new HashMap<>();
        // An earlier attempt has already used 29 minutes of the test's time.
        params.put("totalTime", String.valueOf(29 * 60000));
        params.put("answers", "{}");
        assertEquals(200, ApiClient.doPostRequest("assessments/" + MOTION + "/questions/attempted/update", params).getStatusCode());
        AssessmentPlayerActivity2 player = startMotionTest();
        // idleFor advances the looper's clock, so the countdown ticks without real waiting; after
        // 30 s, less than a minute is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(((TextView) player.findViewById(R.id.assessment_timer)).getText().toString().startsWith("00:00:"));
        // 31 s more passes zero, and the result dialog opens by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertEquals("00:00:00", ((TextView) player.findViewById(R.id.assessment_timer)).getText().toString());
        // Once the time is up, Continue does not close the dialog.
        result.findViewById(R.id.continue_test).performClick();
        assertTrue(result.isShowing());
    }

    /** A submit that fails on the network leaves the test running: the countdown goes on. */
    @Test
    public void failedSubmitKeepsTheCountdownRunning() throws Exception {
        logIn();
        AssessmentPlayerActivity2 player = startMotionTest();
        TextView timer = player.findViewById(R.id.assessment_timer);
        // Two seconds let the countdown get going.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Cleared so that the wait sees only the toast from the failed submit.
        ShadowToast.reset();
        // Port 1 on loopback is used as the root, so the submit request fails at the network.
        System.setProperty("readerapi.root", "http://127.0.0.1:1/readerapi/");
        player.showResultDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_test).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Restored at once so that later calls and the teardown reach the server again.
        System.setProperty("readerapi.root", server.root());
        String before = timer.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The timer text differs after 5 s, so the countdown kept running.
        assertTrue(before, !before.equals(timer.getText().toString()));
    }

    /** A course quiz with a minimum time hides Submit and says when it may be submitted. */
    @Test
    public void courseQuizIsNotSubmittedBeforeItsMinimumTime() throws Exception {
        logIn();
        synchronized (server) {
            // A minimum time of 5 is set on the quiz before the app loads it.
            serverTest(COURSE_QUIZ).getJSONObject("galridex:resource").put("galridex:minTime", 5);
        }
        openCourseQuiz().showResultDialog();
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, result.findViewById(R.id.submit_test).getVisibility());
        // The message names the same minimum of 5.
        assertEquals(app.getString(R.string.test_min_time_alert, 5), ((TextView) result.findViewById(R.id.submit_msg)).getText().toString());
    }

    /** A passed mid-course quiz offers the next item, which the contents are asked to open; no certificate. */
    @Test
    public void passedQuizOpensTheNextItem() throws Exception {
        logIn();
        takeOnServer(COURSE_QUIZ, COURSE, "{\"c1\":[\"a\"],\"c2\":[\"1\"]}");
        // At INDEX 4, the report of a passed quiz offers a next item.
        CourseAssessmentAnalyticsActivity report = courseReport("normal", "4");
        TextView next = report.findViewById(R.id.next_item_label);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.GONE, report.findViewById(R.id.course_certificate_card).getVisibility());
        // A one-element array lets the anonymous receiver hand the intent back to the test.
        Intent[] opened = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                opened[0] = intent;
            }
        }, new IntentFilter("OPEN_COURSE_ITEM"));
        next.performClick();
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(COURSE_QUIZ, opened[0].getStringExtra("CURRENT_ITEM_ID"));
        assertEquals("next", opened[0].getStringExtra("ACTION"));
        assertTrue(report.isFinishing());
    }

    /** Below the pass mark a post-course quiz shows the minimum marks and a re-attempt, and the certificate only once passed. */
    @Test
    public void postCourseQuizGivesTheCertificateOnlyAfterPassing() throws Exception {
        logIn();
        synchronized (server) {
            // Makes the quiz a post-course quiz, whose report states a pass mark of 5.00.
            serverTest(COURSE_QUIZ).getJSONObject("galridex:resource").put("galridex:courseStage", "postCourse");
        }
        // c1 b with c2 left empty falls below that pass mark.
        takeOnServer(COURSE_QUIZ, COURSE, "{\"c1\":[\"b\"],\"c2\":[]}");
        CourseAssessmentAnalyticsActivity failed = courseReport("normal", "4");
        assertEquals(View.GONE, failed.findViewById(R.id.course_certificate_card).getVisibility());
        assertTrue(((TextView) failed.findViewById(R.id.pre_course_textview)).getText().toString().matches("(?s).*Minimum passing marks are\\s+5\\.00.*"));
        assertEquals("Re Attempt", ((TextView) failed.findViewById(R.id.view_solution_label)).getText().toString());
        assertEquals(View.GONE, failed.findViewById(R.id.next_item_label).getVisibility());
        // A second attempt with c1 a and c2 1000 scores 10 of 10, and the report built afterwards
        // shows the certificate.
        takeOnServer(COURSE_QUIZ, COURSE, "{\"c1\":[\"a\"],\"c2\":[\"1000\"]}");
        CourseAssessmentAnalyticsActivity passed = courseReport("normal", "4");
        assertEquals(View.VISIBLE, passed.findViewById(R.id.course_certificate_card).getVisibility());
    }

    /** Rank and leaderboard: on a course platform the report shows the rank; with five ranked learners or more it offers the leaderboard, which lists them under the user's row. */
    @Test
    public void leaderboardListsTheRankedLearners() throws Exception {
        logIn();
        saveOrganization();
        for (int i = 1; i <= 5; i++) {
            // Five other learners, with 2, 4, 6, 8 and 10 marks.
            addAttempt(COURSE_QUIZ, COURSE, "5e01f00000000000000000" + (10 + i), 2 * i);
        }
        // c1 a alone earns 5 marks, so three learners (10, 8, 6) are ahead and the user ranks 4th.
        takeOnServer(COURSE_QUIZ, COURSE, "{\"c1\":[\"a\"],\"c2\":[]}");
        CourseAssessmentAnalyticsActivity report = courseReport("normal", "last");
        assertEquals("4", ((TextView) report.findViewById(R.id.rank_textview)).getText().toString());
        report.findViewById(R.id.view_leaderboard_button).performClick();
        Intent next = shadowOf(report).getNextStartedActivity();
        assertEquals(LeaderBoardActivity.class.getName(), next.getComponent().getClassName());
        LeaderBoardActivity board = Robolectric.buildActivity(LeaderBoardActivity.class, next).setup().get();
        RecyclerView list = board.findViewById(R.id.discussion_vertical_list);
        // Seven rows: the user's own row on top, followed by all six ranked learners.
        waitUntil(() -> list.getAdapter().getItemCount() == 7);
        layOut(board.getWindow().getDecorView());
        // Row 1 is the top learner with 10.00 and row 4 is the user at rank 4, the same rank the
        // top row repeats.
        assertEquals("10.00", ((TextView) list.getChildAt(1).findViewById(R.id.leaderboard_marks)).getText().toString());
        assertEquals("4", ((TextView) list.getChildAt(4).findViewById(R.id.leaderboard_rank)).getText().toString());
        assertEquals("4", ((TextView) list.getChildAt(0).findViewById(R.id.leaderboard_rank)).getText().toString());
    }

    /** The result card opens solutions only once the result may be shown. */
    @Test
    public void resultCardShowsSolutionsOnlyOnceTheResultIsDeclared() throws Exception {
        logIn();
        String weekly = "5e02a0000000000000000003";
        // Emptied because the field is static and an earlier test may have set it.
        AssessmentGridViewAdapter2.mOnSubmitMessage = "";
        AssessmentOfflineAnalyticsActivity card = Robolectric.buildActivity(AssessmentOfflineAnalyticsActivity.class,
                new Intent(app, AssessmentOfflineAnalyticsActivity.class).putExtra("IS_SHOW_SOLUTION", false)
                        .putExtra(AssessmentOfflineAnalyticsActivity.ASSESSMENT_ANALYTICS_DATA_KEY,
                        new AssessmentAnalyticsData(weekly, "Forces Weekly Live Test", 1, 0, 0, "3/3", "1"))).setup().get();
        // Before the result is declared, the solutions button only shows a toast and starts
        // nothing.
        card.findViewById(R.id.asmt_show_offline_solution_button).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Result is not yet declared by your Institute.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(card).peekNextStartedActivity());
        synchronized (server) {
            serverTest(weekly).put("resultDeclared", true);
        }
        // After the result is declared on the server, the same button loads the solutions.
        card.findViewById(R.id.asmt_show_offline_solution_button).performClick();
        waitUntil(() -> shadowOf(card).peekNextStartedActivity() != null);
        assertTrue(AssessmentDataManager.getInstance().isSolutionMode());
    }

    /** A taken live test without instant results: its tile's report and result card say the result is not declared, then show it once declared. */
    @Test
    public void undeclaredLiveTestReportAndResultCard() throws Exception {
        logIn();
        synchronized (server) {
            // Starts PRE_LIVE's window a minute ago, so it is open when taken on the server.
            serverTest(PRE_LIVE).getJSONObject("galridex:resource").put("galridex:startTime", System.currentTimeMillis() - 60000);
        }
        // Submitted with no answers, so a declared result shows 0 marks.
        takeOnServer(PRE_LIVE, null, "{}");
        String message = "Results will be announced after the test window closes.";
        AssessmentDetailActivity detail = openChapter(1);
        // Runs once undeclared and once declared; the end of each pass declares the result for the
        // next pass.
        for (boolean declared : new boolean[]{false, true}) {
            tapTest(detail, 0);
            // Item 0 of the tile's menu opens the report screen.
            shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            AssessmentAnalyticsActivity report = Robolectric.buildActivity(AssessmentAnalyticsActivity.class,
                    shadowOf(detail).getNextStartedActivity()).setup().get();
            waitUntil(() -> ((ViewPager) report.findViewById(R.id.report_pager)).getAdapter() != null);
            layOut(report.getWindow().getDecorView());
            String summary = ((TextView) report.findViewById(R.id.report_page_summary)).getText().toString();
            assertEquals(declared, summary.startsWith("Marks: 0/"));
            assertEquals(!declared, summary.equals(message));
            tapTest(detail, 0);
            ShadowToast.reset();
            // Item 1 asks for the solutions: a toast with the message while the result is
            // undeclared, the solutions screen once it is declared.
            shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(detail).peekNextStartedActivity() != null);
            assertEquals(declared ? null : message, ShadowToast.getTextOfLatestToast());
            assertEquals(declared, shadowOf(detail).getNextStartedActivity() != null);
            synchronized (server) {
                serverTest(PRE_LIVE).put("resultDeclared", true);
            }
        }
    }

    /** Taps the course quiz in the course contents and returns the attempts message it answers with. */
    private String attemptOffer() throws Exception {
        CourseTocActivity contents = Robolectric.buildActivity(CourseTocActivity.class, new Intent(app, CourseTocActivity.class)
                .putExtra("COURSE_ID", COURSE).putExtra("TITLE", "Motion and Forces").putExtra("COURSE_TYPE", "normal")
                .putExtra("IS_ITEM_DOWNLOADABLE", false).putExtra("IS_SAMPLE", false)).setup().get();
        // The contents list is filled only after the course loads, so both the view and its
        // adapter are awaited.
        waitUntil(() -> contents.findViewById(R.id.course_item_list) != null
                && ((RecyclerView) contents.findViewById(R.id.course_item_list)).getAdapter() != null);
        com.multilevelview.MultiLevelRecyclerView list = contents.findViewById(R.id.course_item_list);
        layOut(list);
        // Expands the first two groups and lays the list out again; the quiz row is then child 4.
        list.toggleItemsGroup(0);
        list.toggleItemsGroup(1);
        layOut(list);
        Dialog before = ShadowDialog.getLatestDialog();
        list.getChildAt(4).findViewById(R.id.title_container).performClick();
        Dialog dialog = nextDialog(before);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    /** A course quiz's attempt limit: the attempts left are offered, and only the report once they are used up. */
    @Test
    public void courseQuizAttemptLimit() throws Exception {
        logIn();
        // As loaded, the quiz allows 3 attempts and none are used.
        assertEquals(app.getString(R.string.remaining_attempts_alert, 3), attemptOffer());
        synchronized (server) {
            // Allowing 1 attempt and recording one used leaves none, so only the limit message is
            // given.
            serverTest(COURSE_QUIZ).getJSONObject("galridex:resource").put("galridex:allowedAttempts", "1");
        }
        addAttempt(COURSE_QUIZ, COURSE, app.getUserId_2(), 5);
        assertEquals(app.getString(R.string.test_max_attempt_limit), attemptOffer());
    }

    /** A quiz with no pass mark (no course stage) in a non-normal course shows no failure: solutions and the next item stay. */
    @Test
    public void quizWithoutPassMarkShowsNoFailure() throws Exception {
        logIn();
        synchronized (server) {
            // Without a course stage, the quiz has no pass mark.
            serverTest(COURSE_QUIZ).getJSONObject("galridex:resource").remove("galridex:courseStage");
        }
        takeOnServer(COURSE_QUIZ, COURSE, "{\"c1\":[\"b\"],\"c2\":[]}");
        // A gamified course at index 4, with answers that would fail a quiz that has a pass mark.
        CourseAssessmentAnalyticsActivity report = courseReport("gamified", "4");
        assertEquals(app.getString(R.string.view_solution), ((TextView) report.findViewById(R.id.view_solution_label)).getText().toString());
        assertEquals(View.GONE, report.findViewById(R.id.pre_course_card).getVisibility());
        assertEquals(View.VISIBLE, report.findViewById(R.id.next_item_label).getVisibility());
    }
}
