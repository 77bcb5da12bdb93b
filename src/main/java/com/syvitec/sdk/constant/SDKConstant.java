/*
 * Collects the fixed strings and integer codes that the SDK shares across services, intents,
 * preferences and status values. Most entries are compile-time literals, which javac inlines into
 * callers, so reading them never loads this class. APPLICATION_ID, and every ACTION_ and EXTRA_
 * string built from it, is computed once in the static initializer when the class first loads. The
 * application id lookup must therefore work before any of those derived fields is read.
 */
package com.syvitec.sdk.constant;

import com.syvitec.sdk.GzbSdk;

public class SDKConstant {

    /**
     * Both component names start with the PACKAGENAME value but are written out in full rather
     * than built from it.
     */
    public static final String COMPONENT_VOIP_SERVICE = "com.syvitec.sdk.voipservice";
    public static final String COMPONENT_IM_SERVICE = "com.syvitec.sdk.imservice";

    /**
     * Read once at class initialization and never refreshed, so the derived strings below keep the
     * first id the lookup returned.
     */
    public static final String APPLICATION_ID = GzbSdk.getApplicationId();
    /**
     * Each action is the application id plus a suffix, so an id of app.id gives
     * app.id.voipservice.register, scoping the action to the host application.
     */
    public static final String ACTION_VOIP_SERVICE_REGISTER = APPLICATION_ID + ".voipservice.register";
    public static final String ACTION_PJ_TIMER = APPLICATION_ID + ".PJ_TIMER";
    public static final String ACTION_INCOMING_CALL = APPLICATION_ID + ".voip.action.INCOMING_CALL";
    public static final String ACTION_INCOMING_CALL_EXT = APPLICATION_ID
            + ".voip.action.INCOMING_CALL_EXT";
    public static final String ACTION_INCONF_CALL_EXT = APPLICATION_ID + ".voip.action.INCONF_CALL_EXT";
    public static final String ACTION_PICKMEMBER = APPLICATION_ID + ".action.PICKMEMBER";
    public static final String ACTION_VOIP_REG_TIMER = APPLICATION_ID + ".REG_TIMER";
    public static final String ACTION_APPLY_SYNC_CONTACTS = APPLICATION_ID
            + ".localcontacts.APPLY_SYNC";

    /**
     * Extra keys get the same prefix, as app.id.entry and app.id.expires.
     */
    public static final String EXTRA_TIMER_ENTRY = APPLICATION_ID + ".entry";
    public static final String EXTRA_TIMER_EXPIRATION = APPLICATION_ID + ".expires";

    // Broadcast Receiver Handleset
    public static final int BC_HANDLESET_PRIORITY_1 = 1500;
    public static final int BC_HANDLESET_PRIORITY_2 = 2000;
    public static final int BC_HANDLESET_PRIORITY_3 = 3000;
    public static final int BC_HANDLESET_PRIORITY_4 = 4000;



    public static final String NOT_DISTURB_PREFIX = "not_disturb_";

    /**
     * Literals differ from the constant names: the HTTPS host keys hold outer_ip and inner_ip, so
     * trace usage by the constant, not the word https.
     */
    public static final String XMPP_PREF = "xmpp_pref";
    public static final String XMPP_USER_ID = "xmpp_user_id";
    public static final String XMPP_DOMAIN = "xmpp_domain";
    public static final String HTTPS_OUTER_HOST = "outer_ip";
    public static final String HTTPS_OUTER_PORT = "https_out_port";
    public static final String HTTPS_INNER_HOST = "inner_ip";
    public static final String HTTPS_INNER_PORT = "https_inner_port";

    public static final String PUSH_PREF = "push_pref";
    public static final String PUSH_URL = "push_url";
    public static final String PUSH_CONNECT = "push_connect";

    public static final String UNIQUE_ID = "unique_id";

    public static final String ORG_DCMAP_TAG = "OrgAnaly_DCMap_";
    public static final String ORG_MVCARD_TAG = "OrgAnaly_MVcard_";
    public static final String ORG_DLIST_TAG = "OrgAnaly_DList_";
    public static final String ORGANALY_TAG = "OrgAnaly_";

    public static final String SUBSCRIBE_BOTH = "both";
    public static final String SUBSCRIBE_DISABLED = "disabled";
    public static final String SUBSCRIBE_ENABLED = "enabled";

    /**
     * TENEMENT_STATUS_LOCK and STATUS_LOCKED both hold lock, so a status compared by value cannot
     * show which group it came from.
     */
    public static final String TENEMENT_STATUS_ACTIVE = "active";
    public static final String TENEMENT_STATUS_LOCK = "lock";
    public static final String TENEMENT_STATUS_EXPIRE = "expire";

    /**
     * Results run consecutively from 0 to 7, each distinct, so a new result can take 8 without a
     * clash.
     */
    public static final int MODIFY_PWD_RES_NULL = 0;
    public static final int MODIFY_PWD_RES_SUCC = 1;
    public static final int MODIFY_PWD_RES_ERROR = 2;
    public static final int MODIFY_PWD_ITEM_NOT_FOUND = 3;
    public static final int MODIFY_PWD_NOT_ALLOWED = 4;
    public static final int MODIFY_PWD_NOT_AUTHORIZED = 5;
    public static final int MODIFY_PWD_INTERNAL_SERVER_ERROR = 6;
    public static final int MODIFY_PWD_NOT_ACCEPTABLE = 7;

    /**
     * Eight hex digits after the hash, the alpha-first form that Android's Color.parseColor
     * accepts.
     */
    public static final String DEFAULT_THEME_COLOR_BLUE = "#FF008dd4";
    public static final String DEFAULT_THEME_COLOR_RED = "#FFA00000";
    public static final String THEME_CODE = "theme_code";
    public static final String THEME_COLOR = "theme_color";
    public static final String THEME_PREF = "theme_pref";


    /*
     * common attribute
     */
    public static final String STATUS_NORMAL = "normal";
    public static final String STATUS_INACTIVE = "inactive";
    public static final String STATUS_LOCKED = "lock";
    public static final String STATUS_DIMISSION = "dimission";

    public static final String ENCRYPT_TYPE_RAW = "raw";
    public static final String ENCRYPT_TYPE_AES = "aes";

    public static final String DEVICE_TOKEN = "device_token";

    public static final String PID = "pid";

    public static final String APP_PUBLIC_ACCOUNT = "App";
    public static final String PACKAGENAME = "com.syvitec.sdk";
    public static final String SYS_NOTIFY_PUBLIC_ACCOUNT = "systemnotify";


    //VoIP Service
    public static final String CALL_ID = "call_id";

    public static final String MSG_SOUND = "msg_sound";
    public static final String MSG_VIBRATE = "msg_vibrate";

    /**
     * A fully qualified class name kept as a string, so moving or renaming that class leaves this
     * value stale with no compile error.
     */
    public static final String SMACK_EXT_EXTENSIONSINITIALIZER = "com.syvitec.sdk.smack.ext.ExtensionsInitializer";
    /**
     * Ends with a space so that text added after it stays separated.
     */
    public static final String CONF_LOG = "[Conference Log] ";

    public static final String CUSTOMER_SERVICE = "customerservice";
    public static final String DATABASE_PROVIDER = ".provider.userdataprovider";
    /**
     * A fixed literal in UUID text form, so it is identical on every run and install.
     */
    public static final String FRIENDAPPLYID = "5ab1933d-5e7a-45a3-9ec8-6e7ae2aec517";
    public static final String LOGOUT_FLAG= "logout_flag";

    public static final String OPERATOR_JID = "operator_jid";
    public static final String OPERATOR_FROM = "operator_from";
}
