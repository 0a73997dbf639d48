/*
 * Serves a fixed two-item RSS feed from a local HTTP server and reads it with the RSS parser.
 * Items should come back with trimmed titles, descriptions stripped of HTML, and dates cut to the
 * day. A second read of an unpaged feed returns nothing. A second endpoint serves the same feed
 * with a bare date, to show items are kept when the date has no time or zone.
 */
package com.galridex.reader.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galridex.reader.entities.NewsFeedMetaEntity;
import com.galridex.reader.entities.RSSItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RSSParserTest {

    /**
     * The first item has a padded title and an escaped HTML paragraph, which the parser trims and
     * strips.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
            + "<item><title> Exams moved </title><link>http://127.0.0.1/a</link>"
            + "<description>&lt;p&gt;The board moved the exams.&lt;/p&gt;</description>"
            + "<pubDate>Mon, 02 Jan 2006 15:04:05 +0000</pubDate></item>"
            + "<item><title>Results out</title><link>http://127.0.0.1/b</link><description>Results.</description>"
            + "<pubDate>Tue, 03 Jan 2006 10:00:00 +0000</pubDate></item></channel></rss>";

    private HttpServer feedServer;

    @Before
    public void serveFeed() throws Exception {
        // Port 0 lets the system choose a free port. The test reads it back through getAddress().
        feedServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feedServer.createContext("/feed", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        feedServer.start();
    }

    @After
    public void stopFeed() {
        feedServer.stop(0);
    }

    @Test
    public void readsTheFeedOnceWhenItHasNoPaging() {
        NewsFeedMetaEntity meta = new NewsFeedMetaEntity();
        meta.setUrl("http://127.0.0.1:" + feedServer.getAddress().getPort() + "/feed");
        // An empty paged label and clean regex mean the feed has one page and nothing to clean.
        meta.setPagedLabel("");
        meta.setCleanRegex("");
        RSSParser parser = new RSSParser();

        List<RSSItem> items = parser.getRSSFeedItems(meta);
        assertEquals(2, items.size());
        assertEquals("Exams moved", items.get(0).getTitle());
        assertEquals("The board moved the exams.", items.get(0).getDescription());
        // "Mon, 02 Jan 2006 15:04:05 +0000" is kept only up to the day: "Mon, 02 Jan 2006".
        assertEquals("Mon, 02 Jan 2006", items.get(0).getPubdate());
        assertEquals("http://127.0.0.1/b", items.get(1).getLink());

        // The same parser asked again for an unpaged feed returns an empty list.
        assertTrue(parser.getRSSFeedItems(meta).isEmpty());
    }

    @Test
    public void keepsEveryItemWhenTheDatesCarryNoTimeOrZone() {
        // Only the first item's date becomes "2006-01-02"; the second keeps its full timestamp.
        byte[] body = FEED.replace("Mon, 02 Jan 2006 15:04:05 +0000", "2006-01-02").getBytes(StandardCharsets.UTF_8);
        feedServer.createContext("/dated", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        NewsFeedMetaEntity meta = new NewsFeedMetaEntity();
        meta.setUrl("http://127.0.0.1:" + feedServer.getAddress().getPort() + "/dated");
        meta.setPagedLabel("");
        meta.setCleanRegex("");

        List<RSSItem> items = new RSSParser().getRSSFeedItems(meta);
        assertEquals(2, items.size());
        // A date with no time or zone is returned unchanged.
        assertEquals("2006-01-02", items.get(0).getPubdate());
    }
}
