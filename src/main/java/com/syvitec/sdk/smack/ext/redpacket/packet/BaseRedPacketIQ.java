/*
 * Shared base for red-packet IQs, giving each one a jeExtension child element in the
 * je:x:redpacket namespace.
 */
package com.syvitec.sdk.smack.ext.redpacket.packet;

import org.jivesoftware.smack.packet.IQ;

public abstract class BaseRedPacketIQ extends IQ {

    public static final String ELEMENT = "jeExtension";

    public static final String NAMESPACE = "je:x:redpacket";

    public BaseRedPacketIQ() {
        super(ELEMENT, NAMESPACE);
    }
}
