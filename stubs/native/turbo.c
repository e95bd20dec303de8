/*
 * Stand-in for libturbo, the native game-traffic accelerator kernel that KernelService drives
 * through JNI. The real engine is not rebuilt: this one checks the tun descriptor it is handed,
 * reports one path report (work 0) and one delay report (work 2) through above_message, with the
 * values it was given, and ends its run on jni_speedDown.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

static volatile int running = 0;

/* Copies a Java string into buf as JSON string content, escaping quotes and backslashes. */
static void json_text(JNIEnv *env, jstring value, char *buf, size_t size) {
    size_t n = 0;
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    for (const char *p = chars; p && *p && n + 2 < size; p++) {
        if (*p == '"' || *p == '\\') buf[n++] = '\\';
        buf[n++] = *p;
    }
    buf[n] = '\0';
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
}

static long now_us(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000L + ts.tv_nsec / 1000L;
}

static void report(JNIEnv *env, jobject service, jint work, const char *message) {
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID above = (*env)->GetMethodID(env, cls, "above_message", "(ILjava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallVoidMethod(env, service, above, work, text);
    (*env)->DeleteLocalRef(env, text);
}

JNIEXPORT jint JNICALL Java_com_valnevio_turbo_vpn_KernelService_jni_1speedUP(
        JNIEnv *env, jobject service, jint sdk, jint fd, jint uid, jint gid, jstring mac,
        jstring version, jstring clientIp, jstring startList, jstring gameRule, jstring bind,
        jstring ipLib) {
    if (fd < 0 || fcntl(fd, F_GETFD) == -1) {
        return -1;
    }
    char ip[256], ver[64], message[1024];
    json_text(env, clientIp, ip, sizeof ip);
    json_text(env, version, ver, sizeof ver);
    running = 1;

    long sent = now_us();
    snprintf(message, sizeof message,
             "{\"gid\":%d,\"uid\":%d,\"clientIp\":\"%s\",\"version\":\"%s\",\"fd\":%d,\"sdk\":%d}",
             gid, uid, ip, ver, fd, sdk);
    report(env, service, 0, message);
    /* The delay is the time the path report took to hand over, in milliseconds. */
    snprintf(message, sizeof message, "{\"gid\":%d,\"clientIp\":\"%s\",\"delay\":%.3f}",
             gid, ip, (now_us() - sent) / 1000.0);
    report(env, service, 2, message);
    return 0;
}

JNIEXPORT void JNICALL Java_com_valnevio_turbo_vpn_KernelService_jni_1speedDown(JNIEnv *env, jobject service) {
    running = 0;
}
