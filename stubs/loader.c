/*
 * Stand-in for the licence library loader.so that util.KeyProcessor loads. It is not the real
 * licence check: it never grants a licence. Every call answers status "0" (refused) with a
 * reason, so the licence check stays in force and the server drops every Access-Request.
 */
#include <jni.h>

static void put(JNIEnv *env, jobject map, jmethodID putMethod, const char *key, const char *value)
{
	(*env)->CallObjectMethod(env, map, putMethod, (*env)->NewStringUTF(env, key),
			(*env)->NewStringUTF(env, value));
}

JNIEXPORT jobject JNICALL Java_util_KeyProcessor_a(JNIEnv *env, jclass cls, jstring licenseKey)
{
	jclass mapClass = (*env)->FindClass(env, "java/util/HashMap");
	jmethodID init = (*env)->GetMethodID(env, mapClass, "<init>", "()V");
	jmethodID putMethod = (*env)->GetMethodID(env, mapClass, "put",
			"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	jobject map = (*env)->NewObject(env, mapClass, init);
	put(env, map, putMethod, "status", "0");
	put(env, map, putMethod, "reason", "no licence: this loader.so is the stand-in that refuses every key");
	return map;
}
