/*
 * Drives the store's screens with Robolectric against the test backend's seed data, checking what
 * each screen shows and which screen it starts next. The helpers here read the server's data
 * directly, so expected counts follow the seed instead of being hard-coded. Screens are built one
 * at a time: when a screen starts another, the test takes the intent Robolectric recorded and
 * builds the next activity from it. Where a result must flow back, the test hands it back itself.
 * Tests that change data log in first.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.FiltersEntity;
import com.galridex.reader.fragments.AddReviewBottomSheet;
import com.galridex.reader.network.ApiClient;
import com.quinny898.library.persistentsearch.SearchBox;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The store screens written for the store area, driven against the replacement backend's seed. */
public class StoreScreensTest extends ReaderScreensTest {

    /**
     * Each test needs the organisation id on app, because store requests such as the subFilters
     * call below build it into their path.
     */
    @Before
    public void loadOrganisation() throws Exception {
        // The organisation id is read from the response object inside the body that
        // saveOrganization returns.
        String body = saveOrganization();
        app.setOrgId(new JSONObject(body).getJSONObject("response").getString("_id"));
    }

    /** How many items of a kind the backend offers in the store. */
    private int listed(String key) {
        // Reads the seed straight from the server, so the expected count follows any change to the
        // seed data. The key must name an array that exists, and each item must carry a
        // galridex:resource object.
        org.json.JSONArray items = server.data().optJSONArray(key);
        int n = 0;
        for (int i = 0; i < items.length(); i++) {
            // An item counts unless its galridex:availableForMarket flag is false; a missing flag
            // counts as true. For example, three courses with one flagged false give 2.
            n += items.optJSONObject(i).optJSONObject("galridex:resource").optBoolean("galridex:availableForMarket", true) ? 1 : 0;
        }
        return n;
    }

    private static void tapChoice(RecyclerView choices, String label) {
        // Rows exist as children only after layout, and only the laid-out rows are searched.
        layOut(choices);
        for (int i = 0; i < choices.getChildCount(); i++) {
            TextView row = choices.getChildAt(i).findViewById(R.id.filter_textview);
            // Every row whose text contains the label is clicked, not just the first one.
            if (row.getText().toString().contains(label)) {
                row.performClick();
            }
        }
    }

    @Test
    public void fullStoreListPagesSortsAndFilters() throws Exception {
        // An empty HOME_ITEMS_JSON makes the screen fetch its own items. QUERY_DATA "{}" means no
        // filter, and the sort is on createdDate with direction -1.
        Intent intent = new Intent().putExtra("HOME_ITEMS_JSON", "").putExtra("ITEMS_TYPE", "courses")
                .putExtra("ITEMS_TITLE", "New courses").putExtra("QUERY_DATA", "{}").putExtra("ITEM_LEVEL", 1)
                .putExtra("SORT_BY", "createdDate").putExtra("SORT_DIR", "-1").putExtra("FILTER_LABEL", "");
        intent.setClass(app, StoreEndLevelItemListActivity.class);
        StoreEndLevelItemListActivity activity = Robolectric.buildActivity(StoreEndLevelItemListActivity.class, intent).setup().get();
        settle();
        RecyclerView list = activity.findViewById(R.id.course_items_list);
        // The first load shows every course the store offers, as counted from the seed.
        assertEquals(listed("courses"), list.getAdapter().getItemCount());

        // Filter: the filter screen gets the query and the choices; its answer narrows the list.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.store_filter));
        Intent filters = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreFiltersActivity.class.getName(), filters.getComponent().getClassName());
        // The filter screen receives the list's current query unchanged, and a non-empty set of
        // price choices.
        assertEquals("{}", filters.getStringExtra("QUERY_DATA"));
        assertTrue(((ArrayList<FiltersEntity>) filters.getSerializableExtra("PRICE_FILTER")).size() > 0);
        StoreFiltersActivity screen = Robolectric.buildActivity(StoreFiltersActivity.class, filters).setup().get();
        // Tapping the publisher heading shows the publisher choices in filter_item_list.
        screen.findViewById(R.id.publisher_label).performClick();
        RecyclerView choices = screen.findViewById(R.id.filter_item_list);
        LinearLayout tags = screen.findViewById(R.id.filter_tags);
        // Picking a choice adds one tag, and the tag's icon removes it again. The choice is then
        // picked a second time, so exactly one publisher is applied.
        tapChoice(choices, "M. Das");
        assertEquals(1, tags.getChildCount());
        tags.getChildAt(0).findViewById(R.id.tag_icon).performClick();
        assertEquals(0, tags.getChildCount());
        tapChoice(choices, "M. Das");
        screen.findViewById(R.id.apply_filter_button).performClick();
        // Robolectric does not pass results between activities built separately, so the filter
        // screen's result code and intent are delivered to the list by hand.
        shadowOf(activity).receiveResult(filters, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
        // With the publisher filter applied, one course is left.
        assertEquals(1, list.getAdapter().getItemCount());
        // The subtitle names the applied filter kind, with a leading space.
        assertEquals(" Publisher", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void categoryLeafListShowsTheItemsItWasGiven() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("type", "courses");
        params.put("limit", "12");
        params.put("skip", "0");
        params.put("isVerticalFilters", "true");
        // The query selects the Science category and its Physics sub-category, and categoryLevel 2
        // asks for the items below that level.
        params.put("queryData", "{\"galridex:resource.galridex:filter1\":\"Science\",\"galridex:resource.galridex:filter2\":\"Physics\"}");
        params.put("categoryLevel", "2");
        // The test makes the sub-filter request itself and gives the raw response to the screen as
        // HOME_ITEMS_JSON, the way the category screens do.
        String page = ApiClient.doGetRequest("bs/organizations/" + app.getOrgId() + "/subFilters/v3", params).getResponse();
        Intent intent = new Intent(app, StoreEndLevelItemListActivity.class).putExtra("HOME_ITEMS_JSON", page)
                .putExtra("ITEMS_TYPE", "courses").putExtra("ITEMS_TITLE", "Physics").putExtra("ITEM_LEVEL", 3)
                .putExtra("QUERY_DATA", params.get("queryData"));
        StoreEndLevelItemListActivity activity = Robolectric.buildActivity(StoreEndLevelItemListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.course_items_list);
        // No settle() comes before this check, so the count must come from the JSON passed in with
        // the intent.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void booksStorePageShowsTheBookAndOpensItsContents() throws Exception {
        // The book is looked up by its web slug.
        Intent intent = new Intent(app, StoreBookDetailActivity.class).putExtra("BOOK_WEB_URL", "geometry-workbook");
        StoreBookDetailActivity activity = Robolectric.buildActivity(StoreBookDetailActivity.class, intent).setup().get();
        settle();
        assertEquals("Geometry Workbook", ((TextView) activity.findViewById(R.id.store_item_detail_title)).getText().toString());
        // The buy button's label comes from the buy_button_lable resource, filled with the
        // currency symbol and the price.
        assertEquals(activity.getString(R.string.buy_button_lable, "₹", "199"),
                ((TextView) activity.findViewById(R.id.store_item_buy_button)).getText().toString());
        activity.findViewById(R.id.store_item_toc_button).performClick();
        // The contents button starts the book contents screen.
        Intent toc = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreBookTocDetailActivity.class.getName(), toc.getComponent().getClassName());
    }

    @Test
    public void aBookPageTurnedWhileLoadingShowsTheBook() throws Exception {
        Intent intent = new Intent(app, StoreBookDetailActivity.class).putExtra("BOOK_WEB_URL", "geometry-workbook");
        org.robolectric.android.controller.ActivityController<StoreBookDetailActivity> controller;
        // Setup and recreate both run while this test holds the server's monitor, the same one the
        // helpers here lock before touching server data. The recreate therefore happens while the
        // page's first load has not been answered.
        synchronized (server) {
            controller = Robolectric.buildActivity(StoreBookDetailActivity.class, intent).setup();
            controller.recreate();
        }
        settle();
        // The title is read from the recreated activity, which controller.get() now returns, not
        // from the first one.
        assertEquals("Geometry Workbook", ((TextView) controller.get().findViewById(R.id.store_item_detail_title)).getText().toString());
    }

    @Test
    public void packagePageHasATabPerKindOfContent() throws Exception {
        // The package is named by the last path segment of a link in the intent data, not by an
        // extra.
        Intent intent = new Intent(app, StorePackageDetailActivity.class)
                .setData(Uri.parse("https://learn.courses.example/store/packages/description/maths-starter-pack"));
        StorePackageDetailActivity activity = Robolectric.buildActivity(StorePackageDetailActivity.class, intent).setup().get();
        settle();
        ViewPager pager = activity.findViewById(R.id.store_item_pager);
        // One tab per kind of content in the package: five for this seeded package.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(1, activity.getPackageItems("eBooks").size());
        // The assessments list holds the package's mock test.
        assertEquals("Algebra Mock Test", activity.getPackageAssessments().get(0).getTitle());
    }

    @Test
    public void testsStorePageFromALink() throws Exception {
        // The data here is a bare slug, not a full link, and the screen still finds the test.
        Intent intent = new Intent(app, StoreAssessmentDetailActivity.class).setData(Uri.parse("algebra-mock-test"));
        StoreAssessmentDetailActivity activity = Robolectric.buildActivity(StoreAssessmentDetailActivity.class, intent).setup().get();
        settle();
        assertEquals("Algebra Mock Test", ((TextView) activity.findViewById(R.id.store_item_detail_title)).getText().toString());
        // A test has a single tab.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.store_item_pager)).getAdapter().getCount());
    }

    @Test
    public void videosStorePage() throws Exception {
        Intent intent = new Intent(app, StoreVideoDetailActivity.class).putExtra("VIDEO_WEB_URL", "newtons-laws");
        StoreVideoDetailActivity activity = Robolectric.buildActivity(StoreVideoDetailActivity.class, intent).setup().get();
        settle();
        assertEquals("Newton's Laws Explained", ((TextView) activity.findViewById(R.id.store_item_detail_title)).getText().toString());
        // The description is shown by a fragment added to store_item_description_container.
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.store_item_description_container));
    }

    @Test
    public void categoryDrillEndsInTheFullListAtALeaf() throws Exception {
        // The breadcrumb list starts empty at level 1.
        ArrayList<String> breadCrum = new ArrayList<>();
        Intent intent = new Intent(app, StoreCategoryActivity.class).putExtra("ITEM_TYPE", "courses")
                .putExtra("ITEM_TITLE", "Science").putExtra("QUERY_DATA", "").putExtra("ITEM_LEVEL", 1)
                .putStringArrayListExtra("BREAD_CRUM", breadCrum);
        StoreCategoryActivity science = Robolectric.buildActivity(StoreCategoryActivity.class, intent).setup().get();
        settle();
        // Science has sub-categories: the categories and items tabs.
        assertEquals(2, ((ViewPager) science.findViewById(R.id.store_category_viewpager)).getAdapter().getCount());

        // The Physics screen gets the breadcrumb with Science added, at level 2.
        breadCrum.add("Science");
        intent = new Intent(app, StoreCategoryActivity.class).putExtra("ITEM_TYPE", "courses")
                .putExtra("ITEM_TITLE", "Physics").putExtra("QUERY_DATA", "").putExtra("ITEM_LEVEL", 2)
                .putStringArrayListExtra("BREAD_CRUM", breadCrum);
        StoreCategoryActivity physics = Robolectric.buildActivity(StoreCategoryActivity.class, intent).setup().get();
        settle();
        // Physics has no sub-categories, so its screen goes straight to the full item list instead
        // of showing tabs.
        Intent list = shadowOf(physics).getNextStartedActivity();
        assertEquals(StoreEndLevelItemListActivity.class.getName(), list.getComponent().getClassName());
        // The full list is one level deeper, 3, and is given the leaf's items as HOME_ITEMS_JSON.
        assertEquals(3, list.getIntExtra("ITEM_LEVEL", 0));
        assertTrue(list.getStringExtra("HOME_ITEMS_JSON").contains("Physics Mechanics"));
    }

    @Test
    public void coursePageShowsReviewsAndOpensTheFullDescription() throws Exception {
        Intent intent = new Intent(app, StoreCourseDetailActivity.class).putExtra("COURSE_WEB_URL", "algebra-foundations");
        StoreCourseDetailActivity activity = Robolectric.buildActivity(StoreCourseDetailActivity.class, intent).setup().get();
        settle();
        // The course page lists the course's two seeded reviews as its top reviews.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.top_reviews_list)).getAdapter().getItemCount());
        activity.findViewById(R.id.read_more_description).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreBookDescriptionDetailActivity.class.getName(), more.getComponent().getClassName());
        // The description screen takes its title from the BOOK_TITLE extra and shows it in the
        // action bar.
        assertEquals("Algebra Foundations", more.getStringExtra("BOOK_TITLE"));

        StoreBookDescriptionDetailActivity description = Robolectric.buildActivity(StoreBookDescriptionDetailActivity.class, more).setup().get();
        assertEquals("Algebra Foundations", description.getSupportActionBar().getTitle());
    }

    @Test
    public void storeGuideClosesAfterItsLastPage() {
        HomeScreenOverlayActivity activity = Robolectric.buildActivity(HomeScreenOverlayActivity.class).setup().get();
        // The guide has two pages: Next moves to the last page, and Done there finishes the
        // activity.
        activity.findViewById(R.id.storeGuideNextButton).performClick();
        activity.findViewById(R.id.storeGuideDoneButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchSuggestsFromTheOrganisationAndTheCatalogueThenListsTheMatches() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        settle();
        SearchBox box = activity.findViewById(R.id.searchbox);
        // The suggestions sit in the search box's second child. Before anything is typed it holds
        // three.
        LinearLayout suggestions = (LinearLayout) box.getChildAt(1);
        assertEquals(3, suggestions.getChildCount());
        // Typing narrows the suggestions to matches from the catalogue, and the course becomes the
        // first one.
        box.populateEditText("foundations");
        settle();
        TextView suggestion = (TextView) suggestions.getChildAt(0);
        assertEquals("Algebra Foundations", suggestion.getText().toString());
        suggestion.performClick();
        // The results pager builds its pages only after layout, so the decor view is laid out
        // before the list is looked up.
        layOut(activity.getWindow().getDecorView());
        settle();
        RecyclerView results = activity.findViewById(R.id.search_result_view_pager).findViewById(R.id.store_items_list);
        // One course matches.
        assertEquals(1, results.getAdapter().getItemCount());
        // The price button opens the course's page, with no "several buying options" hint for a course without them.
        layOut(results);
        results.getChildAt(0).findViewById(R.id.price_store_item).performClick();
        Intent course = shadowOf(activity).getNextStartedActivity();
        assertEquals("algebra-foundations", course.getStringExtra("COURSE_WEB_URL"));
        // The extra is left out entirely, not sent as false.
        assertFalse(course.hasExtra("SHOW_PRODUCT_VARIANT_MESSAGE"));
    }

    @Test
    public void theCoursePagesHeartPutsTheCourseOnMyWishlistWhichOpensIt() throws Exception {
        // The heart menu item writes to the backend, so this test signs in.
        logIn();
        Intent intent = new Intent(app, StoreCourseDetailActivity.class).putExtra("COURSE_WEB_URL", "algebra-foundations");
        StoreCourseDetailActivity page = Robolectric.buildActivity(StoreCourseDetailActivity.class, intent).setup().get();
        settle();
        // Tapping the heart adds the course to the signed-in user's wishlist.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.wishlist));
        settle();
        // A new wishlist screen loads the list from the backend, so it shows the course added
        // above.
        MyWishListActivity wishlist = Robolectric.buildActivity(MyWishListActivity.class).setup().get();
        settle();
        RecyclerView list = wishlist.findViewById(R.id.course_items_list);
        layOut(list);
        // Tapping the wishlisted course opens its page by the same web slug.
        list.getChildAt(0).performClick();
        Intent course = shadowOf(wishlist).getNextStartedActivity();
        assertEquals(StoreCourseDetailActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("algebra-foundations", course.getStringExtra("COURSE_WEB_URL"));
    }

    @Test
    public void aReviewNeedsARatingThenTakesTheUsersPlaceToRate() throws Exception {
        logIn();
        Intent intent = new Intent(app, StoreCourseDetailActivity.class).putExtra("COURSE_WEB_URL", "algebra-foundations");
        StoreCourseDetailActivity page = Robolectric.buildActivity(StoreCourseDetailActivity.class, intent).setup().get();
        settle();
        page.findViewById(R.id.rate_course_button).performClick();
        settle();
        // The add-review sheet is the fragment added most recently, so it is last in the fragment
        // manager's list.
        AddReviewBottomSheet sheet = (AddReviewBottomSheet) page.getSupportFragmentManager().getFragments().get(page.getSupportFragmentManager().getFragments().size() - 1);
        sheet.getView().findViewById(R.id.post_review_button).performClick();
        settle();
        // Posting with no rating leaves the sheet open.
        assertTrue(sheet.isAdded());
        ((RatingBar) sheet.getView().findViewById(R.id.add_user_rating_bar)).setRating(4);
        ((EditText) sheet.getView().findViewById(R.id.add_review_edit_text)).setText("Helpful");
        // With a rating and text, posting succeeds and the sheet closes.
        sheet.getView().findViewById(R.id.post_review_button).performClick();
        settle();
        assertFalse(sheet.isAdded());
        // Once the user has reviewed, the rate button is hidden.
        assertEquals(android.view.View.GONE, page.findViewById(R.id.rate_course_button).getVisibility());
        page.findViewById(R.id.view_all_reviews).performClick();
        Intent all = shadowOf(page).getNextStartedActivity();
        assertEquals(ReviewDetailActivity.class.getName(), all.getComponent().getClassName());
        // All reviews opens the review list for this course's id.
        assertEquals("5e0100000000000000000001", all.getStringExtra("course_id"));
    }

    @Test
    public void allReviewsKeepEarlierPagesWhenTheNextLoads() throws Exception {
        // Twelve more reviews for the course are added to the server's data while holding its
        // lock. Their ids end in 10 to 21, so each one is different.
        synchronized (server) {
            for (int i = 0; i < 12; i++) {
                server.data().getJSONArray("reviews").put(new JSONObject().put("_id", "5e01000000000000000001" + (10 + i))
                        .put("courseId", "5e0100000000000000000001").put("rating", 3).put("text", "Review " + i)
                        .put("createdDate", new JSONObject().put("$date", "2026-10-" + (10 + i) + "T09:30:00.000Z"))
                        .put("createdBy", new JSONObject().put("_id", "5e0100000000000000000051").put("fname", "Ravi Kumar")));
            }
        }
        ReviewDetailActivity activity = Robolectric.buildActivity(ReviewDetailActivity.class,
                new Intent(app, ReviewDetailActivity.class).putExtra("course_id", "5e0100000000000000000001")).setup().get();
        RecyclerView list = activity.findViewById(R.id.discussion_vertical_list);
        // With the two seeded reviews there are 14 in all, and the first page shows 12.
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        // Scrolling to the last row loads the next page. The count reaching 14 shows the new rows
        // were added to the old ones instead of replacing them.
        list.scrollToPosition(11);
        layOut(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 14);
        list.scrollToPosition(0);
        layOut(list);
        // With both pages loaded, the first row holds a seeded review's text.
        assertEquals("Clear and well paced.", ((TextView) list.getChildAt(0).findViewById(R.id.user_review_text_view)).getText().toString());
    }

    @Test
    public void alternateCoursePageFromALinkHasItsThreeTabs() throws Exception {
        // The alternate course page takes its course from a link's last segment.
        Intent intent = new Intent(app, StoreCourseDetailActivity2.class)
                .setData(Uri.parse("https://learn.courses.example/store/courses/description/algebra-foundations"));
        StoreCourseDetailActivity2 activity = Robolectric.buildActivity(StoreCourseDetailActivity2.class, intent).setup().get();
        settle();
        assertEquals("Algebra Foundations", ((TextView) activity.findViewById(R.id.course_title)).getText().toString());
        // Three tabs for a course.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
