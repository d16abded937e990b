/*
 * Stand-in for the native engine libgalravik (JNI for kha.prog.mikrotik.service and kha.prog.mikrotik.vpn).
 * It moves no packets: init gives a context, socks5 keeps the proxy, run blocks until stop is called for
 * that context, clear resets it and done frees it (ending and awaiting a run still blocked on it).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

struct context {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int stopped;
    int running;
};

static pthread_mutex_t proxy_lock = PTHREAD_MUTEX_INITIALIZER;
static char proxy_addr[256];
static int proxy_port;

static jlong ctx_init(void) {
    struct context *ctx = calloc(1, sizeof(struct context));
    if (ctx == NULL)
        return 0;
    pthread_mutex_init(&ctx->lock, NULL);
    pthread_cond_init(&ctx->cond, NULL);
    return (jlong) (intptr_t) ctx;
}

static void ctx_set_stopped(jlong context, int stopped) {
    struct context *ctx = (struct context *) (intptr_t) context;
    if (ctx == NULL)
        return;
    pthread_mutex_lock(&ctx->lock);
    ctx->stopped = stopped;
    if (stopped)
        pthread_cond_broadcast(&ctx->cond);
    pthread_mutex_unlock(&ctx->lock);
}

static void ctx_run(jlong context) {
    struct context *ctx = (struct context *) (intptr_t) context;
    if (ctx == NULL)
        return;
    pthread_mutex_lock(&ctx->lock);
    ctx->running++;
    while (!ctx->stopped)
        pthread_cond_wait(&ctx->cond, &ctx->lock);
    ctx->running--;
    pthread_cond_broadcast(&ctx->cond);
    pthread_mutex_unlock(&ctx->lock);
}

static void ctx_done(jlong context) {
    struct context *ctx = (struct context *) (intptr_t) context;
    if (ctx == NULL)
        return;
    pthread_mutex_lock(&ctx->lock);
    ctx->stopped = 1;
    pthread_cond_broadcast(&ctx->cond);
    while (ctx->running)
        pthread_cond_wait(&ctx->cond, &ctx->lock);
    pthread_mutex_unlock(&ctx->lock);
    pthread_cond_destroy(&ctx->cond);
    pthread_mutex_destroy(&ctx->lock);
    free(ctx);
}

static void keep_socks5(JNIEnv *env, jstring addr, jint port) {
    const char *a = (*env)->GetStringUTFChars(env, addr, NULL);
    if (a == NULL)
        return;
    pthread_mutex_lock(&proxy_lock);
    strncpy(proxy_addr, a, sizeof(proxy_addr) - 1);
    proxy_port = port;
    pthread_mutex_unlock(&proxy_lock);
    (*env)->ReleaseStringUTFChars(env, addr, a);
}

#define ENGINE(CLASS) \
JNIEXPORT jlong JNICALL Java_kha_prog_mikrotik_##CLASS##_init(JNIEnv *env, jobject obj, jint sdk) { \
    return ctx_init(); \
} \
JNIEXPORT void JNICALL Java_kha_prog_mikrotik_##CLASS##_done(JNIEnv *env, jobject obj, jlong context) { \
    ctx_done(context); \
} \
JNIEXPORT void JNICALL Java_kha_prog_mikrotik_##CLASS##_clear(JNIEnv *env, jobject obj, jlong context) { \
    ctx_set_stopped(context, 0); \
} \
JNIEXPORT void JNICALL Java_kha_prog_mikrotik_##CLASS##_start(JNIEnv *env, jobject obj, jlong context, \
                                                              jint loglevel) { \
    ctx_set_stopped(context, 0); \
} \
JNIEXPORT void JNICALL Java_kha_prog_mikrotik_##CLASS##_socks5(JNIEnv *env, jobject obj, jstring addr, jint port, \
                                                               jstring username, jstring password) { \
    keep_socks5(env, addr, port); \
} \
JNIEXPORT void JNICALL Java_kha_prog_mikrotik_##CLASS##_run(JNIEnv *env, jobject obj, jlong context, jint tun, \
                                                            jboolean fwd53, jint rcode) { \
    ctx_run(context); \
} \
JNIEXPORT void JNICALL Java_kha_prog_mikrotik_##CLASS##_stop(JNIEnv *env, jobject obj, jlong context) { \
    ctx_set_stopped(context, 1); \
}

ENGINE(service)
ENGINE(vpn)
