/*
 * Stores per-user settings and sync bookmarks in Android SharedPreferences, plus a few values
 * shared across processes. Most methods open the file named by the static fileName, which
 * createUserPref sets at login and clearUserPref blanks, so createUserPref has to run before any
 * of them for values to reach the current user's file. The XMPP, push, theme, call-id and per-jid
 * sound or vibrate methods go through MultiProcessSharePrefs on the fixed files "xmpp_pref",
 * "theme_pref" or "push_pref" instead, so fileName does not affect them. Sync points are kept as
 * raw strings, formatted date strings or longs, and do-not-disturb ids are normalized to full jids
 * whenever they are read.
 */
package com.syvitec.sdk.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DateTimeUtils;
import com.syvitec.utils.StringUtils2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Every member is static, so fileName is the only mutable state, and every caller in the process
 * sees the same user file.
 */
public class UserPreHelper {

    /**
     * Key of the history paging context; the getter falls back to "finished" when nothing has been
     * stored.
     */
    public static final String FETCH_HISTORY_CONTEXT = "last_fetch_history_context";
    public static final String FINISH_FETCH_HISTORY_MSG = "finish_fetch_history_msg";
    public static final String FINISH_FETCH_RECENT_MSG = "finish_fetch_recent_msg";
    /**
     * Key of a long timestamp used for recycling unread messages; it reads as 0 until it is first
     * saved.
     */
    public static final String RECYCLE_MESSAGES_TIMESTAMP = "recycle_messages_timestamp";
    public static final String RECYCLE_READED_MESSAGES_TIMESTAMP = "recycle_readed_messages_timestamp";
    public static final String IS_FIRST_USE = "isFirstUse";

    public static final String SYSCONTACT_VERSION = "syscontact_version";
    public static final String FRIENDAPPLY_TOP = "friendapply_top";

    /** 手机通话提示 */
    public static final String NEED_PHONE_TIP = "need_phone_tips";

    /** 拨号盘显隐控制 */
    public static final String DIALPAD_STATUS = "dialpad_status";

    public static final String GET_CHATROOMS_TIME = "get_chatrooms_time";

    /** 删除那些未使用的vCard时的时间戳 */
    private static final String DEL_UNNECESSARY_VCARD_TIMESTAMP = "del_unnecessary_vcard_timestamp";

    /** 聊天室勿扰标志preferences key */
    public static final String CHATROOM_DO_NOT_DISTURB = "chatroom_do_not_disturb";

    /**
     * Key of the login token, the one value in this class written with commit rather than apply.
     */
    public static final String TOKEN_PREFERENCE = "token";

    public static final String PREFERENCE_KEY_NEW_MESSAGE_HAS_SOUND = "preference_key_new_message_has_sound";

    public static final String NOT_DISTURB_PREFIX = "not_disturb_";

    public static final String PREFERENCE_KEY_NEW_MESSAGE_HAS_VIBRATE = "preference_key_new_message_has_vibrate";

    public static final String PREFERENCE_KEY_DIAL_TONE = "preference_key_dial_tone";

    public static final String PREFERENCE_KEY_AUTO_ANSWER = "preference_key_auto_answer";

    public static final String PREFERENCE_KEY_SYNC_LOCAL_CONTACTS = "preference_key_sync_local_contacts";

    public static final String PREFERENCE_KEY_SYNC_LOCAL_CALL_LOGS = "preference_key_sync_local_call_logs";

    public static final String SHOW_MSG_DIGEST = "show_msg_digest";

    /** 服务器和本地的时间差 */
    public static final String TIME_OFFSET = "time_offset";

    /** 当前登录用户的偏好文件名 */
    private static String fileName;

    public static final String TOPCONTACT_VERSION = "topcontact_version";

    /**
     * Prefixed to an XMPP server name to form one remind-me service id key per server.
     */
    public static final String REMIND_PREFIX = "remind_";

    private static final String TAG = "UserPreHelper";

    public static final String CONFCONTROL_TIPS = "confcontrol_tips";

    /**
     * Only the first call after process start or after clearUserPref takes effect. While fileName
     * is non-empty, a different userDataIdentification is logged but ignored, so switching users
     * requires clearUserPref first. The getSharedPreferences call opens or creates the file
     * straight away and discards the returned instance.
     */
    public static void createUserPref(final Context context, String userDataIdentification) {
        Logger.d(TAG, "Login process, createUserPref called. fileName: " + fileName + " , userDataIdentification: "
                + userDataIdentification);
        if (TextUtils.isEmpty(fileName)) {
            fileName = userDataIdentification;
            context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            Logger.d(TAG, "fileName: " + fileName);
        }
    }

    /**
     * Sets fileName to an empty string rather than null; TextUtils.isEmpty treats both the same,
     * so the next createUserPref can set the new name.
     */
    public static void clearUserPref() {
        fileName = "";
    }

    /**
     * Uses commit, which writes to disk synchronously before returning, unlike the apply calls
     * elsewhere. Its boolean result is not checked.
     */
    public static void saveToken(Context context, String token) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(TOKEN_PREFERENCE, token);
        editor.commit();
    }

    /**
     * Returns an empty string when no token was saved for the current user file.
     */
    public static String getToken(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getString(TOKEN_PREFERENCE, "");
    }

    /**
     * Stores the stamp exactly as the caller passes it. The getter returns "" until the first
     * save, which callers can treat as "no earlier fetch".
     */
    public static void saveLastFetchRecentMsgStamp(Context context, String stamp) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("last_fetch_recent_msg_stamp", stamp);
        editor.apply();
    }

    public static String getLastFetchRecentMsgStamp(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getString("last_fetch_recent_msg_stamp", "");
    }

    public static void saveFetchHistoryMsgContext(Context context, String historyContext) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(FETCH_HISTORY_CONTEXT, historyContext);
        editor.apply();
    }

    /**
     * Defaults to "finished" rather than "", so a user file that has never been written reads as
     * having no pending history page.
     */
    public static String getFetchHistoryMsgContext(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getString(FETCH_HISTORY_CONTEXT, "finished");
    }

    /**
     * Defaults to false, so recent-message fetching counts as unfinished until
     * saveIsFinishFetchRecentMsg(context, true) is called.
     */
    public static boolean isFinishFetchRecentMsg(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getBoolean(FINISH_FETCH_RECENT_MSG, false);
    }

    public static void saveIsFinishFetchRecentMsg(Context context, boolean isFinished) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(FINISH_FETCH_RECENT_MSG, isFinished);
        editor.apply();
    }

    /**
     * Turns the Date into a string with the formatter returned by
     * DateTimeUtils.slashMillisFormat.get() and stores the string. The matching getter returns
     * that text, or "" if none was saved, so any parsing must use the same pattern.
     */
    public static void saveLastFetchVcardStamp(Context context, Date date) {

        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        String stamp = DateTimeUtils.slashMillisFormat.get().format(date);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_fetch_vcard_stamp", stamp);
        editor.apply();
    }

    public static String getLastFetchVcardStamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preferences.getString("last_fetch_vcard_stamp", "");
    }

    public static void saveIsNeedToUpdateAllVCards(Context context, boolean isUpdate) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("is_need_to_fetch_all_vcard", isUpdate);
        editor.apply();
    }

    /**
     * Defaults to true, so a new user file requests a full vCard fetch until
     * saveIsNeedToUpdateAllVCards(context, false) is stored.
     */
    public static boolean isNeedToUpdateAllVCards(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preferences.getBoolean("is_need_to_fetch_all_vcard", true);
    }

    public static void saveRecycleUnReadMessageTimestamp(Context context, long timestamp) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong(RECYCLE_MESSAGES_TIMESTAMP, timestamp);
        editor.apply();
    }

    /**
     * Returns 0 when never saved, which is earlier than any real epoch-millisecond timestamp.
     */
    public static long getRecycleUnReadMessageTimestamp(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getLong(RECYCLE_MESSAGES_TIMESTAMP, 0);
    }

    public static void saveRecycleReadedMessageTimestamp(Context context, long timestamp){
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong(RECYCLE_READED_MESSAGES_TIMESTAMP, timestamp);
        editor.apply();
    }

    public static long getRecycleReadedMessageTimestamp(Context context){
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getLong(RECYCLE_READED_MESSAGES_TIMESTAMP, 0);
    }

    /**
     * Sound and vibrate flags are stored per jid in the shared "xmpp_pref" file through
     * MultiProcessSharePrefs, not in the per-user file, so clearUserPref does not affect them.
     */
    public static void saveNewMsgHasSound(Context context, @NonNull String jid, boolean hasSound) {
        MultiProcessSharePrefs multiProcSharePrefs = new MultiProcessSharePrefs(context, "xmpp_pref");
        multiProcSharePrefs.saveNewMsgHasSound(jid, hasSound);  
    }

    public static boolean getNewMsgHasSound(Context context, @NonNull String jid) {
        MultiProcessSharePrefs multiProcSharePrefs = new MultiProcessSharePrefs(context, "xmpp_pref");
        return multiProcSharePrefs.getNewMsgHasSound(jid);  
    }

    public static void saveNewMsgHasVibrate(Context context, @NonNull String jid, boolean hasVibrate) {
        MultiProcessSharePrefs multiProcSharePrefs = new MultiProcessSharePrefs(context, "xmpp_pref");
        multiProcSharePrefs.saveNewMsgHasVibrate(jid, hasVibrate);  
    }

    public static boolean getNewMsgHasVibrate(Context context, @NonNull String jid) {
        MultiProcessSharePrefs multiProcSharePrefs = new MultiProcessSharePrefs(context, "xmpp_pref");
        return multiProcSharePrefs.getNewMsgHasVibrate(jid);  
    }

    public static void saveDialToneEnable(Context context, boolean isEnable) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREFERENCE_KEY_DIAL_TONE, isEnable);
        editor.apply();
    }

    /**
     * Reads only the stored flag, default true, with no check of the device ringer mode.
     */
    public static boolean isDailToneEnable(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getBoolean(PREFERENCE_KEY_DIAL_TONE, true);
    }

    /**
     * Returns true only when the stored dial-tone flag, default true, is set and the ringer mode
     * is RINGER_MODE_NORMAL. For example, a flag of true with the phone in vibrate or silent mode
     * gives false. The AudioManager is taken from the application context.
     */
    public static boolean isDailToneConditionToSystemConf(Context context) {
        boolean isEnableSetting = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean
                (PREFERENCE_KEY_DIAL_TONE,true);
        AudioManager audio = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return isEnableSetting && ((audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL));
    }

    public static void saveAutoAnswerEnable(Context context, boolean isEnable) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREFERENCE_KEY_AUTO_ANSWER, isEnable);
        editor.apply();
    }

    /**
     * Defaults to true when the key is absent.
     */
    public static boolean isAutoAnswerEnable(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getBoolean(PREFERENCE_KEY_AUTO_ANSWER, true);
    }

    public static void saveSyncLocalContactsEnable(Context context, boolean isEnable) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREFERENCE_KEY_SYNC_LOCAL_CONTACTS, isEnable);
        editor.apply();
    }

    /**
     * Syncing local contacts defaults to true, while call-log syncing below defaults to false.
     */
    public static boolean isSyncLocalContactsEnable(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getBoolean(PREFERENCE_KEY_SYNC_LOCAL_CONTACTS, true);
    }

    public static void saveSyncLocalCallLogsEnable(Context context, boolean isEnable) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PREFERENCE_KEY_SYNC_LOCAL_CALL_LOGS, isEnable);
        editor.apply();
    }

    public static boolean isSyncLocalCallLogsEnable(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getBoolean(PREFERENCE_KEY_SYNC_LOCAL_CALL_LOGS, false);
    }

    public static void setShowMsgDigest(Context context, boolean isShow) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(SHOW_MSG_DIGEST, isShow);
        editor.apply();
    }

    public static boolean getShowMsgDigest(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getBoolean(SHOW_MSG_DIGEST, true);
    }

    /**
     * Checks membership in the normalized set from getDndIdsFromPreferences. A bare chat room id
     * stored earlier therefore matches only in its converted full-jid form.
     */
    public static boolean getNotDisturbFlagFromPreferece(Context context, String prefix, String jidOrGroupId) {
        return getDndIdsFromPreferences(context).contains(jidOrGroupId);
    }

    /**
     * Reads the normalized id set, copies it into a fresh HashSet, adds the id when isReceiveMsg
     * is true and removes it otherwise, then writes the whole set back under
     * CHATROOM_DO_NOT_DISTURB. Adding an id that is already present, or removing one that is
     * absent, leaves the set unchanged. Because the read normalizes, any save also stores the
     * converted ids.
     */
    public static void saveNotDisturbFlagToPreferece(Context context, String prefix, String jidOrGroupId, boolean isReceiveMsg) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        Set<String> set = new HashSet<>(getDndIdsFromPreferences(context));
        if (isReceiveMsg) {
            set.add(jidOrGroupId);
        }
        else {
            set.remove(jidOrGroupId);
        }
        SharedPreferences.Editor editor = preference.edit();
        editor.putStringSet(CHATROOM_DO_NOT_DISTURB, set);
        editor.apply();
        Logger.d(TAG, "saveNotDisturbFlagToPreferece:" + set);
    }

    /**
     * Returns a new mutable set on every call. The conversion below does not write back to
     * preferences; the converted form is stored only on the next saveNotDisturbFlagToPreferece.
     */
    public static Set<String> getDndIdsFromPreferences(Context context) {
        Set<String> set = new HashSet<>();
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Copies the stored set, because Android does not allow the instance returned by
        // getStringSet to be modified. When the key is absent, the empty default is copied.
        set = new HashSet<>(preference.getStringSet(CHATROOM_DO_NOT_DISTURB, set));
        // 遍历副本，以便在遍历时把不带域名的旧id转换为完整jid
        Iterator<String> iterator = new HashSet<>(set).iterator();
        // Removing from set while iterating set itself would throw
        // ConcurrentModificationException; iterating a separate copy avoids that. For example,
        // {"abc_room", "bob", "carol@host"} becomes {generateJid("abc_room", CHATROOM),
        // "carol@host"}: bare ids are dropped, and only those containing "_room" are re-added as
        // chat room jids.
        while (iterator.hasNext()) {
            String jidOrGroupId = iterator.next();
            int position = jidOrGroupId.indexOf('@');
            if (position < 0) {
                set.remove(jidOrGroupId);
                if (jidOrGroupId.contains("_room")) {
                    jidOrGroupId = GzbIdUtils.generateJid(jidOrGroupId, GzbIdType.CHATROOM);
                    set.add(jidOrGroupId);
                }
            }
        }
        return set;
    }

    /**
     * The theme color lives in the shared "theme_pref" file, so it is the same for every user on
     * the device.
     */
    public static int getThemeColorFromPreferece(Context context) {
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "theme_pref");
        return sharedPref.getThemeColorFromPreference();
    }

    public static void saveThemeColorToPreferece(Context context, @NonNull int theme) {
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "theme_pref");
        sharedPref.saveThemeColorToPreference(theme);
    }

    /**
     * Stores the offset as given. The getter returns 0 when none is saved, so adjusted times match
     * local times until the first save.
     */
    public static void saveTimeOffsetToPreference(Context context, long timeOffset) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong(TIME_OFFSET, timeOffset);
        editor.apply();
    }

    public static long getTimeOffset(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getLong(TIME_OFFSET, 0);
    }

    /**
     * Stores the date under GET_CHATROOMS_TIME with the same slashMillisFormat formatter used for
     * the vCard stamp; the getter returns "" when unset.
     */
    public static void setLastLocalTimeStamp(Context context, Date d) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        String stamp = DateTimeUtils.slashMillisFormat.get().format(d);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(GET_CHATROOMS_TIME, stamp);
        editor.apply();
    }

    public static String getLastLocalTimeStamp(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getString(GET_CHATROOMS_TIME, "");
    }

    /**
     * Long timestamp of the last vCard cleanup; the getter returns 0 until it is first saved.
     */
    public static void saveDelUnnessceryVCardsTimestamp(Context context, long t) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong(DEL_UNNECESSARY_VCARD_TIMESTAMP, t);
        editor.apply();
    }

    public static long getDelUnnVCardsTimestamp(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getLong(DEL_UNNECESSARY_VCARD_TIMESTAMP, 0);
    }

    /**
     * Builds a new SimpleDateFormat on each call with pattern "yyyy/MM/dd HH:mm:ss:SSS" and
     * Locale.ENGLISH, so no formatter instance is shared across threads. Milliseconds follow a
     * colon; 9:05:03.042 becomes "09:05:03:042" after the date part.
     */
    public static void setLastGetFriendApplyStamp(Context context, Date d) {
        SimpleDateFormat slashDateTimeMillsFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS", Locale.ENGLISH);
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        String stamp = slashDateTimeMillsFormat.format(d);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_get_apply_stamp", stamp);
        editor.apply();
    }

    public static String getLastGetFriendApplyStamp(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getString("last_get_apply_stamp", "");
    }

    /**
     * Defaults to true, so a user file that has never been written counts as a first use.
     */
    public static boolean getFirstUseFromPreference(Context context){
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getBoolean(IS_FIRST_USE, true);
    }

    public static void  saveFirstUseToPreference(Context context, boolean isFirstUse){
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(IS_FIRST_USE, isFirstUse);
        editor.apply();
    }

    /**
     * Uses the jid itself as the key, with no prefix. It shares the key space with the md5 keys of
     * saveAlreadyViewLargeFlag and writes the same key as saveTopContactFlagToPreference.
     */
    public static void setTopContactToPreference(Context context, String jid, boolean isTopContact){
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(jid, isTopContact);
        editor.apply();
    }

    /**
     * getBoolean throws ClassCastException if the raw jid key holds a value of another type. That
     * exception is printed and false is returned, as it is for an absent key.
     */
    public static boolean getTopContactFromPreference(Context context, String jid){
        boolean ret = false;
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        try {
            ret = preference.getBoolean(jid, false);
        } catch (ClassCastException castException) {
            castException.printStackTrace();
        }
        return ret;
    }

    /**
     * The XMPP domain and user id are kept in "xmpp_pref", so they are readable regardless of
     * fileName.
     */
    public static String getXmppDomainFromPreference(Context context){
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        return sharedPref.getXmppDomainFromPreference();
    }

    public static void saveXmppDomainToPreference(Context context, @NonNull String xmppDomain){
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        sharedPref.saveXmppDomainToPreference(xmppDomain);
    }

    public static String getXmppUserIdFromPreference(Context context){
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        return sharedPref.getXmppUserIdFromPreference();
    }

    public static void saveXmppUserIdToPreference(Context context, @NonNull String xmppUserId){
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        sharedPref.saveXmppUserIdToPreference(xmppUserId);
    }

    /**
     * The key is REMIND_PREFIX plus the server, so server "srv1" is stored under "remind_srv1".
     * The getter returns "" for a server with no saved id.
     */
    public static void saveRemindMeIdToPreference(Context context, @NonNull String xmppServer, @NonNull String serviceId) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(REMIND_PREFIX + xmppServer, serviceId);
        editor.apply();
    }

    public static String getRemindMeIdFromPreference(Context context, @NonNull String xmppServer) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getString(REMIND_PREFIX + xmppServer, "");
    }

    /**
     * Returns "" until a version is saved, and again after the user file changes.
     */
    public static String getTopContactVersionFromPreference(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getString(TOPCONTACT_VERSION, "");
    }

    public static void saveTopContactVersionToPreference(Context context, String version) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(TOPCONTACT_VERSION, version);
        editor.apply();
    }

    /**
     * Writes the same raw jid key as setTopContactToPreference, so the two setter and getter pairs
     * read and write the same flags.
     */
    public static void saveTopContactFlagToPreference(Context context, String jid, boolean isTopContact){
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(jid, isTopContact);
        editor.apply();
    }

    /**
     * Like getTopContactFromPreference, it falls back to false on a missing key or a non-boolean
     * stored value.
     */
    public static boolean getTopContactFlagFromPreference(Context context, String jid){
        boolean ret = false;
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        try {
            ret = preference.getBoolean(jid, false);
        }
        catch (ClassCastException castException) {
            castException.printStackTrace();
        }
        return ret;
    }

    public static void saveSysContactVersion(Context context, String version) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(SYSCONTACT_VERSION, version);
        editor.apply();
    }

    public static String getSysContactVersion(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getString(SYSCONTACT_VERSION, "");
    }

    /**
     * Removes the key rather than storing an empty value; getSysContactVersion then returns its
     * default "".
     */
    public static void clearSysContactVersion(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.remove(SYSCONTACT_VERSION);
        editor.apply();
    }

    /**
     * Defaults to true when no flag has been saved.
     */
    public static boolean getConfControlFlag(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(fileName,Context.MODE_PRIVATE);
        return preferences.getBoolean(CONFCONTROL_TIPS,true);
    }

    public static void saveConfControlFlagPreferece(Context context, boolean flag){
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(CONFCONTROL_TIPS, flag);
        editor.apply();
    }

    /**
     * The push token is saved per server in "xmpp_pref"; the key layout is left to
     * MultiProcessSharePrefs.
     */
    public static void savePushTokenToPreference(Context context, @NonNull String server, @NonNull String apnToken) {

        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        sharedPref.savePushTokenToPreference(server, apnToken);
    }

    /**
     * The state key is the server plus "_token_state", so "srv1" becomes "srv1_token_state".
     * markPushTokenNew, markPushTokenOld and getPushTokenState all build the same key, so they act
     * on one entry per server.
     */
    public static void markPushTokenNew(Context context, @NonNull String server){
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        sharedPref.markPushTokenNew(server + "_token_state");
    }

    public static void markPushTokenOld(Context context, @NonNull String server){
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        sharedPref.markPushTokenOld(server + "_token_state");
    }

    public static String getPushTokenState(Context context, @NonNull String server){
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        return sharedPref.getPushTokenState(server + "_token_state");
    }

    public static String getPushTokenFromPreference(Context context, @NonNull String server) {
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        return sharedPref.getPushTokenFromPreference(server);
    }

    /**
     * One push URL per device, kept in "xmpp_pref" with no per-server key.
     */
    public static void savePushUrlToPreference(Context context, @NonNull String apnUrl){
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        sharedPref.savePushUrlToPreference(apnUrl);
    }

    public static String getPushUrlFromPreference(Context context){
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        return sharedPref.getPushUrlFromPreference();
    }

    /**
     * The pid is stored in "xmpp_pref", alongside the push URL and tokens.
     */
    public static void savePidToPreference(Context context, @NonNull int apnPid){
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        sharedPref.savePidToPreference(apnPid);
    }

    public static int getPidFromPreference(Context context){
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        return sharedPref.getPidFromPreference();
    }

    public static boolean isNeedToShowPhoneTip(Context context) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return false; 
    }

    public static void setNeedToShowPhoneTip(Context context, boolean isNeedTip) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(NEED_PHONE_TIP, isNeedTip);
        editor.apply();
    }

    /**
     * Defaults to true, so the dial pad starts shown until setDialpadStatus(context, false) is
     * saved.
     */
    public static boolean getDialpadStatus(Context context){
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getBoolean(DIALPAD_STATUS, true);
    }

    public static void setDialpadStatus(Context context, boolean isShow) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(DIALPAD_STATUS, isShow);
        editor.apply();
    }

    /**
     * The call id lives in "xmpp_pref", so it does not depend on fileName being set.
     */
    public static void saveCallIdToPreference(Context context, @NonNull String callId){
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        sharedPref.saveCallIdToPreference(callId);
    }

    public static String getCallIdFromPreference(Context context){
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        return sharedPref.getCallIdFromPreference();
    }

    /**
     * Defaults to false when the key is absent.
     */
    public static boolean getFriendApplyTop(Context context){
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getBoolean(FRIENDAPPLY_TOP, false);
    }

    public static void setFriendApplyTop(Context context, boolean isTdfa) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(FRIENDAPPLY_TOP, isTdfa);
        editor.apply();
    }

    /**
     * Reads from "push_pref", a separate file from the "xmpp_pref" push entries.
     */
    public static String getDeviceTokenFromPreference(Context context) {
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "push_pref");
        return sharedPref.getDeviceTokenFromPreference();
    }

    /**
     * Builds the stored value as StringUtils2.getDeviceId(), a hyphen, then deviceId with every
     * dot replaced by an underscore. replaceAll takes a regex, so "\\." matches a literal dot; a
     * generated id "X" with deviceId "a.b.c" gives "X-a_b_c".
     */
    public static void saveDeviceTokenToPreference(Context context, @NonNull String deviceId) {
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "push_pref");
        String generationID = StringUtils2.getDeviceId();
        String deviceToken = generationID + "-" + deviceId.replaceAll("\\.", "_");
        sharedPref.saveDeviceTokenToPreference(deviceToken);
    }

    /**
     * The reconnect flag is kept per server in "xmpp_pref", so every process that opens that file
     * reads the same value.
     */
    public static boolean isNeedReconnect(Context context, @NonNull String xmppServer){
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        return sharedPref.isNeedReconnect(xmppServer);
    }

    public static void saveIsNeedReconnect(Context context, @NonNull String xmppServer, boolean isNeedReconnect){
        MultiProcessSharePrefs sharedPref = new MultiProcessSharePrefs(context, "xmpp_pref");
        sharedPref.saveIsNeedReconnect(xmppServer, isNeedReconnect);
    }

    /**
     * Uses the md5 string directly as a key in the user file, in the same key space as the raw jid
     * keys. The getter returns false for an md5 that was never saved.
     */
    public static void saveAlreadyViewLargeFlag(Context context, String md5, boolean viewFlag) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(md5, viewFlag);
        editor.apply();
    }

    public static boolean getAlreadyViewLargeFlag(Context context, String md5){
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getBoolean(md5, false);
    }

    /**
     * Combined with a caller-supplied position to give one version key per position, for example
     * "language_update_version_" plus "2".
     */
    public static final String LANGUAGE_UPDATE_VERSION = "language_update_version_";

    public static void saveLanguageConfigVersion(Context context, String position, String version) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(LANGUAGE_UPDATE_VERSION + position, version);
        editor.apply();
    }

    /**
     * A null or empty position returns "" at once, without opening the preferences file.
     */
    public static String getLanguageConfigVersion(Context context, String position) {
        if (TextUtils.isEmpty(position)) {
            return "";
        }

        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getString(LANGUAGE_UPDATE_VERSION + position, "");
    }


    private static final String MAIN_TAB = "main_tab_";

    /**
     * The key is MAIN_TAB plus position, and the getter returns "" when no tab is stored for that
     * position. There is no empty-position check here.
     */
    public static String getMainTab(Context context, String position) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preference.getString(MAIN_TAB + position, "");
    }

    public static void saveMainTab(Context context, String position, String tab) {
        SharedPreferences preference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(MAIN_TAB + position, tab);
        editor.apply();
    }
}
