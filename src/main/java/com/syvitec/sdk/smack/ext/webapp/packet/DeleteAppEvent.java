/*
 * Event for removed apps, filled from a deleteApp element. Its AppAgent objects carry only the id
 * built from each app's jid.
 */
package com.syvitec.sdk.smack.ext.webapp.packet;

public class DeleteAppEvent extends BaseCUDAppEvent {

    @Override
    public CharSequence toXML() {
        StringBuilder sb = new StringBuilder();

        return sb.toString();
    }

    @Override
    public String toString() {
        return "DeleteAppEvent{" +
                "appList=" + getAppList() +
                '}';
    }
}
