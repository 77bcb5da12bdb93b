/*
 * Enumerates the two favorite actions and maps each to and from its wire string, "add" or
 * "remove".
 */
package com.syvitec.sdk.smack.ext.emoji.packet;

public enum ActionType {
    ADD("add"), REMOVE("remove");

    private final String mValue;

    private ActionType(String value) {
        mValue = value;
    }
    public String getValue() {
        return mValue;
    }

    /**
     * A string that matches no value, including null, falls back to ADD.
     */
    public static ActionType fromValue(String str) {
        for (ActionType item : ActionType.values()) {
            if (item.getValue().equals(str)) {
                return item;
            }
        }
        return ADD;
    }
}
