/*
 * Groups a named list of AppAgent entries with a URL; create is the only way to fill it, since the
 * fields have no setters.
 */
package com.renlelia.gzb.model.webapp;

import com.syvitec.sdk.webapps.AppAgent;

import java.util.List;

public class AppAgentGroup {
    private String name;
    private List<AppAgent> agents;
    private String url;

    public static AppAgentGroup create(String name, List<AppAgent> agents, String url) {
        AppAgentGroup result = new AppAgentGroup();
        result.name = name;
        // The list reference is stored as given, so later changes to the caller's list show
        // through getAgents.
        result.agents = agents;
        result.url = url;
        return result;
    }

    public List<AppAgent> getAgents() {
        return agents;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
