/*
 * Robolectric tests for the two course players, the PDF player and the YouTube player, each
 * started from an intent carrying item, course and file extras. Every test first logs in against
 * the test server shared through the base class. The PDF tests also write a real PDF, fetched from
 * the book sample endpoint, into the app's files directory. Results are read from views, from
 * intents recorded by the shadow activity, from local broadcasts, or from the server's stored
 * data. waitUntil polls for work that finishes off the test's own call stack. Timer tasks are
 * built and run by hand, so reporting and countdown happen at once instead of on the real
 * schedule.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CoursePlayersTest extends ReaderScreensTest {

    /**
     * Course id shared by the open-book, screen-on and YouTube tests; the discussion and
     * protected-PDF tests pass a different course id of their own.
     */
    private static final String COURSE = "5e06c0000000000000000001";

    /** An open-book course PDF opens with its page count; "next" asks the contents screen for the next item. */
    @Test
    public void coursePdfOpensAndMovesToTheNextItem() throws Exception {
        logIn();
        // A plain PDF as a downloaded open-book item (the book sample endpoint serves real PDF bytes).
        File pdf = new File(app.getFilesDir(), "5e06c0000000000000000003_open_book.pdf");
        // Files.write with no options creates the file or truncates an existing one, so a leftover
        // file from an earlier run is replaced.
        Files.write(pdf.toPath(), ApiClient.doGetByteRequest("free/pdf/books/5e05b1000000000000000001/rp-ch1", new HashMap<String, String>()));
        // LocalBroadcastManager.sendBroadcast delivers later through the main-thread handler, not
        // during the click, so the test waits for this list to fill instead of reading it right
        // away.
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("OPEN_COURSE_ITEM"));
        // PASS is empty here, while the protected-PDF test passes "secret"; with that, the same
        // print_pdf action opens a server link instead of sharing the local file.
        Intent intent = new Intent(app, CoursePdfPlayerActivity.class).putExtra("TITLE", "Reading list")
                .putExtra("ITEM_ID", "5e06c0000000000000000003").putExtra("COURSE_ID", COURSE).putExtra("COURSE_TYPE", "normal")
                .putExtra("INDEX", "middle").putExtra("PATH", pdf.getPath()).putExtra("PASS", "")
                .putExtra("ALLOW_DOWNLOAD", true).putExtra("IS_COMPLETED", false);
        // setup() runs create, start, postCreate, resume and visible, so the PDF is already loaded
        // when the assertions run.
        ActivityController<CoursePdfPlayerActivity> controller = Robolectric.buildActivity(CoursePdfPlayerActivity.class, intent).setup();
        CoursePdfPlayerActivity activity = controller.get();
        // The sample PDF has two pages, so the label reads "1 / 2", and the seek bar's max is
        // pages minus one: 2 - 1 = 1.
        assertEquals("1 / 2", ((TextView) activity.findViewById(R.id.pageNumber)).getText().toString());
        assertEquals(1, ((SeekBar) activity.findViewById(R.id.pdf_reader_seek_bar)).getMax());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.print_pdf)); // an open-book file is shared as it is
        // getNextStartedActivity removes and returns the intent that was started, here a chooser;
        // the ACTION_SEND it wraps sits under EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream is a content URI whose authority is the package name plus ".provider" and
        // whose path is "files/" plus the file name, so the file is handed out through a content
        // provider, not as a raw path.
        assertEquals("content://" + app.getPackageName() + ".provider/files/" + pdf.getName(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        activity.findViewById(R.id.next_item_label).performClick();
        // The receiver only fires once the main looper delivers the broadcast, hence the wait
        // before reading received.get(0).
        waitUntil(() -> !received.isEmpty());
        assertEquals("next", received.get(0).getStringExtra("ACTION"));
        assertEquals("5e06c0000000000000000003", received.get(0).getStringExtra("CURRENT_ITEM_ID"));
        assertTrue(received.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", false));
        // After asking for the next item, the player closes itself rather than staying on the back
        // stack.
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the totalTime the server stored for itemId in the first course report. It returns 0
     * while no report exists or the item has no entry yet, so waitUntil can poll it from the
     * start.
     */
    private int reportedSeconds(String itemId) {
        // Reads under the server object's lock, since waitUntil calls this repeatedly while
        // requests from the activity may still be landing.
        synchronized (server) {
            JSONArray reports = server.data().optJSONArray("courseReports");
            // Example: with an empty courseReports array, item is null and the method returns 0,
            // not an exception.
            JSONObject item = reports.length() == 0 ? null : reports.optJSONObject(0).optJSONObject("items").optJSONObject(itemId);
            return item == null ? 0 : item.optInt("totalTime");
        }
    }

    /** The course PDF reports its reading time every 15 s; the discussion badge counts the item's posts and opens them. */
    @Test
    public void coursePdfReportsTimeAndShowsItsDiscussions() throws Exception {
        logIn();
        String item = "5e0600000000000000000102";
        // One discussion post is created for this item before the player opens, which is what
        // makes the badge count below reach "1".
        HashMap<String, String> post = new HashMap<>();
        post.put("text", "Which chapter covers friction?");
        post.put("courseId", "5e0600000000000000000001");
        post.put("courseItemId", item);
        // Checking for 200 here makes sure the post is stored before the activity asks for the
        // count.
        assertEquals(200, ApiClient.doPostRequest("discussions/post", post).getStatusCode());
        File pdf = new File(app.getFilesDir(), item + "_open_book.pdf");
        Files.write(pdf.toPath(), ApiClient.doGetByteRequest("free/pdf/books/5e05b1000000000000000001/rp-ch1", new HashMap<String, String>()));
        Intent intent = new Intent(app, CoursePdfPlayerActivity.class).putExtra("TITLE", "Course handbook")
                .putExtra("ITEM_ID", item).putExtra("COURSE_ID", "5e0600000000000000000001").putExtra("COURSE_TYPE", "normal")
                .putExtra("INDEX", "first").putExtra("PATH", pdf.getPath()).putExtra("PASS", "").putExtra("ALLOW_DISCUSSION", true);
        ActivityController<CoursePdfPlayerActivity> controller = Robolectric.buildActivity(CoursePdfPlayerActivity.class, intent).setup();
        CoursePdfPlayerActivity activity = controller.get();
        // The badge lives in the toolbar's own menu, so the menu is read from the Toolbar view
        // rather than from the shadow options menu.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The count arrives after a server call, so the test polls the badge text until it reads
        // "1".
        waitUntil(() -> "1".equals(((TextView) menu.findItem(R.id.discussion_action_button).getActionView()
                .findViewById(R.id.discussion_count)).getText().toString()));
        // The click goes to the item's action view, the badge layout, which carries the click
        // listener, not to the menu item itself.
        menu.findItem(R.id.discussion_action_button).getActionView().performClick();
        Intent discussions = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseItemDiscussionActivity.class.getName(), discussions.getComponent().getClassName());
        assertEquals(item, discussions.getStringExtra("ITEM_ID"));

        // initializeTimerTask creates timerTask, and running it directly on the test thread stands
        // in for one tick of the timer. One tick is expected to add 15 seconds to the server
        // report.
        activity.initializeTimerTask();
        activity.timerTask.run();
        waitUntil(() -> reportedSeconds(item) == 15);
        // Destroying the activity ends its lifecycle at the end of the test.
        controller.pause().stop().destroy();
    }

    /** Back in front after another screen, the course PDF keeps the display on again. */
    @Test
    public void coursePdfKeepsTheScreenOnAfterResuming() throws Exception {
        logIn();
        File pdf = new File(app.getFilesDir(), "5e06c0000000000000000003_open_book.pdf");
        Files.write(pdf.toPath(), ApiClient.doGetByteRequest("free/pdf/books/5e05b1000000000000000001/rp-ch1", new HashMap<String, String>()));
        Intent intent = new Intent(app, CoursePdfPlayerActivity.class).putExtra("TITLE", "Reading list")
                .putExtra("ITEM_ID", "5e06c0000000000000000003").putExtra("COURSE_ID", COURSE).putExtra("COURSE_TYPE", "normal")
                .putExtra("INDEX", "middle").putExtra("PATH", pdf.getPath()).putExtra("PASS", "");
        ActivityController<CoursePdfPlayerActivity> controller = Robolectric.buildActivity(CoursePdfPlayerActivity.class, intent).setup();
        // Pausing and resuming sends the activity through onResume a second time, which is the
        // path this test checks.
        controller.pause().resume();
        // The window flags are a bit mask, so the test checks only the FLAG_KEEP_SCREEN_ON bit.
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        controller.pause().stop().destroy();
    }

    /** A protected course PDF that may be downloaded is handed out through the server's download link. */
    @Test
    public void protectedCoursePdfIsDownloadedThroughTheServerLink() throws Exception {
        logIn();
        // No _open_book suffix this time, and PASS is "secret" below; together with
        // ALLOW_DOWNLOAD, the menu action takes the server-link path.
        File pdf = new File(app.getFilesDir(), "5e06c0000000000000000005.pdf");
        Files.write(pdf.toPath(), ApiClient.doGetByteRequest("free/pdf/books/5e05b1000000000000000001/rp-ch1", new HashMap<String, String>()));
        Intent intent = new Intent(app, CoursePdfPlayerActivity.class).putExtra("TITLE", "Worksheet")
                .putExtra("ITEM_ID", "5e06c0000000000000000005").putExtra("COURSE_ID", "5e0600000000000000000001").putExtra("COURSE_TYPE", "normal")
                .putExtra("INDEX", "first").putExtra("PATH", pdf.getPath()).putExtra("PASS", "secret")
                .putExtra("ALLOW_DOWNLOAD", true).putExtra("IS_COMPLETED", true);
        CoursePdfPlayerActivity activity = Robolectric.buildActivity(CoursePdfPlayerActivity.class, intent).setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.print_pdf));
        // The link is opened only after the activity finishes its own work, so the test first
        // waits with peekNextStartedActivity, which leaves the intent in place. It then takes the
        // intent with getNextStartedActivity.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The path ends with the course id and the item id from the extras, in the form
        // courses/<COURSE_ID>/pdfs/<ITEM_ID>/file.
        assertTrue(view.getDataString().endsWith("courses/5e0600000000000000000001/pdfs/5e06c0000000000000000005/file"));
    }

    /** A course YouTube video counts down the viewing hours offline; at zero the course expires. */
    @Test
    public void youTubeVideoExpiresTheCourseWhenViewingTimeRunsOut() throws Exception {
        logIn();
        // Seeds the stored validity record for COURSE before the player opens; the test expects a
        // single timer run to use it up.
        SessionUtility.getInstance(app).updateValidityJson(COURSE, 15, true);
        Intent intent = new Intent(app, YouTubePlayerActivity.class).putExtra("COURSE_ID", COURSE).putExtra("COURSE_TYPE", "normal")
                .putExtra("ITEM_ID", "5e06c0000000000000000004").putExtra("YOUTUBE_ID", "Xq1Y2z3W4v5").putExtra("IS_COMPLETED", true);
        ActivityController<YouTubePlayerActivity> controller = Robolectric.buildActivity(YouTubePlayerActivity.class, intent).setup();
        YouTubePlayerActivity activity = controller.get();
        // The network is removed only after setup, so the activity starts normally but the timer
        // run takes the offline countdown path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.initializeTimerTask();
        activity.timerTask.run();
        // Waits until the expired course makes the player finish itself.
        waitUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        // The home screen is told to open on the My Courses tab.
        assertEquals("My Courses", next.getStringExtra("GO_TO_TAB"));
        controller.pause().stop().destroy();
    }
}
