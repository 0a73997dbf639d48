/*
 * Runs a timed or untimed test as a swipeable pager of questions and, on submit, hands the result
 * to an analytics screen. onCreate reads all test settings from the AssessmentDataManager
 * singleton, and the pager adapter calls back into this activity for the language key, the offline
 * course path and decrypted images. While the test is live, onResume starts a 30-second
 * answer-sync timer and, for course quizzes, a 15-second time tracker; onPause stops both.
 * Submitting either posts the answers and then a submit request through SyncAnswers, or, for
 * SD-card courses, scores the test on the device in generateAndShowOfflineTestResult. Question
 * counts are public static fields, so other classes share them.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentGridViewAdapter2;
import com.galridex.reader.adapters.AssessmentQuestionsViewPagerAdapter;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.fragments.AssessmentInstructionsDialogFragment;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.fragments.ReportAbuseBottomSheet;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.NoSuchPaddingException;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentPlayerActivity2 extends AppCompatActivity implements AssessmentQuestionsViewPagerAdapter.dataProviderInterface, ReportAbuseBottomSheet.ReportErrorListener {

    /**
     * Status values stored on the revise-list entries; the page listener turns a question still
     * marked not_visited into skipped when the user leaves its page.
     */
    public static final String QUESTION_STATUS_ANSWERED = "answered";
    public static final String QUESTION_STATUS_NOT_VISITED = "not_visited";
    public static final String QUESTION_STATUS_SKIPPED = "skipped";
    /**
     * Public static, so code outside this class can reach it. onCreate builds it from the
     * assessment time. onDestroy and a submit cancel it, and a failed submit replaces it with a
     * new timer for the milliseconds that were left.
     */
    public static CountDownTimer countDownTimer;
    private TextView mTimerTextview;
    private Button mSubmitButton;
    private AssessmentQuestionsViewPagerAdapter mAssessmentQuestionsViewPagerAdapter;
    private DrawerLayout mDrawerLayout;
    private boolean isDrawerOpened = false;
    /**
     * A totalTimeInMillis above zero marks a timed test. The start date and the previous attempt
     * time feed the totalTime value that SyncAnswers reports.
     */
    long totalTimeInMillis = 0, prevAttemptTimeInMillis = 0, startDateTimeInMillis = 0;

    /**
     * Course time tracker; it exists only between startTimer and stopTimerTask.
     */
    Timer courseTimer;

    /**
     * Periodic background sync of answers; onPostExecute of a failed submit checks it for null to
     * decide whether to restart it.
     */
    Timer syncAnswerTimer;
    TimerTask timerTask, syncAnswerTimerTask;
    /**
     * Set when the language changes, so the next drawer open rebuilds the revise list even in
     * solution mode.
     */
    private boolean mRefereshLeftPaneFlag = false;
    private String assessmentType = "";
    private boolean redirectToReport = false;
    /**
     * Counts failed sync posts. Nothing here resets it, so a background sync shows its error only
     * when the count is exactly 1, which is the first failure.
     */
    private int mErrorCounter = 0;
    /**
     * Key into mKeyLanguageMap; "def" is the default language. It is saved in onSaveInstanceState
     * and restored in onCreate.
     */
    private String mLanguageKey = "def";
    public HashMap<String, String> mKeyLanguageMap;

    /**
     * currentPosition is the 1-based page the listener believes is shown. previousPosition is set
     * from it and then decremented, so it becomes the 0-based index of the page just left.
     */
    private int currentPosition = 1;
    private int previousPosition = 1;
    /**
     * Prevents a second back-press confirmation dialog while one is already open.
     */
    private boolean mConfirmDialogFlag = false;
    /**
     * These three counters are reset in onCreate, with every question starting as unattempted.
     * This class only moves questions from unattempted to skipped; the totals are read when the
     * summary dialog is built.
     */
    public static int answeredQuestionsCount;
    public static int skippedQuestionsCount;
    public static int unattemptedQuestionsCount;

    public String assessmentTitle;
    private String assessmentId = "";
    private boolean isCourse = false;
    private boolean isCourseDownloaded = false, isControlledFlow = false;
    /**
     * Review mode: no timers, no submit button, no skip accounting.
     */
    private boolean mSolutionMode;
    private AssessmentDataManager mDataManager;

    /**
     * At most one report is in flight; reportError cancels the previous task before starting a new
     * one.
     */
    private ReportErrorTask mReportErrorTask;
    /**
     * True only between onResume and onPause outside solution mode; the sync timer checks it
     * before posting.
     */
    private boolean mIsRunning = false;
    private boolean isMultilingual = false;
    private String mCourseId = "";
    private String mCourseType;
    private String mCourseTocItemIndex = "";
    private ImageView mDrawerIcon, mLanguageIcon, mReportIcon;
    private ViewPager mViewPager;
    private ProgressDialog progressDialog;
    private String mCurrentObjective;
    private Spinner mObjectiveSpinner;
    private ArrayList<String> mObjectivesList;


    /**
     * Reused by the time-tracking task on every tick; each tick overwrites the same two keys.
     */
    Map<String, String> inputMap = new HashMap<String, String>();
    /**
     * Seconds counted in 15-second steps by the course timer. It is compared with the minimum
     * submit time and passed to the offline result screen.
     */
    private int timeTaken = 0;
    /**
     * Last remaining time reported by the countdown, used to rebuild the countdown after a failed
     * submit.
     */
    private long mMillisLeft = 0;

    private ReportAbuseBottomSheet mReportAbuseBottomSheet;


    /**
     * Builds a fresh Timer whose first run comes after 15 s and then every 15 s, matching the 15 s
     * added per run. onResume calls this each time, so onPause must stop it, or two timers would
     * double-count.
     */
    public void startTimer() {
        courseTimer = new Timer();

        initializeTimerTask();

        courseTimer.schedule(timerTask, 15000, 15000);

    }


    /**
     * Same pattern as startTimer with a 30 s delay and period; a java.util.Timer cannot be
     * rescheduled once cancelled, so a new one is made each time.
     */
    public void startSyncAnswerTimer() {

        syncAnswerTimer = new Timer();

        initSyncAnswerTimer();

        syncAnswerTimer.schedule(syncAnswerTimerTask, 30000, 30000);

    }

    public void stopSyncAnswerTimer() {
        // Nulling after cancel lets onPostExecute of a failed submit see that no sync timer is
        // running and start a new one.
        if (syncAnswerTimer != null) {
            syncAnswerTimer.cancel();
            syncAnswerTimer = null;
        }
    }

    public void stopTimerTask() {
        //stop the timer
        if (courseTimer != null) {
            courseTimer.cancel();
            courseTimer = null;
        }
    }

    /**
     * Each tick starts a thread that launches a non-submitting SyncAnswers, but only while the
     * activity is resumed.
     */
    public void initSyncAnswerTimer() {
        syncAnswerTimerTask = new TimerTask() {
            public void run() {

                Thread t = new Thread(new Runnable() {
                    public void run() {

                        if (mIsRunning) {
                            new SyncAnswers(false).execute();
                        }
                    }
                });
                t.start();
            }
        };
    }

    /**
     * Each run adds 15 s to timeTaken. For a downloaded course it also records the 15 s locally
     * through SessionUtility. Otherwise it posts the item id and 15 to the course time endpoint; a
     * failed post is only printed, so timeTaken still grows while the server misses that step.
     */
    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            public void run() {

                Thread t = new Thread(new Runnable() {
                    public void run() {

                        if (isCourseDownloaded) {
                            timeTaken += 15;
                            SessionUtility.getInstance(AssessmentPlayerActivity2.this).updateCourseProgress(mCourseId, assessmentId, 15L);
                        } else {


                            timeTaken += 15;

                            // Writes into the shared field map, so the previous tick's values are
                            // replaced rather than added to.
                            inputMap.put("itemId", assessmentId);
                            inputMap.put("time", "" + 15);


                            try {
                                ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                            } catch (final IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                t.start();
            }
        };
    }


    /**
     * Clears the id and resets the grid adapter's static flags. It also cancels the sync timer and
     * the static countdown and nulls them, so a later activity does not inherit a stale timer.
     */
    @Override
    public void onDestroy() {
        assessmentId = "";
        AssessmentGridViewAdapter2.mIsShowResult = true;
        AssessmentGridViewAdapter2.mIsPostActive = false;
        if (syncAnswerTimer != null) {
            syncAnswerTimer.cancel();
            syncAnswerTimer = null;
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (isCourse) {

            stopTimerTask();

        }


        dismissProgressDialog();

        super.onDestroy();

    }

    /**
     * Solution mode starts nothing. Otherwise it marks the activity running, starts the course
     * time tracker for course quizzes and always starts answer syncing.
     */
    @Override
    public void onResume() {

        if (!mSolutionMode) {
            mIsRunning = true;
            // start time handler
            if (isCourse) {
                startTimer();
            }
            startSyncAnswerTimer();
        }
        super.onResume();
    }

    /**
     * Mirror of onResume: stops both timers so no time or sync runs while the activity is in the
     * background.
     */
    @Override
    public void onPause() {

        if (!mSolutionMode) {

            mIsRunning = false;

            if (isCourse) {
                // stop time handler
                stopTimerTask();
            }
            stopSyncAnswerTimer();
        }

        super.onPause();
    }


    /**
     * Only the language key is saved; everything else is read again from the data manager
     * singleton in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("LANGUAGE_KEY", mLanguageKey);

    }


    /**
     * Reads every test setting from the data manager, then wires the objective spinner, the pager,
     * the language toggle, the drawer and the buttons. Outside solution mode it ends by showing
     * the instructions dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_assessment_player2);

        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // FLAG_SECURE stops screenshots and screen recording of the test window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);


        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(getResources().getColor(R.color.dark_grey));
        }

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerIcon = (ImageView) findViewById(R.id.assessment_revise_icon);
        mLanguageIcon = (ImageView) findViewById(R.id.change_language_icon);
        mReportIcon = (ImageView) findViewById(R.id.report_question_icon);
        mTimerTextview = (TextView) findViewById(R.id.assessment_timer);
        mSubmitButton = (Button) findViewById(R.id.submit_button_main);
        mViewPager = (ViewPager) findViewById(R.id.questionViewPager);
        mObjectiveSpinner = (Spinner) findViewById(R.id.objective_spinner);
        String packageName = getResources().getString(R.string.packageName);


        mDataManager = AssessmentDataManager.getInstance();

        // Restores the language chosen before a configuration change; a fresh start uses the
        // default.
        if (savedInstanceState != null) {
            mLanguageKey = savedInstanceState.getString("LANGUAGE_KEY");
        } else {
            mLanguageKey = "def";
        }

        currentPosition = 1;
        previousPosition = 1;

        answeredQuestionsCount = 0;
        skippedQuestionsCount = 0;
        unattemptedQuestionsCount = mDataManager.getTotalQuestionCount();

        // With no questions the activity finishes before the views are set up.
        if (unattemptedQuestionsCount == 0) {
            Toast.makeText(this, getString(R.string.no_question_in_assessment_msg), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        assessmentType = mDataManager.getAssessmentType();
        redirectToReport = mDataManager.isInstantReport();
        mSolutionMode = mDataManager.isSolutionMode();
        isCourse = mDataManager.isCourseQuiz();
        isCourseDownloaded = mDataManager.isCourseDownloaded();
        isControlledFlow = mDataManager.isControlledFlow();
        mCourseId = mDataManager.getCourseId();
        mCourseTocItemIndex = mDataManager.getCourseTocItemIndex();

        assessmentTitle = mDataManager.getAssessmentTitle();

        assessmentId = mDataManager.getAssessmentId();

        totalTimeInMillis = mDataManager.getAssessmentTime();

        prevAttemptTimeInMillis = mDataManager.getPreviousAttemptTime();

        startDateTimeInMillis = mDataManager.getStartDate();

        mCourseType = mDataManager.getCourseType();

        mKeyLanguageMap = mDataManager.getKeyEncodingMap();

        mObjectivesList = mDataManager.getObjectiveList();



        // Requires at least one objective, because the spinner starts on element 0 and
        // mCurrentObjective is taken from it.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mObjectivesList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mObjectiveSpinner.setAdapter(adapter);
        mObjectiveSpinner.setSelection(0);
        mCurrentObjective = mObjectivesList.get(0);
        // Choosing an objective jumps to its first question. The equality check ignores the
        // selection made by updateObjective, which sets mCurrentObjective before calling
        // setSelection, so page changes and spinner changes do not loop.
        mObjectiveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String objective = mObjectivesList.get(position);
                if (!objective.equalsIgnoreCase(mCurrentObjective)) {
                    mCurrentObjective = objective;
                    int pos = mDataManager.getIndexByObjective(objective);
                    jumpToQuestion(pos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The objective selector is shown only when the questions are arranged by sequence.
        if (!mDataManager.isArrangeBySequenceFlag()) {
            mObjectiveSpinner.setVisibility(View.INVISIBLE);
        }


        // Passing this activity as the data provider lets the adapter call loadResourceByUrl,
        // getLanguageKey and the other overrides below.
        mAssessmentQuestionsViewPagerAdapter = new AssessmentQuestionsViewPagerAdapter(getSupportFragmentManager(), this, this);

        mViewPager.setAdapter(mAssessmentQuestionsViewPagerAdapter);


        // Parallel lists built in the map's iteration order. "def" is shown as Default, and other
        // keys are looked up as string resource names; a key with no matching resource makes
        // getString throw Resources.NotFoundException.
        final List<String> languages = new ArrayList<String>();
        final List<String> keys = new ArrayList<String>();


        for (Map.Entry<String, String> entry2 : mKeyLanguageMap.entrySet()) {
            String key = entry2.getKey();
            keys.add(key);
            if (key.equals("def")) {
                languages.add("Default");
            } else {
                languages.add(getResources().getString(getResources().getIdentifier(key, "string", packageName)));
            }
        }

        // Check if the assessment has multiple languages
        isMultilingual = mDataManager.isAssessmentMultiLingual();

        // report icon onclick listener
        mReportIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReportAbuseBottomSheet();
            }
        });

        //submit button 0nCLick listener
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showResultDialog();
            }
        });

        mLanguageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Switches only between "def" and the key at index 1 of keys. refreshQuestion
                // redraws the current page in the new language, and the flag makes the revise list
                // reload on its next open.
                if (languages.size() > 1 && isMultilingual) {

                    if (mLanguageKey.equalsIgnoreCase("def")) {
                        mLanguageKey = keys.get(1);
                        mLanguageIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_translate_hi));
                    } else {
                        mLanguageKey = "def";
                        mLanguageIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_translate));
                    }

                    mRefereshLeftPaneFlag = true;

                    mAssessmentQuestionsViewPagerAdapter.refreshQuestion();


                } else {
                    Toast.makeText(AssessmentPlayerActivity2.this, AssessmentPlayerActivity2.this.getResources().getString(R.string.test_single_language_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Tapping the timer opens the same summary dialog as the submit button.
        mTimerTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResultDialog();
            }
        });

        setUpDrawer();

        // Page bookkeeping. If the selected page equals currentPosition, a jumpToQuestion call has
        // already moved the positions, so only the page left is checked. Other moves are assumed
        // to be one step forward or back. Example: on index 2 (currentPosition 3), swiping to
        // index 3 sets previousPosition to 2, marks question 2 skipped if it is still not_visited,
        // and sets currentPosition to 4.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the objective spinner in step with the question being shown.
                String objective = mDataManager.getObjectiveByPosition(i);
                updateObjective(objective);
                if (!mSolutionMode) {
                    if (currentPosition == i + 1) {
                        previousPosition--;
                        // previousPosition here is the old currentPosition minus one, so the check
                        // lands on the 0-based index of the page being left.
                        if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).getQuestionStatus().equals(QUESTION_STATUS_NOT_VISITED)) {

                            skippedQuestionsCount += 1;
                            unattemptedQuestionsCount -= 1;
                            AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).setQuestionStatus(QUESTION_STATUS_SKIPPED);
                        }
                        return;
                    } else if (currentPosition < i + 1) {
                        previousPosition = currentPosition;
                        previousPosition--;

                        if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).getQuestionStatus().equals(QUESTION_STATUS_NOT_VISITED)) {
                            skippedQuestionsCount += 1;
                            unattemptedQuestionsCount -= 1;
                            AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).setQuestionStatus(QUESTION_STATUS_SKIPPED);
                        }
                        currentPosition++;
                    } else {
                        previousPosition = currentPosition;

                        previousPosition--;
                        if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).getQuestionStatus().equals(QUESTION_STATUS_NOT_VISITED)) {
                            skippedQuestionsCount += 1;
                            unattemptedQuestionsCount -= 1;
                            AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).setQuestionStatus(QUESTION_STATUS_SKIPPED);
                        }
                        currentPosition--;
                    }

                } else {
                    // Solution mode keeps the same position arithmetic but never changes statuses
                    // or counts.
                    if (currentPosition == i + 1) {
                        previousPosition--;
                        return;
                    } else if (currentPosition < i + 1) {
                        previousPosition = currentPosition;
                        previousPosition--;
                        currentPosition++;
                    } else {
                        previousPosition = currentPosition;
                        previousPosition--;
                        currentPosition--;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });


        // Solution mode hides the timer and the submit button. Otherwise the timer appears only
        // for a timed test, and the instructions dialog is told whether a timer applies and, for
        // course quizzes, the course type.
        if (mSolutionMode) {
            mTimerTextview.setVisibility(View.INVISIBLE);
            mSubmitButton.setVisibility(View.GONE);
        } else {
            mSubmitButton.setVisibility(View.VISIBLE);
            if (totalTimeInMillis > 0) {
                mTimerTextview.setVisibility(View.VISIBLE);
                countDownTimer = new AssessmentTimer(totalTimeInMillis, 1000);
            } else {
                mTimerTextview.setVisibility(View.INVISIBLE);
            }
            // Show instructions
            AssessmentInstructionsDialogFragment instructionsDialogFragment = new AssessmentInstructionsDialogFragment();
            Bundle mHistoryReportBundle = new Bundle();

            String instructionString = mDataManager.getAssessmentInstruction();
            mHistoryReportBundle.putString("ASSESSMENT_INSTRUCTION", instructionString);

            if (isCourse) {
                mHistoryReportBundle.putString("COURSE_TYPE", mCourseType);
            }

            if (totalTimeInMillis > 0) {
                mHistoryReportBundle.putBoolean("is_timer", true);
            } else {
                mHistoryReportBundle.putBoolean("is_timer", false);
            }
            instructionsDialogFragment.setArguments(mHistoryReportBundle);
            instructionsDialogFragment.show(getSupportFragmentManager(), "");
        }

        // Logs a level-start analytics event each time the player screen is created.
        FirebaseAnalytics fireBaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Assessment Player Screen");
        fireBaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Countly session start and stop are paired and happen only when Utility.isCountly allows
        // them.
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop() {
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    /**
     * Does nothing when the objective is unchanged. It sets mCurrentObjective before setSelection,
     * so the spinner listener sees no change and does not jump again; an objective not found in
     * the list leaves the spinner as it is.
     */
    public void updateObjective(String objective) {
        if (objective.equalsIgnoreCase(mCurrentObjective)) {
            return;
        }
        int pos = -1;
        for (byte i = 0; i < mObjectivesList.size(); i++) {
            if (mObjectivesList.get(i).equalsIgnoreCase(objective)) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            mCurrentObjective = objective;
            mObjectiveSpinner.setSelection(pos);
        }
    }

    /**
     * Sets both positions before moving the pager, so onPageSelected takes its equal-position
     * branch. Example: from currentPosition 3, jumping to index 7 gives previousPosition 3 and
     * currentPosition 8, and the listener then checks index 2.
     */
    public void jumpToQuestion(int position) {
        previousPosition = currentPosition;
        currentPosition = position + 1;
        mViewPager.setCurrentItem(position);
    }

    /**
     * Shows the answered, skipped and unattempted totals with a play icon on the timer, and
     * restores the pause icon on dismiss. The dialog cannot be cancelled, so only its two buttons
     * close it.
     */
    public void showResultDialog() {
        mTimerTextview.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_play),
                null, null, null);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.assessment_result_dialog);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView answeredCountView = (TextView) dialog.findViewById(R.id.answered_text_count);
        TextView skippedCountView = (TextView) dialog.findViewById(R.id.skipped_text_count);
        TextView unattemptedCountView = (TextView) dialog.findViewById(R.id.unattempted_text_count);
        TextView timeLeftView = (TextView) dialog.findViewById(R.id.time_left_textview);
        Button continueButton = (Button) dialog.findViewById(R.id.continue_test);
        Button submitTestButton = (Button) dialog.findViewById(R.id.submit_test);

        if (isCourse) {
            if (totalTimeInMillis > 0 && mTimerTextview.getVisibility() == View.VISIBLE) {
                timeLeftView.setVisibility(View.VISIBLE);
                timeLeftView.setText(getString(R.string.test_time_left_label, mTimerTextview.getText().toString()));
            } else {
                timeLeftView.setVisibility(View.GONE);

            }

            // The minimum is in minutes and timeTaken is in seconds. Example: a minimum of 10
            // hides submit until timeTaken reaches 600, which is 40 ticks of 15 s.
            int submitTime = mDataManager.getMinimumSubmitTime();

            if (submitTime > 0) {
                if (submitTime * 60 > timeTaken) {
                    submitTestButton.setVisibility(View.GONE);
                    TextView minTimeTextView = (TextView) dialog.findViewById(R.id.submit_msg);
                    minTimeTextView.setText(getString(R.string.test_min_time_alert, submitTime));
                    minTimeTextView.setTextColor(getResources().getColor(R.color.galridex_red_light));
                }
            }


        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once a timed test reaches 00:00:00, continue does nothing and the user can only
                // submit.
                if (mTimerTextview.getText().toString().equals("00:00:00") && totalTimeInMillis > 0) {
                    return;
                }
                dialog.dismiss();
            }
        });

        submitTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // SD-card courses are scored on the device; every other test posts the answers and
                // then a submit request.
                if (isCourse && Utility.isSdCardBasedCourse(mCourseType)) {
                    generateAndShowOfflineTestResult();
                } else {
                    new SyncAnswers(true).execute();
                }
            }
        });


        // Repeats the time-left text for non-course tests, which skip the course branch above.
        if (totalTimeInMillis > 0) {
            timeLeftView.setText(getString(R.string.test_time_left_label, mTimerTextview.getText().toString()));
        } else {
            timeLeftView.setVisibility(View.GONE);
        }


        answeredCountView.setText(String.valueOf(answeredQuestionsCount));
        skippedCountView.setText(String.valueOf(skippedQuestionsCount));
        unattemptedCountView.setText(String.valueOf(unattemptedQuestionsCount));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                mTimerTextview.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_pause),
                        null, null, null);
            }
        });
        dialog.show();
    }

    /**
     * Cancels any report still running, tags the new one with the id of the question on screen,
     * and runs it on the thread pool so it does not wait behind SyncAnswers tasks.
     */
    @Override
    public void reportError(String desc) {

        if (mReportErrorTask != null) {
            mReportErrorTask.cancel(true);
        }

        String qId = mAssessmentQuestionsViewPagerAdapter.getQusetionId(mViewPager.getCurrentItem());

        mReportErrorTask = new ReportErrorTask();

        mReportErrorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, desc, qId);
    }

    private void showReportAbuseBottomSheet() {

        // A new sheet is created on each open, and the field always points to the latest one,
        // which ReportErrorTask re-enables or dismisses.
        mReportAbuseBottomSheet = new ReportAbuseBottomSheet();

        mReportAbuseBottomSheet.setListener(this);

        mReportAbuseBottomSheet.show(getSupportFragmentManager(), mReportAbuseBottomSheet.getTag());
    }

    /**
     * Safe to call when no progress dialog was ever created or it is already hidden.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Passes the test identity and the instant-report flag to the analytics screen and closes the
     * player.
     */
    private void startAssessmentAnalyticsActivity() {
        Intent intent = new Intent(AssessmentPlayerActivity2.this, AssessmentAnalyticsActivity.class);
        intent.putExtra("ASSESSMENT_id", assessmentId);
        intent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
        intent.putExtra("ASSESSMENT_TYPE", assessmentType);
        intent.putExtra("INSTANT_REPORT", redirectToReport);
        intent.putExtra("POST_SUBMIT_MESSAGE", mDataManager.getPostSubmitMessage());
        startActivity(intent);
        finish();
    }

    /**
     * An open drawer is closed first. During a live attempt with no confirmation already showing,
     * a cancel-or-continue dialog appears; in solution mode, or while a confirmation is open, back
     * behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            toggleLeftPanel();
        } else if (!mSolutionMode
                && !mConfirmDialogFlag) {

            mConfirmDialogFlag = true;
            String msg;
            if (isCourse) {
                msg = getString(R.string.cancel_test_alert_course);
            } else {
                msg = getString(R.string.cancel_test_alert);
            }
            new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                    .setTitle(getString(R.string.cancel_test_label))
                    .setMessage(msg)
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.cancel_test_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int selectedIndex) {
                            // Answers are synced before they are cleared, except for SD-card
                            // courses. A live test is only synced, and the player stays open.
                            if (!isCourse || !Utility.isSdCardBasedCourse(mCourseType)) {
                                new SyncAnswers(false).execute();
                            }
                            dialogInterface.dismiss();
                            mConfirmDialogFlag = false;
                            if (!assessmentType.equalsIgnoreCase("live")) {
                                mDataManager.clearUserAnswers();
                                finish();

                            }
                        }
                    })
                    .setPositiveButton(getString(R.string.continue_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int selectedIndex) {
                            dialogInterface.dismiss();
                            mConfirmDialogFlag = false;
                        }
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Posts the answers with the total time spent. With syncAndSubmit it then posts the submit
     * request and handles the outcome on the UI thread. doInBackground returns "true", "false",
     * "no_internet" or the auth-mismatch text, and onPostExecute branches on those strings.
     */
    private class SyncAnswers extends AsyncTask<Void, Void, String> {
        /**
         * Starts with a non-200 status, so a post that throws is treated as a failure.
         */
        ServiceResponse response = new ServiceResponse("",Utility.NULL_STATUS_CODE);
        long totalTimeTakenInMiliSeconds;
        boolean syncAndSubmit;
        String courseResponse;
        // Taken now: leaving the test clears the manager's answers before this task runs.
        JSONObject answers = mDataManager.getUserAnswers();

        SyncAnswers(boolean syncAndSubmit) {
            this.syncAndSubmit = syncAndSubmit;
            // Captured when the task is created. Example: started 750,000 ms ago with 300,000 ms
            // from a previous attempt gives a total of 1,050,000 ms.
            totalTimeTakenInMiliSeconds = new Date().getTime() - startDateTimeInMillis + prevAttemptTimeInMillis;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A submit stops periodic syncing and the countdown so neither fires during the
            // request. The progress dialog is created once and reused on later attempts.
            if (syncAndSubmit) {
                stopSyncAnswerTimer();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(AssessmentPlayerActivity2.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.saving));
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

        }

        @Override
        protected String doInBackground(Void... params) {

            Map<String, String> inputMap = new HashMap<String, String>();
            inputMap.put("totalTime", totalTimeTakenInMiliSeconds + "");
            if (isCourse) {
                inputMap.put("courseId", mCourseId);
            }

            // With no answers, a submit reports failure while a background sync counts as success.
            if (answers != null) {

                inputMap.put("answers", answers.toString());

                try {
                    response = ApiClient.doPostRequest("assessments/" + assessmentId + "/questions/attempted/update", inputMap);
                } catch (final IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == 200) {
                    if (syncAndSubmit) {
                        inputMap.clear();
                        if (isCourse) {
                            inputMap.put("courseId", mCourseId);
                            // Course submits also send the course id and the API version.
                            inputMap.put("apiVersion", "2");
                        }
                        try {
                            response = ApiClient.doPostRequest("v1/assessments/" + assessmentId.trim() + "/submit", inputMap);
                        } catch (final IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (response.getStatusCode() == 200) {

                            if (isCourse) {
                                courseResponse = response.getResponse();
                            }

                            return "true";
                        } else {
                            return "false";
                        }

                    } else {
                        return "true";
                    }
                } else if (response.getResponse().trim().equals("Auth token do not match")) {
                    return response.getResponse().trim();
                } else if (response.getStatusCode() != 200 && !Utility.isInternetConnected(AssessmentPlayerActivity2.this)) {
                    mErrorCounter++;
                    return "no_internet";
                } else {

                    if (response.getStatusCode() != 200) {
                        mErrorCounter++;
                    }

                    return "false";
                }
            } else {
                if (syncAndSubmit) {
                    return "false";
                }
                return "true";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (syncAndSubmit) {

                dismissProgressDialog();


                // After a successful submit, course quizzes stop time tracking. A live course test
                // shows the post-submit message and destroys the data manager on OK; other course
                // tests clear the answers and open the course analytics screen.
                if (result.equals("true")) {
                    if (isCourse) {
                        stopTimerTask();
                        if (assessmentType.equalsIgnoreCase("live")) {

                            String postSubmitMessage = "";

                            if (mDataManager.getPostSubmitMessage() != null && !mDataManager.getPostSubmitMessage().isEmpty()) {
                                postSubmitMessage = mDataManager.getPostSubmitMessage();
                            } else {
                                postSubmitMessage = getString(R.string.test_post_submit_msg);
                            }
                            new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                    .setTitle(getString(R.string.successfully_submitted))
                                    .setMessage(postSubmitMessage)
                                    .setCancelable(true)
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int selectedIndex) {
                                            mDataManager.destroyInstance();
                                            dialogInterface.dismiss();
                                            finish();
                                        }
                                    })
                                    .show();
                        } else {
                            Intent courseAnalyticsIntent = new Intent(AssessmentPlayerActivity2.this, CourseAssessmentAnalyticsActivity.class);
                            courseAnalyticsIntent.putExtra("ASSESSMENT_id", assessmentId);
                            courseAnalyticsIntent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
                            courseAnalyticsIntent.putExtra("ASSESSMENT_TYPE", assessmentType);
                            courseAnalyticsIntent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                            courseAnalyticsIntent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
                            courseAnalyticsIntent.putExtra("COURSE_ID", mCourseId);
                            courseAnalyticsIntent.putExtra("COURSE_TYPE", mCourseType);
                            courseAnalyticsIntent.putExtra("INDEX", mCourseTocItemIndex);

                            mDataManager.clearUserAnswers();
                            startActivity(courseAnalyticsIntent);
                            finish();
                        }
                    } else {

                        // Records on AssessmentDetailActivity which test was just taken.
                        AssessmentDetailActivity.mRecentlyTakenAssessmentId = assessmentId;

                        if (assessmentType.equalsIgnoreCase("live")) {

                            String postSubmitMessage = "";

                            if (mDataManager.getPostSubmitMessage() != null && !mDataManager.getPostSubmitMessage().isEmpty()) {
                                postSubmitMessage = mDataManager.getPostSubmitMessage();
                            } else {
                                postSubmitMessage = getString(R.string.test_post_submit_msg);
                            }

                            // A live test with instant report opens analytics; without it, a
                            // message is shown. Non-live tests always open analytics.
                            if (redirectToReport) {
                                startAssessmentAnalyticsActivity();
                            } else {
                                new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                        .setTitle(getString(R.string.successfully_submitted))
                                        .setMessage(postSubmitMessage)
                                        .setCancelable(true)
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int selectedIndex) {
                                                mDataManager.destroyInstance();
                                                dialogInterface.dismiss();
                                                finish();
                                            }
                                        })
                                        .show();
                            }

                        } else {
                            startAssessmentAnalyticsActivity();
                        }
                    }
                } else {
                    // After a failed submit, syncing restarts if the activity is still resumed.
                    // The countdown is rebuilt from the last remaining time only for a timed test
                    // with time left.
                    Toast.makeText(AssessmentPlayerActivity2.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                    if (mIsRunning && syncAnswerTimer == null) {
                        startSyncAnswerTimer();
                    }
                    if (countDownTimer != null && mMillisLeft > 0) {
                        countDownTimer = new AssessmentTimer(mMillisLeft, 1000).start();
                    }
                }
            } else {
                if (result.equals("true")) {
                    // background sync succeeded, nothing to show
                } else if (result.equals("Auth token do not match")) {
                    // An auth mismatch on a background sync clears the answers and sends the user
                    // to login.
                    cancel(true);
                    mDataManager.clearUserAnswers();
                    Utility.startLoginActivity(AssessmentPlayerActivity2.this);
                    finish();
                } else if (mErrorCounter == 1) {
                    if (result.equals("false")) {
                        Toast.makeText(AssessmentPlayerActivity2.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                    } else if (result.equals("no_internet")) {
                        Utility.alertdialog(AssessmentPlayerActivity2.this, "", AssessmentPlayerActivity2.this.getString(R.string.no_internet_message_while_submitting_test));
                    }
                }
            }
        }
    }

    /**
     * Countdown that writes H:MM:SS into the timer view every interval and opens the summary
     * dialog when it ends.
     */
    private class AssessmentTimer extends CountDownTimer {

        public AssessmentTimer(long millisInFuture, long countDownIntervals) {
            super(millisInFuture, countDownIntervals);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mMillisLeft = millisUntilFinished;
            // Example: 3,725,000 ms gives second 5, minute 2 and hour 1, shown as 01:02:05.
            long second = (millisUntilFinished / 1000) % 60;
            String secondAsString = second + "";
            long minute = (millisUntilFinished / (1000 * 60)) % 60;
            String minuteAsString = minute + "";
            long hour = (millisUntilFinished / (1000 * 3600)) % 24;

            if (second < 10) {
                secondAsString = "0" + second;
            }

            if (minute < 10) {
                minuteAsString = "0" + minute;
            }

            mTimerTextview.setText("0" + hour + ":" + minuteAsString + ":" + secondAsString);
        }

        @Override
        public void onFinish() {
            // This exact text is what the continue button checks to keep the user from resuming,
            // and the zero keeps a failed submit from restarting the countdown.
            mTimerTextview.setText("00:00:00");
            mMillisLeft = 0;
            showResultDialog();
        }

    }

    /**
     * isDrawerOpened is kept current both here and by the drawer listener, so swipes and icon taps
     * agree. The revise list is refreshed on every open during a live test, and in solution mode
     * only after a language change.
     */
    public void toggleLeftPanel() {

        if (!isDrawerOpened) {
            // open the left pane
            isDrawerOpened = true;
            mDrawerLayout.openDrawer(Gravity.START);
            if (!mSolutionMode || mRefereshLeftPaneFlag) {
                mRefereshLeftPaneFlag = false;
                AssessmentLeftFragment2.udateReviseQuestionAdapter();
            }
        } else {
            // close left pane
            isDrawerOpened = false;
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    private void setUpDrawer() {
        mDrawerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLeftPanel();
            }
        });

        // Tracks drawer state changed by swipes, which do not go through toggleLeftPanel.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                isDrawerOpened = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                isDrawerOpened = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    /**
     * params[0] is the description and params[1] the question id. It returns "no_internet" when
     * offline, "true" on a 200 response, and "false" on any other status or exception.
     */
    public class ReportErrorTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {

                if (!Utility.isInternetConnected(AssessmentPlayerActivity2.this)) {
                    return "no_internet";
                }

                ServiceResponse response = new ServiceResponse("",Utility.NULL_STATUS_CODE);

                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("title", assessmentTitle);
                // The course platform identifies the question by id; other platforms send the
                // 1-based position from the page bookkeeping.
                if (SessionUtility.getInstance(AssessmentPlayerActivity2.this).isCoursePlatform()) {
                    inputMap.put("qid", params[1]);
                } else {
                    inputMap.put("qno", String.valueOf(currentPosition));
                }
                inputMap.put("description", params[0]);
                response = ApiClient.doPostRequest("/assessments/" + assessmentId + "/errorReport", inputMap);
                if (response.getStatusCode() == 200) {
                    return "true";
                }
                return "false";
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The sheet's button is re-enabled on every outcome. The sheet is dismissed on success
            // or when offline, and stays open on "false" so the user can retry.
            if (mReportAbuseBottomSheet != null) {
                mReportAbuseBottomSheet.enableButton();
            }

            if (result.equals("true")) {
                if (mReportAbuseBottomSheet != null) {
                    mReportAbuseBottomSheet.dismiss();
                }
                Toast.makeText(AssessmentPlayerActivity2.this, getString(R.string.error_reported_msg), Toast.LENGTH_SHORT).show();
            } else if (result.equals("no_internet")) {
                if (mReportAbuseBottomSheet != null) {
                    mReportAbuseBottomSheet.dismiss();
                }
                Toast.makeText(AssessmentPlayerActivity2.this, getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else if (result.equals("false")) {
                Toast.makeText(AssessmentPlayerActivity2.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Decodes the URL and uses its last path segment as the image key, for example
     * ".../img/fig%201.png" gives the key "fig 1.png". An existing decrypt manager is reused;
     * otherwise one is built from the offline course location. Any I/O or cipher exception returns
     * null.
     */
    @Override
    public WebResourceResponse loadResourceByUrl(String url) {
        try {
            String decodedUrl = URLDecoder.decode(url);
            int index = decodedUrl.lastIndexOf('/');
            String key = decodedUrl.substring(index + 1);
            CourseDecryptManager decryptManager = null;
            if (CourseDecryptManager.sInstance != null) {
                decryptManager = CourseDecryptManager.sInstance;
                return decryptManager.getImageResponseByImageName(decodedUrl, assessmentId, key);
            } else {

                String offlineCoursePath = getOfflineCoursePath();

                // A content URI is treated as a document tree. It looks for a file named exactly
                // as the course id, and otherwise takes the first listed file whose name contains
                // it.
                if (offlineCoursePath.startsWith("content")) {

                    DocumentFile file = DocumentFile.fromTreeUri(this, Uri.parse(offlineCoursePath));
                    DocumentFile coursZip = file.findFile(mCourseId);
                    if (coursZip == null) {

                        DocumentFile[] documentFiles = file.listFiles();
                        if (documentFiles != null) {
                            for (DocumentFile documentFile : documentFiles) {
                                if (documentFile.getName().contains(mCourseId)) {
                                    coursZip = file.findFile(documentFile.getName());
                                    break;
                                }
                            }
                        }
                    }
                    decryptManager = CourseDecryptManager.getInstance(this, mCourseId, coursZip);
                    return decryptManager.getImageResponseByImageName(decodedUrl, assessmentId, key);
                }
                decryptManager = CourseDecryptManager.getInstance(mCourseId, offlineCoursePath);
                return decryptManager.getImageResponseByImageName(decodedUrl, assessmentId, key);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isOfflineCourse() {
        return isCourse && isCourseDownloaded;
    }

    @Override
    public boolean isSolutionMode() {
        return mSolutionMode;
    }

    @Override
    public String getAssessmentId() {
        return assessmentId;
    }

    @Override
    public String getCourseId() {
        return mCourseId;
    }

    @Override
    public String getLanguageKey() {
        return mLanguageKey;
    }

    /**
     * SD-card courses sit directly under the SD-card base path. Other downloads are nested under
     * the current user id, then the course id.
     */
    @Override
    public String getOfflineCoursePath() {
        if (mCourseType.equalsIgnoreCase("sdcard")) {
            return SessionUtility.getInstance(this).getDownloadedBooksBasePath("sdcard") + File.separator + mCourseId;
        }
        return SessionUtility.getInstance(this).getDownloadedBooksBasePath("") + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + mCourseId;
    }


    /**
     * Scores an SD-card course test from the assessment resource JSON and the user's answers,
     * colours the revise list and options, and opens the course analytics screen with the totals.
     * It does nothing if the resource is already marked attempted. Any JSONException, such as a
     * question id with no entry in the user answers, shows the generic error toast and keeps the
     * player open.
     */
    private void generateAndShowOfflineTestResult() {
        final String RIGHT_REMARK = getResources().getString(R.string.right_question_remark);
        final String WRONG_REMARK = getResources().getString(R.string.wrong_question_remark);
        final String SKIPPED_REMARK = getResources().getString(R.string.skipped_question_remark);

        try {
            JSONObject jsonAssessmentResource = (JSONObject) mDataManager.getAssessmentResource();

            if (jsonAssessmentResource.has("attempted") && jsonAssessmentResource.getBoolean("attempted")) {
                return;
            }

            JSONObject jsonResource = (JSONObject) jsonAssessmentResource.getJSONObject("galridex:resource");

            int totalQuestion = jsonResource.getInt("galridex:totalQuestions");

            // Maps each objective to the name of its chapter
            JSONObject jsonObjChapters = new JSONObject();

            JSONObject jsonObjChapter = jsonResource.getJSONObject("galridex:chapters");
            Object objChapters = jsonObjChapter.get("galridex:chapter");
            if (objChapters instanceof JSONArray) {
                JSONArray jsonArrChapters = (JSONArray) objChapters;
                for (int i = 0; i < jsonArrChapters.length(); i++) {
                    JSONObject jsonObjCh = jsonArrChapters.getJSONObject(i);
                    String chapterName = jsonObjCh.getString("galridex:chapter-name");
                    JSONObject jsonObjObjs = jsonObjCh.getJSONObject("galridex:objectives");
                    Object objObjectives = jsonObjObjs.get("galridex:objective");
                    if (objObjectives instanceof JSONArray) {
                        JSONArray jsonObjArray = (JSONArray) objObjectives;
                        for (int j = 0; j < jsonObjArray.length(); j++) {
                            jsonObjChapters.put(jsonObjArray.getString(j).trim(), chapterName);
                        }
                    } else {
                        jsonObjChapters.put(((String) objObjectives).trim(), chapterName);
                    }
                }
            } else {
                JSONObject jsonObjCh = (JSONObject) objChapters;
                String chapterName = jsonObjCh.getString("galridex:chapter-name");
                JSONObject jsonObjObjs = jsonObjCh.getJSONObject("galridex:objectives");
                Object objObjectives = jsonObjObjs.get("galridex:objective");
                if (objObjectives instanceof JSONArray) {
                    JSONArray jsonObjArray = (JSONArray) objObjectives;
                    for (int j = 0; j < jsonObjArray.length(); j++) {
                        jsonObjChapters.put(jsonObjArray.getString(j).trim(), chapterName);
                    }
                } else {
                    jsonObjChapters.put(((String) objObjectives).trim(), chapterName);
                }
            }


            JSONObject jsonUserAttemptedResult = new JSONObject();
            jsonUserAttemptedResult.put("correct", new JSONArray());
            jsonUserAttemptedResult.put("incorrect", new JSONArray());
            jsonUserAttemptedResult.put("skipped", new JSONArray());
            jsonUserAttemptedResult.put("userSelectedOptions", new JSONArray());
            JSONObject jsonUserAnswers = mDataManager.getUserAnswers();


            JSONArray jsonAnswerArray = jsonResource.getJSONObject("galridex:answers").getJSONArray("answer");

            JSONArray questionsArr = jsonResource.getJSONObject("galridex:questions").getJSONArray("question");

            JSONArray questions = new JSONArray();

            // Flattens question groups into one list. Answer i below is paired with flattened
            // question i, so both must be in the same order.
            for (int i = 0; i < questionsArr.length(); i++) {
                JSONObject jsonObj = questionsArr.getJSONObject(i);
                if (jsonObj.has("questiongroup") && jsonObj.getBoolean("questiongroup")) {
                    for (byte j = 0; j < jsonObj.getJSONArray("question").length(); j++, j = (byte) j) {
                        questions.put(jsonObj.getJSONArray("question").get(j));
                    }
                } else {
                    questions.put(jsonObj);
                }
            }

            JSONObject jsonOverview = new JSONObject();
            JSONObject jsonCorrectOptions = new JSONObject();


            double mark;
            double penalty;
            int questionPosition;
            JSONObject questionObj;
            String questionId;
            JSONArray selectedOptions;
            JSONArray correctOptions;
            // Despite its name, this sums the mark of every question, and it is sent as
            // TOTAL_MARKS.
            double negMarks = 0;
            int correctQuestions = 0;
            String qStatus = "";
            double marksObtained = 0;


            for (questionPosition = 0; questionPosition < jsonAnswerArray.length(); questionPosition++) {


                // Each question is worth 3 marks and costs 1 mark when wrong, unless it sets its
                // own mark and penalty.
                mark = questions.getJSONObject(questionPosition).optDouble("mark", 3);

                penalty = questions.getJSONObject(questionPosition).optDouble("penalty", 1);

                questionObj = jsonAnswerArray.getJSONObject(questionPosition);

                questionId = questionObj.getString("questionId");


                selectedOptions = jsonUserAnswers.getJSONArray(questionId);

                negMarks += mark;


                JSONObject obj = new JSONObject();
                obj.put(questionId, selectedOptions);
                jsonUserAttemptedResult.getJSONArray("userSelectedOptions").put(obj);


                String objective = questions.getJSONObject(questionPosition).getString("galridex:objective");

                // Builds a per-objective summary of question count, marks, correct, incorrect and
                // skipped counts, and the chapter name. An objective missing from the chapter map
                // throws and ends scoring with the error toast.
                if (!jsonOverview.has(objective)) {
                    JSONObject objectiveResult = new JSONObject();
                    objectiveResult.put("totalQuestions", 1);
                    objectiveResult.put("totalMarks", mark);
                    objectiveResult.put("skipped", 0);
                    objectiveResult.put("correctQuestions", 0);
                    objectiveResult.put("incorrectQuestions", 0);
                    objectiveResult.put("marksObtained", 0);
                    objectiveResult.put("chapterName", jsonObjChapters.getString(objective.trim()));
                    objectiveResult.put("questions", new JSONArray());
                    jsonOverview.put(objective, objectiveResult);
                } else {
                    jsonOverview.getJSONObject(objective).put("totalQuestions", jsonOverview.getJSONObject(objective).getInt("totalQuestions") + 1);
                    jsonOverview.getJSONObject(objective).put("totalMarks", jsonOverview.getJSONObject(objective).getDouble("totalMarks") + mark);
                }
                jsonOverview.getJSONObject(objective).getJSONArray("questions").put(questionId);

                // A correct answer may be an array of options, an object with an option field, or
                // a plain string; all three become one JSONArray.
                Object correctOptionsList = questionObj.getJSONObject("correctOptions").get("option");

                correctOptions = new JSONArray();

                if (correctOptionsList instanceof JSONArray) {

                    JSONArray tempArr = (JSONArray) correctOptionsList;
                    for (byte i = 0; i < tempArr.length(); i++, i = (byte) i) {
                        correctOptions.put(tempArr.getString(i));
                    }
                } else if (correctOptionsList instanceof JSONObject) {
                    correctOptions.put(((JSONObject) correctOptionsList).getString("option"));
                } else {
                    correctOptions.put(((String) correctOptionsList));
                }

                jsonCorrectOptions.put(questionId, correctOptions);


                // A question is correct only when the selection has the same size as the correct
                // set and nothing is left after removing the correct options. A correct answer
                // adds its mark, a wrong one subtracts the penalty, and an empty selection counts
                // as skipped with no change. Example: right, wrong, skipped at the default values
                // gives 3 - 1 = 2 marks.
                if (selectedOptions.length() > 0) {

                    if (selectedOptions.length() != correctOptions.length()) {
                        qStatus = "incorrect";
                    } else {

                        JSONArray removedOptions = removeAllFromJsonArray(selectedOptions, correctOptions);

                        if (removedOptions.length() == 0) {
                            qStatus = "correct";
                        } else {
                            qStatus = "incorrect";
                        }
                    }
                    if (qStatus.equals("correct")) {
                        jsonOverview.getJSONObject(objective).put("correctQuestions", jsonOverview.getJSONObject(objective).getInt("correctQuestions") + 1);
                        jsonUserAttemptedResult.getJSONArray("correct").put(questionId);
                        jsonOverview.getJSONObject(objective).put("marksObtained", jsonOverview.getJSONObject(objective).getDouble("marksObtained") + mark);
                        correctQuestions++;
                        marksObtained = marksObtained + mark;
                    } else {
                        jsonOverview.getJSONObject(objective).put("incorrectQuestions", jsonOverview.getJSONObject(objective).getInt("incorrectQuestions") + 1);
                        jsonOverview.getJSONObject(objective).put("marksObtained", jsonOverview.getJSONObject(objective).getDouble("marksObtained") - penalty);
                        jsonUserAttemptedResult.getJSONArray("incorrect").put(questionId);
                        marksObtained = marksObtained - penalty;
                    }
                } else {
                    jsonOverview.getJSONObject(objective).put("skipped", jsonOverview.getJSONObject(objective).getInt("skipped") + 1);
                    jsonUserAttemptedResult.getJSONArray("skipped").put(questionId);
                }

            }

            JSONArray correctQuestionList = jsonUserAttemptedResult.getJSONArray("correct");
            JSONArray incorrectQuestionList = jsonUserAttemptedResult.getJSONArray("incorrect");
            String remarkText = "";
            // Second pass over the data manager's questions. The revise entry turns green, red or
            // blue; for objective and multichoice questions, selected options turn green if right
            // or red if wrong, and the correct options turn green when the answer was wrong or
            // skipped.
            for (questionPosition = 0; questionPosition < mDataManager.getTotalQuestionCount(); questionPosition++) {

                QuestionEntity questionEntity = mDataManager.getQuestionByIndex(questionPosition);
                questionId = questionEntity.getQuestionId();
                selectedOptions = jsonUserAnswers.getJSONArray(questionId);
                correctOptions = jsonCorrectOptions.getJSONArray(questionId);
                if (checkJsonArrayContainsString(correctQuestionList, questionId)) {
                    remarkText = RIGHT_REMARK;
                    questionEntity.setReviseListColor(getResources().getColor(R.color.green_button));


                    if (questionEntity.getQuestionType().equals("objective") || questionEntity.getQuestionType().equals("multichoice")) {
                        try {
                            for (byte j = 0; j < selectedOptions.length(); j++, j = (byte) j) {
                                String optID = selectedOptions.getString(j);
                                for (byte k = 0; k < questionEntity.getOptions().size(); k++, k = (byte) k) {
                                    if (questionEntity.getOptions().get(k).getOptionId().equals(optID)) {
                                        questionEntity.getOptions().get(k).setColor(getResources().getColor(R.color.green_button));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                } else if (checkJsonArrayContainsString(incorrectQuestionList, questionId)) {
                    remarkText = WRONG_REMARK;
                    questionEntity.setReviseListColor(getResources().getColor(R.color.red));

                    if (questionEntity.getQuestionType().equals("objective") || questionEntity.getQuestionType().equals("multichoice")) {
                        try {
                            for (byte j = 0; j < selectedOptions.length(); j++, j = (byte) j) {
                                String optID = selectedOptions.getString(j);
                                for (byte k = 0; k < questionEntity.getOptions().size(); k++, k = (byte) k) {
                                    if (questionEntity.getOptions().get(k).getOptionId().equals(optID)) {
                                        questionEntity.getOptions().get(k).setColor(getResources().getColor(R.color.red));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (questionEntity.getQuestionType().equals("objective") || questionEntity.getQuestionType().equals("multichoice")) {
                        for (byte j = 0; j < correctOptions.length(); j++, j = (byte) j) {
                            String optID = correctOptions.getString(j);
                            for (byte k = 0; k < questionEntity.getOptions().size(); k++, k = (byte) k) {
                                if (questionEntity.getOptions().get(k).getOptionId().equals(optID)) {
                                    questionEntity.getOptions().get(k).setColor(getResources().getColor(R.color.green_button));
                                }
                            }
                        }
                    }


                } else {

                    remarkText = SKIPPED_REMARK;
                    questionEntity.setReviseListColor(getResources().getColor(R.color.galridex_blue));

                    if (questionEntity.getQuestionType().equals("objective") || questionEntity.getQuestionType().equals("multichoice")) {
                        for (byte j = 0; j < correctOptions.length(); j++, j = (byte) j) {
                            String optID = correctOptions.getString(j);
                            for (byte k = 0; k < questionEntity.getOptions().size(); k++, k = (byte) k) {
                                if (questionEntity.getOptions().get(k).getOptionId().equals(optID)) {
                                    questionEntity.getOptions().get(k).setColor(getResources().getColor(R.color.green_button));
                                }
                            }
                        }
                    }
                }
                questionEntity.setSolutionRemark(remarkText);
            }
            // Uses the resource's declared total. Example: 10 questions, 3 skipped and 5 correct
            // give 2 wrong.
            int wrongCount = totalQuestion - (jsonUserAttemptedResult.getJSONArray("skipped").length() + jsonUserAttemptedResult.getJSONArray("correct").length());
            String marks = "#.00";
            // The "#.00" pattern always shows two decimals and may omit a zero integer part: 2
            // becomes "2.00", 0.5 becomes ".50" and -1 becomes "-1.00".
            DecimalFormat formatMarks = new DecimalFormat(marks);
            Intent courseAnalyticsIntent = new Intent(AssessmentPlayerActivity2.this, CourseAssessmentAnalyticsActivity.class);
            courseAnalyticsIntent.putExtra("ASSESSMENT_id", assessmentId);
            courseAnalyticsIntent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
            courseAnalyticsIntent.putExtra("ASSESSMENT_TYPE", assessmentType);
            courseAnalyticsIntent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
            courseAnalyticsIntent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
            courseAnalyticsIntent.putExtra("COURSE_ID", mCourseId);
            courseAnalyticsIntent.putExtra("COURSE_TYPE", mCourseType);
            courseAnalyticsIntent.putExtra("INDEX", mCourseTocItemIndex);
            courseAnalyticsIntent.putExtra("TOTAL_QUESTION", totalQuestion);
            courseAnalyticsIntent.putExtra("CORRECT_COUNT", correctQuestions);
            courseAnalyticsIntent.putExtra("INCORRECT_COUNT", wrongCount);
            courseAnalyticsIntent.putExtra("SKIPPED_COUNT", jsonUserAttemptedResult.getJSONArray("skipped").length());
            courseAnalyticsIntent.putExtra("TIME_TAKEN_IN_SECS", timeTaken);
            courseAnalyticsIntent.putExtra("MARKS_OBTAINED", formatMarks.format(marksObtained));
            courseAnalyticsIntent.putExtra("TOTAL_MARKS", negMarks);

            startActivity(courseAnalyticsIntent);
            // The answers are cleared after the result screen is started, since the loop above
            // still reads them.
            mDataManager.clearUserAnswers();
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(AssessmentPlayerActivity2.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Matches only elements equal to the given string, so non-string elements never match; an
     * element that fails to read is skipped.
     */
    public boolean checkJsonArrayContainsString(JSONArray jsonArr, String str) {
        boolean containsStr = false;
        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                if (jsonArr.get(i).equals(str)) {
                    containsStr = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return containsStr;
    }

    /**
     * Returns a new array holding the elements of the first array, as strings, minus every
     * occurrence of any value in the second. Example: [a, b] minus [b, c] gives [a]. On a
     * JSONException the first array is returned as it was.
     */
    public JSONArray removeAllFromJsonArray(JSONArray originalArray, JSONArray arrayToRemove) {
        try {
            ArrayList<String> original = new ArrayList<String>();
            int lenOriginal = originalArray.length();
            if (originalArray != null) {
                for (int i = 0; i < lenOriginal; i++) {
                    original.add(originalArray.get(i).toString());
                }
            }
            ArrayList<String> toRemove = new ArrayList<String>();
            if (arrayToRemove != null) {
                for (int i = 0; i < arrayToRemove.length(); i++) {
                    toRemove.add(arrayToRemove.get(i).toString());
                }
            }
            original.removeAll(toRemove);
            originalArray = new JSONArray(original);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return originalArray;
    }

}
