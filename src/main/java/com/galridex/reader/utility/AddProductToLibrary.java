/*
 * Adds an item to the library on a background thread and reports back on the UI thread. With
 * loginFirst it first posts the stored email and password to login, then puts the returned org id,
 * user id and token into ApplicationLevel. ApiClient reads them from there for the library/add
 * request's headers. doInBackground returns a server message, "" or the AUTH_ERROR sentinel, and
 * sets mAdded on success. onPostExecute either opens login or shows a dialog whose OK can restart
 * the home screen on a library tab.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds the free item itemId (kind itemLabel: addBook, addAssessment, addVideo, addPackage or
 * addCourse) to the user's library, then tells the user and offers the library tab. With
 * loginFirst the stored credentials are sent to login first, for a session that started offline
 * and so has no token.
 */
public class AddProductToLibrary extends AsyncTask<Void, Void, String> {

    /**
     * Callers set itemId and itemLabel before constructing a task; each instance copies them at
     * construction, so later changes don't reach a task already made.
     */
    public static String itemId;

    public static String itemLabel;

    /**
     * Doubles as the sentinel doInBackground returns to send the user to login, and as the text
     * compared with the trimmed library/add body.
     */
    private static final String AUTH_ERROR = "Auth token do not match";

    private final Context mContext;

    private final boolean mLoginFirst;

    private final String mItemId = itemId;

    private final String mItemLabel = itemLabel;

    /**
     * Set only when library/add answers 200 with "response" equal to "true"; read by onPostExecute
     * and by the dialog's OK handler.
     */
    private boolean mAdded;

    public AddProductToLibrary(Context context, boolean loginFirst) {
        mContext = context;
        mLoginFirst = loginFirst;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // If an exception comes before any request, this placeholder is never used and the method
        // falls through to "".
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        Map<String, String> parameters = new HashMap<String, String>();
        try {
            if (mLoginFirst) {
                ApplicationLevel app = ApplicationLevel.getInstance();
                SessionUtility session = SessionUtility.getInstance(mContext);
                HashMap<String, String> userData = session.getUserDetails();
                // With no stored email the task goes straight to login without any network call.
                if (session.getEmailId2().isEmpty()) {
                    return AUTH_ERROR;
                }
                parameters.put("email", session.getEmailId2());
                parameters.put("password", userData.get("password"));
                parameters.put("app", "android");
                parameters.put("deviceId", Utility.getDeviceId(mContext));
                parameters.put("model", app.getDeviceName());
                parameters.put("osversion", app.getOsVersion());
                if (session.getInstituteLoginPubId().length() > 0) {
                    parameters.put("pubId", session.getInstituteLoginPubId());
                }
                response = ApiClient.doPostRequest("login", parameters);
                // On a 403 the server's "message" text is shown (or "" if it has none); any other
                // non-200 status gives "" and so the generic error. A 403 body that isn't JSON
                // raises JSONException, which also ends in "".
                if (response.getStatusCode() != 200) {
                    return response.getStatusCode() == 403 ? new JSONObject(response.getResponse()).optString("message", "") : "";
                }
                JSONObject login = new JSONObject(response.getResponse());
                // As on the splash screen, a login answered for another organisation does not count.
                if (!login.getString("_id").equals(userData.get("organisation_id"))) {
                    return AUTH_ERROR;
                }
                // These must be stored before library/add, because ApiClient adds the auth headers
                // from ApplicationLevel only when a session id is present.
                app.setOrgId(login.getString("_id"));
                app.setUserId(login.getString("userId"));
                app.setSessionId(login.getString("authToken"));
                // Empties the login fields so the credentials don't go along with library/add.
                parameters.clear();
            }
            parameters.put("itemId", mItemId);
            parameters.put("itemLabel", mItemLabel);
            response = ApiClient.doPostRequest("library/add", parameters);
            // Checked before the status, so the sentinel body leads to login whatever the HTTP
            // code.
            if (response.getResponse().trim().equals(AUTH_ERROR)) {
                return AUTH_ERROR;
            }
            if (response.getStatusCode() == 200) {
                // {"response":"true"} when the item is in the library, else "false" with a message.
                JSONObject json = new JSONObject(response.getResponse());
                mAdded = json.getString("response").equals("true");
                // An empty message is replaced in onPostExecute by the success text or the generic
                // error.
                return json.optString("message", "");
            }
        } catch (IOException e) {
            // A failed connection or unreadable JSON both end in "", shown as the generic error.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String message) {
        super.onPostExecute(message);
        // The login screen opens without a dialog, even if the activity is finishing.
        if (AUTH_ERROR.equals(message)) {
            Utility.startLoginActivity(mContext);
            return;
        }
        // No dialog is built on an activity that is already finishing.
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        // On success the app's own text replaces any server message; on failure the server's
        // message is kept unless it is empty.
        if (mAdded) {
            message = mContext.getString(R.string.add_to_library_success_msg);
        } else if (message.isEmpty()) {
            message = mContext.getString(R.string.error_message);
        }
        new AlertDialog.Builder(mContext).setMessage(message).setCancelable(false)
                .setNeutralButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mAdded) {
                            Intent intent = new Intent(mContext, HomeScreenActivity.class);
                            // Together with NEW_TASK, this clears the existing task so the home
                            // screen starts fresh.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // A course opens the course tab; every other label opens the user's
                            // default library tab.
                            intent.putExtra("GO_TO_TAB", "addCourse".equals(mItemLabel)
                                    ? HomeScreenActivity.COURSE_TAB : Utility.getDefaultLibraryTab(mContext));
                            mContext.startActivity(intent);
                        }
                    }
                }).show();
    }
}
