/*
 * IQ that sends a list of app ids inside a readApps element. Ids are collected with addAppId, or
 * through the live list from getAppIds, and are written out when the IQ is serialised.
 */
package com.syvitec.sdk.smack.ext.webapp.packet;

import java.util.ArrayList;
import java.util.List;

public class ReadAppsRequest extends BaseIQ{

    private List<String> mAppIds = new ArrayList<>();

    public void addAppId(String appId){
        if (mAppIds == null) {
            mAppIds = new ArrayList<>();
        }
        mAppIds.add(appId);
    }

    /**
     * Recreates the list if it is null and returns it live, so adding to the result changes what
     * is sent.
     */
    public List<String> getAppIds(){
        if (mAppIds == null) {
            mAppIds = new ArrayList<>();
        }
        return mAppIds;
    }


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

        xml.rightAngleBracket();

        // With no ids the child element stays empty. For ids a and b the body is <readApps><app
        // jid='a'></app><app jid='b'></app></readApps>; duplicates are kept in order.
        if (mAppIds != null && !mAppIds.isEmpty()){

            xml.halfOpenElement("readApps").rightAngleBracket();
            for (String appId : mAppIds){
                xml.halfOpenElement("app").attribute("jid", appId).rightAngleBracket()
                        .closeElement("app");
            }
            xml.closeElement("readApps");
        }

        return xml;
    }
}
