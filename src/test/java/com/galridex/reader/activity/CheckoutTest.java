/*
 * Tests the purchase flow under Robolectric against the inherited test server, whose stored JSON
 * (server.data()) each test reads back after driving the screens. Helpers put catalogue items into
 * the cart through ShoppingCartUtil from a host activity, open the billing screen and read its
 * payable text. Lookup helpers scan the server's arrays for products, library entries and recorded
 * orders. The cart is a singleton fragment reached through getInstance() and shared by every test.
 * Timing relies on the inherited settle and waitUntil, which let queued work and server replies
 * finish before assertions run.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.AppStateTest;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The cart, the billing screen and paying: what the server records and which screen comes next. */
public class CheckoutTest extends AppStateTest {

    /**
     * Ids that product() looks up in the server's catalogue; the trailing figures are the prices
     * that the payable-amount assertions below work from.
     */
    private static final String COURSE = "5e0300000000000000000001"; // 799
    private static final String BOOK = "5e0300000000000000000002";   // 250
    /**
     * A book the tests expect the server to treat as free, so adding it goes straight to the
     * library.
     */
    private static final String FREE_BOOK = "5e010000000000000000000c";

    /**
     * Because the cart singleton outlives each test, clearing it here keeps one test's items from
     * showing up in the next.
     */
    @After
    public void emptyCart() {
        ShoppingCartFragment.getInstance().clearCart();
    }

    /**
     * Linear scan of the server array named by type ("courses" or "books") for a matching _id.
     */
    private JSONObject product(String type, String id) throws Exception {
        JSONArray all = server.data().getJSONArray(type);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("_id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        // An unknown id fails the test at once with the id as its message, rather than returning
        // null.
        throw new AssertionError(id);
    }

    /**
     * Only "courses" goes through the course parser; any other type is parsed as a book.
     */
    private BookEntity entity(String type, String id) throws Exception {
        return type.equals("courses") ? Utility.parseCourseResponse(product(type, id), "")
                : Utility.parseProductResponse(product(type, id), "eBooks", ""); // the store's type for books
    }

    /** Puts the items into the cart from a store-like screen, as a buy button does. */
    private RedeemCouponActivity cartWith(String... typeAndIds) throws Exception {
        // setup() takes the activity through create, start and resume, so it can host the cart
        // dialog that an add shows.
        RedeemCouponActivity host = Robolectric.buildActivity(RedeemCouponActivity.class).setup().get();
        // Arguments come in type-then-id pairs, stepped by two: ("courses", COURSE, "books", BOOK)
        // taps the course, then the book.
        for (int i = 0; i < typeAndIds.length; i += 2) {
            tap(host, entity(typeAndIds[i], typeAndIds[i + 1]));
        }
        return host;
    }

    /** A buy button's tap on the item. */
    private void tap(RedeemCouponActivity host, BookEntity item) throws Exception {
        // If a previous tap left the cart dialog shown, it is dismissed first; the state-loss
        // variant does not throw once the host's state is saved.
        if (ShoppingCartFragment.getInstance().isAdded()) {
            ShoppingCartFragment.getInstance().dismissAllowingStateLoss();
        }
        // Lets the dismissal finish before the add; the settle after the add lets the add and its
        // server call complete.
        settle(100);
        ShoppingCartUtil.addProductToCart(item, host, false);
        settle(200);
    }

    /**
     * True only for a library entry that matches both the item and the logged-in user, so other
     * users' entries never count.
     */
    private boolean owns(String itemId) throws Exception {
        JSONArray library = server.data().getJSONArray("library");
        for (int i = 0; i < library.length(); i++) {
            if (library.getJSONObject(i).getString("itemId").equals(itemId)
                    && library.getJSONObject(i).getString("userId").equals(app.getUserId_2())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike product, this returns null when no recorded order has the ORDERID.
     */
    private JSONObject order(String orderId) throws Exception {
        JSONArray all = server.data().getJSONArray("pretransactions");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("ORDERID").equals(orderId)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private BillingDetailsActivity billing() throws Exception {
        BillingDetailsActivity screen = Robolectric.buildActivity(BillingDetailsActivity.class).setup().get();
        // Gives the screen time to receive its pricing from the server before tests read the
        // totals.
        settle(1500);
        return screen;
    }

    /**
     * Returns the displayed, formatted text, so callers compare with contains rather than parsing
     * a number.
     */
    private String payable(BillingDetailsActivity screen) {
        return ((TextView) screen.findViewById(R.id.total_payable_amount_text)).getText().toString();
    }

    @Test
    public void aPaidItemGoesIntoTheCartOnce() throws Exception {
        loggedIn();
        // Tapping the same course twice must still leave a single cart row, and a paid item must
        // not reach the library just by being added.
        cartWith("courses", COURSE, "courses", COURSE);
        assertEquals(1, ShoppingCartFragment.getInstance().getCartItems().size());
        assertEquals(COURSE, ShoppingCartFragment.getInstance().getCartItems().get(0).getItemId());
        assertFalse(owns(COURSE));
    }

    @Test
    public void aFreeItemGoesStraightIntoTheLibrary() throws Exception {
        loggedIn();
        // The extra settle waits for the server to record the free item in the library; the cart
        // stays empty because the item never entered it.
        cartWith("books", FREE_BOOK);
        settle(1500);
        assertTrue(owns(FREE_BOOK));
        assertTrue(ShoppingCartFragment.getInstance().isCartEmpty());
    }

    @Test
    public void theCartListsItemsAndRemovesOne() throws Exception {
        loggedIn();
        cartWith("courses", COURSE, "books", BOOK);
        ShoppingCartFragment cart = ShoppingCartFragment.getInstance();
        View dialog = cart.getView();
        // The header text must equal the count string formatted with 2, one for each tapped item.
        assertEquals(app.getString(R.string.cart_item_count, 2), ((TextView) dialog.findViewById(R.id.cart_count_textview)).getText().toString());
        ListView rows = dialog.findViewById(R.id.shopping_cart_orders_listview);
        // The adapter builds row 0, which is the course, since it was tapped first.
        View remove = rows.getAdapter().getView(0, null, rows).findViewById(R.id.order_item_remove_image);
        long now = SystemClock.uptimeMillis();
        // A raw down/up pair at (0,0) is dispatched to the remove icon instead of performClick.
        remove.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        remove.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        settle(200);
        // The touch opens a popup menu; its content is either the list itself or a group holding
        // the list as its first child.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView menu = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        assertNotNull(menu);
        // Choosing the first menu entry removes row 0, so only the book should remain.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        settle(200);
        assertEquals(1, cart.getCartItems().size());
        assertEquals(BOOK, cart.getCartItems().get(0).getItemId());
    }

    @Test
    public void theCartKeepsItsItemsWhenItsScreenTurns() throws Exception {
        loggedIn();
        ActivityController<RedeemCouponActivity> host = Robolectric.buildActivity(RedeemCouponActivity.class).setup();
        tap(host.get(), entity("courses", COURSE));
        assertTrue(ShoppingCartFragment.getInstance().isAdded());
        // recreate() rebuilds the host activity as a configuration change does, and the singleton
        // cart must still hold the one course afterwards.
        host.recreate();
        settle(200);
        assertEquals(1, ShoppingCartFragment.getInstance().getCartItems().size());
    }

    @Test
    public void checkingOutLoggedOutAsksForTheLogInFirst() throws Exception {
        // Past first run but not logged in, so checking out must send the user to the login screen
        // first.
        pastFirstRun();
        cartWith("courses", COURSE);
        ShoppingCartFragment.getInstance().getView().findViewById(R.id.btn_checkout).performClick();
        Intent next = nextScreen();
        assertEquals(LoginScreenActivity.class.getName(), next.getComponent().getClassName());
        // The flag travels as the string "true", not a boolean extra, and the cart stays filled
        // while the user logs in.
        assertEquals("true", next.getStringExtra("IS_CART_READY"));
        assertEquals(1, ShoppingCartFragment.getInstance().getCartItems().size());

        LoginScreenActivity login = Robolectric.buildActivity(LoginScreenActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.emailId)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        // With the cart flagged ready, a successful login must lead on to billing instead of the
        // home screen.
        login.findViewById(R.id.loginButton).performClick();
        Intent billing = nextScreen();
        while (billing != null && billing.getComponent() == null) { // past the permission request
            billing = nextScreen();
        }
        assertEquals(BillingDetailsActivity.class.getName(), billing.getComponent().getClassName());
    }

    @Test
    public void billingRefusesAnEmptyPhoneNumber() throws Exception {
        loggedIn();
        cartWith("courses", COURSE);
        BillingDetailsActivity screen = billing();
        ((EditText) screen.findViewById(R.id.phone_number)).setText("");
        screen.findViewById(R.id.payment_button).performClick();
        settle(500);
        assertEquals(app.getString(R.string.valid_phone_number_alert),
                String.valueOf(((TextInputLayout) screen.findViewById(R.id.input_layout_phone_number)).getError()));
        // Passes whether the orders array was never created or is empty: the invalid phone number
        // must stop any order from being recorded.
        assertFalse(server.data().has("pretransactions") && server.data().getJSONArray("pretransactions").length() > 0);
    }

    @Test
    public void aPromoCodeLowersThePayableAmountAndABadOneIsRefused() throws Exception {
        loggedIn();
        cartWith("courses", COURSE);
        BillingDetailsActivity screen = billing();
        ((android.widget.CheckBox) screen.findViewById(R.id.credits_checkbox)).setChecked(false);
        settle(200);
        ((EditText) screen.findViewById(R.id.discount_coupon_editText)).setText("NOSUCHCODE");
        screen.findViewById(R.id.apply_discount_coupon_button).performClick();
        // waitUntil polls the message view, because each code is checked by the server and the
        // reply arrives later.
        waitUntil(() -> "This promo code is not valid".equals(((TextView) screen.findViewById(R.id.promo_code_message)).getText().toString()));
        ((EditText) screen.findViewById(R.id.discount_coupon_editText)).setText("OLDDEAL");
        screen.findViewById(R.id.apply_discount_coupon_button).performClick();
        waitUntil(() -> "This promo code has expired".equals(((TextView) screen.findViewById(R.id.promo_code_message)).getText().toString()));
        ((EditText) screen.findViewById(R.id.discount_coupon_editText)).setText("GREEN20");
        screen.findViewById(R.id.apply_discount_coupon_button).performClick();
        waitUntil(() -> app.getString(R.string.promocode_success_msg).equals(((TextView) screen.findViewById(R.id.promo_code_message)).getText().toString()));
        // Worked numbers: 799 × 0.8 = 639.2, and 639.2 − 75 = 564.2.
        waitUntil(() -> payable(screen).contains("639.2") || payable(screen).contains("564.2")); // 799 - 20 %, less 75 credits when ticked
    }

    @Test
    public void walletCreditsAreOfferedAndLowerThePayableAmount() throws Exception {
        loggedIn();
        cartWith("books", BOOK);
        BillingDetailsActivity screen = billing();
        // Credits are offered and ticked by default for a logged-in user with a wallet balance.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.credits_container).getVisibility());
        assertTrue(((android.widget.CheckBox) screen.findViewById(R.id.credits_checkbox)).isChecked());
        // The payable text is also the assertion message, so a failure shows what was displayed.
        assertTrue(payable(screen), payable(screen).contains("175")); // 250 - 75 credits
        ((android.widget.CheckBox) screen.findViewById(R.id.credits_checkbox)).performClick();
        settle(200);
        assertTrue(payable(screen), payable(screen).contains("250"));
    }

    @Test
    public void payingRecordsTheOrderOpensTheGatewayAndACancelReturnsToBilling() throws Exception {
        loggedIn();
        cartWith("courses", COURSE);
        BillingDetailsActivity screen = billing();
        // With credits ticked by default, the order is recorded on the server before the gateway
        // screen is requested.
        screen.findViewById(R.id.payment_button).performClick();
        Intent gateway = nextScreen();
        assertEquals(RazorPayActivity.class.getName(), gateway.getComponent().getClassName());
        JSONObject order = order(gateway.getStringExtra("ORDER_ID"));
        // The amount comes from the server's own record, not from anything the screen shows.
        assertEquals(724.0, order.getDouble("amount"), 0.001); // priced by the server: 799 - 75 credits
        assertFalse(order.getBoolean("isOrderProcessed"));

        RazorPayActivity pay = Robolectric.buildActivity(RazorPayActivity.class, gateway).setup().get();
        settle(500);
        // Started with no payment made, the gateway screen finishes itself and leaves billing
        // open, and nothing is granted.
        assertTrue(pay.isFinishing());
        assertFalse(screen.isFinishing());
        assertFalse(owns(COURSE));
        assertFalse(order.getBoolean("isOrderProcessed"));
    }

    @Test
    public void aGatewayPaymentCompletesTheOrderOnlyWhenItCoversTheServersPrice() throws Exception {
        loggedIn();
        cartWith("courses", COURSE);
        billing().findViewById(R.id.payment_button).performClick();
        Intent gateway = nextScreen();
        String orderId = gateway.getStringExtra("ORDER_ID");
        // Only create() is run, so the screen exists without starting its own payment flow, and
        // its success callback can be called directly.
        RazorPayActivity pay = Robolectric.buildActivity(RazorPayActivity.class, gateway).create().get();
        // The test plays the gateway: its records of two payments for the order, one short of the 724 due.
        server.data().put("gatewayPayments", new JSONArray()
                .put(new JSONObject().put("gateway", "razorpay").put("paymentId", "pay_short").put("orderId", orderId).put("amount", 1.0).put("status", "captured"))
                .put(new JSONObject().put("gateway", "razorpay").put("paymentId", "pay_full").put("orderId", orderId).put("amount", 724.0).put("status", "captured")));
        // The server must check the reported payment against its records: 1.0 is short of the 724
        // due, so it shows the error toast and grants nothing.
        pay.onPaymentSuccess("pay_short");
        settle(1000);
        assertEquals(app.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(owns(COURSE));
        pay.onPaymentSuccess("pay_full");
        // The 724.0 payment covers the price, so the result screen opens, the course is granted
        // and the order is fetched again to see it marked processed.
        assertEquals(PostPaymentActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(owns(COURSE));
        assertTrue(order(orderId).getBoolean("isOrderProcessed"));
    }

    @Test
    public void theServerPricesItemsWhateverPriceTheAppClaims() throws Exception {
        loggedIn();
        RedeemCouponActivity host = Robolectric.buildActivity(RedeemCouponActivity.class).setup().get();
        BookEntity course = entity("courses", COURSE);
        course.setPrice("0"); // claimed free: not added
        tap(host, course);
        settle(1500);
        // The message is read from the most recent alert dialog Robolectric has recorded.
        assertEquals("This item is not free", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        course.setPrice("0.0"); // claimed to cost nothing: the order is priced from the catalogue and stays unpaid
        tap(host, course);
        // The billing screen is built and its pay button clicked in one chain; the next started
        // intent carries the new order's id.
        billing().findViewById(R.id.payment_button).performClick();
        JSONObject order = order(nextScreen().getStringExtra("ORDER_ID"));
        // The order keeps the catalogue price of 799, whatever the app set on the item.
        assertEquals(799.0, order.getDouble("amount"), 0.001);
        assertFalse(order.getBoolean("isOrderProcessed"));
        assertFalse(owns(COURSE));
    }

    @Test
    public void aZeroAmountOrderCompletesWithoutAGateway() throws Exception {
        loggedIn();
        cartWith("courses", COURSE);
        BillingDetailsActivity screen = billing();
        ((EditText) screen.findViewById(R.id.discount_coupon_editText)).setText("FULLFREE");
        screen.findViewById(R.id.apply_discount_coupon_button).performClick();
        settle(1500);
        screen.findViewById(R.id.payment_button).performClick();
        // With nothing to pay, the next screen is the result screen directly, with no gateway
        // step, and the order is already processed.
        Intent next = nextScreen();
        assertEquals(PostPaymentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(owns(COURSE));
        assertTrue(order(next.getStringExtra("ORDER_ID")).getBoolean("isOrderProcessed"));
    }

    @Test
    public void thePaymentResultShowsTheOrderClearsTheCartAndGoesToMyCourses() throws Exception {
        loggedIn();
        cartWith("courses", COURSE);
        // The test builds the result intent by hand with the extras the result screen reads, as if
        // a payment had just succeeded.
        Intent result = new Intent(app, PostPaymentActivity.class).putExtra("ORDER_ID", "ORD1").putExtra("RESPONSE", "success")
                .putExtra("MESSAGE", "Paid").putExtra("PROMO_DISCOUNT", "10.00").putExtra("TOTAL_PAYABLE_AMOUNT", "789.00")
                .putExtra("SUB_TOTAL", "₹789.00").putExtra("PAYMENT_GATEWAY", "razorpay");
        PostPaymentActivity screen = Robolectric.buildActivity(PostPaymentActivity.class, result).setup().get();
        // Creating the result screen alone must empty the cart that cartWith filled.
        assertTrue(ShoppingCartFragment.getInstance().isCartEmpty());
        // The subtotal is shown exactly as passed in, currency sign included.
        assertEquals("₹789.00", ((TextView) screen.findViewById(R.id.subTotalText)).getText().toString());
        screen.findViewById(R.id.go_to_library_btn).performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        // The home screen is told which tab to open through the GO_TO_TAB extra.
        assertEquals("My Courses", home.getStringExtra("GO_TO_TAB"));
        // Going to the library must not raise any toast.
        assertNull(ShadowToast.getLatestToast());
    }
}
