/*
 * Stand-in for the drawing side of the "wyse" RDP and VNC engines: a synthetic remote desktop of
 * the session's size (background, taskbar, a text box naming what the engine last received, and
 * the remote pointer as a 7x7 black square centred on its position), sent to the Java side the
 * way the engines do: ARGB blocks of at most `limit` pixels in the `colors` array, announced by
 * setting function=1 (BITMAP), left, top, right, bottom (inclusive), width (stride), pxwidth and
 * height, then calling gdi_data().
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "wyse.h"

#define LINE_H 12 /* 3x5 font at scale 2 plus spacing */

/* 3x5 glyphs, one octal digit per row (top first), bit 4 = left column */
static const char font_chars[] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ :,.-@/_=?\\()";
static const unsigned short font_bits[] = {
	075557, 026227, 071747, 071317, 055711, 074717, 074757, 071111, 075757, 075717,
	025755, 065656, 074447, 065556, 074647, 074644, 074557, 055755, 072227, 011157,
	055655, 044447, 057755, 065555, 025552, 065644, 025563, 065655, 034216, 072222,
	055557, 055552, 055775, 055255, 055222, 071247, 0, 002020, 000024, 000002,
	000700, 075747, 011244, 000007, 007070, 071302, 044211, 024442, 021112,
};

int fb_init(struct fb *fb, int w, int h)
{
	fb->w = w;
	fb->h = h;
	fb->px = calloc((size_t) w * h, sizeof(uint32_t));
	return fb->px ? 0 : -1;
}

void fb_free(struct fb *fb)
{
	free(fb->px);
	fb->px = NULL;
}

static void fill(struct fb *fb, int x, int y, int w, int h, uint32_t c)
{
	int i, j;
	for (j = y < 0 ? 0 : y; j < y + h && j < fb->h; j++)
		for (i = x < 0 ? 0 : x; i < x + w && i < fb->w; i++)
			fb->px[j * fb->w + i] = c;
}

static void text(struct fb *fb, int x, int y, const char *s, uint32_t c)
{
	for (; *s; s++, x += 8) {
		char ch = (*s >= 'a' && *s <= 'z') ? *s - 32 : *s;
		const char *p = strchr(font_chars, ch);
		unsigned bits = font_bits[p && ch ? p - font_chars : (int) (strchr(font_chars, '?') - font_chars)];
		int r, col;
		for (r = 0; r < 5; r++)
			for (col = 0; col < 3; col++)
				if (bits & (1u << ((4 - r) * 3 + (2 - col))))
					fill(fb, x + col * 2, y + r * 2, 2, 2, c);
	}
}

static int band_h(int nlines)
{
	return 16 + nlines * LINE_H;
}

void fb_scene(struct fb *fb, int wallpaper, const char **lines, int nlines, int px, int py)
{
	int y, i;
	for (y = 0; y < fb->h; y++) {
		uint32_t c = 0xFF3A6EA5;
		if (wallpaper) {
			int t = fb->h > 1 ? y * 255 / (fb->h - 1) : 0;
			c = 0xFF000000 | ((0x1E + t * 0x1C / 255) << 16) | ((0x4E + t * 0x40 / 255) << 8) | (0x8C + t * 0x3C / 255);
		}
		for (i = 0; i < fb->w; i++)
			fb->px[y * fb->w + i] = c;
	}
	if (fb->h > 64) {
		fill(fb, 0, fb->h - 24, fb->w, 24, 0xFFC0C0C0);
		fill(fb, 2, fb->h - 21, 48, 18, 0xFF2E8B57);
	}
	fill(fb, 8, 8, fb->w - 16, band_h(nlines) - 16 + 8, 0xFF202020);
	for (i = 0; i < nlines; i++)
		text(fb, 12, 12 + i * LINE_H, lines[i], 0xFFFFFFFF);
	fill(fb, px - 4, py - 4, 9, 9, 0xFFFFFFFF);
	fill(fb, px - 3, py - 3, 7, 7, 0xFF000000);
}

int fb_gdi(JNIEnv *env, jobject obj, struct gdi *g)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	g->function = (*env)->GetFieldID(env, cls, "function", "I");
	g->left = g->function ? (*env)->GetFieldID(env, cls, "left", "I") : NULL;
	g->top = g->left ? (*env)->GetFieldID(env, cls, "top", "I") : NULL;
	g->right = g->top ? (*env)->GetFieldID(env, cls, "right", "I") : NULL;
	g->bottom = g->right ? (*env)->GetFieldID(env, cls, "bottom", "I") : NULL;
	g->width = g->bottom ? (*env)->GetFieldID(env, cls, "width", "I") : NULL;
	g->pxwidth = g->width ? (*env)->GetFieldID(env, cls, "pxwidth", "I") : NULL;
	g->height = g->pxwidth ? (*env)->GetFieldID(env, cls, "height", "I") : NULL;
	g->colors = g->height ? (*env)->GetFieldID(env, cls, "colors", "[I") : NULL;
	g->gdi_data = g->colors ? (*env)->GetMethodID(env, cls, "gdi_data", "()V") : NULL;
	(*env)->DeleteLocalRef(env, cls);
	if (g->gdi_data == NULL) {
		(*env)->ExceptionClear(env);
		WY_LOG("gdi fields missing\n");
		return -1;
	}
	return 0;
}

static int send_rect(JNIEnv *env, jobject obj, struct gdi *g, int limit, struct fb *fb,
		int x, int y, int w, int h)
{
	int tx, ty, r, tw, rows, rc = 0;
	jint *tmp;
	if (x < 0) { w += x; x = 0; }
	if (y < 0) { h += y; y = 0; }
	if (x + w > fb->w) w = fb->w - x;
	if (y + h > fb->h) h = fb->h - y;
	if (w <= 0 || h <= 0 || limit <= 0)
		return 0;
	tw = w < limit ? w : limit;
	rows = limit / tw;
	tmp = malloc(sizeof(jint) * tw * rows);
	for (ty = y; rc == 0 && ty < y + h; ty += rows)
		for (tx = x; rc == 0 && tx < x + w; tx += tw) {
			int cw = x + w - tx < tw ? x + w - tx : tw, ch = y + h - ty < rows ? y + h - ty : rows;
			jintArray colors = (jintArray) (*env)->GetObjectField(env, obj, g->colors);
			for (r = 0; r < ch; r++)
				memcpy(tmp + r * cw, fb->px + (size_t) (ty + r) * fb->w + tx, sizeof(jint) * cw);
			if (colors == NULL || (*env)->GetArrayLength(env, colors) < cw * ch) {
				rc = -1; /* the session has dropped its buffers */
				break;
			}
			(*env)->SetIntArrayRegion(env, colors, 0, cw * ch, tmp);
			(*env)->DeleteLocalRef(env, colors);
			(*env)->SetIntField(env, obj, g->function, 1);
			(*env)->SetIntField(env, obj, g->left, tx);
			(*env)->SetIntField(env, obj, g->top, ty);
			(*env)->SetIntField(env, obj, g->right, tx + cw - 1);
			(*env)->SetIntField(env, obj, g->bottom, ty + ch - 1);
			(*env)->SetIntField(env, obj, g->width, cw);
			(*env)->SetIntField(env, obj, g->pxwidth, cw);
			(*env)->SetIntField(env, obj, g->height, ch);
			(*env)->CallVoidMethod(env, obj, g->gdi_data);
			if (wy_check(env))
				rc = -1;
		}
	free(tmp);
	return rc;
}

int fb_send(JNIEnv *env, jobject obj, struct gdi *g, int limit, struct fb *fb, int x, int y, int w, int h)
{
	return send_rect(env, obj, g, limit, fb, x, y, w, h);
}

/* Sends what an input changes: the text box band and the pointer at its old and new places. */
int fb_send_changes(JNIEnv *env, jobject obj, struct gdi *g, int limit, struct fb *fb, int nlines,
		int opx, int opy, int px, int py)
{
	if (send_rect(env, obj, g, limit, fb, 0, 0, fb->w, band_h(nlines)) != 0)
		return -1;
	if (send_rect(env, obj, g, limit, fb, opx - 4, opy - 4, 9, 9) != 0)
		return -1;
	return send_rect(env, obj, g, limit, fb, px - 4, py - 4, 9, 9);
}
