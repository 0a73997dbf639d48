/*
 * ListView adapter that shows each assessment chapter with its name, its goal titles joined by
 * commas, and a 1-based number. Rows are reused through a ViewHolder kept in the view's tag.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;

public class AssessmentChapterListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<AssessmentChaptersEntity> mAssessmentChaptersList;
    private Context context;

    public AssessmentChapterListAdapter(Context context, ArrayList<AssessmentChaptersEntity> assessmentChaptersList) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.mAssessmentChaptersList = assessmentChaptersList;
    }

    @Override
    public int getCount() {
        return mAssessmentChaptersList.size();
    }

    @Override
    public AssessmentChaptersEntity getItem(int position) {
        return mAssessmentChaptersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across updateEntries.
        return position;
    }

    static class ViewHolder {
        TextView chaptertitleTextview;
        TextView goalsTitleTextview;
        TextView chapterCountTextview;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and view lookups happen only for new rows; recycled rows take their holder
        // back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.assessment_chapters_listview_item, null);
            holder.chaptertitleTextview = (TextView) convertView
                    .findViewById(R.id.assessment_chapter_title);
            holder.goalsTitleTextview = (TextView) convertView
                    .findViewById(R.id.assessment_goals_titles);
            holder.chapterCountTextview = (TextView) convertView.findViewById(R.id.chapter_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.chaptertitleTextview.setText(mAssessmentChaptersList.get(position).getChapterName());
        String goalListStr = "";
        // For goals "Intro" and "Loops" the loop builds "Intro,Loops,", and the trim below turns
        // it into "Intro,Loops"; a chapter with no goals stays "".
        for (AssessmentGoalsEntity goalsEntityList : mAssessmentChaptersList.get(position).getGoalList()) {
            goalListStr = goalListStr + goalsEntityList.getGoalTitle() + ",";

        }
        // drop the trailing comma
        if (!goalListStr.isEmpty()) {
            goalListStr = goalListStr.substring(0, goalListStr.length() - 1);
        }
        holder.goalsTitleTextview.setText(goalListStr);
        // 1-based numbering, so position 0 shows "1".
        holder.chapterCountTextview.setText(position + 1 + "");
        return convertView;
    }

    public void updateEntries(ArrayList<AssessmentChaptersEntity> assessmentList) {
        // Replaces the list reference and redraws every row.
        mAssessmentChaptersList = assessmentList;
        notifyDataSetChanged();
    }
}
