/*
 * isFastClick returns true within 600 ms of the last accepted click. Rejected calls leave the
 * single static timestamp, shared by all callers, unchanged.
 */
package com.ralnebex.redpacketui.utils;

public class ClickGuard {

    private static long lastClickTime = 0;

    public static boolean isFastClick() {
        long curClickTime = System.currentTimeMillis();

        if (((curClickTime - lastClickTime) > 0 && ((curClickTime - lastClickTime)) < 600)) {
            return true;
        } else {
            lastClickTime = curClickTime;
        }
        return false;
    }
}
