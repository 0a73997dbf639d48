/*
 * Robolectric tests for logging in, resetting and changing the password, institute log-in, and
 * sign-up with OTP, all against the shared test server. Screens are built with an IS_CART_READY
 * string extra, their fields are filled with setText and their buttons clicked. Results are
 * checked through alert dialogs, toasts, the SessionUtility session and the data the server
 * stored. nextScreenWithComponent skips started intents that have no component, so a test can
 * reach the screen opened after logging in or signing up.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.galridex.learn.reader.R;
import com.galridex.reader.AppStateTest;
import com.galridex.reader.fragments.OTPBottomSheetDialog;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in (right and wrong password), password reset, institute log-in and sign-up with OTP. */
public class LogInAndSignUpTest extends AppStateTest {

    /** The next screen the app opens, past the system's permission request. */
    private Intent nextScreenWithComponent() throws InterruptedException {
        // nextScreen yields started intents in order. Those without a component are implicit
        // requests and are skipped, and the loop stops at the first explicit one, or at null when
        // none is left.
        Intent next = nextScreen();
        while (next != null && next.getComponent() == null) {
            next = nextScreen();
        }
        return next;
    }

    /**
     * Builds the log-in screen and fills in both fields but does not press the button, so each
     * test decides when and how to submit.
     */
    private LoginScreenActivity loginWith(String email, String password) throws Exception {
        LoginScreenActivity screen = Robolectric.buildActivity(LoginScreenActivity.class,
                new Intent(app, LoginScreenActivity.class).putExtra("IS_CART_READY", "false")).setup().get();
        ((EditText) screen.findViewById(R.id.emailId)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        return screen;
    }

    @Test
    public void theRightPasswordLogsInAndTheWrongOneIsRefused() throws Exception {
        SessionUtility session = pastFirstRun();
        LoginScreenActivity wrong = loginWith(EMAIL, "not-the-password");
        wrong.findViewById(R.id.loginButton).performClick();
        // The refusal comes back from the server, so the test settles for up to 2 s before
        // checking the session and the dialog.
        settle(2000);
        assertFalse(session.isLoggedIn());
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The password is incorrect", shadowOf(refused).getMessage().toString());

        LoginScreenActivity right = loginWith(EMAIL, PASSWORD);
        right.findViewById(R.id.loginButton).performClick();
        Intent home = nextScreenWithComponent();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(session.isLoggedIn());
        assertEquals("Asha Learner", session.getUserInfoByStringKey("fname"));
    }

    @Test
    public void aForgottenPasswordRequestsAReset() throws Exception {
        pastFirstRun();
        // An empty password is enough here, because the reset only needs the email already typed
        // in.
        LoginScreenActivity screen = loginWith(EMAIL, "");
        screen.findViewById(R.id.forgotPassword).performClick();
        // The forgot-password dialog sends the reset request from its neutral button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle(2000);
        // Exactly one reset is recorded on the server, and a reset-password titled dialog follows.
        assertEquals(1, server.data().getJSONArray("passwordResets").length());
        assertEquals(app.getString(R.string.reset_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void changingThePasswordNeedsTheCurrentOne() throws Exception {
        SessionUtility session = loggedIn();
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.old_password)).setText("not-the-password");
        ((EditText) screen.findViewById(R.id.new_password)).setText("fresh-pass1");
        ((EditText) screen.findViewById(R.id.confirm_password)).setText("fresh-pass1");
        // The first attempt uses a wrong current password and must be refused with a toast,
        // leaving the screen open.
        screen.findViewById(R.id.change_password_button).performClick();
        settle(1500);
        assertEquals("The current password is incorrect", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.old_password)).setText(PASSWORD);
        screen.findViewById(R.id.change_password_button).performClick();
        settle(1500);
        assertTrue(screen.isFinishing());
        // After success, the stored user details hold the new password, and logging in with it
        // returns 200, so the server changed too.
        assertEquals("fresh-pass1", session.getUserDetails().get("password"));
        assertEquals(200, login("fresh-pass1").getStatusCode());
    }

    @Test
    public void theLogInScreensInstituteLogInKeepsTheCodeForTheLogIn() throws Exception {
        SessionUtility session = pastFirstRun();
        // IS_CART_READY is "true" here, and the institute screen must pass that same value on to
        // the log-in screen it opens.
        LoginScreenActivity logIn = Robolectric.buildActivity(LoginScreenActivity.class,
                new Intent(app, LoginScreenActivity.class).putExtra("IS_CART_READY", "true")).setup().get();
        View institute = logIn.findViewById(R.id.institute_login_button);
        assertEquals(View.VISIBLE, institute.getVisibility());
        institute.performClick();
        InstituteUserLoginActivity screen = Robolectric.buildActivity(InstituteUserLoginActivity.class,
                nextScreenWithComponent()).setup().get();
        // Submitting with an empty institute code must keep the screen open.
        screen.findViewById(R.id.institute_login_button).performClick();
        assertFalse(screen.isFinishing());
        ((EditText) screen.findViewById(R.id.institute_code)).setText("GBPUB42");
        screen.findViewById(R.id.institute_login_button).performClick();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginScreenActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("true", login.getStringExtra("IS_CART_READY"));
        // The entered code is kept in the session for the log-in that follows.
        assertEquals("GBPUB42", session.getInstituteLoginPubId());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signUpVerifiesThePhoneByOtpAndLogsIn() throws Exception {
        // Turning on mobile verification before the first run makes sign-up go through the OTP
        // step.
        server.data().getJSONObject("organization").put("userMobileVerify", true);
        SessionUtility session = pastFirstRun();
        UserSignUpActivity screen = Robolectric.buildActivity(UserSignUpActivity.class,
                new Intent(app, UserSignUpActivity.class).putExtra("IS_CART_READY", "false")).setup().get();
        ViewGroup fields = screen.findViewById(R.id.inner_container);
        // Counts the form's direct children that contain a view tagged "grade". Exactly 1 shows
        // that a list field gets only its spinner and no extra text input.
        int gradeInputs = 0;
        for (int i = 0; i < fields.getChildCount(); i++) {
            gradeInputs += fields.getChildAt(i).findViewWithTag("grade") != null ? 1 : 0;
        }
        assertEquals(1, gradeInputs); // a list field gets its spinner only
        ((Spinner) fields.findViewWithTag("grade")).setSelection(2);
        ((EditText) screen.findViewById(R.id.fname)).setText("Ravi New");
        ((EditText) screen.findViewById(R.id.signup_email)).setText("ravi@example.com");
        ((EditText) screen.findViewById(R.id.signup_password)).setText("secret123");
        ((EditText) screen.findViewById(R.id.confirm_password)).setText("secret123");
        ((EditText) screen.findViewById(R.id.phone_number_edt)).setText("9123456780");
        screen.findViewById(R.id.signup_button).performClick();
        settle(2000);

        // The server logs each OTP it sends, and the most recent one belongs to this sign-up.
        JSONArray otps = server.data().getJSONArray("signupOtps");
        String otp = otps.getJSONObject(otps.length() - 1).getString("otp");
        OTPBottomSheetDialog sheet = null;
        // Scans all fragments and keeps the last OTPBottomSheetDialog found; sheet stays null if
        // the sheet never opened.
        for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            sheet = f instanceof OTPBottomSheetDialog ? (OTPBottomSheetDialog) f : sheet;
        }
        assertNotNull(sheet);
        View sheetView = sheet.getView();
        // The OTP status line must already be visible when the sheet appears.
        assertEquals(View.VISIBLE, sheetView.findViewById(R.id.otp_status_textview).getVisibility());
        ((EditText) sheetView.findViewById(R.id.otp_edittext)).setText(otp);
        sheetView.findViewById(R.id.submit_otp_button).performClick();
        Intent home = nextScreenWithComponent();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(session.isLoggedIn());
        // The new account is the last entry in the server's users, and its phone is marked
        // verified after the OTP is accepted.
        JSONArray users = server.data().getJSONArray("users");
        org.json.JSONObject ravi = users.getJSONObject(users.length() - 1);
        assertEquals("ravi@example.com", ravi.getString("email"));
        assertTrue(ravi.getBoolean("phoneVerified"));
    }
}
