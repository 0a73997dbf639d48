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

    private static final String COURSE = "5e0600000000000000000001";
    private static final String PACKAGE = "5e0600000000000000000002";
    private static final String MEMBER = "5e0600000000000000000003";

    /** E1-J7: a package shows its member courses; a member opens its contents. */
    @Test
    public void packageShowsItsMemberCoursesAndOpensOne() throws Exception {
        logIn();
        Intent intent = new Intent(app, MyPackageCoursesActivity.class).putExtra("PACKAGE_ID", PACKAGE).putExtra("PACKAGE_TITLE", "Science Starter Pack");
        MyPackageCoursesActivity activity = Robolectric.buildActivity(MyPackageCoursesActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.course_items_list);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        layOut(list);
        list.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseTocActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MEMBER, next.getStringExtra("COURSE_ID"));
        assertEquals("gamified", next.getStringExtra("COURSE_TYPE"));
    }

    /** E2-J13: an assignment shows its instructions, takes an answer and is submitted. */
    @Test
    public void assignmentIsOpenedAndSubmitted() throws Exception {
        logIn();
        CourseTocActivity.sRefreshItemFlag = false;
        Intent intent = new Intent(app, CourseAssignmentActivity.class).putExtra("TITLE", "Assignment: forces around you")
                .putExtra("ITEM_ID", "5e0600000000000000000112").putExtra("ITEM_TYPE", "assignment").putExtra("COURSE_ID", COURSE)
                .putExtra("COURSE_TYPE", "normal").putExtra("INDEX", "").putExtra("IS_SAMPLE", false);
        CourseAssignmentActivity activity = Robolectric.buildActivity(CourseAssignmentActivity.class, intent).setup().get();
        TextView instructions = activity.findViewById(R.id.assignment_instructions);
        waitUntil(() -> instructions.getText().toString().contains("three forces"));
        ((EditText) activity.findViewById(R.id.assignment_answer)).setText("Gravity down, the floor up, friction back.");
        activity.findViewById(R.id.assignment_submit_button).performClick();
        waitUntil(() -> CourseTocActivity.sRefreshItemFlag);
        JSONObject item = new JSONObject(ApiClient.doGetRequest("v1/courses/" + COURSE + "/assignments/5e0600000000000000000112/get", new HashMap<String, String>(), true).getResponse());
        assertEquals("Gravity down, the floor up, friction back.", item.getJSONObject("submission").getString("data"));
        assertTrue(activity.findViewById(R.id.assignment_status).isShown());
    }

    /** E1-J8/J11, E2-J16/J17: a course takes one download slot per device, refuses past the limit (412) and frees a slot on removal. */
    @Test
    public void downloadSlotsAreLimitedPerCourse() throws Exception {
        logIn();
        Map<String, String> params = new HashMap<>();
        params.put("model", "test");
        int limit = server.data().getJSONObject("organization").getInt("downloadsPerCourse");
        for (int i = 0; i < limit; i++) {
            params.put("deviceId", "device-" + i);
            assertEquals(200, ApiClient.doPostRequest("/offline/courses/" + MEMBER + "/downloaded", params).getStatusCode());
        }
        params.put("deviceId", "device-" + limit);
        assertEquals(412, ApiClient.doPostRequest("/offline/courses/" + MEMBER + "/downloaded", params).getStatusCode());
        params.put("deviceId", "device-0");
        ServiceResponse removed = ApiClient.doPostRequest("/offline/courses/" + MEMBER + "/remove", params);
        assertEquals(limit - 1, new JSONObject(removed.getResponse()).getJSONArray("downloadedCourses").length());
        params.put("deviceId", "device-" + limit);
        assertEquals(200, ApiClient.doPostRequest("/offline/courses/" + MEMBER + "/downloaded", params).getStatusCode());
    }
    /** E2-J1/J6: a bought course's contents load online; the first section opens and a section toggles. */
    @Test
    public void courseContentsLoadAndSectionsToggle() throws Exception {
        logIn();
        Intent intent = new Intent(app, CourseTocActivity.class).putExtra("COURSE_ID", COURSE).putExtra("TITLE", "Motion and Forces")
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_ITEM_DOWNLOADABLE", false).putExtra("IS_SAMPLE", false);
        CourseTocActivity activity = Robolectric.buildActivity(CourseTocActivity.class, intent).setup().get();
        waitUntil(() -> activity.findViewById(R.id.course_item_list) != null
                && ((RecyclerView) activity.findViewById(R.id.course_item_list)).getAdapter() != null);
        RecyclerView list = activity.findViewById(R.id.course_item_list);
        // Two sections, the first opened with its four items.
        assertEquals(6, list.getAdapter().getItemCount());
        assertTrue(((ViewPager) activity.findViewById(R.id.store_category_viewpager)).getAdapter().getCount() >= 2);
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(5);
        assertEquals(11, list.getAdapter().getItemCount());
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(0);
        assertEquals(7, list.getAdapter().getItemCount());
    }

    /** E2-J3 (PLAN.md): a downloaded package runs to the missing native key and stops with the error message. */
    @Test
    public void downloadedCourseStopsAtTheMissingKey() throws Exception {
        logIn();
        java.io.File folder = new java.io.File(app.getExternalFilesDir(null), ".Download/" + app.getUserId_2() + "/" + MEMBER);
        assertTrue(folder.mkdirs());
        com.galridex.reader.utility.SessionUtility.getInstance(app).setDownloadedBooksBasePath(folder.getParentFile().getParent(), "");
        Intent intent = new Intent(app, CourseTocActivity.class).putExtra("COURSE_ID", MEMBER).putExtra("TITLE", "Light and Sound")
                .putExtra("COURSE_TYPE", "gamified").putExtra("IS_DOWNLOADED", true).putExtra("IS_SAMPLE", false);
        Robolectric.buildActivity(CourseTocActivity.class, intent).setup();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
    }
    private RecyclerView openContents() throws Exception {
        Intent intent = new Intent(app, CourseTocActivity.class).putExtra("COURSE_ID", COURSE).putExtra("TITLE", "Motion and Forces")
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_ITEM_DOWNLOADABLE", false).putExtra("IS_SAMPLE", false);
        contents = Robolectric.buildActivity(CourseTocActivity.class, intent).setup().get();
        waitUntil(() -> contents.findViewById(R.id.course_item_list) != null
                && ((RecyclerView) contents.findViewById(R.id.course_item_list)).getAdapter() != null);
        RecyclerView list = contents.findViewById(R.id.course_item_list);
        layOut(list);
        return list;
    }

    private CourseTocActivity contents;

    /** E2-J12, E1-J22: an article opens from the contents in the web reader, which shows its text from the backend. */
    @Test
    public void articleOpensFromTheContentsAndShowsItsText() throws Exception {
        logIn();
        RecyclerView list = openContents();
        list.getChildAt(3).findViewById(R.id.title_container).performClick();
        Intent next = shadowOf(contents).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5e0600000000000000000104", next.getStringExtra("ITEM_ID"));
        assertTrue(next.getStringExtra("URL").startsWith(server.root() + "courses/" + COURSE + "/articles/"));
        WebviewActivity reader = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
        android.webkit.WebView page = reader.findViewById(R.id.webview);
        waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Speed is how fast an object moves"));
    }

    /** E2-J10, E1-J19 (S12): a live class that starts in the future counts down, and its stream is not loaded before it is live. */
    @Test
    public void liveClassCountsDownUntilTheBackendSaysItIsLive() throws Exception {
        logIn();
        RecyclerView list = openContents();
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(0);
        ((com.multilevelview.MultiLevelRecyclerView) list).toggleItemsGroup(1);
        layOut(list);
        list.getChildAt(2).findViewById(R.id.title_container).performClick();
        waitUntil(() -> shadowOf(contents).peekNextStartedActivity() != null);
        Intent next = shadowOf(contents).getNextStartedActivity();
        assertEquals(LiveClassActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getLongExtra("TIME_TO_LIVE", 0) > 86400);
        LiveClassActivity live = Robolectric.buildActivity(LiveClassActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.live_class_timer_label, next.getStringExtra("START_DATE")),
                ((TextView) live.findViewById(R.id.timer_label)).getText().toString());
        String loaded = shadowOf((android.webkit.WebView) live.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(loaded == null || !loaded.equals(next.getStringExtra("URL")));
    }
    /** E1-J12/J13: an archived course is listed among the archived ones and unarchiving brings it back to My Courses. */
    @Test
    public void archivedCourseIsListedAndUnarchived() throws Exception {
        logIn();
        assertEquals(200, ApiClient.doPostRequest("courses/" + COURSE + "/archive", new HashMap<String, String>()).getStatusCode());
        ArchiveCoursesActivity activity = Robolectric.buildActivity(ArchiveCoursesActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.course_items_list);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        com.galridex.reader.fragments.MyCoursesFragment.sRefreshCourseListFlag = false;
        activity.unArchiveCourse(COURSE, 0);
        waitUntil(() -> com.galridex.reader.fragments.MyCoursesFragment.sRefreshCourseListFlag);
        assertEquals(0, list.getAdapter().getItemCount());
        Map<String, String> params = new HashMap<>();
        params.put("type", "courses");
        String mine = ApiClient.doGetRequest("v1/users/circleData/get", params, true).getResponse();
        assertTrue(mine.contains(COURSE));
    }
    /** E1-J21, E2-J5: once every item is completed the report tab offers the certificate, handed to the browser. */
    @Test
    public void reportOffersTheCertificateOnceTheCourseIsCompleted() throws Exception {
        logIn();
        for (String item : new String[]{"102", "103", "104", "105", "111", "112", "113", "114"}) {
            ApiClient.doPostRequest("courses/" + COURSE + "/videos/5e0600000000000000000" + item + "/completed", new HashMap<String, String>());
        }
        ApiClient.doPostRequest("courses/" + COURSE + "/videos/5e02a0000000000000000005/completed", new HashMap<String, String>());
        openContents();
        ViewPager pager = contents.findViewById(R.id.store_category_viewpager);
        pager.setCurrentItem(1);
        waitUntil(() -> contents.findViewById(R.id.download_certificate_button) != null
                && contents.findViewById(R.id.download_certificate_button).isShown());
        contents.findViewById(R.id.download_certificate_button).performClick();
        Intent browser = shadowOf(contents).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(server.root() + "courses/" + COURSE + "/certificate?mobile=mobile"));
    }
}
