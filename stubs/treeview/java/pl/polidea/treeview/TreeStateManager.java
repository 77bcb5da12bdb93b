// Stand-in for pl.polidea.treeview.TreeStateManager (android-tree-view, not published to Maven):
// the tree structure plus the expanded/collapsed state that decides which nodes are listed.
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.List;

public interface TreeStateManager<T> {

    /**
     * @param id a node of the tree (null is the invisible root)
     * @return level, children and visibility of the node
     */
    TreeNodeInfo<T> getNodeInfo(T id);

    /**
     * @param id a node of the tree, or null for the top-level nodes
     * @return the direct children, in insertion order
     */
    List<T> getChildren(T id);

    /** Hides every descendant of the node; null collapses the whole tree down to its top level. */
    void collapseChildren(T id);

    /** Shows the direct children of the node. */
    void expandDirectChildren(T id);

    /** Appends a child at the end of the parent's children (null parent: top level). */
    void addChild(T parent, T child);

    /** @return the nodes currently listed, depth first. */
    List<T> getVisibleList();

    int getVisibleCount();

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
