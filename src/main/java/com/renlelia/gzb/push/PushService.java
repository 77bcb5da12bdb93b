/*
 * Keeps one OkHttp WebSocket to the push server open from a background service. Connect, close,
 * bind and looper-quit requests become messages on a private HandlerThread, so loginPushService
 * and closeWebSocket run there. The listener callbacks update the shared mConnected,
 * takingHeartbeat and connectCount fields from OkHttp's threads. connectCount guards against two
 * logins at once: a login raises it, and every early return, plus the listener's open, closing or
 * failure callback, lowers it. SmartHeartBeat is created on the first open and drives pings back
 * through the ISmartHeartBeatExecutor methods, and PushMessageHandler handles received text. Each
 * start also re-registers a JobScheduler job that restarts the service.
 */
package com.renlelia.gzb.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.PendingIntentUtils;
import com.syvitec.utils.StringUtils2;
import com.syvitec.utils.UrlUtils;
import com.syvitec.utils.alarm.AlarmScheduler;
import com.renlelia.gzb.ICommunication;
import com.renlelia.gzb.push.policy.HeartHeatState;
import com.renlelia.gzb.push.policy.ISmartHeartBeatExecutor;
import com.renlelia.gzb.push.policy.SmartHeartBeat;
import com.renlelia.gzb.service.CoreService;
import com.renlelia.gzb.syncadapter.AccountUtils;
import com.tencent.mars.xlog.Log;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class PushService extends Service implements ISmartHeartBeatExecutor {

    private static final String TAG = "PushService";
    private static final String BASE_URL = "ws://%s:%s/login";
    /**
     * 3 * 60 * 1000 = 180000 ms. It is the SmartHeartBeat interval, and through WAKEUP_INTERVAL
     * also the job's latency or period.
     */
    private static final int KEEPALIVE_INTERVAL = 3 * 60 * 1000;
    private static final int WAKEUP_INTERVAL = KEEPALIVE_INTERVAL;

    public static final String PUSH_SERVICE_ACTION = "com.renlelia.gzb.PushService";
    public static final String PUSH_KEEP_ALIVE_FAIL_EXTRA = "PUSH_KEEP_ALIVE_FAIL_EXTRA";
    public static final String PUSH_EXECUTE_KEEP_ALIVE_EXTRA = "PUSH_EXECUTE_KEEP_ALIVE_EXTRA";
    public static final String PUSH_EXECUTE_KEEP_ALIVE_PING_BY_HEART_BEAT = "PUSH_EXECUTE_KEEP_ALIVE_PING_BY_HEART_BEAT";
    public static final String PUSH_CONNECT_POLICY_EXTRA = "PUSH_CONNECT_POLICY_EXTRA";
    public static final String PUSH_BIND_CORE_SERVICE_EXTRA = "PUSH_BIND_CORE_SERVICE_EXTRA";
    public static final String PUSH_RUN_ON_FOREGROUND = "PUSH_RUN_ON_FOREGROUND";

    /**
     * The four message ids are handled by ServiceHandler. sendServiceHandlerMsg keeps at most one
     * pending message per id.
     */
    private static final int CONNECT_TO_WEB_SOCKET = 1;
    private static final int CLOSE_WEB_SOCKET = 2;
    private static final int DISCONNECT_LOOPER = 3;
    private static final int BIND_CORE_SERVICE = 4;
    /**
     * PushInnerService uses the same id, so both services call startForeground on one notification
     * slot.
     */
    private static final int NOTIFICATION_ID = 2;

    private Handler mServiceHandler;
    private Looper mServiceLooper;
    private OkHttpClient mOkHttpClient;
    private WebSocket mWebSocket;

    /**
     * Set true only in onOpen. closeWebSocket, cancelWebSocket, onClosing and onFailure clear it.
     */
    private boolean mConnected;
    private PushMessageHandler mPushMessageHandler;
    private int baseConnectPeriod = 5 * 1000;
    /**
     * Drives the reconnect delay in randomConnectPeriod. loginPushService cycles it 1..10 and then
     * back to 0, and pings or received messages reset it to 0.
     */
    private int connectTimes = 0;
    /**
     * Above zero means a login is in flight, and loginPushService refuses to start another.
     */
    private AtomicInteger connectCount = new AtomicInteger(0);
    /**
     * Set in onServiceConnected and checked in onDestroy, so unbindService is called only after a
     * bind succeeded.
     */
    private boolean isBinded = false;
    private static final int GZB_JOB_ID = 1;
    /**
     * True while a heartbeat ping is out. It blocks a second one until pingSuccess,
     * closeConnection, onOpen, onClosing or onFailure clears it.
     */
    private boolean takingHeartbeat = false;
    private SmartHeartBeat smartHeartBeat;

    /**
     * 15 * 60 * 1000 = 900000 ms, used as the job's override deadline on M and later.
     */
    private static final int MAX_EXECUTION_DELAY_MILLIS = 15 * 60 * 1000;
    private ICommunication communication;
    /**
     * Hands the CoreService binder to PushMessageHandler as ICommunication, and hands null when
     * the service disconnects.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            isBinded = true;
            communication = ICommunication.Stub.asInterface(service);
            mPushMessageHandler.setCommunication(communication);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected");
            communication = null;
            mPushMessageHandler.setCommunication(communication);
        }
    };

    @Override
    public Context context() {
        return this;
    }

    @Override
    public void connectToWebSocket() {
        sendServiceHandlerMsg(CONNECT_TO_WEB_SOCKET, 0);
    }

    @Override
    public void pingForHeartBeat() {
        if (!takingHeartbeat) {
            connectTimes = 0;
            mPushMessageHandler.executePingService(mConnected, true);
            takingHeartbeat = true;
        }
    }

    @Override
    public void pingForWakeUp() {
        connectTimes = 0;
        mPushMessageHandler.executePingService(mConnected, false);
    }

    @Override
    public void pingSuccess() {
        takingHeartbeat = false;
        if (null != smartHeartBeat) {
            smartHeartBeat.finishHeartBeat();
        }
    }

    @Override
    public void wakeUpSuccess() {
        if (null != smartHeartBeat) {
            smartHeartBeat.cancelHeartBeatAndSetNext();
        }
    }

    @Override
    public void closeConnection() {
        takingHeartbeat = false;
        cancelWebSocket();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mServiceLooper = thread.getLooper();

        mServiceHandler = new ServiceHandler(mServiceLooper);

        mPushMessageHandler = new PushMessageHandler(this);

        sendServiceHandlerMsg(BIND_CORE_SERVICE, 500);
        sendServiceHandlerMsg(CONNECT_TO_WEB_SOCKET, 500);

        AccountUtils.enableSync(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mConnected) {
            Log.d(TAG, "login by onStartCommand because not connected");
            sendServiceHandlerMsg(CONNECT_TO_WEB_SOCKET, 0);
        }

        if (null != intent && intent.getBooleanExtra(PUSH_BIND_CORE_SERVICE_EXTRA, false)) {
            sendServiceHandlerMsg(BIND_CORE_SERVICE, 500);
        }

        if (null != smartHeartBeat) {
            smartHeartBeat.proxyServiceStartCommand(intent);
        }

        if (null != intent && intent.getBooleanExtra(PUSH_CONNECT_POLICY_EXTRA, false)) {
            sendServiceHandlerMsg(CONNECT_TO_WEB_SOCKET, 500);
        }

        // The service is foreground only while the start carries PUSH_RUN_ON_FOREGROUND. Any other
        // start removes the foreground state and its notification.
        if (null != intent && intent.getBooleanExtra(PUSH_RUN_ON_FOREGROUND, false)) {
            startForegroundCompat();
        } else {
            stopForeground(true);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setupJobScheduler();
        }
        return START_STICKY;
    }

    private void startForegroundCompat(){
        // Below API 18, and on 26, only an empty notification is posted. From 18 through 25,
        // PushInnerService is also started, and it takes the same id and stops itself. Above 26,
        // nothing is done.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                startForeground(NOTIFICATION_ID, new Notification());
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                startForeground(NOTIFICATION_ID, new Notification());
                startService(new Intent(this, PushInnerService.class));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                startForeground(NOTIFICATION_ID, new Notification());
            }
        } catch (Exception e) {
            Log.e(TAG, "ERROR in startForegroundCompat:" + e);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupJobScheduler() {
        try {
            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            jobScheduler.cancelAll();
            JobInfo.Builder builder = new JobInfo.Builder(GZB_JOB_ID, new ComponentName(getPackageName(), PushScheduleService.class.getName()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setMinimumLatency(WAKEUP_INTERVAL);
                builder.setOverrideDeadline(MAX_EXECUTION_DELAY_MILLIS);
            } else {
                builder.setPeriodic(WAKEUP_INTERVAL);
            }
            builder.setPersisted(true);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            int result = jobScheduler.schedule(builder.build());
            if (result <= 0) {
                Log.e(TAG, "schedule error！");
            }
        } catch (Exception e) {
            Log.e(TAG, "can not set up scheduler:" + e);
        }
    }

    /**
     * The PendingIntent is rebuilt with the same action and request code as PushReceiver's wake
     * broadcast, so the alarm cancel matches that broadcast.
     */
    private void cancelJobAlarmSub() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(GZB_JOB_ID);
        }
        Intent intent = new Intent();
        intent.setAction(PushReceiver.WAKE_PUSH_ACTION);
        PendingIntent sender = PendingIntentUtils.getBroadcast(this, PushReceiver.WAKE_REQUEST_CODE, intent, 0);
        AlarmScheduler.create(this).cancel(sender);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind ");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        if (null != mPushMessageHandler) {
            mPushMessageHandler.shutdownNow();
        }
        if (isBinded) {
            Log.d(TAG, "unbindService: ");
            unbindService(mConnection);
            isBinded = false;
        }
        stopForeground(true);
        cancelJobAlarmSub();

        AccountUtils.disableSync(this);

        sendServiceHandlerMsg(CLOSE_WEB_SOCKET, 0);
        sendServiceHandlerMsg(DISCONNECT_LOOPER, 0);

        if (connectCount.get() > 0) {
            connectCount.getAndDecrement();
        }
        Log.appenderFlush(true);
    }

    /**
     * Runs on the handler thread. The check and increment share one lock so two callers cannot
     * both pass. Example: with tokens present and connectTimes at 10, it resets to 0, so the next
     * reconnect delay is 0; at 3, it becomes 4, allowing up to 19999 ms.
     */
    private void loginPushService() {
        if (!UserPreHelper.isNeedReconnect(this, UserPreHelper.getXmppUserIdFromPreference(this))) {
            Log.w(TAG, "did not need loginPushService");
            return;
        }
        synchronized (PushService.class) {
            if (connectCount.get() > 0) {
                Log.w(TAG, String.format("push connectCount %d so you must wait!! ", connectCount.get()));
                return;
            }
            connectCount.getAndIncrement();
        }
        if (mConnected) {
            Log.w(TAG, "already connected, no need to login");
            connectCount.getAndDecrement();
            return;
        }
        if (!NetworkUtils.isNetworkConnected(this)) {
            Log.w(TAG, "network is unavailable, will not try login");
            connectCount.getAndDecrement();
            return;
        }
        String deviceToken = UserPreHelper.getDeviceTokenFromPreference(this);
        String pushToken = UserPreHelper.getPushTokenFromPreference(this, deviceToken);
        String pushUrl = UserPreHelper.getPushUrlFromPreference(this);
        // Without both tokens no socket is opened. Only whether each token is present is logged,
        // never its value.
        if (!TextUtils.isEmpty(deviceToken) && !TextUtils.isEmpty(pushToken)) {
            if (connectTimes >= 10) {
                connectTimes = 0;
            } else {
                connectTimes++;
            }
            Log.d(TAG, "loginPushService: connect times:%d", connectTimes);
        } else {
            Log.e(TAG, "deviceToken " + (TextUtils.isEmpty(deviceToken) ? "empty" : "present")
                    + " pushToken " + (TextUtils.isEmpty(pushToken) ? "empty" : "present"));
            connectCount.getAndDecrement();
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("pushToken", pushToken);
        params.put("deviceToken", deviceToken);
        // The push URL gets both tokens as query parameters.
        String url = UrlUtils.appendParams(pushUrl, params);

        // Built once and reused for every reconnect. A read timeout of 0 means OkHttp never times
        // out reads on the socket.
        if (null == mOkHttpClient) {
            mOkHttpClient = new OkHttpClient.Builder()
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .addInterceptor(new PushConnectInterceptor())
                    .build();
        }
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // The connect is asynchronous: mWebSocket is only set in onOpen, and connectCount is
            // lowered there or in onClosing or onFailure. The token is marked old once the request
            // is queued, before the outcome is known.
            mOkHttpClient.newWebSocket(request, new GzbWebSocketListener());
            UserPreHelper.markPushTokenOld(this, deviceToken);
        } catch (Exception e) {
            Log.e(TAG, "error in build request.url:" + pushUrl + ", error:" + e);
            if (connectCount.get() > 0) {
                connectCount.getAndDecrement();
            }
        }
    }

    private void closeWebSocket() {
        closeWebSocket(1000, "close by user");
    }

    /**
     * Does nothing unless connected. The no-argument form sends 1000, one of the codes that
     * onClosing does not reconnect after.
     */
    private void closeWebSocket(int code, String reason) {
        if (mConnected) {
            Log.d(TAG, "closeWebSocket: code " + code + " reason " + reason);
            mConnected = false;
            mWebSocket.close(code, reason);
            smartHeartBeat.breakConnection();
        }
    }

    private void cancelWebSocket() {
        if (mConnected) {
            Log.d(TAG, "cancel socket");
            mConnected = false;
            mWebSocket.cancel();
            smartHeartBeat.breakConnection();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved");
        try {
            Intent i = new Intent(this, PushService.class);
            i.setAction(PushService.PUSH_SERVICE_ACTION);
            startService(i);
        } catch (Exception e) {
            Log.e(TAG, "CAN NOT start service " + e);
        }
    }

    /**
     * Example: with a connect pending at 0 ms, posting a connect at 500 ms removes the first,
     * leaving one connect at 500 ms.
     */
    private void sendServiceHandlerMsg(int msgId, long delay) {
        Log.d(TAG, "sendServiceHandlerMsg what:%d, delayMillis:%d", msgId, delay);
        if (null != mServiceHandler) {
            if (mServiceHandler.hasMessages(msgId)) {
                Log.d(TAG, "message repeat what:%d, delayMillis:%d", msgId, delay);
                mServiceHandler.removeMessages(msgId);
            }
            mServiceHandler.sendEmptyMessageDelayed(msgId, delay);
        }
    }

    /**
     * BIND_AUTO_CREATE creates CoreService if it is not running. The binder arrives through
     * mConnection.
     */
    private void bindService() {
        try {
            Log.d(TAG, "Bind CoreService");
            Intent intent = new Intent(this, CoreService.class);
            bindService(intent, mConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e(TAG, "can not bindService:" + e);
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT_TO_WEB_SOCKET:
                    loginPushService();
                    break;
                case CLOSE_WEB_SOCKET:
                    closeWebSocket();
                    break;
                case DISCONNECT_LOOPER:
                    if (null != mServiceLooper) {
                        mServiceLooper.quit();
                    }
                    break;
                case BIND_CORE_SERVICE:
                    bindService();
                    break;
                default:
                    break;
            }
        }
    }

    class GzbWebSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            mConnected = true;
            takingHeartbeat = false;
            mWebSocket = webSocket;
            if (connectCount.get() > 0) {
                connectCount.getAndDecrement();
            }
            mPushMessageHandler.setWebSocket(mWebSocket);
            // The first open creates SmartHeartBeat in EXPLORE with the 180000 ms interval. Later
            // opens reuse it through openConnection.
            if (null == smartHeartBeat) {
                smartHeartBeat = new SmartHeartBeat(PushService.this, HeartHeatState.EXPLORE, KEEPALIVE_INTERVAL);
            } else {
                smartHeartBeat.openConnection();
            }
            Log.d(TAG, "onOpen: " + response.toString());
        }

        @Override
        public void onMessage(WebSocket webSocket, String message) {
            Log.d(TAG, "RECV:\n" + StringUtils2.formatJson(message));
            connectTimes = 0;
            mPushMessageHandler.startHandlerPushMessage(message, smartHeartBeat);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            connectTimes = 0;
            Log.d(TAG, "RECV:\n" + bytes.hex());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // closeWebSocket clears mConnected before its own close, so a close that finds the
            // socket live was started by the server.
            boolean closedByServer = mConnected;
            if (null != smartHeartBeat && mConnected) {
                if (smartHeartBeat.isHeartbeatFailed(code)) {
                    smartHeartBeat.breakConnection();
                } else {
                    smartHeartBeat.cancelHeartbeat();
                }
            }
            mConnected = false;
            takingHeartbeat = false;
            if (connectCount.get() > 0) {
                connectCount.getAndDecrement();
            }
            Log.e(TAG, String.format("onClosing! Code: %d Reason: %s", code, reason));
            // Codes 1000, 4419 and 4400 do not reconnect. When the server sent them on a live
            // socket they also clear the per-user reconnect flag, so loginPushService returns
            // early until a new push token from the login's strategy sets it again; the echo of
            // this service's own close (onDestroy, logout) leaves it. Codes 4409, 4401 and 4403
            // only log, then fall through to the default reconnect.
            switch (code) {
                case 1000:
                case 4419:
                case 4400:
                    Log.e(TAG, "onClosing: did not reconnect");
                    if (closedByServer) {
                        String userId = UserPreHelper.getXmppUserIdFromPreference(PushService.this);
                        UserPreHelper.saveIsNeedReconnect(PushService.this, userId, false);
                    }
                    break;
                case 4409:
                case 4401:
                case 4403:
                    // invalid token still falls through to a reconnect
                    Log.e(TAG, "onClosing: pushToken is invalid");
                default:
                    // With connectTimes 0 this posts an immediate connect; otherwise the connect
                    // is delayed by a random amount.
                    int n = randomConnectPeriod();
                    Log.i(TAG, "close on default, reconnect server after %d milliseconds", n);
                    if (n == 0) {
                        sendServiceHandlerMsg(CONNECT_TO_WEB_SOCKET, n);
                    } else {
                        sendServiceHandlerMsg(CONNECT_TO_WEB_SOCKET, n);
                    }
                    break;
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (null != smartHeartBeat && mConnected) {
                smartHeartBeat.breakConnection();
            }
            mConnected = false;
            takingHeartbeat = false;
            if (connectCount.get() > 0) {
                connectCount.getAndDecrement();
            }
            Log.e(TAG, "onFailure: " + t + " response " + (response != null ? response.toString() : "null"));
            if ((t instanceof SocketTimeoutException || t instanceof SocketException) && NetworkUtils.isNetworkConnected(PushService.this)) {
                try {
                    if (!communication.isForeground()) {
                        mPushMessageHandler.requestPushUrl();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mPushMessageHandler.requestPushUrl();
                }
            }
            int n = randomConnectPeriod();
            Log.i(TAG, "close on failure, reconnect server after %d milliseconds", n);
            if (n == 0) {
                sendServiceHandlerMsg(CONNECT_TO_WEB_SOCKET, n);
            } else {
                sendServiceHandlerMsg(CONNECT_TO_WEB_SOCKET, n);
            }
        }
    }

    /**
     * Returns 0 when connectTimes is 0 or below. Otherwise it returns a uniform value in [0,
     * connectTimes * 5000). Example: connectTimes 3 gives max 15000, so a delay of 0..14999 ms;
     * connectTimes 10 allows up to 49999 ms.
     */
    private int randomConnectPeriod() {
        int temp = 0, n = 0;
        temp = connectTimes;
        if (temp < 0) {
            Log.w(TAG, "connectTime is less than zero:", temp);
            temp = 0;
        }
        try {
            if (temp > 0) {
                int max = temp * 5 * 1000;
                Random random = new Random();
                n = random.nextInt(max);
            }
        } catch (Exception e) {
        }
        return n;
    }


    /**
     * On create it posts an empty notification under NOTIFICATION_ID, stops itself, and on destroy
     * removes its foreground state.
     */
    public static class PushInnerService extends Service {

        @Override
        public void onCreate() {
            super.onCreate();
            startForeground(NOTIFICATION_ID, new Notification());
            stopSelf();
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            stopForeground(true);
            Log.d(TAG, "PushInnerService onDestroy: ");
        }
    }
}
