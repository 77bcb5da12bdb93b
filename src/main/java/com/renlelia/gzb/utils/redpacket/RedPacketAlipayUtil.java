/*
 * Wraps the red-packet SDK for the IM client: one initialisation call registers callbacks that
 * describe the current user and fetch a signed token from the server with an IQ stanza. The static
 * helpers then fill RedPacketInfo objects and hand them to the SDK's UI to send or open a packet
 * or show records. A remote on/off switch is read from general config, and an abstract listener
 * re-reads it whenever that preference key changes. Token and user data reach the SDK only through
 * the callbacks registered in initRedPacketByAlipay.
 */
package com.renlelia.gzb.utils.redpacket;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.smack.ext.redpacket.packet.RedPacketTokenData;
import com.syvitec.sdk.smack.ext.redpacket.packet.RedPacketTokenDataIQ;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.ralnebex.redpacketsdk.RPInitRedPacketCallback;
import com.ralnebex.redpacketsdk.RPSendPacketCallback;
import com.ralnebex.redpacketsdk.RPValueCallback;
import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.bean.TokenData;
import com.ralnebex.redpacketui.utils.RPRedPacketUtil;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

/**
 * 
* @Description: 红包
 */
public class RedPacketAlipayUtil {
	
	/**
	 * Log tag for failures of the token request.
	 */
	private static final String TAG = "RedPacketAlipayUtil";
	
	/**
	 * 初始化支付宝红包能力
	 * @param context
	 * @param isDebug
	 * @param currentUserHeadImg
	 */
	public static void initRedPacketByAlipay(Context context,boolean isDebug,
									  String currentUserHeadImg) {
		// The application context is what the anonymous callbacks below capture, so they do not
		// keep the passed context alive; it is also the context for the permission toast.
		final Context appContext = context.getApplicationContext();
        RedPacket.getInstance().initRedPacket(appContext, "AUTH_METHOD_SIGN", new RPInitRedPacketCallback() {

            // Builds the sender info on each call: user id and name are read from the IM client at
            // that moment, while the avatar URL is the value given to initRedPacketByAlipay.
            @Override
            public RedPacketInfo initCurrentUserSync() {
                RedPacketInfo info = new RedPacketInfo();
                final GzbIMClient gzbClient = GzbIMClient.getInstance();
                info.fromUserId = gzbClient.getCurrentUserId();
                info.fromNickName = gzbClient.getCurrentUserName();
                info.fromAvatarUrl = currentUserHeadImg;
                return info;
            }

            // Answers the token request asynchronously: an IQ request is sent, and on a result
            // reply the server's partner, sign and timestamp plus the current user id are copied
            // into TokenData and passed to callback.onSuccess.
            @Override
            public void initTokenData(final RPValueCallback<TokenData> callback) {
            	final RedPacketTokenDataIQ iq = RedPacketTokenDataIQ.createRequest();
				GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
					@Override
					public void onSuccess(Stanza packet) {
						if (packet instanceof RedPacketTokenDataIQ) {
							IQ.Type ack = ((RedPacketTokenDataIQ) packet).getType();
							if (IQ.Type.result.equals(ack)) {
								RedPacketTokenData getToken = RedPacketTokenDataIQ.createResponse(packet).getGetToken();
								TokenData tokenData = new TokenData();
								tokenData.authPartner = getToken.getPartner();
								tokenData.authSign = getToken.getSign();
								tokenData.appUserId = GzbIMClient.getInstance().getCurrentUserId();
								tokenData.timestamp = getToken.getTimestamp();
								callback.onSuccess(tokenData);
							}else if(IQ.Type.error.equals(ack)){
								callback.onError("403","你没有权限!");
								ToastUtils.showToastText(appContext,"你没有权限!", Toast.LENGTH_SHORT);
							}
						}
					}

					// Transport failures pass the method tag as the code and the exception text as
					// the message.
					@Override
					public void onFailure(PacketException exception) {
						Logger.e(TAG, "#initRedPacket : ", exception);
						callback.onError("#initRedPacket onFailure", String.valueOf(exception));
					}
				});
            }

        });
		// Debug mode is set on the same singleton after initRedPacket has been called.
		RedPacket.getInstance().setDebugMode(isDebug);
	}
	
	/**
	 * 
	* @Description: 调用支付宝SDK , 开始发包操作。
	* @param @param activity
	* @param @param converstationType
	* @param @param redPacketInfo
	* @param @param callback    
	* @return void    
	 */
	private static void startRedPacket(FragmentActivity activity, int converstationType, RedPacketInfo  redPacketInfo , RPSendPacketCallback callback){
		// Single path into the SDK screen; the conversation type is 1 from startSingleRedPacket
		// and 2 from startGroupRedPacket.
		RPRedPacketUtil.getInstance().startRedPacket(activity, converstationType, redPacketInfo, callback);
	}
	
	/**
	 * 
	* @Description: 发送个人的红包
	* @param @param activity
	* @param @param receiverId
	* @param @param callback    
	* @return void    
	 */
	public static void startSingleRedPacket(FragmentActivity activity, String receiverId, RPSendPacketCallback callback){
		RedPacketInfo redPacketInfo = new RedPacketInfo();
		redPacketInfo.toUserId = receiverId;
		// Receiver name and avatar are looked up by id in the contact module.
		redPacketInfo.toNickName = GzbIMClient.getInstance().contactModule().getUserName(receiverId);
		redPacketInfo.toAvatarUrl = GzbIMClient.getInstance().contactModule().getUserAvatarUrl(receiverId);
		startRedPacket(activity, 1, redPacketInfo, callback);
	}
	
	/**
	 * 
	* @Description: 发送群组的红包
	* @param @param activity
	* @param @param groupId
	* @param @param memberCount
	* @param @param callback    
	* @return void    
	 */
	public static void startGroupRedPacket(FragmentActivity activity, String groupId, int memberCount, RPSendPacketCallback callback){
		RedPacketInfo redPacketInfo = new RedPacketInfo();
		redPacketInfo.toGroupId = groupId;
		// Group sends carry only the group id and the member count given by the caller; no
		// receiver fields are set.
		redPacketInfo.groupMemberCount = memberCount;
		startRedPacket(activity, 2, redPacketInfo, callback);
	}
	
	/**
	 * 
	* @Description: 打开红包， 调用支付宝SDK 。
	* @param @param activity
	* @param @param converstationType
	* @param @param redPacketId
	* @param @param messageDirect
	* @param @param onOpenRedPacketCallback    
	* @return void    
	 */
	public static void openRedPacket(
		   final FragmentActivity activity, 
		   final int converstationType, 
		   final String redPacketId, 
		   final String messageDirect, 
		   final RPRedPacketUtil.RPOpenPacketCallback onOpenRedPacketCallback) {
		
		RedPacketInfo redPacketInfo = new RedPacketInfo();
		redPacketInfo.redPacketId = redPacketId;
		redPacketInfo.messageDirect = messageDirect;
		redPacketInfo.chatType = converstationType;
		// The caller's callback is wrapped so each event is forwarded only when it is non-null;
		// with a null callback, loading, success and error events are ignored.
		RPRedPacketUtil.getInstance().openRedPacket(redPacketInfo, activity, new RPRedPacketUtil.RPOpenPacketCallback() {
			
			@Override
			public void showLoading() {
				if(onOpenRedPacketCallback != null) onOpenRedPacketCallback.showLoading();
			}
			
			@Override
			public void onSuccess(String token, String amount, String message) {
				if(onOpenRedPacketCallback != null) onOpenRedPacketCallback.onSuccess(token, amount, message);
			}
			
			@Override
			public void onError(String code, String message) {
				if(onOpenRedPacketCallback != null) onOpenRedPacketCallback.onError(code, message);
			}

			@Override
			public void hideLoading() {
				if(onOpenRedPacketCallback != null) onOpenRedPacketCallback.hideLoading();
			}
		});
	}
	
	/**
	 * 
	* @Description: 启动支付宝的零钱管理界面
	* @param @param context    
	* @return void    
	 */
	public static void startChangeActivity(Context context) {
		RPRedPacketUtil.getInstance().startRecordActivity(context, true);
	}
	
	/**
	 * 
	 * @Description: 获取红包远程开关状态
	 * @param @param context 上下文
	 * @return true 打开  <br> false 关闭
	 */
	public static final boolean isRedPacketRemoteSwitchOpened(Context context) {
		// Reads the boolean stored under redPacket.enabled from general config, giving false when
		// it is absent.
		return SharePreHelper.getGeneralConfig(context, "redPacket.enabled", false);
	}
	
	/**
	 * 
	 * @Description: 注册红包远程开关 状态 监听
	 * @param @param context
	 * @param @param listener    
	 * @return void
	 */
	public static final void registerOnSharedPreferenceChangeListener(Context context, OnRedPacketRemoteSwitchChangedListener listener) {
		// The listener is registered on the global_config preferences file; changes to any key
		// there reach it, and it reacts only to redPacket.enabled.
		SharedPreferences sharedPreferences = context.getSharedPreferences("global_config", Context.MODE_PRIVATE);
		// attachedContext stores the application context in the listener and returns the same
		// instance, so the object registered here is the one unregister later removes.
		// SharedPreferences does not keep a strong reference to listeners, so the caller must hold
		// one for callbacks to keep arriving.
		sharedPreferences.registerOnSharedPreferenceChangeListener(listener.attachedContext(context.getApplicationContext()));
	}
	
	/**
	 * 
	 * @Description: 取消注册红包远程开关 状态 监听
	 * @param @param context
	 * @param @param listener    
	 * @return void
	 */
	public static final void unregisterOnSharedPreferenceChangeListener(Context context, OnRedPacketRemoteSwitchChangedListener listener) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("global_config", Context.MODE_PRIVATE);
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener.attachedContext(context.getApplicationContext()));
	}
	
	/**
	 * 
	* @Description: 红包远程开关改变 监听器
	 */
    public static abstract class OnRedPacketRemoteSwitchChangedListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    	
    	private Context mContext;
    	/**
    	 * Package-private setter that must run before any change callback, because
    	 * onSharedPreferenceChanged reads the switch through this context; a later call replaces
    	 * it.
    	 */
    	OnRedPacketRemoteSwitchChangedListener attachedContext(Context context) {
    		mContext = context;
    		return this;
    	}
    	
    	/**
    	 * Final, so subclasses see only the filtered switch callback; the value is re-read from
    	 * general config rather than taken from the changed preferences object.
    	 */
    	@Override
    	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    		if ("redPacket.enabled".equals(key)) {
    			onRedPacketRemoteSwitchChanged(isRedPacketRemoteSwitchOpened(mContext));
    		}
    	}
    	
    	protected abstract void onRedPacketRemoteSwitchChanged(boolean isOpened);
    }
}
