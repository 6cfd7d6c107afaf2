/*
 * Stand-in for the Jingle/XMPP sign-in, presence, peer tunnel and virtual channels of the native
 * library "wyse" (jingle.JingleWrapper, services.AutoDiscovery.cacheJingleServiceRef,
 * fileoperations.FileSystem.registerFileSystem, virtualchannel.VirtualChannelWrapper,
 * TabletConnectionActivity.startVideoProxy, VideoActivity.StopProxy).
 *
 * Sign-in: an e-mail-shaped address (x@y.z) with a non-empty password signs in; anything else is
 * refused. Results reach AutoDiscovery.statusNotification from this library's own thread (the
 * caller of jingleInit holds JingleWrapper's lock). After sign-in each computer named by the system
 * property "wyse.computers" (NAME|OS|MAC|folder;...) is announced online through
 * presenceNotification(peerUri, "online,MAC,NAME,rdpPort,vncPort,OS") with
 *     peerUri = <signed-in address>/<NAME>        e.g. alice@example.com/OFFICEPC
 * (rdpPort 3389, none for a "mac" OS; vncPort 5900). The device itself is <address>/android.
 * The peer tunnel's local end is a loopback port bound at sign-in (getCurrentPort); RDP and VNC
 * sessions to 127.0.0.1:<that port> reach the computer chosen by setConnectionInfo.
 * What a computer's companion program answers is done by com.welletro.standin.Companion (Java),
 * to which sendXmpp, sendToChannel and sendFileChunk are forwarded.
 */
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include "wyse.h"

enum { LOGGING_OUT, LOGGING_IN, LOGGED_IN, LOGGED_OUT };
enum { EV_LOGIN, EV_LOGOUT, EV_CHANNEL };
#define MAXCOMP 16

struct computer { char name[64], os[32], mac[32], uri[320]; };

struct ev {
	int kind, ok, ncomp;
	char user[256], pass[256];
	struct computer comp[MAXCOMP];
	struct ev *next;
};

static struct {
	pthread_mutex_t m;
	pthread_cond_t c;
	int status;
	char user[256], pass[256], jid[300];
	struct computer comp[MAXCOMP];
	int ncomp, peer, tunnel_fd, tunnel_port, proxy_fd;
	int vc_connected;
	char vc_uri[320], video_uri[320];
	jobject discovery, filesystem;
	jclass companion;
	struct ev *head, *tail;
	int thread;
} jg = { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER, LOGGED_OUT, .peer = -1, .tunnel_fd = -1, .proxy_fd = -1 };

static int email_ok(const char *s)
{
	const char *at = strchr(s, '@'), *dot, *p;
	if (!at || at == s || strchr(at + 1, '@'))
		return 0;
	dot = strrchr(at, '.');
	if (!dot || dot == at + 1 || !dot[1] || strstr(at, ".."))
		return 0;
	for (p = s; *p; p++)
		if ((unsigned char) *p <= ' ')
			return 0;
	return 1;
}

static int parse_computers(JNIEnv *env, const char *user, struct computer *comp)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
	jstring key, val;
	char *list, *entry, *save = NULL;
	int n = 0;
	if (get == NULL) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	key = (*env)->NewStringUTF(env, "wyse.computers");
	val = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
	wy_check(env);
	list = wy_str(env, val);
	for (entry = strtok_r(list, ";", &save); entry && n < MAXCOMP; entry = strtok_r(NULL, ";", &save)) {
		char *f[4] = { entry, "", "", "" }, *bar;
		int i;
		for (i = 1; i < 4 && (bar = strchr(f[i - 1], '|')) != NULL; i++) {
			*bar = 0;
			f[i] = bar + 1;
		}
		if (!f[0][0])
			continue;
		wy_copy(comp[n].name, sizeof comp[n].name, f[0]);
		wy_copy(comp[n].os, sizeof comp[n].os, f[1]);
		wy_copy(comp[n].mac, sizeof comp[n].mac, f[2]);
		snprintf(comp[n].uri, sizeof comp[n].uri, "%s/%s", user, f[0]);
		n++;
	}
	free(list);
	return n;
}

static void close_tunnel(void)
{
	if (jg.tunnel_fd >= 0)
		close(jg.tunnel_fd);
	jg.tunnel_fd = -1;
	jg.tunnel_port = 0;
}

/* a listening loopback socket on a free port: the local end of the peer tunnel */
static int listen_local(int *port)
{
	struct sockaddr_in a;
	socklen_t len = sizeof a;
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0)
		return -1;
	memset(&a, 0, sizeof a);
	a.sin_family = AF_INET;
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	if (bind(fd, (struct sockaddr *) &a, sizeof a) != 0 || listen(fd, 4) != 0
			|| getsockname(fd, (struct sockaddr *) &a, &len) != 0) {
		close(fd);
		return -1;
	}
	*port = ntohs(a.sin_port);
	return fd;
}

static jobject local(JNIEnv *env, jobject global)
{
	return global ? (*env)->NewLocalRef(env, global) : NULL;
}

static void status_notification(JNIEnv *env, jobject disc, int code, const char *user, const char *pass)
{
	jstring u = user ? (*env)->NewStringUTF(env, user) : NULL, p = pass ? (*env)->NewStringUTF(env, pass) : NULL;
	if (disc)
		wy_void(env, disc, "statusNotification", "(ILjava/lang/String;Ljava/lang/String;)V", (jint) code, u, p);
	if (u)
		(*env)->DeleteLocalRef(env, u);
	if (p)
		(*env)->DeleteLocalRef(env, p);
}

static void deliver(JNIEnv *env, struct ev *ev)
{
	jobject disc, fs;
	int i;
	pthread_mutex_lock(&jg.m);
	disc = local(env, jg.discovery);
	fs = local(env, jg.filesystem);
	if (ev->kind == EV_LOGIN && ev->ok) {
		jg.status = LOGGED_IN;
		wy_copy(jg.user, sizeof jg.user, ev->user);
		wy_copy(jg.pass, sizeof jg.pass, ev->pass);
		snprintf(jg.jid, sizeof jg.jid, "%s/android", ev->user);
		memcpy(jg.comp, ev->comp, sizeof jg.comp);
		jg.ncomp = ev->ncomp;
		jg.peer = -1;
		close_tunnel();
		jg.tunnel_fd = listen_local(&jg.tunnel_port);
	} else if (ev->kind != EV_CHANNEL) {
		jg.status = LOGGED_OUT;
		jg.user[0] = jg.pass[0] = jg.jid[0] = 0;
		jg.ncomp = 0;
		jg.peer = -1;
		jg.vc_connected = 0;
		jg.vc_uri[0] = jg.video_uri[0] = 0;
		close_tunnel();
	}
	pthread_mutex_unlock(&jg.m);

	if (ev->kind == EV_LOGIN && ev->ok) {
		status_notification(env, disc, 0, ev->user, ev->pass);
		for (i = 0; disc && i < ev->ncomp; i++) {
			struct computer *c = &ev->comp[i];
			char presence[200];
			jstring uri, pr;
			snprintf(presence, sizeof presence, "online,%s,%s,%s,5900,%s", c->mac, c->name,
					strncmp(c->os, "mac", 3) == 0 ? "" : "3389", c->os);
			uri = (*env)->NewStringUTF(env, c->uri);
			pr = (*env)->NewStringUTF(env, presence);
			wy_void(env, disc, "presenceNotification", "(Ljava/lang/String;Ljava/lang/String;)V", uri, pr);
			(*env)->DeleteLocalRef(env, uri);
			(*env)->DeleteLocalRef(env, pr);
		}
	} else if (ev->kind == EV_LOGIN) {
		status_notification(env, disc, -2, ev->user, ev->pass);
	} else if (ev->kind == EV_LOGOUT) {
		status_notification(env, disc, -1, NULL, NULL);
	} else if (fs) {
		/* the channel to the computer is up: the file system carries on with what waited for it */
		wy_void(env, fs, "runPendingOp", "()V");
	}
	if (disc)
		(*env)->DeleteLocalRef(env, disc);
	if (fs)
		(*env)->DeleteLocalRef(env, fs);
}

/* delivers sign-in results and channel events in order, on a thread of its own */
static void *events(void *arg)
{
	JNIEnv *env = wy_attach();
	for (;;) {
		struct ev *ev;
		struct timespec until;
		pthread_mutex_lock(&jg.m);
		while (jg.head == NULL)
			pthread_cond_wait(&jg.c, &jg.m);
		ev = jg.head;
		jg.head = ev->next;
		if (jg.head == NULL)
			jg.tail = NULL;
		/* the AutoDiscovery service may still be starting: give it a moment to register */
		clock_gettime(CLOCK_REALTIME, &until);
		until.tv_sec += 10;
		while (jg.discovery == NULL && ev->kind != EV_CHANNEL
				&& pthread_cond_timedwait(&jg.c, &jg.m, &until) == 0)
			;
		pthread_mutex_unlock(&jg.m);
		if (env)
			deliver(env, ev);
		free(ev);
	}
	return NULL;
}

static void post(struct ev *ev)
{
	pthread_t t;
	pthread_mutex_lock(&jg.m);
	if (jg.tail)
		jg.tail->next = ev;
	else
		jg.head = ev;
	jg.tail = ev;
	if (!jg.thread && pthread_create(&t, NULL, events, NULL) == 0) {
		pthread_detach(t);
		jg.thread = 1;
	}
	pthread_cond_broadcast(&jg.c);
	pthread_mutex_unlock(&jg.m);
}

static struct computer *find_computer(const char *uri)
{
	int i;
	for (i = 0; jg.status == LOGGED_IN && i < jg.ncomp; i++)
		if (strcmp(jg.comp[i].uri, uri) == 0)
			return &jg.comp[i];
	return NULL;
}

int jingle_tunnel_peer(const char *host, int port, char *name, size_t n)
{
	int found = 0;
	pthread_mutex_lock(&jg.m);
	if (jg.status == LOGGED_IN && jg.tunnel_port && port == jg.tunnel_port && jg.peer >= 0
			&& (strcmp(host, "127.0.0.1") == 0 || strcmp(host, "localhost") == 0)) {
		wy_copy(name, n, jg.comp[jg.peer].name);
		found = 1;
	}
	pthread_mutex_unlock(&jg.m);
	return found;
}

JNIEXPORT jint JNICALL J(jingle_JingleWrapper, jingleInit)(JNIEnv *env, jobject thiz, jstring user, jstring pass)
{
	struct ev *ev = calloc(1, sizeof *ev);
	char *u = wy_str(env, user), *p = wy_str(env, pass);
	ev->kind = EV_LOGIN;
	wy_copy(ev->user, sizeof ev->user, u);
	wy_copy(ev->pass, sizeof ev->pass, p);
	ev->ok = email_ok(u) && p[0];
	if (ev->ok)
		ev->ncomp = parse_computers(env, u, ev->comp);
	free(u);
	free(p);
	__atomic_store_n(&jg.status, LOGGING_IN, __ATOMIC_SEQ_CST);
	post(ev);
	return 0;
}

JNIEXPORT jint JNICALL J(jingle_JingleWrapper, jingleLogout)(JNIEnv *env, jobject thiz)
{
	struct ev *ev = calloc(1, sizeof *ev);
	ev->kind = EV_LOGOUT;
	__atomic_store_n(&jg.status, LOGGING_OUT, __ATOMIC_SEQ_CST);
	post(ev);
	return 0;
}

JNIEXPORT jint JNICALL J(jingle_JingleWrapper, getStatus)(JNIEnv *env, jobject thiz)
{
	return __atomic_load_n(&jg.status, __ATOMIC_SEQ_CST);
}

static jstring logged_in_string(JNIEnv *env, const char *s)
{
	char copy[320];
	int ok;
	pthread_mutex_lock(&jg.m);
	ok = jg.status == LOGGED_IN && s[0];
	wy_copy(copy, sizeof copy, s);
	pthread_mutex_unlock(&jg.m);
	return ok ? (*env)->NewStringUTF(env, copy) : NULL;
}

JNIEXPORT jstring JNICALL J(jingle_JingleWrapper, getLoginJID)(JNIEnv *env, jobject thiz)
{
	return logged_in_string(env, jg.jid);
}

JNIEXPORT jstring JNICALL J(jingle_JingleWrapper, getCurrentUsername)(JNIEnv *env, jobject thiz)
{
	return logged_in_string(env, jg.user);
}

JNIEXPORT jint JNICALL J(jingle_JingleWrapper, getCurrentPort)(JNIEnv *env, jclass cls)
{
	int port;
	pthread_mutex_lock(&jg.m);
	port = jg.status == LOGGED_IN ? jg.tunnel_port : 0;
	pthread_mutex_unlock(&jg.m);
	return port;
}

/* called as (peerUri, peerMAC, peerName, 0 RDP | 1 VNC, port, port, licensed): picks the computer at
 * the other end of the tunnel */
JNIEXPORT jint JNICALL J(jingle_JingleWrapper, setConnectionInfo)(JNIEnv *env, jobject thiz, jstring host,
		jstring mac, jstring name, jint type, jint port, jstring desc, jint licensed)
{
	char *uri = wy_str(env, host);
	struct computer *c;
	pthread_mutex_lock(&jg.m);
	c = find_computer(uri);
	if (c)
		jg.peer = c - jg.comp;
	pthread_mutex_unlock(&jg.m);
	free(uri);
	return c ? 0 : -1;
}

static jclass companion(JNIEnv *env, jobject from)
{
	jclass c;
	pthread_mutex_lock(&jg.m);
	c = jg.companion ? (jclass) (*env)->NewLocalRef(env, jg.companion) : NULL;
	pthread_mutex_unlock(&jg.m);
	if (c)
		return c;
	c = wy_load_class(env, from, "com.welletro.standin.Companion");
	if (c) {
		pthread_mutex_lock(&jg.m);
		if (!jg.companion)
			jg.companion = (jclass) (*env)->NewGlobalRef(env, c);
		pthread_mutex_unlock(&jg.m);
	}
	return c;
}

/* calls a static method of the companion; a missing class or method drops the call */
static void to_companion(JNIEnv *env, jobject from, const char *name, const char *sig, ...)
{
	jclass c = companion(env, from);
	jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
	va_list ap;
	if (m == NULL) {
		(*env)->ExceptionClear(env);
		WY_LOG("companion %s dropped\n", name);
	} else {
		va_start(ap, sig);
		(*env)->CallStaticVoidMethodV(env, c, m, ap);
		va_end(ap);
		wy_check(env);
	}
	if (c)
		(*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL J(jingle_JingleWrapper, sendXmpp)(JNIEnv *env, jobject thiz, jstring to, jstring json)
{
	jobject disc;
	pthread_mutex_lock(&jg.m);
	disc = jg.status == LOGGED_IN ? local(env, jg.discovery) : NULL;
	pthread_mutex_unlock(&jg.m);
	if (disc == NULL)
		return; /* not signed in: nothing is sent */
	to_companion(env, thiz, "onXmpp", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V", disc, to, json);
	(*env)->DeleteLocalRef(env, disc);
}

JNIEXPORT jint JNICALL J(jingle_JingleWrapper, createWyseVirtualChannels)(JNIEnv *env, jobject thiz, jstring uri,
		jstring share_key)
{
	char *u = wy_str(env, uri);
	struct ev *ev;
	int ok;
	pthread_mutex_lock(&jg.m);
	ok = find_computer(u) != NULL;
	if (ok) {
		wy_copy(jg.vc_uri, sizeof jg.vc_uri, u);
		jg.vc_connected = 1;
	}
	pthread_mutex_unlock(&jg.m);
	free(u);
	if (!ok)
		return -1;
	ev = calloc(1, sizeof *ev);
	ev->kind = EV_CHANNEL;
	post(ev);
	return 0;
}

JNIEXPORT jint JNICALL J(jingle_JingleWrapper, createVideoVirtualChannels)(JNIEnv *env, jobject thiz, jstring uri)
{
	char *u = wy_str(env, uri);
	int ok;
	pthread_mutex_lock(&jg.m);
	ok = find_computer(u) != NULL;
	if (ok)
		wy_copy(jg.video_uri, sizeof jg.video_uri, u);
	pthread_mutex_unlock(&jg.m);
	free(u);
	return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL J(services_AutoDiscovery, cacheJingleServiceRef)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&jg.m);
	if (jg.discovery)
		(*env)->DeleteGlobalRef(env, jg.discovery);
	jg.discovery = (*env)->NewGlobalRef(env, thiz);
	pthread_cond_broadcast(&jg.c);
	pthread_mutex_unlock(&jg.m);
	return 0;
}

/* called inside the FileSystem constructor: only keep the object */
JNIEXPORT jint JNICALL J(fileoperations_FileSystem, registerFileSystem)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&jg.m);
	if (jg.filesystem)
		(*env)->DeleteGlobalRef(env, jg.filesystem);
	jg.filesystem = (*env)->NewGlobalRef(env, thiz);
	pthread_mutex_unlock(&jg.m);
	return 0;
}

JNIEXPORT void JNICALL J(virtualchannel_VirtualChannelWrapper, sendToChannel)(JNIEnv *env, jobject thiz, jint flag,
		jstring content, jint seq, jint over_rdp)
{
	jobject fs;
	int up;
	pthread_mutex_lock(&jg.m);
	up = jg.vc_connected || over_rdp;
	fs = local(env, jg.filesystem);
	pthread_mutex_unlock(&jg.m);
	if (up)
		to_companion(env, thiz, "onChannel", "(Ljava/lang/Object;ILjava/lang/String;I)V", fs, flag, content, seq);
	if (fs)
		(*env)->DeleteLocalRef(env, fs);
}

/* called as (sequence number, chunk id, upload transaction id, data, over RDP) */
JNIEXPORT void JNICALL J(virtualchannel_VirtualChannelWrapper, sendFileChunk)(JNIEnv *env, jobject thiz, jint seq,
		jint chunk, jint trans, jbyteArray data, jint over_rdp)
{
	jobject fs;
	int up;
	pthread_mutex_lock(&jg.m);
	up = jg.vc_connected || over_rdp;
	fs = local(env, jg.filesystem);
	pthread_mutex_unlock(&jg.m);
	if (up)
		to_companion(env, thiz, "onFileChunk", "(Ljava/lang/Object;III[B)V", fs, seq, chunk, trans, data);
	if (fs)
		(*env)->DeleteLocalRef(env, fs);
}

/* sendJson, its only caller, is never called: nothing to carry */
JNIEXPORT void JNICALL J(virtualchannel_VirtualChannelWrapper, sendJsonToChannel)(JNIEnv *env, jobject thiz,
		jstring json, jint over_rdp) {}

JNIEXPORT void JNICALL J(virtualchannel_VirtualChannelWrapper, clearInitilizedVirtualURI)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&jg.m);
	jg.vc_connected = 0;
	jg.vc_uri[0] = 0;
	pthread_mutex_unlock(&jg.m);
}

static jstring uri_or_null(JNIEnv *env, const char *s)
{
	char copy[320];
	pthread_mutex_lock(&jg.m);
	wy_copy(copy, sizeof copy, s);
	pthread_mutex_unlock(&jg.m);
	return copy[0] ? (*env)->NewStringUTF(env, copy) : NULL;
}

JNIEXPORT jstring JNICALL J(virtualchannel_VirtualChannelWrapper, getLastInitilizedVirtualURI)(JNIEnv *env, jobject thiz)
{
	return uri_or_null(env, jg.vc_uri);
}

JNIEXPORT jstring JNICALL J(virtualchannel_VirtualChannelWrapper, getLastInitilizedVideoVirtualURI)(JNIEnv *env,
		jobject thiz)
{
	return uri_or_null(env, jg.video_uri);
}

JNIEXPORT jint JNICALL J(virtualchannel_VirtualChannelWrapper, isVCWysebConnected)(JNIEnv *env, jobject thiz)
{
	int c;
	pthread_mutex_lock(&jg.m);
	c = jg.vc_connected;
	pthread_mutex_unlock(&jg.m);
	return c;
}

/* The video-boost proxy: a loopback HTTP port for VideoActivity. Its upstream would be the
 * computer's video stream over the channel, which no companion here serves, so each request is
 * answered 502. */
static void *proxy(void *arg)
{
	int lfd = (int) (intptr_t) arg, c;
	static const char reply[] = "HTTP/1.0 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n";
	while ((c = accept(lfd, NULL, NULL)) >= 0) {
		char buf[1024];
		if (read(c, buf, sizeof buf) >= 0 && write(c, reply, sizeof reply - 1) < 0)
			WY_LOG("video proxy write failed\n");
		close(c);
	}
	return NULL;
}

static void stop_proxy(void)
{
	int fd;
	pthread_mutex_lock(&jg.m);
	fd = jg.proxy_fd;
	jg.proxy_fd = -1;
	pthread_mutex_unlock(&jg.m);
	if (fd >= 0) {
		shutdown(fd, SHUT_RDWR);
		close(fd);
	}
}

JNIEXPORT void JNICALL J(TabletConnectionActivity, startVideoProxy)(JNIEnv *env, jobject thiz, jint upstream)
{
	pthread_t t;
	int port, fd;
	stop_proxy();
	fd = listen_local(&port);
	if (fd < 0 || pthread_create(&t, NULL, proxy, (void *) (intptr_t) fd) != 0) {
		if (fd >= 0)
			close(fd);
		return;
	}
	pthread_detach(t);
	pthread_mutex_lock(&jg.m);
	jg.proxy_fd = fd;
	pthread_mutex_unlock(&jg.m);
	wy_void(env, thiz, "launchVideoBoost", "(II)V", (jint) port, upstream);
}

JNIEXPORT void JNICALL J(VideoActivity, StopProxy)(JNIEnv *env, jobject thiz)
{
	stop_proxy();
}
