package com.syvitec.sdk;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;

import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;

/**
 * Sdk相关配置.
 */
public class GzbConfiguration {

    /**
     * 用户设置当前配置对象.
     */
    public static class Builder {

        /**
         * 上下文
         */
        private Context context;

        /**
         * The context is kept for every setter, and each setter writes to preferences at once
         * rather than on create().
         */
        public Builder(Context application) {
            context = application;
        }

        /**
         * 设置主题色.
         * @param resId 当前主题资源文件
         * @return builder对象
         */
        public Builder setThemeColor(@ColorRes int resId) {
            // The resource id is resolved to a color value now, so the color as it is at call time
            // is stored, not the id.
            int color = context.getResources().getColor(resId);
            UserPreHelper.saveThemeColorToPreferece(context, color);
            return this;
        }

        /**
         * 设置是否允许有声提醒.
         * @param userId 当前用户ID
         * @param isSound true或false
         * @return builder对象
         */
        public Builder setIsAllowedSound(String userId, boolean isSound) {
            // Sound and vibrate settings are stored per userId, so the matching getters must be
            // given the same userId to read them back.
            UserPreHelper.saveNewMsgHasSound(context, userId, isSound);
            return this;
        }

        /**
         * 设置是否允许震动提醒.
         * @param userId 当前用户ID
         * @param isVibrate true或false
         * @return builder对象
         */
        public Builder setIsAllowedVibrate(String userId, boolean isVibrate) {
            UserPreHelper.saveNewMsgHasVibrate(context, userId, isVibrate);
            return this;
        }

        /**
         * 当有电话拨出时是否允许有拨号音.
         * @param isDialTone true或false
         * @return builder对象
         */
        public Builder setIsAllowedDialTone(boolean isDialTone) {
            // Dial tone, auto answer and the sync settings take no userId, so they are shared by
            // every user on the device.
            UserPreHelper.saveDialToneEnable(context, isDialTone);
            return this;
        }

        /**
         * 是否允许自动应答.
         * @param isAutoAnswer true或false
         * @return builder对象
         */
        public Builder setIsAllowedAutoAnswer(boolean isAutoAnswer) {
            UserPreHelper.saveAutoAnswerEnable(context, isAutoAnswer);
            return this;
        }

        /**
         * 是否允许同步本地联系人.
         * @param isSync true或false
         * @return builder对象
         */
        public Builder setIsAllowedSyncLocalContacts(boolean isSync) {
            UserPreHelper.saveSyncLocalContactsEnable(context, isSync);
            return this;
        }

        /**
         * 是否允许同步本地通话记录.
         * @param isSync true或false
         * @return builder对象
         */
        public Builder setIsAllowedSyncLocalCallLogs(boolean isSync) {
            UserPreHelper.saveSyncLocalCallLogsEnable(context, isSync);
            return this;
        }

        /**
         * 收到消息是否显示消息摘要.
         * @param showMsg true或false
         * @return builder对象
         */
        public Builder setIsShowMsgDigest(boolean showMsg) {
            UserPreHelper.setShowMsgDigest(context, showMsg);
            return this;
        }

        /**
         * 设置App应用类型.
         * @param type App应用类型
         * @return builder对象
         */
        public Builder setAppBuildType(String type) {
            // Unlike the other setters this writes through SharePreHelper, not UserPreHelper, so
            // it lives in a separate preference store.
            SharePreHelper.saveAppBuildTypeToPreference(context, type);
            return this;
        }

        /**
         * 创建配置对象.
         * @return 配置对象
         */
        public GzbConfiguration create() {
            // The returned object holds no state; all settings were already persisted by the
            // setters, so skipping create() changes nothing stored.
            return new GzbConfiguration();
        }
    }

    /**
     * 获取主题色.
     * @param context 上下文
     * @return 当前主题色
     */
    public static int getThemeColor(Context context) {
       // Static getters read the persisted values directly, so they work without any Builder or
       // GzbConfiguration instance.
       return UserPreHelper.getThemeColorFromPreferece(context);
    }

    /**
     * 根据userId获取新消息是否有声音.
     * @param context 上下文
     * @param userId 当前登录用户ID
     * @return  true或false
     */
    public static boolean isAllowedSound(Context context, @NonNull String userId) {
        return UserPreHelper.getNewMsgHasSound(context, userId);
    }

    /**
     * 根据userId获取新消息是否有振动.
     * @param context 上下文
     * @param userId 当前登录用户ID
     * @return true或false
     */
    public static boolean isAllowedVibrate(Context context, @NonNull String userId) {
        return UserPreHelper.getNewMsgHasVibrate(context, userId);
    }

    /**
     * 是否允许有拨号声.
     * @param context 上下文
     * @return true或false
     */
    public static boolean isAllowedDialTone(Context context) {
        return UserPreHelper.isDailToneEnable(context);
    }

    /**
     * 是否允许自动应答.
     * @param context 上下文
     * @return true或false
     */
    public static boolean isAllowedAutoAnswer(Context context) {
        return UserPreHelper.isAutoAnswerEnable(context);
    }

    /**
     * 是否允许同步本地联系人.
     * @param context 上下文
     * @return  true或false
     */
    public static boolean isAllowedSyncLocalContacts(Context context) {
        return UserPreHelper.isSyncLocalContactsEnable(context);
    }

    /**
     * 是否允许同步本地通话记录.
     * @param context 上下文
     * @return true或false
     */
    public static boolean isAllowedSyncLocalCallLogs(Context context) {
        return UserPreHelper.isSyncLocalCallLogsEnable(context);
    }

    /**
     * 是否显示消息摘要.
     * @param context 上下文
     * @return true或false
     */
    public static boolean isShowMsgContent(Context context) {
        // This reads the value written by setIsShowMsgDigest even though the method name says
        // content.
        return UserPreHelper.getShowMsgDigest(context);
    }

    /**
     * 获取app当前的应用类型.
     * @param context 上下文
     * @return 当前的应用类型
     */
    public static String getAppBuildType(Context context) {
        return SharePreHelper.getAppBuildTypeFromPreference(context);
    }
}
