/*
 * Static front door to the networking core. initSDK fetches the single AvcCore from the running
 * AvcApp, creating it and starting native communication if needed. Every other call then forwards
 * its arguments unchanged to that core. So initSDK must run first, and only after the Application
 * object exists.
 */
package org.fenvifen;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.fenvifen.base.AvcApp;
import org.fenvifen.base.AvcCore;

public class SDK {

	public static final String VERSION_CODE = "1.0.1.";

	/**
	 * Null until initSDK runs; every forwarding method dereferences it and throws
	 * NullPointerException before that.
	 */
	private static AvcCore core;

	private static Executor DEFAULT_EXECUTOR = Executors.newCachedThreadPool();

	public static void initSDK(){
		core = null;
		core = AvcApp.the().getCore();
	}
	
	public static void ConnectServer(String protocol){
		core.doConnectServer(protocol);
	}
	
	public static void DisConnectServer(){
		core.doDisConnectServer();
	}
	
	public static void Login(String addr,String name,String passwd,String nickname){
		core.doLogin(addr, name, passwd, nickname);
	}
	
	public static void Logout(String account){
		core.doLogout(account);
	}
	
	public static void GetMonGroupInfo(String gpid){
		core.GetMonGroupInfo(gpid);
	}
	
	public static void GetMonDevInfo(String devid){
		core.GetMonDevInfo(devid);
	}

	public static void GetMonChlInfo(String devid){
		core.GetMonChlInfo(devid);
	}
	
	public static void OpenMediaReciever(String IpAddr,String port,String strListenID,String channelNumber,String localwidth,
			 String localhight, String scalemode, String audioCodecId, String videoCodecId, String videoBitRate){
		core.OpenMediaReciever(IpAddr,port,strListenID,channelNumber,localwidth,localhight,scalemode,audioCodecId,videoCodecId,videoBitRate);
	}
	
	public static void CloseMediaReciever(){
		core.CloseMediaReciever();
	}
	
	/**
	 * This and the next two setters are instance methods, so they need an SDK object, yet they
	 * still act on the shared static core.
	 */
	public void SetVideoProtocol(String param){
		core.SetVideoProtocol(param);
	}
	
	public void SetAudioProtocol(String param){
		core.SetAudioProtocol(param);
	}
	
	public void SetUseMcu(boolean param){
		core.SetUseMcu(param);
	}
	
	public static String GetDomain(){
		return core.GetDomain();
	}
}
