/*
 * Stand-in for libntxsip.so, the device's PJSIP-based SIP/VoIP engine loaded by
 * com.syvitec.sdk.voip.NativeSipPhone (and holding the video natives of
 * com.syvitec.sdk.sipcall.GzbSipCallModule). The real engine is not available. This one keeps
 * plain bookkeeping so the Java side can run without a SIP network:
 *   - JNI_Init marks the engine ready; accounts are kept in a small table;
 *   - registering an account (JNI_RegAcc, JNI_ModifyAcc, JNI_SetRegistration(true)) succeeds at
 *     once and reports NativeSipPhone.onRegStateChanged(200, 3600) on the calling thread;
 *     unregistering (JNI_UnregAcc, JNI_SetRegistration(false)) reports (200, 0);
 *   - JNI_MakeCall opens a call in state CALLING (pjsip_inv_state 1) with role UAC (0) and returns
 *     its id; no media flows and no remote side answers, so no call callbacks are made; answer,
 *     hold, DTMF, video and similar requests succeed for a known call id and fail otherwise;
 *     hangup / reject end the call (state DISCONNECTED, 6) and free its id;
 *   - the engine never schedules timers, so JNI_pj_timer_fire has nothing to run;
 *   - video frames handed to the GzbSipCallModule natives are dropped.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libntxsip.so ntxsip.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define MAX_ACC 8
#define MAX_CALLS 8
#define TEXT_LEN 256

#define REG_OK 200
#define REG_EXPIRES 3600

/* pjsip_inv_state values */
#define CALL_NULL 0
#define CALL_CALLING 1
#define CALL_CONFIRMED 5
#define CALL_DISCONNECTED 6

/* pjsip_role_e values */
#define ROLE_UAC 0

typedef struct {
    int used;
    int registered;
    int status_code;
    int last_call_status;
    char server[TEXT_LEN];
    char account[TEXT_LEN];
} account_t;

typedef struct {
    int used;
    int acc;
    int state;
    int role;
    int held;
    char remote[TEXT_LEN];
    char local[TEXT_LEN];
} call_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_inited = 0;
static account_t g_acc[MAX_ACC];
static call_t g_calls[MAX_CALLS];
static char g_ua_name[TEXT_LEN] = "";
static char g_log_dir[1024] = "";
static int g_write_log_file = 0;
static int g_ice_enabled = 0;
static int g_ice_rtcp = 0;
static int g_server_major = 0;
static int g_server_minor = 0;
static int g_outbound_proxies = 0;
static int g_sbc_type = 0;
static char g_sbc_server[TEXT_LEN] = "";

/* Copies a Java string into buf (empty for null). */
static void copy_jstring(JNIEnv *env, jstring s, char *buf, size_t size)
{
    const char *c;
    buf[0] = '\0';
    if (s == NULL) {
        return;
    }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c != NULL) {
        snprintf(buf, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

static int valid_acc_locked(int acc)
{
    return acc >= 0 && acc < MAX_ACC && g_acc[acc].used;
}

static call_t *find_call_locked(int cid)
{
    if (cid >= 0 && cid < MAX_CALLS && g_calls[cid].used) {
        return &g_calls[cid];
    }
    return NULL;
}

static int call_exists(int cid)
{
    int found;
    pthread_mutex_lock(&g_lock);
    found = find_call_locked(cid) != NULL;
    pthread_mutex_unlock(&g_lock);
    return found;
}

/*
 * Reports a registration result to NativeSipPhone.onRegStateChanged(int, int). Runs on the calling
 * thread without the engine lock held, so the Java side may call back into the engine. An
 * exception thrown by the Java handler is printed and cleared, as the engine's own call does not
 * depend on it.
 */
static void report_reg_state(JNIEnv *env, jobject thiz, int code, int expires)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid;
    if (cls == NULL) {
        return;
    }
    mid = (*env)->GetStaticMethodID(env, cls, "onRegStateChanged", "(II)V");
    if (mid != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, mid, (jint) code, (jint) expires);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* Adds an account; returns its index or -1 when the engine is not ready or the table is full. */
static int add_account(const char *server, const char *account, int registered)
{
    int i;
    int idx = -1;
    pthread_mutex_lock(&g_lock);
    if (g_inited) {
        for (i = 0; i < MAX_ACC; i++) {
            if (!g_acc[i].used) {
                memset(&g_acc[i], 0, sizeof(g_acc[i]));
                g_acc[i].used = 1;
                g_acc[i].registered = registered;
                g_acc[i].status_code = registered ? REG_OK : 0;
                snprintf(g_acc[i].server, TEXT_LEN, "%s", server);
                snprintf(g_acc[i].account, TEXT_LEN, "%s", account);
                idx = i;
                break;
            }
        }
    }
    pthread_mutex_unlock(&g_lock);
    return idx;
}

/* ---- NativeSipPhone: engine ---- */

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1Init(JNIEnv *env, jobject thiz,
                                                                           jobject ctx, jstring sipPort)
{
    pthread_mutex_lock(&g_lock);
    g_inited = 1;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1IsInited(JNIEnv *env, jobject thiz)
{
    return g_inited ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1Destroy(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_lock);
    memset(g_acc, 0, sizeof(g_acc));
    memset(g_calls, 0, sizeof(g_calls));
    g_outbound_proxies = 0;
    g_inited = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1setUaName(JNIEnv *env, jobject thiz,
                                                                            jstring uaName)
{
    char name[TEXT_LEN];
    copy_jstring(env, uaName, name, sizeof(name));
    pthread_mutex_lock(&g_lock);
    snprintf(g_ua_name, sizeof(g_ua_name), "%s", name);
    pthread_mutex_unlock(&g_lock);
}

/* ---- NativeSipPhone: accounts ---- */

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1addAcc(JNIEnv *env, jobject thiz,
                                                                         jstring clientId, jstring comment,
                                                                         jstring sipServer, jstring sipAccount)
{
    char server[TEXT_LEN];
    char account[TEXT_LEN];
    copy_jstring(env, sipServer, server, sizeof(server));
    copy_jstring(env, sipAccount, account, sizeof(account));
    return add_account(server, account, 0);
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1RegAcc(JNIEnv *env, jobject thiz,
                                                                         jstring sipServer, jstring sipAccount,
                                                                         jstring authAccount, jstring passwd)
{
    char server[TEXT_LEN];
    char account[TEXT_LEN];
    int idx;
    copy_jstring(env, sipServer, server, sizeof(server));
    copy_jstring(env, sipAccount, account, sizeof(account));
    idx = add_account(server, account, 1);
    if (idx >= 0) {
        report_reg_state(env, thiz, REG_OK, REG_EXPIRES);
    }
    return idx;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1ModifyAcc(JNIEnv *env, jobject thiz,
                                                                                jint accIdx, jstring sipServer)
{
    char server[TEXT_LEN];
    int ok;
    copy_jstring(env, sipServer, server, sizeof(server));
    pthread_mutex_lock(&g_lock);
    ok = valid_acc_locked(accIdx);
    if (ok) {
        snprintf(g_acc[accIdx].server, TEXT_LEN, "%s", server);
        g_acc[accIdx].registered = 1;
        g_acc[accIdx].status_code = REG_OK;
    }
    pthread_mutex_unlock(&g_lock);
    if (ok) {
        report_reg_state(env, thiz, REG_OK, REG_EXPIRES);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1UnregAcc(JNIEnv *env, jobject thiz,
                                                                           jint accIdx)
{
    int ok;
    pthread_mutex_lock(&g_lock);
    ok = valid_acc_locked(accIdx);
    if (ok) {
        memset(&g_acc[accIdx], 0, sizeof(g_acc[accIdx]));
    }
    pthread_mutex_unlock(&g_lock);
    if (!ok) {
        return -1;
    }
    report_reg_state(env, thiz, REG_OK, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1SetRegistration(JNIEnv *env, jobject thiz,
                                                                                  jint accIdx, jboolean bRegist)
{
    int ok;
    pthread_mutex_lock(&g_lock);
    ok = valid_acc_locked(accIdx);
    if (ok) {
        g_acc[accIdx].registered = bRegist ? 1 : 0;
        g_acc[accIdx].status_code = REG_OK;
    }
    pthread_mutex_unlock(&g_lock);
    if (!ok) {
        return -1;
    }
    report_reg_state(env, thiz, REG_OK, bRegist ? REG_EXPIRES : 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1GetAccStatusCode(JNIEnv *env, jobject thiz,
                                                                                   jint accIdx)
{
    int code = -1;
    pthread_mutex_lock(&g_lock);
    if (valid_acc_locked(accIdx)) {
        code = g_acc[accIdx].status_code;
    }
    pthread_mutex_unlock(&g_lock);
    return code;
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1GetLastCallStatusCode(JNIEnv *env,
                                                                                        jobject thiz, jint accIdx)
{
    int code = -1;
    pthread_mutex_lock(&g_lock);
    if (valid_acc_locked(accIdx)) {
        code = g_acc[accIdx].last_call_status;
    }
    pthread_mutex_unlock(&g_lock);
    return code;
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1GetAccCount(JNIEnv *env, jobject thiz)
{
    int i;
    int n = 0;
    pthread_mutex_lock(&g_lock);
    for (i = 0; i < MAX_ACC; i++) {
        n += g_acc[i].used;
    }
    pthread_mutex_unlock(&g_lock);
    return n;
}

/* ---- NativeSipPhone: calls ---- */

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1MakeCall(JNIEnv *env, jobject thiz,
                                                                           jint accIdx, jstring dest)
{
    char remote[TEXT_LEN];
    int i;
    int cid = -1;
    copy_jstring(env, dest, remote, sizeof(remote));
    pthread_mutex_lock(&g_lock);
    if (g_inited && valid_acc_locked(accIdx) && remote[0] != '\0') {
        for (i = 0; i < MAX_CALLS; i++) {
            if (!g_calls[i].used) {
                memset(&g_calls[i], 0, sizeof(g_calls[i]));
                g_calls[i].used = 1;
                g_calls[i].acc = accIdx;
                g_calls[i].state = CALL_CALLING;
                g_calls[i].role = ROLE_UAC;
                snprintf(g_calls[i].remote, TEXT_LEN, "%s", remote);
                snprintf(g_calls[i].local, TEXT_LEN, "%s", g_acc[accIdx].account);
                g_acc[accIdx].last_call_status = 0;
                cid = i;
                break;
            }
        }
    }
    pthread_mutex_unlock(&g_lock);
    return cid;
}

/* Ends call cid with the given SIP status; returns 1 if the call existed. */
static int end_call(int cid, int status)
{
    call_t *call;
    int ok = 0;
    pthread_mutex_lock(&g_lock);
    call = find_call_locked(cid);
    if (call != NULL) {
        if (valid_acc_locked(call->acc)) {
            g_acc[call->acc].last_call_status = status;
        }
        memset(call, 0, sizeof(*call));
        ok = 1;
    }
    pthread_mutex_unlock(&g_lock);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1AnswerCall(JNIEnv *env, jobject thiz,
                                                                                 jint cid)
{
    call_t *call;
    int ok = 0;
    pthread_mutex_lock(&g_lock);
    call = find_call_locked(cid);
    if (call != NULL && call->role != ROLE_UAC) {
        call->state = CALL_CONFIRMED;
        ok = 1;
    }
    pthread_mutex_unlock(&g_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1RejectCall(JNIEnv *env, jobject thiz,
                                                                                 jint cid, jint status)
{
    return end_call(cid, status) ? JNI_TRUE : JNI_FALSE;
}

/* Sets the hold flag of call cid; returns 1 if the call exists. */
static int set_held(int cid, int held)
{
    call_t *call;
    int ok = 0;
    pthread_mutex_lock(&g_lock);
    call = find_call_locked(cid);
    if (call != NULL) {
        call->held = held;
        ok = 1;
    }
    pthread_mutex_unlock(&g_lock);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1HoldCall(JNIEnv *env, jobject thiz,
                                                                               jint cid)
{
    return set_held(cid, 1) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1HoldCallWithReason(JNIEnv *env,
                                                                                         jobject thiz, jint cid,
                                                                                         jint reason)
{
    return set_held(cid, 1) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1UnholdCall(JNIEnv *env, jobject thiz,
                                                                                 jint cid)
{
    return set_held(cid, 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1HangupCall(JNIEnv *env, jobject thiz,
                                                                                 jint cid)
{
    return end_call(cid, 200) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1BlindXfer(JNIEnv *env, jobject thiz,
                                                                                jint cid, jstring other)
{
    /* The call is handed over to the other party, which ends it here. */
    return end_call(cid, 200) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1ConsultXfer(JNIEnv *env, jobject thiz,
                                                                                  jint cid, jint other)
{
    if (!call_exists(other)) {
        return JNI_FALSE;
    }
    return end_call(cid, 200) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1SendDtmf(JNIEnv *env, jobject thiz,
                                                                               jint cid, jstring digits)
{
    return call_exists(cid) && digits != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1PlayFile(JNIEnv *env, jobject thiz,
                                                                               jint cid, jstring file)
{
    return call_exists(cid) && file != NULL ? JNI_TRUE : JNI_FALSE;
}

/* Returns the local or remote party of call cid, or "" for an unknown call. */
static jstring call_party(JNIEnv *env, int cid, int remote)
{
    char text[TEXT_LEN] = "";
    call_t *call;
    pthread_mutex_lock(&g_lock);
    call = find_call_locked(cid);
    if (call != NULL) {
        snprintf(text, sizeof(text), "%s", remote ? call->remote : call->local);
    }
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1GetLocalTel(JNIEnv *env, jobject thiz,
                                                                                 jint cid)
{
    return call_party(env, cid, 0);
}

JNIEXPORT jstring JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1GetRemoteTel(JNIEnv *env, jobject thiz,
                                                                                  jint cid)
{
    return call_party(env, cid, 1);
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1GetCallState(JNIEnv *env, jobject thiz,
                                                                               jint cid)
{
    call_t *call;
    int state = CALL_NULL;
    pthread_mutex_lock(&g_lock);
    call = find_call_locked(cid);
    if (call != NULL) {
        state = call->state;
    }
    pthread_mutex_unlock(&g_lock);
    return state;
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1GetCallRole(JNIEnv *env, jobject thiz,
                                                                              jint cid)
{
    call_t *call;
    int role = -1;
    pthread_mutex_lock(&g_lock);
    call = find_call_locked(cid);
    if (call != NULL) {
        role = call->role;
    }
    pthread_mutex_unlock(&g_lock);
    return role;
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1GetInCallCount(JNIEnv *env, jobject thiz)
{
    int i;
    int n = 0;
    pthread_mutex_lock(&g_lock);
    for (i = 0; i < MAX_CALLS; i++) {
        n += g_calls[i].used;
    }
    pthread_mutex_unlock(&g_lock);
    return n;
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1ConfAdjustTxLevel(JNIEnv *env, jobject thiz,
                                                                                    jint cid, jfloat vol)
{
    return call_exists(cid) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1ConfAdjustRxLevel(JNIEnv *env, jobject thiz,
                                                                                    jint cid, jfloat vol)
{
    return call_exists(cid) ? 0 : -1;
}

JNIEXPORT jstring JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1GetCallDump(JNIEnv *env, jclass clazz,
                                                                                 jint cid)
{
    char text[3 * TEXT_LEN] = "";
    call_t *call;
    pthread_mutex_lock(&g_lock);
    call = find_call_locked(cid);
    if (call != NULL) {
        snprintf(text, sizeof(text), "call %d: state=%d role=%d hold=%d local=%s remote=%s (no media)",
                 (int) cid, call->state, call->role, call->held, call->local, call->remote);
    }
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1GetVoipNetQuality(JNIEnv *env, jclass clazz,
                                                                                    jint cid)
{
    /* No media is sent, so there is no quality measure to report. */
    return 0;
}

/* ---- NativeSipPhone: network settings ---- */

JNIEXPORT void JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1EnableICE(JNIEnv *env, jobject thiz,
                                                                            jboolean bEnable, jboolean bEnableRtcp)
{
    pthread_mutex_lock(&g_lock);
    g_ice_enabled = bEnable ? 1 : 0;
    g_ice_rtcp = bEnableRtcp ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1SetCurrentServerVer(JNIEnv *env, jobject thiz,
                                                                                      jint major, jint minor)
{
    pthread_mutex_lock(&g_lock);
    g_server_major = major;
    g_server_minor = minor;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1AddOutboundProxy(JNIEnv *env, jobject thiz,
                                                                                   jstring publicAddr)
{
    pthread_mutex_lock(&g_lock);
    g_outbound_proxies++;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1RemoveAllOutboundProxy(JNIEnv *env,
                                                                                         jobject thiz)
{
    pthread_mutex_lock(&g_lock);
    g_outbound_proxies = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1SetSBC(JNIEnv *env, jobject thiz,
                                                                             jint sbcType, jstring sbcServer,
                                                                             jstring sipServer)
{
    char server[TEXT_LEN];
    copy_jstring(env, sbcServer, server, sizeof(server));
    pthread_mutex_lock(&g_lock);
    g_sbc_type = sbcType;
    snprintf(g_sbc_server, sizeof(g_sbc_server), "%s", server);
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1SdcardPath(JNIEnv *env, jclass clazz,
                                                                             jstring absPath)
{
    char path[sizeof(g_log_dir)];
    copy_jstring(env, absPath, path, sizeof(path));
    pthread_mutex_lock(&g_lock);
    snprintf(g_log_dir, sizeof(g_log_dir), "%s", path);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1pj_1timer_1fire(JNIEnv *env, jclass clazz,
                                                                                  jint timerid)
{
    /* The stand-in engine schedules no timers, so there is nothing to fire. */
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1SetWriteLogFile(JNIEnv *env, jclass clazz,
                                                                                  jboolean isGzbSdk)
{
    g_write_log_file = isGzbSdk ? 1 : 0;
}

/* ---- NativeSipPhone: video ---- */

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1ConfVideoConnect(JNIEnv *env, jobject thiz,
                                                                                       jint cid, jboolean connect)
{
    return call_exists(cid) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1SetIncomingCallVideoRenderer(
        JNIEnv *env, jobject thiz, jint cid, jobject sur)
{
    return call_exists(cid) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1SetVideoPreviewRenderer(
        JNIEnv *env, jobject thiz, jint cid, jobject sur)
{
    return call_exists(cid) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1LocalVideoSend(
        JNIEnv *env, jobject thiz, jint cid, jboolean bLocalVideoEnable, jobject sur)
{
    return call_exists(cid) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1RemoteVideoShow(
        JNIEnv *env, jobject thiz, jint cid, jint on, jboolean bConfVideo, jobject sur)
{
    return call_exists(cid) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1RemoteSlidesShow(
        JNIEnv *env, jobject thiz, jint cid, jint on, jboolean bConfVideo, jobject sur)
{
    return call_exists(cid) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1SwitchCamera(JNIEnv *env, jobject thiz,
                                                                                   jint cid)
{
    return call_exists(cid) ? JNI_TRUE : JNI_FALSE;
}

/* ---- GzbSipCallModule video natives: no video pipeline, frames and renderers are not used ---- */

JNIEXPORT void JNICALL Java_com_syvitec_sdk_sipcall_GzbSipCallModule_nativePrepareVideoEnv(
        JNIEnv *env, jobject thiz, jobject local, jobject remote)
{
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_sipcall_GzbSipCallModule_nativeSetRemoteRenderer(
        JNIEnv *env, jobject thiz, jobject renderer)
{
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_sipcall_GzbSipCallModule_nativePrepareForVideoSend(
        JNIEnv *env, jobject thiz, jobject capturer, jobject observer, jobject renderer)
{
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_sipcall_GzbSipCallModule_00024GzbCapturerObserver_nativeOnByteBufferFrameCaptured(
        JNIEnv *env, jobject thiz, jbyteArray data, jint length, jint width, jint height, jint rotation,
        jlong timeStamp)
{
}
