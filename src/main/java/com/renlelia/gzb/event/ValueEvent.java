/*
 * Immutable event pairing a string value with an enabled flag, both fixed at construction.
 */
package com.renlelia.gzb.event;

public class ValueEvent {
    private String value;
    private boolean enabled;

    public ValueEvent(String value, boolean enabled) {
        this.value = value;
        this.enabled = enabled;
    }

    public String getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
