package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** A backend test that can put the app where a user would have left it: past the first run, and logged in. */
public abstract class AppStateTest extends BackendTest {

    /** What a finished first run leaves: the organisation stored for this app version, the app session made. */
    protected SessionUtility pastFirstRun() throws Exception {
        SessionUtility session = SessionUtility.getInstance(app);
        HashMap<String, String> params = new HashMap<>();
        params.put("domainName", "learn.courses.example");
        ServiceResponse org = ApiClient.doGetRequest("/organizations/domainName", params);
        assertEquals(200, org.getStatusCode());
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        session.saveOrganization(org.getResponse(), versionCode);
        session.createAppSession();
        return session;
    }

    /** The seed user logged in the way the log-in screen does it. */
    protected SessionUtility loggedIn() throws Exception {
        SessionUtility session = pastFirstRun();
        session.saveEmailId2(session.getOrgAlias() + "-" + EMAIL);
        ServiceResponse response = login(PASSWORD);
        assertEquals(200, response.getStatusCode());
        JSONObject result = new JSONObject(response.getResponse());
        app.setOrgId(result.getString("_id"));
        app.setUserId(result.getString("userId"));
        app.setSessionId(result.getString("authToken"));
        session.createLoginSession(result.getString("userEmail"), PASSWORD, result.optString("phone", ""), "",
                result.getString("userId"), result.getString("authToken"));
        session.saveUserInPrefs(ApiClient.doGetRequest("user/getById", new HashMap<String, String>()).getResponse());
        return session;
    }

    /** Runs the main looper while background tasks answer (10 s at most); the next screen started, or null. */
    protected Intent nextScreen() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Runs the main looper for a while so background tasks finish and post their results. */
    protected void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
