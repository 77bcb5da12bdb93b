/*
 * Declares the Retrofit endpoints and the fastjson-mapped data classes of a JSON-RPC client. Each
 * nested service interface pairs one HTTP call with its own request meta, params, result and error
 * classes. A caller fills a params object and wraps it in the matching meta, which adds the fixed
 * RPC method name, then passes the meta to the service method. Most endpoints send the meta as the
 * jsonStr query value of a GET, reportEvent sends it as a POST body, and getCorpCode takes only a
 * plain corpCode query. JsonRpcRequest can turn any meta into a version 2.0 envelope, and
 * JsonRpcResponse brings back either a typed result or a BaseRpcError subclass.
 */
package com.syvitec.sdk.http.retrofit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Declares no methods of its own and serves as a namespace: the nested interfaces carry the
 * endpoints. The shared types at the end are used by every endpoint except GetCorpCodeApisService.
 */
public interface GzbApisService {

    /**
     * 设备上报事件
     */
    interface ReportEventApisService {
        @POST("jsonrpc")
        Call<JsonRpcResponse<ReportEventResult, ReportEventError>> reportEvent(@GzbJsonQuery @Body ReportEventMeta eventMeta);


        class ReportEventMeta implements IRpcRequestMeta<ReportEventParams> {

            /**
             * Takes the current epoch milliseconds as text and drops the first four characters.
             * For a 13-digit value such as 1234567890123 this leaves the last nine digits,
             * 567890123. The value is fixed when the meta is constructed, so one meta reused for
             * several calls sends the same id each time.
             */
            private String id = String.valueOf(System.currentTimeMillis()).substring(4);
            /**
             * Stored exactly as passed. The constructor accepts null, in which case getParams
             * returns null.
             */
            private ReportEventParams mParams;

            public ReportEventMeta(ReportEventParams mParams) {
                this.mParams = mParams;
            }

            /**
             * Names the JSON key of this getter explicitly. The other metas in this file have no
             * such annotations, so if fastjson serialized them directly it would use the bean
             * names params and rpcMethod.
             */
            @JSONField(name = "params")
            @Override
            public ReportEventParams getParams() {
                return mParams;
            }

            @JSONField(name = "id")
            public String getId() {
                return id;
            }

            @JSONField(name = "method")
            @Override
            public String getRpcMethod() {
                // Fixed RPC method name for this meta. The metas differ only in this string and
                // their params type, so the string must match the name the server expects.
                return "callback.reportEvent";
            }

        }

        /**
         * Both fields are Strings, so anything the caller puts in items is sent as a single JSON
         * string value, never as a nested array or object.
         */
        class ReportEventParams implements IRpcParams {

            private String mEventType;
            private String mItems;

            @JSONField(name = "eventType")
            public String getEventType() {
                return mEventType;
            }

            @JSONField(name = "eventType")
            public void setEventType(String eventType) {
                mEventType = eventType;
            }

            @JSONField(name = "items")
            public String getItems() {
                return mItems;
            }

            @JSONField(name = "items")
            public void setItems(String items) {
                mItems = items;
            }

        }

        /**
         * Empty subclass: code and messages come from BaseRpcError, and the distinct type only
         * fixes the ERROR type argument of JsonRpcResponse for this endpoint.
         */
        class ReportEventError extends BaseRpcError {

        }

        /**
         * The result carries its own id string, separate from the int id on the JsonRpcResponse
         * envelope.
         */
        class ReportEventResult implements IRpcResult {
            private String mResult;
            private String id;

            @JSONField(name = "result")
            public String getResult() {
                return mResult;
            }

            @JSONField(name = "result")
            public void setResult(String result) {
                mResult = result;
            }

            @JSONField(name = "id")
            public String getId() {
                return id;
            }

            @JSONField(name = "id")
            public void setId(String id) {
                this.id = id;
            }
        }

    }


    interface GetTokenApisService {
        /**
         * Uses the same jsonrpc path as reportEvent but as a GET. The meta is the value of the
         * jsonStr query, so Retrofit converts it through a string converter rather than a body
         * converter, and the resulting text is URL-encoded into the query string.
         */
        @GET("jsonrpc")
        Call<JsonRpcResponse<GetTokenResult, GetTokenError>> getToken(@GzbJsonQuery @Query("jsonStr") GetTokenMeta tokenMeta);


        class GetTokenMeta implements IRpcRequestMeta<GetTokenParams> {
            private GetTokenParams mParams;

            public GetTokenMeta(GetTokenParams mParams) {
                this.mParams = mParams;
            }

            @Override
            public GetTokenParams getParams() {
                return mParams;
            }

            @Override
            public String getRpcMethod() {
                return "auth.getToken";
            }
        }

        /**
         * Both values are plain Strings that are serialized under grantType and refreshToken.
         * Fields left unset stay null, and fastjson leaves null values out by default.
         */
        class GetTokenParams implements IRpcParams {

            private String mGrantType;
            private String mRefreshToken;

            @JSONField(name = "refreshToken")
            public String getRefreshToken() {
                return mRefreshToken;
            }

            @JSONField(name = "refreshToken")
            public void setRefreshToken(String refreshToken) {
                mRefreshToken = refreshToken;
            }

            @JSONField(name = "grantType")
            public String getGrantType() {
                return mGrantType;
            }

            @JSONField(name = "grantType")
            public void setGrantType(String grantType) {
                mGrantType = grantType;
            }


        }

        class GetTokenError extends BaseRpcError {

        }

        /**
         * Every field is a String, so a caller that needs deadline or timeOut as a number has to
         * parse it.
         */
        class GetTokenResult implements IRpcResult {
            private String accessToken;
            private String deadline;
            private String refreshToken;
            private String timeOut;

            @JSONField(name = "accessToken")
            public String getAccessToken() {
                return accessToken;
            }

            @JSONField(name = "accessToken")
            public void setAccessToken(String accessToken) {
                this.accessToken = accessToken;
            }

            @JSONField(name = "deadline")
            public String getDeadline() {
                return deadline;
            }

            @JSONField(name = "deadline")
            public void setDeadline(String deadline) {
                this.deadline = deadline;
            }

            @JSONField(name = "refreshToken")
            public String getRefreshToken() {
                return refreshToken;
            }

            @JSONField(name = "refreshToken")
            public void setRefreshToken(String refreshToken) {
                this.refreshToken = refreshToken;
            }

            @JSONField(name = "timeOut")
            public String getTimeOut() {
                return timeOut;
            }

            @JSONField(name = "timeOut")
            public void setTimeOut(String timeOut) {
                this.timeOut = timeOut;
            }
        }

    }

    /**
     * 获取企业信息
     * 企业Code唯一识别码
     */
    interface GetCorpCodeApisService {

        /**
         * Not a JSON-RPC call. It sends only the corpCode query, and the response body decodes
         * straight into GetCorpCodeResult with no JsonRpcResponse envelope, so there is no
         * isSuccessful check and success has to be judged from respCode.
         */
        @GET("api/client/getDomain")
        Call<GetCorpCodeResult> getCorpCode(@Query("corpCode") String corpCode);

        class GetCorpCodeError {

        }


        /**
         * Plain response class: it implements none of the IRpc interfaces because it is never
         * wrapped in JsonRpcResponse.
         */
        class GetCorpCodeResult {

            /**
             * The field annotations bind the response keys resp_code and resp_msg to the
             * camel-case fields. The accessors keep the snake-case names, so if you rename either
             * side, the key resp_code must stay.
             */
            @JSONField(name = "resp_code")
            private String respCode;
            @JSONField(name = "resp_msg")
            private String respMsg;
            /**
             * These arrive at the top level next to data. This class only stores them and applies
             * no decoding to data.
             */
            private String encryptType;
            private String encodingAesKey;
            private Data data;


            public String getResp_code() {
                return respCode;
            }

            public void setResp_code(String resp_code) {
                this.respCode = resp_code;
            }

            public String getResp_msg() {
                return respMsg;
            }

            public void setResp_msg(String resp_msg) {
                this.respMsg = resp_msg;
            }


            public String getEncryptType() {
                return encryptType;
            }

            public void setEncryptType(String encryptType) {
                this.encryptType = encryptType;
            }

            public String getEncodingAesKey() {
                return encodingAesKey;
            }

            public void setEncodingAesKey(String encodingAesKey) {
                this.encodingAesKey = encodingAesKey;
            }

            public Data getData() {
                return data;
            }

            public void setData(Data data) {
                this.data = data;
            }

            @Override
            public String toString() {
                // Prints every top-level field, and prints data through Data.toString, which shows
                // only encrypt.
                return "GetCorpCodeResult{" +
                        "resp_msg='" + respMsg + '\'' +
                        ", resp_code='" + respCode + '\'' +
                        ", encryptType='" + encryptType + '\'' +
                        ", encodingAesKey='" + encodingAesKey + '\'' +
                        ", corpCodeData=" + data +
                        '}';
            }

            /**
             * Holds the encrypt string next to plain corp and address fields. The fields are
             * filled independently, so any of them may be null depending on what the response
             * contains.
             */
            public static class Data {
                private String encrypt;

                public String getEncrypt() {
                    return encrypt;
                }

                public void setEncrypt(String encrypt) {
                    this.encrypt = encrypt;
                }

                private String corpCode;
                /**
                 * The snake-case keys inner_ip and outer_ip map onto the camel-case fields.
                 */
                @JSONField(name = "inner_ip")
                private String innerIp;
                @JSONField(name = "outer_ip")
                private String outerIp;
                private String corpName;
                /**
                 * The port keys are https_inner_port and https_out_port, with "out" rather than
                 * "outer" in the second key, so a field rename must keep these exact names. The
                 * ports are kept as Strings.
                 */
                @JSONField(name = "https_inner_port")
                private String innerPort;
                @JSONField(name = "https_out_port")
                private String outerPort;

                public String getCorpCode() {
                    return corpCode;
                }

                public void setCorpCode(String corpCode) {
                    this.corpCode = corpCode;
                }

                public String getCorpName() {
                    return corpName;
                }

                public void setCorpName(String corpName) {
                    this.corpName = corpName;
                }

                public String getInnerIp() {
                    return innerIp;
                }

                public void setInnerIp(String innerIp) {
                    this.innerIp = innerIp;
                }

                public String getOuterIp() {
                    return outerIp;
                }

                public void setOuterIp(String outerIp) {
                    this.outerIp = outerIp;
                }

                public String getInnerPort() {
                    return innerPort;
                }

                public void setInnerPort(String innerPort) {
                    this.innerPort = innerPort;
                }

                public String getOuterPort() {
                    return outerPort;
                }

                public void setOuterPort(String outerPort) {
                    this.outerPort = outerPort;
                }

                @Override
                public String toString() {
                    // Lists only encrypt, so logging a Data object omits corpCode, corpName, the
                    // addresses and the ports.
                    return "CorpCodeData{" +
                            "encrypt='" + encrypt + '\'' +
                            '}';
                }
            }
        }

    }


    interface CallContinueApisService {
        /**
         * This path, plugins/eimplugin/jsonrpc, is shared by every remaining service in this file.
         * Requests to it differ only in the method name carried inside jsonStr.
         */
        @GET("plugins/eimplugin/jsonrpc")
        Call<JsonRpcResponse<CallContinueResult, CallContinueError>> callContinue(@GzbJsonQuery @Query("jsonStr") CallContinueMeta callContinueMeta);

        class CallContinueMeta implements IRpcRequestMeta<CallContinueParams> {
            private CallContinueParams mParams;

            public CallContinueMeta(CallContinueParams mParams) {
                this.mParams = mParams;
            }

            @Override
            public CallContinueParams getParams() {
                return mParams;
            }

            @Override
            public String getRpcMethod() {
                return "utils.client.callContinue";
            }
        }

        /**
         * The params are public fields with no accessors, so fastjson serializes them under their
         * field names: callId, clientType and userId.
         */
        class CallContinueParams implements IRpcParams {
            public String callId;
            public String clientType;
            public String userId;
        }

        class CallContinueError extends BaseRpcError {

        }

        /**
         * Has no fields: a call counts as successful when the response carries any non-null
         * result, for example {"result":{}}, and its content is discarded.
         */
        class CallContinueResult implements IRpcResult {

        }
    }

    interface CheckPwdApisService {
        @GET("plugins/eimplugin/jsonrpc")
        Call<JsonRpcResponse<CheckPwdResult, CheckPwdError>> checkPwd(@GzbJsonQuery @Query("jsonStr") CheckPwdMeta checkPwdMeta);

        class CheckPwdMeta implements IRpcRequestMeta<CheckPwdParams> {
            private CheckPwdParams mParams;

            public CheckPwdMeta(CheckPwdParams mParams) {
                this.mParams = mParams;
            }

            @Override
            public CheckPwdParams getParams() {
                return mParams;
            }

            @Override
            public String getRpcMethod() {
                return "utils.client.checkPassword";
            }
        }

        /**
         * The single public field is serialized under the key password.
         */
        class CheckPwdParams implements IRpcParams {
            public String password;
        }

        class CheckPwdError extends BaseRpcError {

        }

        class CheckPwdResult implements IRpcResult {

        }
    }


    interface SSOLoginApisService {
        @GET("plugins/eimplugin/jsonrpc")
        Call<JsonRpcResponse<SSOLoginResult, SSOLoginError>> ssoLogin(@GzbJsonQuery @Query("jsonStr") SSOLoginMeta ssoLoginMeta);

        class SSOLoginMeta implements IRpcRequestMeta<SSOLoginParams> {
            private SSOLoginParams mParams;

            public SSOLoginMeta(SSOLoginParams mParams) {
                this.mParams = mParams;
            }

            @Override
            public SSOLoginParams getParams() {
                return mParams;
            }

            @Override
            public String getRpcMethod() {
                return "utils.client.ssoLogin";
            }
        }

        /**
         * The ticket and clientType go out as public fields under their own names.
         */
        class SSOLoginParams implements IRpcParams {
            public String clientType;
            public String ticket;
        }

        class SSOLoginError extends BaseRpcError {

        }

        /**
         * Decoded through the public setters. password is protected rather than private, but
         * fastjson reaches it the same way, through setPassword.
         */
        class SSOLoginResult implements IRpcResult {
            private String username;
            protected String password;

            public String getUsername() {
                return username;
            }

            public void setUsername(String username) {
                this.username = username;
            }

            public String getPassword() {
                return password;
            }

            public void setPassword(String password) {
                this.password = password;
            }
        }
    }


    interface ModifyPwdApisService {
        @GET("plugins/eimplugin/jsonrpc")
        Call<JsonRpcResponse<ModifyPwdResult, ModifyPwdError>> modifyPwd(@GzbJsonQuery @Query("jsonStr") ModifyPwdMeta modifyPwdMeta);

        class ModifyPwdMeta implements IRpcRequestMeta<ModifyPwdParams> {
            private ModifyPwdParams mParams;

            public ModifyPwdMeta(ModifyPwdParams mParams) {
                this.mParams = mParams;
            }

            @Override
            public ModifyPwdParams getParams() {
                return mParams;
            }

            @Override
            public String getRpcMethod() {
                return "utils.client.modifyPwd";
            }
        }

        /**
         * All four fields are optional as far as this class is concerned: unset ones stay null and
         * are left out of jsonStr.
         */
        class ModifyPwdParams implements IRpcParams {
            public String authKey;
            public String password;
            public String authCode;
            public String authPhone;
        }

        class ModifyPwdError extends BaseRpcError {

        }

        class ModifyPwdResult implements IRpcResult {

        }
    }

    interface CreateTenementApisService {
        @GET("plugins/eimplugin/jsonrpc")
        Call<JsonRpcResponse<CreateTenementResult, CreateTenementError>> createTenement(@GzbJsonQuery @Query("jsonStr") CreateTenementMeta createTenementMeta);

        class CreateTenementMeta implements IRpcRequestMeta<CreateTenementParams> {
            private CreateTenementParams mParams;

            public CreateTenementMeta(CreateTenementParams mParams) {
                this.mParams = mParams;
            }

            @Override
            public CreateTenementParams getParams() {
                return mParams;
            }

            @Override
            public String getRpcMethod() {
                return "utils.client.createTenement";
            }
        }

        /**
         * Five String fields serialized by name. Nothing here checks that any of them are set
         * before the call.
         */
        class CreateTenementParams implements IRpcParams {
            public String tenementName;
            public String userName;
            public String password;
            public String authPhone;
            public String authCode;
        }

        class CreateTenementError extends BaseRpcError {

        }

        class CreateTenementResult implements IRpcResult {

        }
    }

    interface UserRegisterApisService {
        @GET("plugins/eimplugin/jsonrpc")
        Call<JsonRpcResponse<UserRegisterResult, UserRegisterError>> requestVerifyCode(@GzbJsonQuery @Query("jsonStr") UserRegisterMeta userRegisterMeta);

        class UserRegisterMeta implements IRpcRequestMeta<UserRegisterParams> {
            private UserRegisterParams mParams;

            public UserRegisterMeta(UserRegisterParams mParams) {
                this.mParams = mParams;
            }

            @Override
            public UserRegisterParams getParams() {
                return mParams;
            }

            @Override
            public String getRpcMethod() {
                return "org.user.register";
            }
        }

        class UserRegisterParams implements IRpcParams {
            public String password;
            public String name;
            public String phone;
            public String authCode;
        }

        class UserRegisterError extends BaseRpcError {

        }

        /**
         * The fields are public and also have accessors, so code can read them either way.
         * fastjson fills them during decoding.
         */
        class UserRegisterResult implements IRpcResult {
            public String userId;
            public String phone;
            public String name;

            public String getUserId() {
                return userId;
            }

            public void setUserId(String userId) {
                this.userId = userId;
            }

            public String getPhone() {
                return phone;
            }

            public void setPhone(String phone) {
                this.phone = phone;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
    }

    interface AuthCodeByAuthKeyApisService {

        /**
         * Interface fields are implicitly public static final, so this is a shared constant, not
         * per-call state.
         */
        String result = "";

        /**
         * The result type argument is Integer rather than AuthCodeByAuthKeyResult, so the response
         * result is decoded as a number. isSuccessful is true whenever that number is present,
         * including a result of 0.
         */
        @GET("plugins/eimplugin/jsonrpc")
        Call<JsonRpcResponse<Integer, AuthCodeByAuthKeyError>> requestVerifyCode(@GzbJsonQuery @Query("jsonStr") AuthCodeByAuthKeyMeta authCodeByAuthKeyMeta);

        class AuthCodeByAuthKeyMeta implements IRpcRequestMeta<AuthCodeByAuthKeyParams> {
            private AuthCodeByAuthKeyParams mParams;

            public AuthCodeByAuthKeyMeta(AuthCodeByAuthKeyParams mParams) {
                this.mParams = mParams;
            }

            @Override
            public AuthCodeByAuthKeyParams getParams() {
                return mParams;
            }

            @Override
            public String getRpcMethod() {
                return "utils.client.authCodeByAuthKey";
            }
        }

        class AuthCodeByAuthKeyParams implements IRpcParams {
            public String authKey;
            public String authCode;
        }

        class AuthCodeByAuthKeyError extends BaseRpcError {

        }

        class AuthCodeByAuthKeyResult implements IRpcResult {

        }

    }

    interface ApplyAuthCodeByAuthKeyApisService {
        /**
         * Sends authKey, userId and the delivery options. The reply names the destination in
         * sendTo.
         */
        @GET("plugins/eimplugin/jsonrpc")
        Call<JsonRpcResponse<ApplyAuthCodeByAuthKeyResult, ApplyAuthCodeByAuthKeyError>> applyAuthCodeByAuthKey(@GzbJsonQuery @Query("jsonStr") ApplyAuthCodeByAuthKeyMeta applyAuthCodeByAuthKeyMeta);

        class ApplyAuthCodeByAuthKeyMeta implements IRpcRequestMeta<ApplyAuthCodeByAuthKeyParams> {
            private ApplyAuthCodeByAuthKeyParams mParams;

            public ApplyAuthCodeByAuthKeyMeta(ApplyAuthCodeByAuthKeyParams mParams) {
                this.mParams = mParams;
            }

            @Override
            public ApplyAuthCodeByAuthKeyParams getParams() {
                return mParams;
            }

            @Override
            public String getRpcMethod() {
                return "utils.client.applyAuthCodeByAuthKey";
            }
        }

        class ApplyAuthCodeByAuthKeyParams implements IRpcParams {
            public String sendMode;         //给用户发送验证码的方式
            public String userId;           //用户登录名
            public String sendChannel;      //发送渠道
            public String authKey;
            public String type;
        }

        class ApplyAuthCodeByAuthKeyError extends BaseRpcError {

        }

        /**
         * Holds only where the code was sent. It is filled through its setter when the response
         * decodes.
         */
        class ApplyAuthCodeByAuthKeyResult implements IRpcResult {
            private String sendTo;      //发送的手机号或邮箱

            public String getSendTo() {
                return sendTo;
            }

            public void setSendTo(String sendTo) {
                this.sendTo = sendTo;
            }
        }
    }

    interface SearchUserNameApisService {
        @GET("plugins/eimplugin/jsonrpc")
        Call<JsonRpcResponse<SearchUserNameResult, SearchUserNameError>> searchUserName(@GzbJsonQuery @Query("jsonStr") SearchUserNameMeta searchUserNameMeta);

        class SearchUserNameMeta implements IRpcRequestMeta<SearchUserNameParams> {
            private SearchUserNameParams mParams;

            public SearchUserNameMeta(SearchUserNameParams mParams) {
                this.mParams = mParams;
            }

            @Override
            public SearchUserNameParams getParams() {
                return mParams;
            }

            @Override
            public String getRpcMethod() {
                return "utils.client.searchUsername";
            }
        }

        class SearchUserNameParams implements IRpcParams {
            /**
             * The single lookup key is serialized as key.
             */
            public String key;
        }

        class SearchUserNameError extends BaseRpcError {

        }

        /**
         * The explicit names equal the field names, so they leave the keys unchanged. Here
         * tenementIds is a single String, whereas PreLoginResult declares tenementIds as a
         * List<String>.
         */
        class SearchUserNameResult implements IRpcResult {

            @JSONField(name = "status")
            private String status;
            @JSONField(name = "name")
            private String name;
            @JSONField(name = "tenementId")
            private String tenementId;
            @JSONField(name = "tenementIds")
            private String tenementIds;
            @JSONField(name = "username")
            private String username;

            public String getUsername() {
                return username;
            }

            public void setUsername(String username) {
                this.username = username;
            }

            public String getTenementIds() {
                return tenementIds;
            }

            public void setTenementIds(String tenementIds) {
                this.tenementIds = tenementIds;
            }

            public String getTenementId() {
                return tenementId;
            }

            public void setTenementId(String tenementId) {
                this.tenementId = tenementId;
            }

            public String getStatus() {
                return status;
            }

            public void setStatus(String status) {
                this.status = status;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
    }

    interface LanguageConfigService {
        @GET("plugins/eimplugin/jsonrpc")
        Call<JsonRpcResponse<LanguageConfigResult, LanguageConfigError>> getLangConfig(@GzbJsonQuery @Query("jsonStr") LanguageConfigMeta languageConfigMeta);

        class LanguageConfigMeta implements IRpcRequestMeta<LanguageConfigParams> {
            private LanguageConfigParams mParams;

            public LanguageConfigMeta(LanguageConfigParams mParams) {
                this.mParams = mParams;
            }

            @Override
            public LanguageConfigParams getParams() {
                return mParams;
            }

            @Override
            public String getRpcMethod() {
                return "utils.client.getLangConfig";
            }
        }

        class LanguageConfigParams implements IRpcParams {
            /**
             * There is no getter, so fastjson serializes the public field under the key username.
             * setUserName writes that same field, despite the different capitalization of its
             * name.
             */
            public String username;

            public void setUserName(String userName) {
                this.username = userName;
            }
        }

        class LanguageConfigError extends BaseRpcError {

        }

        class LanguageConfigResult implements IRpcResult {
            @JSONField(name = "langConfig")
            private List<LangConfig> langConfig = new ArrayList<>();

            public List<LangConfig> getLangConfig() {
                return langConfig;
            }

            public void setLangConfig(List<LangConfig> langConfig) {
                this.langConfig = langConfig;
            }

            /**
             * The fields are package-private, so decoding goes through the public setters. Each
             * entry describes one config file.
             */
            public static class LangConfig {
                String id; //配置文件id
                String version; //配置文件版本号
                String fileId; //配置文件fileId
                String url; //配置文件下载url地址

                public String getId() {
                    return id;
                }

                public String getVersion() {
                    return version;
                }

                public String getFileId() {
                    return fileId;
                }

                public String getUrl() {
                    return url;
                }

                public void setId(String id) {
                    this.id = id;
                }

                public void setVersion(String version) {
                    this.version = version;
                }

                public void setFileId(String fileId) {
                    this.fileId = fileId;
                }

                public void setUrl(String url) {
                    this.url = url;
                }
            }
        }
    }

    interface GeneralConfigApisService {
        @GET("plugins/eimplugin/jsonrpc")
        Call<JsonRpcResponse<GeneralConfigResult, GeneralConfigError>> getGeneralConfig(@GzbJsonQuery @Query("jsonStr") GeneralConfigMeta generalConfigMeta);

        class GeneralConfigMeta implements IRpcRequestMeta<GeneralConfigParams> {
            private GeneralConfigParams mParams;

            public GeneralConfigMeta(GeneralConfigParams mParams) {
                this.mParams = mParams;
            }

            @Override
            public GeneralConfigParams getParams() {
                return mParams;
            }

            @Override
            public String getRpcMethod() {
                return "utils.client.getGeneralConfig";
            }
        }

        class GeneralConfigParams implements IRpcParams {
            /**
             * Uses fastjson's JSONArray, so the requested property names go out as a JSON array
             * inside params, for example ["a","b"].
             */
            public JSONArray propNames;
        }

        class GeneralConfigError extends BaseRpcError {

        }

        /**
         * Can hold both a single property and a list of properties. Which of them the response
         * fills is not decided here, so property defaults to null and properties defaults to an
         * empty list.
         */
        class GeneralConfigResult implements IRpcResult {

            private Property property;
            private List<Property> properties = new ArrayList<>();

            public List<Property> getProperties() {
                return properties;
            }

            public void setProperties(List<Property> properties) {
                this.properties = properties;
            }

            public Property getProperty() {
                return property;
            }

            public void setProperty(Property property) {
                this.property = property;
            }

            public static class Property {
                private String name;
                private String value;

                public String getName() {
                    return name;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public String getValue() {
                    return value;
                }

                public void setValue(String value) {
                    this.value = value;
                }
            }
        }
    }

    interface ServerAddrConfigApisService {
        @GET("plugins/eimplugin/jsonrpc")
        Call<JsonRpcResponse<ServerAddrConfigResult, ServerAddrConfigError>> getServerAddrConfig(@GzbJsonQuery @Query("jsonStr") ServerAddrConfigMeta serverAddrConfigMeta);

        class ServerAddrConfigMeta implements IRpcRequestMeta<ServerAddrConfigParams> {
            private ServerAddrConfigParams mParams;

            public ServerAddrConfigMeta(ServerAddrConfigParams mParams) {
                this.mParams = mParams;
            }

            @Override
            public ServerAddrConfigParams getParams() {
                return mParams;
            }

            @Override
            public String getRpcMethod() {
                return "utils.client.getServerAddrConfig";
            }
        }

        class ServerAddrConfigParams implements IRpcParams {
            /**
             * Both inputs are sent as public fields under their own names.
             */
            public String userId;  //用户id
            public String serverAddr;      //传入的地址
        }

        class ServerAddrConfigError extends BaseRpcError {

        }

        /**
         * Several response keys contain dots, which cannot appear in Java identifiers, so the
         * field annotations map them. The accessors use camel-case names, while the JSON keys come
         * only from the annotations.
         */
        class ServerAddrConfigResult implements IRpcResult {

            /**
             * 文件地址
             */
            @JSONField(name = "eimfs.baseUrl")
            private String eimfsBaseUrl;
            /**
             * 文件地址
             */
            @JSONField(name = "eimfs.baseUrlSafe")
            private String eimfsBaseUrlSafe;

            /**
             * 推送地址
             */
            @JSONField(name = "pushUrl")
            private String pushUrl;

            /**
             * xmpp地址
             */
            @JSONField(name = "xmpp.login.ip")
            private String xmppLoginIp;

            /**
             * xmpp端口
             */
            @JSONField(name = "xmpp.login.port")
            private String xmppLoginPort;

            /**
             * 登录域
             */
            @JSONField(name = "xmpp.domain")
            private String xmppDomain;

            /**
             * HTTP端口
             */
            @JSONField(name = "eim.http.port")
            private String eimHttpPort;

            /**
             * Has no annotation, so the key is adjustUrlList. It starts empty, so a missing key
             * gives an empty list rather than null.
             */
            private List<AdjustUrl> adjustUrlList = new ArrayList<>();

            /**
             * Stays null when the response has no sipConfig object, so callers must check it
             * before use.
             */
            private SipConfig sipConfig;


            public String getEimfsBaseUrl() {
                return eimfsBaseUrl;
            }

            public void setEimfsBaseUrl(String eimfsBaseUrl) {
                this.eimfsBaseUrl = eimfsBaseUrl;
            }

            public String getEimfsBaseUrlSafe() {
                return eimfsBaseUrlSafe;
            }

            public void setEimfsBaseUrlSafe(String eimfsBaseUrlSafe) {
                this.eimfsBaseUrlSafe = eimfsBaseUrlSafe;
            }

            public String getPushUrl() {
                return pushUrl;
            }

            public void setPushUrl(String pushUrl) {
                this.pushUrl = pushUrl;
            }

            public String getXmppLoginIp() {
                return xmppLoginIp;
            }

            public void setXmppLoginIp(String xmppLoginIp) {
                this.xmppLoginIp = xmppLoginIp;
            }

            public String getXmppLoginPort() {
                return xmppLoginPort;
            }

            public void setXmppLoginPort(String xmppLoginPort) {
                this.xmppLoginPort = xmppLoginPort;
            }

            public String getXmppDomain() {
                return xmppDomain;
            }

            public void setXmppDomain(String xmppDomain) {
                this.xmppDomain = xmppDomain;
            }

            public String getEimHttpPort() {
                return eimHttpPort;
            }

            public void setEimHttpPort(String eimHttpPort) {
                this.eimHttpPort = eimHttpPort;
            }

            public List<AdjustUrl> getAdjustUrlList() {
                return adjustUrlList;
            }

            public void setAdjustUrlList(List<AdjustUrl> adjustUrlList) {
                this.adjustUrlList = adjustUrlList;
            }

            public SipConfig getSipConfig() {
                return sipConfig;
            }

            public void setSipConfig(SipConfig sipConfig) {
                this.sipConfig = sipConfig;
            }

            /**
             * Pairs a source URL with a destination URL. This class only stores the pair and does
             * no matching or rewriting itself.
             */
            public static class AdjustUrl {
                private String srcUrl;
                private String dstUrl;

                public String getSrcUrl() {
                    return srcUrl;
                }

                public void setSrcUrl(String srcUrl) {
                    this.srcUrl = srcUrl;
                }

                public String getDstUrl() {
                    return dstUrl;
                }

                public void setDstUrl(String dstUrl) {
                    this.dstUrl = dstUrl;
                }
            }

            public static class SipConfig {
                private String sipAccount;          //SIP用户
                private String authAccount;         //认证用户
                private String sipServer;           //SIP服务器地址
                private String sbcServer;           //SBC服务器地址
                private String callPrefix;          //呼叫前缀
                /**
                 * A primitive boolean, so a missing key leaves it false and it can never be null.
                 */
                private boolean userDTMFInnerFlag;

                public String getSipAccount() {
                    return sipAccount;
                }

                public void setSipAccount(String sipAccount) {
                    this.sipAccount = sipAccount;
                }

                public String getAuthAccount() {
                    return authAccount;
                }

                public void setAuthAccount(String authAccount) {
                    this.authAccount = authAccount;
                }

                public String getSipServer() {
                    return sipServer;
                }

                public void setSipServer(String sipServer) {
                    this.sipServer = sipServer;
                }

                public String getSbcServer() {
                    return sbcServer;
                }

                public void setSbcServer(String sbcServer) {
                    this.sbcServer = sbcServer;
                }

                public String getCallPrefix() {
                    return callPrefix;
                }

                public void setCallPrefix(String callPrefix) {
                    this.callPrefix = callPrefix;
                }

                public boolean getUserDTMFInnerFlag() {
                    return userDTMFInnerFlag;
                }

                public void setUserDTMFInnerFlag(boolean userDTMFInnerFlag) {
                    this.userDTMFInnerFlag = userDTMFInnerFlag;
                }

                @Override
                public String toString() {
                    // Wraps the boolean in quotes like the Strings, so it prints as
                    // userDTMFInnerFlag='true' or 'false'.
                    return "SipConfig{" +
                            "sipAccount='" + sipAccount + '\'' +
                            ", authAccount='" + authAccount + '\'' +
                            ", sipServer='" + sipServer + '\'' +
                            ", sbcServer='" + sbcServer + '\'' +
                            ", callPrefix='" + callPrefix + '\'' +
                            ", userDTMFInnerFlag='" + userDTMFInnerFlag + '\'' +
                            '}';
                }
            }
        }
    }

    interface PreLoginApisService {
        /**
         * Returns GzbErrorHandlingCallAdapterFactory.GzbCall instead of Call. Retrofit chooses a
         * call adapter by return type, so it can only build this method if that factory is
         * registered with it.
         */
        @GET("plugins/eimplugin/jsonrpc")
        GzbErrorHandlingCallAdapterFactory.GzbCall<JsonRpcResponse<PreLoginResult, PreLoginError>> preLogin(@GzbJsonQuery @Query("jsonStr") PreLoginMeta gePreLoginMeta);

        class PreLoginMeta implements IRpcRequestMeta<PreLoginParams> {
            private PreLoginParams mParams;

            public PreLoginMeta(PreLoginParams mParams) {
                this.mParams = mParams;
            }

            @Override
            public PreLoginParams getParams() {
                return mParams;
            }

            @Override
            public String getRpcMethod() {
                return "utils.client.preLogin";
            }
        }

        /**
         * queryInstallation is a primitive boolean, so it is always serialized and defaults to
         * false. The String fields are left out while they are null.
         */
        class PreLoginParams implements IRpcParams {
            public String key;
            public String type;
            public boolean queryInstallation;
            public String localVersion;
        }

        class PreLoginError extends BaseRpcError {

        }

        class PreLoginResult implements IRpcResult {

            private String username;
            private String name;
            private String status;
            private String tenementId;
            /**
             * Here tenementIds is a List<String>, so the response must supply a JSON array of
             * strings, unlike the single String in SearchUserNameResult.
             */
            @JSONField(name = "tenementIds")
            private List<String> tenementIds = new ArrayList<>();
            /**
             * Stays null when the response has no installation object.
             */
            private Installation installation;

            public String getUsername() {
                return username;
            }

            public void setUsername(String username) {
                this.username = username;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getStatus() {
                return status;
            }

            public void setStatus(String status) {
                this.status = status;
            }

            public String getTenementId() {
                return tenementId;
            }

            public void setTenementId(String tenementId) {
                this.tenementId = tenementId;
            }

            public List<String> getTenementIds() {
                return tenementIds;
            }

            public void setTenementIds(List<String> tenementIds) {
                this.tenementIds = tenementIds;
            }

            public Installation getInstallation() {
                return installation;
            }

            public void setInstallation(Installation installation) {
                this.installation = installation;
            }

            public static class Installation {

                private String version;
                private String downloadURL;
                private String extControl;
                /**
                 * Starts empty, so a missing versionLog key gives an empty list.
                 */
                private List<String> versionLog = new ArrayList<>();

                public String getVersion() {
                    return version;
                }

                public void setVersion(String version) {
                    this.version = version;
                }

                public String getDownloadURL() {
                    return downloadURL;
                }

                public void setDownloadURL(String downloadURL) {
                    this.downloadURL = downloadURL;
                }

                public String getExtControl() {
                    return extControl;
                }

                public void setExtControl(String extControl) {
                    this.extControl = extControl;
                }

                public List<String> getVersionLog() {
                    return versionLog;
                }

                public void setVersionLog(List<String> versionLog) {
                    this.versionLog = versionLog;
                }
            }
        }
    }

    /**
     * Shared error shape for every JSON-RPC endpoint. It is abstract, so only the per-endpoint
     * empty subclasses can be instantiated, which keeps each JsonRpcResponse error typed to its
     * endpoint.
     */
    abstract class BaseRpcError implements IRpcError {
        /**
         * A boxed Integer, so an error object without a code decodes with code null instead of 0.
         */
        private Integer code;
        private String message;
        /**
         * The hyphenated keys message_en-US and message_zh-TW cannot be Java identifiers, so the
         * field annotations carry the real JSON names.
         */
        @JSONField(name = "message_en-US")
        private String message_en_US;
        @JSONField(name = "message_zh-TW")
        private String message_zh_TW;

        @Override
        public Integer getCode() {
            return code;
        }

        @Override
        public void setCode(Integer code) {
            this.code = code;
        }

        @Override
        public String getMessage() {
            return this.message;
        }

        @Override
        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * The localized getters are named getMessageTW and getMessageUS, while the matching
         * setters keep the underscore names. Either value is null when the response omits its key.
         */
        public String getMessageTW() {
            return this.message_zh_TW;
        }

        public String getMessageUS() {
            return this.message_en_US;
        }

        public void setMessage_zh_TW(String message) {
            this.message_zh_TW = message;
        }

        public void setMessage_en_US(String message) {
            this.message_en_US = message;
        }
    }

    /**
     * This is the bound on the ERROR type argument of JsonRpcResponse, so every endpoint's error
     * type must expose a code and a message.
     */
    interface IRpcError {
        Integer getCode();

        String getMessage();

        void setCode(Integer code);

        void setMessage(String message);
    }

    /**
     * A marker interface with no methods. Only the result classes implement it, and
     * JsonRpcResponse does not require it, which is why the Integer result of AuthCodeByAuthKey is
     * allowed.
     */
    interface IRpcResult {
    }

    /**
     * A marker interface that bounds the PARAMS type of IRpcRequestMeta and JsonRpcRequest, so
     * only params classes can be wrapped.
     */
    interface IRpcParams {
    }

    /**
     * The contract every request meta fulfils: one fixed method name plus the params object.
     * JsonRpcRequest reads both through it.
     */
    interface IRpcRequestMeta<PARAMS extends IRpcParams> {
        PARAMS getParams();

        String getRpcMethod();
    }

    /**
     * The reply envelope. RESULT is left unbounded, while ERROR must implement IRpcError. Either
     * result or error may be null after decoding.
     */
    final class JsonRpcResponse<RESULT, ERROR extends IRpcError> {

        protected String jsonRpc;
        /**
         * The id is an int, whereas ReportEventMeta sends its id as a String.
         */
        protected int id;
        protected RESULT result;
        protected ERROR error;

        /**
         * Success is judged by the result alone: {"result":{}} counts as success, while
         * {"error":{...}} and {"result":null} do not. A response carrying both result and error
         * still counts as success.
         */
        public boolean isSuccessful() {
            return result != null;
        }

        public String getJsonRpc() {
            return jsonRpc;
        }

        public void setJsonRpc(String jsonRpc) {
            this.jsonRpc = jsonRpc;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public RESULT getResult() {
            return result;
        }

        public void setResult(RESULT result) {
            this.result = result;
        }

        public ERROR getError() {
            return error;
        }

        public void setError(ERROR error) {
            this.error = error;
        }
    }


    /**
     * Builds the request envelope from a meta. jsonrpc and id get their values from the field
     * initializers, and method and params come from the meta.
     */
    final class JsonRpcRequest<PARAMS extends IRpcParams> {

        protected String jsonrpc = "2.0";

        /**
         * The hashCode of a random UUID, so it can be any int, negative ones included. Two
         * requests can rarely share an id, and there is no setter to replace it.
         */
        protected int id = UUID.randomUUID().hashCode();

        protected String method;
        protected PARAMS params;

        public JsonRpcRequest() {
        }

        /**
         * Copies the method name, and takes the params reference rather than a copy, so changes
         * made to that params object before serialization appear in the request. A null meta
         * throws NullPointerException on the first call.
         */
        public JsonRpcRequest(IRpcRequestMeta<PARAMS> rpcRequestMeta) {
            this();
            this.method = rpcRequestMeta.getRpcMethod();
            this.params = rpcRequestMeta.getParams();
        }

        public String getJsonrpc() {
            return jsonrpc;
        }

        public void setJsonrpc(String jsonrpc) {
            this.jsonrpc = jsonrpc;
        }

        public int getId() {
            return id;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public PARAMS getParams() {
            return params;
        }

        public void setParams(PARAMS params) {
            this.params = params;
        }
    }
}
