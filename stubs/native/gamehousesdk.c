/*
 * Stand-in for the SDK's native library, libgamehousesdk (its C++ core, not available here): it
 * receives every native method that the Java code calls. Each call becomes one line, its name and
 * arguments, appended to the file that GHSDK_NATIVE_LOG names, else printed through Java's
 * System.out. It keeps shared storage (key to JSON), one account and the log messages for the
 * process; nothing else of the core is rebuilt.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t g_mutex = PTHREAD_MUTEX_INITIALIZER;

/* ---- growing text buffer ---- */

typedef struct { char *data; size_t len, cap; } Buf;

static void buf_add(Buf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = '\0';
}

static void buf_str(Buf *b, const char *s) { buf_add(b, s, strlen(s)); }

static void buf_fmt(Buf *b, const char *fmt, ...) {
    char tmp[128];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    buf_add(b, tmp, (size_t)n < sizeof tmp ? (size_t)n : sizeof tmp - 1);
}

/* Appends s as a JSON string literal, or null. */
static void buf_quoted(Buf *b, const char *s) {
    if (s == NULL) { buf_str(b, "null"); return; }
    buf_str(b, "\"");
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') { char e[3] = {'\\', (char)c, 0}; buf_str(b, e); }
        else if (c == '\n') buf_str(b, "\\n");
        else if (c == '\r') buf_str(b, "\\r");
        else if (c == '\t') buf_str(b, "\\t");
        else if (c < 0x20) buf_fmt(b, "\\u%04x", c);
        else buf_add(b, (const char *)&c, 1);
    }
    buf_str(b, "\"");
}

/* ---- Java strings ---- */

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/* ---- one line per call ---- */

/*
 * fmt takes one letter per argument: i int, j long, z boolean, d double, s jstring.
 */
static void record(JNIEnv *env, const char *name, const char *fmt, ...) {
    Buf line = {0};
    buf_str(&line, "native: ");
    buf_str(&line, name);
    buf_str(&line, "(");
    va_list ap;
    va_start(ap, fmt);
    for (const char *f = fmt; *f; f++) {
        if (f != fmt) buf_str(&line, ", ");
        switch (*f) {
            case 'i': buf_fmt(&line, "%d", va_arg(ap, int)); break;
            case 'j': buf_fmt(&line, "%lld", (long long)va_arg(ap, jlong)); break;
            case 'z': buf_str(&line, va_arg(ap, int) ? "true" : "false"); break;
            case 'd': buf_fmt(&line, "%g", va_arg(ap, double)); break;
            case 's': {
                char *s = dup_jstring(env, va_arg(ap, jstring));
                buf_quoted(&line, s);
                free(s);
                break;
            }
        }
    }
    va_end(ap);
    buf_str(&line, ")");

    const char *path = getenv("GHSDK_NATIVE_LOG");
    if (path != NULL && *path) {
        pthread_mutex_lock(&g_mutex);
        FILE *fp = fopen(path, "a");
        if (fp != NULL) {
            fprintf(fp, "%s\n", line.data);
            fclose(fp);
        }
        pthread_mutex_unlock(&g_mutex);
    } else {
        jclass system = (*env)->FindClass(env, "java/lang/System");
        jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
        jobject out = (*env)->GetStaticObjectField(env, system, outField);
        jclass printStream = (*env)->GetObjectClass(env, out);
        jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
        jstring text = (*env)->NewStringUTF(env, line.data);
        (*env)->CallVoidMethod(env, out, println, text);
    }
    free(line.data);
}

#define LIB(name) Java_com_bradero_ghsdk_BradeRoSdkLib_##name

/* ---- lifecycle and dev mode ---- */

JNIEXPORT void JNICALL LIB(DevModeEnable)(JNIEnv *env, jclass cls) { record(env, "DevModeEnable", ""); }
JNIEXPORT void JNICALL LIB(AppLifecycleResume)(JNIEnv *env, jclass cls) { record(env, "AppLifecycleResume", ""); }
JNIEXPORT void JNICALL LIB(AppLifecyclePause)(JNIEnv *env, jclass cls) { record(env, "AppLifecyclePause", ""); }
JNIEXPORT void JNICALL LIB(AppLifecycleStop)(JNIEnv *env, jclass cls) { record(env, "AppLifecycleStop", ""); }

JNIEXPORT void JNICALL LIB(DevModeOnGestureRecognized)(JNIEnv *env, jclass cls, jlong ptr) {
    record(env, "DevModeOnGestureRecognized", "j", ptr);
}

/* ---- AdMob ---- */

JNIEXPORT void JNICALL LIB(AdMobOnInitialized)(JNIEnv *env, jclass cls, jlong cb, jlong data, jstring json) {
    record(env, "AdMobOnInitialized", "jjs", cb, data, json);
}
JNIEXPORT void JNICALL LIB(AdMobOnAdLoaded)(JNIEnv *env, jclass cls, jlong cb, jlong data, jlong unit) {
    record(env, "AdMobOnAdLoaded", "jjj", cb, data, unit);
}
JNIEXPORT void JNICALL LIB(AdMobOnAdFailedToLoad)(JNIEnv *env, jclass cls, jlong cb, jlong data, jlong unit,
                                                  jint code, jstring msg) {
    record(env, "AdMobOnAdFailedToLoad", "jjjis", cb, data, unit, code, msg);
}
JNIEXPORT void JNICALL LIB(AdMobOnAdClicked)(JNIEnv *env, jclass cls, jlong cb, jlong data, jlong unit, jlong group) {
    record(env, "AdMobOnAdClicked", "jjjj", cb, data, unit, group);
}
JNIEXPORT void JNICALL LIB(AdMobOnAdImpression)(JNIEnv *env, jclass cls, jlong cb, jlong data, jlong unit, jlong group) {
    record(env, "AdMobOnAdImpression", "jjjj", cb, data, unit, group);
}
JNIEXPORT void JNICALL LIB(AdMobOnAdFailedToShowFSContent)(JNIEnv *env, jclass cls, jlong cb, jlong data, jlong unit,
                                                           jlong group) {
    record(env, "AdMobOnAdFailedToShowFSContent", "jjjj", cb, data, unit, group);
}
JNIEXPORT void JNICALL LIB(AdMobOnAdDismissedFSContent)(JNIEnv *env, jclass cls, jlong cb, jlong data, jlong unit,
                                                        jlong group) {
    record(env, "AdMobOnAdDismissedFSContent", "jjjj", cb, data, unit, group);
}
JNIEXPORT void JNICALL LIB(AdMobOnAdShowedFSContent)(JNIEnv *env, jclass cls, jlong cb, jlong data, jlong unit,
                                                     jlong group) {
    record(env, "AdMobOnAdShowedFSContent", "jjjj", cb, data, unit, group);
}
JNIEXPORT void JNICALL LIB(AdMobOnUserEarnedReward)(JNIEnv *env, jclass cls, jlong cb, jlong data, jlong unit,
                                                    jlong group) {
    record(env, "AdMobOnUserEarnedReward", "jjjj", cb, data, unit, group);
}

/* ---- in-app purchase ---- */

JNIEXPORT void JNICALL LIB(InAppPurchasePurchasedProductCallback)(JNIEnv *env, jclass cls, jlong cb, jlong data,
                                                                  jboolean success, jint code, jstring desc) {
    record(env, "InAppPurchasePurchasedProductCallback", "jjzis", cb, data, (int)success, code, desc);
}
JNIEXPORT void JNICALL LIB(InAppPurchaseOnPurchaseStarted)(JNIEnv *env, jclass cls, jlong cb, jlong data,
                                                           jstring id, jdouble price, jstring currency) {
    record(env, "InAppPurchaseOnPurchaseStarted", "jjsds", cb, data, id, price, currency);
}
JNIEXPORT void JNICALL LIB(InAppPurchaseOnPurchaseSucceeded)(JNIEnv *env, jclass cls, jlong cb, jlong data,
                                                             jstring id, jdouble price, jstring currency,
                                                             jstring receipt) {
    record(env, "InAppPurchaseOnPurchaseSucceeded", "jjsdss", cb, data, id, price, currency, receipt);
}
JNIEXPORT void JNICALL LIB(InAppPurchaseOnPurchaseFailed)(JNIEnv *env, jclass cls, jlong cb, jlong data,
                                                          jstring id, jdouble price, jstring currency, jint code) {
    record(env, "InAppPurchaseOnPurchaseFailed", "jjsdsi", cb, data, id, price, currency, code);
}
JNIEXPORT void JNICALL LIB(InAppPurchaseOnRestoreCompleted)(JNIEnv *env, jclass cls, jlong cb, jlong data) {
    record(env, "InAppPurchaseOnRestoreCompleted", "jj", cb, data);
}
JNIEXPORT void JNICALL LIB(InAppPurchaseOnProductRestored)(JNIEnv *env, jclass cls, jlong cb, jlong data,
                                                           jstring id, jdouble price, jstring currency,
                                                           jstring receipt) {
    record(env, "InAppPurchaseOnProductRestored", "jjsdss", cb, data, id, price, currency, receipt);
}
JNIEXPORT void JNICALL LIB(InAppPurchaseOnRestoreFailed)(JNIEnv *env, jclass cls, jlong cb, jlong data, jint code) {
    record(env, "InAppPurchaseOnRestoreFailed", "jji", cb, data, code);
}

/* ---- web view, url cache, completion ---- */

JNIEXPORT void JNICALL LIB(WebViewOnClosed)(JNIEnv *env, jclass cls, jint status, jboolean canProceed, jint code,
                                            jstring msg, jstring gids, jlong ptr, jlong cookie) {
    record(env, "WebViewOnClosed", "iziss" "jj", status, (int)canProceed, code, msg, gids, ptr, cookie);
}

JNIEXPORT void JNICALL LIB(UrlCacheManagerClear)(JNIEnv *env, jclass cls) { record(env, "UrlCacheManagerClear", ""); }

JNIEXPORT void JNICALL LIB(JNIOnCompleted)(JNIEnv *env, jclass cls, jlong cb, jlong data, jint type, jint result,
                                           jstring json) {
    record(env, "JNIOnCompleted", "jjiis", cb, data, type, result, json);
}

/* ---- logger: messages arrive as printf formats, every % doubled ---- */

typedef struct { int level; char *group; char *message; } LogEntry;
static LogEntry *g_logs = NULL;
static size_t g_logCount = 0, g_logCap = 0;

JNIEXPORT void JNICALL LIB(LoggerLog)(JNIEnv *env, jclass cls, jint level, jstring group, jstring message) {
    record(env, "LoggerLog", "iss", level, group, message);
    char *text = dup_jstring(env, message);
    if (text != NULL) {
        char *w = text;
        for (const char *r = text; *r; r++, w++) {
            *w = *r;
            if (r[0] == '%' && r[1] == '%') r++;
        }
        *w = '\0';
    }
    pthread_mutex_lock(&g_mutex);
    if (g_logCount == g_logCap) {
        g_logCap = g_logCap ? g_logCap * 2 : 64;
        g_logs = realloc(g_logs, g_logCap * sizeof *g_logs);
    }
    g_logs[g_logCount].level = level;
    g_logs[g_logCount].group = dup_jstring(env, group);
    g_logs[g_logCount].message = text;
    g_logCount++;
    pthread_mutex_unlock(&g_mutex);
}

JNIEXPORT jstring JNICALL LIB(LoggerGetLogs)(JNIEnv *env, jclass cls, jstring params) {
    record(env, "LoggerGetLogs", "s", params);
    Buf json = {0};
    buf_str(&json, "{\"logs\":[");
    pthread_mutex_lock(&g_mutex);
    for (size_t i = 0; i < g_logCount; i++) {
        buf_fmt(&json, "%s{\"level\":%d,\"group\":", i ? "," : "", g_logs[i].level);
        buf_quoted(&json, g_logs[i].group);
        buf_str(&json, ",\"message\":");
        buf_quoted(&json, g_logs[i].message);
        buf_str(&json, "}");
    }
    pthread_mutex_unlock(&g_mutex);
    buf_str(&json, "]}");
    jstring result = (*env)->NewStringUTF(env, json.data);
    free(json.data);
    return result;
}

/* ---- shared storage: key to JSON ---- */

typedef struct Entry { char *key; char *value; struct Entry *next; } Entry;
static Entry *g_storage = NULL;
static int g_storageCount = 0;

JNIEXPORT void JNICALL LIB(SharedStorageSetJSONObject)(JNIEnv *env, jclass cls, jstring key, jstring value) {
    record(env, "SharedStorageSetJSONObject", "ss", key, value);
    char *k = dup_jstring(env, key);
    char *v = dup_jstring(env, value);
    pthread_mutex_lock(&g_mutex);
    Entry *e = g_storage;
    while (e != NULL && strcmp(e->key, k) != 0) e = e->next;
    if (e == NULL) {
        e = calloc(1, sizeof *e);
        e->key = k;
        e->next = g_storage;
        g_storage = e;
        g_storageCount++;
    } else {
        free(k);
        free(e->value);
    }
    e->value = v;
    pthread_mutex_unlock(&g_mutex);
}

JNIEXPORT jstring JNICALL LIB(SharedStorageGetJSONObject)(JNIEnv *env, jclass cls, jstring key) {
    record(env, "SharedStorageGetJSONObject", "s", key);
    char *k = dup_jstring(env, key);
    jstring result = NULL;
    pthread_mutex_lock(&g_mutex);
    for (Entry *e = g_storage; e != NULL; e = e->next) {
        if (strcmp(e->key, k) == 0) {
            if (e->value != NULL) result = (*env)->NewStringUTF(env, e->value);
            break;
        }
    }
    pthread_mutex_unlock(&g_mutex);
    free(k);
    return result;
}

/* ---- GDPR, reachability ---- */

JNIEXPORT void JNICALL Java_com_bradero_ghsdk_gdpr_GDPRConsent_OnConsentGranted(JNIEnv *env, jclass cls) {
    record(env, "OnConsentGranted", "");
}
JNIEXPORT void JNICALL Java_com_bradero_ghsdk_gdpr_GDPRConsent_OnConsentDeclined(JNIEnv *env, jclass cls) {
    record(env, "OnConsentDeclined", "");
}

JNIEXPORT void JNICALL Java_com_bradero_ghsdk_Reachability__1cxxUpdateStatus(JNIEnv *env, jobject self, jint status) {
    record(env, "_cxxUpdateStatus", "i", status);
}

/* ---- web view account: one account at a time ---- */

static char *g_accountId = NULL, *g_accessToken = NULL, *g_refreshToken = NULL;

static void clear_account(void) {
    free(g_accountId);
    free(g_accessToken);
    free(g_refreshToken);
    g_accountId = g_accessToken = g_refreshToken = NULL;
}

JNIEXPORT jboolean JNICALL Java_com_bradero_ghsdk_WebViewController__1cxxSetAccount(JNIEnv *env, jobject self,
                                                                                    jstring id, jstring access,
                                                                                    jstring refresh) {
    record(env, "_cxxSetAccount", "s", id);
    if (id == NULL || access == NULL || refresh == NULL) return JNI_FALSE;
    pthread_mutex_lock(&g_mutex);
    clear_account();
    g_accountId = dup_jstring(env, id);
    g_accessToken = dup_jstring(env, access);
    g_refreshToken = dup_jstring(env, refresh);
    pthread_mutex_unlock(&g_mutex);
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL Java_com_bradero_ghsdk_WebViewController__1cxxGetAccount(JNIEnv *env, jobject self) {
    record(env, "_cxxGetAccount", "");
    jobject map = NULL;
    pthread_mutex_lock(&g_mutex);
    if (g_accountId != NULL) {
        jclass hashMap = (*env)->FindClass(env, "java/util/HashMap");
        jmethodID ctor = (*env)->GetMethodID(env, hashMap, "<init>", "()V");
        jmethodID put = (*env)->GetMethodID(env, hashMap, "put",
                                            "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
        map = (*env)->NewObject(env, hashMap, ctor);
        const char *keys[] = {"id", "accessToken", "refreshToken"};
        const char *values[] = {g_accountId, g_accessToken, g_refreshToken};
        for (int i = 0; i < 3; i++) {
            (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, keys[i]),
                                     (*env)->NewStringUTF(env, values[i]));
        }
    }
    pthread_mutex_unlock(&g_mutex);
    return map;
}

JNIEXPORT jboolean JNICALL Java_com_bradero_ghsdk_WebViewController__1cxxClearAccount(JNIEnv *env, jobject self) {
    record(env, "_cxxClearAccount", "");
    pthread_mutex_lock(&g_mutex);
    jboolean had = g_accountId != NULL ? JNI_TRUE : JNI_FALSE;
    clear_account();
    pthread_mutex_unlock(&g_mutex);
    return had;
}

/* The header tells what this process holds: the signed-in account and the shared storage size. */
JNIEXPORT jstring JNICALL Java_com_bradero_ghsdk_WebViewController__1cxxGetGHInfoHeader(JNIEnv *env, jobject self) {
    record(env, "_cxxGetGHInfoHeader", "");
    Buf header = {0};
    pthread_mutex_lock(&g_mutex);
    buf_str(&header, "account=");
    buf_str(&header, g_accountId != NULL ? g_accountId : "");
    buf_fmt(&header, ";sharedStorageKeys=%d;logs=%d", g_storageCount, (int)g_logCount);
    pthread_mutex_unlock(&g_mutex);
    jstring result = (*env)->NewStringUTF(env, header.data);
    free(header.data);
    return result;
}
