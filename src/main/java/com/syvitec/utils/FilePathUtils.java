package com.syvitec.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File name and extension helpers for paths and download headers.
 */
public class FilePathUtils {

    private static final Pattern EXTENDED_FILENAME =
            Pattern.compile("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PLAIN_FILENAME =
            Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|[^;]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Last segment of a path, e.g. "/a/b/c.mp4" gives "c.mp4".
     */
    public static String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /**
     * Extension of the file name without the dot, lower-cased; "" when there is none.
     */
    public static String getExtension(String fileName) {
        String name = getFileName(fileName);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    /**
     * File name announced by a Content-Disposition header, URL-decoded; the RFC 5987
     * filename* form wins over the plain one. Returns defaultName when the header has none.
     */
    public static String getDecodedFileName(String contentDisposition, String defaultName) {
        if (TextUtils.isEmpty(contentDisposition)) {
            return defaultName;
        }
        Matcher extended = EXTENDED_FILENAME.matcher(contentDisposition);
        if (extended.find()) {
            String charset = TextUtils.isEmpty(extended.group(1)) ? "UTF-8" : extended.group(1).trim();
            String decoded = decode(extended.group(2).trim(), charset);
            if (!TextUtils.isEmpty(decoded)) {
                return getFileName(decoded);
            }
        }
        Matcher plain = PLAIN_FILENAME.matcher(contentDisposition);
        if (plain.find()) {
            String value = plain.group(2) != null ? plain.group(2) : plain.group(1).trim();
            String decoded = decode(value, "UTF-8");
            if (!TextUtils.isEmpty(decoded)) {
                return getFileName(decoded);
            }
        }
        return defaultName;
    }

    private static String decode(String value, String charset) {
        try {
            return URLDecoder.decode(value, charset);
        } catch (UnsupportedEncodingException e) {
            return value;
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    /**
     * Whether the file lies inside the folder, by canonical paths, so "folder/../x" and links out
     * of the folder do not pass.
     */
    public static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }
}
