/*
 * Carries the version read from a pushed packageState element; the event provider fills it in and
 * posts it on the event bus.
 */
package com.syvitec.sdk.smack.ext.emoji.packet;

public class EmotionChangedEvent extends EmotionBaseEvent {
    private int mVersion;

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    @Override
    public String toXML() {
        StringBuilder builder = new StringBuilder();
        return builder.toString();
    }
}
