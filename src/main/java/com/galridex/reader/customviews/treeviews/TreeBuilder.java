package com.galridex.reader.customviews.treeviews;

/**
 * Fills a TreeStateManager node by node.
 */
public class TreeBuilder<T> {

    private final TreeStateManager<T> manager;

    public TreeBuilder(TreeStateManager<T> manager) {
        this.manager = manager;
    }

    /** Adds a node at the given depth under the last node added one level up (level 0 = root). */
    public void sequentiallyAddNextNode(T id, int level) {
        manager.addChild(level == 0 ? null : manager.getLastNodeAtLevel(level - 1), id);
    }

    public void addRelation(T parent, T child) {
        manager.addChild(parent, child);
    }
}
