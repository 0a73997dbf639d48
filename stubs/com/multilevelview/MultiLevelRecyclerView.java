// Stand-in for MultiLevelRecyclerView: a RecyclerView over a MultiLevelAdapter's rows in which
// expanding a row inserts its children right after it and collapsing removes them (and their own
// shown descendants). Not the library's code.
package com.multilevelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.multilevelview.models.RecyclerViewItem;

import java.util.Arrays;
import java.util.List;

public class MultiLevelRecyclerView extends RecyclerView {

    private boolean mToggleOnClick = true;
    private boolean mAccordion;

    public MultiLevelRecyclerView(Context context) {
        this(context, null);
    }

    public MultiLevelRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final GestureDetector taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View row = findChildViewUnder(e.getX(), e.getY());
                if (mToggleOnClick && row != null) toggleItemsGroup(getChildAdapterPosition(row));
                return false;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                taps.onTouchEvent(e);
                return false;
            }
        });
    }

    public void setToggleItemOnClick(boolean toggle) {
        mToggleOnClick = toggle;
    }

    public void setAccordion(boolean accordion) {
        mAccordion = accordion;
    }

    /** Expands the rows at these positions of the shown list. */
    public void openTill(int... positions) {
        int[] sorted = positions.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            List<RecyclerViewItem> rows = rows();
            if (rows != null && sorted[i] >= 0 && sorted[i] < rows.size() && !rows.get(sorted[i]).isExpanded()) {
                toggleItemsGroup(sorted[i]);
            }
        }
    }

    /** Expands the row at this position if it is collapsed, collapses it if it is expanded. */
    public void toggleItemsGroup(int position) {
        List<RecyclerViewItem> rows = rows();
        if (rows == null || position < 0 || position >= rows.size()) return;
        RecyclerViewItem item = rows.get(position);
        if (item.isExpanded()) {
            int removed = collapse(rows, position);
            getAdapter().notifyItemChanged(position);
            if (removed > 0) getAdapter().notifyItemRangeRemoved(position + 1, removed);
            return;
        }
        if (mAccordion) {
            for (int i = rows.size() - 1; i >= 0; i--) {
                RecyclerViewItem other = rows.get(i);
                if (other != item && other.isExpanded() && other.getLevel() == item.getLevel()) {
                    int removed = collapse(rows, i);
                    getAdapter().notifyItemChanged(i);
                    if (removed > 0) getAdapter().notifyItemRangeRemoved(i + 1, removed);
                    if (i < position) position -= removed;
                }
            }
        }
        List<? extends RecyclerViewItem> children = item.hasChildren() ? item.getChildren() : null;
        if (children == null) return;
        for (RecyclerViewItem child : children) child.setExpanded(false);
        rows.addAll(position + 1, children);
        item.setExpanded(true);
        getAdapter().notifyItemChanged(position);
        getAdapter().notifyItemRangeInserted(position + 1, children.size());
    }

    /**
     * Brings this row into view; with expand set, the row is expanded first so that its children
     * show below it. Answers whether the row is in the list.
     */
    public boolean moveToItem(RecyclerViewItem item, boolean expand) {
        List<RecyclerViewItem> rows = rows();
        int position = rows == null ? -1 : rows.indexOf(item);
        if (position < 0) return false;
        if (expand && !item.isExpanded()) toggleItemsGroup(position);
        scrollToPosition(position);
        return true;
    }

    @SuppressWarnings("unchecked")
    private List<RecyclerViewItem> rows() {
        return getAdapter() instanceof MultiLevelAdapter ? ((MultiLevelAdapter) getAdapter()).getRecyclerViewItemList() : null;
    }

    private static int collapse(List<RecyclerViewItem> rows, int position) {
        RecyclerViewItem item = rows.get(position);
        int removed = 0;
        if (item.isExpanded() && item.hasChildren()) {
            for (RecyclerViewItem child : item.getChildren()) {
                if (position + 1 >= rows.size() || rows.get(position + 1) != child) break;
                removed += collapse(rows, position + 1) + 1;
                rows.remove(position + 1);
            }
        }
        item.setExpanded(false);
        return removed;
    }
}
