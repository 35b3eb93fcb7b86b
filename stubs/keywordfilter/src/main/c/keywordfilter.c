/* Stand-in for the native keyword-filter library libkeywordfilter.so that KeyWordsFilterTransaction loads
 * (JNI methods of com.ralvalor.iss.FilterExecutor). Dictionaries: UTF-8 files, one keyword a line; "FromDB"
 * reads <dict dir>/<taskId>.txt, dict dir = system property kwf.dict.dir, else the folder "dict" next to
 * this library. Result codes are those of KeyWordFilterResultEnum. */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <libgen.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

enum { ERR = -1, PARAM_ERR = -2, NO_KEYWORD = 0, BLOCK = 1, REPLACE = 2, PASS = 4, MAX_TYPES = 32 };

typedef struct dict {
    int type, id, n;
    char *buf, **kw;  /* file contents, split in place into n keywords */
    struct dict *next;
} dict_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static dict_t *dicts;
static int types[MAX_TYPES], ntypes;

static char *slurp(const char *path, size_t *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    long n = fseek(f, 0, SEEK_END) == 0 ? ftell(f) : -1;
    char *b = n >= 0 ? malloc(n + 1) : NULL;
    rewind(f);
    if (b && fread(b, 1, n, f) != (size_t) n) { free(b); b = NULL; }
    fclose(f);
    if (b) { b[n] = 0; *len = n; }
    return b;
}

static int type_index(int type) {
    for (int i = 0; i < ntypes; i++) if (types[i] == type) return i;
    return -1;
}

static void free_dict(dict_t *d) { free(d->buf); free(d->kw); free(d); }

/* Drops the dictionaries of a type (one id, or all ids when all is set); caller holds the lock. */
static void drop(int type, int id, int all) {
    for (dict_t **p = &dicts; *p;)
        if ((*p)->type == type && (all || (*p)->id == id)) { dict_t *d = *p; *p = d->next; free_dict(d); }
        else p = &(*p)->next;
}

static dict_t *find(int type, int id) {
    for (dict_t *d = dicts; d; d = d->next) if (d->type == type && d->id == id) return d;
    return NULL;
}

/* Reads a keyword file and puts it in place of the (type, id) dictionary. 0, or -1. */
static int load(int type, int id, const char *path) {
    size_t len;
    char *buf = path ? slurp(path, &len) : NULL;
    if (!buf) return ERR;
    dict_t *d = calloc(1, sizeof *d);
    d->kw = malloc(sizeof(char *) * (len / 2 + 1));
    d->type = type; d->id = id; d->buf = buf;
    char *save;
    for (char *line = strtok_r(buf, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) d->kw[d->n++] = line;
    pthread_mutex_lock(&lock);
    int ok = type_index(type) >= 0;
    if (ok) { drop(type, id, 0); d->next = dicts; dicts = d; }
    pthread_mutex_unlock(&lock);
    if (!ok) free_dict(d);
    return ok ? 0 : ERR;
}

/* Marks in hit[] every byte of buf covered by a keyword (only where allow[] is set, if given). */
static int scan(const dict_t *d, const char *buf, size_t n, const char *allow, char *hit) {
    int found = 0;
    for (int k = 0; k < d->n; k++) {
        size_t kl = strlen(d->kw[k]);
        const char *p = buf, *end = buf + n;
        while (kl && (p = memmem(p, end - p, d->kw[k], kl)) != NULL) {
            size_t at = p - buf, i = 0;
            if (allow) while (i < kl && allow[at + i]) i++;
            if (!allow || i == kl) { memset(hit + at, 1, kl); found = 1; }
            p++;
        }
    }
    return found;
}

/* Copies buf to out with one '*' per masked UTF-8 character; returns the output length. */
static size_t render(const char *buf, size_t n, const char *hit, char *out) {
    size_t o = 0;
    for (size_t i = 0; i < n; i++)
        if (!hit[i] || (buf[i] & 0xC0) != 0x80) out[o++] = hit[i] ? '*' : buf[i];
    out[o] = 0;
    return o;
}

static int bad_action(int action) { return action != BLOCK && action != REPLACE && action != PASS; }

JNIEXPORT jint JNICALL Java_com_ralvalor_iss_FilterExecutor_init(JNIEnv *env, jobject self, jint type) {
    pthread_mutex_lock(&lock);
    int rc = type_index(type) >= 0 ? 0 : ntypes < MAX_TYPES ? (types[ntypes++] = type, 0) : ERR;
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_ralvalor_iss_FilterExecutor_uninit(JNIEnv *env, jobject self, jint type) {
    pthread_mutex_lock(&lock);
    int i = type_index(type);
    if (i >= 0) { drop(type, 0, 1); types[i] = types[--ntypes]; }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralvalor_iss_FilterExecutor_loadKeyWordDictFromDB(JNIEnv *env, jobject self,
        jint type, jint id) {
    char dir[4096] = "", path[4200];
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "kwf.dict.dir"));
    Dl_info info;
    if (v) {
        const char *s = (*env)->GetStringUTFChars(env, v, NULL);
        snprintf(dir, sizeof dir, "%s", s);
        (*env)->ReleaseStringUTFChars(env, v, s);
    } else if (dladdr((void *) load, &info) && info.dli_fname) {
        snprintf(path, sizeof path, "%s", info.dli_fname);
        snprintf(dir, sizeof dir, "%s/dict", dirname(path));
    }
    snprintf(path, sizeof path, "%s/%d.txt", dir, (int) id);
    return load(type, id, path);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_iss_FilterExecutor_flushKeyWordDict(JNIEnv *env, jobject self, jint type) {
    pthread_mutex_lock(&lock);
    drop(type, 0, 1);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralvalor_iss_FilterExecutor_removeKeyWordDict(JNIEnv *env, jobject self, jint type) {
    return Java_com_ralvalor_iss_FilterExecutor_flushKeyWordDict(env, self, type);
}

JNIEXPORT jint JNICALL Java_com_ralvalor_iss_FilterExecutor_loadKeyWordDict(JNIEnv *env, jobject self,
        jint type, jint id, jstring file, jint charset) {
    const char *path = file ? (*env)->GetStringUTFChars(env, file, NULL) : NULL;
    int rc = load(type, id, path);
    if (path) (*env)->ReleaseStringUTFChars(env, file, path);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_ralvalor_iss_FilterExecutor_reloadKeyWordDict(JNIEnv *env, jobject self,
        jint type, jint id, jstring file, jint charset) {
    return Java_com_ralvalor_iss_FilterExecutor_loadKeyWordDict(env, self, type, id, file, charset);
}

/* Index file: one "taskId dictFile" pair per line. */
JNIEXPORT jint JNICALL Java_com_ralvalor_iss_FilterExecutor_reloadAllKeyWordDict(JNIEnv *env, jobject self,
        jint type, jstring index, jint charset) {
    if (!index) return ERR;
    const char *path = (*env)->GetStringUTFChars(env, index, NULL);
    FILE *f = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, index, path);
    if (!f) return ERR;
    char file[4096]; int id, rc = 0;
    while (fscanf(f, "%d %4095s", &id, file) == 2) if (load(type, id, file) != 0) rc = ERR;
    fclose(f);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_ralvalor_iss_FilterExecutor_executeFileFilter(JNIEnv *env, jobject self,
        jint type, jint id, jstring src, jstring dst, jint action, jint field) {
    if (!src || !dst || bad_action(action)) return PARAM_ERR;
    const char *s = (*env)->GetStringUTFChars(env, src, NULL), *t = (*env)->GetStringUTFChars(env, dst, NULL);
    int rc = PARAM_ERR;
    char *buf = NULL, *hit = NULL;
    struct stat st; size_t n;
    pthread_mutex_lock(&lock);
    dict_t *d = find(type, id);
    if (d && stat(s, &st) == 0 && S_ISREG(st.st_mode)) {
        rc = ERR;
        if ((buf = slurp(s, &n)) != NULL && (hit = calloc(n + 1, 1)) != NULL) {
            rc = scan(d, buf, n, NULL, hit) ? action : NO_KEYWORD;
            if (rc == REPLACE) {
                FILE *f = fopen(t, "wb");
                size_t o = render(buf, n, hit, buf);
                if (!f || fwrite(buf, 1, o, f) != o) rc = ERR;
                if (f && fclose(f) != 0) rc = ERR;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    free(buf); free(hit);
    (*env)->ReleaseStringUTFChars(env, src, s);
    (*env)->ReleaseStringUTFChars(env, dst, t);
    return rc;
}

/* Filters text: no keyword or PASS gives it back, BLOCK gives "", REPLACE masks the keywords.
 * json: only string values are masked, except those of the columns listed in skip ("0,2"). */
static jstring filter_text(JNIEnv *env, int type, int id, jstring text, int action, int json, const char *skip) {
    if (!text || bad_action(action)) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    size_t n = strlen(s);
    char *hit = calloc(n + 1, 1), *allow = json ? calloc(n + 1, 1) : NULL, *out = malloc(n + 1);
    char num[24], list[1024];
    jstring res = NULL;
    snprintf(list, sizeof list, ",%s,", skip ? skip : "");
    if (json) {
        for (size_t i = 0, col = (size_t) -1, key = 0; i < n; i++) {
            if (s[i] != '"') continue;
            size_t b = ++i, j;
            while (i < n && s[i] != '"') i += s[i] == '\\' ? 2 : 1;
            for (j = i + 1; j < n && strchr(" \t\r\n", s[j]); j++);
            if (j < n && s[j] == ':') { col++; key = 1; continue; }
            col += !key; key = 0;
            snprintf(num, sizeof num, ",%zu,", col);
            if (!strstr(list, num)) memset(allow + b, 1, (i < n ? i : n) - b);
        }
    }
    pthread_mutex_lock(&lock);
    dict_t *d = find(type, id);
    if (d && hit && out && (!json || allow)) {
        int found = scan(d, s, n, allow, hit);
        if (!found || action == PASS) res = text;
        else if (action == BLOCK) res = (*env)->NewStringUTF(env, "");
        else { render(s, n, hit, out); res = (*env)->NewStringUTF(env, out); }
    }
    pthread_mutex_unlock(&lock);
    free(hit); free(allow); free(out);
    (*env)->ReleaseStringUTFChars(env, text, s);
    return res;
}

JNIEXPORT jstring JNICALL Java_com_ralvalor_iss_FilterExecutor_executeDatabaseFilter(JNIEnv *env, jobject self,
        jint type, jint id, jstring json, jint len, jint action, jstring nofilter, jint charset, jstring msg) {
    const char *skip = nofilter ? (*env)->GetStringUTFChars(env, nofilter, NULL) : NULL;
    jstring res = filter_text(env, type, id, json, action, 1, skip);
    if (skip) (*env)->ReleaseStringUTFChars(env, nofilter, skip);
    return res;
}

JNIEXPORT jstring JNICALL Java_com_ralvalor_iss_FilterExecutor_executeTextContentFilter(JNIEnv *env, jobject self,
        jint type, jint id, jstring text, jint len, jint action, jint charset) {
    return filter_text(env, type, id, text, action, 0, NULL);
}
