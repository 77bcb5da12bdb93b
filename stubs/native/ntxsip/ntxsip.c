/*
 * Stand-in for libntxsip.so, the device's PJSIP-based SIP/VoIP engine loaded by
 * com.syvitec.sdk.voip.NativeSipPhone (and holding the video natives of
 * com.syvitec.sdk.sipcall.GzbSipCallModule). The real engine is not available. This one keeps the
 * engine's bookkeeping and does its signalling over one TCP connection to the SBC that
 * JNI_SetSBC names ("sip:host:port"), with a small line protocol in place of SIP; no media flows.
 * Every line is "VERB callId [argument]" (REGISTER/UNREGISTER take the account instead):
 *   engine -> SBC: REGISTER acc, UNREGISTER acc, INVITE id dest, RINGING id, ANSWER id, ACK id,
 *                  REJECT id status, CANCEL id, BYE id, DTMF id digits, HOLD id, UNHOLD id,
 *                  VIDEO id on|off
 *   SBC -> engine: REG code expires, TRYING id, INVITE id from [ext], ANSWER id [ext], and the call
 *                  verbs relayed from the other party. ext is the extension data as the SBC puts it
 *                  in its header, e.g. "meet=<conference number>" when a conference calls in, or
 *                  "cid=<call id>" (the id the cti service knows the call by) on a plain call.
 * What the engine reports to NativeSipPhone's static callbacks, as the real one does:
 *   - registration results (onRegStateChanged(code, expires)) when the SBC answers, or 408 when
 *     the SBC can't be reached;
 *   - outgoing calls: onCallout on TRYING, onCalleeRinging on RINGING, onCallConnected on ANSWER,
 *     or onCallConnectedWithExt(cid, ext) when it carries extension data (then ACK is sent),
 *     onCalleeRejected on REJECT 486/603, onCalleeTemporarilyUnavailable on REJECT 480, onCallEnd
 *     on BYE;
 *   - incoming calls: onIncomingCall on INVITE, or onIncomingCallWithExt(cid, ext) when the INVITE
 *     carries extension data (RINGING is sent back either way), onCallConnected on ACK after
 *     JNI_AnswerCall, onCallerRequestTerminated on CANCEL, onCallEnd on BYE, onCalleeRejected after
 *     JNI_RejectCall;
 *   - onHolding, from the engine's own thread, once a hold request is sent; DTMF digits are sent to
 *     the other party;
 *   - video: JNI_LocalVideoSend sends "VIDEO id on|off" (the app calls it once its camera gives the
 *     first frame), and the other party's VIDEO is reported as onRemoteVideo(cid, 1, on, 640, 480);
 *     the frames themselves are not carried.
 * The engine never schedules timers, so JNI_pj_timer_fire has nothing to run, and video frames
 * handed to the GzbSipCallModule natives are dropped.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libntxsip.so ntxsip.c -lpthread
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_ACC 8
#define MAX_CALLS 8
#define TEXT_LEN 256
#define LINE_LEN 1024

#define REG_OK 200
#define REG_TIMEOUT 408
#define REG_EXPIRES 3600

/* pjsip_inv_state values */
#define CALL_NULL 0
#define CALL_CALLING 1
#define CALL_INCOMING 2
#define CALL_EARLY 3
#define CALL_CONNECTING 4
#define CALL_CONFIRMED 5
#define CALL_DISCONNECTED 6

/* the other party's camera stream as reported to onRemoteVideo */
#define REMOTE_VIDEO_ID 1
#define REMOTE_VIDEO_WIDTH 640
#define REMOTE_VIDEO_HEIGHT 480

/* pjsip_role_e values */
#define ROLE_UAC 0
#define ROLE_UAS 1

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
    char id[TEXT_LEN];
    char remote[TEXT_LEN];
    char local[TEXT_LEN];
} call_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t g_send_lock = PTHREAD_MUTEX_INITIALIZER;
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
static int g_call_seq = 0;

/* signalling link to the SBC */
static JavaVM *g_vm = NULL;
static jclass g_phone_class = NULL;
static int g_sock = -1;
static char g_sock_server[TEXT_LEN] = "";

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    g_vm = vm;
    return JNI_VERSION_1_6;
}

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

static int find_call_by_id_locked(const char *id)
{
    int i;
    for (i = 0; i < MAX_CALLS; i++) {
        if (g_calls[i].used && strcmp(g_calls[i].id, id) == 0) {
            return i;
        }
    }
    return -1;
}

static int call_exists(int cid)
{
    int found;
    pthread_mutex_lock(&g_lock);
    found = find_call_locked(cid) != NULL;
    pthread_mutex_unlock(&g_lock);
    return found;
}

/* Opens a call slot; returns its index or -1 when the table is full. Caller holds g_lock. */
static int open_call_locked(int acc, int state, int role, const char *id, const char *remote)
{
    int i;
    for (i = 0; i < MAX_CALLS; i++) {
        if (!g_calls[i].used) {
            memset(&g_calls[i], 0, sizeof(g_calls[i]));
            g_calls[i].used = 1;
            g_calls[i].acc = acc;
            g_calls[i].state = state;
            g_calls[i].role = role;
            snprintf(g_calls[i].id, TEXT_LEN, "%s", id);
            snprintf(g_calls[i].remote, TEXT_LEN, "%s", remote);
            snprintf(g_calls[i].local, TEXT_LEN, "%s", valid_acc_locked(acc) ? g_acc[acc].account : "");
            return i;
        }
    }
    return -1;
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

/* ---- callbacks into NativeSipPhone (static methods) ---- */

/* Returns a JNIEnv for the current thread, attaching it when needed. */
static JNIEnv *current_env(void)
{
    JNIEnv *env = NULL;
    if (g_vm == NULL) {
        return NULL;
    }
    if ((*g_vm)->GetEnv(g_vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) {
            return NULL;
        }
    }
    return env;
}

/*
 * Calls a static void callback of NativeSipPhone taking (int) or (int, int). Runs without the
 * engine lock held, so the Java side may call back into the engine. An exception thrown by the
 * handler is printed and cleared, as the engine does not depend on it.
 */
static void report(const char *name, int nargs, int a, int b)
{
    JNIEnv *env = current_env();
    jmethodID mid;
    if (env == NULL || g_phone_class == NULL) {
        return;
    }
    mid = (*env)->GetStaticMethodID(env, g_phone_class, name, nargs == 1 ? "(I)V" : "(II)V");
    if (mid != NULL) {
        if (nargs == 1) {
            (*env)->CallStaticVoidMethod(env, g_phone_class, mid, (jint) a);
        } else {
            (*env)->CallStaticVoidMethod(env, g_phone_class, mid, (jint) a, (jint) b);
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Calls a static void callback of NativeSipPhone taking (int cid, String ext), e.g. onIncomingCallWithExt. */
static void report_ext(const char *name, int cid, const char *ext)
{
    JNIEnv *env = current_env();
    jmethodID mid;
    jstring text;
    if (env == NULL || g_phone_class == NULL) {
        return;
    }
    mid = (*env)->GetStaticMethodID(env, g_phone_class, name, "(ILjava/lang/String;)V");
    text = (*env)->NewStringUTF(env, ext);
    if (mid != NULL && text != NULL) {
        (*env)->CallStaticVoidMethod(env, g_phone_class, mid, (jint) cid, text);
    }
    if (text != NULL) {
        (*env)->DeleteLocalRef(env, text);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Calls NativeSipPhone.onRemoteVideo(cid, videoId, on, width, height). */
static void report_video(int cid, int video_id, int on, int width, int height)
{
    JNIEnv *env = current_env();
    jmethodID mid;
    if (env == NULL || g_phone_class == NULL) {
        return;
    }
    mid = (*env)->GetStaticMethodID(env, g_phone_class, "onRemoteVideo", "(IIIII)V");
    if (mid != NULL) {
        (*env)->CallStaticVoidMethod(env, g_phone_class, mid, (jint) cid, (jint) video_id, (jint) on,
                                     (jint) width, (jint) height);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/*
 * Reports callback (e.g. onCallEnd) for call cid, then frees the call with SIP status. The Java side
 * reads the call (its role) while the callback runs, so the slot is freed only afterwards.
 */
static void finish_call(int cid, const char *callback, int status)
{
    report(callback, 1, cid, 0);
    end_call(cid, status);
}

/* Keeps the NativeSipPhone class for callbacks made from the engine's own thread. */
static void keep_phone_class(JNIEnv *env, jobject thiz)
{
    jclass cls;
    if (g_phone_class != NULL) {
        return;
    }
    cls = (*env)->GetObjectClass(env, thiz);
    if (cls != NULL) {
        g_phone_class = (jclass) (*env)->NewGlobalRef(env, cls);
        (*env)->DeleteLocalRef(env, cls);
    }
}

/* ---- signalling link ---- */

/* Sends one protocol line; returns 0 on success, -1 when there is no link. */
static int send_line(const char *fmt, ...)
{
    char line[LINE_LEN];
    va_list ap;
    int n;
    int rc = -1;
    va_start(ap, fmt);
    n = vsnprintf(line, sizeof(line) - 1, fmt, ap);
    va_end(ap);
    if (n < 0 || n >= (int) sizeof(line) - 1) {
        return -1;
    }
    line[n++] = '\n';
    pthread_mutex_lock(&g_send_lock);
    if (g_sock >= 0) {
        int off = 0;
        rc = 0;
        while (off < n) {
            ssize_t w = send(g_sock, line + off, (size_t) (n - off), MSG_NOSIGNAL);
            if (w <= 0) {
                rc = -1;
                break;
            }
            off += (int) w;
        }
    }
    pthread_mutex_unlock(&g_send_lock);
    return rc;
}

static int acc_of_account_locked(const char *account)
{
    int i;
    for (i = 0; i < MAX_ACC; i++) {
        if (g_acc[i].used && strcmp(g_acc[i].account, account) == 0) {
            return i;
        }
    }
    for (i = 0; i < MAX_ACC; i++) {
        if (g_acc[i].used) {
            return i;
        }
    }
    return -1;
}

/* Handles one line from the SBC. */
static void on_line(char *line)
{
    char verb[32] = "";
    char id[TEXT_LEN] = "";
    char arg[TEXT_LEN] = "";
    char ext[TEXT_LEN] = "";
    int cid;
    int state = CALL_NULL;
    int role = ROLE_UAC;
    if (sscanf(line, "%31s %255s %255s %255s", verb, id, arg, ext) < 2) {
        return;
    }
    if (strcmp(verb, "REG") == 0) {
        int code = atoi(id);
        int expires = atoi(arg);
        pthread_mutex_lock(&g_lock);
        for (cid = 0; cid < MAX_ACC; cid++) {
            if (g_acc[cid].used) {
                g_acc[cid].status_code = code;
                g_acc[cid].registered = code == REG_OK && expires > 0;
            }
        }
        pthread_mutex_unlock(&g_lock);
        report("onRegStateChanged", 2, code, expires);
        return;
    }
    if (strcmp(verb, "INVITE") == 0) {
        int acc;
        pthread_mutex_lock(&g_lock);
        acc = acc_of_account_locked("");
        cid = acc >= 0 ? open_call_locked(acc, CALL_EARLY, ROLE_UAS, id, arg) : -1;
        pthread_mutex_unlock(&g_lock);
        if (cid < 0) {
            send_line("REJECT %s 486", id);
            return;
        }
        send_line("RINGING %s", id);
        if (ext[0] != '\0') {
            report_ext("onIncomingCallWithExt", cid, ext);
        } else {
            report("onIncomingCall", 1, cid, 0);
        }
        return;
    }
    pthread_mutex_lock(&g_lock);
    cid = find_call_by_id_locked(id);
    if (cid >= 0) {
        state = g_calls[cid].state;
        role = g_calls[cid].role;
        if (strcmp(verb, "RINGING") == 0) {
            g_calls[cid].state = CALL_EARLY;
        } else if (strcmp(verb, "ANSWER") == 0 || strcmp(verb, "ACK") == 0) {
            g_calls[cid].state = CALL_CONFIRMED;
        } else if (strcmp(verb, "HOLD") == 0) {
            g_calls[cid].held = 1;
        } else if (strcmp(verb, "UNHOLD") == 0) {
            g_calls[cid].held = 0;
        } else if (strcmp(verb, "REJECT") == 0 || strcmp(verb, "CANCEL") == 0 || strcmp(verb, "BYE") == 0) {
            g_calls[cid].state = CALL_DISCONNECTED;
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (cid < 0) {
        return;
    }
    if (strcmp(verb, "TRYING") == 0) {
        report("onCallout", 1, cid, 0);
    } else if (strcmp(verb, "RINGING") == 0) {
        report("onCalleeRinging", 1, cid, 0);
    } else if (strcmp(verb, "ANSWER") == 0 && role == ROLE_UAC) {
        send_line("ACK %s", id);
        if (arg[0] != '\0') {
            report_ext("onCallConnectedWithExt", cid, arg);
        } else {
            report("onCallConnected", 1, cid, 0);
        }
    } else if (strcmp(verb, "ACK") == 0 && role == ROLE_UAS && state != CALL_CONFIRMED) {
        report("onCallConnected", 1, cid, 0);
    } else if (strcmp(verb, "REJECT") == 0) {
        int status = atoi(arg);
        finish_call(cid, status == 480 ? "onCalleeTemporarilyUnavailable" : "onCalleeRejected", status);
    } else if (strcmp(verb, "CANCEL") == 0) {
        finish_call(cid, "onCallerRequestTerminated", 487);
    } else if (strcmp(verb, "BYE") == 0) {
        finish_call(cid, "onCallEnd", 200);
    } else if (strcmp(verb, "VIDEO") == 0) {
        /* the other party starts or stops sending its camera (stream 1, VGA) */
        report_video(cid, REMOTE_VIDEO_ID, strcmp(arg, "on") == 0, REMOTE_VIDEO_WIDTH, REMOTE_VIDEO_HEIGHT);
    }
}

/* Reads lines from the SBC until the link closes. */
static void *reader_main(void *arg)
{
    int sock = (int) (long) arg;
    char buf[LINE_LEN];
    size_t len = 0;
    int current;
    for (;;) {
        ssize_t r = recv(sock, buf + len, sizeof(buf) - 1 - len, 0);
        char *nl;
        if (r <= 0) {
            break;
        }
        len += (size_t) r;
        buf[len] = '\0';
        while ((nl = strchr(buf, '\n')) != NULL) {
            size_t used = (size_t) (nl - buf) + 1;
            *nl = '\0';
            if (nl > buf && nl[-1] == '\r') {
                nl[-1] = '\0';
            }
            on_line(buf);
            memmove(buf, buf + used, len - used + 1);
            len -= used;
        }
        if (len >= sizeof(buf) - 1) {
            len = 0; /* an over-long line is dropped */
        }
    }
    pthread_mutex_lock(&g_send_lock);
    current = g_sock == sock;
    if (current) {
        g_sock = -1;
    }
    pthread_mutex_unlock(&g_send_lock);
    close(sock);
    pthread_mutex_lock(&g_lock);
    for (len = 0; current && len < MAX_ACC; len++) { /* a replaced link leaves the new one's registrations */
        g_acc[len].registered = 0;
    }
    pthread_mutex_unlock(&g_lock);
    if (g_vm != NULL) {
        (*g_vm)->DetachCurrentThread(g_vm);
    }
    return NULL;
}

/* Shuts the link to the SBC down (its reader thread then ends); caller holds g_send_lock. */
static void drop_link_locked(void)
{
    if (g_sock >= 0) {
        shutdown(g_sock, SHUT_RDWR);
        g_sock = -1;
    }
}

/*
 * Makes sure the link to the SBC set by JNI_SetSBC ("sip:host:port") is up, opening it and its
 * reader thread when needed; returns 0 when connected.
 */
static int ensure_link(void)
{
    char host[TEXT_LEN] = "";
    char *p;
    int port;
    int sock;
    struct addrinfo hints;
    struct addrinfo *res = NULL;
    char port_text[16];
    pthread_t th;
    pthread_mutex_lock(&g_send_lock);
    if (g_sock >= 0 && strcmp(g_sock_server, g_sbc_server) == 0) {
        pthread_mutex_unlock(&g_send_lock);
        return 0;
    }
    drop_link_locked();
    snprintf(host, sizeof(host), "%s", strncmp(g_sbc_server, "sip:", 4) == 0 ? g_sbc_server + 4 : g_sbc_server);
    p = strrchr(host, ':');
    if (p == NULL) {
        pthread_mutex_unlock(&g_send_lock);
        return -1;
    }
    *p = '\0';
    port = atoi(p + 1);
    snprintf(port_text, sizeof(port_text), "%d", port);
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    sock = -1;
    if (port > 0 && getaddrinfo(host, port_text, &hints, &res) == 0 && res != NULL) {
        sock = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
        if (sock >= 0 && connect(sock, res->ai_addr, res->ai_addrlen) != 0) {
            close(sock);
            sock = -1;
        }
        freeaddrinfo(res);
    }
    if (sock >= 0) {
        g_sock = sock;
        snprintf(g_sock_server, sizeof(g_sock_server), "%s", g_sbc_server);
        if (pthread_create(&th, NULL, reader_main, (void *) (long) sock) == 0) {
            pthread_detach(th);
        }
    }
    pthread_mutex_unlock(&g_send_lock);
    return sock >= 0 ? 0 : -1;
}

/* Sends REGISTER for account acc, or reports a timeout when the SBC can't be reached. */
static void register_acc(int acc)
{
    char account[TEXT_LEN] = "";
    pthread_mutex_lock(&g_lock);
    if (valid_acc_locked(acc)) {
        snprintf(account, sizeof(account), "%s", g_acc[acc].account);
    }
    pthread_mutex_unlock(&g_lock);
    if (ensure_link() != 0 || send_line("REGISTER %s", account) != 0) {
        pthread_mutex_lock(&g_lock);
        if (valid_acc_locked(acc)) {
            g_acc[acc].status_code = REG_TIMEOUT;
            g_acc[acc].registered = 0;
        }
        pthread_mutex_unlock(&g_lock);
        report("onRegStateChanged", 2, REG_TIMEOUT, REG_EXPIRES);
    }
}

/* Sends UNREGISTER for account, or reports the unregistration at once when the SBC can't be reached. */
static void unregister_account(const char *account)
{
    if (send_line("UNREGISTER %s", account) != 0) {
        report("onRegStateChanged", 2, REG_OK, 0);
    }
}

/* Adds an account; returns its index or -1 when the engine is not ready or the table is full. */
static int add_account(const char *server, const char *account)
{
    int i;
    int idx = -1;
    pthread_mutex_lock(&g_lock);
    if (g_inited) {
        for (i = 0; i < MAX_ACC; i++) {
            if (!g_acc[i].used) {
                memset(&g_acc[i], 0, sizeof(g_acc[i]));
                g_acc[i].used = 1;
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
    keep_phone_class(env, thiz);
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
    pthread_mutex_lock(&g_send_lock);
    drop_link_locked();
    pthread_mutex_unlock(&g_send_lock);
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

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1SetSBC(JNIEnv *env, jobject thiz,
                                                                             jint sbcType, jstring sbcServer,
                                                                             jstring sipServer)
{
    char server[TEXT_LEN];
    keep_phone_class(env, thiz);
    copy_jstring(env, sbcServer, server, sizeof(server));
    pthread_mutex_lock(&g_send_lock);
    g_sbc_type = sbcType;
    snprintf(g_sbc_server, sizeof(g_sbc_server), "%s", server);
    pthread_mutex_unlock(&g_send_lock);
    return JNI_TRUE;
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
    return add_account(server, account);
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1RegAcc(JNIEnv *env, jobject thiz,
                                                                         jstring sipServer, jstring sipAccount,
                                                                         jstring authAccount, jstring passwd)
{
    char server[TEXT_LEN];
    char account[TEXT_LEN];
    int idx;
    keep_phone_class(env, thiz);
    copy_jstring(env, sipServer, server, sizeof(server));
    copy_jstring(env, sipAccount, account, sizeof(account));
    idx = add_account(server, account);
    if (idx >= 0) {
        register_acc(idx);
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
    }
    pthread_mutex_unlock(&g_lock);
    if (ok) {
        register_acc(accIdx);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1UnregAcc(JNIEnv *env, jobject thiz,
                                                                           jint accIdx)
{
    char account[TEXT_LEN] = "";
    int ok;
    pthread_mutex_lock(&g_lock);
    ok = valid_acc_locked(accIdx);
    if (ok) {
        snprintf(account, sizeof(account), "%s", g_acc[accIdx].account);
        memset(&g_acc[accIdx], 0, sizeof(g_acc[accIdx]));
    }
    pthread_mutex_unlock(&g_lock);
    if (!ok) {
        return -1;
    }
    unregister_account(account);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1SetRegistration(JNIEnv *env, jobject thiz,
                                                                                  jint accIdx, jboolean bRegist)
{
    char account[TEXT_LEN] = "";
    int ok;
    pthread_mutex_lock(&g_lock);
    ok = valid_acc_locked(accIdx);
    if (ok) {
        snprintf(account, sizeof(account), "%s", g_acc[accIdx].account);
    }
    pthread_mutex_unlock(&g_lock);
    if (!ok) {
        return -1;
    }
    if (bRegist) {
        register_acc(accIdx);
    } else {
        unregister_account(account);
    }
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
    char id[TEXT_LEN] = "";
    int cid = -1;
    copy_jstring(env, dest, remote, sizeof(remote));
    pthread_mutex_lock(&g_lock);
    if (g_inited && valid_acc_locked(accIdx) && g_acc[accIdx].registered && remote[0] != '\0'
            && strchr(remote, ' ') == NULL) {
        snprintf(id, sizeof(id), "%s-%d-%d", g_acc[accIdx].account, (int) getpid(), ++g_call_seq);
        cid = open_call_locked(accIdx, CALL_CALLING, ROLE_UAC, id, remote);
        if (cid >= 0) {
            g_acc[accIdx].last_call_status = 0;
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (cid >= 0 && send_line("INVITE %s %s", id, remote) != 0) {
        end_call(cid, 503);
        cid = -1;
    }
    return cid;
}

/* Copies the protocol id of call cid; returns its state or CALL_NULL for an unknown call. */
static int call_info(int cid, char *id, int *role)
{
    call_t *call;
    int state = CALL_NULL;
    pthread_mutex_lock(&g_lock);
    call = find_call_locked(cid);
    if (call != NULL) {
        state = call->state;
        snprintf(id, TEXT_LEN, "%s", call->id);
        if (role != NULL) {
            *role = call->role;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return state;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1AnswerCall(JNIEnv *env, jobject thiz,
                                                                                 jint cid)
{
    char id[TEXT_LEN];
    call_t *call;
    int ok;
    pthread_mutex_lock(&g_lock);
    call = find_call_locked(cid);
    ok = call != NULL && call->role == ROLE_UAS && (call->state == CALL_INCOMING || call->state == CALL_EARLY);
    if (ok) {
        call->state = CALL_CONNECTING;
        snprintf(id, sizeof(id), "%s", call->id);
    }
    pthread_mutex_unlock(&g_lock);
    if (!ok) {
        return JNI_FALSE;
    }
    /* connected is reported when the caller's ACK arrives */
    return send_line("ANSWER %s", id) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1RejectCall(JNIEnv *env, jobject thiz,
                                                                                 jint cid, jint status)
{
    char id[TEXT_LEN];
    int role = ROLE_UAC;
    int state = call_info(cid, id, &role);
    /* a reason code (0..10) from the app is sent as 603 Decline */
    int code = status >= 300 ? (int) status : 603;
    if (state == CALL_NULL || role != ROLE_UAS || state == CALL_CONFIRMED) {
        return JNI_FALSE;
    }
    send_line("REJECT %s %d", id, code);
    finish_call(cid, "onCalleeRejected", code);
    return JNI_TRUE;
}

/* Reports onHolding for call arg from a thread of the engine's own, as the engine does. */
static void *holding_main(void *arg)
{
    report("onHolding", 1, (int) (long) arg, 0);
    if (g_vm != NULL) {
        (*g_vm)->DetachCurrentThread(g_vm);
    }
    return NULL;
}

/*
 * Sets the hold flag of call cid and tells the other party; returns 1 if the call is up. onHolding
 * follows from another thread, after the caller has taken the return value.
 */
static int set_held(int cid, int held)
{
    char id[TEXT_LEN];
    call_t *call;
    int ok;
    pthread_mutex_lock(&g_lock);
    call = find_call_locked(cid);
    ok = call != NULL && call->state == CALL_CONFIRMED;
    if (ok) {
        call->held = held;
        snprintf(id, sizeof(id), "%s", call->id);
    }
    pthread_mutex_unlock(&g_lock);
    if (!ok || send_line(held ? "HOLD %s" : "UNHOLD %s", id) != 0) {
        return 0;
    }
    if (held) {
        pthread_t th;
        if (pthread_create(&th, NULL, holding_main, (void *) (long) cid) == 0) {
            pthread_detach(th);
        }
    }
    return 1;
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

/*
 * Ends call cid from this side: BYE once connected, CANCEL while our outgoing call is not
 * answered, 603 Decline for an incoming call not answered; then reports the end.
 */
static int hangup(int cid)
{
    char id[TEXT_LEN];
    int role = ROLE_UAC;
    int state = call_info(cid, id, &role);
    if (state == CALL_NULL) {
        return 0;
    }
    if (state == CALL_CONFIRMED || state == CALL_CONNECTING) {
        send_line("BYE %s", id);
    } else if (role == ROLE_UAC) {
        send_line("CANCEL %s", id);
    } else {
        send_line("REJECT %s 603", id);
    }
    finish_call(cid, "onCallEnd", 200);
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1HangupCall(JNIEnv *env, jobject thiz,
                                                                                 jint cid)
{
    return hangup(cid) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1BlindXfer(JNIEnv *env, jobject thiz,
                                                                                jint cid, jstring other)
{
    /* transfer is not offered by this SBC: the call is left as it is */
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1ConsultXfer(JNIEnv *env, jobject thiz,
                                                                                  jint cid, jint other)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_syvitec_sdk_voip_NativeSipPhone_JNI_1SendDtmf(JNIEnv *env, jobject thiz,
                                                                               jint cid, jstring digits)
{
    char id[TEXT_LEN];
    char text[TEXT_LEN];
    copy_jstring(env, digits, text, sizeof(text));
    if (call_info(cid, id, NULL) != CALL_CONFIRMED || text[0] == '\0' || strchr(text, ' ') != NULL) {
        return JNI_FALSE;
    }
    return send_line("DTMF %s %s", id, text) == 0 ? JNI_TRUE : JNI_FALSE;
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
    char id[TEXT_LEN];
    if (call_info(cid, id, NULL) != CALL_CONFIRMED) {
        return JNI_FALSE;
    }
    /* tells the other party that this side's camera stream starts or stops */
    return send_line("VIDEO %s %s", id, bLocalVideoEnable ? "on" : "off") == 0 ? JNI_TRUE : JNI_FALSE;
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
