/*
 * Stand-in for the connection-file parser of the native library "wyse"
 * (SplashActivity.parseConnection): reads the text of a .rdp, .vnc or .vmware connection file into
 * a helper.ConnectionFromFile. Lines are "key:type:value" (the .rdp form, which SplashActivity also
 * makes of local files) or "key=value" (ini form, e.g. a downloaded .vnc file); keys are matched
 * without case. Keys: the mstsc .rdp ones (full address, server port, username, domain, password,
 * desktopwidth/-height, administrative session, keyboardlayout, enablecredsspsupport,
 * redirectdrives, drivestoredirect, gateway*, promptcredentialonce, audiomode, disable wallpaper /
 * full window drag / menu anims / themes, allow font smoothing, alternate shell, shell working
 * directory), the .vnc ones (host as host, host:display or host::port; port; password; user) and
 * the ConnectionFromFile field names (name, save, tapsound, autokeyboard, view*, desktop). A file
 * without View fields gives its address and credentials to the View fields too.
 */
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "wyse.h"

enum { S_ADDR, S_PORT, S_USER, S_PASS, S_DOMAIN, S_NAME, S_GWHOST, S_GWUSER, S_GWPASS, S_GWDOMAIN,
	S_VADDR, S_VPORT, S_VUSER, S_VPASS, S_VDOMAIN, S_VDESK, S_WD, S_SHELL, NSTR };
enum { I_W, I_H, I_CONSOLE, I_KB, I_NLA, I_FRD, I_SAVE, I_TAP, I_AUTOKB, I_SOUND, I_WALL, I_DRAG, I_MENU,
	I_THEME, I_FONT, I_VSSL, I_GWUSAGE, I_ONCE, NINT };

static const char *str_setters[S_WD] = { "setAddress", "setPort", "setUser", "setPassword", "setDomain", "setName",
	"setRdgwHost", "setRdgwUser", "setRdgwPass", "setRdgwDomain", "setViewaddress", "setViewport",
	"setViewusername", "setViewpassword", "setViewdomain", "setViewdesktop" };
static const char *int_setters[I_GWUSAGE] = { "setWidth", "setHeight", "setConsole", "setKblayout", "setNla",
	"setFrd", "setSave", "setTapsound", "setAutokeyboard", "setSound", "setWallpaper", "setWinDragging",
	"setMenuAnimations", "setTheming", "setFontsmoothing", "setViewssl" };

enum { PLAIN, HOSTPORT, VNCHOST, NOTEMPTY, INVERT, KBLAYOUT };
static const struct { const char *key; int str, num, how; } keys[] = {
	{ "full address", S_ADDR, -1, HOSTPORT }, { "server port", S_PORT, -1, PLAIN },
	{ "host", S_ADDR, -1, VNCHOST }, { "port", S_PORT, -1, PLAIN },
	{ "username", S_USER, -1, PLAIN }, { "user", S_USER, -1, PLAIN }, { "password", S_PASS, -1, PLAIN },
	{ "domain", S_DOMAIN, -1, PLAIN }, { "name", S_NAME, -1, PLAIN },
	{ "desktopwidth", -1, I_W, PLAIN }, { "desktopheight", -1, I_H, PLAIN },
	{ "administrative session", -1, I_CONSOLE, PLAIN }, { "connect to console", -1, I_CONSOLE, PLAIN },
	{ "keyboardlayout", -1, I_KB, KBLAYOUT }, { "enablecredsspsupport", -1, I_NLA, PLAIN },
	{ "redirectdrives", -1, I_FRD, PLAIN }, { "drivestoredirect", -1, I_FRD, NOTEMPTY },
	{ "gatewayhostname", S_GWHOST, -1, PLAIN }, { "gatewayusername", S_GWUSER, -1, PLAIN },
	{ "gatewaypassword", S_GWPASS, -1, PLAIN }, { "gatewaydomain", S_GWDOMAIN, -1, PLAIN },
	{ "gatewayusagemethod", -1, I_GWUSAGE, PLAIN }, { "promptcredentialonce", -1, I_ONCE, PLAIN },
	{ "audiomode", -1, I_SOUND, PLAIN }, { "disable wallpaper", -1, I_WALL, PLAIN },
	{ "disable full window drag", -1, I_DRAG, PLAIN }, { "disable menu anims", -1, I_MENU, PLAIN },
	{ "disable themes", -1, I_THEME, PLAIN }, { "allow font smoothing", -1, I_FONT, INVERT },
	{ "alternate shell", S_SHELL, -1, PLAIN }, { "shell working directory", S_WD, -1, PLAIN },
	{ "save", -1, I_SAVE, PLAIN }, { "tapsound", -1, I_TAP, PLAIN }, { "autokeyboard", -1, I_AUTOKB, PLAIN },
	{ "viewaddress", S_VADDR, -1, PLAIN }, { "viewport", S_VPORT, -1, PLAIN },
	{ "viewusername", S_VUSER, -1, PLAIN }, { "viewpassword", S_VPASS, -1, PLAIN },
	{ "viewdomain", S_VDOMAIN, -1, PLAIN }, { "viewdesktop", S_VDESK, -1, PLAIN }, { "desktop", S_VDESK, -1, PLAIN },
	{ "viewdisablessl", -1, I_VSSL, PLAIN }, { "viewssl", -1, I_VSSL, INVERT },
};

struct conn { char *s[NSTR]; int n[NINT], has[NINT]; };

static void put(struct conn *c, int i, const char *v, size_t len)
{
	free(c->s[i]);
	c->s[i] = strndup(v, len);
}

/* host, host:port, [v6]:port; for VNC also host:display (port 5900+display) and host::port */
static void host_port(struct conn *c, const char *v, int vnc)
{
	const char *colon = strchr(v, ':');
	if (v[0] == '[' && strchr(v, ']')) {
		const char *end = strchr(v, ']');
		put(c, S_ADDR, v + 1, end - v - 1);
		if (end[1] == ':')
			put(c, S_PORT, end + 2, strlen(end + 2));
	} else if (vnc && strstr(v, "::")) {
		const char *dc = strstr(v, "::");
		put(c, S_ADDR, v, dc - v);
		put(c, S_PORT, dc + 2, strlen(dc + 2));
	} else if (colon && !strchr(colon + 1, ':')) {
		int n = atoi(colon + 1);
		char port[16];
		put(c, S_ADDR, v, colon - v);
		snprintf(port, sizeof port, "%d", vnc && n >= 0 && n < 100 ? 5900 + n : n);
		put(c, S_PORT, port, strlen(port));
	} else {
		put(c, S_ADDR, v, strlen(v));
	}
}

static int number(const char *v, int how)
{
	size_t i, n = strlen(v);
	int hex = n == 8;
	for (i = 0; i < n; i++)
		hex = hex && isxdigit((unsigned char) v[i]);
	if (how == KBLAYOUT && hex)
		return (int) (strtol(v, NULL, 16) & 0xffff); /* a layout id such as 00000409 */
	return (int) strtol(v, NULL, strncasecmp(v, "0x", 2) == 0 ? 16 : 10);
}

static void parse_line(struct conn *c, char *line)
{
	char *key = line, *val, *p;
	size_t i;
	while (isspace((unsigned char) *key))
		key++;
	if (!*key || *key == '[' || *key == ';' || *key == '#')
		return;
	p = strchr(key, ':');
	if (p && p[1] && p[2] == ':' && (!strchr(key, '=') || strchr(key, '=') > p)) {
		*p = 0; /* key:type:value */
		val = p + 3;
	} else if ((p = strchr(key, '=')) != NULL) {
		*p = 0; /* key=value */
		val = p + 1;
	} else {
		return;
	}
	for (p = key + strlen(key); p > key && isspace((unsigned char) p[-1]);)
		*--p = 0;
	while (isspace((unsigned char) *val))
		val++;
	for (p = val + strlen(val); p > val && isspace((unsigned char) p[-1]);)
		*--p = 0;
	for (i = 0; i < sizeof keys / sizeof keys[0]; i++) {
		if (strcasecmp(keys[i].key, key) != 0)
			continue;
		if (keys[i].how == HOSTPORT || keys[i].how == VNCHOST)
			host_port(c, val, keys[i].how == VNCHOST);
		else if (keys[i].str >= 0)
			put(c, keys[i].str, val, strlen(val));
		else {
			int n = keys[i].how == NOTEMPTY ? val[0] != 0 : number(val, keys[i].how);
			c->n[keys[i].num] = keys[i].how == INVERT ? !n : n;
			c->has[keys[i].num] = 1;
		}
		return;
	}
}

static void set_str(JNIEnv *env, jobject o, const char *setter, const char *v)
{
	jstring s = (*env)->NewStringUTF(env, v);
	wy_void(env, o, setter, "(Ljava/lang/String;)V", s);
	(*env)->DeleteLocalRef(env, s);
}

static void set_field(JNIEnv *env, jclass cls, jobject o, const char *field, const char *v)
{
	jfieldID f = (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;");
	jstring s;
	if (f == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	s = (*env)->NewStringUTF(env, v);
	(*env)->SetObjectField(env, o, f, s);
	(*env)->DeleteLocalRef(env, s);
}

JNIEXPORT jobject JNICALL J(SplashActivity, parseConnection)(JNIEnv *env, jobject thiz, jstring text)
{
	struct conn c;
	char *all = wy_str(env, text), *line, *save = NULL;
	jclass cls = (*env)->FindClass(env, "com/welletro/filebrowserfull/helper/ConnectionFromFile");
	jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "()V") : NULL;
	jobject o;
	int i;
	if (ctor == NULL) {
		free(all);
		return NULL;
	}
	memset(&c, 0, sizeof c);
	for (line = strtok_r(all, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save))
		parse_line(&c, line);
	free(all);

	/* DOMAIN\user names the domain unless the file gives one */
	if (c.s[S_USER] && strchr(c.s[S_USER], '\\') && (!c.s[S_DOMAIN] || !c.s[S_DOMAIN][0])) {
		char *bs = strchr(c.s[S_USER], '\\');
		free(c.s[S_DOMAIN]);
		c.s[S_DOMAIN] = strndup(c.s[S_USER], bs - c.s[S_USER]);
		memmove(c.s[S_USER], bs + 1, strlen(bs + 1) + 1);
	}
	/* gateway usage method 0 or 4: no gateway */
	if (c.has[I_GWUSAGE] && (c.n[I_GWUSAGE] == 0 || c.n[I_GWUSAGE] == 4) && c.s[S_GWHOST]) {
		free(c.s[S_GWHOST]);
		c.s[S_GWHOST] = NULL;
	}
	if (!c.s[S_VADDR] && c.s[S_ADDR]) {
		static const int from[] = { S_ADDR, S_PORT, S_USER, S_PASS, S_DOMAIN }, to[] = { S_VADDR, S_VPORT, S_VUSER, S_VPASS, S_VDOMAIN };
		for (i = 0; i < 5; i++)
			if (c.s[from[i]] && !c.s[to[i]])
				c.s[to[i]] = strdup(c.s[from[i]]);
	}

	o = (*env)->NewObject(env, cls, ctor);
	for (i = 0; o && i < NSTR; i++) {
		if (!c.s[i])
			continue;
		if (i == S_WD)
			set_field(env, cls, o, "workingDir", c.s[i]); /* no setter */
		else if (i == S_SHELL)
			set_field(env, cls, o, "alternateShell", c.s[i]);
		else
			set_str(env, o, str_setters[i], c.s[i]);
	}
	for (i = 0; o && i < I_GWUSAGE; i++)
		if (c.has[i])
			wy_void(env, o, int_setters[i], "(I)V", (jint) c.n[i]);
	if (o && c.has[I_ONCE])
		wy_void(env, o, "setUsingRdpCredentials", "(Z)V", (jboolean) (c.n[I_ONCE] != 0));
	for (i = 0; i < NSTR; i++)
		free(c.s[i]);
	return o;
}
