/*
 * Shows a course's table of contents as expandable rows and downloads items for offline use
 * through Android's DownloadManager. A download tap passes quota, network and permission checks,
 * then enqueues either a PDF metadata archive or an item archive; the download and item ids are
 * saved per course in a prefs JSON and reloaded by initDownloadVariables. Completion reaches
 * onDownloadComplete from the receivers or refreshList, and an AsyncTask extracts the archive,
 * reports to the server and ends in onDownloadSuccess or onDownloadFailed. Failure and deletion
 * share cleanup, and once no item folder remains the course is removed on the server.
 * registerReceiver needs a matching unRegisterRecivers.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.multilevelview.MultiLevelAdapter;
import com.multilevelview.MultiLevelRecyclerView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.fragments.CourseTocFragment2;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same list is handed to MultiLevelAdapter and kept in mItems;
 * updateItemDownloadStatusInListItem later reassigns mItems from the library's
 * getRecyclerViewItemList, so position lookups in bind's click handlers read that list.
 */
public class CourseTocItemAdapter2 extends MultiLevelAdapter {
    /**
     * Name of the per-course status file at <base>/<user>/<course>, which updateCourseTocJson
     * fills with item ids mapped to "download", "downloading" or "downloaded".
     */
    public static final String COURSE_TOC_JSON = "coursetoc.json";
    /**
     * Key for the DownloadManager id inside a pending-download entry; savePendingItemDownloadJson
     * writes it as a number and it is read back with getString plus Long.parseLong.
     */
    private static final String PENDING_DOWNLOAD_ID = "pending_download_id";
    /**
     * Key for the item id in a pending-download entry; it appears either inside a per-course
     * object or at the top level of the pending JSON, and initDownloadVariables accepts both
     * forms.
     */
    public static final String ITEM_ID = "item_id";
    /**
     * Key under which processItemInBackground stores the course id beside the fetched report.
     */
    public static final String COURSE_ID = "course_id";

    private List<CourseTocEntity> mItems;
    private Context mContext;

    private ArrayList<String> mSampleSectionIds;
    private boolean isSample = false;
    private final OnItemClickListener listener;
    private boolean isItemsDownloadable = false;
    /**
     * Assigned in onBindViewHolder right before bind runs, so inside bind it is the holder being
     * bound; reads of it from other methods see whichever row was bound last.
     */
    private CourseTocItemViewHolder mViewHolder;
    private String mCourseId;
    private CourseTocEntity mItem;

    private DownloadManager mDownloadManager;
    private BroadcastReceiver mDownloadCompleteReciever;
    private BroadcastReceiver mNotificationClickedReciever;
    /**
     * Item id whose completion onDownloadComplete is currently handling; an empty string means
     * none. A second completion call for the same id clears it and returns instead of processing
     * again.
     */
    private String updateInProgressItemId = "";
    private String mDownloadFileUrl;
    private String downloadingItemId = "";
    /**
     * Only downloadPdfJson sets this; processPdfMetaInBackground passes it as the title of the
     * follow-up PDF request.
     */
    private String downloadingItemTitle = "";
    /**
     * -1 means no download id is held in memory; checkForCurrentDownLoadProgress and the receivers
     * then reload it from prefs. Any other value is the id returned by DownloadManager.enqueue.
     */
    private long pendingDownloadId = -1;
    private SessionUtility prefs;
    private ApplicationLevel mApp;
    private String mSupportEmail = "";
    private MultiLevelRecyclerView mMultiLevelRecyclerView;
    /**
     * Set to mCourseId when the pending entry was found under this course's key, and to null when
     * it came from top-level item_id keys; null makes the ownership checks ask the listener
     * whether the item belongs to this course.
     */
    private String pendingDownloadingCourseId;
    /**
     * Guards refreshList against re-entry. It is cleared on early exits, on the "still running"
     * branch, and when processing, deletion or success finishes. Early returns in refreshList
     * clear it as well.
     */
    private boolean isRefreshing = false;

    /**
     * Every row uses the one course_toc_item layout; nesting is shown in bind through the
     * alternate view and the expand button, not through separate view types.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.course_toc_item, viewGroup, false);
        return new CourseTocItemViewHolder(itemView);
    }

    /**
     * Full-course constructor; download icons appear only when isItemsDownloadable is true.
     * mSampleSectionIds stays null here; bind calls isSampleItemId only when isSample is true,
     * which only the other constructor sets. The support address comes from organization info and
     * falls back to a built-in one when that value is empty.
     */
    public CourseTocItemAdapter2(Context mContext, String courseId, List<CourseTocEntity> mItems, OnItemClickListener listener, boolean autoExpandFirst, MultiLevelRecyclerView multiLevelRecyclerView, boolean isItemsDownloadable) {
        super(mItems);
        this.mItems = mItems;
        this.mContext = mContext;
        this.mMultiLevelRecyclerView = multiLevelRecyclerView;
        this.listener = listener;
        this.isItemsDownloadable = isItemsDownloadable;
        this.mCourseId = courseId;
        this.prefs = SessionUtility.getInstance(mContext);
        this.mApp = ApplicationLevel.getInstance();
        this.mDownloadManager = ((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE));
        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
        if (mSupportEmail.isEmpty()) {
            mSupportEmail = "care@portal.example";
        }
    }

    /**
     * Sample-mode constructor: isSample is forced true and downloads are off, so rows show lock
     * icons for ids missing from mSampleSectionIds and never show download controls.
     */
    public CourseTocItemAdapter2(Context mContext, String courseId, List<CourseTocEntity> mItems, OnItemClickListener listener, boolean autoExpandFirst, ArrayList<String> mSampleSectionIds, MultiLevelRecyclerView multiLevelRecyclerView) {
        super(mItems);
        this.mItems = mItems;
        this.mContext = mContext;
        this.mMultiLevelRecyclerView = multiLevelRecyclerView;
        this.listener = listener;
        this.mSampleSectionIds = mSampleSectionIds;
        this.mCourseId = courseId;
        this.isSample = true;
        this.isItemsDownloadable = false;
        this.prefs = SessionUtility.getInstance(mContext);
        this.mApp = ApplicationLevel.getInstance();
        this.mDownloadManager = ((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE));
        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
        if (mSupportEmail.isEmpty()) {
            mSupportEmail = "care@portal.example";
        }
    }

    /**
     * Host callbacks. Besides clicks, the adapter relies on them for the permission request, the
     * blocking progress overlay around background work, ownership checks for top-level pending
     * entries, creating coursetoc.json, and building the metadata saved before each download.
     */
    public interface OnItemClickListener {
        void onItemClick(CourseTocEntity item, String isFirstItem);

        boolean isItemPdf(String sectionId);

        void requestPermission();

        void showProgressContainer(String message);

        void hideProgressContainer();

        boolean checkIfCourseHasItemById(String downloadingItemId);

        void refreshCoursePath(String coursePath);

        void createCourseTocJson(File dirPath, String jsonFileName) throws JSONException;

        void updateItemDownloadStatusInListItem(String itemId, String status);

        String getCourseMetaData(String itemId, String title, String downloadType);
    }

    /**
     * Cancelling any running animation first keeps a recycled row from finishing a rotation
     * started for another item. One up-arrow drawable serves both states: rotation -180 when
     * expanded, 0 when collapsed, matching the target the expand click animates to.
     */
    private void setExpandButton(AppCompatImageView button, boolean isExpanded) {

        button.animate().cancel();
        button.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
        button.setRotation(isExpanded ? -180f : 0f);


    }

    /**
     * Stores the holder and item in fields before bind, because bind reads mViewHolder for the
     * expand controls.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        mViewHolder = (CourseTocItemViewHolder) holder;
        mItem = mItems.get(position);
        mViewHolder.bind(mItem, listener);
    }

    /**
     * Membership test against the ids given to the sample constructor; List.contains compares
     * exactly, so letter case matters.
     */
    public boolean isSampleItemId(String itemId) {
        if (mSampleSectionIds.size() >= 0 && mSampleSectionIds.contains(itemId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fills the message with the organization's downloadsPerCourse value and the support address.
     */
    public void showCourseNotDownloadableAlert() {
        Utility.alertdialog(mContext, mContext.getString(R.string.download_error),
                mContext.getString(R.string.course_not_downloadable_alert, prefs.getOrganizationInfoByString("downloadsPerCourse"), mSupportEmail));
    }

    /**
     * Answers whether a download for this course is already in progress and, if so, sets
     * CourseTocFragment2.mDownloading. Prefs are reread only while pendingDownloadId is -1.
     * Example: pending JSON {"c1":{"item_id":"i9","pending_download_id":42}} with mCourseId "c1"
     * loads id 42 and course "c1", so it returns true; with mCourseId "c2" and no top-level keys
     * nothing loads and it returns false.
     */
    private boolean checkForCurrentDownLoadProgress() {

        if (pendingDownloadId == -1) {
            initDownloadVariables();
        }
        if (pendingDownloadId > 0 && downloadingItemId.length() > 0) {
            // A null course id means the entry had only top-level keys, so ownership is decided by
            // whether this course's list contains the item.
            if (pendingDownloadingCourseId == null) {
                if (listener.checkIfCourseHasItemById(downloadingItemId)) {
                    CourseTocFragment2.mDownloading = true;
                    return true;
                }
            } else {
                if (pendingDownloadingCourseId.equals(mCourseId)) {
                    CourseTocFragment2.mDownloading = true;
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Only one download per course at a time: while one is pending, a tap only shows a toast.
     * Status "download" starts a download after the quota, network and permission checks; any
     * other status opens the delete confirmation instead.
     */
    public void handleDownloadItemClick(CourseTocEntity item) {
        if (checkForCurrentDownLoadProgress()) {
            Toast.makeText(mContext, mContext.getString(R.string.download_in_progress_alert), Toast.LENGTH_SHORT).show();
        } else {
            // Flags the activity to reload coursetoc.json; it is set before the checks below, so
            // it stays set even when no download or delete follows.
            CourseTocActivity.sRefreshCourseTocJson = true;
            if (item.getDonloadStatus().equals("download")) {


                if (isCourseDownloadable(mCourseId)) {

                    if (Utility.isInternetConnected(mContext)) {
                        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                        // Without the storage permission nothing is started; the host is asked to
                        // request it and the user has to tap again.
                        if (Utility.hasPermissions(mContext, permissions)) {

                            // PDFs take two downloads: first an archive with the item's metadata,
                            // then the file itself once processPdfMetaInBackground has found its
                            // URL.
                            if (item.getType().equalsIgnoreCase("pdf")) {

                                try {
                                    downloadPdfJson(item.getTitle(), item.getId());
                                    // Runs only if downloadPdfJson did not throw, so a failed
                                    // start leaves the row on its old status.
                                    updateItemDownloadStatusInListItem(item.getId(), "downloading");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                    Toast.makeText(mContext, mContext.getString(R.string.storage_error), Toast.LENGTH_LONG).show();
                                }

                            } else {

                                try {
                                    // Set first, so the rollback of a failed start resets the row.
                                    updateItemDownloadStatusInListItem(item.getId(), "downloading");
                                    onDownLoadStart(item.getId(), item.getTitle(), item.getType(), "");
                                } catch (IllegalStateException e) {
                                    Toast.makeText(mContext, mContext.getString(R.string.storage_error), Toast.LENGTH_LONG).show();
                                }

                            }
                        } else {
                            listener.requestPermission();
                        }
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                } else {
                    showCourseNotDownloadableAlert();
                }

            } else {
                if (Utility.isInternetConnected(mContext)) {
                    // Deleting needs a connection because removing the last item folder calls the
                    // server's course removal endpoint.
                    new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.delete_item_label)).setMessage(mContext.getString(R.string.delete_course_item_alert)).setCancelable(true)
                            .setNeutralButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Files go first, then the folder check decides the follow-up:
                                    // when no item subfolder is left, the whole course is removed
                                    // through the server; otherwise only this item's status is
                                    // reset.
                                    deleteItemOnFileSystem(mCourseId, item.getId());
                                    if (isEmptyCourseFolder()) {
                                        deleteCourseInBackground(item.getId());
                                    } else {
                                        onItemDeleted(item.getId());
                                    }
                                }
                            }).setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.delete_course_network_alert), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Allowed while the course's download count is below the organization's downloadsPerCourse; at
     * or above it, only if prefs record this device as authorized for the course. Example: limit
     * 2, count 1 gives true; count 2 goes to the device check. A non-numeric limit makes
     * Integer.parseInt throw NumberFormatException.
     */
    private boolean isCourseDownloadable(String mCourseId) {
        int downloadAllowed = Integer.parseInt(prefs.getOrganizationInfoByString("downloadsPerCourse"));
        int currentDownloadCount = prefs.getCourseDownloadCountByCourseId(mCourseId);

        if (currentDownloadCount < downloadAllowed) {
            return true;
        } else {
            boolean IS_AUTHORIZED = prefs.isCourseDownloadableByDeviceId(mCourseId, Utility.getDeviceId(mContext));
            if (IS_AUTHORIZED) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Lighter status sync used by the broadcast receivers when no id is in memory. It reloads the
     * id from prefs and closes the cursor when done.
     */
    private void refreshList2() {
        initDownloadVariables();
        DownloadManager.Query q = new DownloadManager.Query();

        // The filter uses whatever id initDownloadVariables left; if prefs held nothing the id is
        // -1.
        q.setFilterById(pendingDownloadId);

        Cursor c = mDownloadManager.query(q);

        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

            switch (status) {
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    CourseTocFragment2.mDownloading = true;
                    updateItemDownloadStatusInListItem(downloadingItemId, "downloading");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    refreshList();
                    break;
                case DownloadManager.STATUS_FAILED:
                    // This reason code gets the storage-space message; every other failure gets
                    // the generic one. Either way the item is cleaned up through onDownloadFailed.
                    if (reason == 1006) {
                        Toast.makeText(mContext, mContext.getString(R.string.insufficient_storage_error), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    }
                    onDownloadFailed(downloadingItemId, pendingDownloadId);
                    break;
                // A status of 0 clears the shared flag and this course's pending entry and redraws
                // the list, but leaves files and the DownloadManager row alone.
                case 0:
                    CourseTocFragment2.mDownloading = false;
                    removePendingItemByCourseId(mCourseId, downloadingItemId);
                    notifyDataSetChanged();
                    break;

            }


        }
        c.close();
    }

    /**
     * Public resync, e.g. when the screen comes back: reloads the pending entry, returns unless it
     * belongs to this course, then reads the download's status. In-progress states mark the row as
     * downloading; failure cleans up; success hands the saved file to onDownloadComplete, or to a
     * retry dialog when offline.
     */
    public void refreshList() {

        if (isRefreshing) return;

        isRefreshing = true;
        initDownloadVariables();
        if (pendingDownloadId == -1) {
            isRefreshing = false;
            return;
        }
        // Top-level entries (no course key) are checked through the listener; keyed entries must
        // match this course.
        if (pendingDownloadingCourseId == null && !downloadingItemId.isEmpty()) {
            if (!listener.checkIfCourseHasItemById(downloadingItemId)) {
                isRefreshing = false;
                return;
            }
        } else {
            if (!pendingDownloadingCourseId.equals(mCourseId)) {
                isRefreshing = false;
                return;
            }
        }

        DownloadManager.Query q = new DownloadManager.Query();

        q.setFilterById(pendingDownloadId);

        Cursor c = mDownloadManager.query(q);

        if (c == null) {
            isRefreshing = false;
            return;
        }
        // No row means DownloadManager no longer knows the id, for example after it was removed,
        // so the item is treated as failed; moveToFirst below then finds nothing.
        if (c.getCount() == 0) {
            onDownloadFailed(downloadingItemId, pendingDownloadId);
        }

        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));


            switch (status) {
                // Unlike refreshList2, a paused download also counts as in progress here.
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    CourseTocFragment2.mDownloading = true;
                    updateItemDownloadStatusInListItem(downloadingItemId, "downloading");
                    isRefreshing = false;
                    break;
                case DownloadManager.STATUS_FAILED:
                    if (reason == 1006) {
                        Toast.makeText(mContext, mContext.getString(R.string.insufficient_storage_error), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    }
                    onDownloadFailed(downloadingItemId, pendingDownloadId);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // Path comes from the local URI column; "" means the id was -1 or no row was
                    // found.
                    String savedFilePath = getSavedFilePath(pendingDownloadId);

                    if (!savedFilePath.isEmpty()) {
                        // With the new download path flag set, the folder name is switched to the
                        // hidden variant. Example: "/x/files/Download/u1/c1/i9.zip" becomes
                        // "/x/files/.Download/u1/c1/i9.zip". String.replace changes every
                        // "Download" occurrence in the path.
                        if (prefs.isNewDownloadPath() && !savedFilePath.contains(".Download")) {
                            savedFilePath = savedFilePath.replace("Download", ".Download");
                        }
                        // Processing calls the server, so without a connection the user is asked
                        // to retry or cancel.
                        if (Utility.isInternetConnected(mContext)) {
                            onDownloadComplete(downloadingItemId, savedFilePath);
                        } else {
                            showProcessingError(savedFilePath);
                        }
                    }
                    break;
            }
        }
        c.close();
    }

    /**
     * Non-cancelable so the user must choose: Cancel removes the item through onDownloadFailed;
     * Retry reprocesses the saved file if a connection is now available and otherwise fails the
     * item the same way.
     */
    private void showProcessingError(String savedFilePath) {
        String msg = mContext.getString(R.string.course_processing_alert);
        new AlertDialog.Builder(mContext)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDownloadFailed(downloadingItemId, pendingDownloadId);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(mContext.getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utility.isInternetConnected(mContext)) {
                            onDownloadComplete(downloadingItemId, savedFilePath);
                            dialog.dismiss();
                        } else {
                            onDownloadFailed(downloadingItemId, pendingDownloadId);
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }


    /**
     * Loads the pending download from prefs. A key equal to mCourseId wins over top-level item_id
     * keys; if neither exists, or the JSON does not parse, the fields keep their current values.
     * Only an empty prefs string resets them to no download. Example:
     * {"item_id":"i3","pending_download_id":"7"} gives id 7, item "i3", course null.
     */
    private void initDownloadVariables() {
        String json = prefs.getPendingItemDownloadJson();
        if (json.length() > 0) {
            try {
                JSONObject pendingJson = new JSONObject(json);
                if (pendingJson.has(mCourseId)) {
                    JSONObject courseJson = pendingJson.getJSONObject(mCourseId);
                    // getString also returns numbers as text, so a number stored by
                    // savePendingItemDownloadJson parses back here.
                    pendingDownloadId = Long.parseLong(courseJson.getString(PENDING_DOWNLOAD_ID));
                    downloadingItemId = courseJson.getString(ITEM_ID);
                    pendingDownloadingCourseId = mCourseId;
                } else if (pendingJson.has(ITEM_ID)) {
                    pendingDownloadId = Long.parseLong(pendingJson.getString(PENDING_DOWNLOAD_ID));
                    downloadingItemId = pendingJson.getString(ITEM_ID);
                    pendingDownloadingCourseId = null;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Clears the shared flag as well, since no course has a pending entry.
            CourseTocFragment2.mDownloading = false;
            pendingDownloadId = -1;
            downloadingItemId = "";
        }


    }

    /**
     * Sets the status on the first entry whose id matches case-insensitively, looking at top-level
     * entries and one level of their children, then redraws the whole list. Nothing changes when
     * no id matches, but notifyDataSetChanged still runs. The parameter shadows the field of the
     * same name.
     */
    private void updateItemDownloadStatusInListItem(String downloadingItemId, String status) {
        List<CourseTocEntity> list = getRecyclerViewItemList();
        boolean found = false;
        for (CourseTocEntity section : list) {
            if (section.getId().equalsIgnoreCase(downloadingItemId)) {
                section.setDonloadStatus(status);
                break;
            } else if (section.hasChildren()) {
                for (CourseTocEntity item : section.getChildren()) {
                    if (item.getId().equalsIgnoreCase(downloadingItemId)) {
                        item.setDonloadStatus(status);
                        found = true;
                        break;
                    }
                }
            }
            // Needed because the inner break only leaves the children loop.
            if (found) {
                break;
            }
        }
        // Keeps mItems pointing at the list the library displays, so later get(position) calls
        // match the shown rows.
        mItems = list;
        notifyDataSetChanged();
    }

    /**
     * Removes this item's folder, or any file named after the item id plus an extension, from
     * <base>/<user>/<course>. Files of other items whose ids contain this one are left in
     * place.
     */
    private void deleteItemOnFileSystem(String coueseId, String itemId) {
        // Null or empty ids make this a no-op; without the check an empty course id would point at
        // the user folder and an empty item id would match every name starting with ".".
        if (coueseId != null && !coueseId.isEmpty() && itemId != null && !itemId.isEmpty()) {

            String basePath = prefs.getDownloadedBooksBasePath("");
            if (basePath.length() > 0) {
                basePath = basePath + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + coueseId;
                File file = new File(basePath);
                if (file.isDirectory()) {
                    for (File f : file.listFiles()) {

                        // Example for item "i9": folder "i9" is deleted recursively and "i9.zip"
                        // or "i9.spk" is deleted, while "i90.zip" stays. A failed folder delete is
                        // logged and the loop continues.
                        if (f.isDirectory() && f.getName().equals(itemId)) {
                            try {
                                FileUtils.deleteDirectory(f);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (f.getName().startsWith(itemId + ".")) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the item back in the "download" state everywhere it is tracked: coursetoc.json, the
     * in-memory download fields, the shared downloading flag, the prefs video list and the visible
     * row. It also releases a refresh begun by refreshList.
     */
    private void onItemDeleted(String itemId) {

        if (itemId != null && !itemId.isEmpty()) {
            try {
                updateCourseTocJson(itemId, "download");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            resetDownLoadVariables();
            CourseTocFragment2.mDownloading = false;
            prefs.removeVideoFromDownloadedVideoIdList(itemId);
            updateItemDownloadStatusInListItem(itemId, "download");

            isRefreshing = false;

        }
    }

    /**
     * True when the course folder holds a file named coursetoc.json in any letter case; false when
     * the base path is empty or the folder is missing.
     */
    private boolean hasCourseTocJson() {
        String basePath = prefs.getDownloadedBooksBasePath("");
        if (basePath.length() > 0) {
            basePath = basePath + "/" + mApp.getUserId_2() + "/" + mCourseId;
            File file = new File(basePath);
            if (file.isDirectory()) {
                for (File f : file.listFiles()) {

                    if (f.getName().equalsIgnoreCase(COURSE_TOC_JSON)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * "Empty" means no subfolder: plain files such as archives or coursetoc.json do not count. A
     * missing folder or an empty base path also returns true, so callers then go through course
     * removal; a null or empty course id returns false.
     */
    private boolean isEmptyCourseFolder() {
        if (mCourseId == null || mCourseId.isEmpty()) {
            return false;
        } else {
            String basePath = prefs.getDownloadedBooksBasePath("");
            boolean isNotDirectoryFound = true;
            if (basePath.length() > 0) {
                basePath = basePath + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + mCourseId;
                File file = new File(basePath);
                if (file.isDirectory()) {
                    for (File f : file.listFiles()) {

                        if (f.isDirectory()) {
                            isNotDirectoryFound = false;
                            break;
                        }
                    }
                }
            }
            return isNotDirectoryFound;
        }
    }

    /**
     * Rewrites coursetoc.json with itemId mapped to status. Does nothing when the file does not
     * exist yet. The input stream is closed after reading.
     */
    private void updateCourseTocJson(String itemId, String status) throws JSONException, IOException {
        // An empty base path means nothing has been downloaded yet, so there is no file to update.
        String basePath = prefs.getDownloadedBooksBasePath("");
        if (!basePath.isEmpty()) {

            String jsonFile = basePath + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + mCourseId + File.separator + COURSE_TOC_JSON;

            File cJson = new File(jsonFile);

            if (cJson.exists()) {
                // Set before reading so the activity reloads the file even if parsing below
                // throws.
                CourseTocActivity.sRefreshCourseTocJson = true;

                FileInputStream inputStream = new FileInputStream(cJson);

                byte[] buffer;
                try {
                    buffer = IOUtils.toByteArray(inputStream);
                } finally {
                    inputStream.close();
                }
                String stringJson = new String(buffer, "UTF-8");
                JSONObject json = new JSONObject(stringJson);
                // put replaces any earlier status for this id.
                json.put(itemId, status);

                try {
                    // Write errors are only logged, while read and parse errors propagate to the
                    // caller.
                    FileUtils.writeStringToFile(cJson, json.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * First stage of a PDF download: enqueues an archive of the item's metadata, saved as
     * <itemId>.spk in the course folder under the app's external files directory. The ".spk" name
     * is what later sends completion to processPdfMetaInBackground.
     * Request.setDestinationInExternalFilesDir throws IllegalStateException when external storage
     * cannot be used, which the caller turns into a storage toast.
     */
    private void downloadPdfJson(String title, String itemId) throws UnsupportedEncodingException, IllegalStateException {

        // Set before enqueue so savePendingItemDownloadJson records the right item.
        downloadingItemId = itemId;

        downloadingItemTitle = title;

        String downloadUrl = "https://learn.portal.example/readerapi/courses/" + mCourseId + "/pdfs/" + itemId + "/download/zip?deviceId=" + URLEncoder.encode(Utility.getDeviceId(mContext), "UTF-8") + "&orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId() + "&mobile=mobile";
        Toast.makeText(mContext, mContext.getString(R.string.starting_download), Toast.LENGTH_LONG).show();
        Uri uri = Uri.parse(downloadUrl);

        DownloadManager.Request req = new DownloadManager.Request(uri);
        req.setDescription("").setTitle(title);
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        req.setMimeType("application/zip");
        req.setVisibleInDownloadsUi(false);
        String downloadDestinationPath;
        // The flag picks the hidden ".Download" folder or the standard downloads folder;
        // onDownLoadStart and refreshList read the same flag, so all three agree on where files
        // land.
        if (prefs.isNewDownloadPath()) {
            downloadDestinationPath = ".Download";
        } else {
            downloadDestinationPath = Environment.DIRECTORY_DOWNLOADS;
        }

        req.setDestinationInExternalFilesDir(mContext, downloadDestinationPath + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + mCourseId, itemId + ".spk");
        mDownloadManager = ((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE));
        pendingDownloadId = mDownloadManager.enqueue(req);
        // Persists {"<course>":{"item_id":..,"pending_download_id":..}} so the download can be
        // picked up after the screen is recreated.
        savePendingItemDownloadJson();
    }

    /**
     * Memory only; the prefs entry is removed separately through removePendingItemByCourseId.
     */
    private void resetDownLoadVariables() {
        downloadingItemId = "";
        pendingDownloadId = -1;
    }

    /**
     * Enqueues an item download. With an empty downloadUrl it builds an API URL for the item's
     * archive from its type ("video" becomes "videos"); with a URL it is the PDF second stage and
     * type holds the target file name. Any exception inside shows a toast and runs
     * onDownloadFailed, which resets the row and removes partial files.
     */
    private void onDownLoadStart(String itemId, String title, String type, String downloadUrl) throws IllegalStateException {

        try {


            // coursetoc.json is marked first so a restart shows the item as downloading; a missing
            // file is skipped silently.
            updateCourseTocJson(itemId, "downloading");

            downloadingItemId = itemId;

            String fileName;
            String mimeType;
            boolean isPdfDownload = false;
            // Cleared so the completion of this new download is not mistaken for a repeat.
            updateInProgressItemId = "";
            if (downloadUrl.isEmpty()) {
                if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
                    // Video and audio ids are recorded in prefs and use the versioned download
                    // endpoint; other types use the plain one.
                    prefs.addDownloadedVideoIdList(itemId);
                    mDownloadFileUrl = "https://learn.portal.example/readerapi" + File.separator + "courses" + File.separator + mCourseId + File.separator + type + "s" + File.separator + itemId + "/download/v1" + "?deviceId=" + Utility.getDeviceId(mContext) + "&orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId() + "&mobile=mobile&apiVersion=2";
                } else {
                    mDownloadFileUrl = "https://learn.portal.example/readerapi/courses" + File.separator + mCourseId + File.separator + type + "s" + File.separator + itemId + "/download?deviceId=" + Utility.getDeviceId(mContext) + "&orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId() + "&mobile=mobile&apiVersion=2";
                }
                fileName = type;
                mimeType = "mkrgreenboard/zip";

            } else {
                isPdfDownload = true;
                mimeType = "application/pdf";
                fileName = "pdf";
                mDownloadFileUrl = downloadUrl;
            }


            Uri uri = Uri.parse(mDownloadFileUrl);

            DownloadManager.Request req = new DownloadManager.Request(uri);

            // Metadata is stored before enqueueing so it exists when the download finishes.
            prefs.saveDownloadMetaData(itemId, listener.getCourseMetaData(itemId, title, fileName));

            req.setDescription("").setTitle(title);
            req.setVisibleInDownloadsUi(false);
            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            // PDF downloads show a notification while running; archives only notify on completion.
            if (isPdfDownload) {
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            } else {
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            String basePath = prefs.getDownloadedBooksBasePath("");
            // If the stored base path already includes the user id, its last segment is dropped
            // and saved back so the base ends above the user folder. Example:
            // "/x/files/.Download/u1" becomes "/x/files/.Download". The test is a substring match
            // on the user id.
            if (basePath.contains(mApp.getUserId_2())) {
                basePath = basePath.substring(0, basePath.lastIndexOf('/'));
                prefs.setDownloadedBooksBasePath(basePath, "");
            }

            // Any earlier folder or file at <base>/<user>/<course>/<item> is removed so the new
            // download starts from nothing.
            basePath = basePath + "/" + mApp.getUserId_2().trim() + "/" + mCourseId + "/" + itemId;
            File base = new File(basePath);
            if (base.exists()) {
                if (base.isDirectory()) {
                    FileUtils.deleteDirectory(base);
                } else {
                    base.delete();
                }
            }

            req.setMimeType(mimeType);
            String downloadDestinationPath;
            if (prefs.isNewDownloadPath()) {
                downloadDestinationPath = ".Download";
            } else {
                downloadDestinationPath = Environment.DIRECTORY_DOWNLOADS;
            }
            if (downloadUrl.isEmpty()) {
                // Archives land as <item>.zip beside other items; PDFs land inside the item's
                // folder, e.g. "i9/book.pdf", which is the shape onDownloadComplete expects for
                // ".pdf" paths.
                req.setDestinationInExternalFilesDir(mContext, downloadDestinationPath + "/" + mApp.getUserId_2().trim() + "/" + mCourseId, itemId + ".zip");
            } else {
                // for a pdf, the type argument carries the target file name
                req.setDestinationInExternalFilesDir(mContext, downloadDestinationPath + "/" + mApp.getUserId_2().trim() + "/" + mCourseId, itemId + "/" + type);
            }
            // The id is kept in memory and then persisted, so the receivers can match the
            // completion broadcast to this item.
            pendingDownloadId = mDownloadManager.enqueue(req);
            CourseTocFragment2.mDownloading = true;

            Toast.makeText(mContext, mContext.getString(R.string.starting_download), Toast.LENGTH_SHORT).show();
            savePendingItemDownloadJson();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, mContext.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            onDownloadFailed(itemId, pendingDownloadId);
        }
    }


    /**
     * Routes a finished file. The first call for an item records it in updateInProgressItemId; a
     * second call with the same id clears it and returns, so the call after that processes again.
     * ".spk" files start PDF stage two; other paths get their course folder derived,
     * coursetoc.json created if absent, the base path saved, then processItemInBackground.
     * Example: "/b/u1/c1/i9/book.pdf" gives filePath "/b/u1/c1/i9", coursePath "/b/u1/c1", base
     * "/b".
     */
    private void onDownloadComplete(String itemId, String filePath) {


        if (updateInProgressItemId.equals(itemId)) {
            updateInProgressItemId = "";
            return;

        } else {

            updateInProgressItemId = itemId;
            // An empty id falls back to the pending entry in prefs.
            if (itemId.isEmpty()) {
                initDownloadVariables();
                itemId = downloadingItemId;
            }

            if (filePath.contains(".spk")) {
                processPdfMetaInBackground(itemId, filePath);
            } else {
                boolean isPdf = false;
                String coursePath;
                if (filePath.endsWith(".pdf")) {
                    isPdf = true;
                    filePath = filePath.substring(0, filePath.lastIndexOf('/'));
                    coursePath = filePath.substring(0, filePath.lastIndexOf('/'));
                } else {
                    coursePath = filePath.substring(0, filePath.lastIndexOf('/'));
                }

                this.listener.refreshCoursePath(coursePath);

                // dir.mkdir creates one level only, so when the parent is missing no file is
                // created and nothing is reported.
                if (!hasCourseTocJson()) {
                    File dir = new File(coursePath);
                    try {
                        if (!dir.exists()) {
                            boolean result = dir.mkdir();
                            if (result) {
                                listener.createCourseTocJson(dir, COURSE_TOC_JSON);
                            }
                        } else {
                            listener.createCourseTocJson(dir, COURSE_TOC_JSON);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Two levels above the course folder, i.e. the folder that holds the user folders;
                // later path building appends /<user>/<course> to it.
                String basePath = coursePath.substring(0, coursePath.lastIndexOf('/'));
                basePath = basePath.substring(0, basePath.lastIndexOf('/'));
                prefs.setDownloadedBooksBasePath(basePath, "");

                // For PDFs filePath is now the item folder, not an archive; the isPdf flag makes
                // the background step skip extraction.
                processItemInBackground(itemId, filePath, isPdf);
            }


        }
    }


    /**
     * The pending entry and in-memory ids go first so no later broadcast or refresh picks this
     * download up; then coursetoc.json, the row and the reload flag record "downloaded", and
     * refreshList is released.
     */
    private void onDownloadSuccess(String itemId) {
        removePendingItemByCourseId(mCourseId, itemId);
        CourseTocFragment2.mDownloading = false;
        resetDownLoadVariables();
        try {
            updateCourseTocJson(itemId, "downloaded");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        updateItemDownloadStatusInListItem(itemId, "downloaded");
        CourseTocActivity.sRefreshCourseTocJson = true;
        isRefreshing = false;
    }

    /**
     * Shared cleanup for every failure: drops the pending entry and the item's files, removes the
     * DownloadManager row when an id is known (which also deletes its file), then either removes
     * the course through the server when no item folder remains or resets the item to "download".
     */
    private void onDownloadFailed(String itemId, long mDownLoadId) {
        removePendingItemByCourseId(mCourseId, itemId);
        deleteItemOnFileSystem(mCourseId, itemId);
        if (mDownloadManager == null) {
            mDownloadManager = ((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE));
        }
        if (mDownLoadId != -1) {
            mDownloadManager.remove(mDownLoadId);
        }

        if (isEmptyCourseFolder()) {
            deleteCourseInBackground(itemId);
        } else {
            onItemDeleted(itemId);
        }
        CourseTocActivity.sRefreshCourseTocJson = true;
    }


    /**
     * A per-course entry is removed whatever itemId is; top-level keys are removed only when their
     * item id matches. An object left with no keys is stored as "". A parse error leaves prefs
     * unchanged.
     */
    private void removePendingItemByCourseId(String mCourseId, String itemId) {
        String json = prefs.getPendingItemDownloadJson();
        if (!json.isEmpty()) {
            try {
                JSONObject mainJson = new JSONObject(json);
                if (mainJson.has(mCourseId)) {
                    mainJson.remove(mCourseId);
                } else if (mainJson.has(ITEM_ID) && mainJson.getString(ITEM_ID).equals(itemId)) {
                    mainJson.remove(ITEM_ID);
                    mainJson.remove(PENDING_DOWNLOAD_ID);
                }

                if (!mainJson.keys().hasNext()) {
                    prefs.savePendingItemDownloadJson("");
                } else {
                    prefs.savePendingItemDownloadJson(mainJson.toString());
                }

            } catch (JSONException e) {
            }

        }

    }

    /**
     * Adds or replaces this course's entry, keeping entries of other courses and any top-level
     * keys. Example: existing {"c2":{...}} with course "c1", item "i9", id 42 becomes
     * {"c2":{...},"c1":{"item_id":"i9","pending_download_id":42}}.
     */
    private void savePendingItemDownloadJson() {

        String json = prefs.getPendingItemDownloadJson();
        try {
            JSONObject pendingDownloadData = new JSONObject();
            pendingDownloadData.put(ITEM_ID, downloadingItemId);
            pendingDownloadData.put(PENDING_DOWNLOAD_ID, pendingDownloadId);
            JSONObject mainPendingDownLoadJson;
            if (json.isEmpty()) {
                mainPendingDownLoadJson = new JSONObject();
                mainPendingDownLoadJson.put(mCourseId, pendingDownloadData);
            } else {
                mainPendingDownLoadJson = new JSONObject(json);
                mainPendingDownLoadJson.put(mCourseId, pendingDownloadData);
            }
            prefs.savePendingItemDownloadJson(mainPendingDownLoadJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Registers two receivers on mContext; as anonymous inner classes they hold this adapter, so
     * unRegisterRecivers must be called before the context goes away.
     */
    @SuppressLint("InlinedApi")
    public void registerReceiver() {


        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        mNotificationClickedReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                // Notification clicks only trigger a resync when no download id is held in memory.
                if (pendingDownloadId == -1) {
                    refreshList2();
                }
            }
        };
        mContext.registerReceiver(mNotificationClickedReciever, intentFilter);


        IntentFilter downloadCompleteFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mDownloadCompleteReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other ids are ignored while an id is held; with none held,
                // refreshList2 reloads from prefs and checks that entry instead.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (pendingDownloadId == -1) {
                    refreshList2();
                } else if (pendingDownloadId == downloadId) {

                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);
                    Cursor c = mDownloadManager.query(q);
                    c.moveToFirst();
                    if (pendingDownloadId == -1) {
                        initDownloadVariables();
                    }

                    // No row means the download was removed from DownloadManager, so the item is
                    // failed.
                    if (c.getCount() == 0) {
                        onDownloadFailed(downloadingItemId, pendingDownloadId);
                        c.close();
                    } else {

                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

                        // null only on API 24 and later when no local URI is recorded; that also
                        // counts as failure.
                        String filePath = getSavedFilePath(c);

                        if (filePath == null) {
                            onDownloadFailed(downloadingItemId, pendingDownloadId);
                            c.close();
                            return;
                        }

                        switch (status) {
                            // In-progress states are left as they are; only success and failure
                            // act on this broadcast.
                            case DownloadManager.STATUS_PAUSED:
                            case DownloadManager.STATUS_PENDING:
                            case DownloadManager.STATUS_RUNNING:
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                onDownloadComplete(downloadingItemId, filePath);
                                break;
                            case DownloadManager.STATUS_FAILED:
                                if (reason == 1006) {
                                    Toast.makeText(mContext, mContext.getString(R.string.insufficient_storage_error), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(mContext, mContext.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                                }
                                onDownloadFailed(downloadingItemId, pendingDownloadId);
                                break;

                        }
                        c.close();
                    }
                }

            }
        };
        mContext.registerReceiver(mDownloadCompleteReciever, downloadCompleteFilter);
    }

    private String getSavedFilePath(Cursor c) {

        String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        if (uriString != null) {
            return Uri.parse(uriString).getPath();
        } else if (Build.VERSION.SDK_INT < 24) {
            return c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
        } else {
            return null;
        }

    }

    /**
     * Both calls share one try, so if the first throws, for example when the receivers were never
     * registered, the second is skipped; exceptions are swallowed.
     */
    public void unRegisterRecivers() {
        try {
            mContext.unregisterReceiver(mDownloadCompleteReciever);
            mContext.unregisterReceiver(mNotificationClickedReciever);
        } catch (Exception e) {
        }
    }


    /**
     * Returns -1 for no id, 0 when the query finds no row, otherwise the DownloadManager status;
     * the cursor is closed in every case.
     */
    private int getStatus(long downloadId) {
        if (downloadId == -1) return -1;
        DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        int status = 0;
        try {
            cursor = mDownloadManager.query(q);
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * Returns "error" for the four listed reason codes and "" for any other reason or when no row
     * exists.
     */
    private String getErrorMessage(long downloadId) {
        DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = mDownloadManager.query(q);
        if (cursor != null && cursor.moveToFirst()) {
            int downloadErrorCode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

            switch (downloadErrorCode) {
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                case DownloadManager.ERROR_CANNOT_RESUME:
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    return "error";
                default:
                    break;
            }

        }

        return "";
    }

    /**
     * Returns "" for id -1 or when no row exists; otherwise the path part of the local URI.
     */
    @SuppressLint("InlinedApi")
    private String getSavedFilePath(long downloadId) {
        if (downloadId == -1) return "";
        DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        String filePath = "";
        try {
            cursor = mDownloadManager.query(q);
            if (cursor != null && cursor.moveToFirst()) {

                filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                filePath = Uri.parse(filePath).getPath();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filePath;
    }

    /**
     * PDF stage two. In the background the .spk archive is extracted beside itself and the item's
     * JSON is read through CourseDecryptManager for that folder. If allowDownload is false the
     * JSON's own url is used and the file is named book.pdf; if true a URL is fetched from the API
     * and the file is named open_book.pdf. On the UI thread a URL leads to onDownLoadStart; the
     * string "false" marks any failure.
     */
    private void processPdfMetaInBackground(final String itemId, final String savedFilePath) {

        new AsyncTask<Void, Void, String>() {
            // Changed in doInBackground and read in onPostExecute; AsyncTask makes fields set in
            // the background visible in onPostExecute.
            String fileName = "book.pdf";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.showProgressContainer(mContext.getString(R.string.downloading_please_wait));

            }

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    processFiles(savedFilePath);
                    // The folder the archive was extracted into, e.g. "/b/u1/c1/i9.spk" gives
                    // "/b/u1/c1".
                    String basePathRef = savedFilePath.substring(0, savedFilePath.lastIndexOf('/'));
                    String jsonStr = CourseDecryptManager.getInstance(mCourseId, basePathRef).getJsonById(itemId);
                    JSONObject resource = new JSONObject(jsonStr);

                    boolean isDownloadable = resource.optBoolean("allowDownload", false);
                    if (!isDownloadable) {
                        return resource.getString("url");
                    } else {
                        fileName = "open_book.pdf";
                        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                        Map<String, String> mParams = new HashMap<>();
                        try {


                            response = ApiClient.doGetRequest("courses/" + mCourseId + "/pdfs/" + itemId + "/download", mParams);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Any non-200 status, including the default left by a request that threw,
                        // falls through to the "false" result.
                        if (response.getStatusCode() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.getResponse());
                                String downloadUrl = jsonObject.getString("url");
                                return downloadUrl;

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "false";
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                listener.hideProgressContainer();
                if (!response.equals("false")) {
                    try {
                        // The fileName passed as type becomes the name of the PDF inside the
                        // item's folder.
                        onDownLoadStart(itemId, downloadingItemTitle, fileName, response);
                    } catch (IllegalStateException e) {
                        Toast.makeText(mContext, mContext.getString(R.string.storage_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Cleared so a later completion for the same item is not skipped as a repeat.
                    updateInProgressItemId = "";
                    Toast.makeText(mContext, mContext.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    onDownloadFailed(itemId, pendingDownloadId);
                }
            }
        }.execute(null, null, null);


    }

    /**
     * Second half of an item download. Off the UI thread it extracts the archive (not for PDFs),
     * fetches and stores the course report, then posts the downloaded record with device details.
     * The result is the downloadedCourses array as a string on success, "false" when the server
     * answers 412, and null for every other failure; onPostExecute maps these to success, a quota
     * alert, or a generic error.
     */
    private void processItemInBackground(final String itemId, final String savedFilePath, final boolean isPdfFlag) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.showProgressContainer(mContext.getString(R.string.processing_please_wait));

            }

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    if (!isPdfFlag) {
                        String bp = prefs.getDownloadedBooksBasePath("");
                        String path;
                        // A stored base path that is empty or starts with "content" is not used;
                        // the path DownloadManager reported is used instead. Example: base "/b",
                        // user "u1", course "c1", item "i9" gives "/b/u1/c1/i9.zip".
                        if (bp != null && bp.length() > 0 && !bp.startsWith("content")) {
                            path = bp + File.separator + mApp.getUserId_2() + File.separator + mCourseId + File.separator + itemId + ".zip";
                        } else {
                            path = savedFilePath;
                        }
                        processFiles(path);

                    }
                    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    Map<String, String> mParams = new HashMap<>();
                    try {


                        // Any status but 200 here, including a failed request, leads to null and
                        // so to onDownloadFailed.
                        response = ApiClient.doGetRequest("courses/" + mCourseId + "/report/get", mParams);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (response.getStatusCode() == 200) {
                        try {
                            JSONObject jsonParent = new JSONObject();
                            jsonParent.put(COURSE_ID, mCourseId);
                            jsonParent.put("report", new JSONObject(response.getResponse()));
                            // A report that does not parse is only logged; the download record is
                            // still posted.
                            prefs.saveCourseReportJsonArray(mCourseId, jsonParent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mParams.put("deviceId", Utility.getDeviceId(mContext));
                        mParams.put("model", mApp.getDeviceName());
                        mParams.put("courseItemId", itemId);
                        mParams.put("apiVersion", "2");

                        // Not covered by the inner IOException catch; the outer catch turns any
                        // exception here into a null result.
                        ServiceResponse downloadResp = ApiClient.doPostRequest("/offline/courses/" + mCourseId + "/downloaded", mParams);
                        if (downloadResp.getStatusCode() == 200) {
                            try {
                                JSONObject json = new JSONObject(downloadResp.getResponse());
                                return json.getJSONArray("downloadedCourses").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return null;
                            }
                        } else if (downloadResp.getStatusCode() == 412) {
                            return "false";
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                listener.hideProgressContainer();
                // Released here for every outcome, so refreshList can run again.
                isRefreshing = false;
                if (response == null) {
                    // Runs before the alert, so the item's files and pending entry are gone by the
                    // time the user sees it.
                    onDownloadFailed(itemId, pendingDownloadId);
                    String alertMsg = mContext.getResources().getString(R.string.error_message);
                    Utility.alertdialog(mContext, mContext.getString(R.string.download_error), alertMsg);
                } else if (response.equalsIgnoreCase("false")) {
                    // The server refused the record with 412; the same cleanup runs, then the
                    // quota alert.
                    onDownloadFailed(itemId, pendingDownloadId);
                    showCourseNotDownloadableAlert();
                } else if (response != null) {
                    // Success updates the stored course list and download counts before marking
                    // the item.
                    prefs.updateCourseDownLoadList(mCourseId);
                    prefs.saveCourseDownloadCountJson(response);
                    onDownloadSuccess(itemId);
                }
                updateInProgressItemId = "";
            }
        }.execute(null, null, null);
    }

    /**
     * Extracts every entry next to the archive and then deletes the archive. A failing entry is
     * logged and stops extraction with an IOException, and the archive is then kept. The ZipFile
     * is closed in either case.
     */
    private void processFiles(String filePath) throws IOException {
        File fmZippedFile = new File(filePath);

        ZipFile zipFile = new ZipFile(fmZippedFile);

        // Entries go into the archive's own folder, e.g. "/b/u1/c1/i9.zip" with entry
        // "i9/index.html" writes "/b/u1/c1/i9/index.html".
        String expDirPath = filePath.substring(0, filePath.lastIndexOf('/'));
        File dirObj = new File(expDirPath);

        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
        while (zipEntries.hasMoreElements()) {
            ZipEntry entry = zipEntries.nextElement();
            try {
                unzipEntry(zipFile, entry, dirObj, expDirPath);
            } catch (Exception e) {
                e.printStackTrace();
                zipFile.close();
                throw new IOException(e);
            }
        }
        zipFile.close();
        // Deleted only after every entry succeeded; the delete result is not checked.
        fmZippedFile.delete();
    }

    
    /**
     * Existing folders are accepted; a failed mkdirs throws RuntimeException, which processFiles
     * wraps in IOException.
     */
    private void createDir(File dir) {
        if (dir.exists()) {
            return;
        }
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Directory entries may resolve to the extraction folder itself or below it; file entries must
     * resolve strictly below it. Example: with filePath "/b/u1/c1", entry "../x" resolves to
     * "/b/u1/x" and throws SecurityException.
     */
    private void unzipEntry(ZipFile zipfile, ZipEntry entry, File outputDir, String filePath) throws IOException, SecurityException {
        // entries must stay inside the extraction folder
        if (entry.isDirectory()) {
            File file = new File(outputDir, entry.getName());
            String canonicalPath = file.getCanonicalPath();
            if (!canonicalPath.equals(filePath) && !canonicalPath.startsWith(filePath + File.separator)) {
                throw new SecurityException("security exception while unzipping");
            }
            createDir(file);
            return;
        }

        File outputFile = new File(outputDir, entry.getName());
        String canonicalPath = outputFile.getCanonicalPath();
        if (!canonicalPath.startsWith(filePath + File.separator)) {
            throw new SecurityException("security exception while unzipping");
        }
        // Archives may list files without separate directory entries, so the parent folder is
        // created here.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        // Streams are closed whether or not the copy succeeds.
        InputStream inputStream = zipfile.getInputStream(entry);
        BufferedInputStream inputStreamReader = new BufferedInputStream(inputStream);
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            Utility.CopyStream(inputStreamReader, outputStream);

            // Closed explicitly so a flush failure raises IOException; the quiet close afterwards
            // does nothing for an already closed stream.
            outputStream.close();
        } finally {
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(inputStreamReader);
        }
    }

    /**
     * Removes the whole downloaded course once no item folder is left. In the background it posts
     * the removal with device and user ids; on 200 it keeps the returned downloadedCourses array
     * and deletes the course folder, returning "true" only if that deletion succeeds. On the UI
     * thread the count JSON is saved only for "true" with a non-empty array, while the course is
     * always dropped from the downloaded list and the item reset through onItemDeleted.
     */
    private void deleteCourseInBackground(final String itemId) {
        new AsyncTask<Void, Void, String>() {
            String UserDownloadedCourseJsonArray = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.showProgressContainer(mContext.getString(R.string.removing_item_please_wait));

            }

            @Override
            protected String doInBackground(Void... voids) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> mParams = new HashMap<>();
                mParams.put("deviceId", Utility.getDeviceId(mContext));
                mParams.put("studentUserId", mApp.getUserId_2());
                try {


                    response = ApiClient.doPostRequest("/offline/courses/" + mCourseId + "/remove", mParams);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.getResponse());
                        UserDownloadedCourseJsonArray = jsonObject.getJSONArray("downloadedCourses").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A server-side removal whose local delete fails still reports "false".
                    return removeCourseData(mCourseId) ? "true" : "false";
                } else {
                    return "false";
                }
            }

            private boolean removeCourseData(String courseId) {
                boolean isRemoved = deleteCourseOnFileSystem(courseId);
                if (isRemoved) {
                    return true;
                } else {
                    return false;
                }
            }

            // false when the base path is empty or the course path does not exist; true for a
            // deleted folder or for a plain file, whose delete result is not checked.
            private boolean deleteCourseOnFileSystem(String courseId) {
                boolean isDeleted = true;

                String path = prefs.getDownloadedBooksBasePath("");
                if (path.length() > 0) {
                    path = path + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + courseId;
                    File file = new File(path);

                    if (file.exists()) {
                        if (file.isDirectory()) {
                            try {
                                FileUtils.deleteDirectory(file);
                            } catch (IOException e) {
                                e.printStackTrace();
                                isDeleted = false;
                            }
                        } else {
                            file.delete();
                        }
                        return isDeleted;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                listener.hideProgressContainer();

                if (response.equals("true") && !UserDownloadedCourseJsonArray.isEmpty()) {
                    prefs.saveCourseDownloadCountJson(UserDownloadedCourseJsonArray);

                }
                prefs.removeCourseFromDownloadedCourseList(mCourseId);
                onItemDeleted(itemId);
            }
        }.execute(null, null, null);
    }

    /**
     * Holds one row's views; being an inner class lets bind use the adapter's context, list and
     * flags.
     */
    private class CourseTocItemViewHolder extends RecyclerView.ViewHolder {

        TextView itemTitleView;

        TextView liveTitleView;
        TextView newTitleView;
        ImageView itemIconView;
        ImageView lockIconView;
        View alterNateView;
        LinearLayout titleContainer;
        AppCompatImageView mExpandIcon;
        LinearLayout mExpandButton;

        private FrameLayout downloadIconParent;
        ImageView downloadIcon;
        ProgressBar mProgressBar;

        private CourseTocItemViewHolder(@NonNull View itemView) {
            super(itemView);
            itemTitleView = (TextView) itemView.findViewById(R.id.course_toc_title);
            liveTitleView = (TextView) itemView.findViewById(R.id.live_now_icon);
            newTitleView = (TextView) itemView.findViewById(R.id.new_icon);

            itemIconView = (ImageView) itemView.findViewById(R.id.course_toc_icon);
            lockIconView = (ImageView) itemView.findViewById(R.id.toc_lock_icon);
            alterNateView = itemView.findViewById(R.id.alternate_view);
            mExpandIcon = (AppCompatImageView) itemView.findViewById(R.id.image_view);
            mExpandButton = (LinearLayout) itemView.findViewById(R.id.expand_field);
            downloadIconParent = (FrameLayout) itemView.findViewById(R.id.download_icon_container);
            downloadIcon = (ImageView) itemView.findViewById(R.id.download_course_imageview);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            titleContainer = (LinearLayout) itemView.findViewById(R.id.title_container);
        }

        /**
         * Sets every visible part on each bind, since rows are recycled. Download icon visibility
         * is decided in layers: the item type sets it first, then the lock state, an unknown
         * download status and a non-downloadable adapter can only hide it, so the icon shows only
         * when all allow. Video rows offer download only when the video type is "upload".
         */
        public void bind(final CourseTocEntity item, final OnItemClickListener listener) {
            if (item.getTestStatus() != null) {

                String statuslabel = item.getTestStatus().equalsIgnoreCase("live") ? mContext.getString(R.string.live_now) :
                        mContext.getString(R.string.upcoming);

                liveTitleView.setText(statuslabel);
                liveTitleView.setVisibility(View.VISIBLE);
            } else {
                liveTitleView.setVisibility(View.GONE);
            }

            if (item.isNewItem()) {
                newTitleView.setVisibility(View.VISIBLE);
            } else {
                newTitleView.setVisibility(View.GONE);
            }


            itemTitleView.setText(item.getTitle());
            // Reset to white first because label rows below switch to grey and recycled views keep
            // old colours.
            itemView.setBackgroundColor(Color.parseColor("#ffffff"));
            // "video" and "assessment" match exactly; later types match by substring in this
            // order, so the first contained name wins.
            if (item.getType().equals("video")) {
                itemIconView.setImageResource(R.drawable.ic_video);
                if (!item.getVideoType().equalsIgnoreCase("upload")) {
                    downloadIconParent.setVisibility(View.GONE);
                } else {
                    downloadIconParent.setVisibility(View.VISIBLE);
                }
            } else if (item.getType().equals("assessment")) {
                itemIconView.setImageResource(R.drawable.ic_test);
                downloadIconParent.setVisibility(View.GONE);
            } else if (item.getType().contains("discussion")) {

                itemIconView.setImageResource(R.drawable.ic_discussion);
                downloadIconParent.setVisibility(View.GONE);
            } else if (item.getType().contains("pdf")) {
                itemIconView.setImageResource(R.drawable.ic_pdf);
                downloadIconParent.setVisibility(View.VISIBLE);

            } else if (item.getType().contains("label")) {
                itemIconView.setImageResource(R.drawable.ic_label);
                itemView.setBackgroundColor(Color.parseColor("#E8E8E8"));
                downloadIconParent.setVisibility(View.GONE);
            } else if (item.getType().contains("audio")) {
                itemIconView.setImageResource(R.drawable.ic_audio);
                downloadIconParent.setVisibility(View.VISIBLE);
            } else if (item.getType().contains("livetest")) {
                itemIconView.setImageResource(R.drawable.ic_live_test);
                downloadIconParent.setVisibility(View.GONE);
            } else if (item.getType().contains("scorm")) {
                itemIconView.setImageResource(R.drawable.ic_scorm);
                downloadIconParent.setVisibility(View.GONE);
            } else if (item.getType().contains("assignment")) {
                itemIconView.setImageResource(R.drawable.ic_assignment);
                downloadIconParent.setVisibility(View.GONE);
            } else if (item.getType().contains("liveclass")) {
                itemIconView.setImageResource(R.drawable.ic_live_class);
                downloadIconParent.setVisibility(View.GONE);
            } else {
                itemIconView.setImageResource(R.drawable.ic_article);
                downloadIconParent.setVisibility(View.GONE);
            }

            // mViewHolder is the holder being bound, set in onBindViewHolder.
            if (item.hasChildren() && item.getChildren().size() > 0) {
                setExpandButton(mViewHolder.mExpandIcon, item.isExpanded());
                mViewHolder.mExpandButton.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.mExpandButton.setVisibility(View.GONE);
            }

            if (item.isSubItem()) {
                alterNateView.setVisibility(View.VISIBLE);
            } else {
                alterNateView.setVisibility(View.GONE);
            }

            // Sample mode ignores isLocked; ids outside the sample list get a lock, and INVISIBLE
            // keeps the space so titles stay aligned.
            if (isSample) {
                if (isSampleItemId(item.getId())) {
                    lockIconView.setVisibility(View.INVISIBLE);
                } else {
                    lockIconView.setVisibility(View.VISIBLE);
                }
            } else {
                if (item.isLocked()) {
                    lockIconView.setVisibility(View.VISIBLE);
                    downloadIconParent.setVisibility(View.GONE);
                } else {
                    lockIconView.setVisibility(View.GONE);
                }
            }


            // Completed wins over enabled; rows that are neither get grey.
            if (item.isCompleted()) {
                itemTitleView.setTextColor(mContext.getResources().getColor(R.color.galridex_green_light));
            } else if (item.isEnabled()) {
                itemTitleView.setTextColor(mContext.getResources().getColor(R.color.text_color_normal));
            } else {
                itemTitleView.setTextColor(mContext.getResources().getColor(R.color.imgColorGray));
            }

            // Each status picks icon or spinner; any other status hides the download container.
            if (item.getDonloadStatus().equalsIgnoreCase("download")) {
                downloadIcon.setBackgroundResource(R.drawable.ic_cloud_download);
                mProgressBar.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.VISIBLE);

            } else if (item.getDonloadStatus().equalsIgnoreCase("downloading")) {
                mProgressBar.setVisibility(View.VISIBLE);
                downloadIcon.setVisibility(View.GONE);

            } else if (item.getDonloadStatus().equalsIgnoreCase("downloaded")) {

                downloadIcon.setBackgroundResource(R.drawable.ic_delete);
                mProgressBar.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.VISIBLE);

            } else {
                downloadIconParent.setVisibility(View.GONE);
            }

            if (!isItemsDownloadable) {
                downloadIconParent.setVisibility(View.GONE);
            }


            mExpandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The library toggles first, so isExpanded read afterwards is the new state
                    // and the arrow rotates to the angle setExpandButton uses.
                    mMultiLevelRecyclerView.toggleItemsGroup(getAdapterPosition());
                    mExpandIcon.animate().rotation(mItems.get(getAdapterPosition()).isExpanded() ? -180f : 0f).start();
                }
            });

            titleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Position is judged by comparing ids with the first and last entries of
                    // mItems; the host gets "first", "last" or "".
                    if (mItems.get(0).getId().equalsIgnoreCase(item.getId())) {
                        listener.onItemClick(item, "first");
                    } else {
                        if (mItems.get(mItems.size() - 1).getId().equalsIgnoreCase(item.getId())) {
                            listener.onItemClick(item, "last");
                        } else {
                            listener.onItemClick(item, "");
                        }
                    }
                }
            });

            downloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routes to the adapter-level handler, which checks the item's current status
                    // to download or delete.
                    handleDownloadItemClick(item);
                }
            });


        }
    }


}
