/*
 * Logs in against the backend the way the log-in screen does, then checks three outcomes. With the
 * right password, a session is stored that a second login using the saved e-mail and password
 * accepts. The saved token comes back after the application's onCreate runs again. A wrong
 * password gets 403 and leaves no session. Tests that need a session build it through
 * logInAsTheLoginScreenDoes, which sets the app's ids before calling createLoginSession; app,
 * login, EMAIL and PASSWORD are inherited from BackendTest.
 */
package com.galridex.reader.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galridex.reader.BackendTest;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class SessionLoginTest extends BackendTest {

    /** What the log-in screen does with a 200: ids into ApplicationLevel, then the saved session. */
    private SessionUtility logInAsTheLoginScreenDoes() throws Exception {
        SessionUtility session = SessionUtility.getInstance(app);
        // The stored e-mail is the organisation alias, a hyphen, then EMAIL, and the re-login test
        // later posts exactly this stored value as the e-mail.
        session.saveEmailId2(session.getOrgAlias() + "-" + EMAIL);
        ServiceResponse response = login(PASSWORD);
        // The status is checked before the body is parsed, so a refused login fails here and not
        // as a JSON error on the next line.
        assertEquals(200, response.getStatusCode());
        JSONObject result = new JSONObject(response.getResponse());
        app.setOrgId(result.getString("_id"));
        app.setUserId(result.getString("userId"));
        app.setSessionId(result.getString("authToken"));
        // The phone falls back to an empty string when the answer has no phone field, since
        // optString returns the default instead of throwing.
        session.createLoginSession(result.getString("userEmail"), PASSWORD, result.optString("phone", ""), "",
                result.getString("userId"), result.getString("authToken"));
        return session;
    }

    @Test
    public void rightPasswordMakesASessionTheSilentReloginAccepts() throws Exception {
        SessionUtility session = logInAsTheLoginScreenDoes();
        assertTrue(session.isLoggedIn());

        // The splash screen's re-login: the stored e-mail and password, and the answer's _id
        // compared with the stored organisation id.
        HashMap<String, String> user = session.getUserDetails();
        Map<String, String> params = new HashMap<>();
        params.put("email", session.getEmailId2());
        params.put("password", user.get("password"));
        params.put("app", "android");
        ServiceResponse relogin = ApiClient.doPostRequest("login", params);
        assertEquals(200, relogin.getStatusCode());
        // Passes only if the organisation_id held in the saved session matches the _id of this
        // fresh answer.
        assertEquals(user.get("organisation_id"), new JSONObject(relogin.getResponse()).getString("_id"));
    }

    @Test
    public void aRestartedProcessKeepsTheSavedToken() throws Exception {
        SessionUtility session = logInAsTheLoginScreenDoes();
        String token = app.getSessionId();
        // The in-memory id is cleared first, so the assertion after onCreate can only pass if the
        // token is read back from saved storage.
        app.setSessionId("");
        app.onCreate();
        assertEquals(token, app.getSessionId());
        // A 200 here shows the server still accepts requests once the id has been restored.
        assertEquals(200, ApiClient.doGetRequest("user/getById", new HashMap<String, String>()).getStatusCode());
        assertTrue(session.isLoggedIn());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        ServiceResponse response = login("not-the-password");
        assertEquals(403, response.getStatusCode());
        // This test never calls createLoginSession, so isLoggedIn must come out false after a
        // refused login.
        assertFalse(SessionUtility.getInstance(app).isLoggedIn());
    }
}
