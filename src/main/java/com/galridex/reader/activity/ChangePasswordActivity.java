/*
 * Changes the account password through the server and then updates the saved login. The button
 * handler checks the three fields and the connection before it starts ChangePasswordTask. That
 * task posts the old and new password off the main thread and hands one string back to
 * onPostExecute: "login" for a rejected auth token, "true" for success, or a message to show. The
 * stored session is rewritten only on "true", so nothing changes locally when the server refuses.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Change-password form: current, new and repeated new password. The server checks the current one;
 * on success the stored credentials get the new password so the silent re-login keeps working.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * The three form fields, bound in onCreate and read only when the button is pressed.
     */
    private EditText mOldPassword, mNewPassword, mConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.change_password));
        }
        mOldPassword = findViewById(R.id.old_password);
        mNewPassword = findViewById(R.id.new_password);
        mConfirmPassword = findViewById(R.id.confirm_password);
        findViewById(R.id.change_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = mOldPassword.getText().toString();
                String newPassword = mNewPassword.getText().toString();
                // The checks run in order and stop at the first failure: a blank old or new
                // password, then a confirmation that differs, then no connection. A blank
                // confirmation is caught by the mismatch test, since the new password is already
                // known to be non-empty here.
                if (oldPassword.isEmpty() || newPassword.isEmpty()) {
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.please_enter_password), Toast.LENGTH_SHORT).show();
                } else if (!newPassword.equals(mConfirmPassword.getText().toString())) {
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.password_mismatch_alert2), Toast.LENGTH_SHORT).show();
                } else if (!Utility.isInternetConnected(ChangePasswordActivity.this)) {
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                } else {
                    new ChangePasswordTask(oldPassword, newPassword).execute();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes both passwords in its constructor, so the request uses the values from the moment of
     * the click, not whatever the fields hold later.
     */
    private class ChangePasswordTask extends AsyncTask<Void, Void, String> {

        private final String mOld, mNew;
        private ProgressDialog mProgressDialog;

        ChangePasswordTask(String oldPassword, String newPassword) {
            mOld = oldPassword;
            mNew = newPassword;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and can't be cancelled, so the user can't leave the form
            // or press the button again while the request runs; onPostExecute always dismisses it.
            mProgressDialog = ProgressDialog.show(ChangePasswordActivity.this, "", getString(R.string.loading), true, false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // A default response with the shared null status code; the request result replaces it
            // inside the try block.
            ServiceResponse sres = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params = new HashMap<String, String>();
            params.put("oldPassword", mOld);
            params.put("newPassword", mNew);
            try {
                sres = ApiClient.doPostRequest("users/password/change", params);
                // The server marks a lost session with this exact body text. It is checked before
                // the status, so it takes precedence even on a 200.
                if (sres.getResponse().equals("Auth token do not match")) {
                    return "login";
                }
                if (sres.getStatusCode() == 200) {
                    return "true";
                }
                // Any other status counts as a failure. The server's "message" field is shown when
                // the body is JSON, and the generic error text when that field is absent; a body
                // that isn't JSON goes to the catch below.
                return new JSONObject(sres.getResponse()).optString("message", getString(R.string.error_message));
            } catch (IOException | IllegalStateException | JSONException e) {
                // Network, state and parsing failures all end as the generic error message rather
                // than as a distinct code.
                return getString(R.string.error_message);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressDialog.dismiss();
            // "login" sends the user to sign in again and closes this screen. A failure message
            // keeps the form open so the user can correct it and retry.
            if (result.equals("login")) {
                Utility.startLoginActivity(ChangePasswordActivity.this);
                finish();
            } else if (result.equals("true")) {
                SessionUtility session = SessionUtility.getInstance(ChangePasswordActivity.this);
                HashMap<String, String> user = session.getUserDetails();
                // Rewrites the saved login from the current saved details with only the password
                // replaced, keeping email, phone, user id and auth token, so later logins from the
                // saved credentials use the new password.
                session.createLoginSession(user.get("email"), mNew, user.get("phone"), "", user.get("user_id"), user.get("auth_token"));
                Toast.makeText(ChangePasswordActivity.this, getString(R.string.password_changed_msg), Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(ChangePasswordActivity.this, result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
