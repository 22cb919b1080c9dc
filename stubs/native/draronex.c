/*
 * Stand-in for the native diagnosis engine libdraronex.so. It is NOT the maker's engine: a plain C
 * replacement, built with gcc by the build and loaded through java.library.path, that implements
 * the com.ralmezo.platform.MyExport natives so the project's own Java side (VM, frames,
 * processors) runs for real. It runs no package code: a package's libscan.so (libscan_x64.so for
 * loadDynamicLibraryX64) is read as a plain data file of screens, in the format below, and never
 * as an ELF. The screens come from the package; this file holds none.
 *
 * Screen file: UTF-8 text, one directive per line; blank lines and lines starting with '#' are
 * skipped, a trailing CR is dropped. Numbers are decimal or 0x hexadecimal.
 *
 *   screen <name>        starts a screen; the first screen of the file is played first
 *   type <n>             screen (pt) type, e.g. 1 menu, 4 message, 14 end
 *   title <text>         info <text>
 *   state|mark|flag|button|total|index|focus <n>    header fields of the shared screen
 *   count <n>            item count; without it, the number of "item" lines
 *   item <text>          body: a C string, counted as an item
 *   string <text>        body: a C string, not counted
 *   byte|word|dword <n>  body: a big-endian number of 1, 2 or 4 bytes
 *   binary <hex>         body: a binary item (16-bit big-endian length, then the bytes)
 *   on <key> <screen>    the user's reply key (or * for any other key) leads to that screen
 *
 * Playing (loadDynamicLibrary, on the calling thread until the package ends): each screen is put
 * into the shared screen and locked, MyExport.performDiagUpdateInMainThread is called, and the
 * engine waits until the shared screen is unlocked (shareUnlock), then follows the route of the
 * selected key (shareGetSel). A key without a route shows the same screen again, 50 ms later. A
 * type 14 screen ends the package once shown. closeDynamicLibrary ends a running package: its
 * first type 14 screen is shown (when the package has one and it was not shown yet), then
 * MyExport.onCloseDynamicLibraryComplete is called. A file with any other line fails the load.
 * getDiagPath gives the titles of the screens on the way to the current one, joined by "->".
 * Menu route (a link run): the texts DummyVMNative.getMenuRoute gives when the package starts are
 * opened one after another: a menu screen (type 1) with an item of the route's next text is not
 * shown, the item's index is its key; the route ends at its last text or a screen off it.
 * startLog/endLog keep a text trace of the screens shown and the keys replied.
 *
 * The virtual package LXH_VINSCAN (a directory of that name) has no screen file: its play tells
 * that the scan begins (MyExport.performUserMessageInMainThread, code 2), reads the vehicle's VIN
 * through the VCI (06) until it answers or the package is closed, and tells the VIN (code 3).
 *
 * shareSaveToData / shareRestoreFromData use the layout of legacycore.SharedMessage (big-endian):
 * type(1) state(1) mark(1) flag(1) button(1) total(4) count(2) index(2) focus(2) sel(2)
 * titleLen(2) title infoLen(2) info body.
 *
 * VCI: initComm/closeComm use the Java comm classes (0 BluetoothComm, 3 UsbComm, 4 and 6
 * SocketComm; other types have none here); setComm picks the comm the VCI calls use. Frames:
 * A5 5A | cmd | length(2, BE) | payload | sum8(cmd..payload); answer cmd|0x80 with a status byte
 * first (0 ok). 01 identify -> type, version(2), serial (on each link that initComm opens, and
 * initBox; shareGetVciType/Version give the last answer);
 * 02 voltage -> vehicle mV(2), pin count(1), pin mV(2 each); 03 begin (target 0 firmware, 1 zoo,
 * type, size(4)), 04 data (offset(4), bytes), 05 end (shareForceDownloadVci, initZoo); 06 VIN
 * -> the vehicle's VIN.
 * Natives without a job here return plain defaults.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <errno.h>

#define FN(name) Java_com_ralmezo_platform_MyExport_##name
#define PT_END 14
#define PT_MENU 1
#define KEY_ANY 0xFFFFFFFFu

/* ---------------------------------------------------------------- byte buffer */

typedef struct {
    unsigned char *data;
    size_t len, cap;
} buf_t;

static void buf_put(buf_t *b, const void *src, size_t n) {
    if (b->len + n > b->cap) {
        size_t cap = b->cap ? b->cap : 64;
        while (cap < b->len + n)
            cap *= 2;
        b->data = realloc(b->data, cap);
        b->cap = cap;
    }
    if (n)
        memcpy(b->data + b->len, src, n);
    b->len += n;
}

static void buf_be(buf_t *b, unsigned long v, int bytes) {
    unsigned char tmp[4];
    for (int i = 0; i < bytes; i++)
        tmp[i] = (unsigned char) (v >> (8 * (bytes - 1 - i)));
    buf_put(b, tmp, bytes);
}

static void buf_set(buf_t *b, const void *src, size_t n) {
    b->len = 0;
    buf_put(b, src, n);
}

static void buf_free(buf_t *b) {
    free(b->data);
    b->data = NULL;
    b->len = b->cap = 0;
}

static unsigned long get_be(const unsigned char *p, int bytes) {
    unsigned long v = 0;
    for (int i = 0; i < bytes; i++)
        v = (v << 8) | p[i];
    return v;
}

/* ---------------------------------------------------------------- shared screen and engine state */

typedef struct {
    unsigned type, state, mark, flag, button, count, index, focus, sel;
    unsigned long total;
    buf_t title, info, body;
    size_t pos;     /* read position of the share getters in the body */
    int locked;
} share_t;

typedef struct {
    unsigned key;
    char *target;
} route_t;

typedef struct {
    char *name;
    unsigned type, state, mark, flag, button, index, focus;
    unsigned long total;
    int count, items;
    buf_t title, info, body;
    route_t *routes;
    int nroutes;
} screen_t;

typedef struct {
    screen_t *screens;
    int n;
} package_t;

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static share_t share;
static int engine_running, engine_stop;
static pthread_t engine_thread;
static package_t *engine_package;
static int path_stack[256];
static int path_depth;
static FILE *trace;
static char trace_path[1024];
static int current_comm = 0;
static int vci_type = -1, vci_version;

static void trace_line(const char *format, ...) {
    va_list args;
    va_start(args, format);
    pthread_mutex_lock(&mutex);
    if (trace) {
        vfprintf(trace, format, args);
        fflush(trace);
    }
    pthread_mutex_unlock(&mutex);
    va_end(args);
}

/* ---------------------------------------------------------------- JNI helpers */

static int check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 0;
    }
    return 1;
}

/* The string's UTF-8 bytes (the real encoding, not JNI's modified one) into out. */
static void jstr_utf8(JNIEnv *env, jstring s, buf_t *out) {
    out->len = 0;
    if (s == NULL)
        return;
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID m = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray arr = (jbyteArray) (*env)->CallObjectMethod(env, s, m, cs);
    if (!check(env) || arr == NULL)
        return;
    jsize n = (*env)->GetArrayLength(env, arr);
    jbyte *bytes = (*env)->GetByteArrayElements(env, arr, NULL);
    buf_put(out, bytes, (size_t) n);
    (*env)->ReleaseByteArrayElements(env, arr, bytes, JNI_ABORT);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cs);
}

static jstring utf8_jstr(JNIEnv *env, const unsigned char *data, size_t n) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) n);
    if (n)
        (*env)->SetByteArrayRegion(env, arr, 0, (jsize) n, (const jbyte *) data);
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jstring s = (jstring) (*env)->NewObject(env, cls, ctor, arr, cs);
    return check(env) ? s : NULL;
}

/* Calls a static method of MyExport without arguments or with one int. */
static void call_myexport(JNIEnv *env, const char *name, const char *sig, int arg) {
    jclass cls = (*env)->FindClass(env, "com/ralmezo/platform/MyExport");
    jmethodID m = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
    if (m == NULL) {
        check(env);
        return;
    }
    if (strcmp(sig, "(I)V") == 0)
        (*env)->CallStaticVoidMethod(env, cls, m, (jint) arg);
    else
        (*env)->CallStaticVoidMethod(env, cls, m);
    check(env);
}

/* ---------------------------------------------------------------- screen file */

static void free_package(package_t *p) {
    if (p == NULL)
        return;
    for (int i = 0; i < p->n; i++) {
        screen_t *s = &p->screens[i];
        free(s->name);
        buf_free(&s->title);
        buf_free(&s->info);
        buf_free(&s->body);
        for (int r = 0; r < s->nroutes; r++)
            free(s->routes[r].target);
        free(s->routes);
    }
    free(p->screens);
    free(p);
}

static int parse_number(const char *s, unsigned long *out) {
    char *end;
    if (*s == '\0')
        return 0;
    errno = 0;
    if (s[0] == '0' && (s[1] == 'x' || s[1] == 'X'))
        *out = strtoul(s + 2, &end, 16);
    else
        *out = strtoul(s, &end, 10);
    return errno == 0 && *end == '\0';
}

static int parse_hex(const char *s, buf_t *out) {
    size_t n = strlen(s);
    if (n % 2)
        return 0;
    for (size_t i = 0; i < n; i += 2) {
        char pair[3] = {s[i], s[i + 1], 0};
        char *end;
        unsigned char v = (unsigned char) strtoul(pair, &end, 16);
        if (*end != '\0')
            return 0;
        buf_put(out, &v, 1);
    }
    return 1;
}

static int parse_line(package_t *p, char *line) {
    char *arg = line;
    while (*arg && *arg != ' ' && *arg != '\t')
        arg++;
    if (*arg)
        *arg++ = '\0';
    while (*arg == ' ' || *arg == '\t')
        arg++;

    if (strcmp(line, "screen") == 0) {
        if (*arg == '\0')
            return 0;
        p->screens = realloc(p->screens, sizeof(screen_t) * (p->n + 1));
        screen_t *s = &p->screens[p->n++];
        memset(s, 0, sizeof(*s));
        s->name = strdup(arg);
        s->count = -1;
        return 1;
    }
    if (p->n == 0)
        return 0;
    screen_t *s = &p->screens[p->n - 1];
    unsigned long v = 0;

    if (strcmp(line, "title") == 0) {
        buf_set(&s->title, arg, strlen(arg));
    } else if (strcmp(line, "info") == 0) {
        buf_set(&s->info, arg, strlen(arg));
    } else if (strcmp(line, "item") == 0 || strcmp(line, "string") == 0) {
        buf_put(&s->body, arg, strlen(arg) + 1);
        if (line[0] == 'i')
            s->items++;
    } else if (strcmp(line, "binary") == 0) {
        buf_t data = {0};
        if (!parse_hex(arg, &data))
            return 0;
        buf_be(&s->body, data.len, 2);
        buf_put(&s->body, data.data, data.len);
        buf_free(&data);
    } else if (strcmp(line, "on") == 0) {
        char *target = arg;
        while (*target && *target != ' ' && *target != '\t')
            target++;
        if (*target)
            *target++ = '\0';
        while (*target == ' ' || *target == '\t')
            target++;
        if (*target == '\0')
            return 0;
        if (strcmp(arg, "*") == 0)
            v = KEY_ANY;
        else if (!parse_number(arg, &v))
            return 0;
        s->routes = realloc(s->routes, sizeof(route_t) * (s->nroutes + 1));
        s->routes[s->nroutes].key = (unsigned) v;
        s->routes[s->nroutes].target = strdup(target);
        s->nroutes++;
    } else {
        if (!parse_number(arg, &v))
            return 0;
        if (strcmp(line, "type") == 0) s->type = v & 0xFF;
        else if (strcmp(line, "state") == 0) s->state = v & 0xFF;
        else if (strcmp(line, "mark") == 0) s->mark = v & 0xFF;
        else if (strcmp(line, "flag") == 0) s->flag = v & 0xFF;
        else if (strcmp(line, "button") == 0) s->button = v & 0xFF;
        else if (strcmp(line, "total") == 0) s->total = v & 0xFFFFFFFFul;
        else if (strcmp(line, "index") == 0) s->index = v & 0xFFFF;
        else if (strcmp(line, "focus") == 0) s->focus = v & 0xFFFF;
        else if (strcmp(line, "count") == 0) s->count = (int) (v & 0xFFFF);
        else if (strcmp(line, "byte") == 0) buf_be(&s->body, v, 1);
        else if (strcmp(line, "word") == 0) buf_be(&s->body, v, 2);
        else if (strcmp(line, "dword") == 0) buf_be(&s->body, v, 4);
        else return 0;
    }
    return 1;
}

static package_t *load_package(const char *file) {
    FILE *f = fopen(file, "rb");
    if (f == NULL)
        return NULL;
    buf_t text = {0};
    char chunk[4096];
    size_t n;
    while ((n = fread(chunk, 1, sizeof(chunk), f)) > 0)
        buf_put(&text, chunk, n);
    fclose(f);
    buf_put(&text, "", 1);

    package_t *p = calloc(1, sizeof(package_t));
    int ok = 1;
    char *line = (char *) text.data;
    while (ok && line != NULL && *line) {
        char *next = strchr(line, '\n');
        if (next)
            *next++ = '\0';
        size_t len = strlen(line);
        if (len && line[len - 1] == '\r')
            line[len - 1] = '\0';
        while (*line == ' ' || *line == '\t')
            line++;
        if (*line && *line != '#')
            ok = parse_line(p, line);
        line = next;
    }
    buf_free(&text);
    if (!ok || p->n == 0) {
        free_package(p);
        return NULL;
    }
    return p;
}

static int find_screen(package_t *p, const char *name) {
    for (int i = 0; i < p->n; i++)
        if (strcmp(p->screens[i].name, name) == 0)
            return i;
    return -1;
}

static int find_end(package_t *p) {
    for (int i = 0; i < p->n; i++)
        if (p->screens[i].type == PT_END)
            return i;
    return -1;
}

/* ---------------------------------------------------------------- playing (mutex held where noted) */

/* mutex held */
static void share_load(const screen_t *s) {
    share.type = s->type;
    share.state = s->state;
    share.mark = s->mark;
    share.flag = s->flag;
    share.button = s->button;
    share.total = s->total;
    share.count = s->count >= 0 ? (unsigned) s->count : (unsigned) s->items;
    share.index = s->index;
    share.focus = s->focus;
    share.sel = 0;
    buf_set(&share.title, s->title.data, s->title.len);
    buf_set(&share.info, s->info.data, s->info.len);
    buf_set(&share.body, s->body.data, s->body.len);
    share.pos = 0;
}

/* mutex held: the way to screen i; a screen already on the way cuts the way back to it */
static void path_enter(int i) {
    for (int d = 0; d < path_depth; d++) {
        if (path_stack[d] == i) {
            path_depth = d + 1;
            return;
        }
    }
    if (path_depth < (int) (sizeof(path_stack) / sizeof(path_stack[0])))
        path_stack[path_depth++] = i;
}

/* Shows the shared screen: locked when it waits for the reply, then the Java side is told. */
static void show(JNIEnv *env, int wait) {
    pthread_mutex_lock(&mutex);
    share.locked = wait;
    pthread_mutex_unlock(&mutex);
    call_myexport(env, "performDiagUpdateInMainThread", "()V", 0);
}

/* Waits for the reply; -1 when the package is to stop. */
static long wait_reply(void) {
    pthread_mutex_lock(&mutex);
    while (share.locked && !engine_stop)
        pthread_cond_wait(&cond, &mutex);
    long key = engine_stop ? -1 : (long) share.sel;
    pthread_mutex_unlock(&mutex);
    return key;
}

/* The menu route the VM gives (DummyVMNative.getMenuRoute) into route; its length. */
static int get_route(JNIEnv *env, buf_t **route) {
    *route = NULL;
    jclass cls = (*env)->FindClass(env, "com/draronex/diagnostic/davm/v1/dummy/DummyVMNative");
    jmethodID m = cls ? (*env)->GetStaticMethodID(env, cls, "getMenuRoute", "()[Ljava/lang/String;") : NULL;
    jobjectArray texts = m ? (jobjectArray) (*env)->CallStaticObjectMethod(env, cls, m) : NULL;
    if (!check(env) || texts == NULL)
        return 0;
    int n = (*env)->GetArrayLength(env, texts);
    *route = calloc(n + 1, sizeof(buf_t));
    for (int i = 0; i < n; i++) {
        jstring text = (jstring) (*env)->GetObjectArrayElement(env, texts, i);
        jstr_utf8(env, text, &(*route)[i]);
        (*env)->DeleteLocalRef(env, text);
    }
    return n;
}

/* The screen that the route's next text leads to from menu screen s, -1 when it leads nowhere. */
static int route_next(package_t *p, const screen_t *s, const buf_t *text) {
    size_t pos = 0;
    for (unsigned key = 0; s->type == PT_MENU && pos < s->body.len; key++) {
        const char *item = (const char *) s->body.data + pos;
        size_t len = strnlen(item, s->body.len - pos);
        if (len == text->len && memcmp(item, text->data, len) == 0) {
            for (int r = 0; r < s->nroutes; r++)
                if (s->routes[r].key == key)
                    return find_screen(p, s->routes[r].target);
            return -1;
        }
        pos += len + 1;
    }
    return -1;
}

static jboolean play(JNIEnv *env, jstring jdir, const char *file_name) {
    buf_t path = {0};
    jstr_utf8(env, jdir, &path);
    if (path.len && path.data[path.len - 1] != '/')
        buf_put(&path, "/", 1);
    buf_put(&path, file_name, strlen(file_name) + 1);
    package_t *p = load_package((const char *) path.data);
    if (p == NULL) {
        fprintf(stderr, "draronex stand-in: no screen file at %s\n", (const char *) path.data);
        buf_free(&path);
        return JNI_FALSE;
    }
    buf_free(&path);

    pthread_mutex_lock(&mutex);
    if (engine_running) {
        pthread_mutex_unlock(&mutex);
        free_package(p);
        return JNI_FALSE;
    }
    engine_running = 1;
    engine_stop = 0;
    engine_thread = pthread_self();
    engine_package = p;
    path_depth = 0;
    pthread_mutex_unlock(&mutex);

    buf_t *route;
    int route_len = get_route(env, &route), routed = 0;
    int current = 0, end_shown = 0;
    for (;;) {
        screen_t *s = &p->screens[current];
        pthread_mutex_lock(&mutex);
        int stop = engine_stop;
        if (!stop) {
            path_enter(current);
            share_load(s);
        }
        pthread_mutex_unlock(&mutex);
        if (stop)
            break;
        int routed_to = routed < route_len ? route_next(p, s, &route[routed]) : -1;
        if (routed_to >= 0) {
            trace_line("route %s\n", s->name);
            routed++;
            current = routed_to;
            continue;
        }
        routed = route_len;
        trace_line("screen %s\n", s->name);
        show(env, s->type != PT_END);
        if (s->type == PT_END) {
            end_shown = 1;
            break;
        }
        long key = wait_reply();
        if (key < 0)
            break;
        trace_line("reply 0x%04X\n", (unsigned) key);
        int next = -1;
        for (int r = 0; r < s->nroutes && next < 0; r++)
            if (s->routes[r].key == (unsigned) key)
                next = find_screen(p, s->routes[r].target);
        for (int r = 0; r < s->nroutes && next < 0; r++)
            if (s->routes[r].key == KEY_ANY)
                next = find_screen(p, s->routes[r].target);
        if (next >= 0) {
            current = next;
        } else { /* a screen shown again (a data stream's refresh) comes at a device's pace */
            struct timespec pause = {0, 50000000L};
            nanosleep(&pause, NULL);
        }
    }

    int end = find_end(p);
    if (!end_shown && end >= 0) {
        pthread_mutex_lock(&mutex);
        path_enter(end);
        share_load(&p->screens[end]);
        pthread_mutex_unlock(&mutex);
        trace_line("screen %s\n", p->screens[end].name);
        show(env, 0);
    }

    pthread_mutex_lock(&mutex);
    engine_running = 0;
    engine_package = NULL;
    path_depth = 0;
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&mutex);
    free_package(p);
    for (int i = 0; i < route_len; i++)
        buf_free(&route[i]);
    free(route);
    return JNI_TRUE;
}

static int is_vin_scan(JNIEnv *env, jstring jdir);
static jboolean vin_scan(JNIEnv *env);

JNIEXPORT jboolean JNICALL FN(loadDynamicLibrary)(JNIEnv *env, jclass cls, jstring path) {
    return is_vin_scan(env, path) ? vin_scan(env) : play(env, path, "libscan.so");
}

JNIEXPORT jboolean JNICALL FN(loadDynamicLibraryX64)(JNIEnv *env, jclass cls, jstring path) {
    return play(env, path, "libscan_x64.so");
}

JNIEXPORT void JNICALL FN(closeDynamicLibrary)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mutex);
    if (engine_running) {
        engine_stop = 1;
        pthread_cond_broadcast(&cond);
        if (!pthread_equal(engine_thread, pthread_self())) {
            struct timespec until;
            clock_gettime(CLOCK_REALTIME, &until);
            until.tv_sec += 5;
            while (engine_running)
                if (pthread_cond_timedwait(&cond, &mutex, &until) == ETIMEDOUT)
                    break;
        }
    }
    pthread_mutex_unlock(&mutex);
    call_myexport(env, "onCloseDynamicLibraryComplete", "()V", 0);
}

JNIEXPORT jint JNICALL FN(shareShow)(JNIEnv *env, jclass cls) {
    show(env, 1);
    long key = wait_reply();
    return key < 0 ? 0xFFFF : (jint) key;
}

JNIEXPORT jstring JNICALL FN(getDiagPath)(JNIEnv *env, jclass cls, jstring language) {
    buf_t text = {0};
    pthread_mutex_lock(&mutex);
    for (int d = 0; engine_package != NULL && d < path_depth; d++) {
        const screen_t *s = &engine_package->screens[path_stack[d]];
        if (d > 0)
            buf_put(&text, "->", 2);
        buf_put(&text, s->title.data, s->title.len);
    }
    pthread_mutex_unlock(&mutex);
    jstring result = utf8_jstr(env, text.data, text.len);
    buf_free(&text);
    return result;
}

/* ---------------------------------------------------------------- shared screen natives */

JNIEXPORT void JNICALL FN(shareInit)(JNIEnv *env, jclass cls, jchar length) {
    pthread_mutex_lock(&mutex);
    share.type = share.state = share.mark = share.flag = share.button = 0;
    share.count = share.index = share.focus = share.sel = 0;
    share.total = 0;
    share.title.len = share.info.len = share.body.len = 0;
    share.pos = 0;
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL FN(shareTerminate)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mutex);
    buf_free(&share.title);
    buf_free(&share.info);
    buf_free(&share.body);
    share.pos = 0;
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL FN(shareResetPtr)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mutex);
    share.pos = 0;
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL FN(shareIncCount)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mutex);
    share.count = (share.count + 1) & 0xFFFF;
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL FN(shareLock)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mutex);
    share.locked = 1;
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL FN(shareUnlock)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mutex);
    share.locked = 0;
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT jboolean JNICALL FN(shareIsLocked)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mutex);
    int locked = share.locked;
    pthread_mutex_unlock(&mutex);
    return locked ? JNI_TRUE : JNI_FALSE;
}

static void set_text(JNIEnv *env, buf_t *field, jstring value) {
    buf_t text = {0};
    jstr_utf8(env, value, &text);
    pthread_mutex_lock(&mutex);
    buf_set(field, text.data, text.len);
    pthread_mutex_unlock(&mutex);
    buf_free(&text);
}

static jstring get_text(JNIEnv *env, buf_t *field) {
    pthread_mutex_lock(&mutex);
    buf_t copy = {0};
    buf_put(&copy, field->data, field->len);
    pthread_mutex_unlock(&mutex);
    jstring s = utf8_jstr(env, copy.data, copy.len);
    buf_free(&copy);
    return s;
}

JNIEXPORT void JNICALL FN(shareSetTitle)(JNIEnv *env, jclass cls, jstring v) { set_text(env, &share.title, v); }
JNIEXPORT void JNICALL FN(shareSetInfo)(JNIEnv *env, jclass cls, jstring v) { set_text(env, &share.info, v); }
JNIEXPORT jstring JNICALL FN(shareGetTitle)(JNIEnv *env, jclass cls) { return get_text(env, &share.title); }
JNIEXPORT jstring JNICALL FN(shareGetInfo)(JNIEnv *env, jclass cls) { return get_text(env, &share.info); }

#define SHARE_FIELD(Name, field, jtype, mask)                                          \
    JNIEXPORT void JNICALL FN(shareSet##Name)(JNIEnv *env, jclass cls, jtype v) {      \
        pthread_mutex_lock(&mutex);                                                   \
        share.field = (v) & (mask);                                                   \
        pthread_mutex_unlock(&mutex);                                                 \
    }                                                                                 \
    JNIEXPORT jtype JNICALL FN(shareGet##Name)(JNIEnv *env, jclass cls) {              \
        pthread_mutex_lock(&mutex);                                                   \
        jtype v = (jtype) share.field;                                                \
        pthread_mutex_unlock(&mutex);                                                 \
        return v;                                                                     \
    }

SHARE_FIELD(Total, total, jlong, 0xFFFFFFFFul)
SHARE_FIELD(Count, count, jint, 0xFFFF)
SHARE_FIELD(Index, index, jint, 0xFFFF)
SHARE_FIELD(Focus, focus, jint, 0xFFFF)
SHARE_FIELD(Sel, sel, jint, 0xFFFF)
SHARE_FIELD(State, state, jchar, 0xFF)
SHARE_FIELD(Mark, mark, jchar, 0xFF)
SHARE_FIELD(Flag, flag, jchar, 0xFF)
SHARE_FIELD(Button, button, jchar, 0xFF)

JNIEXPORT jchar JNICALL FN(shareGetType)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mutex);
    jchar v = (jchar) share.type;
    pthread_mutex_unlock(&mutex);
    return v;
}

JNIEXPORT void JNICALL FN(shareSetAppName)(JNIEnv *env, jclass cls, jstring name) {
}

/* Body readers: each reads the next item at the read position; past the end they give 0 or
 * empty values and leave the position. */
static int take(size_t n, unsigned char *out) {
    pthread_mutex_lock(&mutex);
    int ok = share.pos + n <= share.body.len;
    if (ok) {
        memcpy(out, share.body.data + share.pos, n);
        share.pos += n;
    }
    pthread_mutex_unlock(&mutex);
    return ok;
}

JNIEXPORT jchar JNICALL FN(shareGetChar)(JNIEnv *env, jclass cls) {
    unsigned char b[1];
    return take(1, b) ? b[0] : 0;
}

JNIEXPORT jint JNICALL FN(shareGetWord)(JNIEnv *env, jclass cls) {
    unsigned char b[2];
    return take(2, b) ? (jint) get_be(b, 2) : 0;
}

JNIEXPORT jlong JNICALL FN(shareGetDWord)(JNIEnv *env, jclass cls) {
    unsigned char b[4];
    return take(4, b) ? (jlong) get_be(b, 4) : 0;
}

JNIEXPORT jfloat JNICALL FN(shareGetFloat)(JNIEnv *env, jclass cls) {
    unsigned char b[4];
    if (!take(4, b))
        return 0;
    unsigned int bits = (unsigned int) get_be(b, 4);
    float f;
    memcpy(&f, &bits, sizeof(f));
    return f;
}

JNIEXPORT jstring JNICALL FN(shareGetString)(JNIEnv *env, jclass cls) {
    buf_t text = {0};
    pthread_mutex_lock(&mutex);
    size_t start = share.pos, end = start;
    while (end < share.body.len && share.body.data[end] != 0)
        end++;
    buf_put(&text, share.body.data + start, end - start);
    share.pos = end < share.body.len ? end + 1 : end;
    pthread_mutex_unlock(&mutex);
    jstring s = utf8_jstr(env, text.data, text.len);
    buf_free(&text);
    return s;
}

JNIEXPORT jbyteArray JNICALL FN(shareGetBinary)(JNIEnv *env, jclass cls) {
    buf_t data = {0};
    pthread_mutex_lock(&mutex);
    if (share.pos + 2 <= share.body.len) {
        size_t n = get_be(share.body.data + share.pos, 2);
        if (share.pos + 2 + n <= share.body.len) {
            buf_put(&data, share.body.data + share.pos + 2, n);
            share.pos += 2 + n;
        }
    }
    pthread_mutex_unlock(&mutex);
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) data.len);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) data.len, (const jbyte *) data.data);
    buf_free(&data);
    return arr;
}

static void add_be(unsigned long v, int bytes) {
    pthread_mutex_lock(&mutex);
    buf_be(&share.body, v, bytes);
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL FN(shareAddChar)(JNIEnv *env, jclass cls, jchar v) { add_be(v & 0xFF, 1); }
JNIEXPORT void JNICALL FN(shareAddWord)(JNIEnv *env, jclass cls, jint v) { add_be(v & 0xFFFF, 2); }
JNIEXPORT void JNICALL FN(shareAddDWord)(JNIEnv *env, jclass cls, jlong v) { add_be(v & 0xFFFFFFFFul, 4); }

JNIEXPORT void JNICALL FN(shareAddFloat)(JNIEnv *env, jclass cls, jfloat v) {
    unsigned int bits;
    float f = v;
    memcpy(&bits, &f, sizeof(bits));
    add_be(bits, 4);
}

JNIEXPORT void JNICALL FN(shareAddBinary)(JNIEnv *env, jclass cls, jbyteArray data) {
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *bytes = n ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    pthread_mutex_lock(&mutex);
    buf_be(&share.body, (unsigned long) n & 0xFFFF, 2);
    buf_put(&share.body, bytes, (size_t) n & 0xFFFF);
    pthread_mutex_unlock(&mutex);
    if (bytes)
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT jbyteArray JNICALL FN(shareSaveToData)(JNIEnv *env, jclass cls) {
    buf_t out = {0};
    pthread_mutex_lock(&mutex);
    buf_be(&out, share.type, 1);
    buf_be(&out, share.state, 1);
    buf_be(&out, share.mark, 1);
    buf_be(&out, share.flag, 1);
    buf_be(&out, share.button, 1);
    buf_be(&out, share.total, 4);
    buf_be(&out, share.count, 2);
    buf_be(&out, share.index, 2);
    buf_be(&out, share.focus, 2);
    buf_be(&out, share.sel, 2);
    buf_be(&out, share.title.len & 0xFFFF, 2);
    buf_put(&out, share.title.data, share.title.len & 0xFFFF);
    buf_be(&out, share.info.len & 0xFFFF, 2);
    buf_put(&out, share.info.data, share.info.len & 0xFFFF);
    buf_put(&out, share.body.data, share.body.len);
    pthread_mutex_unlock(&mutex);
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) out.len);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) out.len, (const jbyte *) out.data);
    buf_free(&out);
    return arr;
}

/* A frame shorter than its header or whose texts run past its end is ignored. */
JNIEXPORT void JNICALL FN(shareRestoreFromData)(JNIEnv *env, jclass cls, jbyteArray data) {
    if (data == NULL)
        return;
    jsize n = (*env)->GetArrayLength(env, data);
    if (n < 21)
        return;
    unsigned char *d = malloc(n);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) d);
    size_t title = get_be(d + 17, 2);
    size_t info_at = 19 + title;
    if (info_at + 2 <= (size_t) n && info_at + 2 + get_be(d + info_at, 2) <= (size_t) n) {
        size_t info = get_be(d + info_at, 2);
        size_t body_at = info_at + 2 + info;
        pthread_mutex_lock(&mutex);
        share.type = d[0];
        share.state = d[1];
        share.mark = d[2];
        share.flag = d[3];
        share.button = d[4];
        share.total = get_be(d + 5, 4);
        share.count = get_be(d + 9, 2);
        share.index = get_be(d + 11, 2);
        share.focus = get_be(d + 13, 2);
        share.sel = get_be(d + 15, 2);
        buf_set(&share.title, d + 19, title);
        buf_set(&share.info, d + info_at + 2, info);
        buf_set(&share.body, d + body_at, n - body_at);
        share.pos = 0;
        pthread_mutex_unlock(&mutex);
    }
    free(d);
}

/* ---------------------------------------------------------------- trace log */

JNIEXPORT void JNICALL FN(startLog)(JNIEnv *env, jclass cls, jstring path) {
    buf_t name = {0};
    jstr_utf8(env, path, &name);
    buf_put(&name, "", 1);
    pthread_mutex_lock(&mutex);
    if (trace)
        fclose(trace);
    trace = fopen((const char *) name.data, "a");
    snprintf(trace_path, sizeof(trace_path), "%s", trace ? (const char *) name.data : "");
    pthread_mutex_unlock(&mutex);
    buf_free(&name);
}

JNIEXPORT void JNICALL FN(endLog)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mutex);
    if (trace)
        fclose(trace);
    trace = NULL;
    trace_path[0] = '\0';
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT jstring JNICALL FN(getLogPath)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mutex);
    char copy[sizeof(trace_path)];
    memcpy(copy, trace_path, sizeof(copy));
    pthread_mutex_unlock(&mutex);
    return (*env)->NewStringUTF(env, copy);
}

/* ---------------------------------------------------------------- VCI link */

static jclass comm_class(JNIEnv *env, int type) {
    const char *name;
    switch (type) {
        case 0: name = "com/ralmezo/platform/BluetoothComm"; break;
        case 3: name = "com/ralmezo/platform/UsbComm"; break;
        case 4:
        case 6: name = "com/ralmezo/platform/SocketComm"; break;
        default: return NULL;
    }
    jclass cls = (*env)->FindClass(env, name);
    check(env);
    return cls;
}

static jboolean comm_bool(JNIEnv *env, jclass cls, const char *name) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, "()Z");
    jboolean r = m ? (*env)->CallStaticBooleanMethod(env, cls, m) : JNI_FALSE;
    return check(env) ? r : JNI_FALSE;
}

static void comm_void(JNIEnv *env, jclass cls, const char *name) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, "()V");
    if (m)
        (*env)->CallStaticVoidMethod(env, cls, m);
    check(env);
}

static int identify(JNIEnv *env, int type, buf_t *answer);

JNIEXPORT jboolean JNICALL FN(initComm)(JNIEnv *env, jclass cls, jint type, jstring para) {
    jclass comm = comm_class(env, type);
    if (comm == NULL)
        return JNI_FALSE;
    comm_void(env, comm, "clearBuffer");
    jmethodID m = (*env)->GetStaticMethodID(env, comm, "connect", "(Ljava/lang/String;)Z");
    jboolean r = m ? (*env)->CallStaticBooleanMethod(env, comm, m, para) : JNI_FALSE;
    if (!check(env))
        return JNI_FALSE;
    if (r) {
        /* a link identifies the box on it */
        buf_t answer = {0};
        identify(env, type, &answer);
        buf_free(&answer);
    }
    return r;
}

JNIEXPORT void JNICALL FN(closeComm)(JNIEnv *env, jclass cls, jint type) {
    jclass comm = comm_class(env, type);
    if (comm != NULL)
        comm_void(env, comm, "close");
}

JNIEXPORT void JNICALL FN(setComm)(JNIEnv *env, jclass cls, jint type) {
    pthread_mutex_lock(&mutex);
    current_comm = type;
    pthread_mutex_unlock(&mutex);
}

static long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

/* Sends a command on the comm and reads its answer's payload (status first) into out; 0 when
 * nothing valid answered in time. */
static int transact_on(JNIEnv *env, int type, int cmd, const unsigned char *payload, size_t len,
                       buf_t *out, int timeout_ms) {
    jclass comm = comm_class(env, type);
    if (comm == NULL || !comm_bool(env, comm, "isConnected"))
        return 0;

    buf_t frame = {0};
    unsigned char head[2] = {0xA5, 0x5A};
    buf_put(&frame, head, 2);
    buf_be(&frame, cmd, 1);
    buf_be(&frame, len, 2);
    buf_put(&frame, payload, len);
    unsigned sum = 0;
    for (size_t i = 2; i < frame.len; i++)
        sum += frame.data[i];
    buf_be(&frame, sum & 0xFF, 1);

    comm_void(env, comm, "clearBuffer");
    jmethodID send = (*env)->GetStaticMethodID(env, comm, "sendData", "([B)Z");
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) frame.len);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) frame.len, (const jbyte *) frame.data);
    jboolean sent = send ? (*env)->CallStaticBooleanMethod(env, comm, send, arr) : JNI_FALSE;
    (*env)->DeleteLocalRef(env, arr);
    buf_free(&frame);
    if (!check(env) || !sent)
        return 0;

    jmethodID get = (*env)->GetStaticMethodID(env, comm, "getData", "()C");
    if (get == NULL) {
        check(env);
        return 0;
    }
    buf_t in = {0};
    long deadline = now_ms() + timeout_ms;
    int result = 0;
    while (now_ms() < deadline) {
        jchar c = (*env)->CallStaticCharMethod(env, comm, get);
        if (!check(env))
            break;
        if (c == 0xFFFF) {
            struct timespec pause = {0, 1000000L};
            nanosleep(&pause, NULL);
            continue;
        }
        unsigned char b = (unsigned char) c;
        buf_put(&in, &b, 1);
        /* drop bytes before a frame head */
        while (in.len >= 1 && in.data[0] != 0xA5) {
            memmove(in.data, in.data + 1, --in.len);
        }
        if (in.len >= 2 && in.data[1] != 0x5A) {
            memmove(in.data, in.data + 1, --in.len);
            continue;
        }
        if (in.len < 6)
            continue;
        size_t plen = get_be(in.data + 3, 2);
        if (in.len < 6 + plen)
            continue;
        unsigned s = 0;
        for (size_t i = 2; i < 5 + plen; i++)
            s += in.data[i];
        if ((s & 0xFF) == in.data[5 + plen] && in.data[2] == (cmd | 0x80) && plen >= 1) {
            buf_set(out, in.data + 5, plen);
            result = 1;
            break;
        }
        in.len = 0; /* another answer or a damaged one: keep waiting */
    }
    buf_free(&in);
    return result;
}

/* transact_on the current comm */
static int transact(JNIEnv *env, int cmd, const unsigned char *payload, size_t len, buf_t *out,
                    int timeout_ms) {
    pthread_mutex_lock(&mutex);
    int type = current_comm;
    pthread_mutex_unlock(&mutex);
    return transact_on(env, type, cmd, payload, len, out, timeout_ms);
}

/* Identifies the VCI on the comm (01) and keeps its type and version; 0 when it did not answer. */
static int identify(JNIEnv *env, int type, buf_t *answer) {
    if (!transact_on(env, type, 0x01, NULL, 0, answer, 2000) || answer->data[0] != 0 || answer->len < 5)
        return 0;
    pthread_mutex_lock(&mutex);
    vci_type = answer->data[1];
    vci_version = (int) get_be(answer->data + 2, 2);
    pthread_mutex_unlock(&mutex);
    return 1;
}

JNIEXPORT jobject JNICALL FN(initBox)(JNIEnv *env, jclass cls) {
    buf_t answer = {0};
    pthread_mutex_lock(&mutex);
    int comm = current_comm;
    pthread_mutex_unlock(&mutex);
    if (!identify(env, comm, &answer)) {
        buf_free(&answer);
        return NULL;
    }

    char type[8];
    snprintf(type, sizeof(type), "%d", answer.data[1]);
    jstring serial = utf8_jstr(env, answer.data + 4, answer.len - 4);
    buf_free(&answer);

    jclass map_class = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, map_class, (*env)->GetMethodID(env, map_class, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, map_class, "put",
                                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, "SerialNo"), serial);
    (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, "VciType"), (*env)->NewStringUTF(env, type));
    return check(env) ? map : NULL;
}

JNIEXPORT jbyte JNICALL FN(shareGetVciType)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mutex);
    jbyte v = (jbyte) (vci_type < 0 ? 0 : vci_type);
    pthread_mutex_unlock(&mutex);
    return v;
}

JNIEXPORT jshort JNICALL FN(shareGetVciVersion)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mutex);
    jshort v = (jshort) vci_version;
    pthread_mutex_unlock(&mutex);
    return v;
}

JNIEXPORT jshortArray JNICALL FN(shareReadPinVoltage)(JNIEnv *env, jclass cls) {
    buf_t a = {0};
    if (!transact(env, 0x02, NULL, 0, &a, 2000) || a.data[0] != 0 || a.len < 4
        || a.len < 4 + 2 * (size_t) a.data[3]) {
        buf_free(&a);
        return NULL;
    }
    int n = a.data[3];
    jshort pins[256];
    for (int i = 0; i < n; i++)
        pins[i] = (jshort) get_be(a.data + 4 + 2 * i, 2);
    buf_free(&a);
    jshortArray arr = (*env)->NewShortArray(env, n);
    (*env)->SetShortArrayRegion(env, arr, 0, n, pins);
    return arr;
}

/* 0x10000 | millivolts when the VCI answered, else 0 (see MyExport.readVehicleVoltage). */
JNIEXPORT jint JNICALL FN(shareReadVehicleVoltage)(JNIEnv *env, jclass cls) {
    buf_t a = {0};
    int r = 0;
    if (transact(env, 0x02, NULL, 0, &a, 2000) && a.data[0] == 0 && a.len >= 3)
        r = 0x10000 | (int) get_be(a.data + 1, 2);
    buf_free(&a);
    return r;
}

/* Downloads a file to the VCI (target 0 firmware, 1 zoo), telling the progress in percent. */
static jboolean download(JNIEnv *env, int target, int type, jstring jfile, const char *progress) {
    buf_t name = {0}, image = {0}, a = {0};
    jstr_utf8(env, jfile, &name);
    buf_put(&name, "", 1);
    FILE *f = fopen((const char *) name.data, "rb");
    buf_free(&name);
    if (f == NULL)
        return JNI_FALSE;
    char chunk[4096];
    size_t n;
    while ((n = fread(chunk, 1, sizeof(chunk), f)) > 0)
        buf_put(&image, chunk, n);
    fclose(f);

    int ok;
    buf_t p = {0};
    buf_be(&p, target, 1);
    buf_be(&p, type & 0xFF, 1);
    buf_be(&p, image.len, 4);
    ok = transact(env, 0x03, p.data, p.len, &a, 2000) && a.data[0] == 0;
    int last = -1;
    for (size_t off = 0; ok && off < image.len; off += 1024) {
        size_t count = image.len - off < 1024 ? image.len - off : 1024;
        p.len = 0;
        buf_be(&p, off, 4);
        buf_put(&p, image.data + off, count);
        ok = transact(env, 0x04, p.data, p.len, &a, 2000) && a.data[0] == 0;
        int percent = (int) ((off + count) * 100 / image.len);
        if (ok && percent != last) {
            last = percent;
            call_myexport(env, progress, "(I)V", percent);
        }
    }
    ok = ok && transact(env, 0x05, NULL, 0, &a, 2000) && a.data[0] == 0;
    buf_free(&p);
    buf_free(&a);
    buf_free(&image);
    if (ok && target == 0) {
        /* the VCI runs the new firmware: identify it again for its version */
        jobject info = FN(initBox)(env, NULL);
        if (info)
            (*env)->DeleteLocalRef(env, info);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(shareForceDownloadVci)(JNIEnv *env, jclass cls, jbyte type, jstring file) {
    return download(env, 0, type & 0xFF, file, "performDownloadFirmwareUpdateInMainThread");
}

JNIEXPORT jboolean JNICALL FN(initZoo)(JNIEnv *env, jclass cls, jstring path) {
    pthread_mutex_lock(&mutex);
    int type = vci_type < 0 ? 0 : vci_type;
    pthread_mutex_unlock(&mutex);
    return download(env, 1, type, path, "performDownloadZooUpdateInMainThread");
}

/* ---------------------------------------------------------------- VIN scan (LXH_VINSCAN) */

/* True when the package directory is the virtual package LXH_VINSCAN's. */
static int is_vin_scan(JNIEnv *env, jstring jdir) {
    static const char name[] = "/LXH_VINSCAN";
    size_t n = sizeof(name) - 1;
    buf_t dir = {0};
    jstr_utf8(env, jdir, &dir);
    while (dir.len && dir.data[dir.len - 1] == '/')
        dir.len--;
    int r = dir.len >= n && memcmp(dir.data + dir.len - n, name, n) == 0;
    buf_free(&dir);
    return r;
}

/* Calls MyExport.performUserMessageInMainThread(code, content). */
static void user_message(JNIEnv *env, int code, const unsigned char *data, size_t n) {
    jclass cls = (*env)->FindClass(env, "com/ralmezo/platform/MyExport");
    jmethodID m = cls ? (*env)->GetStaticMethodID(env, cls, "performUserMessageInMainThread", "(I[B)V") : NULL;
    if (m == NULL) {
        check(env);
        return;
    }
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) n);
    if (n)
        (*env)->SetByteArrayRegion(env, arr, 0, (jsize) n, (const jbyte *) data);
    (*env)->CallStaticVoidMethod(env, cls, m, (jint) code, arr);
    (*env)->DeleteLocalRef(env, arr);
    check(env);
}

/* Plays the VIN scan on the calling thread until the VIN is read or the package is closed. */
static jboolean vin_scan(JNIEnv *env) {
    pthread_mutex_lock(&mutex);
    if (engine_running) {
        pthread_mutex_unlock(&mutex);
        return JNI_FALSE;
    }
    engine_running = 1;
    engine_stop = 0;
    engine_thread = pthread_self();
    pthread_mutex_unlock(&mutex);

    trace_line("vin scan\n");
    user_message(env, 2, NULL, 0);
    buf_t vin = {0};
    int read = 0, stop = 0;
    while (!read && !stop) {
        read = transact(env, 0x06, NULL, 0, &vin, 2000) && vin.data[0] == 0 && vin.len > 1;
        pthread_mutex_lock(&mutex);
        if (!read && !engine_stop) {
            /* no answer yet: ask the vehicle again in a moment */
            struct timespec until;
            clock_gettime(CLOCK_REALTIME, &until);
            until.tv_nsec += 500000000L;
            if (until.tv_nsec >= 1000000000L) {
                until.tv_sec++;
                until.tv_nsec -= 1000000000L;
            }
            pthread_cond_timedwait(&cond, &mutex, &until);
        }
        stop = engine_stop;
        pthread_mutex_unlock(&mutex);
    }
    if (read) {
        trace_line("vin %.*s\n", (int) vin.len - 1, (const char *) vin.data + 1);
        user_message(env, 3, vin.data + 1, vin.len - 1);
    }
    buf_free(&vin);

    pthread_mutex_lock(&mutex);
    engine_running = 0;
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&mutex);
    return JNI_TRUE;
}

/* ---------------------------------------------------------------- natives without a job here */

JNIEXPORT void JNICALL FN(setContext)(JNIEnv *env, jclass cls, jobject context, jobject assets) {}
JNIEXPORT void JNICALL FN(setConsole)(JNIEnv *env, jclass cls, jstring message) {}
JNIEXPORT jboolean JNICALL FN(shareSwitchVciSpeed)(JNIEnv *env, jclass cls, jint speed) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(shareSwtichCommSpeed)(JNIEnv *env, jclass cls, jint speed) { return JNI_TRUE; }
JNIEXPORT jint JNICALL FN(shareGetVciMaxSpeed)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL FN(ignoreDownloadVci)(JNIEnv *env, jclass cls, jboolean ignore) {}
JNIEXPORT void JNICALL FN(clearCheckAutoResult)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(afterDiagUpdate)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(shareAfterDiagUpdate)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(parseCheckAutoErrCode)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(parseCheckAutoTroubleCode)(JNIEnv *env, jclass cls) {}
JNIEXPORT jstring JNICALL FN(getCheckAutoResult)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT void JNICALL FN(SaveDynamicCallHandle)(JNIEnv *env, jclass cls, jbyteArray buffer) {}
JNIEXPORT void JNICALL FN(DeleteDynamicCallHandle)(JNIEnv *env, jclass cls, jbyteArray buffer) {}
JNIEXPORT jboolean JNICALL FN(shareOpenSmartEnter)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(shareSmartEnterOnce)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(shareCloseSmartEnter)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL FN(feedbackScanResult)(JNIEnv *env, jclass cls, jstring vin, jstring type, jstring date,
                                              jstring software_version, jlong vci_type_value, jstring country,
                                              jstring model) {}
