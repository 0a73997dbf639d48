/*
 * Binds each goal's title and completion into a grid item. The percentage string is rounded to a
 * whole number, and null or "nan" is shown as "-".
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;

/**
 * The goals of a chapter with the user's completion, "nan" (not computed yet) shown as "-".
 */
public class AssessmentGoalsGridViewAdapter2 extends RecyclerView.Adapter<AssessmentGoalsGridViewAdapter2.GoalHolder> {

    private final Context mContext;
    private ArrayList<AssessmentGoalsEntity> mList;

    public AssessmentGoalsGridViewAdapter2(Context context, ArrayList<AssessmentGoalsEntity> list) {
        mContext = context;
        mList = list;
    }

    @NonNull
    @Override
    public GoalHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GoalHolder(LayoutInflater.from(mContext).inflate(R.layout.assessment_goal_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull GoalHolder holder, int position) {
        AssessmentGoalsEntity goal = mList.get(position);
        String percentage = goal.getCompletePercentage();
        // "nan" matches in any case. For example, "66.67" shows "67%". Any other non-numeric text
        // throws NumberFormatException.
        holder.mPercentage.setText(percentage == null || percentage.equalsIgnoreCase("nan")
                ? "-" : Math.round(Double.parseDouble(percentage)) + "%");
        holder.mTitle.setText(goal.getGoalTitle());
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return mList == null ? 0 : mList.size();
    }

    /**
     * Replaces the list reference; later changes to the passed list show on the next rebind.
     */
    public void updateEntries(ArrayList<AssessmentGoalsEntity> list) {
        mList = list;
        notifyDataSetChanged();
    }

    static class GoalHolder extends RecyclerView.ViewHolder {
        final TextView mPercentage, mTitle;

        GoalHolder(View itemView) {
            super(itemView);
            mPercentage = itemView.findViewById(R.id.assessment_goal_percentage);
            mTitle = itemView.findViewById(R.id.assessment_goal_title);
        }
    }
}
