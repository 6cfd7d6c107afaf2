/*
 * Stand-in for the Mocana certificate handling and the licence-key decoder of the native library
 * "wyse" (secure.SecureActivity and SplashActivity Mocana natives, licensing.LicenseWrapper).
 *
 * Certificates: the stand-in servers (RDP hosts, https View brokers) present a self-signed
 * certificate of their own name. It is trusted only when it equals a certificate the user saved
 * (certificate_<n>.cer files, read through the SecureActivity callbacks), when the user's "accept
 * all certificates" setting is on (the flag given to cacheMocana), or when the user accepted it in
 * the certificate dialog for this session (sessionCertificateWarningOff). Otherwise the session
 * calls showSSLCertificate with error -7517 (unknown certificate authority) and fails. Only a
 * certificate the user accepted in the dialog is written by saveCertificate.
 *
 * Licence keys: the decoder of the enterprise keys is not available, so every key is invalid
 * (KeyValidityType 6) and getLicense has no licence to give.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "wyse.h"

static struct {
	pthread_mutex_t m;
	int ready, accept_all, mode, warning_off;
	unsigned char der[300];
	int der_len, der_accepted;
} sec = { PTHREAD_MUTEX_INITIALIZER, .mode = 1 };

int mocana_mode(void)
{
	int m;
	pthread_mutex_lock(&sec.m);
	m = sec.mode;
	pthread_mutex_unlock(&sec.m);
	return m;
}

/* The server's certificate, DER-encoded: SEQUENCE { INTEGER serial, UTF8String "CN=<host>" } with
 * the serial a hash of the name (an identity blob, not a full X.509 certificate). */
static int cert_make(const char *host, unsigned char *der, int max)
{
	uint64_t h = 1469598103934665603ULL;
	char cn[260];
	int n, i;
	const char *p;
	for (p = host; *p; p++)
		h = (h ^ (unsigned char) *p) * 1099511628211ULL;
	n = snprintf(cn, sizeof cn, "CN=%s", host);
	if (n > 120)
		n = 120;
	der[0] = 0x30;
	der[1] = (unsigned char) (2 + 8 + 2 + n);
	der[2] = 0x02;
	der[3] = 8;
	for (i = 0; i < 8; i++)
		der[4 + i] = (unsigned char) (h >> (56 - 8 * i));
	der[4] &= 0x7f; /* a positive INTEGER */
	der[12] = 0x0c;
	der[13] = (unsigned char) n;
	memcpy(der + 14, cn, n);
	return 14 + n < max ? 14 + n : max;
}

/* is the certificate one of the user's saved certificate files? */
static int saved(JNIEnv *env, jobject act, const unsigned char *der, int len)
{
	jclass cls;
	jfieldID f;
	int i, n, found = 0;
	cls = (*env)->GetObjectClass(env, act);
	f = (*env)->GetFieldID(env, cls, "currentCertificateInDer", "[B");
	(*env)->DeleteLocalRef(env, cls);
	if (f == NULL) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	n = wy_int(env, act, 0, "getSecondaryFileListSize", "()I");
	for (i = 0; i < n && !found; i++) {
		jbyteArray b;
		if (wy_void(env, act, "initGetSecondaryFile", "(I)V", (jint) i) != 0)
			break;
		b = (jbyteArray) (*env)->GetObjectField(env, act, f);
		if (b != NULL && (*env)->GetArrayLength(env, b) == len) {
			jbyte *c = (*env)->GetByteArrayElements(env, b, NULL);
			found = memcmp(c, der, len) == 0;
			(*env)->ReleaseByteArrayElements(env, b, c, JNI_ABORT);
		}
		if (b != NULL)
			(*env)->DeleteLocalRef(env, b);
	}
	return found;
}

int cert_check(JNIEnv *env, jobject act, const char *host)
{
	unsigned char der[300];
	int len = cert_make(host, der, sizeof der), trusted, accepted = 0, accept_all, warning_off;
	pthread_mutex_lock(&sec.m);
	accept_all = sec.accept_all;
	warning_off = sec.warning_off;
	pthread_mutex_unlock(&sec.m);

	trusted = saved(env, act, der, len) || accept_all;
	if (!trusted && warning_off)
		trusted = accepted = 1;

	pthread_mutex_lock(&sec.m);
	memcpy(sec.der, der, len);
	sec.der_len = len;
	sec.der_accepted = accepted;
	pthread_mutex_unlock(&sec.m);

	if (!trusted) {
		char json[700];
		time_t now = time(NULL);
		struct tm tm;
		jstring s;
		gmtime_r(&now, &tm);
		snprintf(json, sizeof json, "{\"certErrorType\":-7517,\"host\":\"%.200s\",\"certTimeErr\":0,"
				"\"startDate\":\"%04d-01-01\",\"endDate\":\"%04d-12-31\",\"distinguishedNames\":[\"CN=%.200s\"]}",
				host, tm.tm_year + 1900, tm.tm_year + 1901, host);
		s = (*env)->NewStringUTF(env, json);
		wy_void(env, act, "showSSLCertificate", "(Ljava/lang/String;)V", s);
		(*env)->DeleteLocalRef(env, s);
	}
	return trusted ? 0 : -1;
}

JNIEXPORT jint JNICALL J(SplashActivity, initMocana)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&sec.m);
	sec.ready = 1;
	pthread_mutex_unlock(&sec.m);
	return 0;
}

JNIEXPORT jint JNICALL J(SplashActivity, isMocanaReady)(JNIEnv *env, jobject thiz)
{
	int r;
	pthread_mutex_lock(&sec.m);
	r = sec.ready;
	pthread_mutex_unlock(&sec.m);
	return r;
}

/* called as cacheMocana("SSL Cert Accept" setting, mode); mode 0: the link rides a View broker
 * session (see rdp.c) */
JNIEXPORT jint JNICALL J(secure_SecureActivity, cacheMocana)(JNIEnv *env, jobject thiz, jint accept_all, jint mode)
{
	pthread_mutex_lock(&sec.m);
	sec.accept_all = accept_all == 1;
	sec.mode = mode;
	sec.warning_off = 0;
	pthread_mutex_unlock(&sec.m);
	return 0;
}

/* the user accepted the certificate dialog: trust the server's certificate for this session */
JNIEXPORT void JNICALL J(secure_SecureActivity, sessionCertificateWarningOff)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&sec.m);
	sec.warning_off = 1;
	pthread_mutex_unlock(&sec.m);
}

JNIEXPORT void JNICALL J(secure_SecureActivity, clearSessionCertificate)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&sec.m);
	sec.der_len = sec.der_accepted = 0;
	pthread_mutex_unlock(&sec.m);
}

JNIEXPORT void JNICALL J(secure_SecureActivity, freeMocanaRefs)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&sec.m);
	sec.warning_off = 0;
	pthread_mutex_unlock(&sec.m);
}

/* writes the session's certificate to `path` if the user accepted it in the dialog */
JNIEXPORT void JNICALL J(secure_SecureActivity, saveCertificate)(JNIEnv *env, jobject thiz, jstring path)
{
	char *p = wy_str(env, path);
	unsigned char der[300];
	int len;
	pthread_mutex_lock(&sec.m);
	len = sec.der_accepted ? sec.der_len : 0;
	memcpy(der, sec.der, len);
	pthread_mutex_unlock(&sec.m);
	if (len > 0 && p[0]) {
		FILE *f = fopen(p, "wb");
		if (f) {
			fwrite(der, 1, len, f);
			fclose(f);
		}
	}
	free(p);
}

JNIEXPORT jbyteArray JNICALL J(secure_SecureActivity, returnCertificate)(JNIEnv *env, jobject thiz)
{
	unsigned char der[300];
	int len;
	jbyteArray r;
	pthread_mutex_lock(&sec.m);
	len = sec.der_len;
	memcpy(der, sec.der, len);
	pthread_mutex_unlock(&sec.m);
	if (len == 0)
		return NULL;
	r = (*env)->NewByteArray(env, len);
	if (r)
		(*env)->SetByteArrayRegion(env, r, 0, len, (const jbyte *) der);
	return r;
}

JNIEXPORT jint JNICALL J(licensing_LicenseWrapper, isKeyValid)(JNIEnv *env, jobject thiz, jstring key, jint type,
		jint product, jint day, jint month, jint year)
{
	return 6; /* KeyValidityType: invalid key */
}

JNIEXPORT jobject JNICALL J(licensing_LicenseWrapper, getLicense)(JNIEnv *env, jobject thiz, jstring key)
{
	return NULL;
}
