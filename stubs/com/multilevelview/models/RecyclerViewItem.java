// Stand-in for MultiLevelRecyclerView's item model: an item of a multi-level list, with its level
// and whether its children are shown. Subclasses hold the children (getChildren/hasChildren). Not the library's code.
package com.multilevelview.models;

import java.io.Serializable;
import java.util.List;

public abstract class RecyclerViewItem implements Serializable {

    private final int mLevel;
    private boolean mExpanded;

    protected RecyclerViewItem(int level) {
        mLevel = level;
    }

    public int getLevel() {
        return mLevel;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    public List<? extends RecyclerViewItem> getChildren() {
        return null;
    }

    public boolean hasChildren() {
        List<? extends RecyclerViewItem> children = getChildren();
        return children != null && !children.isEmpty();
    }
}
