/*
 * A ListView that routes row taps to its tree adapter: setAdapter installs a click listener that
 * looks up the tapped node and lets the adapter toggle it.
 */
package com.galridex.reader.customviews.treeviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for an AbstractTreeViewAdapter: a row tap goes to the adapter's handleItemClick.
 */
public class TreeViewList extends ListView {

    /**
     * When false, taps on nodes with children are not passed on, so their expanded state stays
     * fixed.
     */
    private boolean collapsible = true;

    public TreeViewList(Context context) {
        super(context);
    }

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter must be an AbstractTreeViewAdapter, or the first tap throws
                // ClassCastException. Setting an adapter also replaces any earlier item click
                // listener.
                AbstractTreeViewAdapter<Object> treeAdapter = (AbstractTreeViewAdapter<Object>) adapter;
                Object treeId = treeAdapter.getTreeId(position);
                if (collapsible || !treeAdapter.getManager().getNodeInfo(treeId).isWithChildren()) {
                    treeAdapter.handleItemClick(view, treeId);
                }
            }
        });
    }
}
