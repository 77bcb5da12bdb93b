/*
 * Bean for one organisation node with id, parentId, name and order, which OrgTree files by id and
 * name and sorts by order, then parentId.
 */
package com.renlelia.gzb.model.org;

import java.util.ArrayList;
import java.util.List;

public class OrgNode {
    private static final String TAG = OrgNode.class.getSimpleName();
    /**
     * OrgTree uses this id as the key of the list that holds the node's children.
     */
    private String id; // 节点唯一标识
    private String parentId;
    private String name;
    private int order;

    private List<OrgNode> children = new ArrayList<>();
    @Deprecated
    private List<ProfileContactPair> legacyItems = new ArrayList<>();

    public OrgNode() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }
}
