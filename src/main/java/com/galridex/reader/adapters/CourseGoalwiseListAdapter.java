/*
 * Lists per-goal assessment results, one row per AssessmentGoalsEntity, each with a title, marks,
 * correct, incorrect and skipped counts and a donut chart. onBindViewHolder turns the correct and
 * incorrect counts into arc angles out of 360 and passes both to DonutChart.
 */
package com.galridex.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.DonutChart;
import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;

public class CourseGoalwiseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept by reference from the constructor and never copied, so getItemCount reads the caller's
     * list; it must not be null.
     */
    private ArrayList<AssessmentGoalsEntity> mGoalsList;

    public CourseGoalwiseListAdapter(ArrayList<AssessmentGoalsEntity> entities) {
        mGoalsList = entities;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.goal_wise_report_item, parent, false);
        return new CourseGoalwiseListAdapter.ItemViewHolder(view);

    }

    /**
     * Each count goes through String.valueOf because setText with a bare int would be read as a
     * string resource id.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((CourseGoalwiseListAdapter.ItemViewHolder) holder).mGoalTitle.setText(mGoalsList.get(position).getGoalTitle());
        ((CourseGoalwiseListAdapter.ItemViewHolder) holder).mCorrectCount.setText(String.valueOf(mGoalsList.get(position).getCorrectQuestions()));
        ((CourseGoalwiseListAdapter.ItemViewHolder) holder).mInCorrectCount.setText(String.valueOf(mGoalsList.get(position).getIncorrectQuestions()));
        ((CourseGoalwiseListAdapter.ItemViewHolder) holder).mSkippedCount.setText(String.valueOf(mGoalsList.get(position).getSkipped()));
        ((CourseGoalwiseListAdapter.ItemViewHolder) holder).mMarks.setText(String.valueOf(mGoalsList.get(position).getMarksObtained()));
        // Integer arithmetic: multiplied before dividing so small counts are not truncated to 0.
        // Example: 3 correct of 8 gives 3*360/8 = 135 degrees. A total of 0 gives
        // zero-degree arcs.
        final int angle1 = mGoalsList.get(position).getTotalQuestions() == 0 ? 0 : mGoalsList.get(position).getCorrectQuestions() * 360 / mGoalsList.get(position).getTotalQuestions();
        // Same formula for incorrect answers; 2 of 8 gives 90 degrees. Skipped questions get no
        // angle, so with 3 correct and 2 incorrect out of 8, the two arcs cover 225 of the 360
        // degrees.
        final int angle2 = mGoalsList.get(position).getTotalQuestions() == 0 ? 0 : mGoalsList.get(position).getIncorrectQuestions() * 360 / mGoalsList.get(position).getTotalQuestions();
        ((CourseGoalwiseListAdapter.ItemViewHolder) holder).mDonutChart.setDonutChartIndexes(angle1, angle2);
    }

    @Override
    public int getItemCount() {
        return mGoalsList.size();
    }

    /**
     * Views are looked up once per inflated goal_wise_report_item row and reused across binds.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mGoalTitle;
        private TextView mMarks;
        private TextView mCorrectCount;
        private TextView mInCorrectCount;
        private TextView mSkippedCount;
        private DonutChart mDonutChart;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mGoalTitle = itemView.findViewById(R.id.goal_title);
            mMarks = itemView.findViewById(R.id.goal_marks);
            mCorrectCount = itemView.findViewById(R.id.correct_questions_count);
            mInCorrectCount = itemView.findViewById(R.id.incorrect_questions_count);
            mSkippedCount = itemView.findViewById(R.id.skipped_questions_count);
            mDonutChart = itemView.findViewById(R.id.donut_chart);
        }
    }
}
