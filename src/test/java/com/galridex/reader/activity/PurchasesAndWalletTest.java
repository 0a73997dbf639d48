/*
 * Tests for redeeming access codes, the purchase history, one purchase's details and the wallet
 * transactions. Each test logs in and builds one screen, then lets the fake server reply during
 * settle. Results are checked on two sides: in the server's data (owns reads its library array)
 * and in the dialogs and intents the screens produce. The access-code test runs three redemptions
 * in a row. The third depends on the second having marked the code as used.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.AppStateTest;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Access codes, the purchase history and one purchase's details, the wallet transactions. */
public class PurchasesAndWalletTest extends AppStateTest {

    /**
     * A linear scan of the server's library array by itemId. It returns true at the first match
     * and false for an empty array.
     */
    private boolean owns(String itemId) throws Exception {
        JSONArray library = server.data().getJSONArray("library");
        for (int i = 0; i < library.length(); i++) {
            if (library.getJSONObject(i).getString("itemId").equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anAccessCodeUnlocksItsCourseOnceAndABadCodeIsRefused() throws Exception {
        loggedIn();
        RedeemCouponActivity screen = Robolectric.buildActivity(RedeemCouponActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.redeemCoupanEditText)).setText("NOT-A-CODE");
        screen.findViewById(R.id.applyCouponButton).performClick();
        settle(1500);
        // getLatestAlertDialog returns the most recently shown dialog, which is the refusal from
        // the click just made.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This access code is not valid", shadowOf(refused).getMessage().toString());
        // The refusal is dismissed before the valid code is tried, so it does not stay on screen
        // under the next dialog.
        refused.dismiss();

        ((EditText) screen.findViewById(R.id.redeemCoupanEditText)).setText("GB-TRIG-2026");
        screen.findViewById(R.id.applyCouponButton).performClick();
        settle(1500);
        // Ownership is checked in the server's data, not in the UI.
        assertTrue(owns("5e0300000000000000000001"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // The success dialog's neutral button is expected to lead to the home screen's My Courses
        // tab.
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent home = nextScreen();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("My Courses", home.getStringExtra("GO_TO_TAB"));

        // A second redeem screen reuses the code just accepted. The server must now reply that it
        // was already used, so this step relies on the previous redemption having succeeded.
        RedeemCouponActivity again = Robolectric.buildActivity(RedeemCouponActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.redeemCoupanEditText)).setText("GB-TRIG-2026");
        again.findViewById(R.id.applyCouponButton).performClick();
        settle(1500);
        assertEquals("This access code has already been used", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anExpiredSessionSendsTheUserToTheLogIn() throws Exception {
        SessionUtility session = loggedIn();
        // The session id is replaced with a token the server does not accept. The history screen's
        // first request therefore fails as an expired session.
        app.setSessionId("expired-token");
        Robolectric.buildActivity(PurchaseHistoryActivity.class).setup();
        Intent login = nextScreen();
        assertEquals(LoginScreenActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(app.getString(R.string.login_again_msg), login.getStringExtra("ERROR_MESSAGE"));
        // Besides sending the user to the log-in screen, the rejection must also end the stored
        // session.
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void purchaseHistoryListsThePurchaseAndARowOpensItsDetails() throws Exception {
        loggedIn();
        PurchaseHistoryActivity screen = Robolectric.buildActivity(PurchaseHistoryActivity.class).setup().get();
        settle(1500);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        // The list is measured and laid out so its first row exists as a child and can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();
        Intent details = nextScreen();
        assertEquals(PurchaseTransactionActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives the whole purchase as a Serializable extra under the key
        // "Items".
        assertEquals("ORD20261110093000", ((PurchaseHistoryEntity) details.getSerializableExtra("Items")).getOrderId());
    }

    @Test
    public void aTransactionsDetailsShowItsOrderAmountAndItems() throws Exception {
        loggedIn();
        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class).setup().get();
        settle(1500);
        RecyclerView list = history.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();
        // The intent the history row started is used to build the details screen, so the screen
        // reads exactly what the row passed on.
        PurchaseTransactionActivity screen = Robolectric.buildActivity(PurchaseTransactionActivity.class, nextScreen()).setup().get();
        assertEquals("ORD20261110093000", ((TextView) screen.findViewById(R.id.order_id_view)).getText().toString());
        assertEquals("pay_5e03seed0001", ((TextView) screen.findViewById(R.id.transaction_id_view)).getText().toString());
        // Only the end of the text is compared, leaving whatever is printed before the amount
        // unchecked.
        assertTrue(((TextView) screen.findViewById(R.id.amount_view)).getText().toString().endsWith("499.0"));
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void walletTransactionsAreListedNewestFirst() throws Exception {
        loggedIn();
        MyWalletTransactionsActivity screen = Robolectric.buildActivity(MyWalletTransactionsActivity.class).setup().get();
        settle(1500);
        RecyclerView list = screen.findViewById(R.id.course_items_list);
        assertEquals(2, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Child 0 is the newest transaction. Its title and its closing balance, formatted with 75
        // through the resource, are checked.
        assertEquals("Signup reward", ((TextView) list.getChildAt(0).findViewById(R.id.wallet_transaction_title)).getText().toString());
        assertEquals(app.getString(R.string.wallet_closing_balance, 75L),
                ((TextView) list.getChildAt(0).findViewById(R.id.wallet_transaction_balance)).getText().toString());
    }
}
