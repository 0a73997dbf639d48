/*
 * Round-trips one article through the news database helper: saved under a link, saved again to
 * update that row, read back for a base path, then deleted by id. Sizes are compared against the
 * starting count, since earlier saves may remain.
 */
package com.galridex.reader.datamanagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.galridex.reader.entities.RSSItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GalridexNewsDbHelperTest {

    @Test
    public void savesLoadsAndDeletesAnArticle() {
        Context context = RuntimeEnvironment.getApplication();
        // The helper is a process-wide singleton: other tests' saved articles may still be there.
        int before = GalridexNewsDbHelper.loadNewsFromDb(context, "/news").size();
        int id = GalridexNewsDbHelper.insertUpdateNews(context, "http://127.0.0.1/a", "Short text", "Mon, 02 Jan 2006", "Exams moved",
                "{\"id\":\"b1\",\"height\":300,\"width\":200}");
        assertTrue(id > 0);
        // A second save with the same link returns the first id, so the link works as the key and
        // the row is updated instead of a new one being added.
        assertEquals(id, GalridexNewsDbHelper.insertUpdateNews(context, "http://127.0.0.1/a", "New text", "", "Exams moved", "none"));

        ArrayList<RSSItem> saved = GalridexNewsDbHelper.loadNewsFromDb(context, "/news");
        assertEquals(before + 1, saved.size());
        RSSItem item = null;
        for (RSSItem each : saved) {
            if (each.getLink().equals("http://127.0.0.1/a")) {
                item = each;
            }
        }
        assertEquals("New text", item.getDescription());
        // The offline path joins the base path with the id twice; for example, id 7 gives
        // /news/7/7.html.
        assertEquals("/news/" + id + "/" + id + ".html", item.getOfflineUri());
        // After the update stored "none" as the image data, the item is no longer a cover.
        assertFalse(item.isCover());

        assertTrue(GalridexNewsDbHelper.deleteNewsItem(String.valueOf(id), context));
        assertEquals(before, GalridexNewsDbHelper.loadNewsFromDb(context, "/news").size());
    }
}
