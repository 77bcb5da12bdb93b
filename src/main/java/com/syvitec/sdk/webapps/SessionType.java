/*
 * Enumerates the conversation kinds an app extension can be offered in, each with a number and a
 * lower-case name. The names are the text that MsgExtItem and SessionExtItem join with '|' when
 * saving and that fromCompositeStr reads back. Lookups by number or name fall back to USER when
 * nothing matches.
 */
package com.syvitec.sdk.webapps;

import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;

import java.util.LinkedList;
import java.util.List;

/**
 * sessionType
 *
 */
public enum SessionType {
    USER(1, "user"),//单人会话
    CHATROOM(2, "chatroom"),//群聊
    PUBLICACCOUNT(3, "publicAccount"),//公众号
    VISITOR(4, "visitor"),//访客
    APP(5, "app");//应用

    private int value;
    private String name;

    SessionType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Converts an SDK conversation type into the stored name; for example PRIVATE gives "user".
     * Any type not listed gives "", and a null type throws from the switch.
     */
    public static String getNameByConversationType(GzbConversationType type) {
        switch (type) {
            case PUBLIC:
                return PUBLICACCOUNT.getName();
            case PRIVATE:
                return USER.getName();
            case VISITOR:
                return VISITOR.getName();
            case WEB_APP:
                return APP.getName();
            case CHATROOM:
                return CHATROOM.getName();
            default:
                return "";
        }
    }

    /**
     * Unknown numbers fall back to USER; for example fromInt(9) returns USER.
     */
    public static SessionType fromInt(int value) {

        for (SessionType type : values()) {
            if (value == type.getValue()) {
                return type;
            }
        }

        return SessionType.USER;
    }

    /**
     * Comparison ignores case, so "PUBLICACCOUNT" gives PUBLICACCOUNT. Unknown names give USER,
     * and a null name throws.
     */
    public static SessionType fromName(String name) {

        for (SessionType type : values()) {
            if (name.equalsIgnoreCase(type.getName())) {
                return type;
            }
        }

        return SessionType.USER;
    }

    /**
     * All session types are recognised. Matching is a substring test, and the result order is
     * always the declaration order. Null or empty input gives an empty list.
     */
    public static List<SessionType> fromCompositeStr(String compositeStr) {

        // Unlike fromName, the contains checks are case-sensitive and ignore the separators. For
        // example, "app|user|" yields [USER, APP], while "USER|" yields an empty list.
        List<SessionType> ret = new LinkedList<>();

        if (!TextUtils.isEmpty(compositeStr)) {
            if (compositeStr.contains(SessionType.USER.getName())) {
                ret.add(SessionType.USER);
            }
            if (compositeStr.contains(SessionType.CHATROOM.getName())) {
                ret.add(SessionType.CHATROOM);
            }
            if (compositeStr.contains(SessionType.PUBLICACCOUNT.getName())) {
                ret.add(SessionType.PUBLICACCOUNT);
            }
            if (compositeStr.contains(SessionType.VISITOR.getName())) {
                ret.add(SessionType.VISITOR);
            }
            if (compositeStr.contains(SessionType.APP.getName())) {
                ret.add(SessionType.APP);
            }
        }

        return ret;
    }

}
