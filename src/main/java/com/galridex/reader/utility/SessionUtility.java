/*
 * Keeps the app's state between runs in one private SharedPreferences file, reached through a
 * process-wide singleton tied to the application context. Simple flags and values sit under the
 * KEY_ constants as booleans, ints, longs or strings. Structured data (organisation, country,
 * user, course reports, analytics sessions, validity, archive) is stored as JSON text that each
 * method parses, changes and writes back whole. Id lists are kept as comma-separated strings.
 * Writes go through apply(). Most readers fall back to empty JSON or defaults on malformed text
 * instead of throwing; getOrgResponseJson and the last-read-location getters are the exceptions.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.BuildConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Everything the app keeps between runs, in the SharedPreferences file BuildConfig.PREF: the
 * organisation configuration, the login, the user, and the offline state of downloaded courses.
 */
public class SessionUtility {

    /**
     * These strings are the preference names on disk. Renaming one leaves the value stored under
     * the old name unreachable.
     */
    private static final String KEY_ORGANIZATION = "organization_json";
    private static final String KEY_APP_VERSION = "app_version_code";
    private static final String KEY_COUNTRY = "country_json";
    private static final String KEY_APP_SESSION = "app_session_created";
    private static final String KEY_GUIDE_STORE = "user_guide_store";
    private static final String KEY_GUIDE_READER = "user_guide_reader";
    private static final String KEY_GUIDE_COURSE_PLAYER = "user_guide_course_player";
    private static final String KEY_DEVICE_INTEGRITY = "device_integrity_checked";
    private static final String KEY_LAST_OPENED = "last_opened_time";
    private static final String KEY_LOGGED_IN = "is_logged_in";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ORG_ID = "organisation_id";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_EMAIL_ID2 = "email_id2";
    private static final String KEY_USER = "user_json";
    private static final String KEY_PUB_ID = "institute_pub_id";
    private static final String KEY_PUSH_ID = "push_notification_id";
    private static final String KEY_UTM_SOURCE = "utm_source";
    private static final String KEY_READ_LOCATION_ONLINE = "last_read_location_online";
    private static final String KEY_READ_LOCATION_OFFLINE = "last_read_location_offline";
    private static final String KEY_BOOK_DOWNLOADS = "book_download_json";
    private static final String KEY_BASE_PATH = "downloaded_books_base_path";
    private static final String KEY_BASE_PATH_SDCARD = "downloaded_books_base_path_sdcard";
    private static final String KEY_NEW_DOWNLOAD_PATH = "new_download_path";
    private static final String KEY_COURSE_DOWNLOADS = "course_download_json";
    private static final String KEY_DOWNLOADED_COURSES = "downloaded_course_ids";
    private static final String KEY_PENDING_COURSE_DOWNLOAD = "pending_course_download";
    private static final String KEY_PENDING_ITEM_DOWNLOAD = "pending_item_download";
    private static final String KEY_DOWNLOADED_VIDEOS = "downloaded_video_ids";
    private static final String KEY_DOWNLOAD_META = "download_meta_data";
    private static final String KEY_COURSE_REPORTS = "course_reports";
    private static final String KEY_COURSE_ANALYTICS = "course_analytics";
    private static final String KEY_COURSE_SYNC_TIME = "course_sync_time";
    private static final String KEY_VALIDITY = "course_validity";
    private static final String KEY_ARCHIVED = "archived_courses";
    private static final String KEY_ARCHIVE_TOOLTIP = "archive_tooltip_shown";
    private static final String KEY_NOTIFICATION_TIME = "notification_time_stamp";
    private static final String KEY_NOTIFICATION_COUNT = "user_notification_count";

    /**
     * Replaced whenever getInstance receives a different application context.
     */
    private static SessionUtility sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private SessionUtility(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(BuildConfig.PREF, Context.MODE_PRIVATE);
    }

    /**
     * Storing the application context rather than the caller's keeps the singleton from holding on
     * to an activity. The given context is used only when getApplicationContext() returns null.
     */
    public static synchronized SessionUtility getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The comparison is by reference, so any other context object builds a fresh instance over
        // the same preferences file.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new SessionUtility(app);
        }
        return sInstance;
    }

    private String get(String key, String def) {
        return mPrefs.getString(key, def);
    }

    private void put(String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after the call already sees the value.
        mPrefs.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Text that is not a JSON object, including the empty default, becomes an empty object.
     * Callers then read defaults instead of handling exceptions.
     */
    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /* ---------------- Organisation ---------------- */

    /**
     * Stores the body of organizations/domainName and the app version it was fetched for. Returns
     * whether the organisation is multi-currency, i.e. whether the country must be fetched next.
     */
    public boolean saveOrganization(String body, int versionCode) throws JSONException {
        // Validates the body before storing. A body without a "response" object throws
        // JSONException here, and nothing is written.
        new JSONObject(body).getJSONObject("response");
        // Body and version code go through one editor, so they are stored together.
        mPrefs.edit().putString(KEY_ORGANIZATION, body).putInt(KEY_APP_VERSION, versionCode).apply();
        return isMulticurrencySupported();
    }

    public int getAppVersion() {
        return mPrefs.getInt(KEY_APP_VERSION, 0);
    }

    public String getOrganization() {
        return get(KEY_ORGANIZATION, "");
    }

    /**
     * Unlike org(), this throws when nothing is stored or the stored body is malformed.
     */
    public JSONObject getOrgResponseJson() throws JSONException {
        return new JSONObject(getOrganization()).getJSONObject("response");
    }

    /**
     * Falls back to an empty object when the body is missing, malformed or lacks "response". The
     * org getters then return their defaults: "", false or BuildConfig.ALIAS.
     */
    private JSONObject org() {
        JSONObject response = parse(getOrganization()).optJSONObject("response");
        return response != null ? response : new JSONObject();
    }

    /** Any value of the organisation as text (booleans as "true"/"false"), "" when absent. */
    public String getOrganizationInfoByString(String key) {
        return org().optString(key, "");
    }

    public boolean getBooleanFromOrgByTag(String tag) {
        return org().optBoolean(tag, false);
    }

    public String getOrgId() {
        return org().optString("_id", "");
    }

    public String getOrgType() {
        return org().optString("orgType", "");
    }

    public String getOrgAlias() {
        String alias = org().optString("alias", "");
        // An organisation with no alias, or none stored, uses the build's alias instead.
        return alias.isEmpty() ? BuildConfig.ALIAS : alias;
    }

    public String getOrgDomainName() {
        JSONArray domains = org().optJSONArray("domainName");
        // Only the first entry of the domainName array is used. The result is "" when the array is
        // absent or empty.
        return domains != null ? domains.optString(0, "") : "";
    }

    public boolean isCoursePlatform() {
        return getBooleanFromOrgByTag("coursePlatform");
    }

    public boolean hasCourseSupport() {
        return getBooleanFromOrgByTag("courseSupport");
    }

    public boolean hasStoreCourses() {
        // A course platform counts as having store courses even when storeCourses is false.
        return getBooleanFromOrgByTag("storeCourses") || isCoursePlatform();
    }

    public boolean isPublisherStore() {
        // Exact match on orgType, so it is false when no organisation is stored.
        return getOrgType().equals("publisher-store");
    }

    public boolean isReferralMarketing() {
        return getBooleanFromOrgByTag("referralMarketing");
    }

    public boolean isWallet() {
        return getBooleanFromOrgByTag("walletSupport");
    }

    public boolean isNewsUpdate() {
        return getBooleanFromOrgByTag("newsUpdate");
    }

    public boolean isAllowedOnRootedDevice() {
        return getBooleanFromOrgByTag("allowRootedDevice");
    }

    public boolean isMulticurrencySupported() {
        return getBooleanFromOrgByTag("multiCurrencySupport");
    }

    /** A multi-currency organisation prices its store per country, so requests carry the country. */
    public boolean isCountryCodeRequired() {
        return isMulticurrencySupported();
    }

    /** Stores the body of ip/country/get. */
    public void saveCountryCode(String body) {
        put(KEY_COUNTRY, body);
    }

    /** The country code of the device's IP, or null when none is known. */
    public String getCountryCode() {
        String code = parse(get(KEY_COUNTRY, "")).optString("countryCode", "");
        // Both a missing country body and an empty countryCode map to null.
        return code.isEmpty() ? null : code;
    }

    public String getCurrencyCode() {
        return parse(get(KEY_COUNTRY, "")).optString("currencyCode", "");
    }

    public String getCurrencySymbol() {
        return parse(get(KEY_COUNTRY, "")).optString("currencySymbol", "");
    }

    /** Course platforms: the gateway configured for the user's country, else the organisation's. */
    public String getPaymentGateway() {
        // Example: countryPG {"IN": {"paymentGateway": "G1"}} with stored country "IN" returns
        // "G1". With no country stored, no entry for it, or an empty gateway there, the
        // organisation's own paymentGateway is returned.
        JSONObject countryPG = org().optJSONObject("countryPG");
        String country = getCountryCode();
        if (countryPG != null && country != null && countryPG.optJSONObject(country) != null) {
            String gateway = countryPG.optJSONObject(country).optString("paymentGateway", "");
            if (!gateway.isEmpty()) {
                return gateway;
            }
        }
        return getOrganizationInfoByString("paymentGateway");
    }

    /* ---------------- App session and first run ---------------- */

    public void createAppSession() {
        putBoolean(KEY_APP_SESSION, true);
    }

    /** False on the very first run, true once createAppSession() has run. */
    public boolean isFirstTime() {
        return mPrefs.getBoolean(KEY_APP_SESSION, false);
    }

    public void updateUserGuideFlagForStore(boolean show) {
        putBoolean(KEY_GUIDE_STORE, show);
    }

    /** True while the store guide is still to be shown. */
    public boolean isUserGuideShownOnStore() {
        return mPrefs.getBoolean(KEY_GUIDE_STORE, false);
    }

    public void updateUserGuideFlagForReader(boolean show) {
        putBoolean(KEY_GUIDE_READER, show);
    }

    /** True while the reader guide is still to be shown. */
    public boolean isUserGuideShownOnReader() {
        return mPrefs.getBoolean(KEY_GUIDE_READER, false);
    }

    public void updateUserGuideFlagForCoursePlayer(boolean show) {
        putBoolean(KEY_GUIDE_COURSE_PLAYER, show);
    }

    /** True while the course player guide is still to be shown. */
    public boolean isUserGuideShownOnCoursePlayer() {
        return mPrefs.getBoolean(KEY_GUIDE_COURSE_PLAYER, false);
    }

    public boolean getDeviceIntigrityFlag() {
        // False until setDeviceIntigrityFlag runs. Nothing in this class clears it, and logoutUser
        // leaves it set.
        return mPrefs.getBoolean(KEY_DEVICE_INTEGRITY, false);
    }

    public void setDeviceIntigrityFlag() {
        putBoolean(KEY_DEVICE_INTEGRITY, true);
    }

    /**
     * Records this start time. Returns false, and records nothing, when the clock reads earlier
     * than the last recorded start (the clock was set back).
     */
    public boolean saveLastOpenedTime() {
        long now = System.currentTimeMillis();
        // Example: last start stored as 5000, clock now 4000, so the method returns false and
        // keeps 5000. The default of 0 means the first call records the time.
        if (now < mPrefs.getLong(KEY_LAST_OPENED, 0)) {
            return false;
        }
        mPrefs.edit().putLong(KEY_LAST_OPENED, now).apply();
        return true;
    }

    /* ---------------- Login and user ---------------- */

    /**
     * Stores the credentials for the silent re-login. The org id is the one the login response
     * named (already set on ApplicationLevel), else the stored organisation's.
     */
    public void createLoginSession(String email, String password, String phone, String unused, String userId, String authToken) {
        // ApplicationLevel's org id wins. The stored organisation's id is used only when that
        // returns null or an empty string.
        String orgId = ApplicationLevel.getInstance().getOrgId();
        if (orgId == null || orgId.isEmpty()) {
            orgId = getOrgId();
        }
        // All credentials and the logged-in flag are written in one editor, so they are stored
        // together. The fourth argument is not stored.
        mPrefs.edit().putBoolean(KEY_LOGGED_IN, true).putString(KEY_EMAIL, email).putString(KEY_PASSWORD, password)
                .putString(KEY_PHONE, phone).putString(KEY_USER_ID, userId).putString(KEY_ORG_ID, orgId)
                .putString(KEY_AUTH_TOKEN, authToken).apply();
    }

    public boolean isLoggedIn() {
        return mPrefs.getBoolean(KEY_LOGGED_IN, false);
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        // Keys are the preference names ("email", "password", "phone", "user_id",
        // "organisation_id", "auth_token"). An absent value maps to "", not null.
        for (String key : new String[]{KEY_EMAIL, KEY_PASSWORD, KEY_PHONE, KEY_USER_ID, KEY_ORG_ID, KEY_AUTH_TOKEN}) {
            user.put(key, get(key, ""));
        }
        return user;
    }

    /**
     * Forgets the login and the user (the organisation and the offline course data stay) and opens
     * the login screen in a new task, showing message when it is not empty.
     */
    public void logoutUser(String message) {
        // Only the login keys, email_id2 and the user JSON are removed. Organisation, country,
        // guide flags, download lists, reports, analytics, validity and archive entries remain.
        mPrefs.edit().remove(KEY_LOGGED_IN).remove(KEY_EMAIL).remove(KEY_PASSWORD).remove(KEY_PHONE)
                .remove(KEY_USER_ID).remove(KEY_ORG_ID).remove(KEY_AUTH_TOKEN).remove(KEY_EMAIL_ID2)
                .remove(KEY_USER).apply();
        ApplicationLevel app = ApplicationLevel.getInstance();
        // Also clears the in-memory session and user id held by ApplicationLevel, so later
        // requests do not carry the old session.
        app.setSessionId("");
        app.setUserId("");
        // The login activity is named by class string, so it is resolved only when the intent is
        // started.
        Intent intent = new Intent().setClassName(mContext, "com.galridex.reader.activity.LoginScreenActivity");
        intent.putExtra(Spc.IS_CART_READY, "false");
        if (message != null && !message.isEmpty()) {
            intent.putExtra(Spc.ERROR_MESSAGE, message);
        }
        // mContext is the application context, and starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK removes the existing activities, so Back cannot
        // return to screens of the logged-out user.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    /** The login email as typed, with the alias prefix. */
    public void saveEmailId2(String email) {
        put(KEY_EMAIL_ID2, email);
    }

    public String getEmailId2() {
        return get(KEY_EMAIL_ID2, "");
    }

    public String getUseremailWithoutAlias() {
        String email = get(KEY_EMAIL, "");
        String prefix = getOrgAlias() + "-";
        return email.startsWith(prefix) ? email.substring(prefix.length()) : email;
    }

    public void saveUserInPrefs(String userJson) {
        put(KEY_USER, userJson);
    }

    public String getUser() {
        // Defaults to "{}", so the user getters read "" or false before any user is saved.
        return get(KEY_USER, "{}");
    }

    public String getUserInfoByStringKey(String key) {
        return parse(getUser()).optString(key, "");
    }

    public boolean getBooleanFromUserJson(String key) {
        return parse(getUser()).optBoolean(key, false);
    }

    public String getInstituteLoginPubId() {
        return get(KEY_PUB_ID, "");
    }

    /** The institute code given on the institute log-in screen, sent as pubId with every login. */
    public void saveInstituteLoginPubId(String pubId) {
        put(KEY_PUB_ID, pubId);
    }

    public String getPushNotificationId() {
        return get(KEY_PUSH_ID, "");
    }

    public String getUtmSource() {
        return get(KEY_UTM_SOURCE, "");
    }

    /* ---------------- Books ---------------- */

    /** The login response's booksLastReadLocation: book id to section id. */
    public void saveLastReadLoacationOnLineJson(String json) {
        put(KEY_READ_LOCATION_ONLINE, json);
    }

    public String getLastReadLocationOnLine(String bookId) throws JSONException {
        return readLocation(KEY_READ_LOCATION_ONLINE, bookId);
    }

    public String getLastReadLocationOffLine(String bookId) throws JSONException {
        return readLocation(KEY_READ_LOCATION_OFFLINE, bookId);
    }

    private String readLocation(String key, String bookId) throws JSONException {
        String json = get(key, "");
        // Returns null when nothing is stored or the book id is not in the object. Stored text
        // that is not a JSON object throws JSONException.
        return json.isEmpty() ? null : new JSONObject(json).optString(bookId, null);
    }

    public void saveBookDownloadCountJson(String jsonArray) {
        put(KEY_BOOK_DOWNLOADS, jsonArray);
    }

    /**
     * After a re-login the server's list of downloaded books (stored by saveBookDownloadCountJson)
     * is the local list; this app keeps no downloaded book files of its own, so nothing else needs
     * to change.
     */
    public void syncDownloadBookListOnReLogin(Context context, String userId) {
    }

    /* ---------------- Course downloads and storage ---------------- */

    /** "sdcard" courses have their own base (a SAF tree URI); every other course type shares one. */
    public String getDownloadedBooksBasePath(String courseType) {
        // Example: courseType "sdcard" reads downloaded_books_base_path_sdcard. "internal", null
        // or any other value reads downloaded_books_base_path.
        return get("sdcard".equals(courseType) ? KEY_BASE_PATH_SDCARD : KEY_BASE_PATH, "");
    }

    public void setDownloadedBooksBasePath(String path, String courseType) {
        put("sdcard".equals(courseType) ? KEY_BASE_PATH_SDCARD : KEY_BASE_PATH, path);
    }

    public void setNewDownloadPath() {
        putBoolean(KEY_NEW_DOWNLOAD_PATH, true);
    }

    public boolean isNewDownloadPath() {
        return mPrefs.getBoolean(KEY_NEW_DOWNLOAD_PATH, false);
    }

    /** The server's downloadedCourses array: one {courseId, deviceId} per device download slot. */
    public void saveCourseDownloadCountJson(String jsonArray) {
        put(KEY_COURSE_DOWNLOADS, jsonArray);
    }

    /**
     * Counts the course's slots across all devices. Entries that are not objects are skipped, and
     * a missing or malformed list gives 0.
     */
    public int getCourseDownloadCountByCourseId(String courseId) {
        int count = 0;
        JSONArray downloads = courseDownloads();
        for (int i = 0; i < downloads.length(); i++) {
            JSONObject slot = downloads.optJSONObject(i);
            if (slot != null && courseId.equals(slot.optString("courseId"))) {
                count++;
            }
        }
        return count;
    }

    /** True when this device already holds a download slot of the course. */
    public boolean isCourseDownloadableByDeviceId(String courseId, String deviceId) {
        JSONArray downloads = courseDownloads();
        for (int i = 0; i < downloads.length(); i++) {
            JSONObject slot = downloads.optJSONObject(i);
            // deviceId must match exactly. A null deviceId never matches, because equals(null) is
            // false.
            if (slot != null && courseId.equals(slot.optString("courseId")) && slot.optString("deviceId").equals(deviceId)) {
                return true;
            }
        }
        return false;
    }

    private JSONArray courseDownloads() {
        try {
            // A missing or malformed list reads as an empty array.
            return new JSONArray(get(KEY_COURSE_DOWNLOADS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private List<String> idList(String key) {
        String ids = get(key, "");
        // The regex also drops spaces around commas, so "a, b ,c" gives [a, b, c]. The empty check
        // is needed because "".split(...) yields one empty element, not an empty list.
        return ids.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(ids.split("\\s*,\\s*")));
    }

    /**
     * Keeps the list free of duplicates. Preferences are written only when the id was new.
     */
    private void addId(String key, String id) {
        List<String> ids = idList(key);
        if (!ids.contains(id)) {
            ids.add(id);
            put(key, join(ids));
        }
    }

    private void removeId(String key, String id) {
        List<String> ids = idList(key);
        // List.remove(Object) drops only the first match. Nothing is written when the id was not
        // present.
        if (ids.remove(id)) {
            put(key, join(ids));
        }
    }

    /**
     * Joins with a bare comma, the format idList splits again.
     */
    private static String join(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        return sb.toString();
    }

    /** Ids of the courses downloaded on this device, comma separated. */
    public void updateCourseDownLoadList(String courseId) {
        addId(KEY_DOWNLOADED_COURSES, courseId);
    }

    public String getDownloadedCoursesIdList() {
        return get(KEY_DOWNLOADED_COURSES, "");
    }

    public void removeCourseFromDownloadedCourseList(String courseId) {
        removeId(KEY_DOWNLOADED_COURSES, courseId);
    }

    /** The running whole-course download ({course_id, download_id, course_json}); "" clears it. */
    public void savePendingCourseDownloadId(String json) {
        put(KEY_PENDING_COURSE_DOWNLOAD, json);
    }

    public String getPendingCourseDownloadId() {
        return get(KEY_PENDING_COURSE_DOWNLOAD, "");
    }

    public void savePendingItemDownloadJson(String json) {
        put(KEY_PENDING_ITEM_DOWNLOAD, json);
    }

    public String getPendingItemDownloadJson() {
        return get(KEY_PENDING_ITEM_DOWNLOAD, "");
    }

    public void addDownloadedVideoIdList(String itemId) {
        addId(KEY_DOWNLOADED_VIDEOS, itemId);
    }

    public void removeVideoFromDownloadedVideoIdList(String itemId) {
        removeId(KEY_DOWNLOADED_VIDEOS, itemId);
    }

    public void saveDownloadMetaData(String itemId, String metaJson) {
        // metaJson is stored as a string value, not a nested object, so readers must parse it a
        // second time. A later call for the same itemId replaces the earlier entry.
        JSONObject meta = parse(get(KEY_DOWNLOAD_META, "{}"));
        try {
            meta.put(itemId, metaJson);
        } catch (JSONException e) {
            return;
        }
        put(KEY_DOWNLOAD_META, meta.toString());
    }

    /* ---------------- Course reports, progress, analytics, validity ---------------- */

    private JSONArray courseReports() {
        try {
            return new JSONArray(get(KEY_COURSE_REPORTS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** Adds or replaces the {course_id, report} entry of the course. */
    public void saveCourseReportJsonArray(String courseId, JSONObject courseReport) {
        // courseReport must be the whole {course_id, report} entry. The course's old entry and any
        // non-object entries are dropped, and the new one is appended at the end.
        JSONArray reports = courseReports();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject entry = reports.optJSONObject(i);
            if (entry != null && !courseId.equals(entry.optString("course_id"))) {
                kept.put(entry);
            }
        }
        kept.put(courseReport);
        put(KEY_COURSE_REPORTS, kept.toString());
    }

    /** The stored report of the course (the "report" of its entry), or null. */
    public JSONObject getCourseReportJsonObjByCourseId(String courseId) {
        // The returned object comes from a freshly parsed array. Changes to it are lost unless
        // written back through saveReport.
        JSONArray reports = courseReports();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject entry = reports.optJSONObject(i);
            if (entry != null && courseId.equals(entry.optString("course_id"))) {
                return entry.optJSONObject("report");
            }
        }
        return null;
    }

    public void deleteCourseReport(String courseId) {
        JSONArray reports = courseReports();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject entry = reports.optJSONObject(i);
            if (entry != null && !courseId.equals(entry.optString("course_id"))) {
                kept.put(entry);
            }
        }
        put(KEY_COURSE_REPORTS, kept.toString());
    }

    /**
     * Wraps the bare report into the {course_id, report} entry that saveCourseReportJsonArray
     * stores.
     */
    private void saveReport(String courseId, JSONObject report) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("course_id", courseId);
        entry.put("report", report);
        saveCourseReportJsonArray(courseId, entry);
    }

    /** The report entry of one item (array or keyed form); created when create is set. */
    private JSONObject reportItem(JSONObject report, String itemId, boolean create) throws JSONException {
        // courseItems comes in two shapes: an object keyed by item id, or an array of items that
        // each carry "id".
        Object items = report.opt("courseItems");
        if (items instanceof JSONObject) {
            JSONObject keyed = (JSONObject) items;
            if (keyed.optJSONObject(itemId) == null && create) {
                keyed.put(itemId, newItem(itemId));
            }
            return keyed.optJSONObject(itemId);
        }
        // When courseItems is absent or neither shape, an empty array is used. On creation it
        // replaces whatever was under courseItems.
        JSONArray list = items instanceof JSONArray ? (JSONArray) items : new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && itemId.equals(item.optString("id"))) {
                return item;
            }
        }
        if (!create) {
            return null;
        }
        JSONObject item = newItem(itemId);
        list.put(item);
        report.put("courseItems", list);
        return item;
    }

    private static JSONObject newItem(String itemId) throws JSONException {
        // New items start enabled, not completed and with zero time, so the first update adds to
        // 0.
        return new JSONObject().put("id", itemId).put("enabled", true).put("completed", false).put("totalTime", 0);
    }

    /** Adds viewing seconds to the stored report of a downloaded course, for the course and the item. */
    public void updateCourseProgress(String courseId, String itemId, long seconds) {
        JSONObject report = getCourseReportJsonObjByCourseId(courseId);
        // Courses without a stored report, such as ones never downloaded, are left untouched.
        if (report == null) {
            return;
        }
        try {
            // Example: report totalTime 120, item totalTime 40, seconds 30. These become 150 and
            // 70, then the report is stored again.
            report.put("totalTime", report.optLong("totalTime", 0) + seconds);
            JSONObject item = reportItem(report, itemId, true);
            item.put("totalTime", item.optLong("totalTime", 0) + seconds);
            saveReport(courseId, report);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Marks the item done in the stored report and unlocks the item after it (controlled flow). */
    public void enableCourseItem(String courseId, String itemId) {
        JSONObject report = getCourseReportJsonObjByCourseId(courseId);
        if (report == null) {
            return;
        }
        try {
            JSONObject item = reportItem(report, itemId, true);
            item.put("completed", true).put("enabled", true);
            // Safe to read with get(): reportItem was called with create true, so courseItems
            // exists in one of its two shapes.
            Object items = report.get("courseItems");
            List<JSONObject> ordered = new ArrayList<JSONObject>();
            if (items instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) items).length(); i++) {
                    ordered.add(((JSONArray) items).optJSONObject(i));
                }
            } else {
                // For the keyed shape, "next item" means the next key in the order keys() yields.
                for (Iterator<String> keys = ((JSONObject) items).keys(); keys.hasNext(); ) {
                    ordered.add(((JSONObject) items).optJSONObject(keys.next()));
                }
            }
            // JSONObject does not override equals, so indexOf finds the item by identity. That
            // works because item is the same object held inside report.
            int index = ordered.indexOf(item);
            // The last item has no successor, and a null entry after it is skipped.
            if (index >= 0 && index + 1 < ordered.size() && ordered.get(index + 1) != null) {
                ordered.get(index + 1).put("enabled", true);
            }
            saveReport(courseId, report);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Keeps an activity answer made offline in the item's report entry. */
    public void saveCourseActivityData(String courseId, String itemId, String data) {
        JSONObject report = getCourseReportJsonObjByCourseId(courseId);
        if (report == null) {
            return;
        }
        try {
            // data must be the text of a JSON object. Otherwise JSONException is thrown, printed,
            // and nothing is saved.
            reportItem(report, itemId, true).put("activityData", new JSONObject(data));
            saveReport(courseId, report);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** stage is "pre" or "post": stores the marks and percent of the pre/post course test. */
    public void savePrePostCourseScore(String courseId, String stage, double marks, double percent) {
        JSONObject report = getCourseReportJsonObjByCourseId(courseId);
        if (report == null) {
            return;
        }
        try {
            // Example: stage "pre" writes preCoursePercent and preCourseMarks; "post" writes
            // postCoursePercent and postCourseMarks.
            report.put(stage + "CoursePercent", percent);
            report.put(stage + "CourseMarks", marks);
            saveReport(courseId, report);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Opens an offline viewing session of the course; its time goes to courses/offline/sync later. */
    public void startCourseAnalyticsSession(String courseId, String title, boolean offline) {
        JSONObject sessions = parse(getCourseAnalyticsJson());
        long now = System.currentTimeMillis();
        try {
            // The key is the course id, an underscore and the start millis, such as "c1_" followed
            // by the millis. Two sessions of one course started in the same millisecond share a
            // key, and the second replaces the first.
            sessions.put(courseId + "_" + now, new JSONObject().put("courseId", courseId).put("title", title)
                    .put("startTime", now).put("timeSpent", 0).put("offline", offline));
        } catch (JSONException e) {
            return;
        }
        put(KEY_COURSE_ANALYTICS, sessions.toString());
    }

    /** Adds seconds to the latest session of the course. */
    public void updateCourseAnalyticsSessionTime(String courseId, int seconds) {
        JSONObject sessions = parse(getCourseAnalyticsJson());
        JSONObject latest = null;
        // Takes the last matching session in key iteration order, not the one with the highest
        // startTime. Nothing is written when the course has no session.
        for (Iterator<String> keys = sessions.keys(); keys.hasNext(); ) {
            JSONObject session = sessions.optJSONObject(keys.next());
            if (session != null && courseId.equals(session.optString("courseId"))) {
                latest = session;
            }
        }
        if (latest == null) {
            return;
        }
        try {
            latest.put("timeSpent", latest.optLong("timeSpent", 0) + seconds);
        } catch (JSONException e) {
            return;
        }
        put(KEY_COURSE_ANALYTICS, sessions.toString());
    }

    /** The sessions as one JSON object (session key to session), "" when there are none. */
    public String getCourseAnalyticsJson() {
        return get(KEY_COURSE_ANALYTICS, "");
    }

    public void clearCourseAnalyticsData() {
        mPrefs.edit().remove(KEY_COURSE_ANALYTICS).apply();
    }

    public void saveCourseSyncTime() {
        // Stored as a decimal string of epoch millis.
        put(KEY_COURSE_SYNC_TIME, String.valueOf(System.currentTimeMillis()));
    }

    /** Epoch millis of the last online course list load, "" before the first. */
    public String getCourseSyncTime() {
        return get(KEY_COURSE_SYNC_TIME, "");
    }

    /** Viewing seconds left for the course, or null when it has no viewing-hour limit. */
    public Integer getTimeRemaining(String courseId) {
        JSONObject validity = parse(get(KEY_VALIDITY, "{}"));
        // A course absent from the map means no limit (null). A stored value that is not a number
        // reads as 0.
        return validity.has(courseId) ? validity.optInt(courseId) : null;
    }

    /**
     * Stores the viewing seconds left. A value from the server replaces the stored one; a local
     * countdown (fromServer false) never raises it.
     */
    public void updateValidityJson(String courseId, Integer timeRemaining, boolean fromServer) {
        JSONObject validity = parse(get(KEY_VALIDITY, "{}"));
        if (timeRemaining == null) {
            // null removes the course's limit entirely.
            validity.remove(courseId);
        } else {
            try {
                // Example: stored 300. A local 350 is ignored and a local 250 is stored, while a
                // server value of 350 replaces the stored 300.
                if (fromServer || !validity.has(courseId) || timeRemaining < validity.optInt(courseId)) {
                    validity.put(courseId, timeRemaining.intValue());
                }
            } catch (JSONException e) {
                return;
            }
        }
        put(KEY_VALIDITY, validity.toString());
    }

    public void clearCourseValidityJson() {
        mPrefs.edit().remove(KEY_VALIDITY).apply();
    }

    /* ---------------- Archive, notifications ---------------- */

    public void addCourseToArchiveCourseList(String uid, String courseId) throws JSONException {
        // Archived ids are kept per user id, as a JSON array under that id. A JSONException from
        // put reaches the caller.
        JSONObject archived = parse(get(KEY_ARCHIVED, "{}"));
        List<String> ids = archivedIds(archived, uid);
        if (!ids.contains(courseId)) {
            ids.add(courseId);
        }
        archived.put(uid, new JSONArray(ids));
        put(KEY_ARCHIVED, archived.toString());
    }

    /** The user's archived course ids, comma separated. */
    public String getArchivedCoursesIdList(String uid) {
        // Ids are joined with bare commas, giving "" when the user has none archived.
        return join(archivedIds(parse(get(KEY_ARCHIVED, "{}")), uid));
    }

    public void removeCourseFromArchivedCoursesList(String uid, String courseId) {
        JSONObject archived = parse(get(KEY_ARCHIVED, "{}"));
        List<String> ids = archivedIds(archived, uid);
        // Drops the first occurrence only, and the list is written back even when the id was not
        // there.
        ids.remove(courseId);
        try {
            archived.put(uid, new JSONArray(ids));
        } catch (JSONException e) {
            return;
        }
        put(KEY_ARCHIVED, archived.toString());
    }

    private static List<String> archivedIds(JSONObject archived, String uid) {
        List<String> ids = new ArrayList<String>();
        JSONArray list = archived.optJSONArray(uid);
        // A user with no entry, or a non-array value, yields an empty list.
        for (int i = 0; list != null && i < list.length(); i++) {
            ids.add(list.optString(i));
        }
        return ids;
    }

    public boolean getArchiveCourseTooltipFlag() {
        return mPrefs.getBoolean(KEY_ARCHIVE_TOOLTIP, false);
    }

    public void setArchiveCourseTooltipFlag() {
        putBoolean(KEY_ARCHIVE_TOOLTIP, true);
    }

    /** Millis of the last notification check, "0" before the first. */
    public String getNotificationTimeStamp() {
        // Stored as a decimal string, so callers parse it back to a number.
        return get(KEY_NOTIFICATION_TIME, "0");
    }

    public void setNotificationTimeStamp(long millis) {
        put(KEY_NOTIFICATION_TIME, String.valueOf(millis));
    }

    public int getUserNotificationCount() {
        return mPrefs.getInt(KEY_NOTIFICATION_COUNT, 0);
    }

    /** Resets the unseen notification count. */
    public void setUserNotificationCount() {
        mPrefs.edit().putInt(KEY_NOTIFICATION_COUNT, 0).apply();
    }
}
