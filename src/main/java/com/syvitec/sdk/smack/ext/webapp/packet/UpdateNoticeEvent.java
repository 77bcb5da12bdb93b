/*
 * Event that carries notification settings for apps. Each AppNotice holds an app id, a notify flag
 * and a label kept as text. The provider creates a notice with newNotice, fills it from a notice
 * element and adds it with addNotices; getNotices returns the live list.
 */
package com.syvitec.sdk.smack.ext.webapp.packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateNoticeEvent extends BaseEvent {

    private List<AppNotice> notices = new ArrayList<>();

    /**
     * Only constructs the notice; it is not in the list until addNotices is called.
     */
    public AppNotice newNotice(String appId){
        return new AppNotice(appId);
    }

    public List<AppNotice> getNotices() {
        if (notices == null){
            return Collections.emptyList();
        }else {
            return notices;
        }
    }

    public void addNotices(AppNotice appNotice){
        if (notices == null){
            notices = new ArrayList<>();
        }
        notices.add(appNotice);
    }

    @Override
    public CharSequence toXML() {
        StringBuilder sb = new StringBuilder();

        return sb.toString();
    }

    /**
     * Uses the raw field, so a nulled list prints as null.
     */
    @Override
    public String toString() {
        return "UpdateNoticeEvent{" +
                "notices=" + notices +
                '}';
    }

    /**
     * Here the label stays a string, whereas processParseApp turns a label element into an integer
     * message count. The provider stores "0" here when the label is empty.
     */
    public static class AppNotice{

        private String appId = "";

        private boolean isNotify = false;

        private String label = "";

        public AppNotice(String appId){
            this.appId = appId;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public boolean isNotify() {
            return isNotify;
        }

        public void setIsNotify(boolean notify) {
            isNotify = notify;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return "AppNotice{" +
                    "appId='" + appId + '\'' +
                    ", isNotify=" + isNotify +
                    ", label='" + label + '\'' +
                    '}';
        }
    }
}
