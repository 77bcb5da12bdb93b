/*
 * Receives JSON push frames from a WebSocket and acts on each one on a dedicated single thread.
 * Notification frames become acknowledged local notifications with a badge, sound and vibration.
 * Typed message frames drive call events, urgent notices, forced logout, notification clearing and
 * heartbeat replies. A second single-thread executor sends ping frames and waits for matching pong
 * frames; both threads share the pending-id sets, and when the handler thread sees a pong it
 * removes the id the ping thread is polling for. setWebSocket must be called before acks or pings
 * can go out, and setCommunication before app-state queries succeed.
 */
package com.renlelia.gzb.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import badge.launcher.core.BadgeUtils;

import com.alibaba.fastjson.JSON;
import com.syvitec.sdk.http.retrofit.GzbApisService;
import com.syvitec.sdk.http.retrofit.GzbApisServiceGenerator;
import com.syvitec.sdk.preference.MultiProcessSharePrefs;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.strategy.packet.SetPacketStrategy;
import com.syvitec.sdk.utils.ExecutorThreadFactory;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.StringUtils2;
import com.renlelia.gzb.ICommunication;
import com.renlelia.gzb.R;
import com.renlelia.gzb.push.policy.ISmartHeartBeatExecutor;
import com.renlelia.gzb.push.policy.SmartHeartBeat;
import com.renlelia.gzb.service.GzbNotificationService;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.utils.GzbAlertUtil;
import com.tencent.mars.xlog.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.WebSocket;

import org.jxmpp.util.XmppStringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PushMessageHandler {
    private static final String TAG = "PushMessageHandler";
    /**
     * Runs incoming frames one at a time in submission order, so handling of one push never
     * overlaps another.
     */
    private final ExecutorService singleThreadedExecutorService;
    /**
     * Kept apart from the frame thread because a ping task sleeps for up to about three seconds
     * waiting for a pong, and that pong has to be processed on the frame thread in the meantime;
     * on a shared thread the pong would only be seen after the wait had already failed.
     */
    private final ExecutorService pingExecutorService;
    /**
     * Ids of heartbeat pings still waiting for a pong. The ping thread adds and removes them, and
     * the frame thread removes them, which is why a concurrent set is used.
     */
    private final Set<String> pingMsgId = new CopyOnWriteArraySet<>();
    /**
     * Same as pingMsgId but for wake-up pings, whose pong reports wakeUpSuccess instead of
     * pingSuccess.
     */
    private final Set<String> wakeUpMsgId = new CopyOnWriteArraySet<>();
    private Context mContext;
    private ICommunication mCommunication;
    /**
     * Stays null until setWebSocket is called; until then acks are only logged and pings are
     * skipped.
     */
    private WebSocket mWebSocket;
    private ISmartHeartBeatExecutor smartHeartBeatExecutor;

    public PushMessageHandler(ISmartHeartBeatExecutor smartHeartBeatExecutor) {
        singleThreadedExecutorService = Executors.newSingleThreadExecutor(new ExecutorThreadFactory("PushMessageHandler Executor"));
        pingExecutorService = Executors.newSingleThreadExecutor(new ExecutorThreadFactory("Ping Executor"));
        this.smartHeartBeatExecutor = smartHeartBeatExecutor;
        // Used for resources, preferences, system services and service intents throughout.
        mContext = smartHeartBeatExecutor.context();
    }

    public void setCommunication(ICommunication communication) {
        mCommunication = communication;
    }

    public void setWebSocket(WebSocket webSocket) {
        mWebSocket = webSocket;
    }


    /**
     * Fallback used when a communication callback throws. It relaunches the app's launcher
     * activity with a push_type extra by firing it through a PendingIntent, and only logs if that
     * fails.
     */
    private void gotoSplashActivity() {
        String packageName = mContext.getApplicationContext().getPackageName();
        Intent startIntent = mContext.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
        startIntent.putExtra("push_type", "push_msg");
        // Together, CLEAR_TASK and NEW_TASK clear any existing activities of the task before the
        // launcher activity starts.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, startIntent, 0);
        try {
            pendingIntent.send();

            Log.i(TAG, "start splash activity");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Log.e(TAG, "err on send pending intent " + throwable);
        }
    }

    /**
     * Queues one raw frame for handling; once the executor has terminated, the frame is dropped
     * without a log. A frame that fastjson cannot parse is logged and otherwise ignored.
     */
    public void startHandlerPushMessage(final String text, final SmartHeartBeat smartHeartBeat) {
        if (singleThreadedExecutorService != null && !singleThreadedExecutorService.isTerminated()) {
            singleThreadedExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    PushMessage pushMessage = null;
                    try {
                        pushMessage = JSON.parseObject(text, PushMessage.class);
                    } catch (Exception e) {
                        Log.e(TAG, "can not parse json:" + text + ", error:" + e);
                    }
                    if (pushMessage != null) {
                        // Any frame except a pong counts as traffic and pushes the next heartbeat
                        // back, including a frame with no message part. A pong leaves the
                        // heartbeat schedule untouched.
                        if (pushMessage.getMessage() == null
                                || !SetPacketStrategy.MessageType.PONG.getName().equals(pushMessage.getMessage().getType())) {
                            smartHeartBeat.cancelHeartBeatAndSetNext();
                        }

                        PushMessage.Notification notification = pushMessage.getNotification();
                        PushMessage.Message message = pushMessage.getMessage();

                        // A notification part takes precedence; the message part is only looked at
                        // when no notification is present.
                        if (notification != null) {
                            PushMessage.Notification.Extras extras = notification.getExtras();

                            String requestId = notification.getMsgId();
                            String chatWithName = TextUtils.isEmpty(notification.getTitle()) ? mContext.getResources().getString(R.string.app_name) : notification.getTitle();
                            String lastMessageContent = notification.getAlert();
                            String messageCount = notification.getBadge();
                            String soundName = notification.getSound();
                            String notificationTag;
                            // Tag used to group notifications and later cancel them by sender. It
                            // is the fromId, or, when that is empty, the local part of the extras
                            // pid; for example, user1@host/res gives user1.
                            if (TextUtils.isEmpty(notification.getFromId())) {
                                notificationTag = XmppStringUtils.parseLocalpart(extras.getPid());
                            } else {
                                notificationTag = notification.getFromId();
                            }
                            String fromType = notification.getFromType();
                            String launchClassName = MainActivity.class.getName();

                            Bundle dataBundle = new Bundle();
                            dataBundle.putString("com.renlelia.gzb.service.extra.CHAT_WITH_NAME", chatWithName);
                            dataBundle.putString("com.renlelia.gzb.service.extra.LAST_MESSAGE_CONTENT", lastMessageContent);
                            dataBundle.putString("com.renlelia.gzb.service.extra.NOTIFICATION_TAG", notificationTag);
                            dataBundle.putString("com.renlelia.gzb.service.extra.MESSAGE_COUNT", messageCount);

                            // The ack goes out before anything is shown, so the server learns of
                            // receipt even if a later step fails.
                            doSendAckToServer(requestId);

                            // The badge count is parsed from the string badge field. Devices from
                            // the manufacturer named here get no badge, and a value that is not an
                            // integer, such as an empty string, is only logged.
                            if (!Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
                                try {
                                    BadgeUtils.applyCount(mContext, Integer.valueOf(messageCount));
                                } catch (Exception e) {
                                    Log.e(TAG, "can not parse badge:" + messageCount + ", error:" + e);
                                }
                            }

                            // These defaults stand if no state query succeeds; the catch below
                            // then forces background mode, while isOnHoldOrInTransfer keeps
                            // whatever value was read before the failure.
                            boolean isBackground = false;
                            boolean isOnHoldOrInTransfer = false;
                            try {
                                isBackground = !mCommunication.isForeground();
                                isOnHoldOrInTransfer = mCommunication.isOnCall();
                                // The launch class is added only after both state queries succeed,
                                // so the bundle lacks it when the communication object is
                                // unavailable.
                                dataBundle.putString("com.renlelia.gzb.service.extra.LAUNCH_CLASS_NAME", launchClassName);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Treat the app as in background when its state cannot be queried
                                isBackground = true;
                            }

                            boolean isNewMsgHasSound = false;
                            // A notification is posted only when the alert text is non-empty and
                            // the app is in the background; in the foreground the push is
                            // acknowledged and badged but nothing is shown.
                            if (!TextUtils.isEmpty(lastMessageContent) && isBackground) {
                                String userName = UserPreHelper.getXmppUserIdFromPreference(mContext);
                                boolean isGlobalNotifyOff = false;
                                // For chatroom senders, the per-room do-not-disturb flag, looked
                                // up by the user's full JID and the notification tag, can mute
                                // sound and vibration; the notification itself is still posted.
                                if (!TextUtils.isEmpty(fromType) && fromType.equals("chatroom")) {
                                    String chatId = XmppStringUtils.completeJidFrom(userName, UserPreHelper.getXmppDomainFromPreference(mContext));
                                    isGlobalNotifyOff = UserPreHelper.getNotDisturbFlagFromPreferece(mContext, chatId, notificationTag);
                                }

                                // Sound and vibration require a non-empty sound name other than
                                // NONE, no call in progress and no room mute. For example, sound
                                // "default" outside a call in an unmuted room gives true, and each
                                // effect is then still gated by the user's own preference.
                                isNewMsgHasSound = !TextUtils.isEmpty(soundName) && !SetPacketStrategy.Sound.NONE.getName().equals(soundName) && !isOnHoldOrInTransfer && !isGlobalNotifyOff;
                                if (isNewMsgHasSound) {
                                    if (UserPreHelper.getNewMsgHasSound(mContext, userName)) {
                                        GzbAlertUtil.playNewMsgRingtone(mContext);
                                    }
                                    if (UserPreHelper.getNewMsgHasVibrate(mContext, userName)) {
                                        GzbAlertUtil.playNewMsgVibrate(mContext);
                                    }
                                }

                                GzbNotificationService.startPushNotification(mContext, dataBundle);
                            }

                        } else if (message != null) {
                            PushMessage.Message.Extras extras = message.getExtras();

                            String messageType = message.getType();
                            String ackMessageId = message.getMsgId();
                            String soundName = message.getSound();

                            // A message frame needs both extras and a type; otherwise it is
                            // dropped without an ack.
                            if (extras != null && !TextUtils.isEmpty(messageType)) {
                                if (SetPacketStrategy.MessageType.CALL_EVENT.getName().equals(messageType)) {
                                    doSendAckToServer(ackMessageId);
                                    PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                                    PowerManager.WakeLock newWakeLock = pm.newWakeLock(
                                            PowerManager.PARTIAL_WAKE_LOCK, "callEventWakeLock");
                                    // Partial wake lock with a 30 000 ms timeout keeps the CPU
                                    // running while the call event is handled; it is released by
                                    // that timeout, since no explicit release follows.
                                    newWakeLock.acquire(30 * 1000L);
                                    String callId = extras.getCallId();
                                    if (!TextUtils.isEmpty(callId)) {
                                        Log.d(TAG, SetPacketStrategy.MessageType.CALL_EVENT.getName() + " saveCallIdToPreference callId " + callId);
                                        // Saved before onCallEvent runs, so the id is already in
                                        // preferences when the callback reads state.
                                        UserPreHelper.saveCallIdToPreference(mContext, callId);
                                    }

                                    try {
                                        Log.d(TAG, messageType + " start");
                                        mCommunication.onCallEvent();
                                        Log.d(TAG, messageType + " end");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e(TAG, "onMessage " + e);
                                        // If the call callback throws, for example because no
                                        // communication object is set, the app is launched
                                        // instead.
                                        gotoSplashActivity();
                                    }
                                } else if (SetPacketStrategy.MessageType.URGENT_NOTICE.getName().equals(messageType)) {
                                    doSendAckToServer(ackMessageId);
                                    PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                                    PowerManager.WakeLock newWakeLock = pm.newWakeLock(
                                            PowerManager.PARTIAL_WAKE_LOCK, "callEventWakeLock");
                                    newWakeLock.acquire(30 * 1000L);

                                    try {
                                        Log.d(TAG, messageType + " start");
                                        mCommunication.onUrgentNoticeEvent();
                                        Log.d(TAG, messageType + " end");
                                    } catch (Exception e) {
                                        Log.e(TAG, "onMessage " + e);
                                        gotoSplashActivity();
                                    }
                                }
                                // This check is separate from the branches above, so it runs for
                                // every typed frame. A pong's reqId is matched against the
                                // heartbeat set first, then the wake-up set, and removing it is
                                // what ends the ping thread's wait. A pong with an empty or
                                // unknown reqId is ignored and not acked.
                                if (SetPacketStrategy.MessageType.PONG.getName().equals(messageType)) {
                                    String reqId = extras.getReqId();
                                    if (!TextUtils.isEmpty(reqId) && pingMsgId.contains(reqId)) {
                                        pingMsgId.remove(reqId);
                                        smartHeartBeatExecutor.pingSuccess();
                                    } else if (!TextUtils.isEmpty(reqId) && wakeUpMsgId.contains(reqId)) {
                                        wakeUpMsgId.remove(reqId);
                                        smartHeartBeatExecutor.wakeUpSuccess();
                                    }
                                } else if (SetPacketStrategy.MessageType.OFFLINE.getName().equals(messageType)) {
                                    // Falls back to the app name when the extras title is empty,
                                    // as for notifications.
                                    String chatWithName = TextUtils.isEmpty(extras.getTitle()) ? mContext.getResources().getString(R.string.app_name) : extras.getTitle();
                                    String lastMessageContent = extras.getAlert();
                                    boolean isBackground = false;
                                    try {
                                        // When isActive throws, the value stays false, so the
                                        // logout path below runs.
                                        isBackground = mCommunication.isActive();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        isBackground = false;
                                    }
                                    // Offline frames are always acked, whatever the app state.
                                    doSendAckToServer(ackMessageId);
                                    // The logout path runs only when isActive returned false or
                                    // failed: it saves the logout flag, stops PushService and
                                    // posts a notification.
                                    if (!isBackground) {
                                        SharePreHelper.saveLogoutFlagToPreference(mContext, true);

                                        Intent intent = new Intent(mContext, PushService.class);
                                        intent.setAction("com.renlelia.gzb.PushService");
                                        mContext.stopService(intent);
                                        Bundle dataBundle = new Bundle();
                                        dataBundle.putString("com.renlelia.gzb.service.extra.CHAT_WITH_NAME", chatWithName);
                                        dataBundle.putString("com.renlelia.gzb.service.extra.LAST_MESSAGE_CONTENT", lastMessageContent);

                                        // Unlike the notification path, this check ignores calls
                                        // and room mutes; only the sound name and the user's own
                                        // settings decide.
                                        boolean newMsgHasSound = !TextUtils.isEmpty(soundName) && !SetPacketStrategy.Sound.NONE.getName().equals(soundName);
                                        if (newMsgHasSound) {
                                            String userName = UserPreHelper.getXmppUserIdFromPreference(mContext);
                                            if (UserPreHelper.getNewMsgHasSound(mContext, userName)) {
                                                GzbAlertUtil.playNewMsgRingtone(mContext);
                                            }
                                            if (UserPreHelper.getNewMsgHasVibrate(mContext, userName)) {
                                                GzbAlertUtil.playNewMsgVibrate(mContext);
                                            }
                                        }

                                        GzbNotificationService.startPushNotification(mContext, dataBundle);
                                    }
                                } else if (SetPacketStrategy.MessageType.CLEAR.getName().equals(messageType)) {
                                    doSendAckToServer(ackMessageId);
                                    if (!CollectionUtils.isEmpty(message.getExtras().getItems())) {
                                        for (PushMessage.Message.ExtraItem item : message.getExtras().getItems()) {
                                            GzbNotificationService.cancelNotificationByTag(mContext, item.getFromId());
                                        }
                                    } else {
                                        if (!Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
                                            BadgeUtils.applyCount(mContext, 0);
                                        }
                                        GzbNotificationService.cancelNotification(mContext);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Calls shutdown, so tasks already queued, including a ping wait in progress, still run to the
     * end; neither executor accepts new tasks after this.
     */
    public void shutdownNow() {
        if (singleThreadedExecutorService != null && !singleThreadedExecutorService.isShutdown()) {
            Log.d(TAG, "singleThreadedExecutorService shutdownNow");
            singleThreadedExecutorService.shutdown();
        }
        if (pingExecutorService != null && !pingExecutorService.isShutdown()) {
            Log.d(TAG, "pingExecutorService shutdownNow");
            pingExecutorService.shutdown();
        }
    }

    /**
     * Builds an ACK frame acknowledging reqId and writes it straight to the socket; nothing is
     * queued or retried.
     */
    public void doSendAckToServer(@NonNull String reqId) {
        PushMessage ackMessage = new PushMessage();
        PushMessage.Message message = new PushMessage.Message();
        message.setType(SetPacketStrategy.MessageType.ACK.getName());
        // The ack gets its own fresh UUID as its id; the acknowledged id travels in extras.reqId.
        message.setMsgId(StringUtils2.generateUuid());
        message.setTimestamp(System.currentTimeMillis());

        PushMessage.Message.Extras extras = new PushMessage.Message.Extras();
        extras.setReqId(reqId);
        message.setExtras(extras);
        ackMessage.setMessage(message);
        if (mWebSocket != null) {
            // Serialized twice, once for the formatted log and once to send. Without a socket, the
            // ack is lost.
            Log.d(TAG, "SEND:\n" + StringUtils2.formatJson(JSON.toJSONString(ackMessage)));
            mWebSocket.send(JSON.toJSONString(ackMessage));
        } else {
            Log.e(TAG, "webSocket is null, can not send ack " + reqId);
        }
    }

    /**
     * Queues one keep-alive probe: isHeartBeat chooses whether the ping is tracked as a heartbeat
     * or a wake-up. If no pong arrives, PushService is started with a failure extra.
     */
    public void executePingService(final boolean isConnected, final boolean isHeartBeat) {
        if (pingExecutorService != null && !pingExecutorService.isTerminated()) {
            pingExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // isConnected is the caller's view at submit time. When it is false, or there
                    // is no socket, no ping is sent and no failure is reported.
                    if (mWebSocket != null && isConnected) {
                        String msgId = StringUtils2.generateUuid();
                        PushMessage pingMessage = new PushMessage();
                        PushMessage.Message message = new PushMessage.Message();
                        message.setType(SetPacketStrategy.MessageType.PING.getName());
                        message.setMsgId(msgId);
                        message.setTimestamp(System.currentTimeMillis());
                        pingMessage.setMessage(message);
                        // Send the ping up to twice; a pong removes the id from the pending sets
                        for (int i = 0; i < 2; i++) {
                            if (mWebSocket != null) {
                                if (isHeartBeat) {
                                    // The same id is added again each round. A pong that arrives
                                    // during the sleep removes it, and the check after the sleep
                                    // then ends the task early.
                                    pingMsgId.add(msgId);
                                } else {
                                    wakeUpMsgId.add(msgId);
                                }
                                String json = JSON.toJSONString(pingMessage);
                                Log.d(TAG, "SEND:\n" + StringUtils2.formatJson(json));
                                mWebSocket.send(json);
                            }
                            try {
                                // 1.5 seconds per round over two rounds, so an unanswered ping
                                // counts as lost after about three seconds.
                                Thread.sleep(1500L);
                            } catch (InterruptedException e) {
                                // On interrupt, the id is dropped and the post-sleep check is
                                // skipped. The next round adds the id again and resends; if the
                                // interrupt came in the last round, the id is already gone and no
                                // failure is reported.
                                Log.e(TAG, "keep alive " + e);
                                if (isHeartBeat) {
                                    pingMsgId.remove(msgId);
                                } else {
                                    wakeUpMsgId.remove(msgId);
                                }
                                continue;
                            }

                            if (!pingMsgId.contains(msgId) && !wakeUpMsgId.contains(msgId)) {
                                return;
                            }
                        }
                        // The id is still pending after both rounds, so it is removed from
                        // whichever set holds it, and PushService is started with
                        // PUSH_KEEP_ALIVE_FAIL_EXTRA set.
                        if (pingMsgId.contains(msgId) || wakeUpMsgId.contains(msgId)) {
                            Log.e(TAG, "Keep alive fail");
                            try {
                                if (pingMsgId.contains(msgId)) {
                                    pingMsgId.remove(msgId);
                                } else {
                                    wakeUpMsgId.remove(msgId);
                                }

                                Intent intent = new Intent(mContext, PushService.class);
                                intent.setAction("com.renlelia.gzb.PushService");
                                intent.putExtra("PUSH_KEEP_ALIVE_FAIL_EXTRA", true);
                                mContext.startService(intent);
                            } catch (Exception e) {
                                Log.e(TAG, "CAN NOT start service " + e);
                            }
                        }
                    } else {
                        Log.w(TAG, "executePingService return isConnected " + isConnected);
                    }
                }
            });
        } else {
            Log.w(TAG, "executePingService return");
        }
    }

    /**
     * Fetches the push URL from the configured HTTPS server and stores it in user preferences when
     * the response carries one.
     */
    public void requestPushUrl() {
        // The outer and inner HTTPS endpoints are read from the multi-process preferences file
        // xmpp_pref.
        final MultiProcessSharePrefs multiProcessSharePrefs = new MultiProcessSharePrefs(mContext, "xmpp_pref");

        String httpsOuterIp = multiProcessSharePrefs.getHttpsOuterIp();
        int httpsOuterPort = multiProcessSharePrefs.getHttpsOuterPort();
        String httpsInnerIp = multiProcessSharePrefs.getHttpsInnerIp();
        int httpsInnerPort = multiProcessSharePrefs.getHttpsInnerPort();

        boolean outerIpReachable = NetworkUtils.isHostReachable(httpsOuterIp, httpsOuterPort, 2000, 1);
        String defaultIpAddress = outerIpReachable ? httpsOuterIp : httpsInnerIp;
        int defaultIpPort = outerIpReachable ? httpsOuterPort : httpsInnerPort;

        // Only the chosen address is checked; if it is empty, the method returns without a
        // request.
        if (TextUtils.isEmpty(defaultIpAddress)) {
            Log.d(TAG, "request push url failed, httpsIp is null");
            return;
        }
        final String httpsIp = defaultIpAddress;
        // Callbacks run on the parallel executor given here rather than on the default Retrofit
        // callback executor.
        final GzbApisService.ServerAddrConfigApisService httpServerAddrService = GzbApisServiceGenerator.createService(GzbApisService.ServerAddrConfigApisService.class, defaultIpAddress, defaultIpPort,
                GzbApisServiceGenerator.getRetrofitBuilder().callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR));
        final String userId = UserPreHelper.getXmppUserIdFromPreference(mContext);
        String serverAddress = defaultIpAddress;
        GzbApisService.ServerAddrConfigApisService.ServerAddrConfigParams params = new GzbApisService.ServerAddrConfigApisService.ServerAddrConfigParams();
        // The request carries the very address it is sent to, plus the current XMPP user id.
        params.serverAddr = serverAddress;
        params.userId = userId;
        GzbApisService.ServerAddrConfigApisService.ServerAddrConfigMeta meta = new GzbApisService.ServerAddrConfigApisService.ServerAddrConfigMeta(params);
        httpServerAddrService.getServerAddrConfig(meta).enqueue(new Callback<GzbApisService.JsonRpcResponse<GzbApisService.ServerAddrConfigApisService.ServerAddrConfigResult, GzbApisService.ServerAddrConfigApisService.ServerAddrConfigError>>() {
            @Override
            public void onResponse(
                    Call<GzbApisService.JsonRpcResponse<GzbApisService.ServerAddrConfigApisService.ServerAddrConfigResult, GzbApisService.ServerAddrConfigApisService.ServerAddrConfigError>> call,
                    Response<GzbApisService.JsonRpcResponse<GzbApisService.ServerAddrConfigApisService.ServerAddrConfigResult, GzbApisService.ServerAddrConfigApisService.ServerAddrConfigError>> response) {
                // A null body, a null result or an empty push URL leaves the stored URL unchanged;
                // the error part of the JSON-RPC response is not read.
                GzbApisService.JsonRpcResponse<GzbApisService.ServerAddrConfigApisService.ServerAddrConfigResult, GzbApisService.ServerAddrConfigApisService.ServerAddrConfigError> responseBody = response.body();
                if (responseBody == null) {
                    Log.e(TAG, "response.body is null");
                } else {
                    GzbApisService.ServerAddrConfigApisService.ServerAddrConfigResult responseResult = responseBody.getResult();
                    if (responseResult != null) {
                        Log.d(TAG, "PushUrl " + responseResult.getPushUrl());
                        if (!TextUtils.isEmpty(responseResult.getPushUrl())) {
                            UserPreHelper.savePushUrlToPreference(mContext, responseResult.getPushUrl());
                        }
                    }
                }
            }

            @Override
            public void onFailure(
                    Call<GzbApisService.JsonRpcResponse<GzbApisService.ServerAddrConfigApisService.ServerAddrConfigResult, GzbApisService.ServerAddrConfigApisService.ServerAddrConfigError>> call,
                    Throwable t) {
                // A failure is only logged, with the thread id, the host tried and the user id;
                // there is no retry or fallback to the other endpoint.
                int myTid = android.os.Process.myTid();
                Log.e(TAG, "requestPushUrl in thread[" + myTid + "], detect host [" + httpsIp + "] fail, userId: " + userId);
            }
        });
    }
}
