/*
 * Application subclass that keeps itself in a static field and lazily owns the one AvcCore.
 * Creating the core starts native communication through AvcComm and registers system and IMS event
 * handlers bound to that core. destroyCore drops the core and stops communication. It also offers
 * toast display and device and package info helpers.
 */
package org.fenvifen.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import org.fenvifen.jni.AvcComm;
import org.fenvifen.jni.NetworkCommEvent;
import org.fenvifen.jni.NetworkIMSEvent;
import org.zalrefen.jni.ZWidgetMgr;

public class AvcApp extends Application {

	private String Tag = AvcApp.class.getSimpleName();

	/**
	 * Set in the constructor, which Android runs when it creates the Application; the() returns
	 * null before that.
	 */
	private static AvcApp mInstance;

	private Toast mToast; // 提示

	private AvcCore mCore; // sdk

	public static AvcApp the() {
		return mInstance;

	}

	public AvcApp() {
		mInstance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public AvcCore getCore() {
		if (mCore == null)
			createCore();
		return mCore;
	}

	public void createCore() {
		if (mCore == null) {
			// The core must be assigned before startNetComm, because the event handlers are built
			// from mCore there and would otherwise get null.
			mCore = new AvcCore(mInstance);
			startNetComm();
		}
	}

	public void destroyCore() {
		if (mCore != null) {
			// The reference is cleared before AvcComm.Stop is called; a later getCore builds a
			// fresh core and restarts communication.
			mCore = null;
			stopNetComm();
		}
	}

	protected void startNetComm() {
		ZWidgetMgr.the(getBaseContext());
		// Passes the package name, the platform API level and true to native start-up.
		AvcComm.Start(ZWidgetMgr.the(getBaseContext()), getBaseContext(),
				getPackageName(), getSDKVersion(), true);

		AvcComm.SetSysEvent(NetworkCommEvent.the(mCore));
		AvcComm.SetImsEvent(NetworkIMSEvent.the(mCore));
	}

	protected void stopNetComm() {
		AvcComm.Stop();
	}

	public void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** 系统信息 */

	public String getVersionCode() {
		// Returns the package versionName, or "unKnown" when the package lookup fails; the
		// failure's stack trace is printed.
		String str = "unKnown";
		try {
			str = mInstance.getPackageManager().getPackageInfo(mInstance.getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return str;
	}

	public String getVersion() {
		// Same lookup as above, but it falls back to "Unknown" and swallows the failure silently.
		String str = "Unknown";
		try {
			str = mInstance.getPackageManager().getPackageInfo(mInstance.getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return str;
	}

	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}
}
