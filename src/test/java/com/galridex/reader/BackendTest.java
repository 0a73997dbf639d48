package com.galridex.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import readerapi.ReaderApiServer;

/** Runs the app's code under Robolectric against the replacement backend on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    public static final String EMAIL = "learner@example.com";
    public static final String PASSWORD = "learner123";

    protected ReaderApiServer server;
    protected ApplicationLevel app;

    @Before
    public void startServer() throws IOException {
        server = ReaderApiServer.start();
        System.setProperty("readerapi.root", server.root());
        app = ApplicationLevel.getInstance();
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("readerapi.root");
        server.stop();
        // LocalBroadcastManager keeps one static instance: drop it so that receivers of screens
        // left open by one test don't get the broadcasts of the next.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The cart lives in the app's one ShoppingCartFragment for the whole process.
        ShoppingCartFragment.getInstance().clearCart();
        // Screens ask each other for reloads through static flags, cleared only when a list pauses
        // or the course screen is destroyed. Left set by a post or comment of one test, they made
        // the next test's new discussion list load twice at once, sometimes showing posts twice.
        DiscussionFragment.mRefreshFeed = false;
        DiscussionFragment.mRefreshMyFeed = false;
        CourseTocActivity.sRefreshItemAfterDiscussion = false;
    }

    /** Runs the main looper until the condition holds (AsyncTasks and server calls run on other threads). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Fetches the organisation from the backend and saves it as the start does; returns the body. */
    protected String saveOrganization() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("domainName", "learn.courses.example");
        String body = ApiClient.doGetRequest("organizations/domainName", params).getResponse();
        SessionUtility.getInstance(app).saveOrganization(body, 1);
        return body;
    }

    /** Lets the AsyncTasks (real threads) and their HTTP calls finish and their results reach the main thread. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** POST login as the login screen sends it: the e-mail prefixed with the organisation alias. */
    protected ServiceResponse login(String password) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("email", "mkrgreenboard-" + EMAIL);
        params.put("password", password);
        params.put("app", "android");
        return ApiClient.doPostRequest("login", params);
    }
}
