/*
 * Stand-in for the maker's native media engine libmediasdk, which can't be had: a plain JNI
 * library with only the natives that MP4PlayerJni, MediaSDKJni, CameraOperation, the audio
 * classes and NetMonitor call. It does not decode, render, capture or speak RTMP. It reads an MP4
 * file's duration from its moov/mvhd box and ticks the play position; RTMP start is a TCP
 * connect, UDP start a datagram exchange (while linked, the bytes received are reported each
 * second); operations answer with their events; camera frames, audio frames and network status
 * reports are dropped and the audio mix is silence. Every callback is sent from this library's
 * own thread, after the JNI call has returned; stop/destroy end and join that thread. No DNS: a
 * host that is not a literal IPv4 address is replaced by the address in the environment variable
 * STUB_HOST (default 127.0.0.1).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdio.h>
#include <errno.h>
#include <time.h>
#include <poll.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>

/* Events go out this long after they are raised, so the Java caller has finished what follows
 * the call (MediaSDKImpl stores an operation's callback just after it). */
#define DELAY_MS 100
#define TICK_MS 250
#define CONNECT_MS 5000
#define UDP_WAIT_MS 3000

enum { LOADING, DURATION, PLAYING, END, ERROR, SDK_EVENT, REMOTE_EVENT, NET_STATS };
static const char *cb_name[] = {"onLoading", "onDuration", "onPlaying", "onEnd", "onError",
                                "onSDKEvent", "OnRemoteEvent", "OnNetStatistics"};
static const char *cb_sig[] = {"()V", "(F)V", "(FF)V", "()V", "(I)V", "(I)V", "(II)V", "(II)V"};

typedef struct ev { int kind; jvalue arg[2]; long long due; struct ev *next; } ev;
typedef struct job { pthread_t t; int on; volatile int run; } job;
typedef struct obj {
    jlong token; jobject ref; struct obj *next;
    pthread_t evt; int evt_on, quit; pthread_cond_t cv; ev *head, *tail;  /* event thread, queue */
    job play, udp;                    /* play: the MP4 ticker or the RTMP session */
    char path[4096]; float cur, dur, speed; int paused;
    char url[1024]; int publish; unsigned ip, port; int volume;
} obj;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;   /* guards everything below and in obj */
static JavaVM *jvm;
static obj *objs;
static int log_level;

static long long now_ms(void) {
    struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static void sleep_ms(int ms) {
    struct timespec t = {ms / 1000, ms % 1000 * 1000000L};
    nanosleep(&t, NULL);
}

/* Delivers the queued events to the Java object, each once it is due. */
static void *ev_main(void *p) {
    obj *o = p; JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
    jclass cls = (*env)->GetObjectClass(env, o->ref);
    pthread_mutex_lock(&mu);
    while (!o->quit) {
        ev *e = o->head;
        if (!e) { pthread_cond_wait(&o->cv, &mu); continue; }
        if (e->due > now_ms()) {
            struct timespec ts = {e->due / 1000, e->due % 1000 * 1000000L};
            pthread_cond_timedwait(&o->cv, &mu, &ts);
            continue;
        }
        o->head = e->next;
        if (!o->head) o->tail = NULL;
        int skip = e->kind == PLAYING && o->paused;
        pthread_mutex_unlock(&mu);
        jmethodID m = skip ? NULL : (*env)->GetMethodID(env, cls, cb_name[e->kind], cb_sig[e->kind]);
        if (m) (*env)->CallVoidMethodA(env, o->ref, m, e->arg);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
        free(e);
        pthread_mutex_lock(&mu);
    }
    pthread_mutex_unlock(&mu);
    (*env)->DeleteLocalRef(env, cls);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Queues a callback; mu held. */
static void post(obj *o, int kind, int a, int b, float x, float y) {
    ev *e = calloc(1, sizeof *e);
    e->kind = kind;
    e->due = now_ms() + DELAY_MS;
    if (kind == DURATION || kind == PLAYING) { e->arg[0].f = x; e->arg[1].f = y; }
    else { e->arg[0].i = a; e->arg[1].i = b; }
    if (o->tail) o->tail->next = e; else o->head = e;
    o->tail = e;
    if (!o->evt_on) o->evt_on = !pthread_create(&o->evt, NULL, ev_main, o);
    pthread_cond_signal(&o->cv);
}

static void clear(obj *o) {
    while (o->head) { ev *e = o->head; o->head = e->next; free(e); }
    o->tail = NULL;
}

/* Locks mu and finds (or makes) the state of the Java object with this token. */
static obj *lock_get(JNIEnv *env, jobject thiz, jlong token) {
    obj *o;
    pthread_mutex_lock(&mu);
    for (o = objs; o && o->token != token; o = o->next);
    if (!o) {
        pthread_condattr_t a;
        o = calloc(1, sizeof *o);
        o->token = token; o->speed = 1; o->next = objs; objs = o;
        pthread_condattr_init(&a);
        pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
        pthread_cond_init(&o->cv, &a);
        (*env)->GetJavaVM(env, &jvm);
    }
    if (!o->ref) o->ref = (*env)->NewGlobalRef(env, thiz);
    return o;
}

static void unlock(void) { pthread_mutex_unlock(&mu); }

static void job_start(obj *o, job *j, void *(*fn)(void *)) {   /* mu held, j ended */
    j->run = 1;
    j->on = !pthread_create(&j->t, NULL, fn, o);
}

static void job_end(job *j) {                                     /* mu not held */
    pthread_mutex_lock(&mu);
    int on = j->on;
    j->on = j->run = 0;
    unlock();
    if (on) pthread_join(j->t, NULL);
}

static void drop(JNIEnv *env, jlong token) {
    obj **pp, *o;
    pthread_mutex_lock(&mu);
    for (pp = &objs; *pp && (*pp)->token != token; pp = &(*pp)->next);
    if ((o = *pp)) *pp = o->next;
    unlock();
    if (!o) return;
    job_end(&o->play);
    job_end(&o->udp);
    pthread_mutex_lock(&mu);
    o->quit = 1;
    pthread_cond_signal(&o->cv);
    unlock();
    if (o->evt_on) pthread_join(o->evt, NULL);
    clear(o);
    if (o->ref) (*env)->DeleteGlobalRef(env, o->ref);
    pthread_cond_destroy(&o->cv);
    free(o);
}

/* ---- MP4 ---- */

static int rd(int fd, long long off, unsigned char *b, int n) { return pread(fd, b, n, off) == n; }

static unsigned long long be(const unsigned char *b, int n) {
    unsigned long long v = 0;
    while (n--) v = v << 8 | *b++;
    return v;
}

/* Finds box `type` in [off, end): 0 with its payload start and end, -888 none, -887 truncated. */
static int find_box(int fd, long long off, long long end, const char *type,
                    long long *at, long long *bend) {
    unsigned char h[16];
    while (off < end) {
        long long size, hl = 8;
        if (end - off < 8 || !rd(fd, off, h, 8)) return -887;
        size = be(h, 4);
        if (size == 1) {
            if (end - off < 16 || !rd(fd, off + 8, h + 8, 8)) return -887;
            size = be(h + 8, 8);
            hl = 16;
        } else if (size == 0) size = end - off;
        if (size < hl || size > end - off) return -887;
        if (!memcmp(h + 4, type, 4)) { *at = off + hl; *bend = off + size; return 0; }
        off += size;
    }
    return -888;
}

static int mp4_duration(const char *path, float *dur) {
    struct stat st; unsigned char b[32]; long long at, end; int r;
    if (!*path) return -999;
    if (strstr(path, "://")) return -777;
    if (stat(path, &st)) return errno == EACCES ? -997 : -998;
    if (!S_ISREG(st.st_mode)) return -996;
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return -997;
    r = find_box(fd, 0, st.st_size, "moov", &at, &end);
    if (!r) r = find_box(fd, at, end, "mvhd", &at, &end);
    if (!r) {
        int v1 = end > at && rd(fd, at, b, 1) && b[0] == 1, n = v1 ? 32 : 20;
        unsigned long long ts = 0, d = 0;
        if (end - at >= n && rd(fd, at, b, n)) {
            ts = be(b + (v1 ? 20 : 12), 4);
            d = be(b + (v1 ? 24 : 16), v1 ? 8 : 4);
        }
        r = ts ? 0 : -887;
        if (ts) *dur = (float)((double)d / ts);
    }
    close(fd);
    return r;
}

static void *mp4_main(void *p) {
    obj *o = p; char path[sizeof o->path]; float dur = 0;
    pthread_mutex_lock(&mu);
    post(o, LOADING, 0, 0, 0, 0);
    strcpy(path, o->path);
    unlock();
    int err = mp4_duration(path, &dur);
    pthread_mutex_lock(&mu);
    if (o->play.run && err) post(o, ERROR, err, 0, 0, 0);
    if (o->play.run && !err) { o->dur = dur; post(o, DURATION, 0, 0, dur, 0); }
    while (!err && o->play.run) {
        unlock();
        sleep_ms(TICK_MS);
        pthread_mutex_lock(&mu);
        if (!o->play.run || o->paused) continue;
        o->cur += TICK_MS / 1000.f * o->speed;
        int end = o->cur >= o->dur;
        if (end) o->cur = o->dur;
        post(o, PLAYING, 0, 0, o->cur, o->dur);
        if (end) { post(o, END, 0, 0, 0, 0); break; }
    }
    unlock();
    return NULL;
}

#define ARGS JNIEnv *env, jobject thiz, jlong t     /* what every instance native starts with */
#define MP4(type, name) JNIEXPORT type JNICALL Java_com_gardadex_player_MP4PlayerJni_##name

MP4(void, set_1log_1level)(JNIEnv *env, jclass c, jint level) { log_level = level; }

MP4(jlong, create)(ARGS, jint min, jint ver) { lock_get(env, thiz, t); unlock(); return 0; }

MP4(jlong, destroy)(ARGS) { drop(env, t); return 0; }

/* Nothing is decrypted or rendered: the key and the window are not needed. */
MP4(void, set_1crypt_1info)(ARGS, jstring id, jstring key) {}

MP4(void, set_1window)(ARGS, jobject surface) {}

MP4(void, start)(ARGS, jstring jpath, jstring pwd) {
    obj *o = lock_get(env, thiz, t);
    unlock();
    job_end(&o->play);
    const char *s = (*env)->GetStringUTFChars(env, jpath, NULL);
    pthread_mutex_lock(&mu);
    clear(o);
    snprintf(o->path, sizeof o->path, "%s", strncmp(s, "file://", 7) ? s : s + 7);
    o->cur = o->dur = 0;
    o->paused = 0;
    job_start(o, &o->play, mp4_main);
    unlock();
    (*env)->ReleaseStringUTFChars(env, jpath, s);
}

MP4(void, stop)(ARGS) {
    obj *o = lock_get(env, thiz, t);
    unlock();
    job_end(&o->play);
    pthread_mutex_lock(&mu);
    clear(o);
    unlock();
}

MP4(void, pause)(ARGS) { lock_get(env, thiz, t)->paused = 1; unlock(); }

MP4(void, resume)(ARGS) { lock_get(env, thiz, t)->paused = 0; unlock(); }

MP4(void, seek)(ARGS, jfloat s) {
    obj *o = lock_get(env, thiz, t);
    o->cur = s < 0 ? 0 : o->dur > 0 && s > o->dur ? o->dur : s;
    unlock();
}

MP4(void, speedup)(ARGS, jfloat times) { lock_get(env, thiz, t)->speed = times; unlock(); }

/* ---- MediaSDK: RTMP and UDP ---- */

/* rtmp://host[:port]/... into an address; a host that is not a literal IPv4 one means STUB_HOST. */
static int rtmp_addr(const char *url, struct sockaddr_in *sa) {
    char host[256], *e; long port = 1935;
    if (strncasecmp(url, "rtmp://", 7)) return -1;
    const char *h = url + 7; size_t n = strcspn(h, ":/");
    if (!n || n >= sizeof host) return -1;
    memcpy(host, h, n);
    host[n] = 0;
    if (h[n] == ':') {
        port = strtol(h + n + 1, &e, 10);
        if (e == h + n + 1 || (*e && *e != '/') || port < 1 || port > 65535) return -1;
    }
    sa->sin_family = AF_INET;
    sa->sin_port = htons(port);
    if (inet_pton(AF_INET, host, &sa->sin_addr) == 1) return 0;
    const char *s = getenv("STUB_HOST");
    return inet_pton(AF_INET, s && *s ? s : "127.0.0.1", &sa->sin_addr) == 1 ? 0 : -1;
}

/* 0 connected (*fd set), -1 failed, -2 timed out, -3 stopped. */
static int tcp_connect(job *j, struct sockaddr_in *sa, int *fdp) {
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0), err = 0;
    socklen_t l = sizeof err;
    if (fd < 0) return -1;
    if (connect(fd, (struct sockaddr *)sa, sizeof *sa) && errno != EINPROGRESS) { close(fd); return -1; }
    struct pollfd pf = {fd, POLLOUT, 0};
    for (int t = 0; t < CONNECT_MS && j->run; t += 100)
        if (poll(&pf, 1, 100) > 0) {
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &l);
            if (err) break;
            *fdp = fd;
            return 0;
        }
    close(fd);
    return err ? -1 : j->run ? -2 : -3;
}

/* Reads what arrives until stopped, sending the bytes received each second; 1 if the peer closed. */
static int serve(obj *o, job *j, int fd, int tcp) {
    char buf[4096]; long long rx = 0, next = now_ms() + 1000;
    struct pollfd pf = {fd, POLLIN, 0};
    while (j->run) {
        if (poll(&pf, 1, 100) > 0) {
            ssize_t n = recv(fd, buf, sizeof buf, MSG_DONTWAIT);
            if (n > 0) rx += n;
            else if (tcp && (n == 0 || errno != EAGAIN)) return 1;
        }
        if (now_ms() >= next) {
            pthread_mutex_lock(&mu);
            post(o, NET_STATS, (int)rx, 0, 0, 0);
            unlock();
            rx = 0;
            next += 1000;
        }
    }
    return 0;
}

static void *rtmp_main(void *p) {
    obj *o = p; struct sockaddr_in sa = {0}; char url[sizeof o->url]; int fd = -1, r;
    pthread_mutex_lock(&mu);
    int pub = o->publish;
    post(o, SDK_EVENT, pub ? 101 : 201, 0, 0, 0);
    strcpy(url, o->url);
    unlock();
    r = rtmp_addr(url, &sa) ? -1 : tcp_connect(&o->play, &sa, &fd);
    pthread_mutex_lock(&mu);
    if (!r) {
        post(o, SDK_EVENT, pub ? 102 : 202, 0, 0, 0);
        post(o, SDK_EVENT, pub ? 103 : 203, 0, 0, 0);
        if (!pub) post(o, REMOTE_EVENT, 0, 203, 0, 0);
    } else if (r != -3) post(o, SDK_EVENT, r == -2 ? (pub ? -106 : -204) : (pub ? -101 : -201), 0, 0, 0);
    unlock();
    if (fd < 0) return NULL;
    r = serve(o, &o->play, fd, 1);
    pthread_mutex_lock(&mu);
    if (r && o->play.run) post(o, SDK_EVENT, pub ? -102 : 204, 0, 0, 0);
    unlock();
    close(fd);
    return NULL;
}

static void *udp_main(void *p) {
    obj *o = p; struct sockaddr_in sa = {0}; char buf[64]; int r = -301;
    pthread_mutex_lock(&mu);
    post(o, SDK_EVENT, 301, 0, 0, 0);
    sa.sin_family = AF_INET;
    sa.sin_addr.s_addr = htonl(o->ip);
    sa.sin_port = htons(o->port);
    unlock();
    int fd = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd >= 0 && o->ip && o->port) {
        if (connect(fd, (struct sockaddr *)&sa, sizeof sa) || send(fd, "login", 5, 0) != 5)
            r = errno == ECONNREFUSED ? -301 : -304;
        else {
            struct pollfd pf = {fd, POLLIN, 0};
            r = -302;
            for (int t = 0; t < UDP_WAIT_MS && o->udp.run; t += 100)
                if (poll(&pf, 1, 100) > 0) {
                    r = recv(fd, buf, sizeof buf, MSG_DONTWAIT) >= 0 ? 302
                        : errno == ECONNREFUSED ? -301 : -304;
                    break;
                }
        }
    }
    pthread_mutex_lock(&mu);
    if (o->udp.run) post(o, SDK_EVENT, r, 0, 0, 0);
    if (o->udp.run && r == 302) post(o, SDK_EVENT, 304, 0, 0, 0);
    unlock();
    if (r == 302) serve(o, &o->udp, fd, 0);
    if (fd >= 0) close(fd);
    return NULL;
}

#define SDK(type, name) JNIEXPORT type JNICALL Java_com_gardadex_mediasdk_MediaSDKJni_##name

static jint sdk_event(ARGS, int code) {
    post(lock_get(env, thiz, t), SDK_EVENT, code, 0, 0, 0);
    unlock();
    return 0;
}

SDK(void, set_1log_1level)(JNIEnv *env, jclass c, jint level) { log_level = level; }

SDK(jint, create)(ARGS, jint type, jint streamid, jstring devtoken, jint min, jint ver) {
    lock_get(env, thiz, t);
    unlock();
    return 0;
}

SDK(void, destroy)(ARGS) { drop(env, t); }

SDK(jint, stop)(ARGS) {
    obj *o = lock_get(env, thiz, t);
    unlock();
    job_end(&o->play);
    job_end(&o->udp);
    return 0;
}

SDK(jint, start_1rtmp)(ARGS, jstring jurl, jboolean publish, jint audio_only) {
    obj *o = lock_get(env, thiz, t);
    unlock();
    job_end(&o->play);
    const char *s = (*env)->GetStringUTFChars(env, jurl, NULL);
    pthread_mutex_lock(&mu);
    snprintf(o->url, sizeof o->url, "%s", s);
    o->publish = publish;
    job_start(o, &o->play, rtmp_main);
    unlock();
    (*env)->ReleaseStringUTFChars(env, jurl, s);
    return 0;
}

SDK(jint, start_1udp)(ARGS, jint local, jint remote, jstring ext, jintArray ips, jobjectArray ports) {
    obj *o = lock_get(env, thiz, t);
    unlock();
    job_end(&o->udp);
    jsize n = (*env)->GetArrayLength(env, ips), i = 0;
    jint *ip = (*env)->GetIntArrayElements(env, ips, NULL);
    jshort port = 0;
    while (i < n && !ip[i]) i++;
    jshortArray pa = i < n && i < (*env)->GetArrayLength(env, ports)
        ? (*env)->GetObjectArrayElement(env, ports, i) : NULL;
    if (pa && (*env)->GetArrayLength(env, pa) > 0) (*env)->GetShortArrayRegion(env, pa, 0, 1, &port);
    pthread_mutex_lock(&mu);
    o->ip = i < n ? (unsigned)ip[i] : 0;
    o->port = port & 0xFFFF;
    job_start(o, &o->udp, udp_main);
    unlock();
    (*env)->ReleaseIntArrayElements(env, ips, ip, JNI_ABORT);
    return 0;
}

SDK(jint, stop_1udp)(ARGS) {
    obj *o = lock_get(env, thiz, t);
    unlock();
    job_end(&o->udp);
    return 0;
}

/* ---- MediaSDK: operations ---- */

SDK(jint, enable_1camera)(ARGS, jboolean on) { return sdk_event(env, thiz, t, 408); }

SDK(jint, switch_1camera)(ARGS, jint cam) {
    return sdk_event(env, thiz, t, cam == 0 || cam == 1 ? 409 : -403);
}

SDK(jint, switch_1flash)(ARGS, jboolean on) { return sdk_event(env, thiz, t, 410); }

SDK(jint, set_1full_1screen)(ARGS, jboolean full) {
    return sdk_event(env, thiz, t, full ? 406 : 407);
}

SDK(jint, switch_1speaker)(ARGS, jint type) { return type < 0 ? -1 : 0; }

SDK(jint, set_1volume)(ARGS, jint v) { lock_get(env, thiz, t)->volume = v; unlock(); return 0; }

SDK(jint, get_1volume)(ARGS) { jint v = lock_get(env, thiz, t)->volume; unlock(); return v; }

/* Nothing is captured, encoded or played: these settings only succeed. */
SDK(void, set_1video_1params)(ARGS, jint q, jint peak, jint res, jint fr, jint idr, jint fps, jint rot,
                              jobject view) {}
SDK(void, set_1audio_1params)(ARGS, jboolean ec, jint dg, jint ag, jint ng, jint snr, jint ns) {}
SDK(void, set_1remote_1view)(ARGS, jint uid, jobject view) {}
SDK(void, set_1landscape_1mode)(ARGS, jboolean land) {}
SDK(jint, set_1video_1stragey)(ARGS, jint s) { return 0; }
SDK(jint, setBeauty)(ARGS, jint bright, jint res, jint fr) { return 0; }
SDK(jint, enable_1microphone)(ARGS, jboolean on) { return 0; }
SDK(jint, enable_1audioPlay)(ARGS, jboolean on) { return 0; }
SDK(jint, set_1video_1birate_1range)(ARGS, jint min, jint max) { return 0; }
SDK(jint, set_1net_1statistics_1interval)(ARGS, jint ms) { return 0; }
SDK(jint, enable_1auto_1reconnect)(ARGS, jboolean on) { return 0; }

/* Camera frames for the engine's encoder: nothing is encoded here, so they are dropped. */
#define CAPTURE(name) JNIEXPORT jint JNICALL Java_com_gardadex_mediasdk_video_CaptureUtils_CameraOperation_##name
CAPTURE(on_1capture)(JNIEnv *env, jobject thiz, jlong ptr, jbyteArray data, jint w, jint h, jint fmt,
                     jboolean rotate) { return 0; }
CAPTURE(on_1capture_1frame_1available)(JNIEnv *env, jobject thiz, jlong ptr, jint fmt, jint w, jint h,
                                       jboolean back) { return 0; }
CAPTURE(on_1capture_1stop)(JNIEnv *env, jobject thiz, jlong ptr) { return 0; }

/* AudioMixRender pulls the engine's mix of the remote audio; no stream is decoded here, so the
 * mix is silence of the asked length. */
JNIEXPORT jint JNICALL Java_com_gardadex_mediasdk_audio_AudioMixRender_read_1native_1pcm(
        JNIEnv *env, jobject thiz, jlong ptr, jbyteArray data, jint len) {
    jbyte *pcm = (*env)->GetByteArrayElements(env, data, NULL);
    memset(pcm, 0, len);
    (*env)->ReleaseByteArrayElements(env, data, pcm, 0);
    return len;
}

/* NetMonitor hands the engine the network type, operator group and app state; nothing here adapts
 * to them, so the report is taken and dropped. */
JNIEXPORT jint JNICALL Java_com_gardadex_mediasdk_monitor_NetMonitor_on_1netstatus(
        JNIEnv *env, jobject thiz, jlong ptr, jint isp, jint net, jint life) { return 0; }

/* The audio half hands the engine captured PCM and coded AAC/PCM frames; nothing here sends or
 * plays them, so they are dropped. */
#define AUDIO(cls, name) JNIEXPORT jint JNICALL Java_com_gardadex_mediasdk_audio_##cls##_##name
AUDIO(AudioCapturer, on_1capture)(JNIEnv *env, jobject thiz, jlong ptr, jbyteArray data, jint offset,
                                  jint rate, jint chs, jint bits) { return 0; }
AUDIO(AudioEncoder, on_1encode_1done)(JNIEnv *env, jobject thiz, jlong ptr, jobject buf, jint len,
                                      jboolean head) { return 0; }
AUDIO(AudioDecoder, on_1decode_1done)(JNIEnv *env, jobject thiz, jlong ptr, jint chs, jint bits,
                                      jint samples, jobject buf, jint len, jlong pts) { return 0; }
