package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.ProductVariant;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.entities.ValidityVariant;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app: device and network state, dialogs, dates, the parsers
 * that turn server JSON into entities, and the files of offline courses and saved news.
 */
public class Utility {

    /**
     * Status of a ServiceResponse that never got an answer; no HTTP status has this value.
     */
    public static final int NULL_STATUS_CODE = -1;
    /** Set by the splash screen when the app starts without a connection. */
    public static boolean offLineMode = false;
    /** Asks the login and sign-up screens to restart the home screen after logging in. */
    public static boolean mRestartHomeScreen = false;
    /** Raised while the forced-update dialog is up. */
    public static boolean mIsForceUpdate = false;

    private static final String DISPLAY_DATE = "dd MMM yyyy";

    // ---------------------------------------------------------------- device, network, app

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The device id sent on login and downloads and used for the per-device download binding:
     * ANDROID_ID, or a random id kept for this install when the system has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
            id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("device_id", id).apply();
            }
        }
        return id;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)) ? model : manufacturer + " " + model;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The version name of the app, "" when it cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Root heuristics: a test-keys build, an su binary or Superuser.apk on the usual paths, or an
     * installed root manager app.
     */
    public static boolean isDeviceRooted(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        String[] packages = {"com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su", "com.koushikdutta.superuser"};
        for (String packageName : packages) {
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        if (context == null || permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether Countly analytics is on for this build (resource is_countly_enabled). It decides both
     * the SDK start in ApplicationLevel and every onStart/onStop report.
     */
    public static boolean isCountly(Context context) {
        return context.getString(R.string.is_countly_enabled).equalsIgnoreCase("true");
    }

    /**
     * Whether this build has its Localytics features on (resource is_localytics_enabled); it
     * shows the institute login button and the delete action of saved news.
     */
    public static boolean isLocalyticsEnabled(Context context) {
        return context.getString(R.string.is_localytics_enabled).equalsIgnoreCase("true");
    }

    /** The MIME type for the file extension of url, or null when it is not known. */
    public static String getMimeType(String url) {
        String extension = url == null ? null : MimeTypeMap.getFileExtensionFromUrl(url);
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    public static boolean isLastActivityInStack(Activity activity) {
        return activity.isTaskRoot();
    }

    // ---------------------------------------------------------------- navigation and UI

    /**
     * Called when the server no longer accepts the session token: the session is closed and the
     * login screen opens in a new task (SessionUtility.logoutUser starts it).
     */
    public static void startLoginActivity(Context context) {
        SessionUtility.getInstance(context).logoutUser(context.getString(R.string.login_again_msg));
    }

    public static void alertdialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), null).show();
    }

    /**
     * The home tab a course platform opens on: the store when it sells courses, else the user's
     * courses.
     */
    public static String getDefaultLandingTab(Context context) {
        return SessionUtility.getInstance(context).getBooleanFromOrgByTag("storeCourses") ? "Store" : "My Courses";
    }

    /** The first library tab the organisation enables, "My eBooks" when it names none. */
    public static String getDefaultLibraryTab(Context context) {
        SessionUtility prefs = SessionUtility.getInstance(context);
        if (prefs.getOrganizationInfoByString("library-courses").equals("true")) {
            return "My Courses";
        } else if (prefs.getOrganizationInfoByString("library-books").equals("true")) {
            return "My eBooks";
        } else if (prefs.getOrganizationInfoByString("library-assessments").equals("true")) {
            return "My Assessments";
        } else if (prefs.getOrganizationInfoByString("library-videos").equals("true")) {
            return "My Videos";
        }
        return "My eBooks";
    }

    /** Reminds a logged-in user whose e-mail address is not verified yet (user key emailVerified). */
    public static void showEmailVerificationPopUp(Context context) {
        SessionUtility prefs = SessionUtility.getInstance(context);
        if (prefs.isLoggedIn() && prefs.getUserInfoByStringKey("emailVerified").equals("false")) {
            alertdialog(context, "", context.getString(R.string.email_verification_msg));
        }
    }

    public static void createEmailIntent(Activity activity, String to, String subject, String body, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static float dipToPixels(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Despite the name, converts dp to a pixel size (callers use it for view sizes). */
    public static int pixelsToDip(Context context, int dp) {
        return Math.round(dipToPixels(context, dp));
    }

    // ---------------------------------------------------------------- server JSON to entities

    public static BookEntity parseCourseResponse(JSONObject course, String countryCode) throws JSONException {
        return parseProductResponse(course, "courses", countryCode);
    }

    /**
     * Builds a store or library product of the given type ("courses", "eBooks", "assessments",
     * "videos", "packages"); prices are taken for countryCode when the product lists them.
     */
    public static BookEntity parseProductResponse(JSONObject product, String type, String countryCode) throws JSONException {
        JSONObject resource = product.getJSONObject("galridex:resource");
        BookEntity book = new BookEntity();
        String id = product.getString("_id");
        book.setBookId(id);
        book.setBookIdExist(product.optString("eid", id));
        book.setWebUrlId(resource.optString("galridex:url", id));
        book.setTitle(resource.optString("galridex:title"));
        book.setThumbnailUrl(ApiClient.getRootUrl() + (type.equals("eBooks") ? "books" : type) + "/" + id + "/cover");
        book.setPublisher(resource.optString("galridex:publisher"));
        book.setDisplayLanguage(resource.optString("galridex:language"));
        book.setDescription(resource.optString("galridex:description"));
        double[] prices = getPrices(resource, "galridex:", countryCode);
        book.setPrice(formatNumber(prices[0]));
        book.setMrp(formatNumber(prices[1]));
        book.setDiscount(prices[1] > 0 ? String.valueOf(Math.round((prices[1] - prices[0]) * 100 / prices[1])) : "0");
        JSONObject rating = product.optJSONObject("rating");
        if (rating != null) {
            book.setRating(formatNumber(Math.round(rating.optDouble("avgRating", 0) * 10) / 10.0));
            book.setTotalRatings(rating.optInt("total"));
        }
        book.setSample(product.optBoolean("sampleAvailable"));
        JSONArray sampleSections = product.optJSONArray("sampleSectionIds");
        book.setSampleSectionJsonArray(sampleSections == null ? "[]" : sampleSections.toString());
        book.setUserCount(product.optInt("userCount"));
        book.setDiscussionCount(product.optInt("discussionCount"));
        JSONArray courses = product.optJSONArray("courses");
        book.setCourseCountInPackage(courses == null ? 0 : courses.length());
        book.setCourseType(resource.optString("galridex:courseType", "normal"));
        book.setProductType(type);
        book.setBookType(resource.optString("galridex:type"));
        book.setVideoUrl(resource.optString("galridex:link"));
        book.setValidity(resource.optString("galridex:validity"));
        book.setValidityType(resource.optString("galridex:validityType"));
        book.setAllowReview(resource.optBoolean("galridex:allowReviews", true));
        book.setAllowOffLine(resource.optBoolean("galridex:offlineUsageMobile"));
        JSONArray items = resource.optJSONArray("galridex:items");
        book.setCourseTocItemsJsonArray(items == null ? "[]" : items.toString());
        book.setTotalQuestionCount(resource.has("galridex:totalQuestions") ? resource.getString("galridex:totalQuestions") : null);
        book.setAvailableOnAndroid(resource.optBoolean("galridex:availableOnAndroid", true));
        book.setAvailableForMarket(resource.optBoolean("galridex:availableForMarket", true));
        book.setBookJsonObject(product.toString());
        JSONArray variants = product.optJSONArray("productVariants");
        for (int i = 0; variants != null && i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            JSONArray validityArray = variant.getJSONArray("validityVariants");
            ArrayList<ValidityVariant> validities = new ArrayList<>();
            for (int j = 0; j < validityArray.length(); j++) {
                JSONObject validity = validityArray.getJSONObject(j);
                double[] validityPrices = getPrices(validity, "", countryCode);
                validities.add(new ValidityVariant(validity.getString("_id"), validity.optString("label"),
                        formatNumber(validityPrices[0]), formatNumber(validityPrices[1])));
            }
            book.getProductVariants().add(new ProductVariant(variant.getString("_id"), variant.optString("productType"), validities));
        }
        return book;
    }

    /**
     * A course of the user's library (v1/users/circleData/get). Besides the product fields it
     * takes the end date and the viewing time left, which decide expiry: the server's viewing
     * time replaces the one stored on the device, and the download state comes from the list of
     * courses downloaded here.
     */
    public static BookEntity getMyCourse(SessionUtility prefs, JSONObject course, List<String> downloadedCourseIds) throws JSONException {
        BookEntity book = parseCourseResponse(course, null);
        String id = book.getBookId();
        prefs.updateValidityJson(id, course.has("timeRemaining") ? course.getInt("timeRemaining") : null, true);
        Integer timeRemaining = prefs.getTimeRemaining(id);
        long expiryDate = course.optLong("expiryDate");
        book.setExpired((expiryDate > 0 && expiryDate < System.currentTimeMillis()) || (timeRemaining != null && timeRemaining <= 0));
        book.setSubject(course.optString("validityText"));
        book.setShowValidity(!book.getSubject().isEmpty());
        book.setLiveClassCount(course.optInt("liveClassCount"));
        book.setLiveTestCount(course.optInt("liveTestCount"));
        book.setUpcomingClassCount(course.optInt("upcomingClassCount"));
        book.setUpcomingTestCount(course.optInt("upcomingTestCount"));
        book.setDonloadStatus(downloadedCourseIds.contains(id) ? "remove" : "download");
        return book;
    }

    public static ReviewsEntity parseCourseReviews(JSONObject review, SimpleDateFormat utcFormat, boolean isMyReview) throws JSONException {
        ReviewsEntity entity = new ReviewsEntity();
        entity.setId(review.getString("_id"));
        JSONObject owner = review.optJSONObject("createdBy");
        if (owner != null) {
            entity.setOwnerName(owner.optString("fname"));
            entity.setProfileImageUrl(ApiClient.getRootUrl() + "profile/" + owner.optString("_id") + "/thumb");
        }
        entity.setRating((float) review.optDouble("rating", 0));
        entity.setReviewText(review.optString("text"));
        JSONObject created = review.optJSONObject("createdDate");
        if (created != null) {
            try {
                entity.setCreatedDate(new SimpleDateFormat(DISPLAY_DATE, Locale.getDefault()).format(utcFormat.parse(created.getString("$date"))));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        entity.setFeatured(review.optBoolean("featured"));
        entity.setVerifiedPurchase(review.optBoolean("verifiedPurchase"));
        entity.setMyReview(isMyReview);
        return entity;
    }

    public static DiscussionEntity getDiscussionEntity(JSONObject post) throws JSONException {
        return new DiscussionEntity(post.getString("_id"), post.toString());
    }

    /**
     * A store content link, https://domain/store/content/type?title=..&queryData=..&level=..
     * &sortBy=..&sortDir=..&filterLabel=.. (URL-encoded values; absent ones keep their defaults).
     */
    public static StoreHomeEntity parseStoreUrl(String url, String orgDomain) {
        StoreHomeEntity entity = new StoreHomeEntity();
        String path = url.substring(url.indexOf("/store/content/") + "/store/content/".length()).split("[?#]")[0];
        entity.setType(path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
        HashMap<String, String> params = getQueryParams(url);
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                param.setValue(URLDecoder.decode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (params.containsKey("title")) entity.setTitle(params.get("title"));
        if (params.containsKey("queryData")) entity.setQueryData(params.get("queryData"));
        if (params.containsKey("level")) entity.setLevel(Integer.parseInt(params.get("level")));
        if (params.containsKey("sortBy")) entity.setSortBy(params.get("sortBy"));
        if (params.containsKey("sortDir")) entity.setSortDir(params.get("sortDir"));
        if (params.containsKey("filterLabel")) entity.setFilterLabel(params.get("filterLabel"));
        return entity;
    }

    /** One row of the organisation's androidOptions.storeFilters. */
    public static StoreHomeEntity parseStoreUrl(JSONObject filter, String type) throws JSONException {
        StoreHomeEntity entity = new StoreHomeEntity();
        entity.setType(type);
        entity.setTitle(filter.getString("title"));
        entity.setQueryData(filter.optString("queryData", entity.getQueryData()));
        entity.setLevel(filter.optInt("level", entity.getLevel()));
        entity.setSortBy(filter.optString("sortBy", entity.getSortBy()));
        entity.setSortDir(filter.optString("sortDir", entity.getSortDir()));
        entity.setFilterLabel(filter.optString("filterLabel", entity.getFilterLabel()));
        return entity;
    }

    /** The offer banners of the organisation (androidOptions.storeOffers), or null. */
    public static JSONArray getStoreOffersImages(SessionUtility prefs) {
        try {
            return prefs.getOrgResponseJson().getJSONObject("androidOptions").optJSONArray("storeOffers");
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean hasOfersImages(SessionUtility prefs) {
        JSONArray offers = getStoreOffersImages(prefs);
        return offers != null && offers.length() > 0;
    }

    /** The choices of a list field, led by its display name as the "nothing chosen" entry. */
    public static List<String> getSpinnerData(String displayName, JSONArray listValues) {
        List<String> list = new ArrayList<>();
        list.add(displayName);
        for (int i = 0; i < listValues.length(); i++) {
            list.add(listValues.optString(i));
        }
        return list;
    }

    /** The position of value in list, or 0 (the display-name entry) when it is not there. */
    public static int geIndexOfItemInList(String value, List<String> list) {
        return Math.max(0, list.indexOf(value));
    }

    /** Merges an array of single-key objects ({questionId: options}) into one object. */
    public static JSONObject toJSONObject(JSONArray array) throws JSONException {
        JSONObject merged = new JSONObject();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String key = keys.next();
                merged.put(key, item.get(key));
            }
        }
        return merged;
    }

    /** The values of the object, as an array. */
    public static JSONArray toJSONArray(JSONObject object) throws JSONException {
        JSONArray array = new JSONArray();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            array.put(object.get(keys.next()));
        }
        return array;
    }

    /** The query parameters of url, values still URL-encoded. */
    public static HashMap<String, String> getQueryParams(String url) {
        HashMap<String, String> params = new HashMap<>();
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        for (String pair : url.substring(start + 1).split("#")[0].split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return params;
    }

    // ---------------------------------------------------------------- dates and text

    /** A server date (UTC, yyyy-MM-dd'T'HH:mm:ss.SSS'Z') as a local display date; the input when it does not parse. */
    public static String stringToGalridexDate(String isoDate) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new SimpleDateFormat(DISPLAY_DATE, Locale.getDefault()).format(utc.parse(isoDate));
        } catch (ParseException e) {
            return isoDate;
        }
    }

    /** How long ago the date was, e.g. "5 minutes ago"; "" when it does not parse. */
    public static String getTimeDifferenceFromDate(String date, SimpleDateFormat format) {
        try {
            return DateUtils.getRelativeTimeSpanString(format.parse(date).getTime(), System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            return "";
        }
    }

    public static String getDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String getDateFromTimeInMillies(long millis, String pattern) {
        return getDate(millis, pattern);
    }

    /** Seconds as hh:mm:ss. */
    public static String getDurationString(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /** The 11-character id of a YouTube link, "" when there is none. */
    public static String youtubeUrlToVideoId(String url) {
        if (url == null) {
            return "";
        }
        Matcher matcher = Pattern.compile("(?:youtu\\.be/|[?&]v=|/embed/|/v/|/shorts/)([A-Za-z0-9_-]{11})").matcher(url);
        return matcher.find() ? matcher.group(1) : "";
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A new order id for a checkout: time based, with a random tail. */
    public static String createOrderID() {
        return "ORD" + System.currentTimeMillis() + String.format(Locale.US, "%03d", new Random().nextInt(1000));
    }

    // ---------------------------------------------------------------- course types

    public static boolean isSdCardBasedCourse(String courseType) {
        return "sdcard".equalsIgnoreCase(courseType);
    }

    public static boolean isNormalCourse(String courseType) {
        return "normal".equalsIgnoreCase(courseType);
    }

    public static boolean isGamifiedCourse(String courseType) {
        return "gamified".equalsIgnoreCase(courseType);
    }

    /**
     * Whether the course's items are downloaded one by one from its contents (normal courses)
     * instead of as one whole-course file.
     */
    public static boolean isIndivisualItemDownload(String courseType) {
        return isNormalCourse(courseType);
    }

    // ---------------------------------------------------------------- files, offline courses, news

    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        byte[] bytes = new byte[2048];
        int count;
        while ((count = is.read(bytes, 0, bytes.length)) != -1) {
            os.write(bytes, 0, count);
        }
    }

    /**
     * The local file URI of a finished download whose id or file name is fileName; fileName
     * itself when the download manager knows no such download.
     */
    public static String getBookPathFromDownloadManager(Context context, String fileName) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL));
        try {
            while (cursor != null && cursor.moveToNext()) {
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                if (localUri != null && (fileName.equals(String.valueOf(id)) || localUri.endsWith("/" + fileName))) {
                    return localUri;
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return fileName;
    }

    /**
     * Removes an expired course from the device: its files under
     * base path/userId/courseId(.spk) (a course imported from the user's own folder is left
     * there) and its entry in the list of downloaded courses.
     */
    public static void deleteCourseOnFileSystem(SessionUtility prefs, String courseId, String courseType) {
        prefs.removeCourseFromDownloadedCourseList(courseId);
        String basePath = prefs.getDownloadedBooksBasePath(courseType);
        if (isSdCardBasedCourse(courseType) || basePath.isEmpty() || basePath.startsWith("content")) {
            return;
        }
        File course = new File(basePath + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + courseId);
        FileUtils.deleteQuietly(course);
        FileUtils.deleteQuietly(new File(course.getPath() + ".spk"));
    }

    /**
     * Records the viewing time left on a course: on the device (never raising the stored value)
     * and in the cached My Courses list that is shown offline. Returns true when the time is used
     * up, i.e. the course has expired.
     */
    public static boolean updateOfflineCourseList(Context context, String courseId, Integer timeRemaining) {
        if (timeRemaining == null) {
            return false;
        }
        SessionUtility.getInstance(context).updateValidityJson(courseId, timeRemaining, false);
        String userId = ApplicationLevel.getInstance().getUserId_2();
        try {
            JSONObject cached = new JSONObject(GalridexDbUtility.getMyCoursesJsonFromDb(userId, context));
            JSONArray courses = cached.getJSONObject("data").getJSONArray("data");
            for (int i = 0; i < courses.length(); i++) {
                if (courses.getJSONObject(i).optString("_id").equals(courseId)) {
                    courses.getJSONObject(i).put("timeRemaining", timeRemaining.intValue());
                    GalridexDbUtility.insertUpdateMyCoursesTable(userId, context, cached.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return timeRemaining <= 0;
    }

    /**
     * Uploads the progress made offline in a downloaded course, in the background
     * (POST courses/courseId/offline/progress, field data = the stored report).
     */
    public static void syncOfflineCourseProgress(JSONObject courseReport, final String courseId, Context context) {
        final Map<String, String> params = new HashMap<>();
        params.put("data", courseReport.toString());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServiceResponse response = ApiClient.doPostRequest("courses/" + courseId + "/offline/progress", params);
                    GalridexLogger.info("Utility", "offline progress of " + courseId + ": " + response.getStatusCode());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Writes a saved article to GalridexNews/rowId/rowId.html in the app's pictures folder. */
    public static boolean saveNewsHtml(Context context, String html, String rowId) {
        try {
            FileUtils.writeStringToFile(new File(getNewsFolder(context, rowId), rowId + ".html"), html, "UTF-8");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Downloads an article image next to its html; returns the file URI, or url if that fails. */
    public static String saveNewsImages(Context context, String url, String fileName, String rowId) {
        File file = new File(getNewsFolder(context, rowId), fileName);
        try {
            FileUtils.copyURLToFile(new URL(url), file, 30000, 30000);
        } catch (IOException e) {
            e.printStackTrace();
            // An empty fileName names the article's folder itself, which must stay.
            if (!file.isDirectory())
                FileUtils.deleteQuietly(file);
            return url;
        }
        return Uri.fromFile(file).toString();
    }

    public static String getStringFromFile(URI uri) throws IOException {
        return FileUtils.readFileToString(new File(uri), "UTF-8");
    }

    private static File getNewsFolder(Context context, String rowId) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GalridexNews/" + rowId);
    }

    /**
     * {price, mrp} of item: from prefix + "countryPrices"[countryCode] when listed there, else from
     * prefix + "price" / prefix + "mrp" (mrp defaults to the price).
     */
    private static double[] getPrices(JSONObject item, String prefix, String countryCode) {
        JSONObject countryPrices = item.optJSONObject(prefix + "countryPrices");
        if (countryCode != null && countryPrices != null && countryPrices.optJSONObject(countryCode) != null) {
            item = countryPrices.optJSONObject(countryCode);
            prefix = "";
        }
        double price = item.optDouble(prefix + "price", 0);
        return new double[]{price, item.optDouble(prefix + "mrp", price)};
    }

    /** 499.0 becomes "499" (so a free item reads "0"), 9.5 stays "9.5". */
    private static String formatNumber(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
