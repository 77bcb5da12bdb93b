// Stand-in for pl.polidea.treeview.TreeNodeInfo (android-tree-view, not published to Maven):
// a snapshot of one node's place in the tree.
package pl.polidea.treeview;

public class TreeNodeInfo<T> {
    private final T id;
    private final int level;
    private final boolean withChildren;
    private final boolean visible;
    private final boolean expanded;

    public TreeNodeInfo(T id, int level, boolean withChildren, boolean visible, boolean expanded) {
        this.id = id;
        this.level = level;
        this.withChildren = withChildren;
        this.visible = visible;
        this.expanded = expanded;
    }

    public T getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public boolean isWithChildren() {
        return withChildren;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public String toString() {
        return "TreeNodeInfo{id=" + id + ", level=" + level + ", withChildren=" + withChildren
                + ", visible=" + visible + ", expanded=" + expanded + "}";
    }
}
