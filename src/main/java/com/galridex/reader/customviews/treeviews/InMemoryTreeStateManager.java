/*
 * Keeps the tree in maps keyed by node id (children, depth, parent, expanded flag) plus an ordered
 * root list, with every public method holding the instance lock. Nodes start out expanded. The
 * visible list is a depth-first walk that does not descend below collapsed nodes.
 */
package com.galridex.reader.customviews.treeviews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree state kept in memory.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private final List<T> roots = new ArrayList<T>();
    private final Map<T, List<T>> children = new HashMap<T, List<T>>();
    private final Map<T, Integer> levels = new HashMap<T, Integer>();
    private final Map<T, T> parents = new HashMap<T, T>();
    private final Map<T, Boolean> expanded = new HashMap<T, Boolean>();
    private final Map<Integer, T> lastAtLevel = new HashMap<Integer, T>();

    @Override
    public synchronized void addChild(T parent, T child) {
        // The parent must already have been added, or its missing depth unboxes to a
        // NullPointerException; a root is at depth 0. Re-adding an id gives it a fresh, empty
        // child list.
        int level = parent == null ? 0 : levels.get(parent) + 1;
        (parent == null ? roots : children.get(parent)).add(child);
        children.put(child, new ArrayList<T>());
        levels.put(child, level);
        parents.put(child, parent);
        expanded.put(child, true);
        // Records the newest node at each depth, which TreeBuilder.sequentiallyAddNextNode reads
        // back as the parent for the next level.
        lastAtLevel.put(level, child);
    }

    @Override
    public synchronized T getLastNodeAtLevel(int level) {
        return lastAtLevel.get(level);
    }

    @Override
    public synchronized T getParent(T id) {
        return parents.get(id);
    }

    @Override
    public synchronized void expandDirectChildren(T id) {
        expanded.put(id, true);
    }

    @Override
    public synchronized void collapseChildren(T id) {
        // Only the flag changes, so a later expand shows the descendants in the states they had
        // before.
        expanded.put(id, false);
    }

    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
        return new TreeNodeInfo<T>(id, levels.get(id), !children.get(id).isEmpty(), expanded.get(id));
    }

    @Override
    public synchronized List<T> getVisibleList() {
        List<T> visible = new ArrayList<T>();
        addVisible(roots, visible);
        return visible;
    }

    /**
     * Runs under the lock taken by getVisibleList. Example: root A has children B and C, and B has
     * child D; with B collapsed the walk yields A, B, C.
     */
    private void addVisible(List<T> nodes, List<T> into) {
        for (T node : nodes) {
            into.add(node);
            if (expanded.get(node)) {
                addVisible(children.get(node), into);
            }
        }
    }
}
