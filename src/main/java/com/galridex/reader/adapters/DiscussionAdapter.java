/*
 * Accumulates discussion posts page by page and renders each one from its stored post JSON. It
 * also drives paging: when the last row is bound, it either asks the hosting DiscussionFragment
 * for the next page or tells it to show the end-of-feed view. A tap opens PostDetailActivity for
 * that post. Outside a course, and only for a logged-in user, the constructor starts a background
 * fetch of the user's groups. That fetch replaces the group list only when it succeeds.
 */
package com.galridex.reader.adapters;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Posts of one discussion feed. The fragment hands in one page (12 posts) at a time and the
 * adapter keeps them all; binding the last row asks the fragment for the next page while the last
 * page was full. Outside a course it also holds the user's discussion groups, which the start
 * button offers.
 */
public class DiscussionAdapter extends RecyclerView.Adapter<DiscussionAdapter.PostViewHolder> {

    /** Set while a next page is being fetched; DiscussionFragment clears it when the page arrives. */
    public static boolean isLoading = false;
    private static final int PAGE = 12;

    private final DiscussionFragment mHost;
    private final String mFeedType;
    private final String mCourseItemId;
    /**
     * Final and only appended to or cleared, so its size grows by one page per updateEntries call.
     */
    private final ArrayList<DiscussionEntity> mPosts = new ArrayList<DiscussionEntity>();
    private ArrayList<GroupEntity> mGroups = new ArrayList<GroupEntity>();

    public DiscussionAdapter(DiscussionFragment host, String feedType, boolean isFromCourse, String circleId, String courseId,
                             String courseItemId, boolean isCourseDownloaded, boolean isSample) {
        mHost = host;
        mFeedType = feedType;
        mCourseItemId = courseItemId;
        // isLoading is static and shared by every instance, so a new adapter resets any flag left
        // set by an earlier feed.
        isLoading = false;
        if (!isFromCourse && SessionUtility.getInstance(host.getActivity()).isLoggedIn()) {
            refreshAllGroupData();
        }
    }

    public void updateEntries(ArrayList<DiscussionEntity> page) {
        // Appends rather than replaces; a reload must call clearAdapterData first or posts would
        // appear twice.
        mPosts.addAll(page);
        notifyDataSetChanged();
    }

    public void clearAdapterData() {
        mPosts.clear();
        notifyDataSetChanged();
    }

    public ArrayList<GroupEntity> getUserGroups() {
        // Returns the current list reference. It stays empty until a group fetch succeeds, and
        // later fetches replace it rather than modify it.
        return mGroups;
    }

    /** Reloads the groups the user belongs to (GET discussions/groups/get). */
    public void refreshAllGroupData() {
        new AsyncTask<Void, Void, ArrayList<GroupEntity>>() {
            @Override
            protected ArrayList<GroupEntity> doInBackground(Void... voids) {
                try {
                    ServiceResponse response = ApiClient.doGetRequest("discussions/groups/get", new HashMap<String, String>(), true);
                    // A status other than 200, or a network or JSON error, yields null, and the
                    // previous groups are kept.
                    if (response.getStatusCode() != 200) {
                        return null;
                    }
                    JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                    ArrayList<GroupEntity> groups = new ArrayList<GroupEntity>();
                    for (int i = 0; i < data.length(); i++) {
                        // Each group needs both _id and name. One entry missing either throws
                        // JSONException and discards the whole fetch.
                        groups.add(new GroupEntity(data.getJSONObject(i).getString("_id"), data.getJSONObject(i).getString("name")));
                    }
                    return groups;
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<GroupEntity> groups) {
                if (groups != null) {
                    // Assigned in onPostExecute, which runs on the main thread, so readers on that
                    // thread see the new list directly.
                    mGroups = groups;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.discussion_row, parent, false));
    }

    @Override
    public void onBindViewHolder(PostViewHolder holder, int position) {
        final DiscussionEntity entity = mPosts.get(position);
        try {
            // A JSONException stops filling the row at the failing field; the click listener and
            // paging check below still run.
            JSONObject post = new JSONObject(entity.getPostJson());
            holder.author.setText(post.optString("userName"));
            holder.date.setText(Utility.stringToGalridexDate(post.getJSONObject("createdDate").getString("$date")));
            holder.text.setText(post.optString("text"));
            // The like and comment counts are the lengths of those arrays, 0 when absent,
            // formatted into the discussion_stats string.
            holder.stats.setText(mHost.getString(R.string.discussion_stats, optLength(post, "likes"), optLength(post, "comments")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mHost.getActivity(), PostDetailActivity.class);
                intent.putExtra("post_id", entity.getId());
                intent.putExtra("item_type", "");
                intent.putExtra("comment_id", "");
                // The course item id is added only when non-empty, while item_type and comment_id
                // are always sent as empty strings.
                if (mCourseItemId != null && !mCourseItemId.isEmpty()) {
                    intent.putExtra("course_item_id", mCourseItemId);
                }
                mHost.startActivity(intent);
            }
        });
        // Example: with getSkip() at 12 and 24 posts held, 24 >= 12 + PAGE, so the next page is
        // requested once under the isLoading guard. With 20 posts the last page was short, and the
        // end view is shown instead.
        if (position == mPosts.size() - 1) {
            if (mPosts.size() >= mHost.getSkip() + PAGE) {
                if (!isLoading) {
                    isLoading = true;
                    mHost.loadFeedTask(mFeedType);
                }
            } else {
                mHost.showFeedEndView();
            }
        }
    }

    private static int optLength(JSONObject post, String key) {
        JSONArray array = post.optJSONArray(key);
        return array == null ? 0 : array.length();
    }

    @Override
    public int getItemCount() {
        return mPosts.size();
    }

    static class PostViewHolder extends RecyclerView.ViewHolder {
        final TextView author;
        final TextView date;
        final TextView text;
        final TextView stats;

        PostViewHolder(View view) {
            super(view);
            author = (TextView) view.findViewById(R.id.discussion_author);
            date = (TextView) view.findViewById(R.id.discussion_date);
            text = (TextView) view.findViewById(R.id.discussion_text);
            stats = (TextView) view.findViewById(R.id.discussion_stats);
        }
    }
}
