/*
 * Exposes a TreeStateManager's visible node list as ListView rows. Subclasses create and refresh
 * the row views, and this class pads each row by its depth. Expanding or collapsing goes through
 * the manager, followed by notifyDataSetChanged, after which the list re-reads the visible nodes.
 */
package com.galridex.reader.customviews.treeviews;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter over the visible nodes of a tree; rows are indented by depth and a tap on a node
 * with children expands or collapses it.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

    private final Activity activity;
    private final TreeStateManager<T> manager;
    private final int numberOfLevels;

    public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> manager, int numberOfLevels) {
        this.activity = activity;
        this.manager = manager;
        this.numberOfLevels = numberOfLevels;
    }

    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    public Activity getActivity() {
        return activity;
    }

    public TreeStateManager<T> getManager() {
        return manager;
    }

    public T getTreeId(int position) {
        return manager.getVisibleList().get(position);
    }

    @Override
    public int getCount() {
        // The in-memory manager rebuilds the visible list on each call, so the count and positions
        // follow the current expanded state.
        return manager.getVisibleList().size();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNodeInfo<T> info = manager.getNodeInfo(getTreeId(position));
        // A null convertView gets a fresh row from the subclass; otherwise the subclass rebinds
        // the recycled one.
        View view = convertView == null ? getNewChildView(info) : updateView(convertView, info);
        // The indent is 16 dp per level, capped at numberOfLevels. At density 2 with
        // numberOfLevels 2, a level-3 node gets 32 * 2 = 64 px.
        int indent = (int) (16 * activity.getResources().getDisplayMetrics().density) * Math.min(info.getLevel(), numberOfLevels);
        view.setPadding(indent, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }

    public void handleItemClick(View view, Object id) {
        T treeId = (T) id;
        TreeNodeInfo<T> info = manager.getNodeInfo(treeId);
        // A tap on a leaf changes nothing, while a node with children toggles between expanded and
        // collapsed.
        if (info.isWithChildren()) {
            if (info.isExpanded()) {
                manager.collapseChildren(treeId);
            } else {
                manager.expandDirectChildren(treeId);
            }
            notifyDataSetChanged();
        }
    }
}
