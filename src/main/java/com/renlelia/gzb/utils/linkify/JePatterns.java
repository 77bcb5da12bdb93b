package com.renlelia.gzb.utils.linkify;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Patterns for finding links in text.
 */
public final class JePatterns {

    /**
     * Web addresses as the platform recognises them (international domain names included).
     */
    public static final Pattern WEB_URL = Patterns.WEB_URL;

    public static final Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;

    public static final Pattern PHONE = Patterns.PHONE;

    /**
     * Web addresses written with ASCII characters only: an optional http, https, rtsp or ftp
     * scheme, a host name with a top-level domain (or an IPv4 address, or localhost), an optional
     * port and an optional path, query or fragment. Text in other scripts right after a link is not
     * taken into it, so "www.example.com看看" links only "www.example.com".
     */
    public static final Pattern WEB_URL_ONLY_ENGLISH = Pattern.compile(
            "(?:(?:https?|rtsp|ftp)://)?"
                    + "(?:[A-Za-z0-9_\\-.~!$&'()*+,;=:%]+@)?"
                    + "(?:"
                    + "(?:[A-Za-z0-9](?:[A-Za-z0-9\\-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,63}"
                    + "|(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}"
                    + "|localhost"
                    + ")"
                    + "(?::\\d{1,5})?"
                    + "(?:[/?#][A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]*)?");

    private JePatterns() {
    }
}
