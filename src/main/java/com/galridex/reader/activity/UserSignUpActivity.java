/*
 * Runs the sign-up screen: it builds the form, including extra profile fields described by the
 * organization's JSON, checks the input, can verify a phone number by one-time code, then creates
 * the account, logs in and picks the next screen. A tap on the sign-up button enters
 * doSignUp(true, false). When the organization requires mobile verification, verifyMobile starts
 * SendOTPTask and shows an OTP bottom sheet, and the sheet's submit callback re-enters
 * doSignUp(false, true) once the typed code matches the stored otp. UserSignUpTask then posts the
 * account, logs in with the same credentials, stores the session and fetches the user profile on a
 * background thread before onPostExecute chooses where to go. Custom field values and the core
 * credentials meet in the shared user JSONObject, filled first on the UI thread and then in the
 * task.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rilixtech.CountryCodePicker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.OTPBottomSheetDialog;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OTPBottomSheetDialog.OtpListener so the OTP sheet can call back into
 * onResendOtpClicked and onSubmitOtpClicked; both go back through doSignUp rather than a separate
 * path.
 */
public class UserSignUpActivity extends AppCompatActivity implements OTPBottomSheetDialog.OtpListener {
    private EditText mPassword;
    private EditText mConfirmPassword;
    private EditText mName;
    private EditText mRneEditText;
    private EditText mEmail;
    private TextInputLayout mInputLayoutEmail, mInputLayoutPassword, mInputLayoutConfirmPassword, mInputLayoutName;
    /**
     * Request body for the users endpoint, shared by doSignUp (custom fields, phone,
     * phoneVerified) and UserSignUpTask (password, email, role and the rest). It lives as long as
     * the activity, so keys from an earlier attempt stay in it, and a later put on the same key
     * replaces the old value.
     */
    JSONObject user = new JSONObject();
    ApplicationLevel mApp;
    public ProgressDialog progressDialog;
    /**
     * Alias for this activity, used as the Context for dialogs and session calls made from inner
     * classes and the background task.
     */
    public Activity mActivity;
    private LinearLayout mInnerContainer, mPhoneContainer;
    private EditText mPhone;
    /**
     * mCustomFieldFlag becomes true when any profile field is marked isPartOfSignup, which tells
     * doSignUp to collect custom values; isPhoneField is set when one of those fields has key
     * phone, and it switches on the phone container.
     */
    private boolean mCustomFieldFlag = false, isPhoneField = false;
    /**
     * Raw IS_CART_READY extra; it is passed on to the login screen and compared with "true" after
     * a successful sign-up to send the user to billing.
     */
    private String mIsCartReady;
    /**
     * Chosen in onCreate from the organization settings and read by the clickable spans only when
     * they are tapped.
     */
    String privacyPolicyUrl = "";
    String termsOfUseUrl = "";
    String mPhoneHint = "";
    private CountryCodePicker ccp;
    private SessionUtility mSession;
    /**
     * Code returned by the send-OTP endpoint, written by SendOTPTask on its background thread and
     * compared with the user's entry in onSubmitOtpClicked; it stays null until a send succeeds.
     */
    private String otp;
    private OTPBottomSheetDialog mBottomSheetFragment;
    private SendOTPTask mSendOTPTask;
    private UserSignUpTask mUserSignUpTask;
    /**
     * When true, the phone field is capped at ten characters and doSignUp rejects any other
     * length.
     */
    private boolean isTenDigitValidation;
    /**
     * Set by onResendOtpClicked and consumed by SendOTPTask.onPostExecute, which hides the resend
     * button on the newly shown sheet and clears the flag.
     */
    boolean resendOtpFlag = false;
    /**
     * When set and no cart is pending, a successful sign-up just finishes this activity instead of
     * opening the home screen.
     */
    private boolean mBookEntityFlag;
    /**
     * Optional tab name forwarded to the login screen or the home screen; when present it
     * overrides every other tab choice after sign-up.
     */
    private String mGoToTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mApp = ApplicationLevel.getInstance();

        }
        isTenDigitValidation = false;
        mActivity = this;

        mSession = SessionUtility.getInstance(getApplicationContext());

        mApp = ApplicationLevel.getInstance();


        Intent intent = getIntent();
        // Read without a default, so this extra can be null.
        mIsCartReady = intent.getStringExtra("IS_CART_READY");
        if (intent.hasExtra("BOOK_ENTITY_FLAG")) {
            mBookEntityFlag = getIntent().getBooleanExtra("BOOK_ENTITY_FLAG", false);
        }
        if (intent.hasExtra("GO_TO_TAB")) {
            mGoToTab = intent.getStringExtra("GO_TO_TAB");
        }


        this.setContentView(R.layout.activity_user_sign_up);
        // Asks for storage and phone-state permissions with request code 1 when
        // Utility.hasPermissions reports any missing; the form is built whether or not they are
        // granted.
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        if (!Utility.hasPermissions(this, perms)) {
            ActivityCompat.requestPermissions(this, perms, 1);
        }


        mPassword = (EditText) findViewById(R.id.signup_password);
        mConfirmPassword = (EditText) findViewById(R.id.confirm_password);
        mEmail = (EditText) findViewById(R.id.signup_email);
        mName = (EditText) findViewById(R.id.fname);
        mInnerContainer = (LinearLayout) findViewById(R.id.inner_container);

        mPhoneContainer = (LinearLayout) findViewById(R.id.phone_number_container);
        mPhone = (EditText) findViewById(R.id.phone_number_edt);
        ccp = (CountryCodePicker) findViewById(R.id.ccp);

        TextView termsAndPrivacyPoicy = (TextView) findViewById(R.id.terms_of_use);
        Button signup = (Button) findViewById(R.id.signup_button);
        Button alreadyUser = (Button) findViewById(R.id.already_user_button);
        LinearLayout referralCodeLayout = (LinearLayout) findViewById(R.id.referral_code_layout);
        CheckBox referralCheckBox = (CheckBox) findViewById(R.id.referral_checkbox);
        mRneEditText = (EditText) findViewById(R.id.referral_code);
        mInputLayoutEmail = (TextInputLayout) findViewById(R.id.input_layout_signup_email);
        mInputLayoutName = (TextInputLayout) findViewById(R.id.input_layout_fname);
        mInputLayoutPassword = (TextInputLayout) findViewById(R.id.input_layout_signup_password);
        mInputLayoutConfirmPassword = (TextInputLayout) findViewById(R.id.input_layout_confirm_password);

        // Each watcher re-runs the matching validate method on every edit, so an error message
        // disappears as soon as the field is filled.
        mPassword.addTextChangedListener(new MyTextWatcher(mPassword));
        mConfirmPassword.addTextChangedListener(new MyTextWatcher(mConfirmPassword));
        mEmail.addTextChangedListener(new MyTextWatcher(mEmail));
        mName.addTextChangedListener(new MyTextWatcher(mName));


        // Builds whose packageName string contains this substring enforce a ten-digit phone
        // number.
        if (getResources().getString(R.string.packageName).contains("riverside")) {
            isTenDigitValidation = true;
        }
        String alias = mSession.getOrgAlias();
        // Course platforms whose termsofuse setting is "url" take both links from the organization
        // info. Other course platforms build them from the org_domain_name resource, and
        // non-course builds build them from the organization alias.
        if(mSession.isCoursePlatform()){
            if (mSession.getOrganizationInfoByString("termsofuse").equalsIgnoreCase("url")) {
                termsOfUseUrl = mSession.getOrganizationInfoByString("termsofuseURL");
                privacyPolicyUrl = mSession.getOrganizationInfoByString("privacypolicyURL");

            } else {
                termsOfUseUrl = "https://" + getResources().getString(R.string.org_domain_name) + "/termsofuse?mobile";
                privacyPolicyUrl = "https://" + getResources().getString(R.string.org_domain_name) + "/privacypolicy?mobile";
            }


        } else {
            termsOfUseUrl = "https://static-pages.example/pages/" + alias + "/termsofuse.html";
            privacyPolicyUrl = "https://static-pages.example/pages/" + alias + "/privacypolicy.html";
        }



        // The span offsets below are tied to this exact sentence: the range from 32 starts at
        // "Terms of use", and 49 to 63 covers "Privacy Policy", which ends the 63-character
        // string, so changing the wording means recomputing them.
        SpannableString ss = new SpannableString("By clicking Sign Up, I agree to Terms of use and Privacy Policy");
        // Opens WebviewActivity with a title and the terms URL chosen above; the field is read at
        // tap time, not when the span is built.
        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(UserSignUpActivity.this, WebviewActivity.class);
                intent.putExtra("TITLE", getString(R.string.terms_of_use));
                intent.putExtra("URL", termsOfUseUrl);
                startActivity(intent);
            }

        };
        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(UserSignUpActivity.this, WebviewActivity.class);
                intent.putExtra("TITLE", getString(R.string.privacy_policy));
                intent.putExtra("URL", privacyPolicyUrl);
                startActivity(intent);
            }

        };
        // Each phrase gets three spans over the same range: the click handler, the blue colour and
        // an underline.
        ss.setSpan(clickableSpanTerms, 32, 45, 0);
        ss.setSpan(clickableSpanPrivacy, 49, 63, 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 32, 45, 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 49, 63, 0);
        ss.setSpan(new UnderlineSpan(), 32, 45, 0);
        ss.setSpan(new UnderlineSpan(), 49, 63, 0);

        if (termsAndPrivacyPoicy != null) {
            // LinkMovementMethod routes taps on the text to the ClickableSpans; without it the
            // spans only change how the text looks.
            termsAndPrivacyPoicy.setMovementMethod(LinkMovementMethod.getInstance());
            termsAndPrivacyPoicy.setText(ss, TextView.BufferType.SPANNABLE);
            termsAndPrivacyPoicy.setSelected(true);
        }

       // The referral block shows only for referral-marketing organizations. The checkbox toggles
       // the code box, and UserSignUpTask sends the code only when the box holds text.
       if(mSession.isReferralMarketing()){
            referralCodeLayout.setVisibility(View.VISIBLE);
            referralCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    if (cb.isChecked()) {
                        mRneEditText.setVisibility(View.VISIBLE);
                    } else {
                        mRneEditText.setVisibility(View.GONE);
                    }
                }
            });
        } else {
           referralCodeLayout.setVisibility(View.GONE);
       }

        try {

            // Builds extra inputs from the organization's userProfileFields array. Only entries
            // with isPartOfSignup true produce a view, and each view is tagged with the field key
            // so doSignUp can find it again with findViewWithTag.
            JSONObject json = mSession.getOrgResponseJson();
            if (json.has("userProfileFields")) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray userPropertiesArray = json.getJSONArray("userProfileFields");
                // Width comes from the login_screen_editbox_width integer and height from 40, both
                // passed through Utility.pixelsToDip.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utility.pixelsToDip(UserSignUpActivity.this, getResources().getInteger(R.integer.login_screen_editbox_width)), Utility.pixelsToDip(UserSignUpActivity.this, 40));
                layoutParams.setMargins(0, 25, 0, 0);

                for (byte i = 0; i < userPropertiesArray.length(); i++) {
                    JSONObject userprofileFieldObject = userPropertiesArray.getJSONObject(i);
                    if (userprofileFieldObject.optBoolean("isPartOfSignup", false)) {
                        mCustomFieldFlag = true;
                        // The phone key gets no dynamic view: it reuses the static phone container
                        // and takes its hint from displayName. The fname key is skipped because
                        // mName already covers it.
                        if (userprofileFieldObject.getString("key").equalsIgnoreCase("phone")) {
                            isPhoneField = true;
                            mPhoneHint = userprofileFieldObject.getString("displayName");
                        } else if (!userprofileFieldObject.getString("key").equalsIgnoreCase("fname")) {
                            if (userprofileFieldObject.has("type") && userprofileFieldObject.getString("type").equalsIgnoreCase("list")) {

                                // A list field becomes a Spinner; doSignUp counts a selection
                                // whose text equals the field's displayName as missing.
                                LinearLayout spinner_container = (LinearLayout) inflater.inflate(R.layout.dynamic_spinner, null);
                                spinner_container.setLayoutParams(layoutParams);
                                Spinner spinner = (Spinner) spinner_container.findViewById(R.id.list_spinner);


                                spinner.setTag(userprofileFieldObject.getString("key"));

                                List<String> spinnerArray = Utility.getSpinnerData(userprofileFieldObject.getString("displayName"), userprofileFieldObject.getJSONArray("listValues"));

                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(adapter);
                                mInnerContainer.addView(spinner_container);
                            } else if (userprofileFieldObject.has("type") && userprofileFieldObject.getString("type").equalsIgnoreCase("radio")) {
                                // A radio field becomes a RadioGroup with one button per
                                // listValues entry; each button gets a generated id so
                                // getCheckedRadioButtonId can identify it later.
                                LinearLayout radio_button_container = (LinearLayout) inflater.inflate(R.layout.dynamic_radio_button_container, null);
                                LinearLayout.LayoutParams layoutParamsRadioButton = new LinearLayout.LayoutParams(Utility.pixelsToDip(UserSignUpActivity.this, getResources().getInteger(R.integer.login_screen_editbox_width)), ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParamsRadioButton.setMargins(10, 25, 0, 0);
                                radio_button_container.setLayoutParams(layoutParamsRadioButton);

                                TextView radioButtonLabel = radio_button_container.findViewById(R.id.radio_button_label);
                                radioButtonLabel.setText(userprofileFieldObject.getString("displayName"));
                                RadioGroup radioGroup = radio_button_container.findViewById(R.id.radio_group);
                                radioGroup.setTag(userprofileFieldObject.getString("key"));

                                JSONArray array = userprofileFieldObject.getJSONArray("listValues");
                                for (int j = 0; j < array.length(); j++) {
                                    RadioButton radioButton = new RadioButton(this);
                                    radioButton.setId(View.generateViewId());
                                    radioButton.setText(array.getString(j));
                                    radioGroup.addView(radioButton);
                                }

                                mInnerContainer.addView(radio_button_container);
                            } else {

                                EditText viewEdit;
                                // Any other type becomes an EditText; type number switches to
                                // numeric input, and every other type gets plain text.
                                viewEdit = (EditText) inflater.inflate(R.layout.dynamic_edit_text, null);
                                viewEdit.setLayoutParams(layoutParams);
                                viewEdit.setTag(userprofileFieldObject.getString("key"));
                                viewEdit.setHint(userprofileFieldObject.getString("displayName"));
                                if (userprofileFieldObject.optString("type").equalsIgnoreCase("number")) {
                                    viewEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                                } else {
                                    viewEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                                }
                                // Date fields are not focusable, so tapping opens a
                                // DatePickerDialog instead of the keyboard.
                                if (userprofileFieldObject.optString("type").equalsIgnoreCase("date")) {

                                    viewEdit.setFocusable(false);
                                    viewEdit.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Get Current Date
                                            final Calendar c = Calendar.getInstance();
                                            // Refreshing these fields on each tap makes the picker
                                            // start from the current date rather than from a
                                            // previous pick.
                                            mYear = c.get(Calendar.YEAR);
                                            mMonth = c.get(Calendar.MONTH);
                                            mDay = c.get(Calendar.DAY_OF_MONTH);


                                            DatePickerDialog datePickerDialog = new DatePickerDialog(UserSignUpActivity.this,
                                                    new DatePickerDialog.OnDateSetListener() {

                                                        @Override
                                                        public void onDateSet(DatePicker view, int year,
                                                                              int monthOfYear, int dayOfMonth) {

                                                            // DatePicker months count from zero, so one is
                                                            // added, and month and day are zero-padded: month
                                                            // index 2 and day 5 become 03 and 05, written as
                                                            // year-03-05.
                                                            monthOfYear = monthOfYear + 1;
                                                            String monthString = (monthOfYear < 10) ? "0" + monthOfYear : "" + monthOfYear;
                                                            String dayString = (dayOfMonth < 10) ? "0" + dayOfMonth : "" + dayOfMonth;

                                                            viewEdit.setText(year + "-" + monthString + "-" + dayString);

                                                        }
                                                    }, mYear, mMonth, mDay);
                                            datePickerDialog.show();
                                        }
                                    });

                                }
                                mInnerContainer.addView(viewEdit);
                            }
                        }
                    }

                }
            }

        } catch (JSONException e) {
            // A malformed field entry stops the loop; views added before it stay on screen.
            e.printStackTrace();
        }

        // The country picker is bound to the phone box and defaults to India (+91); the container
        // is shown only when the organization asks for a phone at sign-up.
        if (isPhoneField) {
            ccp.registerPhoneNumberTextView(mPhone);
            ccp.setDefaultCountryUsingNameCode("IN");
            mPhone.setHint(mPhoneHint);
            mPhoneContainer.setVisibility(View.VISIBLE);
            if (isTenDigitValidation) {
                setEditTextMaxLength();
            }
        } else {
            mPhoneContainer.setVisibility(View.GONE);
        }

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every fresh tap starts with mobile verification enabled and the phone marked
                // unverified.
                doSignUp(true, false);
            }
        });

        alreadyUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the cart, book-entity and tab extras so the login screen can carry on
                // the same flow, then finishes this screen.
                Intent i = new Intent(mActivity, LoginScreenActivity.class);
                i.putExtra("IS_CART_READY", mIsCartReady);
                i.putExtra("BOOK_ENTITY_FLAG",mBookEntityFlag);
                if(mGoToTab != null){
                    i.putExtra("GO_TO_TAB",mGoToTab);
                }
                startActivity(i);
                finish();
                UserSignUpActivity.this.overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
            }
        });

        // Records a Firebase Analytics LEVEL_START event naming this screen each time it is
        // created.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "User Sign up Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Countly session tracking runs only when Utility.isCountly allows it; onStop makes the
        // same check before ending the session.
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop() {
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    /**
     * Replaces any existing input filters on the phone box with a single ten-character length
     * limit.
     */
    public void setEditTextMaxLength() {
        int maxLength = 10;
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        mPhone.setFilters(FilterArray);
    }

    /**
     * Shared by every date field's click listener; only the picker's starting date is held here,
     * and the chosen value goes straight into the EditText.
     */
    private int mYear, mMonth, mDay;

    /**
     * checkMobile decides whether a required phone verification runs before account creation, and
     * isPhoneVerified is written into the request as phoneVerified. Fields are checked in the
     * order name, email, password, confirm password, phone length; the first failure shows its
     * error and stops.
     */
    private void doSignUp(boolean checkMobile, boolean isPhoneVerified) {

        if (!validateName()) {
            return;
        }

        if (!validateEmail()) {
            return;
        }

        if (!validatePassword()) {
            return;
        }

        if (!validateConfirmPassword()) {
            return;
        }

        if (isTenDigitValidation && isPhoneField && mPhone.getText().length() != 10) {
            Toast.makeText(this, getString(R.string.valid_10_digit_phone_number_alert), Toast.LENGTH_SHORT).show();
            return;
        }
        // validateEmail only rejects empty input, so the format check and the password match
        // happen here. These failures set the error and end the method without any request.
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();
        String rePassword = mConfirmPassword.getText().toString();
        String name = mName.getText().toString();

        if (!Utility.isValidEmail(email)) {
            mInputLayoutEmail.setError(getString(R.string.valid_email_id_alert));
            requestFocus(mEmail);
        } else if (!password.equals(rePassword)) {
            mInputLayoutConfirmPassword.setError(getString(R.string.password_mismatch_alert2));
            requestFocus(mConfirmPassword);
        } else {

            // Walks the same userProfileFields array used to build the form, copies each non-phone
            // value from its tagged view into user, and collects the display names of empty ones.
            if (mCustomFieldFlag) {
                try {
                    JSONObject json = mSession.getOrgResponseJson();
                    JSONArray userPropertiesArray = json.getJSONArray("userProfileFields");
                    String errorString = "";

                    for (byte i = 0; i < userPropertiesArray.length(); i++) {
                        JSONObject userprofileFieldObject = userPropertiesArray.getJSONObject(i);
                        if (userprofileFieldObject.optBoolean("isPartOfSignup", false)) {

                            if (!userprofileFieldObject.getString("key").equalsIgnoreCase("fname")) {
                                if (userprofileFieldObject.getString("key").equalsIgnoreCase("phone")) {
                                    if (!mPhone.getText().toString().isEmpty()) {
                                        // The dial code and digits are joined and the spaces
                                        // removed; for example +91 and 12345 67890 give
                                        // +911234567890.
                                        String phone = ccp.getSelectedCountryCodeWithPlus() + mPhone.getText();
                                        user.put(userprofileFieldObject.getString("key"), phone.replaceAll(" ", ""));
                                        user.put("phoneVerified", isPhoneVerified);
                                    } else {
                                        // An empty phone is sent as an empty string and does not
                                        // count as missing.
                                        user.put("phone", "");
                                    }
                                } else {
                                    View v = mInnerContainer.findViewWithTag(userprofileFieldObject.getString("key"));
                                    if (v != null && v instanceof EditText) {
                                        EditText editBox = (EditText) v;
                                        if (editBox.getText().length() > 0) {
                                            user.put(userprofileFieldObject.getString("key"), ((EditText) v).getText());
                                        } else {
                                            errorString += ", " + userprofileFieldObject.getString("displayName");
                                        }
                                    } else if (v != null && v instanceof Spinner) {
                                        Spinner spinner = (Spinner) v;
                                        if (spinner.getSelectedItem().toString().equalsIgnoreCase(userprofileFieldObject.getString("displayName"))) {
                                            errorString += ", " + userprofileFieldObject.getString("displayName");
                                        } else {
                                            user.put(userprofileFieldObject.getString("key"), spinner.getSelectedItem().toString());
                                        }
                                    } else if (v instanceof RadioGroup) {
                                        RadioGroup radioBtnGroup = (RadioGroup) v;
                                        RadioButton radioButton = radioBtnGroup.findViewById(radioBtnGroup.getCheckedRadioButtonId());
                                        if (radioButton != null) {
                                            user.put(userprofileFieldObject.getString("key"), radioButton.getText().toString());
                                        } else {
                                            errorString += ", " + userprofileFieldObject.getString("displayName");
                                        }

                                    }
                                }
                            }
                        }
                    }

                    // errorString is built as ", City, Gender"; dropping the first character
                    // leaves " City, Gender" for the please_enter_s message, which is shown in a
                    // dialog that stops the sign-up.
                    if (errorString.length() != 0) {

                        errorString = getString(R.string.please_enter_s, errorString.substring(1, errorString.length()));
                        Utility.alertdialog(mActivity, getString(R.string.error), errorString);
                        return;

                    }
                } catch (JSONException e) {
                }
            }

            // Verification is required only when the caller allows it, the form has a phone field
            // and the organization's userMobileVerify flag is set; otherwise the account request
            // starts right away.
            if(checkMobile && isPhoneField && mSession.getBooleanFromOrgByTag("userMobileVerify")) {
                String phone = mPhone.getText().toString();

                if (phone.isEmpty()) {
                    Utility.alertdialog(mActivity, getString(R.string.error), getString(R.string.valid_phone_number_alert));

                } else {
                    // The phone passed here keeps its dial code and spaces; SendOTPTask strips the
                    // spaces before sending.
                    verifyMobile(ccp.getSelectedCountryCodeWithPlus() + phone, email);
                }
            } else {
                mUserSignUpTask = new UserSignUpTask();

                // Runs on the thread-pool executor with email, password and name in that order,
                // matching reqString indices 0, 1 and 2 in doInBackground.
                mUserSignUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password, name);
            }


        }
    }

    /**
     * Cancels any send still in flight, starts a new one and shows the OTP sheet. It reuses the
     * existing sheet object when there is one, dismissing it first if it is attached.
     */
    private void verifyMobile(String phone, String email) {

        if (mSendOTPTask != null) {
            mSendOTPTask.cancel(true);
        }
        mSendOTPTask = new SendOTPTask();
        mSendOTPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone, email);

        if (mBottomSheetFragment == null) {
            mBottomSheetFragment = new OTPBottomSheetDialog();
        } else if (mBottomSheetFragment.isAdded()) {
            mBottomSheetFragment.dismiss();
        }


        mBottomSheetFragment.setListener(this);
        // Not cancelable, so the sheet closes only through its own callbacks or the dismiss calls
        // in this class.
        mBottomSheetFragment.setCancelable(false);

        mBottomSheetFragment.show(getSupportFragmentManager(), mBottomSheetFragment.getTag());
        // The sheet's views must exist before SendOTPTask reports the status into them.
        getSupportFragmentManager().executePendingTransactions();

    }

    @Override
    public void onDestroy() {

        // Cancelling stops onPostExecute from running, so no navigation or toast happens after the
        // screen is gone; the progress dialog is closed if it is still showing.
        if(mUserSignUpTask != null){
            mUserSignUpTask.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Creates the account, logs in with the same credentials and loads the profile. The String
     * result is a code: "200" for full success, "202" when login worked but the profile fetch
     * failed, "400" when account creation was rejected, and "failure" for anything else.
     */
    private class UserSignUpTask extends AsyncTask<String, Void, String> {

        String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("UserSignUpActivity", "Task onPreExecute ");
            // The dialog is built once and reused by later attempts.
            if (progressDialog == null) {

                progressDialog = new ProgressDialog(UserSignUpActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.signing_up_message));


            }
            if (!progressDialog.isShowing()) progressDialog.show();

        }

        @Override
        protected String doInBackground(String... reqString) {

            // Starts from NULL_STATUS_CODE, so a request that throws falls through to the failure
            // branch.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> postParams = new HashMap<String, String>();
            String result = "failure";
            String orgId = "";
            String attachPrefix = "";
            try {

                // Clears stored course validity data before the new account is built.
                mSession.clearCourseValidityJson();

                orgId = mSession.getOrgId();
                attachPrefix = mSession.getOrgAlias() + "-";

                // A JSONException here is only logged; the request still goes out with whatever
                // keys were set.
                user.put("password", reqString[1]);
                user.put("email", attachPrefix + reqString[0]);
                user.put("type", "external");
                user.put("role", "student");
                user.put("fname", reqString[2]);

                if (mSession.isReferralMarketing() && !mRneEditText.getText().toString().isEmpty()) {
                    user.put("referralCode", mRneEditText.getText().toString());
                }
                if (!mSession.getUtmSource().isEmpty()) {
                    user.put("utmSource", mSession.getUtmSource());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // user is sent as a JSON string under one form parameter, alongside SendEmail and the
            // device id.
            postParams.put("user", user.toString());
            postParams.put("SendEmail", "true");
            postParams.put("deviceId", Utility.getDeviceId(UserSignUpActivity.this));
            mApp.setOrgId(orgId);
            GalridexLogger.info("Error", "signup orgId:" + orgId);
            try {

                response = ApiClient.doPostRequest("users", postParams);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only a 200 from account creation leads to login. A 400 keeps the response body in
            // msg for the toast, and any other status gives "failure".
            if (response.getStatusCode() == 200) {
                mSession.saveEmailId2(attachPrefix + reqString[0]);
                postParams.clear();
                postParams.put("email", attachPrefix + reqString[0]);
                postParams.put("password", reqString[1]);
                postParams.put("app", "android");
                postParams.put("deviceId", Utility.getDeviceId(UserSignUpActivity.this));
                postParams.put("model", mApp.getDeviceName());
                postParams.put("osversion", mApp.getOsVersion());
                // pubId is added only when an institute login publisher id is stored.
                if (mSession.getInstituteLoginPubId().length() > 0) {
                    postParams.put("pubId", mSession.getInstituteLoginPubId());
                }

                try {
                    response = ApiClient.doPostRequest("login", postParams);
                    if (response.getStatusCode() == 200) {
                        // Any exception from here on, including a missing _id, userId or
                        // authToken, is caught below and leaves result as "failure"; a login
                        // status other than 200 does the same.
                        JSONObject respjsonObject = new JSONObject(response.getResponse());
                        String mEmail = "";

                        // Falls back to the prefixed email when the login reply has no userEmail.
                        if (respjsonObject.has("userEmail")) {
                            mEmail = respjsonObject.getString("userEmail");
                        } else {
                            mEmail = attachPrefix + reqString[0];
                        }
                        // The org id set before the request is replaced with the login reply's
                        // _id.
                        mApp.setOrgId(respjsonObject.getString("_id"));
                        mApp.setUserId(respjsonObject.getString("userId"));
                        mApp.setSessionId(respjsonObject.getString("authToken"));
                        // Book download history takes precedence; course download history is
                        // stored only when there is no book list.
                        if (respjsonObject.has("downloadedBooks")) {
                            mSession.saveBookDownloadCountJson(respjsonObject.getJSONArray("downloadedBooks").toString());
                            mSession.syncDownloadBookListOnReLogin(mActivity, respjsonObject.getString("userId"));
                        } else if (respjsonObject.has("downloadedCourses")) {
                            mSession.saveCourseDownloadCountJson(respjsonObject.getJSONArray("downloadedCourses").toString());

                        }
                        mSession.createLoginSession(mEmail, reqString[1], respjsonObject.optString("phone", ""), "", respjsonObject.getString("userId"), respjsonObject.getString("authToken"));

                        // The push registration is sent only when a registration id was obtained,
                        // and it runs synchronously on this background thread.
                        if (SplashScreenActivity.regid.length() > 0) {
                            updatePushNotificationId(mSession.getPushNotificationId(), respjsonObject.getString("userId"));
                        }

                        postParams.clear();
                        response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                        try {
                            // Fetches the profile with an empty parameter map. A failure here
                            // returns "202", which onPostExecute treats like any other result that
                            // is neither "200" nor "400".
                            response = ApiClient.doGetRequest("/user/getById", postParams);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (response.getStatusCode() == 200) {
                            JSONObject responseJSONObject = new JSONObject(response.getResponse());
                            mSession.saveUserInPrefs(responseJSONObject.toString());
                        } else {
                            result = "202";
                            return result;
                        }

                        result = "200";
                        return result;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (response.getStatusCode() == 400) {
                result = "400";
                msg = response.getResponse();
            } else {
                result = "failure";
            }
         return result;
        }


        @Override
        protected void onPostExecute(final String success) {
            // Runs on the UI thread; the progress dialog is closed before any navigation or toast.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success.equals("200")) {
                // Flags the home screen for restart when Utility.mRestartHomeScreen is set.
                if (Utility.mRestartHomeScreen) {
                    HomeScreenActivity.mActivitityRestartedFlag = true;
                }
                // Destination order: billing when a cart is ready, then a plain finish for a
                // book-entity launch. Otherwise it opens the home screen with a tab chosen in this
                // order: the passed tab, the default landing tab for course support, My Courses
                // for a particular package, Store for publisher stores, then the default library
                // tab.
                if (mIsCartReady.equals("true")) {
                    Intent intent = new Intent(UserSignUpActivity.this, BillingDetailsActivity.class);
                    startActivity(intent);
                    finish();
                } else if(mBookEntityFlag) {
                    finish();
                } else {
                    Intent intent = new Intent(UserSignUpActivity.this, HomeScreenActivity.class);
                    if(mGoToTab != null) {
                        intent.putExtra("GO_TO_TAB", mGoToTab);
                    } else if (mSession.hasCourseSupport()) {
                        intent.putExtra("GO_TO_TAB", Utility.getDefaultLandingTab(UserSignUpActivity.this));
                    } else if (getString(R.string.packageName).contains("brightpath")) {
                        intent.putExtra("GO_TO_TAB", "My Courses");
                    } else {
                        if(mSession.isPublisherStore()){
                            intent.putExtra("GO_TO_TAB", "Store");
                        } else {
                            intent.putExtra("GO_TO_TAB", Utility.getDefaultLibraryTab(UserSignUpActivity.this));
                        }

                    }
                    startActivity(intent);
                    finish();
                }
            } else if (success.equalsIgnoreCase("400")) {
                // A 400 body starting with "Account exists" gets the localized duplicate-email
                // alert; any other body is shown as sent, or the generic error when it is empty.
                if (msg.startsWith("Account exists")) {
                    Toast.makeText(UserSignUpActivity.this, getString(R.string.email_id_exists_alert), Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(UserSignUpActivity.this, msg.isEmpty() ? getResources().getString(R.string.error_message) : msg, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(UserSignUpActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Closes and drops the current sheet, then runs the full sign-up check again, which sends a
     * new code and shows a fresh sheet; resendOtpFlag makes that sheet hide its resend button.
     */
    @Override
    public void onResendOtpClicked() {

        if(mBottomSheetFragment != null){
            mBottomSheetFragment.getDialog().dismiss();
            mBottomSheetFragment = null;
        }

        resendOtpFlag = true;
        doSignUp(true, false);

    }

    @Override
    public void onSubmitOtpClicked(String sentOtp) {

        // A match re-enters doSignUp with mobile checks off and phoneVerified true, so it goes
        // straight to UserSignUpTask after checking the form again. If no code was received, otp
        // is null and every entry is rejected.
        if (otp != null && otp.equals(sentOtp)) {
            doSignUp(false, true);
        } else {
            Toast.makeText(this, getString(R.string.invalid_otp), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Posts email and phone to the send-OTP endpoint and reports the outcome as a string: "true"
     * when a code was sent, the server's message when the reply's response flag is false, and
     * "false" for a non-200 status.
     */
    private class SendOTPTask extends AsyncTask<String, Void, String> {

        /**
         * Kept for the status text shown once the code is sent.
         */
        String phone;

        @Override
        protected String doInBackground(String... params) {

            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> postParams = new HashMap<String, String>();

            phone = params[0];
            postParams.put("email", params[1]);
            postParams.put("phone", params[0].replaceAll(" ", ""));
            postParams.put("token", "YOUR_SIGNUP_OTP_TOKEN");
            try {
                response = ApiClient.doPostRequest("signup/mobile/sendotp", postParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {

                // The reply has a "response" flag and either an "otp" or an error "message"
                try {
                    JSONObject object = new JSONObject(response.getResponse());
                    // If the reply cannot be parsed after a 200, the exception is logged and the
                    // method still returns "true" with otp unchanged.
                    if (object.getBoolean("response")) {
                        otp = object.getString("otp");
                    } else {
                        return object.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return "true";
            }
            return "false";
        }

        @Override
        protected void onPostExecute(final String success) {
            // Runs on the UI thread. The success branch writes into mBottomSheetFragment directly,
            // relying on verifyMobile having shown it; both failure branches dismiss and drop the
            // sheet before showing a toast.
            if (resendOtpFlag) {
                resendOtpFlag = false;
                mBottomSheetFragment.hideResendButton();
            }
            if (success.equals("true")) {
                mBottomSheetFragment.updateOtpStatus(getString(R.string.otp_sent_on, phone));
            } else if (success.equals("false")) {

                if (mBottomSheetFragment != null && mBottomSheetFragment.getDialog() != null) {
                    mBottomSheetFragment.getDialog().dismiss();
                    mBottomSheetFragment = null;
                }

                Toast.makeText(UserSignUpActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            } else {
                if (mBottomSheetFragment != null && mBottomSheetFragment.getDialog() != null) {
                    mBottomSheetFragment.getDialog().dismiss();
                    mBottomSheetFragment = null;
                }
                Toast.makeText(UserSignUpActivity.this, success, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Registers this device's push id for the user. The path uses the stored push notification id
     * passed in as userId, and the body carries SplashScreenActivity.regid with the second user id
     * when one is set, otherwise the newly logged-in id. Returns the status code as text, which is
     * the NULL_STATUS_CODE value when the request throws.
     */
    private String updatePushNotificationId(String userId, String newUserId) {
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        Map<String, String> postParams = new HashMap<String, String>();

        JSONObject updatedData = new JSONObject();
        try {
            updatedData.put("androidNotificationId", SplashScreenActivity.regid);
            if (mApp.getUserId_2().length() > 0) {
                updatedData.put("userId", mApp.getUserId_2());
            } else {
                updatedData.put("userId", newUserId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        postParams.put("updatedData", updatedData.toString());
        try {
            response = ApiClient.doPostRequest("notification/" + userId +
                    "/edit", postParams);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }

        return "" + response.getStatusCode();
    }

    /**
     * Only empty or whitespace-only input fails; a filled entry clears the error and turns error
     * display off on the layout.
     */
    private boolean validateEmail() {
        String email = mEmail.getText().toString().trim();

        if (email.isEmpty()) {
            mInputLayoutEmail.setError(getString(R.string.valid_email_id_alert));
            requestFocus(mEmail);
            return false;
        } else {
            mInputLayoutEmail.setError(null);
            mInputLayoutEmail.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Same pattern as validateEmail for the name field; it is called only from doSignUp, because
     * the name watcher below matches no switch case.
     */
    private boolean validateName() {
        if (mName.getText().toString().trim().isEmpty()) {
            mInputLayoutName.setError(getString(R.string.valid_name_alert));
            requestFocus(mName);
            return false;
        } else {
            mInputLayoutName.setError(null);
            mInputLayoutName.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Whitespace-only passwords count as empty here, but the untrimmed text is what gets compared
     * and sent.
     */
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

    private boolean validateConfirmPassword() {
        if (mConfirmPassword.getText().toString().trim().isEmpty()) {
            mInputLayoutConfirmPassword.setError(getString(R.string.please_re_enter_password));
            requestFocus(mConfirmPassword);
            return false;
        } else {
            mInputLayoutConfirmPassword.setError(null);
            mInputLayoutConfirmPassword.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * When the view takes focus, the window is set to always show the soft keyboard so the user
     * can correct the field at once.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Re-runs one field's validator after each edit, chosen by the watched view's id.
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

        public void afterTextChanged(Editable editable) {
            // The name field has a watcher but no case here, so its edits pass through without a
            // check.
            switch (view.getId()) {
                case R.id.signup_email:
                    validateEmail();
                    break;

                case R.id.signup_password:
                    validatePassword();
                    break;
                case R.id.confirm_password:
                    validateConfirmPassword();
                    break;
            }
        }
    }
}
