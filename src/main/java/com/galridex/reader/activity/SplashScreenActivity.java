/*
 * Decides where each app launch goes and brings the stored organization and user session up to
 * date before leaving the splash screen. onCreate forwards book-open intents straight to a reader.
 * onStart routes once per instance: a Branch link or push-notification URL is mapped by
 * checkForDeepLinkByPushNotification either to a detail screen or to a tab name kept in mgoToTab.
 * proceedAsNormalFlow then refreshes the organization with an AsyncTask, proceedToLogin applies
 * plan and device-integrity checks, and proceed picks the home, login, welcome or offline screen,
 * re-validating a stored login through validateUserTask. Callbacks share mgoToTab,
 * mOnFirstTimeFlag and mIsBackButtonPressed, and each ends by finishing the activity.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.batch.android.Batch;
import com.batch.android.BatchUserDataEditor;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.reciever.GalridexNotificationService;
import com.galridex.reader.utility.AttestationStatement;
import com.galridex.reader.utility.OfflineVerify;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Log tag passed to every GalridexLogger call in this activity.
     */
    static final String TAG_SPLASH = "SplashScreenActivity";
    /**
     * Application-wide singleton fetched in onCreate; it carries device name, OS and app version,
     * org id, user id and session id that the network tasks below read and write.
     */
    ApplicationLevel mApp;
    /**
     * Built from the application context, so the preferences object does not hold on to this
     * activity.
     */
    SessionUtility session;
    public static String regid = "";
    /**
     * Intent data string captured in onCreate; null or empty means the launch carried no link, and
     * both onStart and checkForDeepLinkByPushNotification fall back to it.
     */
    String dataUrl;

    /**
     * Set by onBackPressed so async callbacks that finish later skip starting new screens after
     * the user has backed out.
     */
    private boolean mIsBackButtonPressed = false;
    /**
     * Filled from session.getUserDetails(); its email, password, organisation_id and user_id
     * entries become the validateUserTask arguments in that order.
     */
    private HashMap<String, String> userData;
    /**
     * At most one validation task is kept; any earlier one is cancelled and replaced before a new
     * one starts.
     */
    private validateUserTask mValidateUserTask;
    /**
     * Set in proceedAsNormalFlow when session.isFirstTime() returns false; while true it resets
     * the user-guide flags, forces a full organization download, limits the country lookup and
     * sends proceed to the welcome screen.
     */
    private boolean mOnFirstTimeFlag = false;
    /**
     * Tab name handed on as the GO_TO_TAB extra; starts as "Store" and is overwritten by deep
     * links, organization type and the default landing tab.
     */
    private String mgoToTab = "Store";
    /**
     * Installed versionCode; stays 0 if the package lookup fails. It is compared with the stored
     * version to spot an upgrade and passed to saveOrganization.
     */
    int mCurrentVersion = 0;

    /**
     * Guards onStart so the routing below runs once per activity instance, even when the activity
     * is started again after a dialog or another screen.
     */
    private boolean isStarted = false;

    /**
     * Asks Google Play services to install or update the security provider on the calling thread,
     * before any request is made. A repairable failure only posts a system notification, and a
     * non-repairable one is ignored, so startup continues in both cases.
     */
    private void installTls12() {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play services is out of date, disabled, etc.
            // Prompt the user to install/update/enable Google Play services.
            GoogleApiAvailability.getInstance().showErrorNotification(this, e.getConnectionStatusCode());
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates a non-recoverable error; the ProviderInstaller is not able
            // to install an up-to-date Provider.
        }
    }

    /**
     * Schedules GalridexNotificationService through WorkManager to repeat hourly; onStart calls
     * this only for course platforms, and its isStarted guard keeps it to one call per activity
     * instance.
     */
    private void setRecurringAlarm() {
        // The work is held back until the device has a network connection.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(GalridexNotificationService.class,
                1, TimeUnit.HOURS).setConstraints(constraints).build();


        WorkManager.getInstance(this).enqueue(periodicWorkRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);
        GalridexLogger.info(TAG_SPLASH, "onCreate start");
        mApp = ApplicationLevel.getInstance();
        session = SessionUtility.getInstance(this.getApplicationContext());

        // getDataString returns null when the launching intent has no URI, which the length checks
        // below treat the same as an empty link.
        dataUrl = getIntent().getDataString();

        // A relaunch brought to front without a book or a link just closes the splash
        if (getIntent().hasExtra("BOOK_TYPE") || !((dataUrl == null || dataUrl.length() == 0) && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                != 0)) {


            // Reached when a BOOK_TYPE extra is present, when a link is present, or when the
            // intent lacks FLAG_ACTIVITY_BROUGHT_TO_FRONT; for example a launcher tap with no data
            // and no flag enters here, while a flagged relaunch with no data skips to the final
            // else.
            ImageView splashImageView = (ImageView) findViewById(R.id.SplashImageView);
            // The resource is compared as text ignoring case; "true" hides the image view, any
            // other value shows bg_splash_screen in it.
            if (getResources().getString(R.string.is_full_page_splash_image)
                    .equalsIgnoreCase("true")) {
                splashImageView.setVisibility(View.GONE);
            } else {
                splashImageView.setImageResource(R.drawable.bg_splash_screen);
                splashImageView.setVisibility(View.VISIBLE);
            }

            // Reads a boolean tag from the stored organization settings to decide whether the
            // branding strip is shown.
            if (session.getBooleanFromOrgByTag("isGalridexBranding")) {
                findViewById(R.id.galridex_branding_layout).setVisibility(View.VISIBLE);
            }

            try {
                // On NameNotFoundException the version stays 0 and startup carries on.
                mCurrentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Filled before any request runs, because validateUserTask sends the device name and
            // OS version to the server.
            mApp.setDeviceName(Utility.getDeviceName());
            mApp.setOsVersion(Utility.getOsVersion());
            mApp.setAppVersion(Utility.getAppVersion(this.getApplicationContext()));
            installTls12();

            // A BOOK_TYPE extra forwards the book to the reader for its type: "fixed" and "pdf"
            // are matched ignoring case, and any other value goes to the reflow reader.
            if (getIntent().hasExtra("BOOK_TYPE")) {
                if (getIntent().getStringExtra("BOOK_TYPE").equalsIgnoreCase("fixed")) {

                    Intent fixedFormatIntent = new Intent(this, FixedFormatReaderActivity.class);
                    fixedFormatIntent.putExtra("BOOK_ID_EXIST", getIntent().getStringExtra("BOOK_ID_EXIST"));
                    fixedFormatIntent.putExtra("BOOK_TITLE", getIntent().getStringExtra("BOOK_TITLE"));
                    // Missing download flag defaults to true; IS_SAMPLE false marks the full book
                    // rather than a preview.
                    fixedFormatIntent.putExtra("BOOK_DOWNLOAD_FLAG", getIntent().getBooleanExtra("BOOK_DOWNLOAD_FLAG", true));
                    fixedFormatIntent.putExtra("IS_SAMPLE", false);
                    // The web URL is copied only when present, so the reader sees no BOOK_WEB_URL
                    // key instead of a null one.
                    if (getIntent().getStringExtra("BOOK_WEB_URL") != null)
                        fixedFormatIntent.putExtra("BOOK_WEB_URL", getIntent().getStringExtra("BOOK_WEB_URL"));

                    startActivity(fixedFormatIntent);

                } else if (getIntent().getStringExtra("BOOK_TYPE").equalsIgnoreCase("pdf")) {
                    // The PDF reader gets the web URL unconditionally, and no download or sample
                    // flag.
                    Intent pdfReaderIntent = new Intent(this, PdfReaderActivity.class);
                    pdfReaderIntent.putExtra("BOOK_ID_EXIST", getIntent().getStringExtra("BOOK_ID_EXIST"));
                    pdfReaderIntent.putExtra("BOOK_TITLE", getIntent().getStringExtra("BOOK_TITLE"));
                    pdfReaderIntent.putExtra("BOOK_WEB_URL", getIntent().getStringExtra("BOOK_WEB_URL"));

                    startActivity(pdfReaderIntent);

                } else {
                    Intent reflowReaderIntent = new Intent(this, ReflowReaderActivity.class);
                    reflowReaderIntent.putExtra("BOOK_ID_EXIST", getIntent().getStringExtra("BOOK_ID_EXIST"));
                    reflowReaderIntent.putExtra("BOOK_TITLE", getIntent().getStringExtra("BOOK_TITLE"));
                    reflowReaderIntent.putExtra("BOOK_DOWNLOAD_FLAG", getIntent().getBooleanExtra("BOOK_DOWNLOAD_FLAG", true));
                    reflowReaderIntent.putExtra("IS_SAMPLE", false);
                    if (getIntent().getStringExtra("BOOK_WEB_URL") != null)
                        reflowReaderIntent.putExtra("BOOK_WEB_URL", getIntent().getStringExtra("BOOK_WEB_URL"));

                    startActivity(reflowReaderIntent);

                }

                // Calling finish inside onCreate makes Android go straight to onDestroy without
                // onStart, so none of the routing in onStart runs for book intents.
                finish();
                return;

            } else {
                // Logs a LEVEL_START analytics event naming the splash screen for every ordinary
                // launch.
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Splash Screen");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
            }

        } else {
            // Same early exit as above: onStart is skipped and the splash closes without routing.
            finish();
            return;
        }
        GalridexLogger.info(TAG_SPLASH, "onCreate end");
    }


    @Override
    protected void onStart() {
        super.onStart();
            GalridexLogger.info(TAG_SPLASH, "onStart start");
            // A second onStart on the same instance returns here, so a new intent set by
            // onNewIntent is not routed again.
            if (isStarted){
                return;
            }
            isStarted = true;
            // Only course platforms schedule the hourly notification work.
            if (session.isCoursePlatform()) {
                setRecurringAlarm();
            }

            Branch branch = Branch.getInstance();
            // Crashlytics is initialised here, before logUserForCrashalytics can set the user
            // identifier during validation.
            Fabric.with(this, new Crashlytics());

            // Intents that carry a URI go through Branch; otherwise the push-notification extras
            // decide the route.
            if (dataUrl != null && dataUrl.length() > 0) {
                GalridexLogger.info(TAG_SPLASH, "checking for branch link");
                // The Branch identity is set to the stored email before the session starts.
                branch.setIdentity(session.getEmailId2());

                // The callback arrives later with the link parameters; any BranchError, such as a
                // URI that is not a Branch link, falls back to plain path matching on the intent's
                // own action and data.
                branch.initSession(new Branch.BranchReferralInitListener() {
                    @Override
                    public void onInitFinished(JSONObject referringParams, BranchError error) {
                        if (error == null) {
                            GalridexLogger.info(TAG_SPLASH, "Branch Link found");
                            // optString returns "" for missing keys, so a link with no item_type
                            // skips all type branches and reaches the data_url checks.
                            String itemType = referringParams.optString("item_type", "");
                            // This local dataUrl shadows the field and holds the URL carried
                            // inside the Branch parameters, not the intent's data string.
                            String dataUrl = referringParams.optString("data_url", "");
                            GalridexLogger.debug("ItemType", itemType);
                            if (itemType.equalsIgnoreCase("blogs")) {
                                String newsUrl = referringParams.optString("news_detail_url", "");
                                String newsTitle = referringParams.optString("news_title", "");
                                String newsclean_regex = referringParams.optString("news_clean_regex", "");
                                String newspub_date = referringParams.optString("pub_date", "");

                                String isFromBlog = referringParams.optString("is_from_blog", "");
                                String _id = referringParams.optString("item_id", "");

                                String isCover = referringParams.optString("is_cover", "");

                                boolean is_from_blog = false;
                                boolean is_cover = false;

                                // Only the exact lowercase string "true" turns these flags on;
                                // "True" or "1" leave them false.
                                if (isFromBlog.equals("true")) {
                                    is_from_blog = true;
                                }

                                if (isCover.equals("true")) {
                                    is_cover = true;
                                }

                                // The article opens only when both the article URL and its title
                                // are non-empty.
                                if (newsUrl.length() > 0 && newsTitle.length() > 0) {
                                    GalridexLogger.info(TAG_SPLASH, "  Inside Branch -->> startNewsDetailActivity");
                                    startNewsDetailActivity(_id, newsUrl, newsTitle, newsclean_regex, newspub_date, is_from_blog, is_cover);
                                    finish();

                                }
                            } else if (itemType.equalsIgnoreCase("courses")) {
                                // Store item types each open their own detail screen with
                                // item_web_url; assessments receive it as the intent data URI, the
                                // others as a named extra.
                                Intent courseDetailsIntent = new Intent(SplashScreenActivity.this, StoreCourseDetailActivity.class);
                                courseDetailsIntent.putExtra("COURSE_WEB_URL", referringParams.optString("item_web_url", ""));
                                SplashScreenActivity.this.startActivity(courseDetailsIntent);
                                finish();
                            } else if (itemType.equalsIgnoreCase("eBooks")) {
                                Intent bookDetailsIntent = new Intent(SplashScreenActivity.this, StoreBookDetailActivity.class);
                                bookDetailsIntent.putExtra("BOOK_WEB_URL", referringParams.optString("item_web_url", ""));
                                SplashScreenActivity.this.startActivity(bookDetailsIntent);
                                finish();
                            } else if (itemType.equalsIgnoreCase("assessments")) {
                                Intent assessmentDetailIntent = new Intent(SplashScreenActivity.this, StoreAssessmentDetailActivity.class);
                                assessmentDetailIntent.setData(Uri.parse(referringParams.optString("item_web_url", "")));
                                SplashScreenActivity.this.startActivity(assessmentDetailIntent);
                                finish();
                            } else if (itemType.equalsIgnoreCase("packages")) {
                                Intent packageDetailsIntent = new Intent(SplashScreenActivity.this, StorePackageDetailActivity.class);
                                packageDetailsIntent.putExtra("PACKAGE_URL", referringParams.optString("item_web_url", ""));
                                SplashScreenActivity.this.startActivity(packageDetailsIntent);
                                finish();
                            } else if (itemType.equalsIgnoreCase("videos")) {
                                // Video links open StoreVideoDetailActivity, reusing the variable
                                // name from the package branch.
                                Intent packageDetailsIntent = new Intent(SplashScreenActivity.this, StoreVideoDetailActivity.class);
                                packageDetailsIntent.putExtra("VIDEO_WEB_URL", referringParams.optString("item_web_url", ""));
                                SplashScreenActivity.this.startActivity(packageDetailsIntent);
                                finish();
                            } else if (dataUrl.length() > 0) {
                                GalridexLogger.info(TAG_SPLASH, "  Inside Branch -->> checkForDeepLinkByPushNotification with dataUrl");
                                // The link's own data_url is treated as a VIEW of that URL and
                                // matched against the known paths.
                                checkForDeepLinkByPushNotification(Intent.ACTION_VIEW, dataUrl);
                            } else {
                                GalridexLogger.info(TAG_SPLASH, "  Inside Branch -->> checkForDeepLinkByPushNotification ");
                                // An empty action and data tell the router to use the intent's
                                // action and the dataUrl field instead.
                                checkForDeepLinkByPushNotification("", "");
                            }
                        } else {
                            GalridexLogger.info(TAG_SPLASH, "Not a Branch Link calling checkForDeepLinkByPushNotification");
                            checkForDeepLinkByPushNotification("", "");
                        }
                    }
                }, this.getIntent().getData(), this);
            } else {
                GalridexLogger.info(TAG_SPLASH, "starting checkForDeepLinkByPushNotification");

                // Push notifications can pass the target URL in a "data_url" extra rather than as
                // intent data.
                if (getIntent().hasExtra("data_url")) {
                    checkForDeepLinkByPushNotification(Intent.ACTION_VIEW, getIntent().getStringExtra("data_url"));
                } else {
                    checkForDeepLinkByPushNotification("", "");
                }

            }
        GalridexLogger.info(TAG_SPLASH, "onStart end");
        }

        /**
         * Maps a URL to a destination: detail screens start directly and finish the splash,
         * discussion links start user validation, and other known paths only choose mgoToTab
         * before proceedAsNormalFlow runs. A GO_TO_TAB extra on the intent wins over any URL, and
         * each early return skips the normal flow.
         */
        private void checkForDeepLinkByPushNotification(String action, String data) {

            // Read from the stored organization JSON at response.domainName[0]; if parsing fails
            // it stays null, and the concatenation below then yields "null/blog/".
            String organizationDomain = null;
            try {
                JSONObject organizationObject = new JSONObject(session.getOrganization());
                organizationDomain = organizationObject.getJSONObject("response").getJSONArray("domainName").getString(0);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            String org_DomainName = getResources().getString(R.string.org_domain_name).trim();

            Intent intent = this.getIntent();

            // Both empty means the caller had no link of its own, so the launching intent's action
            // and dataUrl are used.
            if (action.equals("") && data.equals("")) {
                action = intent.getAction();
                data = dataUrl;
            }
            // Blog links are recognised under either the stored organization domain or the domain
            // in resources, for example "example.com" gives "example.com/blog/", matched anywhere
            // in the URL.
            String blogURL1 = organizationDomain + "/blog/";
            String blogURL2 = org_DomainName + "/blog/";
            if (intent.hasExtra("GO_TO_TAB")) {
                mgoToTab = intent.getStringExtra("GO_TO_TAB");
            } else if (Intent.ACTION_VIEW.equals(action) && data != null && data.length() > 0) {

                // Tests run in this order and the first contains match wins, so the specific
                // "/static/news/description" must stay before the general "/static/news" near the
                // end.
                if (data.contains("/static/news/description")) {
                    // A missing query parameter passes null to URLDecoder.decode, which throws
                    // NullPointerException; it is caught, and the activity still finishes without
                    // opening anything.
                    HashMap<String, String> queryParameters = Utility.getQueryParams(data);

                    try {
                        String newsUrlLink = URLDecoder.decode(queryParameters.get("page_url"), "UTF-8");
                        String newsTitle = URLDecoder.decode(queryParameters.get("title"), "UTF-8");
                        String newsclean_regex = URLDecoder.decode(queryParameters.get("clean_regex"), "UTF-8");
                        String newspub_date = URLDecoder.decode(queryParameters.get("pub_date"), "UTF-8");

                        startNewsDetailActivity("", newsUrlLink, newsTitle, newsclean_regex, newspub_date, false, false);
                    } catch (UnsupportedEncodingException | NullPointerException e) {
                        e.printStackTrace();
                    }

                    finish();
                    return;
                } else if (data.contains(blogURL1) || data.contains(blogURL2)) {
                    Intent intent1 = new Intent(this, NewsDetailActivity.class);
                    // The blog id is the text after the last slash, e.g. ".../blog/my-post" gives
                    // "my-post"; a trailing slash gives an empty id.
                    String blogId = data.substring(data.lastIndexOf('/') + 1, data.length());
                    intent1.putExtra("blog_id", blogId);
                    startActivity(intent1);
                    finish();
                    return;
                } else if (data.contains("/store/eBooks/description")) {
                    // Store detail screens receive the whole URL as intent data and parse it
                    // themselves.
                    Intent intent1 = new Intent(this, StoreBookDetailActivity.class);
                    intent1.setData(Uri.parse(data));
                    startActivity(intent1);
                    finish();
                    return;
                } else if (data.contains("/store/assessments/description")) {
                    Intent intent1 = new Intent(this, StoreAssessmentDetailActivity.class);
                    intent1.setData(Uri.parse(data));
                    startActivity(intent1);
                    finish();
                    return;
                } else if (data.contains("/store/packages/description")) {
                    Intent intent1 = new Intent(this, StorePackageDetailActivity.class);
                    intent1.setData(Uri.parse(data));
                    startActivity(intent1);
                    finish();
                    return;
                } else if (data.contains("/store/courses/description")) {
                    Intent intent1 = new Intent(this, StoreCourseDetailActivity.class);
                    intent1.setData(Uri.parse(data));
                    startActivity(intent1);
                    finish();
                    return;
                } else if (data.contains("/discussion")) {
                    // Discussion links act only when online with a stored login; otherwise no tab
                    // is set here and the normal flow runs with the current mgoToTab.
                    if (Utility.isInternetConnected(this) && session.isLoggedIn()) {
                        userData = session.getUserDetails();
                        mgoToTab = "Discussions";
                        Utility.offLineMode = false;
                        // Argument order email, password, organisation id, user id must match the
                        // indexes read in validateUserTask.doInBackground.
                        String[] param = new String[]{userData.get("email"), userData.get("password"),
                                userData.get("organisation_id"), userData.get("user_id")

                        };

                        // An earlier validation task is cancelled so only one can route the user.
                        if (mValidateUserTask != null) {
                            mValidateUserTask.cancel(true);
                            mValidateUserTask = null;
                        }
                        mValidateUserTask = new validateUserTask();

                        mValidateUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                        return;
                    }
                } else if (data.contains("/store/content/")) {
                    // The store content URL is turned into listing type, title, query, level, sort
                    // and filter values for the item list screen; HOME_ITEMS_JSON is left empty.
                    StoreHomeEntity storeHomeEntity = Utility.parseStoreUrl(data, org_DomainName);
                    Intent intent1 = new Intent(this, StoreEndLevelItemListActivity.class);
                    intent1.putExtra("HOME_ITEMS_JSON", "");
                    intent1.putExtra("ITEMS_TYPE", storeHomeEntity.getType());
                    intent1.putExtra("ITEMS_TITLE", storeHomeEntity.getTitle());
                    intent1.putExtra("QUERY_DATA", storeHomeEntity.getQueryData());
                    intent1.putExtra("ITEM_LEVEL", storeHomeEntity.getLevel());
                    intent1.putExtra("SORT_BY", storeHomeEntity.getSortBy());
                    intent1.putExtra("SORT_DIR", storeHomeEntity.getSortDir());
                    intent1.putExtra("FILTER_LABEL", storeHomeEntity.getFilterLabel());
                    startActivity(intent1);
                    finish();
                    return;
                } else if (data.contains("/store/eBooks/read")) {
                    // The part after the last slash is the book's URL id; the splash finishes only
                    // if openBookSample loads the book.
                    openBookSample(data.substring(data.lastIndexOf("/") + 1));
                    return;
                } else if (data.contains("/static/offers")) {
                    // These paths only pick the tab; the normal flow still runs, checks login and
                    // opens home on that tab.
                    mgoToTab = "Refer & Earn";
                } else if (data.contains("/library/books")) {
                    mgoToTab = "My eBooks";
                } else if (data.contains("/library/assessments")) {
                    mgoToTab = "My Assessments";
                } else if (data.contains("/library/videos")) {
                    mgoToTab = "My Videos";
                } else if (data.contains("/static/news")) {
                    mgoToTab = "Blogs";
                }
            } else {
                // Any intent that is not a VIEW with data lands on the Store tab.
                mgoToTab = "Store";
            }

            GalridexLogger.info(TAG_SPLASH, "starting proceedAsNormalFlow");
            proceedAsNormalFlow();
        }

        /**
         * Builds an RSSItem from link parameters and opens it in NewsDetailActivity; the
         * description is set to the title and no offline URI is given. It does not finish the
         * splash, so callers do that.
         */
        private void startNewsDetailActivity(String _id, String link, String title, String clean_regex, String pubDate, boolean is_from_blog, boolean is_cover) {
            Intent intent = new Intent(SplashScreenActivity.this, NewsDetailActivity.class);

            // Clear-top plus new-task puts the article above any existing copy of that activity in
            // the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            RSSItem rssItem = new RSSItem();
            rssItem.setTitle(title);
            rssItem.setLink(link);
            rssItem.setOfflineUri("");
            rssItem.setPubdate(pubDate);
            rssItem.setDescription(title);
            rssItem.setId(_id);

            rssItem.setCover(is_cover);

            // For a cover blog, clean_regex holds JSON with the image height and width; a parse
            // failure is logged and leaves both unset. Otherwise the value is kept as the cleaning
            // pattern.
            if (is_cover && is_from_blog) {
                try {
                    JSONObject clean_regex_obj = new JSONObject(clean_regex);
                    rssItem.setImgHeight(clean_regex_obj.getInt("height"));
                    rssItem.setImgWidth(clean_regex_obj.getInt("width"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                rssItem.setCleanRegex(clean_regex);
            }

            intent.putExtra("ITEM", rssItem);
            // The item is opened online, with IS_FROM_BLOG telling the reader which kind of item
            // it received.
            intent.putExtra("IS_OFFLINE", false);
            intent.putExtra("IS_FROM_BLOG", is_from_blog);
            startActivity(intent);
        }

        /**
         * Fetches a book's description by its URL id on a background thread, then opens it as a
         * read-only sample in the reader matching its type. The splash finishes only when a book
         * was parsed.
         */
        private void openBookSample(final String bookUrl) {

            new AsyncTask<Void, Void, BookEntity>() {
                @Override
                protected BookEntity doInBackground(Void... params) {
                    HashMap<String, String> parameters = new HashMap<>();

                    // Starts with a non-200 placeholder, so a thrown request exception leaves a
                    // status that makes the method return null.
                    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                    try {
                        // The id is URL-encoded before being appended to the path, e.g. "my book"
                        // becomes "my+book".
                        response = ApiClient.doGetRequest("books/description/" + URLEncoder.encode(bookUrl, "UTF-8"), parameters);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (response.getStatusCode() == 200) {
                        try {
                            JSONObject obj = new JSONObject(response.getResponse());
                            // Only the first element of the "data" array is parsed into the
                            // BookEntity.
                            return Utility.parseProductResponse(obj.getJSONArray("data").getJSONObject(0), "eBooks", null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(BookEntity result) {
                    super.onPostExecute(result);
                    if (result != null) {
                        // Non-fixed books go to the PDF reader when the type is "pdf" and to the
                        // reflow reader otherwise; samples are marked IS_SAMPLE and cannot be
                        // downloaded.
                        if (!result.getBookType().equals("fixed")) {
                            // PDF books have their own sample reader (free/pdf/books pages).
                            Intent bookIntent = new Intent(SplashScreenActivity.this, result.getBookType().equals("pdf") ? PdfReaderActivity.class : ReflowReaderActivity.class);
                            bookIntent.putExtra("BOOK_ID_EXIST", result.getBookIdExist());
                            bookIntent.putExtra("BOOK_TITLE", result.getTitle());
                            bookIntent.putExtra("BOOK_DOWNLOAD_FLAG", false);
                            bookIntent.putExtra("IS_SAMPLE", true);
                            bookIntent.putExtra("BOOK_WEB_URL", result.getWebUrlId());
                            SplashScreenActivity.this.startActivity(bookIntent);
                        } else if (result.getBookType().equals("fixed")) {
                            Intent bookIntent = new Intent(SplashScreenActivity.this, FixedFormatReaderActivity.class);
                            bookIntent.putExtra("BOOK_ID_EXIST", result.getBookIdExist());
                            bookIntent.putExtra("BOOK_TITLE", result.getTitle());
                            bookIntent.putExtra("BOOK_DOWNLOAD_FLAG", false);
                            bookIntent.putExtra("IS_SAMPLE", true);
                            bookIntent.putExtra("BOOK_WEB_URL", result.getWebUrlId());
                            SplashScreenActivity.this.startActivity(bookIntent);
                        }

                        finish();
                    }
                }
            }.execute(new Void[]{null, null, null});
        }

        /**
         * Chooses how the organization settings are refreshed before login handling. A first run
         * or an upgrade downloads them again through saveOrgInPreferenceTask; otherwise
         * UpdateOrganization refreshes them when online, or proceedToLogin runs directly on the
         * stored copy when offline.
         */
        private void proceedAsNormalFlow() {

            if (!session.isFirstTime()) {
                mOnFirstTimeFlag = true;
            }

            if (mOnFirstTimeFlag) {
                // All three user-guide flags are set together whenever the first-time flag is on.
                session.updateUserGuideFlagForStore(true);
                session.updateUserGuideFlagForReader(true);
                session.updateUserGuideFlagForCoursePlayer(true);
            }

            // Example: installed versionCode 42 against a stored 41 counts as an upgrade and
            // triggers a fresh organization save.
            if (mOnFirstTimeFlag || mCurrentVersion > session.getAppVersion()) {
                GalridexLogger.info(TAG_SPLASH, "within proceedAsNormalFlow " + mOnFirstTimeFlag);
                session.createAppSession();
                new saveOrgInPreferenceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {

                // A back press already made skips the refresh so no new screen is started.
                if (!mIsBackButtonPressed) {
                    // The IP-based base URL setting is applied before the organization request is
                    // sent.
                    mApp.setIpBasedUrl(session.getBooleanFromOrgByTag("useIPAsBaseUrl"));
                    if (Utility.isInternetConnected(getApplicationContext())) {
                        new UpdateOrganization().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        proceedToLogin();
                    }
                }
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Refills the device and version details when the app version held by mApp is empty,
            // since validation reads them from there.
            if (mApp.getAppVersion().length() <= 0) {
                mApp.setDeviceName(Utility.getDeviceName());
                mApp.setOsVersion(Utility.getOsVersion());
                mApp.setAppVersion(Utility.getAppVersion(this.getApplicationContext()));
            }
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();

        }

        @Override
        protected void onNewIntent(Intent intent) {
            // Replaces the intent so later getIntent calls see the new one; onStart's isStarted
            // guard still prevents routing it again.
            SplashScreenActivity.this.setIntent(intent);
            super.onNewIntent(intent);
        }

        public void proceedToLogin() {

            // Course platforms must be on the "business", "advanced" or "lite" plan, compared
            // ignoring case; any other plan shows the contact-admin alert, which finishes the
            // activity when dismissed.
            String subscriptionPlan = session.getOrganizationInfoByString("subscriptionPlan");
            if (session.isCoursePlatform() && !subscriptionPlan.equalsIgnoreCase("business") && !subscriptionPlan.equalsIgnoreCase("advanced")
                    && !subscriptionPlan.equalsIgnoreCase("lite")) {
                showSubscriptionPlanAlert(getString(R.string.contact_app_admin_msg, session.getOrganizationInfoByString("supportEmailBCC")));
            } else {
                mApp.setOrgId(session.getOrgId());
                boolean isDeviceRootedChecked = session.getDeviceIntigrityFlag();
                // The integrity check runs only when the organization has course support, no
                // earlier attestation passed, the organization does not allow rooted devices, and
                // Play services report SUCCESS; in every other case the launch proceeds at once.
                if (session.hasCourseSupport() && !isDeviceRootedChecked && !session.isAllowedOnRootedDevice() &&
                        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SplashScreenActivity.this) == ConnectionResult.SUCCESS) {
                    if (Utility.isDeviceRooted(SplashScreenActivity.this)) {
                        // The code "001" in the alert marks a local root detection, "002" a failed
                        // attestation verdict and "003" a failed attestation call.
                        showSubscriptionPlanAlert(getString(R.string.rooted_device_alert_msg, session.getOrganizationInfoByString("supportEmailBCC"), "001"));
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The nonce mixes random bytes with the org id and current time, so
                            // each attestation request differs.
                            byte[] nonce = getRequestNonce((session.getOrgId() + System.currentTimeMillis()));
                            SafetyNet.getClient(SplashScreenActivity.this).attest(nonce, getString(R.string.safety_net_key))
                                    .addOnSuccessListener(SplashScreenActivity.this,
                                            new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                                                @Override
                                                public void onSuccess(SafetyNetApi.AttestationResponse response) {
                                                    // Indicates communication with the service was successful.
                                                    String jwsResult = response.getJwsResult();
                                                    AttestationStatement as = OfflineVerify.parseAndVerify(jwsResult);
                                                    // Passing needs basic integrity plus an APK package
                                                    // name equal to the packageName resource; a null
                                                    // package name fails.
                                                    if (as.hasBasicIntegrity() && as.getApkPackageName() != null && as.getApkPackageName().equals(SplashScreenActivity.this.getString(R.string.packageName))) {
                                                        // Storing the flag makes later launches skip
                                                        // attestation.
                                                        session.setDeviceIntigrityFlag();
                                                        proceed();
                                                    } else {
                                                        showSubscriptionPlanAlert(SplashScreenActivity.this.getString(R.string.rooted_device_alert_msg, session.getOrganizationInfoByString("supportEmailBCC"), "002"));
                                                    }
                                                }
                                            })
                                    .addOnFailureListener(SplashScreenActivity.this, new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // An error occurred while communicating with the service.
                                            if (e instanceof ApiException) {
                                                proceed();
                                            } else {
                                                showSubscriptionPlanAlert(SplashScreenActivity.this.getString(R.string.rooted_device_alert_msg,
                                                        session.getOrganizationInfoByString("supportEmailBCC"), "003"));
                                            }
                                        }
                                    });
                        }
                    }
                } else {
                    proceed();
                }
            }
        }

        /**
         * Picks the destination once the organization checks pass. A first run always goes to the
         * welcome screen. Otherwise a stored login is revalidated online or opened offline, and a
         * visitor without a login goes to home, login or the no-connection screen depending on
         * platform, organization type and connectivity.
         */
        private void proceed() {

            if (mOnFirstTimeFlag) {
                startActivity(new Intent(SplashScreenActivity.this, CourseWelcomeScreenActivity.class));
                finish();
                return;
            } else if (session.getOrgType().equals("coaching")) {
                mgoToTab = Utility.getDefaultLibraryTab(SplashScreenActivity.this);
            } else if (getString(R.string.packageName).contains("suraasa")) {
                mgoToTab = "My Courses";
            }

            if (session.isLoggedIn()) {
                GalridexLogger.info(TAG_SPLASH, "within proceedToLogin >> session.isLoggedIn() true");
                userData = session.getUserDetails();
                if (session.isCoursePlatform()) {
                    // For course platforms the default landing tab replaces any tab chosen from a
                    // deep link.
                    mgoToTab = Utility.getDefaultLandingTab(SplashScreenActivity.this);
                }

                if (Utility.isInternetConnected(getApplicationContext())) {
                    // Online: the stored credentials are re-sent and validateUserTask routes the
                    // user when it finishes.
                    Utility.offLineMode = false;
                    String[] param = new String[]{userData.get("email"), userData.get("password"),
                            userData.get("organisation_id"), userData.get("user_id")

                    };

                    if (mValidateUserTask != null) {
                        mValidateUserTask.cancel(true);
                        mValidateUserTask = null;
                    }
                    mValidateUserTask = new validateUserTask();

                    mValidateUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                } else {
                    // Offline: the app opens in offline mode with no session id, on "My Courses"
                    // if the organization supports courses or "My eBooks" otherwise.
                    Utility.offLineMode = true;
                    mApp.setUserId(userData.get("user_id"));
                    mApp.setOrgId(userData.get("organisation_id"));
                    mApp.setSessionId("");
                    Intent homeScreenIntent = new Intent(SplashScreenActivity.this, HomeScreenActivity.class);
                    homeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    homeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (session.hasCourseSupport()) {
                        homeScreenIntent.putExtra("GO_TO_TAB", "My Courses");
                    } else {
                        homeScreenIntent.putExtra("GO_TO_TAB", "My eBooks");
                    }
                    startActivity(homeScreenIntent);
                    finish();
                }
            } else {
                if (Utility.isInternetConnected(getApplicationContext())) {
                    Utility.offLineMode = false;

                    if (session.isCoursePlatform()) {
                        String tabName = Utility.getDefaultLandingTab(SplashScreenActivity.this);
                        // On course platforms without a login, a landing tab of "My Courses" needs
                        // login first; any other landing tab can be browsed from home.
                        if (tabName.equalsIgnoreCase("My Courses")) {
                            startLoginActivity();
                        } else {
                            startHomeScreenActivity(tabName);
                        }
                    } else {
                        // Non-course organizations open home on mgoToTab, unless they are coaching
                        // organizations or match the package substring, which need login first.
                        if (!session.getOrgType().equals("coaching") && !SplashScreenActivity.this.getString(R.string.packageName).contains("suraasa")) {
                            startHomeScreenActivity(mgoToTab);
                        } else {
                            startLoginActivity();
                        }

                    }


                } else {
                    Utility.offLineMode = true;
                    // Offline visitors can still read news when the organization has news updates;
                    // otherwise the no-connection screen is shown unless the user pressed back.
                    if (session.isNewsUpdate()) {
                        mgoToTab = "Blogs";
                        startHomeScreenActivity(mgoToTab);
                        finish();
                    } else {
                        if (!mIsBackButtonPressed)
                            startNoConnectionActivity();
                    }
                }
                // Every path for a visitor without a login ends here, closing the splash after the
                // next screen has been started.
                finish();
            }

        }

        /**
         * Opens HomeScreenActivity on the given tab, with null treated as "Store". "Refer & Earn"
         * and "Blogs" clear the whole task, other tabs only clear activities above home. It does
         * not finish the splash; callers do.
         */
        private void startHomeScreenActivity(String tabName) {
            if (tabName == null) {
                tabName = "Store";
            }
            Intent homeScreenIntent = new Intent(SplashScreenActivity.this, HomeScreenActivity.class);
            if (tabName.equals("Refer & Earn") || tabName.equals("Blogs")) {
                homeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                homeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            homeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            homeScreenIntent.putExtra("GO_TO_TAB", tabName);
            startActivity(homeScreenIntent);
        }

        private void showSubscriptionPlanAlert(String msg) {
            // The alert cannot be dismissed by back or an outside tap; its OK button is the only
            // way out and finishes the activity.
            new AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            SplashScreenActivity.this.finish();
                        }
                    }).show();
        }

        /**
         * Opens the login screen with the chosen tab so the user lands there after signing in; the
         * caller finishes the splash.
         */
        private void startLoginActivity() {
            Intent loginIntent = new Intent(SplashScreenActivity.this, LoginScreenActivity.class);
            loginIntent.putExtra("IS_CART_READY", "false");
            loginIntent.putExtra("GO_TO_TAB", mgoToTab);
            startActivity(loginIntent);
        }

        @Override
        public void onBackPressed() {
            // Recorded before the default handling so callbacks still pending see the back press.
            mIsBackButtonPressed = true;
            super.onBackPressed();
        }

        /**
         * Shown when no network is available, or when the first organization download fails; it
         * replaces the splash.
         */
        public void startNoConnectionActivity() {
            Intent noConnectionIntent = new Intent(SplashScreenActivity.this, NoConnectionActivity.class);
            startActivity(noConnectionIntent);
            finish();
        }

        /**
         * Downloads the organization settings again by domain name and stores them with the
         * current version, then fetches the country code. It reports "true", "false" or
         * "no_internet", and onPostExecute continues to login, shows a toast or opens the
         * maintenance screen.
         */
        private class UpdateOrganization extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... params) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                String responseResult = "";
                Map<String, String> parameters = new HashMap<String, String>();

                // fetch the organization json by domain name
                parameters.clear();
                parameters.put("domainName", getString(R.string.org_domain_name));

                try {
                    response = ApiClient.doGetRequest("/organizations/domainName", parameters);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == 200) {
                    try {
                        // The country code is requested only when saveOrganization reports
                        // success, and a failed country lookup still leaves the result "true".
                        boolean status = session.saveOrganization(response.getResponse(), mCurrentVersion);
                        if (status) {
                            try {
                                // The map is reused, so the country request also carries the
                                // domainName parameter; orgId is sent as the domain name string.
                                parameters.put("token", "YOUR_IP_COUNTRY_TOKEN");
                                parameters.put("orgId", getString(R.string.org_domain_name));
                                response = ApiClient.doGetRequest("/ip/country/get", parameters);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (response.getStatusCode() == 200) {
                                session.saveCountryCode(response.getResponse());
                            }
                        }
                        responseResult = "true";
                    } catch (JSONException e) {
                        // A save that throws JSONException is reported as "false" and ends on the
                        // maintenance screen.
                        responseResult = "false";
                    }
                } else {
                    // A non-200 reply becomes "false" while the device still reports a connection,
                    // otherwise "no_internet", which only shows a toast and leaves the splash
                    // open.
                    if (Utility.isInternetConnected(SplashScreenActivity.this)) {
                        responseResult = "false";
                    } else {
                        responseResult = "no_internet";
                    }
                }
                return responseResult;
            }//End of doInBackground

            @Override
            protected void onPostExecute(String responseResult) {

                if (responseResult.equals("true")) {
                    proceedToLogin();
                } else if (responseResult.equals("no_internet")) {
                    Toast.makeText(SplashScreenActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                } else {
                    startActivity(new Intent(SplashScreenActivity.this, AppMaintenanceActivity.class));
                    finish();
                }

            }
        }


        /*START AsyncTasks*/
        public class validateUserTask extends AsyncTask<String, String, String> {
            /**
             * Non-200 placeholder, so an IllegalStateException during login falls through and
             * yields null.
             */
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            /**
             * Server message from a 403 reply, passed to the login screen as ERROR_MESSAGE.
             */
            String mErrorMessage;

            @Override
            protected String doInBackground(String... params) {

                // With no stored email the login is skipped and "login" logs the user out.
                if (session.getEmailId2().isEmpty()) {
                    return "login";
                }

                Map<String, String> parameters = new HashMap<String, String>();
                // Org and user ids are set up front from the stored values, and replaced with the
                // server's values after a matching reply.
                mApp.setOrgId(params[2]);
                mApp.setUserId(params[3]);
                parameters.put("email", session.getEmailId2());
                parameters.put("password", params[1]);
                parameters.put("app", "android");
                parameters.put("deviceId", Utility.getDeviceId(SplashScreenActivity.this));
                parameters.put("model", mApp.getDeviceName());

                parameters.put("osversion", mApp.getOsVersion());
                // The institute publisher id is sent only when one is stored.
                if (session.getInstituteLoginPubId().length() > 0) {
                    parameters.put("pubId", session.getInstituteLoginPubId());
                }
                try {

                    response = ApiClient.doPostRequest("login", parameters);

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // I/O failures return "error", which keeps the login and shows a retry
                    // message.
                    return "error";
                }

                try {
                    if (response.getStatusCode() == 200) {
                        JSONObject jsonObject = new JSONObject(response.getResponse());
                        // A 200 reply counts only when its _id equals the stored organisation id;
                        // a mismatch returns "false" and logs the user out.
                        if (jsonObject.getString("_id").equals(params[2])) {
                            mApp.setOrgId(jsonObject.getString("_id"));
                            mApp.setUserId(jsonObject.getString("userId"));
                            // The returned authToken becomes the session id for later requests.
                            mApp.setSessionId(jsonObject.getString("authToken"));

                            if (jsonObject.has("booksLastReadLocation")) {
                                session.saveLastReadLoacationOnLineJson(jsonObject.getJSONObject("booksLastReadLocation").toString());
                            }
                            // Downloaded books are synced when present; downloaded courses are
                            // stored only when the reply has no downloadedBooks key.
                            if (jsonObject.has("downloadedBooks")) {
                                session.saveBookDownloadCountJson(jsonObject.getJSONArray("downloadedBooks").toString());
                                session.syncDownloadBookListOnReLogin(SplashScreenActivity.this, jsonObject.getString("userId"));
                            } else if (jsonObject.has("downloadedCourses")) {
                                session.saveCourseDownloadCountJson(jsonObject.getJSONArray("downloadedCourses").toString());
                            }

                            // Runs on this background thread after the user id has been set from
                            // the reply.
                            logUserForCrashalytics(params[0]);

                            try {
                                parameters.clear();
                                // The user record is fetched with an empty parameter map; only a
                                // 200 reply saves it and returns "true", any other status returns
                                // "false".
                                response = ApiClient.doGetRequest("/user/getById", parameters);
                                if (response.getStatusCode() == 200) {
                                    JSONObject userJsonObj = new JSONObject(response.getResponse());
                                    session.saveUserInPrefs(userJsonObj.toString());
                                    return "true";
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                                return "error";
                            }

                        }
                        return "false";
                    } else if (response.getStatusCode() == 403) {
                        JSONObject jsonObject = new JSONObject(response.getResponse());
                        mErrorMessage = jsonObject.getString("message");
                        return "403";
                    }
                } catch (Exception e) {
                    // Any other failure, such as malformed JSON or a missing key, returns null.
                    return null;
                }

                return null;
            }

            @SuppressWarnings("deprecation")
            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);
                // Any other reply or bad JSON comes back as null: it takes the log-out branch below.
                // An I/O failure keeps the login and asks to try again.
                result = result == null ? "" : result;
                try {
                    // Outcomes apart from "false" and "403" are ignored after a back press except
                    // for a toast; "false" logs out in every case, and "403" opens login only
                    // while the activity is not finishing.
                    if (result.equals("error") && !mIsBackButtonPressed) {
                        Toast.makeText(SplashScreenActivity.this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
                        finish();
                    } else if (result.equalsIgnoreCase("login") && !mIsBackButtonPressed) {
                        session.logoutUser(getString(R.string.login_again_msg));
                        finish();
                    } else if (result.equalsIgnoreCase("true") && !mIsBackButtonPressed) {
                        Intent homeScreenIntent = new Intent(SplashScreenActivity.this, HomeScreenActivity.class);
                        homeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        homeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        homeScreenIntent.putExtra("GO_TO_TAB", mgoToTab);
                        startActivity(homeScreenIntent);
                        finish();
                    } else if (result.equalsIgnoreCase("false")) {
                        session.logoutUser("");
                        finish();
                    } else if (result.equals("403") && !isFinishing()) {
                        Intent loginScreenActivity = new Intent(SplashScreenActivity.this, LoginScreenActivity.class);
                        loginScreenActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        loginScreenActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        loginScreenActivity.putExtra("IS_CART_READY", "false");
                        loginScreenActivity.putExtra("GO_TO_TAB", mgoToTab);
                        loginScreenActivity.putExtra("ERROR_MESSAGE", mErrorMessage);
                        startActivity(loginScreenActivity);
                        finish();
                    } else if (!mIsBackButtonPressed) {

                        // The logout message depends on connectivity at the moment the reply is
                        // handled.
                        if (Utility.isInternetConnected(SplashScreenActivity.this)) {
                            session.logoutUser(getString(R.string.password_changed_alert));
                        } else {
                            session.logoutUser(getString(R.string.no_internet_connection2));
                        }
                        finish();
                    } else {
                        Toast.makeText(SplashScreenActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {

                }
            }
        }

        /**
         * Downloads and stores the organization on a first run or after an upgrade, and looks up
         * the country code on the first-time path when the organization supports multiple
         * currencies. Success continues to proceedToLogin; a non-200 reply opens the no-connection
         * screen.
         */
        private class saveOrgInPreferenceTask extends AsyncTask<Void, Void, String> {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            @Override
            protected String doInBackground(Void... arg0) {

                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("domainName", getString(R.string.org_domain_name));
                try {
                    response = ApiClient.doGetRequest("/organizations/domainName", parameters);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == 200) {
                    try {
                        // A JSONException while saving is only logged; the task still reports
                        // "true".
                        session.saveOrganization(response.getResponse(), mCurrentVersion);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (mOnFirstTimeFlag && session.isMulticurrencySupported()) {
                        try {

                            parameters.clear();
                            parameters.put("token", "YOUR_IP_COUNTRY_TOKEN");
                            parameters.put("orgId", getString(R.string.org_domain_name));
                            response = ApiClient.doGetRequest("/ip/country/get", parameters);

                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (response.getStatusCode() == 200) {
                            session.saveCountryCode(response.getResponse());
                        }

                    }

                    // The IP-based base URL flag is re-read from the freshly saved settings before
                    // login handling starts.
                    mApp.setIpBasedUrl(session.getBooleanFromOrgByTag("useIPAsBaseUrl"));
                    return "true";
                } else {
                    return "false";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result.equals("true")) {
                    proceedToLogin();
                } else {
                    startNoConnectionActivity();
                }
            }

        }


        /**
         * Generates a nonce for the request to the server, using secure entropy + timestamp.
         *
         * @return nonce
         */
        private byte[] getRequestNonce(String data) {
            // Example: 24 random bytes followed by the bytes of org id "abc" plus a 13-digit
            // millisecond time give a 40-byte nonce in a single-byte charset.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] nonce = new byte[24];
            SecureRandom randomNumberGenerator = new SecureRandom();
            randomNumberGenerator.nextBytes(nonce);
            try {
                bytes.write(nonce);
                // getBytes uses the platform default charset.
                bytes.write(data.getBytes());
            } catch (IOException e) {
                return null;
            }
            return bytes.toByteArray();
        }

        /**
         * Called from validateUserTask's background thread after a matching login; it tags
         * Crashlytics reports with the user id and email, and sets the same id on the Batch user
         * before saving the edit.
         */
        private void logUserForCrashalytics(String email) {
            GalridexLogger.info(TAG_SPLASH, "within logUserForCrashalytics >> doInBackground start");
            Crashlytics.setUserIdentifier(mApp.getUserId_2());
            Crashlytics.setUserEmail(email);
            final BatchUserDataEditor editor = Batch.User.editor();
            editor.setIdentifier(mApp.getUserId_2());
            editor.save();
        }
    }
