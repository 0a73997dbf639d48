/*
 * Shows the login screen, checks its fields as the user types, and runs network tasks for login
 * and password reset. Login runs through doLoginTask, which validates the fields and starts
 * doBackgroundTask. That task posts the credentials, stores the session, loads the user record,
 * and routes to billing, to the home screen, or back to the caller. Forgot-password either
 * confirms the typed email or, when the org domain contains "dams", opens a popup that collects an
 * id and a phone number, then starts ResetPasswordTask. Both tasks share one progressDialog, built
 * only when it is null and cleared when a task ends. mEmailHintText decides both how input is
 * validated and how the login email is built.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.batch.android.Batch;
import com.batch.android.BatchUserDataEditor;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreenActivity extends AppCompatActivity {

    /**
     * Application singleton holding the device name, OS version and the ids that a successful
     * login writes (org, user, session).
     */
    ApplicationLevel mApp;
    public Activity mActivity;
    private EditText mEmail, mPassword;
    EditText mPhoneNumberEditText;
    private Button mLoginButton, mSignUpButton;
    TextView forgot_password;
    private ProgressDialog progressDialog;
    private CheckBox mShowPasswordCheckbox;
    private TextView mInstituteLoginButton;
    private SessionUtility mPrefs;
    /**
     * Kept as the raw string from the launching intent and passed on unchanged; only the exact
     * value "true" sends a successful login to billing.
     */
    private String isCartReady;
    /**
     * Error text handed in by the launching screen and shown once at the end of onCreate.
     * doBackgroundTask declares its own field with this name, so inside that task the name refers
     * to the task's copy.
     */
    private String mErrorMessage = null;
    /**
     * When true, a successful login just finishes this screen so the caller is shown again,
     * instead of opening home.
     */
    private boolean mBookEntityFlag;
    String orgType = "";
    private TextInputLayout mInputLayoutEmail, mInputLayoutPassword;
    TextInputLayout mInputLayoutEmailOrRollNumber, mInputLayoutPhoneNumber;
    /**
     * Tab name forwarded to the home and sign-up screens. It can come from the intent or from the
     * org type set in onCreate.
     */
    private String mGoToTab;
    /**
     * Stays empty unless the org allows alternate login, for example "Email/Roll No". A non-empty
     * value relaxes email-format validation and lets ids without '@' be sent without the org
     * prefix.
     */
    private String mEmailHintText = "";
    /**
     * Phone number captured by the "dams" popup; ResetPasswordTask reads it only when isDams is
     * set.
     */
    String phone;

    EditText mEmailIdOrRollNumberEditText;

    /**
     * Set once the "dams" popup opens and never reset, so every later ResetPasswordTask from this
     * activity also sends the mobile number.
     */
    private boolean isDams = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mApp = ApplicationLevel.getInstance();
        }
        // Anonymous listeners and the inner tasks use this reference for intents, dialogs and
        // toasts.
        mActivity = this;
        mPrefs = SessionUtility.getInstance(mActivity);
        Intent intent = getIntent();
        isCartReady = intent.getStringExtra("IS_CART_READY");
        if (intent.hasExtra("ERROR_MESSAGE")) {
            mErrorMessage = intent.getStringExtra("ERROR_MESSAGE");
        }

        if (intent.hasExtra("GO_TO_TAB")) {
            mGoToTab = intent.getStringExtra("GO_TO_TAB");
        }

        if (intent.hasExtra("BOOK_ENTITY_FLAG")) {
            mBookEntityFlag = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false);
        }


        // Assigned here on every creation, so the code below can use mApp whether or not state was
        // restored.
        mApp = ApplicationLevel.getInstance();
        setContentView(R.layout.activity_login_screen);

        // Request storage and phone state permissions if not yet granted
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
        };

        // Both permissions are requested together with request code 1. This activity does not
        // handle the result, so login continues whether or not they are granted.
        if (!Utility.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }


        mLoginButton = (Button) findViewById(R.id.loginButton);
        mSignUpButton = (Button) findViewById(R.id.signUpButton);
        mInstituteLoginButton = (TextView) findViewById(R.id.institute_login_button);
        forgot_password = (TextView) findViewById(R.id.forgotPassword);
        mPassword = (EditText) findViewById(R.id.password);
        mEmail = (EditText) findViewById(R.id.emailId);
        mShowPasswordCheckbox = (CheckBox) findViewById(R.id.chkShowPassword);
        mInputLayoutEmail = (TextInputLayout) findViewById(R.id.input_layout_email);
        mInputLayoutPassword = (TextInputLayout) findViewById(R.id.input_layout_password);

        // Each watcher re-runs the matching validator after every edit, so an error message clears
        // as soon as the field is filled.
        mEmail.addTextChangedListener(new MyTextWatcher(mEmail));
        mPassword.addTextChangedListener(new MyTextWatcher(mPassword));

        // Builds the hint by joining the localized "email" label and the org's alternate login
        // name with a slash. For example, "Email" and "Roll No" give "Email/Roll No".
        if (mPrefs.getOrganizationInfoByString("alternateLoginSupport").equalsIgnoreCase("true")) {
            mEmailHintText = getResources().getString(R.string.email) + "/" + mPrefs.getOrganizationInfoByString("altLoginDispName");
            mEmail.setHint(mEmailHintText);
        }

        if (!Utility.isLocalyticsEnabled(this))
            mInstituteLoginButton.setVisibility(View.GONE);

        TextView additionalRemark = findViewById(R.id.additional_remark);
        // Only builds whose package name contains "iitianspace" show the extra remark under the
        // form.
        if (getResources().getString(R.string.packageName).contains("iitianspace")) {
            additionalRemark.setVisibility(View.VISIBLE);
        } else {
            additionalRemark.setVisibility(View.GONE);
        }

        mShowPasswordCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) view;
                // Swapping the transformation method shows or hides the characters, but it moves
                // the cursor. The posted runnable runs after the swap is applied and puts the
                // cursor back at the end of the text.
                if (cb.isChecked()) {
                    mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                mPassword.post(new Runnable() {
                    @Override
                    public void run() {
                        mPassword.setSelection(mPassword.getText().length());
                    }
                });
            }
        });

        orgType = mPrefs.getOrgType();

        // Coaching orgs have no self sign-up, so the button and its separator are hidden and the
        // library tab is always the target. Other orgs keep a tab passed in the intent and only
        // fill in a default when none was given.
        if (mPrefs.getOrgType().equals("coaching")) {
            mSignUpButton.setVisibility(View.GONE);
            LinearLayout separator = findViewById(R.id.login_signup_seperator);
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
            mGoToTab = Utility.getDefaultLibraryTab(this);
        } else {
            if (mGoToTab == null || mGoToTab.isEmpty()) {
                if (mPrefs.isCoursePlatform()) {
                    mGoToTab = Utility.getDefaultLandingTab(this);
                } else if (getString(R.string.packageName).contains("suraasa")) {
                    mGoToTab = "My Courses";
                }
            }
        }

        mInstituteLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the cart and book flags through so the institute login can continue the
                // same flow, then closes this screen so back does not return here.
                Intent instituteLogin = new Intent(mActivity, InstituteUserLoginActivity.class);
                instituteLogin.putExtra("IS_CART_READY", isCartReady);
                instituteLogin.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
                startActivity(instituteLogin);
                finish();
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doLoginTask();
            }
        });

        forgot_password.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Orgs whose domain contains "dams" reset by id plus phone in a popup. All others
                // reset using the email already typed on the main form, which must pass the email
                // format check first.
                if (getResources().getString(R.string.org_domain_name).contains("dams")) {
                    handleForgotPasswordClick();
                } else {
                    final String email = mEmail.getText().toString();
                    String errorMessage = "";
                    if (email.length() == 0) {
                        errorMessage = getString(R.string.valid_email_id_alert);
                    } else {
                        if (!Utility.isValidEmail(email)) {
                            errorMessage = getString(R.string.valid_email_id_alert);
                        }
                    }
                    if (errorMessage.length() != 0) {
                        Utility.alertdialog(mActivity, getString(R.string.error), errorMessage);
                    } else {
                        new AlertDialog.Builder(LoginScreenActivity.this).setTitle(getString(R.string.reset_password)).setMessage(getString(R.string.reset_password_alert))
                                .setCancelable(true).setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (Utility.isInternetConnected(LoginScreenActivity.this)) {
                                    // Passes the raw email; ResetPasswordTask adds the org alias
                                    // prefix itself.
                                    new ResetPasswordTask().execute(new String[]{email});
                                } else {
                                    Toast.makeText(LoginScreenActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_LONG).show();
                                }
                            }
                        }).show();
                    }
                }
            }
        });

        mSignUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forwards the cart, book and tab state so sign-up can continue where login would
                // have gone. The transition animates the new screen in from the bottom.
                Intent signUpScreen = new Intent(mActivity, UserSignUpActivity.class);
                signUpScreen.putExtra("IS_CART_READY", isCartReady);
                signUpScreen.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
                signUpScreen.putExtra("GO_TO_TAB", mGoToTab);
                startActivity(signUpScreen);
                finish();
                overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
            }
        });

        // Shows the message handed in by the launching screen once, after the layout and listeners
        // are ready.
        if (mErrorMessage != null && mErrorMessage.length() > 0) {
            Utility.alertdialog(this, getString(R.string.error), mErrorMessage);
        }

        // Records that the login screen was opened, as a LEVEL_START event named "Login Screen".
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle eventBundle = new Bundle();
        eventBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Login Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, eventBundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Session tracking starts here and stops in onStop, both behind the same Countly check, so
        // the calls stay paired.
        if (Utility.isCountly(this))
            Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        if (Utility.isCountly(this))
            Countly.sharedInstance().onStop();
        super.onStop();
    }

    private void handleForgotPasswordClick() {

        isDams = true;

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.forgot_password_popup,  null);
        // The last argument makes the popup focusable, so its fields can receive keyboard input.
        // It is centred on screen over the current window.
        final PopupWindow mPopup = new PopupWindow(layout, ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, true);
        mPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        mPopup.showAtLocation(layout, Gravity.CENTER, 0, 0);

        mInputLayoutEmailOrRollNumber = (TextInputLayout) layout.findViewById(R.id.input_layout_email_roll_number);
        mInputLayoutPhoneNumber = (TextInputLayout) layout.findViewById(R.id.input_layout_phone);
        mPhoneNumberEditText = (EditText) layout.findViewById(R.id.mobile_number);
        mEmailIdOrRollNumberEditText = (EditText) layout.findViewById(R.id.email_id_or_roll_number);
        Button cancel = (Button) layout.findViewById(R.id.cancel_button);
        Button sendForgotPasswordDetails = (Button) layout.findViewById(R.id.forgot_password_action_button);


        // These watchers are attached, but MyTextWatcher only acts on the main email and password
        // ids, so edits here trigger no validation.
        mPhoneNumberEditText.addTextChangedListener(new MyTextWatcher(mPhoneNumberEditText));
        mEmailIdOrRollNumberEditText.addTextChangedListener(new MyTextWatcher(mEmailIdOrRollNumberEditText));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               mPopup.dismiss();
            }
        });

        sendForgotPasswordDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: non-empty id, non-empty phone, then at least 10 characters.
                // The first failure sets its error and stops. For example, "98765" has 5
                // characters and is rejected.
                if (!validateDamsEmail()) {
                    return;
                } else {
                    if (!validatePhoneNumber()) {
                        return;
                    } else {
                        phone = mPhoneNumberEditText.getText().toString();
                        String HintMobileNo = "";
                        // The length counts the raw text, including any spaces, while
                        // validatePhoneNumber only trims to test for emptiness.
                        if (phone.length() < 10) {
                            HintMobileNo = getString(R.string.valid_phone_number_alert);
                            mInputLayoutPhoneNumber.setError(HintMobileNo);
                            return;
                        } else {
                            final String email = mEmailIdOrRollNumberEditText.getText().toString();
                            if (Utility.isInternetConnected(LoginScreenActivity.this)) {
                                new ResetPasswordTask().execute(new String[]{email});
                            } else {
                                Toast.makeText(LoginScreenActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                }

            }
        });
    }

    /**
     * Requires only a non-blank value, since the field takes either an email or a roll number. On
     * success it clears and disables the error so the layout gives back the error space.
     */
    private boolean validateDamsEmail() {
        if (mEmailIdOrRollNumberEditText.getText().toString().trim().isEmpty()) {
            mInputLayoutEmailOrRollNumber.setError("Please enter Email Id or Dams roll number");
            requestFocus(mEmailIdOrRollNumberEditText);
            return false;
        } else {
            mInputLayoutEmailOrRollNumber.setError(null);
            mInputLayoutEmailOrRollNumber.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Blank-only check; the minimum length is enforced by the caller.
     */
    private boolean validatePhoneNumber() {
        if (mPhoneNumberEditText.getText().toString().trim().isEmpty()) {
            String HintMobileNo = getString(R.string.valid_phone_number_alert);
            mInputLayoutPhoneNumber.setError(HintMobileNo);
            requestFocus(mPhoneNumberEditText);
            return false;
        } else {
            mInputLayoutPhoneNumber.setError(null);
            mInputLayoutPhoneNumber.setErrorEnabled(false);
        }

        return true;
    }




    @Override
    public void onPause() {
        super.onPause();
        // Only dismisses here and keeps the reference. A task started later reuses that same
        // dialog object, with the message it was first built with.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void onDestroy() {
        // Drops the shared dialog reference, so an onPostExecute that runs after destruction finds
        // null and skips dismissing.
        progressDialog = null;
        super.onDestroy();
    }

    // ASYNC TASK TO CHECK USER IS VALID OR NOT
    private class doBackgroundTask extends AsyncTask<String, String, String> {

        /**
         * Placeholder status used when a request throws before assigning a real response. The
         * status checks below then see Utility.NULL_STATUS_CODE rather than a server code.
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        /**
         * email ends up as the value stored in the login session. It starts as the typed or
         * prefixed input and is replaced by the server's userEmail when the server sends one.
         */
        String mErrorMessage, email = "", password = "";
        int mErrorCode = 0;

        public doBackgroundTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("Login Task", "Task onPreExecute ");
            // Builds the dialog only if no other task left one behind. It is non-cancelable, so
            // the user cannot leave the screen half-logged-in while the request runs.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(LoginScreenActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
            }
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        /**
         * Returns "true" after both login and user fetch succeed, "403" when the server refuses
         * with a message and error code, and "false" for every other status or any parse error. A
         * missing "_id", "userId" or "authToken" throws a JSONException, which the outer catch
         * turns into "false".
         */
        protected String doInBackground(String... params) {
            String mMessage;
            Map<String, String> postParams = new HashMap<String, String>();
            if (mEmailHintText.length() != 0 && params[0].indexOf('@') <= 0) {
                postParams.put("email", params[0]);
                email = params[0];
                mPrefs.saveEmailId2(params[0]);
            } else {
                email = mPrefs.getOrgAlias() + "-";
                email = email + params[0];
                mPrefs.saveEmailId2(email);
                postParams.put("email", email);
            }
            password = params[1];
            postParams.put("password", params[1]);
            postParams.put("app", "android");
            postParams.put("model", mApp.getDeviceName());
            postParams.put("deviceId", Utility.getDeviceId(LoginScreenActivity.this));
            postParams.put("osversion", mApp.getOsVersion());
            // Includes the publisher id only when one was stored by an earlier institute login.
            if (mPrefs.getInstituteLoginPubId().length() > 0) {
                postParams.put("pubId", mPrefs.getInstituteLoginPubId());
            }
            try {
                response = ApiClient.doPostRequest("login", postParams);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                if (response.getStatusCode() == 200) {
                    JSONObject result = new JSONObject(response.getResponse());
                    if (result.has("userEmail")) {
                        email = result.getString("userEmail");
                    }
                    mApp.setOrgId(result.getString("_id"));
                    mApp.setUserId(result.getString("userId"));
                    mApp.setSessionId(result.getString("authToken"));
                    if (result.has("booksLastReadLocation")) {
                        mPrefs.saveLastReadLoacationOnLineJson(result.getJSONObject("booksLastReadLocation").toString());
                    }
                    if (result.has("downloadedBooks")) {
                        mPrefs.saveBookDownloadCountJson(result.getJSONArray("downloadedBooks").toString());
                        // Book download data wins over course data. When both keys are present,
                        // only the books branch runs and it also resyncs the local download list
                        // for this user.
                        mPrefs.syncDownloadBookListOnReLogin(mActivity, result.getString("userId"));
                    } else if (result.has("downloadedCourses")) {
                        mPrefs.saveCourseDownloadCountJson(result.getJSONArray("downloadedCourses").toString());
                    }
                    // Saves the session before the second request so that request can run as the
                    // logged-in user. The phone defaults to an empty string when the server omits
                    // it.
                    mPrefs.createLoginSession(email, password, result.optString("phone", ""), "", result.getString("userId"), result.getString("authToken"));
                    // The push id is updated only when registration produced an id. This runs
                    // synchronously on the task's background thread, and its result is ignored.
                    if (SplashScreenActivity.regid.length() > 0)
                        updatePushNotificationId(mPrefs.getPushNotificationId(), result.getString("userId"));
                    // Reuses the map empty, so user/getById is sent with no parameters. The
                    // response is reset to the placeholder so a failed call cannot be mistaken for
                    // the login reply.
                    postParams.clear();
                    response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    try {
                        response = ApiClient.doGetRequest("user/getById", postParams);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    int mStatusCode = response.getStatusCode();
                    if (mStatusCode == 200) {
                        JSONObject user = new JSONObject(response.getResponse());
                        mPrefs.saveUserInPrefs(user.toString());
                        BatchUserDataEditor batchUserDataEditor = Batch.User.editor();
                        // Identifies the user to Batch using the "_id" just saved from the user
                        // record, so that record must be stored before this line.
                        batchUserDataEditor.setIdentifier(mPrefs.getUserInfoByStringKey("_id"));
                        batchUserDataEditor.save();
                        return "true";
                    } else {
                        return "false";
                    }
                } else if (response.getStatusCode() == 403) {
                    // Both the message and errorCode must be present in the 403 body. If either is
                    // missing, the exception falls to the outer catch and the result becomes
                    // "false".
                    mMessage = new JSONObject(response.getResponse()).getString("message");
                    mErrorMessage = mMessage;
                    mErrorCode = new JSONObject(response.getResponse()).getInt("errorCode");
                    return "403";
                } else {
                    return "false";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismisses the dialog and nulls it, so the next task builds a fresh one with its own
            // message.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (result.equals("true")) {
                // Finishes first in every success branch. The later finish calls repeat it, and
                // the new screen is started on top of the closing one.
                finish();
                // Tells the home screen it must rebuild itself on its next start.
                if (Utility.mRestartHomeScreen) {
                    HomeScreenActivity.mActivitityRestartedFlag = true;
                }
                if ("true".equals(isCartReady)) {
                    Intent intent = new Intent(mActivity, BillingDetailsActivity.class);
                    startActivity(intent);
                    finish();
                } else if (mBookEntityFlag) {
                    finish();
                } else {
                    Intent intent = new Intent(mActivity, HomeScreenActivity.class);
                    intent.putExtra("GO_TO_TAB", mGoToTab);
                    startActivity(intent);
                    finish();
                }
            } else if (result.equals("404")) {
                String message = getString(R.string.wrong_email_or_password_msg);
                if (mEmailHintText.length() != 0) {
                    message = getString(R.string.wrong_email_or_password_parameterized_msg, mEmailHintText);
                }
                Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
            } else if (result.equals("403") && !isFinishing()) {
                // Error codes 100, 101 and 102 always show the server message as a plain alert.
                // Other codes depend on orgType: publisher stores offer sign-up or retry, coaching
                // orgs get a plain alert, and any other type shows nothing.
                if (mErrorCode == 100 || mErrorCode == 101 || mErrorCode == 102) {
                    Utility.alertdialog(mActivity, getString(R.string.error), mErrorMessage);
                } else {
                    if (orgType.equals("publisher-store")) {
                        new AlertDialog.Builder(LoginScreenActivity.this).setTitle(getString(R.string.authentication_error)).setMessage(mErrorMessage).setCancelable(true)
                                .setPositiveButton(getString(R.string.signup), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // take to sign up activity now
                                        dialog.dismiss();
                                        // This sign-up intent carries the cart and tab state but
                                        // not the book flag, and this screen stays open
                                        // underneath.
                                        Intent signUpScreen = new Intent(mActivity, UserSignUpActivity.class);
                                        signUpScreen.putExtra("IS_CART_READY", isCartReady);
                                        signUpScreen.putExtra("GO_TO_TAB", mGoToTab);
                                        startActivity(signUpScreen);
                                    }
                                }).setNegativeButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else if (orgType.equals("coaching")) {
                        Utility.alertdialog(mActivity, getString(R.string.error), mErrorMessage);
                    }
                }
            } else {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    // ASYNC TASK TO RESET PASSWORD
    private class ResetPasswordTask extends AsyncTask<String, Void, String> {
        String message = "";
        String userEmail = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("ResetPasswordTask", "Task onPreExecute ");
            // Same shared-dialog rule as the login task: a dialog left over from an earlier task
            // keeps its earlier message.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(LoginScreenActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.resetting_password));
            }
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> postParams = new HashMap<String, String>();
            String url;
            if (mPrefs.isCoursePlatform()) {
                url = "users/resetPassword/v2";
            } else {
                url = "users/resetPassword/v1";
            }
            String emailId = mPrefs.getOrgAlias() + "-";
            emailId = emailId + params[0];
            postParams.put("email", emailId);
            userEmail = params[0];
            if(isDams) {
                postParams.put("mobile", phone);
            }
            try {
                // An IOException returns "false" at once. An IllegalStateException falls through
                // with the placeholder response, so the status check below sees
                // Utility.NULL_STATUS_CODE.
                response = ApiClient.doPostRequest(url, postParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                return "false";
            }
            // Any 200 counts as success even if the body fails to parse. Every other status
            // returns "500", which is shown as a missing-user error.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject mjjson = new JSONObject(response.getResponse());
                    // Status "123" sets a fixed valid-user text, but a "message" key in the same
                    // body overrides it, because that key is read last.
                    if (mjjson.has("status") && mjjson.getString("status").equals("123")) {
                        message = getString(R.string.valid_user_alert);
                    }
                    if (mjjson.has("email")) {
                        userEmail = mjjson.getString("email");
                    }
                    if (mjjson.has("message")) {
                        message = mjjson.getString("message");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "true";
            } else {
                return "500";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (result.equals("true")) {
                // Falls back to the main email field when neither the input nor the server
                // supplied an address. The default success text then names that address.
                if (userEmail.isEmpty()) {
                    userEmail = mEmail.getText().toString();
                }
                if (message.isEmpty()) {
                    message = getString(R.string.reset_password_success_msg,userEmail);
                }
                // Uses a toast while the activity is finishing, since the alert dialog needs a
                // live window.
                if (!isFinishing()) {
                    Utility.alertdialog(mActivity, getString(R.string.reset_password), message);
                } else {
                    Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
                }
            } else if (result.equals("500")) {
                Utility.alertdialog(mActivity, getString(R.string.error), getString(R.string.no_user_exist_msg));
            } else {
                Utility.alertdialog(mActivity, getString(R.string.error), getString(R.string.error_message));
            }
        }
    }

    /**
     * Moves the server's notification record, keyed by the old id in the path, to the current
     * registration id. For example, old id "abc" posts to "notification/abc/edit". The returned
     * status string is unused by the login task.
     */
    private String updatePushNotificationId(String oldNotificationId, String userId) {
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        String newNotificationId = SplashScreenActivity.regid;

        JSONObject params = new JSONObject();
        Map<String, String> postParams = new HashMap<String, String>();
        try {
            params.put("androidNotificationId", newNotificationId);
            // Prefers the secondary user id on the application object when it is set, and
            // otherwise uses the id from the login reply.
            if (mApp.getUserId_2().length() > 0) {
                params.put("userId", mApp.getUserId_2());
            } else {
                params.put("userId", userId);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        postParams.put("updatedData", params.toString());
        String url = "notification" + "/" + oldNotificationId + "/edit";
        try {
            response = ApiClient.doPostRequest(url, postParams);
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return response.getStatusCode() + "";
    }

    /**
     * Validates email, then password, stopping at the first failure. Email format is enforced only
     * when alternate login is off, because roll numbers and similar ids have no email shape.
     */
    private void doLoginTask() {
        if (!validateEmail()) {
            return;
        } else {
            if (!validatePassword()) {
                return;
            } else {
                final String email = mEmail.getText().toString();
                final String password = mPassword.getText().toString();
                if (mEmailHintText.isEmpty() && !Utility.isValidEmail(email)) {
                    mInputLayoutEmail.setError(getString(R.string.valid_email_id_alert));
                    requestFocus(mEmail);
                    return;
                } else {
                    if (Utility.isInternetConnected(getApplicationContext())) {
                        // Hides the keyboard before the blocking progress dialog appears. The
                        // window token of whichever view has focus is needed for this.
                        View view = LoginScreenActivity.this.getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        new doBackgroundTask().execute(new String[]{email, password});
                    } else {
                        Toast.makeText(this, getString(R.string.no_internet_connection2), Toast.LENGTH_LONG).show();
                    }
                }

            }
        }

    }

    private boolean validateEmail() {
        if (mEmail.getText().toString().trim().isEmpty()) {
            String HintEmailMsg;
            // The message follows the login mode: a plain email prompt, or a prompt built from the
            // alternate hint such as "Email/Roll No".
            if (mEmailHintText.length() == 0) {
                HintEmailMsg = getString(R.string.valid_email_id_alert);
            } else {
                HintEmailMsg = getString(R.string.please_enter_post_parameter, mEmailHintText);
            }

            mInputLayoutEmail.setError(HintEmailMsg);
            requestFocus(mEmail);
            return false;
        } else {
            mInputLayoutEmail.setError(null);
            mInputLayoutEmail.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePassword() {
        if (mPassword.getText().toString().trim().isEmpty()) {
            mInputLayoutPassword.setError(getString(R.string.please_enter_password));
            requestFocus(mPassword);
            return false;
        } else {
            mInputLayoutPassword.setError(null);
            mInputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * The keyboard is forced visible only when the view actually took focus, so a view that
     * refuses focus leaves the input mode unchanged.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Re-runs the validator for the view it was built with after each edit. It switches on the
     * view id, so only the main email and password fields have an effect.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.emailId:
                    validateEmail();
                    break;
                case R.id.password:
                    validatePassword();
                    break;
            }
        }
    }

}
