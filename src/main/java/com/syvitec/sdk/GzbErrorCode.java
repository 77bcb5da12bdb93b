/*
 * Pairs each error with a string name and an int code, and resolves either one back to a constant
 * by scanning values() in declaration order, returning ERROR_REQUEST_FAILED when nothing matches.
 * Several codes and names repeat, so the first declared constant wins a lookup. Each constant also
 * holds mutable userId and description slots; because an enum constant is a single shared
 * instance, a value set by one caller is seen by every other holder of that constant until it is
 * overwritten.
 */
package com.syvitec.sdk;

/**
 * 错误码表格型枚举类.
 */
public enum GzbErrorCode {

    ERROR_BAD_REQUEST("bad_request", 400),
    ERROR_UNAUTHORIZED("unauthorized", 401),
    ERROR_FORBIDDEN("forbidden", 403),
    ERROR_NOT_FOUND("not_found", 404),
    ERROR_METHOD_NOT_ALLOWED("method_not_allowed", 405),
    ERROR_REQUEST_TIMEOUT("request_timeout", 408),
    /**
     * The name has a trailing space, so fromString("conflict") skips this entry and resolves to
     * ERROR_ACCOUNT_CONFLICT instead.
     */
    ERROR_CONFLICT("conflict ", 409),
    ERROR_AUTHENTICATION_TIMEOUT("authentication_timeout", 419),
    ERROR_INTERNAL_SERVER_ERROR("internal_server_error", 500),
    ERROR_NOT_IMPLEMENTED("not_implemented", 501),
    ERROR_SERVICE_UNAVAILABLE("service_unavailable", 503),
    ERROR_SERVER_TIMEOUT("server_timeout", 504),
    ERROR_ILLEGA_LARGUMENT("illegal_argument", 601),
    ERROR_POLICY_VIOLATION("policy_violation", 602),
    ERROR_NOT_ALLOWED("not_allowed", 603),
    ERROR_NOT_ACCEPTABLE("not_acceptable", 605),
    ERROR_RESOURCE_MODIFIED("resource_modified", 608),
    ERROR_RESOURCE_NOT_EXISTS("resource_not_exists", 612),
    ERROR_RESOURCE_EXISTS("resource_exists", 614),
    ERROR_AUTH_FAIL("authFail", 615),
    ERROR_SPACE_NOT_ENOUGH("space_not_enough", 630),
    ERROR_XMPP_POLICY("policy-violation", 902),
    ERROR_XMPP_NOT_FOUND("item-not-found", 903),
    ERROR_XMPP_NOT_ALLOWED("not-allowed", 904),
    ERROR_JSONRPC_ERROR("jsonRpcError", 1000),
    ERROR_GENERAL_ERROR("generalError", 1001),
    ERROR_ACCOUNT_CONFLICT("conflict", 1101),
    ERROR_NOT_AUTHORIZED("not-authorized", 1102),
    ERROR_ACCOUNT_REMOVED("userDeleted", 1103),
    ERROR_ACCOUNT_LIMITED("userStatusLimited", 1104),
    ERROR_COMPANY_REMOVED("companyDeleted", 1105),
    ERROR_COMPANY_LIMITED("companyStatusLimited", 1106),
    ERROR_RESOURCE_LIMITED("resourceLimited", 1107),
    ERROR_LICENSE_DISABLED("licenseDisabled", 1108),
    ERROR_CLIENT_VERSION_LIMITED("clientVersionLimited", 1109),
    ERROR_SERVER_UPGRADING("serverUpgrading", 1110),
    ERROR_PASSWORD_MODIFIED("passwordModified", 1111),
    ERROR_WEAK_PASSWORD("weakPassword", 1112),
    ERROR_LOGIN_IP_WHITE_LIMITER("loginIPWhiteLimiter", 1113),
    ERROR_CLIENT_LOGIN_COUNT_LIMITER("clientLoginCountLimiter", 1114),
    ERROR_UNKNOWN_POLICY_VIOLATION("unknownPolicyViolation", 1115),
    ERROR_CLIENT_BIND("clientBind", 1116),
    ERROR_SERVER_NOT_REACHABLE("serverNotReachable", 1010),
    ERROR_SERVER_NOT_RESPOND("serverNotRespond", 1011),
    ERROR_FILE_UPLOAD_FAILED("fileUploadFailed", 1013),
    ERROR_FILE_DOWNLOAD_FAILED("fileDownloadFailed", 1014),
    /**
     * Shares 401 with ERROR_UNAUTHORIZED, which is declared first, so fromInt(401) never returns
     * this constant; only fromString("fileInvalid") reaches it.
     */
    ERROR_FILE_INVALID("fileInvalid", 401),
    ERROR_LOGIN_FAILED("loginFailed", 1015),
    ERROR_NETWORK_NOT_CONNECT("networkNotConnect", 1016),
    ERROR_REQUEST_FAILED("requestFailed", 1017),
    ERROR_CONF_INTERNAL_SERVER("confInternalServerError", 1201),
    ERROR_CONF_NO_IDLE_RESOURCE("confNoIdleResource", 1202),
    ERROR_CONF_NO_IDLE_ROOM("confNoIdleRoom", 1203),
    ERROR_CONF_NO_PRIVILEGE("confNoPrivilege", 1204),
    ERROR_CONF_INVALID_PARAM("confInvalidParam", 1205),
    ERROR_CONF_USER_NOT_EXISTS("userNotExists", 1206),
    ERROR_CONF_LICENSE_LIMITED("licenseLimited", 1211),
    ERROR_CONTACT_FAILED("contactFailed", 1023),
    ERROR_CONTACT_EXIT_FAILED("contactExitFailed", 1024),
    ERROR_CONTACT_DEL_FAILED("contactDelFailed", 1025),
    ERROR_VERSION_UPDATE("versionUpdate", 1026),
    ERROR_DECRYPT_FAILED("decryptFail", 1027),
    ERROR_ACCOUNT_PASSWORD_INCORRECT("accountOrPwdIncorrect", 1028),
    ERROR_GET_TOKEN_FAIL("get_token_fail", 1029),
    ERROR_IS_FORCE_PWD_CHANGE("is_force_pwd_change", 1030),
    ERROR_KEEP_ALIVE_FAIL("keep_alive_fail", 1031),
    ERROR_GET_GENERALCONFIG_FAILED("getGeneralconfigFailed",1032),
    ERROR_LOGIN_FAIL_CLIENT_KEY_INVALID("DBClientKeyInvalid", 1033),
    ERROR_EOF_EXCEPTION("EOFException", 1034),
    /**
     * Shares 603 with ERROR_NOT_ALLOWED, so fromInt(603) yields ERROR_NOT_ALLOWED and this
     * constant is reachable only by name.
     */
    ERROR_LOCATION_REPORT_EVENT_STALE("report_event_stale", 603),
    ERROR_TOKEN_INVALID("token_invalid", 1035),
    KEEP_ALIVE_EXCEPTION("KeepAliveException",1037),


    // 自定义错误码
    ERROR_CODE_CUSTOM("custom",9999);


    /**
     * name and value are final and set once per constant, which is why the private setters below
     * have no body.
     */
    final String name;

    final int value;

    /**
     * description has no default, so getDescription returns null until setDescription is called,
     * and toString then prints description='null'.
     */
    String description;

    /**
     * 错误对应的用户ID.
     */
    private String userId;

    /**
     * 设置当前错误对应的错误用户
     * @param userId 设置的userId
     */
    public void setUserId(String userId) {
        // The id is stored on the shared constant, so the latest call for this code is what every
        // reader of getUserId sees.
        this.userId = userId;
    }

    /**
     * 获取当前错误对应的错误用户.
     * @return 当前错误对应的错误用户
     */
    public String getUserId() {
        return userId;
    }

    /**
     * 构造函数，给定字符串表示和错误码.
     * @param name 错误码名称
     * @param value 错误码值
     */
    GzbErrorCode(String name, int value) {
        this.name = name;
        this.value = value;
    }

    /**
     * 获取当前枚举Name值.
     * @return 当前枚举Name值
     */
    public String getName() {
        return this.name;
    }

    /**
     * 已废弃，不做任何操作.
     * @param name Name值
     */
    @Deprecated
    private void setName(String name) {

    }

    /**
     * 获取当前枚举Value值.
     * @return 当前枚举Value值
     */
    public int getValue() {
        return this.value;
    }

    /**
     * 已废弃，不做任何操作.
     * @param value Value值
     */
    @Deprecated
    private void setValue(int value) {

    }

    /**
     * 描述
     * @return 描述
     */
    public String getDescription() {
        return description;
    }

    /**
     * 描述
     * @param description 描述
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 根据String获取指定的枚举类型的实例.
     * @param name 要通过枚举获得的实例
     * @return 对应的枚举类型实例
     */
    public static GzbErrorCode fromString(String name) {
        for(GzbErrorCode errorCode : GzbErrorCode.values()){
            // equals is called on the constant's name, so a null argument simply matches nothing
            // and yields ERROR_REQUEST_FAILED; matching is case-sensitive.
            if(errorCode.getName().equals(name)){
                return errorCode;
            }
        }
        // An unmatched name maps to ERROR_REQUEST_FAILED (1017); for example fromString("timeout")
        // lands here because the declared name is "request_timeout".
        return ERROR_REQUEST_FAILED;
    }

    /**
     * 根据int获取指定的枚举类型的实例.
     * @param value 要通过枚举获得的实例
     * @return 对应的枚举类型实例
     */
    public static GzbErrorCode fromInt(int value) {
        for(GzbErrorCode errorCode : GzbErrorCode.values()){
            if(value == errorCode.getValue()){
                return errorCode;
            }
        }
        // An unknown code such as 402 likewise falls back to ERROR_REQUEST_FAILED, so callers
        // cannot tell an unmapped code from a real 1017.
        return ERROR_REQUEST_FAILED;
    }

    @Override
    public String toString() {
        // Prints the enum's own string name and numeric code plus the mutable description, not the
        // Java constant identifier.
        return "GzbErrorCode{" +
                "name='" + name + '\'' +
                ", value=" + value +
                ", description='" + description + '\'' +
                '}';
    }
}
