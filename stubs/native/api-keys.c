/*
 * Stand-in for the app's native library "api-keys" (its real key store can't be had here).
 * API.getKeys() returns the API address from the API_URL environment variable, which points
 * at this machine (the build sets it; see README.md). It holds no address of its own.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_com_RALMEZA_API_00024Companion_getKeys(JNIEnv *env, jobject companion) {
    const char *url = getenv("API_URL");
    return (*env)->NewStringUTF(env, url != NULL ? url : "");
}
