package com.renlelia.gzb.model.web;

import java.util.ArrayList;
import java.util.List;

/**
 * One tree of groups that a web app passes to the member picker (JSON from the page): its id, name, sort order and groups.
 */
public class JSONGroupTree {

    private String id;
    private String name;
    private String order;
    private List<JSONGroup> groupList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    /**
     * Never null: an absent list reads as empty.
     */
    public List<JSONGroup> getGroupList() {
        if (groupList == null) {
            groupList = new ArrayList<>();
        }
        return groupList;
    }

    public void setGroupList(List<JSONGroup> groupList) {
        this.groupList = groupList;
    }

}
