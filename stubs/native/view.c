/*
 * Stand-in for the VMware View broker client of the native library "wyse" (ViewConnectActivity and
 * ViewEditActivity natives, RdpSessionActivity.viewLogout). It answers as a broker would, from its
 * inputs: getDomains connects to the address of the URL (over https the broker's certificate is
 * checked, see secure.c) and lists the domain named by the address (the first label of its DNS
 * domain, upper-cased: view.corp.example.com -> CORP; WORKGROUP for an IP address or a single name)
 * through fill_domains; getDesktops refuses empty credentials or an unknown domain and entitles the
 * user to one desktop, "Desktop-<user>", through fill_desktops; getHostByName resolves an entitled
 * desktop to an RDP session through the broker ("<broker>:3389;user;password;domain"). A broker
 * named in the system property "wyse.view.securid" (host names, ';'-separated) asks for an RSA
 * SecurID passcode first: getDomains calls rsa_prompt and answers 2, and the domains follow an
 * accepted passcode. rsaLogin accepts a non-empty passcode, but a tokencode is good once: the one
 * accepted last asks for the next tokencode (rsa_nexttoken, 2), which nextTokenLogin accepts when
 * it is another non-empty code.
 */
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "wyse.h"

static struct {
	pthread_mutex_t m;
	char host[256], domains[128], desktops[256], info[700];
	char user[128], pass[128], domain[128];
	char passcode[64]; /* the tokencode accepted last (kept across connections) */
	int connected, verified, logged_in, rsa_pending;
} vb = { PTHREAD_MUTEX_INITIALIZER };

/* a broker session whose certificate was checked (https) */
int view_broker_verified(void)
{
	int c;
	pthread_mutex_lock(&vb.m);
	c = vb.connected && vb.verified;
	pthread_mutex_unlock(&vb.m);
	return c;
}

void view_logout(void)
{
	pthread_mutex_lock(&vb.m);
	vb.logged_in = vb.connected = vb.verified = 0;
	vb.desktops[0] = vb.info[0] = 0;
	pthread_mutex_unlock(&vb.m);
}

static void set_message(JNIEnv *env, jobject thiz, const char *msg)
{
	jstring s = (*env)->NewStringUTF(env, msg);
	wy_void(env, thiz, "setMessage", "(Ljava/lang/String;)V", s);
	(*env)->DeleteLocalRef(env, s);
}

static void call_fill(JNIEnv *env, jobject thiz, const char *name, const char *list)
{
	jstring s;
	if (!wy_has_method(env, thiz, name, "(Ljava/lang/String;)V"))
		return; /* only ViewEditActivity shows the lists */
	s = (*env)->NewStringUTF(env, list);
	wy_void(env, thiz, name, "(Ljava/lang/String;)V", s);
	(*env)->DeleteLocalRef(env, s);
}

/* is `item` one of the ';'-separated names of `list` (case-insensitive)? */
static int in_list(const char *list, const char *item)
{
	size_t n = strlen(item);
	const char *p = list;
	while (n && *p) {
		const char *e = strchr(p, ';');
		size_t len = e ? (size_t) (e - p) : strlen(p);
		if (len == n && strncasecmp(p, item, n) == 0)
			return 1;
		p = e ? e + 1 : p + len;
	}
	return 0;
}

static void domain_of(const char *host, char *out, size_t n)
{
	const char *last = strrchr(host, '.'), *p;
	int numeric = 1;
	for (p = host; *p; p++)
		if (!isdigit((unsigned char) *p) && *p != '.')
			numeric = 0;
	if (numeric || last == NULL || strchr(host, ':')) {
		wy_copy(out, n, "WORKGROUP");
		return;
	}
	/* the first label of the host's DNS domain: view.corp.example.com -> CORP, example.com -> EXAMPLE */
	p = strchr(host, '.') == last ? host : strchr(host, '.') + 1;
	snprintf(out, n, "%.*s", (int) strcspn(p, "."), p);
	for (; *out; out++)
		*out = toupper((unsigned char) *out);
}

/* is this broker configured to ask for SecurID (system property "wyse.view.securid")? */
static int securid_broker(JNIEnv *env, const char *host)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
	jstring key, val;
	char *list;
	int r;
	if (get == NULL) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	key = (*env)->NewStringUTF(env, "wyse.view.securid");
	val = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
	wy_check(env);
	list = wy_str(env, val);
	r = in_list(list, host);
	free(list);
	(*env)->DeleteLocalRef(env, key);
	return r;
}

static jint get_domains(JNIEnv *env, jobject thiz, jstring url, jint ssl)
{
	char *u = wy_str(env, url), *h = strstr(u, "://") ? strstr(u, "://") + 3 : u, *e;
	char domains[128];
	int rsa;
	if ((e = strpbrk(h, ":/")) != NULL)
		*e = 0;
	pthread_mutex_lock(&vb.m);
	vb.connected = vb.verified = vb.logged_in = 0;
	wy_copy(vb.host, sizeof vb.host, h);
	pthread_mutex_unlock(&vb.m);
	if (!h[0]) {
		free(u);
		set_message(env, thiz, "The View server address is empty.");
		return -1;
	}
	if (ssl && cert_check(env, thiz, h) != 0) {
		free(u);
		/* ViewConnectActivity shows the certificate dialog through message_box(-10) */
		if (wy_has_method(env, thiz, "message_box", "(I)V"))
			wy_void(env, thiz, "message_box", "(I)V", (jint) -10);
		return -10;
	}
	domain_of(h, domains, sizeof domains);
	rsa = securid_broker(env, h);
	free(u);
	pthread_mutex_lock(&vb.m);
	wy_copy(vb.domains, sizeof vb.domains, domains);
	vb.connected = 1;
	vb.verified = ssl != 0;
	vb.rsa_pending = rsa;
	pthread_mutex_unlock(&vb.m);
	if (rsa) {
		wy_void(env, thiz, "rsa_prompt", "()V");
		return 2;
	}
	call_fill(env, thiz, "fill_domains", domains);
	return 1;
}

static jint get_desktops(JNIEnv *env, jobject thiz, jstring user, jstring pass, jstring domain)
{
	char *u = wy_str(env, user), *p = wy_str(env, pass), *d = wy_str(env, domain);
	char desktops[256];
	int rc = 0;
	pthread_mutex_lock(&vb.m);
	if (!vb.connected)
		rc = -7; /* no broker connection */
	else if (vb.rsa_pending || !u[0] || !p[0] || (d[0] && !in_list(vb.domains, d)))
		rc = 1; /* login failed */
	if (rc == 0) {
		snprintf(desktops, sizeof desktops, "Desktop-%s", u);
		wy_copy(vb.desktops, sizeof vb.desktops, desktops);
		wy_copy(vb.user, sizeof vb.user, u);
		wy_copy(vb.pass, sizeof vb.pass, p);
		wy_copy(vb.domain, sizeof vb.domain, d[0] ? d : vb.domains);
		vb.logged_in = 1;
	}
	pthread_mutex_unlock(&vb.m);
	free(u);
	free(p);
	free(d);
	if (rc == 0)
		call_fill(env, thiz, "fill_desktops", desktops);
	return rc;
}

/* a tokencode accepted: the SecurID step is done and the broker's domains follow */
static jint rsa_accept(JNIEnv *env, jobject thiz, const char *code)
{
	char domains[128];
	pthread_mutex_lock(&vb.m);
	wy_copy(vb.passcode, sizeof vb.passcode, code);
	vb.rsa_pending = 0;
	wy_copy(domains, sizeof domains, vb.domains);
	pthread_mutex_unlock(&vb.m);
	call_fill(env, thiz, "fill_domains", domains);
	return 1;
}

static jint rsa_login(JNIEnv *env, jobject thiz, jstring user, jstring passcode)
{
	char *u = wy_str(env, user), *p = wy_str(env, passcode);
	int ok, reused;
	jint rc = 0;
	pthread_mutex_lock(&vb.m);
	ok = u[0] && p[0] && vb.connected;
	reused = strcmp(p, vb.passcode) == 0;
	pthread_mutex_unlock(&vb.m);
	if (ok && reused) {
		wy_void(env, thiz, "rsa_nexttoken", "()V");
		rc = 2;
	} else if (ok) {
		rc = rsa_accept(env, thiz, p);
	}
	free(u);
	free(p);
	return rc;
}

static jint next_token(JNIEnv *env, jobject thiz, jstring token)
{
	char *t = wy_str(env, token);
	int ok;
	jint rc = 0;
	pthread_mutex_lock(&vb.m);
	ok = t[0] && vb.connected && strcmp(t, vb.passcode) != 0;
	pthread_mutex_unlock(&vb.m);
	if (ok)
		rc = rsa_accept(env, thiz, t);
	free(t);
	return rc;
}

static jint reset_connection(void)
{
	pthread_mutex_lock(&vb.m);
	vb.connected = vb.verified = vb.logged_in = vb.rsa_pending = 0;
	vb.host[0] = vb.domains[0] = vb.desktops[0] = vb.info[0] = 0;
	vb.user[0] = vb.pass[0] = vb.domain[0] = 0;
	pthread_mutex_unlock(&vb.m);
	return 0;
}

JNIEXPORT jint JNICALL J(ViewConnectActivity, getHostByName)(JNIEnv *env, jobject thiz, jstring desktop)
{
	char *d = wy_str(env, desktop);
	int rc = -1;
	pthread_mutex_lock(&vb.m);
	if (vb.logged_in && in_list(vb.desktops, d)) {
		snprintf(vb.info, sizeof vb.info, "%s:3389;%s;%s;%s", vb.host, vb.user, vb.pass, vb.domain);
		rc = 0;
	}
	pthread_mutex_unlock(&vb.m);
	free(d);
	return rc;
}

JNIEXPORT jstring JNICALL J(ViewConnectActivity, getConnectionInfo)(JNIEnv *env, jobject thiz)
{
	char info[700];
	pthread_mutex_lock(&vb.m);
	wy_copy(info, sizeof info, vb.info);
	pthread_mutex_unlock(&vb.m);
	return (*env)->NewStringUTF(env, info);
}

JNIEXPORT jint JNICALL J(ViewConnectActivity, getDomains)(JNIEnv *env, jobject thiz, jstring url, jint ssl)
{
	return get_domains(env, thiz, url, ssl);
}

JNIEXPORT jint JNICALL J(ViewEditActivity, getDomains)(JNIEnv *env, jobject thiz, jstring url, jint ssl)
{
	return get_domains(env, thiz, url, ssl);
}

JNIEXPORT jint JNICALL J(ViewConnectActivity, getDesktops)(JNIEnv *env, jobject thiz, jstring u, jstring p, jstring d)
{
	return get_desktops(env, thiz, u, p, d);
}

JNIEXPORT jint JNICALL J(ViewEditActivity, getDesktops)(JNIEnv *env, jobject thiz, jstring u, jstring p, jstring d)
{
	return get_desktops(env, thiz, u, p, d);
}

JNIEXPORT jint JNICALL J(ViewConnectActivity, rsaLogin)(JNIEnv *env, jobject thiz, jstring u, jstring p)
{
	return rsa_login(env, thiz, u, p);
}

JNIEXPORT jint JNICALL J(ViewEditActivity, rsaLogin)(JNIEnv *env, jobject thiz, jstring u, jstring p)
{
	return rsa_login(env, thiz, u, p);
}

JNIEXPORT jint JNICALL J(ViewConnectActivity, nextTokenLogin)(JNIEnv *env, jobject thiz, jstring t)
{
	return next_token(env, thiz, t);
}

JNIEXPORT jint JNICALL J(ViewEditActivity, nextTokenLogin)(JNIEnv *env, jobject thiz, jstring t)
{
	return next_token(env, thiz, t);
}

JNIEXPORT jint JNICALL J(ViewConnectActivity, resetConnection)(JNIEnv *env, jobject thiz) { return reset_connection(); }
JNIEXPORT jint JNICALL J(ViewEditActivity, resetConnection)(JNIEnv *env, jobject thiz) { return reset_connection(); }
JNIEXPORT void JNICALL J(ViewConnectActivity, viewLogout)(JNIEnv *env, jobject thiz) { view_logout(); }
JNIEXPORT void JNICALL J(ViewEditActivity, viewLogout)(JNIEnv *env, jobject thiz) { view_logout(); }
/* requests complete before they return, so there is nothing in flight to stop */
JNIEXPORT jint JNICALL J(ViewConnectActivity, stopConnection)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL J(ViewEditActivity, stopConnection)(JNIEnv *env, jobject thiz) { return 0; }
/* callbacks go to the activity a request runs on, so no reference is kept */
JNIEXPORT void JNICALL J(ViewConnectActivity, cacheView)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL J(ViewEditActivity, cacheView)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL J(ViewConnectActivity, freeViewRefs)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL J(ViewEditActivity, freeViewRefs)(JNIEnv *env, jobject thiz) {}
