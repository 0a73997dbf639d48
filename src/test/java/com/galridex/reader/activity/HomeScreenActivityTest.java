/*
 * Robolectric tests of the home screen activity. open builds the activity with a GO_TO_TAB extra
 * and lets its loading settle. drawer passes a navigation item straight to
 * onNavigationItemSelected and returns whatever fragment then fills content_frame. network swaps
 * the shadow ConnectivityManager's active network. Session state comes from the base-class helpers
 * loggedIn and pastFirstRun, and some tests edit the shared server's data before the screen opens,
 * so the app reads the changed values. Some tests change the session partway through and then open
 * a fresh activity, since the menus are built for the state at creation.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.SingleRequest;

import com.galridex.learn.reader.R;
import com.galridex.reader.AppStateTest;
import com.galridex.reader.fragments.AboutOrganizationFragment;
import com.galridex.reader.fragments.DiscussionFeedFragment;
import com.galridex.reader.fragments.FaqFragment;
import com.galridex.reader.fragments.LibraryFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.NoConnectionFragment;
import com.galridex.reader.fragments.OffersFragment;
import com.galridex.reader.fragments.StoreFragmentV2;
import com.galridex.reader.utility.SessionUtility;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The home screen: tabs and drawer, toolbar actions, the library, log-out and the org's messages. */
public class HomeScreenActivityTest extends AppStateTest {

    /**
     * Each call builds a new activity, and the 500 ms settle gives its server calls and fragment
     * setup time to finish before the caller inspects it.
     */
    private HomeScreenActivity open(String tab) throws InterruptedException {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(app, HomeScreenActivity.class).putExtra("GO_TO_TAB", tab)).setup().get();
        settle(500);
        return home;
    }

    /**
     * Calling the listener directly selects an entry without opening the drawer UI. The method
     * returns the fragment in content_frame after a 300 ms settle, or null if the entry started an
     * activity and left the frame empty.
     */
    private Fragment drawer(HomeScreenActivity home, int entry) throws InterruptedException {
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(entry));
        settle(300);
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * true installs a connected Wi-Fi NetworkInfo; false sets no active network at all, which the
     * app sees as offline.
     */
    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Lays the list out and taps its first row. */
    private void tapFirstRow(Fragment fragment) throws InterruptedException {
        // Settling first lets the fragment's list load its data before any rows exist to tap.
        settle(1000);
        RecyclerView list = fragment.getView().findViewById(R.id.course_items_list);
        // A RecyclerView creates its child rows only during layout; measuring with spec 0, which
        // is UNSPECIFIED, and laying out in a 1080 by 1920 box makes getChildAt(0) non-null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
    }

    @Test
    public void everyDrawerEntryOpensItsScreen() throws Exception {
        loggedIn();
        // Opening with GO_TO_TAB "Store" must show the store fragment before any drawer entry is
        // tried.
        HomeScreenActivity home = open("Store");
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StoreFragmentV2);
        assertTrue(drawer(home, R.id.nav_my_courses) instanceof MyCoursesFragment);
        assertTrue(drawer(home, R.id.nav_my_books) instanceof LibraryFragment);
        // My eBooks and My Assessments share LibraryFragment, so only the fragment type is checked
        // here; the later tests tell them apart by the rows they list.
        assertTrue(drawer(home, R.id.nav_my_assessments) instanceof LibraryFragment);
        assertTrue(drawer(home, R.id.nav_reffer_n_earn) instanceof OffersFragment);
        assertTrue(drawer(home, R.id.nav_help) instanceof FaqFragment);
        assertTrue(drawer(home, R.id.nav_about) instanceof AboutOrganizationFragment);
        assertTrue(drawer(home, R.id.nav_discussion) instanceof DiscussionFeedFragment);
        // My Videos starts a separate activity instead of swapping a fragment, so the returned
        // fragment is ignored and the started intent is checked.
        drawer(home, R.id.nav_my_videos);
        assertEquals(LibraryVideoCategoryActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void aboutAndHelpShowTheOrganisationsPages() throws Exception {
        pastFirstRun();
        HomeScreenActivity home = open("About");
        WebView about = home.findViewById(R.id.webview);
        assertEquals("https://learn.courses.example/aboutus?mobile", shadowOf(about).getLastLoadedUrl());
        drawer(home, R.id.nav_help);
        // The WebView is looked up again because the help entry replaced the about fragment that
        // held the first one.
        WebView help = home.findViewById(R.id.webview);
        assertEquals("https://learn.courses.example/faqs?mobile", shadowOf(help).getLastLoadedUrl());
    }

    @Test
    public void toolbarActionsOpenTheirScreens() throws Exception {
        // The first half runs logged out, where the toolbar shows the cart, search and bell.
        pastFirstRun();
        HomeScreenActivity home = open("Store");
        Menu menu = shadowOf(home).getOptionsMenu();
        menu.findItem(R.id.store_cart_item).getActionView().performClick();
        // With nothing in the cart, tapping the cart shows a toast instead of opening a screen.
        assertEquals(app.getString(R.string.empty_cart_message), ShadowToast.getTextOfLatestToast());
        // Plain menu items are driven through onOptionsItemSelected, while items with action views
        // are clicked through those views.
        home.onOptionsItemSelected(menu.findItem(R.id.store_search));
        assertEquals(SearchActivity.class.getName(), nextScreen().getComponent().getClassName());
        // Logged out, the bell asks to log in first.
        menu.findItem(R.id.app_notification).getActionView().performClick();
        assertEquals(app.getString(R.string.login_notification_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A new activity is opened after logging in, because the options menu of the earlier one
        // was built for the logged-out state.
        loggedIn();
        home = open("My Courses");
        // The menu is fetched again from the new activity, not reused from the first one.
        menu = shadowOf(home).getOptionsMenu();
        menu.findItem(R.id.app_notification).getActionView().performClick();
        assertEquals(NotificationActivity.class.getName(), nextScreen().getComponent().getClassName());
        home.onOptionsItemSelected(menu.findItem(R.id.library_coupon_item));
        assertEquals(RedeemCouponActivity.class.getName(), nextScreen().getComponent().getClassName());
        home.onOptionsItemSelected(menu.findItem(R.id.go_to_archive_courses));
        assertEquals(ArchiveCoursesActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void myEbooksListsTheOwnedBookAndOpensItInItsReader() throws Exception {
        loggedIn();
        HomeScreenActivity home = open("My eBooks");
        Fragment library = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        tapFirstRow(library);
        Intent reader = nextScreen();
        assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The reader is identified by the owned book's id and title from the server data.
        assertEquals("5e0700000000000000000002", reader.getStringExtra("BOOK_ID_EXIST"));
        assertEquals("Study Skills Handbook", reader.getStringExtra("BOOK_TITLE"));
        // The default passed here is true, so the assertion passes only if the extra was really
        // set to false.
        assertFalse(reader.getBooleanExtra("IS_SAMPLE", true));
    }

    @Test
    public void myAssessmentsListsSubjectsThatOpenTheirChapters() throws Exception {
        loggedIn();
        HomeScreenActivity home = open("My Assessments");
        Fragment library = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        tapFirstRow(library);
        Intent chapters = nextScreen();
        assertEquals(AssessmentChaptersActivity.class.getName(), chapters.getComponent().getClassName());
        assertEquals("Physics", chapters.getStringExtra("SUBJECT_NAME"));
        // The same row shows the subject name as its title.
        assertEquals("Physics", ((TextView) library.getView().findViewById(R.id.course_item_title)).getText().toString());
    }

    @Test
    public void logOutEndsTheSessionAndOpensTheLogIn() throws Exception {
        loggedIn();
        HomeScreenActivity home = open("Store");
        // One drawer entry serves for both log-in and log-out; when logged in it ends the session
        // and closes home.
        drawer(home, R.id.nav_login_logout);
        assertTrue(home.isFinishing());
        assertFalse(SessionUtility.getInstance(app).isLoggedIn());
        assertEquals(LoginScreenActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void theOrganisationsPostLoginMessageShowsOnce() throws Exception {
        // The flag is set on the server before logging in, so the organisation info the app stores
        // carries it.
        server.data().getJSONObject("organization").put("showMsgAfterLogin", true);
        loggedIn();
        open("Store");
        // Advances the main looper's clock by 1.6 s so that delayed work posted by the screen,
        // such as showing the message dialog, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // The second open must not show the message again, so the latest dialog is still the one
        // dismissed above, and isShowing is false.
        open("Store");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theUpdateCheckFindsNoUpdateSoNoForcedPrompt() throws Exception {
        pastFirstRun();
        // The stored update type is forceUpdate, yet the check finds no newer version, so no
        // prompt may appear.
        assertEquals("forceUpdate", SessionUtility.getInstance(app).getOrganizationInfoByString("androidAppUpdateType"));
        open("Store");
        // Robolectric clears recorded dialogs between tests, so null here means this screen
        // created no alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anOfflineTabShowsNoConnectionAndRetryRebuildsIt() throws Exception {
        pastFirstRun();
        // Going offline before opening makes the Store tab come up as the no-connection fragment.
        network(false);
        HomeScreenActivity home = open("Store");
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof NoConnectionFragment);
        // The network is restored before the retry tap; otherwise the retry would rebuild the
        // no-connection fragment again.
        network(true);
        shown.getView().findViewById(R.id.retry_label_button).performClick();
        settle(300);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StoreFragmentV2);
    }

    @Test
    public void referAndEarnShowsTheCodeAndSharesItWithTheRewards() throws Exception {
        loggedIn();
        Fragment offers = drawer(open("My Courses"), R.id.nav_reffer_n_earn);
        assertEquals("ASHA10", ((TextView) offers.getView().findViewById(R.id.refral_code)).getText().toString());
        offers.getView().findViewById(R.id.more_options_button).performClick();
        // The share intent is the next started screen; its text must carry the code and both
        // reward amounts from the server data.
        String text = nextScreen().getStringExtra(Intent.EXTRA_TEXT);
        // The text is also the assertion message, so a failure shows the whole shared text.
        assertTrue(text, text.contains("refer code ASHA10") && text.contains("25 credits on sign-up and 50 credits on first"));
    }

    @Test
    public void anOfferBannerShowsTheOrganisationsImageAndOpensItsLink() throws Exception {
        String link = "https://learn.courses.example/store/packages/description/maths-starter-pack";
        // The offer's imageUrl is a path relative to the site; the assertion below expects the app
        // to join it with the organisation's site address.
        server.data().getJSONObject("organization").getJSONObject("androidOptions").put("storeOffers",
                new JSONArray().put(new JSONObject().put("imageUrl", "/offers/maths.png").put("url", link)));
        pastFirstRun();
        // The activity is built step by step, stopping before visible(), so Glide can be paused
        // before the banner views ask for their image.
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(app, HomeScreenActivity.class).putExtra("GO_TO_TAB", "Store")).create().start().postCreate(null).resume();
        // The image is on the organisation's own site: Glide is given its URL but fetches nothing here.
        Glide.with(controller.get()).pauseAllRequests();
        HomeScreenActivity home = controller.visible().get();
        settle(500);
        ImageView banner = ((ViewPager) home.findViewById(R.id.store_offers_pager)).findViewById(R.id.offer_image);
        // Glide keeps its request as the view's tag under glide_custom_view_target_tag. Its
        // private model field holds what was asked for, so reflection reads it: the path
        // "/offers/maths.png" becomes the site address plus that path.
        Field model = SingleRequest.class.getDeclaredField("model");
        model.setAccessible(true);
        assertEquals("https://learn.courses.example/offers/maths.png", model.get(banner.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)));
        banner.performClick();
        Intent next = nextScreen();
        assertEquals(StorePackageDetailActivity.class.getName(), next.getComponent().getClassName());
        // The offer's url is handed to the package detail screen as the intent's data.
        assertEquals(link, next.getDataString());
    }
}
