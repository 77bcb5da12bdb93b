// Stand-in for pl.polidea.treeview.TreeConfigurationException (android-tree-view, not published to
// Maven): thrown when a node cannot be placed in the tree at the level asked for.
package pl.polidea.treeview;

public class TreeConfigurationException extends RuntimeException {

    public TreeConfigurationException(String message) {
        super(message);
    }
}
