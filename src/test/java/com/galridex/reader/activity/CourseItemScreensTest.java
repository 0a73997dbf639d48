/*
 * Robolectric tests that drive the course screens (package list, contents, item players,
 * downloads, discussions, live classes, reports) against a local test server whose JSON data the
 * tests read and edit before and after each step. Most tests log in, adjust `server.data()`
 * through `serverCourse()` and `items()`, open a screen from a hand-built intent, wait for the
 * asynchronous load, lay the list out and then click rows by position. The `contents` and
 * `tocController` fields hold the last opened contents activity, and the helpers `reopenedItem`
 * and `sendCourseAction` act on it, so `openContents` or an equivalent setup must run first.
 * Intents are usually captured from the shadow activity and fed into the next screen, so each step
 * sees exactly the extras the previous screen produced.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.CourseReportFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** A bought course (hE): a package's member courses, an assignment, and the per-device download slots. */
public class CourseItemScreensTest extends ReaderScreensTest {

    /**
     * Id of the bought course whose contents most tests open; `serverCourse()` finds it by `_id`
     * in the server data's `courses` array.
     */
    private static final String COURSE = "5e0600000000000000000001";
    /**
     * Passed as `PACKAGE_ID` to the package screen, and archived together with `COURSE` in the
     * two-course unarchive test.
     */
    private static final String PACKAGE = "5e0600000000000000000002";
    /**
     * The course that the package list's first row opens as a gamified course; the slot,
     * controlled-flow, missing-key and offline-upload tests use it directly.
     */
    private static final String MEMBER = "5e0600000000000000000003";

    /** A package shows its member courses; a member opens its contents. */
    @Test
    public void packageShowsItsMemberCoursesAndOpensOne() throws Exception {
        // Logs in before any screen or ApiClient call, as the backend-facing tests here do.
        logIn();
        Intent intent = new Intent(app, MyPackageCoursesActivity.class).putExtra("PACKAGE_ID", PACKAGE).putExtra("PACKAGE_TITLE", "Science Starter Pack");
        MyPackageCoursesActivity activity = Robolectric.buildActivity(MyPackageCoursesActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.course_items_list);
        // The package's members load asynchronously, so the test waits until both rows are in the
        // adapter before touching any of them.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // A RecyclerView creates child views only during layout, so the list is laid out before
        // rows are read with `getChildAt`.
        layOut(list);
        list.getChildAt(0).performClick();
        // `getNextStartedActivity` removes the intent from the shadow's queue, so a later call in
        // the same test sees only activities started after this point.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseTocActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MEMBER, next.getStringExtra("COURSE_ID"));
        assertEquals("gamified", next.getStringExtra("COURSE_TYPE"));
    }

    /** An assignment shows its instructions, takes an answer and is submitted. */
    @Test
    public void assignmentIsOpenedAndSubmitted() throws Exception {
        logIn();
        // The flag is cleared first so that the wait further down can pass only after the
        // submission sets it again; a true value left by an earlier run would end the wait at
        // once.
        CourseTocActivity.sRefreshItemFlag = false;
        Intent intent = new Intent(app, CourseAssignmentActivity.class).putExtra("TITLE", "Assignment: forces around you")
                .putExtra("ITEM_ID", "5e0600000000000000000112").putExtra("ITEM_TYPE", "assignment").putExtra("COURSE_ID", COURSE)
                .putExtra("COURSE_TYPE", "normal").putExtra("INDEX", "").putExtra("IS_SAMPLE", false);
        CourseAssignmentActivity activity = Robolectric.buildActivity(CourseAssignmentActivity.class, intent).setup().get();
        TextView instructions = activity.findViewById(R.id.assignment_instructions);
        // The instructions come from the backend after setup returns, so the answer is typed only
        // once text from them is on screen.
        waitUntil(() -> instructions.getText().toString().contains("three forces"));
        ((EditText) activity.findViewById(R.id.assignment_answer)).setText("Gravity down, the floor up, friction back.");
        activity.findViewById(R.id.assignment_submit_button).performClick();
        // The refresh flag on the contents screen is the signal that the submission has been
        // answered.
        waitUntil(() -> CourseTocActivity.sRefreshItemFlag);
        // Reads the stored assignment back through ApiClient, so the check is on what the backend
        // saved, not on what the screen shows.
        JSONObject item = new JSONObject(ApiClient.doGetRequest("v1/courses/" + COURSE + "/assignments/5e0600000000000000000112/get", new HashMap<String, String>(), true).getResponse());
        assertEquals("Gravity down, the floor up, friction back.", item.getJSONObject("submission").getString("data"));
        // After a successful submission the status view is expected to be visible.
        assertTrue(activity.findViewById(R.id.assignment_status).isShown());
    }

    /** A course takes one download slot per device, refuses past the limit (412) and frees a slot on removal. */
    @Test
    public void downloadSlotsAreLimitedPerCourse() throws Exception {
        logIn();
        // One map serves every request: `model` stays the same while `deviceId` is overwritten, so
        // each request below comes from a different device.
        Map<String, String> params = new HashMap<>();
        params.put("model", "test");
        // The per-course limit is read from the organization data rather than fixed. With a limit
        // of 3, devices 0 to 2 are accepted, device-3 is refused with 412, removing device-0
        // leaves 2 entries, and device-3 is then accepted.
        int limit = server.data().getJSONObject("organization").getInt("downloadsPerCourse");
        for (int i = 0; i < limit; i++) {
            params.put("deviceId", "device-" + i);
            // Each device up to the limit takes one slot and is answered with 200.
            assertEquals(200, ApiClient.doPostRequest("/offline/courses/" + MEMBER + "/downloaded", params).getStatusCode());
        }
        // `device-<limit>` is one device past the limit.
        params.put("deviceId", "device-" + limit);
        // 412 is the refusal the slot check returns once every slot is taken.
        assertEquals(412, ApiClient.doPostRequest("/offline/courses/" + MEMBER + "/downloaded", params).getStatusCode());
        // The first device is removed so that exactly one slot is freed.
        params.put("deviceId", "device-0");
        ServiceResponse removed = ApiClient.doPostRequest("/offline/courses/" + MEMBER + "/remove", params);
        // The removal's answer lists the remaining downloads, one fewer than the limit.
        assertEquals(limit - 1, new JSONObject(removed.getResponse()).getJSONArray("downloadedCourses").length());
        params.put("deviceId", "device-" + limit);
        // The device that was refused now fits in the freed slot.
        assertEquals(200, ApiClient.doPostRequest("/offline/courses/" + MEMBER + "/downloaded", params).getStatusCode());
    }
    /** A bought course's contents load online; the first section opens and a section toggles. */
    @Test
    public void courseContentsLoadAndSectionsToggle() throws Exception {
        logIn();
        Intent intent = new Intent(app, CourseTocActivity.class).putExtra("COURSE_ID", COURSE).putExtra("TITLE", "Motion and Forces")
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_ITEM_DOWNLOADABLE", false).putExtra("IS_SAMPLE", false);
        // The contents load asynchronously after setup, so both the list view and its adapter may
        // still be missing when setup returns.
        CourseTocActivity activity = Robolectric.buildActivity(CourseTocActivity.class, intent).setup().get();
        waitUntil(() -> activity.findViewById(R.id.course_item_list) != null
                && ((RecyclerView) activity.findViewById(R.id.course_item_list)).getAdapter() != null);
        RecyclerView list = activity.findViewById(R.id.course_item_list);
        // Two sections, the first opened with its four items.
        assertEquals(6, list.getAdapter().getItemCount());
        // The pager has at least the contents tab and the report tab.
        assertTrue(((ViewPager) activity.findViewById(R.id.store_category_viewpager)).getAdapter().getCount() >= 2);
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(5);
        assertEquals(11, list.getAdapter().getItemCount());
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(0);
        assertEquals(7, list.getAdapter().getItemCount());
    }

    /** A downloaded package runs to the missing native key and stops with the error message. */
    @Test
    public void downloadedCourseStopsAtTheMissingKey() throws Exception {
        logIn();
        // The package folder lives at `.Download/<user id>/<course id>` under the app's external
        // files folder.
        java.io.File folder = new java.io.File(app.getExternalFilesDir(null), ".Download/" + app.getUserId_2() + "/" + MEMBER);
        // `mkdirs` returns false when the folder already exists, so this also asserts that the
        // folder was not left behind by an earlier run.
        assertTrue(folder.mkdirs());
        // The base path given is the `.Download` folder: the course folder's parent is the user
        // folder, and that folder's parent is `.Download`.
        com.galridex.reader.utility.SessionUtility.getInstance(app).setDownloadedBooksBasePath(folder.getParentFile().getParent(), "");
        Intent intent = new Intent(app, CourseTocActivity.class).putExtra("COURSE_ID", MEMBER).putExtra("TITLE", "Light and Sound")
                .putExtra("COURSE_TYPE", "gamified").putExtra("IS_DOWNLOADED", true).putExtra("IS_SAMPLE", false);
        // No activity reference is kept, because the only result checked is the toast.
        Robolectric.buildActivity(CourseTocActivity.class, intent).setup();
        // Opening the downloaded course fails asynchronously, so the test waits for any toast
        // before comparing its text.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
    }
    /** The course in the server's data. */
    private JSONObject serverCourse() throws Exception {
        // If no course matches, `getJSONObject` throws JSONException once `i` passes the array's
        // end, which ends the loop.
        org.json.JSONArray courses = server.data().getJSONArray("courses");
        for (int i = 0; ; i++) {
            if (COURSE.equals(courses.getJSONObject(i).getString("_id"))) {
                return courses.getJSONObject(i);
            }
        }
    }

    /** The items of the course's n-th section in the server's data. */
    private org.json.JSONArray items(int section) throws Exception {
        // Sections are counted from zero: `items(0)` is the first section and `items(1)` the
        // second. A missing key or index throws JSONException. Several tests edit the returned
        // array before opening the screens.
        return serverCourse().getJSONObject("galridex:resource").getJSONArray("galridex:items").getJSONObject(section).getJSONArray("items");
    }

    /**
     * Opens the bought course's contents online and stores the activity in `contents` for later
     * helpers and checks. Returns the laid-out list with the first section open: row 0 is its
     * header, rows 1 to 4 are its items and row 5 is the second header.
     */
    private RecyclerView openContents() throws Exception {
        Intent intent = new Intent(app, CourseTocActivity.class).putExtra("COURSE_ID", COURSE).putExtra("TITLE", "Motion and Forces")
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_ITEM_DOWNLOADABLE", false).putExtra("IS_SAMPLE", false);
        // Each call builds a new activity and replaces `contents`; the guide test relies on this
        // to check a second opening separately.
        contents = Robolectric.buildActivity(CourseTocActivity.class, intent).setup().get();
        waitUntil(() -> contents.findViewById(R.id.course_item_list) != null
                && ((RecyclerView) contents.findViewById(R.id.course_item_list)).getAdapter() != null);
        RecyclerView list = contents.findViewById(R.id.course_item_list);
        layOut(list);
        return list;
    }

    /**
     * The contents activity opened last, set by `openContents` and by tests that build their own
     * contents intent. `reopenedItem`, `sendCourseAction` and the assertions on started activities
     * read it.
     */
    private CourseTocActivity contents;

    /** An article opens from the contents in the web reader, which shows its text from the backend. */
    @Test
    public void articleOpensFromTheContentsAndShowsItsText() throws Exception {
        logIn();
        // With the first section open, row 3 is that section's third item, the article.
        RecyclerView list = openContents();
        list.getChildAt(3).findViewById(R.id.title_container).performClick();
        Intent next = shadowOf(contents).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5e0600000000000000000104", next.getStringExtra("ITEM_ID"));
        // The article URL must lie under the server root's article path for this course.
        assertTrue(next.getStringExtra("URL").startsWith(server.root() + "courses/" + COURSE + "/articles/"));
        // The captured intent is fed into a new reader, so the reader runs with exactly the extras
        // the contents produced.
        WebviewActivity reader = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
        android.webkit.WebView page = reader.findViewById(R.id.webview);
        // The article is handed to the WebView as data with a base URL, not as a URL, so the test
        // waits for that call.
        waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Speed is how fast an object moves"));
    }

    /** A live class that starts in the future counts down, and its stream is not loaded before it is live. */
    @Test
    public void liveClassCountsDownUntilTheBackendSaysItIsLive() throws Exception {
        logIn();
        // Toggling 0 collapses the first section, leaving two headers. Toggling 1, which is now
        // the second header, opens its five items: rows 2 to 6.
        RecyclerView list = openContents();
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(0);
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(1);
        // The rows changed with the toggles, so the list is laid out again before rows are read by
        // position.
        layOut(list);
        // Row 2 is the second section's first item, the live class.
        list.getChildAt(2).findViewById(R.id.title_container).performClick();
        // `peekNextStartedActivity` waits without taking the intent off the queue; the following
        // call then takes it.
        waitUntil(() -> shadowOf(contents).peekNextStartedActivity() != null);
        Intent next = shadowOf(contents).getNextStartedActivity();
        assertEquals(LiveClassActivity.class.getName(), next.getComponent().getClassName());
        // 86400 is the number of seconds in a day, and another test idles for this extra in
        // seconds. A larger value means the class starts more than a day from now.
        assertTrue(next.getLongExtra("TIME_TO_LIVE", 0) > 86400);
        LiveClassActivity live = Robolectric.buildActivity(LiveClassActivity.class, next).setup().get();
        // The countdown label is the formatted timer string with the start date carried by the
        // intent.
        assertEquals(app.getString(R.string.live_class_timer_label, next.getStringExtra("START_DATE")),
                ((TextView) live.findViewById(R.id.timer_label)).getText().toString());
        String loaded = shadowOf((android.webkit.WebView) live.findViewById(R.id.webview)).getLastLoadedUrl();
        // Either nothing was loaded or something other than the stream URL was loaded, so the
        // stream is not shown before the class is live.
        assertTrue(loaded == null || !loaded.equals(next.getStringExtra("URL")));
    }
    /** An archived course is listed among the archived ones and unarchiving brings it back to My Courses. */
    @Test
    public void archivedCourseIsListedAndUnarchived() throws Exception {
        logIn();
        // The course is archived straight through the backend, so the archive screen has something
        // to list.
        assertEquals(200, ApiClient.doPostRequest("courses/" + COURSE + "/archive", new HashMap<String, String>()).getStatusCode());
        ArchiveCoursesActivity activity = Robolectric.buildActivity(ArchiveCoursesActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.course_items_list);
        // Only this course is archived, so exactly one row is expected.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // Cleared for the same reason as the assignment flag: only a new refresh after the
        // unarchive may end the wait below.
        com.galridex.reader.fragments.MyCoursesFragment.sRefreshCourseListFlag = false;
        // Position 0 is the only row in the list.
        activity.unArchiveCourse(COURSE, 0);
        // The My Courses refresh flag signals that the unarchive was answered.
        waitUntil(() -> com.galridex.reader.fragments.MyCoursesFragment.sRefreshCourseListFlag);
        assertEquals(0, list.getAdapter().getItemCount());
        // The user's circle data of type `courses` is fetched to check that the course is back
        // among the user's own courses.
        Map<String, String> params = new HashMap<>();
        params.put("type", "courses");
        String mine = ApiClient.doGetRequest("v1/users/circleData/get", params, true).getResponse();
        assertTrue(mine.contains(COURSE));
    }
    /** Two archived courses unarchived one right after the other both leave the archived list. */
    @Test
    public void twoCoursesUnarchivedInARowBothLeaveTheArchive() throws Exception {
        logIn();
        assertEquals(200, ApiClient.doPostRequest("courses/" + COURSE + "/archive", new HashMap<String, String>()).getStatusCode());
        // Archiving the package too gives the archive list two rows.
        assertEquals(200, ApiClient.doPostRequest("courses/" + PACKAGE + "/archive", new HashMap<String, String>()).getStatusCode());
        ArchiveCoursesActivity activity = Robolectric.buildActivity(ArchiveCoursesActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.course_items_list);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        activity.unArchiveCourse(COURSE, 0);
        // Position 1 is the row the package held while both courses were listed. Both calls are
        // made before either answer is awaited, so the wait below passes only if both rows are
        // removed.
        activity.unArchiveCourse(PACKAGE, 1);
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
    }
    /** A start-discussion item opened, a discussion posted from it: the item is completed with the post and its Next opens the next item. */
    @Test
    public void startDiscussionItemIsCompletedByThePostPostedFromIt() throws Exception {
        logIn();
        String itemId = "5e0600000000000000000106";
        // `JSONArray.put(index, value)` replaces the first section's second item. The discussion
        // item therefore appears at row 2 of the contents list, and the item at row 3 follows it.
        items(0).put(1, new JSONObject().put("id", itemId).put("type", "startdiscussion").put("title", "Introduce yourself"));
        // The course-platform organisation's course tab sends no item id; this one is not such an organisation.
        server.data().getJSONObject("organization").put("coursePlatform", false);
        saveOrganization();
        // With the guide flag false, opening the contents starts no guide, so the next started
        // activity is the item's own screen. The guide test shows the flag set to true starting
        // the guide first.
        com.galridex.reader.utility.SessionUtility.getInstance(app).updateUserGuideFlagForCoursePlayer(false);
        RecyclerView list = openContents();
        // Row 2 holds the replaced item, the start-discussion item.
        list.getChildAt(2).findViewById(R.id.title_container).performClick();
        Intent open = shadowOf(contents).getNextStartedActivity();
        assertEquals(CourseDiscussionItemActivity.class.getName(), open.getComponent().getClassName());
        CourseDiscussionItemActivity item = Robolectric.buildActivity(CourseDiscussionItemActivity.class, open).setup().get();
        // `opt` returns null when there are no reports yet, and `String.valueOf` turns that into
        // "null", which never contains the id. The wait therefore ends only once opening the item
        // has been reported to the server.
        waitUntil(() -> String.valueOf(server.data().opt("courseReports")).contains(itemId));
        // The action button is expected to switch the contents pager to its third tab.
        item.findViewById(R.id.discussion_action_button).performClick();
        ViewPager pager = contents.findViewById(R.id.store_category_viewpager);
        waitUntil(() -> pager.getCurrentItem() == 2);
        // `instantiateItem` on position 2 yields the tab's fragment, whose view holds the
        // discussion controls.
        android.view.View tab = ((androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
        // The course has no posts yet, so the tab shows its empty-state button, which starts a new
        // post.
        waitUntil(() -> tab.findViewById(R.id.no_content_button).isShown());
        tab.findViewById(R.id.no_content_button).performClick();
        Intent start = shadowOf(contents).getNextStartedActivity();
        // The post screen receives the item's id, so the post is tied to that item.
        assertEquals(itemId, start.getStringExtra("ITEM_ID"));
        StartDiscussionActivity post = Robolectric.buildActivity(StartDiscussionActivity.class, start).setup().get();
        ((EditText) post.findViewById(R.id.discussion_post_text)).setText("Hello, I am here to learn how things move.");
        post.findViewById(R.id.discussion_post_button).performClick();
        // The post screen closes itself once the post is accepted.
        waitUntil(post::isFinishing);
        org.json.JSONArray posts = server.data().getJSONArray("discussions");
        // The newest entry in the server's discussions is taken as the post just made.
        String postId = posts.getJSONObject(posts.length() - 1).getString("_id");

        // The refresh after posting rebuilds the contents list, so the item is reopened from the
        // rebuilt list to read its new state.
        open = reopenedItem(pager, list);
        com.galridex.reader.entities.CourseTocEntity done = (com.galridex.reader.entities.CourseTocEntity) open.getSerializableExtra("ITEM");
        assertTrue(done.isCompleted());
        // The completed item carries the id of the post that completed it.
        assertEquals(postId, done.getPostId());
        item = Robolectric.buildActivity(CourseDiscussionItemActivity.class, open).setup().get();
        // Once completed, the action button reads as the label for seeing the user's own post.
        assertEquals(app.getString(R.string.see_your_post), ((TextView) item.findViewById(R.id.discussion_action_button)).getText().toString());
        item.findViewById(R.id.next_item_label).performClick();
        waitUntil(() -> shadowOf(contents).peekNextStartedActivity() != null);
        // Next from row 2 opens the item that follows it in the first section.
        assertEquals("5e0600000000000000000104", shadowOf(contents).getNextStartedActivity().getStringExtra("ITEM_ID"));
    }

    /** A reply-discussion item: Reply opens the course's Discussions tab on the item's post; a comment there completes the item. */
    @Test
    public void replyDiscussionItemIsCompletedByTheCommentMadeFromItsTab() throws Exception {
        logIn();
        String itemId = "5e0600000000000000000107";
        // Same replacement as in the start-discussion test, but with a reply-discussion item.
        items(0).put(1, new JSONObject().put("id", itemId).put("type", "replydiscussion").put("title", "Answer the question"));
        String postId = "5e04000000000000000c0107";
        // A post tied to the item through `courseId` and `courseItemId`, with empty likes,
        // comments, tags and reports, so the tab shows exactly one post with no comments.
        JSONObject post = new JSONObject().put("_id", postId).put("text", "What moves a ball?")
                .put("createdBy", "someone").put("userName", "Teacher").put("createdDate", new JSONObject().put("$date", "2026-12-01T10:00:00.000Z"))
                .put("groupId", "").put("courseId", COURSE).put("courseItemId", itemId)
                .put("likes", new org.json.JSONArray()).put("comments", new org.json.JSONArray())
                .put("tagged", new org.json.JSONArray()).put("reports", new org.json.JSONArray());
        // Appended to the server's discussions, so the Discussions tab lists it.
        server.data().getJSONArray("discussions").put(post);
        server.data().getJSONObject("organization").put("coursePlatform", false);
        saveOrganization();
        com.galridex.reader.utility.SessionUtility.getInstance(app).updateUserGuideFlagForCoursePlayer(false);
        RecyclerView list = openContents();
        list.getChildAt(2).findViewById(R.id.title_container).performClick();
        CourseDiscussionItemActivity item = Robolectric.buildActivity(CourseDiscussionItemActivity.class,
                shadowOf(contents).getNextStartedActivity()).setup().get();
        // Reply switches the pager to the Discussions tab.
        item.findViewById(R.id.discussion_action_button).performClick();
        ViewPager pager = contents.findViewById(R.id.store_category_viewpager);
        waitUntil(() -> pager.getCurrentItem() == 2);
        android.view.View tab = ((androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
        RecyclerView posts = tab.findViewById(R.id.discussion_vertical_list);
        // The tab's list fills asynchronously and must hold just the one post added above.
        waitUntil(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 1);
        layOut(posts);
        posts.getChildAt(0).performClick();
        // Tapping the post opens its detail screen, built from the intent the contents started.
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, shadowOf(contents).getNextStartedActivity()).setup().get();
        // The wait ends once the detail screen shows the post's text from the backend.
        waitUntil(() -> ((TextView) detail.findViewById(R.id.discussion_text)).getText().toString().equals("What moves a ball?"));
        ((EditText) detail.findViewById(R.id.post_comment_text)).setText("Gravity, once it is pushed.");
        detail.findViewById(R.id.post_comment_button).performClick();
        // One comment view means the comment was accepted and shown.
        waitUntil(() -> ((android.widget.LinearLayout) detail.findViewById(R.id.post_comments)).getChildCount() == 1);
        // The comment's id is read from the first entry of the post's comments array, to compare
        // with the id recorded on the item.
        String commentId = post.getJSONArray("comments").getJSONObject(0).getString("_id");

        // The item is reopened from the list that the refresh rebuilt, as in the start-discussion
        // test.
        Intent open = reopenedItem(pager, list);
        com.galridex.reader.entities.CourseTocEntity done = (com.galridex.reader.entities.CourseTocEntity) open.getSerializableExtra("ITEM");
        assertTrue(done.isCompleted());
        assertEquals(commentId, done.getCommentId());
        item = Robolectric.buildActivity(CourseDiscussionItemActivity.class, open).setup().get();
        // With a comment recorded, the action button reads as the label for seeing the user's own
        // comment.
        assertEquals(app.getString(R.string.see_your_comment), ((TextView) item.findViewById(R.id.discussion_action_button)).getText().toString());
    }

    /** Back on the contents tab, waits for the list that the discussion's refresh rebuilt and taps the item again. */
    private Intent reopenedItem(ViewPager pager, RecyclerView before) throws InterruptedException {
        // Position 0 is the contents tab.
        pager.setCurrentItem(0);
        // The wait requires a list view that differs from `before`, so it passes only after the
        // refresh has replaced the list, not while the old one is still attached.
        waitUntil(() -> contents.findViewById(R.id.course_item_list) != null && contents.findViewById(R.id.course_item_list) != before
                && ((RecyclerView) contents.findViewById(R.id.course_item_list)).getAdapter() != null);
        RecyclerView reloaded = contents.findViewById(R.id.course_item_list);
        layOut(reloaded);
        // Row 2 is where both discussion tests put their item.
        reloaded.getChildAt(2).findViewById(R.id.title_container).performClick();
        return shadowOf(contents).getNextStartedActivity();
    }

    /** Once every item is completed the report tab offers the certificate, handed to the browser. */
    @Test
    public void reportOffersTheCertificateOnceTheCourseIsCompleted() throws Exception {
        logIn();
        // Every item is marked completed before the contents open, so the report they load already
        // counts the course as finished.
        completeEveryItem();
        openContents();
        ViewPager pager = contents.findViewById(R.id.store_category_viewpager);
        // Position 1 is the report tab.
        pager.setCurrentItem(1);
        // The certificate button exists only once the report tab's view is built, and it shows
        // only after the report has loaded.
        waitUntil(() -> contents.findViewById(R.id.download_certificate_button) != null
                && contents.findViewById(R.id.download_certificate_button).isShown());
        contents.findViewById(R.id.download_certificate_button).performClick();
        Intent browser = shadowOf(contents).getNextStartedActivity();
        // The certificate is handed to an outside viewer through `ACTION_VIEW`.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The certificate URL is the course's certificate path under the server root, with the
        // `mobile=mobile` query.
        assertTrue(browser.getDataString().startsWith(server.root() + "courses/" + COURSE + "/certificate?mobile=mobile"));
    }

    /**
     * Marks the bought course's nine items completed through the same `videos/…/completed`
     * endpoint, whatever each item's type. Eight ids are built from a shared prefix plus a
     * three-digit suffix, and the test's id has its own prefix. The responses are not checked.
     */
    private void completeEveryItem() throws Exception {
        // Each suffix is appended to the prefix; for example, "102" gives the id of the first
        // section's first item.
        for (String item : new String[]{"102", "103", "104", "105", "111", "112", "113", "114"}) {
            ApiClient.doPostRequest("courses/" + COURSE + "/videos/5e0600000000000000000" + item + "/completed", new HashMap<String, String>());
        }
        // The course test is completed separately because its id does not share the prefix.
        ApiClient.doPostRequest("courses/" + COURSE + "/videos/5e02a0000000000000000005/completed", new HashMap<String, String>());
    }

    /** Leaving the report while it still waits for the certificate's status is quiet. */
    @Test
    public void leavingTheReportBeforeTheCertificateStatusAnswersIsQuiet() throws Exception {
        logIn();
        completeEveryItem();
        // The report fragment is built directly with the course id and the certificate flag, so it
        // asks for the certificate's status when it starts.
        CourseReportFragment report = new CourseReportFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("COURSE_ID", COURSE);
        args.putBoolean("IS_CERTIFICATE", true);
        report.setArguments(args);
        // A bare AppCompatActivity hosts the fragment, so no other course screen takes part.
        androidx.fragment.app.FragmentManager screens = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get().getSupportFragmentManager();
        // While this thread holds the server's monitor, any server code that synchronizes on the
        // same object cannot run, so the status request cannot be served before the fragment is
        // removed.
        synchronized (server) {
            // `commitNow` runs each transaction at once, so the fragment is attached and then
            // removed inside the block.
            screens.beginTransaction().add(android.R.id.content, report).commitNow();
            screens.beginTransaction().remove(report).commitNow();
        }
        // The answer reaching the removed fragment would throw here (getString needs a context).
        settle();
    }

    /**
     * Sets the shadow ConnectivityManager's active network: a connected Wi‑Fi `NetworkInfo` when
     * `connected` is true, or null (no active network) when it is false.
     */
    private void online(boolean connected) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** Once a download folder exists, the contents are saved on opening and open offline from that copy with the stored report. */
    @Test
    public void contentsOpenOfflineFromTheSavedCopy() throws Exception {
        logIn();
        // `.Download` is the base folder for downloads; creating `<user id>` inside it gives this
        // user a download folder.
        java.io.File base = new java.io.File(app.getExternalFilesDir(null), ".Download");
        assertTrue(new java.io.File(base, app.getUserId_2()).mkdirs());
        com.galridex.reader.utility.SessionUtility prefs = com.galridex.reader.utility.SessionUtility.getInstance(app);
        // Points the saved base path at `.Download`, with course type `normal`.
        prefs.setDownloadedBooksBasePath(base.getPath(), "normal");
        openContents();
        // Opening the contents online writes the contents JSON to `.Download/<user id>/<course
        // id>/course_toc.json`.
        assertTrue(new java.io.File(base, app.getUserId_2() + "/" + COURSE + "/course_toc.json").exists());
        String report = ApiClient.doGetRequest("courses/" + COURSE + "/report/get", new HashMap<String, String>()).getResponse();
        // The report is stored locally in the same shape the offline-upload test uses: `course_id`
        // plus the backend's report object.
        prefs.saveCourseReportJsonArray(COURSE, new JSONObject().put("course_id", COURSE).put("report", new JSONObject(report)));
        // From here on there is no active network, so the second opening must use the saved copy.
        online(false);
        // The offline opening shows the same six rows as the online one: two headers and the first
        // section's four items.
        assertEquals(6, openContents().getAdapter().getItemCount());
        // The offline visit is kept as an analytics session for the next upload.
        assertTrue(prefs.getCourseAnalyticsJson().contains(COURSE));
    }

    /** A store preview opens only the listed sample items; the others say there is no preview. */
    @Test
    public void samplePreviewOpensOnlyTheSampleItems() throws Exception {
        logIn();
        // The sample sections and contents below are taken from the server's own course entry.
        JSONObject course = serverCourse();
        // The sample screen receives the sample section ids and the full contents as JSON text in
        // the intent.
        Intent intent = new Intent(app, CourseTocActivity.class).putExtra("COURSE_ID", COURSE).putExtra("TITLE", "Motion and Forces")
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_DOWNLOADED", false).putExtra("IS_SAMPLE", true)
                .putExtra("SAMPLE_SECTIONS", course.getJSONArray("sampleSectionIds").toString())
                .putExtra("COURSE_TOC_ITEMS", course.getJSONObject("galridex:resource").getJSONArray("galridex:items").toString());
        contents = Robolectric.buildActivity(CourseTocActivity.class, intent).setup().get();
        waitUntil(() -> contents.findViewById(R.id.course_item_list) != null
                && ((RecyclerView) contents.findViewById(R.id.course_item_list)).getAdapter() != null);
        RecyclerView list = contents.findViewById(R.id.course_item_list);
        layOut(list);
        // Row 4, the first section's fourth item, is not a sample item, so the tap only shows the
        // no-preview toast.
        list.getChildAt(4).findViewById(R.id.title_container).performClick();
        assertEquals(app.getString(R.string.no_preview_msg), ShadowToast.getTextOfLatestToast());
        // Row 3, the article, is a sample item and opens in the reader.
        list.getChildAt(3).findViewById(R.id.title_container).performClick();
        Intent next = shadowOf(contents).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        // The reader is told it is a sample through `IS_SAMPLE`.
        assertTrue(next.getBooleanExtra("IS_SAMPLE", false));
        WebviewActivity reader = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
        android.webkit.WebView page = reader.findViewById(R.id.webview);
        waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Speed is how fast an object moves"));
    }

    /** A YouTube video item opens the in-app YouTube player on its video. */
    @Test
    public void videoItemOpensTheYouTubePlayer() throws Exception {
        logIn();
        RecyclerView list = openContents();
        // Row 2 is the first section's second item, a YouTube video.
        list.getChildAt(2).findViewById(R.id.title_container).performClick();
        waitUntil(() -> shadowOf(contents).peekNextStartedActivity() != null);
        Intent next = shadowOf(contents).getNextStartedActivity();
        assertEquals(YouTubePlayerActivity.class.getName(), next.getComponent().getClassName());
        // The player receives the video's id and the course item's id as separate extras.
        assertEquals("mtnVid0001a", next.getStringExtra("YOUTUBE_ID"));
        assertEquals("5e0600000000000000000103", next.getStringExtra("ITEM_ID"));
    }

    /** An activity's page carries the submit bridge; data sent through it is saved on the backend. */
    @Test
    public void activityIsSubmittedThroughThePageBridge() throws Exception {
        logIn();
        RecyclerView list = openContents();
        // Row 4 is the first section's fourth item, an activity.
        list.getChildAt(4).findViewById(R.id.title_container).performClick();
        Intent next = shadowOf(contents).getNextStartedActivity();
        assertEquals("activity", next.getStringExtra("ITEM_TYPE"));
        WebviewActivity reader = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
        android.webkit.WebView page = reader.findViewById(R.id.webview);
        waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The page served to the WebView contains the submit button and the call to
        // `JsInterface.submitFormData`.
        assertTrue(html.contains("id=\"submitBtn\"") && html.contains("JsInterface.submitFormData("));
        ((WebviewActivity.WebviewJSHandler) shadowOf(page).getJavascriptInterface("JsInterface"))
                .submitFormData("{\"distance\":\"4 km\",\"time\":\"20 min\"}", "5e0600000000000000000105");
        // The saved-data toast signals that the backend accepted the submission.
        waitUntil(() -> app.getString(R.string.data_saved_successfully).equals(ShadowToast.getTextOfLatestToast()));
        // The course report now contains one of the submitted values.
        assertTrue(ApiClient.doGetRequest("courses/" + COURSE + "/report/get", new HashMap<String, String>()).getResponse().contains("4 km"));
    }

    /** A SCORM item loads its render URL and its assets are served through the interceptor. */
    @Test
    public void scormItemLoadsAndItsAssetsAreServed() throws Exception {
        logIn();
        RecyclerView list = openContents();
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(0);
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(1);
        // 7 rows after the two toggles: two headers plus the second section's five items.
        assertEquals(7, list.getAdapter().getItemCount());
        // The list is measured and laid out at 1080 by 8000 pixels exactly, so all seven rows are
        // attached and row 6 exists as a child.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(8000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        // Row 6 is the second section's fifth item, the SCORM item.
        list.getChildAt(6).findViewById(R.id.title_container).performClick();
        Intent next = shadowOf(contents).getNextStartedActivity();
        assertEquals("scorm", next.getStringExtra("ITEM_TYPE"));
        WebviewActivity reader = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
        android.webkit.WebView page = reader.findViewById(R.id.webview);
        // The SCORM item is loaded by URL; the test checks that the URL contains the item's render
        // path.
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url.contains("courses/" + COURSE + "/scorms/5e0600000000000000000114/render/index.html"));
        // The asset URL is derived from the render URL by replacing `index.html` with
        // `assets/style.css`, so it lies in the same render folder.
        String css = url.replace("index.html", "assets/style.css");
        // The WebView client's interceptor is called directly and must return a response whose
        // stream holds the stylesheet.
        android.webkit.WebResourceResponse asset = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, css);
        assertTrue(org.apache.commons.io.IOUtils.toString(asset.getData(), "UTF-8").contains("#2e7d32"));
    }

    /** The course-player guide shows on the first course opened only; its two pages close it. */
    @Test
    public void coursePlayerGuideIsShownOnce() throws Exception {
        logIn();
        // With the guide flag set to true, this opening counts as the first course opened.
        com.galridex.reader.utility.SessionUtility.getInstance(app).updateUserGuideFlagForCoursePlayer(true);
        openContents();
        // The guide is the first activity the contents start.
        Intent next = shadowOf(contents).getNextStartedActivity();
        assertEquals(CourseGuideActivity.class.getName(), next.getComponent().getClassName());
        CourseGuideActivity guide = Robolectric.buildActivity(CourseGuideActivity.class, next).setup().get();
        guide.findViewById(R.id.course_guide_got_it_button_1).performClick();
        // The first button moves the flipper to its second page, child 1.
        assertEquals(1, ((android.widget.ViewFlipper) guide.findViewById(R.id.course_guide_flipper)).getDisplayedChild());
        guide.findViewById(R.id.course_guide_got_it_button_2).performClick();
        // The second button closes the guide.
        assertTrue(guide.isFinishing());
        openContents();
        // A second opening starts nothing, so the guide is not shown again.
        assertEquals(null, shadowOf(contents).getNextStartedActivity());
    }

    /** The first-run welcome page leads to log-in (or sign-up) and closes itself. */
    @Test
    public void welcomeTourLeadsToLogIn() throws Exception {
        // The welcome page needs no log-in, so this test skips `logIn`.
        CourseWelcomeScreenActivity welcome = Robolectric.buildActivity(CourseWelcomeScreenActivity.class).setup().get();
        // The decor view is laid out before the labels are checked for visibility.
        layOut(welcome.getWindow().getDecorView());
        assertTrue(welcome.findViewById(R.id.register_label).isShown());
        welcome.findViewById(R.id.login_label).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginScreenActivity.class.getName(), next.getComponent().getClassName());
        // `IS_CART_READY` is passed as the string "false", not as a boolean.
        assertEquals("false", next.getStringExtra("IS_CART_READY"));
        // After starting log-in, the welcome page finishes itself.
        assertTrue(welcome.isFinishing());
    }

    /** A plain page (terms of use) is handed to the WebView as it is, with no course controls. */
    @Test
    public void plainPageIsLoadedAsGiven() throws Exception {
        String terms = "https://static-pages.example/pages/mkrgreenboard/termsofuse.html";
        Intent intent = new Intent(app, WebviewActivity.class).putExtra("TITLE", "Terms of use").putExtra("URL", terms);
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        // The URL reaches the WebView unchanged.
        assertEquals(terms, shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** In a gamified (controlled-flow) course an item stays locked until the one before it is completed. */
    @Test
    public void controlledFlowLocksTheNextItemUntilThePreviousIsDone() throws Exception {
        logIn();
        // The package's member course is opened as gamified, which enables controlled flow.
        Intent intent = new Intent(app, CourseTocActivity.class).putExtra("COURSE_ID", MEMBER).putExtra("TITLE", "Light and Sound")
                .putExtra("COURSE_TYPE", "gamified").putExtra("IS_DOWNLOADED", false).putExtra("IS_SAMPLE", false);
        contents = Robolectric.buildActivity(CourseTocActivity.class, intent).setup().get();
        waitUntil(() -> contents.findViewById(R.id.course_item_list) != null
                && ((RecyclerView) contents.findViewById(R.id.course_item_list)).getAdapter() != null);
        RecyclerView list = contents.findViewById(R.id.course_item_list);
        layOut(list);
        // Row 2, the second item, is locked while the first item is incomplete.
        list.getChildAt(2).findViewById(R.id.title_container).performClick();
        assertEquals(app.getString(R.string.locked_item_msg), ShadowToast.getTextOfLatestToast());
        // The locked tap starts no activity.
        assertEquals(null, shadowOf(contents).getNextStartedActivity());
        list.getChildAt(1).findViewById(R.id.title_container).performClick();
        // Row 1, the first item, is not locked and opens in the reader.
        assertEquals(WebviewActivity.class.getName(), shadowOf(contents).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sends the broadcast a player sends for next or previous, with the current item's id and the
     * action, through LocalBroadcastManager on the contents' context. It then waits for the
     * contents to start an activity and takes that intent off the queue, so the next call waits
     * for a new one.
     */
    private Intent sendCourseAction(String itemId, String action) throws Exception {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(contents)
                .sendBroadcast(new Intent("OPEN_COURSE_ITEM").putExtra("CURRENT_ITEM_ID", itemId).putExtra("ACTION", action));
        waitUntil(() -> shadowOf(contents).peekNextStartedActivity() != null);
        return shadowOf(contents).getNextStartedActivity();
    }

    /** A player's next / previous (OPEN_COURSE_ITEM) opens the neighbouring item in reading order, across sections, after sections were toggled. */
    @Test
    public void nextAndPreviousOpenTheNeighbouringItems() throws Exception {
        logIn();
        // The sections are toggled before the actions so that the neighbour lookup is tested with
        // a list that no longer shows every row.
        RecyclerView list = openContents();
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(0);
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(1);
        // Next from the first section's third item opens its fourth item.
        assertEquals("5e0600000000000000000105", sendCourseAction("5e0600000000000000000104", "next").getStringExtra("ITEM_ID"));
        // Previous from the second section's first item crosses back to the first section's last
        // item.
        assertEquals("5e0600000000000000000105", sendCourseAction("5e0600000000000000000111", "prev").getStringExtra("ITEM_ID"));
        // Previous from the fourth item opens the third.
        assertEquals("5e0600000000000000000104", sendCourseAction("5e0600000000000000000105", "prev").getStringExtra("ITEM_ID"));
    }

    /** A Vimeo course video plays in its iframe page; when the backend's viewing time runs out the course expires. */
    @Test
    public void vimeoVideoPlaysUntilTheViewingHoursRunOut() throws Exception {
        logIn();
        // The course's library entry gets `timeRemaining` 15, and the local validity below gets
        // the same value, so the device and the backend agree.
        org.json.JSONArray library = server.data().getJSONArray("library");
        for (int i = 0; i < library.length(); i++) {
            if (COURSE.equals(library.getJSONObject(i).optString("itemId"))) {
                library.getJSONObject(i).put("timeRemaining", 15);
            }
        }
        com.galridex.reader.utility.SessionUtility.getInstance(app).updateValidityJson(COURSE, 15, true);
        // The player opens for a Vimeo video of the bought course, with `IS_COMPLETED` set to
        // true.
        Intent intent = new Intent(app, SecondaryWebViewActivity.class).putExtra("COURSE_ID", COURSE).putExtra("COURSE_TYPE", "normal")
                .putExtra("ITEM_ID", "5e0600000000000000000103").putExtra("IS_VIMEO", true).putExtra("VIMEO_ID", "76979871").putExtra("IS_COMPLETED", true);
        org.robolectric.android.controller.ActivityController<SecondaryWebViewActivity> controller =
                Robolectric.buildActivity(SecondaryWebViewActivity.class, intent).setup();
        SecondaryWebViewActivity player = controller.get();
        android.webkit.WebView page = player.findViewById(R.id.secondary_webview);
        // The iframe page is loaded as data and embeds the player URL for the given video id.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("https://player.vimeo.com/video/76979871?"));
        // The timer task is built and then run once directly on the test thread, without waiting
        // for its schedule.
        player.initializeTimerTask();
        player.timerTask.run();
        // With the viewing time used up, the player finishes itself.
        waitUntil(player::isFinishing);
        assertEquals(app.getString(R.string.course_expired_msg), ShadowToast.getTextOfLatestToast());
        // The player starts a screen told through `GO_TO_TAB` to show the My Courses tab.
        assertEquals("My Courses", shadowOf(player).getNextStartedActivity().getStringExtra("GO_TO_TAB"));
        // Drives the activity through pause, stop and destroy, so whatever it releases in those
        // callbacks is released before the test ends.
        controller.pause().stop().destroy();
    }

    /** A YouTube library video plays in the in-app embed player and opens a viewing session on the backend. */
    @Test
    public void youTubeLibraryVideoPlaysInTheAppAndIsCounted() throws Exception {
        logIn();
        // The video is passed as a YouTube watch URL with its title and type.
        Intent intent = new Intent(app, SecondaryWebViewActivity.class).putExtra(SecondaryWebViewActivity.URL_EXTRA, "https://www.youtube.com/watch?v=mtnVid0001a")
                .putExtra(SecondaryWebViewActivity.VIDEO_ID, "5e0600000000000000000103").putExtra(SecondaryWebViewActivity.VIDEO_TITLE, "What is motion?")
                .putExtra(SecondaryWebViewActivity.VIDEO_TYPE, "youtube");
        org.robolectric.android.controller.ActivityController<SecondaryWebViewActivity> controller =
                Robolectric.buildActivity(SecondaryWebViewActivity.class, intent).setup();
        android.webkit.WebView page = controller.get().findViewById(R.id.secondary_webview);
        // The watch URL is turned into the embed form: the `v` value becomes the path after
        // `embed/`, followed by `autoplay=1&rel=0`.
        assertEquals("https://www.youtube.com/embed/mtnVid0001a?autoplay=1&rel=0", shadowOf(page).getLastLoadedUrl());
        // Opening the video creates the server's `videoSessions` array, so the wait ends on its
        // first session.
        waitUntil(() -> server.data().has("videoSessions"));
        assertEquals("What is motion?", server.data().getJSONArray("videoSessions").getJSONObject(0).getString("videoTitle"));
        // Drives the player through pause, stop and destroy, so whatever it releases in those
        // callbacks is released before the test ends.
        controller.pause().stop().destroy();
    }

    /** Sets the live class's start time in the backend and opens it from the contents; returns the live class screen's intent. */
    private Intent openLiveClassStartedAt(long startTime) throws Exception {
        logIn();
        // The start time is edited while holding the server's monitor, so no server code that
        // synchronizes on it runs during the change.
        synchronized (server) {
            // The second section's first item is the live class.
            items(1).getJSONObject(0).put("startTime", startTime);
        }
        // Toggling 0 then 1 leaves the second section open, with the live class at row 2.
        RecyclerView list = openContents();
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(0);
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(1);
        layOut(list);
        list.getChildAt(2).findViewById(R.id.title_container).performClick();
        waitUntil(() -> shadowOf(contents).peekNextStartedActivity() != null);
        return shadowOf(contents).getNextStartedActivity();
    }

    /** A live class that is on air opens live and its stream is loaded. */
    @Test
    public void liveClassOnAirLoadsItsStream() throws Exception {
        // A start one minute (60000 ms) ago lies within the class's time, so the class opens live.
        Intent next = openLiveClassStartedAt(System.currentTimeMillis() - 60000);
        assertTrue(next.getBooleanExtra("IS_LIVE", false));
        LiveClassActivity live = Robolectric.buildActivity(LiveClassActivity.class, next).setup().get();
        assertEquals(next.getStringExtra("URL"), shadowOf((android.webkit.WebView) live.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** A live class whose start time plus duration (60 min) lie in the past says it has ended, shows its post-class message and loads no stream. */
    @Test
    public void liveClassThatHasEndedSaysSo() throws Exception {
        // Two hours (7,200,000 ms) ago plus a 60-minute duration means the class ended an hour
        // ago.
        Intent next = openLiveClassStartedAt(System.currentTimeMillis() - 2 * 3600000);
        // An ended class carries `IS_STREAM_ENDED` as true and `IS_LIVE` as false; the default of
        // true for `IS_LIVE` makes a missing extra fail the check.
        assertTrue(next.getBooleanExtra("IS_STREAM_ENDED", false) && !next.getBooleanExtra("IS_LIVE", true));
        LiveClassActivity live = Robolectric.buildActivity(LiveClassActivity.class, next).setup().get();
        assertEquals("Live Class has ended", ((TextView) live.findViewById(R.id.timer_label)).getText().toString());
        assertEquals("Thanks for attending. The recording follows.", ((TextView) live.findViewById(R.id.message_text)).getText().toString());
        // No stream is loaded for an ended class.
        assertEquals(null, shadowOf((android.webkit.WebView) live.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** A live class whose status check finds the device offline when the countdown ends asks again and shows the stream once it is on air. */
    @Test
    public void liveClassAsksAgainAfterAFailedCheck() throws Exception {
        // A start two minutes (120000 ms) ahead gives a `TIME_TO_LIVE` of about 120 seconds.
        Intent next = openLiveClassStartedAt(System.currentTimeMillis() + 120000);
        LiveClassActivity live = Robolectric.buildActivity(LiveClassActivity.class, next).setup().get();
        // The device goes offline before the countdown ends, so the status check made at its end
        // fails.
        online(false);
        // Idling the main looper one second past `TIME_TO_LIVE` runs the countdown to its end.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(next.getLongExtra("TIME_TO_LIVE", 0) + 1));
        // The no-connection toast shows that the status check was tried and failed.
        waitUntil(() -> app.getString(R.string.no_internet_connection).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server) {
            // Moving the start to a minute ago makes the next status check find the class on air.
            items(1).getJSONObject(0).put("startTime", System.currentTimeMillis() - 60000);
        }
        online(true);
        // Five more seconds on the main looper give the screen time to ask again now that the
        // device is back online.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        android.webkit.WebView page = live.findViewById(R.id.webview);
        // The screen is expected to load the intent's stream URL once the repeated check succeeds.
        waitUntil(() -> next.getStringExtra("URL").equals(shadowOf(page).getLastLoadedUrl()));
    }

    /** A never-attempted course test with an attempt limit (meta, isAttempted) offers all its attempts and starts in the test player, where a question's error is reported. */
    @Test
    public void neverAttemptedTestStartsFromTheContents() throws Exception {
        logIn();
        RecyclerView list = openContents();
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(0);
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(1);
        layOut(list);
        // After the toggles, row 4 is the second section's third item, the course test.
        list.getChildAt(4).findViewById(R.id.title_container).performClick();
        waitUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The test has never been attempted, so the dialog offers all 3 attempts.
        assertEquals(app.getString(R.string.remaining_attempts_alert, 3), shadowOf(ask).getMessage().toString());
        // Confirming the dialog starts the test player.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(contents).peekNextStartedActivity() != null);
        Intent next = shadowOf(contents).getNextStartedActivity();
        assertEquals(AssessmentPlayerActivity2.class.getName(), next.getComponent().getClassName());
        // An error in a question is reported from the player.
        AssessmentPlayerActivity2 player = Robolectric.buildActivity(AssessmentPlayerActivity2.class, next).setup().get();
        player.findViewById(R.id.report_question_icon).performClick();
        // Idling the main looper lets the bottom sheet's fragment transaction run, so the sheet is
        // among the player's fragments.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        com.galridex.reader.fragments.ReportAbuseBottomSheet sheet = (com.galridex.reader.fragments.ReportAbuseBottomSheet)
                player.getSupportFragmentManager().getFragments().get(player.getSupportFragmentManager().getFragments().size() - 1);
        ((EditText) sheet.getView().findViewById(R.id.report_abuse_edit_text)).setText("The answer key marks the wrong option.");
        // Submitting sends the typed text as an error report for the question.
        sheet.getView().findViewById(R.id.submit_error_button).performClick();
        waitUntil(() -> app.getString(R.string.error_reported_msg).equals(ShadowToast.getTextOfLatestToast()));
        // The server's `assessmentErrorReports` contain the submitted text.
        assertTrue(server.data().getJSONArray("assessmentErrorReports").toString().contains("The answer key marks the wrong option."));
    }

    /** Items named by a course-update notification (ITEMS_ADDED) open their section and carry the "New" badge. */
    @Test
    public void newlyAddedItemsAreShownAsNew() throws Exception {
        logIn();
        // `ITEMS_ADDED` names a single item of the second section.
        Intent intent = new Intent(app, CourseTocActivity.class).putExtra("COURSE_ID", COURSE).putExtra("TITLE", "Motion and Forces")
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_SAMPLE", false).putExtra("ITEMS_ADDED", "5e0600000000000000000113");
        contents = Robolectric.buildActivity(CourseTocActivity.class, intent).setup().get();
        waitUntil(() -> contents.findViewById(R.id.course_item_list) != null
                && ((RecyclerView) contents.findViewById(R.id.course_item_list)).getAdapter() != null);
        RecyclerView list = contents.findViewById(R.id.course_item_list);
        layOut(list);
        // 7 rows = two headers plus the second section's five items; the first section stays
        // closed because the new item is in the second.
        assertEquals(7, list.getAdapter().getItemCount());
        // Row 5 is the second section's fourth item, the one named in `ITEMS_ADDED`.
        assertTrue(list.getChildAt(5).findViewById(R.id.new_icon).isShown());
        // Row 6, the next item, is not named, so it has no badge.
        assertTrue(!list.getChildAt(6).findViewById(R.id.new_icon).isShown());
    }

    /** The full leaderboard of a test lists the learner's own row first, then everyone by rank. */
    @Test
    public void leaderboardListsTheRanking() throws Exception {
        logIn();
        String test = "5e02a0000000000000000005";
        org.json.JSONArray attempts = server.data().getJSONArray("assessmentAttempts");
        // Two submitted attempts for this test: the learner's, with 6 marks, and another user's,
        // with 8.
        attempts.put(new JSONObject().put("assessmentId", test).put("courseId", COURSE).put("submitted", true)
                .put("userId", app.getUserId_2()).put("marksObtained", 6));
        attempts.put(new JSONObject().put("assessmentId", test).put("courseId", COURSE).put("submitted", true)
                .put("userId", "5e0100000000000000000051").put("marksObtained", 8));
        // The cast picks the CharSequence overload of `putExtra` for the rank.
        Intent intent = new Intent(app, LeaderBoardActivity.class).putExtra("course_id", COURSE).putExtra("assessment_id", test)
                .putExtra("name", "Asha Learner").putExtra("marks", "6.00").putExtra("rank", (CharSequence) "2").putExtra("profile_pic_url", "");
        LeaderBoardActivity board = Robolectric.buildActivity(LeaderBoardActivity.class, intent).setup().get();
        RecyclerView list = board.findViewById(R.id.discussion_vertical_list);
        // 3 rows: the learner's own row, then both ranked attempts.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        layOut(list);
        assertEquals("Asha Learner (You)", ((TextView) list.getChildAt(0).findViewById(R.id.leaderboard_name)).getText().toString());
        // The learner's rank in the first row is the one carried by the intent.
        assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.leaderboard_rank)).getText().toString());
        assertEquals("Ravi Kumar", ((TextView) list.getChildAt(1).findViewById(R.id.leaderboard_name)).getText().toString());
        // Integer marks are shown with two decimals: 8 becomes "8.00".
        assertEquals("8.00", ((TextView) list.getChildAt(1).findViewById(R.id.leaderboard_marks)).getText().toString());
    }

    /** Leaving a downloaded course while online uploads the progress kept on the device. */
    @Test
    public void leavingADownloadedCourseUploadsItsProgress() throws Exception {
        logIn();
        com.galridex.reader.utility.SessionUtility prefs = com.galridex.reader.utility.SessionUtility.getInstance(app);
        // The backend's report is saved on the device, as a downloaded course keeps it.
        String report = ApiClient.doGetRequest("courses/" + MEMBER + "/report/get", new HashMap<String, String>()).getResponse();
        prefs.saveCourseReportJsonArray(MEMBER, new JSONObject().put("course_id", MEMBER).put("report", new JSONObject(report)));
        // One item is marked done on the device only, so uploading the local progress is the only
        // way it can reach the backend.
        prefs.enableCourseItem(MEMBER, "5e0600000000000000000302");
        Intent intent = new Intent(app, CourseTocActivity.class).putExtra("COURSE_ID", MEMBER).putExtra("TITLE", "Light and Sound")
                .putExtra("COURSE_TYPE", "gamified").putExtra("IS_DOWNLOADED", true).putExtra("IS_SAMPLE", false);
        contents = Robolectric.buildActivity(CourseTocActivity.class, intent).setup().get();
        // Leaving the contents starts the upload.
        contents.onBackPressed();
        waitUntil(() -> {
            try {
                // The second entry of the report's `courseItems` must come back completed.
                return new JSONObject(ApiClient.doGetRequest("courses/" + MEMBER + "/report/get", new HashMap<String, String>()).getResponse())
                        .getJSONArray("courseItems").getJSONObject(1).getBoolean("completed");
            } catch (Exception e) {
                // A failed request or a missing field during polling counts as "not yet", so the
                // wait keeps trying.
                return false;
            }
        });
    }

    /**
     * Controller of the contents opened by `startItemDownload`, kept so a test can stop and later
     * resume the same activity.
     */
    private org.robolectric.android.controller.ActivityController<CourseTocActivity> tocController;

    /** Opens the contents of a course whose items can be downloaded and taps the download icon of its uploaded video; returns the DownloadManager id. */
    private long startItemDownload() throws Exception {
        logIn();
        // The first section's second item, shown at row 2, becomes an uploaded video, which can be
        // downloaded as a package.
        items(0).getJSONObject(1).put("videoType", "upload");
        // Storage permission is granted up front, so tapping the download icon queues a download
        // directly.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        saveOrganization();
        Intent intent = new Intent(app, CourseTocActivity.class).putExtra("COURSE_ID", COURSE).putExtra("TITLE", "Motion and Forces")
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_ITEM_DOWNLOADABLE", true).putExtra("IS_SAMPLE", false);
        // The controller is kept as well as the activity, so later steps can drive its lifecycle.
        tocController = Robolectric.buildActivity(CourseTocActivity.class, intent).setup();
        contents = tocController.get();
        waitUntil(() -> contents.findViewById(R.id.course_item_list) != null
                && ((RecyclerView) contents.findViewById(R.id.course_item_list)).getAdapter() != null);
        RecyclerView list = contents.findViewById(R.id.course_item_list);
        layOut(list);
        // Row 2 is the uploaded video's row.
        list.getChildAt(2).findViewById(R.id.download_course_imageview).performClick();
        // The pending download is recorded on the device under the course id, with the
        // DownloadManager id in `pending_download_id`.
        long id = new JSONObject(com.galridex.reader.utility.SessionUtility.getInstance(app).getPendingItemDownloadJson()).getJSONObject(COURSE).getLong("pending_download_id");
        // The queued request's URI is the item's download path for this course.
        assertTrue(shadowOf(downloadRequest(id)).getUri().toString().contains("/courses/" + COURSE + "/videos/5e0600000000000000000103/download/v1?"));
        return id;
    }

    /**
     * Looks up the request the shadow DownloadManager recorded for the given id.
     */
    private android.app.DownloadManager.Request downloadRequest(long id) {
        return shadowOf((android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequest(id);
    }

    /** DownloadManager's part: writes the item's package where the request asked and reports completion; returns the item's unpacked folder. */
    private java.io.File completeDownload(long id) throws Exception {
        android.app.DownloadManager.Request request = downloadRequest(id);
        // The package is written at the destination the app gave in its request.
        java.io.File zip = new java.io.File(shadowOf(request).getDestination().getPath());
        // The destination's folders may not exist yet, so they are created first.
        zip.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            // The package holds one entry, a folder named after the item with an `index.m3u8`
            // playlist inside.
            out.putNextEntry(new java.util.zip.ZipEntry("5e0600000000000000000103/index.m3u8"));
            out.write("#EXTM3U".getBytes("UTF-8"));
        }
        // The request is marked successful before the completion broadcast, so a status query made
        // on receiving it reports success.
        shadowOf(request).setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries the download's id, as the platform's broadcast does.
        app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Returns the folder named after the item next to the package, where the test expects the
        // playlist once the package is unpacked.
        return new java.io.File(zip.getParentFile(), "5e0600000000000000000103");
    }

    /** An uploaded video item is downloaded, unpacked and registered on this device; deleting it frees the slot. */
    @Test
    public void itemIsDownloadedThenDeleted() throws Exception {
        // Starts the download and completes it at once while the contents are in the foreground.
        java.io.File folder = completeDownload(startItemDownload());
        com.galridex.reader.utility.SessionUtility prefs = com.galridex.reader.utility.SessionUtility.getInstance(app);
        // The course joins the device's list of downloaded courses once the package has been
        // processed.
        waitUntil(() -> prefs.getDownloadedCoursesIdList().contains(COURSE));
        assertTrue(new java.io.File(folder, "index.m3u8").exists());
        // The backend's slots for the user now include this device's id.
        assertTrue(slotsOf(COURSE).contains(com.galridex.reader.utility.Utility.getDeviceId(app)));

        RecyclerView list = contents.findViewById(R.id.course_item_list);
        layOut(list);
        // Tapping the download icon of a downloaded row opens a dialog rather than a new download.
        list.getChildAt(2).findViewById(R.id.download_course_imageview).performClick();
        // The neutral button is the one that deletes the download.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> !prefs.getDownloadedCoursesIdList().contains(COURSE));
        assertTrue(!folder.exists());
        // The backend frees this device's slot when the download is removed.
        assertTrue(!slotsOf(COURSE).contains(com.galridex.reader.utility.Utility.getDeviceId(app)));
    }

    /** A pending item download that completes while the contents are away is finished when they return. */
    @Test
    public void pendingItemDownloadIsFinishedWhenTheContentsReturn() throws Exception {
        long id = startItemDownload();
        // The contents are paused and stopped before the download completes, so the completion
        // arrives while they are away.
        tocController.pause().stop();
        java.io.File folder = completeDownload(id);
        com.galridex.reader.utility.SessionUtility prefs = com.galridex.reader.utility.SessionUtility.getInstance(app);
        // Idling the main looper delivers the completion broadcast; the course must still not be
        // registered while the contents are stopped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!prefs.getDownloadedCoursesIdList().contains(COURSE));
        // Returning to the contents finishes the pending download.
        tocController.start().resume();
        waitUntil(() -> prefs.getDownloadedCoursesIdList().contains(COURSE));
        assertTrue(new java.io.File(folder, "index.m3u8").exists());
        assertTrue(slotsOf(COURSE).contains(com.galridex.reader.utility.Utility.getDeviceId(app)));
    }

    /** A PDF item whose downloaded package cannot be read is rolled back: its row offers the download again and a new tap queues a new one. */
    @Test
    public void pdfItemWhosePackageCannotBeReadIsRolledBack() throws Exception {
        logIn();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        saveOrganization();
        Intent intent = new Intent(app, CourseTocActivity.class).putExtra("COURSE_ID", COURSE).putExtra("TITLE", "Motion and Forces")
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_ITEM_DOWNLOADABLE", true).putExtra("IS_SAMPLE", false);
        contents = Robolectric.buildActivity(CourseTocActivity.class, intent).setup().get();
        waitUntil(() -> contents.findViewById(R.id.course_item_list) != null
                && ((RecyclerView) contents.findViewById(R.id.course_item_list)).getAdapter() != null);
        RecyclerView list = contents.findViewById(R.id.course_item_list);
        layOut(list);
        // Row 1 is the first section's first item, the PDF.
        list.getChildAt(1).findViewById(R.id.download_course_imageview).performClick();
        com.galridex.reader.utility.SessionUtility prefs = com.galridex.reader.utility.SessionUtility.getInstance(app);
        long id = new JSONObject(prefs.getPendingItemDownloadJson()).getJSONObject(COURSE).getLong("pending_download_id");
        // DownloadManager's part: the package arrives, but unreadable.
        android.app.DownloadManager.Request request = downloadRequest(id);
        java.io.File spk = new java.io.File(shadowOf(request).getDestination().getPath());
        spk.getParentFile().mkdirs();
        // The file holds plain text instead of a package, so reading it fails.
        org.apache.commons.io.FileUtils.writeStringToFile(spk, "not a package", "UTF-8");
        shadowOf(request).setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The row is rebound after the rollback, so the list is laid out again on each poll before
        // the download icon's visibility is checked.
        waitUntil(() -> {
            layOut(list);
            return list.getChildAt(1).findViewById(R.id.download_course_imageview).isShown();
        });
        list.getChildAt(1).findViewById(R.id.download_course_imageview).performClick();
        // A new tap queues a new request whose id differs from the failed one.
        assertTrue(new JSONObject(prefs.getPendingItemDownloadJson()).getJSONObject(COURSE).getLong("pending_download_id") != id);
    }

    /**
     * Returns the user's `downloadedCourses` as text, for checks that search it for a device id.
     * The text is "null" when the user has no such array, and empty when no user matches the
     * logged-in id. The course id argument is not used in the lookup.
     */
    private String slotsOf(String courseId) throws Exception {
        org.json.JSONArray users = server.data().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString("_id").equals(app.getUserId_2())) {
                return String.valueOf(users.getJSONObject(i).optJSONArray("downloadedCourses"));
            }
        }
        return "";
    }

    /** In a course without offline use, a PDF opened from the contents is fetched from the server's download link through DownloadManager, then shown in the PDF player. */
    @Test
    public void pdfItemIsFetchedAndOpensInThePlayer() throws Exception {
        logIn();
        // Offline use is turned off for the course, so the PDF is fetched for viewing instead of
        // being offered for download.
        serverCourse().getJSONObject("galridex:resource").put("galridex:offlineUsageMobile", false);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        RecyclerView list = openContents();
        // Row 1 is the PDF item.
        list.getChildAt(1).findViewById(R.id.title_container).performClick();
        android.app.DownloadManager dm = (android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // A one-element array lets the lambda store the id it finds; -1 means no matching request
        // has been found yet.
        long[] id = {-1};
        waitUntil(() -> {
            // Every DownloadManager row is scanned on each poll for the one whose URI is the PDF's
            // file link on the server.
            android.database.Cursor c = dm.query(new android.app.DownloadManager.Query());
            while (c.moveToNext()) {
                if (c.getString(c.getColumnIndex(android.app.DownloadManager.COLUMN_URI)).equals(server.root() + "courses/" + COURSE + "/pdfs/5e0600000000000000000102/file")) {
                    id[0] = c.getLong(c.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
                }
            }
            return id[0] != -1;
        });
        // The host's part: DownloadManager writes the file and reports completion.
        android.app.DownloadManager.Request request = shadowOf(dm).getRequest(id[0]);
        java.io.File pdf = new java.io.File(shadowOf(request).getDestination().getPath());
        pdf.getParentFile().mkdirs();
        // The file starts with a PDF header, so it reads as a PDF.
        org.apache.commons.io.FileUtils.writeStringToFile(pdf, "%PDF-1.4", "UTF-8");
        shadowOf(request).setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast for the found id tells the contents that the file is ready.
        app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id[0]));
        waitUntil(() -> shadowOf(contents).peekNextStartedActivity() != null);
        Intent player = shadowOf(contents).getNextStartedActivity();
        // The contents then open the PDF player for that item.
        assertEquals(CoursePdfPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("5e0600000000000000000102", player.getStringExtra("ITEM_ID"));
    }

    /** With enrolment-wise drip, an item stays locked until its day comes; the tap says when it opens. */
    @Test
    public void dripLockedItemSaysWhenItOpens() throws Exception {
        logIn();
        // Enrollment-wise content scheduling is switched on for the course.
        serverCourse().getJSONObject("galridex:resource").put("galridex:contentScheduling", true).put("galridex:contentSchedulingType", "enrollmentWise");
        // The first section's third item, shown at row 3, opens 3 days after the learner's start
        // date.
        items(0).getJSONObject(2).put("dripDays", 3);
        RecyclerView list = openContents();
        // The locked item's tap shows the scheduling toast instead of opening.
        list.getChildAt(3).findViewById(R.id.title_container).performClick();
        long start = new JSONObject(ApiClient.doGetRequest("courses/" + COURSE + "/report/get", new HashMap<String, String>()).getResponse()).getLong("startDate");
        // The expected date is the start date plus 3 days: 3L × 86400000 = 259,200,000 ms later,
        // formatted as yyyy-MM-dd HH:mm.
        assertEquals(app.getString(R.string.content_scheuling_toast, com.galridex.reader.utility.Utility.getDateFromTimeInMillies(start + 3L * 86400000, "yyyy-MM-dd HH:mm")),
                ShadowToast.getTextOfLatestToast());
        // The locked tap starts no activity.
        assertEquals(null, shadowOf(contents).getNextStartedActivity());
        list.getChildAt(4).findViewById(R.id.title_container).performClick();
        // Row 4 has no drip days, so it opens normally in the reader.
        assertEquals(WebviewActivity.class.getName(), shadowOf(contents).getNextStartedActivity().getComponent().getClassName());
    }
}
