package com.renlelia.gzb.model.web;

/**
 * A session a web app marks as already picked (JSON from the page): its id, its type (user, chatroom, publicAccount, localContact or visitor), name and icon.
 */
public class JSONSelectedSession {

    private String sessionId;
    private String sessionType;
    private String name;
    private String icon;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionType() {
        return sessionType;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

}
