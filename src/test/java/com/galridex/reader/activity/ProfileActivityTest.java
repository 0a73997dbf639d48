/*
 * A logged-in user opens the profile screen. The test checks the name, email and wallet balance
 * shown there. It then taps five account links in turn and checks the activity each one starts.
 * Finally it taps the avatar and checks that the content frame switches to the zoom fragment, then
 * back to the profile fragment after back is pressed.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.AppStateTest;
import com.galridex.reader.fragments.ProfileFragment;
import com.galridex.reader.fragments.ProfileZoomFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** My profile: who I am, my wallet balance from the server, and the account links. */
public class ProfileActivityTest extends AppStateTest {

    @Test
    public void theProfileShowsTheUserTheWalletAndOpensTheAccountLinks() throws Exception {
        loggedIn();
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        settle(1500);
        assertEquals("Asha Learner", ((TextView) screen.findViewById(R.id.my_profile_name)).getText().toString());
        assertEquals("learner@example.com", ((TextView) screen.findViewById(R.id.my_profile_email)).getText().toString());
        // The expected text is built from the same resource with 75, so only the balance number is
        // compared against the server's data.
        assertEquals(app.getString(R.string.my_credits_label, 75L), ((TextView) screen.findViewById(R.id.my_wallet_balance)).getText().toString());

        // links and targets are parallel arrays. Each view id is paired with the activity its
        // click should start.
        int[] links = {R.id.my_wallet_view, R.id.profile_change_password_view, R.id.redeem_coupon_view, R.id.purchase_history_view, R.id.wishlist_container};
        Class<?>[] targets = {MyWalletTransactionsActivity.class, ChangePasswordActivity.class, RedeemCouponActivity.class,
                PurchaseHistoryActivity.class, MyWishListActivity.class};
        for (int i = 0; i < links.length; i++) {
            screen.findViewById(links[i]).performClick();
            // The started intent is read after every click, so each assertion sees only the screen
            // that link opened.
            assertEquals(targets[i].getName(), nextScreen().getComponent().getClassName());
        }

        // The avatar opens the picture full size; back goes back to the profile.
        screen.findViewById(R.id.my_profile_pic).performClick();
        settle(300);
        // The zoom fragment replaces the profile fragment in the same container. The settle before
        // the check gives that change time to complete.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileZoomFragment);
        screen.onBackPressed();
        settle(300);
        // After back, the profile fragment is expected in the container again.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment);
    }
}
