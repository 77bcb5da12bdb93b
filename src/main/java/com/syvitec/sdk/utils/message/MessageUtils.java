/*
 * Checks whether message text mentions the current user through "@" plus the user ID or "@" plus
 * any given nickname.
 */
package com.syvitec.sdk.utils.message;

import android.text.TextUtils;

public class MessageUtils {
    /**
     * 是否@了自己
     */
    public static boolean isRemindMe(String content, String myUserID, String... nickNames) {
        if (TextUtils.isEmpty(content) || !content.contains("@")) {
            return false;
        }
        if (content.contains("@" + myUserID)) {
            return true;
        }
        if (nickNames != null) {
            for (String nickname : nickNames) {
                // Nicknames match case-insensitively, unlike the user ID check above; entries must
                // not be null.
                if (content.toLowerCase().contains("@" + nickname.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }
}
