/*
 * Shared base for emoticon push events that fixes the element name jeEvent and the namespace
 * je:eim:emoticon for every subclass.
 */
package com.syvitec.sdk.smack.ext.emoji.packet;

import org.jivesoftware.smack.packet.ExtensionElement;

public abstract class EmotionBaseEvent implements ExtensionElement {

    @Override
    public String getNamespace() {
        return "je:eim:emoticon";
    }

    @Override
    public String getElementName() {
        return "jeEvent";
    }
}
