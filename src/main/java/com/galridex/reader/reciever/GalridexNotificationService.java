/*
 * A background WorkManager job fetches up to ten of the logged-in user's notifications from the
 * server and posts each one as a system notification. doWork sets up prefs and the date format,
 * builds the request's time filter, and parses the JSON into NotificationEntity objects in
 * mDataList. It then loads thumbnails synchronously with Glide into the static mBitmaps, keyed by
 * list position, and saves the new timestamp. Finally it calls sendNotification once per entry,
 * and sendNotification reads mBitmaps and prefs by that same position, so it must run only after
 * both steps. The job returns retry on a missing context or a non-200 status, failure on an auth
 * mismatch, and success otherwise.
 */
package com.galridex.reader.reciever;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.entities.NotificationEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalridexNotificationService extends Worker {

    /**
     * Context taken from the constructor and used for preferences, Glide loads, intents and the
     * notification manager.
     */
    private Context mContext;
    /**
     * Entries parsed in one doWork run, in server order; each index becomes the mBitmaps key and
     * the notification id.
     */
    private ArrayList<NotificationEntity> mDataList;
    /**
     * Created anew at the start of each doWork and passed to Utility.getTimeDifferenceFromDate to
     * read each entry's "$date" as a UTC timestamp.
     */
    private SimpleDateFormat format;
    /**
     * Assigned in doWork before any notification is sent; sendNotification reads isCoursePlatform
     * from it.
     */
    private SessionUtility prefs;
    /**
     * Static, so it is shared across worker instances; doWork creates it before sendNotification
     * looks up bitmaps by position and clears it once every entry is sent.
     */
    private static HashMap<Byte, Bitmap> mBitmaps;

    public GalridexNotificationService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.mDataList = new ArrayList<>();
        this.mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {

        if (mContext == null) {
            return Result.retry();
        }

        prefs = SessionUtility.getInstance(mContext);

        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Without a login session no request is made and the run counts as success.
        if (prefs.isLoggedIn()) {
            ServiceResponse serviceResponse = new ServiceResponse("",
                    Utility.NULL_STATUS_CODE);
            Map<String, String> paramsMap = new HashMap<String, String>();
            // Only the first page of ten is requested.
            paramsMap.put("limit", "10");
            paramsMap.put("skip", "0");

            // The stored timestamp is written at the end of each successful run; while it is still
            // the string "0", the user-info value "lastSeenNotificationsTime" is used instead, and
            // if that is empty the request carries no millis filter.
            String timeStamp = prefs.getNotificationTimeStamp();
            if (timeStamp.equals(String.valueOf(0))) {
                String lastSeenNotificationTime = prefs.getUserInfoByStringKey("lastSeenNotificationsTime");
                if (!lastSeenNotificationTime.isEmpty()) {
                    paramsMap.put("millis", lastSeenNotificationTime);
                }
            } else {
                paramsMap.put("millis", timeStamp);
            }

            // If either exception is thrown, serviceResponse keeps the placeholder built above
            // with Utility.NULL_STATUS_CODE, and its status code decides the result below.
            try {
                serviceResponse = ApiClient.doGetRequest("/users/notifications/get", paramsMap);

            } catch (IllegalStateException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            }

            if (serviceResponse.getStatusCode() == 200) {
                String response = serviceResponse.getResponse();
                // The server can send this text with status 200; failure keeps WorkManager from
                // retrying with the same token.
                if (response.trim().equals("Auth token do not match")) {
                    return Result.failure();
                }
                try {
                    // A body that is not an object with a "data" array goes to the outer catch;
                    // the thumbnail and send steps then run on whatever mDataList holds, and the
                    // timestamp is still advanced.
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    mDataList.clear();

                    // Query suffix appended to every profile thumbnail URL built for the
                    // discussion types below.
                    String docuemntUrl = "/thumb?userId=" + ApplicationLevel.getInstance().getUserId_2();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                        NotificationEntity notificationEntity = new NotificationEntity();
                        // Each getString/getJSONObject throws JSONException when the field is
                        // missing; the catch at the end of the loop body then skips only that
                        // entry.
                        notificationEntity.setDate(Utility.getTimeDifferenceFromDate(jsonObject1.getJSONObject("createdDate").getString("$date"), format));
                        notificationEntity.setNotificationId(jsonObject1.getString("_id"));
                        notificationEntity.setItemId(jsonObject1.getString("itemId"));
                        notificationEntity.setType(jsonObject1.getString("type"));

                        // The three discussion types differ only in text: each uses the creator's
                        // profile image as thumbnail and the creator's "fname" in the message.
                        if (notificationEntity.getType().equalsIgnoreCase("discussion-comment-tagged")) {
                            notificationEntity.setCreatedByUserId(jsonObject1.getJSONObject("createdBy").getString("_id"));
                            notificationEntity.setThumbnailUrl(ApiClient.getRootUrl() + "profile/" + notificationEntity.getCreatedByUserId() + docuemntUrl);
                            notificationEntity.setNotificationText(jsonObject1.getJSONObject("createdBy").getString("fname") + " tagged you in a comment");
                        } else if (notificationEntity.getType().equalsIgnoreCase("discussion-tagged")) {
                            notificationEntity.setCreatedByUserId(jsonObject1.getJSONObject("createdBy").getString("_id"));
                            notificationEntity.setThumbnailUrl(ApiClient.getRootUrl() + "profile/" + notificationEntity.getCreatedByUserId() + docuemntUrl);
                            notificationEntity.setNotificationText(jsonObject1.getJSONObject("createdBy").getString("fname") + " tagged you in a post");
                        } else if (notificationEntity.getType().equalsIgnoreCase("discussion-comment")) {
                            notificationEntity.setCreatedByUserId(jsonObject1.getJSONObject("createdBy").getString("_id"));
                            notificationEntity.setThumbnailUrl(ApiClient.getRootUrl() + "profile/" + notificationEntity.getCreatedByUserId() + docuemntUrl);
                            notificationEntity.setNotificationText(jsonObject1.getJSONObject("createdBy").getString("fname") + " commented on your post");
                        } else if(notificationEntity.getType().equalsIgnoreCase("recommended-book")){
                            notificationEntity.setThumbnailUrl(ApiClient.getRootUrl() + "books/"+jsonObject1.getString("itemId")+"/cover");
                            notificationEntity.setNotificationText(jsonObject1.getString("itemTitle")+" has been added to store");
                            notificationEntity.setItemWebUrl(jsonObject1.getString("itemUrl"));
                        } else if(notificationEntity.getType().equalsIgnoreCase("assessment-result")){
                            notificationEntity.setThumbnailUrl(ApiClient.getRootUrl() + "courses/"+jsonObject1.getString("itemId")+"/cover");
                            notificationEntity.setNotificationText(jsonObject1.getString("itemTitle")+" result declared");
                            notificationEntity.setItemWebUrl(jsonObject1.getString("courseId"));
                        } else if(notificationEntity.getType().equalsIgnoreCase("course-update")){
                            notificationEntity.setThumbnailUrl(ApiClient.getRootUrl() + "courses/"+jsonObject1.getString("itemId")+"/cover");
                            notificationEntity.setNotificationText(jsonObject1.getString("itemTitle")+" updated");


                            String message = "";

                            String message1 = "";
                            String message2 = "";

                            // Each element's first key holds an item kind, and temp counts kinds.
                            // For example, [{"t":"video"},{"t":"video"},{"t":"pdf"}] gives video=2
                            // and pdf=1, so message1 becomes "2 videos, 1 pdf, " in temp's key
                            // order.
                            if(jsonObject1.has("itemsAdded")){
                                JSONArray array = jsonObject1.getJSONArray("itemsAdded");
                                JSONObject temp = new JSONObject();
                                // The raw array is kept for the ITEMS_ADDED extra on the course
                                // screen.
                                notificationEntity.setItemsAddedJsonArray(jsonObject1.getJSONArray("itemsAdded").toString());
                                for (byte their = 0; their < array.length(); their++) {
                                    JSONObject tes = array.getJSONObject(their);
                                    Iterator<String> iter = tes.keys();
                                    String key = iter.next();
                                    if (temp.has(tes.getString(key))) {
                                        temp.put(tes.getString(key), temp.getInt(tes.getString(key)) + 1);
                                    } else {
                                        temp.put(tes.getString(key), 1);
                                    }
                                }

                                Iterator keys = temp.keys();
                                while (keys.hasNext()) {
                                    String currentKey = (String) keys.next();
                                    // A count of one keeps the singular; any other count adds "s".
                                    if (temp.getInt(currentKey) == 1) {
                                        message1 = message1 + temp.getInt(currentKey) + " " + currentKey + ", ";
                                    } else {
                                        message1 = message1 + temp.getInt(currentKey) + " " + currentKey + "s, ";
                                    }
                                }

                                if (!message1.isEmpty()) {
                                    // Cuts the trailing ", " before appending the verb: "2 videos,
                                    // 1 pdf added".
                                    message = message1.substring(0, message1.length() - 2) + " added";
                                }
                            }

                            // Deleted items are counted the same way; when both lists give text,
                            // the parts are joined, as in "2 videos added, 1 pdf removed".
                            if(jsonObject1.has("itemsDeleted")){
                                JSONArray list = jsonObject1.getJSONArray("itemsDeleted");
                                JSONObject temp = new JSONObject();

                                for (byte our = 0; our < list.length(); our++) {
                                    JSONObject obj = list.getJSONObject(our);
                                    Iterator<String> iter = obj.keys();
                                    String key = iter.next();
                                    if (temp.has(obj.getString(key))) {
                                        temp.put(obj.getString(key), temp.getInt(obj.getString(key)) + 1);
                                    } else {
                                        temp.put(obj.getString(key), 1);
                                    }

                                }

                                Iterator keys = temp.keys();
                                while (keys.hasNext()) {
                                    String currentKey = (String) keys.next();
                                    if (temp.getInt(currentKey) == 1) {
                                        message2 = message2 + temp.getInt(currentKey) + " " + currentKey + ", ";
                                    } else {
                                        message2 = message2 + temp.getInt(currentKey) + " " + currentKey + "s, ";
                                    }
                                }
                                if(!message2.isEmpty()){
                                    message2 = message2.substring(0, message2.length() - 2) + " removed";
                                    if(!message.isEmpty()){
                                        message = message + ", "+message2;
                                    }else{
                                        message = message2;
                                    }
                                }
                            }
                            // Stays empty when neither array is present or both are empty.
                            notificationEntity.setItemsAddedMessage(message);

                        }

                        // Only entries that parsed without a JSONException reach the list.
                        mDataList.add(notificationEntity);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // getting thumbnails
               mBitmaps = new HashMap<>();
                // submit().get() blocks this worker thread until each image loads. Course and
                // assessment covers load as-is and discussion avatars are circle-cropped. Any load
                // error leaves no map entry, and recommended-book entries never get one.
                for (byte x = 0; x < mDataList.size(); x++) {
                    NotificationEntity notificationEntity = mDataList.get(x);
                    if(notificationEntity.getType().equalsIgnoreCase("course-update") || notificationEntity.getType().equalsIgnoreCase("assessment-result")){
                        try{
                            Bitmap bitmap = Glide.with(mContext).asBitmap().load(notificationEntity.getThumbnailUrl()).submit().get();
                            mBitmaps.put(x, bitmap);
                        } catch (Exception e) {

                        }

                    } else if (notificationEntity.getType().contains("discussion")) {
                        try {
                            mBitmaps.put(x, Glide.with(mContext).asBitmap().load(notificationEntity.getThumbnailUrl()).apply(RequestOptions.circleCropTransform()).submit().get());
                        } catch (Exception e) {
                        }
                    }
                }

                // The next run sends this value as millis, so it asks only for notifications after
                // this point.
                prefs.setNotificationTimeStamp(System.currentTimeMillis());
                //Send Notification
                for (byte j = 0; j < mDataList.size(); j++) {
                    NotificationEntity notification = mDataList.get(j);
                    // The position j serves as the bitmap key, the PendingIntent request code and
                    // the notification id.
                    sendNotification(notification, j);
                }

                // The map is emptied only after every entry has been sent.
                mBitmaps.clear();
                return Result.success();

            }

            // A non-200 status, including the placeholder after a failed request, asks WorkManager
            // to run the job again.
            return Result.retry();

        }
        return Result.success();
    }

    /**
     * Maps the entry's type to a target screen and posts the notification; types with no matching
     * branch return before anything is built.
     */
    private void sendNotification(NotificationEntity notificationEntity, byte notificationPosition) {

        Intent resultIntent = null;
        boolean hasLargeIcon = false;
        // Null when the thumbnail failed to load or the type loads none.
        Bitmap largeIcon = mBitmaps.get(notificationPosition);
        String message = "";

        if(notificationEntity.getType().equalsIgnoreCase("course-update")){
            // Only course updates get content text, taken from the added/removed summary plus ".
            // ".
            if(notificationEntity.getItemsAddedMessage() != null && !notificationEntity.getItemsAddedMessage().isEmpty()){
                message = notificationEntity.getItemsAddedMessage()+". ";
            }
            resultIntent = new Intent(mContext, CourseTocActivity.class);
            resultIntent.putExtra("IS_DOWNLOADED", false);
            resultIntent.putExtra("IS_ITEM_DOWNLOADABLE", true);
            resultIntent.putExtra("TITLE", notificationEntity.getNotificationText());
            resultIntent.putExtra("COURSE_ID", notificationEntity.getItemId());
            resultIntent.putExtra("COURSE_TYPE", "normal");
            resultIntent.putExtra("IS_SAMPLE", false);
            resultIntent.putExtra("ITEMS_ADDED", notificationEntity.getItemsAddedJsonArray());
        } else if (notificationEntity.getType().equalsIgnoreCase("discussion-comment") || notificationEntity.getType().equalsIgnoreCase("discussion-tagged") || notificationEntity.getType().equalsIgnoreCase("discussion-comment-tagged")) {
            resultIntent = new Intent(mContext, PostDetailActivity.class);
            resultIntent.putExtra("post_id", notificationEntity.getItemId());
            resultIntent.putExtra("item_type", "");
            resultIntent.putExtra("comment_id", "");
            hasLargeIcon = true;
        } else if(notificationEntity.getType().equalsIgnoreCase("assessment-result")){
          // The course platform opens the course analytics screen, which also needs the course id
          // kept in itemWebUrl.
          if(prefs.isCoursePlatform()){
              resultIntent = new Intent(mContext, CourseAssessmentAnalyticsActivity.class);
              resultIntent.putExtra("ASSESSMENT_id", notificationEntity.getItemId());
              // Strips the suffix added during parsing: "Quiz 1 result declared" becomes "Quiz 1 "
              // with a trailing space.
              resultIntent.putExtra("ASSESSMENT_TITLE", notificationEntity.getNotificationText().replace("result declared",""));
              resultIntent.putExtra("ASSESSMENT_TYPE", "live");
              resultIntent.putExtra("IS_COURSE_DOWNLOADED", false);
              resultIntent.putExtra("IS_CONTROLLED_FLOW", false);
              resultIntent.putExtra("IS_COMPLETED", true);
              resultIntent.putExtra("COURSE_ID", notificationEntity.getItemWebUrl());
              resultIntent.putExtra("COURSE_TYPE", "normal");
              resultIntent.putExtra("INDEX", "");
              resultIntent.putExtra("IS_LIVE_TEST", true);
            }else {
              resultIntent = new Intent(mContext, AssessmentAnalyticsActivity.class);
              resultIntent.putExtra("ASSESSMENT_id", notificationEntity.getItemId());
              resultIntent.putExtra("ASSESSMENT_TITLE", notificationEntity.getNotificationText().replace("result declared",""));
              resultIntent.putExtra("ASSESSMENT_TYPE", "live");
              resultIntent.putExtra("INSTANT_REPORT", false);
              resultIntent.putExtra("POST_SUBMIT_MESSAGE", "");
            }
        }

        if(resultIntent == null){
            return;
        }

        // NEW_TASK is needed because the start comes from outside an activity; CLEAR_TASK replaces
        // whatever the task already showed.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Using the position as the request code keeps the PendingIntents apart;
        // FLAG_UPDATE_CURRENT swaps the extras into one that already matches.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, notificationPosition,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Null below Android O, where the builder ignores the channel.
        String NOTIFICATION_CHANNEL_ID = createNotificationChannel();

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notify)
                        .setContentTitle(notificationEntity.getNotificationText())
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setContentIntent(resultPendingIntent)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setAutoCancel(true);

        if(!message.isEmpty()){
            mBuilder.setContentText(message);
        }

        // Course updates, and assessment results on the course platform, show the bitmap as a big
        // picture. Discussion types show it as the large icon. Any other assessment result shows
        // no image.
        if (largeIcon != null) {
            if (notificationEntity.getType().equalsIgnoreCase("course-update") || (prefs.isCoursePlatform() && notificationEntity.getType().equalsIgnoreCase("assessment-result"))) {
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeIcon));
            } else {
                if (hasLargeIcon) {
                    mBuilder.setLargeIcon(largeIcon);
                }
            }
        } else {
            // No thumbnail loaded, fall back to the default avatar.
            if (hasLargeIcon) {
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), (R.drawable.avatar)));
            }
        }

        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(mContext);
        // Because the id is the list position, a later run that posts at the same positions
        // replaces the notifications shown at those ids.
        mNotificationManager.notify(notificationPosition, mBuilder.build());
    }

    /**
     * On Android O and above, registers the channel on every call; creating an id that already
     * exists only updates its name and description. Returns that id, or null below O.
     */
    private String createNotificationChannel() {
        String NOTIFICATION_CHANNEL_ID = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = "channel_galridex_mkrgreenboard";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel Name", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Channel Description");
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return NOTIFICATION_CHANNEL_ID;
    }
}
