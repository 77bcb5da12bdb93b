package com.renlelia.gzb.view.watermark;

/**
 * Process-wide watermark state: whether screens draw the watermark (a server setting, read when an
 * activity starts) and the text it shows (account, user name and date, set once that is known).
 */
public final class WaterMarkUtils {

    private static volatile boolean sEnabled = false;
    private static volatile String sText = "";

    private WaterMarkUtils() {
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static String getText() {
        return sText;
    }

    /**
     * Sets the text; null counts as empty.
     */
    public static void setText(String text) {
        sText = text == null ? "" : text;
    }
}
