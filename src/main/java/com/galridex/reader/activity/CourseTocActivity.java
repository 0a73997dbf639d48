/*
 * Shows a course's table of contents and, depending on the course, a report tab and a discussion
 * tab in a ViewPager. onCreate works out the course id, type and storage path from either the
 * launching extras or a VIEW deep link, then starts LoadCourseDetailTask. That task fills the
 * shared fields (item list, progress, credits, discussion circle, scheduling dates) on a worker
 * thread from one of three sources: preview JSON in the intent, a decrypted downloaded package, or
 * the server response or its saved copy. Only after it reports "true" does onPostExecute build
 * CourseHomePagerAdapter, which copies those fields into fragment arguments. A local broadcast
 * receiver then routes item-open requests either to the registered CourseListener or to the
 * discussion tab.
 */
package com.galridex.reader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.fragments.CourseReportFragment;
import com.galridex.reader.fragments.CourseTocFragment2;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.NoSuchPaddingException;

import ly.count.android.sdk.Countly;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nested task writes most of these fields from its worker thread. The pager adapter reads them
 * only after onPostExecute, so fragments always see the finished parse of the latest load.
 */
@SuppressWarnings("deprecation")
public class CourseTocActivity extends AppCompatActivity {
    /**
     * The same literal is written inline by saveCourseTocJson and read inline in the offline
     * branch of doInBackground; this constant is not referenced inside the class.
     */
    public static final String COURSE_TOC_JSON = "course_toc.json";
    /**
     * Holds at most one live load; loadCourseDetailTask cancels any previous instance before
     * replacing it, and onDestroy cancels it.
     */
    private LoadCourseDetailTask mLoadCourseDetailTask;
    private final ExecutorService mLoadExecutor = Executors.newSingleThreadExecutor();
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Checked in onResume: when true it is cleared first and, if online, the course is reloaded,
     * so each set causes at most one reload. onDestroy also clears it.
     */
    public static boolean sRefreshItemFlag = false;
    /**
     * Checked when the pager returns to page 0; when true it is cleared and the course is reloaded
     * once.
     */
    public static boolean sRefreshItemAfterDiscussion = false;
    /**
     * Comes from the COURSE_ID extra, or for a deep link from the last path segment with ".spk"
     * removed. It keys storage paths, the API URL and the report lookups.
     */
    private String mCourseID = "";
    private String mSampleSections;
    private String mCourseTitle = "";
    /**
     * Raw string of added item ids. Items are flagged new with String.contains, so an id that is a
     * substring of another listed id also matches.
     */
    private String newItems;
    /**
     * This same list instance is put into the home fragment's arguments; each parse clears and
     * refills it rather than replacing it.
     */
    private ArrayList<CourseTocEntity> mCourseTocItems = new ArrayList<>();
    private boolean isDownloaded;
    private boolean isItemDownloadable;
    private boolean isSample;
    private boolean isCompleted = false;
    /**
     * Pre- and post-course percentages come from the report's preCoursePercent and
     * postCoursePercent, and default to 0.
     */
    private int mPreCoursePercentage = 0;
    private int mPostCoursePercentage = 0;
    /**
     * Integer percent of non-label items marked completed, computed at the end of parseResponse.
     */
    private int mCourseProgress = 0;
    /**
     * True for gamified course types or when the org flag is on; the report's per-item "enabled"
     * value is then honoured, otherwise every reported item is enabled.
     */
    private boolean isControlledFlowEnabled;
    /**
     * For a content-URI storage root this holds the root URI string itself; for a file root it is
     * base/userId/courseId, or a matching folder found by name.
     */
    private String mCoursePath = "";
    private String mCourseType;
    private ProgressBar mProgressBar;
    private String mDiscussionCircleId = "";
    private String mTotalTimeSpent;
    private String mCourseCredits;
    /**
     * Set only when the storage root is a content URI; it is passed to CourseDecryptManager for
     * "sdcard" courses.
     */
    private DocumentFile mCourseFile;
    /**
     * Replaced with the broadcast's ACTION when it contains "discussion", then passed to the
     * discussion fragment as DISCUSSION_TYPE.
     */
    private String mDiscussionType = "startdiscussion";
    private String mCurrentItemId = "";
    private Toolbar mToolbar;
    private CourseDecryptManager mDecryptManager;
    private CourseHomePagerAdapter mPagerAdapter;
    /**
     * Cached map of item id to download status, loaded lazily by refreshTocJson and reused by
     * getCourseItemDownloadStatus for every item in a parse.
     */
    private JSONObject tocJsonObj;
    private boolean isDiscussionEnabled;
    private SessionUtility mPrefs;
    private ApplicationLevel mApp;
    /**
     * Makes the offline analytics session start at most once, whether it is triggered from onStart
     * or from parseResponse when the title first arrives.
     */
    private boolean isAnalyticsSessionStarted = false;
    /**
     * When true, the next getCourseItemDownloadStatus call clears it and reloads the status file
     * from disk instead of using the cache.
     */
    public static boolean sRefreshCourseTocJson = false;
    /**
     * Starts true and is recomputed by every parse as the course's own allowDiscussions flag
     * combined with the org-level courseDiscussions flag.
     */
    private boolean allowDiscussion = true;
    private boolean isDiscussionEnabledInOrg = false;
    private boolean isContentScheduling = false;
    private String mContentSchedulingType;
    /**
     * Server millisecond timestamps read only when content scheduling is on; nowDate is the
     * server's current time and startDate is the enrolment start from the report.
     */
    private long nowDate,startDate;
    private boolean isCertificate = false;
    private boolean isCertificateIssued = false;

    /**
     * Lets callers such as the fragments check whether drip locking applies before they explain a
     * locked item.
     */
    public boolean isContentScheduling() {
        return isContentScheduling;
    }

    /**
     * Builds the unlock time shown to the user. Fixed-date courses use the item's dripDate;
     * otherwise the time is startDate plus dripDays whole days, matching the lock test in
     * getCourseTocItems.
     */
    public void showContentSchedulingToast(CourseTocEntity entity) {
        String text;
        if (mContentSchedulingType.equalsIgnoreCase("fixedDates")) {
            text = getString(R.string.content_scheuling_toast, Utility.getDateFromTimeInMillies(entity.getDripdate(), "yyyy-MM-dd HH:mm"));
        } else {
            // The long cast keeps the product in 64-bit arithmetic: 25 days is 2,160,000,000 ms,
            // which exceeds the int maximum of 2,147,483,647.
            text = getString(R.string.content_scheuling_toast, Utility.getDateFromTimeInMillies(startDate+((long) entity.getDripDays()*24*60*60*1000), "yyyy-MM-dd HH:mm"));
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }


    /**
     * Implemented by whatever registers through setListener; it receives item-open requests that
     * are not discussion actions.
     */
    public interface CourseListener {
        void openCourseItem(String id, String type, boolean canOpenNext);
    }

    private CourseListener listener;

    /**
     * Listens for the local OPEN_COURSE_ITEM broadcast registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mCourseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("CURRENT_ITEM_ID");
            String type = intent.getStringExtra("ACTION");
            boolean canOpenNext = intent.getBooleanExtra("ENABLE_NEXT_ITEM", false);
            // Discussion actions switch to page 2, the discussion tab, which exists only when the
            // adapter built three titles. The item id and type are stored first so the fragment
            // built for that page picks them up.
            if (type.contains("discussion")) {
                mDiscussionType = type;
                mCurrentItemId = id;
                mViewPager.setCurrentItem(2);
            } else {
                // The current item is cleared so that a later switch to the discussion tab is not
                // tied to this item.
                mCurrentItemId = "";
                listener.openCourseItem(id, type, canOpenNext);
            }
        }
    };

    /**
     * A reload here re-runs the whole task, which rebuilds the adapter with fresh progress when it
     * succeeds.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (sRefreshItemFlag) {
            sRefreshItemFlag = false;
            if (Utility.isInternetConnected(this)) {
                loadCourseDetailTask();
            }
        }
    }

    /**
     * When offline, the server cannot record the session, so a local course analytics session is
     * started here, but only once a title is known. Courses opened without a title get it from
     * parseResponse instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!Utility.isInternetConnected(this)) {
            if (!isSample) {
                if (mCourseTitle != null && !isAnalyticsSessionStarted && !mCourseTitle.isEmpty()) {
                    isAnalyticsSessionStarted = true;
                    mPrefs.startCourseAnalyticsSession(mCourseID, mCourseTitle, true);
                }
            }
        }
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStart(this);
        }


    }

    /**
     * Countly's stop is paired with the onStart call above under the same isCountly check.
     */
    @Override
    protected void onStop() {

        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStop();

        }

        super.onStop();
    }


    /**
     * Order matters here: intent parsing must set mCourseID, mCourseType and isDownloaded before
     * the path lookup, and the receiver is registered before the load so broadcasts sent by the
     * fragments are never missed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_category);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mViewPager = findViewById(R.id.store_category_viewpager);
        mTabLayout = findViewById(R.id.tabs);
        mProgressBar = findViewById(R.id.store_progress_bar);

        // Both org flags are read once here; later parses combine courseDiscussions with each
        // course's own setting.
        mPrefs = SessionUtility.getInstance(this);
        isDiscussionEnabled = mPrefs.getBooleanFromOrgByTag("discussion-courses");
        isDiscussionEnabledInOrg = mPrefs.getBooleanFromOrgByTag("courseDiscussions");

        // Move the download folder to a hidden ".Download" folder
        String offlispath = mPrefs.getDownloadedBooksBasePath("");
        // Only a non-empty base path that is not already hidden is renamed. String.replace changes
        // every "Download" in the path, for example ".../Download/books" becomes
        // ".../.Download/books", and the stored path is updated only if the rename succeeds.
        if (!offlispath.isEmpty() && !offlispath.contains(".Download")) {
            File bookpath = new File(offlispath);
            String downloadPath = offlispath.replace("Download", ".Download");
            boolean isRenamed = bookpath.renameTo(new File(downloadPath));
            if (isRenamed) {
                mPrefs.setNewDownloadPath();
                mPrefs.setDownloadedBooksBasePath(downloadPath, "");
            }
        } else if(offlispath.isEmpty()){
            mPrefs.setNewDownloadPath();
        }

        mApp = ApplicationLevel.getInstance();

        // Two launch forms: explicit extras carrying COURSE_ID, or an ACTION_VIEW intent whose
        // data points at a course package.
        Intent intent = getIntent();
        boolean isDeepLink = false;
        // IS_ITEM_DOWNLOADABLE defaults to true here except for a sample preview, and parsing may
        // override it from galridex:offlineUsageMobile.
        if (intent.hasExtra("COURSE_ID")) {
            mCourseID = intent.getStringExtra("COURSE_ID");
            mCourseTitle = intent.getStringExtra("TITLE");
            isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
            isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", !intent.getBooleanExtra("IS_SAMPLE", false));
            isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            mCourseType = intent.getStringExtra("COURSE_TYPE");
            if (isSample) {
                mSampleSections = intent.getStringExtra("SAMPLE_SECTIONS");
            }
            if (intent.hasExtra("ITEMS_ADDED")) {
                newItems = intent.getStringExtra("ITEMS_ADDED");
            }
        } else {
            // A deep-linked course is always treated as a downloaded gamified course.
            String action = intent.getAction();
            String data = intent.getDataString();
            if (Intent.ACTION_VIEW.equals(action) && data != null && data.length() > 0) {
                isDeepLink = true;
                isDownloaded = true;
                mCourseType = "gamified";
                // Data that does not end in ".spk" is resolved through the download manager using
                // its last path segment as the file name. Either way, the id is the final segment
                // without ".spk", so ".../abc.spk" gives "abc".
                if (!data.endsWith(".spk")) {
                    String fileName = data.substring(data.lastIndexOf("/") + 1, data.length());
                    data = Utility.getBookPathFromDownloadManager(this, fileName);
                }
                mCourseID = data.substring(data.lastIndexOf("/") + 1, data.length());
                mCourseID = mCourseID.replace(".spk", "");
            }
        }

        // Downloaded courses need their real folder or document located before decrypting. Other
        // courses still get a computed path that the fragments use for per-item files.
        if (isDownloaded) {
            String coursesBasePath = mPrefs.getDownloadedBooksBasePath(mCourseType);
            // A base path starting with "content" is treated as a storage-access tree URI, so
            // lookup goes through DocumentFile rather than java.io.File.
            if (coursesBasePath.startsWith("content")) {
                DocumentFile dir = DocumentFile.fromTreeUri(this, Uri.parse(coursesBasePath));
                mCourseFile = dir.findFile(mCourseID);

                // An exact name match is tried first; otherwise the first child whose name
                // contains the id is used.
                if (mCourseFile == null) {
                    DocumentFile[] children = dir.listFiles();
                    if (children != null) {
                        for (DocumentFile child : children) {
                            if (child.getName().contains(mCourseID)) {
                                mCourseFile = dir.findFile(child.getName());
                                break;
                            }
                        }
                    }
                }

                mCoursePath = coursesBasePath;
            } else {
                // File storage layout is base/userId/courseId. When that folder is missing, the
                // first folder under base/userId whose name contains the id is taken, and the path
                // is rebuilt as base/name without the user segment.
                mCoursePath = coursesBasePath + File.separator + mApp.getUserId_2() + File.separator + mCourseID;

                File path = new File(mCoursePath);
                if (!path.exists()) {
                    path = new File(coursesBasePath + File.separator + mApp.getUserId_2());
                    File[] directories = path.listFiles();
                    if (directories != null) {
                        for (File dir : directories) {
                            if (dir.getName().contains(mCourseID)) {
                                mCoursePath = coursesBasePath + File.separator + dir.getName();
                                break;
                            }
                        }
                    }
                }
            }

            // A deep link to a course that is not on disk sends the user to the home screen's My
            // Courses tab in a fresh task, and onCreate stops before any loading.
            if (isDeepLink && (coursesBasePath.startsWith("content") ? mCourseFile == null : !(new File(mCoursePath)).exists())) {
                Intent homeIntent = new Intent(CourseTocActivity.this, HomeScreenActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                homeIntent.putExtra("GO_TO_TAB", "My Courses");
                finish();
                startActivity(homeIntent);
                return;
            }
        } else {
            // Online courses use the same base/userId/courseId layout so that individually
            // downloaded items can be found there.
            mCoursePath = mPrefs.getDownloadedBooksBasePath(mCourseType) + File.separator + mApp.getUserId_2() + File.separator + mCourseID;
        }

        // Controlled flow must be decided before the first parse, because getCourseTocItems reads
        // it to decide whether to honour the report's "enabled" flags.
        if (Utility.isGamifiedCourse(mCourseType) || mPrefs.getBooleanFromOrgByTag("course-controlled-flow")) {
            isControlledFlowEnabled = true;
        } else {
            isControlledFlowEnabled = false;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mCourseTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The receiver must be registered before the load starts so that later item-open
        // broadcasts reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCourseReceiver, new IntentFilter("OPEN_COURSE_ITEM"));
        loadCourseDetailTask();


        // The one-time guide is shown only for regular, full, non-sample courses with discussion
        // off in the org.
        if (!Utility.isSdCardBasedCourse(mCourseType) && !isDiscussionEnabled && !isSample) {
            showCourseGuide();
        }

        // Returning to the first page after a discussion may need fresh progress, so a pending
        // refresh flag is consumed here.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                if (i == 0 && sRefreshItemAfterDiscussion) {
                    sRefreshItemAfterDiscussion = false;
                    loadCourseDetailTask();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Logs a level-start event naming this screen each time the activity is created.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(CourseTocActivity.this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Course toc Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    /**
     * The preference is flipped before launching, so the guide appears only the first time.
     */
    private void showCourseGuide() {
        if (mPrefs.isUserGuideShownOnCoursePlayer()) {
            mPrefs.updateUserGuideFlagForCoursePlayer(false);
            startActivity(new Intent(CourseTocActivity.this, CourseGuideActivity.class));
        }
    }


    /**
     * The latest caller replaces any earlier listener; the receiver calls whatever is set when a
     * non-discussion action arrives.
     */
    public void setListener(CourseListener listener) {
        this.listener = listener;
    }

    /**
     * Cancelling with interruption means a superseded task's onPostExecute does not run, so only
     * the newest load rebuilds the pager.
     */
    private void loadCourseDetailTask() {
        if (mLoadCourseDetailTask != null) {
            mLoadCourseDetailTask.cancel(true);
            mLoadCourseDetailTask = null;
        }
        mLoadCourseDetailTask = new LoadCourseDetailTask();
        mLoadCourseDetailTask.executeOnExecutor(mLoadExecutor, "");
    }


    /**
     * The toolbar's up arrow goes through onBackPressed so it also triggers the offline-progress
     * sync.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Created afresh after each successful load. Its tab count is fixed in the constructor, and
     * getItem copies the activity's current fields into arguments at the moment each fragment is
     * built.
     */
    private class CourseHomePagerAdapter extends FragmentStatePagerAdapter {
        final private String TITLES[];

        public CourseHomePagerAdapter(FragmentManager fm) {
            super(fm);
            // SD-card, sample and downloaded courses get only the home tab. Otherwise the report
            // tab is always present, and discussion is added when either the org flag or the
            // parsed allowDiscussion is true.
            if (Utility.isSdCardBasedCourse(mCourseType) || isSample || isDownloaded) {
                TITLES = new String[]{getString(R.string.home)};
            } else {
                if (isDiscussionEnabled || allowDiscussion) {
                    TITLES = new String[]{getString(R.string.home), getString(R.string.report), getString(R.string.DISCUSSION_TAB)};
                } else {
                    TITLES = new String[]{getString(R.string.home), getString(R.string.report)};
                }
            }
        }


        /**
         * Positions map to home, report and discussion in that order; a position not listed
         * returns null, but getCount never exposes one.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new CourseTocFragment2();
                    Bundle args = new Bundle();
                    args.putString("COURSE_PATH", mCoursePath);
                    args.putString("COURSE_ID", mCourseID);
                    args.putString("COURSE_TYPE", mCourseType);
                    args.putBoolean("IS_CONTROLLED_FLOW", isControlledFlowEnabled);
                    args.putBoolean("IS_DOWNLOADED", isDownloaded);
                    args.putBoolean("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                    args.putBoolean("IS_SAMPLE", isSample);
                    args.putBoolean("ALLOW_DISCUSSION", allowDiscussion);
                    args.putString("SAMPLE_SECTIONS", mSampleSections);
                    // A copy: the expand/collapse list edits the list it shows in place.
                    args.putSerializable("TOC_ITEMS", new ArrayList<>(mCourseTocItems));
                    fragment.setArguments(args);
                    break;
                case 1:
                    fragment = new CourseReportFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("COURSE_ID", mCourseID);
                    bundle.putBoolean("IS_DOWNLOADED", isDownloaded);
                    bundle.putString("TOTAL_TIME_SPENT", mTotalTimeSpent);
                    bundle.putString("COURSE_CREDITS", mCourseCredits);
                    bundle.putInt("COURSE_PROGRESS", mCourseProgress);
                    bundle.putInt("PRE_COURSE_PERCENTAGE", mPreCoursePercentage);
                    bundle.putInt("POST_COURSE_PERCENTAGE", mPostCoursePercentage);
                    bundle.putBoolean("IS_CERTIFICATE", isCertificate);
                    bundle.putBoolean("IS_CERTIFICATE_ISSUED", isCertificateIssued);
                    fragment.setArguments(bundle);
                    break;
                case 2:
                    fragment = new DiscussionFragment();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("FEED_TYPE", "All");
                    bundle1.putBoolean("FROM_COURSE_TAB", true);
                    bundle1.putString("COURSE_ID", mCourseID);
                    bundle1.putBoolean("IS_DOWNLOADED", isDownloaded);
                    bundle1.putBoolean("IS_SAMPLE", isSample);
                    // On the course platform the discussion fragment gets empty circle, type and
                    // item values instead of the ones tracked here.
                    if (!mPrefs.isCoursePlatform()){
                        bundle1.putString("CIRCLE_ID", mDiscussionCircleId);
                        bundle1.putString("DISCUSSION_TYPE", mDiscussionType);
                        bundle1.putString("ITEM_ID", mCurrentItemId);
                    } else {
                        bundle1.putString("CIRCLE_ID", "");
                        bundle1.putString("DISCUSSION_TYPE", "");
                        bundle1.putString("ITEM_ID", "");
                    }
                    fragment.setArguments(bundle1);
                    break;

            }
            return fragment;
        }


        @Override
        public int getCount() {
            return TITLES.length;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }


    /**
     * For downloaded, non-SD-card courses, the locally stored report is pushed to the server when
     * a connection is available and a stored report exists.
     */
    @Override
    public void onBackPressed() {
        if (!Utility.isSdCardBasedCourse(mCourseType)) {
            if (isDownloaded) {
                if (Utility.isInternetConnected(this)) {
                    JSONObject ob = mPrefs.getCourseReportJsonObjByCourseId(mCourseID);
                    if (ob != null) {
                        Utility.syncOfflineCourseProgress(ob, mCourseID, this);
                    }
                }
            }
        }
        // When this is the only activity left, the home screen's My Courses tab is opened before
        // this one finishes, so back does not exit the app.
        if (Utility.isLastActivityInStack(this)) {
            Intent intent = new Intent(CourseTocActivity.this, HomeScreenActivity.class);
            intent.putExtra("GO_TO_TAB", "My Courses");
            startActivity(intent);
        }



        super.onBackPressed();
    }


    /**
     * The static flags are reset so they don't carry over into the next instance. The receiver,
     * the running task and the decrypt manager are released in turn.
     */
    @Override
    protected void onDestroy() {
        sRefreshItemAfterDiscussion = false;
        sRefreshItemFlag = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCourseReceiver);
        if (mLoadCourseDetailTask != null) {
            mLoadCourseDetailTask.cancel(true);
        }
        mLoadExecutor.shutdown();
        CourseDecryptManager.destroyInstance(this);
        super.onDestroy();
    }


    /**
     * Writes the raw course response to base/userId/courseId/course_toc.json. mkdir creates only
     * the last level, so if base/userId is missing, nothing is written and no error is raised.
     */
    private void saveCourseTocJson(String response, String basePath) throws IOException {
        if (basePath.length() > 0) {
            basePath = basePath + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + mCourseID;
        }
        File file = new File(basePath);
        if (!file.exists()) {
            if (file.mkdir()) {
                FileUtils.writeStringToFile(new File(file, "course_toc.json"), response);
            }
        } else {
            FileUtils.writeStringToFile(new File(file, "course_toc.json"), response);
        }
    }

    /**
     * Loads and parses the table of contents off the main thread. The String result carries the
     * outcome ("true", "false", "no_internet", the auth-mismatch text, or "" when no path set it),
     * and onPostExecute acts on it.
     */
    public class LoadCourseDetailTask extends AsyncTask<String, String, String> {
        /**
         * Stays "" when no branch sets it, for example offline with no saved file, and that falls
         * through to the generic error toast.
         */
        String result = "";
        /**
         * Maps live test and live class ids to their status strings; created only when the
         * response has either section, and read when each item is built.
         */
        private Map<String, String> mCurrentlyLiveTests;
        /**
         * Incremented by the report-aware getCourseTocItems overloads for each completed item. A
         * new task is built for every load, so the count starts at 0.
         */
        int completedItemCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Exactly one branch runs: sample preview from the intent, decrypted downloaded package,
         * or network (falling back to a saved copy when offline).
         */
        @Override
        protected String doInBackground(String... params) {
            if (isSample) {
                try {
                    parsePreviewData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (isDownloaded) {
                // SD-card courses decrypt through the DocumentFile found in onCreate; others use
                // the file-system course path.
                if (mCourseType.equalsIgnoreCase("sdcard")) {
                    mDecryptManager = CourseDecryptManager.getInstance(CourseTocActivity.this, mCourseID, mCourseFile);
                } else {
                    mDecryptManager = CourseDecryptManager.getInstance(mCourseID, mCoursePath);
                }
                try {
                    String courseJson = mDecryptManager.getJsonById(mCourseID);
                    parseOfflineResponse(courseJson);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                }
            } else {
                // The base path for this course type decides whether a response copy is saved, and
                // where the offline copy is read from.
                String basePath = mPrefs.getDownloadedBooksBasePath(mCourseType);

                if (Utility.isInternetConnected(CourseTocActivity.this)) {
                    // Starts as an empty response with the null status code, so if the request
                    // throws, the checks below fail and the result stays "false".
                    ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    Map<String, String> headers = new HashMap<>();
                    try {
                        serviceResponse = ApiClient.doGetRequest("courses/" + mCourseID + "/get", headers, true);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        result = "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = "false";
                    }

                    // A token mismatch returns immediately; onPostExecute then opens login and
                    // closes this screen.
                    if (serviceResponse.getResponse().equals("Auth token do not match")) {
                        result = "Auth token do not match";
                        return result;
                    }
                    // On 200, the response is saved for offline use only for
                    // individual-item-download course types, or when the package-name resource
                    // contains a fixed substring, and only if a base path exists.
                    if (serviceResponse.getStatusCode() == 200) {
                        if (basePath.length() > 0) {
                            if (Utility.isIndivisualItemDownload(mCourseType) || getResources().getString(R.string.packageName).contains("suraasa")) {
                                try {
                                    saveCourseTocJson(serviceResponse.getResponse(), basePath);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // false tells parseResponse to take the report from the response's own
                        // "reports" object rather than from preferences.
                        parseResponse(serviceResponse.getResponse(), false);
                    } else {
                        result = "false";
                    }
                } else {
                    // Offline: fall back to the locally saved table of contents
                    if (basePath.length() > 0 && (Utility.isIndivisualItemDownload(mCourseType) || getResources().getString(R.string.packageName).contains("suraasa"))) {
                        // Reads back the copy written by saveCourseTocJson and parses it with
                        // isOffline true, so the report comes from preferences.
                        String path = basePath + File.separator + mApp.getUserId_2() + File.separator + mCourseID + File.separator + "course_toc.json";
                        File file = new File(path);
                        if (file.exists()) {
                            try (InputStream in = new FileInputStream(file)) {
                                byte[] buffer = IOUtils.toByteArray(in);
                                parseResponse(new String(buffer, "UTF-8"), true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Course types that never save a copy cannot be shown offline, so the user
                        // gets the no-connection toast.
                        result = "no_internet";
                    }
                }
            }
            return result;
        }

        /**
         * Does not run for a cancelled task. On "true" it retitles the toolbar, since a title may
         * come from the JSON, and builds a new adapter so the tab set and fragment arguments
         * reflect this parse.
         */
        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            // Checks the field, not the parameter; they hold the same value because doInBackground
            // returns the field.
            if (this.result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(CourseTocActivity.this);
                finish();
            } else if (result.equals("true")) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(mCourseTitle);
                }
                // A new adapter is always built, so the existing one is simply dropped.
                if (mPagerAdapter != null) {
                    mPagerAdapter = null;
                }
                mPagerAdapter = new CourseHomePagerAdapter(getSupportFragmentManager());
                mViewPager.setAdapter(mPagerAdapter);
                // Binding the tabs after setAdapter makes their titles come from the new adapter.
                mTabLayout.setupWithViewPager(mViewPager);
            } else if (result.equals("no_internet")) {
                Toast.makeText(CourseTocActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CourseTocActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Sample mode builds a two-level list from the intent's COURSE_TOC_ITEMS with no report,
         * so every item is enabled and incomplete. Discussion requires both the org flag and the
         * intent's ALLOW_DISCUSSION extra, which defaults to true.
         */
        private void parsePreviewData() throws JSONException {
            String items = getIntent().getStringExtra("COURSE_TOC_ITEMS");
            JSONArray itemsObj = new JSONArray(items);
            allowDiscussion = isDiscussionEnabledInOrg && getIntent().getBooleanExtra("ALLOW_DISCUSSION", true);
            mCourseTocItems.clear();
            for (int i = 0; i < itemsObj.length(); i++) {
                JSONObject resourceObj = itemsObj.getJSONObject(i);

                CourseTocEntity entity = getCourseTocItems(resourceObj, 0);
                // Only an "items" value that is a JSONArray is treated as children, and all
                // children get depth 1.
                if (resourceObj.has("items") && resourceObj.get("items") instanceof JSONArray) {
                    JSONArray childrenArrayy = resourceObj.getJSONArray("items");
                    ArrayList<CourseTocEntity> childList = new ArrayList<>();

                    for (int j = 0; j < childrenArrayy.length(); j++) {
                        JSONObject childObj = childrenArrayy.getJSONObject(j);
                        CourseTocEntity childItem = getCourseTocItems(childObj, 1);
                        childItem.setSubItem(true);
                        childList.add(childItem);
                    }
                    entity.addChildren(childList);
                }

                mCourseTocItems.add(entity);
            }
            result = "true";
        }


        /**
         * Parses the server format. Resource metadata and live statuses come first because
         * getCourseTocItems reads mCurrentlyLiveTests, the scheduling fields and
         * isControlledFlowEnabled. Then each item is matched to its report entry, and progress is
         * computed from the counts. Any JSONException leaves result unset, which shows the error
         * toast.
         */
        private void parseResponse(String response, boolean isOffline) {
            try {
                JSONObject tocObj = new JSONObject(response);
                JSONObject resource = tocObj.getJSONObject("galridex:resource");
                // The downloadable flag is overwritten only when the key is present, otherwise the
                // intent value stays.
                if (resource.has("galridex:offlineUsageMobile")) {
                    isItemDownloadable = resource.optBoolean("galridex:offlineUsageMobile");
                }
                isCertificate = resource.optBoolean("galridex:certificate", false);
                // The course's own flag defaults to true, but the org switch must also be on.
                allowDiscussion = resource.optBoolean("galridex:allowDiscussions", true) && isDiscussionEnabledInOrg;
                // Live tests and live classes share one map, so an id present in both ends up with
                // the live-class status.
                if (tocObj.has("livetests")) {
                    mCurrentlyLiveTests = new HashMap<>();
                    JSONObject liveTests = tocObj.getJSONObject("livetests");
                    Iterator<String> iterator = liveTests.keys();
                    while (iterator.hasNext()) {
                        String id = iterator.next();
                        String status = liveTests.getJSONObject(id).getString("status");
                        mCurrentlyLiveTests.put(id, status);
                    }
                }

                if (tocObj.has("liveclasses")) {
                    if (mCurrentlyLiveTests == null) {
                        mCurrentlyLiveTests = new HashMap<>();
                    }
                    JSONObject liveTests = tocObj.getJSONObject("liveclasses");
                    Iterator<String> iterator = liveTests.keys();
                    while (iterator.hasNext()) {
                        String id = iterator.next();
                        String status = liveTests.getJSONObject(id).getString("status");
                        mCurrentlyLiveTests.put(id, status);
                    }
                }

                // A title passed in the intent wins; the JSON title is used only when none was
                // given. An empty-title offline open starts its analytics session here, because
                // onStart skipped it.
                if (mCourseTitle.isEmpty()) {
                    mCourseTitle = resource.getString("galridex:title");
                    if (!Utility.isInternetConnected(CourseTocActivity.this) && !isSample) {
                        if (!isAnalyticsSessionStarted && !mCourseTitle.isEmpty()) {
                            isAnalyticsSessionStarted = true;
                            mPrefs.startCourseAnalyticsSession(mCourseID, mCourseTitle, true);
                        }
                    }
                }
                JSONArray courseItemsArray = resource.getJSONArray("galridex:items");
                // Credits default to the string "0.5" when the resource has none.
                mCourseCredits = resource.optString("galridex:courseCredits", "0.5");
                if (tocObj.has("discussionCircles")) {
                    if (tocObj.getJSONArray("discussionCircles").length() > 0) {
                        mDiscussionCircleId = tocObj.getJSONArray("discussionCircles").getString(0);
                    }
                }
                JSONObject courseReport;
                // Fresh online responses carry their own report. Downloaded or offline loads use
                // the locally stored report, and also take the discussion circle from it when
                // present.
                if (!isDownloaded && !isOffline) {
                    courseReport = tocObj.getJSONObject("reports");
                } else {
                    courseReport = mPrefs.getCourseReportJsonObjByCourseId(mCourseID);
                    if (courseReport != null && courseReport.has("discussionCircles")) {
                        if (courseReport.getJSONArray("discussionCircles").length() > 0) {
                            mDiscussionCircleId = courseReport.getJSONArray("discussionCircles").getString(0);
                        }
                    }
                }

                // A missing stored report aborts the parse with "false" before any items are
                // built, so the pager keeps whatever it showed before.
                if (courseReport == null) {
                    result = "false";
                    return;
                }

                if (courseReport.has("certificateDetails")) {
                    isCertificateIssued = true;
                }

                // startDate is always read from the response's "reports" object, even in the
                // offline case where the report itself came from preferences.
                isContentScheduling = resource.optBoolean("galridex:contentScheduling", false);
                if (isContentScheduling) {
                    mContentSchedulingType = resource.optString("galridex:contentSchedulingType", null);
                    nowDate = tocObj.optLong("nowDate", 0);
                    startDate = tocObj.getJSONObject("reports").optLong("startDate", 0);
                }

                isCompleted = courseReport.optBoolean("completed", false);
                mPreCoursePercentage = courseReport.optInt("preCoursePercent", 0);
                mPostCoursePercentage = courseReport.optInt("postCoursePercent", 0);
                // totalTime is seconds. For example, 3725 s is 3,725,000 ms, giving hours 1,
                // minutes 62 − 60 = 2 and seconds 3725 − 3720 = 5, so the text is "01:02:05".
                Long millis = (courseReport.getLong("totalTime")) * 1000;
                mTotalTimeSpent = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millis),
                        TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                        TimeUnit.MILLISECONDS.toSeconds(millis) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
                mCourseTocItems.clear();


                // The report's courseItems may be an array of entries with ids or an object keyed
                // by id; each shape uses its matching getCourseTocItems overload.
                if (courseReport.get("courseItems") instanceof JSONArray) {
                    JSONArray reportsArray = courseReport.getJSONArray("courseItems");
                    int totalItemCount = 0;
                    for (int i = 0; i < courseItemsArray.length(); i++) {
                        JSONObject resourceObj = courseItemsArray.getJSONObject(i);

                        // Labels are left out of the total, but completedItemCount counts any item
                        // whose report says completed.
                        if(!resourceObj.getString("type").equalsIgnoreCase("label")){
                            totalItemCount++;
                        }

                        CourseTocEntity entity = getCourseTocItems(resourceObj, reportsArray, 0);
                        if (resourceObj.has("items") && resourceObj.get("items") instanceof JSONArray) {
                            JSONArray childrenArrayy = resourceObj.getJSONArray("items");
                            ArrayList<CourseTocEntity> childList = new ArrayList<>();
                            for (int j = 0; j < childrenArrayy.length(); j++) {
                                JSONObject childObj = childrenArrayy.getJSONObject(j);

                                if(!childObj.getString("type").equalsIgnoreCase("label")){
                                    totalItemCount++;
                                }

                                CourseTocEntity childItem = getCourseTocItems(childObj, reportsArray, 1);
                                childItem.setSubItem(true);
                                childList.add(childItem);
                            }
                            entity.addChildren(childList);
                        }

                        mCourseTocItems.add(entity);
                    }

                    // Integer division truncates: 3 completed of 8 gives 300 / 8 = 37. The guard
                    // also keeps an empty list from dividing by zero.
                    if (totalItemCount > 0 && completedItemCount > 0) {
                        mCourseProgress = (completedItemCount * 100) / totalItemCount;
                    } else {
                        mCourseProgress = 0;
                    }
                } else {
                    // Keyed lookup: optJSONObject returns null for an item with no report entry,
                    // and the overload then applies defaults.
                    JSONObject reportsArray = courseReport.getJSONObject("courseItems");
                    int totalItemCount = 0;
                    for (int i = 0; i < courseItemsArray.length(); i++) {
                        JSONObject resourceObj = courseItemsArray.getJSONObject(i);

                        if(!resourceObj.getString("type").equalsIgnoreCase("label")){
                            totalItemCount++;
                        }

                        // Same counting and nesting as the array branch; only how the report entry
                        // is found differs.
                        CourseTocEntity entity = getCourseTocItems(resourceObj, reportsArray.optJSONObject(resourceObj.getString("id")), 0);
                        if (resourceObj.has("items") && resourceObj.get("items") instanceof JSONArray) {
                            JSONArray childrenArrayy = resourceObj.getJSONArray("items");
                            ArrayList<CourseTocEntity> childList = new ArrayList<>();
                            for (int j = 0; j < childrenArrayy.length(); j++) {
                                JSONObject childObj = childrenArrayy.getJSONObject(j);

                                if(!childObj.getString("type").equalsIgnoreCase("label")){
                                    totalItemCount++;
                                }

                                CourseTocEntity childItem = getCourseTocItems(childObj, reportsArray.optJSONObject(childObj.getString("id")), 1);
                                childItem.setSubItem(true);
                                childList.add(childItem);
                            }
                            entity.addChildren(childList);
                        }

                        mCourseTocItems.add(entity);
                    }

                    if (totalItemCount > 0 && completedItemCount > 0) {
                        mCourseProgress = (completedItemCount * 100) / totalItemCount;
                    } else {
                        mCourseProgress = 0;
                    }
                }
                result = "true";
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        /**
         * Parses a decrypted package's JSON. No report or live-status data is used, so items are
         * built with the no-report overload and are all enabled and incomplete. The scheduling
         * block still reads "reports" for startDate.
         */
        private void parseOfflineResponse(String response) {
            try {
                JSONObject tocObj = new JSONObject(response);
                JSONObject resource = tocObj.getJSONObject("galridex:resource");

                if (resource.has("galridex:offlineUsageMobile")) {
                    isItemDownloadable = resource.optBoolean("galridex:offlineUsageMobile");
                }
                isCertificate = resource.optBoolean("galridex:certificate", false);
                allowDiscussion = resource.optBoolean("galridex:allowDiscussions", true) && isDiscussionEnabledInOrg;

                JSONArray resourceItemsArray = resource.getJSONArray("galridex:items");

                mCourseCredits = resource.optString("galridex:courseCredits", "0.5");
                if (tocObj.has("discussionCircles")) {
                    if (tocObj.getJSONArray("discussionCircles").length() > 0) {
                        mDiscussionCircleId = tocObj.getJSONArray("discussionCircles").getString(0);
                    }
                }

                isContentScheduling = resource.optBoolean("galridex:contentScheduling", false);
                if (isContentScheduling) {
                    mContentSchedulingType = resource.optString("galridex:contentSchedulingType", null);
                    nowDate = tocObj.optLong("nowDate", 0);
                    startDate = tocObj.getJSONObject("reports").optLong("startDate", 0);
                }

                mCourseTocItems.clear();
                for (int i = 0; i < resourceItemsArray.length(); i++) {
                    JSONObject resourceObj = resourceItemsArray.getJSONObject(i);

                    CourseTocEntity entity = getCourseTocItems(resourceObj, 0);
                    if (resourceObj.has("items") && resourceObj.get("items") instanceof JSONArray) {
                        JSONArray childrenArrayy = resourceObj.getJSONArray("items");
                        ArrayList<CourseTocEntity> childList = new ArrayList<>();

                        for (int j = 0; j < childrenArrayy.length(); j++) {
                            JSONObject childObj = childrenArrayy.getJSONObject(j);
                            CourseTocEntity childItem = getCourseTocItems(childObj, 1);
                            childItem.setSubItem(true);
                            childList.add(childItem);
                        }
                        entity.addChildren(childList);
                    }

                    mCourseTocItems.add(entity);
                }
                result = "true";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds one item by scanning the report array for an entry with the same id. With no
         * match, enabled and completed are left at whatever CourseTocEntity's constructor sets. It
         * stops at the first match, so only one entry per id is used.
         */
        private CourseTocEntity getCourseTocItems(JSONObject resourceItem, JSONArray courseItems, int depth) throws JSONException {
            CourseTocEntity mEntity = new CourseTocEntity(depth);
            if (mCurrentlyLiveTests != null) {
                if (mCurrentlyLiveTests.containsKey(resourceItem.getString("id"))) {
                    mEntity.setTestStatus(mCurrentlyLiveTests.get(resourceItem.getString("id")));
                }
            }

            // The new-item test is a substring match on the raw ITEMS_ADDED string.
            if (newItems != null && newItems.contains(resourceItem.getString("id"))) {
                mEntity.setNewItem(true);
            } else {
                mEntity.setNewItem(false);
            }

            mEntity.setType(resourceItem.getString("type"));
            mEntity.setId(resourceItem.getString("id"));
            mEntity.setDonloadStatus(getCourseItemDownloadStatus(resourceItem.getString("id")));

            mEntity.setTitle(resourceItem.getString("title"));
            mEntity.setPostInstruction(resourceItem.optString("instructions",""));
            mEntity.setVideoType(resourceItem.optString("videoType", "upload"));

            // Locking compares server time, not device time. For fixed dates an item is locked
            // while its dripDate is later than nowDate. For enrolment-based drip it is locked
            // while startDate + dripDays × 86,400,000 ms is later, so with dripDays 3 it unlocks
            // 259,200,000 ms after startDate.
            if(isContentScheduling){
                if(mContentSchedulingType.equalsIgnoreCase("fixedDates") && resourceItem.has("dripDate")){
                    long dripdate = resourceItem.getLong("dripDate");
                    mEntity.setDripdate(dripdate);
                    if(dripdate>nowDate){
                        mEntity.setLocked(true);
                    }
                }else if(mContentSchedulingType.equalsIgnoreCase("enrollmentWise") && resourceItem.has("dripDays")){
                    int dripDays = resourceItem.getInt("dripDays");
                    mEntity.setDripDays(dripDays);
                    if((startDate + ((long) dripDays *24*60*60*1000)) > nowDate){
                        mEntity.setLocked(true);
                    }
                }
            }
            // Linear search per item, so building n items against n report entries costs about n²
            // comparisons.
            for (int i = 0; i < courseItems.length(); i++) {
                JSONObject entityReport = courseItems.getJSONObject(i);
                if (resourceItem.getString("id").equals(entityReport.getString("id"))) {
                    if (isControlledFlowEnabled) {
                        mEntity.setEnabled(entityReport.getBoolean("enabled"));
                    } else {
                        mEntity.setEnabled(true);
                    }

                    if (entityReport.getBoolean("completed")) {
                        mEntity.setCompleted(true);
                        completedItemCount++;
                    } else {
                        mEntity.setCompleted(false);
                    }
                    mEntity.setTotalTimeSpent(entityReport.getInt("totalTime"));
                    mEntity.setVideoSeekPosition(entityReport.optLong("seekTime", 0));
                    if (!entityReport.optString("videoType", "").isEmpty()) {
                        mEntity.setVideoType(entityReport.getString("videoType"));
                    }
                    mEntity.setPostId(entityReport.optString("postId", ""));
                    mEntity.setCommentId(entityReport.optString("commentId", ""));
                    if (entityReport.has("activityData")) {
                        mEntity.setActivityDataJson(entityReport.getJSONObject("activityData").toString());
                    }
                    break;
                }
            }
            return mEntity;
        }

        /**
         * Builds one item from a report entry already looked up by id. A null entry gets fixed
         * defaults: enabled, not completed, totalTime 100, empty post and comment ids. Video items
         * get a zero seek position and a videoType that defaults to "upload".
         */
        private CourseTocEntity getCourseTocItems(JSONObject resourceItem, JSONObject entityReport, int depth) throws JSONException {
            CourseTocEntity mEntity = new CourseTocEntity(depth);
            if (mCurrentlyLiveTests != null) {
                if (mCurrentlyLiveTests.containsKey(resourceItem.getString("id"))) {
                    mEntity.setTestStatus(mCurrentlyLiveTests.get(resourceItem.getString("id")));
                }
            }

            if (newItems != null && newItems.contains(resourceItem.getString("id"))) {
                mEntity.setNewItem(true);
            } else {
                mEntity.setNewItem(false);
            }

            mEntity.setId(resourceItem.getString("id"));
            mEntity.setType(resourceItem.getString("type"));
            mEntity.setTitle(resourceItem.getString("title"));
            mEntity.setDonloadStatus(getCourseItemDownloadStatus(resourceItem.getString("id")));
            mEntity.setPostInstruction(resourceItem.optString("instructions",""));

            // These video defaults are set up front; a present report entry then overwrites the
            // seek position, while videoType keeps the resource value.
            if(resourceItem.getString("type").equalsIgnoreCase("video")){
                mEntity.setVideoSeekPosition(0);
                mEntity.setVideoType(resourceItem.optString("videoType", "upload"));
            }

            if(isContentScheduling){
                if(mContentSchedulingType.equalsIgnoreCase("fixedDates") && resourceItem.has("dripDate")){
                    long dripdate = resourceItem.getLong("dripDate");
                    mEntity.setDripdate(dripdate);
                    if(dripdate>nowDate){
                        mEntity.setLocked(true);
                    }
                }else if(mContentSchedulingType.equalsIgnoreCase("enrollmentWise") && resourceItem.has("dripDays")){
                    int dripDays = resourceItem.getInt("dripDays");
                    mEntity.setDripDays(dripDays);
                    if((startDate+((long) dripDays*24*60*60*1000)) > nowDate){
                        mEntity.setLocked(true);
                    }
                }
            }

            // Completed entries increment completedItemCount, which parseResponse divides by the
            // non-label total.
            if (entityReport != null) {
                if (isControlledFlowEnabled) {
                    mEntity.setEnabled(entityReport.getBoolean("enabled"));
                } else {
                    mEntity.setEnabled(true);
                }
                if (entityReport.getBoolean("completed")) {
                    mEntity.setCompleted(true);
                    completedItemCount++;
                } else {
                    mEntity.setCompleted(false);
                }
                mEntity.setTotalTimeSpent(entityReport.getInt("totalTime"));
                mEntity.setVideoSeekPosition(entityReport.optLong("seekTime", 0));
                mEntity.setPostId(entityReport.optString("postId", ""));
                mEntity.setCommentId(entityReport.optString("commentId", ""));
                if (entityReport.has("activityData")) {
                    mEntity.setActivityDataJson(entityReport.getJSONObject("activityData").toString());
                }
            } else {
                mEntity.setCompleted(false);
                mEntity.setEnabled(true);
                mEntity.setTotalTimeSpent((int) 100);
                if(resourceItem.getString("type").equalsIgnoreCase("video")){
                    mEntity.setVideoSeekPosition(0);
                    mEntity.setVideoType(resourceItem.optString("videoType", "upload"));
                }
                mEntity.setPostId("");
                mEntity.setCommentId("");
                mEntity.setPostInstruction(resourceItem.optString("instructions",""));
                mEntity.setActivityDataJson("");
            }
            return mEntity;
        }

        /**
         * Builds an item with no report at all, for preview and downloaded-package parsing. It
         * ignores live statuses and scheduling, so these items are never locked.
         */
        private CourseTocEntity getCourseTocItems(JSONObject resourceItem, int depth) throws JSONException {
            CourseTocEntity mEntity = new CourseTocEntity(depth);

            if (newItems != null && newItems.contains(resourceItem.getString("id"))) {
                mEntity.setNewItem(true);
            } else {
                mEntity.setNewItem(false);
            }

            mEntity.setType(resourceItem.getString("type"));
            mEntity.setId(resourceItem.getString("id"));

            mEntity.setTitle(resourceItem.getString("title"));
            mEntity.setDonloadStatus(getCourseItemDownloadStatus(resourceItem.getString("id")));

            mEntity.setCompleted(false);
            mEntity.setEnabled(true);
            mEntity.setTotalTimeSpent((int) 100);

            if(resourceItem.getString("type").equalsIgnoreCase("video")){
                mEntity.setVideoSeekPosition(0);
                mEntity.setVideoType(resourceItem.optString("videoType", "upload"));
            }

            mEntity.setPostId("");
            mEntity.setCommentId("");
            mEntity.setPostInstruction(resourceItem.optString("instructions",""));
            mEntity.setActivityDataJson("");

            return mEntity;
        }
    }

    /**
     * Applies only to individual-item-download course types or builds whose package-name resource
     * contains a fixed substring; every other course reports "download". Statuses come from the
     * cached tocJsonObj, reloaded from disk when the refresh flag is set, when nothing is cached
     * yet, or when the item's id is missing.
     */
    public String getCourseItemDownloadStatus(String itemId) {
        if (Utility.isIndivisualItemDownload(mCourseType) || getResources().getString(R.string.packageName).contains("suraasa")) {
            // The refresh flag is consumed by the first item that sees it, so a parse reloads the
            // file once rather than once per item.
            if (sRefreshCourseTocJson) {
                sRefreshCourseTocJson = false;
                return refreshTocJson(itemId);
            }
            String downloadStatus = "download";
            // A missing id forces a disk reload, so a parse may reread the file once for every
            // item that has no entry.
            if (tocJsonObj == null || !tocJsonObj.has(itemId)) {
                return refreshTocJson(itemId);
            } else {
                try {
                    sRefreshCourseTocJson = false;
                    downloadStatus = tocJsonObj.getString(itemId).trim();
                } catch (Exception e) {
                    downloadStatus = "download";
                }
                return downloadStatus;
            }
        } else {
            return "download";
        }
    }

    // Reloads the per-item download status map from the course folder
    private String refreshTocJson(String itemId) {
        // Uses the base path for the empty course type, not this course's type, and reads
        // base/userId/courseId. Every missing folder, missing file, missing key or parse failure
        // returns "download". A successful read replaces the cache even when the item's key is
        // absent.
        String basePath = mPrefs.getDownloadedBooksBasePath("");
        if (basePath.length() > 0) {
            String itemBasePath = basePath + File.separator + mApp.getUserId_2().trim() + File.separator + mCourseID;

            File file = new File(itemBasePath);
            if (file.exists()) {
                // This reads "coursetoc.json", a different file from the "course_toc.json" written
                // by saveCourseTocJson. Its top-level keys are item ids, each mapped to a status
                // string that is trimmed on return.
                File tocFile = new File(file, "coursetoc.json");
                if (tocFile.exists()) {
                    try (InputStream in = new FileInputStream(tocFile)) {
                        byte[] buffer = IOUtils.toByteArray(in);
                        String result = new String(buffer, "UTF-8");
                        tocJsonObj = new JSONObject(result);
                        if (tocJsonObj.has(itemId)) {
                            return tocJsonObj.getString(itemId).trim();
                        } else {
                            return "download";
                        }
                    } catch (Exception e) {
                        return "download";
                    }
                } else {
                    return "download";
                }
            } else {
                return "download";
            }
        }
        return "download";
    }

}
