/*
 * Covers the video library and the video player with Robolectric against the test backend. The
 * tests walk My Videos by category down to a list and start a stream, and they play a YouTube
 * video whose watching time is recorded on the server. They also change the player's quality and
 * speed, keep a quality sheet across a rotation, and expire a course video offline. Screens start
 * one another by recorded intents, and the test builds each next activity from them. waitUntil
 * polls for views, fragments, dialogs or server state that appear asynchronously. The helpers read
 * the server's data under its lock.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.MyVideosCategoriesFragment;
import com.galridex.reader.fragments.MyVideosFragment;
import com.galridex.reader.fragments.VideoQualityBottomSheetDialog;
import com.galridex.reader.fragments.VideoSpeedBottomSheetDialog;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class VideoLibraryTest extends ReaderScreensTest {

    /**
     * Returns the category list of the first MyVideosCategoriesFragment that has a view, or null
     * until one exists. Callers poll it with waitUntil.
     */
    private static RecyclerView categoriesOf(LibraryVideoCategoryActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyVideosCategoriesFragment && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.store_categories_list);
            }
        }
        return null;
    }

    /** My Videos by category, down to a category without sub-categories, then a video plays. */
    @Test
    public void browseMyVideosAndPlayOne() throws Exception {
        logIn();
        // The top level: level 0, no query and an empty breadcrumb.
        Intent home = new Intent(app, LibraryVideoCategoryActivity.class).putExtra("ITEM_TITLE", "My Videos")
                .putExtra("QUERY_DATA", "").putExtra("ITEM_LEVEL", 0).putStringArrayListExtra("BREAD_CRUM", new ArrayList<String>());
        LibraryVideoCategoryActivity activity = Robolectric.buildActivity(LibraryVideoCategoryActivity.class, home).setup().get();
        waitUntil(() -> categoriesOf(activity) != null && categoriesOf(activity).getAdapter() != null);
        RecyclerView categories = categoriesOf(activity);
        assertEquals(2, categories.getAdapter().getItemCount()); // Crafts, Science (the unowned video's category is not counted)
        // View holders exist only after layout, and findViewHolderForAdapterPosition needs them.
        layOut(activity.getWindow().getDecorView());
        categories.findViewHolderForAdapterPosition(1).itemView.performClick(); // Science

        Intent science = shadowOf(activity).getNextStartedActivity();
        assertEquals("Science", science.getStringExtra("ITEM_TITLE"));
        LibraryVideoCategoryActivity level1 = Robolectric.buildActivity(LibraryVideoCategoryActivity.class, science).setup().get();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still returns it. Science has no sub-categories, so its screen starts the end-level list
        // itself.
        waitUntil(() -> shadowOf(level1).peekNextStartedActivity() != null);
        Intent endLevel = shadowOf(level1).getNextStartedActivity();
        assertEquals(LibraryEndLevelVideoListActivity.class.getName(), endLevel.getComponent().getClassName());

        LibraryEndLevelVideoListActivity list = Robolectric.buildActivity(LibraryEndLevelVideoListActivity.class, endLevel).setup().get();
        RecyclerView grid = list.findViewById(R.id.videos_gridview);
        layOut(list.getWindow().getDecorView());
        // The Science list holds one owned video.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Reading a Star Chart", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.video_title)).getText().toString());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPlayerActivity2.class.getName(), play.getComponent().getClassName());
        assertEquals("5e05c1000000000000000003", play.getStringExtra("ITEM_ID"));
        // The player's data link carries the session token in its query.
        assertTrue(play.getDataString().contains("authToken=" + app.getSessionId()));

        VideoPlayerActivity2 player = Robolectric.buildActivity(VideoPlayerActivity2.class, play).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        // The player gives the intent's link to the VideoView unchanged, and that link is the
        // video's master playlist on the test server.
        assertEquals(play.getDataString(), shadowOf(video).getVideoURIString());
        assertTrue(play.getDataString().startsWith(server.root() + "videos/5e05c1000000000000000003/index.m3u8?"));
    }

    /**
     * Same lookup as categoriesOf, for the video grid of a MyVideosFragment. It returns null until
     * that fragment has a view.
     */
    private static RecyclerView gridOf(LibraryVideoCategoryActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyVideosFragment && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.videos_gridview);
            }
        }
        return null;
    }

    /**
     * Returns the time of the first watching session on the server for the video, or -1 when there
     * is no such session or no session array.
     */
    private int secondsWatched(String videoId) {
        synchronized (server) {
            JSONArray sessions = server.data().optJSONArray("videoSessions");
            for (int i = 0; sessions != null && i < sessions.length(); i++) {
                if (videoId.equals(sessions.optJSONObject(i).optString("videoId"))) {
                    return sessions.optJSONObject(i).optInt("time");
                }
            }
            return -1;
        }
    }

    /** A YouTube video of My Videos plays in the web player, which opens a watching session and reports its time. */
    @Test
    public void youTubeLibraryVideoReportsItsWatchingTime() throws Exception {
        logIn();
        Intent home = new Intent(app, LibraryVideoCategoryActivity.class).putExtra("ITEM_TITLE", "My Videos")
                .putExtra("QUERY_DATA", "").putExtra("ITEM_LEVEL", 0).putStringArrayListExtra("BREAD_CRUM", new ArrayList<String>());
        LibraryVideoCategoryActivity activity = Robolectric.buildActivity(LibraryVideoCategoryActivity.class, home).setup().get();
        waitUntil(() -> gridOf(activity) != null && gridOf(activity).getAdapter() != null);
        layOut(activity.getWindow().getDecorView());
        // The second tile of the top-level grid is a YouTube video, which opens the web player
        // instead of the stream player.
        gridOf(activity).findViewHolderForAdapterPosition(1).itemView.performClick(); // "Folding a Paper Crane"
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecondaryWebViewActivity.class.getName(), play.getComponent().getClassName());

        ActivityController<SecondaryWebViewActivity> controller = Robolectric.buildActivity(SecondaryWebViewActivity.class, play).setup();
        SecondaryWebViewActivity player = controller.get();
        // The web view loads the video's embed page with autoplay on.
        assertEquals("https://www.youtube.com/embed/Xq1Y2z3W4v5?autoplay=1&rel=0",
                shadowOf((WebView) player.findViewById(R.id.secondary_webview)).getLastLoadedUrl());
        // Opening the player starts a session on the server with time 0.
        waitUntil(() -> secondsWatched("5e05c1000000000000000002") == 0);
        // The test builds the timer task and runs it once itself instead of waiting for the timer.
        // One run brings the reported time to 15.
        player.initializeTimerTask();
        player.timerTask.run();
        waitUntil(() -> secondsWatched("5e05c1000000000000000002") == 15);
        // Tears the player down so its timer and web view do not outlive the test.
        controller.pause().stop().destroy();
    }

    /** Opens the quality sheet, checks which choice it shows as current and taps another. */
    private static void chooseQuality(VideoPlayerActivity2 player, String current, int choice) throws Exception {
        // The sheet is shown asynchronously, so the test waits for its fragment and then its
        // dialog views. The QUALITY argument names the choice that is current on opening.
        player.findViewById(R.id.video_quality_button).performClick();
        waitUntil(() -> player.getSupportFragmentManager().findFragmentByTag("quality") != null);
        VideoQualityBottomSheetDialog quality = (VideoQualityBottomSheetDialog) player.getSupportFragmentManager().findFragmentByTag("quality");
        assertEquals(current, quality.getArguments().getString("QUALITY"));
        waitUntil(() -> quality.getDialog() != null && quality.getDialog().findViewById(choice) != null);
        quality.getDialog().findViewById(choice).performClick();
        // After the tap the sheet closes, so the next call can open it afresh.
        waitUntil(() -> player.getSupportFragmentManager().findFragmentByTag("quality") == null);
    }

    /** Low plays the lowest-bandwidth variant of the server's master playlist at the same position, Auto the master; the sheets show the choices as current next time. */
    @Test
    public void chooseQualityAndSpeed() throws Exception {
        logIn();
        // The master playlist link with the session, user and organisation ids in its query, as
        // the library builds it.
        String master = server.root() + "videos/5e05c1000000000000000003/index.m3u8?authToken=" + app.getSessionId()
                + "&userId=" + app.getUserId_2() + "&orgId=" + app.getOrgId();
        Intent intent = new Intent(app, VideoPlayerActivity2.class).setData(Uri.parse(master)).putExtra("ITEM_TITLE", "Reading a Star Chart");
        VideoPlayerActivity2 player = Robolectric.buildActivity(VideoPlayerActivity2.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        // Moves the video to 42 seconds, so the test can check that a quality change keeps the
        // position.
        video.seekTo(42000);

        // Auto is current at the start. Low swaps in the 240p variant playlist without the query,
        // and the position stays at 42000 ms.
        chooseQuality(player, player.getString(R.string.auto), R.id.low);
        String lowest = server.root() + "videos/5e05c1000000000000000003/240p/index.m3u8";
        waitUntil(() -> lowest.equals(shadowOf(video).getVideoURIString()));
        assertEquals(42000, video.getCurrentPosition());
        // Low is now shown as current, and Auto goes back to the full master link.
        chooseQuality(player, player.getString(R.string.low), R.id.auto);
        waitUntil(() -> master.equals(shadowOf(video).getVideoURIString()));
        assertEquals(42000, video.getCurrentPosition());

        player.findViewById(R.id.video_speed_button).performClick();
        waitUntil(() -> player.getSupportFragmentManager().findFragmentByTag("speed") != null);
        VideoSpeedBottomSheetDialog speed = (VideoSpeedBottomSheetDialog) player.getSupportFragmentManager().findFragmentByTag("speed");
        waitUntil(() -> speed.getDialog() != null && speed.getDialog().findViewById(R.id.speed3) != null);
        speed.getDialog().findViewById(R.id.speed3).performClick(); // 1.5x
        waitUntil(() -> player.getSupportFragmentManager().findFragmentByTag("speed") == null);
        // The speed sheet is opened again to see how it marks the speed chosen before.
        player.findViewById(R.id.video_speed_button).performClick();
        waitUntil(() -> player.getSupportFragmentManager().findFragmentByTag("speed") != null
                && ((VideoSpeedBottomSheetDialog) player.getSupportFragmentManager().findFragmentByTag("speed")).getDialog() != null);
        VideoSpeedBottomSheetDialog again = (VideoSpeedBottomSheetDialog) player.getSupportFragmentManager().findFragmentByTag("speed");
        // Only the chosen speed shows a tick drawable; the first choice's icon is empty.
        assertNotNull(((ImageView) again.getDialog().findViewById(R.id.speed_icon3)).getDrawable());
        assertNull(((ImageView) again.getDialog().findViewById(R.id.speed_icon1)).getDrawable());
    }

    /** The quality sheet left open across a rotation still plays the choice tapped in it. */
    @Test
    public void qualityChosenAfterARotationIsPlayed() throws Exception {
        logIn();
        String master = server.root() + "videos/5e05c1000000000000000003/index.m3u8?authToken=" + app.getSessionId()
                + "&userId=" + app.getUserId_2() + "&orgId=" + app.getOrgId();
        Intent intent = new Intent(app, VideoPlayerActivity2.class).setData(Uri.parse(master)).putExtra("ITEM_TITLE", "Reading a Star Chart");
        // The controller lets this test recreate the player as a rotation would while the quality
        // sheet is open.
        ActivityController<VideoPlayerActivity2> controller = Robolectric.buildActivity(VideoPlayerActivity2.class, intent).setup();
        controller.get().findViewById(R.id.video_quality_button).performClick();
        waitUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("quality") != null);
        controller.recreate();
        VideoPlayerActivity2 player = controller.get();
        // After recreation the sheet is found under its tag in the new activity's fragment
        // manager.
        VideoQualityBottomSheetDialog quality = (VideoQualityBottomSheetDialog) player.getSupportFragmentManager().findFragmentByTag("quality");
        waitUntil(() -> quality.getDialog() != null && quality.getDialog().findViewById(R.id.low) != null);
        // A tap in the restored sheet changes the video of the recreated player, not the old one.
        quality.getDialog().findViewById(R.id.low).performClick();
        VideoView video = player.findViewById(R.id.video_view);
        String lowest = server.root() + "videos/5e05c1000000000000000003/240p/index.m3u8";
        waitUntil(() -> lowest.equals(shadowOf(video).getVideoURIString()));
        controller.pause().stop().destroy();
    }

    /** The viewing-hour limit of a course video: offline, the last 15 s used up expire the course. */
    @Test
    public void courseVideoExpiresWhenItsViewingTimeIsUsedUp() throws Exception {
        logIn();
        // Leaves the course 15 seconds of viewing time, the amount the test expects a tick to use
        // up offline.
        SessionUtility.getInstance(app).updateValidityJson("5e06c0000000000000000001", 15, true);
        Intent intent = new Intent(app, VideoPlayerActivity2.class).setData(Uri.parse("https://videos.example/v/index.m3u8"))
                .putExtra("COURSE_ID", "5e06c0000000000000000001").putExtra("COURSE_TYPE", "normal")
                .putExtra("ITEM_ID", "5e06c0000000000000000002").putExtra("IS_COMPLETED", true).putExtra("ITEM_TITLE", "Lesson");
        ActivityController<VideoPlayerActivity2> controller = Robolectric.buildActivity(VideoPlayerActivity2.class, intent).setup();
        VideoPlayerActivity2 player = controller.get();
        // With no active network the player is offline, and onTick counts the viewing time down on
        // the device.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // One tick uses up the last of the time, so the player shows the expired message and
        // finishes.
        player.onTick();
        waitUntil(player::isFinishing);
        Intent next = shadowOf(player).getNextStartedActivity();
        // It sends the user home to the My Courses tab.
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("My Courses", next.getStringExtra("GO_TO_TAB"));
        assertEquals(player.getString(R.string.course_expired_msg), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }
}
