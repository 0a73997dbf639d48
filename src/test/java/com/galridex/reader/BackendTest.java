package com.galridex.reader;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import readerapi.ReaderApiServer;

/** Runs the app's code under Robolectric against the replacement backend on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    public static final String EMAIL = "learner@example.com";
    public static final String PASSWORD = "greenboard123";

    protected ReaderApiServer server;
    protected ApplicationLevel app;

    @Before
    public void startServer() throws IOException {
        server = ReaderApiServer.start();
        System.setProperty("readerapi.root", server.root());
        app = ApplicationLevel.getInstance();
    }

    @After
    public void stopServer() {
        System.clearProperty("readerapi.root");
        server.stop();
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
