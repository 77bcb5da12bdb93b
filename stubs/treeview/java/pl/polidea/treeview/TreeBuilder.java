// Stand-in for pl.polidea.treeview.TreeBuilder (android-tree-view, not published to Maven):
// fills a TreeStateManager from nodes given depth first with their levels.
package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.List;

public class TreeBuilder<T> {
    private final TreeStateManager<T> manager;
    /** The nodes from the top level down to the last node added; index = level. */
    private final List<T> path = new ArrayList<>();

    public TreeBuilder(TreeStateManager<T> manager) {
        this.manager = manager;
    }

    /**
     * Names the node that the tree hangs from without listing it: the nodes added at level 0 are
     * its children, and asking the manager for its children gives the top level.
     */
    public void setTopNode(T topNode) {
        if (manager instanceof InMemoryTreeStateManager) {
            ((InMemoryTreeStateManager<T>) manager).setRootAlias(topNode);
        }
    }

    /**
     * Adds the next node of a depth-first walk. A node at level n goes under the last node added
     * at level n-1; a level more than one below the previous node can't be placed.
     */
    public synchronized void sequentiallyAddNextNode(T id, int level) {
        if (level < 0 || level > path.size()) {
            throw new TreeConfigurationException("Node " + id + " at level " + level
                    + " can't follow a node at level " + (path.size() - 1));
        }
        T parent = level == 0 ? null : path.get(level - 1);
        try {
            manager.addChild(parent, id);
        } catch (IllegalArgumentException e) {
            throw new TreeConfigurationException(e.getMessage());
        }
        while (path.size() > level) {
            path.remove(path.size() - 1);
        }
        path.add(id);
    }
}
