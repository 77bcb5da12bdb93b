/*
 * Builds the app's directory paths under external storage. Each static field is the root path plus
 * a fixed sub-folder, computed when the class loads from Environment.getExternalStorageDirectory()
 * and the default directory name. changeAllPath swaps in a new directory name and recomputes each
 * path, so reads made afterwards see the new locations.
 */
package com.syvitec.sdk.constant;

import android.content.Context;
import android.os.Environment;

public class PATHConstant {

	private static final String TAG = "PATHConstant";

	// sdcard目录
	public static String GZB_APP_DIR = "GzbApp";
	public static String GZB_ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + GZB_APP_DIR + "/";

	public static String APPLICATION_LOG_PATH = GZB_ROOT_PATH + "application_log/";
	public static String LOG_PATH = GZB_ROOT_PATH + "app_log/";
    public static String SMACK_LOG_PATH = GZB_ROOT_PATH + "smack_log/";

	public static String PUSH_LOG_PATH = GZB_ROOT_PATH + "push_log/";
	@Deprecated
	public static String IMAGE_PATH = GZB_ROOT_PATH + ".image/";

	public static String IMAGE_PATH2 = GZB_ROOT_PATH + ".image2/"; //图片资源目录

	public static String GLIDE_PATH = GZB_ROOT_PATH + ".glide/";//glide 缓存目录

	//存放下载好的大图原始图
	public static String IMAGE_SAVE = GZB_ROOT_PATH + "image_save/";
	public static String VOICE_PATH = GZB_ROOT_PATH + "voice/";
	public static String FILE_PATH = GZB_ROOT_PATH + "file/";
	public static String VIDEO_PATH = GZB_ROOT_PATH + "video/";
	public static String ORG_PATH = GZB_ROOT_PATH + "org_file/";//存放组织架构文件
	public static String WEB_DOWNLOAD_PATH = GZB_ROOT_PATH + "web_download/";//H5页面下载的文件

	/**
	 * This path, IMAGE_TEMP_PATH and VERSION_PATH end without a slash, so callers must add a
	 * separator before appending a file name.
	 */
	public static String THUMBNAIL_IMAGE_PATH = GZB_ROOT_PATH + ".thumbnail_image";// 存放压缩文件

	@Deprecated
	public static String IMAGE_TEMP_PATH = GZB_ROOT_PATH + "image_temp";// 存放图片压缩文件

	public static String VERSION_PATH = GZB_ROOT_PATH + "version";

	public static String CRASH_LOG_PATH = GZB_ROOT_PATH + "crash_log/";

	public static String EMOJIS_PATH = GZB_ROOT_PATH + ".emoji/";
	public static String EMOJI_FAVORITES_PATH = GZB_ROOT_PATH + "emoji_favorites/";

	public static String TEMP_FILES_PATH = GZB_ROOT_PATH + "temp_files/";

    public static String CFG_FILE_PATH = GZB_ROOT_PATH + ".cfg_files/";

	/**
	 * Each derived field is a string copied from GZB_ROOT_PATH when it is assigned, so changing
	 * GZB_APP_DIR alone moves nothing, and the root must be reset before the other paths. For
	 * example, with storage at /storage/emulated/0 and the name Demo, LOG_PATH becomes
	 * /storage/emulated/0/Demo/app_log/. A new path field needs its own line here.
	 */
	public static void changeAllPath(Context context, String name) {
		GZB_APP_DIR = name;
		GZB_ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + GZB_APP_DIR + "/";
		APPLICATION_LOG_PATH = GZB_ROOT_PATH + "application_log/";
		LOG_PATH = GZB_ROOT_PATH + "app_log/";
		PUSH_LOG_PATH = GZB_ROOT_PATH + "push_log/";
		SMACK_LOG_PATH = GZB_ROOT_PATH + "smack_log/";
		IMAGE_PATH = GZB_ROOT_PATH + ".image/";
		IMAGE_PATH2 = GZB_ROOT_PATH + ".image2/";
		GLIDE_PATH = GZB_ROOT_PATH + ".glide/";
		IMAGE_SAVE = GZB_ROOT_PATH + "image_save/";
		VOICE_PATH = GZB_ROOT_PATH + "voice/";
		FILE_PATH = GZB_ROOT_PATH + "file/";
		VIDEO_PATH = GZB_ROOT_PATH + "video/";
		ORG_PATH = GZB_ROOT_PATH + "org_file/";
		WEB_DOWNLOAD_PATH = GZB_ROOT_PATH + "web_download/";
		THUMBNAIL_IMAGE_PATH = GZB_ROOT_PATH + ".thumbnail_image";
		IMAGE_TEMP_PATH = GZB_ROOT_PATH + "image_temp";
		VERSION_PATH = GZB_ROOT_PATH + "version";
		CRASH_LOG_PATH = GZB_ROOT_PATH + "crash_log/";
		EMOJIS_PATH = GZB_ROOT_PATH + ".emoji/";
		EMOJI_FAVORITES_PATH = GZB_ROOT_PATH + "emoji_favorites/";
		TEMP_FILES_PATH = GZB_ROOT_PATH + "temp_files/";
		CFG_FILE_PATH = GZB_ROOT_PATH + ".cfg_files/";

	}

}
