package com.syvitec.utils;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File helpers: size text, existence checks, copy and delete, unique names, MIME types and the
 * icon for a file name.
 */
public class FileSizeUtils {

    private static final Pattern NUMBERED_NAME = Pattern.compile("^(.*)\\((\\d+)\\)$");

    /**
     * Size as text with two decimals at most, e.g. 512 gives "512B", 1536 gives "1.5KB" and
     * 5242880 gives "5MB".
     */
    public static String formatFileSize(long size) {
        if (size < 0) {
            size = 0;
        }
        DecimalFormat format = new DecimalFormat("#.##");
        if (size < 1024L) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    public static String formatSize(long size) {
        return formatFileSize(size);
    }

    /**
     * Length of a file, or the total length of the files under a directory; 0 when absent.
     */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0L;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    public static long getFileSize(String path) {
        return TextUtils.isEmpty(path) ? 0L : getFileSize(new File(path));
    }

    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isFileExists(String path) {
        return isFileExist(path);
    }

    public static boolean isExisting(String path) {
        return isFileExist(path);
    }

    /**
     * True for an existing regular file that is not empty.
     */
    public static boolean isFileValid(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }

    public static boolean isFileAvailable(String path) {
        return isFileValid(path);
    }

    /**
     * Deletes a file, or a directory with everything under it.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && deleteFile(new File(path));
    }

    /**
     * Removes a directory and its content.
     */
    public static boolean deleteDir(File dir) {
        return deleteFile(dir);
    }

    /**
     * Empties the directory and removes it.
     */
    public static boolean deleteDirectory(File dir) {
        return deleteFile(dir);
    }

    /**
     * Copies source to dest, creating dest's parent directory; an existing dest is overwritten.
     * Returns false when the copy failed.
     */
    public static boolean copyFile(File source, File dest) {
        if (source == null || dest == null || !source.isFile()) {
            return false;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            CursorUtils.closeQuietly(in);
            CursorUtils.closeQuietly(out);
        }
    }

    /**
     * Next name in the "name(n).ext" series: "a.txt" gives "a(1).txt" and "a(1).txt" gives
     * "a(2).txt". Callers loop until the name is free.
     */
    public static String generateUniqueName(String fileName) {
        if (fileName == null) {
            fileName = "";
        }
        String base = fileName;
        String extension = "";
        int dot = fileName.lastIndexOf('.');
        if (dot > 0) {
            base = fileName.substring(0, dot);
            extension = fileName.substring(dot);
        }
        int number = 1;
        Matcher matcher = NUMBERED_NAME.matcher(base);
        if (matcher.matches()) {
            try {
                number = Integer.parseInt(matcher.group(2)) + 1;
                base = matcher.group(1);
            } catch (NumberFormatException e) {
                number = 1;
            }
        }
        return base + "(" + number + ")" + extension;
    }

    /**
     * Same as generateUniqueName, applied to the last segment of a path.
     */
    public static String generateNewFileName(String filePath) {
        File file = new File(filePath);
        String newName = generateUniqueName(file.getName());
        return file.getParent() == null ? newName : new File(file.getParent(), newName).getPath();
    }

    /**
     * MIME type from the file's extension, "application/octet-stream" when unknown.
     */
    public static String getMimeType(File file) {
        return getMimeType(file == null ? null : file.getName());
    }

    public static String getMimeType(String fileName) {
        String extension = getExtension(fileName);
        String mimeType = null;
        if (!TextUtils.isEmpty(extension)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null) {
                mimeType = URLConnection.guessContentTypeFromName("f." + extension);
            }
        }
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    /**
     * Icon for a file name: the drawable named "file_" plus the lower-case extension (for example
     * file_pdf) when the app has one, otherwise defaultRes.
     */
    @DrawableRes
    public static int getFileIconRes(Context context, String fileName, @DrawableRes int defaultRes) {
        String extension = getExtension(fileName);
        if (context == null || TextUtils.isEmpty(extension)) {
            return defaultRes;
        }
        int resId = context.getResources().getIdentifier("file_" + extension, "drawable",
                context.getPackageName());
        return resId != 0 ? resId : defaultRes;
    }

    @DrawableRes
    public static int getFileIconResId(Context context, String fileName, @DrawableRes int defaultRes) {
        return getFileIconRes(context, fileName, defaultRes);
    }

    @DrawableRes
    public static int getFileIconResource(Context context, String fileName, @DrawableRes int defaultRes) {
        return getFileIconRes(context, fileName, defaultRes);
    }

    private static String getExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }
}
