/*
 * IQ that requests all app infos. Its body is always the single empty element getAllAppInfos,
 * whatever the app list holds.
 */
package com.syvitec.sdk.smack.ext.webapp.packet;

import com.syvitec.sdk.webapps.AppAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetAllAppsRequest extends BaseIQ {

    /**
     * Package-visible and reassignable, hence the null checks below. addApp recreates the list
     * when it is null.
     */
    List<AppAgent> list = new ArrayList<AppAgent>();

    public List<AppAgent> getAppList() {
        if (list == null){
            return Collections.emptyList();
        }else {
            return list;
        }
    }

    public void addApp(AppAgent appAgent){
        if (list == null){
            list = new ArrayList<>();
        }
        list.add(appAgent);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // rightAngleBracket closes the jeExtension opening tag that Smack has begun, giving
        // <jeExtension xmlns='je:eim:app'><getAllAppInfos/></jeExtension>.
        xml.rightAngleBracket().emptyElement("getAllAppInfos");

        return xml;
    }
}
