/*
 * Holds the SDK's process-wide setup: a lazily created singleton carries customizable message
 * texts and the @-mention target list, while static fields keep the application context and
 * application id. init must run first, because it stores the context that the static key helpers
 * and loadFromManifest read. It also loads the SQLCipher native libraries and starts the IM and
 * VoIP clients only when their services are declared in the manifest. logout and exit tear this
 * down in a fixed order: logout closes the database after both clients log out, while exit drops
 * the singleton and clears EventBus caches.
 */
package com.syvitec.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.chatmessage.BaseMsgTimeoutDetector;
import com.syvitec.sdk.constant.XMPPConstant;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.conversation.ConversationHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.GzbIMService;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.thread.ReduceFrequencyWorkHandler;
import com.syvitec.sdk.utils.PathUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.sdk.voip.GzbVoIPService;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.DeviceUtils;
import com.syvitec.utils.ManifestUtils;

import net.sqlcipher.database.SQLiteDatabase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * SDK核心类.
 */
public class GzbSdk {

    /**
     * 类名称.
     */
    private static final String TAG = "GzbSdk";

    /**
     * SDK上下文.
     */
    private static Context mContext;

    /**
     * 应用ID.
     */
    private static String mApplicationId = "com.renlelia.gzb";

    /**
     * GzbSdk单例.
     */
    private static GzbSdk sInstance;

    /**
     * 撤消消息内容字符串.
     */
    private String mCancelMessageContent = "%1$s has recalled a message";

    /**
     * 未知消息提醒语句字符串.
     */
    private String mUnknownMessageTip = "Update to the latest version to view this message[%1$s]";

    /**
     * 被删除的用户.
     */
    private String mStrUserDeleted = "";

    /**
     * xmpp@谁来通知枚举.
     */
    private String[] mRemindMeTarget;

    /**
     * 获取Sdk实例.
     * @return Sdk实例
     */
    public static GzbSdk getInstance() {
        // 判空，防止多次创建实例
        if (sInstance == null) {

            // 加锁，防止多线程并发的问题
            synchronized (GzbSdk.class) {

                // 再此判空，防止A线程进入后进行实例创建的时候，B线程已经将实例创建完毕
                if (sInstance == null) {

                    // 创建实例
                    sInstance = new GzbSdk();
                }
            }
        }
        // After exit calls setInstance(null), the next call builds a new instance whose text
        // fields start from their defaults until loadFromManifest runs again.
        return sInstance;
    }

    /**
     * 初始化SDK.
     * @param context app context
     */
    public void init(Context context) {
        Logger.w(TAG, "initGzbLibSdk");
        long startTime = System.currentTimeMillis();

        PathUtils.getInstance().initDirs();

        // The context must be stored before loadFromManifest runs, because that method reads
        // REMIND_ME_TARGET through mContext rather than through its own parameter.
        mContext = context;
        String gzbAppKey = ManifestUtils.getMetaString(context, "GZB_APP_KEY");
        //保存Sdk AppKey
        SharePreHelper.saveGzbAppKey(context, gzbAppKey);
        //如果存在自定义内容, 则从文件中读取
        loadFromManifest(context);

        try {
            // installDefaultEventBus throws EventBusException when a default bus already exists,
            // for example on a second init; the catch lets init carry on with the existing bus.
            EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).installDefaultEventBus();
        } catch (EventBusException e) {
            e.printStackTrace();
        }

        // SQLCipher's native libraries must be loaded before the clients started below open any
        // encrypted database.
        SQLiteDatabase.loadLibs(mContext.getApplicationContext());

        Logger.v(TAG, "GzbSdk init and Gzb App Key " + getGzbAppKey());
        Logger.v(TAG, "GzbSdk init and ApplicationId " + mApplicationId);

        // Each client starts only if its service is declared in the manifest, so an app may ship
        // IM without VoIP or the reverse; logout and exit apply the same check.
        if (CollectionUtils.isServiceDeclared(context, GzbIMService.class)) {
            Logger.d(TAG, "GzbIMClient init");
            GzbIMClient.init(context);
        }

        if (CollectionUtils.isServiceDeclared(context, GzbVoIPService.class)) {
            Logger.d(TAG, "GzbVoIPClient init");
            GzbVoIPClient.init(context);
        }

        Logger.v(TAG, DeviceUtils.getDeviceInfo(context));
        Logger.v(TAG, "GzbSdk Version is  " + getSdkVersion());
        Logger.v(TAG, "init GzbLibSdk time " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * 如果存在自定义内容, 则从文件中读取.
     *
     * @param context app context
     */
    public void loadFromManifest(Context context) {
        // 撤消消息内容
        int resId = ManifestUtils.getResourceId(context, "CANCEL_MESSAGE_CONTENT");
        // A result of -1 marks an absent manifest entry, and the current text, either the built-in
        // default or a value set earlier, is then kept.
        if (resId != -1) {
            mCancelMessageContent = context.getResources().getString(resId);
        }

        // 未知类型消息提示
        resId = ManifestUtils.getResourceId(context, "UNKNOWN_MESSAGE_TIP");
        if (resId != -1) {
            mUnknownMessageTip = context.getResources().getString(resId);
        }

        // 已删除的用户
        resId = ManifestUtils.getResourceId(context, "USER_DELETED");
        if (resId != -1) {
            mStrUserDeleted = context.getResources().getString(resId);
        }

        // ApplicationId
        mApplicationId = ManifestUtils.getMetaString(context, "APPLICATION_ID");

        // xmpp端标识
        XMPPConstant.XMPP_RESOURCE = ManifestUtils.getMetaString(context,
                "XMPP_RESOURCE");
        Logger.v(TAG, "GzbSdk init and XMPP_RESOURCE " + XMPPConstant.XMPP_RESOURCE);
        // An empty or null value falls back to "UC_Mobile", so the XMPP resource is never left
        // empty after this call; the log line above shows the raw manifest value.
        if (TextUtils.isEmpty(XMPPConstant.XMPP_RESOURCE)) {
            XMPPConstant.XMPP_RESOURCE = "UC_Mobile";
        }

        // @谁来通知的目标
        resId = ManifestUtils.getResourceId(context, "REMIND_ME_TARGET");
        // Without a manifest array, the target list defaults to the single entry "all".
        if (resId == -1) {
            //set default value:all
            mRemindMeTarget = new String[]{
                    "all"
            };
        } else {
            mRemindMeTarget = mContext.getResources().getStringArray(resId);
        }
    }

    /**
     * 获取sdk Key.
     *
     * @return sdk key
     */
    public static String getGzbAppKey() {
        // Reads through the static context set by init; because the method is static, it works
        // without the singleton, even after exit has cleared it.
        return SharePreHelper.getGzbAppKey(mContext);
    }

    /**
     * 存储sdk Key.
     *
     * @param appkey appkey
     */
    public static void saveGzbAppKey(String appkey) {
        SharePreHelper.saveGzbAppKey(mContext, appkey);
    }

    /**
     * GzbSdk上下文.
     *
     * @return 上下文
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Replaces the singleton outright; exit passes null so that a later getInstance creates a
     * fresh one.
     */
    public void setInstance(GzbSdk newInstance) {
        sInstance = newInstance;
    }

    /**
     * GzbSdk版本号.
     *
     * @return GzbSdk版本号
     */
    private String getSdkVersion() {
        return "1.0.03";
    }

    /**
     * 获取取消消息的文案.
     *
     * @return 文案
     */
    public String getCancelMessageContent() {
        return mCancelMessageContent;
    }

    /**
     * 设置自定义的取消消息的文案.
     *
     * @param cancelMessageContent 消息内容
     */
    public void setCancelMessageContent(String cancelMessageContent) {
        this.mCancelMessageContent = cancelMessageContent;
    }

    /**
     * 获取未知消息的文案.
     *
     * @return 文案
     */
    public String getUnknownMessageTip() {
        return mUnknownMessageTip;
    }

    /**
     * 设置未知消息的文案.
     *
     * @param unknownMessageTip 文案
     */
    public void setUnknownMessageTip(String unknownMessageTip) {
        this.mUnknownMessageTip = unknownMessageTip;
    }

    /**
     * 获取被删除的用户文案.
     *
     * @return 被删除的用户文案
     */
    public String getStrUserDeleted() {
        return mStrUserDeleted;
    }

    /**
     * 获取@谁信息列表资源文件.
     *
     * @return @谁信息列表资源文件
     */
    public String[] getRemindMeTarget() {
        return mRemindMeTarget;
    }

    /**
     * 设置@谁来通知资源文件.
     *
     * @param remindMeTarget 资源文件
     */
    public void setRemindMeTarget(String[] remindMeTarget) {
        this.mRemindMeTarget = remindMeTarget;
    }

    /**
     * 获取应用ID
     *
     * @return 应用ID
     */
    public static String getApplicationId() {
        // An empty id, for example after loadFromManifest found no APPLICATION_ID entry, is
        // replaced by the built-in id on each read, without changing the stored field.
        if (TextUtils.isEmpty(mApplicationId)) {
            return "com.renlelia.gzb";
        }

        return mApplicationId;
    }

    /**
     * 设置应用ID
     *
     * @param mApplicationId 应用ID
     */
    public static void setApplicationId(String mApplicationId) {
        GzbSdk.mApplicationId = mApplicationId;
    }

    /**
     * 登出并清除所有缓存.
     */
    public void logout() {
        // The logout flag and the cleared password are written before any teardown, so they are
        // saved even if a later step throws.
        SharePreHelper.saveLogoutFlagToPreference(getContext(), true);
        SharePreHelper.clearXmppLoginPasswd(getContext());
        GzbIMClient.getInstance().loginModule().setGzbLoginType(GzbLoginType.MANUAL_LOGIN);
        // The conference is left before the VoIP logout hangs up its call, so the member pushes that
        // the hang-up brings are dropped: handled once the database below is closed, they would
        // restart the process.
        GzbIMClient.getInstance().confModule().setConfSN("");
        if (CollectionUtils.isServiceDeclared(getContext(), GzbIMService.class)) {
            Logger.v(TAG, "GzbIMClient logout");
            GzbIMClient.getInstance().logout();
        }

        if (CollectionUtils.isServiceDeclared(getContext(), GzbVoIPService.class)) {
            Logger.v(TAG, "GzbVoIPClient logout");
            GzbVoIPClient.getInstance().logout();
        }

        // The database is closed after both clients have logged out, so their logout work can
        // still use it; throttled work still pending (the conference members' name sync, the
        // conversations' last-message updates) and the sent messages' timeout checks are dropped
        // first: run after the close, they would find no database and restart the process.
        ReduceFrequencyWorkHandler.getInstance().destroy();
        ConversationHelper.getInstance().cancelUpdates();
        BaseMsgTimeoutDetector.getInstance(mContext).cancelChecks();
        DBHelper.close();
        // The last-login user id is overwritten with a fixed marker string rather than removed.
        SharePreHelper.saveLastTimeLoginUserId(mContext, "default_string_value");
    }

    /**
     * 停止服务并且退出Sdk.
     */
    public void exit() {
        // Unlike logout, exit does not clear the stored password or call DBHelper.close itself; it
        // stops the IM client with exit but the VoIP client with its logout call.
        SharePreHelper.saveExitFlagToPreference(getContext(), true);
        GzbIMClient.getInstance().loginModule().setGzbLoginType(GzbLoginType.MANUAL_LOGIN);
        if (CollectionUtils.isServiceDeclared(getContext(), GzbIMService.class)) {
            Logger.v(TAG, "GzbIMClient exit");
            GzbIMClient.getInstance().exit();
        }

        if (CollectionUtils.isServiceDeclared(getContext(), GzbVoIPService.class)) {
            Logger.v(TAG, "GzbVoIPClient exit");
            GzbVoIPClient.getInstance().logout();
        }

        // Only the singleton is dropped; the static context and application id survive, so a later
        // getInstance still sees them.
        setInstance(null);

        // Clears EventBus's static caches but does not remove the default bus installed by init,
        // so a later init will hit the EventBusException caught there.
        EventBus.clearCaches();
    }
}
