/*
 * Connects the native VoIP library to the app for SIP calling, one call at a time. It turns native
 * registration, call, hold and video events into app state, call-log rows, activity launches and
 * listener callbacks. Native events are moved to the main thread through runOnMainThread, and each
 * handler acts only when the event's cid matches mCurrentCall. Call-log rows are written on a
 * worker thread that onBind creates, so onBind must run before anything else. Audio-focus loss and
 * phone-state changes drive the mHoldState machine and the rejection of incoming calls, and camera
 * capture and EGL renderers feed local and remote video to native code.
 */
package com.syvitec.sdk.sipcall;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.type.ConfType;
import com.syvitec.sdk.conf.type.MemberRole;
import com.syvitec.sdk.constant.SDKConstant;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.calllogs.CallLogsHelper;
import com.syvitec.sdk.dba.localcontact.LocalContactHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.http.retrofit.GzbApisService.CallContinueApisService;
import com.syvitec.sdk.http.retrofit.GzbApisService.CallContinueApisService.CallContinueError;
import com.syvitec.sdk.http.retrofit.GzbApisService.CallContinueApisService.CallContinueMeta;
import com.syvitec.sdk.http.retrofit.GzbApisService.CallContinueApisService.CallContinueParams;
import com.syvitec.sdk.http.retrofit.GzbApisService.CallContinueApisService.CallContinueResult;
import com.syvitec.sdk.http.retrofit.GzbApisService.JsonRpcResponse;
import com.syvitec.sdk.http.retrofit.GzbApisServiceGenerator;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.sipcall.calllogs.CallType;
import com.syvitec.sdk.sipcall.calllogs.SipCallLog;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.PhoneUtils;
import com.syvitec.sdk.utils.audio.MusicFocusable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.utils.ping.NetworkProbeUtils;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.sdk.voip.HoldState;
import com.syvitec.sdk.voip.PJSIP_ROLE;
import com.syvitec.sdk.voip.SharedVideoState;
import com.syvitec.sdk.voip.SipPhoneCall;
import com.syvitec.sdk.voip.VideoState;
import com.syvitec.sdk.voip.VoIPLib;
import com.syvitec.sdk.voip.listener.ICallCallback;
import com.syvitec.sdk.voip.listener.INativePhoneListener;
import com.syvitec.sdk.voip.listener.IPreWorkCallback;
import com.syvitec.sdk.voip.listener.IRegChangeCallback;
import com.syvitec.sdk.voip.listener.IVideoCallback;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.alarm.AlarmScheduler;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.PendingIntentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jmav.Camera1Enumerator;
import org.jmav.CameraEnumerator;
import org.jmav.CameraVideoCapturer;
import org.jmav.EglBase;
import org.jmav.Logging;
import org.jmav.RendererCommon;
import org.jmav.SurfaceTextureHelper;
import org.jmav.SurfaceViewRenderer;
import org.jmav.VideoCapturer;
import org.jmav.VideoRenderer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the headset listener and the audio-focus interface. Only the audio-focus callbacks
 * change call state, by holding, resuming, rejecting or hanging up the current call; the headset
 * callbacks only log.
 */
public class GzbSipCallModule implements IHeadSetChangedListener, MusicFocusable
{
    private static final String TAG = "GzbSipCallModule";

    private Context mContext;

    /**
     * Null until onBind. Most methods check it and return false, an empty string or 0 instead of
     * calling native code.
     */
    private VoIPLib mVoIPLib;

    /**
     * The single call this module tracks. makeCall and the incoming-call handlers set it, and the
     * end handlers, hangupCall and onHangupFail clear it on the main thread. A cid of -1 is
     * treated as having no native call, so methods that take the cid skip the native call.
     */
    private SipPhoneCall mCurrentCall = null;
    /**
     * Written only by GsmBtReceiver from the phone-state broadcast. It is true while the device's
     * cellular phone rings or is off hook; incoming SIP calls are then rejected with reason 1, and
     * getHoldReason returns 1.
     */
    private boolean mIsGSMCall = false;

    /**
     * Plain ArrayLists with no locking, iterated by the event handlers on the main thread. Adding
     * or removing a listener from inside one of its own callbacks, or from another thread during
     * iteration, can raise ConcurrentModificationException.
     */
    private List<IRegChangeCallback> regChangeCallbacks;
    private List<ICallCallback> callCallbacks;
    private List<IVideoCallback> mVideoCallbacks;
    /**
     * Pre-work listeners get preWork when code 498 arrives with expiration 1, and preAccept just
     * before any call is answered through answerCall(int).
     */
    private List<IPreWorkCallback> mPreWorkCallbacks;
    private GsmBtReceiver mGsmReceiver;
    private UnRegisterReceiver mUnRegisterReceiver;

    /**
     * Set back to null by UnRegisterDelayTask.run after the task has executed.
     */
    private UnRegisterDelayTask mUnRegisterDelayTask = null;
    /**
     * Becomes true only on registration code 200 with a nonzero expiration. Any other code except
     * 498 sets it false, and 498 leaves it unchanged.
     */
    private boolean mIsSipAccountOnLine = false;

    /**
     * Used only by getHoldReason, to see whether a cellular call is off hook or ringing.
     */
    private TelephonyManager mTelephony;
    /**
     * Each call-ending handler clears this flag without telling the native layer. The next
     * setSpeakerMode therefore compares against false.
     */
    private boolean mSpeakerMode = false; //默认是false，听筒

    /**
     * isPreviewMode reports this flag only while mCurrentCall exists, and every end path sets it
     * back to false.
     */
    private boolean mPreviewMode = false;

    /**
     * Makes the focus callbacks act only on a real change: a second loss while already without
     * focus, or a second gain while holding focus, does nothing.
     */
    private boolean mHasAudioFocus = false;

    /**
     * Hold state machine used with audio focus. On focus loss it goes normal to wait_to_hold; 2.5
     * s later a hold is sent and it becomes holding. The native onHolding then moves it to hold,
     * or, if focus came back meanwhile (wait_to_unhold), sends unhold and moves it to normal. A
     * new call resets it to normal.
     */
    private HoldState mHoldState = HoldState.normal;

    /**
     * Store the last value passed to setMicMute and setOutputSilence, and only when the library is
     * bound.
     */
    private boolean mIsMicMute = false;
    private boolean mIsOutputSilence = false;

    /**
     * Keeps the application context, which lives as long as the process, and prepares the wake
     * lock, listener lists and telephony manager. The VoIP library, worker thread and phone-state
     * receiver arrive later in onBind.
     */
    public GzbSipCallModule(Context context)
    {
        mContext = context.getApplicationContext();
        // A partial wake lock that keeps the CPU running with the screen off. The 498 handler
        // acquires it with a 60 s timeout and releases it early when expiration is 0.
        mIncomingCallWakeLock = ((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "incomingCallWakeLock");
        regChangeCallbacks = new ArrayList<>();
        callCallbacks = new ArrayList<>();
        mVideoCallbacks = new ArrayList<>();
        mPreWorkCallbacks = new ArrayList<>();
        mUnRegisterReceiver = new UnRegisterReceiver(mContext);
        mTelephony = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Static, so every instance shares it, and each onBind replaces it with a handler on a new
     * thread. It is null before the first onBind; the call-log inserts posted to it run in order
     * on that one thread.
     */
    private static Handler mWorkerHandler = null;

    private PowerManager.WakeLock mIncomingCallWakeLock = null;

    /**
     * Listens for the phone-state broadcast that feeds mIsGSMCall. If registration throws, the
     * failure is only logged and mIsGSMCall stays false, so cellular calls no longer block SIP
     * calls.
     */
    private void registerReceivers()
    {
        Logger.i(TAG, "register gsm receiver");
        try {
            mGsmReceiver = new GsmBtReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PHONE_STATE");
            mContext.registerReceiver(mGsmReceiver, filter);
        }
        catch (Exception e) {
            Logger.e(TAG, "can not register gsm reciever");
        }
    }

    /**
     * When true, the next conference invitation seen by onIncomingCallWithExt is answered
     * automatically, whatever the chairman check or conference type. That branch clears it again.
     */
    private boolean mIsReJoinConf = false;

    /**
     * Read and cleared by the conference branch of onIncomingCallWithExt.
     */
    public void setReJionConf(boolean reJoinConf)
    {
        mIsReJoinConf = reJoinConf;
    }

    private boolean mIsLocalBeginConf = false; //本地发起的会议，请求预约会议的呼叫

    /**
     * Only one of the four conditions for auto-answer. The invitation must also come from the
     * user's own SIP account, the conference must be of type IMMEDIATELY, and the configuration
     * must allow auto-answer. The flag is cleared when an auto-answer happens.
     */
    public void setLocalBeginConf(boolean isLocalBeginConf)
    {
        mIsLocalBeginConf = isLocalBeginConf;
    }

    public boolean isLocalBeginConf()
    {
        return mIsLocalBeginConf;
    }

    /**
     * Must run before any call method. It stores the library, starts a dedicated HandlerThread for
     * call-log writes, registers the phone-state receiver, becomes the library's audio-focus
     * callback and installs the native event listener. Each call starts a new worker thread;
     * onUnBind quits only the looper behind the current static handler.
     */
    public void onBind(VoIPLib voipLib)
    {
        mVoIPLib = voipLib;

        HandlerThread thread = new HandlerThread("GzbSipCallModule Handler thread");
        thread.start();
        mWorkerHandler = new Handler(thread.getLooper());

        registerReceivers();
        mVoIPLib.setAudioFocusCb(this);

        // Native event listener. Most handlers read native data such as the call role at once,
        // then move to the main thread through runOnMainThread. There they act only if
        // mCurrentCall has the same cid, which makes events for unknown or already cleared calls
        // no-ops.
        mVoIPLib.setPhoneListener(new INativePhoneListener()
        {
            @Override
            public void onRegStateChanged(final int regCode, final int expiration)
            {
                // Handles registration results. Code 498 drives the wake lock and pre-work
                // listeners only. Other codes update mIsSipAccountOnLine, may retry a pending
                // hold, keep alive, re-register through another SBC or unregister, and then notify
                // the registration listeners unless an early return stops the handler.
                Logger.d(TAG, "*** SIP_REG_CODE: " + regCode + ", expiration: " + expiration);

                String lastSnapshotSipServer;
                String lastSnapshotSbcServer;

                // Code 498 is handled apart from the rest: it never changes mIsSipAccountOnLine
                // and never reaches regChangeCallbacks. Expiration 1 acquires the wake lock and
                // calls preWork on every pre-work listener, expiration 0 releases the lock, and
                // other values do nothing.
                if (regCode == 498) {
                    if (mIncomingCallWakeLock != null) {
                        if (expiration == 1 && !mIncomingCallWakeLock.isHeld()) {
                            // The 60 s timeout lets the lock release itself if no event with
                            // expiration 0 follows.
                            mIncomingCallWakeLock.acquire(60 * 1000L); //acquire支持设置时间 1分钟
                            Logger.d(TAG, "acquire WakeLock for incoming call");
                        }
                        else if (expiration == 0 && mIncomingCallWakeLock.isHeld()) {
                            mIncomingCallWakeLock.release();
                            Logger.d(TAG, "release WakeLock for incoming call");
                        }

                        if (expiration == 1 && !mPreWorkCallbacks.isEmpty()) {
                            for (IPreWorkCallback cb : mPreWorkCallbacks) {
                                cb.preWork();
                            }
                        }

                    }
                }
                else {
                    // A successful registration during a call retries a hold that onLostAudioFocus
                    // had to skip because the network was down. The state is still wait_to_hold
                    // then, and 500 ms later the hold is sent if the network is connected.
                    if (regCode == 200 && expiration != 0) {
                        mIsSipAccountOnLine = true;

                        if (mCurrentCall != null) { //有呼叫存在的时候
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mHoldState == HoldState.wait_to_hold) {
                                        int reason = getHoldReason();
                                        boolean isNetWorkConnected = NetworkUtils.isNetworkConnected(mContext);
                                        if (isNetWorkConnected) {
                                            holdCallWithReason(reason);
                                            mHoldState = HoldState.holding;
                                        }
                                    }
                                }
                            }, 500);
                        }
                    }
                    else {
                        mIsSipAccountOnLine = false;
                    }

                    // Code 499 asks the VoIP client to keep alive, but only with a connected
                    // network and only when PhoneUtils allows the softphone on it; otherwise it
                    // just logs. Either way the registration listeners are notified below.
                    if (regCode == 499) {
                        boolean isNetWorkConnected = NetworkUtils.isNetworkConnected(mContext);

                        if (isNetWorkConnected) {
                            boolean isAllowUseSoftphone = PhoneUtils.isAllowUseSoftphone(mContext);
                            if (isAllowUseSoftphone) {
                                GzbVoIPClient.getInstance().keepAlive();
                            }
                            else {
                                Logger.d(TAG, "network is NOT AllowUseSoftphone");
                            }
                        }
                        else {
                            Logger.d(TAG, "network is NOT connected ,register sip later");
                        }
                    }
                    else {
                        // Failure path for every code other than 200, 498 and 499. Trace with no
                        // call and a good network: the counter starts at 0, and failures one to
                        // six each switch the SBC and raise it, so it reaches 6. The seventh
                        // failure returns at the check below without retrying or notifying
                        // listeners, until a 200 resets it.
                        if (regCode != 200) {
                            Logger.e(TAG, "mConsecutiveErrors: " + mConsecutiveErrors);
                            if (mConsecutiveErrors >= 6) {
                                mIsSipAccountOnLine = false;
                                return;
                            }
                            // An expiration of 0 marks a failed unregistration; it is not retried
                            // and the listeners are not told.
                            if (expiration == 0) {
                                Logger.i(TAG, "unregister failed !");
                                mIsSipAccountOnLine = false;
                                return;
                            }

                            // During a call the handler schedules a keepAlive 5 s later on a new
                            // Timer thread and does not raise mConsecutiveErrors. Failures during
                            // a call are therefore not limited by the counter.
                            if (mCurrentCall != null) {
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        GzbVoIPClient.getInstance().keepAlive();
                                    }
                                }, 5000); //有呼叫的时候，5秒后重新注册
                            }
                            else { //没有呼叫的时候重新注册
                                boolean isNetWorkConnected = NetworkUtils.isNetworkConnected(mContext);

                                if (isNetWorkConnected) {

                                    boolean isAllowUseSoftphone = PhoneUtils.isAllowUseSoftphone(mContext);
                                    if (isAllowUseSoftphone) {
                                        // Re-registers by switching to the SBC and SIP servers
                                        // saved in preferences as the last registration snapshot,
                                        // and counts the attempt.
                                        lastSnapshotSbcServer = SharePreHelper.getSipRegSnapshotSbcServer(mContext);
                                        lastSnapshotSipServer = SharePreHelper.getSipRegSnapshotSipServer(mContext);
                                        if (mVoIPLib != null) {
                                            mVoIPLib.changeSBC(lastSnapshotSbcServer, lastSnapshotSipServer);
                                        }
                                        mConsecutiveErrors++;
                                    }
                                    else {
                                        // If the network does not allow the softphone, or there is
                                        // no network at all, the handler unregisters instead of
                                        // retrying.
                                        GzbVoIPClient.getInstance().unregister();
                                    }
                                }
                                else {
                                    GzbVoIPClient.getInstance().unregister();
                                }
                            }
                        }
                        else {
                            // Success resets the failure counter. If a call id is saved in
                            // preferences, it is sent to the server through callContinue, which
                            // clears the saved id whatever the outcome, so each saved id is sent
                            // at most once after a successful request.
                            mConsecutiveErrors = 0;
                            Logger.d(TAG, "[Login Process] onRegStateChanged: " + regCode);
                            String  callID =  UserPreHelper.getCallIdFromPreference(mContext);
                            if (!TextUtils.isEmpty(callID)) {
                                Logger.d(TAG, "callContinue callId " + callID);
                                callContinue(callID, GzbIMClient.getInstance().getCurrentUserId(), "android", null);
                            }
                        }
                        // Reached for 499, 200 and failures that fall through to the retry logic.
                        // The two early returns above skip it.
                        for (IRegChangeCallback cb : regChangeCallbacks) {
                            cb.onRegStateChanged(regCode, expiration);
                        }
                    }
                }
            }

            @Override
            public void onIncomingCall(final int cid)
            {
                Logger.d(TAG, "onIncomingCall, cid: " + cid);
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The contact lookup runs only when no call is tracked. If a call with
                        // this cid already exists, as in the fallback from onIncomingCallWithExt,
                        // its log keeps just the number and gets no name or jid.
                        if (mCurrentCall == null) {
                            mCurrentCall = new SipPhoneCall(cid);
                            CallNumber cn = new CallNumber();
                            mHoldState = HoldState.normal;
                            mCurrentCall.setCallType(SipPhoneCall.SIP_CALL);
                            mCurrentCall.setCallState(CallState.INCOMING);
                            // From is the remote party and to is the local account, both
                            // normalized by PhoneUtils.getCallNum. The remote number becomes the
                            // call-log number and the key for every lookup below.
                            String fromStr = PhoneUtils.getCallNum(getRemoteTel(cid));
                            String toStr = PhoneUtils.getCallNum(getLocalTel(cid));
                            mCurrentCall.setFrStr(fromStr);
                            mCurrentCall.setToStr(toStr);
                            String callRemoteNum = fromStr;//对方号码
                            String callLocalNum = toStr;//自己号码
                            Logger.d(TAG, "callRemoteNum: " + callRemoteNum + ", callLocalNum: " + callLocalNum);
                            cn.setCallNumber(callRemoteNum);
                            SipCallLog cl = new SipCallLog();
                            cl.setUnRead(true);
                            // Takes the first directory entry with ShowMode.SHOW. When the lookup
                            // returns entries but none has SHOW, the fallbacks in the else branch
                            // are skipped, so the name and user id stay unset.
                            List<CallNumber> callNumbers = GzbIMClient.getInstance().contactModule().getCallNumbersByPhone(callRemoteNum);
                            if (!CollectionUtils.isEmpty(callNumbers)) {
                                for (CallNumber number : callNumbers) {
                                    if (number.getShowMode() == ShowMode.SHOW) { //从通讯录中查找到了号码
                                        cn.setUserId(number.getUserId());
                                        cn.setUserName(number.getUserName());
                                        cn.setUserAvatar(number.getUserAvatar());
                                        cn.setNumberTid(number.getNumberTid());
                                        cn.setNumberAttrId(number.getNumberAttrId());
                                        cn.setShowMode(number.getShowMode());
                                        break;
                                    }
                                }
                            }
                            else {
                                //增加 公众号判断
                                String jid = GzbIMClient.getInstance().publicAccountModule().getPublicAccounJidByCallNum(callRemoteNum);
                                if (!TextUtils.isEmpty(jid)) {
                                    PublicAccount publicAccount = GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(new GzbId(jid));
                                    if (publicAccount != null) {
                                        cn.setUserId(publicAccount.getJid());
                                        cn.setUserName(publicAccount.getName());
                                        cn.setUserAvatar(publicAccount.getIconUrl());
                                    }
                                }
                                //加入本地联系人判断
                                if (TextUtils.isEmpty(cn.getUserName())) {
                                    cn.setUserName(LocalContactHelper.getLocalContactNameByNum(callRemoteNum));
                                }
                                if (TextUtils.isEmpty(cn.getUserName())) {
                                    cn.setUserName(cn.getCallNumber());
                                }
                                if (VcardHelper.isSipAccountExist(callRemoteNum)) { //如果存在SIP号码
                                    cn.setNumberAttrId("sipAccount");
                                }
                                else {
                                    Logger.e(TAG, "未知号码字段");
                                }
                            }
                            // With no user id the jid is an empty string rather than null.
                            cl.setCallJid(cn.getUserId() != null ? GzbJid.getJid(cn.getUserId()) : "");
                            cl.setCallName(cn.getUserName());
                            cl.setType(CallType.TYPE_CALL_IN);
                            cl.setCallNum(callRemoteNum);
                            cl.setPrefixNum(callRemoteNum);
                            // Start time in epoch milliseconds as a string. generateMissedCallLog
                            // measures missed-call durations from it, and the list comparator
                            // sorts on it.
                            cl.setStartTime(String.valueOf(new Date().getTime()));
                            cl.setCallNumber(cn);
                            mCurrentCall.setSipCallLog(cl);
                            mCurrentCall.setCallNumber(cn);
                        }
                        else {
                            mCurrentCall.setCallType(SipPhoneCall.SIP_CALL);
                        }

                        // A ringing or off-hook cellular call rejects the SIP call with reason 1,
                        // even though mCurrentCall was just set for it. A call with a different
                        // cid is rejected with reason 3 and leaves the tracked call as it is. Only
                        // the remaining case opens the UI and notifies listeners with INCOMING.
                        if (mIsGSMCall) {
                            Logger.d(TAG, "isGSMInCall rejectCall incoming call");
                            rejectCall(cid, 1);
                        }
                        else if (mCurrentCall != null && mCurrentCall.getCid() != cid) {
                            Logger.w(TAG, "incoming another call while currentCall exists !");
                            rejectCall(cid, 3);
                        }
                        else {
                            // The activity is started by sending a PendingIntent, which can launch
                            // from the module's application context with FLAG_ACTIVITY_NEW_TASK.
                            // Request code 0 with FLAG_UPDATE_CURRENT refreshes the extras of a
                            // matching earlier PendingIntent. A failed send is printed and the
                            // listeners are still notified.
                            Intent intent = new Intent(SDKConstant.ACTION_INCOMING_CALL);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("callNum", mCurrentCall.getSipCallLog().getCallNum());
                            intent.putExtra("CallNumber", mCurrentCall.getCallNumber());
                            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            try {
                                pendingIntent.send();
                            }
                            catch (Throwable e) {
                                e.printStackTrace();
                            }
                            Logger.i(TAG, "onIncomingCall, callback ICallCallback.onCallState with [CallState.INCOMING].");
                            for (ICallCallback cb : callCallbacks) {
                                cb.onCallState(CallState.INCOMING);
                            }
                        }

                    }

                });
            }

            @Override
            public void onIncomingCallWithExt(final int cid, final String ext)
            {
                Logger.d(TAG, "[Conference Log] onIncomingCallWithExt ext: " + ext + ", cid: " + cid);
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        CallNumber cn = new CallNumber();
                        SipCallLog cl = new SipCallLog();
                        cl.setUnRead(true);
                        String callRemoteNum;
                        String callLocalNum;
                        String fromStr = "";
                        String toStr = "";

                        fromStr = getRemoteTel(cid);
                        toStr = getLocalTel(cid);
                        fromStr = PhoneUtils.getCallNum(fromStr);
                        toStr = PhoneUtils.getCallNum(toStr);
                        callRemoteNum = fromStr;//对方号码
                        callLocalNum = toStr;//自己号码
                        Logger.d(TAG, "toStr:" + toStr + ", fromStr:" + fromStr);
                        cn.setCallNumber(callRemoteNum);

                        cl.setType(CallType.TYPE_CALL_IN);
                        cl.setCallNum(callRemoteNum);
                        cl.setPrefixNum(callRemoteNum);

                        cl.setStartTime(String.valueOf(new Date().getTime()));
                        cl.setCallNumber(cn);

                        // A different active call keeps its place in mCurrentCall, and the new
                        // call is rejected before anything is replaced.
                        if (mCurrentCall != null && mCurrentCall.getCid() != cid) {
                            Logger.w(TAG, "incoming another call while currentCall exists !");
                            rejectCall(cid, 3);
                            return;
                        }
                        // Replaces any tracked call with the same cid by a new object and resets
                        // hold state. The fields set here are the same for all three ext kinds.
                        mCurrentCall = new SipPhoneCall(cid);
                        mHoldState = HoldState.normal;
                        mCurrentCall.setCallState(CallState.INCOMING);
                        mCurrentCall.setFrStr(callRemoteNum);
                        mCurrentCall.setToStr(callLocalNum);
                        mCurrentCall.setExtInfo(ext);
                        mCurrentCall.setSipCallLog(cl);
                        mCurrentCall.setCallNumber(cn);


                        //if is conf
                        if (ext != null && ext.contains("meet")) {
                            mCurrentCall.setCallType(SipPhoneCall.SIP_CONF);
                            mCurrentCall.setSipCallLog(null);

                            if (mIsGSMCall) {
                                Logger.d(TAG, "isGSMInCall rejectCall incoming call");
                                rejectCall(cid, 1);
                            }
                            else if (mCurrentCall != null && mCurrentCall.getCid() != cid) {
                                Logger.d(TAG, "[Conference Log] rejectCall other incoming call mCurrentCall.getCid " + mCurrentCall.getCid() + " cid " + cid);
                                rejectCall(cid, 3);
                            }
                            else {
                                // The conference lookup and database writes run off the main
                                // thread. The answer, the UI launch and the listener callbacks are
                                // posted back to the main thread.
                                ExecutorHelper.executeParallel(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        boolean isAutoAnswer = false;
                                        String sipAccount = VcardHelper.getSipAccountByJid(GzbIMClient.getInstance().getCurrentUserJid());
                                        Logger.d(TAG, "[Conference Log] after replace, callLocalNum:" + callLocalNum + " NtxUser " + sipAccount);
                                        String sipAcct = "";
                                        // Takes the value after "=" in the first comma-separated
                                        // item containing "meet". For ext "meet=8001,x=1", sipAcct
                                        // is "8001". With no such item, sipAcct stays empty and
                                        // the conference query uses an empty account.
                                        final String[] items = ext.split(",");
                                        if (!CollectionUtils.isEmpty(items)) {
                                            for (String item : items) {
                                                if (item.contains("meet")) {
                                                    String[] pair = item.split("=");
                                                    if (pair.length > 1) {
                                                        sipAcct = item.split("=")[1];
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // True when the caller's number equals the user's own SIP
                                        // account from the vCard, that is, when the invitation
                                        // comes back from the user's own account. Only then is the
                                        // conference looked up and auto-answer considered.
                                        boolean isChairMan = callRemoteNum.equals(sipAccount);
                                        Logger.d(TAG, "[Conference Log] isChairMan: " + isChairMan + "     isRejornConf: " + mIsReJoinConf);

                                        if (isChairMan) {
                                            Conference conference = GzbIMClient.getInstance().confModule().queryConference("0", sipAcct);
                                            if (conference != null) {
                                                if (ConfType.IMMEDIATELY == conference.getConfType()) {
                                                    isAutoAnswer = true;
                                                }
                                                // A chairman id with an empty id string is replaced
                                                // by the user id mapped from the chairman's SIP
                                                // number through the vCard.
                                                if (conference.getChairManUserId() != null && TextUtils.isEmpty(conference.getChairManUserId().getId())) {
                                                    String userId = getUserIdBySipAccount(conference.getChairManNum());
                                                    conference.setChairManUserId(new GzbId(userId));
                                                }

                                                // Member names that are null or empty become "", and
                                                // the chairman name comes from the member with
                                                // ROLE_CHAIRMAN. If several have that role, the last
                                                // one wins.
                                                for (ConfMemberInfo info : conference.getConfMemberList()) {
                                                    if (TextUtils.isEmpty(info.getName())) {
                                                        info.setName("");
                                                    }

                                                    if (info.getRole() == MemberRole.ROLE_CHAIRMAN) {
                                                        conference.setChairManName(info.getName());
                                                    }
                                                }

                                                // The stored member list is cleared outside the
                                                // transaction, and the new members are added inside
                                                // it. If adding throws, no success mark is set,
                                                // endTransaction rolls back the additions, and the
                                                // list is left empty.
                                                GzbIMClient.getInstance().confModule().clearConfMemberList();
                                                DBHelper.beginTransaction();
                                                try {
                                                    GzbIMClient.getInstance().confModule().addConfMemberList(conference.getConfMemberList());
                                                    DBHelper.setTransactionSuccessful();
                                                }
                                                finally {
                                                    DBHelper.endTransaction();
                                                }

                                                // Conference serial number, id and version are
                                                // stored in confModule, and the serial number is
                                                // also kept as the one to rejoin.
                                                GzbIMClient.getInstance().confModule().setConfSN(conference.getConfSN());
                                                GzbIMClient.getInstance().confModule().setConfId(conference.getConfId());
                                                GzbIMClient.getInstance().confModule().setVersion(conference.getVersion());

                                                GzbIMClient.getInstance().confModule().setReJoinConfSN(conference.getConfSN());
                                            }
                                            else {
                                                Logger.d(TAG, "[Conference Log] queryConference result is null");
                                                isAutoAnswer = false;
                                            }
                                        }
                                        else {
                                            isAutoAnswer = false;
                                        }
                                        final boolean autoAnswer = isAutoAnswer;
                                        final String confSipAcct = sipAcct;
                                        runOnMainThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                        // Auto-answer needs either the rejoin flag, or all of: the
                                        // local-begin flag, the chairman match, an IMMEDIATELY
                                        // conference and configuration permission. Example: the
                                        // user starts an immediate conference, the server calls
                                        // back from the user's own account, and the call is
                                        // answered without UI. Both flags are cleared only here.
                                        if ((mIsLocalBeginConf && isChairMan && (autoAnswer && GzbConfiguration.isAllowedAutoAnswer(mContext))) || mIsReJoinConf) {
                                            mIsLocalBeginConf = false;
                                            mIsReJoinConf = false;

                                            // Already on the main thread, so runOnMainThread runs
                                            // this at once. The answer goes through the VoIP
                                            // client's module instance, which also calls the
                                            // preAccept listeners.
                                            runOnMainThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    GzbVoIPClient.getInstance().sipCallModule().answerCall(cid);
                                                }
                                            });
                                        }
                                        else {
                                            // Otherwise the conference invitation screen gets the
                                            // SIP account and the chairman flag. It is not started
                                            // if mCurrentCall was cleared while the lookup ran on
                                            // the background thread.
                                            Intent intent = new Intent(SDKConstant.ACTION_INCOMING_CALL_EXT);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra("sipAccount", confSipAcct);
                                            intent.putExtra("isChairMan", callRemoteNum.equals(sipAccount));
                                            if (mCurrentCall != null) {
                                                Logger.d(TAG, "[Conference Log]  startactivity!");

                                                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                try {
                                                    pendingIntent.send();
                                                }
                                                catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        //把处理ext的事情，交给最后，保证confID及所有信息已经保存到了conference对象
                                        Logger.i(TAG, "onIncomingCallWithExt, callback ICallCallback.onCallState with [CallState.INCOMING], [ext: " + ext + "].");
                                        // Listeners get INCOMING with the ext string both when the
                                        // call was auto-answered and when the UI was opened.
                                        for (ICallCallback cb : callCallbacks) {
                                            cb.onCallState(CallState.INCOMING, ext);
                                        }
                                            }
                                        });

                                    }
                                });

                            }

                        }
                        else if (ext != null && ext.contains("cid")) {
                            List<CallNumber> callNumbers = GzbIMClient.getInstance().contactModule().getCallNumbersByPhone(callRemoteNum);
                            if (!CollectionUtils.isEmpty(callNumbers)) {
                                for (CallNumber number : callNumbers) {
                                    if (number.getShowMode() == ShowMode.SHOW) { //从通讯录中查找到了号码
                                        cn.setUserId(number.getUserId());
                                        cn.setUserName(number.getUserName());
                                        cn.setUserAvatar(number.getUserAvatar());
                                        cn.setNumberTid(number.getNumberTid());
                                        cn.setNumberAttrId(number.getNumberAttrId());
                                        cn.setShowMode(number.getShowMode());
                                        break;
                                    }
                                }
                            }
                            else {
                                String jid = GzbIMClient.getInstance().publicAccountModule().getPublicAccounJidByCallNum(callRemoteNum);
                                if (!TextUtils.isEmpty(jid)) {
                                    PublicAccount publicAccount = GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(new GzbId(jid));
                                    if (publicAccount != null) {
                                        cn.setUserId(publicAccount.getJid());
                                        cn.setUserName(publicAccount.getName());
                                        cn.setUserAvatar(publicAccount.getIconUrl());
                                    }
                                }
                                if (TextUtils.isEmpty(cn.getUserName())) {
                                    cn.setUserName(LocalContactHelper.getLocalContactNameByNum(callRemoteNum));
                                }
                                if (TextUtils.isEmpty(cn.getUserName())) {
                                    cn.setUserName(cn.getCallNumber());
                                }
                                if (VcardHelper.isSipAccountExist(callRemoteNum)) { //如果存在SIP号码
                                    cn.setNumberAttrId("sipAccount");
                                }
                                else {
                                    Logger.e(TAG, "未知号码字段");
                                }
                            }
                            Logger.i(TAG, "CallNumber: " + cn);
                            cl.setCallJid(cn.getUserId() != null ? GzbJid.getJid(cn.getUserId()) : "");
                            cl.setCallName(cn.getUserName());

                            mCurrentCall.setCallType(SipPhoneCall.SIP_CALL);
                            if (mIsGSMCall) {
                                Logger.d(TAG, "isGSMInCall rejectCall incoming call");
                                rejectCall(cid, 1);
                            }
                            else if (mCurrentCall != null && mCurrentCall.getCid() != cid) {
                                Logger.w(TAG, "incoming another call while currentCall exists !");
                                rejectCall(cid, 3);
                            }
                            else {
                                // Takes the value after "=" in the first comma-separated item
                                // containing "cid". For ext "cid=abc123,x=1" the call id is
                                // "abc123"; with no such item it stays empty.
                                String callId = "";
                                final String[] items = ext.split(",");
                                if (items != null && items.length > 0) {
                                    for (int i = 0; i < items.length; i++) {
                                        if (items[i].contains("cid")) {
                                            String[] id = items[i].split("=");
                                            if (id.length > 1) {
                                                callId = items[i].split("=")[1];
                                                break;
                                            }
                                        }
                                    }
                                }
                                mCurrentCall.setCallId(callId);

                                Intent intent = new Intent(SDKConstant.ACTION_INCOMING_CALL);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("callNum", callRemoteNum);
                                intent.putExtra("CallNumber", mCurrentCall.getCallNumber());
                                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                try {
                                    pendingIntent.send();
                                }
                                catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                Logger.i(TAG, "onIncomingCallWithExt, callback ICallCallback.onCallState with [CallState.INCOMING]");
                                for (ICallCallback cb : callCallbacks) {
                                    cb.onCallState(CallState.INCOMING);
                                }
                            }

                        }
                        else {
                            // The call object for this cid was already built above, so
                            // onIncomingCall skips its contact lookup and only sets the call type
                            // before announcing.
                            onIncomingCall(cid);
                        }
                    }
                });

            }

            @Override
            public void onCallOut(final int cid)
            {
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                            mCurrentCall.setCallState(CallState.CALLING);
                            Logger.i(TAG, "onCallOut, callback ICallCallback.onCallState with [CallState.CALLING].");
                            for (ICallCallback cb : callCallbacks) {
                                cb.onCallState(CallState.CALLING);
                            }
                        }

                    }
                });

            }

            @Override
            public void onCalleeRinging(final int cid)
            {
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                            mCurrentCall.setCallState(CallState.EARLY);
                            Logger.i(TAG, "onCalleeRinging, callback ICallCallback.onCallState with [CallState.EARLY].");
                            for (ICallCallback cb : callCallbacks) {
                                cb.onCallState(CallState.EARLY);
                            }
                        }

                    }
                });
            }

            @Override
            public void onCalleeRejected(final int cid)
            {
                final PJSIP_ROLE role = getCallRole(cid);
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                            final SipCallLog callLog = mCurrentCall.getSipCallLog();
                            // The log object is taken before mCurrentCall is cleared, and the
                            // database insert runs on the worker thread. The teardown after it is
                            // shared by every end handler: state IDLE, speaker flag off, listeners
                            // told, preview off, call cleared.
                            mWorkerHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (callLog != null) {
                                        if (role == PJSIP_ROLE.PJSIP_ROLE_UAS) {
                                            callLog.setType(CallType.TYPE_REJECT_BY_CALLEE);
                                        }
                                        else if (role == PJSIP_ROLE.PJSIP_ROLE_UAC) {
                                            callLog.setType(CallType.TYPE_CALL_CANCEL);
                                        }
                                        CallLogsHelper.insert(mContext, callLog);
                                        Logger.i(TAG, "onCalleeRejected insert call log:" + String.valueOf(callLog));
                                    }
                                    else {
                                        Logger.e(TAG, "'ALERT' --- [onCalleeRejected] callLog is NULL !");
                                    }
                                }
                            });

                            mCurrentCall.setCallState(CallState.IDLE);
                            if (mSpeakerMode) {
                                mSpeakerMode = false;
                            }

                            Logger.i(TAG, "onCalleeRejected, callback ICallCallback.onCallDisconnected with [CallState.BUSY_HERE].");
                            for (ICallCallback cb : callCallbacks) {
                                cb.onCallDisconnected(CallState.BUSY_HERE);
                            }
                            setPreviewMode(false);
                            mCurrentCall = null;
                        }
                    }
                });
            }

            @Override
            public void onCallerRequestTerminated(final int cid)
            {
                final PJSIP_ROLE role = getCallRole(cid);
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Logger.d(TAG, "onCallerRequestTerminated cid:" + cid + ", role:" + String.valueOf(role));
                        if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                            if (role == PJSIP_ROLE.PJSIP_ROLE_UAS) { // 对方挂断CANCEL，而非本地挂断
                                final SipCallLog callLog = mCurrentCall.getSipCallLog();
                                mWorkerHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (callLog != null) {
                                            generateMissedCallLog(callLog);
                                            CallLogsHelper.insert(mContext, callLog);
                                            Logger.i(TAG, "onCallerRequestTerminated insert call log:" + callLog.getCallNum());
                                        }
                                        else {
                                            Logger.e(TAG, "'ALERT' --- [onCallerRequestTerminated] callLog is NULL !");
                                        }
                                    }
                                });
                            }
                            mCurrentCall.setCallState(CallState.IDLE);
                            if (mSpeakerMode) {
                                mSpeakerMode = false;
                            }

                            Logger.i(TAG, "onCallerRequestTerminated, callback ICallCallback.onCallDisconnected with [CallState.REQUEST_TERMINATED].");
                            for (ICallCallback cb : callCallbacks) {
                                cb.onCallDisconnected(CallState.REQUEST_TERMINATED);
                            }
                            setPreviewMode(false);
                            mCurrentCall = null;
                        }
                    }
                });
            }

            @Override
            public void onCallerRequestTerminatedExt(final int cid, final String ext)
            {
                final PJSIP_ROLE role = getCallRole(cid);
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Logger.d(TAG, "onCallerRequestTerminatedExt cid:" + cid + ", ext: " + ext);

                        if (ext != null && ext.contains("cause")) {

                            int cause = -1;
                            String[] items = ext.split(";");
                            // The loop does not stop at a match, so a later item containing
                            // "cause" overwrites an earlier one.
                            for (String item : items) {
                                if (item.contains("cause")) {
                                    try {
                                        cause = Integer.parseInt(item.split("=")[1]);
                                    }
                                    catch (NumberFormatException e) {
                                        Logger.e(TAG, "#NumberFormatException", e);
                                    }
                                }
                            }
                            Logger.i(TAG, "cause code: " + cause);

                            if (cause == 602) {

                                if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                                    if (role == PJSIP_ROLE.PJSIP_ROLE_UAS) { // 对方挂断CANCEL，而非本地挂断
                                        final SipCallLog callLog = mCurrentCall.getSipCallLog();
                                        mWorkerHandler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (callLog != null) {
                                                    callLog.setType(CallType.TYPE_OTHER_ANSWER);
                                                    CallLogsHelper.insert(mContext, callLog);
                                                }
                                                else {
                                                    Logger.e(TAG, "'ALERT' --- [onCallerRequestTerminatedExt] callLog is NULL !");
                                                }
                                            }
                                        });
                                    }
                                    mCurrentCall.setCallState(CallState.IDLE);
                                    if (mSpeakerMode) {
                                        mSpeakerMode = false;
                                    }

                                    Logger.i(TAG, "onCallerRequestTerminatedExt, callback ICallCallback.onCallDisconnected with [CallState.REQUEST_TERMINATED], ext:[" + ext + "].");
                                    for (ICallCallback cb : callCallbacks) {
                                        cb.onCallDisconnected(CallState.REQUEST_TERMINATED, cause, ext);
                                    }
                                    setPreviewMode(false);
                                    mCurrentCall = null;
                                }
                            }
                            else {
                                onCallerRequestTerminated(cid);
                            }
                        }
                        else {
                            onCallerRequestTerminated(cid);
                        }

                    }
                });
            }

            @Override
            public void onCallerRequestTimeout(final int cid)
            {
                final PJSIP_ROLE role = getCallRole(cid);
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Logger.d(TAG, "onCallerRequestTimeout cid: " + cid);
                        if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                            final SipCallLog callLog = mCurrentCall.getSipCallLog();
                            mWorkerHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (callLog != null) {
                                        if (role == PJSIP_ROLE.PJSIP_ROLE_UAS) {
                                            callLog.setType(CallType.TYPE_CALL_MISS);
                                        }
                                        else {
                                            callLog.setType(CallType.TYPE_CALL_CANCEL);
                                        }
                                        CallLogsHelper.insert(mContext, callLog);
                                    }
                                    else {
                                        Logger.e(TAG, "'ALERT' --- [onCallerRequestTimeout] callLog is NULL !");
                                    }
                                }
                            });

                            mCurrentCall.setCallState(CallState.IDLE);
                            if (mSpeakerMode) {
                                mSpeakerMode = false;
                            }
                            Logger.i(TAG, "onCallerRequestTimeout, callback ICallCallback.onCallDisconnected with [CallState.REQUEST_TIMEOUT].");
                            for (ICallCallback cb : callCallbacks) {
                                cb.onCallDisconnected(CallState.REQUEST_TIMEOUT);
                            }
                            setPreviewMode(false);
                            mCurrentCall = null;
                        }
                    }
                });

            }

            @Override
            public void onCalleeTemporarilyUnavailable(final int cid)
            {
                final PJSIP_ROLE role = getCallRole(cid);
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Logger.d(TAG, "onCalleeTemporarilyUnavailable cid: " + cid);
                        if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                            final SipCallLog callLog = mCurrentCall.getSipCallLog();
                            mWorkerHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (callLog != null) {
                                        if (role == PJSIP_ROLE.PJSIP_ROLE_UAS) {
                                            generateMissedCallLog(callLog);
                                        }
                                        else {
                                            callLog.setType(CallType.TYPE_CALL_CANCEL);
                                        }
                                        CallLogsHelper.insert(mContext, callLog);
                                    }
                                    else {
                                        Logger.e(TAG, "'ALERT' --- [onCallerRequestTimeout] callLog is NULL !");
                                    }
                                }
                            });
                            mCurrentCall.setCallState(CallState.IDLE);
                            if (mSpeakerMode) {
                                mSpeakerMode = false;
                            }
                            Logger.i(TAG, "onCalleeTemporarilyUnavailable, callback ICallCallback.onCallDisconnected with [CallState.TEMPORARILY_UNAVAILABLE].");
                            for (ICallCallback cb : callCallbacks) {
                                cb.onCallDisconnected(CallState.TEMPORARILY_UNAVAILABLE);
                            }
                            setPreviewMode(false);
                            mCurrentCall = null;
                        }
                    }
                });
            }

            @Override
            public void onCallConnected(final int cid)
            {
                final PJSIP_ROLE role = getCallRole(cid);
                final Date callDate = new Date();

                if (SharePreHelper.isCheckNetwork(mContext)) {
                    String sbcServer = null;
                    if (mVoIPLib != null) {
                        sbcServer = mVoIPLib.getSbcServer().getHost();
                    }
                    NetworkProbeUtils.getInstance().probe(TextUtils.isEmpty(sbcServer) ? "" : sbcServer);
                }

                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                            Logger.d(TAG, "onCallConnected from " + mCurrentCall.getFrStr() + " to " + mCurrentCall
                                    .getToStr() + ", CallRole: " + String.valueOf(role));

                            // When from equals to, the log is left as it is. Otherwise the connect
                            // time is stored as the call date, which setCallLogDuration later
                            // measures from. Only the UAS side changes the type to answered; an
                            // outgoing call keeps TYPE_CALL_OUT.
                            if (!mCurrentCall.getToStr().equals(mCurrentCall.getFrStr())) {

                                if (mCurrentCall.getSipCallLog() != null) {
                                    SipCallLog callInfo = mCurrentCall.getSipCallLog();
                                    callInfo.setCallDate(String.valueOf(callDate.getTime()));
                                    if (role == PJSIP_ROLE.PJSIP_ROLE_UAS) {
                                        callInfo.setType(CallType.TYPE_CALL_ANSWER);
                                    }
                                }
                                else {
                                    Logger.e(TAG, "'ALERT' --- callLog is NULL !");
                                }
                            }
                            mCurrentCall.setCallState(CallState.CONFIRMED);
                            Logger.i(TAG, "onCallConnected, callback ICallCallback.onCallState with [CallState.CONFIRMED].");
                            for (ICallCallback cb : callCallbacks) {
                                cb.onCallState(CallState.CONFIRMED);
                            }
                        }
                    }
                });
            }

            @Override
            public void onCallConnectedWithExt(final int cid, final String ext)
            {
                if (SharePreHelper.isCheckNetwork(mContext)) {
                    String sbcServer = null;
                    if (mVoIPLib != null) {
                        sbcServer = mVoIPLib.getSbcServer().getHost();
                    }
                    NetworkProbeUtils.getInstance().probe(TextUtils.isEmpty(sbcServer) ? "" : sbcServer);
                }

                final PJSIP_ROLE role = getCallRole(cid);
                final Date callDate = new Date();
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Logger.d(TAG, "onCallConnectedWithExt, ext: " + ext + ", cid: " + cid);
                        // The conference branch does not compare cids. Its data is refreshed as in
                        // the invitation path, but without a transaction. State CONFIRMED and the
                        // listener callbacks happen only if the conference query returns a result,
                        // and any exception in the block is only logged.
                        if (ext != null && ext.contains("meet")) {
                            mCurrentCall.setCallType(SipPhoneCall.SIP_CONF);
                            try {

                                String toStr = "";
                                String callLocalNum;
                                PhoneUtils.getCallNum(getRemoteTel(cid));
                                toStr = getLocalTel(cid);
                                toStr = PhoneUtils.getCallNum(toStr);
                                callLocalNum = toStr;//自己号码
                                Logger.d(TAG, "[Conference Log] toStr:" + mCurrentCall.getToStr() + ", fromStr:" + mCurrentCall
                                        .getFrStr());
                                String sipAccount = VcardHelper.getSipAccountByJid(GzbIMClient.getInstance().getCurrentUserJid());
                                Logger.d(TAG, "[Conference Log] after replace, callLocalNum:" + callLocalNum + ", NtxUser " + sipAccount);

                                String sipAcct = "";
                                final String[] items = ext.split(",");
                                if (items != null && items.length > 0) {
                                    for (int i = 0; i < items.length; i++) {
                                        if (items[i].contains("meet")) {
                                            String[] id = items[i].split("=");
                                            if (id.length > 1) {
                                                sipAcct = items[i].split("=")[1];
                                                break;
                                            }
                                        }
                                    }
                                }

                                Conference conference = GzbIMClient.getInstance().confModule().queryConference("0", sipAcct);
                                Logger.d(TAG, "[Conference Log] conference is null: " + (conference == null) + " sipAccount: " + sipAcct);
                                if (conference != null) {
                                    if (conference.getChairManUserId() != null && TextUtils.isEmpty(conference.getChairManUserId().getId())) {
                                        String userId = getUserIdBySipAccount(conference.getChairManNum());
                                        conference.setChairManUserId(new GzbId(userId));
                                    }

                                    for (ConfMemberInfo info : conference.getConfMemberList()) {
                                        if (TextUtils.isEmpty(info.getName())) {
                                            info.setName("");
                                        }

                                        if (info.getRole() == MemberRole.ROLE_CHAIRMAN) {
                                            conference.setChairManName(info.getName());
                                        }
                                    }

                                    GzbIMClient.getInstance().confModule().clearConfMemberList();
                                    GzbIMClient.getInstance().confModule().addConfMemberList(conference.getConfMemberList());
                                    GzbIMClient.getInstance().confModule().setConfSN(conference.getConfSN());
                                    GzbIMClient.getInstance().confModule().setConfId(conference.getConfId());
                                    GzbIMClient.getInstance().confModule().setVersion(conference.getVersion());

                                    GzbIMClient.getInstance().confModule().setReJoinConfSN(conference.getConfSN());
                                    // The members are already stored in confModule, so the
                                    // conference object put into the intent carries an empty
                                    // member list.
                                    conference.setMemberList(Collections.emptyList());

                                    Intent intent = new Intent(SDKConstant.ACTION_INCONF_CALL_EXT);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("conference", conference);
                                    intent.putExtra("view_flag", 4);
                                    intent.putExtra("pick_from_where", 4);
                                    //start the conference activity;
                                    if (mCurrentCall != null) {
                                        Logger.d(TAG, "[Conference Log]  startactivity!");
                                        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        try {
                                            pendingIntent.send();
                                        }
                                        catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    mCurrentCall.setCallState(CallState.CONFIRMED);
                                    Logger.i(TAG, "onCallConnectedWithExt, callback ICallCallback.onCallState with [CallState.CONFIRMED], [ext: " + ext + "].");
                                    for (ICallCallback cb : callCallbacks) {
                                        cb.onCallState(CallState.CONFIRMED, ext);
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                Logger.e(TAG, e.getMessage(), e);
                            }

                        }
                        else if (ext != null && ext.contains("cid")) {
                            if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                                Logger.d(TAG, "onCallConnectedWithExt from: " + mCurrentCall.getFrStr() + ", to: " + mCurrentCall
                                        .getToStr() + ", CallRole: " + String.valueOf(role));

                                if (!mCurrentCall.getToStr().equals(mCurrentCall.getFrStr())) {

                                    if (mCurrentCall.getSipCallLog() != null) {
                                        SipCallLog callInfo = mCurrentCall.getSipCallLog();
                                        callInfo.setCallDate(String.valueOf(callDate.getTime()));
                                        if (role == PJSIP_ROLE.PJSIP_ROLE_UAS) {
                                            callInfo.setType(CallType.TYPE_CALL_ANSWER);
                                        }
                                    }
                                    else {
                                        Logger.e(TAG, "'ALERT' --- callLog is NULL !");
                                    }
                                }
                                String callId = "";
                                final String[] items = ext.split(",");
                                if (items != null && items.length > 0) {
                                    for (int i = 0; i < items.length; i++) {
                                        if (items[i].contains("cid")) {
                                            String[] id = items[i].split("=");
                                            if (id.length > 1) {
                                                callId = items[i].split("=")[1];
                                                break;
                                            }
                                        }
                                    }
                                }
                                mCurrentCall.setCallId(callId);
                                mCurrentCall.setCallState(CallState.CONFIRMED);
                                Logger.i(TAG, "onCallConnectedWithExt, callback ICallCallback.onCallState with [CallState.CONFIRMED].");
                                for (ICallCallback cb : callCallbacks) {
                                    cb.onCallState(CallState.CONFIRMED);
                                }
                            }
                        }
                        else {
                            // Already on the main thread, so onCallConnected's own runOnMainThread
                            // runs at once.
                            onCallConnected(cid);
                        }
                    }
                });
            }

            @Override
            public void onCallEnd(final int cid)
            {
                final long endTime = new Date().getTime();

                String sbcServer = null;
                if (mVoIPLib != null) {
                    sbcServer = mVoIPLib.getSbcServer().getHost();
                }
                NetworkProbeUtils.getInstance().doneJob(TextUtils.isEmpty(sbcServer) ? "" : sbcServer);

                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Logger.d(TAG, "onCallEnd cid: " + cid);
                        if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                            final SipCallLog callLog = mCurrentCall.getSipCallLog();
                            mWorkerHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (callLog != null) {
                                        callLog.setEndTime(String.valueOf(endTime));
                                        // The duration counts from the connect time, not the start
                                        // time, so an unanswered call with no call date records
                                        // "0".
                                        setCallLogDuration(callLog, endTime);
                                        CallLogsHelper.insert(mContext, callLog);
                                    }
                                    else {
                                        Logger.e(TAG, "'ALERT' --- callLog is NULL !");
                                    }
                                }
                            });

                            mCurrentCall.setCallState(CallState.IDLE);

                            if (mSpeakerMode) {
                                mSpeakerMode = false;
                            }

                            Logger.i(TAG, "onCallEnd, callback ICallCallback.onCallDisconnected with [CallState.DISCONNECTED].");
                            for (ICallCallback cb : callCallbacks) {
                                cb.onCallDisconnected(CallState.DISCONNECTED);
                            }
                            setPreviewMode(false);
                            mCurrentCall = null;
                        }
                    }
                });

            }

            @Override
            public void onCallDisconnect(final int cid, final int code)
            {
                Logger.d(TAG, "onCallDisconnect cid: " + cid + ", code: " + code);
                String sbcServer = null;
                if (mVoIPLib != null) {
                    sbcServer = mVoIPLib.getSbcServer().getHost();
                }
                NetworkProbeUtils.getInstance().doneJob(TextUtils.isEmpty(sbcServer) ? "" : sbcServer);

                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                            final SipCallLog callLog = mCurrentCall.getSipCallLog();
                            final long endTime = new Date().getTime();
                            mWorkerHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (callLog != null) {
                                        callLog.setEndTime(String.valueOf(endTime));
                                        setCallLogDuration(callLog, endTime);
                                        CallLogsHelper.insert(mContext, callLog);
                                    }
                                    else {
                                        Logger.e(TAG, "'ALERT' --- [onCallDisconnect] callLog is NULL !");
                                    }
                                }
                            });

                            mCurrentCall.setCallState(CallState.IDLE);
                            if (mSpeakerMode) {
                                mSpeakerMode = false;
                            }

                            Logger.i(TAG, "onCallDisconnect, callback ICallCallback.onCallDisconnected with [CallState.DISCONNECTED], code:[" + code + "].");
                            for (ICallCallback cb : callCallbacks) {
                                cb.onCallDisconnected(CallState.DISCONNECTED, code, "");
                            }
                            setPreviewMode(false);
                            mCurrentCall = null;
                        }
                    }
                });
            }

            // Marks the log as missed and stores how long it rang. Example: start "1000" and now
            // 4000 give duration "3000". An empty start time gives "0". A start time that doesn't
            // parse leaves startTi at 0, so the duration becomes the whole current epoch time.
            private SipCallLog generateMissedCallLog(SipCallLog callLog)
            {
                callLog.setType(CallType.TYPE_CALL_MISS);
                String startTime = callLog.getStartTime();
                if (!TextUtils.isEmpty(startTime)) {
                    long startTi = 0;
                    try {
                        startTi = Long.parseLong(startTime);
                    }
                    catch (Exception e) {
                        Logger.e(TAG, "can not parse call start time:" + e);
                    }
                    callLog.setCallDuration(String.valueOf(new Date().getTime() - startTi));
                }
                else {
                    callLog.setCallDuration("0");
                }
                return callLog;
            }

            @Override
            public void onAnswerFail(final int cid, int errorCode)
            {
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                            final SipCallLog callLog = mCurrentCall.getSipCallLog();
                            mWorkerHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (callLog != null) {
                                        generateMissedCallLog(callLog);
                                        CallLogsHelper.insert(mContext, callLog);
                                    }
                                    else {
                                        Logger.e(TAG, "'ALERT' --- [onAnswerFail] callLog is NULL !");
                                    }
                                }
                            });
                            hangupCall(cid);
                            Logger.i(TAG, "onAnswerFail, callback ICallCallback.onAnswerFail.");
                            for (ICallCallback cb : callCallbacks) {
                                cb.onAnswerFail();
                            }
                        }

                    }
                });
            }

            @Override
            public void onHangup(final int cid)
            {
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mCurrentCall != null && mCurrentCall.getCid() == cid) {

                            Logger.i(TAG, "onHangup, callback ICallCallback.onHangup.");
                            for (ICallCallback cb : callCallbacks) {
                                cb.onHangup();
                            }
                            setPreviewMode(false);
                        }

                    }
                });
            }

            @Override
            public void onHolding(final int cid)
            {
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                            Logger.i(TAG, "onHolding, callback ICallCallback.onCallState with [CallState.HOLDING].");
                            if (mHoldState == HoldState.wait_to_unhold) {
                                unholdCall();
                                mHoldState = HoldState.normal;
                            }
                            else {
                                mHoldState = HoldState.hold;
                            }
                        }
                    }
                });
            }

            @Override
            public void onHangupFail(final int cid, int errorCode)
            {
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                            mCurrentCall.setCallState(CallState.IDLE);
                            Logger.i(TAG, "onHangupFail, callback ICallCallback.onHangupFail.");
                            for (ICallCallback cb : callCallbacks) {
                                cb.onHangupFail();
                            }
                            mCurrentCall = null;
                        }
                    }
                });
            }

            @Override
            public void onRemoteVideo(int cid, final int rvid, final int on, final int videoW, final int videoH)
            {
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Logger.i(TAG, "onRemoteVideo, videoID:" + rvid + " on:" + on);
                        for (IVideoCallback cb : mVideoCallbacks) {
                            if (on != 0) {
                                cb.onRemoteVideoStart();
                            }
                            else {
                                cb.onRemoteVideoStop();
                            }
                            cb.onVideoSizeChanged(videoW, videoH);
                        }
                        if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                            mCurrentCall.setVideoState(on != 0 ? VideoState.VIDEO_START : VideoState.VIDEO_STOP);
                        }

                    }
                });
            }

            @Override
            public void onRemoteSlides(int cid, final int rvid, final int on, final int videoW, final int videoH)
            {
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Logger.i(TAG, "onRemoteVideo, videoID:" + rvid + " on:" + on);
                        for (IVideoCallback cb : mVideoCallbacks) {
                            if (on != 0) {
                                cb.onRemoteSlidesStart();
                            }
                            else {
                                cb.onRemoteSlidesStop();
                            }
                            cb.onVideoSizeChanged(videoW, videoH);
                        }
                        if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                            mCurrentCall.setSharedVideoState(on != 0 ? SharedVideoState.SLIDES_START : SharedVideoState.SLIDES_STOP);
                        }

                    }
                });
            }

            @Override
            public void onVideoSendFail(final int cid, final int code)
            {
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (IVideoCallback cb : mVideoCallbacks) {
                            cb.onVideoSendFailed(cid, code);
                        }
                    }
                });
            }
        });
    }

    /**
     * Duration is end time minus the connect time. Example: call date "10000" and end 70000 give
     * "60000". An empty call date gives "0". An unparsable one leaves callDate at 0, so the
     * duration equals endTime.
     */
    private void setCallLogDuration(SipCallLog callLog, long endTime)
    {
        if (!TextUtils.isEmpty(callLog.getCallDate())) {
            long callDate = 0;
            try {
                callDate = Long.parseLong(callLog.getCallDate());
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
            callLog.setCallDuration(String.valueOf(endTime - callDate));
        }
        else {
            callLog.setCallDuration("0");
        }
    }

    /**
     * Reflects only the last registration event; see mIsSipAccountOnLine.
     */
    public boolean isSipAccountOnline() {
        return mIsSipAccountOnLine;
    }

    /**
     * Reason sent with a hold after focus loss: 1 while a cellular call is tracked by the receiver
     * or reported off hook or ringing by TelephonyManager, otherwise 2.
     */
    private int getHoldReason()
    {
        if (mIsGSMCall ) {
           return 1;
        }
        else {
            int callstate = mTelephony.getCallState();
            if (callstate == TelephonyManager.CALL_STATE_OFFHOOK ||
                    callstate == TelephonyManager.CALL_STATE_RINGING) {
                return 1;
            }
            else {
                return 2;
            }
        }
    }

    //主动注销的时候
    public void onLogOut()
    {
        // Hangs up through the native call only, so no call log is written and no listener is
        // told. A call whose cid is -1 stays tracked.
        Logger.d(TAG, "onLogOut");
        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {


                if (mCurrentCall != null) {
                    if (mCurrentCall.getCid() != -1) {
                        hangupCall(mCurrentCall.getCid());
                        mCurrentCall = null;
                    }
                }

            }
        });


    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, which is
     * only printed. quitSafely still delivers messages already due, so pending call-log inserts
     * finish before the worker thread stops.
     */
    public void onUnBind()
    {
        Logger.i(TAG, "onUnBind");
        try {
            mContext.unregisterReceiver(mGsmReceiver);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (mWorkerHandler != null) {
            Logger.i(TAG, "mWorkerHandler quitSafely");
            mWorkerHandler.getLooper().quitSafely();
        }
    }

    public void addRegChangeCallback(IRegChangeCallback callback)
    {
        regChangeCallbacks.add(callback);
    }

    public void removeRegChangeCallback(IRegChangeCallback callback)
    {
        regChangeCallbacks.remove(callback);
    }

    /**
     * The null check guards only the log line; a null listener is still added to the list.
     */
    public void addCallCallback(ICallCallback callback)
    {
        if (callback != null) {
            Logger.i(TAG, "addCallCallback ## " + callback.getClassName());
        }

        callCallbacks.add(callback);
    }

    public void removeCallCallback(ICallCallback callback)
    {
        if (callback != null) {
            Logger.i(TAG, "removeCallCallback ## " + callback.getClassName());
        }

        callCallbacks.remove(callback);
    }

    public void addVideoCallback(IVideoCallback callback)
    {
        if (callback != null) {
            Logger.i(TAG, "addVideoCallback ## " + callback.getClassName());
        }

        mVideoCallbacks.add(callback);
    }

    public void removeVideoCallback(IVideoCallback callback)
    {
        if (callback != null) {
            Logger.i(TAG, "removeVideoCallback ## " + callback.getClassName());
        }

        mVideoCallbacks.remove(callback);
    }

    /**
     * These listeners are called on code 498 with expiration 1 and just before answering a call.
     */
    public void addPreWorkCallback(IPreWorkCallback callback)
    {
        if (callback != null) {
            Logger.i(TAG, "addVideoCallback ## " + callback.getClassName());
        }

        mPreWorkCallbacks.add(callback);
    }

    public void removePreWorkCallback(IPreWorkCallback callback)
    {
        if (callback != null) {
            Logger.i(TAG, "removeVideoCallback ## " + callback.getClassName());
        }

        mPreWorkCallbacks.remove(callback);
    }

    /**
     * Starts an outgoing call. For a number marked sipAccount the full SIP account form is dialed.
     * A cid of -1 from native code, or an unbound library, returns false and tracks nothing. On
     * success a new call in CALLING state replaces any tracked call, and its log is typed as
     * outgoing with the remote number.
     */
    public boolean makeCall(CallNumber cn)
    {
        Logger.e(TAG, "CallNumber: " + cn);
        if (mVoIPLib != null) {
            String number = cn.getCallNumber();
            if (cn.getNumberAttrId().equals("sipAccount")) {
                number = GzbIdUtils.generateFullSipAcc(number);
            }
            int cid = mVoIPLib.makeCall(number);

            if (cid != -1) {
                String fromStr = PhoneUtils.getCallNum(getRemoteTel(cid));
                String toStr = PhoneUtils.getCallNum(getLocalTel(cid));
                mCurrentCall = new SipPhoneCall(cid);
                mCurrentCall.setFrStr(fromStr);
                mCurrentCall.setToStr(toStr);
                mCurrentCall.setCallState(CallState.CALLING);
                mHoldState = HoldState.normal;

                SipCallLog sipCallLog = new SipCallLog();
                sipCallLog.setCallNumber(cn);
                sipCallLog.setUnRead(true);
                sipCallLog.setCallJid(cn.getUserId() != null ? GzbJid.getJid(cn.getUserId()) : "");
                sipCallLog.setCallName(cn.getUserName());
                sipCallLog.setType(CallType.TYPE_CALL_OUT);
                sipCallLog.setCallNum(fromStr);
                sipCallLog.setPrefixNum(fromStr);
                // Start time is the dial time; setCallLogDuration later ignores it in favour of
                // the connect time.
                sipCallLog.setStartTime(String.valueOf(new Date().getTime()));
                mCurrentCall.setSipCallLog(sipCallLog);
                mCurrentCall.setCallNumber(cn);
                return true;
            }
        }
        return false;
    }

    /**
     * Every pre-work listener's preAccept runs before the native answer, so listeners can prepare
     * before media starts.
     */
    private boolean answerCall(int cid)
    {
        if (mVoIPLib != null) {
            if (!mPreWorkCallbacks.isEmpty()) {
                for(IPreWorkCallback cb : mPreWorkCallbacks) {
                    cb.preAccept();
                }
            }
            return mVoIPLib.answerCall(cid);
        }
        return false;
    }

    /**
     * False when no call is tracked or its cid is -1, without calling native code.
     */
    public boolean answerCall()
    {
        return mCurrentCall != null && mCurrentCall.getCid() != -1 && answerCall(mCurrentCall.getCid());
    }

    /**
     * Reasons used inside this module are 1 while a cellular call is active, 3 for a second
     * incoming call, and 4 when focus is lost on a ringing call.
     */
    private boolean rejectCall(int cid, int reason)
    {
        Logger.i(TAG, "rejectCall, cid: " + cid + " reason: " + reason);
        if (mVoIPLib != null) {
            return mVoIPLib.rejectCall(cid, reason);
        }
        return false;
    }

    /**
     * Rejects the tracked call without clearing mCurrentCall or writing a log; the native end
     * events handle that.
     */
    public boolean rejectCall(int reason)
    {
        Logger.i(TAG, "rejectCall, reason: " + reason);
        return mCurrentCall != null && mCurrentCall.getCid() != -1 && rejectCall(mCurrentCall.getCid(), reason);
    }

    /**
     * A reason of -1 sends a plain hold; any other value is passed to native code as the hold
     * reason.
     */
    public boolean holdCall(int reason)
    {
        if (mVoIPLib != null && mCurrentCall != null && mCurrentCall.getCid() != -1) {
            if (reason == -1) {
                return mVoIPLib.holdCall(mCurrentCall.getCid());
            }
            else {
                return mVoIPLib.holdCallWithReason(mCurrentCall.getCid(), reason);
            }

        }
        return false;
    }

    /**
     * Package-private hold used by the focus and registration paths; it does not change
     * mHoldState, and its callers set holding themselves.
     */
    boolean holdCallWithReason(int reason)
    {
        Logger.i(TAG, "holdCallWithReason, reason: " + reason);
        if (mVoIPLib != null && mCurrentCall != null && mCurrentCall.getCid() != -1) {
            return mVoIPLib.holdCallWithReason(mCurrentCall.getCid(), reason);
        }
        return false;
    }

    boolean unholdCall(int cid)
    {
        if (mVoIPLib != null) {
            return mVoIPLib.unholdCall(cid);
        }
        return false;
    }

    /**
     * Called when focus returns or when onHolding finds wait_to_unhold.
     */
    boolean unholdCall()
    {
        return mCurrentCall != null && mCurrentCall.getCid() != -1 && unholdCall(mCurrentCall.getCid());
    }

    private boolean hangupCall(int cid)
    {
        if (mVoIPLib != null) {
            return mVoIPLib.hangupCall(cid);
        }
        return false;
    }

    /**
     * Local hangup. The call log is finished and queued, the native hangup is sent, listeners get
     * DISCONNECTED and the call is cleared at once. A later native end event for this cid no
     * longer matches mCurrentCall. Returns the native result, or false with no call or a cid of
     * -1.
     */
    public boolean hangupCall()
    {
        Logger.i(TAG, "hangupCall");
        boolean result = false;
        if (mVoIPLib != null && mCurrentCall != null) {

            final PJSIP_ROLE role = getCallRole(mCurrentCall.getCid());

            SipCallLog sipCallLog = mCurrentCall.getSipCallLog();
            if (sipCallLog != null) {
                Logger.d(TAG, "hangupCall callState: " + mCurrentCall.getCallState());
                // An outgoing call ended before it connected (CALLING, CONNECTING or EARLY) is
                // logged as cancelled. Other cases keep the type set earlier, such as outgoing or
                // answered.
                if (role == PJSIP_ROLE.PJSIP_ROLE_UAC
                        && (mCurrentCall.getCallState() == CallState.EARLY
                        || mCurrentCall.getCallState() == CallState.CALLING
                        || mCurrentCall.getCallState() == CallState.CONNECTING)) {
                    sipCallLog.setType(CallType.TYPE_CALL_CANCEL);
                }

                long endTime = new Date().getTime();
                sipCallLog.setEndTime(String.valueOf(endTime));
                setCallLogDuration(sipCallLog, endTime);
                final SipCallLog callLog = sipCallLog;
                mWorkerHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CallLogsHelper.insert(mContext, callLog);
                    }
                });

            }
            else {
                Logger.e(TAG, "'ALERT' --- callLog is NULL !");
            }

            mCurrentCall.setCallState(CallState.IDLE);
            if (mCurrentCall.getCid() != -1) {
                result = hangupCall(mCurrentCall.getCid());
            }

            if (mSpeakerMode) {
                mSpeakerMode = false;
            }

            Logger.i(TAG, "hangupCall, callback ICallCallback.onCallDisconnected.");
            for (ICallCallback cb : callCallbacks) {
                cb.onCallDisconnected(CallState.DISCONNECTED);
            }
            setPreviewMode(false);
            mCurrentCall = null;
        }

        return result;
    }

    /**
     * The two native role values that mean the client side both map to UAC; every other value,
     * including an unexpected one, maps to UAS.
     */
    private PJSIP_ROLE getCallRole(int cid)
    {
        int result = mVoIPLib.getCallRole(cid);
        return ((result == PJSIP_ROLE.PJSIP_ROLE_UAC.ordinal()) || result == PJSIP_ROLE.PJSIP_UAC_ROLE.ordinal()) ?
                PJSIP_ROLE.PJSIP_ROLE_UAC : PJSIP_ROLE.PJSIP_ROLE_UAS;
    }

    /**
     * Returns UAS when no call is tracked, so callers can't tell "no call" from "receiving side"
     * by this value alone.
     */
    public PJSIP_ROLE getCallRole()
    {
        return mCurrentCall != null && mCurrentCall.getCid() != -1 ? getCallRole(mCurrentCall.getCid()) : PJSIP_ROLE.PJSIP_ROLE_UAS;
    }

    private String getRemoteTel(int cid)
    {
        if (mVoIPLib != null) {
            return mVoIPLib.getRemoteTel(cid);
        }
        return "";
    }

    public String getRemoteTel()
    {
        return mCurrentCall != null && mCurrentCall.getCid() != -1 ? getRemoteTel(mCurrentCall.getCid()) : "";
    }

    private String getLocalTel(int cid)
    {
        if (mVoIPLib != null) {
            return mVoIPLib.getLocalTel(cid);
        }
        return "";
    }

    /**
     * Transmit level 0 mutes the microphone and 1 restores it. Nothing is stored or sent when the
     * library is unbound.
     */
    public void setMicMute(boolean disable)
    {
        if (mVoIPLib != null) {
            mIsMicMute = disable;
            if (disable) {
                mVoIPLib.confAdjustTxLevel(0);
            }
            else {
                mVoIPLib.confAdjustTxLevel(1);
            }
        }
    }


    /**
     * Receive level 0 silences playback and 1 restores it, through the same conference-level
     * control as the microphone.
     */
    public void setOutputSilence(boolean disable)
    {
        if (mVoIPLib != null) {
            mIsOutputSilence = disable;
            if (disable) {
                mVoIPLib.confAdjustRxLevel(0);
            }
            else {
                mVoIPLib.confAdjustRxLevel(1);
            }
        }
    }

    /**
     * Strips letters and passes the first two dot-separated numbers to native code. Example:
     * "V2.3.1" becomes "2.3.1", giving major 2 and minor 3; "5" gives major 5 and minor 0. A null
     * or empty string sends nothing.
     */
    public void setCurrentEimServerVer(String str)
    {
        int major = 0;
        int minor = 0;

        if (!TextUtils.isEmpty(str)) {
            str = str.replaceAll("[a-zA-Z]", ""); //去掉字母
            String[] vers = str.split("\\.");
            if (vers.length >= 2) {
                major = Integer.parseInt(vers[0]);
                minor = Integer.parseInt(vers[1]);
            }
            else if (vers.length >= 1) {
                major = Integer.parseInt(vers[0]);
            }

            if (mVoIPLib != null) {
                mVoIPLib.setCurrentServerVer(major, minor);
            }
        }
    }

    private boolean sendDtmf(int cid, String dtmf)
    {
        if (mVoIPLib != null) {
            return mVoIPLib.sendDtmf(cid, dtmf);
        }
        return false;
    }

    /**
     * DTMF digits go to the tracked call; false with no call or a cid of -1.
     */
    public boolean sendDtmf(String dtmf)
    {
        return mCurrentCall != null && mCurrentCall.getCid() != -1 && sendDtmf(mCurrentCall.getCid(), dtmf);
    }

    /**
     * Returns 0 when the library is unbound or no call with a valid cid is tracked, so 0 also
     * means "no quality available".
     */
    public int GetVoipNetQuality()
    {
        if (mVoIPLib != null) {
            if (mCurrentCall != null && mCurrentCall.getCid() != -1) {
                return mVoIPLib.GetVoipNetQuality(mCurrentCall.getCid());
            }
        }
        return 0;
    }

    /**
     * Returns true at once when the requested mode matches the flag. Otherwise the flag changes
     * only if the native switch succeeds. Returns false when the library is unbound.
     */
    public boolean setSpeakerMode(boolean enable)
    {
        Logger.d(TAG, "audio setSpeakerMode: " + enable);
        boolean result = false;

        if (mVoIPLib != null) {
            if (mSpeakerMode == enable) {
                result = true;
            }
            else {
                if (mVoIPLib.setSpeakerOn(enable)) {
                    mSpeakerMode = enable;
                    result = true;
                }
            }
        }
        return result;
    }

    public boolean isSpeakerMode()
    {
        return mSpeakerMode;
    }

    /**
     * Outside a call this is false even if the stored flag is true.
     */
    public boolean isPreviewMode()
    {

        boolean result = false;
        boolean isInCall = mCurrentCall != null;
        if (isInCall) {
            result = mPreviewMode;
        }

        return result;
    }

    public void setPreviewMode(boolean bPreviewMode)
    {
        mPreviewMode = bPreviewMode;
    }

    public SipPhoneCall getCurrentCall()
    {
        return mCurrentCall;
    }

    /**
     * IDLE when no call is tracked, so callers need no null check.
     */
    public CallState getCallState()
    {
        return (mCurrentCall == null) ? CallState.IDLE : mCurrentCall.getCallState();
    }

    public String getCallDate(long date)
    {
        return CallLogsHelper.getCallDate(date);
    }

    /**
     * Merges the app's call logs with the device call log when the configuration allows, newest
     * first. The comparator compares start-time strings, which matches numeric order only when
     * both timestamps have the same number of digits.
     */
    public List<SipCallLog> getAllCallLogs()
    {
        final List<SipCallLog> allCallLog = new ArrayList<>();
        allCallLog.addAll(getCallLogHistory());
        if (GzbConfiguration.isAllowedSyncLocalCallLogs(mContext)) {
            allCallLog.addAll(getLocalCallLogHistory());
        }

        Collections.sort(allCallLog, new ComparatorCallLogListByTimestamp());
        return allCallLog;
    }

    public void updateAllCallLogsUnRead()
    {
        CallLogsHelper.updateAllUnRead(mContext, false);
    }

    /**
     * Keeps the first log for each pair of number and type, then sorts newest first. Example: two
     * missed calls from "100" leave one entry, while a missed and an outgoing call from "100" keep
     * both. Each log is compared with all kept ones.
     */
    private List<SipCallLog> sortCallLogs(List<SipCallLog> list)
    {
        int type;
        List<SipCallLog> callLogs = new ArrayList<>();
        for (SipCallLog cl : list) {
            type = cl.getType().getValue();
            boolean isExist = false;
            for (SipCallLog calLog : callLogs) {
                if (cl != calLog && cl.getCallNum().equals(calLog.getCallNum()) && type == calLog.getType().getValue()) {
                    isExist = true;
                }
            }
            if (!isExist) {
                callLogs.add(cl);
            }
        }

        Collections.sort(callLogs, new ComparatorCallLogListByTimestamp());

        return callLogs;
    }

    public List<SipCallLog> getCallLogHistory()
    {
        return CallLogsHelper.getCallLogList();
    }

    /**
     * A SecurityException, as thrown without call-log permission, or an IllegalArgumentException
     * leaves the result as an empty list instead of propagating.
     */
    public List<SipCallLog> getLocalCallLogHistory()
    {
        List<SipCallLog> list = new ArrayList<>();
        try {
            list = CallLogsHelper.getLocalCallLogs(mContext);
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * accType 1 means the number is a SIP account, which is searched in its full form.
     */
    public List<SipCallLog> queryCallInfoByNameOrNumber(String name, String number, int accType)
    {
        if (accType == 1) {
            number = GzbIdUtils.generateFullSipAcc(number);
        }
        return CallLogsHelper.getCallLogListByNameOrNum(name, number);
    }


    public List<SipCallLog> getCallLogsByUserId(String userId)
    {
        return CallLogsHelper.getCallLogListByUserId(userId);
    }

    public List<SipCallLog> getCallLogsWithOutUserIdByPhone(String phone)
    {
        return CallLogsHelper.getCallLogsWithOutUserIdByPhone(phone);
    }

    public List<SipCallLog> getLocalCallListByNameOrPhoneNum(String name, String phone)
    {
        List<SipCallLog> localCallLogList = new ArrayList<>();
        try {
            localCallLogList = CallLogsHelper.getLocalCallLogListByNameOrNum(mContext, name, phone);
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        return localCallLogList;
    }

    public List<SipCallLog> getLocalCallLogListByPhoneNum(String phone)
    {
        List<SipCallLog> logs = new ArrayList<>();
        try {
            logs = CallLogsHelper.getLocalCallLogListByPhoneNum(mContext, phone);
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        return logs;
    }

    /**
     * Same accType rule as the query: 1 expands the number to the full SIP account before
     * deleting.
     */
    public void deleteCallsByNumber(String getConf, int accType)
    {
        String number = getConf;
        if (accType == 1) {
            number = GzbIdUtils.generateFullSipAcc(getConf);
        }
        delCallLogByPhoneNum(mContext, number);
    }

    /**
     * A user id takes priority and deletes by jid; the number is used only when the id is empty.
     * With both empty nothing is deleted.
     */
    public void deleteCallLogs(String userID, String callNum)
    {
        if (!TextUtils.isEmpty(userID)) {
            CallLogsHelper.delCallLogByJid(mContext,userID);
        }
        else if (!TextUtils.isEmpty(callNum)) {
            CallLogsHelper.delCallLogByPhoneNum(mContext,callNum);
        }
    }

    public void deleteAllCallLogs()
    {
        CallLogsHelper.delAllCallLogs(mContext);
    }

    public void deleteCallsByNumberOrName(String number, String name, int accType)
    {
        String num = number;
        if (accType == 1) {
            num = GzbIdUtils.generateFullSipAcc(number);
        }
        CallLogsHelper.delCallLogByPhoneNumOrName(mContext,num, name);
    }

    @Deprecated
    public void delCallLogByPhoneNum(Context context, String phoneNum)
    {
       CallLogsHelper.delCallLogByPhoneNum(context, phoneNum);
    }

    /**
     * Maps a SIP account to a jid through the stored vCards, then to a user id.
     */
    public String getUserIdBySipAccount(String sipaccount)
    {
        String jid = VcardHelper.getJidBySipAccount(sipaccount);
        return GzbIdUtils.generateUserId(jid);
    }

    public static boolean isSipAccountExist(String sipaccount){
        return VcardHelper.isSipAccountExist(sipaccount);
    }

    public int getMissCallCount(String id)
    {
        return CallLogsHelper.getMissCallCountById(id);
    }

    private void runOnMainThread(Runnable runnable)
    {
        this.runOnMainThread(runnable, 0);
    }

    /**
     * Runs the task inline only when already on the main looper with no delay; otherwise it posts
     * to a new main-looper Handler. A zero delay from a background thread is therefore queued, not
     * run at once.
     */
    private void runOnMainThread(Runnable runnable, long delayMillis)
    {
        if (Looper.myLooper() == Looper.getMainLooper() && delayMillis <= 0) {
            runnable.run();
        }
        else {
            //go to main handler
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(runnable, delayMillis);
        }
    }

    /**
     * Local capture objects created by LocalVideoSend and disposed and cleared by stopLocalVideo.
     */
    VideoCapturer mVideoCapturer = null;
    VideoCapturer.CapturerObserver mCapturerObserver = null;
    SurfaceTextureHelper mSurfaceTextureHelper = null;

    /**
     * Prefers the first front-facing camera whose capturer can be created, then any other camera.
     * Returns null when no capturer could be created, including when there are no devices.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator, CameraVideoCapturer.CameraEventsHandler eventsHandler)
    {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, eventsHandler);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, eventsHandler);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * rootEglBase backs the renderers' init. The local and remote bases are built from
     * renderEGLContext, and their contexts are handed to native code once by PrepareVideoEnv.
     */
    private EglBase rootEglBase = null;
    private EglBase.Context renderEGLContext = null;
    private EglBase localEglbase = null;
    private EglBase remoteEglbase = null;
    private EglBase.Context local_egl_context = null;
    private EglBase.Context remote_egl_context = null;

    /**
     * Capture observer whose raw byte-buffer frames are passed to native code. Start and stop
     * events are only logged.
     */
    static class GzbCapturerObserver implements VideoCapturer.CapturerObserver
    {
        public GzbCapturerObserver()
        {
        }

        @Override
        public void onCapturerStarted(boolean success)
        {
            Logger.d(TAG, "video onCapturerStarted");
        }

        @Override
        public void onCapturerStopped()
        {
            Logger.d(TAG, "video onCapturerStopped");
        }

        @Override
        public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp)
        {
            // Forwards each camera frame with its length, size, rotation and timestamp to native
            // code for sending.
            nativeOnByteBufferFrameCaptured(data, data.length, width, height, rotation, timeStamp);

        }

        @Override
        public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestampNs)
        {
            // Texture frames are only logged, so frames reach native code only through the
            // byte-buffer path.
            Logger.d(TAG, "video captured: onTextureFrameCaptured.");
        }

        // Native methods
        private native void nativeOnByteBufferFrameCaptured(
                byte[] data, int length, int width, int height, int rotation, long timeStamp);
    }

    /**
     * Lets native code hold a stable renderer while the on-screen view is attached, swapped or
     * detached. Methods are synchronized because frames arrive on a rendering thread while the
     * target is changed from the UI.
     */
    private class ProxyRenderer implements VideoRenderer.Callbacks
    {
        private VideoRenderer.Callbacks target;
        private SurfaceViewRenderer render;

        @Override
        synchronized public void renderFrame(VideoRenderer.I420Frame frame)
        {
            // With no target the frame is still handed back through renderFrameDone, which returns
            // its buffer.
            if (target == null) {
                Logging.d(TAG, "Dropping frame in proxy because target is null.");
                VideoRenderer.renderFrameDone(frame);
                return;
            }

            target.renderFrame(frame);
        }

        //target 是用来设置箱给videorender的paintFrame用的
        synchronized public void setTarget(VideoRenderer.Callbacks target)
        {
            this.target = target;
        }

        //设置所属的render, 比如surfaceviewrender， textureviewrender
        synchronized public void setRender(SurfaceViewRenderer render)
        {
            this.render = render;
        }

        //如果目标的类型是render，可以调用setmirror设置镜像翻转
        synchronized public void setMirror(boolean mirror)
        {
            if (render != null) {
                render.setMirror(mirror);
            }
        }
    }

    /**
     * Video variable
     */
    private ProxyRenderer localProxyRenderer = null;
    /**
     * Remote proxy, given to native code in RemoteVideoShow and RemoteSlidesShow; it is replaced
     * on each show and dropped on hide.
     */
    private ProxyRenderer remoteProxyRenderer = null;
    /**
     * Tracks which camera is active so the local preview is mirrored only for the front camera.
     * LocalVideoSend resets it and SwitchCamera flips it.
     */
    private boolean usingFrontCamera = true;

    private native void nativePrepareVideoEnv(EglBase.Context local, EglBase.Context remote);

    private native void nativeSetRemoteRenderer(VideoRenderer.Callbacks renderer);

    private native void nativePrepareForVideoSend(VideoCapturer capturer, VideoCapturer.CapturerObserver observer, VideoRenderer.Callbacks renderer);

    /**
     * Runs its body only the first time, while rootEglBase is null. It releases any leftover local
     * and remote bases, creates new ones from renderEGLContext, and passes their contexts to
     * native code. The renderer init calls after it depend on rootEglBase being set.
     */
    private void PrepareVideoEnv()
    {
        if (rootEglBase == null) {
            rootEglBase = EglBase.create();

            if (localEglbase != null) {
                Logging.w(TAG, "Egl context already set.");
                localEglbase.release();
            }
            if (remoteEglbase != null) {
                Logging.w(TAG, "Egl context already set.");
                remoteEglbase.release();
            }

            localEglbase = EglBase.create(renderEGLContext);
            remoteEglbase = EglBase.create(renderEGLContext);

            local_egl_context = localEglbase.getEglBaseContext();
            remote_egl_context = remoteEglbase.getEglBaseContext();

            nativePrepareVideoEnv(local_egl_context, remote_egl_context);
        }


    }

    //单次呼叫是否打开视频通道
    public boolean ConfVideoConnect(final boolean open)
    {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mVoIPLib != null) {
                    if (mCurrentCall != null) {
                        int cid = mCurrentCall.getCid();
                        if (cid != -1) {
                            mVoIPLib.ConfVideoConnect(cid, open);
                        }
                    }
                }


            }
        });
        return true;
    }


    /**
     * 回放本地视频
     */
    public boolean replayLocalVideo(SurfaceViewRenderer renderer)
    {
        renderer.init(rootEglBase.getEglBaseContext(), null);
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        renderer.setZOrderMediaOverlay(true);
        renderer.setEnableHardwareScaler(true);

        if (localProxyRenderer != null) {
            localProxyRenderer.setTarget(renderer);
            localProxyRenderer.setRender(renderer);
            localProxyRenderer.setMirror(usingFrontCamera);
        }

        return true;
    }

    /**停止发送的时候，记得把保留的渲染器都释放掉*/
    public boolean stopLocalVideo(SurfaceViewRenderer renderer)
    {
        if (mVoIPLib != null && mCurrentCall != null && mCurrentCall.getCid() != -1) {
            mVoIPLib.LocalVideoSend(mCurrentCall.getCid(), false, null);
        }

        if (mVideoCapturer != null) {
            try {
                mVideoCapturer.stopCapture();
            }
            catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            mVideoCapturer.dispose();
            mVideoCapturer = null;
        }
        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.dispose();
            mSurfaceTextureHelper = null;
        }
        mCapturerObserver = null;
        renderer.release();
        localProxyRenderer = null;

        return true;
    }

    /**
     * Starts the front camera and local preview. Sending to the call starts only when the first
     * camera frame arrives. Order matters: the EGL setup comes before renderer init, and capture
     * starts last, after native code has the capturer, observer and proxy. Always returns false.
     */
    public boolean LocalVideoSend(SurfaceViewRenderer renderer)
    {
        CameraVideoCapturer.CameraEventsHandler eventsHandler = new CameraVideoCapturer.CameraEventsHandler()
        {
            @Override
            public void onCameraError(final String s)
            {
                Logger.e(TAG, "onCameraError: " + s);

                // Camera errors reach video listeners on the main thread as onOpenCameraFailed.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoCallbacks != null) {
                            for(IVideoCallback cb : mVideoCallbacks) {
                                cb.onOpenCameraFailed(s);
                            }
                        }
                    }
                });
            }

            @Override
            public void onCameraDisconnected()
            {
                Logger.e(TAG, "onCameraDisconnected");
            }

            @Override
            public void onCameraFreezed(String s)
            {
                Logger.e(TAG, "onCameraFreezed: " + s);
            }

            @Override
            public void onCameraOpening(String camerIdx)
            {
                Logger.i(TAG, "onCameraOpening: " + camerIdx);
            }

            @Override
            public void onFirstFrameAvailable()
            {
                Logger.i(TAG, "onFirstFrameAvailable");
                // Once the camera delivers its first frame, local video sending is switched on for
                // the tracked call.
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mVoIPLib != null) {
                            if (mCurrentCall != null) {
                                int cid = mCurrentCall.getCid();
                                if (cid != -1) {
                                    mVoIPLib.LocalVideoSend(cid, true, null);
                                }
                            }
                        }
                    }
                });

            }

            @Override
            public void onCameraClosed()
            {
                Logger.w(TAG, "onCameraClosed");
            }
        };

        // The enumerator is built with false, and frames reach native code through the observer's
        // byte-buffer path.
        mVideoCapturer = createCameraCapturer(new Camera1Enumerator(false), eventsHandler);

        mCapturerObserver = new GzbCapturerObserver();

        mSurfaceTextureHelper = SurfaceTextureHelper.create("SurfaceTextureHelper test", null);

        PrepareVideoEnv();
        renderer.init(rootEglBase.getEglBaseContext(), null);
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        renderer.setZOrderMediaOverlay(true);
        renderer.setEnableHardwareScaler(true);

        mVideoCapturer.initialize(mSurfaceTextureHelper, mContext, mCapturerObserver);
        localProxyRenderer = new ProxyRenderer();
        localProxyRenderer.setTarget(renderer);
        localProxyRenderer.setRender(renderer);

        usingFrontCamera = true;
        localProxyRenderer.setMirror(usingFrontCamera);
        nativePrepareForVideoSend(mVideoCapturer, mCapturerObserver, localProxyRenderer);

        // Capture requested at 1280x720 and 15 frames per second.
        mVideoCapturer.startCapture(1280, 720, 15);

        return false;
    }

    /**
     * On the main thread, show sets up EGL, builds a new remote proxy and gives it to native code
     * before telling native code to show the stream. Hide tells native code first, then drops the
     * proxy and releases the view. Returns false whatever the outcome.
     */
    public boolean RemoteVideoShow(final int videoId, final boolean show, final SurfaceViewRenderer remoteView)
    {
        Logger.i(TAG, "RemoteVideoShow, videoId: " + videoId + ", show: " + show);

        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (show) {
                    PrepareVideoEnv();
                    remoteView.init(rootEglBase.getEglBaseContext(), null);

                    remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    remoteView.setZOrderMediaOverlay(true);
                    remoteView.setEnableHardwareScaler(false);
                    remoteProxyRenderer = new ProxyRenderer();
                    remoteProxyRenderer.setTarget(remoteView);

                    //set remoteVideo render
                    nativeSetRemoteRenderer(remoteProxyRenderer);
                }

                if (mVoIPLib != null) {
                    if (mCurrentCall != null) {
                        if (mCurrentCall.getCid() != -1) {
                            mVoIPLib.RemoteVideoShow(mCurrentCall.getCid(),videoId,show,null);
                        }
                    }
                }
                if (!show) {
                    remoteProxyRenderer = null;
                    remoteView.release();
                }




            }
        });

        return false;
    }

    /**
     * Same sequence as RemoteVideoShow for the shared-slides stream; both share
     * remoteProxyRenderer, so showing one replaces the other's renderer.
     */
    public boolean RemoteSlidesShow(final int videoId, final boolean show, final SurfaceViewRenderer remoteView)
    {
        Logger.i(TAG, "RemoteSlidesShow, videoId: " + videoId + ", show: " + show);

        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (show) {
                    PrepareVideoEnv();
                    remoteView.init(rootEglBase.getEglBaseContext(), null);

                    remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    remoteView.setZOrderMediaOverlay(true);
                    remoteView.setEnableHardwareScaler(false);
                    remoteProxyRenderer = new ProxyRenderer();
                    remoteProxyRenderer.setTarget(remoteView);

                    //set remoteVideo render
                    nativeSetRemoteRenderer(remoteProxyRenderer);
                }

                if (mVoIPLib != null) {
                    if (mCurrentCall != null) {
                        if (mCurrentCall.getCid() != -1) {
                            mVoIPLib.RemoteSlidesShow(mCurrentCall.getCid(),videoId,show,null);
                        }
                    }
                }
                if (!show) {
                    remoteProxyRenderer = null;
                    remoteView.release();
                }
            }
        });

        return false;
    }

    /**
     * Switches between cameras and flips the mirror flag, so that only a front-camera preview is
     * mirrored. Returns false without a call, without a capturer, or when the capturer is not a
     * camera.
     */
    public boolean SwitchCamera()
    {
        boolean ret = false;
        if (mVoIPLib != null && mCurrentCall != null) {
            if (mVideoCapturer != null) {
                if (mVideoCapturer instanceof CameraVideoCapturer) {
                    Logger.d(TAG, "Switch camera");
                    ((CameraVideoCapturer)mVideoCapturer).switchCamera(null);

                    //change mirror of videorender
                    usingFrontCamera = !usingFrontCamera;
                    localProxyRenderer.setMirror(usingFrontCamera);

                    ret = true;
                }
                else {
                    Logger.d(TAG, "Will not switch camera, video caputurer is not a camera");
                }
            }
        }

        return ret;
    }

    @Override
    public void onWiredHeadSetPlugin()
    {
        Logger.i(TAG, "onWiredHeadSetPlugin");
    }

    @Override
    public void onWiredHeadSetPullOut()
    {
        Logger.i(TAG, "onWiredHeadSetPullOut");
    }

    @Override
    public void onBtHeadSetConnected()
    {

    }

    @Override
    public void onBtHeadSetDisconnected()
    {
        Logger.i(TAG, "onBtHeadSetDisconnected");
    }

    /**
     * With a confirmed call: wait_to_hold returns to normal, so the delayed hold is skipped;
     * holding becomes wait_to_unhold, for onHolding to resume; hold is resumed now; normal stays
     * normal. Calls in other states only update the focus flag.
     */
    @Override
    public void onGainedAudioFocus()
    {
        Logger.i(TAG, "onGainedAudioFocus");
        if (!mHasAudioFocus) {
            mHasAudioFocus = true;
            if (mCurrentCall != null) {
                if (getCallState() == CallState.CONFIRMED) {
                    if (mHoldState == HoldState.wait_to_hold) { // 还未hold，所以这里不需要unhold对方
                        mHoldState = HoldState.normal;
                    }
                    else if (mHoldState == HoldState.holding) { //刚好在hold处理的时间，来了unhold的事件，所以直接挂起unhold的操作
                        mHoldState = HoldState.wait_to_unhold;
                    }
                    else {
                        if (mHoldState == HoldState.hold) {
                            unholdCall();
                        }
                        mHoldState = HoldState.normal;
                    }
                }
            }
         }
    }

    /**
     * For a confirmed call, a hold is scheduled 2.5 s later and sent only if the state is still
     * wait_to_hold and the network is connected. Without a network the state stays waiting, and a
     * later successful registration retries it. Calls not yet confirmed are ended instead.
     */
    @Override
    public void onLostAudioFocus(boolean canDuck)
    {
        Logger.w(TAG, "onLostAudioFocus");
        if (mHasAudioFocus) {
            mHasAudioFocus = false;
            if (mCurrentCall != null) {
                if (getCallState() == CallState.CONFIRMED) {
                    mHoldState = HoldState.wait_to_hold;
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mHoldState == HoldState.wait_to_hold) {
                                int reason = getHoldReason();
                                boolean isNetWorkConnected = NetworkUtils.isNetworkConnected(mContext);
                                if (isNetWorkConnected) {
                                    holdCallWithReason(reason);
                                    mHoldState = HoldState.holding;
                                }
                            }
                        }
                    }, 2500);
                }
                else { // 如果连接或者未连接，直接关闭
                    // After 2.5 s with focus still lost, a call being received is rejected (reason
                    // 1 during a cellular call, otherwise 4) and native code is told of the
                    // hangup. An outgoing call is hung up with a call log. A regained focus in
                    // between cancels both.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mHasAudioFocus == false) {
                                // 被动，则拒绝，主动，则挂断
                                if (getCallRole() == PJSIP_ROLE.PJSIP_ROLE_UAS) {
                                    if (mCurrentCall != null) {
                                        int cid = mCurrentCall.getCid();
                                        int reason = mIsGSMCall ? 1 : 4;
                                        if (rejectCall(reason)) {
                                            mVoIPLib.onHangup(cid);
                                        }
                                    }
                                } else if (getCallRole() == PJSIP_ROLE.PJSIP_ROLE_UAC) {
                                    Logger.i(TAG, "hangupCall on LostAudioFocus");
                                    hangupCall();
                                }
                            }
                        }
                    }, 2500);
                }
            }
        }
    }

    /**
     * The tracked call's log and number are updated only when all three values are non-empty and
     * the number matches the call's log. The stored call logs are updated through CallLogsHelper
     * in every case.
     */
    public void updateCallNameAndJid(String num, String jid, String name)
    {
        if (mCurrentCall != null) {
            if (mCurrentCall.getSipCallLog() != null) {
                if (!TextUtils.isEmpty(num) && !TextUtils.isEmpty(jid) && !TextUtils.isEmpty(name)) {
                    if (mCurrentCall.getSipCallLog().getCallNum().equals(num)) {
                        mCurrentCall.getSipCallLog().setCallJid(jid);
                        mCurrentCall.getSipCallLog().setCallName(name);
                        CallNumber callNumber = mCurrentCall.getCallNumber();
                        if (callNumber != null) {
                            callNumber.setUserId(new GzbId(jid));
                            callNumber.setUserName(name);
                        }
                    }
                }
            }
        }
        CallLogsHelper.updateCallNameAndJid(mContext, num, jid, name);
    }

    /**
     * Posts the saved call id to the server's JSON-RPC endpoint. A new service is built from the
     * current HTTPS address and port for each request, and callbacks run on the parallel executor,
     * not the main thread. Every outcome clears the stored call id.
     */
    public synchronized void callContinue (@NonNull String callId, @NonNull String userId, @NonNull String clientType, final IResult<JsonRpcResponse<CallContinueResult, CallContinueError>, GzbErrorCode> callback) {
        String remoteAddress = GzbIMClient.mServerAddr.getEimHttpsIP(mContext);
        int port = GzbIMClient.mServerAddr.getEimHttpsPort(mContext);

        CallContinueApisService restService =
                GzbApisServiceGenerator.createService(
                CallContinueApisService.class,
                remoteAddress,
                port,
                GzbApisServiceGenerator.getRetrofitBuilder()
                .callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR)
        );
        CallContinueParams params = new CallContinueParams();
        params.callId = callId;
        params.userId = userId;
        params.clientType = clientType;
        Call<JsonRpcResponse<CallContinueResult, CallContinueError>> call
                = restService.callContinue(new CallContinueMeta(params));
        call.enqueue(new Callback<JsonRpcResponse<CallContinueResult, CallContinueError>>() {
            @Override
            public void onResponse(Call<JsonRpcResponse<CallContinueResult, CallContinueError>> call, Response<JsonRpcResponse<CallContinueResult, CallContinueError>> response) {
                Logger.d(TAG, "callContinue onResponse: ");
                CallContinueResult result;
                JsonRpcResponse<CallContinueResult, CallContinueError> jsonResponse = response.body();
                // The saved id is cleared here too, because this early return skips the clearing
                // at the end of onResponse.
                if (jsonResponse == null) { // 无响应体（如HTTP错误）时按请求失败处理
                    if (callback != null) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                    UserPreHelper.saveCallIdToPreference(mContext, "");
                    return;
                }
                result = jsonResponse.getResult();
                CallContinueError error = jsonResponse.getError();

                // A result means success and takes priority over an error. An error maps its code
                // to GzbErrorCode. A body with neither counts as a failed request.
                if( result!= null) {
                    if (callback != null) {
                        callback.onSuccess(response.body());
                    }
                } else if(error != null) {
                    if (callback != null) {
                        callback.onError(GzbErrorCode.fromInt(error.getCode()));
                    }
                } else {
                    if (callback != null) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
                UserPreHelper.saveCallIdToPreference(mContext, "");
            }

            @Override
            public void onFailure(Call<JsonRpcResponse<CallContinueResult, CallContinueError>> call, Throwable t) {
                Logger.e(TAG, "callContinue onFailure " + t.getMessage());
                GzbErrorCode code;

                // Every transport failure reports the same error code, whatever the Throwable was.
                code = GzbErrorCode.ERROR_JSONRPC_ERROR;

                if (callback != null) {
                    callback.onError(code);
                }
                UserPreHelper.saveCallIdToPreference(mContext, "");
            }
        });
    }

    /**
     * Sorts logs newest first by comparing their start-time strings. Casts every element to
     * SipCallLog, so it only works on call-log lists.
     */
    private static class ComparatorCallLogListByTimestamp<T> implements Comparator<T>
    {
        @Override
        public int compare(T c1, T c2)
        {
            // Example: start times "2000" and "1000" give a negative result for ("2000", "1000"),
            // so "2000" comes first.
            if (!TextUtils.isEmpty(((SipCallLog)c1).getStartTime())
                    && !TextUtils.isEmpty(((SipCallLog)c2).getStartTime())) {

                return ((SipCallLog)c2).getStartTime().compareTo(((SipCallLog)c1).getStartTime());

            }
            // Logs with an empty start time go last.
            return TextUtils.isEmpty(((SipCallLog)c1).getStartTime())
                    ? (TextUtils.isEmpty(((SipCallLog)c2).getStartTime()) ? 0 : 1) : -1;
        }
    }

    /**
     * Counts consecutive failed re-registrations with no call in progress. Reset by a 200, and at
     * 6 it stops further re-registration.
     */
    private int mConsecutiveErrors = 0;

    /**
     * Always builds the same action with request code 1000, so the PendingIntent that cancel uses
     * matches the one set earlier. FLAG_UPDATE_CURRENT keeps a single instance.
     */
    private PendingIntent getDelayRegisterIntent() {
        Intent intent = new Intent();
        intent.setAction("UnRegisterReceiver.DELAY_REGISTER");
        return PendingIntentUtils.getBroadcast(mContext, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Does nothing during a call. Otherwise it cancels any pending alarm and sets a new one 30 s
     * from now on the elapsed-realtime clock, with wakeup, so repeated calls restart the countdown
     * instead of stacking alarms.
     */
    public void unRegisterWithDelayTask() {
        if (mCurrentCall == null) {
            Logger.i(TAG, "unRegisterWithDelayTask");
            PendingIntent pendingIntent = getDelayRegisterIntent();
            AlarmScheduler.create(mContext).cancel(pendingIntent);
            AlarmScheduler.create(mContext).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, pendingIntent);
        }
    }

    /**
     * Cancels the pending delayed-unregister alarm, if any.
     */
    public void cancelUnRegisterDelayTask()
    {
        Logger.i(TAG, "cancelUnRegisterDelayTask");
        PendingIntent pendingIntent = getDelayRegisterIntent();
        AlarmScheduler.create(mContext).cancel(pendingIntent);
    }

    /**
     * Unregisters only if no call is tracked at the moment it runs, then clears
     * mUnRegisterDelayTask.
     */
    private class UnRegisterDelayTask implements Runnable {
        @Override
        public void run() {
            Logger.i(TAG, "execute Delay task, to unregister");
            if (mCurrentCall == null) {
                GzbVoIPClient.getInstance().unregister();
            }
            mUnRegisterDelayTask = null;
        }
    }


    /**
     * Maps the phone-state broadcast's state extra to mIsGSMCall: IDLE clears it, and OFFHOOK or
     * RINGING set it. Other values leave it unchanged.
     */
    class GsmBtReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Logger.d(TAG, "received a GSM call, intent is :" + intent.getAction());
            if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                String extra = intent.getStringExtra("state");
                Logger.d(TAG, "GSM phone state: " + extra);
                if (extra.equals(TelephonyManager.EXTRA_STATE_IDLE))
                {
                    mIsGSMCall = false;
                }
                else if (extra.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    mIsGSMCall = true;
                }
                else if (extra.equals(TelephonyManager.EXTRA_STATE_RINGING))  {
                    mIsGSMCall = true;
                }
            }
        }
    }

}
