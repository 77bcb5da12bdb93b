/*
 * Stand-in for libavconsdk.so, the device's video engine native library (the monitoring/video
 * session SDK) loaded last by org.fenvifen.jni.AvcComm; it holds all natives of AvcComm and of
 * the file transfer classes org.fenvifen.jni.FileRX / FileTX. The real engine is not available.
 * This one keeps the engine's bookkeeping and talks to the monitoring server over one TCP
 * connection with a small tab-separated line protocol in place of the real one; no media flows.
 *   - Start marks the engine started, Stop ends it and drops everything below;
 *   - the Set*Event calls keep the given callback objects (a later call replaces the earlier one);
 *     the monitoring replies go to the SetMonEvent object, or to the SetImsEvent one when none;
 *   - Connect(address, port) connects on a thread of its own ("host:port" in address names the
 *     port in place of the given one) and reports OnServerConnected or OnServerFailed to the
 *     SetSysEvent object; a link the server closes is reported as OnServerDisconnected;
 *     Disconnect closes the link and reports nothing;
 *   - Login(cookie, imsid, ...) sends "LOGIN cookie imsid" (the account and its password's MD5);
 *     the server's "LOGIN code userid" is reported as OnLogin(code, userid, "", "");
 *     GetDomain returns the domain given to Login ("" before a login); Logout sends "LOGOUT" and
 *     the server's "LOGOUT code" is reported as OnLogout(code);
 *   - GetMonGroupInfo(gid) sends "GROUPS gid", GetMonDevInfo(gid) "DEVICES gid", GetMonChlInfo(did)
 *     "CHANNELS did"; the server's rows are reported one by one: "GRP" as OnMonGrpItem, "GRPEND" as
 *     OnMonGrpItemEnd, "DEV" as OnMonDevItem, "DEVEND" as OnMonDevItemEnd, "CHL" as OnMonChlItem,
 *     "CHLEND" as OnMonChlItemEnd, "CHLSTS" as OnMonChlItemChange (fields in the callbacks' order);
 *   - OpenMediaReciever sends "OPEN" with its ten arguments (the stream request) and marks the
 *     receiver open, CloseMediaReciever sends "CLOSE"; no frames are received;
 *   - protocol / MCU settings and status are kept;
 *   - FileTX.Open(file, command) and FileRX.Open(...) return a handle (0 when FileTX cannot read
 *     the file); the length is the file's size for FileTX and 0 (unknown) for FileRX, nothing is
 *     ever transferred, so transferred bytes, network state, bitrate and percent stay 0; Close
 *     frees the handle.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libavconsdk.so avconsdk.c -lpthread
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#define TEXT_LEN 256
#define LINE_LEN 2048
#define MAX_FIELDS 20

/* callback object slots */
enum { EV_IMS, EV_SYS, EV_MON, EV_MMS, EV_REC, EV_EXT, EV_COUNT };

typedef struct {
    jlong length;
    jlong transferred;
} transfer_t;

static JavaVM *g_vm = NULL;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t g_send_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_started = 0;
static jobject g_events[EV_COUNT]; /* global references */
static char g_address[TEXT_LEN] = "";
static int g_port = 0;
static int g_sock = -1;
static char g_domain[TEXT_LEN] = "";
static char g_status[TEXT_LEN] = "";
static char g_video_protocol[TEXT_LEN] = "";
static char g_audio_protocol[TEXT_LEN] = "";
static int g_use_mcu = 0;
static int g_receiver_open = 0;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* Copies a Java string into out (empty for null). */
static void copy_string(JNIEnv *env, jstring s, char *out, size_t size)
{
    const char *c;
    out[0] = '\0';
    if (s == NULL) {
        return;
    }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c != NULL) {
        snprintf(out, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

/* Copies a Java string into a kept field under the lock. */
static void keep_string(JNIEnv *env, jstring s, char *field)
{
    char tmp[TEXT_LEN];
    copy_string(env, s, tmp, sizeof(tmp));
    pthread_mutex_lock(&g_lock);
    snprintf(field, TEXT_LEN, "%s", tmp);
    pthread_mutex_unlock(&g_lock);
}

/* Keeps obj (may be null) in callback slot kind, releasing the earlier one. */
static void set_event(JNIEnv *env, int kind, jobject obj)
{
    jobject old;
    jobject ref = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
    pthread_mutex_lock(&g_lock);
    old = g_events[kind];
    g_events[kind] = ref;
    pthread_mutex_unlock(&g_lock);
    if (old != NULL) {
        (*env)->DeleteGlobalRef(env, old);
    }
}

/* ---- callbacks into the event objects ---- */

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

/* A local reference to the callback object of slot kind (the IMS one stands for a missing MON one). */
static jobject event_object(JNIEnv *env, int kind)
{
    jobject obj;
    pthread_mutex_lock(&g_lock);
    obj = g_events[kind];
    if (obj == NULL && kind == EV_MON) {
        obj = g_events[EV_IMS];
    }
    obj = obj != NULL ? (*env)->NewLocalRef(env, obj) : NULL;
    pthread_mutex_unlock(&g_lock);
    return obj;
}

/*
 * Calls method name with signature sig on the event object of slot kind. The arguments follow
 * sig: 'I' an int, 'Z' an int used as boolean, 'L' (java/lang/String) a C string. Runs without the
 * engine lock held, so the handler may call back into the engine; an exception thrown by the
 * handler is printed and cleared.
 */
static void report(int kind, const char *name, const char *sig, ...)
{
    JNIEnv *env = current_env();
    jobject obj;
    jclass cls;
    jmethodID mid;
    jvalue args[MAX_FIELDS];
    jobject locals[MAX_FIELDS];
    int n = 0, nlocals = 0, i;
    const char *p;
    va_list ap;
    if (env == NULL || (obj = event_object(env, kind)) == NULL) {
        return;
    }
    va_start(ap, sig);
    for (p = sig + 1; *p != ')' && n < MAX_FIELDS; p++) {
        if (*p == 'I') {
            args[n++].i = va_arg(ap, int);
        } else if (*p == 'Z') {
            args[n++].z = va_arg(ap, int) ? JNI_TRUE : JNI_FALSE;
        } else if (*p == 'L') {
            jstring s = (*env)->NewStringUTF(env, va_arg(ap, const char *));
            locals[nlocals++] = s;
            args[n++].l = s;
            p = strchr(p, ';');
        }
    }
    va_end(ap);
    cls = (*env)->GetObjectClass(env, obj);
    mid = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (mid != NULL) {
        (*env)->CallVoidMethodA(env, obj, mid, args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    for (i = 0; i < nlocals; i++) {
        (*env)->DeleteLocalRef(env, locals[i]);
    }
    (*env)->DeleteLocalRef(env, obj);
}

/* ---- the link to the monitoring server ---- */

/* Sends one line of tab-separated fields (count of them, from a NULL-free array); -1 without a link. */
static int send_fields(int count, const char **fields)
{
    char line[LINE_LEN];
    size_t len = 0;
    int i, rc = -1;
    line[0] = '\0';
    for (i = 0; i < count && len < sizeof(line) - 2; i++) {
        len += snprintf(line + len, sizeof(line) - 1 - len, "%s%s", i > 0 ? "\t" : "", fields[i]);
    }
    if (len > sizeof(line) - 2) {
        len = sizeof(line) - 2;
    }
    line[len++] = '\n';
    pthread_mutex_lock(&g_send_lock);
    if (g_sock >= 0 && send(g_sock, line, len, MSG_NOSIGNAL) == (ssize_t) len) {
        rc = 0;
    }
    pthread_mutex_unlock(&g_send_lock);
    return rc;
}

static int send2(const char *verb, const char *arg)
{
    const char *f[2] = { verb, arg };
    return send_fields(arg != NULL ? 2 : 1, f);
}

/* Reports one line of the server (split into tab-separated fields) to the event objects. */
static void handle_line(char *line)
{
    char *f[MAX_FIELDS];
    int n = 0, i;
    char *p = line;
    for (i = 0; i < MAX_FIELDS; i++) {
        f[i] = "";
    }
    while (n < MAX_FIELDS) {
        f[n++] = p;
        p = strchr(p, '\t');
        if (p == NULL) {
            break;
        }
        *p++ = '\0';
    }
    if (strcmp(f[0], "LOGIN") == 0) {
        report(EV_IMS, "OnLogin", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
               atoi(f[1]), f[2], "", "");
    } else if (strcmp(f[0], "LOGOUT") == 0) {
        report(EV_IMS, "OnLogout", "(I)V", atoi(f[1]));
    } else if (strcmp(f[0], "GRP") == 0) {
        report(EV_MON, "OnMonGrpItem", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V",
               f[1], f[2], f[3], atoi(f[4]), f[5]);
    } else if (strcmp(f[0], "GRPEND") == 0) {
        report(EV_MON, "OnMonGrpItemEnd", "()V");
    } else if (strcmp(f[0], "DEV") == 0) {
        report(EV_MON, "OnMonDevItem",
               "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
               "Ljava/lang/String;ILjava/lang/String;ILjava/lang/String;IIILjava/lang/String;ILjava/lang/String;I)V",
               f[1], f[2], f[3], f[4], f[5], f[6], atoi(f[7]), f[8], atoi(f[9]), f[10], atoi(f[11]),
               atoi(f[12]), atoi(f[13]), f[14], atoi(f[15]), f[16], atoi(f[17]));
    } else if (strcmp(f[0], "DEVEND") == 0) {
        report(EV_MON, "OnMonDevItemEnd", "(Ljava/lang/String;Ljava/lang/String;Z)V", f[1], f[2], atoi(f[3]));
    } else if (strcmp(f[0], "CHL") == 0) {
        report(EV_MON, "OnMonChlItem",
               "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIILjava/lang/String;)V",
               f[1], f[2], f[3], atoi(f[4]), atoi(f[5]), atoi(f[6]), f[7]);
    } else if (strcmp(f[0], "CHLEND") == 0) {
        report(EV_MON, "OnMonChlItemEnd", "()V");
    } else if (strcmp(f[0], "CHLSTS") == 0) {
        report(EV_MON, "OnMonChlItemChange", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;III)V",
               f[1], f[2], f[3], atoi(f[4]), atoi(f[5]), atoi(f[6]));
    }
}

/* Connects to host:port, reports the result, then reads the server's lines until the link ends. */
static void *link_main(void *unused)
{
    char host[TEXT_LEN], port_text[16], buf[LINE_LEN];
    struct addrinfo hints, *res = NULL;
    int sock = -1, port, mine;
    size_t len = 0;
    ssize_t got;
    char *p;
    pthread_mutex_lock(&g_lock);
    snprintf(host, sizeof(host), "%s", g_address);
    port = g_port;
    pthread_mutex_unlock(&g_lock);
    p = strrchr(host, ':');
    if (p != NULL) {
        *p = '\0';
        port = atoi(p + 1);
    }
    snprintf(port_text, sizeof(port_text), "%d", port);
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (host[0] != '\0' && port > 0 && getaddrinfo(host, port_text, &hints, &res) == 0 && res != NULL) {
        sock = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
        if (sock >= 0 && connect(sock, res->ai_addr, res->ai_addrlen) != 0) {
            close(sock);
            sock = -1;
        }
        freeaddrinfo(res);
    }
    if (sock < 0) {
        report(EV_SYS, "OnServerFailed", "()V");
        return NULL;
    }
    pthread_mutex_lock(&g_send_lock);
    if (g_sock >= 0) {
        shutdown(g_sock, SHUT_RDWR);
    }
    g_sock = sock;
    pthread_mutex_unlock(&g_send_lock);
    report(EV_SYS, "OnServerConnected", "()V");
    while ((got = recv(sock, buf + len, sizeof(buf) - 1 - len, 0)) > 0) {
        char *start = buf, *nl;
        len += (size_t) got;
        buf[len] = '\0';
        while ((nl = strchr(start, '\n')) != NULL) {
            *nl = '\0';
            if (nl > start && nl[-1] == '\r') {
                nl[-1] = '\0';
            }
            handle_line(start);
            start = nl + 1;
        }
        len -= (size_t) (start - buf);
        memmove(buf, start, len);
        if (len >= sizeof(buf) - 1) {
            len = 0; /* an over-long line is dropped */
        }
    }
    pthread_mutex_lock(&g_send_lock);
    mine = g_sock == sock;
    if (mine) {
        g_sock = -1;
    }
    pthread_mutex_unlock(&g_send_lock);
    close(sock);
    if (mine) {
        /* the server ended the link (a Disconnect has already dropped it from g_sock) */
        report(EV_SYS, "OnServerDisconnected", "(ILjava/lang/String;)V", 0, "");
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_Start(JNIEnv *env, jclass clazz, jobject caller, jobject error,
                                                           jstring path, jint port, jboolean useSSLSocket)
{
    pthread_mutex_lock(&g_lock);
    g_started = 1;
    pthread_mutex_unlock(&g_lock);
}

static void drop_link(void)
{
    pthread_mutex_lock(&g_send_lock);
    if (g_sock >= 0) {
        shutdown(g_sock, SHUT_RDWR);
        g_sock = -1;
    }
    pthread_mutex_unlock(&g_send_lock);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_Stop(JNIEnv *env, jclass clazz)
{
    int i;
    drop_link();
    for (i = 0; i < EV_COUNT; i++) {
        set_event(env, i, NULL);
    }
    pthread_mutex_lock(&g_lock);
    g_started = 0;
    g_address[0] = '\0';
    g_port = 0;
    g_domain[0] = '\0';
    g_receiver_open = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_SetImsEvent(JNIEnv *env, jclass clazz, jobject obj)
{
    set_event(env, EV_IMS, obj);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_SetSysEvent(JNIEnv *env, jclass clazz, jobject obj)
{
    set_event(env, EV_SYS, obj);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_SetMonEvent(JNIEnv *env, jclass clazz, jobject obj)
{
    set_event(env, EV_MON, obj);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_SetMmsEvent(JNIEnv *env, jclass clazz, jobject obj)
{
    set_event(env, EV_MMS, obj);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_SetRecEvent(JNIEnv *env, jclass clazz, jobject obj)
{
    set_event(env, EV_REC, obj);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_SetExtEvent(JNIEnv *env, jclass clazz, jobject obj)
{
    set_event(env, EV_EXT, obj);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_Connect(JNIEnv *env, jclass clazz, jstring address, jint port)
{
    pthread_t th;
    keep_string(env, address, g_address);
    pthread_mutex_lock(&g_lock);
    g_port = port;
    pthread_mutex_unlock(&g_lock);
    if (pthread_create(&th, NULL, link_main, NULL) == 0) {
        pthread_detach(th);
    }
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_Disconnect(JNIEnv *env, jclass clazz)
{
    drop_link();
    pthread_mutex_lock(&g_lock);
    g_address[0] = '\0';
    g_port = 0;
    g_receiver_open = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_Login(JNIEnv *env, jclass clazz, jstring cookie, jstring imsid,
                                                           jstring password, jstring alias, jstring domain)
{
    char account[TEXT_LEN], secret[TEXT_LEN];
    const char *f[3] = { "LOGIN", account, secret };
    copy_string(env, cookie, account, sizeof(account));
    copy_string(env, imsid, secret, sizeof(secret));
    keep_string(env, domain, g_domain);
    if (send_fields(3, f) != 0) {
        report(EV_IMS, "OnLogin", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", -1, "", "", "");
    }
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_Logout(JNIEnv *env, jclass clazz, jstring direct)
{
    pthread_mutex_lock(&g_lock);
    g_domain[0] = '\0';
    pthread_mutex_unlock(&g_lock);
    send2("LOGOUT", NULL);
}

JNIEXPORT jstring JNICALL Java_org_fenvifen_jni_AvcComm_GetDomain(JNIEnv *env, jclass clazz)
{
    char domain[TEXT_LEN];
    pthread_mutex_lock(&g_lock);
    snprintf(domain, sizeof(domain), "%s", g_domain);
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, domain);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_SetStatus(JNIEnv *env, jclass clazz, jstring status)
{
    keep_string(env, status, g_status);
}

/* The monitor requests go to the server; its rows come back through the reader (handle_line). */
static void request(JNIEnv *env, const char *verb, jstring arg)
{
    char text[TEXT_LEN];
    copy_string(env, arg, text, sizeof(text));
    send2(verb, text);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_GetMonGroupInfo(JNIEnv *env, jclass clazz, jstring userid)
{
    request(env, "GROUPS", userid);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_GetMonDevInfo(JNIEnv *env, jclass clazz, jstring dpid)
{
    request(env, "DEVICES", dpid);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_GetMonChlInfo(JNIEnv *env, jclass clazz, jstring did)
{
    request(env, "CHANNELS", did);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_SetVideoProtocol(JNIEnv *env, jclass clazz, jstring protocol)
{
    keep_string(env, protocol, g_video_protocol);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_SetAudioProtocol(JNIEnv *env, jclass clazz, jstring protocol)
{
    keep_string(env, protocol, g_audio_protocol);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_SetUseMcu(JNIEnv *env, jclass clazz, jboolean useMcu)
{
    pthread_mutex_lock(&g_lock);
    g_use_mcu = useMcu ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_OpenMediaReciever(JNIEnv *env, jclass clazz, jstring roomid,
                                                                       jstring ip, jstring port, jstring cid,
                                                                       jstring name, jstring mid, jstring cidType,
                                                                       jstring tdid, jstring token, jstring mgcCode)
{
    jstring in[10] = { roomid, ip, port, cid, name, mid, cidType, tdid, token, mgcCode };
    char text[10][TEXT_LEN];
    const char *f[11];
    int i;
    f[0] = "OPEN";
    for (i = 0; i < 10; i++) {
        copy_string(env, in[i], text[i], TEXT_LEN);
        f[i + 1] = text[i];
    }
    pthread_mutex_lock(&g_lock);
    g_receiver_open = 1;
    pthread_mutex_unlock(&g_lock);
    send_fields(11, f);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_CloseMediaReciever(JNIEnv *env, jclass clazz)
{
    int was_open;
    pthread_mutex_lock(&g_lock);
    was_open = g_receiver_open;
    g_receiver_open = 0;
    pthread_mutex_unlock(&g_lock);
    if (was_open) {
        send2("CLOSE", NULL);
    }
}

/* ---- file transfer handles (FileRX / FileTX) ---- */

static jlong new_transfer(jlong length)
{
    transfer_t *t = calloc(1, sizeof(transfer_t));
    if (t == NULL) {
        return 0;
    }
    t->length = length;
    return (jlong) (intptr_t) t;
}

static transfer_t *transfer_of(jlong handle)
{
    return (transfer_t *) (intptr_t) handle;
}

JNIEXPORT jlong JNICALL Java_org_fenvifen_jni_FileRX_Open(JNIEnv *env, jclass clazz, jlong chid, jlong tranid,
                                                          jstring cid, jstring name, jstring tdid, jstring sip,
                                                          jint sport, jstring type)
{
    return new_transfer(0);
}

JNIEXPORT jlong JNICALL Java_org_fenvifen_jni_FileRX_GetFileLength(JNIEnv *env, jclass clazz, jlong handle)
{
    return handle != 0 ? transfer_of(handle)->length : 0;
}

JNIEXPORT jlong JNICALL Java_org_fenvifen_jni_FileRX_GetFileTransferredBytes(JNIEnv *env, jclass clazz, jlong handle)
{
    return handle != 0 ? transfer_of(handle)->transferred : 0;
}

JNIEXPORT jint JNICALL Java_org_fenvifen_jni_FileRX_GetNetworkState(JNIEnv *env, jclass clazz, jlong handle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_org_fenvifen_jni_FileRX_GetBitrate(JNIEnv *env, jclass clazz, jlong handle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_org_fenvifen_jni_FileRX_GetPercent(JNIEnv *env, jclass clazz, jlong handle)
{
    transfer_t *t = handle != 0 ? transfer_of(handle) : NULL;
    if (t == NULL || t->length <= 0) {
        return 0;
    }
    return (jint) (t->transferred * 100 / t->length);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_FileRX_Close(JNIEnv *env, jclass clazz, jlong handle)
{
    free(transfer_of(handle));
}

JNIEXPORT jlong JNICALL Java_org_fenvifen_jni_FileTX_Open(JNIEnv *env, jclass clazz, jstring filename,
                                                          jstring command)
{
    char path[1024];
    struct stat st;
    copy_string(env, filename, path, sizeof(path));
    if (path[0] == '\0' || stat(path, &st) != 0 || !S_ISREG(st.st_mode)) {
        return 0;
    }
    return new_transfer((jlong) st.st_size);
}

JNIEXPORT jlong JNICALL Java_org_fenvifen_jni_FileTX_GetFileLength(JNIEnv *env, jclass clazz, jlong handle)
{
    return Java_org_fenvifen_jni_FileRX_GetFileLength(env, clazz, handle);
}

JNIEXPORT jlong JNICALL Java_org_fenvifen_jni_FileTX_GetFileTransferredBytes(JNIEnv *env, jclass clazz, jlong handle)
{
    return Java_org_fenvifen_jni_FileRX_GetFileTransferredBytes(env, clazz, handle);
}

JNIEXPORT jint JNICALL Java_org_fenvifen_jni_FileTX_GetNetworkState(JNIEnv *env, jclass clazz, jlong handle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_org_fenvifen_jni_FileTX_GetBitrate(JNIEnv *env, jclass clazz, jlong handle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_org_fenvifen_jni_FileTX_GetPercent(JNIEnv *env, jclass clazz, jlong handle)
{
    return Java_org_fenvifen_jni_FileRX_GetPercent(env, clazz, handle);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_FileTX_Close(JNIEnv *env, jclass clazz, jlong handle)
{
    free(transfer_of(handle));
}
