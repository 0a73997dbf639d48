/*
 * Runs the background notification worker directly and inspects what the system notification
 * manager received. It checks which screen and extras each notification's tap intent opens, and
 * that a second run posts nothing new. It also sends legacy push intents to the broadcast receiver
 * to see when the intent service is started.
 */
package com.galridex.reader.reciever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.galridex.reader.AppStateTest;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.PostDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

/** The background worker's system notifications, and a legacy push handed to its service. */
public class GalridexNotificationServiceTest extends AppStateTest {

    /**
     * Reads the intent saved inside the notification's content PendingIntent through its
     * Robolectric shadow.
     */
    private static Intent tapOf(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void theWorkerPostsANotificationPerNewRecordEachOpeningItsOwnItem() throws Exception {
        loggedIn();
        // The parameters are built by hand with empty input data, no tags, run attempt 0 and a
        // single-thread executor. This is just enough to construct the worker and call doWork()
        // synchronously.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), null, null, null, null);
        ListenableWorker.Result result = new GalridexNotificationService(app, params).doWork();
        assertEquals(ListenableWorker.Result.success(), result);

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // A recommended book has no screen to open from here, so it is not posted.
        assertEquals(5, notifications.size());
        // getNotification takes a notification id, not a position. Ids 0, 3 and 5 are looked up
        // even though only 5 notifications exist.
        Notification courseUpdate = notifications.getNotification(0);
        assertEquals(CourseTocActivity.class.getName(), tapOf(courseUpdate).getComponent().getClassName());
        assertEquals("5e0100000000000000000001", tapOf(courseUpdate).getStringExtra("COURSE_ID"));

        Notification taggedInComment = notifications.getNotification(3);
        assertEquals("Ravi tagged you in a comment", taggedInComment.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Notification comment = notifications.getNotification(5);
        assertEquals(PostDetailActivity.class.getName(), tapOf(comment).getComponent().getClassName());
        assertEquals("5e0700000000000000000021", tapOf(taggedInComment).getStringExtra("post_id"));
        assertEquals("5e0700000000000000000022", tapOf(comment).getStringExtra("post_id"));

        // The next run asks only for what is newer than this one: nothing.
        new GalridexNotificationService(app, params).doWork();
        assertEquals(5, notifications.size());
    }

    @Test
    public void aLegacyPushStartsTheIntentServiceUnlessBatchOwnsIt() {
        // A RECEIVE intent carrying an ordinary message extra makes the receiver start
        // GcmIntentService.
        new GcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hello"));
        // getNextStartedService removes the intent it returns, so the later null check sees only
        // what the second push started.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());

        // A push carrying the com.batch extra must not start the service.
        new GcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("com.batch", "{}"));
        assertNull(shadowOf(app).getNextStartedService());
        // The service itself takes a push with no extras without failing.
        new GcmIntentService().onHandleIntent(new Intent());
    }
}
