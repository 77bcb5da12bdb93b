/*
 * Event for changed apps, filled from an updateApp element with each app fully parsed. toString
 * prints the list through getAppList.
 */
package com.syvitec.sdk.smack.ext.webapp.packet;

public class UpdateAppEvent extends BaseCUDAppEvent {

    @Override
    public CharSequence toXML() {
        StringBuilder sb = new StringBuilder();

        return sb.toString();
    }

    @Override
    public String toString() {
        return "UpdateAppEvent{" +
                "appList=" + getAppList() +
                '}';
    }
}
