/*
 * Base for the create, update and delete app events. It holds the AppAgent objects that a parsed
 * event carries: addAppAgent appends them and getAppList reads them back.
 */
package com.syvitec.sdk.smack.ext.webapp.packet;

import com.syvitec.sdk.webapps.AppAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class BaseCUDAppEvent extends BaseEvent {

    private List<AppAgent> appList = new ArrayList<AppAgent>();

    public List<AppAgent> getAppList() {
        // Returns the live list, so callers see later additions. The immutable empty list is
        // returned only if the field has been set to null.
        if (appList == null){
            return Collections.emptyList();
        }else {
            return appList;
        }
    }

    public void addAppAgent(AppAgent appAgent){
        if (appList == null){
            appList = new ArrayList<>();
        }
        appList.add(appAgent);
    }
}
