/*
 * Stand-in for libZWidget.so, the device's video engine native library that draws decoded video
 * frames into the render views, loaded by org.zalrefen.jni.ZWidgetMgr and
 * org.zalrefen.jni.WidgetJni. The real library is not available. This one keeps the plain
 * bookkeeping the Java side relies on:
 *   - ZWidgetMgr.Start(mgr) keeps the manager and calls back its AttachMgr4Jni(), so that render
 *     views handed to setJavaObject reach AttachWidget2Jni (ZWidgetMgr drops them before that);
 *   - AttachWidget2Jni(view, path) keeps the view under its path (a later view with the same path
 *     replaces the earlier one), DetachWidget2Jni(path) drops it; unknown paths are ignored;
 *   - WidgetJni.Start(mgr, app_path) does the same as ZWidgetMgr.Start; WidgetJni.Stop calls
 *     DetachMgr4Jni() on the kept manager and drops the manager and all views;
 *   - no frames are decoded, so nothing is ever drawn into the kept views.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libZWidget.so ZWidget.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define MAX_VIEWS 32
#define PATH_LEN 256

typedef struct {
    int used;
    char path[PATH_LEN];
    jobject view; /* global reference */
} view_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_mgr = NULL; /* global reference to the ZWidgetMgr */
static view_t g_views[MAX_VIEWS];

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

/* Calls a no-argument void method of obj by name, clearing any exception it throws. */
static void call_void(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls;
    jmethodID mid;
    if (obj == NULL) {
        return;
    }
    cls = (*env)->GetObjectClass(env, obj);
    mid = (*env)->GetMethodID(env, cls, name, "()V");
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
    } else {
        (*env)->CallVoidMethod(env, obj, mid);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* Finds the slot of path, or -1; needs the lock. */
static int find_view_locked(const char *path)
{
    int i;
    for (i = 0; i < MAX_VIEWS; i++) {
        if (g_views[i].used && strcmp(g_views[i].path, path) == 0) {
            return i;
        }
    }
    return -1;
}

/* Keeps mgr as the manager and tells it native code is attached. */
static void start_mgr(JNIEnv *env, jobject mgr)
{
    jobject old;
    jobject now;
    if (mgr == NULL) {
        return;
    }
    pthread_mutex_lock(&g_lock);
    old = g_mgr;
    g_mgr = (*env)->NewGlobalRef(env, mgr);
    now = g_mgr;
    pthread_mutex_unlock(&g_lock);
    if (old != NULL) {
        (*env)->DeleteGlobalRef(env, old);
    }
    /* Called outside the lock: AttachMgr4Jni takes the manager's own monitor. */
    call_void(env, now, "AttachMgr4Jni");
}

JNIEXPORT void JNICALL Java_org_zalrefen_jni_ZWidgetMgr_Start(JNIEnv *env, jclass clazz, jobject obj)
{
    start_mgr(env, obj);
}

JNIEXPORT void JNICALL Java_org_zalrefen_jni_ZWidgetMgr_AttachWidget2Jni(JNIEnv *env, jobject self, jobject obj,
                                                                         jstring path)
{
    char cpath[PATH_LEN];
    jobject old = NULL;
    int i;

    if (obj == NULL) {
        return;
    }
    copy_string(env, path, cpath, sizeof(cpath));
    pthread_mutex_lock(&g_lock);
    i = find_view_locked(cpath);
    if (i < 0) {
        for (i = 0; i < MAX_VIEWS && g_views[i].used; i++) {
        }
    }
    if (i < MAX_VIEWS) {
        old = g_views[i].used ? g_views[i].view : NULL;
        g_views[i].used = 1;
        snprintf(g_views[i].path, sizeof(g_views[i].path), "%s", cpath);
        g_views[i].view = (*env)->NewGlobalRef(env, obj);
    }
    pthread_mutex_unlock(&g_lock);
    if (old != NULL) {
        (*env)->DeleteGlobalRef(env, old);
    }
}

JNIEXPORT void JNICALL Java_org_zalrefen_jni_ZWidgetMgr_DetachWidget2Jni(JNIEnv *env, jobject self, jstring path)
{
    char cpath[PATH_LEN];
    jobject old = NULL;
    int i;

    copy_string(env, path, cpath, sizeof(cpath));
    pthread_mutex_lock(&g_lock);
    i = find_view_locked(cpath);
    if (i >= 0) {
        old = g_views[i].view;
        memset(&g_views[i], 0, sizeof(g_views[i]));
    }
    pthread_mutex_unlock(&g_lock);
    if (old != NULL) {
        (*env)->DeleteGlobalRef(env, old);
    }
}

JNIEXPORT void JNICALL Java_org_zalrefen_jni_WidgetJni_Start(JNIEnv *env, jclass clazz, jobject obj,
                                                             jstring app_path)
{
    start_mgr(env, obj);
}

JNIEXPORT void JNICALL Java_org_zalrefen_jni_WidgetJni_Stop(JNIEnv *env, jclass clazz)
{
    jobject mgr;
    jobject views[MAX_VIEWS];
    int i;
    int n = 0;

    pthread_mutex_lock(&g_lock);
    mgr = g_mgr;
    g_mgr = NULL;
    for (i = 0; i < MAX_VIEWS; i++) {
        if (g_views[i].used) {
            views[n++] = g_views[i].view;
            memset(&g_views[i], 0, sizeof(g_views[i]));
        }
    }
    pthread_mutex_unlock(&g_lock);

    for (i = 0; i < n; i++) {
        (*env)->DeleteGlobalRef(env, views[i]);
    }
    if (mgr != NULL) {
        call_void(env, mgr, "DetachMgr4Jni");
        (*env)->DeleteGlobalRef(env, mgr);
    }
}
