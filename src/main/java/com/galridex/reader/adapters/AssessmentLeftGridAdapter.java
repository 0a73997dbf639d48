/*
 * Binds a list of question entities into numbered cells of a RecyclerView and forwards taps to the
 * ItemClickListener. Each cell is coloured from its status string and from the global
 * solution-mode flag, which is read from AssessmentDataManager at bind time. updateEntries swaps
 * the whole list and redraws every cell.
 */
package com.galridex.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ReviseQuestionsEntity;
import com.galridex.reader.utility.AssessmentDataManager;

import java.util.ArrayList;

/**
 * The player's question palette: one numbered cell per question, coloured by its status. In
 * solution mode "answered" is correct (green), "skipped" incorrect (red) and "not_visited" skipped
 * (blue). A tap reports the 0-based position.
 */
public class AssessmentLeftGridAdapter extends RecyclerView.Adapter<AssessmentLeftGridAdapter.CellHolder> {

    public interface ItemClickListener {
        void onItemClick(int jumpPosition);
    }

    /**
     * Not final because updateEntries replaces the reference; getItemCount and onBindViewHolder
     * read whichever list is current.
     */
    private ArrayList<ReviseQuestionsEntity> mList;
    private final ItemClickListener mListener;
    /**
     * Applied to cells that fall to the default branch outside solution mode; mTextColor is
     * applied to every cell's number.
     */
    private final int mButtonBgColor;
    private final int mTextColor;

    public AssessmentLeftGridAdapter(ArrayList<ReviseQuestionsEntity> list, ItemClickListener listener, int buttonBgColor, int textColor) {
        mList = list;
        mListener = listener;
        mButtonBgColor = buttonBgColor;
        mTextColor = textColor;
    }

    @NonNull
    @Override
    public CellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CellHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.revise_question_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CellHolder holder, final int position) {
        ReviseQuestionsEntity entity = mList.get(position);
        holder.mNumber.setText(String.valueOf(entity.getQuestionNo()));
        holder.mNumber.setTextColor(mTextColor);
        // Holds a colour resource id, with 0 meaning the cell should use mButtonBgColor instead of
        // a resource.
        int color;
        // Read on every bind, so a change of solution mode shows only once cells are rebound, for
        // instance after updateEntries.
        boolean solutionMode = AssessmentDataManager.getInstance().isSolutionMode();
        switch (entity.getQuestionStatus()) {
            case "answered":
                color = R.color.green_button;
                break;
            case "skipped":
                color = R.color.red;
                break;
            default:
                // Any other status is blue in solution mode; otherwise it is 0, so the cell keeps
                // the plain button colour.
                color = solutionMode ? R.color.galridex_blue : 0;
        }
        // A resource id is resolved to a real colour through the item's Resources, while 0 uses
        // the constructor's colour as given.
        holder.mNumber.setBackgroundColor(color == 0 ? mButtonBgColor : holder.itemView.getResources().getColor(color));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position captured at bind time. The first cell reports 0, although
                // its label shows getQuestionNo().
                mListener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void updateEntries(ArrayList<ReviseQuestionsEntity> list) {
        mList = list;
        // The whole list may differ, so every cell is redrawn rather than a range of items.
        notifyDataSetChanged();
    }

    static class CellHolder extends RecyclerView.ViewHolder {
        final TextView mNumber;

        CellHolder(View itemView) {
            super(itemView);
            mNumber = itemView.findViewById(R.id.revise_question_number);
        }
    }
}
