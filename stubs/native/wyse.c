/*
 * Stand-in for the native library "wyse" (libwyse.so), which the app loads with
 * System.loadLibrary("wyse"): the JNI plumbing the other stubs/native files share (JavaVM,
 * attaching threads, calling Java callbacks and clearing their exceptions).
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "wyse.h"

JavaVM *wy_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	wy_vm = vm;
	return JNI_VERSION_1_6;
}

JNIEnv *wy_attach(void)
{
	JNIEnv *env = NULL;
	if ((*wy_vm)->GetEnv(wy_vm, (void **) &env, JNI_VERSION_1_6) == JNI_OK)
		return env;
	if ((*wy_vm)->AttachCurrentThreadAsDaemon(wy_vm, (void **) &env, NULL) != JNI_OK)
		return NULL;
	return env;
}

int wy_check(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionDescribe(env);
	(*env)->ExceptionClear(env);
	return 1;
}

jmethodID wy_method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jmethodID m;
	jclass cls;
	if (obj == NULL)
		return NULL;
	cls = (*env)->GetObjectClass(env, obj);
	m = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	if (m == NULL) {
		(*env)->ExceptionClear(env);
		WY_LOG("no callback %s%s\n", name, sig);
	}
	return m;
}

int wy_has_method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	(*env)->ExceptionClear(env);
	return m != NULL;
}

int wy_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	va_list ap;
	jmethodID m = wy_method(env, obj, name, sig);
	if (m == NULL)
		return -1;
	va_start(ap, sig);
	(*env)->CallVoidMethodV(env, obj, m, ap);
	va_end(ap);
	return wy_check(env) ? -1 : 0;
}

jint wy_int(JNIEnv *env, jobject obj, jint dflt, const char *name, const char *sig, ...)
{
	va_list ap;
	jint r;
	jmethodID m = wy_method(env, obj, name, sig);
	if (m == NULL)
		return dflt;
	va_start(ap, sig);
	r = (*env)->CallIntMethodV(env, obj, m, ap);
	va_end(ap);
	return wy_check(env) ? dflt : r;
}

jobject wy_obj(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	va_list ap;
	jobject r;
	jmethodID m = wy_method(env, obj, name, sig);
	if (m == NULL)
		return NULL;
	va_start(ap, sig);
	r = (*env)->CallObjectMethodV(env, obj, m, ap);
	va_end(ap);
	return wy_check(env) ? NULL : r;
}

void wy_set_int(JNIEnv *env, jobject obj, const char *field, jint v)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID f = (*env)->GetFieldID(env, cls, field, "I");
	(*env)->DeleteLocalRef(env, cls);
	if (f == NULL)
		(*env)->ExceptionClear(env);
	else
		(*env)->SetIntField(env, obj, f, v);
}

char *wy_str(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (s == NULL)
		return strdup("");
	c = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

void wy_copy(char *dst, size_t n, const char *src)
{
	snprintf(dst, n, "%s", src ? src : "");
}

/* Loads a class through the class loader of an object's class (under Robolectric the app's classes
 * live in a sandbox loader that FindClass on a native thread would not use). */
jclass wy_load_class(JNIEnv *env, jobject from, const char *dotted_name)
{
	jclass cls, r;
	jobject loader;
	jstring name;
	jmethodID m;
	if (from == NULL)
		return NULL;
	cls = (*env)->GetObjectClass(env, from);
	loader = wy_obj(env, cls, "getClassLoader", "()Ljava/lang/ClassLoader;");
	(*env)->DeleteLocalRef(env, cls);
	if (loader == NULL)
		return NULL;
	m = wy_method(env, loader, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
	name = (*env)->NewStringUTF(env, dotted_name);
	r = m ? (jclass) (*env)->CallObjectMethod(env, loader, m, name) : NULL;
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		r = NULL;
	}
	(*env)->DeleteLocalRef(env, name);
	(*env)->DeleteLocalRef(env, loader);
	return r;
}
