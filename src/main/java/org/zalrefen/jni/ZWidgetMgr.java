/*
 * Process-wide manager that links Java widgets to the ZWidget native library. The first call to
 * the(ctx) reads the device's OpenGL ES version and passes the single instance to native code
 * through Start. Later calls return the same instance. Widgets are attached by path only while
 * mAttach2Jni is true, and AttachMgr4Jni and DetachMgr4Jni toggle that flag under the same lock.
 */
package org.zalrefen.jni;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;

public class ZWidgetMgr {

	/**
	 * Placeholder only; the constructor replaces it with Build.VERSION.SDK_INT.
	 */
	private int mSdkVersion = 3;
	private boolean mInited = false;
	private boolean mUserGL2 = false;
	private boolean mAttach2Jni = false;

	static {
		System.loadLibrary("ZWidget");
	}

	private ZWidgetMgr() {
		mSdkVersion = Build.VERSION.SDK_INT;
	}

	/**
	 * The JVM initializes gInstance on first access to this holder, so the manager is created
	 * lazily and only once.
	 */
	private static class ZWidgetMgrHolder {
		public static ZWidgetMgr gInstance = new ZWidgetMgr();
	}

	public static ZWidgetMgr the(Context ctx) {
		ZWidgetMgrHolder.gInstance.InitContext(ctx);
		return ZWidgetMgrHolder.gInstance;
	}

	/**
	 * The body runs once per process; ctx is used only on that first call, and contexts passed
	 * later are ignored.
	 */
	private void InitContext(Context ctx) {
		if (!mInited) {
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo info = am.getDeviceConfigurationInfo();
			// OpenGL ES 2.0 or newer
			if (info.reqGlEsVersion >= 0x20000) {
				mUserGL2 = true;
			}

			// Start runs after mUserGL2 is decided, so native code sees the final GL flag when it
			// receives this manager.
			Start(this);
			mInited = true;
		}
	}

	public void setJavaObject(Object obj, String path) {
		synchronized (this) {
			// Calls made before AttachMgr4Jni or after DetachMgr4Jni are dropped without any
			// error.
			if (mAttach2Jni)
				AttachWidget2Jni(obj, path);
		}
	}

	public void removeJavaObject(String path) {
		synchronized (this) {
			DetachWidget2Jni(path);
		}
	}

	protected void AttachMgr4Jni() {
		synchronized (this) {
			mAttach2Jni = true;
		}
	}

	protected int GetSDKVersion4Jni() {
		return mSdkVersion;
	}

	protected boolean GetUseGL4Jni() {
		return mUserGL2;
	}

	protected void DetachMgr4Jni() {
		synchronized (this) {
			mAttach2Jni = false;
		}
	}

	protected native void AttachWidget2Jni(Object obj, String path);

	protected native void DetachWidget2Jni(String path);

	private static native void Start(Object obj);

}
