/*
 * Ties every app event to the jeEvent element in the je:eim:app namespace, which
 * AppAgentEventProvider parses.
 */
package com.syvitec.sdk.smack.ext.webapp.packet;

import org.jivesoftware.smack.packet.ExtensionElement;

public abstract class BaseEvent implements ExtensionElement {

    @Override
    public String getNamespace() {
        return "je:eim:app";
    }

    @Override
    public String getElementName() {
        return "jeEvent";
    }

}
