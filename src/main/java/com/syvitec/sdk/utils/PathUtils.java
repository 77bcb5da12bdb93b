/*
 * Creates the SDK's working directory tree from paths in PATHConstant. initDirs, called on the
 * singleton, builds each path with its generate method, runs mkdirs when it does not already
 * exist, and keeps the File in a field. The temp-files directory is instead deleted through
 * FileSizeUtils and made again. The generate methods only wrap one constant each in a new File, so
 * the public ones can be called without initDirs having run.
 */
package com.syvitec.sdk.utils;

import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.FileSizeUtils;

import java.io.File;

public class PathUtils {

    private static final String TAG = "PathUtils";

    /**
     * Held for the process lifetime; the directory fields below belong to this one instance.
     */
    private static PathUtils sInstance;

    /**
     * Lazily creates the single instance on the first call and returns that same one afterwards.
     */
    public static PathUtils getInstance() {
        if (null == sInstance) {
            sInstance = new PathUtils();
        }
        return sInstance;
    }

    private PathUtils() {
    }


    /**
     * Each field stays null until initDirs assigns it, and is set whether or not mkdirs succeeded.
     */
    private File mStoragePath = null;
    private File mAppLogPath = null;
    private File mSmackLogPath = null;
    private File mFilePath = null;
    private File mVideoPath = null;
    private File mOrgFilePath = null;
    private File mImagePath2 = null;
    private File mVoicePath = null;
    private File mThumbnailImgPath = null;
    private File mImageSave = null;
    private File mWebDownLoadPath = null;
    private File mVersionDownLoadPath = null;
    private File mCrashLogPath = null;
    private File mGlidePath = null;

    public void initDirs() {
        // The root is handled first, and only its mkdirs result is logged. mkdirs also creates
        // missing parent directories, so each later step works on its own.
        mStoragePath = generateStoragePath();
        if (!mStoragePath.exists()) {
            boolean b = mStoragePath.mkdirs();
            Logger.d(TAG, "initDirs: " + b);
        }

        mAppLogPath = generateAppLogPath();
        if (!mAppLogPath.exists()) {
            mAppLogPath.mkdirs();
        }

        mSmackLogPath = generateSmackLogPath();
        if (!mSmackLogPath.exists()) {
            mSmackLogPath.mkdirs();
        }

        mFilePath = generateFilePath();
        if (!mFilePath.exists()) {
            mFilePath.mkdirs();
        }

        mVideoPath = generateVideoPath();
        if (!mVideoPath.exists()) {
            mVideoPath.mkdirs();
        }

        mOrgFilePath = generateOrgFilePath();
        if (!mOrgFilePath.exists()) {
            mOrgFilePath.mkdirs();
        }

        mImagePath2 = generateImagePath2();
        if (!mImagePath2.exists()) {
            mImagePath2.mkdirs();
        }

        mVoicePath = generateVoicePath();
        if (!mVoicePath.exists()) {
            mVoicePath.mkdirs();
        }

        mThumbnailImgPath = generateThumbnailImgPath();
        if (!mThumbnailImgPath.exists()) {
            mThumbnailImgPath.mkdirs();
        }

        mImageSave = generateImageSave();
        if (!mImageSave.exists()) {
            mImageSave.mkdirs();
        }

        mWebDownLoadPath = generateWebDownLoadPath();
        if (!mWebDownLoadPath.exists()) {
            mWebDownLoadPath.mkdirs();
        }

        mVersionDownLoadPath = generateVersionDownLoadPath();
        if (!mVersionDownLoadPath.exists()) {
            mVersionDownLoadPath.mkdirs();
        }

        mCrashLogPath = generateCrashLogPath();
        if (!mCrashLogPath.exists()) {
            mCrashLogPath.mkdirs();
        }

        mGlidePath = generateGlidePath();
        if (!mGlidePath.exists()) {
            mGlidePath.mkdirs();
        }

        // the temp directory is recreated empty on every start
        File tempFilesDir = generateTempFilePath();
        // An existing temp directory is removed with FileSizeUtils.deleteFile before mkdirs; if
        // none exists it is just created.
        if (tempFilesDir.exists()) {
            FileSizeUtils.deleteFile(tempFilesDir);
        }
        tempFilesDir.mkdirs();
    }


    /**
     * Returns a fresh File each call; these generators create nothing on disk.
     */
    private static File generateStoragePath() {
        return new File(PATHConstant.GZB_ROOT_PATH);
    }


    private static File generateAppLogPath() {
        return new File(PATHConstant.LOG_PATH);
    }

    private static File generateSmackLogPath() {
        return new File(PATHConstant.SMACK_LOG_PATH);
    }

    private static File generateImagePath2() {
        return new File(PATHConstant.IMAGE_PATH2);
    }

    private static File generateVoicePath() {
        return new File(PATHConstant.VOICE_PATH);
    }

    private static File generateFilePath() {
        return new File(PATHConstant.FILE_PATH);
    }

    private static File generateVideoPath() {
        return new File(PATHConstant.VIDEO_PATH);
    }

    private static File generateOrgFilePath() {
        return new File(PATHConstant.ORG_PATH);
    }

    private static File generateThumbnailImgPath() {
        return new File(PATHConstant.THUMBNAIL_IMAGE_PATH);
    }

    private static File generateImageSave() {
        return new File(PATHConstant.IMAGE_SAVE);
    }

    /**
     * These five public generators let other code resolve directories straight from the constants.
     */
    public static File generateWebDownLoadPath() {
        return new File(PATHConstant.WEB_DOWNLOAD_PATH);
    }

    public static File generateVersionDownLoadPath() {
        return new File(PATHConstant.VERSION_PATH);
    }

    public static File generateCrashLogPath() {
        return new File(PATHConstant.CRASH_LOG_PATH);
    }

    public static File generateGlidePath() {
        return new File(PATHConstant.GLIDE_PATH);
    }

    public static File generateTempFilePath() {
        return new File(PATHConstant.TEMP_FILES_PATH);
    }

}
