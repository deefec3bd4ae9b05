/* Stand-in for libtun2socks: runTun2Socks logs and blocks until terminateTun2Socks. The device's tunnel is not rebuilt (no packet processing). */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <unistd.h>

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static int stop_requested;

static void jlog(JNIEnv *env, jclass cls, const char *msg) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "logTun2Socks", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (!m) { (*env)->ExceptionClear(env); return; }
    jstring a = (*env)->NewStringUTF(env, "INFO"), b = (*env)->NewStringUTF(env, "tun2socks"), c = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticVoidMethod(env, cls, m, a, b, c);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, a); (*env)->DeleteLocalRef(env, b); (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT jint JNICALL Java_org_torlelor_android_service_vpn_Tun2Socks_runTun2Socks(JNIEnv *env, jclass cls,
        jint fd, jint mtu, jstring ip, jstring mask, jstring socks, jstring udpgw, jint tdns) {
    char msg[300]; const char *s = socks ? (*env)->GetStringUTFChars(env, socks, NULL) : NULL;
    (void)mtu; (void)ip; (void)mask; (void)udpgw; (void)tdns;
    snprintf(msg, sizeof msg, "started with socks %s", s ? s : "(null)");
    if (s) (*env)->ReleaseStringUTFChars(env, socks, s);
    jlog(env, cls, msg);
    pthread_mutex_lock(&mu);
    while (!stop_requested) pthread_cond_wait(&cv, &mu);
    stop_requested = 0;
    pthread_mutex_unlock(&mu);
    if (fd >= 0) close(fd);
    jlog(env, cls, "stopped");
    return 0;
}

JNIEXPORT void JNICALL Java_org_torlelor_android_service_vpn_Tun2Socks_terminateTun2Socks(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    pthread_mutex_lock(&mu);
    /* Kept when no run waits yet: Java only terminates after it has started a run. */
    stop_requested = 1; pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}
