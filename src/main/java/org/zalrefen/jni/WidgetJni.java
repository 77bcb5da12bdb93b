/*
 * Loads the ZWidget native library and declares its native Start and Stop entry points.
 */
package org.zalrefen.jni;

public class WidgetJni {

	static {
		System.loadLibrary("ZWidget");
	}

	public static native void Start(ZWidgetMgr obj, String app_path);

	public static native void Stop();

}
