package com.renlelia.gzb.model.web;

/**
 * A user a web app marks as already picked (JSON from the page).
 */
public class JSONWebUser {

    private String id;
    private String name;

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

}
