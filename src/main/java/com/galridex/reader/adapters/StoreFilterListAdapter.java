/*
 * Lists filter options as a label-with-count and a checkbox, and reports each change back to
 * StoreFiltersActivity through addRemoveTags. The "price" filter type works as a single choice:
 * clicking clears every option, then sets the clicked one to the opposite of its earlier state, so
 * clicking the checked option leaves none checked. Other types toggle each option on its own. The
 * checkbox and the label run the same handling. updateData swaps in another list and filter type.
 */
package com.galridex.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreFiltersActivity;
import com.galridex.reader.entities.FiltersEntity;

import java.util.ArrayList;

public class StoreFilterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private StoreFiltersActivity mActivity;
    private ArrayList<FiltersEntity> mData;
    private String filterType;

    public StoreFilterListAdapter(StoreFiltersActivity activity, ArrayList<FiltersEntity> dataItem, String filterType) {
        this.mData = dataItem;
        this.filterType = filterType;
        this.mActivity = activity;
    }

    @Override
    public int getItemCount() {

        // A null list counts as empty, so the adapter can exist before any filter data arrives.
        if (mData != null) {
            return mData.size();
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final FilterViewHolder filterHolder = (FilterViewHolder) holder;
        filterHolder.filterTextView.setText(mActivity.getString(R.string.title_with_count2,
                mData.get(position).getLabel(),
                mData.get(position).getCount()));
        filterHolder.filterCheckBox.setChecked(mData.get(position).isChecked());

        // The position is fixed when the row is bound. The listener is replaced on every bind, so
        // it keeps the value from the latest bind.
        filterHolder.filterCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (filterType.equals("price")) {
                    // The old state is read before clearing, because clearAllCheckBoxes also
                    // resets this option. Every row may have changed, so the whole list is
                    // redrawn.
                    boolean current = mData.get(position).isChecked();
                    clearAllCheckBoxes();
                    mData.get(position).setChecked(!current);
                    mActivity.addRemoveTags("price", mData.get(position).getLabel(), !current, position);
                    notifyDataSetChanged();
                } else {
                    // Only this option changes, so only this row's checkbox is updated directly,
                    // without redrawing the list.
                    mData.get(position).toggleChecked();
                    filterHolder.filterCheckBox.setChecked(mData.get(position).isChecked());
                    mActivity.addRemoveTags(filterType,
                            mData.get(position).getLabel(),
                            mData.get(position).isChecked(),
                            position);
                }
            }
        });

        filterHolder.filterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (filterType.equals("price")) {
                    boolean current = mData.get(position).isChecked();
                    clearAllCheckBoxes();
                    mData.get(position).setChecked(!current);
                    mActivity.addRemoveTags("price", mData.get(position).getLabel(), !current, position);
                    notifyDataSetChanged();
                } else {
                    mData.get(position).toggleChecked();
                    filterHolder.filterCheckBox.setChecked(mData.get(position).isChecked());
                    mActivity.addRemoveTags(filterType,
                            mData.get(position).getLabel(),
                            mData.get(position).isChecked(),
                            position);
                }
            }
        });
    }

    /**
     * Changes only the model flags. Callers must refresh the views afterwards.
     */
    private void clearAllCheckBoxes() {
        for (FiltersEntity entity : this.mData) {
            entity.setChecked(false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.store_filter_list_adapter, parent, false);
        return new FilterViewHolder(view);
    }

    private class FilterViewHolder extends RecyclerView.ViewHolder {

        private TextView filterTextView;
        private CheckBox filterCheckBox;

        public FilterViewHolder(View v) {
            super(v);
            this.filterTextView = (TextView) v.findViewById(R.id.filter_textview);
            this.filterCheckBox = (CheckBox) v.findViewById(R.id.filter_checkbox);
        }
    }

    /**
     * The list is replaced, not merged, and the new type decides single- or multi-choice handling
     * for later clicks.
     */
    public void updateData(ArrayList<FiltersEntity> data, String type) {
        this.mData = data;
        this.filterType = type;
        this.notifyDataSetChanged();
    }
}
