/*
 * Defines the string ids under which translated texts are stored. There are fixed ids for personal
 * and tenement vCard fields, plus builders that append an entity's own id to a prefix so that each
 * organization, public account or app gets its own keys. The builders only join strings, so a null
 * part becomes the text "null".
 */
package com.syvitec.sdk.lang;

public class LangEntityIdHelper {
    public static final String VCARD_PERSONAL_NAME = "vcard.personal.name";
    public static final String VCARD_PERSONAL_EN_NAME = "vcard.personal.englishName";
    public static final String VCARD_PERSONAL_GENDER = "vcard.personal.gender";
    public static final String VCARD_PERSONAL_AVATAR = "vcard.personal.avatar";
    public static final String VCARD_PERSONAL_MOBILE = "vcard.personal.mobile";
    public static final String VCARD_PERSONAL_BIRTHDAY = "vcard.personal.birthday";
    public static final String VCARD_PERSONAL_EMAIL = "vcard.personal.email";
    public static final String VCARD_PERSONAL_SIGNATURE = "vcard.personal.signature";
    public static final String VCARD_PERSONAL_FULL_PY = "vcard.personal.full_py";
    public static final String VCARD_PERSONAL_SHORT_PY = "vcard.personal.short_py";
    public static final String ORG_NAME = "org.tenement.name";

    /**
     * Joins the prefix and the id with a dot; for example, orgId "42" gives
     * "org.tenement.name.42".
     */
    public static String getOrgNameId(String orgId) {
        return ORG_NAME + "." + orgId;
    }

    public static final String ORG_SHORT_NAME = "org.tenement.shortName";

    public static String getOrgShortNameId(String orgId) {
        return ORG_SHORT_NAME + "." + orgId;
    }

    public static final String PUBLIC_ACCOUNT_NAME = "publicAccount.name";

    public static String getPublicAccountNameId(String accountId) {
        return PUBLIC_ACCOUNT_NAME + "." + accountId;
    }

    public static final String APP_NAME = "app.name";

    public static String getAppNameId(String appId) {
        return APP_NAME + "." + appId;
    }

    public static final String APP_SESSION_EXT_ITEM_NAME = "app.sessionExtItem.name";

    /**
     * Uses the same dot-joined form as the app name id but under the session extension item
     * prefix; for example, "9" gives "app.sessionExtItem.name.9".
     */
    public static String getAppSessionExtItemNameId(String appId) {
        return APP_SESSION_EXT_ITEM_NAME + "." + appId;
    }

    public static final String APP_MSG_EXT_ITEM_NAME = "app.msgExtItem.name";

    public static String getAppMsgExtItemNameId(String appId) {
        return APP_MSG_EXT_ITEM_NAME + "." + appId;
    }

    public static final String VCARD_PERSONAL_STATUS = "vcard.personal.status";
    public static final String VCARD_PERSONAL_CUSTOMID = "vcard.personal.customId";

    public static final String VCARD_TENEMENT_ORGUNIT = "vcard.tenement.orgunit";
    public static final String VCARD_TENEMENT_ORG = "vcard.tenement.org";
    public static final String VCARD_TENEMENT_JOB_NUM = "vcard.tenement.jobNumber";
    public static final String VCARD_TENEMENT_POSITION = "vcard.tenement.position";
    public static final String VCARD_TENEMENT_EXT = "vcard.tenement.ext";
    public static final String VCARD_TENEMENT_EXT_TEL = "vcard.tenement.extTelephone";

    /**
     * Unlike the other builders, this joins the tenement id and the key with an underscore after
     * the dot; for example, tenement "t1" and key "dept" give "vcard.tenement.ext.t1_dept".
     */
    public static String getTenementExtId(String tenementId, String key) {
        return VCARD_TENEMENT_EXT + "." + tenementId + "_" + key;
    }
}
