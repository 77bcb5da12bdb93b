/*
 * Wraps android.util.Log behind one global level. A call is forwarded only when logLevel is at or
 * above its threshold: 1 for e, 2 for w, 3 for i, 4 for d and 5 for v.
 */
package org.zalrefen.utils;

import android.util.Log;

public class ZLog {
	/**
	 * The default of 1 lets only errors through; 0 or below silences every method, and 5 or above
	 * enables all of them.
	 */
	private static int logLevel = 1;

	public ZLog() {
	}

	/**
	 * Accepts any int without a range check and affects every later call.
	 */
	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static int getLogLevel() {
		return logLevel;
	}

	public static void v(String tag, String msg) {
		if(logLevel >= 5) {
			Log.v(tag, msg);
		}

	}

	public static void v(String tag, String msg, Throwable tr) {
		if(logLevel >= 5) {
			Log.v(tag, msg, tr);
		}

	}

	public static void d(String tag, String msg) {
		if(logLevel >= 4) {
			Log.d(tag, msg);
		}

	}

	public static void d(String tag, String msg, Throwable tr) {
		if(logLevel >= 4) {
			Log.d(tag, msg, tr);
		}

	}

	public static void i(String tag, String msg) {
		if(logLevel >= 3) {
			Log.i(tag, msg);
		}

	}

	/**
	 * Package-private, unlike the other overloads, so it is unavailable outside org.zalrefen.utils.
	 */
	static void i(String tag, String msg, Throwable tr) {
		if(logLevel >= 3) {
			Log.i(tag, msg, tr);
		}

	}

	public static void w(String tag, String msg) {
		if(logLevel >= 2) {
			Log.w(tag, msg);
		}

	}

	public static void w(String tag, String msg, Throwable tr) {
		if(logLevel >= 2) {
			Log.w(tag, msg, tr);
		}

	}

	public static void e(String tag, String msg) {
		if(logLevel >= 1) {
			Log.e(tag, msg);
		}

	}

	public static void e(String tag, String msg, Throwable tr) {
		if(logLevel >= 1) {
			Log.e(tag, msg, tr);
		}

	}
}
