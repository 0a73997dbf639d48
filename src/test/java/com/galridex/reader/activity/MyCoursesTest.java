/*
 * Robolectric tests drive the reader app's My Courses screen and related store and report screens
 * against the inherited fake backend in server.data(), then check list contents, dialogs, toasts
 * and started intents. Most tests log in, build HomeScreenActivity on the My Courses tab through
 * myCourses(), then change server.data(), SharedPreferences or connectivity and reload or click to
 * see the effect. Download tests use startDownload to tap a course's download icon and write a zip
 * package at the destination of DownloadManager's shadow request. They then mark that request
 * successful and poll SessionUtility until the course id is listed as downloaded. Asynchronous
 * work is awaited with loops of settle(100) that stop after five seconds, and slots reads the
 * backend user's downloadedCourses to check the device's registration.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.BuildConfig;
import com.galridex.learn.reader.R;
import com.galridex.reader.AppStateTest;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.StoreFragmentV2;

import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** My Courses: the library from the backend, its offline copy, the offline-days limit, expiry and the empty state. */
public class MyCoursesTest extends AppStateTest {

    /**
     * Library course id used across the tests; it is the first card (index 0), opens as a "normal"
     * course, and its store page slug is "motion-and-forces".
     */
    private static final String COURSE = "5e0600000000000000000001";

    /**
     * Each call builds a new HomeScreenActivity with GO_TO_TAB "My Courses", so the library is
     * loaded again under the current login, backend data and connectivity; tests call it again
     * after changing any of these to see the new result.
     */
    private RecyclerView myCourses() throws InterruptedException {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(app, HomeScreenActivity.class).putExtra("GO_TO_TAB", "My Courses")).setup().get();
        // Waits before looking up the fragment and its list so the tab switch and the library load
        // have had time to run.
        settle(1000);
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(fragment instanceof MyCoursesFragment);
        RecyclerView list = fragment.getView().findViewById(R.id.course_items_list);
        // measure(0, 0) passes UNSPECIFIED specs; the fixed 1080x1920 layout then creates and
        // binds the visible rows that callers read through getChildAt, which returns null for rows
        // not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * true installs a connected Wi-Fi NetworkInfo as the active network; false sets no active
     * network at all, which is how the tests go offline.
     */
    private void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments are detailed state CONNECTED, type TYPE_WIFI, subtype 0, available true and
        // state CONNECTED.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** J1/J5: the bought course and package are listed; a normal course opens its contents online. */
    @Test
    public void libraryListsTheBoughtCoursesAndOpensOne() throws Exception {
        loggedIn();
        RecyclerView list = myCourses();
        // The fake backend's library holds two entries, the course and the package, so the adapter
        // has two rows.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Motion and Forces", ((TextView) list.getChildAt(0).findViewById(R.id.course_item_title)).getText().toString());
        // Clicking a library row starts CourseTocActivity directly; nextScreen returns that
        // started intent for the extra checks.
        list.getChildAt(0).performClick();
        Intent next = nextScreen();
        assertEquals(CourseTocActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(COURSE, next.getStringExtra("COURSE_ID"));
        assertEquals("normal", next.getStringExtra("COURSE_TYPE"));
        // The default passed is true, so this passes only if IS_DOWNLOADED is present and false,
        // as expected for a course not stored on the device.
        assertFalse(next.getBooleanExtra("IS_DOWNLOADED", true));
    }

    /** J1/J3: offline the cached list is shown, and past the org's daysWithoutOnline the app forces a re-connection. */
    @Test
    public void offlineLibraryComesFromTheCacheUntilTheOfflineDaysRunOut() throws Exception {
        loggedIn();
        // The first call is online and fills the offline copy of the library that the next,
        // offline call has to read.
        myCourses();
        online(false);
        // With no active network the list still has both rows, so they come from the offline copy.
        assertEquals(2, myCourses().getAdapter().getItemCount());
        // course_sync_time is stored as a string of milliseconds; 16L * 86400000 = 1,382,400,000
        // ms puts the last sync sixteen days back, which the expected forced dialog shows is past
        // the offline-days limit in the backend's data.
        app.getSharedPreferences(BuildConfig.PREF, Context.MODE_PRIVATE).edit()
                .putString("course_sync_time", String.valueOf(System.currentTimeMillis() - 16L * 86400000)).commit();
        // The cached rows are still listed even when the forced dialog appears over them.
        assertEquals(2, myCourses().getAdapter().getItemCount());
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.days_without_login_forced_msg), shadowOf(forced).getMessage().toString());
        // The forced dialog must not be cancelable, so the test fails if it can be dismissed with
        // back or an outside tap.
        assertFalse(shadowOf(forced).isCancelable());
    }

    /** J6: an expired course is not opened; the dialog offers its store page for renewal. */
    @Test
    public void expiredCourseOffersRenewalInsteadOfOpening() throws Exception {
        // The expiry is set in the backend's data before login and loading, so the library the
        // screen receives already carries it.
        JSONArray library = server.data().getJSONArray("library");
        for (int i = 0; i < library.length(); i++) {
            if (COURSE.equals(library.getJSONObject(i).optString("itemId"))) {
                // Only the entry whose itemId is COURSE changes; its expiryDate becomes one day
                // (86,400,000 ms) before now, and the other entries keep theirs.
                library.getJSONObject(i).put("expiryDate", System.currentTimeMillis() - 86400000);
            }
        }
        loggedIn();
        RecyclerView list = myCourses();
        // On an expired course the click shows the validity dialog instead of starting
        // CourseTocActivity.
        list.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.course_validity_expired_msg), shadowOf(dialog).getMessage().toString());
        // The positive button must lead to the course's store page, identified by its slug in
        // COURSE_WEB_URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = nextScreen();
        assertEquals(StoreCourseDetailActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("motion-and-forces", store.getStringExtra("COURSE_WEB_URL"));
    }

    /** J2: an empty library points to the store. */
    @Test
    public void emptyLibraryLeadsToTheStore() throws Exception {
        loggedIn();
        // The library is emptied after login but before myCourses, so the screen's load is the
        // first to see the empty array.
        server.data().put("library", new JSONArray());
        RecyclerView list = myCourses();
        assertEquals(0, list.getAdapter().getItemCount());
        // myCourses returns only the list, so the hosting HomeScreenActivity is taken from the
        // list's context.
        HomeScreenActivity home = (HomeScreenActivity) list.getContext();
        TextView store = home.findViewById(R.id.no_content_button2);
        // isShown is true only when the button and all its ancestors are visible, so this checks
        // that the empty-state view is really on screen.
        assertTrue(store.isShown());
        store.performClick();
        // The fragment switch is given time to commit before the content frame is checked for the
        // store fragment.
        settle(500);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StoreFragmentV2);
    }

    /** J8/J11: a gamified course is downloaded, unpacked and registered on completion; removing it frees the slot and deletes its files. */
    @Test
    public void wholeCourseIsDownloadedAndRemoved() throws Exception {
        // startDownload adds this course to the library, where it becomes the third card (index
        // 2), "Light and Sound".
        String member = "5e0600000000000000000003";
        loggedIn();
        RecyclerView list = startDownload(member);
        // The card is kept so its download icon can be tapped again later to remove the course.
        View card = list.getChildAt(2);
        SessionUtility prefs = SessionUtility.getInstance(app);
        // The pending download is stored as JSON; its download_id is the id the shadow
        // DownloadManager used for the request.
        long id = new JSONObject(prefs.getPendingCourseDownloadId()).getLong("download_id");
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        File spk = new File(shadowOf(request).getDestination().getPath());
        // Marking the request successful and broadcasting ACTION_DOWNLOAD_COMPLETE with its id
        // plays the part of the system finishing the download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        long end = System.currentTimeMillis() + 5000;
        // Unpacking and registration run asynchronously; the loop polls up to five seconds until
        // the id is in the downloaded list.
        while (!prefs.getDownloadedCoursesIdList().contains(member) && System.currentTimeMillis() < end) {
            settle(100);
        }
        // The unpacked folder is the package path without ".spk"; it must hold the zip entry named
        // after the course that startDownload wrote.
        File folder = new File(spk.getPath().replace(".spk", ""));
        assertTrue(new File(folder, member).exists());
        // The .spk package itself is gone once it has been unpacked.
        assertFalse(spk.exists());
        // slots returns the backend's downloadedCourses as text, so contains checks that this
        // device's id was registered for the course.
        assertTrue(slots(member).contains(Utility.getDeviceId(app)));

        // On a downloaded course the same icon opens a dialog whose neutral button removes the
        // course from the device.
        card.findViewById(R.id.download_course_imageview).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        end = System.currentTimeMillis() + 5000;
        // Removal finishes asynchronously; the course_removed_from_device toast marks its end,
        // waited for up to five seconds.
        while (!app.getString(R.string.course_removed_from_device).equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            settle(100);
        }
        assertFalse(folder.exists());
        assertFalse(prefs.getDownloadedCoursesIdList().contains(member));
        // The device id must also leave the backend's list, freeing the slot.
        assertFalse(slots(member).contains(Utility.getDeviceId(app)));
    }

    /** A course removed from the device and downloaded again in the same list is unpacked and registered again. */
    @Test
    public void aRemovedCourseDownloadedAgainIsUnpackedAgain() throws Exception {
        String member = "5e0600000000000000000003";
        loggedIn();
        RecyclerView list = startDownload(member);
        SessionUtility prefs = SessionUtility.getInstance(app);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        File spk = null;
        // Round 0 downloads, removes, and starts the download again; round 1 completes the second
        // download, which must unpack and register the course again.
        for (int round = 0; round < 2; round++) {
            // Read again each round because the second tap creates a new pending download with its
            // own id.
            long id = new JSONObject(prefs.getPendingCourseDownloadId()).getLong("download_id");
            spk = new File(shadowOf(shadowOf(manager).getRequest(id)).getDestination().getPath());
            // A package is written each round because unpacking deletes the previous one.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(spk))) {
                zip.putNextEntry(new ZipEntry(member));
                zip.write("encrypted course".getBytes("UTF-8"));
            }
            shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            long end = System.currentTimeMillis() + 5000;
            while (!prefs.getDownloadedCoursesIdList().contains(member) && System.currentTimeMillis() < end) {
                settle(100);
            }
            if (round == 0) {
                list.getChildAt(2).findViewById(R.id.download_course_imageview).performClick();
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                end = System.currentTimeMillis() + 5000;
                // Waits for the removal to finish, the reverse of the wait above, before the icon
                // is tapped again.
                while (prefs.getDownloadedCoursesIdList().contains(member) && System.currentTimeMillis() < end) {
                    settle(100);
                }
                // Re-laying out the list rebinds the card so its icon reflects the removed state
                // before the second tap.
                list.measure(0, 0);
                list.layout(0, 0, 1080, 1920);
                list.getChildAt(2).findViewById(R.id.download_course_imageview).performClick();
            }
        }
        assertTrue(prefs.getDownloadedCoursesIdList().contains(member));
        // spk holds round 1's package path; its unpacked folder must contain the course entry
        // again.
        assertTrue(new File(spk.getPath().replace(".spk", ""), member).exists());
    }

    /** A finished whole-course download, opened from the system's downloads, resolves to the course's contents; a course or book file to its two screens. */
    @Test
    public void aFinishedCourseDownloadOpensInTheCourseContents() {
        // Resolves the manifest's intent filters; no activity is started here.
        android.content.pm.PackageManager pm = app.getPackageManager();
        java.util.List<android.content.pm.ResolveInfo> found = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(android.net.Uri.parse("content://downloads/all_downloads/7"), "application/course"), 0);
        // A content URI under downloads with MIME type "application/course" must match exactly one
        // activity, CourseTocActivity.
        assertEquals(1, found.size());
        assertEquals(CourseTocActivity.class.getName(), found.get(0).activityInfo.name);
        found = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("file:///sdcard/Download/5e0600000000000000000003.spk")), 0);
        // A file URI to a course package matches two activities, so the system would let the user
        // choose.
        assertEquals(2, found.size());
    }

    /** J4: an online load uploads the progress made offline in a downloaded course and the offline analytics sessions. */
    @Test
    public void offlineProgressAndAnalyticsAreUploaded() throws Exception {
        loggedIn();
        SessionUtility prefs = SessionUtility.getInstance(app);
        // The course's current report is fetched from the backend and stored locally as the
        // starting point for offline progress.
        String report = ApiClient.doGetRequest("courses/" + COURSE + "/report/get", new java.util.HashMap<String, String>()).getResponse();
        prefs.saveCourseReportJsonArray(COURSE, new JSONObject().put("course_id", COURSE).put("report", new JSONObject(report)));
        // Marking the course downloaded and enabling one of its items records progress as if it
        // had been made offline.
        prefs.updateCourseDownLoadList(COURSE);
        prefs.enableCourseItem(COURSE, "5e0600000000000000000102");
        prefs.startCourseAnalyticsSession(COURSE, "Motion and Forces", true);
        // Loading the library while online uploads the stored analytics; the local analytics JSON
        // empties once the upload is done.
        myCourses();
        long end = System.currentTimeMillis() + 5000;
        while (!prefs.getCourseAnalyticsJson().isEmpty() && System.currentTimeMillis() < end) {
            settle(100);
        }
        assertEquals(COURSE, server.data().getJSONArray("courseAnalytics").getJSONObject(0).getString("courseId"));
        report = ApiClient.doGetRequest("courses/" + COURSE + "/report/get", new java.util.HashMap<String, String>()).getResponse();
        // The item enabled above is expected at index 1 of the backend's courseItems and must now
        // be completed.
        assertTrue(new JSONObject(report).getJSONArray("courseItems").getJSONObject(1).getBoolean("completed"));
    }

    /** J10: an SD-card course is imported from the folder the user picks (it holds the course package) and activated online. */
    @Test
    public void sdCardCourseIsImportedFromThePickedFolder() throws Exception {
        String member = "5e0600000000000000000003";
        loggedIn();
        // Adds the course to the library and sets its courseType to "sdcard" so its card starts an
        // import instead of opening.
        server.data().getJSONArray("library").put(new JSONObject().put("userId", app.getUserId_2()).put("itemId", member).put("type", "courses"));
        JSONArray courses = server.data().getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++) {
            if (member.equals(courses.getJSONObject(i).getString("_id"))) {
                courses.getJSONObject(i).getJSONObject("galridex:resource").put("galridex:courseType", "sdcard");
            }
        }
        RecyclerView list = myCourses();
        list.getChildAt(2).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.import_sdcard_course_msg), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(200);
        HomeScreenActivity home = (HomeScreenActivity) list.getContext();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        // Permission requests started for result come first and are skipped until the
        // document-tree picker intent appears.
        while (pick.getAction().equals("android.content.pm.action.REQUEST_PERMISSIONS")) {
            pick = shadowOf(home).getNextStartedActivityForResult().intent;
        }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Registers CourseCard under the authority of the tree URI built next, so the app reads
        // the picked folder from it.
        Robolectric.setupContentProvider(CourseCard.class, "test.sdcard.documents");
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.sdcard.documents", "card");
        // Returning RESULT_OK with the tree URI acts as the user choosing the folder in the
        // picker.
        shadowOf(home).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(tree));
        long end = System.currentTimeMillis() + 5000;
        // Import runs asynchronously; it is done once the course id is listed as downloaded,
        // waited for up to five seconds.
        while (!SessionUtility.getInstance(app).getDownloadedCoursesIdList().contains(member) && System.currentTimeMillis() < end) {
            settle(100);
        }
        assertEquals(app.getString(R.string.course_import_success_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The import must also register this device for the course on the backend.
        assertTrue(slots(member).contains(Utility.getDeviceId(app)));
    }

    /** The picked SD-card folder: one course package, named after the course. */
    public static class CourseCard extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query returns exactly one row, whatever the URI: the package listed by the
            // folder, or the document that was asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Child-document URIs end in "/children"; for them the single child is the course
            // package, otherwise the requested document id is echoed back.
            boolean children = uri.getPath().endsWith("/children");
            String id = children ? "card/5e0600000000000000000003.spk" : DocumentsContract.getDocumentId(uri);
            // Values follow the caller's projection order; only document id and display name are
            // filled, every other column is null.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // The display name is the text after the last '/', e.g.
                // "card/5e0600000000000000000003.spk" gives "5e0600000000000000000003.spk".
                row[i] = projection[i].equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? id
                        : projection[i].equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? id.substring(id.lastIndexOf('/') + 1) : null;
            }
            cursor.addRow(row);
            return cursor;
        }

        /**
         * Returning true reports the provider as loaded; the write methods change nothing and
         * return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** J14: a list of store courses (the wish list) puts a priced course in the cart, sends a course with variants to its page and opens a course's page. */
    @Test
    public void storeCourseListAddsToCartAndOpensCourses() throws Exception {
        loggedIn();
        // Both courses are put on the wish list through the API before the wish list screen loads.
        ApiClient.doPostRequest("wishlist/algebra-foundations/add", new java.util.HashMap<String, String>());
        ApiClient.doPostRequest("wishlist/chemistry-complete/add", new java.util.HashMap<String, String>());
        MyWishListActivity wishes = Robolectric.buildActivity(MyWishListActivity.class).setup().get();
        RecyclerView list = wishes.findViewById(R.id.course_items_list);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for both wish list rows to arrive from the backend.
        while (list.getAdapter().getItemCount() < 2 && System.currentTimeMillis() < end) {
            settle(100);
        }
        list.measure(0, 0);
        // The 4000-pixel height makes sure both rows are laid out and can be found.
        list.layout(0, 0, 1080, 4000);
        View algebra = null, chemistry = null;
        // Rows are found by title, so the test does not depend on the order the backend returns
        // them in.
        for (int i = 0; i < list.getChildCount(); i++) {
            String title = ((TextView) list.getChildAt(i).findViewById(R.id.course_item_title)).getText().toString();
            algebra = title.equals("Algebra Foundations") ? list.getChildAt(i) : algebra;
            chemistry = title.equals("Chemistry Complete") ? list.getChildAt(i) : chemistry;
        }
        // A course with variants is not added to the cart; its buy button opens the store page
        // with the variant message flag.
        chemistry.findViewById(R.id.buy_course_button).performClick();
        Intent variant = shadowOf(wishes).getNextStartedActivity();
        assertEquals(StoreCourseDetailActivity.class.getName(), variant.getComponent().getClassName());
        assertTrue(variant.getBooleanExtra("SHOW_PRODUCT_VARIANT_MESSAGE", false));
        TextView buy = algebra.findViewById(R.id.buy_course_button);
        // The buy button shows the price, which must include 499.
        assertTrue(buy.getText().toString().contains("499"));
        buy.performClick();
        settle(300);
        boolean inCart = false;
        // The cart is read from ShoppingCartFragment's shared instance; |= keeps inCart true once
        // any item is named "Algebra Foundations".
        for (com.galridex.reader.entities.ShoppingCartOrderEntity item : com.galridex.reader.fragments.ShoppingCartFragment.getInstance().getCartItems()) {
            inCart |= item.getItemName().equals("Algebra Foundations");
        }
        assertTrue(inCart);
        algebra.performClick();
        // Clicking the row itself opens the store page for the course's slug.
        assertEquals("algebra-foundations", shadowOf(wishes).getNextStartedActivity().getStringExtra("COURSE_WEB_URL"));
    }

    /** J12: archiving a course removes its card, says so, and keeps it out of the library on the next load. */
    @Test
    public void archivedCourseLeavesTheLibrary() throws Exception {
        loggedIn();
        RecyclerView list = myCourses();
        HomeScreenActivity home = (HomeScreenActivity) list.getContext();
        ((MyCoursesFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).archiveCourse(COURSE, 0);
        long end = System.currentTimeMillis() + 5000;
        // Archiving runs asynchronously; the success toast marks its end, waited for up to five
        // seconds.
        while (!app.getString(R.string.archive_course_success_msg).equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            settle(100);
        }
        // The card is removed from the existing adapter at once, leaving one row.
        assertEquals(1, list.getAdapter().getItemCount());
        // A new load also lists one row, so the archived course stays out of the backend's
        // library.
        assertEquals(1, myCourses().getAdapter().getItemCount());
    }

    /** J14: on a package's store page a member course's sample button opens its contents in preview; the wish list asks for its next page at its last row. */
    @Test
    public void storeCourseListPreviewsSamplesAndPages() throws Exception {
        loggedIn();
        StoreCourseDetailActivity pack = Robolectric.buildActivity(StoreCourseDetailActivity.class,
                new Intent(app, StoreCourseDetailActivity.class).putExtra("COURSE_WEB_URL", "science-starter-pack")).setup().get();
        RecyclerView members = pack.findViewById(R.id.package_course_list);
        // Waits until the package page's adapter exists and lists its two member courses.
        waitUntil(() -> members.getAdapter() != null && members.getAdapter().getItemCount() == 2);
        members.measure(0, 0);
        members.layout(0, 0, 1080, 4000);
        // The second member's button reads as a preview instead of a buy button.
        TextView sample = members.getChildAt(1).findViewById(R.id.buy_course_button);
        assertEquals(app.getString(R.string.preview), sample.getText().toString());
        sample.performClick();
        Intent preview = shadowOf(pack).getNextStartedActivity();
        assertEquals(CourseTocActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(COURSE, preview.getStringExtra("COURSE_ID"));
        assertTrue(preview.getBooleanExtra("IS_SAMPLE", false));

        // Thirteen entries alternate between two slugs (even i algebra, odd motion); the first
        // page holds twelve, so the thirteenth needs a second request.
        JSONArray wishes = new JSONArray();
        for (int i = 0; i < 13; i++) {
            wishes.put(new JSONObject().put("userId", app.getUserId_2()).put("itemId", i % 2 == 0 ? "algebra-foundations" : "motion-and-forces"));
        }
        server.data().put("wishlist", wishes);
        RecyclerView list = Robolectric.buildActivity(MyWishListActivity.class).setup().get().findViewById(R.id.course_items_list);
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        // Scrolling to position 11 and laying out at an exact 1080x1920 brings the last row of the
        // first page on screen, which is what asks for the next page.
        list.scrollToPosition(11);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The count reaching thirteen shows the second page was requested and appended.
        waitUntil(() -> list.getAdapter().getItemCount() == 13);
    }

    /** J15: a course's store page lists its sections from the backend's description, the first one open with its items. */
    @Test
    public void coursePageShowsTheCourseContents() throws Exception {
        // No login is needed: the store page for a course slug loads its description from the
        // backend.
        StoreCourseDetailActivity page = Robolectric.buildActivity(StoreCourseDetailActivity.class,
                new Intent(app, StoreCourseDetailActivity.class).putExtra("COURSE_WEB_URL", "motion-and-forces")).setup().get();
        RecyclerView items = page.findViewById(R.id.course_item_list);
        waitUntil(() -> items.getAdapter() != null);
        items.measure(0, 0);
        items.layout(0, 0, 1080, 4000);
        assertEquals(app.getString(R.string.course_items), ((TextView) page.findViewById(R.id.items_label)).getText().toString());
        // Titles are checked by position, so the adapter's row order must match this list exactly.
        String[] titles = {"Getting started", "Course handbook", "What is motion?", "Speed and velocity", "Your daily commute", "Practice and live"};
        assertEquals(titles.length, items.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) items.getChildAt(i).findViewById(R.id.course_toc_title)).getText().toString());
        }
    }

    /** J16: the goal-wise report of a course test shows each goal's counts and marks from the latest submit only. */
    @Test
    public void goalwiseReportShowsTheLatestAttemptPerGoal() throws Exception {
        loggedIn();
        String quiz = "5e02a0000000000000000005";
        // Two attempts are made; only the second (c1 answered "b", c2 left empty) must show in the
        // report.
        for (String answers : new String[]{"{\"c1\":[\"a\"],\"c2\":[\"1000\"]}", "{\"c1\":[\"b\"],\"c2\":[]}"}) {
            java.util.HashMap<String, String> params = new java.util.HashMap<>();
            params.put("courseId", COURSE);
            params.put("totalTime", "90000");
            params.put("answers", answers);
            // Answers and total time go to the attempted-update call; the submit below sends only
            // courseId, so those two keys are removed from the reused map.
            assertEquals(200, ApiClient.doPostRequest("assessments/" + quiz + "/questions/attempted/update", params).getStatusCode());
            params.remove("answers");
            params.remove("totalTime");
            assertEquals(200, ApiClient.doPostRequest("v1/assessments/" + quiz + "/submit", params).getStatusCode());
        }
        CourseAssessmentAnalyticsActivity report = Robolectric.buildActivity(CourseAssessmentAnalyticsActivity.class,
                new Intent(app, CourseAssessmentAnalyticsActivity.class).putExtra("ASSESSMENT_id", quiz).putExtra("ASSESSMENT_TITLE", "Motion Course Quiz")
                        .putExtra("COURSE_ID", COURSE).putExtra("COURSE_TYPE", "normal").putExtra("INDEX", "last").putExtra("IS_LIVE_TEST", true)).setup().get();
        RecyclerView goals = report.findViewById(R.id.goals_recycler_view);
        waitUntil(() -> goals.getAdapter() != null);
        goals.measure(0, 0);
        goals.layout(0, 0, 1080, 1920);
        // The quiz's questions cover a single goal, so there is one report row.
        assertEquals(1, goals.getAdapter().getItemCount());
        View speed = goals.getChildAt(0);
        // Expected texts pair by position with the views below: from the latest attempt, goal
        // Speed has 0 correct, 1 incorrect, 1 skipped and marks -1.
        String[] ids = {"Speed", "0", "1", "1", "-1"};
        int[] views = {R.id.goal_title, R.id.correct_questions_count, R.id.incorrect_questions_count, R.id.skipped_questions_count, R.id.goal_marks};
        for (int i = 0; i < views.length; i++) {
            assertEquals(ids[i], ((TextView) speed.findViewById(views[i])).getText().toString());
        }
    }

    /** Taps the download icon of a gamified course in the library; the host's part follows: DownloadManager writes the package. */
    private RecyclerView startDownload(String member) throws Exception {
        // Adds the course to the backend's library so it shows as the third card once the library
        // loads.
        server.data().getJSONArray("library").put(new JSONObject().put("userId", app.getUserId_2()).put("itemId", member).put("type", "courses"));
        RecyclerView list = myCourses();
        View card = list.getChildAt(2);
        assertEquals("Light and Sound", ((TextView) card.findViewById(R.id.course_item_title)).getText().toString());
        card.findViewById(R.id.download_course_imageview).performClick();
        assertEquals(app.getString(R.string.starting_download), ShadowToast.getTextOfLatestToast());
        long id = new JSONObject(SessionUtility.getInstance(app).getPendingCourseDownloadId()).getLong("download_id");
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        // The request must point at the course's offline download endpoint with query parameters
        // after "?".
        assertTrue(shadowOf(request).getUri().toString().startsWith("https://courses.example/readerapi/offline/course/" + member + "/download?"));
        File spk = new File(shadowOf(request).getDestination().getPath());
        // The destination's parent directory is created first, since the zip cannot be written
        // into a folder that does not exist.
        spk.getParentFile().mkdirs();
        // The package is a zip with one entry named after the course; the tests check that this
        // entry appears in the unpacked folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(spk))) {
            zip.putNextEntry(new ZipEntry(member));
            zip.write("encrypted course".getBytes("UTF-8"));
        }
        // The download is left pending; callers mark it successful and, where they need it, send
        // the completion broadcast.
        return list;
    }

    /** J9: a download that finished while the library was closed is unpacked and registered when the library opens again. */
    @Test
    public void downloadFinishedWhileAwayIsCompletedOnReturn() throws Exception {
        String member = "5e0600000000000000000003";
        loggedIn();
        RecyclerView list = startDownload(member);
        ((HomeScreenActivity) list.getContext()).finish();
        long id = new JSONObject(SessionUtility.getInstance(app).getPendingCourseDownloadId()).getLong("download_id");
        shadowOf(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A new library load must notice the finished pending download by itself and unpack and
        // register it.
        myCourses();
        long end = System.currentTimeMillis() + 5000;
        while (!SessionUtility.getInstance(app).getDownloadedCoursesIdList().contains(member) && System.currentTimeMillis() < end) {
            settle(100);
        }
        assertTrue(slots(member).contains(Utility.getDeviceId(app)));
    }

    /**
     * Returns the current user's downloadedCourses as text for substring checks: "null" when that
     * array is missing and "" when the user is not found.
     */
    private String slots(String courseId) throws Exception {
        JSONArray users = server.data().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString("_id").equals(app.getUserId_2())) {
                return String.valueOf(users.getJSONObject(i).optJSONArray("downloadedCourses"));
            }
        }
        return "";
    }
}
