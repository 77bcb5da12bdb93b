/*
 * Stores and reads app settings as static helpers over two Android SharedPreferences stores. The
 * private file named by GLOABLE_CONFIG holds server addresses, SIP and XMPP login snapshots and
 * general config. The app's default preference file holds UI flags, version data and per-account
 * login data. Passwords are encrypted with AesBase64Cipher before they are stored, and the
 * password getters move an older plaintext entry into the encrypted key on first read. HTTPS
 * server values, general config and the logout flag are also passed to MultiProcessSharePrefs
 * instances, and no method keeps state of its own beyond what it reads and writes through the
 * given Context.
 */
package com.syvitec.sdk.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.syvitec.sdk.contact.data.ConfigItem;
import com.syvitec.sdk.exception.AesException;
import com.syvitec.sdk.utils.AesBase64Cipher;
import com.syvitec.sdk.utils.log.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * All members are static. Writes use apply(), so a later read in the same process sees the new
 * value at once, while the disk write is queued in the background.
 */
public class SharePreHelper {
    /**
     * Log tag for the AES failures that the password methods log and then swallow.
     */
    private static final String TAG = SharePreHelper.class.getSimpleName();
    /**
     * These string values are the names under which data is already stored on devices; changing a
     * value, not just the constant's name, leaves previously saved data unreachable.
     */
    private static final String FIRST_LOGIN = "first_login";
    private static final String PWD_CHECK_RESULT = "pwd_check_result";
    private static final String USER_LANGUAGE = "user.language";
    private static final String USER_REGION = "user.region";
    private static final String USER_VARIANT = "user.variant";
    private static final String IDENTIFY_CODE = "identifyCode";
    private static final String COMPANY_NAME = "companyName";
    private static final String IS_EXIT = "is_exit";
    private static final String NEED_GUIDE = "need_guide";
    private static final String PUSH_SERVICE = "push_service";
    private static final String NEW_VERSION = "new_version";
    private static final String DELAYED_VERSION = "delayed_version";
    private static final String VERSION_JSON_STRING = "version_json_string";
    private static final String VERSION_UPDATE_TYPE = "version_update_type";
    private static final String HAS_NEW_VERSION = "has_new_version";
    private static final String APP_BUILD_TYPE = "app_build_type";
    private static final String MY_CONFIG_ITEMS = "my_config_items";
    private static final String IS_SSO_LOGIN = "is_sso_login";
    private static final String SYSTEM_CONTACT_NAME = "system_contact_name";
    private static final String SYSTEM_CONTACT_NUMBER = "system_contact_number";
    private static final String POLICY_VIOLATION_TEXT = "policy_violation_text";
    private static final String APPLICATION_ID = "application_id";
    private static final String IS_CHAT_ACTIVITY_RESUMED = "is_chat_activity_resumed";
    /**
     * Public sentinel that getLasttimeLoginUser returns when no user was saved, so callers compare
     * against this constant rather than testing for an empty string.
     */
    public static final String DEFAULT_STRING_VALUE = "default_string_value";

    /**
     * Snapshot keys live in the GLOABLE_CONFIG file. The plain password keys are only read, to
     * migrate older entries, and removed; every new password is written to the encrypted keys.
     */
    private static final String XMPP_SNAPSHOT_UNAME = "xmpp_uname";
    private static final String XMPP_SNAPSHOT_PASSWD = "xmpp_passwd";
    private static final String XMPP_SNAPSHOT_ENCRYPTED_PASSWD = "encrypted_xmpp_passwd";
    private static final String XMPP_SNAPSHOT_HOST = "host";
    private static final String XMPP_SNAPSHOT_PORT = "port";
    private static final String SIP_SNAPSHOT_SIP_SERVER = "sip_domain";
    private static final String SIP_SNAPSHOT_ACCOUNT = "sip_account";
    private static final String SIP_SNAPSHOT_AUTHACC = "sip_auth";
    private static final String SIP_SNAPSHOT_ENCRYPTED_PASSWD = "encrypted_sip_passwd";
    private static final String SIP_SNAPSHOT_PASSWD = "sip_passwd";
    private static final String SIP_SNAPSHOT_SBC_SERVER = "sip_proxy";
    /**
     * saveSbcServer writes under this key, which is separate from the sip_proxy key used by the
     * SIP snapshot, so the two values never overwrite each other.
     */
    private static final String SIP_SBC_SERVER = "sip_sbc_server";
    private static final String LASTTIMELOGINUSER = "lasttime_login_user";
    /**
     * LOGINFAILTIMES and LOGINFCLIENTBIND are prefixes with the account appended, e.g. account u1
     * gives login_fail_timesu1, so each account keeps its own counter and bind flag; a null
     * account becomes the text null.
     */
    private static final String LOGINFAILTIMES = "login_fail_times";
    private static final String LOGINFCLIENTBIND = "login_client_bind";
    private static final String XMPP_LOGIN_IP = "xmpp_login_ip";
    private static final String XMPP_LOGIN_PORT = "xmpp_login_port";
    private static final String CURRENT_VERSION = "current_version";
    private static final String AUTO_SETTING = "auto_setting";
    private static final String LOCAL_PRESET_NUMBET_VERSION = "local_preset_number_version";
    private static final String GZB_APP_KEY = "gzb_app_key";
    private static final String GENERAL_CONFIG_NAMES_MD5 = "general_config_names_md5"; //通用配置项名称的MD5
    private static final String IS_LOGOUT = "is_logout";
    private static final String CONFIG_SERVER_ADDRS = "server_addrs";

    //保存登录时生成的xmpp快照，密码加密后存储
    public static void saveXmppLoginSnapshot(Context context, String pwd, String xmppAddr, int xmppPort) {
        // Encryption runs before any put, so if AesBase64Cipher.encrypt throws, the editor is
        // never applied and neither the password nor the host and port are saved; the error is
        // only logged.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        try {
            String base64Pwd = AesBase64Cipher.encrypt(pwd);
            editor.putString(XMPP_SNAPSHOT_ENCRYPTED_PASSWD, base64Pwd);
            editor.putString(XMPP_SNAPSHOT_HOST, xmppAddr);
            // The address goes under both the snapshot host key and the login IP key, so
            // getXmppLoginSnapshotHost and getXmppLoginIp return the same value after this call.
            editor.putString(XMPP_LOGIN_IP, xmppAddr);
            // The port goes to the login port key, which getXmppLoginPort reads, and to the
            // snapshot port key, which getXmppLoginSnapshotPort reads.
            editor.putInt(XMPP_LOGIN_PORT, xmppPort);
            editor.putInt(XMPP_SNAPSHOT_PORT, xmppPort);
            // A single apply commits all five keys together, so a reader never sees the new host
            // paired with the old port.
            editor.apply();
        } catch (AesException e) {
            Logger.e(TAG,e.getMessage(),e);
        }
    }

    /**
     * 获取登陆快照的UserName
     *
     * @param context
     * @return
     */
    public static String getXmppLoginSnapshotUserName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        // Returns an empty string when no user name was saved or after clearXmppLoginSnapshort
        // removed it.
        return sp.getString(XMPP_SNAPSHOT_UNAME, "");
    }


    /**
     * 保存登陆快照的UserName
     *
     * @param context
     * @param userName 用户名
     */
    public static void saveXmppLoginSnapshotUserName(Context context, String userName) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // The user name is stored in plain text, unlike the password.
        editor.putString(XMPP_SNAPSHOT_UNAME, userName);
        editor.apply();
    }

    /**
     * 获取登陆快照的PassWord
     *
     * @param context
     * @return
     */
    public static String getXmppLoginSnapshotPasswd(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        // Both keys are read up front: the encrypted key is the current form, and the plain key
        // exists only as an older form to migrate.
        String xmppPassword = sp.getString(XMPP_SNAPSHOT_PASSWD, "");
        String encryptedPassword = sp.getString(XMPP_SNAPSHOT_ENCRYPTED_PASSWD, "");

        // The encrypted value wins. If decryption throws, the method returns the plain value read
        // above, which is empty unless both keys were present.
        if (!TextUtils.isEmpty(encryptedPassword)) {
            try {
                xmppPassword = AesBase64Cipher.decrypt(encryptedPassword);
            } catch (AesException e) {
                Logger.e(TAG,e.getMessage(),e);
            }
        } else {

            // Migration path: a plain password with no encrypted copy is encrypted, stored under
            // the encrypted key and removed from the plain key, yet this call still returns the
            // plain text. E.g. plain abc with no encrypted entry returns abc, and later calls take
            // the decrypt branch.
            if (!TextUtils.isEmpty(xmppPassword)) {
                Editor editor = sp.edit();
                try {
                    String base64Pwd = AesBase64Cipher.encrypt(xmppPassword);
                    editor.putString(XMPP_SNAPSHOT_ENCRYPTED_PASSWD, base64Pwd);
                    editor.remove(XMPP_SNAPSHOT_PASSWD);
                    // If encryption throws, apply is not reached, so the plain entry stays and the
                    // migration is tried again on the next read.
                    editor.apply();
                } catch (AesException e) {
                    Logger.e(TAG,e.getMessage(),e);
                }
            } else {
                xmppPassword = "";
            }
        }

        return xmppPassword;
    }

    /**
     * 保存登陆快照的PassWord
     *
     * @param context
     * @param pwd 密码
     */
    public static void saveXmppLoginSnapshotPasswd(Context context, String pwd) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        try {
            String encryptedPassword = AesBase64Cipher.encrypt(pwd);
            // Only the encrypted key is written; a leftover plain key is not touched, but
            // getXmppLoginSnapshotPasswd ignores it whenever the encrypted key is non-empty.
            editor.putString(XMPP_SNAPSHOT_ENCRYPTED_PASSWD, encryptedPassword);
            editor.apply();
        } catch (AesException e) {
            Logger.e(TAG,e.getMessage(),e);
        }
    }

    /**
     * 获取登陆快照的host
     *
     * @param context
     * @return
     */
    public static String getXmppLoginSnapshotHost(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        return sp.getString(XMPP_SNAPSHOT_HOST, "5222");
    }

    /**
     * 获取登陆快照的port
     *
     * @param context
     * @return
     */
    public static int getXmppLoginSnapshotPort(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        // Falls back to 9091 when saveXmppLoginSnapshot has not run.
        return sp.getInt(XMPP_SNAPSHOT_PORT, 9091);
    }

    public static void clearXmppLoginPasswd(Context context) {
        // Removes both password forms but keeps the user name, host, port and login IP keys.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.remove(XMPP_SNAPSHOT_PASSWD);
        editor.remove(XMPP_SNAPSHOT_ENCRYPTED_PASSWD);
        editor.apply();
    }

    public static void clearXmppLoginSnapshort(Context context) {
        // Removes the user name and both password forms; the host, port and login IP keys are left
        // in place.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.remove(XMPP_SNAPSHOT_UNAME);
        editor.remove(XMPP_SNAPSHOT_PASSWD);
        editor.remove(XMPP_SNAPSHOT_ENCRYPTED_PASSWD);
        editor.apply();
    }

    public static String getXmppLoginIp(Context context) {
        // Shares its key with saveXmppLoginSnapshot and saveXmppLoginIP; empty when neither has
        // run.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        return sp.getString(XMPP_LOGIN_IP, "");
    }

    public static void saveXmppLoginIP(Context context, String loginIp) {
        // The literal file name equals GLOABLE_CONFIG, so this write lands in the same file that
        // getXmppLoginIp reads.
        SharedPreferences sp = context.getSharedPreferences("global_config", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(SharePreHelper.XMPP_LOGIN_IP, loginIp);
        editor.apply();
    }

    //保存sip配置
    public static void saveSipConfig(
            Context context,
            String sipServer,
            String sbcServer,
            String account,
            String authAccount
    ) {
        // Writes the SIP server, SBC server and accounts without touching the encrypted password,
        // so an existing SIP password snapshot stays in place.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(SIP_SNAPSHOT_SIP_SERVER, sipServer);
        editor.putString(SIP_SNAPSHOT_SBC_SERVER, sbcServer);
        editor.putString(SIP_SNAPSHOT_ACCOUNT, account);
        editor.putString(SIP_SNAPSHOT_AUTHACC, authAccount);
        editor.putString(SIP_SNAPSHOT_AUTHACC, authAccount);
        editor.apply();
    }

    public static void saveSipRegisterSnapshot(
            Context context,
            String sipServer,
            String sbcServer,
            String account,
            String authAccount,
            String pwd
    ) {
        // As with the XMPP snapshot, the password is encrypted first; if that throws, none of the
        // five values is saved, including the server and account fields.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        try {
            String base64Pwd = AesBase64Cipher.encrypt(pwd);
            editor.putString(SIP_SNAPSHOT_SIP_SERVER, sipServer);
            editor.putString(SIP_SNAPSHOT_SBC_SERVER, sbcServer);
            editor.putString(SIP_SNAPSHOT_ACCOUNT, account);
            editor.putString(SIP_SNAPSHOT_AUTHACC, authAccount);
            editor.putString(SIP_SNAPSHOT_ENCRYPTED_PASSWD, base64Pwd);
            editor.apply();
        } catch (AesException e) {
            Logger.e(TAG,e.getMessage(),e);
        }
    }

    public static String getSipRegSnapshotSipServer(Context context) {
        // Empty string when neither saveSipConfig nor saveSipRegisterSnapshot has run.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        return sp.getString(SIP_SNAPSHOT_SIP_SERVER, "");
    }

    /**
     * 获取登陆快照的sip账号
     *
     * @param context
     * @return
     */
    public static String getSipRegSnapshotAccount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        return sp.getString(SIP_SNAPSHOT_ACCOUNT, "");
    }

    public static String saveSipRegSnapshotAccount(Context context, String sipAccount) {
        // Returns its argument unchanged, so a caller can save the account and use it in one
        // expression.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(SIP_SNAPSHOT_ACCOUNT, sipAccount);
        editor.apply();
        return sipAccount;
    }

    public static String getSipRegSnapshotAuthAccount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        return sp.getString(SIP_SNAPSHOT_AUTHACC, "");
    }

    /**
     * 保存登陆快照的PassWord
     *
     * @param context
     * @param password 密码
     */
    public static void saveSipRegSnapshotPasswd(Context context, String password) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        // Replaces only the encrypted key, leaving the server and account fields as they are.
        Editor editor = sp.edit();
        try {
            String encryptedPassword = AesBase64Cipher.encrypt(password);
            editor.putString(SIP_SNAPSHOT_ENCRYPTED_PASSWD, encryptedPassword);
            editor.apply();
        } catch (AesException e) {
            Logger.e(TAG,e.getMessage(),e);
        }
    }

    /**
     * 获取登陆快照的PassWord
     *
     * @param context
     * @return
     */
    public static String getSipRegSnapshotPasswd(Context context) {
        // Same read order and plain-to-encrypted migration as getXmppLoginSnapshotPasswd: the
        // encrypted key wins, and a plain-only value is encrypted, stored, removed and returned as
        // plain text.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        String xmppPassword = sp.getString(SIP_SNAPSHOT_PASSWD, "");
        String encryptedPassword = sp.getString(SIP_SNAPSHOT_ENCRYPTED_PASSWD, "");

        // On decryption failure the plain value read above is returned, which is empty when that
        // key is absent.
        if (!TextUtils.isEmpty(encryptedPassword)) {
            try {
                xmppPassword = AesBase64Cipher.decrypt(encryptedPassword);
            } catch (AesException e) {
                Logger.e(TAG,e.getMessage(),e);
            }
        } else {
            xmppPassword = sp.getString(SIP_SNAPSHOT_PASSWD, "");
            if (!TextUtils.isEmpty(xmppPassword)) {
                Editor editor = sp.edit();
                try {
                    String base64Pwd = AesBase64Cipher.encrypt(xmppPassword);
                    editor.putString(SIP_SNAPSHOT_ENCRYPTED_PASSWD, base64Pwd);
                    editor.remove(SIP_SNAPSHOT_PASSWD);
                    editor.apply();
                } catch (AesException e) {
                    Logger.e(TAG,e.getMessage(),e);
                }
            }
        }

        return xmppPassword;
    }

    public static String getSipRegSnapshotSbcServer(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        return sp.getString(SIP_SNAPSHOT_SBC_SERVER, "");
    }

    public static void clearSipRegisterSnapshort(Context context) {
        // Only the password keys are removed; the server, SBC and account fields remain readable
        // through getSipRegSnapshotSipServer and the related getters.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.remove(SIP_SNAPSHOT_PASSWD);
        editor.remove(SIP_SNAPSHOT_ENCRYPTED_PASSWD);
        editor.apply();
    }


    /**
     * @param context
     * @param serverHost //sbc服务
     */
    public static void saveSbcServer(Context context, String serverHost) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(SIP_SBC_SERVER, serverHost);
        editor.apply();
    }

    /**
     * 保存SBC的端口
     *
     * @param context
     * @param portKey   sbc端口的key
     * @param portValue sbc端口的value
     */
    @Deprecated
    public static void saveSbcPort(Context context, String portKey, String portValue) {
        // The caller chooses the key, so the port lands directly in GLOABLE_CONFIG under that
        // name; getSbcPort must be given the same key, and the key must differ from the fixed keys
        // of this class or it replaces their values.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(portKey, portValue);
        editor.apply();
    }

    /**
     * 获取SBC端口
     *
     * @param context
     * @param portKey 端口的key
     */
    @Deprecated
    public static String getSbcPort(Context context, String portKey) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        // Returns an empty string, not null, for a key that was never saved.
        return sp.getString(portKey, "");
    }

    public static void saveHttpsServers(Context context, String innerIp, int httpsInnerPort, String outerIp, int httpsOuterPort) {
        // Values go to GLOABLE_CONFIG under literal keys that the getters below share, then the
        // same four values are passed to a MultiProcessSharePrefs named xmpp_pref so both stores
        // hold matching server data.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("inner_ip", innerIp);
        editor.putInt("https_inner_port", httpsInnerPort);
        editor.putString("outer_ip", outerIp);
        editor.putInt("https_out_port", httpsOuterPort);
        editor.apply();

        MultiProcessSharePrefs sharePrefs = new MultiProcessSharePrefs(context, "xmpp_pref");
        sharePrefs.saveHttpsInnerIp(innerIp);
        sharePrefs.saveHttpsOuterIp(outerIp);
        sharePrefs.saveHttpsInnerPort(httpsInnerPort);
        sharePrefs.saveHttpsOuterPort(httpsOuterPort);
    }


    public static void saveHttpsServers(Context context) {
        // Copies what GLOABLE_CONFIG already holds into the xmpp_pref store without changing
        // GLOABLE_CONFIG. When nothing was saved, the copied values are empty addresses and port
        // 9091, taken from the getters' defaults.
        String inner_ip = getHttpsInnerIp(context);
        String outer_ip = getHttpsOuterIp(context);
        int httpsInnerPort = getHttpsInnerPort(context);
        int httpsOutPort = getHttpsOutPort(context);
        MultiProcessSharePrefs sharePrefs = new MultiProcessSharePrefs(context, "xmpp_pref");
        sharePrefs.saveHttpsInnerIp(inner_ip);
        sharePrefs.saveHttpsOuterIp(outer_ip);
        sharePrefs.saveHttpsInnerPort(httpsInnerPort);
        sharePrefs.saveHttpsOuterPort(httpsOutPort);
    }

    public static String getHttpsOuterIp(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        return sp.getString("outer_ip", "");
    }

    public static int getHttpsOutPort(Context context) {
        // Defaults to 9091, the same default as the inner port and the XMPP port getters.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        return sp.getInt("https_out_port", 9091);
    }

    public static String getHttpsInnerIp(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        return sp.getString("inner_ip", "");
    }

    public static int getHttpsInnerPort(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        return sp.getInt("https_inner_port", 9091);
    }

    public static int getXmppLoginPort(Context context) {
        // Reads the key that saveXmppLoginSnapshot writes next to the snapshot port; 9091 when
        // unset.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        return sp.getInt(XMPP_LOGIN_PORT, 9091);
    }

    //==============通用配置项=========================================
    public static final String GLOABLE_CONFIG = "global_config";

    /**
     * 保存通用配置项
     *
     * @param context
     * @param key
     * @param value
     */
    public synchronized static void saveGeneralConfig(Context context, String key, String value) {
        // Synchronized on the class, so concurrent saves run one at a time. The value is written
        // to GLOABLE_CONFIG and then passed to a MultiProcessSharePrefs named GeneralConfig.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
        MultiProcessSharePrefs prefs = new MultiProcessSharePrefs(context,  "GeneralConfig");
        prefs.saveGeneralConfig(key, value);
    }

    /**
     * 删除通用配置项
     *
     * @param context
     * @param key
     */
    public static void removeGeneralConfig(Context context, String key) {
        // Mirrors saveGeneralConfig by removing the key both from GLOABLE_CONFIG and from the
        // GeneralConfig store.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.remove(key);
        editor.apply();
        MultiProcessSharePrefs prefs = new MultiProcessSharePrefs(context,  "GeneralConfig");
        prefs.removeGeneralConfig(key);
    }


    public static String getGeneralConfig(Context context, String key) {
        // General config values are stored as strings, and every getGeneralConfig overload reads
        // them with getString; a value put under the same key with another type would make that
        // call throw ClassCastException.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public static String getGeneralConfig(Context context, String key, String defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        // Empty counts as absent, so a key saved as an empty string also yields defaultValue.
        String retValue = sp.getString(key, "");
        if (!TextUtils.isEmpty(retValue)) {
            return retValue;
        } else {
            return defaultValue;
        }
    }

    public static boolean getGeneralConfig(Context context, String key, boolean defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        // Only an absent or empty value gives defaultValue. Other text goes through
        // Boolean.valueOf, which is true only for true in any letter case, so yes gives false even
        // when defaultValue is true.
        String retValue = sp.getString(key, "");
        if (!TextUtils.isEmpty(retValue)) {
            return Boolean.valueOf(retValue);
        } else {
            return defaultValue;
        }
    }

    public static int getGeneralConfig(Context context, String key, int defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        // Text that does not parse falls back to defaultValue after printing the stack trace: 42
        // gives 42, while 4.2, abc or a number beyond int range gives defaultValue.
        String retValue = sp.getString(key, "");
        if (!TextUtils.isEmpty(retValue)) {
            Integer resValue = defaultValue;
            try {
                resValue = Integer.valueOf(retValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return resValue;
        } else {
            return defaultValue;
        }
    }

    public static long getGeneralConfig(Context context, String key, long defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        // Same rules as the int overload but parsed with Long.valueOf, so 3000000000 is returned
        // here, while the int overload would return defaultValue for it.
        String retValue = sp.getString(key, "");
        if (!TextUtils.isEmpty(retValue)) {
            Long resValue = defaultValue;
            try {
                resValue = Long.valueOf(retValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return resValue;
        } else {
            return defaultValue;
        }
    }

    public static void saveGeneralConfigNamesMd5(Context context, String generalConfigNamesMd5) {
        // Goes through saveGeneralConfig, so the digest is also passed to the GeneralConfig store.
        saveGeneralConfig(context, GENERAL_CONFIG_NAMES_MD5, generalConfigNamesMd5);
    }

    public static String getGeneralConfigNamesMd5(Context context) {
        // Empty when the digest was never saved.
        return getGeneralConfig(context, GENERAL_CONFIG_NAMES_MD5, "");
    }

    public static void saveServerAddress(Context context, String addr){
        // The address text is stored as given in a single string; getServersAddress returns it
        // unchanged or empty.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(CONFIG_SERVER_ADDRS, addr);
        editor.apply();
    }

    public static String getServersAddress(Context context){
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        return sp.getString(CONFIG_SERVER_ADDRS, "");
    }

    /**
     * 保存策略违规提示文本
     * @param context
     * @param text
     */
    public static void savePolicyViolationText(Context context, String text) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(POLICY_VIOLATION_TEXT, text);
        editor.apply();
    }

    /**
     * 获取策略违规提示文本
     * @param context
     * @return
     */
    public static String getPolicyViolationText(Context context){
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        // Empty string until savePolicyViolationText has run.
        return sp.getString(POLICY_VIOLATION_TEXT, "");
    }

    /**
     * 保存APP_KEY
     * @param context
     * @param gzbAppKey
     */
    public static void saveGzbAppKey(Context context, String gzbAppKey) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(GZB_APP_KEY, gzbAppKey);
        editor.apply();
    }

    /**
     * 获取APP_KEY
     * @param context
     * @return
     */
    public static String getGzbAppKey(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        return sp.getString(GZB_APP_KEY, "");
    }

    /**
     * 保存applicationId
     *
     * @param context
     * @param applicationId
     */
    public static void saveApplicationId(Context context, String applicationId) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(APPLICATION_ID, applicationId);
        editor.apply();
    }

    /**
     * 获取applicationId
     *
     * @param context
     */
    public static String getApplicationId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        // Falls back to a fixed package-style default when no id was saved.
        return sp.getString(APPLICATION_ID, "com.renlelia.gzb");
    }

    public static void saveChatActivityIsResumed(Context context, boolean isResumed) {
        // Kept in GLOABLE_CONFIG as a boolean; getChatActivityIsResumed returns false until the
        // first save.
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(IS_CHAT_ACTIVITY_RESUMED, isResumed);
        editor.apply();
    }

    public static boolean getChatActivityIsResumed(Context context) {
        SharedPreferences sp = context.getSharedPreferences(GLOABLE_CONFIG, Context.MODE_PRIVATE);
        return sp.getBoolean(IS_CHAT_ACTIVITY_RESUMED, false);
    }

    public static void setHasNewVersion(Context context, boolean hasNewVersion) {
        // Most methods from here on use the app's default preference file, not GLOABLE_CONFIG, so
        // clearing one file leaves the other's keys intact.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(HAS_NEW_VERSION, hasNewVersion);
        editor.apply();
    }

    public static boolean hasNewVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(HAS_NEW_VERSION, false);
    }

    public static void setNewVersion(Context context, String newVersion) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(NEW_VERSION, newVersion);
        editor.apply();
    }

    public static void setDelayedVersion(Context context, String newVersion) {
        // Same input as setNewVersion but stored under the delayed key that getDelayedVersion
        // reads.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(DELAYED_VERSION, newVersion);
        editor.apply();
    }

    public static String getDelayedVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(DELAYED_VERSION, "");
    }

    public static void saveVersionJsonString(Context context, String jsonString) {
        // The JSON text is stored as given; this class does not parse or check it.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(VERSION_JSON_STRING, jsonString);
        editor.apply();
    }

    public static String getVersionJsonString(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(VERSION_JSON_STRING, "");
    }

    /**
     * 保存密码校验结果
     */
    public static void savePwdCheckResult(Context context,String checkResult){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PWD_CHECK_RESULT, checkResult);
        editor.apply();
    }

    /**
     * 获取密码校验结果
     */
    public static String getPwdCheckResult(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PWD_CHECK_RESULT, "");
    }
    /**
     * 保存用户使用的语言
     *
     * @param context
     * @param locale
     */
    public static void saveLanguageToPreference(Context context, Locale locale) {
        // Language, country and variant are stored separately. A locale with no country stores an
        // empty region, which getLanguageFromPreference then returns instead of its CN default.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(USER_LANGUAGE, locale.getLanguage());
        editor.putString(USER_REGION, locale.getCountry());
        editor.putString(USER_VARIANT, locale.getVariant());
        editor.apply();
    }

    /**
     * 获取用用户使用的语言
     *
     * @param context
     * @return
     */
    public static Locale getLanguageFromPreference(Context context) {
        // Each default applies only when its key is missing: with nothing saved the result is the
        // locale zh, CN with an empty variant.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String language = sp.getString(USER_LANGUAGE, "zh");
        String country = sp.getString(USER_REGION, "CN");
        String variant = sp.getString(USER_VARIANT, "");
        return new Locale(language, country, variant);
    }

    public static void saveLogoutFlagToPreference(Context context, boolean flag) {
        // The logout flag is handled by a MultiProcessSharePrefs named xmpp_pref rather than the
        // default preference file used by the exit flag; read it back with
        // getLogoutFlagFromPreference.
        MultiProcessSharePrefs sharePrefs = new MultiProcessSharePrefs(context, "xmpp_pref");
        sharePrefs.saveLogoutFlagToPreference(flag);
    }

    public static boolean getLogoutFlagFromPreference(Context context) {
        MultiProcessSharePrefs sharePrefs = new MultiProcessSharePrefs(context, "xmpp_pref");
        return sharePrefs.getLogoutFlagFromPreference();
    }

    public static void saveExitFlagToPreference(Context context, boolean flag) {
        // The exit flag, by contrast, is in the default preference file and reads false until set.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(IS_EXIT, flag);
        editor.apply();
    }

    public static boolean getExitFlagFromPreference(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(IS_EXIT, false);
    }


    public static void saveIdentifyCodeToPreference(Context context, String code) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(IDENTIFY_CODE, code);
        editor.apply();
    }

    public static String getIdentifyCodeFromPreference(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(IDENTIFY_CODE, "");
    }


    public static void saveCompanyNameToPreference(Context context, String companyName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(COMPANY_NAME, companyName);
        editor.apply();
    }

    public static String getCompanyNameFromPreference(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(COMPANY_NAME, "");
    }

    public static void saveNeedGuideFlagToPreference(Context context, boolean flag) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(NEED_GUIDE, flag);
        editor.apply();
    }

    public static boolean getNeedGuideFlagFromPreference(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the guide counts as needed until false is saved.
        return sp.getBoolean(NEED_GUIDE, true);
    }

    public static void saveSSOLoginFlagToPreference(Context context, boolean flag) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(IS_SSO_LOGIN, flag);
        editor.apply();
    }

    public static boolean isSSOLogin(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(IS_SSO_LOGIN, false);
    }

    public static void savePushFlagToPreference(Context context, boolean flag) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PUSH_SERVICE, flag);
        editor.apply();
    }

    public static boolean getPushFlagFromPreference(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Push also defaults to true when never saved.
        return sp.getBoolean(PUSH_SERVICE, true);
    }

    public static void saveAppBuildTypeToPreference(Context context, String buildTypeName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(APP_BUILD_TYPE, buildTypeName);
        editor.apply();
    }

    public static String getAppBuildTypeFromPreference(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns debug until a build type name is saved.
        return sp.getString(APP_BUILD_TYPE, "debug");
    }

    public static void saveMyConfigItems(Context context, List<ConfigItem> items) {
        // The whole list is serialized with fastjson into one JSON string, so each save replaces
        // the stored list rather than merging it with earlier items.
        String jsonString = JSON.toJSONString(items);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(MY_CONFIG_ITEMS, "");
        editor.putString(MY_CONFIG_ITEMS, jsonString);
        editor.apply();
    }

    public static List<ConfigItem> getMyConfigItems(Context context) {
        String jsonString;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        jsonString = sp.getString(MY_CONFIG_ITEMS, "");
        List<ConfigItem> configItems;
        // An absent or empty entry yields Collections.emptyList, which is immutable, so a caller
        // must copy it before adding items; otherwise fastjson parses the stored array into
        // ConfigItem objects.
        if (TextUtils.isEmpty(jsonString)) {
            configItems = Collections.emptyList();
        } else {
            configItems = JSON.parseArray(jsonString, ConfigItem.class);
        }
        return configItems;
    }

    public static String getSystemContactName(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(SYSTEM_CONTACT_NAME, "");
    }

    public static void saveSystemContactName(Context context, String name) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SYSTEM_CONTACT_NAME, name);
        editor.apply();
    }

    public static String getSystemContactNumber(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(SYSTEM_CONTACT_NUMBER, "");
    }

    public static void saveSystemContactNumber(Context context, String number) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SYSTEM_CONTACT_NUMBER, number);
        editor.apply();
    }

    public static void saveLoginFailTimes(Context context, int times, String account) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        // Overwrites rather than increments: the caller passes the new count, e.g. reads 2 with
        // getLoginFailTimes and saves 3.
        edit.putInt(LOGINFAILTIMES + account, times);
        edit.apply();
    }

    public static int getLoginFailTimes(Context context, String account) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 for an account that has never been saved.
        return sp.getInt(LOGINFAILTIMES + account, 0);
    }

    public static void saveClientBindId(Context context, String account) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        // Only ever stores true; no method here sets the flag back to false, and
        // getLoginClientBind returns false for accounts never bound.
        edit.putBoolean(LOGINFCLIENTBIND + account, true);
        edit.apply();
    }

    public static boolean getLoginClientBind(Context context, String account) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(LOGINFCLIENTBIND + account, false);
    }

    public static void saveLastTimeLoginUserId(Context context, String userId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SharePreHelper.LASTTIMELOGINUSER, userId);
        editor.apply();
    }

    public static String getLasttimeLoginUser(Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns DEFAULT_STRING_VALUE rather than an empty string when nothing was saved.
        return sp.getString(SharePreHelper.LASTTIMELOGINUSER, DEFAULT_STRING_VALUE);

    }

    /**
     * 获取当前APP版本号
     *
     * @param context
     * @return
     */
    public static String getCurrentVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Empty string until saveCurrentVersion has run.
        return sp.getString(SharePreHelper.CURRENT_VERSION, "");

    }

    /**
     * 保存当前APP版本号
     *
     * @param version
     * @param context
     */
    public static void saveCurrentVersion(Context context, String version) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SharePreHelper.CURRENT_VERSION, version);
        editor.apply();
    }

    public static void saveAutoSettingFlagToPreference(Context context, boolean flag) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(AUTO_SETTING, flag);
        editor.apply();
    }

    public static boolean getAutoSettingFlagFromPreference(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(AUTO_SETTING, false);
    }

    public static void saveLocalPresetNumberVersion(Context context, String version){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(LOCAL_PRESET_NUMBET_VERSION, version);
        editor.apply();
    }

    public static void clearLocalPresetNumberVersion(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // Removes the key so that getLocalPresetNumberVersion returns an empty string again.
        editor.remove(LOCAL_PRESET_NUMBET_VERSION);
        editor.apply();
    }

    public static String getLocalPresetNumberVersion(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(LOCAL_PRESET_NUMBET_VERSION, "");
    }

    public static boolean isOnlinePreviewEnabled(Context context){
        // Both the general switch and the mobile custom switch must be stored as true. A missing
        // key counts as false, so either one being absent disables the feature.
        return getGeneralConfig(context, "onlinePreview.enable", false)
                &&getGeneralConfig(context, "custom.mobile.onlinePreview", false);

    }

    public static boolean isWaterMarkEnable(Context context){
        // Same rule as isOnlinePreviewEnabled, using the watermark pair of keys.
        return getGeneralConfig(context, "watermark.enable", false)
                &&getGeneralConfig(context, "custom.mobile.watermark", false);

    }

    public static boolean isCheckNetwork(Context context){
        // A single switch that is false unless stored as the text true.
        return getGeneralConfig(context, "custom.network.checkEnabled", false);

    }

}
