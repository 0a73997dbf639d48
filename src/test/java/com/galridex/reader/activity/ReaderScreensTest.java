package com.galridex.reader.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.galridex.reader.BackendTest;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;


/** Shared steps of the readers and video tests: logging in as the log-in screen does, and waiting for background work. */
public abstract class ReaderScreensTest extends BackendTest {

    protected void logIn() throws Exception {
        SessionUtility session = SessionUtility.getInstance(app);
        session.saveEmailId2(session.getOrgAlias() + "-" + EMAIL);
        ServiceResponse response = login(PASSWORD);
        JSONObject result = new JSONObject(response.getResponse());
        app.setOrgId(result.getString("_id"));
        app.setUserId(result.getString("userId"));
        app.setSessionId(result.getString("authToken"));
        session.createLoginSession(result.getString("userEmail"), PASSWORD, result.optString("phone", ""), "",
                result.getString("userId"), result.getString("authToken"));
    }

    /** Lays a view tree out on a phone-sized screen so lists and pagers create their rows. */
    protected static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
