/*
 * One test opens the notification screen for a logged-in user and waits until its progress bar is
 * hidden. It then expects six rows and walks them in order. For each row it checks the text and
 * taps it. It then checks that the intent read next names the expected activity. The texts and
 * targets arrays are parallel: entry i of one belongs with entry i of the other. At the end it
 * reads the fake server's first user to confirm a last-seen time was stored.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.AppStateTest;

import org.junit.Test;
import org.robolectric.Robolectric;

/** My notifications: the list from the server, each kind's text, and where a tap on each kind leads. */
public class NotificationActivityTest extends AppStateTest {

    /**
     * The list is laid out 20000 pixels tall so all six rows get view holders.
     * findViewHolderForAdapterPosition returns null for a position that was not laid out, so a
     * shorter height could leave later rows null. measure(0, 0) passes unspecified specs for both
     * sides.
     */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void theListShowsEveryKindAndEachOpensItsScreen() throws Exception {
        loggedIn();
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.course_items_list);
        // The list is complete once the task has hidden its progress bar.
        for (int wait = 0; wait < 100 && screen.findViewById(R.id.course_progress_bar).getVisibility() == View.VISIBLE; wait++) {
            settle(100);
        }
        assertEquals(6, list.getAdapter().getItemCount());

        String[] texts = {"Algebra Foundations updated", "Algebra Mock Test result declared", "Geometry Workbook has been added to store",
                "Ravi tagged you in a comment", "Ravi tagged you in a post", "Meera commented on your post"};
        Class<?>[] targets = {CourseTocActivity.class, CourseAssessmentAnalyticsActivity.class, StoreBookDetailActivity.class,
                PostDetailActivity.class, PostDetailActivity.class, PostDetailActivity.class};
        // Only the first row carries a sub-title listing what changed in the course.
        TextView changes = row(list, 0).itemView.findViewById(R.id.notification_sub_title);
        assertEquals("1 video, 1 pdf added, 1 quiz removed", changes.getText().toString());
        for (int i = 0; i < texts.length; i++) {
            RecyclerView.ViewHolder row = row(list, i);
            assertEquals(texts[i], ((TextView) row.itemView.findViewById(R.id.notification_text_view)).getText().toString());
            row.itemView.performClick();
            // The intent is read right after each tap, so the one checked belongs to the row just
            // clicked.
            Intent next = nextScreen();
            assertEquals(targets[i].getName(), next.getComponent().getClassName());
        }
        // Reading the list marked it seen on the server.
        assertFalse(server.data().getJSONArray("users").getJSONObject(0).optString("lastSeenNotificationsTime").isEmpty());
    }
}
