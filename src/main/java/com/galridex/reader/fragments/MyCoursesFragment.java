/*
 * Shows the signed-in user's enrolled courses in a grid. When online it loads them from the
 * server, and when offline it uses a locally stored copy of the last response; courses whose id
 * occurs in the stored archive list are left out. LoadMyCourseListTask fills the shared mItemsList
 * in the background, and its onPostExecute either passes the list to the adapter, shows
 * empty-state views, or sends the user to log in. Adapter clicks come back through onItemClick,
 * which picks how to open a course from its type, expiry and download state. The adapter is
 * created in onActivityCreated, so onStart and onStop depend on that step having run first.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.MyPackageCoursesActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.adapters.MyCourseListAdapter;
import com.galridex.reader.customviews.ViewTooltip;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCoursesFragment extends Fragment implements MyCourseListAdapter.OnItemClickListener {

    private RecyclerView mItemsRecyclerView;
    private ProgressBar mProgressBar;
    /**
     * The course-list load in flight, if any; kept so that starting a new load can cancel it
     * first.
     */
    public LoadMyCourseListTask mLoadMyCourseListTask;
    /**
     * One list instance shared by the background parse, the archive task and the adapter;
     * parseResponse clears and refills it, and archiving removes rows from it by course id.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private Context mContext;
    /**
     * Static, and set only when the attached context is an Activity; used for the home-screen
     * casts, for starting activities and for the local database calls.
     */
    public static Activity mActivity;
    private MyCourseListAdapter mAdapter;
    public String mType = "courses";
    private SessionUtility mPrefs;
    /**
     * Static flag that other code can raise; onResume clears it and reloads the list once.
     */
    public static boolean sRefreshCourseListFlag;
    private TextView mNoContentMessage, mNoContentMessage2;
    private Button mNoContentButton, mNoContentButton2;
    private ImageView mNoContentIcon;
    /**
     * Course ids split from the comma-separated downloaded-courses preference; used to mark
     * downloaded courses while parsing and to choose whose offline progress is synced.
     */
    private List<String> downloadedCoursesIdList = new ArrayList<>();
    private LinearLayout mSepratorLayout;
    /**
     * Static flag; while it is set and no refresh is pending, onResume only redraws the adapter
     * instead of reloading from the server.
     */
    public static boolean mDownloading;
    private AddCourseToArchiveTask mArchiveCourseTask;
    /**
     * Per-user archived course ids as one stored string; parseResponse skips any course whose id
     * occurs in it.
     */
    private String archiveCourseIdsList;
    private View mToolTipView;
    private TextView mNoContentMessage3;
    private Button mNoContentButton3;
    private LinearLayout mSepratorLayout2;
    /**
     * Same value as Activity.RESULT_OK, so the comparison in onActivityResult works without
     * qualifying the constant.
     */
    public static final int RESULT_OK = -1;
    /**
     * Set when the coupon screen is opened from the empty state, so that returning to this screen
     * can trigger a reload.
     */
    private boolean reLoadPage = false;
    /**
     * Holds the course id between opening the folder picker and receiving its result in
     * onActivityResult.
     */
    private String importedCourseId = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        // Only Activity contexts are stored in the static field; any other context leaves it
        // unchanged.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When returning from coupon redemption, the list is reloaded only if it is still empty,
        // so a populated list is not fetched again.
        if (reLoadPage) {
            reLoadPage = false;
            if (mItemsList.size() == 0) {
                loadCourseListTask();
            }
        }

        // An explicit refresh request takes priority over the download redraw; the flag is cleared
        // before loading so it fires only once.
        if (sRefreshCourseListFlag) {
            sRefreshCourseListFlag = false;
            loadCourseListTask();
        } else if (mDownloading) {
            mAdapter.refreshList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_courses_fragment, container, false);

        mItemsRecyclerView = (RecyclerView) view.findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) view.findViewById(R.id.course_progress_bar);
        mNoContentMessage = (TextView) view.findViewById(R.id.no_data_text);
        mNoContentButton = (Button) view.findViewById(R.id.no_content_button);

        mNoContentMessage2 = (TextView) view.findViewById(R.id.no_data_text2);
        mNoContentButton2 = (Button) view.findViewById(R.id.no_content_button2);
        mSepratorLayout = (LinearLayout) view.findViewById(R.id.seprator);

        mNoContentIcon = (ImageView) view.findViewById(R.id.empty_list_icon);

        mNoContentMessage3 = (TextView) view.findViewById(R.id.no_data_text3);
        mNoContentButton3 = (Button) view.findViewById(R.id.no_content_button3);
        mSepratorLayout2 = (LinearLayout) view.findViewById(R.id.seprator2);

        mToolTipView = view.findViewById(R.id.tooltip_view);

        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));
        mNoContentIcon.setVisibility(View.GONE);
        mNoContentMessage.setVisibility(View.GONE);
        mNoContentButton.setVisibility(View.GONE);

        mPrefs = SessionUtility.getInstance(mContext);

        mNoContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label decides its action: after the retry label has been set it
                // reloads, but only when connected; otherwise it opens coupon redemption and flags
                // a reload for onResume.
                if (mNoContentButton.getText().toString().equalsIgnoreCase("TRY AGAIN")) {
                    if (Utility.isInternetConnected(mContext)) {
                        loadCourseListTask();
                    }
                } else {
                    reLoadPage = true;
                    Intent intent = new Intent(mActivity, RedeemCouponActivity.class);
                    startActivity(intent);
                }
            }
        });

        mNoContentButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An organization setting; if it is non-empty that course's store page opens, and
                // if it is empty the host switches to its Store section. The cast requires the
                // host to be HomeScreenActivity.
                String url = mPrefs.getOrganizationInfoByString("defaultCourseURL");
                if (!url.isEmpty()) {
                    Intent intent = new Intent(getActivity(), StoreCourseDetailActivity.class);
                    intent.putExtra("COURSE_WEB_URL", url);
                    startActivity(intent);
                } else {
                    ((HomeScreenActivity) mActivity).selectItemWithInvalidateOptionsMenu("Store");
                }
            }
        });

        mNoContentButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeScreenActivity) mActivity).selectItemWithInvalidateOptionsMenu("Discussions");
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        // Adapter receivers are registered for the visible period and released in onStop; a list
        // kept from an earlier start is pushed to the adapter again.
        mAdapter.registerReceiver();
        if (mItemsList != null && mItemsList.size() > 0) {
            mAdapter.upDateEntries(mItemsList);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so receivers are not left registered while the
        // screen is stopped.
        mAdapter.unRegisterRecivers();
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String[] perms =
                {
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_PHONE_STATE"
                };

        // If either permission is missing, both are requested together under request code 1.
        if (!Utility.hasPermissions(getActivity(), perms)) {
            ActivityCompat.requestPermissions(getActivity(), perms, 1);
        }

        getActivity().setTitle(getResources().getString(R.string.MY_COURSE_TAB));

        if (!mPrefs.getDownloadedCoursesIdList().isEmpty()) {
            // Splits on commas with any surrounding whitespace, so "a1, b2 ,c3" becomes [a1, b2,
            // c3]; Arrays.asList gives a fixed-size list.
            downloadedCoursesIdList = Arrays.asList(mPrefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));
        }

        String uid = ApplicationLevel.getInstance().getUserId_2();
        // The archive list is stored per user id, so each account hides its own archived courses.
        if (!mPrefs.getArchivedCoursesIdList(uid).isEmpty()) {

            archiveCourseIdsList = mPrefs.getArchivedCoursesIdList(uid);
        }

        // The adapter is built here, after the views exist, and must exist before onStart runs.
        mAdapter = new MyCourseListAdapter(this, mContext, mItemsList);
        mItemsRecyclerView.setAdapter(mAdapter);

        // Loads only when no courses are held yet, so a recreated view keeps the list it already
        // had.
        if (mItemsList.size() == 0) {
            loadCourseListTask();
        }


        Utility.showEmailVerificationPopUp(mContext);

        // Logs a LEVEL_START analytics event tagged with the screen name each time the activity is
        // created.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "My Course Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);

    }


    /**
     * Cancels any previous load with interruption, refreshes the archive filter, and then starts a
     * fresh task on the default serial executor.
     */
    private void loadCourseListTask() {

        if (mLoadMyCourseListTask != null) {
            mLoadMyCourseListTask.cancel(true);
        }
        // Re-read, so a course unarchived since the fragment was created shows again.
        archiveCourseIdsList = mPrefs.getArchivedCoursesIdList(ApplicationLevel.getInstance().getUserId_2());
        mLoadMyCourseListTask = new LoadMyCourseListTask();
        mLoadMyCourseListTask.execute("");

    }

    /**
     * Passes the parsed list to the adapter. Then, only when connected, it replays stored progress
     * reports for each downloaded course that has one and uploads queued course analytics.
     */
    private void updateData() {

        mAdapter.upDateEntries(mItemsList);

        if (downloadedCoursesIdList.size() > 0 && Utility.isInternetConnected(mContext)) {

            for (String courseId : downloadedCoursesIdList) {
                JSONObject courseReportJsonObjects = mPrefs.getCourseReportJsonObjByCourseId(courseId);
                if (courseReportJsonObjects != null) {
                    Utility.syncOfflineCourseProgress(courseReportJsonObjects, courseId, mContext);
                }
            }
        }

        if (Utility.isInternetConnected(mActivity)) {
            String courseAnalyticsJson = mPrefs.getCourseAnalyticsJson();
            // Upload happens only when the stored JSON is non-empty and does not begin with "[",
            // because the background step parses it as a JSON object.
            if (!courseAnalyticsJson.isEmpty() && !courseAnalyticsJson.startsWith("[")) {
                syncCourseAnalyticsInBackground(courseAnalyticsJson);
            }
        }


    }

    /**
     * Converts the stored analytics object to an array with Utility.toJSONArray and posts it as
     * "data". The local copy is cleared only on HTTP 200, so a failed upload keeps the data for
     * the next attempt; exceptions are only logged.
     */
    private void syncCourseAnalyticsInBackground(String courseAnalyticsJson) {

        AsyncTask<Void, Void, Void> mTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Map<String, String> postParam = new HashMap<String, String>();
                try {
                    JSONObject jsonObject = new JSONObject(courseAnalyticsJson);
                    JSONArray analyticsArray = Utility.toJSONArray(jsonObject);
                    postParam.put("data", analyticsArray.toString());
                    ServiceResponse sm = ApiClient.doPostRequest("courses/offline/sync", postParam);
                    if (sm != null && sm.getStatusCode() == 200) {
                        mPrefs.clearCourseAnalyticsData();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        };

        // Runs on the thread pool so that the upload is not queued behind tasks started with
        // execute on the serial executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);

    }


    /**
     * Packages open their own course list, and courses not available on Android only show a toast.
     * Expired courses show a toast, or a store dialog if they are on sale. Courses that are still
     * valid are routed by type to startCourseActivity or to the adapter's download handling.
     */
    @Override
    public void onItemClick(BookEntity bookEntity) {
        if (bookEntity.getCourseType().equalsIgnoreCase("package")) {
            Intent packageIntent = new Intent(mContext, MyPackageCoursesActivity.class);
            packageIntent.putExtra("PACKAGE_ID", bookEntity.getBookId());
            packageIntent.putExtra("PACKAGE_TITLE", bookEntity.getTitle());
            mContext.startActivity(packageIntent);
        } else {
            if (!bookEntity.isAvailableOnAndroid()) {
                Toast.makeText(mContext, getString(R.string.course_not_available_on_device_alert), Toast.LENGTH_SHORT).show();
                return;
            }

            String noInternetMessage = getString(R.string.no_internet_connection);
            if (bookEntity.isExpired()) {
                if (!bookEntity.isAvailableForMarket()) {
                    Toast.makeText(mContext, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
                } else {
                    // An expired course that is still sold offers a store link built from its web
                    // URL id; an empty id shows the generic error toast instead.
                    new AlertDialog.Builder(mContext).setTitle(bookEntity.getTitle())
                            .setMessage(getString(R.string.course_validity_expired_msg))
                            .setCancelable(true).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).setPositiveButton(getString(R.string.go_to_store), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            String url = bookEntity.getWebUrlId();
                            if (!url.isEmpty()) {
                                Intent intent = new Intent(getActivity(), StoreCourseDetailActivity.class);
                                intent.putExtra("COURSE_WEB_URL", url);
                                startActivity(intent);

                            } else {
                                showToast(getResources().getString(R.string.error_message));
                            }
                        }
                    }).show();

                }
            } else {
                // The app's package name resource can override the course type: if it matches the
                // check, any course that is not "normal" goes to the gamified branch, and the
                // "sdcard" branch is reached only after that check fails.
                String PACKAGENAME = getResources().getString(R.string.packageName);
                if (bookEntity.getCourseType().equalsIgnoreCase("normal")) {
                    // Online, a normal course always opens; offline, it opens only if its
                    // table-of-contents file is on disk.
                    if (Utility.isInternetConnected(getActivity())) {
                        startCourseActivity(bookEntity, false);
                    } else {
                        String basePath = mPrefs.getDownloadedBooksBasePath("normal");
                        if (basePath.length() > 0) {
                            // For example, base path "/data/x", user "u1" and course "c9" give
                            // "/data/x/u1/c9/course_toc.json".
                            String tocPath = basePath + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + bookEntity.getBookId() + File.separator + "course_toc.json";
                            if (new File(tocPath).exists()) {
                                startCourseActivity(bookEntity, false);
                            } else {
                                showToast(noInternetMessage);
                            }
                        } else {
                            showToast(noInternetMessage);
                        }
                    }
                } else if (bookEntity.getCourseType().equalsIgnoreCase("gamified") || PACKAGENAME.contains("suraasa")) {
                    // Gamified courses always open. An existing table-of-contents file opens the
                    // course with the offline flag false; otherwise the adapter's downloaded check
                    // chooses the flag.
                    String basePath = mPrefs.getDownloadedBooksBasePath("gamified");
                    if (basePath.length() > 0) {
                        String tocPath = basePath + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + bookEntity.getBookId() + File.separator + "course_toc.json";
                        if (new File(tocPath).exists()) {
                            startCourseActivity(bookEntity, false);
                        } else {
                            if (mAdapter.isCourseDownloaded(bookEntity.getBookId())) {
                                startCourseActivity(bookEntity, true);
                            } else {
                                startCourseActivity(bookEntity, false);
                            }
                        }
                    } else {
                        if (mAdapter.isCourseDownloaded(bookEntity.getBookId())) {
                            startCourseActivity(bookEntity, true);
                        } else {
                            startCourseActivity(bookEntity, false);
                        }
                    }
                } else if (bookEntity.getCourseType().equalsIgnoreCase("sdcard") || PACKAGENAME.contains("idams")) {
                    // A downloaded course opens offline. Otherwise, a downloadable course is
                    // passed to the adapter when online, or shows the activation alert when
                    // offline, and a course that cannot be downloaded shows its own alert.
                    if (mAdapter.isCourseDownloaded(bookEntity.getBookId())) {
                        startCourseActivity(bookEntity, true);
                    } else {
                        if (mAdapter.isCourseDownloadable(bookEntity.getBookId())) {
                            if (Utility.isInternetConnected(mContext)) {
                                mAdapter.handleSdCardTypeCoursesOnClickEvent(bookEntity);

                            } else {
                                mAdapter.showCourseActivationAlertMessage();
                            }
                        } else {
                            mAdapter.showCourseNotDownloadableAlert();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStartCourseImport(BookEntity bookEntity) {
        // The course id is stored before the picker opens because only the chosen folder URI comes
        // back in the result.
        importedCourseId = bookEntity.getBookId();
        // ACTION_OPEN_DOCUMENT_TREE exists from API 21, so older devices get a not-supported
        // toast; the picker uses request code 42.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 42);
        } else {
            Toast.makeText(getActivity(), getString(R.string.device_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void archiveCourse(String courseId, int pos) {
        // An earlier request still running is left to finish, so its row and prefs are updated
        // to match the server.
        mArchiveCourseTask = new AddCourseToArchiveTask(pos, courseId);
        // Runs on the thread pool, so an archive request is not queued behind a course-list load
        // on the serial executor.
        mArchiveCourseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void unArchiveCourse(String courseId, int pos) {

    }

    /**
     * Loads the course list. The result field, rather than the returned value, is what
     * onPostExecute checks; learnerCount is filled only when no courses remain.
     */
    public class LoadMyCourseListTask extends AsyncTask<String, String, String> {
        String result = "";
        int learnerCount = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides any earlier empty-state message and shows the spinner while loading.
            mNoContentMessage.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arg0) {
            if (Utility.isInternetConnected(mContext)) {
                // Starts from a placeholder response with the null status code, so if the request
                // throws, the checks below still run on an object and end in "false".
                ServiceResponse sm = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> pm = new HashMap<String, String>();

                // Asks for up to 500 courses from offset 0 with an empty query, at API version 5.
                pm.put("type", "courses");
                pm.put("queryData", new JSONObject().toString());
                pm.put("categoryLevel", "1");
                pm.put("isVerticalFilters", "false");
                pm.put("limit", "500");
                pm.put("skip", "0");
                pm.put("apiVersion","5");

                try {

                    sm = ApiClient.doGetRequest("v1/users/circleData/get", pm, true);

                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                    result = "false";
                } catch (IOException e1) {
                    e1.printStackTrace();
                    result = "false";
                }

                // The exact token-mismatch text is checked before the status code, so a rejected
                // session is routed to login whatever the code.
                if (sm.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                } else if (sm.getStatusCode() == 200) {

                    parseResponse(sm.getResponse());
                    ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
                    // Only a response that leaves at least one visible course is cached in the
                    // local database for offline use; otherwise the active-learner count is
                    // fetched for the empty-state text, and any failure leaves it at 0.
                    if (mItemsList.size() > 0) {
                        GalridexDbUtility.insertUpdateMyCoursesTable(applicationLevel.getUserId_2(), mActivity, sm.getResponse());
                        result = "true";
                    } else {
                        pm.clear();
                        try {
                            ServiceResponse sr = ApiClient.doGetRequest("organizations/" + applicationLevel.getOrgId() + "/activeUsers/count", pm, true);
                            if (sr.getStatusCode() == 200) {
                                JSONObject jsonObject = new JSONObject(sr.getResponse());
                                learnerCount = jsonObject.getInt("count");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        result = "no_data";
                    }
                } else if (sm.getStatusCode() == Utility.NULL_STATUS_CODE) {
                    result = "false";
                } else {
                    result = "false";
                }
            } else {
                // When offline, the cached JSON for this user is parsed instead. The final result
                // depends only on the list size, so a cache whose courses are all archived also
                // gives "no_data".
                ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
                result = GalridexDbUtility.getMyCoursesJsonFromDb(applicationLevel.getUserId_2(), mActivity).trim();
                if (result.isEmpty()) {
                    result = "no_data";
                } else {
                    parseResponse(result);
                }
                if (mItemsList.size() > 0) {
                    result = "true";
                } else {
                    result = "no_data";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String status) {

            // The spinner is hidden first; the early return skips everything that needs an
            // attached fragment, such as getString and getActivity.
            mProgressBar.setVisibility(View.GONE);

            if (!isAdded()) {
                return;
            }

            // A session mismatch opens the login screen and finishes the host activity.
            if (result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mContext);
                getActivity().finish();
            } else if (result.equals("true")) {
                updateData();
                mItemsRecyclerView.setVisibility(View.VISIBLE);
                mNoContentIcon.setVisibility(View.GONE);
                mNoContentMessage.setVisibility(View.GONE);
                mNoContentButton.setVisibility(View.GONE);
                mNoContentButton2.setText(getString(R.string.go_to_store));
                mNoContentMessage2.setText(getResources().getString(R.string.no_course_message2));
                mNoContentButton2.setVisibility(View.GONE);
                mNoContentMessage2.setVisibility(View.GONE);
                mSepratorLayout.setVisibility(View.GONE);

                // The sync time is saved only when connected, so it records the last online load.
                if (Utility.isInternetConnected(mContext)) {
                    mPrefs.saveCourseSyncTime();
                }

                // For example, with daysWithoutOnline set to "30" and a last sync 27 days ago, 27
                // > 30 fails, the limit drops to 25, and 27 > 25 shows the flexible warning; 31
                // days shows the forced dialog. toDays truncates, so 30.9 days counts as 30.
                String courseSyncTime = mPrefs.getCourseSyncTime();
                if (!courseSyncTime.isEmpty()) {
                    long syncInterval = Long.parseLong(courseSyncTime);
                    long daysWithoutOnline = System.currentTimeMillis() - syncInterval;
                    long days = TimeUnit.MILLISECONDS.toDays(daysWithoutOnline);
                    String forceDaysStr = mPrefs.getOrganizationInfoByString("daysWithoutOnline");
                    int i = 0;
                    int forceDays = 0;
                    if (!forceDaysStr.isEmpty()) {
                        forceDays = Integer.parseInt(forceDaysStr);
                    }

                    // i is always 0, so an unset or zero limit turns the check off.
                    if (forceDays == i) {
                        return;
                    } else if (days > forceDays) {
                        showForcedDialog(getString(R.string.days_without_login_forced_msg));
                    } else {
                        // warn within the last five days before the forced limit
                        forceDays = forceDays - 5;
                        if (days > forceDays) {
                            showFlexibleDialog(getString(R.string.days_without_login_flexible_msg));
                        }
                    }
                }
            } else if (result.equals("no_data")) {
                // Shows the empty state, with the learner count fetched when the server returned
                // no courses.
                showNoDataViews(learnerCount);
            } else if (result.equals("no_internet")) {
                // Shows the connection-error state; setting the retry label makes the first button
                // reload instead of opening coupon redemption.
                mItemsRecyclerView.setVisibility(View.GONE);
                mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                mNoContentMessage.setText(getString(R.string.no_internet_connection2));
                mNoContentButton.setText(getString(R.string.try_again));
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);
                mNoContentButton.setVisibility(View.VISIBLE);

                mNoContentButton2.setVisibility(View.GONE);
                mNoContentMessage2.setVisibility(View.GONE);
                mSepratorLayout.setVisibility(View.GONE);
                mNoContentButton3.setVisibility(View.GONE);
                mNoContentMessage3.setVisibility(View.GONE);
                mSepratorLayout2.setVisibility(View.GONE);
            } else {
                // Any other result, including "false", ends in a generic error toast.
                Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }


        /**
         * Expects {"data":{"data":[...]}}. The list is cleared only after both lookups succeed, so
         * malformed JSON keeps the previous list, while an exception inside the loop leaves only
         * the courses added so far.
         */
        private void parseResponse(String result) {

            try {

                JSONObject jsonObject = new JSONObject(result);
                JSONObject dataObj = jsonObject.getJSONObject("data");
                JSONArray jsonArray = dataObj.getJSONArray("data");
                mItemsList.clear();

                if (archiveCourseIdsList != null && !archiveCourseIdsList.isEmpty()) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Checks whether the course id occurs anywhere in the stored archive
                        // string.
                        if (!archiveCourseIdsList.contains(jsonArray.getJSONObject(i).getString("_id"))) {
                            // Each row is built by Utility.getMyCourse, which also receives the
                            // downloaded ids.
                            mItemsList.add(Utility.getMyCourse(mPrefs, jsonArray.getJSONObject(i), downloadedCoursesIdList));
                        }
                    }
                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        mItemsList.add(Utility.getMyCourse(mPrefs, jsonArray.getJSONObject(i), downloadedCoursesIdList));
                    }
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }


    /**
     * Archives one course on the server; pos is kept, but onPostExecute finds the row by course
     * id.
     */
    public class AddCourseToArchiveTask extends AsyncTask<Void, Void, String> {

        int pos;
        String courseId;

        public AddCourseToArchiveTask(int pos, String courseId) {
            this.pos = pos;
            this.courseId = courseId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {

            String result = "false";
            if (Utility.isInternetConnected(mContext)) {
                ServiceResponse sm = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> pm = new HashMap<String, String>();


                try {

                    // Posts an empty parameter map to the archive endpoint for this course.
                    sm = ApiClient.doPostRequest("courses/" + courseId + "/archive", pm);


                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                    return "false";
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return "false";
                }

                // Token mismatch is checked before the status code, as in the list load.
                if (sm.getResponse().equals("Auth token do not match")) {

                    return "Auth token do not match";
                } else if (sm.getStatusCode() == 200) {

                    return "true";
                } else {
                    return result;
                }
            } else {

                // Returns without a request when offline, so the UI can show the no-connection
                // toast.
                return "no_internet";
            }

        }

        @Override
        protected void onPostExecute(String result) {

            // The spinner is hidden before the attached check, so it does not stay visible if the
            // fragment was removed.
            mProgressBar.setVisibility(View.GONE);
            if (!isAdded()) {
                return;
            }

            if (result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mContext);
                getActivity().finish();
            } else if (result.equals("true")) {
                try {
                    String uid = ApplicationLevel.getInstance().getUserId_2();
                    // Recording the id in the per-user archive list hides the course on later
                    // loads; a JSON error is only logged, and the row is still removed.
                    mPrefs.addCourseToArchiveCourseList(uid, courseId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The row is found by its course id, since another request may have removed a row
                // after this one started.
                for (int i = 0; i < mItemsList.size(); i++) {
                    if (mItemsList.get(i).getBookId().equals(courseId)) {
                        mItemsList.remove(i);
                        break;
                    }
                }
                mAdapter.refreshList();
                // Archiving the last course switches to the empty state with a learner count of 0.
                if (mItemsList.size() == 0) {
                    showNoDataViews(0);
                }
                showToast(getString(R.string.archive_course_success_msg));
                // The tooltip appears only the first time; the flag is then set after every
                // successful archive.
                if (!mPrefs.getArchiveCourseTooltipFlag()) {
                    showArchiveToolTip();
                }
                mPrefs.setArchiveCourseTooltipFlag();
            } else if (result.equals("no_internet")) {
                showToast(getString(R.string.no_internet_connection));
            } else if (result.equals("false")) {
                showToast(getString(R.string.error_message));
            }

        }

    }

    private void showToast(String message) {
        // Uses getActivity, so it should run only while the fragment is attached.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void showArchiveToolTip() {
        // Anchored to the tooltip view, shown below it, and hidden after 3000 ms or on tap.
        ViewTooltip.on(mActivity, mToolTipView)
                .autoHide(true, 3000L)
                .color(getResources().getColor(R.color.textColorPrimary))
                .corner(30)
                .clickToHide(true)
                .position(ViewTooltip.Position.BOTTOM)
                .text(getResources().getString(R.string.unarchive_course_tooltip_msg))
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Acts on any request code that returns RESULT_OK while the adapter exists, and passes the
        // chosen folder URI together with the stored course id to the adapter.
        if (resultCode == RESULT_OK && mAdapter != null) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            Uri uri = resultData.getData();
            mContext.grantUriPermission(mContext.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // A persistable grant keeps read and write access to the chosen folder after the app
            // restarts.
            mContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mAdapter.processImportedCourse2(uri, importedCourseId);

        }
        // Forwarded in every case, after any handling above.
        super.onActivityResult(requestCode, resultCode, resultData);
    }


    /**
     * A content URI is resolved through the DATA column of the first row of a query; a file URI
     * gives its own path. Any other scheme, no row, or any exception during the query returns
     * null.
     */
    public static String getPath(final Context context, final Uri uri) {

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Files.FileColumns.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }


    /**
     * Builds the extras for the table-of-contents screen. The offline flag comes from the caller
     * and the downloadable flag from the course; the package name resource can replace the course
     * type with "gamified" or "sdcard".
     */
    private void startCourseActivity(BookEntity bookEntity, boolean isOfflineLaunch) {
        String PACKAGENAME = getResources().getString(R.string.packageName);
        Intent intent = new Intent(getActivity(), CourseTocActivity.class);
        intent.putExtra("IS_DOWNLOADED", isOfflineLaunch);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", bookEntity.isAllowOffLine());
        intent.putExtra("TITLE", bookEntity.getTitle());
        intent.putExtra("COURSE_ID", bookEntity.getBookId());

        if (PACKAGENAME.contains("suraasa")) {
            intent.putExtra("COURSE_TYPE", "gamified");
        } else if (PACKAGENAME.contains("idams")) {
            intent.putExtra("COURSE_TYPE", "sdcard");
        } else {
            intent.putExtra("COURSE_TYPE", bookEntity.getCourseType());
        }
        // Courses from this list are always launched as non-sample.
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("VALIDITY_TYPE", bookEntity.getValidityType());
        startActivity(intent);
    }


    /**
     * Shows the no-data icon. The store prompt appears when the platform is course-based or the
     * organization enables store courses, and a package-name check adds the access-code and
     * discussion prompts.
     */
    private void showNoDataViews(final int learnerCount) {
        mItemsRecyclerView.setVisibility(View.GONE);
        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
        mNoContentIcon.setVisibility(View.VISIBLE);

        if (mPrefs.isCoursePlatform() || mPrefs.getBooleanFromOrgByTag("storeCourses")) {
            mNoContentButton2.setText(getString(R.string.go_to_store));
            mNoContentMessage2.setText(getResources().getString(R.string.no_course_message2));
            mNoContentButton2.setVisibility(View.VISIBLE);
            mNoContentMessage2.setVisibility(View.VISIBLE);

            String PACKAGENAME = getResources().getString(R.string.packageName);
            if (PACKAGENAME.contains("suraasa")) {
                mNoContentMessage.setText(getResources().getString(R.string.no_course_message));
                mNoContentButton.setText(getString(R.string.apply_access_code));

                mNoContentMessage.setVisibility(View.VISIBLE);
                mNoContentButton.setVisibility(View.VISIBLE);
                mSepratorLayout.setVisibility(View.VISIBLE);

                // The active-learner count is formatted into the discussion message string.
                mNoContentMessage3.setText(getString(R.string.discuss_with_learners_msg, learnerCount));
                mNoContentButton3.setVisibility(View.VISIBLE);
                mNoContentMessage3.setVisibility(View.VISIBLE);
                mSepratorLayout2.setVisibility(View.VISIBLE);
            } else {
                mNoContentMessage.setVisibility(View.GONE);
                mNoContentButton.setVisibility(View.GONE);
                mSepratorLayout.setVisibility(View.GONE);
                mNoContentButton3.setVisibility(View.GONE);
                mNoContentMessage3.setVisibility(View.GONE);
                mSepratorLayout2.setVisibility(View.GONE);
            }

        } else {
            // Without store access only the icon stays visible; the first message and the third
            // row keep their earlier visibility.
            mNoContentButton2.setVisibility(View.GONE);
            mNoContentMessage2.setVisibility(View.GONE);
            mSepratorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Cannot be dismissed by tapping outside; OK finishes the host activity and opens the home
     * launcher in a new task.
     */
    private void showForcedDialog(String msg) {
        new AlertDialog.Builder(mContext).setTitle(getString(R.string.time_error_label))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        getActivity().finish();
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * Can be cancelled, and OK only dismisses it, so the user can keep using the app.
     */
    private void showFlexibleDialog(String msg) {
        new AlertDialog.Builder(mContext).setTitle(getString(R.string.time_error_label))
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }


                }).show();
    }
}
