// Stand-in for MultiLevelRecyclerView's adapter base: the rows shown are the very list it is given,
// which MultiLevelRecyclerView edits in place on expand and collapse. Not the library's code.
package com.multilevelview;

import androidx.recyclerview.widget.RecyclerView;

import com.multilevelview.models.RecyclerViewItem;

import java.util.List;

public abstract class MultiLevelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<RecyclerViewItem> mItems;

    @SuppressWarnings("unchecked")
    public MultiLevelAdapter(List<? extends RecyclerViewItem> items) {
        mItems = (List<RecyclerViewItem>) items;
        // Items outlive adapters: a row counts as expanded only if its children follow it here.
        for (int i = 0; i < mItems.size(); i++) {
            RecyclerViewItem item = mItems.get(i);
            if (item.isExpanded() && !(item.hasChildren() && i + 1 < mItems.size() && mItems.get(i + 1) == item.getChildren().get(0))) {
                item.setExpanded(false);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    public List getRecyclerViewItemList() {
        return mItems;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
