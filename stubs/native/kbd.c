/*
 * Stand-in for the keyboard tables of the native library "wyse": the keyboard layouts offered for
 * RDP and View connections (Windows layout codes, LCIDs, with their names) and the character to
 * scancode remap of the session screens (AbstractSessionActivity.getScanCode), US layout: X11
 * keysyms of the special keys and printable ASCII map to their set-1 scancodes (0xE0xx for
 * extended keys) with Shift when needed; anything else has no remap (null: sent as Unicode).
 */
#include <stdio.h>
#include <string.h>
#include "wyse.h"

static const struct { int code; const char *name; } layouts[] = {
	{ 1025, "Arabic (101)" }, { 1026, "Bulgarian" }, { 1028, "Chinese (Traditional)" },
	{ 2052, "Chinese (Simplified)" }, { 1050, "Croatian" }, { 1029, "Czech" }, { 1030, "Danish" },
	{ 1043, "Dutch" }, { 2067, "Dutch (Belgian)" }, { 3081, "English (Australian)" },
	{ 4105, "English (Canadian)" }, { 2057, "English (UK)" }, { 1033, "English (US)" },
	{ 1035, "Finnish" }, { 1036, "French" }, { 2060, "French (Belgian)" }, { 3084, "French (Canadian)" },
	{ 4108, "French (Swiss)" }, { 1031, "German" }, { 2055, "German (Swiss)" }, { 1032, "Greek" },
	{ 1037, "Hebrew" }, { 1038, "Hungarian" }, { 1039, "Icelandic" }, { 1040, "Italian" },
	{ 1041, "Japanese" }, { 1042, "Korean" }, { 1044, "Norwegian" }, { 1045, "Polish" },
	{ 2070, "Portuguese" }, { 1046, "Portuguese (Brazilian)" }, { 1048, "Romanian" }, { 1049, "Russian" },
	{ 1051, "Slovak" }, { 1060, "Slovenian" }, { 1034, "Spanish" }, { 2058, "Spanish (Mexican)" },
	{ 1053, "Swedish" }, { 1054, "Thai" }, { 1055, "Turkish" }, { 1058, "Ukrainian" },
};
#define NLAYOUTS ((int) (sizeof layouts / sizeof layouts[0]))

static int layout_index(int code)
{
	int i, us = 0;
	for (i = 0; i < NLAYOUTS; i++) {
		if (layouts[i].code == code)
			return i;
		if (layouts[i].code == 1033)
			us = i;
	}
	return us;
}

static jstring layout_name(JNIEnv *env, int i)
{
	return (*env)->NewStringUTF(env, layouts[i >= 0 && i < NLAYOUTS ? i : layout_index(1033)].name);
}

static int layout_code(int i)
{
	return layouts[i >= 0 && i < NLAYOUTS ? i : layout_index(1033)].code;
}

JNIEXPORT jint JNICALL J(RdpEditActivity, getLanguageCount)(JNIEnv *env, jobject thiz) { return NLAYOUTS; }
JNIEXPORT jint JNICALL J(ViewEditActivity, getLanguageCount)(JNIEnv *env, jobject thiz) { return NLAYOUTS; }
JNIEXPORT jstring JNICALL J(RdpEditActivity, getLanguageName)(JNIEnv *env, jobject thiz, jint i) { return layout_name(env, i); }
JNIEXPORT jstring JNICALL J(ViewEditActivity, getLanguageName)(JNIEnv *env, jobject thiz, jint i) { return layout_name(env, i); }
JNIEXPORT jint JNICALL J(RdpEditActivity, getLanguageCode)(JNIEnv *env, jobject thiz, jint i) { return layout_code(i); }
JNIEXPORT jint JNICALL J(ViewEditActivity, getLanguageCode)(JNIEnv *env, jobject thiz, jint i) { return layout_code(i); }
/* an unknown code selects English (US) */
JNIEXPORT jint JNICALL J(RdpEditActivity, getLanguageIndex)(JNIEnv *env, jobject thiz, jint c) { return layout_index(c); }
JNIEXPORT jint JNICALL J(ViewEditActivity, getLanguageIndex)(JNIEnv *env, jobject thiz, jint c) { return layout_index(c); }

/* US layout, indexed by scancode; '\1' marks keys that type no character */
static const char us_plain[] = "\1\1" "1234567890-=" "\1\1" "qwertyuiop[]" "\1\1" "asdfghjkl;'`" "\1" "\\zxcvbnm,./" "\1\1\1" " ";
static const char us_shift[] = "\1\1" "!@#$%^&*()_+" "\1\1" "QWERTYUIOP{}" "\1\1" "ASDFGHJKL:\"~" "\1" "|ZXCVBNM<>?" "\1\1\1" " ";

static const struct { int key, code; } special[] = {
	{ 0xff1b, 0x01 }, { 27, 0x01 },                  /* Escape */
	{ 0xff08, 0x0e }, { 8, 0x0e },                   /* BackSpace */
	{ 0xff09, 0x0f }, { 9, 0x0f },                   /* Tab */
	{ 0xff0d, 0x1c }, { 13, 0x1c }, { 10, 0x1c },    /* Return */
	{ 0xff0b, 0x4c },                                /* Clear (keypad 5) */
	{ 0xff50, 0xe047 }, { 0xff51, 0xe04b }, { 0xff52, 0xe048 }, { 0xff53, 0xe04d }, { 0xff54, 0xe050 },
	{ 0xff55, 0xe049 }, { 0xff56, 0xe051 }, { 0xff57, 0xe04f }, { 0xff63, 0xe052 }, { 0xffff, 0xe053 },
	{ 0xffbe, 0x3b }, { 0xffbf, 0x3c }, { 0xffc0, 0x3d }, { 0xffc1, 0x3e }, { 0xffc2, 0x3f }, { 0xffc3, 0x40 },
	{ 0xffc4, 0x41 }, { 0xffc5, 0x42 }, { 0xffc6, 0x43 }, { 0xffc7, 0x44 }, { 0xffc8, 0x57 }, { 0xffc9, 0x58 },
};

JNIEXPORT jobject JNICALL J(session_AbstractSessionActivity, getScanCode)(JNIEnv *env, jobject thiz, jint c)
{
	int i, code = 0, mod = 0;
	char ascii[2] = { 0, 0 };
	jclass cls;
	jmethodID ctor;
	jstring s;
	jobject r;
	for (i = 0; i < (int) (sizeof special / sizeof special[0]) && !code; i++)
		if (special[i].key == c)
			code = special[i].code;
	if (!code && c >= 0x20 && c < 0x7f) {
		for (i = 0; i < (int) sizeof us_plain - 1 && !code; i++)
			if (us_plain[i] == c)
				code = i;
		for (i = 0; i < (int) sizeof us_shift - 1 && !code; i++)
			if (us_shift[i] == c) {
				code = i;
				mod = 1; /* left Shift */
			}
		ascii[0] = (char) c;
	}
	if (!code)
		return NULL;
	cls = (*env)->FindClass(env, "com/welletro/filebrowserfull/keyboard/KeyboardPressed");
	ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;I)V") : NULL;
	if (ctor == NULL) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	s = ascii[0] ? (*env)->NewStringUTF(env, ascii) : NULL;
	r = (*env)->NewObject(env, cls, ctor, (jint) code, s, (jint) mod);
	if (wy_check(env))
		r = NULL;
	return r;
}
