/*
 * Question navigator panel for AssessmentPlayerActivity2. It builds one ReviseQuestionsEntity per
 * question from the AssessmentDataManager singleton and shows them in a five-column grid, where
 * tapping a cell closes the panel and jumps to that question. In solution mode, each status comes
 * from the question's stored colour, the labels read correct, incorrect and skipped, and Submit is
 * hidden. Otherwise every question starts as not_visited and Submit opens the result dialog. The
 * list and the adapter are static, shared through udateReviseQuestionAdapter, and cleared when the
 * view is destroyed.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.adapters.AssessmentLeftGridAdapter;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.entities.ReviseQuestionsEntity;
import com.galridex.reader.utility.AssessmentDataManager;

import java.util.ArrayList;

public class AssessmentLeftFragment2 extends Fragment implements AssessmentLeftGridAdapter.ItemClickListener {


    private RecyclerView mRecyclerView;
    private TextView mAnsweredTextViewLabel, mUnansweredTextViewLabel, mNotVisitedTextViewLabel;
    /**
     * The adapter is static so the static udateReviseQuestionAdapter can reach it without an
     * instance. It is null while no view exists.
     */
    private static AssessmentLeftGridAdapter mAdapter;
    /**
     * This public static list is passed to the adapter, and it can be read or changed from outside
     * the fragment.
     */
    public static ArrayList<ReviseQuestionsEntity> REVISE_QUESTIONS_LIST = new ArrayList<>();

    private AssessmentPlayerActivity2 mActivity;
    private AssessmentDataManager mDataManager;

    private Button mSubmitButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an AssessmentPlayerActivity2, or this cast throws ClassCastException.
        mActivity = (AssessmentPlayerActivity2) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int i = 0;
        View v = inflater.inflate(R.layout.assessment_left_fragment2, container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.left_fragment_recycler_view);
        mAnsweredTextViewLabel = (TextView) v.findViewById(R.id.answered_text);
        mUnansweredTextViewLabel = (TextView) v.findViewById(R.id.unanswered_text);
        mNotVisitedTextViewLabel = (TextView) v.findViewById(R.id.not_visited_text);
        mSubmitButton = (Button) v.findViewById(R.id.submit_button);
        mDataManager = AssessmentDataManager.getInstance();
        // The list is cleared first so that rebuilding the view does not append duplicates.
        // Question numbers are 1-based, so index 0 becomes question 1.
        REVISE_QUESTIONS_LIST.clear();
        for (i = 0; i < mDataManager.getTotalQuestionCount(); i++) {
            QuestionEntity entity = mDataManager.getQuestionByIndex(i);
            ReviseQuestionsEntity reviseEntity = new ReviseQuestionsEntity();
            reviseEntity.setQuestionId(entity.getQuestionId());
            reviseEntity.setQuestionNo(i + 1);
            // Example: a green_button colour gives "answered", galridex_blue gives "not_visited",
            // and any other colour gives "skipped". The colours are compared as resolved ints.
            if (mDataManager.isSolutionMode()) {
                if (entity.getReviseListColor() == getResources().getColor(R.color.green_button))
                    reviseEntity.setQuestionStatus("answered");
                else if (entity.getReviseListColor() == getResources().getColor(R.color.galridex_blue)) {
                    reviseEntity.setQuestionStatus("not_visited");
                } else
                    reviseEntity.setQuestionStatus("skipped");
            } else
                reviseEntity.setQuestionStatus("not_visited");
            REVISE_QUESTIONS_LIST.add(reviseEntity);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mDataManager.isSolutionMode()) {
            // INVISIBLE hides Submit but keeps its space in the layout.
            mSubmitButton.setVisibility(View.INVISIBLE);

            mAnsweredTextViewLabel.setText(mActivity.getString(R.string.correct));
            mUnansweredTextViewLabel.setText(mActivity.getString(R.string.incorrect));
            mNotVisitedTextViewLabel.setText(mActivity.getString(R.string.skipped));

        } else {

            mSubmitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The panel is closed before the result dialog is shown.
                    mActivity.toggleLeftPanel();
                    mActivity.showResultDialog();
                }
            });
        }

        // With five columns, question 7 sits in row 2, column 2.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 5));

        int redColor = getResources().getColor(R.color.white);
        int buttonBGColor = getResources().getColor(R.color.text_color_normal);
        // The adapter gets text_color_normal and then white as its two colour arguments.
        mAdapter = new AssessmentLeftGridAdapter(REVISE_QUESTIONS_LIST, this, buttonBGColor, redColor);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(int jumpPosition) {
        // The panel is closed first, then the activity jumps to the position the adapter reported.
        mActivity.toggleLeftPanel();
        mActivity.jumpToQuestion(jumpPosition);
    }

    /**
     * Does nothing unless onActivityCreated has created the adapter and the view is not destroyed.
     */
    public static void udateReviseQuestionAdapter() {
        if (mAdapter != null)
            mAdapter.updateEntries(REVISE_QUESTIONS_LIST);
    }

    @Override
    public void onDestroyView() {
        // Clearing the list and dropping the adapter makes any later udateReviseQuestionAdapter
        // call a no-op until the next onCreateView and onActivityCreated rebuild both.
        REVISE_QUESTIONS_LIST.clear();
        mAdapter = null;
        super.onDestroyView();
    }
}
