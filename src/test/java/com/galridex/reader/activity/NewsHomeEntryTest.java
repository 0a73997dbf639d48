/*
 * Robolectric tests that start the home activity on a named tab and check which fragment fills its
 * content frame. The first test reads the Blogs tab twice: before and after an rssFields entry is
 * added to the fake server's organisation. It expects the blog list the first time and the news
 * tabs the second. The second test logs in and opens Discussions. It expects a pager of three
 * pages whose third page is a trending list with at least one row.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.AppStateTest;
import com.galridex.reader.fragments.BlogContainerFragment;
import com.galridex.reader.fragments.DiscussionFeedFragment;
import com.galridex.reader.fragments.NewsFragment;
import com.galridex.reader.fragments.TrendingFeedFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The home screen's Blogs entry (the RSS news tabs for an org with rssFields, else the blog list) and its Discussions entry. */
public class NewsHomeEntryTest extends AppStateTest {

    /**
     * Each call builds a new activity, so the tab reflects the organisation data on the server at
     * that moment. The fragment is read from R.id.content_frame only after settle has run.
     */
    private Object blogsTab() throws InterruptedException {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(app, HomeScreenActivity.class).putExtra("GO_TO_TAB", "Blogs")).setup().get();
        settle(1000);
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void theBlogsEntryOpensTheRssFeedsWhenTheOrganisationHasThem() throws Exception {
        pastFirstRun();
        assertTrue(blogsTab() instanceof BlogContainerFragment);

        // The edit is made while holding the server object's monitor, so it does not interleave
        // with other code that synchronises on the same object.
        synchronized (server) {
            server.data().getJSONObject("organization").put("rssFields", new JSONArray().put(new JSONObject()
                    .put("rssLabel", "Science").put("rssPage", "").put("rssURL", "http://127.0.0.1:9/feed.xml")));
        }
        // pastFirstRun is called again after the edit, before the second start reads the changed
        // organisation.
        pastFirstRun();
        assertTrue(blogsTab() instanceof NewsFragment);
    }

    @Test
    public void theDiscussionsEntryShowsAllMineAndTheTrendingTab() throws Exception {
        loggedIn();
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(app, HomeScreenActivity.class).putExtra("GO_TO_TAB", "Discussions")).setup().get();
        settle(1500);
        DiscussionFeedFragment feed = (DiscussionFeedFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ViewPager pager = feed.getView().findViewById(R.id.store_home_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Position 2 is the last of the three pages, the one expected to hold the trending feed.
        pager.setCurrentItem(2);
        settle(1500);
        Fragment trending = (Fragment) pager.getAdapter().instantiateItem(pager, 2);
        assertTrue(trending instanceof TrendingFeedFragment);
        RecyclerView list = trending.getView().findViewById(R.id.discussion_vertical_list);
        // A count above zero shows the trending page received rows, not only that the fragment was
        // created.
        assertTrue(list.getAdapter().getItemCount() > 0);
    }
}
