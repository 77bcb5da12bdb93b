/*
 * Stand-in for libnetec.so, one of the device's video engine native libraries
 * (by its name the network transport).
 * org.fenvifen.jni.AvcComm loads it, in order, before libavconsdk.so; the real library is not
 * available. All JNI methods of the video engine (AvcComm, FileRX, FileTX) live in the avconsdk
 * stand-in, so this library only has to load: it exports no JNI methods and keeps no state.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libnetec.so netec.c -lpthread
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
