/*
 * Builds a parent-to-children index of department nodes and flattens it into a depth-first list
 * with each parent before its children. insert can be called in any order: each call makes sure
 * the node's own child list exists, then appends the node to its parent's list. Nodes with a null
 * or empty parent are filed under a shared top-level key. getSortDepartments walks down from those
 * top-level nodes and visits siblings in ascending order value. Nodes whose parent chain never
 * reaches a top-level node are left out.
 */
package com.syvitec.sdk.contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class JSONDepartmentTree
{
    public static class NodeInfo
    {

        private String id;

        private String parentId;

        private int order;

        public NodeInfo(String id, String parentId, int order)
        {
            super();
            this.id = id;
            this.parentId = parentId;
            this.order = order;
        }

        public String getID()
        {
            return id;
        }

        public String getParentID()
        {
            return parentId;
        }

        public int getOrder()
        {
            return order;
        }
    }

    private static final String TOPDEPARTMENT = "topDepartment";

    /**
     * Keys are parent ids plus the top-level key; each value holds that parent's children in
     * insertion order until a read sorts it in place.
     */
    private HashMap<String, ArrayList<NodeInfo>> tree;

    public JSONDepartmentTree()
    {
        tree = new HashMap<>();
    }

    public void insert(NodeInfo node)
    {
        if (node.getParentID() == null || node.getParentID().equals(""))
        {
            if (tree.containsKey(TOPDEPARTMENT))
            {
                // The containsKey guard, here and in the other branches, keeps a child list that
                // an earlier-inserted child already created for this node; overwriting it would
                // drop those children.
                if (!tree.containsKey(node.getID()))
                    tree.put(node.getID(), new ArrayList<NodeInfo>());

                tree.get(TOPDEPARTMENT).add(node);
            }
            else
            {
                if (!tree.containsKey(node.getID()))
                    tree.put(node.getID(), new ArrayList<NodeInfo>());

                ArrayList<NodeInfo> nodes = new ArrayList<>();
                nodes.add(node);
                tree.put(TOPDEPARTMENT, nodes);
            }
        }
        else
        {
            if (!tree.containsKey(node.getID()))
                tree.put(node.getID(), new ArrayList<NodeInfo>());

            if (tree.containsKey(node.getParentID()))
                tree.get(node.getParentID()).add(node);
            else
            {
                ArrayList<NodeInfo> nodes = new ArrayList<>();
                nodes.add(node);
                tree.put(node.getParentID(), nodes);
            }
        }
    }

    /**
     * Example: top-level A (order 2) and B (order 1), with C under A, yields B, A, C.
     */
    public List<NodeInfo> getSortDepartments()
    {
        List<NodeInfo> infos = new ArrayList<>();
        List<NodeInfo> roots = getDepartmentsByPid("topDepartment");
        for (NodeInfo root : roots)
            infos.addAll(sort(root));
        return infos;
    }

    private ArrayList<NodeInfo> sort(NodeInfo root)
    {

        ArrayList<NodeInfo> infos = new ArrayList<>();
        infos.add(root);

        List<NodeInfo> nodes = getDepartmentsByPid(root.getID());
        for (NodeInfo node : nodes)
        {
            ArrayList<NodeInfo> subs = sort(node);
            infos.addAll(subs);
        }
        return infos;
    }

    /**
     * Returns the stored list itself, sorted in place when it has two or more entries, or an empty
     * list for an unknown or childless id.
     */
    private List<NodeInfo> getDepartmentsByPid(String pid)
    {
        List<NodeInfo> nodes = tree.get(pid);
        if (nodes == null || nodes.isEmpty())
            nodes = Collections.emptyList();
        else if (nodes.size() > 1)
            Collections.sort(nodes, new Comparator<NodeInfo>()
            {

                @Override
                public int compare(NodeInfo lhs, NodeInfo rhs)
                {
                    return lhs.getOrder() - rhs.getOrder();
                }
            });
        return nodes;
    }
}
