/*
 * Keeps a single lazily created AvcCore for the process. On first creation it starts the native
 * communication layer and registers system and IMS event handlers bound to that core. getCore and
 * init both create the core only when it is absent. isAccountConfigured checks separately that
 * stored account credentials exist.
 */
package sdk.fenvifen;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.syvitec.sdk.preference.SharePreHelper;

import org.fenvifen.base.AvcCore;
import org.fenvifen.jni.AvcComm;
import org.fenvifen.jni.NetworkCommEvent;
import org.fenvifen.jni.NetworkIMSEvent;
import org.zalrefen.jni.ZWidgetMgr;

public class DeviceUtils {

	private static AvcCore core;

	public static AvcCore getCore(Context context) {
		if (core == null) {
			init(context);
		}
		return core;
	}

	public static void init(Context applicationContext) {
		if (DeviceUtils.core == null) {
			AvcCore core = new AvcCore(applicationContext);
			// The static field must be set before start runs, because start passes the static core
			// to the event handler factories. Reversing the order would hand them null.
			DeviceUtils.core = core;

			DeviceUtils.start(applicationContext);
		}
	}

	protected static void start(Context context) {
		ZWidgetMgr.the(context);
		AvcComm.Start(ZWidgetMgr.the(context), context, context.getPackageName(), getSdkVersion(),
				true);
		AvcComm.SetSysEvent(NetworkCommEvent.the(core));
		AvcComm.SetImsEvent(NetworkIMSEvent.the(core));
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns true only when both stored values are non-null and non-empty. If either one is
	 * missing or blank, the result is false.
	 */
	public static boolean isAccountConfigured(Context context) {
		String account = SharePreHelper.getGeneralConfig(context, "custom.sdk.huaping.account");
		String password = SharePreHelper.getGeneralConfig(context, "custom.sdk.huaping.password");
		return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password);
	}
}
