/*
 * Lists the ways a message can be sent, each paired with a fixed integer code that fromInt maps
 * back to the constant.
 */
package com.syvitec.sdk.chatmessage;

/**
 * enum to describe send operate type
 */
public enum OperateType {
    SEND(0),
    RESEND(1),
    FORWARD(2);

    OperateType(int value) {
        this.value = value;
    }

    int value;

    public int getValue() {
        return value;
    }

    /**
     * Linear lookup by code; for example, 2 gives FORWARD, and an unknown code such as 3 gives
     * null.
     */
    public static OperateType fromInt(int code) {
        for (OperateType e : OperateType.values()) {
            if (e.getValue() == code) {
                return e;
            }
        }
        return null;
    }
}
