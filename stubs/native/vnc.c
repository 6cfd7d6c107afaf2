/*
 * Stand-in for the VNC engine of the native library "wyse" (vnc.VncWrapper natives and
 * VncSessionActivity.freeGDIRefs). connect() plays a VNC server plainly: no host or port is a
 * refused connection (connectionFailed()V); the server uses VNC authentication, so an empty
 * password fails it ("authentication failed", then disconnected()V, which the activity turns into
 * the password prompt); otherwise it announces its 1024x768 framebuffer with updateResolution(II)V,
 * draws it through gdi_data()V (see fb.c), redraws what each pointer or key event changes, and
 * blocks until disconnect().
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "wyse.h"

#define NLINES 3
#define VNC_W 1024
#define VNC_H 768

static struct {
	pthread_mutex_t m;
	pthread_cond_t c;
	char host[256], user[128], pass[128], error[256];
	int port, limit, gen, quit_gen, graphics, dirty, full;
	int px, py, mask, keysym, key_down;
} vnc = { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER, .limit = 20000, .graphics = 1, .keysym = -1 };

static void set_error(const char *e)
{
	pthread_mutex_lock(&vnc.m);
	wy_copy(vnc.error, sizeof vnc.error, e);
	pthread_mutex_unlock(&vnc.m);
}

JNIEXPORT void JNICALL J(vnc_VncWrapper, configure)(JNIEnv *env, jobject thiz, jstring host, jint port, jstring user,
		jstring pass)
{
	char *h = wy_str(env, host), *u = wy_str(env, user), *p = wy_str(env, pass);
	pthread_mutex_lock(&vnc.m);
	wy_copy(vnc.host, sizeof vnc.host, h);
	wy_copy(vnc.user, sizeof vnc.user, u);
	wy_copy(vnc.pass, sizeof vnc.pass, p);
	vnc.port = port;
	pthread_mutex_unlock(&vnc.m);
	free(h);
	free(u);
	free(p);
}

JNIEXPORT jint JNICALL J(vnc_VncWrapper, cacheGDI)(JNIEnv *env, jobject thiz, jint size)
{
	pthread_mutex_lock(&vnc.m);
	vnc.limit = size > 0 ? size : 20000;
	pthread_mutex_unlock(&vnc.m);
	return 0;
}

JNIEXPORT void JNICALL J(vnc_VncWrapper, connect)(JNIEnv *env, jobject thiz)
{
	char host[256], name[256], err[300], l[NLINES][96];
	const char *lp[NLINES] = { l[0], l[1], l[2] };
	int gen, port, limit, has_pass, px = VNC_W / 2, py = VNC_H / 2, opx = px, opy = py;
	struct fb fb;
	struct gdi g;

	pthread_mutex_lock(&vnc.m);
	gen = ++vnc.gen;
	wy_copy(host, sizeof host, vnc.host);
	port = vnc.port;
	limit = vnc.limit;
	has_pass = vnc.pass[0] != 0;
	vnc.error[0] = 0;
	pthread_mutex_unlock(&vnc.m);

	if (!host[0] || port <= 0) {
		snprintf(err, sizeof err, "Unable to connect to %s:%d: Connection refused", host, port);
		set_error(err);
		wy_void(env, thiz, "connectionFailed", "()V");
		return;
	}
	if (!has_pass) {
		set_error("VNC authentication failed");
		wy_void(env, thiz, "disconnected", "()V");
		return;
	}
	if (!jingle_tunnel_peer(host, port, name, sizeof name))
		wy_copy(name, sizeof name, host);
	if (fb_init(&fb, VNC_W, VNC_H) != 0)
		return;
	wy_void(env, thiz, "updateResolution", "(II)V", (jint) VNC_W, (jint) VNC_H);
	if (fb_gdi(env, thiz, &g) != 0) {
		fb_free(&fb);
		set_error("Unable to draw the session");
		wy_void(env, thiz, "connectionFailed", "()V");
		return;
	}
	pthread_mutex_lock(&vnc.m);
	vnc.px = px;
	vnc.py = py;
	vnc.mask = 0;
	vnc.keysym = -1;
	vnc.full = 1;
	vnc.dirty = 0;
	pthread_mutex_unlock(&vnc.m);

	for (;;) {
		int full, mask, keysym, down;
		pthread_mutex_lock(&vnc.m);
		while (vnc.quit_gen < gen && vnc.gen == gen && (!vnc.graphics || (!vnc.dirty && !vnc.full)))
			pthread_cond_wait(&vnc.c, &vnc.m);
		if (vnc.quit_gen >= gen || vnc.gen != gen) {
			pthread_mutex_unlock(&vnc.m);
			break;
		}
		full = vnc.full;
		vnc.full = vnc.dirty = 0;
		px = vnc.px;
		py = vnc.py;
		mask = vnc.mask;
		keysym = vnc.keysym;
		down = vnc.key_down;
		pthread_mutex_unlock(&vnc.m);
		snprintf(l[0], 96, "VNC %.80s", name);
		snprintf(l[1], 96, "PTR %d,%d MASK %d", px, py, mask);
		if (keysym >= 0)
			snprintf(l[2], 96, "KEY %X %s", keysym, down ? "DOWN" : "UP");
		else
			snprintf(l[2], 96, "KEY");
		fb_scene(&fb, 1, lp, NLINES, px, py);
		if (full)
			fb_send(env, thiz, &g, limit, &fb, 0, 0, VNC_W, VNC_H);
		else
			fb_send_changes(env, thiz, &g, limit, &fb, NLINES, opx, opy, px, py);
		opx = px;
		opy = py;
	}
	fb_free(&fb);
	wy_void(env, thiz, "disconnected", "()V");
}

JNIEXPORT void JNICALL J(vnc_VncWrapper, disconnect)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&vnc.m);
	vnc.quit_gen = vnc.gen;
	pthread_cond_broadcast(&vnc.c);
	pthread_mutex_unlock(&vnc.m);
}

/* called as processTouch(buttonMask, x, y) */
JNIEXPORT void JNICALL J(vnc_VncWrapper, processTouch)(JNIEnv *env, jobject thiz, jint mask, jint x, jint y)
{
	pthread_mutex_lock(&vnc.m);
	vnc.mask = mask;
	vnc.px = x < 0 ? 0 : x >= VNC_W ? VNC_W - 1 : x;
	vnc.py = y < 0 ? 0 : y >= VNC_H ? VNC_H - 1 : y;
	vnc.dirty = 1;
	pthread_cond_broadcast(&vnc.c);
	pthread_mutex_unlock(&vnc.m);
}

JNIEXPORT void JNICALL J(vnc_VncWrapper, sendKeyEvent)(JNIEnv *env, jobject thiz, jint keysym, jint down)
{
	pthread_mutex_lock(&vnc.m);
	vnc.keysym = keysym;
	vnc.key_down = down;
	vnc.dirty = 1;
	pthread_cond_broadcast(&vnc.c);
	pthread_mutex_unlock(&vnc.m);
}

JNIEXPORT void JNICALL J(vnc_VncWrapper, updateGraphics)(JNIEnv *env, jobject thiz, jint on)
{
	pthread_mutex_lock(&vnc.m);
	if (on && !vnc.graphics)
		vnc.full = 1;
	vnc.graphics = on != 0;
	pthread_cond_broadcast(&vnc.c);
	pthread_mutex_unlock(&vnc.m);
}

/* full repaint */
JNIEXPORT void JNICALL J(vnc_VncWrapper, resume)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&vnc.m);
	vnc.full = 1;
	pthread_cond_broadcast(&vnc.c);
	pthread_mutex_unlock(&vnc.m);
}

JNIEXPORT jint JNICALL J(vnc_VncWrapper, hasError)(JNIEnv *env, jobject thiz)
{
	int e;
	pthread_mutex_lock(&vnc.m);
	e = vnc.error[0] != 0;
	pthread_mutex_unlock(&vnc.m);
	return e;
}

JNIEXPORT jstring JNICALL J(vnc_VncWrapper, getError)(JNIEnv *env, jobject thiz)
{
	char e[256];
	pthread_mutex_lock(&vnc.m);
	wy_copy(e, sizeof e, vnc.error);
	pthread_mutex_unlock(&vnc.m);
	return e[0] ? (*env)->NewStringUTF(env, e) : NULL;
}

/* connect() calls back on the wrapper it runs on and keeps no references to free */
JNIEXPORT void JNICALL J(VncSessionActivity, freeGDIRefs)(JNIEnv *env, jobject thiz) {}
