/*
 * Maps each conversation kind to a numeric code and a string name, and back again; both lookups
 * scan values() in declaration order and fall back to PRIVATE when nothing matches.
 */
package com.syvitec.sdk;

/**
 * 会话类型.
 */
public enum GzbConversationType {
    NONE(0, "none"),
    PRIVATE(1, "private"),
    CHATROOM(2, "chatRoom"),
    PUBLIC(3, "public"),
    WEB_APP(4, "webApp"),
    VISITOR(5, "visitor");

    /**
     * The constructor always overwrites these initializers, so each constant carries its own pair.
     */
    private int value = 1;
    private String name = "private";

    /**
     * 构造函数，用于填充当前枚举类型实例的属性.
     * @param value 要填充的int属性值
     * @param name 要填充的String属性值
     */
    GzbConversationType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * 获取当前枚举类型实例的int属性值.
     * @return 当前枚举类型实例的int属性值
     */
    public int getValue() {
        return value;
    }

    /**
     * 获取当前枚举类型实例的String属性值.
     * @return 当前枚举类型实例的String属性值
     */
    public String getName() {
        return name;
    }

    /**
     * 根据int获取指定的枚举类型的实例.
     * @param value 要通过枚举获得的实例
     * @return 对应的枚举类型实例
     */
    public static GzbConversationType fromInt(int value) {
        for (GzbConversationType type : GzbConversationType.values()) {
            if (value == type.getValue()) {
                return type;
            }
        }
        // An unknown code such as fromInt(9) returns PRIVATE rather than NONE, so callers cannot
        // tell an unmatched code from a real private one.
        return PRIVATE;
    }

    /**
     * 根据String获取指定的枚举类型的实例.
     * @param name 要通过枚举获得的实例
     * @return 对应的枚举类型实例
     */
    public static GzbConversationType fromName(String name) {
        for (GzbConversationType type : GzbConversationType.values()) {
            // The argument is the receiver of equals, so a null name throws NullPointerException;
            // matching is case-sensitive, so "chatroom" falls back to PRIVATE.
            if (name.equals(type.getName())) {
                return type;
            }
        }
        return PRIVATE;
    }
}
