package com.renlelia.gzb.model.web;

/**
 * One member of a web app's group (JSON from the page): its id, name and sort order.
 */
public class JSONGroupChildren {

    private String id;
    private String name;
    private String order;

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

}
