/*
 * Renders leaderboard rows from a list shared with the hosting activity. The second constructor
 * can add a synthetic row for the current user in front of that list. When that row is present,
 * every list index shifts by one. Binding the final row then triggers the activity's next-page
 * load, but only when the list holds at least a full page beyond the activity's skip count.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LeaderBoardActivity;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.galridex.reader.utility.GlideApp;

import java.util.ArrayList;

/**
 * Leaderboard rows (rank, picture, name, marks). Built with the user's own name, rank, marks and
 * picture it shows the user's row first and asks LeaderBoardActivity for the next page of 12 when
 * the last row is bound.
 */
public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.RowHolder> {

    /** Set while a page is being loaded; LeaderBoardActivity clears it. */
    public static boolean isLoading = false;

    private final Context mContext;
    /**
     * Shared with the activity, which appends rows before calling updateEntries; this adapter only
     * reads it.
     */
    private final ArrayList<LeaderBoardEntity> mList;
    /**
     * Null with the first constructor; then there is no user row and this adapter never requests
     * more pages.
     */
    private LeaderBoardEntity mUserRow;

    public LeaderboardAdapter(Context context, ArrayList<LeaderBoardEntity> list) {
        mContext = context;
        mList = list;
    }

    public LeaderboardAdapter(Context context, ArrayList<LeaderBoardEntity> list, String name, String rank, String marks, String picUrl) {
        this(context, list);
        mUserRow = new LeaderBoardEntity();
        mUserRow.setName(name);
        mUserRow.setMarksObtainer(marks);
        try {
            // The rank text is trimmed and parsed, so " 7 " gives 7. Null or non-numeric text
            // gives 0, which binds as "-".
            mUserRow.setRank(Integer.parseInt(rank.trim()));
        } catch (Exception e) {
            mUserRow.setRank(0);
        }
        mUserRow.setProfileImageUrl(picUrl);
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        boolean userRow = mUserRow != null && position == 0;
        // With a user row, adapter position 3 shows mList.get(2); without one, positions map
        // directly to the list.
        LeaderBoardEntity entity = userRow ? mUserRow : mList.get(mUserRow != null ? position - 1 : position);
        // Ranks of 0 or below show "-" instead of a number.
        holder.mRank.setText(entity.getRank() > 0 ? String.valueOf(entity.getRank()) : "-");
        holder.mName.setText(userRow ? entity.getName() + " (You)" : entity.getName());
        holder.mMarks.setText(entity.getMarksObtainer());
        GlideApp.with(mContext).load(entity.getProfileImageUrl()).into(holder.mPicture);
        // Example: with skip 0, 12 list rows give 13 items, and binding position 12 sets isLoading
        // and calls loadLeaderBoardData. With 11 rows it would not, since 11 < 12.
        if (mUserRow != null && position == getItemCount() - 1 && !isLoading && mContext instanceof LeaderBoardActivity
                && mList.size() >= ((LeaderBoardActivity) mContext).getSkip() + 12) {
            isLoading = true;
            ((LeaderBoardActivity) mContext).loadLeaderBoardData();
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the user row when it is present.
        return mList.size() + (mUserRow != null ? 1 : 0);
    }

    /** The activity adds the rows to the shared list; this redraws them. */
    public void updateEntries() {
        notifyDataSetChanged();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView mRank, mName, mMarks;
        final ImageView mPicture;

        RowHolder(View itemView) {
            super(itemView);
            mRank = itemView.findViewById(R.id.leaderboard_rank);
            mName = itemView.findViewById(R.id.leaderboard_name);
            mMarks = itemView.findViewById(R.id.leaderboard_marks);
            mPicture = itemView.findViewById(R.id.leaderboard_picture);
        }
    }
}
