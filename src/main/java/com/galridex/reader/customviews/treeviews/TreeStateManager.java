package com.galridex.reader.customviews.treeviews;

import java.util.List;

/**
 * Holds a tree of node ids and which nodes are expanded; the visible list is every node whose
 * ancestors are all expanded, in tree order.
 */
public interface TreeStateManager<T> {

    /** Adds child as the last child of parent (null parent = a new root). */
    void addChild(T parent, T child);

    /** The last node added at the given depth, or null. */
    T getLastNodeAtLevel(int level);

    /** The node's parent, or null for a root. */
    T getParent(T id);

    void expandDirectChildren(T id);

    void collapseChildren(T id);

    TreeNodeInfo<T> getNodeInfo(T id);

    List<T> getVisibleList();
}
