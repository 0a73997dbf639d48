/*
 * Binds a list of course entries to card views and manages each course's offline copy: it starts
 * downloads through the system DownloadManager, extracts the downloaded .spk archive, imports
 * courses from a user-picked folder and removes them again. Each course's state is its download
 * status string ("download", "downloading", "remove"), which bind turns into an icon and a click
 * behaviour, while the static MyCoursesFragment.mDownloading flag marks a download in flight and
 * is checked before a new one starts. The pending download's id, course id and course JSON are
 * persisted in SessionUtility, so refreshList and the broadcast receivers can pick the download up
 * again after the adapter is recreated. Finished downloads and imports are reported to the server
 * on background tasks, and each task's result leads to onDownloadcompleted or onDownloadFailed.
 * The host calls registerReceiver before downloads can be tracked and unRegisterRecivers when
 * done.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.io.FileUtils;

public class MyCourseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = MyCourseListAdapter.class.getSimpleName();
    /**
     * Shared by the import, extraction and delete tasks: each creates it only when it is null and
     * sets it back to null on dismiss, so overlapping tasks reuse one dialog and the first task to
     * finish closes it.
     */
    ProgressDialog progressDialog;
    private SessionUtility prefs;
    private Context mContext;
    private ArrayList<BookEntity> courseList;
    private final OnItemClickListener listener;
    /**
     * Loaded from the persisted pending-download JSON by initDownloadVariables and cleared by
     * resetDownLoadVariables and by the failure branches of checkForCurrentDownLoadProgress.
     */
    private String pendingCourseId = "";
    private GlideRequests mGlideRequests;
    private ApplicationLevel mApp;
    private DownloadManager mDownloadManager;
    /**
     * -1 means no pending download; getStatus and getSavedFilePath answer -1 and "" for it, so a
     * refresh with nothing pending only redraws the list.
     */
    long pendingDownloadId = -1L;
    private String mDownloadFileUrl = "";
    /**
     * Set only when this adapter instance enqueues a download, and resetDownLoadVariables leaves
     * it unchanged; the receivers treat -1 as "nothing enqueued here" and fall back to the
     * persisted state through refreshList2.
     */
    private long downloadReferenceId = -1;
    private BroadcastReceiver mNotificationClickedReciever;
    private BroadcastReceiver mDownloadCompleteReciever;
    /**
     * Course JSON stored next to the pending download id so the entry can be rebuilt from
     * preferences alone.
     */
    private String mDownloadingCourseJson = "";
    private String downloadingCourseId;
    /**
     * Id of the course whose success is being processed; onDownloadSuccess uses it to run
     * extraction once when the same success is reported twice, and onDownLoadStart clears it.
     */
    private String updateInProgressCourseId = "";
    private String mSupportEmail = "";
    /**
     * At most one of these two flags is set, and only by the four-argument constructor; with both
     * false the archive menu and the download icon behave as for ordinary courses.
     */
    private boolean isPackageCourses = false;
    private boolean isArchiveCourses = false;

    /**
     * Leaves isPackageCourses and isArchiveCourses false, so the archive icon stays visible and
     * offers the archive menu.
     */
    public MyCourseListAdapter(OnItemClickListener listener,
                               Context context, ArrayList<BookEntity> courseList) {

        this.courseList = courseList;
        this.listener = listener;
        this.mContext = context;
        this.prefs = SessionUtility.getInstance(context);
        this.mGlideRequests = GlideApp.with(mContext);
        this.mApp = ApplicationLevel.getInstance();
        this.mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.mSupportEmail = this.prefs.getOrganizationInfoByString("supportEmailBCC");
        // When the organization has no BCC support address configured, a fixed fallback address is
        // used in the not-downloadable alert.
        if (this.mSupportEmail.length() == 0) {
            this.mSupportEmail = "support@org.example";
        }
    }

    /**
     * isArchiveCourse true gives the archived list (unarchive menu, no download icon); false gives
     * the package list, where the archive icon is hidden.
     */
    public MyCourseListAdapter(OnItemClickListener listener,
                               Context context, ArrayList<BookEntity> courseList, boolean isArchiveCourse) {

        this.courseList = courseList;
        this.listener = listener;
        this.mContext = context;
        if (isArchiveCourse) {
            this.isArchiveCourses = true;
        } else {
            this.isPackageCourses = true;
        }
        this.prefs = SessionUtility.getInstance(context);
        this.mGlideRequests = GlideApp.with(mContext);
        this.mApp = ApplicationLevel.getInstance();
        this.mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.mSupportEmail = this.prefs.getOrganizationInfoByString("supportEmailBCC");
        if (this.mSupportEmail.length() == 0) {
            this.mSupportEmail = "support@org.example";
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view;
        // A string resource equal to "true", ignoring case, selects the e-book style card; bind
        // calls methods on every view VideoViewHolder looks up, so either layout needs all of
        // those ids.
        if (mContext.getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true")) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_course_list_item_ebookview, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_course_list_item, viewGroup, false);
        }
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int i) {
        ((VideoViewHolder) viewHolder).bind(courseList.get(i), i, listener);
    }

    @Override
    public long getItemId(int position) {
        // Uses the adapter position as the id, so an id follows the row and not the course.
        return position;
    }

    @Override
    public int getItemCount() {
        if (courseList != null) {
            return courseList.size();
        } else {
            return -1;
        }
    }

    /**
     * Holds the card's views, looked up once per inflated view, and wires a course's data and
     * click handlers onto them on each bind.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView instructor;
        TextView validity;
        private TextView mDiscussionCount;
        ImageView downloadIcon;
        ImageView mLiveTestImage;
        ImageView mArchiveIcon;
        private TextView mUserCount;
        private TextView mLiveTestCount;
        private TextView mUpcomingTestCount;
        private TextView mPackageLabelTextView;
        private TextView mExpiredLabelTextView;
        private LinearLayout mCountsContainer;
        private FrameLayout downloadIconParent;

        public VideoViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.course_item_title);
            instructor = view.findViewById(R.id.course_item_author);
            validity = view.findViewById(R.id.course_item_subject);
            downloadIcon = view.findViewById(R.id.download_course_imageview);
            mLiveTestImage = view.findViewById(R.id.live_test_image);
            mArchiveIcon = view.findViewById(R.id.archive_course_icon);
            mUserCount = view.findViewById(R.id.user_count);
            mDiscussionCount = view.findViewById(R.id.discussion_count);
            mLiveTestCount = view.findViewById(R.id.live_test_count);
            mUpcomingTestCount = view.findViewById(R.id.upcoming_test_count);
            mPackageLabelTextView = view.findViewById(R.id.package_label);
            mExpiredLabelTextView = view.findViewById(R.id.expired_label);
            mCountsContainer = view.findViewById(R.id.user_count_container);
            downloadIconParent = view.findViewById(R.id.download_icon_container);
            thumbnail = view.findViewById(R.id.course_item_thumnail);
        }

        /**
         * Sets every view's state on both branches of each check, because recycled holders keep
         * what the previous course left; the index is stored in the archive icon's tag for the
         * popup handler.
         */
        public void bind(final BookEntity item, int index, final OnItemClickListener listener) {
            title.setText(item.getTitle());
            instructor.setText(item.getPublisher());
            if (item.getSubject().isEmpty()) {
                validity.setVisibility(View.GONE);
            } else {
                validity.setText(item.getSubject());
                validity.setVisibility(View.VISIBLE);
            }
            // Package courses hide the archive icon, so their tag is never set or read.
            if (isPackageCourses) {
                mArchiveIcon.setVisibility(View.GONE);
            } else {
                mArchiveIcon.setTag(index);
            }

            if (item.isExpired()) {
                mExpiredLabelTextView.setVisibility(View.VISIBLE);
                validity.setTextColor(mContext.getResources().getColor(R.color.red));
            } else {
                mExpiredLabelTextView.setVisibility(View.GONE);
                validity.setTextColor(mContext.getResources().getColor(R.color.text_color_normal));
            }

            // This check runs after the subject check and the expiry colouring, so isShowValidity
            // alone decides the final visibility; an empty subject still ends up visible here when
            // validity is to be shown.
            if (item.isShowValidity()) {
                validity.setVisibility(View.VISIBLE);
            } else {
                validity.setVisibility(View.INVISIBLE);
            }

            // Picks one of three strings: with 2 live tests and 0 live classes only the condition
            // for tests holds, so live_test_count is formatted with 2; with both counts above zero
            // live_items_count gets both.
            if (item.getLiveTestCount() > 0 || item.getLiveClassCount() > 0) {
                String text = null;
                if (item.getLiveTestCount() > 0 && item.getLiveClassCount() > 0) {
                    text = mContext.getString(R.string.live_items_count, item.getLiveTestCount(), item.getLiveClassCount());
                } else if (item.getLiveTestCount() > 0) {
                    text = mContext.getString(R.string.live_test_count, item.getLiveTestCount());
                } else if (item.getLiveClassCount() > 0) {
                    text = mContext.getString(R.string.live_class_count, item.getLiveClassCount());
                }
                mLiveTestCount.setText(text);
                mLiveTestCount.setVisibility(View.VISIBLE);
                // The layout must give this image an AnimationDrawable background, since the next
                // step casts it and starts the animation.
                mLiveTestImage.setVisibility(View.VISIBLE);
                ((AnimationDrawable) mLiveTestImage.getBackground()).start();
            } else {
                mLiveTestCount.setVisibility(View.GONE);
                mLiveTestImage.setVisibility(View.GONE);

            }

            if (item.getUpcomingTestCount() > 0 || item.getUpcomingClassCount() > 0) {
                String text = null;
                if (item.getUpcomingTestCount() > 0 && item.getUpcomingClassCount() > 0) {
                    text = mContext.getString(R.string.upcoming_items_count, item.getUpcomingTestCount(), item.getUpcomingClassCount());
                } else if (item.getUpcomingTestCount() > 0) {
                    text = mContext.getString(R.string.upcoming_test_count, item.getUpcomingTestCount());
                } else if (item.getUpcomingClassCount() > 0) {
                    text = mContext.getString(R.string.upcoming_class_count, item.getUpcomingClassCount());
                }
                mUpcomingTestCount.setText(text);
                mUpcomingTestCount.setVisibility(View.VISIBLE);
            } else {
                mUpcomingTestCount.setVisibility(View.GONE);
            }

            // Discussion count is shown only together with a positive user count; with zero users
            // the whole counts row is hidden whatever the discussion count.
            if (item.getUserCount() > 0) {
                mUserCount.setText("" + item.getUserCount());
                mDiscussionCount.setText("" + item.getDiscussionCount());
                mCountsContainer.setVisibility(View.VISIBLE);
            } else {
                mCountsContainer.setVisibility(View.GONE);
            }


            // A missing or failing thumbnail URL falls back to the default course cover, faded in
            // like a loaded image.
            mGlideRequests.load(item.getThumbnailUrl())
                    .error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(thumbnail);

            // The download icon is hidden (INVISIBLE keeps its space) for archived lists, for
            // course types that Utility says download item by item, and when the app's package
            // name resource contains a fixed marker.
            if (isArchiveCourses || Utility.isIndivisualItemDownload(item.getCourseType())
                    || mContext.getResources().getString(R.string.packageName).contains("suraasa")) {
                downloadIconParent.setVisibility(View.INVISIBLE);
            } else {
                downloadIconParent.setVisibility(View.VISIBLE);
            }

            if (item.getCourseType().equalsIgnoreCase("package")) {
                mPackageLabelTextView.setVisibility(View.VISIBLE);
            } else {
                mPackageLabelTextView.setVisibility(View.GONE);
            }

            // Matched ignoring case, so "Downloading" set by refreshList2 also gets the animated
            // icon; any other status leaves the background the recycled view already had.
            if (item.getDonloadStatus().equalsIgnoreCase("download")) {
                downloadIcon.setBackgroundResource(R.drawable.stat_sys_download_anim0);
            } else if (item.getDonloadStatus().equalsIgnoreCase("downloading")) {
                downloadIcon.setBackgroundResource(android.R.drawable.stat_sys_download);
                ((AnimationDrawable) downloadIcon.getBackground()).start();
            } else if (item.getDonloadStatus().equalsIgnoreCase("remove")) {
                downloadIcon.setBackgroundResource(R.drawable.ic_stat_download_complete);
            }

            // The handler captures this bind's item, so a click always reports the course shown
            // when the view was last bound.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });

            // Builds a popup with a single-purpose menu; the icon is disabled while the menu is
            // built and re-enabled once it is shown.
            mArchiveIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mArchiveIcon.setEnabled(false);
                    // The position comes from the tag set during bind, not from the captured
                    // index, and is passed to the listener with the book id.
                    final int pos = (int) v.getTag();
                    PopupMenu popup = new PopupMenu(mContext, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    if (isArchiveCourses) {
                        inflater.inflate(R.menu.overflow_menu_unarchive, popup.getMenu());
                    } else {
                        inflater.inflate(R.menu.overflow_menu_archive, popup.getMenu());
                    }

                    popup.show();
                    mArchiveIcon.setEnabled(true);
                    // Any item of the inflated menu triggers the action; returning false leaves
                    // the event unconsumed for other handlers.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item1) {
                            if (isArchiveCourses) {
                                listener.unArchiveCourse(item.getBookId(), pos);
                            } else {
                                listener.archiveCourse(item.getBookId(), pos);
                            }
                            return false;
                        }
                    });
                }
            });

            // Tapping decides between starting a download, importing from a folder, or removing
            // the course, depending on the status and on whether another download is in progress.
            downloadIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Runs first so no second download or removal starts while one is in flight;
                    // this call can also clear a stale or failed pending entry.
                    if (checkForCurrentDownLoadProgress(item.getCourseType())) {
                        Toast.makeText(mContext, mContext.getString(R.string.download_in_progress_alert), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Here the status is compared exactly, unlike the case-insensitive match used
                    // for the icon.
                    if (item.getDonloadStatus().equals("download")) {
                        boolean isDownloadable = isCourseDownloadable(item.getBookId());
                        if (isDownloadable) {
                            String packageName = mContext.getResources().getString(R.string.packageName);

                            // Folder-imported courses, and every course when the package name
                            // contains a fixed marker, go through the import dialog, which needs a
                            // connection because the import reports to the server.
                            if (item.getCourseType().equalsIgnoreCase("sdcard") || packageName.contains("idams")) {
                                if (Utility.isInternetConnected(mContext)) {
                                    handleSdCardTypeCoursesOnClickEvent(item);
                                } else {
                                    showCourseActivationAlertMessage();
                                }
                            } else {
                                if (Utility.isInternetConnected(mContext)) {
                                    onDownLoadButtonclicked(item);
                                } else {
                                    Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            showCourseNotDownloadableAlert();
                        }
                    } else {
                        // Any status other than "download" means a local copy exists or is in
                        // progress, so the tap offers removal, which also needs the server and
                        // therefore a connection.
                        if (Utility.isInternetConnected(mContext)) {
                            new AlertDialog.Builder(mContext)
                                    .setTitle(mContext.getString(R.string.delete_course_label))
                                    .setMessage(mContext.getString(R.string.delete_course_alert))
                                    .setCancelable(true)
                                    .setNeutralButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteCourseInBackground(item.getBookId(), item.getCourseType());
                                        }
                                    })
                                    .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            Toast.makeText(mContext, mContext.getString(R.string.delete_course_network_alert),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }


    /**
     * Formats the alert with the organization's per-course download limit and the support address
     * chosen in the constructor.
     */
    public void showCourseNotDownloadableAlert() {
        Utility.alertdialog(mContext, mContext.getString(R.string.download_error),
                mContext.getString(R.string.course_not_downloadable_alert,
                        this.prefs.getOrganizationInfoByString("downloadsPerCourse"), mSupportEmail));
    }

    public void showCourseActivationAlertMessage() {
        new android.app.AlertDialog.Builder(mContext)
                .setMessage(mContext.getString(R.string.show_course_activation_alert_message))
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Replaces the list and then runs refreshList, so the persisted pending download's state is
     * applied to the new entries.
     */
    public void upDateEntries(ArrayList<BookEntity> list) {
        this.courseList = list;
        refreshList();
    }

    /**
     * The downloadsPerCourse setting must hold an integer, since parseInt throws otherwise. With a
     * limit of 3, a count of 2 allows the download; at 3 or more the answer depends on whether
     * this device id is already recorded for the course.
     */
    public boolean isCourseDownloadable(String courseId) {
        boolean isDownloadable = false;
        int courseDownloadLimit = Integer.parseInt(this.prefs.getOrganizationInfoByString("downloadsPerCourse"));
        int currentDownloadCount = this.prefs.getCourseDownloadCountByCourseId(courseId);
        if (currentDownloadCount < courseDownloadLimit) {
            isDownloadable = true;
        } else {
            isDownloadable = this.prefs.isCourseDownloadableByDeviceId(courseId, Utility.getDeviceId(mContext));
        }
        return isDownloadable;
    }

    public boolean isCourseDownloaded(String courseId) {
        boolean flag;
        // Splits the stored list on commas with any surrounding spaces, so "c1, c2 ,c3" gives c1,
        // c2 and c3 and the lookup is an exact match.
        List<String> downloadedCourseslist = Arrays.asList(prefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));
        if (downloadedCourseslist.contains(courseId)) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Confirms the import; accepting hands the course to the listener, which is expected to let
     * the user pick a folder and then call processImportedCourse2.
     */
    public void handleSdCardTypeCoursesOnClickEvent(final BookEntity be) {
        new AlertDialog.Builder(mContext)
                .setMessage(mContext.getString(R.string.import_sdcard_course_msg))
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.import_course), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        browseCourseFolder(be);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * The status is set to "downloading" before the download starts, so the redraw shows the
     * animated icon; the course JSON is kept for the persisted pending entry.
     */
    public void onDownLoadButtonclicked(BookEntity be) {

        if (Utility.isInternetConnected(mContext)) {
            mDownloadingCourseJson = be.getBookJsonObject();
            be.setDonloadStatus("downloading");
            onDownLoadStart(be);
            notifyDataSetChanged();
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the course as on the device ("remove" status) and clears the in-flight flag and the
     * in-memory download state; the persisted pending entry is left for the caller to clear.
     */
    public void onDownloadcompleted(String courseId) {
        MyCoursesFragment.mDownloading = false;
        updateCourseDownloadStatusInListItem(courseId, "remove");
        resetDownLoadVariables();
        notifyDataSetChanged();
    }

    public void onDownloadSuccess(String courseId, String savedFilePath) {
        // The same success can be reported twice, once by the completion broadcast and once by
        // refreshList. The second report with the same id only clears the marker, so extraction
        // and the server update run once per download.
        if (updateInProgressCourseId.equals(courseId)) {
            updateInProgressCourseId = "";
        } else {
            updateInProgressCourseId = courseId;
            // With no base path saved, one is derived from where DownloadManager stored the file:
            // "/x/Download/42/c7.spk" loses "/c7.spk" and then "/42", leaving "/x/Download", which
            // matches the base/user/course layout that extraction and deletion build paths from.
            boolean isDownloadLocationEmpty = this.prefs.getDownloadedBooksBasePath("").isEmpty();
            if (isDownloadLocationEmpty) {
                String filePath = savedFilePath.substring(0, savedFilePath.lastIndexOf('/'));
                filePath = filePath.substring(0, filePath.lastIndexOf('/'));
                this.prefs.setDownloadedBooksBasePath(filePath, "");
            }
            // Extraction and the server report run in the background; their result later calls
            // onDownloadcompleted or onDownloadFailed.
            updateCourseDowloadStatusInBackground(courseId, getCourseTypeByCourseId(courseId));
        }
    } //onDownloadSuccess


    /**
     * Deletes any partial archive or extracted folder first, then clears the flag, the in-memory
     * state and the persisted pending entry, so the course can be downloaded again.
     */
    public void onDownloadFailed(String courseId, String courseType) {
        deleteCourseOnFileSystem(courseId, courseType);
        MyCoursesFragment.mDownloading = false;
        resetDownLoadVariables();
        this.prefs.savePendingCourseDownloadId("");
        updateCourseDownloadStatusInListItem(courseId, "download");
        notifyDataSetChanged();
    }

    /**
     * Used after a course is removed: it returns the item to "download" without touching the flag
     * or the persisted entry.
     */
    private void onCheckIncompleted(String courseId) {
        updateCourseDownloadStatusInListItem(courseId, "download");
        resetDownLoadVariables();
        notifyDataSetChanged();
    }

    /**
     * Used by the receivers when this instance enqueued nothing; unlike refreshList, a successful
     * download is marked complete directly, without extraction or a server report.
     */
    private void refreshList2() {
        initDownloadVariables();
        int downloadStatus = getStatus(pendingDownloadId);
        if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
            onDownloadcompleted(pendingCourseId);
            return;
        } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
            updateCourseDownloadStatusInListItem(pendingCourseId, "download");
            this.prefs.savePendingCourseDownloadId("");
        } else if (downloadStatus == DownloadManager.STATUS_PENDING || downloadStatus == DownloadManager.STATUS_RUNNING) {
            MyCoursesFragment.mDownloading = true;
            updateCourseDownloadStatusInListItem(pendingCourseId, "Downloading");
        } else if (downloadStatus == 0) {
            // download no longer known to the download manager
            MyCoursesFragment.mDownloading = false;
            this.prefs.savePendingCourseDownloadId("");
        }
        notifyDataSetChanged();
    }

    /**
     * Reconciles the list with the download manager's state for the persisted download; getStatus
     * returns -1 when nothing is pending, which matches no branch and only redraws.
     */
    public void refreshList() {
        initDownloadVariables();
        int downloadStatus = getStatus(pendingDownloadId);
        if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
            MyCoursesFragment.mDownloading = false;
            // The return skips the redraw here because the background task started by
            // onDownloadSuccess redraws when it completes; the pending entry is cleared so the
            // success is not handled again on the next refresh.
            String savedFilePath = getSavedFilePath(pendingDownloadId);
            onDownloadSuccess(pendingCourseId, savedFilePath);
            this.prefs.savePendingCourseDownloadId("");
            return;
        } else if (downloadStatus == DownloadManager.STATUS_FAILED ||
                downloadStatus == DownloadManager.STATUS_PAUSED) {
            // A paused download is handled like a failed one: partial files are deleted and the
            // course goes back to "download".
            onDownloadFailed(pendingCourseId, getCourseTypeByCourseId(pendingCourseId));
        } else if (downloadStatus == DownloadManager.STATUS_PENDING || downloadStatus == DownloadManager.STATUS_RUNNING) {
            MyCoursesFragment.mDownloading = true;
            updateCourseDownloadStatusInListItem(pendingCourseId, "downloading");
        } else if (downloadStatus == 0) {
            // download no longer known to the download manager
            MyCoursesFragment.mDownloading = false;
            this.prefs.savePendingCourseDownloadId("");
        }
        notifyDataSetChanged();
    }

    /**
     * Answers whether a download blocks a new action. A set flag answers at once; otherwise the
     * persisted entry is loaded and checked, and a failed download, or a pending or running one
     * with an error reason, is cleared so the answer becomes false.
     */
    private boolean checkForCurrentDownLoadProgress(String courseType) {
        if (MyCoursesFragment.mDownloading) return MyCoursesFragment.mDownloading;
        // Reloads from preferences only when the in-memory id or course id is empty, e.g. after
        // the adapter was recreated.
        if (pendingDownloadId == -1L || pendingCourseId.equals("")) initDownloadVariables();
        if (pendingDownloadId > 0 && pendingCourseId.length() > 0) {
            int downloadStatus = getStatus(pendingDownloadId);
            if (downloadStatus == DownloadManager.STATUS_FAILED) {
                MyCoursesFragment.mDownloading = false;
                // The files are deleted with the course type of the tapped item, not of the
                // pending course.
                deleteCourseOnFileSystem(pendingCourseId, courseType);
                this.prefs.savePendingCourseDownloadId("");
                pendingDownloadId = -1L;
                pendingCourseId = "";
            } else if (downloadStatus == DownloadManager.STATUS_PENDING
                    || downloadStatus == DownloadManager.STATUS_RUNNING) {
                String errorMessage = getErrorMessage(pendingDownloadId);
                if (errorMessage.equals("error")) {
                    MyCoursesFragment.mDownloading = false;
                    deleteCourseOnFileSystem(pendingCourseId, courseType);
                    this.prefs.savePendingCourseDownloadId("");
                    pendingDownloadId = -1L;
                    pendingCourseId = "";
                }
            }
        }
        return MyCoursesFragment.mDownloading;
    }

    /**
     * Updates only the first course with that exact id and trims the status, so " remove " is
     * stored as "remove".
     */
    private void updateCourseDownloadStatusInListItem(String courseId, String status) {
        for (BookEntity be : courseList) {
            if (be.getBookId().equals(courseId)) {
                be.setDonloadStatus(status.trim());
                break;
            }
        }
    }

    /**
     * Same as the plain update, but also records the course JSON, so the import path has the same
     * data as a direct download.
     */
    private void updateCourseDownloadStatusInListItem2(String courseId, String status) {
        for (BookEntity be : courseList) {
            if (be.getBookId().equals(courseId)) {
                this.mDownloadingCourseJson = be.getBookJsonObject();
                be.setDonloadStatus(status.trim());
                break;
            }
        }
    }


    /**
     * Stores the picked folder's tree URI as the base path for "sdcard" courses before importing,
     * so later path lookups for that type use it.
     */
    public void processImportedCourse2(final Uri treeUri, final String courseId) {
        updateCourseDownloadStatusInListItem2(courseId, "downloading");
        notifyDataSetChanged();
        prefs.setDownloadedBooksBasePath(treeUri.toString(), "sdcard");
        importCourseInBackground2(courseId, treeUri);
    }

    private void importCourseInBackground2(final String courseId, final Uri sourcePath) {
        new AsyncTask<Void, Integer, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(100); // 100 maximum
                    progressDialog.setProgress(0);
                    progressDialog.setMessage(mContext.getString(R.string.processing));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                // Only checks that the folder holds a matching entry; nothing is copied, and the
                // server report then decides success.
                DocumentFile pickedDir = DocumentFile.fromTreeUri(mContext, sourcePath);
                boolean isFileFound = false;
                DocumentFile fileCheck[] = pickedDir.listFiles();
                if (fileCheck != null) {
                    for (DocumentFile entry : fileCheck) {
                        // Matches by substring, so for id "c12" both "c12.spk" and "c123.spk"
                        // count as found.
                        if (entry.getName().contains(courseId)) {
                            isFileFound = true;
                            break;
                        }
                    }
                }
                if (isFileFound) {
                    return getCourseReportAndUpdateDownloadStatus(courseId);
                } else {
                    return "no_data";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // "no_data" means no matching file; "false" or "" means the server report failed;
                // any other value is the downloaded-courses JSON array from the server.
                if (result.equals("no_data")) {
                    onDownloadFailed(courseId, "sdcard");
                    Utility.alertdialog(MyCourseListAdapter.this.mContext, mContext.getString(R.string.import_course_error),
                            mContext.getString(R.string.import_path_error));
                } else if (!result.equals("false") && !result.equals("")
                        && result.length() > 0) {
                    prefs.updateCourseDownLoadList(courseId);
                    prefs.saveCourseDownloadCountJson(result);
                    onDownloadcompleted(courseId);
                    Utility.alertdialog(MyCourseListAdapter.this.mContext, mContext.getString(R.string.import_successful),
                            mContext.getString(R.string.course_import_success_msg));
                } else {
                    onDownloadFailed(courseId, "sdcard");
                    String messageSt = mContext.getResources().getString(R.string.error_message);
                    Utility.alertdialog(MyCourseListAdapter.this.mContext, mContext.getString(R.string.import_course_error),
                            messageSt);
                }
            }
        }.execute(null, null, null);
    }

    // Extracts the downloaded package into a folder of the same name and deletes the archive
    private void processFiles(final String folderPath) throws IOException {
        // The ZipFile constructor throws before the try block when the file is missing or not a
        // zip archive, so nothing is extracted or deleted then.
        File zipFile = new File(folderPath);
        final ZipFile inputZipFile = new ZipFile(zipFile);
        try {
            // Drops the last four characters, so "/base/42/c7.spk" extracts into "/base/42/c7";
            // the path must end in a four-character extension such as ".spk".
            final String outputPath = folderPath.substring(0, folderPath.length() - 4);
            final File destinationFolder = new File(outputPath);
            Enumeration<? extends ZipEntry> zipEntries = inputZipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry currentZipEntry = zipEntries.nextElement();
                // A failure on one entry is logged and stops extraction, and the error is passed
                // to the caller. The archive is not deleted here in that case.
                try {
                    unzipEntry(inputZipFile, currentZipEntry, destinationFolder, outputPath);
                } catch (Exception io) {
                    io.printStackTrace();
                    throw new IOException(io);
                }
            }
        } finally {
            inputZipFile.close();
        }
        // Runs only after every entry was written, because a failure throws out of the loop before
        // this line.
        zipFile.delete();
    }

    /**
     * mkdirs returning false ends in a RuntimeException, which processFiles catches per entry and
     * rethrows as IOException.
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
     * canonicalPath is the prefix every written file must lie under; a SecurityException or
     * RuntimeException raised here is wrapped into IOException by processFiles.
     */
    private void unzipEntry(ZipFile zipfile, ZipEntry entry, File outputDir, String canonicalPath) throws IOException, java.lang.SecurityException {
        if (entry.isDirectory()) {
            final File newDir = new File(outputDir, entry.getName());
            final String newCanonicalPath = newDir.getCanonicalPath();
            // The entry's canonical path must be the output folder or lie inside it, otherwise the
            // entry could be written outside the extraction folder through ".." segments. The
            // caller passes the folder path with ".spk" removed as the prefix to compare against.
            if (!newCanonicalPath.equals(canonicalPath)
                    && !newCanonicalPath.startsWith(canonicalPath + File.separator)) {
                throw new SecurityException("security exception while unzipping");
            }
            createDir(newDir);
            return;
        }
        final File outputFile = new File(outputDir, entry.getName());
        final String outputFileCanonicalPath = outputFile.getCanonicalPath();
        // A file entry must lie strictly inside the folder, so an entry resolving to the folder
        // itself is rejected as well.
        if (!outputFileCanonicalPath.startsWith(canonicalPath + File.separator)) {
            throw new SecurityException("security exception while unzipping");
        }
        // Archives may list files without their parent directory entries, so the parent is created
        // on demand.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        // Nested finally blocks close the output stream first and the input stream last, even when
        // copying fails.
        final InputStream inputStream = zipfile.getInputStream(entry);
        final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        try {
            final BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            try {
                Utility.CopyStream(bufferedInputStream, outputStream);
            } finally {
                outputStream.close();
            }
        } finally {
            bufferedInputStream.close();
        }
    }

    /**
     * Fetches the course report and stores it, then tells the server the course was downloaded on
     * this device. Returns the server's downloadedCourses array as text, "false" when a request
     * fails, or "" when the report cannot be parsed or the device is offline after a failed first
     * post.
     */
    private String getCourseReportAndUpdateDownloadStatus(String courseId) {
        String message = "";
        // This placeholder response is what gets checked when the request throws, so an exception
        // takes the same branch as any status other than 200.
        ServiceResponse mServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        Map urlParams = new HashMap();
        int statusCode;
        try {
            mServiceResponse = ApiClient.doGetRequest("courses/" + courseId + "/report/get", urlParams);
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        statusCode = mServiceResponse.getStatusCode();
        if (statusCode == 200) {
            try {
                JSONObject courseReport = new JSONObject();
                courseReport.put("course_id", courseId);
                courseReport.put("report", new JSONObject(mServiceResponse.getResponse()));
                prefs.saveCourseReportJsonArray(courseId, courseReport);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The same map, empty for the report request, now carries the device id and model for
            // the post.
            urlParams.put("deviceId", Utility.getDeviceId(this.mContext));
            urlParams.put("model", mApp.getDeviceName());
            try {
                mServiceResponse = ApiClient.doPostRequest("/offline/courses/" + courseId + "/downloaded", urlParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            statusCode = mServiceResponse.getStatusCode();
            if (statusCode == 200) {
                try {
                    JSONObject responseJson = new JSONObject(mServiceResponse.getResponse());
                    JSONArray jMap = responseJson.getJSONArray("downloadedCourses");
                    message = jMap.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A failed post is retried once, and only while a connection is reported; offline,
                // message stays "", which callers also treat as failure.
                if (Utility.isInternetConnected(mContext)) {
                    try {
                        mServiceResponse = ApiClient.doPostRequest("/offline/courses/" + courseId + "/downloaded", urlParams);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    statusCode = mServiceResponse.getStatusCode();
                    if (statusCode == 200) {
                        try {
                            JSONObject responseJson = new JSONObject(mServiceResponse.getResponse());
                            JSONArray jMap = responseJson.getJSONArray("downloadedCourses");
                            message = jMap.toString();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        message = "false";
                    }
                }
            }
        } else {
            message = "false";
        }
        return message;
    }

    /**
     * Extracts the downloaded archive and only then reports to the server; the result string
     * drives the same success and failure handling as the import task.
     */
    private void updateCourseDowloadStatusInBackground(final String courseId,
                                                       final String courseType) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mContext.getString(R.string.processing));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    String zipFileFullPath = "";
                    // Builds base/user/course.spk, e.g. "/x/Download" + "/42/" + "c7.spk", the
                    // same layout onDownloadSuccess derived the base path from.
                    zipFileFullPath = prefs.getDownloadedBooksBasePath(courseType) + File.separator + mApp.getUserId_2() + File.separator + courseId + ".spk";
                    processFiles(zipFileFullPath);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return "false";
                }

                // The server is updated only after extraction succeeds.
                return getCourseReportAndUpdateDownloadStatus(courseId);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Anything other than "false" or "" is taken as the downloaded-courses array; a
                // failure deletes local files, resets the item and shows an error.
                if (!result.equals("false") && !result.equals("")
                        && result.length() > 0) {
                    prefs.updateCourseDownLoadList(courseId);
                    prefs.saveCourseDownloadCountJson(result);
                    onDownloadcompleted(courseId);
                } else {
                    onDownloadFailed(courseId, courseType);
                    String messageSt = mContext.getResources().getString(R.string.error_message);
                    Utility.alertdialog(MyCourseListAdapter.this.mContext, mContext.getString(R.string.download_error),
                            messageSt);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Asks the server to remove the course for this device and user, deletes local files on a 200
     * reply, and on success updates the stored lists and counts.
     */
    private void deleteCourseInBackground(final String courseId, final String courseType) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mContext.getString(R.string.removing_course_from_device));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... arg0) {
                String message = "";
                Map urlParams = new HashMap();
                ServiceResponse mServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                int statusCode;
                // Sends the device id and user id; a failed request keeps the placeholder status,
                // so it takes the retry branch.
                urlParams.put("deviceId", Utility.getDeviceId(mContext));
                urlParams.put("studentUserId", mApp.getUserId_2());

                try {
                    mServiceResponse = ApiClient.doPostRequest("/offline/courses/" + courseId + "/remove", urlParams);
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                statusCode = mServiceResponse.getStatusCode();
                if (statusCode == 200) {
                    try {
                        JSONObject responseJson = new JSONObject(mServiceResponse.getResponse());
                        JSONArray jMap = responseJson.getJSONArray("downloadedCourses");

                        message = jMap.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The server's reply is returned only if the local removal also succeeds; a
                    // reply without downloadedCourses leaves message empty, which onPostExecute
                    // treats as failure.
                    if (removeCourseData(courseId, courseType)) {
                        return message;
                    } else {
                        return "false";
                    }
                } else {
                    // One retry while online; offline after a failed first post, message stays ""
                    // and the removal is reported as an error.
                    if (Utility.isInternetConnected(mContext)) {
                        try {
                            mServiceResponse = ApiClient.doPostRequest("/offline/courses/" + courseId + "/remove", urlParams);
                        } catch (IllegalStateException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        statusCode = mServiceResponse.getStatusCode();
                        if (statusCode == 200) {
                            try {
                                JSONObject responseJson = new JSONObject(mServiceResponse.getResponse());
                                JSONArray jMap = responseJson.getJSONArray("downloadedCourses");
                                message = jMap.toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (removeCourseData(courseId, courseType)) {
                                return message;
                            } else {
                                message = "false";
                            }
                        } else {
                            message = "false";
                        }
                    }

                }
                return message;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Success removes the course from the downloaded list, stores the new counts and
                // puts the item back to "download".
                if (!result.equals("false") && !result.equals("")
                        && result.length() > 0) {
                    prefs.removeCourseFromDownloadedCourseList(courseId);
                    prefs.saveCourseDownloadCountJson(result);
                    onCheckIncompleted(courseId);
                    Toast.makeText(mContext, mContext.getString(R.string.course_removed_from_device),
                            Toast.LENGTH_LONG).show();
                } else {
                    String messageSt = mContext.getResources().getString(R.string.error_message);
                    Toast.makeText(mContext, messageSt, Toast.LENGTH_LONG)
                            .show();
                }
            } //onPostExecute

            // Folder-imported courses have no files under the app's base path, so they count as
            // removed without deleting anything.
            private boolean removeCourseData(String id, String type) {
                boolean flag = false;

                if (type.equalsIgnoreCase("sdcard")) {
                    flag = true;
                } else {
                    boolean isCourseRemovedFromDevice = deleteCourseOnFileSystem(id, type);
                    if (isCourseRemovedFromDevice) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                }
                return flag;
            }
        }.execute(null, null, null);
    }

    /**
     * Returns true for "sdcard" courses, and otherwise only when the extracted folder existed; the
     * partial archive is deleted regardless, and nothing is deleted when no base path is saved.
     */
    private boolean deleteCourseOnFileSystem(String courseId, String courseType) {
        boolean isCourseRemovedFromDevice = false;

        if (courseType.equalsIgnoreCase("sdcard")) {
            isCourseRemovedFromDevice = true;
        } else {
            // Always uses the default base path, whatever the course type passed in.
            String basePath = this.prefs.getDownloadedBooksBasePath("");
            if (basePath.length() > 0) {
                String fullPath = basePath + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + courseId;
                File file = new File(fullPath);
                // The extracted course is a folder, and an unfinished download leaves <id>.spk.
                FileUtils.deleteQuietly(new File(fullPath + ".spk"));
                if (file.exists()) {
                    FileUtils.deleteQuietly(file);
                    isCourseRemovedFromDevice = true;
                }
            }
        }
        return isCourseRemovedFromDevice;
    }

    /**
     * Clears the in-memory download state only; downloadReferenceId, updateInProgressCourseId, the
     * static flag and the persisted entry are left to the callers.
     */
    private void resetDownLoadVariables() {
        pendingCourseId = "";
        pendingDownloadId = -1L;
        downloadingCourseId = "";
        mDownloadingCourseJson = "";
    }

    /**
     * Restores the pending download from preferences; an empty entry means nothing is in flight,
     * so the shared flag is cleared, and unparseable JSON leaves the fields unchanged.
     */
    private void initDownloadVariables() {
        String data = prefs.getPendingCourseDownloadId();
        if (data.length() > 0) {
            try {
                JSONObject json = new JSONObject(data);
                // The id is read back as a string and parsed, matching savePendingDownloadId,
                // which stores it as text.
                pendingDownloadId = Long.parseLong(json
                        .getString("download_id"));
                pendingCourseId = json.getString("course_id");
                mDownloadingCourseJson = json.getString("course_json");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            MyCoursesFragment.mDownloading = false;
        }

    }

    /**
     * Writes course id, download id and course JSON as one JSON string; when no JSON was captured
     * yet it is taken from the matching list entry.
     */
    private void savePendingDownloadId(String courseId, long downloadId) {
        JSONObject json = new JSONObject();
        try {
            json.put("course_id", courseId);
            json.put("download_id", downloadId + "");
            if (mDownloadingCourseJson.equals("")) {
                for (BookEntity be : courseList) {
                    if (be.getBookId().equals(courseId)) {
                        mDownloadingCourseJson = be.getBookJsonObject();
                        break;
                    }
                }
            }

            json.put("course_json", mDownloadingCourseJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.savePendingCourseDownloadId(json.toString());
    }

    /**
     * The folder picking itself is left to the listener.
     */
    private void browseCourseFolder(final BookEntity b) {
        listener.onStartCourseImport(b);
    }


    /**
     * Enqueues the download, sets the in-flight flag and persists the pending entry, so the
     * receivers or a later refreshList can finish the work even after recreation.
     */
    private void onDownLoadStart(BookEntity b) {
        downloadingCourseId = b.getBookId();
        // A new download's success must run extraction again, even for the same course.
        updateInProgressCourseId = "";
        // The request URL carries the device id, organization id, user id and session id as query
        // parameters.
        mDownloadFileUrl = "https://courses.example/readerapi/offline/course/" + downloadingCourseId + "/download?deviceId=" + Utility.getDeviceId(mContext) + "&orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId();
        Uri Download_Uri = Uri.parse(mDownloadFileUrl);
        DownloadManager.Request request = new DownloadManager.Request(
                Download_Uri);

        //Setting title of request
        request.setDescription("").setTitle(b.getTitle());

        // Allowed over both Wi-Fi and mobile data; completion stays in the notification bar, but
        // the file is hidden from the Downloads app.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

        //Displays download progress in notification bar
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(false);
        // Any file left at the course's archive path from an earlier attempt is deleted before the
        // new download starts.
        File destinationFile = new File(prefs.getDownloadedBooksBasePath(b.getCourseType()) + "/" + mApp.getUserId_2().trim() + "/" + downloadingCourseId + ".spk");
        if (destinationFile.exists()) {
            destinationFile.delete();
        }
        request.setMimeType("application/course");
        // Saves under the app's external files dir, in ".Download" or the standard Downloads
        // folder depending on a stored setting, then the user id, as "<course id>.spk".
        request.setDestinationInExternalFilesDir(mContext, (prefs.isNewDownloadPath() ? ".Download" : Environment.DIRECTORY_DOWNLOADS) + "/" + mApp.getUserId_2().trim(), downloadingCourseId + ".spk");

        // enqueue the download
        downloadReferenceId = mDownloadManager.enqueue(request);
        MyCoursesFragment.mDownloading = true;
        Toast.makeText(mContext, mContext.getString(R.string.starting_download), Toast.LENGTH_SHORT).show();

        savePendingDownloadId(downloadingCourseId, downloadReferenceId);
    }

    /**
     * Returns null for an empty id and "" when no entry matches; ids are compared ignoring case,
     * and the loop has no break, so the last match wins.
     */
    private String getCourseTypeByCourseId(String id) {
        if (id.isEmpty()) {
            return null;
        }
        String type = "";
        if (courseList.size() > 0) {
            for (BookEntity temp : courseList) {
                if (temp.getBookId().equalsIgnoreCase(id)) {
                    type = temp.getCourseType();
                }
            }
        }
        return type;
    }

    /**
     * Registers two receivers on the adapter's context; each lasts until unRegisterRecivers is
     * called.
     */
    @SuppressLint("InlinedApi")
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter(
                DownloadManager.ACTION_NOTIFICATION_CLICKED);
        mNotificationClickedReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                // Only reacts when this instance has not enqueued a download, refreshing from the
                // persisted entry; the clicked ids are read but not used.
                if (downloadReferenceId == -1) {
                    refreshList2();
                }
            }
        };
        mContext.registerReceiver(mNotificationClickedReciever, filter);

        IntentFilter filter2 = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        mDownloadCompleteReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Completion broadcasts for other downloads carry a different id and are ignored
                // when this instance has its own reference id.
                long completedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadReferenceId == -1) {
                    refreshList2();
                } else if (downloadReferenceId == completedDownloadId) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(completedDownloadId);
                    Cursor c = mDownloadManager.query(query);
                    // A zero row count means DownloadManager no longer knows this id. The entry is
                    // removed and the item goes back to the "download" state. The cursor is
                    // closed before returning on this path.
                    c.moveToFirst();
                    if (c.getCount() == 0) {
                        c.close();
                        mDownloadManager.remove(downloadReferenceId);
                        updateCourseDownloadStatusInListItem(downloadingCourseId, "download");
                        prefs.savePendingCourseDownloadId("");
                        notifyDataSetChanged();
                        return;
                    }
                    // Reads the status first, then looks for a file path; only when a path is
                    // found does the status decide between success and failure.
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(columnIndex);

                    String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    String filePath = null;
                    if (uriString != null) {
                        Uri fileUri = Uri.parse(uriString);
                        filePath = fileUri.getPath();
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        }
                    }

                    // With no readable path the download counts as failed, even if the status says
                    // it succeeded.
                    if (filePath == null) {
                        String courseType = getCourseTypeByCourseId(downloadingCourseId);
                        onDownloadFailed(downloadingCourseId, courseType);
                        c.close();
                        return;
                    }

                    // Statuses other than success and failure, such as paused, are left alone here
                    // and picked up by a later refreshList.
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            onDownloadSuccess(downloadingCourseId, filePath);
                            prefs.savePendingCourseDownloadId("");
                            break;
                        case DownloadManager.STATUS_FAILED:
                            onDownloadFailed(downloadingCourseId, getCourseTypeByCourseId(downloadingCourseId));
                            break;
                        default:
                            break;
                    }//switch
                    c.close();
                }
            }
        };
        mContext.registerReceiver(mDownloadCompleteReciever, filter2);
    }

    /**
     * Exceptions are swallowed, e.g. when a receiver was never registered; if the first call
     * throws, the second receiver stays registered.
     */
    public void unRegisterRecivers() {
        try {
            mContext.unregisterReceiver(mDownloadCompleteReciever);
            mContext.unregisterReceiver(mNotificationClickedReciever);
        } catch (Exception e) {

        }
    }

    /**
     * Returns -1 for no download, 0 when the download manager has no row or returns no cursor, and
     * otherwise the DownloadManager status constant.
     */
    public int getStatus(long downloadId) {
        if (downloadId == -1) {
            return -1;
        }
        int rtnval;
        Cursor c = null;
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);
        try {
            c = mDownloadManager.query(query);
            if (c == null || !c.moveToFirst()) {
                rtnval = 0;
            } else {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                rtnval = c.getInt(columnIndex);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rtnval;
    } //end of getStatus

    @SuppressLint("InlinedApi")
    public String getSavedFilePath(long downloadId) {
        if (downloadId == -1) return "";
        String rtnval = "";
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);
        Cursor c = null;
        try {
            c = mDownloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                String v = c
                        .getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                Uri contentUri = Uri.parse(v);
                rtnval = contentUri.getPath();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rtnval;
    } //end of getSavedFilePath

    /**
     * Treats DownloadManager reason codes 1006 to 1009 as fatal for a download still reported as
     * pending or running, and returns "error" for them. Any other reason, a missing row or a null
     * cursor gives "". The cursor is closed on every path here.
     */
    private String getErrorMessage(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);
        Cursor c = mDownloadManager.query(query);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // The reason column is read, not the status; the switch only names which
                    // reason values count as fatal.
                    int col = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int status = c.getInt(col);
                    switch (status) {
                        case 1006:
                            return "error";
                        case 1007:
                            return "error";
                        case 1008:
                            return "error";
                        case 1009:
                            return "error";
                        default:
                            break;
                    }
                }
            } finally {
                c.close();
            }
        }
        return "";
    } //end of getErrorMessage

    /**
     * Callbacks the host supplies: item taps, the start of a folder import, and archiving or
     * unarchiving with the book id and list position.
     */
    public interface OnItemClickListener {
        void onItemClick(BookEntity item);

        void onStartCourseImport(BookEntity book);

        void archiveCourse(String bookId, int index);

        void unArchiveCourse(String bookId, int index);
    }
}
