/*
 * Collects buyer details for the items in the shared shopping cart, works out the amount to pay,
 * records a pending transaction on the server, and then opens a payment-gateway screen or, when
 * nothing is owed, goes straight to the post-payment screen. onCreate adds up the cart into
 * mAmount and mTotalWoPromoAmount, builds the form (including checkout fields described by the
 * organisation JSON) and starts a credits lookup. The promo-code task and the credits checkbox
 * then change mAmount in place. The payment button validates the form, saves the edited profile to
 * preferences and runs SavePreTransactionDetailOnServer, whose onPostExecute calls
 * startPaymentActivity. The amount, promo and credit fields are shared by all these steps, and
 * both progress tasks share progressDialog.
 */
package com.galridex.reader.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingDetailsActivity extends AppCompatActivity {

    /**
     * Formats only positive amounts. The pattern always gives two decimals but no forced leading
     * digit, so 1234.5 becomes 1234.50 and 0.5 becomes .50.
     */
    DecimalFormat numberFormat;
    /**
     * Takes focus at start-up and after each promo attempt, so that no input box keeps focus or
     * the keyboard.
     */
    View dummy_view;
    private ApplicationLevel mApp;
    private EditText mEmailEditText;
    private EditText mFirstNameEditText;
    private Toolbar mToolbar;
    private ProgressDialog progressDialog;
    /**
     * Comes from preferences, with the string resource used instead when the stored symbol is
     * empty. It is put in front of every amount shown and passed to the gateway and post-payment
     * screens.
     */
    private String mCurrencySymbol = "";
    private SessionUtility mPrefs;
    private Button mApplyPromoCodeButton;
    private EditText mApplyPromoCode;
    private ShoppingCartFragment mCart;
    /**
     * Read from the organisation settings in onCreate. It only decides whether the promo entry row
     * is shown at start.
     */
    private boolean isPromoCodeSupported = true;
    private LinearLayout mTotalAmountLayout;
    private LinearLayout mOfferAmountLayout;
    private LinearLayout mPromocodeLayout;
    /**
     * Server id of the redeemed promo code. It stays empty until a redemption succeeds and is sent
     * together with the code to the pretransaction and to the next screen.
     */
    private String mPromoCodeId = "";
    /**
     * Holds the typed code with its spaces removed. It is reset to empty when redemption fails, so
     * a non-empty value means a discount is in effect; the pretransaction adds promo fields only
     * in that case.
     */
    private String mPromoCode = "";
    private String mOrderId;
    /**
     * Discount reported by a successful redeem response. It stays 0 when no promo is applied.
     */
    private Double mOfferDiscount = 0D;
    /**
     * Amount to pay right now. It starts as the sum of the cart subtotals, is replaced by the
     * promo total after a redemption, and loses or regains the credit value as credits are
     * toggled. A value of 0 or less skips the gateway entirely.
     */
    private Double mAmount = 0D;
    /**
     * Sum of the cart subtotals, fixed in onCreate. It is the base amount for the credits lookup
     * and for the redeem request, and it is shown as the total before any deduction.
     */
    private Double mTotalWoPromoAmount = 0D;
    private EditText mPhoneEditText;
    private TextInputLayout mInputLayoutBillingEmail;
    private TextInputLayout mInputLayoutName;
    private TextInputLayout mInputLayoutPhoneNumber;
    private TextView mTotalAmountText;
    private TextView mOfferAmountText;
    private TextView mPayableAmountText;
    private TextView mPromoCodeMessageText;
    /**
     * When true, the payment button also checks phone length. It accepts 10 characters without a
     * +91 prefix, or 13 characters with it.
     */
    private boolean isTenDigitValidation = false;
    /**
     * Working copy of the stored user JSON. Checkout edits are written into it, it is saved to
     * preferences, and it is then posted as the profile before the pretransaction.
     */
    private JSONObject userData;
    /**
     * Set when at least one checkout field was inflated, so that the payment button knows it must
     * read those dynamic views back.
     */
    private boolean mCustomFieldFlag = false;
    /**
     * Today's date, captured each time a date field is tapped, so that the picker opens on the
     * current day.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private LinearLayout mInnerContainer;
    private LinearLayout mGSTLayout;
    private EditText mGstinName;
    private EditText mGstinNumber;
    private EditText mGstinAddress;
    private CheckBox mGSTINCheckbox;
    private TextView mInstructionLabelTextView;
    private LinearLayout mCreditsContainer;
    private CheckBox mCreditsCheckBox;
    private TextView mCreditsValueText;
    private TextView mCreditsLabelText;
    /**
     * Credit count from the applicable-credits endpoint. It is shown in the credits label and sent
     * as creditsUsed.
     */
    private long mCreditsApplicable = 0;
    /**
     * Money value of the applicable credits. This is the amount that is subtracted from, or added
     * back to, mAmount.
     */
    private double mCreditsValue = 0;
    /**
     * True while the credit value is deducted from mAmount. The pretransaction includes credit
     * fields only when this is set and the value is positive.
     */
    private boolean isCreditsUsed = false;
    /**
     * Kept so that a new lookup can cancel the previous one before it starts.
     */
    private GetApplicableCredits mGetApplicableCredits;
    /**
     * Taken from the response's monetaryValue field, with "1" as the default. It is formatted into
     * the credit remark together with the currency symbol.
     */
    private String mCreditsRemark;
    private TextView mCreditsRemarkText;
    private String mCurrencyCode;
    private LinearLayout mStateLayout;
    private Spinner mStatesSpinner;
    /**
     * State chosen in the spinner. It is set only when the currency is INR and a real state is
     * picked, and it is then sent as the place of supply.
     */
    private String mGstState;
    /**
     * Read only when preferences say a country code is required. It stays null otherwise, which
     * leaves it out of the transaction and out of the gateway extras.
     */
    private String mCountryCode;
    /**
     * Gateway key read in onCreate. When it is null or empty, payment stops with an alert.
     * startPaymentActivity picks the target screen from its value.
     */
    private String paymentGateway;
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_details2);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.billing_details));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);

        mCurrencySymbol = mPrefs.getCurrencySymbol();
        if (mCurrencySymbol.isEmpty())
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);

        mCurrencyCode = mPrefs.getCurrencyCode();

        // Course-platform builds keep the gateway in their own preference, while other builds read
        // it from the organisation info.
        if(mPrefs.isCoursePlatform()){
            paymentGateway = mPrefs.getPaymentGateway();
        } else{
            paymentGateway = mPrefs.getOrganizationInfoByString("paymentGateway");
        }
        isPromoCodeSupported = mPrefs.getBooleanFromOrgByTag("promoCodeSupport");
        dummy_view = findViewById(R.id.dummy_view);
        mEmailEditText = findViewById(R.id.billing_email);
        mFirstNameEditText = findViewById(R.id.first_name);
        mApplyPromoCode = findViewById(R.id.discount_coupon_editText);
        mApplyPromoCodeButton = findViewById(R.id.apply_discount_coupon_button);
        mTotalAmountText = findViewById(R.id.total_amount_text);
        mOfferAmountText = findViewById(R.id.offer_amount_text);
        mPayableAmountText = findViewById(R.id.total_payable_amount_text);
        mPromoCodeMessageText = findViewById(R.id.promo_code_message);
        mInstructionLabelTextView = findViewById(R.id.instruction_label);

        mTotalAmountLayout = findViewById(R.id.total_amount_layout);
        mOfferAmountLayout = findViewById(R.id.offer_amount_layout);
        mPromocodeLayout = findViewById(R.id.promocode_layout);

        mPhoneEditText = findViewById(R.id.phone_number);
        mGSTLayout = findViewById(R.id.gstin_layout);
        mInnerContainer = findViewById(R.id.inner_container);
        mCreditsContainer = findViewById(R.id.credits_container);
        mCreditsValueText = findViewById(R.id.credits_amount);
        mCreditsLabelText = findViewById(R.id.credits_label);
        mCreditsCheckBox = findViewById(R.id.credits_checkbox);
        mGstinName = findViewById(R.id.gstin_name);
        mGstinNumber = findViewById(R.id.gstin_number);
        mGstinAddress = findViewById(R.id.gstin_address);
        mCreditsRemarkText = findViewById(R.id.credits_remarks);
        mStateLayout = findViewById(R.id.states_list_container);
        mStatesSpinner = findViewById(R.id.state_spinner);
        Button paymentButton = findViewById(R.id.payment_button);
        mGSTINCheckbox = findViewById(R.id.gstin_checkbox);

        final ViewFlipper viewFlipper = findViewById(R.id.view_flipper);
        Button nextButton = findViewById(R.id.next_button);
        Button prevButton = findViewById(R.id.prev_button);
        // The two buttons page the flipper forward and back. Each one sets matching slide
        // animations before it switches the page, so the direction of the slide follows the
        // button.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlipper.setInAnimation(BillingDetailsActivity.this, R.anim.slide_in_right);
                viewFlipper.setOutAnimation(BillingDetailsActivity.this, R.anim.slide_out_left);
                viewFlipper.showNext();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlipper.setInAnimation(BillingDetailsActivity.this, android.R.anim.slide_in_left);
                viewFlipper.setOutAnimation(BillingDetailsActivity.this, android.R.anim.slide_out_right);
                viewFlipper.showPrevious();
            }
        });

        mInputLayoutBillingEmail = findViewById(R.id.input_layout_billing_email);
        mInputLayoutName = findViewById(R.id.input_layout_first_name);
        mInputLayoutPhoneNumber = findViewById(R.id.input_layout_phone_number);
        // Each watcher reruns the matching validator on every edit, which shows or clears that
        // field's error as the user types.
        mFirstNameEditText.addTextChangedListener(new MyTextWatcher(mFirstNameEditText));
        mEmailEditText.addTextChangedListener(new MyTextWatcher(mEmailEditText));
        mPhoneEditText.addTextChangedListener(new MyTextWatcher(mPhoneEditText));
        // GST details are offered only when the organisation enables them. The checkbox only
        // toggles the three company fields; the payment button checks those fields only while the
        // box is checked.
        if(mPrefs.getBooleanFromOrgByTag("invoiceUserGSTSupport")){
            mGSTLayout.setVisibility(View.VISIBLE);
            mGSTINCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox)v;
                    if(checkBox.isChecked()){
                        mGstinName.setVisibility(View.VISIBLE);
                        mGstinNumber.setVisibility(View.VISIBLE);
                        mGstinAddress.setVisibility(View.VISIBLE);
                    } else{
                        mGstinName.setVisibility(View.GONE);
                        mGstinNumber.setVisibility(View.GONE);
                        mGstinAddress.setVisibility(View.GONE);
                    }
                }
            });

        } else{
            mGSTLayout.setVisibility(View.GONE);
        }

        // Adds up the item subtotals as doubles. For example, subtotals "499" and "250.50" give
        // 749.5, which becomes both the payable amount and the pre-promo total.
        mCart = ShoppingCartFragment.getInstance();
        if (mCart.getCartItems().size() > 0) {
            for (ShoppingCartOrderEntity entity : mCart.getCartItems()) {
                mAmount = mAmount + Double.parseDouble(entity.getSubTotal());
            }
            mTotalWoPromoAmount = mAmount;
        } else {
            // finish() only schedules the close, so the rest of onCreate still runs with both
            // amounts left at 0.
            Toast.makeText(BillingDetailsActivity.this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
            finish();
        }

        if (isPromoCodeSupported) {
            mPromocodeLayout.setVisibility(View.VISIBLE);
        } else {
            mPromocodeLayout.setVisibility(View.GONE);
        }
        // The discount and total rows stay hidden until a promo result or a credits result fills
        // them in.
        mOfferAmountLayout.setVisibility(View.GONE);
        mTotalAmountLayout.setVisibility(View.GONE);

        if(mPrefs.isCoursePlatform()){
            mInstructionLabelTextView.setText(getResources().getString(R.string.succesful_purchase_remark_courses));
        } else
            mInstructionLabelTextView.setText(getResources().getString(R.string.succesful_purchase_remark));
        // Must be created before setPayableAmountText runs, because that method uses it for
        // positive amounts.
        numberFormat = new DecimalFormat("#.00");
        setPayableAmountText();

        dummy_view.requestFocus();
        //User Profile before update
        mEmailEditText.setText(mPrefs.getUseremailWithoutAlias());
        mEmailEditText.setFocusable(false);
        final String userPhone = mPrefs.getUserInfoByStringKey("phone");
        mPhoneEditText.setText(userPhone);
        // A build whose package-name resource contains this substring turns on the phone-length
        // rule.
        if (getResources().getString(R.string.packageName).contains("vidyalankar"))
            isTenDigitValidation = true;
        // A verified phone number is locked only when the organisation also requires mobile
        // verification.
        if(mPrefs.getBooleanFromOrgByTag("userMobileVerify") && mPrefs.getBooleanFromUserJson("phoneVerified"))
            mPhoneEditText.setEnabled(false);
        mFirstNameEditText.setText(mPrefs.getUserInfoByStringKey("fname"));
        final TextView msgTextView = (TextView)findViewById(R.id.checkout_message);
        String checkoutMessage = mPrefs.getOrganizationInfoByString("msgOnCheckout");
        // Without a configured checkout message, the text view keeps its layout text.
        if(!checkoutMessage.isEmpty())
            msgTextView.setText(checkoutMessage);

        try {
            userData = new JSONObject(mPrefs.getUser());
            JSONObject jsonObject = mPrefs.getOrgResponseJson();
            // Builds one input for each checkout profile field. The phone key is skipped because
            // the fixed phone box already covers it. Each view is tagged with its field key so the
            // payment button can find it again with findViewWithTag.
            if (jsonObject.has("userProfileFields")) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray userProfileArray = jsonObject.getJSONArray("userProfileFields");
                // These layout params are shared by every inflated spinner and text box. Radio
                // groups get their own params below.
                ViewGroup.LayoutParams lparams = new LinearLayout.LayoutParams(Utility.pixelsToDip(this, getResources().getInteger(R.integer.login_screen_editbox_width)), Utility.pixelsToDip(this, 40));
                ((LinearLayout.LayoutParams) lparams).setMargins(0, 25, 0, 0);
                for (byte inflatIndex = 0; inflatIndex < userProfileArray.length(); inflatIndex++) {
                    JSONObject userObject = userProfileArray.getJSONObject(inflatIndex);
                    if (userObject.optBoolean("isPartOfCheckout", false) && !userObject.getString("key").equalsIgnoreCase("phone")) {
                        mCustomFieldFlag = true;
                        // A list field becomes a spinner filled from the field's listValues, with
                        // its display name passed to the helper as well. At payment, an entry
                        // equal to the display name counts as no choice.
                        if (userObject.has("type") &&  userObject.getString("type").equalsIgnoreCase("list")) {
                            LinearLayout spinnerContainer = (LinearLayout) inflater.inflate(R.layout.dynamic_spinner, null);
                            spinnerContainer.setLayoutParams(lparams);
                            final Spinner spinner = (Spinner) spinnerContainer.findViewById(R.id.list_spinner);
                            spinner.setTag(userObject.getString("key"));
                            JSONArray listDataArray = userObject.getJSONArray("listValues");
                            List<String> spinnerArray = Utility.getSpinnerData(userObject.getString("displayName"),listDataArray);
                            ArrayAdapter adapter = new ArrayAdapter(this ,android.R.layout.simple_spinner_item, spinnerArray);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(adapter);
                            // Preselects the value saved in the profile, at the index the helper
                            // returns for it.
                            if(userData.has(userObject.getString("key"))) {
                                int spinnerPos = Utility.geIndexOfItemInList(userData.getString(userObject.getString("key")), spinnerArray);
                                spinner.setSelection(spinnerPos);
                            }
                            mInnerContainer.addView(spinnerContainer);
                        } else if (userObject.has("type") &&  userObject.getString("type").equalsIgnoreCase("radio")) {
                            LinearLayout radioButtonContainer = (LinearLayout) inflater.inflate(R.layout.dynamic_radio_button_container, null);
                            ViewGroup.LayoutParams radioButtonLayoutParam = new LinearLayout.LayoutParams(Utility.pixelsToDip(this, getResources().getInteger(R.integer.login_screen_editbox_width)), ViewGroup.LayoutParams.WRAP_CONTENT);
                            ((LinearLayout.LayoutParams) radioButtonLayoutParam).setMargins(0, 25, 0, 20);
                            radioButtonContainer.setLayoutParams(radioButtonLayoutParam);
                            TextView radioLabel = (TextView)radioButtonContainer.findViewById(R.id.radio_button_label);
                            radioLabel.setText(userObject.getString("displayName"));
                            RadioGroup rg = (RadioGroup)radioButtonContainer.findViewById(R.id.radio_group);
                            rg.setTag(userObject.getString("key"));
                            boolean isPrevSet = false;
                            if (userData.has(userObject.getString("key")))
                                isPrevSet = true;
                            JSONArray listDataArray = userObject.getJSONArray("listValues");
                            for (byte index = 0; index < listDataArray.length(); index++) {
                                RadioButton radioButton = new RadioButton(this);
                                // Generated ids let the group report its checked button through
                                // getCheckedRadioButtonId when the form is submitted.
                                radioButton.setId(View.generateViewId());
                                radioButton.setText(listDataArray.getString(index));
                                // The button whose text matches the saved value, ignoring case,
                                // starts checked.
                                if (isPrevSet && listDataArray.getString(index).equalsIgnoreCase(userData.getString(userObject.getString("key"))))
                                    radioButton.setChecked(true);
                                rg.addView(radioButton);
                            }
                            mInnerContainer.addView(radioButtonContainer);
                        } else {
                            // Any other type becomes a plain text box. Note that getString throws
                            // JSONException when a field has no type; the outer catch absorbs it,
                            // which leaves the remaining fields and the state setup undone.
                            EditText viewEdit = (EditText) inflater.inflate(R.layout.dynamic_edit_text, null);
                            viewEdit.setLayoutParams(lparams);
                            viewEdit.setTag(userObject.getString("key"));

                            if(userObject.getString("type").equalsIgnoreCase("number"))
                                viewEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                            else
                                viewEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                            // A saved non-empty value fills the box. Otherwise the display name is
                            // used as a hint, so an untouched box still reads as empty at payment.
                            if (userData.has(userObject.getString("key")) && !userData.getString(userObject.getString("key")).isEmpty())
                                viewEdit.setText(userData.getString(userObject.getString("key")));
                            else
                                viewEdit.setHint(userObject.getString("displayName"));
                            // Date fields are made non-focusable, so a tap opens the picker
                            // instead of the keyboard.
                            if(userObject.getString("type").equalsIgnoreCase("date")) {
                                viewEdit.setFocusable(false);
                                viewEdit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        final Calendar c = Calendar.getInstance();
                                        mYear = c.get(Calendar.YEAR);
                                        mMonth = c.get(Calendar.MONTH);
                                        mDay = c.get(Calendar.DAY_OF_MONTH);

                                        DatePickerDialog datePickerDialog = new DatePickerDialog(BillingDetailsActivity.this,
                                                new DatePickerDialog.OnDateSetListener() {

                                                    @Override
                                                    public void onDateSet(DatePicker view, int year,
                                                                          int monthOfYear, int dayOfMonth) {
                                                        // Pads the month and day to two digits. The picker's
                                                        // month is zero-based, so month index 2 and day 5
                                                        // give 03 and 05, and the text becomes year-03-05.
                                                        String dateMonth = null;
                                                        String dateDay = null;
                                                        if ((monthOfYear+1) < 10) {
                                                            dateMonth = "0" + (monthOfYear+1);
                                                        } else
                                                            dateMonth = String.valueOf((monthOfYear+1));

                                                        if (dayOfMonth < 10)
                                                            dateDay = "0" + dayOfMonth + "";
                                                        else
                                                            dateDay = dayOfMonth + "";

                                                        viewEdit.setText(year + "-" + dateMonth + "-" + dateDay);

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
            // State selection applies only to INR. A saved gstState is preselected through
            // getStateIndex, which falls back to the first entry when no state matches.
            if (mCurrencyCode.equals("INR")) {
                mStateLayout.setVisibility(View.VISIBLE);
                if(userData.has("gstState"))
                    mStatesSpinner.setSelection(getStateIndex(userData.getString("gstState")));
            } else
                mStateLayout.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Read only when required, so mCountryCode stays null otherwise.
        if (mPrefs.isCountryCodeRequired())
            mCountryCode = mPrefs.getCountryCode();

        // The first credits lookup uses the pre-promo total. When its value is positive, its
        // result is subtracted from mAmount.
        getApplicableCredits();
        mCreditsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling credits changes mAmount by the credit value in place. For example, 500
                // with a credit of 50 shows 450 when checked and 500 again when cleared.
                CheckBox creditsCheckBox = (CheckBox)v;
                if(creditsCheckBox.isChecked()) {
                    mAmount = mAmount - mCreditsValue;
                    isCreditsUsed = true;
                } else {
                    mAmount = mAmount + mCreditsValue;
                    isCreditsUsed = false;
                }
                setPayableAmountText();
            }
        });

        mApplyPromoCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mView) {

                // Spaces are removed before the code is length-checked and placed in the redeem
                // URL.
                mPromoCode = mApplyPromoCode.getText().toString().replaceAll(" ", "");
                if (mPromoCode.length() > 0) {
                    if (Utility.isInternetConnected(BillingDetailsActivity.this)) {
                        // Hides the keyboard for whichever view has focus before the request
                        // starts.
                        View view = BillingDetailsActivity.this.getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) BillingDetailsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        applyCoupon();
                    } else
                        Toast.makeText(BillingDetailsActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(BillingDetailsActivity.this, getString(R.string.enter_coupon_code), Toast.LENGTH_LONG).show();
                }
            }
        });

        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mView) {

                // Without a configured gateway, nothing is validated and only the alert is shown.
                if(paymentGateway != null && !paymentGateway.isEmpty()) {
                    boolean isValid = false;

                    String emailID = mEmailEditText.getText().toString();
                    String phoneNumber = mPhoneEditText.getText().toString();
                    String customField = "";
                    phoneNumber = phoneNumber.replaceAll(" ", "");
                    // Here isValid being true means the phone length breaks the rule. For example,
                    // "98765 43210" becomes 9876543210, has length 10 and passes, while 12345 sets
                    // the flag.
                    if (isTenDigitValidation)
                        isValid = (!phoneNumber.startsWith("+91") && phoneNumber.length() != 10) || (phoneNumber.startsWith("+91") && phoneNumber.length() != 13);

                    // The checks run in this order: phone length, email format, then non-empty
                    // phone. The first one that fails shows its error, takes focus and stops.
                    if (isValid) {
                        mInputLayoutPhoneNumber.setError(getString(R.string.valid_10_digit_phone_number_alert));
                        requestFocus(mPhoneEditText);
                    } else if (!Utility.isValidEmail(emailID)) {
                        mInputLayoutBillingEmail.setError(getString(R.string.valid_email_id_alert));
                        requestFocus(mEmailEditText);
                    } else if (phoneNumber.isEmpty()) {
                        mInputLayoutPhoneNumber.setError(getString(R.string.valid_phone_number_alert));
                        requestFocus(mPhoneEditText);
                    } else {
                        try {
                            // The raw box text, spaces included, is stored as the profile phone.
                            userData.put("phone", mPhoneEditText.getText().toString());
                            userData.put("fname", mFirstNameEditText.getText().toString());
                            if (mCustomFieldFlag) {
                                JSONObject jsonObject = mPrefs.getOrgResponseJson();
                                JSONArray userProfileArray = jsonObject.getJSONArray("userProfileFields");
                                // Walks the same field list with the same filter as onCreate, so
                                // each key finds the view it tagged there. An empty box, a spinner
                                // still on its display-name entry, or a group with nothing checked
                                // adds that field's name to the missing list.
                                for (byte inflatIndex = 0; inflatIndex < userProfileArray.length(); inflatIndex++) {
                                    JSONObject userObject = userProfileArray.getJSONObject(inflatIndex);
                                    if (userObject.optBoolean("isPartOfCheckout", false) && !userObject.getString("key").equalsIgnoreCase("phone")) {
                                        View view = mInnerContainer.findViewWithTag(userObject.getString("key"));
                                        if (view != null && view instanceof EditText) {
                                            EditText editText = (EditText) view;
                                            if(editText.getText().length() >0)
                                                userData.put(userObject.getString("key"), editText.getText());
                                            else
                                                customField = customField + ", " + userObject.getString("displayName");
                                        } else if (view != null && view instanceof Spinner) {
                                            Spinner spinner = (Spinner) view;
                                            if(spinner.getSelectedItem().toString().equalsIgnoreCase(userObject.getString("displayName")))
                                                customField = customField + ", " + userObject.getString("displayName");
                                            else
                                                userData.put(userObject.getString("key"), spinner.getSelectedItem().toString());
                                        } else if (view != null && view instanceof RadioGroup) {
                                            RadioGroup r1 = (RadioGroup) view;
                                            int selctedId = r1.getCheckedRadioButtonId();
                                            RadioButton radioButton = (RadioButton) r1.findViewById(selctedId);
                                            if(radioButton != null)
                                                userData.put(userObject.getString("key"),radioButton.getText().toString());
                                            else
                                                customField = customField + ", " + userObject.getString("displayName");
                                        }
                                    }
                                }
                                // The list is built like ", City, Gender". substring(1) drops only
                                // the leading comma, giving " City, Gender" for the message. The
                                // method returns before anything is saved.
                                if (customField.length() != 0) {
                                    String message = getString(R.string.please_enter_post_parameter, customField.substring(1, customField.length()));
                                    Utility.alertdialog(BillingDetailsActivity.this, getString(R.string.error), message);
                                    return;
                                }
                            }
                            if(mCurrencyCode.equals("INR")) {
                                // The "*Select State" entry counts as no selection and blocks
                                // payment.
                                if(mStatesSpinner.getSelectedItem().toString().equalsIgnoreCase("*Select State")) {
                                    Utility.alertdialog(BillingDetailsActivity.this, getString(R.string.error), getString(R.string.valid_state_alert));
                                    return;
                                } else {
                                    mGstState = mStatesSpinner.getSelectedItem().toString();
                                    userData.put("gstState", mGstState);
                                }
                            }
                            // Saved locally before the GST checks, so the edits persist even when
                            // a GST check stops payment. A JSON error caught below skips the rest
                            // of this save, but payment goes on.
                            mPrefs.saveUserInPrefs(userData.toString());
                        } catch (JSONException e) {
                        }
                        // The GST fields are checked in the order number, name, address. The first
                        // empty one shows a toast and stops payment.
                        if(mPrefs.getBooleanFromOrgByTag("invoiceUserGSTSupport") && mGSTINCheckbox.isChecked()){
                            if(!mGstinNumber.getText().toString().isEmpty()) {
                                if(!mGstinName.getText().toString().isEmpty()) {
                                    if(!mGstinAddress.getText().toString().isEmpty()) {

                                    } else {
                                        Toast.makeText(BillingDetailsActivity.this, getString(R.string.valid_company_address_alert), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                } else {
                                    Toast.makeText(BillingDetailsActivity.this, getString(R.string.valid_company_name_alert), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } else {
                                Toast.makeText(BillingDetailsActivity.this, getString(R.string.valid_gstin_alert), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // A fresh order id is created for each attempt. It goes into the
                        // pretransaction and is passed on to the next screen.
                        mOrderId = Utility.createOrderID();
                        new SavePreTransactionDetailOnServer().execute();
                    }
                } else {
                    Utility.alertdialog(BillingDetailsActivity.this, getString(R.string.error), getString(R.string.no_payment_gateway_alert));
                }
            }
        });
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Billing Detail Screen");
        // Logs the opening of this screen as a level-start event in Firebase Analytics.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Countly session tracking runs only when the helper enables it. onStop ends the session
        // before calling super.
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
     * Positive amounts use numberFormat. Zero or negative values show the raw Double text, so 0
     * appears as the symbol followed by 0.0, and -20 as the symbol followed by -20.0.
     */
    private void setPayableAmountText() {
        if (mAmount > 0) {
            mPayableAmountText.setText(mCurrencySymbol + numberFormat.format(mAmount));
        } else {
            mPayableAmountText.setText(mCurrencySymbol + mAmount);
        }
    }

    /**
     * Returns the index of the first state name that matches, ignoring case, or 0 when none
     * matches.
     */
    private int getStateIndex(String stateName) {
        String[] stateList = getResources().getStringArray(R.array.state_list);
        for(byte i=0; i<stateList.length; i++)
            if(stateList[i].equalsIgnoreCase(stateName))
                return i;
            return 0;
    }

    public void onPause() {
        super.onPause();
        // Dismisses the dialog but keeps the reference, so a task started later reuses this same
        // dialog object.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        progressDialog = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated here. The up arrow is handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home arrow behaves like the back button.
        if (id == android.R.id.home) {

            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any lookup still running, so that only the newest one can change the amounts; a
     * cancelled AsyncTask does not reach onPostExecute. Using the thread pool keeps this lookup
     * from queuing behind serial tasks.
     */
    private void getApplicableCredits() {

        if (mGetApplicableCredits != null) {
            mGetApplicableCredits.cancel(true);
        }
        mGetApplicableCredits = new GetApplicableCredits();
        mGetApplicableCredits.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Redeems mPromoCode against the cart in the background. On success it replaces mAmount with
     * the server total, fetches credits again for that total, and updates the amount rows.
     */
    private void applyCoupon() {
        new AsyncTask<Void, Void, String>() {
            String res = "";
            boolean isCoupanSuccessFull = false;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is created lazily, and its message is set only at creation. That is
                // why each task sets the field to null after dismissing, so the next task creates
                // a dialog with its own message.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(BillingDetailsActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.applying_coupon));

                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                // Starts with the null-status response, so a status check fails until a real
                // request has replaced it.
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> postParams = new HashMap<>();
                JSONArray itemArray = new JSONArray();
                try {
                    for (ShoppingCartOrderEntity entity : mCart.getCartItems()) {
                        // Package items are sent with their book and assessment lists merged into
                        // the item JSON. Any failed fetch returns "false" before the redeem call.
                        if (entity.getItemType().equals("packages")) {

                            serviceResponse = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/books", postParams);
                            // A 200 response whose body is one of the two session-error strings is
                            // treated as a failure.
                            if (serviceResponse.getStatusCode() == 200 && !serviceResponse.getResponse().toString().equals("Session time out") && !serviceResponse.getResponse().toString().equals("Auth token do not match")) {
                                JSONObject bookResponse = new JSONObject(serviceResponse.getResponse());
                                JSONArray dataArray = bookResponse.getJSONArray("data");

                                JSONObject json = new JSONObject(entity.getItemJsonObject());
                                json.put("books", dataArray);

                                serviceResponse = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/assessments", postParams);
                                if (serviceResponse.getStatusCode() == 200) {
                                    bookResponse = new JSONObject(serviceResponse.getResponse());
                                    dataArray = bookResponse.getJSONArray("data");
                                    json.put("assessments", dataArray);

                                    itemArray.put(json);
                                } else
                                    return "false";
                            } else
                                return "false";
                        } else {
                            itemArray.put(new JSONObject(entity.getItemJsonObject()));
                        }
                    }
                    // The redeem request sends the pre-promo total, not the current mAmount, so
                    // credits already deducted do not affect the discount.
                    postParams.put("itemsData", itemArray.toString());
                    postParams.put("amount", mTotalWoPromoAmount.toString());
                    postParams.put("currencyCode", mCurrencyCode);
                    serviceResponse = ApiClient.doPostRequest("promocodes/" + mPromoCode + "/redeem", postParams);
                    // The body is parsed before the status is checked. A body that isn't JSON
                    // throws, which leaves res empty and the success flag false.
                    JSONObject promocodeResponse = new JSONObject(serviceResponse.getResponse());
                    if (serviceResponse.getStatusCode() == 200) {
                        if (promocodeResponse.optBoolean("valid", false)) {
                            mPromoCodeId = promocodeResponse.getString("_id");
                            // mAmount is overwritten with the promo total, which drops any earlier
                            // credit deduction. Credits are then fetched again for the new total.
                            // For example, a total of 1000 with a promo total of 900 and a credit
                            // of 50 ends at 850 after onPostExecute.
                            mAmount = promocodeResponse.getDouble("total");
                            mOfferDiscount = promocodeResponse.getDouble("discount");
                            isCoupanSuccessFull = true;
                            res = getResources().getString(R.string.promocode_success_msg);
                            postParams.clear();
                            postParams.put("amount", mAmount.toString());
                            postParams.put("currencyCode", mCurrencyCode);
                            serviceResponse = ApiClient.doGetRequest("transactions/credits/applicable/get", postParams);
                            if(serviceResponse.getStatusCode() == 200) {
                                JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                                mCreditsApplicable = jsonObject.getLong("creditsApplicable");
                                mCreditsValue = jsonObject.getDouble("creditsValue");
                                mCreditsRemark = jsonObject.optString("monetaryValue", "1");
                            } else {
                                // A failed credits lookup zeroes the credit values, so
                                // onPostExecute hides the credit row.
                                mCreditsApplicable = 0;
                                mCreditsValue = 0;
                                mCreditsRemark = "1";
                            }
                        } else {
                            isCoupanSuccessFull = false;
                            res = promocodeResponse.optString("error", getResources().getString(R.string.error_message));
                        }
                    } else {
                        isCoupanSuccessFull = false;
                        res = getResources().getString(R.string.error_message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // After an exception, res keeps whatever was set before the failure, often the
                // empty string.
                return res;
            }

            @Override
            protected void onPostExecute(String res) {
                super.onPostExecute(res);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // The returned string is shown as is: the success text, the server's error, or
                // "false" from an early return. The colour is red unless the success flag was set.
                mPromoCodeMessageText.setText(res);
                if (isCoupanSuccessFull) {
                    mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalWoPromoAmount));
                    mOfferAmountText.setText(mCurrencySymbol + numberFormat.format(mOfferDiscount));
                    mPromoCodeMessageText.setTextColor(getResources().getColor(R.color.galridex_green));
                    // The promo row is hidden after a success, so only one code can be applied on
                    // this screen.
                    mPromocodeLayout.setVisibility(View.GONE);
                    mOfferAmountLayout.setVisibility(View.VISIBLE);
                    mTotalAmountLayout.setVisibility(View.VISIBLE);
                    // Deducts the credit value that was fetched again from the new promo total,
                    // and ticks the checkbox to match.
                    if (mCreditsValue > 0) {
                        isCreditsUsed = true;
                        mAmount = mAmount - mCreditsValue;
                        mCreditsValueText.setText(mCurrencySymbol+mCreditsValue);
                        mCreditsCheckBox.setChecked(true);
                        mCreditsLabelText.setText(getString(R.string.credits_applicable, mCreditsApplicable));
                        mCreditsRemarkText.setText(getResources().getString(R.string.credit_remark, mCurrencySymbol, mCreditsRemark));
                        mCreditsRemarkText.setVisibility(View.VISIBLE);
                        mCreditsContainer.setVisibility(View.VISIBLE);
                        mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalWoPromoAmount));
                        mTotalAmountLayout.setVisibility(View.VISIBLE);
                    } else {
                        isCreditsUsed = false;
                        mCreditsContainer.setVisibility(View.GONE);
                        mCreditsRemarkText.setVisibility(View.GONE);
                    }
                    setPayableAmountText();
                } else {
                    // Clearing the code keeps the pretransaction and the gateway extras free of
                    // promo data.
                    mPromoCode = "";
                    mPromoCodeMessageText.setTextColor(getResources().getColor(R.color.red));
                }
                // Either way, the input is cleared and focus moves to the dummy view.
                mApplyPromoCode.setText("");
                mApplyPromoCode.clearFocus();
                dummy_view.requestFocus();
                mPromoCodeMessageText.setVisibility(View.VISIBLE);

            }
        }.execute(null, null, null);
    }

    /**
     * Only checks that the email is non-empty after trimming; the format is checked at payment. On
     * success the error is cleared and disabled so the layout drops the error space.
     */
    private boolean validateEmail() {
        String email = mEmailEditText.getText().toString().trim();

        if (email.isEmpty()) {
            mInputLayoutBillingEmail.setError(getString(R.string.valid_email_id_alert));
            requestFocus(mEmailEditText);
            return false;
        } else {
            mInputLayoutBillingEmail.setError(null);
            mInputLayoutBillingEmail.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Flags an empty or whitespace-only name. The payment button does not call this method, so it
     * only drives the inline error while typing.
     */
    private boolean validateFirstName() {
        if (mFirstNameEditText.getText().toString().trim().isEmpty()) {
            mInputLayoutName.setError(getString(R.string.valid_name_alert));
            requestFocus(mFirstNameEditText);
            return false;
        } else {
            mInputLayoutName.setError(null);
            mInputLayoutName.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Flags an empty or whitespace-only phone while typing. The payment button runs its own empty
     * check after removing spaces.
     */
    private boolean validatePhone() {
        if (mPhoneEditText.getText().toString().trim().isEmpty()) {
            mInputLayoutPhoneNumber.setError(getString(R.string.valid_phone_number_alert));
            requestFocus(mPhoneEditText);
            return false;
        } else {
            mInputLayoutPhoneNumber.setError(null);
            mInputLayoutPhoneNumber.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The keyboard is forced visible only when the view actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Strips every character except ASCII letters, digits and spaces from the first item's title,
     * then cuts it to 90 characters. For example, "C++ Basics!" with three items gives "C Basics +
     * 2", and a title left blank gives the fixed fallback. Throws JSONException on an empty array.
     */
    private String getProductInfo(JSONArray itemArray) throws JSONException {
        StringBuilder productInfo = new StringBuilder();
        // Cart items hold the store's product JSON, whose title is galridex:resource.galridex:title.
        JSONObject first = itemArray.getJSONObject(0);
        String packageTitle = (first.has("title") ? first.getString("title") : first.getJSONObject("galridex:resource").optString("galridex:title")).replaceAll("[^A-Za-z0-9 ]", "");
        productInfo.append(packageTitle.length() > 90 ? packageTitle.substring(0, 90) : packageTitle);
        if (productInfo.toString().trim().isEmpty())
            productInfo.append("Online Course Payment");
        else if (itemArray.length() > 1) {
            int books = itemArray.length() - 1;
            productInfo.append(" + " + books);
        }
        return productInfo.toString();
    }

    /**
     * Every gateway screen gets the same extras. TOTAL_PAYABLE_AMOUNT is mAmount after promo and
     * credits, and PHONE_NUMBER has its spaces removed.
     */
    private void startPaymentActivity(String productInfo) {
        String emailID = mEmailEditText.getText().toString();
        String firstName = mFirstNameEditText.getText().toString();
        String phoneNumber = mPhoneEditText.getText().toString();
        phoneNumber = phoneNumber.replaceAll(" ", "");
            if (paymentGateway != null && paymentGateway.length() > 0) {
                // This first comparison uses equals, so only an exact-case value matches it. The
                // later comparisons ignore case.
                if (paymentGateway.equals("payumoney")) {
                    Intent payuIntent = new Intent(BillingDetailsActivity.this, PayuActivity.class);
                    payuIntent.putExtra("ORDER_ID", mOrderId);
                    payuIntent.putExtra("EMAIL_ID", emailID);
                    payuIntent.putExtra("NAME", firstName);
                    payuIntent.putExtra("PHONE_NUMBER", phoneNumber);
                    payuIntent.putExtra("PROMO_CODE", mPromoCode);
                    payuIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    payuIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                    payuIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                    payuIntent.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
                    payuIntent.putExtra("PRODUCT_INFO", productInfo);
                    startActivity(payuIntent);
                } else if(paymentGateway.equalsIgnoreCase("payuza")) {
                    Intent intent = new Intent(BillingDetailsActivity.this, PayuZaActivity.class);
                    intent.putExtra("ORDER_ID", mOrderId);
                    intent.putExtra("EMAIL_ID", emailID);
                    intent.putExtra("NAME", firstName);
                    intent.putExtra("PHONE_NUMBER", phoneNumber);
                    intent.putExtra("PROMO_CODE", mPromoCode);
                    intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                    intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                    intent.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
                    intent.putExtra("PRODUCT_INFO", productInfo);
                    startActivity(intent);
                } else if (paymentGateway.equalsIgnoreCase("razorpay")) {
                    Intent intent = new Intent(BillingDetailsActivity.this, RazorPayActivity.class);
                    intent.putExtra("ORDER_ID", mOrderId);
                    intent.putExtra("EMAIL_ID", emailID);
                    intent.putExtra("NAME", firstName);
                    intent.putExtra("PHONE_NUMBER", phoneNumber);
                    intent.putExtra("PROMO_CODE", mPromoCode);
                    intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                    intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                    intent.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
                    intent.putExtra("PRODUCT_INFO", productInfo);
                    startActivity(intent);
                } else if (paymentGateway.equalsIgnoreCase("paytm")) {
                    Intent intent = new Intent(BillingDetailsActivity.this, PaytmActivity.class);
                    intent.putExtra("ORDER_ID", mOrderId);
                    intent.putExtra("EMAIL_ID", emailID);
                    intent.putExtra("NAME", firstName);
                    intent.putExtra("PHONE_NUMBER", phoneNumber);
                    intent.putExtra("PROMO_CODE", mPromoCode);
                    intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                    intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                    intent.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
                    intent.putExtra("PRODUCT_INFO", productInfo);
                    startActivity(intent);
                } else if (paymentGateway.equalsIgnoreCase("instamojo")) {
                    Intent intent = new Intent(BillingDetailsActivity.this, InstamojoPayActivity.class);
                    intent.putExtra("ORDER_ID", mOrderId);
                    intent.putExtra("EMAIL_ID", emailID);
                    intent.putExtra("NAME", firstName);
                    intent.putExtra("PHONE_NUMBER", phoneNumber);
                    intent.putExtra("PROMO_CODE", mPromoCode);
                    intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                    intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                    intent.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
                    intent.putExtra("PRODUCT_INFO", productInfo);
                    startActivity(intent);
                }else if (paymentGateway.equalsIgnoreCase("paypal")) {
                    Intent intent = new Intent(BillingDetailsActivity.this, PayPalActivity.class);
                    intent.putExtra("ORDER_ID", mOrderId);
                    intent.putExtra("EMAIL_ID", emailID);
                    intent.putExtra("NAME", firstName);
                    intent.putExtra("PHONE_NUMBER", phoneNumber);
                    intent.putExtra("PROMO_CODE", mPromoCode);
                    intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                    intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                    intent.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
                    intent.putExtra("PRODUCT_INFO", productInfo);
                    startActivity(intent);
                }else if (paymentGateway.equalsIgnoreCase("traknpay")) {
                    Intent intent = new Intent(BillingDetailsActivity.this, TrackAndPayActivity.class);
                    intent.putExtra("ORDER_ID", mOrderId);
                    intent.putExtra("EMAIL_ID", emailID);
                    intent.putExtra("NAME", firstName);
                    intent.putExtra("PHONE_NUMBER", phoneNumber);
                    intent.putExtra("PROMO_CODE", mPromoCode);
                    intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                    intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                    intent.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
                    intent.putExtra("PRODUCT_INFO", productInfo);
                    startActivity(intent);
                } else if (paymentGateway.equalsIgnoreCase("ccavenue")) {
                    Intent intent = new Intent(BillingDetailsActivity.this, CcAvenueActivity.class);
                    intent.putExtra("ORDER_ID", mOrderId);
                    intent.putExtra("EMAIL_ID", emailID);
                    intent.putExtra("NAME", firstName);
                    intent.putExtra("PHONE_NUMBER", phoneNumber);
                    intent.putExtra("PROMO_CODE", mPromoCode);
                    intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                    intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                    intent.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
                    intent.putExtra("PRODUCT_INFO", productInfo);
                    // This branch alone adds COUNTRY_CODE, and only when a country code was read
                    // in onCreate.
                    if(mCountryCode != null){
                        intent.putExtra("COUNTRY_CODE", mCountryCode);
                    }
                    startActivity(intent);
                } else
                    Utility.alertdialog(BillingDetailsActivity.this, getString(R.string.error), getString(R.string.payment_gateway_support_alert));
            }


    }

    /**
     * Maps a watched view to its validator by view id, so one class serves all three boxes.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The phone case is the last one, so the missing break has no effect.
            switch (view.getId()) {
                case R.id.first_name:
                    validateFirstName();
                    break;
                case R.id.billing_email:
                    validateEmail();
                    break;
                case R.id.phone_number:
                    validatePhone();
            }
        }
    }


    /**
     * Async Task to save transaction details in server
     */
    private class SavePreTransactionDetailOnServer extends AsyncTask<Void, Void, String> {
        /**
         * Starts as the null-status response, so a failed request leaves a status other than 200.
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        /**
         * Set in doInBackground and read in onPostExecute. It stays null if building the items
         * fails first.
         */
        private String productInfo;

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(BillingDetailsActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getResources().getString(R.string.initiating_payment));

            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject transactionObject = new JSONObject();
            Map<String, String> postParam = new HashMap<>();
            JSONArray itemArray = new JSONArray();
            try {

                // Every cart item must carry item JSON, or the task returns "false" at once. With
                // course support a package gets its course list; otherwise it gets its book and
                // assessment lists.
                for (ShoppingCartOrderEntity cartOrderEntity : ShoppingCartFragment.getInstance().getCartItems()) {
                    if (cartOrderEntity.getItemJsonObject() != null && cartOrderEntity.getItemJsonObject().length() > 0) {

                        if (cartOrderEntity.getItemType().contains("package")) {

                            if(mPrefs.hasCourseSupport()) {
                                response = ApiClient.doGetRequest("/packages/" + cartOrderEntity.getItemId() + "/courses", postParam);
                                if (response.getStatusCode() == 200 && !response.getResponse().toString().equals("Session time out") && !response.getResponse().toString().equals("Auth token do not match")) {
                                    JSONObject courseResponse = new JSONObject(response.getResponse());
                                    JSONArray dataArray = courseResponse.getJSONArray("data");
                                    JSONObject json = new JSONObject(cartOrderEntity.getItemJsonObject());
                                    json.put("courses", dataArray);
                                    itemArray.put(json);
                                } else
                                    return "false";
                            } else {
                                response = ApiClient.doGetRequest("/packages/" + cartOrderEntity.getItemId() + "/books", postParam);
                                if (response.getStatusCode() == 200 && !response.getResponse().toString().equals("Session time out") && !response.getResponse().toString().equals("Auth token do not match")) {
                                    JSONObject bookResponse = new JSONObject(response.getResponse());
                                    JSONArray dataArray = bookResponse.getJSONArray("data");
                                    JSONObject json = new JSONObject(cartOrderEntity.getItemJsonObject());
                                    json.put("books", dataArray);

                                    response = ApiClient.doGetRequest("/packages/" + cartOrderEntity.getItemId() + "/assessments", postParam);
                                    if (response.getStatusCode() == 200) {
                                        bookResponse = new JSONObject(response.getResponse());
                                        dataArray = bookResponse.getJSONArray("data");
                                        json.put("assessments", dataArray);
                                        itemArray.put(json);
                                    } else
                                        return "false";
                                } else
                                    return "false";
                            }
                        } else {
                            itemArray.put(new JSONObject(cartOrderEntity.getItemJsonObject()));
                        }
                    } else {
                        return "false";
                    }
                }

                // Built from the final item array, so a package title comes from the item JSON and
                // the count covers all items.
                productInfo = getProductInfo(itemArray);
                transactionObject.put("userEmail", mEmailEditText.getText().toString());
                transactionObject.put("userPhone", mPhoneEditText.getText().toString());
                transactionObject.put("userName", mFirstNameEditText.getText().toString());
                transactionObject.put("ORDERID", mOrderId);
                transactionObject.accumulate("items", itemArray);
                transactionObject.put("PAYMENTMODE", "NA");
                transactionObject.put("TXNID", "NA");
                transactionObject.put("RESPCODE", "123456");
                transactionObject.put("RESPMSG", "Initiated Payment");
                transactionObject.put("CHANNELID", "WAP");
                // This is the payable amount after promo and credits, the same value later passed
                // to the gateway.
                transactionObject.put("TXNAMOUNT", mAmount);
                transactionObject.put("paymentGateway", paymentGateway);
                // The hh pattern gives a 12-hour clock hour with no AM/PM field, in the device's
                // default time zone.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                transactionObject.put("TXNDATE", df.format(new Date()));
                transactionObject.put("orgId", mApp.getOrgId());
                transactionObject.put("userId", mApp.getUserId_2());
                transactionObject.put("isOrderProcessed", false);
                // Promo fields are added only while a code is in effect, because a failed redeem
                // clears mPromoCode.
                if (mPromoCode.length() > 0) {
                    transactionObject.put("promocode", mPromoCode);
                    transactionObject.put("promocodeId", mPromoCodeId);
                    transactionObject.put("promoDiscount", mOfferDiscount.toString());
                    transactionObject.put("totalWOPromo", mAmount.toString());
                }
                // Credit fields are sent only while the checkbox deduction is active and the value
                // is positive.
                if(isCreditsUsed && mCreditsValue > 0) {
                    transactionObject.put("creditsUsed", mCreditsApplicable);
                    transactionObject.put("creditsValue", mCreditsValue);
                }
                if (mCountryCode != null)
                    transactionObject.put("countryCode",mCountryCode);
                if(mCurrencyCode != null) {
                    transactionObject.put("currencyCode",mCurrencyCode);
                }
                // gstState is also written back into userData, so the profile post below carries
                // it.
                if(mGstState != null) {
                    transactionObject.put("placeOfSupply", mGstState);
                    userData.put("gstState", mGstState);
                }
                // The company details go in as a JSON string, not a nested object, and only while
                // the GST box is checked.
                if(mPrefs.getBooleanFromOrgByTag("invoiceUserGSTSupport") && mGSTINCheckbox.isChecked()){
                    JSONObject userGSTDetails = new JSONObject();
                    userGSTDetails.put("gstin", mGstinNumber.getText().toString());
                    userGSTDetails.put("gstcompany", mGstinName.getText().toString());
                    userGSTDetails.put("gstaddress", mGstinAddress.getText().toString());
                    transactionObject.put("userGSTDetails", userGSTDetails.toString());
                }
            } catch (Exception ex) {
                // An error while building leaves the transaction partly filled. The posts below
                // still run with whatever was built.
                ex.printStackTrace();
            }

            try {
                // userData is sent whole as the profile. A status other than 200 skips the
                // pretransaction and the task returns "false".
                postParam.put("userData", userData.toString());
                response = ApiClient.doPostRequest("/users/" + mApp.getUserId_2() + "/profile", postParam);
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (response.getStatusCode() == 200) {
                // Reset so that an exception in the pretransaction post leaves a status other than
                // 200.
                response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                postParam.clear();
                postParam.put("transaction", transactionObject.toString());
                try {
                    response = ApiClient.doPostRequest("/pretransactions", postParam);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    return "true";
                }

            }
            return "false";
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            // Dismissed and set to null so that a later task builds a dialog with its own message.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (res.equals("true")) {

                // A positive amount goes to the gateway. Zero or less opens the success screen
                // directly and closes this one, with SUB_TOTAL built from the raw Double text, for
                // example the symbol followed by 0.0.
                if (mAmount > 0) {
                    startPaymentActivity(productInfo);
                } else {
                    String emailID = mEmailEditText.getText().toString();
                    String firstName = mFirstNameEditText.getText().toString();
                    String phoneNumber = mPhoneEditText.getText().toString();
                    phoneNumber = phoneNumber.replaceAll(" ", "");
                    String message = getString(R.string.payment_success_msg2, mCurrencySymbol);
                    Intent postPaymentIntent = new Intent(BillingDetailsActivity.this, PostPaymentActivity.class);
                    postPaymentIntent.putExtra("ORDER_ID", mOrderId);
                    postPaymentIntent.putExtra("RESPONSE", "success");
                    postPaymentIntent.putExtra("MESSAGE", message);
                    postPaymentIntent.putExtra("PROMO_CODE", mPromoCode);
                    postPaymentIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    postPaymentIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                    postPaymentIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                    postPaymentIntent.putExtra("SUB_TOTAL", mCurrencySymbol + String.valueOf(mAmount));
                    postPaymentIntent.putExtra("EMAIL_ID", emailID);
                    postPaymentIntent.putExtra("FIRST_NAME", firstName);
                    postPaymentIntent.putExtra("PHONE_NUMBER", phoneNumber);
                    postPaymentIntent.putExtra("PAYMENT_GATEWAY", paymentGateway);
                    startActivity(postPaymentIntent);
                    finish();
                }

            } else {
                // Any failure shows a generic error and closes the screen. The cart and the saved
                // profile edits remain.
                Toast.makeText(BillingDetailsActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                finish();
            }

        }
    }

    /**
     * Fetches the credits that apply to the pre-promo total and, when their value is positive,
     * deducts it from mAmount and shows the credit row.
     */
    private class GetApplicableCredits extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> postParams = new HashMap<>();
            // Always asks with the pre-promo total and the stored currency code.
            postParams.put("amount",mTotalWoPromoAmount.toString());
            postParams.put("currencyCode",mCurrencyCode);
            try {
                serviceResponse = ApiClient.doGetRequest("transactions/credits/applicable/get",postParams);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A failed request or a body that isn't JSON returns "false", which leaves the credit
            // fields and the screen unchanged.
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    // The credit fields are written on the worker thread and read in onPostExecute
                    // on the UI thread.
                    mCreditsApplicable = jsonObject.getLong("creditsApplicable");
                    mCreditsValue = jsonObject.getDouble("creditsValue");
                    mCreditsRemark = jsonObject.optString("monetaryValue", "1");
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(s.equals("true")) {
                // Only a positive value is deducted and the checkbox ticked. For example, a total
                // of 749.5 with a credit of 49.5 shows 700.00.
                if (mCreditsValue > 0) {
                    isCreditsUsed = true;
                    mAmount = mAmount - mCreditsValue;
                    mCreditsValueText.setText(mCurrencySymbol+mCreditsValue);
                    mCreditsCheckBox.setChecked(true);
                    mCreditsLabelText.setText(getString(R.string.credits_applicable, mCreditsApplicable));
                    mCreditsContainer.setVisibility(View.VISIBLE);
                    mCreditsRemarkText.setText(getResources().getString(R.string.credit_remark, mCurrencySymbol, mCreditsRemark));
                    mCreditsRemarkText.setVisibility(View.VISIBLE);
                    mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalWoPromoAmount));
                    setPayableAmountText();
                    mTotalAmountLayout.setVisibility(View.VISIBLE);
                } else {
                    // A zero value hides the credit row and marks credits as unused, so the
                    // pretransaction leaves them out.
                    isCreditsUsed = false;
                    mCreditsContainer.setVisibility(View.GONE);
                    mCreditsRemarkText.setVisibility(View.GONE);
                }
            }
        }
    }
}
