/*
 * Renders RSS news items as RecyclerView rows and fetches more of the feed as the user scrolls.
 * When the row at the last index is bound outside favourites mode, with no load running and the
 * last page not yet reached, the adapter cancels the fragment's running feed task and starts a new
 * one. It then marks itself loading, and only setLoading clears that flag, while setLastpage stops
 * paging for good. Each row's buttons call back into the same fragment to save or remove the item,
 * or open the sharing and discussion screens. A plain tap on a row goes to the supplied listener.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.NewsDiscussionActivity;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.fragments.NewsFeedFragment;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

public class NewsListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final OnItemClickListener listener;
    /**
     * Package-private and replaced wholesale by refreshData; binding and getItemCount read it
     * directly, so its size is the row count.
     */
    ArrayList<RSSItem> mRssItemList;
    private NewsFeedFragment mNewsFeedFragment;
    /**
     * True when showing saved items: the fav button then deletes instead of saving, and paging is
     * switched off.
     */
    private boolean isFav;
    /**
     * Set true by loadData before a fetch starts and cleared only through setLoading; while true,
     * binding the last row requests nothing.
     */
    private boolean isLoading = false;
    private boolean isLastpage = false;
    private Context mContext;
    /**
     * Decided once in the constructor; controls whether the share and comment buttons are visible.
     */
    private boolean isLearn = false;

    public NewsListAdapter2(Context context, ArrayList<RSSItem> rssListItems, NewsFeedFragment newsFeedFragment, boolean isFav, OnItemClickListener listener) {
        mRssItemList = rssListItems;
        mNewsFeedFragment = newsFeedFragment;
        this.listener = listener;
        this.isFav = isFav;
        mContext = context;
        // Read from a string resource, so it depends on the build's resources: any packageName
        // value containing "learn" enables share and comment.
        if (mContext.getResources().getString(R.string.packageName).contains("learn")) {
            isLearn = true;
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public void setLastpage(boolean lastpage) {
        isLastpage = lastpage;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item_list_row, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((NewsViewHolder) holder).bind(mRssItemList.get(position), listener);
        // Only binding the final index can trigger paging; e.g. with 20 items, binding position 19
        // while idle starts a fetch, but position 18 does not.
        if (!isFav && !isLoading && !isLastpage && closeToEnd(position)) {
            loadMoreData();
        }
    }


    @Override
    public int getItemCount() {
        return mRssItemList.size();
    }

    /**
     * Swaps the list reference rather than copying it and redraws every row; the loading and
     * last-page flags are left as they were.
     */
    public void refreshData(ArrayList<RSSItem> mRssItemList) {
        this.mRssItemList = mRssItemList;
        notifyDataSetChanged();
    }

    private boolean closeToEnd(int position) {
        return mRssItemList.size() - 1 == position;
    }

    private void loadMoreData() {
        // A feed task already held by the fragment is cancelled with interruption, so the older
        // fetch is asked to stop before the new one begins.
        if (mNewsFeedFragment.mloadRSSFeedItems != null) {
            mNewsFeedFragment.mloadRSSFeedItems.cancel(true);
            loadData();
        } else {
            loadData();
        }
    }

    @SuppressLint("NewApi")
    private void loadData() {
        // The flag is raised before execution so that rebinding the last row while the task runs
        // does not start a second one.
        isLoading = true;
        // Creates a new inner-class task on the fragment and runs it on the shared thread pool
        // rather than the serial executor.
        mNewsFeedFragment.new loadRSSFeedItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public interface OnItemClickListener {
        void onItemClick(RSSItem item);
    }

    /**
     * Ids equal positions, so once the list changes an id follows the slot and not the item.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    private class NewsViewHolder extends RecyclerView.ViewHolder {
        Button shareBtn, addToFav, commentBtn;
        TextView title, date, description;

        public NewsViewHolder(View view) {
            super(view);
            description = (TextView) view.findViewById(R.id.news_description);
            title = (TextView) view.findViewById(R.id.news_title);
            date = (TextView) view.findViewById(R.id.pub_date);
            addToFav = (Button) view.findViewById(R.id.news_add_to_fav);
            commentBtn = (Button) view.findViewById(R.id.news_comment);
            shareBtn = (Button) view.findViewById(R.id.news_share);
        }

        /**
         * Every view state is set on each bind, in both branches, because a recycled holder keeps
         * whatever the previous item left.
         */
        public void bind(final RSSItem item, final OnItemClickListener listener) {
            if (isFav) {
                addToFav.setText(mContext.getString(R.string.delete));
                addToFav.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_delete), null, null, null);
            } else {
                addToFav.setText(mContext.getString(R.string.save));
                addToFav.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_download), null, null, null);
            }

            if (!isLearn) {
                shareBtn.setVisibility(View.INVISIBLE);
                commentBtn.setVisibility(View.INVISIBLE);
            } else {
                shareBtn.setVisibility(View.VISIBLE);
                commentBtn.setVisibility(View.VISIBLE);
            }
            description.setText(item.getDescription());
            title.setText(item.getTitle());
            date.setText(item.getPubdate());
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utility.isInternetConnected(mContext)) {
                        BranchUtil branchUtil = new BranchUtil();
                        // The context is cast to Activity here, so the adapter must be built with
                        // an Activity context or this tap throws ClassCastException.
                        branchUtil.shareNewsLink((Activity) mContext, item.getLink(), item.getTitle(), item.getCleanRegex(), item.getPubdate());
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            addToFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fileName = "";
                    if (isFav) {
                        // take the last path segment of the offline uri and drop its last five characters
                        fileName = item.getOfflineUri();
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                        fileName = fileName.substring(0, fileName.length() - 5);
                        // Worked example: an offline uri ending in "/feeds/story42.html" gives
                        // "story42.html" and then "story42", the key passed for removal; with no
                        // "/" the whole string is kept, and a name under five characters throws
                        // StringIndexOutOfBoundsException.
                        mNewsFeedFragment.removeNewsFromDb(fileName);
                    } else {
                        mNewsFeedFragment.saveNewsInDb(item);
                    }
                }
            });
            commentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The discussion screen gets the item link and title as page_url and
                    // page_title; offline, only a short toast is shown.
                    if (Utility.isInternetConnected(mContext)) {
                        Intent detailIntent = new Intent(mContext, NewsDiscussionActivity.class);
                        detailIntent.putExtra("page_url", item.getLink());
                        detailIntent.putExtra("page_title", item.getTitle());
                        mContext.startActivity(detailIntent);
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    }

                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row taps reach the listener given at construction; the fav, share and
                    // comment buttons consume their own taps instead.
                    listener.onItemClick(item);
                }
            });
        }
    }
}
