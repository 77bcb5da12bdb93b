/*
 * Thin bridge from the SDK facade to the native AvcComm layer. Each method passes its arguments
 * through, except connect, which adds the fixed port SVR_PROT, and login, which hashes one
 * argument first. It is created once by AvcApp with the application context. It also defines
 * server and presence-state constants.
 */
package org.fenvifen.base;

import android.content.Context;

import java.util.ArrayList;

import org.fenvifen.constant.AvcConferenceItem;
import org.fenvifen.jni.AvcComm;
import org.fenvifen.jni.MD5;

public class AvcCore {
	static final String TAG = "AvcCore";

	private Context context;

	private Object callLock;

	private ArrayList<AvcConferenceItem> mConfList;

	public final static String SVR_ADDRESS = "203.0.113.10";

	public final static int SVR_PROT = 4222;

	
	public final static String STATE_ONLINE = "online";

	public final static String STATE_BUSY = "busy";

	public final static String STATE_MEETING = "meeting";

	public final static String STATE_OFFLINE = "offline";

	public AvcCore(Context context) {
		this.callLock = new Object();
		this.context = context;
		this.mConfList = new ArrayList<AvcConferenceItem>();
	}

	public void doConnectServer(String account) {
		// The string argument, which SDK.ConnectServer passes as its protocol, is sent with the
		// fixed port 4222.
		AvcComm.Connect(account, SVR_PROT);
	}
	
	public void doLogin(String account, String name, String passwd,
			String nickname) {
		// The name is passed through MD5.getMD5, the password is sent as given, and an empty
		// string fills the fourth argument. The account string comes from SDK.Login's addr
		// parameter.
		AvcComm.Login(account, MD5.getMD5(name), passwd, "", nickname);
	}
	
	public void GetMonGroupInfo(String gpid){
		AvcComm.GetMonGroupInfo(gpid);
	}
	
	public void GetMonDevInfo(String devId){
		AvcComm.GetMonDevInfo(devId);
	}
	
	public void GetMonChlInfo(String devId){
		AvcComm.GetMonChlInfo(devId);
	}

	public void doDisConnectServer() {
		AvcComm.Disconnect();
	}

	public void doLogout(String account) {
		AvcComm.Logout(account);
	}
	
	public void OpenMediaReciever(String IpAddr,String port,String strListenID,String channelNumber,String localwidth,
			 String localhight, String scalemode, String audioCodecId, String videoCodecId, String videoBitRate){
		AvcComm.OpenMediaReciever(IpAddr,port,strListenID,channelNumber,localwidth,localhight,scalemode,audioCodecId,videoCodecId,videoBitRate);
	}
	
	public void CloseMediaReciever(){
		AvcComm.CloseMediaReciever();
	}
	
	public void SetVideoProtocol(String param){
		AvcComm.SetVideoProtocol(param);
	}
	
	public void SetAudioProtocol(String param){
		AvcComm.SetAudioProtocol(param);
	}
	
	public void SetUseMcu(boolean param){
		AvcComm.SetUseMcu(param);
	}
	
	public String GetDomain(){
		return AvcComm.GetDomain();
	}
}
