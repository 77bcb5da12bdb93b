package com.renlelia.gzb;

import android.app.Application;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.http.core.OkHttpHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.ProcessRebirth;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ProcessUtils;
import com.renlelia.gzb.custommsg.ATypeContentMsg;
import com.renlelia.gzb.custommsg.ATypeContentViewHolder;
import com.renlelia.gzb.custommsg.ZTypeNotificationMsg;
import com.renlelia.gzb.listener.IAppLifecycleEventListener;
import com.renlelia.gzb.reconnect.IMReconnector;
import com.renlelia.gzb.reconnect.VoIPReconnector;
import com.renlelia.gzb.utils.AppLifecycleMonitor;

/**
 * The app's Application.
 * <p>
 * {@link #onCreate()} does what needs neither storage nor the SDK: the UI providers (read once by
 * GzbNotificationService, GzbAvatarUtils and GzbAlertUtil when they load, so they are set first),
 * process rebirth, the OkHttp cache dir, the reconnectors and the foreground/background monitor.
 * <p>
 * {@link #initApp()} is called by SplashActivity once storage may be written (the SDK creates its
 * folders and log files on external storage). It starts the native log and the SDK, whose IM and
 * VoIP clients then bind their services. It runs at most once per process.
 */
public class GzbApplication extends Application {

    private static final String TAG = "GzbApplication";

    /**
     * Alias under which {@link ATypeContentMsg} is registered; it is the custom message type sent
     * and matched on the wire.
     */
    private static final String CUSTOM_MSG_TYPE_A = "A";

    private boolean mAppInited = false;

    @Override
    public void onCreate() {
        super.onCreate();
        initUISdkProviders();
        ProcessRebirth.init(this);
        OkHttpHelper.initOkHttpHelper(this);

        if (isMainProcess()) {
            registerCustomMessages();
            IMReconnector.init(this);
            VoIPReconnector.init(this);
            new AppLifecycleMonitor(this, new IAppLifecycleEventListener() {
                /**
                 * The monitor reports on every activity start and stop; only the change from
                 * background to foreground matters here.
                 */
                private boolean mInBackground = false;

                @Override
                public void onForeground() {
                    if (!mInBackground) {
                        return;
                    }
                    mInBackground = false;
                    Logger.d(TAG, "app comes to foreground");
                    // Coming back re-checks the IM connection; reconnect does nothing before a
                    // first login.
                    if (mAppInited && GzbIMClient.isInit() && IMReconnector.getInstance() != null) {
                        IMReconnector.getInstance().reconnect();
                    }
                }

                @Override
                public void onBackground() {
                    if (!mInBackground) {
                        mInBackground = true;
                        Logger.d(TAG, "app goes to background");
                    }
                }
            });
        }
    }

    /**
     * Starts the native log and the SDK. Later calls do nothing, so SplashActivity may call it from
     * both onCreate and the permission callback.
     */
    public synchronized void initApp() {
        if (mAppInited) {
            return;
        }
        Logger.init();
        Logger.w(TAG, "[Login Process] initApp");
        GzbSdk.getInstance().init(this);
        mAppInited = true;
    }

    private boolean isMainProcess() {
        String processName = ProcessUtils.getProcessName(this, ProcessUtils.getPid());
        // An unknown name is taken as the main process, so nothing is skipped there.
        return TextUtils.isEmpty(processName) || processName.equals(getPackageName());
    }

    private void registerCustomMessages() {
        CustomMessageConfig config = CustomMessageConfig.getInstance(this);
        config.registerCustomMessage(CUSTOM_MSG_TYPE_A,
                R.layout.gzb_chat_send_custom_atype_item,
                R.layout.gzb_chat_recv_custom_atype_item,
                ATypeContentViewHolder.class, ATypeContentMsg.class);
        config.registerCustomNotification(R.layout.gzb_chat_notify_item, R.layout.gzb_chat_notify_item,
                CustomMessageConfig.CustomMessageViewHolder.class, ZTypeNotificationMsg.class);
    }

    private void initUISdkProviders() {
        final Context appContext = getApplicationContext();
        GzbUISdk.getInstance()
                .setNotifyProvider(new GzbUISdk.GzbNotifyProvider() {
                    @Override
                    public int getSmallIcon() {
                        // 0 keeps the built-in icon chosen by API level.
                        return 0;
                    }

                    @Override
                    public int getLargeIcon() {
                        return R.drawable.gzb_app_icon;
                    }

                    @Override
                    public String getContentTitle() {
                        return appContext.getString(R.string.app_name);
                    }
                })
                .setAvatarProvider(new GzbUISdk.GzbAvatarProvider() {
                    // 0 everywhere keeps the per-jid defaults of GzbAvatarUtils.
                    @Override
                    public int getBackgroundColorRes() {
                        return 0;
                    }

                    @Override
                    public int getBackgroundColorRes(String jid) {
                        return 0;
                    }

                    @Override
                    public int getBackgroundColorRes(int appId) {
                        return 0;
                    }

                    @Override
                    public int getNameTextColorRes() {
                        return 0;
                    }
                })
                .setRingProvider(new GzbUISdk.GzbRingProvider() {
                    // Empty names use the system default ringtone.
                    @Override
                    public String getMsgRingFileName() {
                        return "";
                    }

                    @Override
                    public String getPhoneRingFileName() {
                        return "";
                    }

                    @Override
                    public Uri getMsgRingUri() {
                        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }
                });
    }
}
