/*
 * An offline-file delete event whose toXML returns an empty string, so serializing it adds no
 * markup.
 */
package com.syvitec.sdk.smack.ext.offlinefile.packet;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class OfflineFileDeleteEvent extends OfflineFileEvent {

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        return xml.toString();
    }
}
