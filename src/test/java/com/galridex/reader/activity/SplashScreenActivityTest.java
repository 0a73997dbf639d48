/*
 * Tests for the splash activity's routing. Each test prepares the fake server and session state,
 * builds the splash, and reads the next started intent through launch. That intent is null when
 * nothing was started. Some tests change the server's organisation or user data, or stop the
 * server or the network, before launch. They then check where the splash sends the user, the
 * session left behind, and any dialog or toast shown. Links, site links resolved through the
 * package manager and book shortcuts each carry their own extras to the screen they open.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.AppStateTest;
import com.galridex.reader.utility.SessionUtility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: the launcher routes itself, links, book shortcuts, and the checks on the way. */
public class SplashScreenActivityTest extends AppStateTest {

    /**
     * setup runs the splash through create, start and resume. The intent returned is whatever
     * nextScreen reports afterwards, so it can be null when the splash starts nothing, as in the
     * inactive-plan test.
     */
    private Intent launch(Intent intent) throws InterruptedException {
        Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
        return nextScreen();
    }

    /**
     * The same intent the system launcher uses to start the app's main activity.
     */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * A push-style start: the link travels in the "data_url" extra, not as the intent's data.
     */
    private Intent pushLink(String url) {
        return new Intent(app, SplashScreenActivity.class).putExtra("data_url", url);
    }

    /**
     * With no active network info the app sees the device as offline.
     */
    private void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void firstRunDownloadsTheOrganisationAndShowsTheWelcome() throws Exception {
        Intent next = launch(launcher());
        assertEquals(CourseWelcomeScreenActivity.class.getName(), next.getComponent().getClassName());
        SessionUtility session = SessionUtility.getInstance(app);
        // isFirstTime still being true confirms that this start ended on the welcome screen and
        // not the home screen.
        assertTrue(session.isFirstTime());
        assertEquals("5c1f0a9e8b3d4f0012a1b2c3", session.getOrgId());
        // The integrity gate needs Play services; here they are missing, so the gate's own condition
        // skips it (no attestation, nothing cached as passed).
        assertNotEquals(ConnectionResult.SUCCESS, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app));
        // The flag stays false because the gate was skipped, not because a check failed.
        assertFalse(session.getDeviceIntigrityFlag());
    }

    @Test
    public void aLaterStartLoggedOutOpensTheStore() throws Exception {
        pastFirstRun();
        Intent next = launch(launcher());
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Store", next.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void aLoggedInStartLogsInAgainSilently() throws Exception {
        loggedIn();
        String oldToken = app.getSessionId();
        Intent next = launch(launcher());
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Store", next.getStringExtra("GO_TO_TAB"));
        // A different session id shows that a fresh log-in took place during the start, replacing
        // the stored token.
        assertNotEquals(oldToken, app.getSessionId());
        assertTrue(SessionUtility.getInstance(app).isLoggedIn());
    }

    @Test
    public void aPasswordChangedElsewhereSendsToTheLogInWithTheServersMessage() throws Exception {
        loggedIn();
        // Changing the stored password makes the silent re-login fail, and the server's refusal
        // text is expected in the intent's extra.
        server.data().getJSONArray("users").getJSONObject(0).put("password", "changed-on-the-web");
        Intent next = launch(launcher());
        assertEquals(LoginScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("The password is incorrect", next.getStringExtra("ERROR_MESSAGE"));
    }

    @Test
    public void aReLoginReplyThatIsNeither200Nor403LogsOutInsteadOfHanging() throws Exception {
        loggedIn();
        // Without a password on record the server fails the login with a 500.
        server.data().getJSONArray("users").getJSONObject(0).remove("password");
        // The assertNotNull guards against the splash waiting forever on an unexpected status
        // code.
        Intent next = launch(launcher());
        assertNotNull("the splash stayed stuck", next);
        assertEquals(LoginScreenActivity.class.getName(), next.getComponent().getClassName());
        // The user sees the password_changed_alert text and the session is cleared, the same
        // outcome as a refused log-in.
        assertEquals(app.getString(R.string.password_changed_alert), next.getStringExtra("ERROR_MESSAGE"));
        assertFalse(SessionUtility.getInstance(app).isLoggedIn());
    }

    @Test
    public void aReLoginThatCannotReachTheServerKeepsTheLogInAndAsksToTryAgain() throws Exception {
        loggedIn();
        Robolectric.buildActivity(SplashScreenActivity.class, launcher()).setup();
        // The organisation's answer waits on the main thread; the server goes before the log-in is sent.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10);
        }
        server.stop();
        settle(1500);
        // No activity is started: the splash stays open and only shows the error_message toast.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The session is kept, because an unreachable server says nothing about the credentials.
        assertTrue(SessionUtility.getInstance(app).isLoggedIn());
        assertEquals(app.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOrganisationDownloadFailingShowsNoConnection() throws Exception {
        // With the server stopped before launch, the organisation download fails and the splash
        // opens the no-connection screen.
        server.stop();
        Intent next = launch(launcher());
        assertEquals(NoConnectionActivity.class.getName(), next.getComponent().getClassName());
        // Retry while still offline keeps the screen (online it restarts the whole process).
        offline();
        NoConnectionActivity screen = Robolectric.buildActivity(NoConnectionActivity.class, next).setup().get();
        screen.findViewById(R.id.retry_label_button).performClick();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void offlineStartsGoToTheCoursesWhenLoggedInAndToNoConnectionWhenNot() throws Exception {
        loggedIn();
        offline();
        Intent next = launch(launcher());
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("My Courses", next.getStringExtra("GO_TO_TAB"));
        // Offline, a logged-in user goes to My Courses without any log-in request, and the session
        // id is left empty.
        assertEquals("", app.getSessionId());

        SessionUtility.getInstance(app).logoutUser("");
        // The intent that follows the log-out is read and discarded, so the next launch returns
        // the splash's own target.
        nextScreen();
        assertEquals(NoConnectionActivity.class.getName(), launch(launcher()).getComponent().getClassName());
    }

    @Test
    public void anOrganisationWithoutAnActivePlanIsStopped() throws Exception {
        server.data().getJSONObject("organization").put("subscriptionPlan", "expired");
        // Null means no screen was started. The splash stops with a dialog whose message is built
        // from contact_app_admin_msg.
        assertNull(launch(launcher()));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.contact_app_admin_msg, "support@learn.courses.example"), dialog.getMessage().toString());
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        pastFirstRun();
        Intent next = launch(pushLink("https://learn.courses.example/store/eBooks/description/geometry-workbook"));
        assertEquals(StoreBookDetailActivity.class.getName(), next.getComponent().getClassName());
        // The store link is passed on as the intent's data string, unchanged.
        assertEquals("https://learn.courses.example/store/eBooks/description/geometry-workbook", next.getDataString());

        next = launch(pushLink("https://learn.courses.example/blog/5e0400000000000000000001"));
        assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
        // A blog link opens the post detail screen and passes only the blog id.
        assertEquals("5e0400000000000000000001", next.getStringExtra("blog_id"));

        // Discussion links are checked only after logging in. They lead to the home screen's
        // Discussions tab rather than a detail screen.
        loggedIn();
        next = launch(pushLink("https://learn.courses.example/discussion/5e0700000000000000000021"));
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Discussions", next.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void aSiteLinkOpenedElsewhereResolvesToTheAppAndOpensThePost() throws Exception {
        pastFirstRun();
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://learn.courses.example/blog/5e0400000000000000000001"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Exactly one activity in the app must answer a browsable view of this link. That activity
        // is then launched by name, as the system would launch it.
        java.util.List<android.content.pm.ResolveInfo> found = app.getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, found.size());
        Intent next = launch(view.setClassName(app, found.get(0).activityInfo.name));
        assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5e0400000000000000000001", next.getStringExtra("blog_id"));
    }

    @Test
    public void aBookShortcutOpensItsReaderDirectly() throws Exception {
        // The shortcut starts without pastFirstRun and still goes straight to the PDF reader,
        // carrying its book id and title across.
        Intent shortcut = new Intent(app, SplashScreenActivity.class).putExtra("BOOK_TYPE", "pdf")
                .putExtra("BOOK_ID_EXIST", "5e0700000000000000000002").putExtra("BOOK_TITLE", "Study Skills Handbook")
                .putExtra("BOOK_WEB_URL", "study-skills-handbook");
        Intent next = launch(shortcut);
        assertEquals(PdfReaderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5e0700000000000000000002", next.getStringExtra("BOOK_ID_EXIST"));
        assertEquals("Study Skills Handbook", next.getStringExtra("BOOK_TITLE"));
    }

    @Test
    public void anEbookSampleLinkOpensTheSampleInItsReader() throws Exception {
        pastFirstRun();
        Intent next = launch(pushLink("https://learn.courses.example/store/eBooks/read/geometry-workbook"));
        assertEquals(FixedFormatReaderActivity.class.getName(), next.getComponent().getClassName());
        // A "read" store link opens the fixed-format reader as a sample, identified by its web URL
        // and not by a book id.
        assertTrue(next.getBooleanExtra("IS_SAMPLE", false));
        assertEquals("geometry-workbook", next.getStringExtra("BOOK_WEB_URL"));
    }

    @Test
    public void aLaterStartOnlineWithTheOrganisationNotLoadableOpensTheMaintenanceScreen() throws Exception {
        pastFirstRun();
        // An empty array for domainName makes the organisation unusable after the first run, and
        // the splash opens the maintenance screen instead.
        server.data().getJSONObject("organization").put("domainName", new JSONArray());
        assertEquals(AppMaintenanceActivity.class.getName(), launch(launcher()).getComponent().getClassName());
    }

    @Test
    public void theMaintenanceScreenShowsItsNotice() {
        AppMaintenanceActivity screen = Robolectric.buildActivity(AppMaintenanceActivity.class).setup().get();
        // The notice is read as the first child of the layout's root view inside
        // android.R.id.content.
        ViewGroup page = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("The app is under maintenance. Please try again later.", ((TextView) page.getChildAt(0)).getText().toString());
    }
}
