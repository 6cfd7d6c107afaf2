/*
 * Stand-in for the native library "wyse" (libwyse.so): shared declarations of the C files in
 * stubs/native. The real library (RDP/VNC/View engines, Jingle sign-in and peer links, virtual
 * channels, Mocana certificates, licence keys) is not available; these files play it plainly.
 */
#ifndef WYSE_H
#define WYSE_H

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stddef.h>

/* JNIEXPORT <type> JNICALL J(pkg_Class, method)(JNIEnv *env, jobject thiz, ...) */
#define J(cls, name) Java_com_welletro_filebrowserfull_##cls##_##name
#define WY_LOG(...) fprintf(stderr, "wyse: " __VA_ARGS__)

extern JavaVM *wy_vm;

/* JNI plumbing (wyse.c) */
JNIEnv *wy_attach(void);                       /* env of this thread, attaching it (daemon) if needed */
int wy_check(JNIEnv *env);                     /* clears a pending exception; 1 if there was one */
jmethodID wy_method(JNIEnv *env, jobject obj, const char *name, const char *sig);
int wy_has_method(JNIEnv *env, jobject obj, const char *name, const char *sig);
int wy_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
jint wy_int(JNIEnv *env, jobject obj, jint dflt, const char *name, const char *sig, ...);
jobject wy_obj(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
void wy_set_int(JNIEnv *env, jobject obj, const char *field, jint v);
char *wy_str(JNIEnv *env, jstring s);          /* malloc'd copy, "" for null */
void wy_copy(char *dst, size_t n, const char *src);
jclass wy_load_class(JNIEnv *env, jobject from, const char *dotted_name);

/* synthetic desktop used by the RDP and VNC stand-ins (fb.c) */
struct fb { int w, h; uint32_t *px; };
struct gdi { jfieldID function, left, top, right, bottom, width, pxwidth, height, colors; jmethodID gdi_data; };
int fb_init(struct fb *fb, int w, int h);
void fb_free(struct fb *fb);
void fb_scene(struct fb *fb, int wallpaper, const char **lines, int nlines, int px, int py);
int fb_gdi(JNIEnv *env, jobject obj, struct gdi *g);
int fb_send(JNIEnv *env, jobject obj, struct gdi *g, int limit, struct fb *fb, int x, int y, int w, int h);
int fb_send_changes(JNIEnv *env, jobject obj, struct gdi *g, int limit, struct fb *fb, int nlines,
		int opx, int opy, int px, int py);

/* certificates (secure.c) */
int cert_check(JNIEnv *env, jobject activity, const char *host);
int mocana_mode(void);

/* View broker (view.c) */
int view_broker_verified(void);
void view_logout(void);

/* Jingle tunnel (jingle.c): name of the computer behind 127.0.0.1:port, or 0 */
int jingle_tunnel_peer(const char *host, int port, char *name, size_t n);

#endif
