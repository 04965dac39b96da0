/*
 * Stand-in for the app's native engine (libhelloworld), which can't be had here. It implements
 * MobileActivity's natives and reports what it received through android.util.Log under the tag
 * "Engine", so runs and tests can read it.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "Engine"), (*env)->NewStringUTF(env, text));
}

/* Writes up to four first bytes of the array as hex. */
static void head(JNIEnv *env, jbyteArray buffer, char *out, size_t size) {
    jsize length = (*env)->GetArrayLength(env, buffer);
    jbyte bytes[4] = {0};
    int n = length < 4 ? length : 4;
    (*env)->GetByteArrayRegion(env, buffer, 0, n, bytes);
    out[0] = 0;
    for (int i = 0; i < n; i++) {
        snprintf(out + 3 * i, size - 3 * i, "%02x ", (unsigned char) bytes[i]);
    }
}

JNIEXPORT void JNICALL Java_com_fenbedor_mobile_MobileActivity_nativeSendImageData(
        JNIEnv *env, jclass cls, jint width, jint height, jbyteArray buffer, jboolean focus) {
    char first[16], text[128];
    head(env, buffer, first, sizeof first);
    snprintf(text, sizeof text, "image %dx%d bytes=%d focus=%d head=%s", width, height,
             (int) (*env)->GetArrayLength(env, buffer), focus ? 1 : 0, first);
    report(env, text);
}

JNIEXPORT void JNICALL Java_com_fenbedor_mobile_MobileActivity_nativeSendAudioData(
        JNIEnv *env, jclass cls, jbyteArray buffer) {
    char first[16], text[96];
    head(env, buffer, first, sizeof first);
    snprintf(text, sizeof text, "audio bytes=%d head=%s", (int) (*env)->GetArrayLength(env, buffer), first);
    report(env, text);
}

JNIEXPORT void JNICALL Java_com_fenbedor_mobile_MobileActivity_nativeCallBack(
        JNIEnv *env, jclass cls, jstring message) {
    const char *chars = (*env)->GetStringUTFChars(env, message, NULL);
    char text[256];
    snprintf(text, sizeof text, "callback %s", chars);
    (*env)->ReleaseStringUTFChars(env, message, chars);
    report(env, text);
}
