/*
 * Shows a paged list of discussion posts in a RecyclerView, fetched in the background from one of
 * several feed endpoints chosen by the feed type. onAttach keeps the activity and app singleton,
 * onCreateView binds the views and the empty-state button, and onActivityCreated reads the
 * arguments, builds the adapter and then shows the login view, starts a fetch, or replays a
 * restored list. LoadFeedTask sets the offset in onPreExecute, requests 12 items from that offset
 * off the main thread, then in onPostExecute swaps ITEM_LIST for the fetched page and picks the
 * list, empty, offline or error view. The public static refresh flags let other code ask for a
 * reload on the next resume or when the page becomes visible.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.adapters.DiscussionAdapter;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionFragment extends Fragment {
    /**
     * Static, so one value is shared by every instance; when true, a fragment of type "All"
     * reloads on its next resume or when it becomes visible.
     */
    public static boolean mRefreshFeed = false;
    /**
     * Same as mRefreshFeed, but it is honoured by fragments of any type other than "All".
     */
    public static boolean mRefreshMyFeed = false;
    SimpleDateFormat format;
    ApplicationLevel mApp;
    private RecyclerView mRecyclerView;
    private RelativeLayout mRootView;
    private DiscussionAdapter mDiscussionAdapter;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private TextView mNoMoreFeedMessageView;
    /**
     * Current fetch; loadFeedTask cancels and replaces it, and onDestroyView cancels it.
     */
    public LoadFeedTask mLoadFeedTask;
    private ImageView mNoContentIcon;
    private TextView mNoContentMessage;
    private Button mNoContentButton;
    private LinearLayout mNoDataContainer;
    private SessionUtility prefs;
    /**
     * Feed type sent to the task; "All" selects the organization feed and other values select user
     * feeds. A FEED_TYPE argument overrides a value restored from saved state.
     */
    private String mType = "All";
    private Activity mActivity;
    /**
     * Page currently shown; it is saved in onSaveInstanceState so a recreated view can show it
     * without a network fetch.
     */
    private ArrayList<DiscussionEntity> ITEM_LIST = new ArrayList<DiscussionEntity>();
    /**
     * Offset sent as the skip query parameter; onPreExecute sets it to 0 for a fresh load and adds
     * 12 for each further page.
     */
    private int skip = 0;
    /**
     * When true, the next task starts from offset 0 with the full-screen spinner. When false, it
     * advances one page and shows the footer spinner. onPostExecute resets it to false.
     */
    private boolean mLoadMoreFlag = false; // should reload data flag
    private Bundle mArgs;
    private boolean isFromCourse = false;
    private boolean isCourseDownloaded = false;
    private boolean isSample = false;
    private boolean isVideo = false;
    private String mCircleId = "";
    private String mCourseId = "";
    private String mItemID = "";
    private String mDiscussionType = "";

    @Override
    public void onResume() {
        super.onResume();
        // Only the flag that matches this fragment's type triggers a reload.
        if (mType.equalsIgnoreCase("All") && mRefreshFeed) {
            refreshFeed();
        }

        if (!mType.equalsIgnoreCase("All") && mRefreshMyFeed) {
            refreshFeed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Because both flags are static, pausing any instance clears a pending refresh request for
        // all of them.
        mRefreshFeed = false;
        mRefreshMyFeed = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Repeats the onResume check so a page swiped into view picks up a pending refresh. This
        // can run before onActivityCreated, while the adapter is still null, and then refreshFeed
        // does not fetch.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && mType.equalsIgnoreCase("All") && mRefreshFeed) {
            refreshFeed();
        }

        if (isVisibleToUser && !mType.equalsIgnoreCase("All") && mRefreshMyFeed) {
            refreshFeed();
        }
    }

    /**
     * Clears the "mine" flag always and the "All" flag only for the "All" type. It then empties
     * the list and the adapter and sets mLoadMoreFlag so the task restarts at offset 0. Group data
     * is refreshed only outside course mode.
     */
    private void refreshFeed() {
        mRefreshMyFeed = false;
        if (mType.equalsIgnoreCase("All")) {
            mRefreshFeed = false;
        }
        ITEM_LIST.clear();
        mLoadMoreFlag = true;
        if (mDiscussionAdapter != null) {
            mDiscussionAdapter.clearAdapterData();
            if (!isFromCourse) {
                mDiscussionAdapter.refreshAllGroupData();
            }
            loadFeedTask(mType);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // On recreation, the offset, type and saved page come back from the bundle;
        // onActivityCreated then shows that page instead of fetching.
        if (savedInstanceState != null) {
            skip = savedInstanceState.getInt("skip");
            mType = savedInstanceState.getString("type");
            ITEM_LIST = (ArrayList<DiscussionEntity>) savedInstanceState
                    .getSerializable("data");
        } else {
            skip = 0;
        }

        View v = inflater.inflate(R.layout.discussion_fragment, container,
                false);

        mProgressBar = (ProgressBar) v.findViewById(R.id.discussion_progress_bar);
        mFooterProgressBar = (ProgressBar) v.findViewById(R.id.discussion_footer_progress_bar);

        mNoMoreFeedMessageView = (TextView) v.findViewById(R.id.feed_end_message);

        mNoContentMessage = (TextView) v.findViewById(R.id.no_data_message);
        mNoContentIcon = (ImageView) v.findViewById(R.id.empty_list_icon);
        mNoContentButton = (Button) v.findViewById(R.id.no_content_button);
        mRootView = (RelativeLayout) v.findViewById(R.id.root);
        mNoDataContainer = (LinearLayout) v.findViewById(R.id.no_data_view);


        mRecyclerView = (RecyclerView) v.findViewById(R.id.discussion_vertical_list);
        mRecyclerView.setVisibility(View.VISIBLE);


        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));


        mNoContentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The button's label decides its action: showLoginView sets it to the login
                // string, and showNoContentView sets a start-discussion label.
                if (mNoContentButton.getText().toString().equalsIgnoreCase(getString(R.string.login))) {
                    Utility.mRestartHomeScreen = true;
                    Intent intent = new Intent(getActivity(),
                            LoginScreenActivity.class);
                    // CLEAR_TOP removes any activities above an existing login screen, and
                    // NEW_TASK allows starting it as a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("IS_CART_READY", "false");
                    startActivity(intent);
                } else {
                    // On the "All" feed the button opens the start-discussion screen. On other
                    // feeds it switches the enclosing ViewPager to its first page.
                    if (mType.equalsIgnoreCase("All")) {
                        ArrayList<GroupEntity> mGroups = mDiscussionAdapter.getUserGroups();
                        // A course discussion skips the group check. Otherwise more than one group
                        // is required, so a user with 0 or 1 group gets the toast instead.
                        if (isFromCourse || (mGroups != null && mGroups.size() > 1)) {
                            // Profile picture address built from the root URL, the user id and the
                            // session token.
                            String url = ApiClient.getRootUrl()
                                    + "profile/" + mApp.getUserId_2() + "/pic?userId="
                                    + mApp.getUserId_2() + "&authToken="
                                    + mApp.getSessionId();

                            Intent intent = new Intent(getActivity(),
                                    StartDiscussionActivity.class);
                            intent.putExtra("profile_url", url);
                            if (isFromCourse) {
                                intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                                intent.putExtra("IS_FROM_COURSE", true);
                                intent.putExtra("CIRCLE_ID", mCircleId);
                                intent.putExtra("COURSE_ID", mCourseId);
                                intent.putExtra("ITEM_ID", mItemID);
                            }

                            // Course platforms mark the new screen as course mode; other platforms
                            // pass the user's group list instead.
                            if (prefs.isCoursePlatform()) {
                                intent.putExtra("IS_COURSE", true);
                            } else {
                                intent.putExtra("groups_data", mGroups);
                            }

                            getActivity().startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.user_not_part_of_any_group_alert), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // container is the parent given to onCreateView; the step is skipped if it
                        // or the pager inside it is missing.
                        if (container != null) {
                            ViewPager viewPager = (ViewPager) container.findViewById(R.id.store_home_viewpager);
                            if (viewPager != null) {
                                viewPager.setCurrentItem(0);
                            }
                        }
                    }
                }

            }
        });

        return v;
    }

    /**
     * Replaces the footer spinner with the end-of-feed message.
     */
    public void showFeedEndView() {
        mFooterProgressBar.setVisibility(View.INVISIBLE);
        mNoMoreFeedMessageView.setVisibility(View.VISIBLE);
    }

    /**
     * Empty-result state: the list stays visible behind the message. The button label depends on
     * course mode.
     */
    public void showNoContentView() {
        mRootView.setBackgroundColor(getResources().getColor(R.color.white));
        mNoDataContainer.setVisibility(View.VISIBLE);
        mNoContentIcon
                .setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
        mNoContentMessage.setText(getString(R.string.no_data_found));
        if (!isFromCourse) {
            mNoContentButton.setText(getString(R.string.start_a_discussion));
        } else {
            mNoContentButton.setText("Ask yours doubts");
        }
        mNoContentButton.setVisibility(View.VISIBLE);
        // In a video context the button is hidden, overriding the visibility set just above.
        if (isVideo) {
            mNoContentButton.setVisibility(View.GONE);
        }
        mRecyclerView.setVisibility(View.VISIBLE);
        mNoMoreFeedMessageView.setVisibility(View.GONE);
    }

    /**
     * Unlike the empty state, this hides both the list and the button, so there is nothing to tap
     * until a later load succeeds.
     */
    private void showNoInternetView() {
        mRootView.setBackgroundColor(getResources().getColor(R.color.white));
        mNoDataContainer.setVisibility(View.VISIBLE);
        mNoContentIcon
                .setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
        mNoContentMessage.setText(getString(R.string.no_internet_connection2));
        mNoContentButton.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        mNoMoreFeedMessageView.setVisibility(View.GONE);
    }

    /**
     * The label set here is what the click handler compares against to launch the login screen.
     */
    private void showLoginView() {
        mRootView.setBackgroundColor(getResources().getColor(R.color.white));
        mNoDataContainer.setVisibility(View.VISIBLE);
        mNoContentIcon
                .setImageDrawable(getResources().getDrawable(R.drawable.ic_not_logged_in));
        mNoContentMessage.setText(getString(R.string.login_discussion_alert));
        mNoContentButton.setText(getString(R.string.login));
        mNoContentButton.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        mNoMoreFeedMessageView.setVisibility(View.GONE);
    }

    public void hideNoContentView() {
        // Restores the normal background that the empty, offline and login states replace with
        // white.
        mRootView.setBackgroundColor(getResources().getColor(R.color.windowBackground));
        mNoDataContainer.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Parses UTC timestamps with milliseconds and a literal Z. Locale.US keeps parsing
        // independent of the device locale.
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // prefs is first set here. The button handler and the task both read it, so they rely on
        // this step having run.
        prefs = SessionUtility.getInstance(getActivity());

        mArgs = getArguments();
        // Arguments override any restored type. Course fields are read only when FROM_COURSE_TAB
        // is present and otherwise keep false or empty defaults. A missing ITEM_ID makes mItemID
        // null, which doInBackground allows for.
        if (mArgs != null && mArgs.containsKey("FEED_TYPE")) {
            mType = mArgs.getString("FEED_TYPE");
            if (mArgs.containsKey("FROM_COURSE_TAB")) {
                isCourseDownloaded = mArgs.getBoolean("IS_DOWNLOADED");
                isFromCourse = mArgs.getBoolean("FROM_COURSE_TAB");
                mCircleId = mArgs.getString("CIRCLE_ID");
                mItemID = mArgs.getString("ITEM_ID");
                mCourseId = mArgs.getString("COURSE_ID");
                mDiscussionType = mArgs.getString("DISCUSSION_TYPE");
            }

            if (mArgs.containsKey("IS_SAMPLE")) {
                isSample = mArgs.getBoolean("IS_SAMPLE");
            }
            if (mArgs.containsKey("IS_VIDEO")) {
                isVideo = mArgs.getBoolean("IS_VIDEO");
            }

        }

        // Built after the arguments are read, so it receives the final type and course values.
        mDiscussionAdapter = new DiscussionAdapter(this, mType, isFromCourse, mCircleId, mCourseId, mItemID, isCourseDownloaded, isSample);
        mRecyclerView.setAdapter(mDiscussionAdapter);

        // Only course discussions require login here; other feeds fall back to the public
        // organization feed when logged out.
        if (!prefs.isLoggedIn() && isFromCourse) {
            showLoginView();
        } else {
            // Fetch only when nothing was restored. A restored page is
            // shown as-is.
            if (ITEM_LIST.size() == 0) {
                mLoadMoreFlag = true;
                loadFeedTask(mType);
            } else {
                mDiscussionAdapter.updateEntries(ITEM_LIST);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores type, offset and current page under the keys onCreateView reads back.
        outState.putString("type", mType);
        outState.putInt("skip", skip);
        outState.putSerializable("data", ITEM_LIST);
    }

    @Override
    public void onDestroyView() {
        if (mLoadFeedTask != null) {
            // cancel(true) interrupts the worker, and a cancelled AsyncTask skips onPostExecute,
            // so a late result never touches views after they are destroyed.
            mLoadFeedTask.cancel(true);
        }
        super.onDestroyView();
    }

    public void loadFeedTask(String type) {
        // Keeps a single fetch in flight by cancelling the running task first.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        mLoadFeedTask = new LoadFeedTask();
        // The thread pool executor lets the fetch run without queuing behind other AsyncTasks on
        // the default serial executor.
        mLoadFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type);
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        // Also sets mLoadMoreFlag, so the next LoadFeedTask's onPreExecute sets skip to 0 and
        // shows the full-screen spinner.
        mLoadMoreFlag = true;
        this.skip = skip;
    }

    /**
     * Reports its outcome as a string: "true", "false", "no_internet", the auth-mismatch text, or
     * empty.
     */
    public class LoadFeedTask extends AsyncTask<String, Void, String> {
        /**
         * Stays empty when a request returns a status other than 200 without the auth text, and
         * onPostExecute then shows the error toast.
         */
        String result = "";
        ArrayList<DiscussionEntity> mPage = new ArrayList<DiscussionEntity>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Example: after the first page, onPostExecute has cleared the flag, so further loads
            // move skip 0 → 12 → 24, matching limit 12.
            if (mLoadMoreFlag) {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            } else {
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // When offline, the task returns "no_internet" without making a request.
            if (Utility.isInternetConnected(mActivity)) {
                String url = "";

                boolean authFlag = true;
                // Default with an empty body and the null status code, so the checks below still
                // run when the request throws.
                ServiceResponse feedResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> params1 = new HashMap<String, String>();

                // "All" uses the organization activities endpoint when logged in, or the public
                // feed without auth otherwise. "Commented" and "Tagged" use their own endpoints.
                // An empty type, "Mine" and "Started" use userfeed. Any other type leaves url
                // empty.
                if (params[0].equalsIgnoreCase("All")) {
                    if (prefs.isLoggedIn()) {
                        url = "activities/organization/" + mApp.getOrgId();
                    } else {
                        url = "organization/feeds/all";
                        authFlag = false;
                    }
                } else if (!params[0].isEmpty() && !params[0].equalsIgnoreCase("Mine") && !params[0].equalsIgnoreCase("Started")) {
                    if (params[0].equalsIgnoreCase("Commented")) {
                        url = "commentedUserfeed/get";
                    } else if (params[0].equalsIgnoreCase("Tagged")) {
                        url = "taggedUserfeed/get";
                    }
                } else {
                    url = "userfeed/get";
                }

                // Page size 12 matches the step onPreExecute adds to skip.
                params1.put("limit", "12");

                params1.put("skip", skip + "");

                // In course mode, the course id is always sent, and the item id only when it is
                // present.
                if (isFromCourse) {
                    params1.put("courseId", mCourseId);
                    if (!(mItemID == null || mItemID.isEmpty())) {
                        params1.put("courseItemId", mItemID);
                    }
                }

                try {
                    feedResponse = ApiClient.doGetRequest(url, params1, authFlag);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    result = "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "false";
                }

                // An auth mismatch is detected from the exact response body, before the status
                // code is checked.
                if (feedResponse.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                } else {
                    if (feedResponse.getStatusCode() == 200) {
                        try {
                            JSONObject json = new JSONObject(feedResponse.getResponse());
                            JSONArray feedsData = json.getJSONArray("data");
                            // Collects the page here; onPostExecute replaces the previous page's
                            // contents with it. The adapter receives only the newest page.
                            for (int i = 0; i < feedsData.length(); i++) {
                                mPage.add(Utility.getDiscussionEntity(feedsData.getJSONObject(i)));
                            }
                            result = "true";
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = "false";
                        }
                    }
                }
            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Both spinners and the adapter's static loading flag are reset whatever the outcome.
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;
            DiscussionAdapter.isLoading = false;
            if (result.equals("Auth token do not match")) {
                cancel(true);
                // On an auth mismatch, opens the login screen and finishes the host activity.
                Utility.startLoginActivity(mActivity);
                getActivity().finish();
            } else if (result.equals("true")) {
                ITEM_LIST.clear();
                ITEM_LIST.addAll(mPage);
                mRecyclerView.setVisibility(View.VISIBLE);
                mDiscussionAdapter.updateEntries(ITEM_LIST);
                // If the page has no items, the empty state is shown. For example, a further load
                // at skip 24 that returns 0 items leaves an empty list and shows the no-content
                // view.
                if (ITEM_LIST.size() > 0) {
                    hideNoContentView();
                } else {
                    showNoContentView();
                }
            } else if (result.equals("no_internet")) {
                showNoInternetView();
            } else {
                Toast.makeText(
                        mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
