/*
 * Shows one course PDF item full-screen and tracks reading time while it is open. onCreate reads
 * the item's ids, password, path and flags from the launching intent or from CourseDecryptManager,
 * then loads the PDF either from a content URI read into memory or from a file path. Each page
 * change from the PDFView updates the seek bar and page label and moves the watermark, and each
 * tap slides the toolbar and bottom bar out or back in. From onResume to onPause a 15-second Timer
 * reports reading time to the server, or stores it in SessionUtility when offline. Next/previous
 * navigation goes out as a local broadcast, and the options menu offers discussions (with a count
 * fetched in the background) and a download or share action.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import ly.count.android.sdk.Countly;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All reader state lives in these fields, which onCreate fills from the launching intent; the
 * timer, menu callbacks and listeners read them later.
 */
public class CoursePdfPlayerActivity extends AppCompatActivity {

    /**
     * Either a content URI string or a filesystem path; a "content" prefix selects the in-memory
     * loading branch, and a path containing "open_book" is loaded without a password and shared
     * from local storage instead of downloaded from the server.
     */
    private String mFinalBookPath = "";
    private PDFView pdfView;

    /**
     * Password handed to the PDF loader; its emptiness also selects where the item's data comes
     * from when the intent has FROM_NOTIFICATION.
     */
    String pass = "";
    /**
     * Decides whether onPrepareOptionsMenu shows the print_pdf item.
     */
    private boolean allowDownload;

    String mTitle = "";
    /**
     * "first" hides the previous link and separator, "last" hides the next link and separator; any
     * other value shows both links.
     */
    private String mItemIndexInToc = "";
    private boolean isDownloaded;
    private boolean isCompleted = false;
    private boolean allowDiscussions = true;
    private String mCourseType;
    /**
     * Starts true, so the first tap hides the bars; toggleActionBar flips it on each tap.
     */
    public boolean sIsFullScreen = true;

    /**
     * When true, startTimer and stopTimerTask return at once, so no reading time is recorded for
     * sample items.
     */
    public boolean isSample = false;
    private boolean isItemDownloadable = false;
    private boolean allowWaterMark = false;
    private TextView mWatermarkTextView;
    private LinearLayout mBottomContainer;
    private LinearLayout mToolBarContainer;
    private TextView mNextItemView;
    private TextView mPrevItemView;
    private Toolbar mToolbar;

    private SessionUtility mPrefs;

    private ProgressBar mProgressBar;

    private String mItemId = "";
    private String mCourseId = "";

    /**
     * Non-null only between startTimer and stopTimerTask; stopTimerTask nulls it after cancelling.
     */
    Timer timer;
    TimerTask timerTask;
    final Handler handler = new Handler();
    /**
     * Written on the background thread of getDiscussionCountInBackground and read by
     * onPrepareOptionsMenu after the menu is invalidated.
     */
    private int discussionCount = 0;
    /**
     * Reused on every timer tick; the same two keys are overwritten each time rather than
     * accumulating.
     */
    Map<String, String> inputMap = new HashMap<>();
    /**
     * Page to open first, 0 unless restored from the saved "current_page" value; it is passed to
     * defaultPage in both loading branches.
     */
    private int mCurrentPage = 0;

    private TextView mPageNumberView;

    private AppCompatSeekBar mSeekBar;


    /**
     * Called from onResume; the first report comes after 15 seconds and then every 15 seconds, so
     * each tick stands for 15 seconds of reading.
     */
    public void startTimer() {
        if(isSample)
            return;
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer: first run after 15 seconds, then every 15 seconds
        timer.schedule(timerTask, 15 * 1000, 15 * 1000);
    }

    /**
     * Cancels and clears the timer, so the calls from onPause, onBackPressed, onDestroy and the
     * next/prev links can repeat without effect after the first.
     */
    public void stopTimerTask() {
        if(isSample)
            return;
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Each tick starts a new thread that either records the 15 seconds locally or posts them,
     * depending on connectivity at that moment.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Offline: adds 15 seconds to the item's stored progress and to the
                        // course's session time.
                        if (!Utility.isInternetConnected(CoursePdfPlayerActivity.this)) {
                            mPrefs.updateCourseProgress(mCourseId,mItemId,15);
                            mPrefs.updateCourseAnalyticsSessionTime(mCourseId,15);
                        } else {
                            // Online: posts itemId and time "15" to
                            // /courses/<courseId>/time/update; if the post throws, the exception
                            // is only printed and nothing is written to SessionUtility.
                            inputMap.put("itemId", mItemId);
                            inputMap.put("time", "15");
                            try {
                                ApiClient.doPostRequest(("/courses" + "/" + mCourseId + "/time/update"), inputMap);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }

        };
    }

    /**
     * Moves the watermark to a random top-left margin when watermarks are allowed; it is also
     * called on every page change, so the mark moves as pages turn.
     */
    public void showWaterMark() {

        if (allowWaterMark) {
            Random rand = new Random();
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            // Left margin is drawn from [0, two thirds of the screen width) and top margin from
            // [0, height minus 65); on a 1080x1920 screen that is below 720 and below 1855 pixels.
            int width = rand.nextInt((displaymetrics.widthPixels * 2) / 3);
            int height = rand.nextInt(displaymetrics.heightPixels - 65);
            if (height < 0) {
                height = 10;
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(width, height, 0, 0);

            mWatermarkTextView.setLayoutParams(params);
            mWatermarkTextView.setVisibility(View.VISIBLE);
        }
    }


    @Override

    public void onSaveInstanceState(Bundle savedState) {

        // Saves the current page so that a recreated activity reopens on it through mCurrentPage
        // and defaultPage.
        super.onSaveInstanceState(savedState);

        if (pdfView != null) {
            savedState.putInt("current_page", pdfView.getCurrentPage());
        }
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and screen recordings; the
        // keep-screen-on flag stops the display sleeping while reading.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_course_pdf_player);

        pdfView = findViewById(R.id.pdfView);
        View mView = findViewById(R.id.view_seperator);
        mNextItemView = findViewById(R.id.next_item_label);
        mPrevItemView =  findViewById(R.id.prev_item_label);
        mWatermarkTextView =  findViewById(R.id.water_mark_text_view);
        mToolbar = findViewById(R.id.toolbar);
        mBottomContainer =  findViewById(R.id.bottom_container);
        mToolBarContainer =  findViewById(R.id.toolbar_container);
        mSeekBar = findViewById(R.id.pdf_reader_seek_bar);
        mProgressBar =  findViewById(R.id.progress_bar);
        mPageNumberView =  findViewById(R.id.pageNumber);
        // The page label stays hidden until show() makes it visible at the end of its slide-in
        // animation.
        mPageNumberView.setVisibility(View.INVISIBLE);

        // On recreation the saved page replaces the default 0 before the PDF is configured below.
        if (savedInstanceState != null) {
            mCurrentPage = savedInstanceState.getInt("current_page");
        }

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }


        // The broadcast is sent before finish() so that its receiver can open the next item;
        // isCompleted is passed as the flag that enables the next item.
        mNextItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCourseItem(mItemId, "next", isCompleted);
                stopTimerTask();
                finish();
            }
        });
        // Going back never asks for the next item to be enabled, so false is passed.
        mPrevItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCourseItem(mItemId, "prev", false);
                stopTimerTask();
                finish();
            }
        });


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent mIntent = getIntent();

        mPrefs = SessionUtility.getInstance(this);

        // With no stored phone the watermark shows the email alone; otherwise phone and email go
        // on two lines through HTML.
        if (mPrefs.isLoggedIn()) {

            String newString = mPrefs.getUserInfoByStringKey("phone");
            if (newString.isEmpty()) {
                mWatermarkTextView.setText(mPrefs.getUseremailWithoutAlias());
            } else {
                String mData = "<p>" + newString + "<br>" +
                        mPrefs.getUseremailWithoutAlias() + "</p>";
                mWatermarkTextView.setText(Html.fromHtml(mData));
            }
            showWaterMark();
        }
        mTitle = mIntent.getStringExtra("TITLE");
        getSupportActionBar().setTitle(mTitle);
        mItemId = mIntent.getStringExtra("ITEM_ID");
        mCourseId = mIntent.getStringExtra("COURSE_ID");
        mItemIndexInToc = mIntent.getStringExtra("INDEX");
        isDownloaded = mIntent.getBooleanExtra("IS_DOWNLOADED", false);
        isSample = mIntent.getBooleanExtra("IS_SAMPLE", false);
        allowWaterMark = mIntent.getBooleanExtra("ALLOW_WATER_MARK", false);
        // allowDiscussions stays true unless the intent carries an explicit value.
        if (mIntent.hasExtra("ALLOW_DISCUSSION")) {
            allowDiscussions = mIntent.getBooleanExtra("ALLOW_DISCUSSION", true);
        }
        if (!mIntent.getBooleanExtra("IS_COMPLETED", false)) {
            isCompleted = true;
        }
        mCourseType = mIntent.getStringExtra("COURSE_TYPE");

        if (mIntent.hasExtra("IS_ITEM_DOWNLOADABLE")) {
            isItemDownloadable = mIntent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false);
        }

        // A FROM_NOTIFICATION intent with a non-empty PASS takes PATH and ALLOW_DOWNLOAD from
        // extras, while one with an empty PASS takes password, download flag and path from
        // CourseDecryptManager; any other intent supplies all three directly.
        if (mIntent.hasExtra("FROM_NOTIFICATION")) {
            pass = mIntent.getStringExtra("PASS");
            if (!pass.isEmpty()) {
                mFinalBookPath = mIntent.getStringExtra("PATH");
                allowDownload = mIntent.getBooleanExtra("ALLOW_DOWNLOAD", false);
                // An empty PATH falls back to <base path>/<user id>/<item id>.pdf; for base "/b",
                // user "u" and item "i" that is "/b/u/i.pdf".
                if (mFinalBookPath.isEmpty()) {
                    mFinalBookPath = mPrefs.getDownloadedBooksBasePath(mCourseType);
                    mFinalBookPath = mFinalBookPath + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + mItemId + ".pdf";
                }

            } else {
                // The manager is looked up by course id and the COURSE_PATH extra, then queried by
                // item id for password, download permission and file path.
                CourseDecryptManager decryptManager = CourseDecryptManager.getInstance(mCourseId, mIntent.getStringExtra("COURSE_PATH"));
                pass = decryptManager.getPdfPasswordById(mItemId);
                allowDownload = decryptManager.isAllowDownLoad(mItemId);
                mFinalBookPath = decryptManager.getPdfFilePathById(mItemId);
            }
        } else {
            pass = mIntent.getStringExtra("PASS");
            mFinalBookPath = mIntent.getStringExtra("PATH");
            allowDownload = mIntent.getBooleanExtra("ALLOW_DOWNLOAD", false);
        }
        // When isCompleted is set, the item is marked enabled in SessionUtility.
        if (isCompleted) {
            mPrefs.enableCourseItem(mCourseId, mItemId);
        }

        if (mItemIndexInToc.equals("first")) {
            mPrevItemView.setVisibility(View.GONE);
            mView.setVisibility(View.GONE);
        } else if (mItemIndexInToc.equals("last")) {
            mNextItemView.setVisibility(View.GONE);
            mView.setVisibility(View.GONE);
        }

        try {
            // For a content URI the whole file is read into a byte array through a file descriptor
            // and loaded with fromBytes; any failure here shows the error toast.
            if (mFinalBookPath.startsWith("content")) {
                ParcelFileDescriptor parcelFileDescriptor;
                try {
                    parcelFileDescriptor = getContentResolver().openFileDescriptor(Uri.parse(mFinalBookPath), "rw");
                    byte[] b;
                    // Closing this stream also closes the descriptor it wraps, so
                    // try-with-resources releases both.
                    try (FileInputStream fileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor)) {
                        b = IOUtils.toByteArray(fileInputStream);
                    }
                    // In this branch the password is always applied, whatever the URI contains.
                    pdfView.fromBytes(b)
                            .password(pass).enableSwipe(true)
                            .swipeHorizontal(true).enableDoubletap(true).swipeHorizontal(true)
                            .pageSnap(true)
                            .autoSpacing(true)
                            .pageFling(true)
                            .defaultPage(mCurrentPage)
                            .enableDoubletap(true)
                            .onPageChange(new OnPageChangeListener() {
                                @Override
                                public void onPageChanged(int page, int pageCount) {
                                    updatePageNumView(page);
                                    // The maximum is pageCount - 1 so the seek bar progress equals
                                    // the zero-based page index; a 10-page PDF gives the range 0
                                    // to 9.
                                    mSeekBar.setMax(pageCount - 1);
                                    mSeekBar.setProgress(page);
                                    showWaterMark();
                                }
                            }).onTap(new OnTapListener() {
                        @Override
                        public boolean onTap(MotionEvent e) {
                            toggleActionBar();
                            // Returning false reports the tap as not consumed, leaving the
                            // viewer's own tap handling in place.
                            return false;
                        }
                    }).load();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(CoursePdfPlayerActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            } else {
                // A failure in this branch reaches the outer catch and is only printed, with no
                // toast.
                PDFView.Configurator pdfConfigurator = pdfView.fromFile(new File(mFinalBookPath));
                // Paths containing "open_book" are opened without a password.
                if (!mFinalBookPath.contains("open_book")) {
                    pdfConfigurator.password(pass);
                }
                pdfConfigurator.enableSwipe(true)
                        .swipeHorizontal(true)
                        .enableDoubletap(true)
                        .swipeHorizontal(true)
                        .pageSnap(true)
                        .autoSpacing(true)
                        .pageFling(true)
                        .defaultPage(mCurrentPage)
                        .enableDoubletap(true)
                        .onPageChange(new OnPageChangeListener() {
                            @Override
                            public void onPageChanged(int page, int pageCount) {
                                updatePageNumView(page);
                                mSeekBar.setMax(pageCount - 1);
                                mSeekBar.setProgress(page);
                                showWaterMark();
                            }
                        }).onTap(new OnTapListener() {
                    @Override
                    public boolean onTap(MotionEvent e) {
                        toggleActionBar();
                        return false;
                    }
                })
                        .load();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // While dragging, only the page label follows the thumb; the viewer jumps once, on
        // release, through goToPage.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    updatePageNumView(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                goToPage(seekBar.getProgress());
            }
        });

        // The discussion count is fetched only when the user is logged in, online and discussions
        // are allowed.
        if (mPrefs.isLoggedIn() && Utility.isInternetConnected(CoursePdfPlayerActivity.this) && allowDiscussions) {
            getDiscussionCountInBackground();
        }
        // Logs a LEVEL_START analytics event named "Course Pdf player" on each creation.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Course Pdf player");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);

    }

    /**
     * Asks for one activity (limit 1, skip 0) for this course item, since only the "total" field
     * is used; a missing total counts as 0.
     */
    private void getDiscussionCountInBackground() {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Starts from a NULL_STATUS_CODE response, so a request that throws falls through
                // to the non-200 branch and returns null.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> map = new HashMap<>();
                map.put("limit", "1");
                map.put("skip", "0");
                map.put("courseId", mCourseId);
                map.put("courseItemId", mItemId);
                try {
                    response = ApiClient.doGetRequest("activities/organization/" + ApplicationLevel.getInstance().getOrgId(), map, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject responseObject = new JSONObject(response.getResponse());
                        discussionCount = responseObject.optInt("total", 0);
                        return "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    return null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(String r) {
                super.onPostExecute(r);
                // Only a successful fetch invalidates the menu, which reruns onPrepareOptionsMenu
                // to show the new count.
                if (r != null && r.equalsIgnoreCase("true")) {
                    invalidateOptionsMenu();
                }
            }
        }.execute(null, null, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Countly's onStart here pairs with its onStop in onStop, each guarded by the same check.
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
     * Runs on every menu invalidation, so the download and discussion items and the count badge
     * follow the current field values.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (allowDownload) {
            menu.findItem(R.id.print_pdf).setVisible(true);
        } else {
            menu.findItem(R.id.print_pdf).setVisible(false);
        }
        if (allowDiscussions) {
            menu.findItem(R.id.discussion_action_button).setVisible(true);
            View count = menu.findItem(R.id.discussion_action_button).getActionView();
            TextView mDiscussionCountView = count.findViewById(R.id.discussion_count);
            // The badge is shown only for a count above 0; otherwise it is removed from layout.
            if (discussionCount > 0) {
                mDiscussionCountView.setVisibility(View.VISIBLE);
                mDiscussionCountView.setText(Integer.toString(discussionCount));
            } else {
                mDiscussionCountView.setVisibility(View.GONE);
            }
            // The listener is set on the action view itself, since clicks on a custom action view
            // do not reach onOptionsItemSelected.
            count.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent discussionIntent = new Intent(CoursePdfPlayerActivity.this, CourseItemDiscussionActivity.class);
                    discussionIntent.putExtra("ITEM_ID", mItemId);
                    discussionIntent.putExtra("ITEM_TITLE", mTitle);
                    discussionIntent.putExtra("COURSE_ID", mCourseId);
                    discussionIntent.putExtra("IS_SAMPLE", isSample);
                    startActivity(discussionIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            });
        } else {
            menu.findItem(R.id.discussion_action_button).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.course_pdf_player_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.print_pdf:
                // Other items ask the server for a download URL; "open_book" files are shared from
                // local storage through the FileProvider authority "<package>.provider".
                if (!mFinalBookPath.contains("open_book")) {
                    new GetItemUrlFromServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    File file = new File(mFinalBookPath);
                    Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                    // When the local file is missing, nothing happens.
                    if (file.exists()) {
                        intentShareFile.setType("application/pdf");
                        intentShareFile.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file));
                        intentShareFile.putExtra(Intent.EXTRA_SUBJECT, mTitle);
                        intentShareFile.putExtra(Intent.EXTRA_TEXT, mTitle);
                        startActivity(Intent.createChooser(intentShareFile, "Share File"));
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends an in-process broadcast with the current item id, "next" or "prev", and the enable
     * flag; the activity that receives it opens the target item.
     */
    private void openCourseItem(String currentItemId, String action, boolean isEnabledNextItem) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", currentItemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", isEnabledNextItem);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // Sets CourseTocActivity's static refresh flag so that screen reloads its items.
        if (isCompleted) {
            CourseTocActivity.sRefreshItemFlag = true;
        }
        stopTimerTask();
        // When this is the only activity in the task, the course contents screen is started first
        // so back leads there instead of out of the app.
        if (Utility.isLastActivityInStack(this)) {
            String mPackageName = getResources().getString(R.string.packageName);
            Intent mPlayerIntent = new Intent(this, CourseTocActivity.class);
            mPlayerIntent.putExtra("IS_DOWNLOADED", isDownloaded);
            mPlayerIntent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
            mPlayerIntent.putExtra("TITLE", "");
            mPlayerIntent.putExtra("COURSE_ID", mCourseId);
            // The course type sent to the contents screen depends on substrings of the packageName
            // string resource, falling back to the type this activity received.
            if(mPackageName.contains("suraasa"))
                mPlayerIntent.putExtra("COURSE_TYPE", "gamified");
            else if(mPackageName.contains("idams"))
                mPlayerIntent.putExtra("COURSE_TYPE", "sdcard");
            else
                mPlayerIntent.putExtra("COURSE_TYPE", mCourseType);
            mPlayerIntent.putExtra("IS_SAMPLE", false);
            startActivity(mPlayerIntent);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the timer here means reading time is counted only while the activity is in the
        // foreground.
        stopTimerTask();
        // The keep-screen-on flag is set again in onResume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Re-adds the flag cleared in onPause and restarts time reporting.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startTimer();
    }

    @Override
    public void onDestroy() {
        // Stops the timer so no task runs after the activity is gone.
        stopTimerTask();
        super.onDestroy();
    }

    /**
     * Shows a one-based page number against the total; page index 0 of a 12-page PDF shows "1 /
     * 12".
     */
    @SuppressLint("SetTextI18n")
    private void updatePageNumView(int pageNum) {
        if (pdfView == null) {
            return;
        }
        mPageNumberView.setText(String.format("%d / %d", pageNum + 1, pdfView.getPageCount()));
    }


    /**
     * Out-of-range pages are ignored; a valid page moves both the seek bar and the viewer, with
     * animation.
     */
    private void goToPage(int page) {
        if (pdfView == null) {
            return;
        }
        if (page >= 0 && page < pdfView.getPageCount()) {
            mSeekBar.setProgress(page);
            pdfView.jumpTo(page, true);
        }
    }

    /**
     * Each tap alternates between hide() and show(), and sIsFullScreen tracks which one ran last.
     */
    public void toggleActionBar() {
        if (sIsFullScreen) {
            sIsFullScreen = false;
            hide();
        } else {
            sIsFullScreen = true;
            show();
        }
    }

    /**
     * Returns at once when the toolbar is already invisible, so a repeat call does not replay the
     * animation.
     */
    public void hide() {

        if (getSupportActionBar() != null) {

            if (mToolBarContainer.getVisibility() == View.INVISIBLE) {
                return;
            }

            // Slides the toolbar up by its own height and, below, the bottom bar down by its
            // height, each over 200 ms.
            TranslateAnimation animt = new TranslateAnimation(0, 0, 0, -mToolBarContainer.getHeight());
            animt.setDuration(200);
            animt.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Visibility changes only when the slide ends, so the movement is seen;
                    // INVISIBLE keeps the view's layout space.
                    mToolBarContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

            });
            mToolBarContainer.startAnimation(animt);

            TranslateAnimation bottomTrans = new TranslateAnimation(0, 0, 0, mBottomContainer.getHeight());
            bottomTrans.setDuration(200);
            bottomTrans.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The page label disappears as soon as the bottom bar starts moving.
                    mPageNumberView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSeekBar.setVisibility(View.INVISIBLE);
                    mBottomContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mBottomContainer.startAnimation(bottomTrans);
        }
    }

    /**
     * Reverses hide(): both bars slide back in from offsets equal to their heights.
     */
    public void show() {
        if (getSupportActionBar() != null) {

            TranslateAnimation animt = new TranslateAnimation(0, 0, -mToolBarContainer.getHeight(), 0);
            animt.setDuration(200);
            animt.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {
                    // The containers become visible when the animation starts, so the slide-in
                    // itself can be seen.
                    mToolBarContainer.setVisibility(View.VISIBLE);
                }
            });
            mToolBarContainer.startAnimation(animt);

            TranslateAnimation bottomTrans = new TranslateAnimation(0, 0, mBottomContainer.getHeight(), 0);
            bottomTrans.setDuration(200);
            bottomTrans.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mBottomContainer.setVisibility(View.VISIBLE);
                    mSeekBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The page label reappears only after the bottom bar has slid fully in.
                    mPageNumberView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mBottomContainer.startAnimation(bottomTrans);
        }
    }

    /**
     * Shows the progress bar, GETs courses/<courseId>/pdfs/<itemId>/download, reads its "url"
     * field and opens it with ACTION_VIEW; a non-200 status, a thrown request or a missing or
     * unparsable "url" all give "false" and the error toast.
     */
    private class GetItemUrlFromServer extends AsyncTask<Void, Void, String> {

        /**
         * Set only on success and read only when the status is "true".
         */
        String url2;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> map = new HashMap<>();
            String urlSuffix = "courses/" + mCourseId + "/pdfs/" + mItemId + "/download";
            try {
                response = ApiClient.doGetRequest(urlSuffix, map);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject responseObject = new JSONObject(response.getResponse());
                    url2 = responseObject.getString("url");
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            mProgressBar.setVisibility(View.GONE);
            // doInBackground returns only "true" or "false", so status is never null here.
            if (status.equals("true")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url2));
                startActivity(i);
            } else {
                Toast.makeText(CoursePdfPlayerActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
