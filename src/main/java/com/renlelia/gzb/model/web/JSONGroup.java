package com.renlelia.gzb.model.web;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of a web app's group tree (JSON from the page): its id, name, sort order and members.
 */
public class JSONGroup {

    private String id;
    private String name;
    private String order;
    private List<JSONGroupChildren> childrenList;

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
    public List<JSONGroupChildren> getChildrenList() {
        if (childrenList == null) {
            childrenList = new ArrayList<>();
        }
        return childrenList;
    }

    public void setChildrenList(List<JSONGroupChildren> childrenList) {
        this.childrenList = childrenList;
    }

}
