/*
 * Tray-backed preference module, stored under "multiProcess_" plus a module name, shared across
 * processes through Tray's content provider. It holds the login user and domain, push tokens and
 * URL, HTTPS addresses and ports, the process id, the call id and per-key notification flags. Some
 * keys are fixed, some are a fixed prefix plus a caller key, and several methods use the caller's
 * string as the whole key. Each getter returns a fixed or caller-given default when its key is
 * absent. Version 1 is the current schema, and onUpgrade applies one step per version.
 */
package com.syvitec.sdk.preference;

import android.content.Context;

import com.syvitec.sdk.constant.XMPPConstant;

import net.grandcentrix.tray.TrayPreferences;

public class MultiProcessSharePrefs extends TrayPreferences {

    /**
     * Passed to the Tray base class as the module version. onUpgrade receives the stored old
     * version and this new one.
     */
    public static final int VERSION = 1;

    public MultiProcessSharePrefs(Context context, String moduleName) {
        // Module name example: "im" gives "multiProcess_im". Instances built with the same module
        // name read and write the same storage.
        super(context,"multiProcess_"+moduleName,VERSION);
    }

    @Override
    protected void onCreate(int initialVersion) {
    }

    @Override
    protected void onUpgrade(int oldVersion, int newVersion) {
        // loop over the upgrade methods until the current version has
        // been reached
        for (int version = oldVersion; version < newVersion; version++) {
            // Each pass applies the step from version to version+1. For example, old 1 and new 3
            // runs case 1, then version 2, which has no case and is skipped.
            switch (version) {
                case 1:
                    onUpgradeFromVersion1();
                    break;
            }
        }
    }
    private void onUpgradeFromVersion1() {
        // upgrading from version 1 to 2
    }

    /**
     * 保存用户偏好颜色主题到偏好设置
     * @param themeColor
     */
    public void saveThemeColorToPreference(int themeColor){
        put("theme_color", themeColor);
    }

    /**
     * 从偏好设置中获取用户偏好主题颜色
     * @return
     */
    public int getThemeColorFromPreference(){
        return getInt("theme_color", 0);
    }

    /**
     * 保存用户domain
     * @param domain
     */
    public void saveXmppDomainToPreference(String domain){
        put("xmpp_domain", domain);
    }

    /**
     * 获取用户的domain
     * @return
     */
    public String getXmppDomainFromPreference(){
        // Falls back to XMPP_DEFAULT_DOMAIN when no domain has been saved.
        return  getString("xmpp_domain", XMPPConstant.XMPP_DEFAULT_DOMAIN);
    }

    /**
     * 保存用户登录的ID
     * @param userId
     */
    public void saveXmppUserIdToPreference(String userId){
        put("xmpp_user_id", userId);
    }

    /**
     * 获取用户登录的ID
     * @return
     */
    public String getXmppUserIdFromPreference(){
        return  getString("xmpp_user_id", "");
    }


    public void markPushTokenNew(String pushTokenFlag){
        // The caller's flag string is itself the key. The value is "new" here and "old" below, and
        // getPushTokenState returns "" while unset.
        put(pushTokenFlag, "new");
    }

    public void markPushTokenOld(String pushTokenFlag){
        put(pushTokenFlag, "old");
    }
    public String getPushTokenState(String pushTokenFlag){
        return getString(pushTokenFlag, "");
    }

    /**
     * 保存用户pushToke到偏好设置
     * @param pushToke
     */
    public void savePushTokenToPreference(String pushTokeKey, String pushToke){
        // The caller supplies the key, so several tokens can be kept side by side under different
        // keys.
        put(pushTokeKey, pushToke);
    }

    /**
     * 从偏好设置中获取用户pushToke
     * @return
     */
    public String getPushTokenFromPreference(String pushTokeKey){
        return  getString(pushTokeKey, "");
    }

    /**
     * 保存用户PushUrl到偏好设置
     * @param pushToke
     */
    public void savePushUrlToPreference(String pushToke){
        put("push_url", pushToke);
    }

    /**
     * 从偏好设置中获取用户PushUrl
     * @return
     */
    public String getPushUrlFromPreference(){
        return  getString("push_url", "");
    }

    /**
     * 保存进程pid到偏好设置
     * @param pid 进程pid
     */
    public void savePidToPreference(int pid){
        put("pid", pid);
    }

    /**
     * 从偏好设置中获取进程pid
     * @return
     */
    public int getPidFromPreference(){
        // -1 means no pid has been saved.
        return  getInt("pid", -1);
    }

    /**
     * 保存当前登录时生成的通话的callId到偏好设置
     * @param callId
     */
    public void saveCallIdToPreference(String callId){
        put("call_id", callId);
    }

    /**
     * 获取当前登录时生成的通话的callId
     * @return
     */
    public String getCallIdFromPreference(){
        return  getString("call_id", "");
    }

    /**
     * 保存程序退出标志到偏好设置
     * @param flag
     */
    public void saveLogoutFlagToPreference(boolean flag){
        put("logout_flag", flag);
    }

    /**
     * 获取程序退出标志
     * @return
     */
    public boolean getLogoutFlagFromPreference(){
        return  getBoolean("logout_flag", false);
    }

    /**
     * 保存是否新消息声音提醒标志到偏好设置
     * @param key  会话id
     */
    public void saveNewMsgHasSound(String key, boolean hasSound){
        put("msg_sound_"+key, hasSound);
    }

    /**
     * 获取是否新消息声音提醒标志
     * @param key
     */
    public boolean getNewMsgHasSound(String key){
        // Defaults to true: sound is on for a key until it is explicitly saved as false.
        return getBoolean("msg_sound_"+key, true);
    }

    /**
     * 保存是否新消息振动提醒标志到偏好设置
     * @param key 当前登录用户id
     */
    public void saveNewMsgHasVibrate(String key, boolean hasVibrate){
        put("msg_vibrate_"+key, hasVibrate);
    }

    /**
     * 获取是否新消息振动提醒标志
     * @param key
     */
    public boolean getNewMsgHasVibrate(String key){
        return getBoolean("msg_vibrate_"+key, true);
    }

    /**
     * 获取HTTPS内网IP
     */
    public String getHttpsInnerIp() {
        return getString("inner_ip", "");
    }

    /**
     * 保存HTTPS内网IP
     */
    public void saveHttpsInnerIp(String ip) {
        put("inner_ip", ip);

    }

    /**
     * 获取HTTPS外网IP
     */
    public String getHttpsOuterIp() {
        return getString("outer_ip", "");
    }

    /**
     * 保存HTTPS外网IP
     */
    public void saveHttpsOuterIp(String ip) {
        put("outer_ip", ip);

    }

    /**
     * 获取HTTPS内网端口
     */
    public int getHttpsInnerPort() {
        // Default port 9091 when unset. The outer port uses its own key, "https_out_port", with
        // the same default.
        return getInt("https_inner_port", 9091);
    }

    /**
     * 保存HTTPS内网端口
     */
    public void saveHttpsInnerPort(int port) {
        put("https_inner_port", port);

    }

    /**
     * 获取HTTPS外网端口
     */
    public int getHttpsOuterPort() {
        return getInt("https_out_port", 9091);
    }

    /**
     * 保存HTTPS外网端口
     */
    public void saveHttpsOuterPort(int port) {
        put("https_out_port", port);

    }

    /**
     * 保存是否push重连时候的标记
     */
    public void saveIsNeedReconnect(String key, boolean reConnect) {
        put("push_connect_"+key, reConnect);
    }

    /**
     * 获取是否push重连时候的标记
     */
    public boolean isNeedReconnect(String key) {
        // Defaults to true, so reconnect is assumed for any key not yet saved.
        return getBoolean("push_connect_"+key, true);

    }
    /**
     * 保存是否是夜间勿扰模式标志
     * @param value
     */
    public void saveNotDisturbFlag(String key, boolean value){
        // Both literals contribute an underscore, so key "42" gives "not_disturb__42". The getter
        // builds the same string.
        put("not_disturb_"+ "_" + key, value);
    }

    /**
     * 获取是否是夜间勿扰模式标志
     * @return
     */
    public boolean getNotDisturbFlagFromPreferece(String key){
        return getBoolean("not_disturb_"+ "_" + key, false);
    }

    /**
     * 保存用户deviceToken到偏好设置
     * @param deviceToken
     */
    public void saveDeviceTokenToPreference(String deviceToken){
        put("device_token", deviceToken);
    }

    /**
     * 从偏好设置中获取用户deviceToken
     * @return
     */
    public String getDeviceTokenFromPreference(){
        return  getString("device_token", "");
    }

    /**
     * 保存任意key、value键值对到偏好设置
     * @param configName 键名称
     * @param configValue 键值
     */
    public void saveGeneralConfig(String configName,String configValue){
        // The caller's configName is the whole key and the value is stored as a string.
        put(configName, configValue);
    }

    /**
     * 从偏好设置中删除任意key的键值对
     * @param configName key
     */
    public void removeGeneralConfig(String configName){
        remove(configName);
    }


    /**
     * 从偏好设置中获取任意key的键值
     * @param configName key
     * @return
     */
    public boolean getGeneralConfig(String configName, boolean defaultValue){
        return getBoolean(configName, defaultValue);
    }


    /**
     * 保存当前登录用户名到偏好设置
     * @param userName 用户名
     */
    public void saveCurrentUserName(String userName){
        put("CurrentUserName", userName);
    }

    /**
     * 从偏好设置中获取当前登录用户名
     * @return
     */
    public String getCurrentUserName(String defaultUserName){
        // The caller supplies the fallback returned when no user name has been saved.
        return getString("CurrentUserName", defaultUserName);
    }


}
