/*
 * Stand-in for the RDP engine of the native library "wyse" (RdpSessionActivity natives and
 * AbstractSessionActivity.cacheSession). startRDP plays a remote desktop plainly: it checks what a
 * server would (address, size, RD Gateway credentials, the server certificate, NLA credentials),
 * reports through connectionStatus(I)V, draws the desktop of the size given to setOptions through
 * gdi_data()V (see fb.c), redraws what each touch, scancode or Unicode key it receives changes, and
 * blocks until rdpQuickDisconnect. Audio, drive redirection and video boost stay off.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "wyse.h"

#define NLINES 4

static struct {
	pthread_mutex_t m;
	pthread_cond_t c;
	char host[256], user[128], pass[128], domain[128];
	char gw_host[256], gw_user[128], gw_pass[128], gw_domain[128];
	int port, w, h, console, kblayout, wallpaper;
	int gen, quit_gen, graphics, dirty, full;
	int gw_state, nla_used;
	int px, py, action, scancode, sc_up, unicode;
} rdp = { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER, .gw_state = -1, .graphics = 1, .scancode = -1, .unicode = -1 };

static const char *touch_names[] = { "DOWN", "UP", "MOVE", "RIGHT", "WHEEL" };

static void status(JNIEnv *env, jobject thiz, int s)
{
	wy_void(env, thiz, "connectionStatus", "(I)V", (jint) s);
}

/* the text box: who is signed in where, and the last pointer and key input received */
static void lines_of(char l[NLINES][96], const char *user, const char *name, int px, int py, int action,
		int scancode, int sc_up, int unicode, const char *file)
{
	snprintf(l[0], 96, "RDP %.40s@%.40s", user[0] ? user : "LOGON", name);
	snprintf(l[1], 96, "PTR %d,%d %s", px, py, action >= 0 && action <= 4 ? touch_names[action] : "");
	if (scancode >= 0)
		snprintf(l[2], 96, "KEY %X %s", scancode, sc_up ? "UP" : "DOWN");
	else
		snprintf(l[2], 96, "KEY");
	if (unicode >= 0)
		snprintf(l[3], 96, "CHR %X %s", unicode, file);
	else
		snprintf(l[3], 96, "CHR %s", file);
}

static char *call_str(JNIEnv *env, jobject thiz, const char *name)
{
	jstring s = (jstring) wy_obj(env, thiz, name, "()Ljava/lang/String;");
	char *r = wy_str(env, s);
	if (s)
		(*env)->DeleteLocalRef(env, s);
	return r;
}

JNIEXPORT jint JNICALL J(RdpSessionActivity, startRDP)(JNIEnv *env, jobject thiz)
{
	char host[256], user[128], pass[128], name[256], gw_host[256], l[NLINES][96];
	const char *lp[NLINES] = { l[0], l[1], l[2], l[3] };
	char *file;
	int gen, port, w, h, wallpaper, gw_ok, i;
	int px, py, opx, opy;
	struct fb fb;
	struct gdi g;

	pthread_mutex_lock(&rdp.m);
	gen = ++rdp.gen;
	wy_copy(host, sizeof host, rdp.host);
	wy_copy(user, sizeof user, rdp.user);
	wy_copy(pass, sizeof pass, rdp.pass);
	wy_copy(gw_host, sizeof gw_host, rdp.gw_host);
	gw_ok = rdp.gw_user[0] && rdp.gw_pass[0];
	port = rdp.port;
	w = rdp.w;
	h = rdp.h;
	wallpaper = rdp.wallpaper;
	rdp.nla_used = 0;
	pthread_mutex_unlock(&rdp.m);

	if (!host[0] || port <= 0) {
		status(env, thiz, -2);
		return -2;
	}
	if (w <= 0 || h <= 0 || fb_gdi(env, thiz, &g) != 0 || fb_init(&fb, w, h) != 0) {
		status(env, thiz, -3);
		return -3;
	}
	if (!jingle_tunnel_peer(host, port, name, sizeof name))
		wy_copy(name, sizeof name, host);

	if (gw_host[0]) {
		/* the RD Gateway authenticates first; while it does (state 0) getUsername answers the
		 * gateway user */
		char *gu;
		pthread_mutex_lock(&rdp.m);
		rdp.gw_state = 0;
		pthread_mutex_unlock(&rdp.m);
		gu = call_str(env, thiz, "getUsername");
		gw_ok = gw_ok && gu[0];
		free(gu);
		pthread_mutex_lock(&rdp.m);
		rdp.gw_state = gw_ok ? 1 : -1;
		pthread_mutex_unlock(&rdp.m);
		if (!gw_ok) {
			status(env, thiz, -6403);
			status(env, thiz, -2);
			fb_free(&fb);
			return -2;
		}
	}

	/* RDP over TLS: the server shows its certificate, unless the session rides the tunnel of a
	 * View broker session whose certificate was checked (mode 0) */
	if (!(mocana_mode() == 0 && view_broker_verified()) && cert_check(env, thiz, name) != 0) {
		status(env, thiz, -2);
		fb_free(&fb);
		return -2;
	}

	if (wy_int(env, thiz, 0, "isNLA", "()I") == 1) {
		/* Network Level Authentication needs the credentials before the session starts */
		if (!user[0] || !pass[0]) {
			char *u, *p, *d;
			if (wy_int(env, thiz, -1, "showCredsBox", "()I") != 0) {
				status(env, thiz, -2);
				fb_free(&fb);
				return -2;
			}
			u = call_str(env, thiz, "getUsername");
			p = call_str(env, thiz, "getPassword");
			d = call_str(env, thiz, "getDomain");
			wy_copy(user, sizeof user, u);
			wy_copy(pass, sizeof pass, p);
			free(u);
			free(p);
			free(d);
			if (!user[0] || !pass[0]) {
				wy_void(env, thiz, "nlaCredDisconnect", "()V");
				status(env, thiz, -2);
				fb_free(&fb);
				return -2;
			}
		}
		pthread_mutex_lock(&rdp.m);
		rdp.nla_used = 1;
		pthread_mutex_unlock(&rdp.m);
	}

	file = call_str(env, thiz, "getPendingFileToOpen");
	for (i = 0; file[i]; i++)
		if (file[i] == '\\')
			file[i] = '/';
	pthread_mutex_lock(&rdp.m);
	rdp.px = opx = px = w / 2;
	rdp.py = opy = py = h / 2;
	rdp.action = -1;
	rdp.scancode = rdp.unicode = -1;
	rdp.dirty = 0;
	rdp.full = 1;
	pthread_mutex_unlock(&rdp.m);
	lines_of(l, user, name, px, py, -1, -1, 0, -1, strrchr(file, '/') ? strrchr(file, '/') + 1 : file);
	fb_scene(&fb, wallpaper, lp, NLINES, px, py);
	status(env, thiz, 0);

	for (;;) {
		int full, action, scancode, sc_up, unicode;
		pthread_mutex_lock(&rdp.m);
		while (rdp.quit_gen < gen && rdp.gen == gen && (!rdp.graphics || (!rdp.dirty && !rdp.full)))
			pthread_cond_wait(&rdp.c, &rdp.m);
		if (rdp.quit_gen >= gen || rdp.gen != gen) {
			pthread_mutex_unlock(&rdp.m);
			break;
		}
		full = rdp.full;
		rdp.full = rdp.dirty = 0;
		px = rdp.px;
		py = rdp.py;
		action = rdp.action;
		scancode = rdp.scancode;
		sc_up = rdp.sc_up;
		unicode = rdp.unicode;
		pthread_mutex_unlock(&rdp.m);
		lines_of(l, user, name, px, py, action, scancode, sc_up, unicode,
				strrchr(file, '/') ? strrchr(file, '/') + 1 : file);
		fb_scene(&fb, wallpaper, lp, NLINES, px, py);
		if (full)
			fb_send(env, thiz, &g, 20000, &fb, 0, 0, w, h);
		else
			fb_send_changes(env, thiz, &g, 20000, &fb, NLINES, opx, opy, px, py);
		opx = px;
		opy = py;
	}
	free(file);
	fb_free(&fb);
	status(env, thiz, -9);
	return 0;
}

JNIEXPORT void JNICALL J(RdpSessionActivity, rdpQuickDisconnect)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&rdp.m);
	rdp.quit_gen = rdp.gen;
	pthread_cond_broadcast(&rdp.c);
	pthread_mutex_unlock(&rdp.m);
}

JNIEXPORT void JNICALL J(RdpSessionActivity, processTouch)(JNIEnv *env, jobject thiz, jint action, jint x, jint y, jint swap)
{
	pthread_mutex_lock(&rdp.m);
	rdp.action = action;
	if (action != 4) { /* 4 is the wheel: x carries the direction */
		rdp.px = x < 0 ? 0 : x >= rdp.w ? rdp.w - 1 : x;
		rdp.py = y < 0 ? 0 : y >= rdp.h ? rdp.h - 1 : y;
	}
	rdp.dirty = 1;
	pthread_cond_broadcast(&rdp.c);
	pthread_mutex_unlock(&rdp.m);
}

JNIEXPORT void JNICALL J(RdpSessionActivity, processScancode)(JNIEnv *env, jobject thiz, jint flags, jint code)
{
	pthread_mutex_lock(&rdp.m);
	rdp.scancode = code;
	rdp.sc_up = flags != 0;
	rdp.dirty = 1;
	pthread_cond_broadcast(&rdp.c);
	pthread_mutex_unlock(&rdp.m);
}

JNIEXPORT void JNICALL J(RdpSessionActivity, processUnicode)(JNIEnv *env, jobject thiz, jint flags, jint code)
{
	pthread_mutex_lock(&rdp.m);
	rdp.unicode = code;
	rdp.dirty = 1;
	pthread_cond_broadcast(&rdp.c);
	pthread_mutex_unlock(&rdp.m);
}

JNIEXPORT void JNICALL J(RdpSessionActivity, updateGraphics)(JNIEnv *env, jobject thiz, jint on)
{
	pthread_mutex_lock(&rdp.m);
	if (on && !rdp.graphics)
		rdp.full = 1;
	rdp.graphics = on != 0;
	pthread_cond_broadcast(&rdp.c);
	pthread_mutex_unlock(&rdp.m);
}

JNIEXPORT jint JNICALL J(RdpSessionActivity, setRDPParams)(JNIEnv *env, jobject thiz, jstring ip, jstring user,
		jstring pass, jstring domain, jstring wd, jstring shell)
{
	char *addr = wy_str(env, ip), *u = wy_str(env, user), *p = wy_str(env, pass), *d = wy_str(env, domain);
	char *colon = strrchr(addr, ':');
	int port = 3389, rc = 0;
	if (colon && strchr(addr, ':') == colon) { /* host:port (an IPv6 literal keeps its colons) */
		*colon = 0;
		port = atoi(colon + 1);
	}
	pthread_mutex_lock(&rdp.m);
	wy_copy(rdp.host, sizeof rdp.host, addr);
	wy_copy(rdp.user, sizeof rdp.user, u);
	wy_copy(rdp.pass, sizeof rdp.pass, p);
	wy_copy(rdp.domain, sizeof rdp.domain, d);
	rdp.port = port;
	rdp.gw_host[0] = rdp.gw_user[0] = rdp.gw_pass[0] = rdp.gw_domain[0] = 0;
	rdp.gw_state = -1;
	if (!addr[0])
		rc = -1;
	pthread_mutex_unlock(&rdp.m);
	free(addr);
	free(u);
	free(p);
	free(d);
	return rc;
}

JNIEXPORT jint JNICALL J(RdpSessionActivity, setRDGatewayParams)(JNIEnv *env, jobject thiz, jstring host, jstring user,
		jstring pass, jstring domain)
{
	char *h = wy_str(env, host), *u = wy_str(env, user), *p = wy_str(env, pass), *d = wy_str(env, domain);
	int rc = h[0] ? 0 : -1;
	pthread_mutex_lock(&rdp.m);
	wy_copy(rdp.gw_host, sizeof rdp.gw_host, h);
	wy_copy(rdp.gw_user, sizeof rdp.gw_user, u);
	wy_copy(rdp.gw_pass, sizeof rdp.gw_pass, p);
	wy_copy(rdp.gw_domain, sizeof rdp.gw_domain, d);
	pthread_mutex_unlock(&rdp.m);
	free(h);
	free(u);
	free(p);
	free(d);
	return rc;
}

JNIEXPORT void JNICALL J(RdpSessionActivity, setOptions)(JNIEnv *env, jobject thiz, jint w, jint h, jint console,
		jint autokb, jint kb)
{
	pthread_mutex_lock(&rdp.m);
	rdp.w = w;
	rdp.h = h;
	rdp.console = console;
	rdp.kblayout = kb;
	pthread_mutex_unlock(&rdp.m);
}

JNIEXPORT void JNICALL J(RdpSessionActivity, setExperience)(JNIEnv *env, jobject thiz, jint wallpaper, jint drag,
		jint anim, jint themes, jint fonts)
{
	pthread_mutex_lock(&rdp.m);
	rdp.wallpaper = wallpaper;
	pthread_mutex_unlock(&rdp.m);
}

JNIEXPORT jint JNICALL J(RdpSessionActivity, getGatewayState)(JNIEnv *env, jobject thiz)
{
	int s;
	pthread_mutex_lock(&rdp.m);
	s = rdp.gw_state;
	pthread_mutex_unlock(&rdp.m);
	return s;
}

JNIEXPORT jint JNICALL J(RdpSessionActivity, isNLAConnection)(JNIEnv *env, jobject thiz)
{
	int s;
	pthread_mutex_lock(&rdp.m);
	s = rdp.nla_used;
	pthread_mutex_unlock(&rdp.m);
	return s;
}

JNIEXPORT jint JNICALL J(RdpSessionActivity, resetCreds)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&rdp.m);
	rdp.nla_used = 0;
	pthread_mutex_unlock(&rdp.m);
	return 0;
}

JNIEXPORT void JNICALL J(RdpSessionActivity, viewLogout)(JNIEnv *env, jobject thiz)
{
	view_logout();
}

/* The engine keeps no references of its own: startRDP calls back on the object it runs on, so the
 * cache and free natives have nothing to hold or release. */
JNIEXPORT jint JNICALL J(RdpSessionActivity, cacheClient)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL J(RdpSessionActivity, cacheSound)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL J(RdpSessionActivity, cacheVChannel)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL J(RdpSessionActivity, cacheGDI)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT void JNICALL J(RdpSessionActivity, freeClientRefs)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL J(RdpSessionActivity, freeSoundRefs)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL J(RdpSessionActivity, freeVChannelRefs)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL J(RdpSessionActivity, freeGDIRefs)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL J(session_AbstractSessionActivity, cacheSession)(JNIEnv *env, jobject thiz) {}
/* no audio or video boost is played: connection type, audio quality and boost change nothing */
JNIEXPORT void JNICALL J(RdpSessionActivity, setConnectionType)(JNIEnv *env, jobject thiz, jint t) {}
JNIEXPORT void JNICALL J(RdpSessionActivity, setAudioQuality)(JNIEnv *env, jobject thiz, jint q) {}
JNIEXPORT void JNICALL J(RdpSessionActivity, setVideoBoost)(JNIEnv *env, jobject thiz, jint on) {}
