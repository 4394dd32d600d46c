/*
 * Stand-in for the app's native library "cipher-jni" (not in the project), which
 * com.lorrivel.CipherUtils loads: it hands back a development key. The real key stays out of the
 * project; the backend stand-in signs and checks requests with this same key.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_lorrivel_CipherUtils_getCipherKeyFromJNI(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "devkey01-stand-in");
}
