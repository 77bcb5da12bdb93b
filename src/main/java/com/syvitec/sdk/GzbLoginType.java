package com.syvitec.sdk;

/**
 * 登录类型.
 */
public enum GzbLoginType {

    MANUAL_LOGIN(1, "manualLogin"),
    AUTO_LOGIN(2, "autoLogin"),
    RE_CONNECT(3, "reConnect"),
    CALL_EVENT(4, "callEvent");

    /**
     * These field defaults are always overwritten by the constructor.
     */
    private int value = 1;
    private String name = "private";

    /**
     * 构造函数，用于填充当前枚举类型实例的属性.
     * @param value 要填充的int属性值
     * @param name 要填充的String属性值
     */
    GzbLoginType(int value, String name) {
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
    public static GzbLoginType fromInt(int value) {
        for (GzbLoginType type : GzbLoginType.values()) {
            if (value == type.getValue()) {
                return type;
            }
        }
        // Unmatched values fall back to MANUAL_LOGIN.
        return MANUAL_LOGIN;
    }

    /**
     * 根据String获取指定的枚举类型的实例.
     * @param name 要通过枚举获得的实例
     * @return 对应的枚举类型实例
     */
    public static GzbLoginType fromName(String name) {
        for (GzbLoginType type : GzbLoginType.values()) {
            // A null name throws NullPointerException here because name is the receiver.
            if (name.equals(type.getName())) {
                return type;
            }
        }
        // Unmatched names fall back to MANUAL_LOGIN.
        return MANUAL_LOGIN;
    }
}
