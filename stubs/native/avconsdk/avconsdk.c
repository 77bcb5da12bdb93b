/*
 * Stand-in for libavconsdk.so, the device's video engine native library (the monitoring/video
 * session SDK) loaded last by org.fenvifen.jni.AvcComm; it holds all natives of AvcComm and of
 * the file transfer classes org.fenvifen.jni.FileRX / FileTX. The real engine is not available.
 * This one keeps plain bookkeeping so the Java side can run without a video server:
 *   - Start marks the engine started, Stop ends it and drops everything below;
 *   - the Set*Event calls keep the given callback objects (a later call replaces the earlier one);
 *   - Connect keeps the address and port and Disconnect forgets them; Login keeps the user and
 *     the domain (GetDomain returns that domain, "" before a login), Logout forgets them;
 *   - no server is ever reached, so no callbacks are made: like an unreachable server, nothing
 *     answers Connect, Login or the GetMon*Info requests (HuaPingDeviceActivity then runs into its
 *     own connect deadline). Reporting synchronously from Connect would also run the handlers
 *     before the caller has posted that deadline;
 *   - protocol / MCU settings and status are kept, the media receiver is only marked open/closed,
 *     no media flows;
 *   - FileTX.Open(file, command) and FileRX.Open(...) return a handle (0 when FileTX cannot read
 *     the file); the length is the file's size for FileTX and 0 (unknown) for FileRX, nothing is
 *     ever transferred, so transferred bytes, network state, bitrate and percent stay 0; Close
 *     frees the handle.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libavconsdk.so avconsdk.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define TEXT_LEN 256

/* callback object slots */
enum { EV_IMS, EV_SYS, EV_MON, EV_MMS, EV_REC, EV_EXT, EV_COUNT };

typedef struct {
    jlong length;
    jlong transferred;
} transfer_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_started = 0;
static jobject g_events[EV_COUNT]; /* global references */
static char g_address[TEXT_LEN] = "";
static int g_port = 0;
static char g_user[TEXT_LEN] = "";
static char g_domain[TEXT_LEN] = "";
static char g_status[TEXT_LEN] = "";
static char g_video_protocol[TEXT_LEN] = "";
static char g_audio_protocol[TEXT_LEN] = "";
static int g_use_mcu = 0;
static int g_receiver_open = 0;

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

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_Start(JNIEnv *env, jclass clazz, jobject caller, jobject error,
                                                           jstring path, jint port, jboolean useSSLSocket)
{
    pthread_mutex_lock(&g_lock);
    g_started = 1;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_Stop(JNIEnv *env, jclass clazz)
{
    int i;
    for (i = 0; i < EV_COUNT; i++) {
        set_event(env, i, NULL);
    }
    pthread_mutex_lock(&g_lock);
    g_started = 0;
    g_address[0] = '\0';
    g_port = 0;
    g_user[0] = '\0';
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
    keep_string(env, address, g_address);
    pthread_mutex_lock(&g_lock);
    g_port = port;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_Disconnect(JNIEnv *env, jclass clazz)
{
    pthread_mutex_lock(&g_lock);
    g_address[0] = '\0';
    g_port = 0;
    g_user[0] = '\0';
    g_receiver_open = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_Login(JNIEnv *env, jclass clazz, jstring cookie, jstring imsid,
                                                           jstring password, jstring alias, jstring domain)
{
    keep_string(env, imsid, g_user);
    keep_string(env, domain, g_domain);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_Logout(JNIEnv *env, jclass clazz, jstring direct)
{
    pthread_mutex_lock(&g_lock);
    g_user[0] = '\0';
    g_domain[0] = '\0';
    pthread_mutex_unlock(&g_lock);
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

/* The monitor requests go to the server; none is reached, so no OnMon* reply follows. */
JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_GetMonGroupInfo(JNIEnv *env, jclass clazz, jstring userid)
{
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_GetMonDevInfo(JNIEnv *env, jclass clazz, jstring dpid)
{
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_GetMonChlInfo(JNIEnv *env, jclass clazz, jstring did)
{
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
    pthread_mutex_lock(&g_lock);
    g_receiver_open = 1;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_org_fenvifen_jni_AvcComm_CloseMediaReciever(JNIEnv *env, jclass clazz)
{
    pthread_mutex_lock(&g_lock);
    g_receiver_open = 0;
    pthread_mutex_unlock(&g_lock);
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
