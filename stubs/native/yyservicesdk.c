/*
 * Stand-in for the SDK's native core (libyyservicesdk.so), so that YYServiceCore runs on a host
 * without it. It only logs each init and deinit; it does no networking, as Channel connects in Java.
 * Each init writes one line: initLibrary to <logPath>/yyservicesdk.log, the others through
 * YYServiceCore.nativeLog. Every function returns 0.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static FILE *log_file = NULL;

static char *to_string(JNIEnv *env, jbyteArray bytes) {
	jsize len = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
	char *text = calloc(len + 1, 1);
	if (len > 0) {
		(*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *)text);
	}
	return text;
}

static void native_log(JNIEnv *env, jobject instance, const char *line) {
	if (log_file) {
		fprintf(log_file, "%s\n", line);
		fflush(log_file);
		return;
	}
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, instance), "nativeLog", "([B)V");
	jsize len = (jsize)strlen(line);
	jbyteArray msg = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, msg, 0, len, (const jbyte *)line);
	(*env)->CallVoidMethod(env, instance, method, msg);
	(*env)->DeleteLocalRef(env, msg);
}

static void log_init(JNIEnv *env, jobject instance, jlong appId, jbyteArray preferRegion, jint networkType,
		jboolean useTrans, jint abGroup) {
	char *region = to_string(env, preferRegion);
	char line[512];
	snprintf(line, sizeof(line), "native init appId=%lld region=%s network=%d trans=%d ab=%d", (long long)appId,
			region, (int)networkType, useTrans ? 1 : 0, (int)abGroup);
	free(region);
	native_log(env, instance, line);
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_enableJNILog(JNIEnv *env, jclass cls) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_initLibrary(JNIEnv *env, jclass cls,
		jobject instance, jbyteArray appName, jbyteArray appVer, jbyteArray sdkVer, jlong appId,
		jbyteArray preferRegion, jint networkType, jbyteArray logPath, jboolean isLogCat, jboolean useTrans,
		jint abGroup) {
	char *dir = to_string(env, logPath);
	char *path = malloc(strlen(dir) + sizeof("/yyservicesdk.log"));
	mkdir(dir, 0700);
	sprintf(path, "%s/yyservicesdk.log", dir);
	if (log_file) {
		fclose(log_file);
	}
	log_file = fopen(path, "a");
	free(path);
	free(dir);
	log_init(env, instance, appId, preferRegion, networkType, useTrans, abGroup);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_initLibraryLogger(JNIEnv *env, jclass cls,
		jobject instance, jbyteArray appName, jbyteArray appVer, jbyteArray sdkVer, jlong appId,
		jbyteArray preferRegion, jint networkType, jboolean isLogCat, jboolean useTrans, jint abGroup) {
	log_init(env, instance, appId, preferRegion, networkType, useTrans, abGroup);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_initLibraryFromNative(JNIEnv *env,
		jclass cls, jobject instance, jbyteArray appName, jbyteArray appVer, jbyteArray sdkVer, jlong appId,
		jbyteArray preferRegion, jint networkType, jboolean switchTrans, jint abTestGroup) {
	log_init(env, instance, appId, preferRegion, networkType, switchTrans, abTestGroup);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_newChannel(JNIEnv *env, jclass cls,
		jobject channel, jint networkType) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_yy_platform_baseservice_YYServiceCore_deInitLibrary(JNIEnv *env, jclass cls,
		jobject instance) {
	native_log(env, instance, "native deinit");
	if (log_file) {
		fclose(log_file);
		log_file = NULL;
	}
	return 0;
}
