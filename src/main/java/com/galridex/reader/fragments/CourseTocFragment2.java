/*
 * Shows a course's table of contents as a multi-level list and opens each tapped item by its type.
 * Supported types are PDFs, videos and audio, live classes, assessments, web-rendered items,
 * discussions and assignments. onCreateView keeps the argument bundle, and onActivityCreated turns
 * it into two lists: a flat one used for navigation and lookups, and the top-level one given to
 * CourseTocItemAdapter2. Taps from the adapter, and next/previous requests from CourseTocActivity,
 * both end in onItemClick. onItemClick either starts an activity directly or runs an AsyncTask
 * that fetches details first. The PDF path shares mutable fields (pass, filePath, allowDownload,
 * allowWaterMark, currentItem, currentIndex, downloadReferenceId) between openPdf, downloadFile,
 * the download-complete receiver and startCoursePdfPlayerActivity.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.multilevelview.MultiLevelRecyclerView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.CourseAssignmentActivity;
import com.galridex.reader.activity.CourseDiscussionItemActivity;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.activity.YouTubePlayerActivity;
import com.galridex.reader.adapters.CourseTocItemAdapter2;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the adapter's click listener and as the host activity's CourseListener. It is
 * registered with the activity through setListener in onActivityCreated, so the activity's
 * callbacks only reach it after that point.
 */
public class CourseTocFragment2 extends Fragment implements CourseTocItemAdapter2.OnItemClickListener, CourseTocActivity.CourseListener {

    private String mCourseID;
    private String mCourseType;
    private MultiLevelRecyclerView mCourseTocRecyclerView;
    private CourseTocItemAdapter2 mAdapter;
    private Context mContext;
    /**
     * mTocItemsOriginal is the top-level list exactly as passed in TOC_ITEMS. mTocItems is the
     * flattened copy, where each parent is followed by its direct children. Index-based
     * next/previous navigation works only on the flat list.
     */
    public List<CourseTocEntity> mTocItems, mTocItemsOriginal;
    /**
     * isItemDownloadable comes straight from the arguments. isDownloaded and isControlledFlow are
     * forced to false for sample courses, whatever the bundle holds.
     */
    private boolean isItemDownloadable, isDownloaded, isControlledFlow;
    /**
     * mProgressBar is the card that holds the progress label. openPdf and showProgressContainer
     * show it. mProgressBar2 is a separate spinner, used only by CheckForAttemptedTestTask.
     */
    private CardView mProgressBar;
    private ProgressBar mProgressBar2;
    private TextView mProgressDialogText;
    private ApplicationLevel mApp;
    /**
     * Starts as an empty string so startsWith in initDecryptManager has a value before arguments
     * are read. onActivityCreated overwrites it with COURSE_PATH.
     */
    private String mCoursePath = "";
    private SessionUtility mPrefs;
    /**
     * Both task fields hold the most recently started task, so that a new request can cancel the
     * previous one first.
     */
    private CheckForAttemptedTestTask mTestLoader;
    private LoadAssessmentTask mLoadAssessmentTask;
    /**
     * Item ids that a sample course may open. Any other non-label item shows the no-preview toast.
     */
    private ArrayList<String> mSampleSectionIds = new ArrayList<>();
    public boolean isSample = false;
    /**
     * The initializer only matters when no argument bundle exists. With arguments present, a
     * missing ALLOW_DISCUSSION key yields false.
     */
    private boolean allowDiscussions = true;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        // The fragment must be hosted by CourseTocActivity: any other host makes this cast throw
        // ClassCastException. mActivity is needed by onActivityCreated, onItemClick and
        // requestPermission.
        mActivity = (CourseTocActivity) mContext;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.course_toc_fragment2, container, false);

        mCourseTocRecyclerView = view.findViewById(R.id.course_item_list);
        mProgressBar = view.findViewById(R.id.progress_bar_container);
        mProgressBar2 = view.findViewById(R.id.progress_bar2);
        mProgressDialogText = view.findViewById(R.id.progress_label);
        // The progress card starts hidden and the list visible. openPdf shows the card again while
        // it resolves a PDF.
        mProgressBar.setVisibility(View.GONE);
        mCourseTocRecyclerView.setVisibility(View.VISIBLE);

        mCourseTocRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        // The bundle is only stored here. It is read in onActivityCreated, which runs after the
        // view exists, so the adapter can be bound to the list found above.
        args = getArguments();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        // nextEntity ends up as the first top-level entry that is new itself or has a new child.
        // The list is scrolled to it later.
        CourseTocEntity nextEntity = null;

        // parentScrollRequired becomes true only when the new item found is a child, so moveToItem
        // knows the target lies under its parent row.
        boolean parentScrollRequired = false;
        if (args != null) {
            mCourseID = args.getString("COURSE_ID");
            mCourseType = args.getString("COURSE_TYPE");
            isItemDownloadable = args.getBoolean("IS_ITEM_DOWNLOADABLE");
            isSample = args.getBoolean("IS_SAMPLE", false);
            allowDiscussions = args.getBoolean("ALLOW_DISCUSSION", false);

            // A sample course never uses controlled flow or local content. The previewable ids
            // arrive as a JSON array string in SAMPLE_SECTIONS.
            if (isSample) {
                isControlledFlow = false;
                isDownloaded = false;
                try {
                    // If the string fails to parse, the JSONException is only logged and the id
                    // list stays empty. Every non-label item then shows the no-preview toast.
                    JSONArray array = new JSONArray(args.getString("SAMPLE_SECTIONS"));
                    if (array.length() > 0) {
                        for (int x = 0; x < array.length(); x++) {
                            mSampleSectionIds.add(array.getString(x));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Only non-sample courses read these two flags. IS_DOWNLOADED has no explicit
                // default, so a missing key means false.
                isControlledFlow = args.getBoolean("IS_CONTROLLED_FLOW",false);
                isDownloaded = args.getBoolean("IS_DOWNLOADED");
            }
            mCoursePath = args.getString("COURSE_PATH");
            // The decrypt manager is built up front only for a fully downloaded course. openPdf
            // and startCourseVideo build it lazily for items that were downloaded one by one.
            if (isDownloaded) {
                initDecryptManager();
            }

            // TOC_ITEMS must be present: the loop below calls size() on this list without a null
            // check.
            mTocItemsOriginal = (ArrayList<CourseTocEntity>) args.getSerializable("TOC_ITEMS");

            // Flattening example: top-level [A with children a1 and a2, B] becomes [A, a1, a2, B].
            // Only one level of children is copied, so grandchildren do not appear in the flat
            // list.
            mTocItems = new ArrayList<>();

            for (int x = 0; x < mTocItemsOriginal.size(); x++) {
                CourseTocEntity entity = mTocItemsOriginal.get(x);

                mTocItems.add(entity);

                // The first new top-level item wins, and later new items are ignored because
                // nextEntity is no longer null.
                if (nextEntity == null) {
                    if (entity.isNewItem()) {
                        nextEntity = mTocItemsOriginal.get(x);
                    }
                }
                if (entity.hasChildren()) {
                    List<CourseTocEntity> children = entity.getChildren();
                    for (int y = 0; y < children.size(); y++) {
                        CourseTocEntity entityChild = children.get(y);
                        mTocItems.add(entityChild);

                        // A new child item scrolls to its parent
                        if (nextEntity == null) {
                            if (entityChild.isNewItem()) {
                                // The scroll target is the parent at index x, not the child. For
                                // [A(a1 new), B new], nextEntity is A with parentScrollRequired
                                // true, even though B is also new.
                                nextEntity = mTocItemsOriginal.get(x);
                                parentScrollRequired = true;
                            }
                        }

                    }
                }

            }
        }
        mPrefs = SessionUtility.getInstance(mContext);

        // mActivity must already be set by onAttach. From here on the activity can call
        // openCourseItem, createCourseTocJson and the other listener methods.
        mActivity.setListener(this);
        // The adapter variant is chosen in order. Sample courses get the previewable ids.
        // Otherwise the final flag is true when items are downloadable and
        // Utility.isIndivisualItemDownload accepts the course type, or when the packageName string
        // resource contains a fixed substring. Every variant receives the top-level list, not the
        // flattened one.
        if (isSample) {
            mAdapter = new CourseTocItemAdapter2(mContext, mCourseID, mTocItemsOriginal, this, isControlledFlow, mSampleSectionIds, mCourseTocRecyclerView);
        } else if ((isItemDownloadable && Utility.isIndivisualItemDownload(mCourseType)) || getResources().getString(R.string.packageName).contains("northwind")) {
            mAdapter = new CourseTocItemAdapter2(mContext, mCourseID, mTocItemsOriginal, this,isControlledFlow, mCourseTocRecyclerView, true);
        } else {
            mAdapter = new CourseTocItemAdapter2(mContext, mCourseID, mTocItemsOriginal, this,isControlledFlow, mCourseTocRecyclerView, false);
        }

        mCourseTocRecyclerView.setAdapter(mAdapter);
        // Tapping a row does not toggle it through the list widget. Taps are routed to onItemClick
        // through the adapter's listener instead.
        mCourseTocRecyclerView.setToggleItemOnClick(false);
        mCourseTocRecyclerView.setAccordion(false);

        // When nothing is new, openTill(0) is used. A toast appears only if moveToItem reports
        // that it actually scrolled.
        if (nextEntity != null) {
            boolean scrolled = mCourseTocRecyclerView.moveToItem(nextEntity,parentScrollRequired);
            if (scrolled){
                Toast.makeText(mContext,"Scroll down to view updated course items.",Toast.LENGTH_LONG).show();
            }
        } else {
            mCourseTocRecyclerView.openTill(0);
        }

        // The download-complete receiver is registered once here and unregistered in onDestroy.
        // Its lifetime therefore spans the whole fragment instance, not just the visible period.
        mAdapter.refreshList();
        registerReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter is null until onActivityCreated has run, hence the check. On later resumes,
        // such as returning from an opened item, the list is redrawn.
        if (mAdapter != null) {
            mAdapter.refreshList();
        }
    }

    @Override
    public void onStart() {
        // The adapter's own receivers follow the start/stop cycle and are skipped for sample
        // courses. The fragment's download receiver follows onActivityCreated/onDestroy instead.
        if (!isSample) {
            if (mAdapter != null) {
                mAdapter.registerReceiver();
            }
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (!isSample) {
            if (mAdapter != null) {
                mAdapter.unRegisterRecivers();
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // cancel(true) asks the running assessment loader to stop, so its work is abandoned when
        // the view goes away.
        if (mLoadAssessmentTask != null) {
            mLoadAssessmentTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Uses the fragment's own unRegisterRecivers, which ignores failures such as the receiver
        // never having been registered.
        unRegisterRecivers();
        super.onDestroy();
    }

    private void showLockedItemMessage() {
        Toast.makeText(mContext, getString(R.string.locked_item_msg), Toast.LENGTH_LONG).show();
    }

    private void showNoPreviewMessage() {
        Toast.makeText(mContext, getString(R.string.no_preview_msg), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void openCourseItem(String itemId, String postFix, boolean markCompleted) {

        // mTocItems is null until onActivityCreated has run with arguments, so an early call does
        // nothing.
        if (mTocItems == null) {
            return;
        }

        String pos = "";
        CourseTocEntity entity = null;

        if (markCompleted) {
            // Marks the item completed and enabled, then enables the next non-label row so
            // controlled flow unlocks it. For [X, label L, Y], completing X skips L and enables Y.
            // If X is the last row, index stays at x and X itself is enabled again.
            for (int x = 0; x < mTocItems.size(); x++) {
                CourseTocEntity entity1 = mTocItems.get(x);
                if (entity1.getId().equals(itemId)) {
                    entity1.setCompleted(true);
                    entity1.setEnabled(true);
                    int index = x;
                    // The loop stops at the first non-label after x. If only labels follow, it
                    // stops on the final row even though that row is a label.
                    while (index < mTocItems.size() - 1) {
                        index++;
                        if (!mTocItems.get(index).getType().equalsIgnoreCase("label")) {
                            break;
                        }
                    }
                    mTocItems.get(index).setEnabled(true);
                    break;
                }
            }
        }

        int index = 0;

        // The second pass finds itemId again and steps over label rows in the chosen direction.
        // Example: in [A, L, B], "next" from A moves index 1 to L, then 2 to B. B is the last row,
        // so pos becomes "last".
        for (int x = 0; x < mTocItems.size(); x++) {
            entity = mTocItems.get(x);
            if (entity.getId().equals(itemId)) {
                if (postFix.equals("next")) {
                    // Asking for the next item from the last row, or the previous item from row 0,
                    // returns without opening anything.
                    if (x == mTocItems.size() - 1) {
                        return;
                    }
                    index = x;
                    while (index < mTocItems.size() - 1) {
                        index++;
                        if (!mTocItems.get(index).getType().equalsIgnoreCase("label")) {
                            break;
                        }
                    }
                    if (index == mTocItems.size() - 1) {
                        pos = "last";
                    }
                    entity = mTocItems.get(index);
                } else {
                    if (x == 0) {
                        return;
                    }
                    index = x;
                    while (index > 0) {
                        index--;
                        if (!mTocItems.get(index).getType().equalsIgnoreCase("label")) {
                            break;
                        }
                    }
                    // pos tells the opened screen it is at an edge of the list. It stays an empty
                    // string when the target is in the middle.
                    if (index == 0) {
                        pos = "first";
                    }
                    entity = mTocItems.get(index);
                }
                break;
            }
        }

        // entity is null only when mTocItems is empty. A label reached here is dropped by
        // onItemClick's first check.
        if (entity != null) {
            onItemClick(entity, pos);
        }
    }

    @Override
    public void onItemClick(CourseTocEntity item, String index) {
        // Label rows are section headings and never open.
        if (item.getType().equalsIgnoreCase("label")) {
            return;
        }
        if (isSample && !mSampleSectionIds.contains(item.getId())) {
            showNoPreviewMessage();
            return;
        }

        if (isControlledFlow && !item.isEnabled()){
            showLockedItemMessage();
            return;
        }

        // Content scheduling is decided by the activity, which also builds the toast for the
        // locked item.
        if (mActivity.isContentScheduling() && item.isLocked()){
            mActivity.showContentSchedulingToast(item);
            return;
        }


        // Type comparisons for pdf, liveclass, video, audio, assessment, livetest and assignment
        // are case-sensitive. The discussion and web-rendered types are matched ignoring case.
        if (item.getType().equals("pdf")) {
            if (isItemDownloadable) {
                // While a per-item download is running, taps are ignored. An item not yet
                // downloaded is handed to the adapter, which starts its download instead of
                // opening it.
                if (item.getDonloadStatus().equalsIgnoreCase("downloading")) {
                    return;
                }
                if (isDownloaded || item.getDonloadStatus().equalsIgnoreCase("downloaded")) {
                    openPdf(item, index);
                } else {
                    mAdapter.handleDownloadItemClick(item);
                }
            } else {
                // Items that cannot be downloaded always go to openPdf, which fetches the PDF
                // address from the server.
                openPdf(item, index);
            }

        } else if (item.getType().equals("liveclass")) {
            startLiveVideo(item.getId(), item.getTitle());
        } else if (item.getType().equals("video") || item.getType().equals("audio")) {
            // The item's download status and video type let startCourseVideo play local content
            // without a network call. The seek position resumes playback.
            startCourseVideo(item.getId(), item.getDonloadStatus(), item.getVideoType(), item.getTitle(), item.getVideoSeekPosition(), item.isCompleted());
        } else if (item.getType().equals("assessment") || item.getType().equals("livetest")) {

            if (isSample) {
                showNoPreviewMessage();
                return;
            }

            // In controlled flow a completed assessment goes straight to its analytics.
            // Re-attempting is then not offered from this tap.
            if (isControlledFlow && item.isCompleted()){
                startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), index,item.isCompleted());
            } else if (Utility.isInternetConnected(mContext)) {
                // Live tests load immediately. Ordinary assessments first check previous attempts
                // through CheckForAttemptedTestTask.
                if (item.getType().equals("livetest")) {
                    loadTest(item.getTitle(), item.getId(), index, item.isCompleted());
                } else {
                    checkForAttemptedTest(item,index);
                }
            }  else {
                Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        } else if (item.getType().equalsIgnoreCase("startdiscussion") || item.getType().equalsIgnoreCase("replydiscussion")) {
            if (isSample) {
                showNoPreviewMessage();
                return;
            }
            // Discussions need a connection. Offline, a toast appears only for a downloaded
            // course; otherwise the tap has no visible effect.
            if (Utility.isInternetConnected(mContext)) {
                Intent intent = new Intent(mContext, CourseDiscussionItemActivity.class);
                intent.putExtra("IS_DOWNLOADED", isDownloaded);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("ITEM", item);
                intent.putExtra("INDEX",index);
                startActivity(intent);
            } else {
                if (isDownloaded) {
                    Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (item.getType().equalsIgnoreCase("article") || item.getType().equalsIgnoreCase("activity") ||
                item.getType().equalsIgnoreCase("form") || item.getType().equalsIgnoreCase("scorm")) {
            Intent intent = new Intent(mContext, WebviewActivity.class);
            intent.putExtra("TITLE", item.getTitle());
            intent.putExtra("IS_DOWNLOADED", isDownloaded);
            // A downloaded course gets an empty URL and IS_DOWNLOADED true. WebviewActivity then
            // works without a server address.
            if (isDownloaded) {
                intent.putExtra("URL", "");
            } else {
                // Online, the URL carries the session id, user id and organisation id as query
                // parameters. SCORM items use the render path with a mobile flag; the other three
                // types use the article get path.
                if (item.getType().equalsIgnoreCase("scorm")) {
                    intent.putExtra("URL", ApiClient.getRootUrl() + "courses/" + mCourseID + "/scorms/" + item.getId() + "/render/index.html?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile");
                } else {
                    intent.putExtra("URL", ApiClient.getRootUrl() + "courses/" + mCourseID + "/articles/" + item.getId() + "/get?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId());
                }
            }
            intent.putExtra("ITEM_ID", item.getId());
            intent.putExtra("ITEM_TYPE", item.getType());
            // Only activity items carry their JSON payload to the web view.
            if (item.getType().equalsIgnoreCase("activity")) {
                intent.putExtra("ACTIVITY_DATA", item.getActivityDataJson());
            }
            intent.putExtra("COURSE_ID", mCourseID);
            intent.putExtra("COURSE_TYPE", mCourseType);
            intent.putExtra("INDEX", index);
            intent.putExtra("IS_SAMPLE", isSample);
            intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
            intent.putExtra("IS_COMPLETED", item.isCompleted());

            startActivity(intent);
        } else if (item.getType().equals("assignment")) {
            Intent intent = new Intent(mContext, CourseAssignmentActivity.class);
            intent.putExtra("TITLE", item.getTitle());
            intent.putExtra("IS_DOWNLOADED", isDownloaded);
            intent.putExtra("ITEM_ID", item.getId());
            intent.putExtra("ITEM_TYPE", item.getType());
            intent.putExtra("COURSE_ID", mCourseID);
            intent.putExtra("COURSE_TYPE", mCourseType);
            intent.putExtra("INDEX", index);
            intent.putExtra("IS_SAMPLE", isSample);
            startActivity(intent);
        } else {
            Toast.makeText(mContext, getString(R.string.item_not_supported_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * mDownloadManager is set by downloadFile and read by the receiver. A download-complete
     * broadcast arrives only after downloadFile has enqueued something, so the receiver does not
     * read it before then.
     */
    private DownloadManager mDownloadManager;
    private BroadcastReceiver mDownloadCompleteReciever;

    @Override
    public void updateItemDownloadStatusInListItem(String itemId, String status) {

    }

    @Override
    public void createCourseTocJson(File file, String fileName) throws JSONException {
        JSONObject courseJson = new JSONObject();
        for (CourseTocEntity entity : mTocItems) {
            courseJson.put(entity.getId(), "download");
            if (entity.hasChildren()) {
                List<CourseTocEntity> children = entity.getChildren();
                for (CourseTocEntity item : children) {
                    courseJson.put(item.getId(), "download");
                }
            }
        }
        // A write failure is only logged. The course details are still fetched and saved next to
        // it as course_toc.json.
        try {
            FileUtils.writeStringToFile(new File(file, fileName), courseJson.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        saveCourseTocResponseJsonInBackground(file);
    }

    @Override
    public void showProgressContainer(String requiredText) {
        // The label is set before the card is shown, so an old text never flashes.
        mProgressDialogText.setText(requiredText);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressContainer() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void refreshCoursePath(String path) {
        // Only the next initDecryptManager call uses the new path. A decrypt manager that already
        // exists is kept as it is.
        mCoursePath = path;
    }

    @Override
    public String getCourseMetaData(String itemId, String title, String type) {
        JSONObject courseMetaData = new JSONObject();
        try {
            courseMetaData.put("COURSE_ID", mCourseID);
            courseMetaData.put("COURSE_TYPE", mCourseType);
            courseMetaData.put("COURSE_PATH", mCoursePath);
            courseMetaData.put("PATH", filePath);
            courseMetaData.put("ITEM_TITLE", title);
            courseMetaData.put("ITEM_ID", itemId);
            courseMetaData.put("ITEM_TYPE", type);
            courseMetaData.put("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
            courseMetaData.put("IS_DOWNLOADED", this.isDownloaded);
            if (type.equalsIgnoreCase("pdf")) {
                courseMetaData.put("ALLOW_DOWNLOAD", allowDownload);
                courseMetaData.put("ALLOW_WATER_MARK", allowWaterMark);
                courseMetaData.put("PASS", pass);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return courseMetaData.toString();
    }

    @Override
    public boolean isItemPdf(String itemId) {
        // Ids match ignoring case. The search stops at the first match, whether on a row or among
        // a row's children. An unknown id, or a match that is not a PDF, returns false.
        boolean isPdf = false, break_=false;
        for (CourseTocEntity entity:mTocItems) {
            if (entity.getId().equalsIgnoreCase(itemId)){
                if (entity.getType().equalsIgnoreCase("pdf")){
                    isPdf = true;
                }
                break_ = true;
            }
            // Children are scanned under each parent as well. A child found there sets break_, so
            // the outer loop stops after this row.
            if (entity.hasChildren()){
                for(CourseTocEntity item:entity.getChildren()){
                    if (item.getId().equalsIgnoreCase(itemId)){
                        break_ = true;
                        if (item.getType().equalsIgnoreCase("pdf")){
                            isPdf=true;
                        }
                        break;
                    }
                }
            }
            if (break_) break;
        }
        return isPdf;
    }

    @Override
    public boolean checkIfCourseHasItemById(String itemId) {
        // Returns true as soon as itemId matches a row or a child of a row, ignoring case.
        // Otherwise it returns false, including for an empty list.
        boolean flag=false, break_=false;
        for (CourseTocEntity entity:mTocItems){
            if (entity.getId().equalsIgnoreCase(itemId)){
                flag = true;
                break;
            }
            if (entity.hasChildren()){
                for (CourseTocEntity item:entity.getChildren()){
                    if (item.getId().equalsIgnoreCase(itemId)){
                        flag = true;
                        break_ = true;
                        break;
                    }
                }
                if (break_) break;
            }
        }
        return flag;
    }

    private void saveCourseTocResponseJsonInBackground(final File file) {
        // Runs on the shared thread pool and is not tied to the fragment lifecycle, so the file
        // may be written after the fragment is gone.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> headerMap = new HashMap<>();

                try {
                    response = ApiClient.doGetRequest("courses/" + mCourseID + "/get", headerMap, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If the request throws, the response created above is the one checked here. An
                // auth-token mismatch ends the task without writing anything.
                if (response.getResponse().equals("Auth token do not match")) {
                    return null;
                }

                // The raw response body is stored only on status 200. Any other status leaves an
                // older course_toc.json untouched.
                if (response.getStatusCode() == 200) {
                    try {
                        FileUtils.writeStringToFile(new File(file, "course_toc.json"), response.getResponse());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void requestPermission() {
        // The explanation dialog cannot be dismissed by tapping outside. OK asks for both
        // permissions with request code 1 through the host activity, so the result reaches the
        // activity rather than this fragment. Cancel just closes the dialog.
        final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE};
        new AlertDialog.Builder(mContext)
                .setMessage(mContext.getString(R.string.permission_alert))
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        ActivityCompat.requestPermissions(mActivity, PERMISSIONS, 1);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    public static boolean mDownloading = false;
    /**
     * -1 means no PDF download from this fragment is pending. The receiver ignores every broadcast
     * while it holds that value.
     */
    long downloadReferenceId = -1;
    /**
     * These four fields describe the PDF being opened. openPdf fills them (and the receiver fills
     * filePath) before startCoursePdfPlayerActivity and getCourseMetaData read them.
     */
    String pass = "";
    String filePath = "";
    boolean allowDownload = false;
    boolean allowWaterMark = false;

    /**
     * A null or empty url, for example when getBookUrl failed, returns quietly. The progress bar
     * shown by openPdf then stays visible.
     */
    private void downloadFile(String url, String title, String id, String postFix) throws IllegalStateException {

        if (url == null || url.isEmpty()) {
            return;
        }

        Uri uri = Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("").setTitle(title);
        // The metadata is saved before the request is queued, so a record for the item id already
        // exists when the download finishes.
        mPrefs.saveDownloadMetaData(id, getCourseMetaData(id, title, "pdf"));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setMimeType("application/pdf");
        // Writes to the app's external files directory under .Download/<userId>/<id><postFix>.
        // Example: id "p1" with postFix ".pdf" ends in .Download/<userId>/p1.pdf. This matches the
        // path openPdf later probes through the saved base path.
        request.setDestinationInExternalFilesDir(mContext, ".Download/" + mApp.getUserId_2(), id + postFix);
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // Only the most recent id is kept. If a second PDF is queued before the first finishes,
        // the first one's broadcast no longer matches and is ignored.
        downloadReferenceId = mDownloadManager.enqueue(request);
    }

    /**
     * Saved by openPdf just before a download starts. The receiver needs them to open the viewer
     * once the file has arrived.
     */
    CourseTocEntity currentItem;
    String currentIndex;

    private void openPdf(final CourseTocEntity item, final String index) {
        // Runs on AsyncTask's default serial executor. doInBackground returns a status word that
        // onPostExecute turns into an action. "true" opens the viewer, "download" queues a
        // download, and "re-download" restarts a missing local file. "no_internet" shows a toast,
        // and any other value shows the generic error.
        new AsyncTask<Void, Void, String>() {
            String url = null;
            // postFix may switch to "_open_book.pdf" in doInBackground. downloadFile then uses the
            // same suffix, so the saved file name and the later lookup agree.
            String postFix = ".pdf";


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The progress card stays up until onPostExecute hides it. For a started download,
                // the receiver hides it on success.
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... voids) {

                String result = "true";

                // Local PDFs take their password, permissions and path from the decrypt manager.
                // If the file is gone from disk, the result is "re-download" instead of an open.
                if (isDownloaded || item.getDonloadStatus().equalsIgnoreCase("downloaded")) {
                    if (mDecryptManager == null) {
                        initDecryptManager();
                    }
                    pass = mDecryptManager.getPdfPasswordById(item.getId());
                    allowDownload = mDecryptManager.isAllowDownLoad(item.getId());
                    allowWaterMark = mDecryptManager.isAllowWaterMark(item.getId());
                    filePath = mDecryptManager.getPdfFilePathById(item.getId());
                    if (!new File(filePath).exists()) {
                        return "re-download";
                    }

                } else {
                    if (Utility.isInternetConnected(mContext)) {

                        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                        Map<String, String> headerMap = new HashMap<>();

                        try {
                            // Sample courses use the preview endpoint without an auth token.
                            // Everyone else uses the regular endpoint with a token.
                            String apiEndPoint = "v1/courses/" + mCourseID + "/pdfs/" + item.getId() + "/get";
                            boolean tokenReuired = true;
                            if (isSample) {
                                apiEndPoint = "v1/preview/courses/" + mCourseID + "/pdfs/" + item.getId() + "/get";
                                tokenReuired = false;
                            }
                            response = ApiClient.doGetRequest(apiEndPoint, headerMap, tokenReuired);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The auth-mismatch word has no branch of its own in onPostExecute, so it
                        // ends in the generic error toast.
                        if (response.getResponse().equals("Auth token do not match")) {
                            result = "Auth token do not match";
                            return result;
                        }

                        if (response.getStatusCode() == 200) {
                            try {
                                JSONObject object = new JSONObject(response.getResponse());
                                // "url" is required and the rest are optional. A missing "url"
                                // throws, and the JSONException leaves the remaining fields
                                // unread. When present, "p" is turned into the viewer password by
                                // the decrypt manager's getVimeoTocken.
                                url = object.getString("url");
                                if (object.has("allowDownload")) {
                                    allowDownload = object.getBoolean("allowDownload");
                                }
                                if (object.has("allowWatermark")) {
                                    allowWaterMark = object.getBoolean("allowWatermark");
                                }
                                if (object.has("p")) {
                                    if (mDecryptManager == null) {
                                        initDecryptManager();
                                    }
                                    pass = mDecryptManager.getVimeoTocken(object.getString("p"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Looks for a copy saved earlier under <base>/<userId>/<itemId>.pdf.
                            // Example: base /b, user u7, item p1 gives /b/u7/p1.pdf. If that file
                            // is missing and downloading is allowed, the _open_book variant is
                            // tried. If that is missing too, the URL is replaced by the download
                            // endpoint's address.
                            boolean filePresent = false;

                            if (mPrefs.getDownloadedBooksBasePath(mCourseType).length() > 0) {
                                File file = new File(mPrefs.getDownloadedBooksBasePath(mCourseType) + "/" + mApp.getUserId_2() + "/" + item.getId() + postFix);

                                if (file.exists()) {
                                    filePresent = true;
                                    filePath = file.getAbsolutePath();

                                } else if (allowDownload) {
                                    postFix = "_open_book.pdf";
                                    file = new File(mPrefs.getDownloadedBooksBasePath(mCourseType) + "/" + mApp.getUserId_2() + "/" + item.getId() + postFix);
                                    if (!file.exists()) {
                                        url = getBookUrl();
                                    } else {
                                        filePath = file.getAbsolutePath();
                                        filePresent = true;
                                    }
                                }
                            } else {
                                // No base path is known until the first successful download
                                // records one. In that case a downloadable PDF always asks for the
                                // download address.
                                if (allowDownload) {
                                    url = getBookUrl();
                                }
                            }

                            // Any case without a local file returns "download". When allowDownload
                            // is false, the PDF is therefore fetched from the address returned by
                            // the get endpoint.
                            if (filePresent) {
                                result = "true";
                            } else {
                                result = "download";
                            }
                        } else {
                            result = "false";
                        }

                    } else {
                        result = "no_internet";
                    }
                }

                return result;
            }

            private String getBookUrl() {
                // Uses the request overload without the token flag. Any failure, or a non-200
                // status, returns an empty string, which downloadFile treats as nothing to fetch.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> headerMap = new HashMap<>();

                try {
                    response = ApiClient.doGetRequest("courses/" + mCourseID + "/pdfs/" + item.getId() + "/download", headerMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject object = new JSONObject(response.getResponse());
                        return object.getString("url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                // Results are dropped if the fragment has left its activity meanwhile, because the
                // toast and activity calls below need a live context.
                if (isAdded() && getActivity() != null) {

                    if (result.equals("download")) {
                        // Remembered before the permission check, so a download that starts later
                        // still knows which item and index to open.
                        currentItem = item;
                        currentIndex = index;
                        final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // Only write access is checked here. requestPermission asks for write
                        // access and phone state, then the user must tap the item again.
                        if (Utility.hasPermissions(mContext, PERMISSIONS)) {
                            try {
                                downloadFile(url, item.getTitle(), item.getId(), postFix);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, mContext.getString(R.string.storage_error), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            requestPermission();
                        }
                    } else if (result.equals("true")) {
                        mProgressBar.setVisibility(View.GONE);
                        startCoursePdfPlayerActivity(item, index);
                    } else if (result.equals("offline")) {
                        mProgressBar.setVisibility(View.GONE);
                    } else if (result.equals("re-download")) {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(mContext, "Downloaded file is missing. We are downloading it again.", Toast.LENGTH_SHORT).show();
                        // Resetting the status before handing the item to the adapter makes it
                        // start a fresh download instead of treating the item as already
                        // downloaded.
                        item.setDonloadStatus("download");
                        mAdapter.handleDownloadItemClick(item);
                    } else if (result.equals("no_internet")) {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute(null, null, null);

    }

    private void startCoursePdfPlayerActivity(CourseTocEntity item, String index) {
        // Reads the shared PDF fields as they stand, so it must run only after openPdf or the
        // download receiver has set them for this item.
        Intent intent = new Intent(mContext, CoursePdfPlayerActivity.class);
        intent.putExtra("TITLE", item.getTitle());
        intent.putExtra("ITEM_ID", item.getId());
        intent.putExtra("IS_DOWNLOADED", isDownloaded);
        intent.putExtra("ALLOW_DOWNLOAD", allowDownload);
        intent.putExtra("ALLOW_WATER_MARK", allowWaterMark);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
        intent.putExtra("PASS", pass);
        intent.putExtra("PATH", filePath);
        intent.putExtra("COURSE_ID", mCourseID);
        intent.putExtra("COURSE_TYPE", mCourseType);
        intent.putExtra("INDEX", index);
        intent.putExtra("IS_SAMPLE", isSample);
        intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
        intent.putExtra("IS_COMPLETED", item.isCompleted());

        startActivity(intent);
    }

    private void startCourseAssessmentAnalyticsActivity(String itemId, String itemTitle, String index,boolean isCompleted) {
        // The connection check comes first, so an offline tap shows a toast even when the fragment
        // is detached.
        if (Utility.isInternetConnected(mContext)) {
            if (isAdded() && getActivity() != null) {
                Intent intent = new Intent(mContext, CourseAssessmentAnalyticsActivity.class);
                intent.putExtra("ASSESSMENT_id", itemId);
                intent.putExtra("ASSESSMENT_TITLE", itemTitle);
                intent.putExtra("IS_COURSE_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_CONTROLLED_FLOW",isControlledFlow);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("INDEX", index);
                intent.putExtra("IS_COMPLETED",isCompleted);
                startActivity(intent);
            }
        } else {
            Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    private void checkForAttemptedTest(CourseTocEntity item,String index) {

        // Cancelling the previous check means a quick second tap replaces the first request
        // instead of stacking two dialogs.
        if (mTestLoader != null) {
            mTestLoader.cancel(true);
        }

        mTestLoader = new CheckForAttemptedTestTask(item,index);
        mTestLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void loadTest(String title, String id, String index, boolean isCompleted) {

        // Only one assessment load is kept. The previous task is cancelled and dropped before a
        // new one is made.
        if (mLoadAssessmentTask != null) {
            mLoadAssessmentTask.cancel(true);
            mLoadAssessmentTask = null;
        }

        // mContext is the host activity, stored in onAttach. A finishing activity gets the error
        // toast instead of a new load.
        if (!((Activity) mContext).isFinishing()) {
            mLoadAssessmentTask = new LoadAssessmentTask(mContext, title, id, mCourseID, mCourseType, false, isDownloaded,false,isControlledFlow,index);
            mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    private void showAlert(String title, String message) {
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(Html.fromHtml(message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    private void startLiveVideo(String itemId, String itemTitle) {
        // Fetches the live-class details and then opens either a YouTube live stream or
        // LiveClassActivity. Runs on the default serial executor.
        new AsyncTask<Void, Void, String>() {

            String streamUrl;
            long timeToLive = 0;
            boolean isLive = false, isStreamEnded = false, isYoutubeLive = false;
            String preLiveMessage, postLiveMessage, startDate;

            @Override
            protected String doInBackground(Void... voids) {

                String result = "true";

                if (Utility.isInternetConnected(mContext)) {

                    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    Map<String, String> headerMap = new HashMap<>();
                    // The chatToken header is sent with value "true" on every live-class request.
                    headerMap.put("chatToken", "true");

                    try {
                        response = ApiClient.doGetRequest("v1/courses/" + mCourseID + "/liveclasses/" + itemId + "/get", headerMap, true);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    // An auth mismatch is reported to onPostExecute, which sends the user to the
                    // login screen.
                    if (response.getResponse().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    }

                    if (response.getStatusCode() == 200) {
                        try {
                            JSONObject object = new JSONObject(response.getResponse());
                            // Live-class details sit under "galridex:resource", while the countdown
                            // and the stream URL come from the top level.
                            JSONObject resource = object.getJSONObject("galridex:resource");
                            String type = resource.optString("galridex:type", "");
                            // A "youtubelive" resource only needs its link. The countdown and
                            // messages are read only for other types, with safe defaults when a
                            // key is missing.
                            if (type.equalsIgnoreCase("youtubelive")) {
                                isYoutubeLive = true;
                                streamUrl = resource.optString("galridex:link", "");
                                result = "true";
                            } else {
                                // Countdown and stream url come from the top level of the response
                                timeToLive = object.optLong("secondsTillLive", 0);
                                streamUrl = object.optString("url", "");
                                preLiveMessage = resource.optString("galridex:preClassMessage", "");
                                postLiveMessage = resource.optString("galridex:postClassMessage", "");
                                // startTime is formatted with the pattern "yyyy-MM-dd HH:mm"
                                // before it is passed on. A missing value is formatted from 0.
                                startDate = Utility.getDateFromTimeInMillies(resource.optLong("galridex:startTime", 0), "yyyy-MM-dd HH:mm");
                                isLive = resource.optBoolean("galridex:isLive", false);
                                isStreamEnded = resource.optBoolean("galridex:streamEnded", false);
                                result = "true";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return "false";
                        }
                    } else {
                        result = "false";
                    }
                } else {
                    result = "no_internet";
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (isAdded() && getActivity() != null) {
                    // Sends the user to login and finishes the host activity. cancel(true) is
                    // called on a task that has already finished its work.
                    if (result.equals("Auth token do not match")) {
                        cancel(true);
                        Utility.startLoginActivity(mContext);
                        getActivity().finish();
                    } else if (result.equals("false")) {
                        Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    } else if (result.equals("no_internet")) {
                        Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    } else if (result.equals("true")) {
                        if (isYoutubeLive) {
                            // A YouTube live stream leaves the app through watchYoutubeVideo, with
                            // the activity as context.
                            watchYoutubeVideo(getActivity(), streamUrl);
                        } else {
                            startLiveClassActivity();
                        }
                    }
                }
            }

            void startLiveClassActivity() {
                // Sends every field gathered in doInBackground. The countdown, live flags and
                // messages let LiveClassActivity decide what to show before, during and after the
                // class.
                Intent intent = new Intent(mContext, LiveClassActivity.class);
                intent.putExtra("URL", streamUrl);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("ITEM_TITLE", itemTitle);
                intent.putExtra("TIME_TO_LIVE", timeToLive);
                intent.putExtra("IS_LIVE", isLive);
                intent.putExtra("IS_STREAM_ENDED", isStreamEnded);
                intent.putExtra("PRE_LIVE_MESSAGE", preLiveMessage);
                intent.putExtra("POST_LIVE_MESSAGE", postLiveMessage);
                intent.putExtra("START_DATE", startDate);
                intent.putExtra("ITEM_ID", itemId);
                startActivity(intent);
            }
        }.execute(null, null, null);
    }

    private void startCourseVideo(String itemId, String downloadState, String type, String itemTitle, long seekTo, boolean isCompleted) {
        // Resolves how a video or audio item should play, then starts the matching player.
        // doInBackground returns a word: "upload", "audio", a resource type such as "vimeo", a
        // YouTube link, "underProcess", "not_completed", "false", "no_internet" or the
        // auth-mismatch text. Extra details are kept in videoUrl, videoDescription and
        // vimeoHlsFlag.
        new AsyncTask<Void, Void, String>() {

            String videoUrl = "", videoDescription = "";
            boolean vimeoHlsFlag = false;

            @Override
            protected String doInBackground(Void... voids) {

                String result = "false";

                // A downloaded "upload" item plays from local files with no network call. Every
                // other case needs a connection.
                if (isDownloaded || downloadState.equalsIgnoreCase("downloaded")) {
                    if (type != null && type.equals("upload")) {
                        return "upload";
                    }
                }

                if (Utility.isInternetConnected(mContext)) {
                    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    Map<String, String> paramMap = new HashMap<>();
                    try {
                        // Sample courses use the preview path without the token flag.
                        if (isSample) {
                            response = ApiClient.doGetRequest("preview/courses/" + mCourseID + "/videos/" + itemId + "/get", paramMap);
                        } else {
                            response = ApiClient.doGetRequest("courses/" + mCourseID + "/videos/" + itemId + "/get", paramMap, true);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    if (response.getResponse().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    }

                    if (response.getStatusCode() == 200) {
                        // After a 200, result becomes the resource type. If parsing throws, it
                        // stays empty, and no branch in onPostExecute matches an empty result.
                        result = "";
                        try {
                            JSONObject object = new JSONObject(response.getResponse());
                            object = object.getJSONObject("galridex:resource");
                            // A missing underProcess flag counts as false and a missing completed
                            // flag counts as true, so older responses play normally.
                            if (object.optBoolean("galridex:underProcess", false)) {
                                return "underProcess";
                            } else if (!object.optBoolean("galridex:completed", true)) {
                                return "not_completed";
                            } else {
                                videoDescription = object.optString("galridex:description", "");
                                String itemType = object.getString("galridex:type");
                                result = itemType;
                                // An upload with an online link keeps that link. Without one,
                                // videoUrl stays empty and onPostExecute builds a stream address
                                // from the course and item ids.
                                if (itemType.equalsIgnoreCase("upload") && object.has("galridex:uploadVideoOnlineLink")) {
                                    videoUrl = object.getString("galridex:uploadVideoOnlineLink");
                                } else if (itemType.equals("audio")) {
                                    return "audio";
                                } else if (itemType.equals("vimeo")) {
                                    // An HLS link is turned by the decrypt manager into a URL for
                                    // the in-app player. Otherwise the plain link is cut to its
                                    // last path segment, which is passed on as the id. Example:
                                    // "a/b/123/" loses the trailing slash, then keeps "123".
                                    if (object.has("galridex:hlsUrl")) {
                                        CourseDecryptManager decryptManager = new CourseDecryptManager();
                                        videoUrl = decryptManager.getVimeoTocken(object.getString("galridex:hlsUrl"));
                                        vimeoHlsFlag = true;
                                    } else if (object.has("galridex:vimeoLink")) {
                                        videoUrl = object.getString("galridex:vimeoLink");
                                        if (videoUrl.charAt(videoUrl.length() - 1) == '/') {
                                            videoUrl = videoUrl.substring(0, videoUrl.length() - 1);
                                        }
                                        videoUrl = videoUrl.substring(videoUrl.lastIndexOf('/') + 1, videoUrl.length());
                                        vimeoHlsFlag = false;
                                    }
                                } else if (itemType.equals("youtube")) {
                                    // The YouTube link itself becomes the result. onPostExecute
                                    // recognises it because it contains "youtu".
                                    object = new JSONObject(response.getResponse());
                                    object = object.getJSONObject("galridex:resource");
                                    return object.getString("galridex:youtubeLink");
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        result = "false";
                    }
                } else {
                    result = "no_internet";
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (isAdded() && getActivity() != null) {
                    // The first chain handles errors, audio and vimeo. The separate if below
                    // handles upload and YouTube results, so each result word reaches exactly one
                    // branch.
                    if (result.equals("Auth token do not match")) {
                        cancel(true);
                        Utility.startLoginActivity(mContext);
                        getActivity().finish();
                    } else if (result.equals("false")) {
                        Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    } else if (result.equals("no_internet")) {
                        Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    } else if (result.equals("underProcess")) {
                        Toast.makeText(mContext, getString(R.string.video_in_process_error), Toast.LENGTH_LONG).show();
                    } else if (result.equals("not_completed")) {
                        Toast.makeText(mContext, getString(R.string.video_processing_failed_error), Toast.LENGTH_LONG).show();
                    } else if (result.equals("audio")) {
                        // Audio returns before videoUrl is set, so an audio item that is not
                        // downloaded always takes the HLS branch. The stream address carries the
                        // session, user and organisation ids unless the course is a sample.
                        if (isDownloaded || downloadState.equalsIgnoreCase("downloaded")) {
                            if (mDecryptManager == null) {
                                initDecryptManager();
                            }
                            // IS_ITEM_DOWNLOADED is true only when this item was downloaded by
                            // itself. For a fully downloaded course it is false, and the
                            // course-level flag travels separately.
                            startVideoPlayer(mDecryptManager.getVideoIndexFilePath(itemId), downloadState.equalsIgnoreCase("downloaded"),isItemDownloadable);
                        } else if (videoUrl.isEmpty()) {
                            Uri uri;
                            if (isSample){
                                uri = Uri.parse("https://reader.portal.example/readerapi/v1/preview/courses/" + mCourseID + "/videos/" + itemId + "/index.m3u8");
                            }else {
                                uri = Uri.parse("https://reader.portal.example/readerapi/v1/courses/" + mCourseID + "/videos/" + itemId + "/index.m3u8?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=" + "mobile");
                            }
                            startVideoPlayer(uri, false,isItemDownloadable);
                        }
                    } else if (result.equals("vimeo")) {
                        // A decrypted HLS link plays in the app's player, which is told the item
                        // is neither downloaded nor downloadable. A plain id opens in the web
                        // view.
                        if (vimeoHlsFlag) {
                            Uri uri = Uri.parse(videoUrl);
                            startVideoPlayer(uri, false,false);
                        } else {
                            playVimeoVideoInIframe(videoUrl);
                        }
                    }

                    // Upload items pick, in order: a local copy, a built stream address when no
                    // link was given, or YouTube playback when the link points there. A link to
                    // any other host has no branch here.
                    if (result.equals("upload")) {
                        if (isDownloaded || downloadState.equalsIgnoreCase("downloaded")) {
                            if (mDecryptManager == null) {
                                initDecryptManager();
                            }
                            startVideoPlayer(mDecryptManager.getVideoIndexFilePath(itemId), downloadState.equalsIgnoreCase("downloaded"),isItemDownloadable);
                        } else if (videoUrl.isEmpty()) {
                            Uri uri;
                            if (isSample){
                                uri = Uri.parse("https://reader.portal.example/readerapi/v1/preview/courses/" + mCourseID + "/videos/" + itemId + "/index.m3u8");
                            }else {
                                uri = Uri.parse("https://reader.portal.example/readerapi/v1/courses/" + mCourseID + "/videos/" + itemId + "/index.m3u8?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=" + "mobile");
                            }
                            startVideoPlayer(uri, false,isItemDownloadable);
                        } else if (videoUrl.contains("youtube") || videoUrl.contains("youtu")) {
                            playYoutubeVideo(videoUrl);
                        }
                    } else if (result.contains("youtube") || result.contains("youtu")) {
                        playYoutubeVideo(result);
                    }
                }
            }

            // The isDownloaded parameter hides the fragment field of the same name, so the
            // course-level flag is read through CourseTocFragment2.this.
            void startVideoPlayer(Uri uri, boolean isDownloaded,boolean isDownloadable) {
                Intent intent = new Intent(mContext, VideoPlayerActivity2.class);
                intent.setData(uri);
                intent.putExtra("IS_ITEM_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_ITEM_DOWNLOADABLE", isDownloadable);
                intent.putExtra("IS_DOWNLOADED", CourseTocFragment2.this.isDownloaded);
                intent.putExtra("IS_COMPLETED",isCompleted);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("SEEK_TO", seekTo);
                intent.putExtra("ITEM_TITLE", itemTitle);
                intent.putExtra("IS_SAMPLE", isSample);
                intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
                intent.putExtra("ITEM_DESCRIPTION", videoDescription);
                // The player is started with an explicit class and also given a fixed action
                // string alongside the item id.
                intent.putExtra("ITEM_ID", itemId).setAction("com.google.android.exoplayer.demo.action.VIEW");
                startActivity(intent);
            }

            void playVimeoVideoInIframe(String url) {
                Intent intent = new Intent(mContext, SecondaryWebViewActivity.class);
                intent.putExtra("IS_VIMEO", true);
                // VIMEO_ID receives the last path segment cut from the link in doInBackground.
                intent.putExtra("VIMEO_ID", url);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("ITEM_ID", itemId);
                intent.putExtra("IS_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_COMPLETED",isCompleted);
                startActivity(intent);
            }

            void startYouTubePlayerActivity(String url) {
                Intent intent = new Intent(mContext, YouTubePlayerActivity.class);
                intent.putExtra("url_extra", url);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("ITEM_ID", itemId);
                // Passes both the original link and the video id derived from it.
                intent.putExtra("YOUTUBE_ID", Utility.youtubeUrlToVideoId(url));
                intent.putExtra("IS_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_COMPLETED",isCompleted);
                intent.putExtra("IS_SAMPLE",isSample);
                startActivity(intent);
            }

            void playYoutubeVideo (String url){

                // An organisation setting chooses between extracting a direct stream for the
                // in-app player and opening YouTubePlayerActivity. The link is rebuilt from its
                // video id before extraction.
                if (mPrefs.getBooleanFromOrgByTag("youtubeVideoInternal")) {

                    String url2 = "http://youtube.com/watch?v=" + Utility.youtubeUrlToVideoId(url);

                    new YouTubeExtractor(mContext) {
                        @Override
                        public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta) {

                            // Extraction finishes asynchronously, so a fragment that is no longer
                            // attached starts nothing.
                            if (getActivity() == null) {
                                return;
                            }

                            // A null result from the extractor starts no player at all.
                            if (ytFiles != null) {
                                // Prefer format 22, else the first stream that has a url
                                if (ytFiles.get(22) == null) {
                                    String fileUrl = null;
                                    // Streams are checked in the SparseArray's ascending key
                                    // order, and the first one that has a URL is used. If none has
                                    // a URL, playback falls back to YouTubePlayerActivity.
                                    for (int i = 0; i < ytFiles.size(); i++) {
                                        YtFile file = ytFiles.get(ytFiles.keyAt(i));
                                        if (file != null) {
                                            fileUrl = file.getUrl();
                                        }
                                        if (fileUrl != null) break;
                                    }
                                    if (fileUrl != null) {
                                        Uri uri = Uri.parse(fileUrl);
                                        startVideoPlayer(uri, false,false);
                                    } else {
                                        startYouTubePlayerActivity(url);
                                    }
                                } else {
                                    Uri uri = Uri.parse(ytFiles.get(22).getUrl());
                                    startVideoPlayer(uri,false,false);
                                }
                            }
                        }
                    }.extract(url2, true, true);

                } else {
                    startYouTubePlayerActivity(url);
                }
            }


        }.execute(null, null, null);
    }

    /**
     * Static, so it only needs a context. It tries the YouTube app through the vnd.youtube scheme
     * first and falls back to the browser watch page when no app handles that intent.
     */
    public static void watchYoutubeVideo(Context context, String url) {
        String id = Utility.youtubeUrlToVideoId(url);
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + id));
        try {
            context.startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(webIntent);
        }
    }

    /**
     * Set in onCreateView and read once in onActivityCreated.
     */
    Bundle args;

    /**
     * Built once per fragment, either in onActivityCreated for downloaded courses or lazily at
     * first use. It is not rebuilt when refreshCoursePath changes the path.
     */
    private CourseDecryptManager mDecryptManager;

    private void initDecryptManager() {

        // A path starting with "content" is a storage-access tree URI. The course folder is the
        // child named exactly mCourseID, or failing that the first child whose name contains it.
        // Example: id "c42" with children ["x", "c42_v2"] selects "c42_v2". If neither exists, a
        // null folder is passed to getInstance.
        if (mCoursePath.startsWith("content")) {
            Uri uri = Uri.parse(mCoursePath);
            DocumentFile path = DocumentFile.fromTreeUri(mContext, uri);
            DocumentFile file = path.findFile(mCourseID);
            if (file == null) {
                DocumentFile[] files = path.listFiles();
                if (files != null) {
                    for (DocumentFile item : files) {
                        if (item.getName().contains(mCourseID)) {
                            file = path.findFile(item.getName());
                            break;
                        }
                    }
                }
            }
            mDecryptManager = CourseDecryptManager.getInstance(mContext, mCourseID, file);
        } else {
            // Any other path is treated as a file-system location and is passed on with the course
            // id.
            mDecryptManager = CourseDecryptManager.getInstance(mCourseID, mCoursePath);
        }
    }

    public void registerReceiver() {
        // ACTION_DOWNLOAD_COMPLETE is sent for every DownloadManager download on the device, so
        // onReceive filters by the id this fragment enqueued.
        IntentFilter downCompltefilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Each call builds a new receiver and replaces the stored one. unRegisterRecivers can only
        // remove the latest.
        mDownloadCompleteReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast id defaults to -1 when the extra is missing. That can never match,
                // because a stored id of -1 already returns early.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadReferenceId == -1) return;
                if (downloadReferenceId == id) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    Cursor cursor = mDownloadManager.query(query);
                    cursor.moveToFirst();
                    // No row means the download record is gone. The id is removed from
                    // DownloadManager and nothing is opened.
                    if (cursor.getCount() == 0) {
                        mDownloadManager.remove(downloadReferenceId);
                        cursor.close();
                        return;
                    }
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (uri != null) {
                        // COLUMN_LOCAL_URI holds a file URI, and only its path part is kept.
                        // COLUMN_LOCAL_FILENAME is read only below API 24.
                        uri = Uri.parse(uri).getPath();
                    } else {
                        if (Build.VERSION.SDK_INT < 24) {
                            uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        }
                    }
                    // filePath is updated before the null check, so the viewer started below gets
                    // the downloaded file's path.
                    filePath = uri;

                    if (uri == null) {
                        cursor.close();
                        return;
                    }

                    switch (status) {
                        // Paused, pending and running states take no action.
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_RUNNING:
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // The first successful download for a course type records where books
                            // live: the file name is removed, and for a logged-in user one more
                            // segment. Example: /f/.Download/u7/p1.pdf becomes /f/.Download/u7,
                            // then /f/.Download. openPdf later adds /<userId>/<id>.pdf to that
                            // base to find the same file.
                            if (mPrefs.getDownloadedBooksBasePath(mCourseType).isEmpty()) {
                                String basePath = uri.substring(0, uri.lastIndexOf('/'));
                                if (mPrefs.isLoggedIn()) {
                                    basePath = basePath.substring(0, basePath.lastIndexOf('/'));
                                }
                                mPrefs.setDownloadedBooksBasePath(basePath, mCourseType);
                            }
                            mProgressBar.setVisibility(View.GONE);
                            // Opens the viewer for the item remembered when the download started,
                            // using the shared fields that openPdf set.
                            startCoursePdfPlayerActivity(currentItem, currentIndex);
                            break;
                        // A failed download shows nothing and opens nothing.
                        case DownloadManager.STATUS_FAILED:
                            break;
                        default:
                    }
                    // The early returns above for an empty cursor or a null uri close the cursor
                    // themselves.
                    cursor.close();

                }
            }
        };
        mContext.registerReceiver(mDownloadCompleteReciever, downCompltefilter);
    }

    public void unRegisterRecivers() {
        // Any exception is swallowed, such as unregistering a receiver that was never registered.
        // Calling this more than once is harmless.
        try {
            mContext.unregisterReceiver(mDownloadCompleteReciever);
        } catch (Exception e) {

        }
    }


    /**
     * Before an assessment starts, checks how many attempts were used and how many are allowed,
     * then either starts it, offers a report, or blocks it. It shows mProgressBar2 while it runs
     * on the shared thread pool.
     */
    private class CheckForAttemptedTestTask extends AsyncTask<Void, Void, Boolean> {

        CourseTocEntity item;
        String title;
        String itemIndex;
        /**
         * totalAttempts stays -1 unless the meta response gives a non-empty allowedAttempts. -1
         * sends onPostExecute to the no-limit branch. attemptedCount stays 0 unless the attempts
         * response includes it.
         */
        int attemptedCount = 0, totalAttempts = -1;

        private CheckForAttemptedTestTask(CourseTocEntity item,String itemIndex) {
            this.item = item;
            this.itemIndex = itemIndex;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar2.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> headerMap = new HashMap<>();

            // Only normal courses fetch the assessment meta. Every failure here, including a
            // non-numeric allowedAttempts, is caught and logged. title may then stay null and the
            // dialogs show no title.
            if (Utility.isNormalCourse(mCourseType)) {
                String url = "assessments/" + item.getId() + "/meta";


                try {
                    response = ApiClient.doGetRequest(url, headerMap, true);

                    JSONObject responseObject = new JSONObject(response.getResponse());
                    JSONArray array = responseObject.getJSONArray("data");
                    JSONObject object = array.getJSONObject(0);
                    object = object.getJSONObject("galridex:resource");
                    title = object.getString("galridex:title");
                    if (object.has("galridex:allowedAttempts")) {
                        String temp = object.getString("galridex:allowedAttempts");
                        if (!temp.isEmpty()) {
                            totalAttempts = Integer.parseInt(temp);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The attempts check runs for every course type. It overwrites response, so only its
            // own status decides the result.
            String url = "courses/" + mCourseID + "/assessments/" + item.getId() + "/isAttempted";
            try {
                response = ApiClient.doGetRequest(url, headerMap, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Returns true whenever this request answers 200, even when attempts is 0 or missing.
            // The count itself is carried in attemptedCount.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject object = new JSONObject(response.getResponse());
                    if (object.has("attempts")) {
                        attemptedCount = object.getInt("attempts");
                    }
                } catch (JSONException e) {

                }

                return true;
            } else {
                return false;
            }
        }


        @Override
        protected void onPostExecute(final Boolean isAttempted) {
            super.onPostExecute(isAttempted);
            if (isAdded() && getActivity() != null) {
                mProgressBar2.setVisibility(View.GONE);

                 // In controlled flow, any successful check opens the analytics screen. A failed
                 // check falls through to the limit rules below.
                 if (isControlledFlow && isAttempted){
                    startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(),itemIndex,item.isCompleted());
                } else if (Utility.isNormalCourse(mCourseType) && totalAttempts > 0) {
                    int remainingAttempts = totalAttempts - attemptedCount;
                    if (totalAttempts == remainingAttempts) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(title)
                                .setMessage(getString(R.string.remaining_attempts_alert, remainingAttempts))
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(getString(R.string.start_test), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        loadTest(item.getTitle(), item.getId(), itemIndex,item.isCompleted());
                                    }
                                })
                                .show();
                    } else if (remainingAttempts > 0) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(title)
                                .setMessage(getString(R.string.remaining_attempts_alert, remainingAttempts))
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.start_test), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        loadTest(item.getTitle(), item.getId(), itemIndex,item.isCompleted());
                                    }
                                })
                                .setPositiveButton(getString(R.string.view_report), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(),itemIndex,item.isCompleted());
                                    }
                                })
                                .show();
                    } else {
                        new AlertDialog.Builder(mContext)
                                .setTitle(title)
                                .setMessage(getString(R.string.test_max_attempt_limit))
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(getString(R.string.view_report), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(),itemIndex,item.isCompleted());
                                    }
                                })
                                .show();
                    }
                } else {
                    // Without a known limit, a user who has tried before may start again or view a
                    // report through a dialog with an empty message. A first-time user starts the
                    // test directly.
                    if (attemptedCount > 0) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(title)
                                .setMessage("")
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.start_test), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        loadTest(item.getTitle(), item.getId(), itemIndex,item.isCompleted());
                                    }
                                })
                                .setPositiveButton(getString(R.string.view_report), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(),itemIndex,item.isCompleted());
                                    }
                                })
                                .show();
                    } else {
                        loadTest(item.getTitle(), item.getId(), itemIndex,item.isCompleted());
                    }
                }
            }
        }
    }


    /**
     * Assigned in onAttach from the host context and used for listener registration, content
     * scheduling checks and permission requests.
     */
    private CourseTocActivity mActivity;


}
