package com.renlelia.gzb.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.renlelia.gzb.model.MenuEntry;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;
import com.syvitec.utils.FileSizeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * File helpers of the UI: sizes and icons of files, opening a file with another app, adding saved
 * media to the gallery, and measuring and clearing the app's cached files (images, voice, video,
 * files and temporary files under the app's storage folder; logs and settings are kept).
 */
public final class FileManageUtils {

    private static final String TAG = "FileManageUtils";

    /**
     * Told how far clearing the app's files has got, 0 to 100.
     */
    public interface IProgressListener {
        void onUpdateProgress(int progress);
    }

    private static final Set<String> IMAGE_TYPES = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp"));

    private static final Set<String> WPS_TYPES = new HashSet<>(Arrays.asList(
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "wps", "et", "dps", "rtf"));

    private FileManageUtils() {
    }

    /**
     * The cache folders that "clear data" empties.
     */
    private static String[] appFileDirs() {
        return new String[]{
                PATHConstant.IMAGE_PATH, PATHConstant.IMAGE_PATH2, PATHConstant.GLIDE_PATH,
                PATHConstant.VOICE_PATH, PATHConstant.FILE_PATH, PATHConstant.VIDEO_PATH,
                PATHConstant.THUMBNAIL_IMAGE_PATH, PATHConstant.IMAGE_TEMP_PATH,
                PATHConstant.TEMP_FILES_PATH, PATHConstant.WEB_DOWNLOAD_PATH
        };
    }

    /**
     * Total size in bytes of the app's cached files.
     */
    public static long calcAppFileSize() {
        long total = 0;
        for (String dir : appFileDirs()) {
            total += sizeOf(new File(dir));
        }
        return total;
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }

    private static void collectFiles(File file, List<File> out) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isFile()) {
            out.add(file);
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                collectFiles(child, out);
            }
        }
    }

    /**
     * Deletes the app's cached files (the folders themselves stay), telling the listener the share
     * done after each file. The listener hears 100 at the end even when there was nothing to delete.
     */
    public static void deleteAppFiles(Context context, IProgressListener listener) {
        List<File> files = new ArrayList<>();
        for (String dir : appFileDirs()) {
            collectFiles(new File(dir), files);
        }
        int total = files.size();
        int lastReported = -1;
        for (int i = 0; i < total; i++) {
            File file = files.get(i);
            if (!file.delete()) {
                Logger.w(TAG, "can not delete " + file.getPath());
            }
            int progress = (i + 1) * 100 / total;
            if (listener != null && progress != lastReported) {
                lastReported = progress;
                listener.onUpdateProgress(progress);
            }
        }
        if (listener != null && lastReported != 100) {
            listener.onUpdateProgress(100);
        }
    }

    /**
     * Size as text, such as "1.5KB".
     */
    public static String convertSize(long size) {
        return FileSizeUtils.formatFileSize(size);
    }

    /**
     * Deletes a file, or a folder with all it holds.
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

    /**
     * Deletes the file at the path; false when there is none or it can't be deleted.
     */
    public static boolean deleteSDFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /**
     * The extension of a file name with its dot, in lower case (".jpg"); "" when it has none.
     */
    public static String getExtensionName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        if (dot < 0 || dot < slash || dot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot).toLowerCase(Locale.ENGLISH);
    }

    private static String extensionOf(String fileName) {
        String ext = getExtensionName(fileName);
        return ext.length() > 0 ? ext.substring(1) : "";
    }

    public static boolean isImageFile(String fileName) {
        return IMAGE_TYPES.contains(extensionOf(fileName));
    }

    /**
     * Whether the file is a document that WPS can show (or a folder, which may hold some).
     */
    public static boolean isWPSFileType(File file) {
        if (file == null) {
            return false;
        }
        return file.isDirectory() || WPS_TYPES.contains(extensionOf(file.getName()));
    }

    /**
     * Icon of a file name: the image icon for pictures, else the icon of its type, else the plain
     * file icon.
     */
    public static int matchFileIconID(Context context, String fileName) {
        if (isImageFile(fileName)) {
            return R.drawable.image;
        }
        return FileSizeUtils.getFileIconRes(context, fileName, R.drawable.file);
    }

    /**
     * Adds a row for the file to the list of the file browser, unless the file is hidden: title is
     * the name, url the size text (empty for folders), subtitle the path and count the icon.
     */
    public static void matchFileIcon(Context context, File file, List<MenuEntry> entries) {
        if (file == null || entries == null || file.getName().startsWith(".")) {
            return;
        }
        String name = file.getName();
        int icon;
        String sizeText;
        if (file.isDirectory()) {
            int folder = context.getResources().getIdentifier("folder", "drawable", context.getPackageName());
            icon = folder != 0 ? folder : R.drawable.file;
            sizeText = "";
        } else {
            icon = matchFileIconID(context, name);
            sizeText = convertSize(file.length());
        }
        entries.add(new MenuEntry(name, sizeText, file.getAbsolutePath(), null, icon));
    }

    /**
     * Opens the file with an app that shows its type; false when no app can.
     */
    public static boolean openFileByType(Context context, File file) {
        if (context == null || file == null || !file.exists()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = uriForFile(context, file);
        intent.setDataAndType(uri, FileSizeUtils.getMimeType(file));
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "no app opens " + file.getName());
            intent.setDataAndType(uri, "*/*");
            try {
                context.startActivity(intent);
                return true;
            } catch (RuntimeException e2) {
                return false;
            }
        } catch (RuntimeException e) {
            // For example a file uri that the platform refuses to hand to another app.
            Logger.w(TAG, "can not open " + file.getName() + ": " + e);
            return false;
        }
    }

    /**
     * A uri other apps may read: through the app's FileProvider (authority
     * "&lt;package&gt;.fileprovider") from Android N on when the manifest declares it, otherwise
     * the file uri.
     */
    private static Uri uriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            } catch (RuntimeException e) {
                // No provider declared, or none for this file; the file uri is used.
            }
        }
        return Uri.fromFile(file);
    }

    /**
     * Lets the gallery know about a saved picture or video.
     */
    public static void addFileToGallery(Context context, File file) {
        if (context == null || file == null) {
            return;
        }
        Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.setData(Uri.fromFile(file));
        context.sendBroadcast(scan);
    }
}
