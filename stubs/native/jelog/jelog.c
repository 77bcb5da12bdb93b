/*
 * Stand-in for libjelog.so, the device-side native log writer behind
 * com.syvitec.sdk.utils.log.JeLog. The real library is not available; this one does the plain
 * job its Java callers imply:
 *   - log level 0..5 (1 error, 2 warn, 3 info, 4 debug, 5 verbose; 0 = nothing), a line is kept
 *     when the level is at least the line's rank;
 *   - write type as a bit set: 1 = console (stderr), 2 = file "<dir>/log.txt", where <dir> is
 *     the path given to JNI_SdcardPath (JeLog uses 2 for file only and 3 for file and console);
 *   - JNI_renameLogFile moves log.txt aside to "log_<yyyyMMdd_HHmmss>.txt" and returns that path
 *     (FileLogUtils gzips and deletes it), the next line opens a fresh log.txt;
 *   - JNI_fflush / JNI_close flush and close the file.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libjelog.so jelog.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>

#define LOG_FILE_NAME "log.txt"

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_level = 5;
static int g_write_type = 3;
static char g_dir[1024] = "";
static FILE *g_file = NULL;

/* Joins g_dir and name into out; the directory may or may not end with '/'. */
static void log_path(char *out, size_t size, const char *name)
{
    size_t len = strlen(g_dir);
    if (len > 0 && g_dir[len - 1] == '/') {
        snprintf(out, size, "%s%s", g_dir, name);
    } else {
        snprintf(out, size, "%s/%s", g_dir, name);
    }
}

/* Opens <dir>/log.txt for appending if it is not open yet; needs the lock. */
static FILE *open_file_locked(void)
{
    char path[1200];
    if (g_file == NULL && g_dir[0] != '\0') {
        log_path(path, sizeof(path), LOG_FILE_NAME);
        g_file = fopen(path, "a");
    }
    return g_file;
}

static void write_line(JNIEnv *env, int rank, char letter, jint pid, jint tid, jstring tag, jstring msg)
{
    const char *ctag;
    const char *cmsg;
    char stamp[64];
    struct timeval tv;
    struct tm tm_now;
    FILE *file;

    if (g_level < rank) {
        return;
    }
    ctag = tag != NULL ? (*env)->GetStringUTFChars(env, tag, NULL) : NULL;
    cmsg = msg != NULL ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;

    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm_now);
    snprintf(stamp, sizeof(stamp), "%04d-%02d-%02d %02d:%02d:%02d.%03d",
             tm_now.tm_year + 1900, tm_now.tm_mon + 1, tm_now.tm_mday,
             tm_now.tm_hour, tm_now.tm_min, tm_now.tm_sec, (int) (tv.tv_usec / 1000));

    pthread_mutex_lock(&g_lock);
    if (g_write_type & 1) {
        fprintf(stderr, "%s %d %d %c/%s: %s\n", stamp, (int) pid, (int) tid, letter,
                ctag ? ctag : "null", cmsg ? cmsg : "null");
    }
    if (g_write_type & 2) {
        file = open_file_locked();
        if (file != NULL) {
            fprintf(file, "%s %d %d %c/%s: %s\n", stamp, (int) pid, (int) tid, letter,
                    ctag ? ctag : "null", cmsg ? cmsg : "null");
        }
    }
    pthread_mutex_unlock(&g_lock);

    if (ctag) {
        (*env)->ReleaseStringUTFChars(env, tag, ctag);
    }
    if (cmsg) {
        (*env)->ReleaseStringUTFChars(env, msg, cmsg);
    }
}

JNIEXPORT jint JNICALL Java_com_syvitec_sdk_utils_log_JeLog_getLogLevel(JNIEnv *env, jclass clazz)
{
    return g_level;
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_utils_log_JeLog_setLogLevel(JNIEnv *env, jclass clazz, jint level)
{
    g_level = level;
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_utils_log_JeLog_setLogWriteType(JNIEnv *env, jclass clazz, jint type)
{
    pthread_mutex_lock(&g_lock);
    g_write_type = type;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_utils_log_JeLog_JNI_1SdcardPath(JNIEnv *env, jclass clazz, jstring path)
{
    const char *cpath;
    if (path == NULL) {
        return;
    }
    cpath = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&g_lock);
    if (g_file != NULL) {
        fclose(g_file);
        g_file = NULL;
    }
    snprintf(g_dir, sizeof(g_dir), "%s", cpath);
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_utils_log_JeLog_JNI_1v(JNIEnv *env, jclass clazz, jint pid, jint tid,
                                                                   jstring tag, jstring msg)
{
    write_line(env, 5, 'V', pid, tid, tag, msg);
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_utils_log_JeLog_JNI_1d(JNIEnv *env, jclass clazz, jint pid, jint tid,
                                                                   jstring tag, jstring msg)
{
    write_line(env, 4, 'D', pid, tid, tag, msg);
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_utils_log_JeLog_JNI_1i(JNIEnv *env, jclass clazz, jint pid, jint tid,
                                                                   jstring tag, jstring msg)
{
    write_line(env, 3, 'I', pid, tid, tag, msg);
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_utils_log_JeLog_JNI_1w(JNIEnv *env, jclass clazz, jint pid, jint tid,
                                                                   jstring tag, jstring msg)
{
    write_line(env, 2, 'W', pid, tid, tag, msg);
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_utils_log_JeLog_JNI_1e(JNIEnv *env, jclass clazz, jint pid, jint tid,
                                                                   jstring tag, jstring msg)
{
    write_line(env, 1, 'E', pid, tid, tag, msg);
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_utils_log_JeLog_JNI_1fflush(JNIEnv *env, jclass clazz)
{
    pthread_mutex_lock(&g_lock);
    if (g_file != NULL) {
        fflush(g_file);
    }
    fflush(stderr);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_syvitec_sdk_utils_log_JeLog_JNI_1close(JNIEnv *env, jclass clazz)
{
    pthread_mutex_lock(&g_lock);
    if (g_file != NULL) {
        fclose(g_file);
        g_file = NULL;
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jstring JNICALL Java_com_syvitec_sdk_utils_log_JeLog_JNI_1renameLogFile(JNIEnv *env, jclass clazz)
{
    char from[1200];
    char to[1200];
    char name[64];
    time_t now = time(NULL);
    struct tm tm_now;
    int ok = 0;

    localtime_r(&now, &tm_now);
    strftime(name, sizeof(name), "log_%Y%m%d_%H%M%S.txt", &tm_now);

    pthread_mutex_lock(&g_lock);
    if (g_dir[0] != '\0') {
        if (g_file != NULL) {
            fclose(g_file);
            g_file = NULL;
        }
        log_path(from, sizeof(from), LOG_FILE_NAME);
        log_path(to, sizeof(to), name);
        ok = rename(from, to) == 0;
    }
    pthread_mutex_unlock(&g_lock);

    return (*env)->NewStringUTF(env, ok ? to : "");
}
