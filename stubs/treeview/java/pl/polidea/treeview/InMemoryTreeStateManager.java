// Stand-in for pl.polidea.treeview.InMemoryTreeStateManager (android-tree-view, not published to
// Maven): keeps the whole tree and its expand state in memory.
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private static class Node<T> {
        final T id;
        final Node<T> parent;
        final int level;
        final List<Node<T>> children = new ArrayList<>();
        boolean expanded;

        Node(T id, Node<T> parent, int level) {
            this.id = id;
            this.parent = parent;
            this.level = level;
        }
    }

    /** The invisible root; its children are the top-level nodes and are always listed. */
    private final Node<T> root = new Node<>(null, null, -1);
    private final Map<T, Node<T>> nodes = new HashMap<>();
    private final List<DataSetObserver> observers = new ArrayList<>();
    /** A node that stands for the invisible root (see {@link TreeBuilder#setTopNode}). */
    private T rootAlias;
    private List<T> visibleCache;

    public InMemoryTreeStateManager() {
        root.expanded = true;
    }

    /** Makes {@code id} a name of the invisible root: its children are the top-level nodes. */
    public synchronized void setRootAlias(T id) {
        rootAlias = id;
    }

    private Node<T> find(T id) {
        if (id == null || (rootAlias != null && rootAlias.equals(id) && !nodes.containsKey(id))) {
            return root;
        }
        Node<T> node = nodes.get(id);
        if (node == null) {
            throw new IllegalArgumentException("The tree does not contain the node " + id);
        }
        return node;
    }

    private boolean isVisible(Node<T> node) {
        for (Node<T> p = node.parent; p != null; p = p.parent) {
            if (!p.expanded) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
        Node<T> node = find(id);
        return new TreeNodeInfo<>(node.id, node.level, !node.children.isEmpty(),
                node == root || isVisible(node), node.expanded);
    }

    @Override
    public synchronized List<T> getChildren(T id) {
        Node<T> node = find(id);
        List<T> ids = new ArrayList<>(node.children.size());
        for (Node<T> child : node.children) {
            ids.add(child.id);
        }
        return ids;
    }

    @Override
    public void collapseChildren(T id) {
        synchronized (this) {
            Node<T> node = find(id);
            collapse(node);
            // The root itself always shows its top level.
            root.expanded = true;
            visibleCache = null;
        }
        notifyChanged();
    }

    private void collapse(Node<T> node) {
        node.expanded = false;
        for (Node<T> child : node.children) {
            collapse(child);
        }
    }

    @Override
    public void expandDirectChildren(T id) {
        synchronized (this) {
            find(id).expanded = true;
            visibleCache = null;
        }
        notifyChanged();
    }

    @Override
    public void addChild(T parent, T child) {
        synchronized (this) {
            if (child == null) {
                throw new IllegalArgumentException("A tree node can't be null");
            }
            if (nodes.containsKey(child)) {
                throw new IllegalArgumentException("The node " + child + " is already in the tree");
            }
            Node<T> parentNode = find(parent);
            Node<T> node = new Node<>(child, parentNode, parentNode.level + 1);
            parentNode.children.add(node);
            nodes.put(child, node);
            visibleCache = null;
        }
        notifyChanged();
    }

    @Override
    public synchronized List<T> getVisibleList() {
        if (visibleCache == null) {
            List<T> list = new ArrayList<>();
            collectVisible(root, list);
            visibleCache = Collections.unmodifiableList(list);
        }
        return visibleCache;
    }

    private void collectVisible(Node<T> node, List<T> out) {
        if (!node.expanded) {
            return;
        }
        for (Node<T> child : node.children) {
            out.add(child.id);
            collectVisible(child, out);
        }
    }

    @Override
    public int getVisibleCount() {
        return getVisibleList().size();
    }

    @Override
    public synchronized void registerDataSetObserver(DataSetObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public synchronized void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    private void notifyChanged() {
        List<DataSetObserver> copy;
        synchronized (this) {
            copy = new ArrayList<>(observers);
        }
        for (DataSetObserver observer : copy) {
            observer.onChanged();
        }
    }
}
