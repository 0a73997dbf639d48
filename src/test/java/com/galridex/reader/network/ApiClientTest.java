/*
 * Calls the API client against the test backend and checks that it reports each status code and
 * body as received. This includes a 200 whose body is an auth error, and 403 and 404 answers. Only
 * a failed connection raises IOException.
 */
package com.galridex.reader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galridex.reader.BackendTest;

import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;

public class ApiClientTest extends BackendTest {

    /**
     * Copies the org id, user id and auth token from the login answer onto the app, so later
     * requests carry this session.
     */
    private void signIn() throws Exception {
        JSONObject result = new JSONObject(login(PASSWORD).getResponse());
        app.setOrgId(result.getString("_id"));
        app.setUserId(result.getString("userId"));
        app.setSessionId(result.getString("authToken"));
    }

    @Test
    public void sendsTheSessionsAuthWithAndWithoutALeadingSlash() throws Exception {
        signIn();
        // Both path forms must reach the same endpoint and return the signed-in user's email.
        for (String path : new String[]{"user/getById", "/user/getById"}) {
            ServiceResponse response = ApiClient.doGetRequest(path, new HashMap<String, String>());
            assertEquals(200, response.getStatusCode());
            assertEquals(EMAIL, new JSONObject(response.getResponse()).getString("email"));
        }
    }

    @Test
    public void tokenMismatchBodyComesThroughWithItsStatus() throws Exception {
        // Signed out, the backend answers 200 with a plain-text mismatch body. The client passes
        // that body through rather than failing.
        ServiceResponse loggedOut = ApiClient.doGetRequest("/user/getById", new HashMap<String, String>());
        assertEquals(200, loggedOut.getStatusCode());
        assertEquals("Auth token do not match", loggedOut.getResponse());

        signIn();
        // Passing false leaves out the session's auth, even when signed in, so the same mismatch
        // body comes back.
        ServiceResponse withoutAuth = ApiClient.doGetRequest("user/getById", new HashMap<String, String>(), false);
        assertEquals("Auth token do not match", withoutAuth.getResponse());
    }

    @Test
    public void keepsTheBodyOfAnErrorStatus() throws Exception {
        // A wrong password gives a 403 whose JSON body still carries a non-empty message.
        ServiceResponse response = login("wrong-password");
        assertEquals(403, response.getStatusCode());
        assertTrue(new JSONObject(response.getResponse()).getString("message").length() > 0);

        HashMap<String, String> params = new HashMap<>();
        params.put("domainName", "unknown.example");
        ServiceResponse org = ApiClient.doGetRequest("/organizations/domainName", params);
        assertEquals(404, org.getStatusCode());
        assertTrue(org.getResponse().contains("unknown.example"));
    }

    @Test(expected = IOException.class)
    public void networkFailureThrowsIOException() throws Exception {
        int port;
        // Port 0 picks a free port, and try-with-resources closes it again. Nothing listens there,
        // so the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("readerapi.root", "http://127.0.0.1:" + port + "/readerapi/");
        ApiClient.doGetRequest("user/getById", new HashMap<String, String>());
    }
}
