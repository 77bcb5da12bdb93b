/*
 * Builds a set IQ that stores the disableReminder private config, writing each JID from the given
 * list as its own jid element under a named config entry.
 */
package com.syvitec.sdk.smack.ext.privateconfig.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Disable Reminder config request IQ
 *
 */
public class DisableReminderIQ extends PrivateConfigIQ {
    private List<String> mJids = new ArrayList<String>();

    /**
     * The list is kept by reference, not copied, so changes the caller makes before sending show
     * up in the built XML.
     */
    public DisableReminderIQ(List<String> aList){
        this.setJidList(aList);
        this.setType(Type.set);
    }

    public void setJidList(List<String> aJids){
        mJids = aJids;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.openElement("setConfig");
        xml.halfOpenElement("config").attribute("name", "disableReminder").rightAngleBracket();
        // An empty list yields a config element with no jid children.
        Iterator<String> it = mJids.iterator();
        while(it.hasNext()){
            String jid = it.next();
            xml.openElement("jid").append(jid).closeElement("jid");
        }
        xml.closeElement("config");
        xml.closeElement("setConfig");
        return xml;
    }
}
