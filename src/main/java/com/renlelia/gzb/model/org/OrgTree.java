/*
 * Builds and walks an organisation hierarchy held as a map from a key to a list of nodes. addNode
 * files each node into the map, and flatten then walks it depth first from the "topGroup" list,
 * sorting each child list before descending. A node therefore always comes before its whole
 * subtree in the result.
 */
package com.renlelia.gzb.model.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class OrgTree {
    /**
     * Keys are "topGroup", node ids and node names; the lists are sorted in place on each flatten.
     */
    private HashMap<String, ArrayList<OrgNode>> childrenByParent = new HashMap<>();

    /**
     * Each node also gets an empty list under its own id, so it can later be found as a parent.
     * For example, A with id "1" and name "0" goes under "topGroup", and B with name "1" goes into
     * the list under "1", which makes B A's child when flattened.
     */
    public void addNode(OrgNode node) {
        // nodes without a parent key are grouped under "topGroup"
        if (node.getName() == null || node.getName().equals("") || node.getName().equals("0")) {
            if (childrenByParent.containsKey("topGroup")) {
                if (!childrenByParent.containsKey(node.getId())) {
                    childrenByParent.put(node.getId(), new ArrayList<OrgNode>());
                }
                childrenByParent.get("topGroup").add(node);
            } else {
                if (!childrenByParent.containsKey(node.getId())) {
                    childrenByParent.put(node.getId(), new ArrayList<OrgNode>());
                }
                ArrayList<OrgNode> group = new ArrayList<>();
                group.add(node);
                childrenByParent.put("topGroup", group);
            }
        } else {
            if (!childrenByParent.containsKey(node.getId())) {
                childrenByParent.put(node.getId(), new ArrayList<OrgNode>());
            }
            // Nodes sharing a name all go into one list, so none is lost and all appear in sorted
            // order.
            if (childrenByParent.containsKey(node.getName())) {
                childrenByParent.get(node.getName()).add(node);
            } else {
                ArrayList<OrgNode> list = new ArrayList<>();
                list.add(node);
                childrenByParent.put(node.getName(), list);
            }
        }
    }

    /**
     * Returns an empty list when no node was filed under "topGroup".
     */
    public List<OrgNode> flatten() {
        List<OrgNode> result = new ArrayList<>();

        for (OrgNode n : getSortedChildren("topGroup")) {
            result.addAll(collectSubtree(n));
        }
        return result;
    }

    private ArrayList<OrgNode> collectSubtree(OrgNode cursor) {
        ArrayList<OrgNode> result = new ArrayList<>();

        result.add(cursor);
        for (OrgNode node : getSortedChildren(cursor.getId())) {
            result.addAll(collectSubtree(node));
        }

        return result;
    }

    private List<OrgNode> getSortedChildren(String parentId) {
        List<OrgNode> result = childrenByParent.get(parentId);

        if (result == null || result.isEmpty()) {
            return Collections.emptyList();
        }

        // A list with a single element is returned without sorting.
        if (result.size() > 1) {
            Collections.sort(result, new Comparator<OrgNode>() {
                @Override
                public int compare(OrgNode o1, OrgNode o2) {
                    return compareNodes(o1, o2);
                }

                public int compareNodes(OrgNode lhs, OrgNode rhs) {
                    // Orders are compared by subtraction, e.g. orders 2 and 5 give -3, so order 2
                    // comes first. Equal orders fall back on comparing parentId strings, which
                    // needs lhs's parentId to be non-null.
                    return lhs.getOrder() == rhs.getOrder() ? lhs.getParentId()
                            .compareTo(rhs.getParentId()) : lhs.getOrder() - rhs.getOrder();
                }
            });
        }
        return result;
    }
}
