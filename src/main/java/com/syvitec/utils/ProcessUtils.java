/*
 * Looks up facts about running processes through ActivityManager. It reports whether this app
 * counts as in the foreground, and it can also map a pid to its process name.
 */
package com.syvitec.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * 进程工具类
 */
public class ProcessUtils {
	public static int getPid() {
		return android.os.Process.myPid();
	}

	/**
	 * 判断当前应用程序是否在前台运行
	 */
	public static boolean isAppForeground(Context context) {
		boolean isRunningForeground = false;

		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> infos = activityManager.getRunningAppProcesses();
		if (infos != null && infos.size() > 0) {
			// The app never counts as foreground while VersionUtils2.isInteractive reports false;
			// the process list is then not scanned.
			if (VersionUtils2.isInteractive(context)) {
				// 判断应用是否在前台
				for (ActivityManager.RunningAppProcessInfo info : infos) {
					// A contains test is used, so any process whose name includes the package
					// name, such as a ":remote" subprocess, can make the result true.
					if (info.processName.contains(context.getPackageName()) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						isRunningForeground = true;

						break;
					}
				}
			}
			else {
				Log.d("ProcessUtils", "isRunningForeground: isInteractive false");
			}
		}

		return isRunningForeground;
	}

	public static String getProcessName(Context context, int pid) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
		// Both a null process list and a pid that is not found give the empty string, never null.
		if (l == null) {
			return "";
		}
		Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = i.next();
			if (info.pid == pid) {
				return info.processName;
			}
		}
		return "";
	}

}
