/*
 * Enumerates id kinds, each with a stored int code and a wire name; lookups by either one scan all
 * constants and fall back to PRIVATE when nothing matches.
 */
package com.syvitec.sdk.gzbId;

public enum GzbIdType {
    //id type
    NONE(0, "none"),
    PRIVATE(1, "private"),
    CHATROOM(2, "chatRoom"),
    PUBLIC(3, "public"),

    WEB_APP(4, "jeapp"),
    VISITOR(5, "jevisitor");

    private int value = 1;
    private String name = "";

    GzbIdType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    /**
     * Differs from Enum.name(): CHATROOM gives "chatRoom", not "CHATROOM".
     */
    public String getName() {
        return name;
    }

    public static GzbIdType fromInt(int value) {
        for (GzbIdType type : values()) {
            if (value == type.getValue())
                return type;
        }
        return GzbIdType.PRIVATE;
    }

    public static GzbIdType fromName(String name) {
        for (GzbIdType type : values()) {
            // The match is case-sensitive, and a null name throws NullPointerException.
            if (name.equals(type.getName()))
                return type;
        }
        return GzbIdType.PRIVATE;
    }
}
