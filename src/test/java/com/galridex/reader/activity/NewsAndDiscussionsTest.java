/*
 * Drives the reader's blog, news feed, trending and discussion screens under Robolectric and
 * checks what they render, which screen they start next, and what they write to the local news
 * database or to the test server's discussion data. Each test first puts the app into a
 * past-first-run or logged-in state through the base class. It then builds an activity or hosts a
 * fragment in a bare AppCompatActivity, runs settle, and forces RecyclerView layout so there are
 * child rows to click. Some tests start a JDK HttpServer on a loopback free port to serve RSS or
 * article HTML, and stop it in a finally block. Started screens are read back through nextScreen,
 * and some tests build the next activity from that Intent to continue the flow.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.AppStateTest;
import com.galridex.reader.datamanagers.GalridexNewsDbHelper;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.entities.NewsFeedMetaEntity;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.fragments.BlogContainerFragment;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.NewsFeedFragment;
import com.galridex.reader.fragments.ReportAbuseBottomSheet;
import com.galridex.reader.fragments.TrendingFeedFragment;
import com.galridex.reader.utility.Utility;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/** Blogs, RSS news feeds, trending hashtags and discussions against the replacement backend. */
public class NewsAndDiscussionsTest extends AppStateTest {

    /**
     * Builds and fully sets up a plain AppCompatActivity, then adds the fragment to its content
     * view with commitNow, so the fragment's view already exists when this returns and callers can
     * call findViewById on the returned activity at once.
     */
    private AppCompatActivity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /**
     * Robolectric does not lay out views by itself, so a RecyclerView has no child rows until it
     * is measured and laid out. A 1000 by 20000 pixel box is tall enough to bind many rows, and
     * getChildAt then returns them from the top in adapter order. Tests call this again after more
     * data arrives so the list binds its newest rows, which in the paging tests is followed by the
     * next page loading.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        // A zero measure spec is UNSPECIFIED with size zero on both axes; the real bounds come
        // from the layout call below.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    /**
     * Scans the server's discussions array in order for the entry whose _id matches, returning the
     * first match, or null when no post has that id.
     */
    private JSONObject post(String id) throws Exception {
        JSONArray posts = server.data().getJSONArray("discussions");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getString("_id").equals(id)) {
                return posts.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Opens a category list through its category extra, expects the two seeded blogs in it, and
     * follows the first one into the detail screen, whose WebView must receive the post body as
     * data with a base URL.
     */
    @Test
    public void aBlogCategoryListsItsBlogsAndAPostOpensWithItsContent() throws Exception {
        pastFirstRun();
        BlogsCategoryListActivity screen = Robolectric.buildActivity(BlogsCategoryListActivity.class,
                new Intent().putExtra("category", "Learning")).setup().get();
        settle(1500);
        RecyclerView list = laidOut((RecyclerView) screen.findViewById(R.id.rss_item_list));
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        Intent open = nextScreen();
        assertEquals(NewsDetailActivity.class.getName(), open.getComponent().getClassName());
        // The tapped row passes its RSSItem as a Serializable extra; for a blog, the link holds a
        // slug rather than a full URL.
        RSSItem item = (RSSItem) open.getSerializableExtra("ITEM");
        assertEquals("study-habits-that-stick", item.getLink());

        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, open).setup().get();
        settle(2000);
        WebView web = detail.findViewById(R.id.news_detail_webview);
        // The shadow records the data string only for loadDataWithBaseURL, so this also proves the
        // page was built from fetched content rather than loaded by URL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Small daily sessions beat long cramming nights."));
    }

    /**
     * Serves a two-page RSS feed from a loopback server and checks parsing, the shortened date,
     * paging, favouriting, opening comments, and the failure path when an article page can no
     * longer be fetched.
     */
    @Test
    public void anRssFeedServedOnLoopbackIsParsedShownAndPaged() throws Exception {
        pastFirstRun();
        // Port 0 lets the OS pick a free port, and every URL below is built from the bound port
        // afterwards; a backlog of 0 means the system default.
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/feed", exchange -> {
            // Keeps everything after the last "page=" in the query as the page number, so a query
            // like format=rss&page=2 gives "2"; the first row reading Story 1-1 shows the first
            // request asks for page 1.
            String page = exchange.getRequestURI().getQuery().replaceAll(".*page=", "");
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>T</title>");
            // Page numbers are compared as strings, so "1" and "2" each give ten items while "3"
            // gives an empty channel, which ends the feed at 20 items.
            for (int i = 1; page.compareTo("3") < 0 && i <= 10; i++) {
                // Each item links back to this server with story set to the page followed by the
                // index, so page 1 item 1 links to story=11 and item 2 to story=12, the values
                // asserted below; the description is escaped HTML.
                xml.append("<item><title>Story ").append(page).append('-').append(i).append("</title><link>http://127.0.0.1:")
                        .append(exchange.getLocalAddress().getPort()).append("/feed?story=")
                        .append(page).append(i).append("</link><description>&lt;p&gt;Body ").append(i)
                        .append("&lt;/p&gt;</description><pubDate>Mon, 02 Nov 2026 10:00:00 +0000</pubDate></item>");
            }
            // The length is taken from the UTF-8 bytes rather than from the string, so
            // sendResponseHeaders gets the exact byte count.
            byte[] body = xml.append("</channel></rss>").toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        feed.start();
        try {
            NewsFeedMetaEntity meta = new NewsFeedMetaEntity();
            meta.setLabel("Loopback");
            // The paged label names the query parameter the fragment adds for page numbers, which
            // is the one the handler above reads.
            meta.setPagedLabel("page");
            meta.setUrl("http://127.0.0.1:" + feed.getAddress().getPort() + "/feed?format=rss");
            meta.setCleanRegex("");
            NewsFeedFragment fragment = new NewsFeedFragment();
            Bundle args = new Bundle();
            args.putBoolean("IS_FAV", false);
            args.putSerializable("META_ENTITY", meta);
            fragment.setArguments(args);
            AppCompatActivity activity = host(fragment);
            settle(2000);
            RecyclerView list = laidOut((RecyclerView) activity.findViewById(R.id.rss_item_list));
            assertEquals("Story 1-1", ((TextView) list.getChildAt(0).findViewById(R.id.news_title)).getText().toString());
            // The shown date keeps only the leading day and date part of the feed's pubDate,
            // without the time and offset.
            assertEquals("Mon, 02 Nov 2026", ((TextView) list.getChildAt(0).findViewById(R.id.pub_date)).getText().toString());
            // The first settle lets page 1 render. Laying out again brings the list to its end,
            // and the next settle lets page 2 arrive, giving 10 + 10 = 20 rows because page 3 is
            // empty.
            settle(2000);
            laidOut(list);
            settle(2000);
            assertEquals(20, list.getAdapter().getItemCount());

            // Favouriting the first row, whose link ends in story=11, fetches that page and stores
            // it. CheckIsNewsAlreadyInDBorNot returns a non-empty row id when the link is saved
            // and an empty string when it is not.
            list.getChildAt(0).findViewById(R.id.news_add_to_fav).performClick();
            settle(2000);
            assertEquals(app.getString(R.string.article_saved_success_msg), ShadowToast.getTextOfLatestToast());
            assertTrue(GalridexNewsDbHelper.CheckIsNewsAlreadyInDBorNot(app, "http://127.0.0.1:" + feed.getAddress().getPort() + "/feed?story=11").length() > 0);
            // The comment button passes the row's link to the discussion screen as page_url.
            list.getChildAt(0).findViewById(R.id.news_comment).performClick();
            Intent comment = nextScreen();
            assertEquals(NewsDiscussionActivity.class.getName(), comment.getComponent().getClassName());
            assertEquals("http://127.0.0.1:" + feed.getAddress().getPort() + "/feed?story=11", comment.getStringExtra("page_url"));

            // A page that can no longer be fetched is not saved.
            int port = feed.getAddress().getPort();
            // The port was kept so the expected link can still be built. With the server stopped,
            // the fetch for the second row (story=12) fails, so the latest toast is the generic
            // error and no row is written.
            feed.stop(0);
            list.getChildAt(1).findViewById(R.id.news_add_to_fav).performClick();
            settle(2000);
            assertEquals(app.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
            assertEquals("", GalridexNewsDbHelper.CheckIsNewsAlreadyInDBorNot(app, "http://127.0.0.1:" + port + "/feed?story=12"));
        } finally {
            feed.stop(0);
        }
    }

    /**
     * Trending rows show a hashtag in text1 and a formatted post count in text2; with the seeded
     * posts, #boards must be the first row, with a count of 3.
     */
    @Test
    public void trendingHashtagsAreCountedFromThePosts() throws Exception {
        loggedIn();
        AppCompatActivity activity = host(new TrendingFeedFragment());
        settle(1500);
        RecyclerView list = laidOut((RecyclerView) activity.findViewById(R.id.discussion_vertical_list));
        assertEquals("#boards", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(app.getString(R.string.trend_post_count, "3"), ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    /**
     * The All feed first gets a page of at least twelve posts. Laying out again loads the rest up
     * to the 13 visible posts, and once no more pages exist the end-of-feed message must be
     * visible.
     */
    @Test
    public void theOrganisationFeedShowsTwelvePostsThenTheNextPage() throws Exception {
        loggedIn();
        DiscussionFragment fragment = new DiscussionFragment();
        Bundle args = new Bundle();
        args.putString("FEED_TYPE", "All");
        fragment.setArguments(args);
        AppCompatActivity activity = host(fragment);
        settle(1500);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.discussion_vertical_list);
        assertTrue(list.getAdapter().getItemCount() >= 12);
        // Laying out binds rows down to the end of the list, which brings the next page request;
        // settle then lets that page land.
        laidOut(list);
        settle(1500);
        // 14 seeded posts, one of them in a group the user is not in.
        assertEquals(13, list.getAdapter().getItemCount());
        laidOut(list);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feed_end_message).getVisibility());
    }

    /**
     * Posts into a group through StartDiscussionActivity. Checks that the server stored the text
     * and groupId, that the screen finished and set the static refresh flag, and that the Mine
     * feed shows the new post first and opens it on tap.
     */
    @Test
    public void startingADiscussionInAGroupPostsItAndMarksTheFeedsForReload() throws Exception {
        loggedIn();
        ArrayList<GroupEntity> groups = new ArrayList<>();
        groups.add(new GroupEntity("5e0400000000000000000a02", "Exam Prep"));
        StartDiscussionActivity screen = Robolectric.buildActivity(StartDiscussionActivity.class,
                new Intent().putExtra("profile_url", "").putExtra("groups_data", groups)).setup().get();
        ((EditText) screen.findViewById(R.id.discussion_post_text)).setText("Who wants to revise #algebra together?");
        screen.findViewById(R.id.discussion_post_button).performClick();
        settle(1500);
        assertTrue(screen.isFinishing());
        // mRefreshFeed and mRefreshMyFeed are static, so their values outlive this test; both are
        // reset so later tests in the same JVM start unflagged.
        assertTrue(DiscussionFragment.mRefreshFeed);
        DiscussionFragment.mRefreshFeed = false;
        DiscussionFragment.mRefreshMyFeed = false;
        JSONArray posts = server.data().getJSONArray("discussions");
        // The server appends new posts, so the last array entry is the one just created.
        JSONObject created = posts.getJSONObject(posts.length() - 1);
        assertEquals("Who wants to revise #algebra together?", created.getString("text"));
        assertEquals("5e0400000000000000000a02", created.getString("groupId"));

        DiscussionFragment mine = new DiscussionFragment();
        Bundle args = new Bundle();
        args.putString("FEED_TYPE", "Mine");
        mine.setArguments(args);
        AppCompatActivity activity = host(mine);
        settle(1500);
        RecyclerView list = laidOut((RecyclerView) activity.findViewById(R.id.discussion_vertical_list));
        // The user's two seeded posts and the new one, newest first.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Who wants to revise #algebra together?", ((TextView) list.getChildAt(0).findViewById(R.id.discussion_text)).getText().toString());
        list.getChildAt(0).performClick();
        Intent open = nextScreen();
        assertEquals(PostDetailActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the row passes the server-assigned _id of the created post as post_id.
        assertEquals(created.getString("_id"), open.getStringExtra("post_id"));
    }

    /**
     * Needs no login: the sheet is shown in a bare activity, and its listener only records the
     * reported text. Submit stays disabled while the box is empty, becomes enabled on typing,
     * sends the text once, and then disables itself until enableButton is called.
     */
    @Test
    public void theErrorReportSheetSendsOnlyWrittenTextAndOncePerPress() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final ArrayList<String> reports = new ArrayList<>();
        ReportAbuseBottomSheet sheet = new ReportAbuseBottomSheet();
        sheet.setListener(reports::add);
        sheet.show(activity.getSupportFragmentManager(), null);
        settle(200);
        Button submit = sheet.getView().findViewById(R.id.submit_error_button);
        EditText text = sheet.getView().findViewById(R.id.report_abuse_edit_text);
        assertTrue(!submit.isEnabled());
        text.setText("Option B has a typo");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The list's toString shows one bracketed entry, which proves one press sent exactly one
        // report.
        assertEquals("[Option B has a typo]", reports.toString());
        assertTrue(!submit.isEnabled());
        // Without enableButton the button would stay disabled whatever the text, so the final
        // check would prove nothing about empty input.
        sheet.enableButton();
        text.setText("");
        assertTrue(!submit.isEnabled());
    }

    /**
     * Opens a post with a comment_id. The post's two comments render as children of post_comments,
     * with the second one given a background, and sending a reply adds a third both on screen and
     * in the server's data.
     */
    @Test
    public void aReplyIsAddedToThePostAndItsCommentIsMarked() throws Exception {
        loggedIn();
        Intent intent = new Intent().putExtra("post_id", "5e0400000000000000000102").putExtra("item_type", "")
                .putExtra("comment_id", "5e0400000000000000000299");
        PostDetailActivity screen = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        settle(1500);
        LinearLayout comments = screen.findViewById(R.id.post_comments);
        assertEquals(2, comments.getChildCount());
        assertTrue(((TextView) comments.getChildAt(1)).getText().toString().contains("Draw the free-body diagram first."));
        // A non-null background marks the second comment as the one highlighted.
        assertTrue(comments.getChildAt(1).getBackground() != null);

        ((EditText) screen.findViewById(R.id.post_comment_text)).setText("Thanks, that helped.");
        ((Button) screen.findViewById(R.id.post_comment_button)).performClick();
        settle(1500);
        assertEquals(3, comments.getChildCount());
        // Reads the stored post back through post(), so the count reflects what the server saved
        // and not only the view.
        assertEquals(3, post("5e0400000000000000000102").getJSONArray("comments").length());
    }

    /**
     * With no discussions for this course item, the no-content button is shown, and tapping it
     * starts StartDiscussionActivity with the item id and IS_FROM_COURSE set to true.
     */
    @Test
    public void aCourseItemsEmptyDiscussionOffersToAskADoubtInThatItem() throws Exception {
        loggedIn();
        Intent intent = new Intent().putExtra("ITEM_ID", "5e0600000000000000000042").putExtra("ITEM_TITLE", "Kinematics")
                .putExtra("COURSE_ID", "5e0100000000000000000001").putExtra("IS_SAMPLE", false);
        CourseItemDiscussionActivity screen = Robolectric.buildActivity(CourseItemDiscussionActivity.class, intent).setup().get();
        settle(1500);
        Button ask = screen.findViewById(R.id.no_content_button);
        assertEquals(View.VISIBLE, ask.getVisibility());
        ask.performClick();
        Intent start = nextScreen();
        assertEquals(StartDiscussionActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("5e0600000000000000000042", start.getStringExtra("ITEM_ID"));
        assertTrue(start.getBooleanExtra("IS_FROM_COURSE", false));
    }

    /**
     * Downloads a blog and checks the HTML file written for it. Then checks that the saved tab at
     * pager index 2 lists it as the only entry, opens it offline from the file URI, and deletes it
     * from the detail screen that is still open.
     */
    @Test
    public void aBlogIsSavedReadOfflineAndDeleted() throws Exception {
        pastFirstRun();
        NewsDetailActivity detail = openBlog("5e0400000000000000000b02", "spaced-revision", "Spaced revision explained");
        shadowOf(detail).clickMenuItem(R.id.news_download);
        settle(2000);
        String rowId = GalridexNewsDbHelper.CheckIsNewsAlreadyInDBorNot(app, "spaced-revision");
        assertTrue(rowId.length() > 0);
        // Saved pages sit under the app's external Pictures dir, in the news folder, at
        // rowId/rowId.html, so the row id from the database ties the record to its file.
        File saved = new File(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GalridexNews"), rowId + "/" + rowId + ".html");
        assertTrue(Utility.getStringFromFile(saved.toURI()).contains("Review after one day"));

        ViewPager pager = host(new BlogContainerFragment()).findViewById(R.id.blogs_view_pager);
        settle(1500);
        // instantiateItem returns the fragment the pager adapter holds for that position, so its
        // view can be searched for the list.
        pager.setCurrentItem(2);
        settle(1000);
        RecyclerView savedList = laidOut((RecyclerView) ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView()
                .findViewById(R.id.rss_item_list));
        assertEquals(1, savedList.getAdapter().getItemCount());
        savedList.getChildAt(0).performClick();
        Intent offlineOpen = nextScreen();
        // A saved row opens with IS_OFFLINE set to true, and the detail screen built from that
        // Intent must load the stored file by its file URI.
        assertTrue(offlineOpen.getBooleanExtra("IS_OFFLINE", false));
        NewsDetailActivity offline = Robolectric.buildActivity(NewsDetailActivity.class, offlineOpen).setup().get();
        assertEquals(Uri.fromFile(saved).toString(), shadowOf((WebView) offline.findViewById(R.id.news_detail_webview)).getLastLoadedUrl());

        shadowOf(detail).clickMenuItem(R.id.news_delete);
        settle(1000);
        assertEquals("", GalridexNewsDbHelper.CheckIsNewsAlreadyInDBorNot(app, "spaced-revision"));
    }

    /**
     * Seeds a saved news row directly, then opens the detail screen for the same link. The
     * toolbar's delete item must be visible, and running it removes the row.
     */
    @Test
    public void aSavedNewsArticleOffersDeleteWhichRemovesIt() throws Exception {
        pastFirstRun();
        GalridexNewsDbHelper.insertUpdateNews(app, "http://127.0.0.1:9/story", "d", "Mon, 02 Nov 2026", "A story", "article");
        RSSItem item = new RSSItem();
        item.setLink("http://127.0.0.1:9/story");
        item.setTitle("A story");
        item.setCleanRegex("article");
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class,
                new Intent().putExtra("ITEM", item).putExtra("IS_FROM_BLOG", false)).setup().get();
        settle(1000);
        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.news_delete).isVisible());
        // performIdentifierAction runs the item through the toolbar's menu the way a tap would.
        menu.performIdentifierAction(R.id.news_delete, 0);
        settle(1000);
        assertEquals("", GalridexNewsDbHelper.CheckIsNewsAlreadyInDBorNot(app, "http://127.0.0.1:9/story"));
    }

    /**
     * The blogs container has three pager pages: all blogs with 3 rows, categories with 2 rows,
     * and saved pages. Tapping a category row starts the category list with a category extra that
     * the row's text begins with.
     */
    @Test
    public void theBlogsScreenListsEveryBlogWithItsCategoriesAndSavedPages() throws Exception {
        pastFirstRun();
        AppCompatActivity activity = host(new BlogContainerFragment());
        settle(2000);
        ViewPager pager = activity.findViewById(R.id.blogs_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        RecyclerView list = laidOut((RecyclerView) ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView()
                .findViewById(R.id.rss_item_list));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Study habits that stick", ((TextView) list.getChildAt(0).findViewById(R.id.blog_title)).getText().toString());

        RecyclerView categories = laidOut((RecyclerView) ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView()
                .findViewById(R.id.rss_item_list));
        assertEquals(2, categories.getAdapter().getItemCount());
        String row = ((TextView) categories.getChildAt(0).findViewById(android.R.id.text1)).getText().toString();
        categories.getChildAt(0).performClick();
        Intent category = nextScreen();
        assertEquals(BlogsCategoryListActivity.class.getName(), category.getComponent().getClassName());
        assertTrue(row.startsWith(category.getStringExtra("category")));
    }

    /**
     * Fetches an external article from a loopback site and keeps only the part matched by the
     * item's clean selector "article", so the nav text is dropped. The WebViewClient then sends
     * links to NewsLinkActivity along with the article title.
     */
    @Test
    public void anExternalArticleIsFetchedAndCleanedWithItsSelectorAndItsLinksOpenInTheApp() throws Exception {
        pastFirstRun();
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/story", exchange -> {
            byte[] body = "<html><body><nav>Site menu</nav><article><p>The article text.</p></article></body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        site.start();
        NewsDetailActivity detail;
        try {
            RSSItem item = new RSSItem();
            item.setLink("http://127.0.0.1:" + site.getAddress().getPort() + "/story");
            item.setTitle("A story");
            item.setCleanRegex("article");
            item.setPubdate("Mon, 02 Nov 2026");
            detail = Robolectric.buildActivity(NewsDetailActivity.class,
                    new Intent().putExtra("ITEM", item).putExtra("IS_FROM_BLOG", false)).setup().get();
            settle(3000);
            String page = shadowOf((WebView) detail.findViewById(R.id.news_detail_webview)).getLastLoadDataWithBaseURL().data;
            assertTrue(page.contains("The article text."));
            // The nav lies outside the article element, so its absence proves the selector shaped
            // the page and not only the fetch.
            assertTrue(!page.contains("Site menu"));
        } finally {
            site.stop(0);
        }

        // These checks run after the server has stopped, because following a link here only starts
        // another screen.
        WebView web = detail.findViewById(R.id.news_detail_webview);
        // The link is passed without a scheme. Returning true means the WebView does not load it
        // itself, and the started NewsLinkActivity loads it with http added in front, as the last
        // assertion shows.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "127.0.0.1:9/linked"));
        Intent linked = nextScreen();
        assertEquals(NewsLinkActivity.class.getName(), linked.getComponent().getClassName());
        assertEquals("A story", linked.getStringExtra("title"));
        NewsLinkActivity link = Robolectric.buildActivity(NewsLinkActivity.class, linked).setup().get();
        // The link screen's WebView is found by walking its decor view tree.
        assertEquals("http://127.0.0.1:9/linked", shadowOf(findWebView(link.getWindow().getDecorView())).getLastLoadedUrl());
    }

    /**
     * Saves an external article whose body holds a relative img and expects the image to be
     * fetched and stored next to the saved page. Then, with the server stopped, saving another
     * link shows the error toast and writes no row.
     */
    @Test
    public void savingAnExternalArticleAlsoSavesItsRelativeImages() throws Exception {
        pastFirstRun();
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            // One handler on the root path returns three bytes for /pics/chart.png and the article
            // HTML for every other path; the relative src pics/chart.png resolves against /story
            // to /pics/chart.png.
            byte[] body = exchange.getRequestURI().getPath().equals("/pics/chart.png") ? new byte[]{1, 2, 3}
                    : "<html><body><article><p>The article text.</p><img src=\"pics/chart.png\"></article></body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        site.start();
        try {
            RSSItem item = new RSSItem();
            item.setLink("http://127.0.0.1:" + site.getAddress().getPort() + "/story");
            item.setTitle("A story");
            item.setDescription("The article text.");
            item.setCleanRegex("article");
            item.setPubdate("Mon, 02 Nov 2026");
            NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class,
                    new Intent().putExtra("ITEM", item).putExtra("IS_FROM_BLOG", false)).setup().get();
            settle(2000);
            shadowOf(detail).clickMenuItem(R.id.news_download);
            settle(3000);
            String row = GalridexNewsDbHelper.CheckIsNewsAlreadyInDBorNot(app, item.getLink());
            // The image is stored by its file name alone, directly inside the row's folder in the
            // news folder.
            assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GalridexNews/" + row + "/chart.png").exists());

            // An article whose page can't be fetched is not saved.
            site.stop(0);
            // Changing the path gives a link with no saved row, so the empty result below shows
            // that nothing was written.
            item.setLink(item.getLink().replace("/story", "/gone"));
            NewsDetailActivity gone = Robolectric.buildActivity(NewsDetailActivity.class,
                    new Intent().putExtra("ITEM", item).putExtra("IS_FROM_BLOG", false)).setup().get();
            settle(2000);
            shadowOf(gone).clickMenuItem(R.id.news_download);
            settle(2000);
            assertEquals(app.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
            assertEquals("", GalridexNewsDbHelper.CheckIsNewsAlreadyInDBorNot(app, item.getLink()));
        } finally {
            site.stop(0);
        }
    }

    /**
     * Depth-first search of the view tree that returns the first WebView met in child order, or
     * null when the tree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The news discussion screen loads HTML as data into its WebView, and that HTML must contain
     * the comments widget marker and the page_url it was given.
     */
    @Test
    public void discussingAnArticleHandsItsPageToTheCommentsWidget() throws Exception {
        pastFirstRun();
        NewsDiscussionActivity screen = Robolectric.buildActivity(NewsDiscussionActivity.class, new Intent()
                .putExtra("page_url", "http://127.0.0.1:9/story").putExtra("page_title", "A story")).setup().get();
        String page = shadowOf(findWebView(screen.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("fb-comments"));
        assertTrue(page.contains("http://127.0.0.1:9/story"));
    }

    /**
     * Opens the detail screen for a blog post as a tap from the blog list would, with IS_FROM_BLOG
     * true, IS_OFFLINE false, and the id and slug the server knows. It also sets author,
     * description and pub date, then settles so the body has loaded.
     */
    private NewsDetailActivity openBlog(String id, String link, String title) throws InterruptedException {
        RSSItem item = new RSSItem();
        item.setId(id);
        item.setLink(link);
        item.setTitle(title);
        item.setAuthor("Meera Rao");
        item.setDescription(title);
        item.setPubdate("18 Nov 2026");
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, new Intent().putExtra("ITEM", item)
                .putExtra("IS_OFFLINE", false).putExtra("IS_FROM_BLOG", true)).setup().get();
        settle(2000);
        return detail;
    }

    /**
     * Sends a down and an up 50 ms apart at the same point, which reads as one tap; two calls 100
     * ms apart fall within the platform's standard double-tap timeout.
     */
    private static void tap(View view, long at) {
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * Starts the splash screen with a blog deep link as data_url and expects it to start the
     * detail screen showing that blog. A second data_url for a news description page must be
     * turned into an RSSItem with the link and clean regex from its query and IS_FROM_BLOG false.
     */
    @Test
    public void aBlogOrNewsLinkOpensThroughTheStartScreenAndALinkedSavedPostKnowsItIsSaved() throws Exception {
        pastFirstRun();
        // Inserting the row first makes the opened post count as saved, so the delete menu action
        // has a row to remove.
        GalridexNewsDbHelper.insertUpdateNews(app, "spaced-revision", "d", "18 Nov 2026", "Spaced revision explained", "{}");
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent(app, SplashScreenActivity.class)
                .putExtra("data_url", "https://learn.courses.example/blog/5e0400000000000000000b02")).setup();
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, nextScreen()).setup().get();
        settle(2000);
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.news_detail_webview)).getLastLoadDataWithBaseURL().data
                .contains("Review after one day"));
        assertEquals("Spaced revision explained", detail.getSupportActionBar().getTitle().toString());
        shadowOf(detail).clickMenuItem(R.id.news_delete);
        settle(1000);
        assertEquals("", GalridexNewsDbHelper.CheckIsNewsAlreadyInDBorNot(app, "spaced-revision"));

        // The query parameters are percent-encoded; decoded, page_url is the loopback story link
        // and clean_regex is "article", both asserted on the RSSItem below.
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent(app, SplashScreenActivity.class).putExtra("data_url",
                "https://learn.courses.example/static/news/description?page_url=http%3A%2F%2F127.0.0.1%3A9%2Fstory&title=A%20story"
                        + "&clean_regex=article&pub_date=Mon%2C%2002%20Nov%202026")).setup();
        Intent news = nextScreen();
        RSSItem item = (RSSItem) news.getSerializableExtra("ITEM");
        assertEquals("http://127.0.0.1:9/story", item.getLink());
        assertEquals("article", item.getCleanRegex());
        assertTrue(!news.getBooleanExtra("IS_FROM_BLOG", true));
    }

    /**
     * Shares a blog and unpacks the link inside the chooser's wrapped SEND intent. Its data query
     * parameter is Base64 of a JSON object holding item_type, news_detail_url, news_title,
     * is_from_blog and item_id, and news_clean_regex is itself a JSON string holding the post id.
     */
    @Test
    public void sharingABlogOffersABranchLinkCarryingWhatTheStartScreenReads() throws Exception {
        pastFirstRun();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        NewsDetailActivity detail = openBlog("5e0400000000000000000b01", "study-habits-that-stick", "Study habits that stick");
        shadowOf(detail).clickMenuItem(R.id.news_share);
        Intent chooser = nextScreen();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The link is taken from the first "http" in the share text onward, so any text before it
        // is skipped.
        Uri link = Uri.parse(text.substring(text.indexOf("http")));
        JSONObject params = new JSONObject(new String(Base64.decode(link.getQueryParameter("data"), Base64.DEFAULT), "UTF-8"));
        assertEquals("blogs", params.getString("item_type"));
        assertEquals("study-habits-that-stick", params.getString("news_detail_url"));
        assertEquals("Study habits that stick", params.getString("news_title"));
        assertEquals("true", params.getString("is_from_blog"));
        assertEquals("5e0400000000000000000b01", params.getString("item_id"));
        assertEquals("5e0400000000000000000b01", new JSONObject(params.getString("news_clean_regex")).getString("id"));
    }

    /**
     * A double tap on the blog body toggles saving: the first double tap saves the row and the
     * second deletes it. A fresh uptime is read for the second pair so the event times keep
     * increasing.
     */
    @Test
    public void doubleTappingAPostSavesItAndDoubleTappingAgainDeletesIt() throws Exception {
        pastFirstRun();
        NewsDetailActivity detail = openBlog("5e0400000000000000000b03", "new-courses-this-term", "New courses this term");
        WebView web = detail.findViewById(R.id.news_detail_webview);
        long now = SystemClock.uptimeMillis();
        tap(web, now);
        tap(web, now + 100);
        settle(2000);
        assertTrue(GalridexNewsDbHelper.CheckIsNewsAlreadyInDBorNot(app, "new-courses-this-term").length() > 0);
        now = SystemClock.uptimeMillis();
        tap(web, now);
        tap(web, now + 100);
        settle(1000);
        assertEquals("", GalridexNewsDbHelper.CheckIsNewsAlreadyInDBorNot(app, "new-courses-this-term"));
    }

    /**
     * A course item of type startdiscussion stops the user from moving on, showing a toast and
     * sending no broadcast. Its action button sends an OPEN_COURSE_ITEM local broadcast naming the
     * action and item, then finishes. Once the item is completed and has a post id, the same
     * button opens that post in PostDetailActivity.
     */
    @Test
    public void aCourseDiscussionItemLeadsToTheDiscussionTabUntilDoneAndThenToTheUsersPost() throws Exception {
        loggedIn();
        final ArrayList<Intent> sent = new ArrayList<>();
        // Collects every local broadcast with this action, so the test can check that none was
        // sent before the button press and what exactly the press sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("OPEN_COURSE_ITEM"));
        CourseTocEntity item = new CourseTocEntity(0);
        item.setId("5e0600000000000000000043");
        item.setType("startdiscussion");
        item.setTitle("Introduce yourself");
        Intent open = new Intent().putExtra("ITEM", item).putExtra("COURSE_ID", "5e0100000000000000000001")
                .putExtra("INDEX", "").putExtra("IS_DOWNLOADED", false);
        CourseDiscussionItemActivity screen = Robolectric.buildActivity(CourseDiscussionItemActivity.class, open).setup().get();
        screen.findViewById(R.id.next_item_label).performClick();
        assertEquals(app.getString(R.string.start_discussion_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());
        Button action = screen.findViewById(R.id.discussion_action_button);
        assertEquals(app.getString(R.string.start_a_discussion), action.getText().toString());
        action.performClick();
        // LocalBroadcastManager delivers sendBroadcast through a main-thread handler, so the list
        // fills only after the looper runs.
        settle(200);
        assertEquals("startdiscussion", sent.get(0).getStringExtra("ACTION"));
        assertEquals("5e0600000000000000000043", sent.get(0).getStringExtra("CURRENT_ITEM_ID"));
        assertTrue(screen.isFinishing());

        item.setCompleted(true);
        item.setPostId("5e0400000000000000000102");
        // putExtra replaces ITEM on the same Intent with the now-completed entity, and the other
        // extras carry over.
        screen = Robolectric.buildActivity(CourseDiscussionItemActivity.class, open.putExtra("ITEM", item)).setup().get();
        ((Button) screen.findViewById(R.id.discussion_action_button)).performClick();
        Intent post = nextScreen();
        assertEquals(PostDetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("5e0400000000000000000102", post.getStringExtra("post_id"));
    }

    /**
     * With first run done but no login, the course tab shows a login button that leads to
     * LoginScreenActivity. After login, a new fragment with the same arguments lists only the one
     * post for this course.
     */
    @Test
    public void aCoursesDiscussionTabAsksToLogInThenListsOnlyThatCoursesPosts() throws Exception {
        pastFirstRun();
        Bundle args = new Bundle();
        args.putString("FEED_TYPE", "All");
        args.putBoolean("FROM_COURSE_TAB", true);
        args.putBoolean("IS_DOWNLOADED", false);
        args.putString("COURSE_ID", "5e0100000000000000000001");
        args.putString("CIRCLE_ID", "");
        args.putString("ITEM_ID", "");
        args.putString("DISCUSSION_TYPE", "");
        DiscussionFragment fragment = new DiscussionFragment();
        // A copy of args is passed, so the first fragment gets a separate Bundle from the one
        // reused for the second fragment.
        fragment.setArguments(new Bundle(args));
        Button login = host(fragment).findViewById(R.id.no_content_button);
        assertEquals(app.getString(R.string.login), login.getText().toString());
        login.performClick();
        assertEquals(LoginScreenActivity.class.getName(), nextScreen().getComponent().getClassName());

        loggedIn();
        fragment = new DiscussionFragment();
        fragment.setArguments(args);
        AppCompatActivity activity = host(fragment);
        settle(1500);
        RecyclerView list = laidOut((RecyclerView) activity.findViewById(R.id.discussion_vertical_list));
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.discussion_text)).getText().toString().contains("factorising"));
    }
}
