/*
 * Static facade over the shared AvcCore for server connection, login and logout, monitoring-group
 * and device queries, and media receiving. Most methods log before delegating. init must run
 * first: it reads the device's ANDROID_ID and fetches the core from DeviceUtils. Every other
 * method dereferences core without a null check.
 */
package sdk.fenvifen;

import android.content.Context;
import android.provider.Settings;

import com.syvitec.sdk.utils.log.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.fenvifen.base.AvcCore;

public class VideoStreamController {
	private static AvcCore core;
	private static String deviceId;
	private static Executor executor = Executors.newCachedThreadPool();
	
	public static void init(Context context) {
		if (core == null) {
			// Read only once, so every later login reuses this ID.
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// DeviceUtils creates the core from this application context if it does not exist yet.
			// Once core is set, later init calls do nothing.
			core = DeviceUtils.getCore(context.getApplicationContext());			
		}
	}
	
	public static void connectServer(String server) {
		Logger.i("FenvifenSDK", "ConnectServer:" + server);
		core.doConnectServer(server);
	}
	
	public static void disconnectServer() {
		Logger.i("FenvifenSDK", "DisConnectServer");
		core.doDisConnectServer();
	}
	public static void login(String uri, String password, String server) {
		Logger.i("FenvifenSDK", "Login " + uri);
		// Passes the ANDROID_ID captured in init as the fourth argument.
		core.doLogin(uri, password, server, deviceId);
	}
	
	public static void logout(String uri) {
		Logger.i("FenvifenSDK", "Logout " + uri);
		core.doLogout(uri);
	}
	
	public static void getMonGroupInfo(String uri) {
		core.GetMonGroupInfo(uri);
	}
	
	public static void getMonDevInfo(String devId) {
		core.GetMonDevInfo(devId);
	}
	/**
	 * Passes all ten values to the core as strings, in this same order, without converting them.
	 */
	public static void openMediaReceiver(String ip, String localPort, String devId, String selfId, String clientId, String playType, String videoCodecName, String videoClockRate, String audioCodecName,String audioClockRate) {
		Logger.i("FenvifenSDK", "OpenMediaReciever");
		core.OpenMediaReciever(ip, localPort, devId, selfId, clientId, playType, videoCodecName, videoClockRate, audioCodecName, audioClockRate);
	}
	
	public static void closeMediaReceiver(){
		Logger.i("FenvifenSDK", "CloseMediaReciever");
		core.CloseMediaReciever();
	}
	
}
