/*
 * STAND-IN for the native media library libVNMediaClient-jni (video decoder/renderer and streaming
 * device), which is not available. It implements the JNI methods of com.alvotro.MediaPlayer and
 * com.alvotro.MediaStreamer with plain behaviour so the Java code runs its course:
 * - the player decodes nothing: it paints a simple moving picture and reports frame times (now for
 *   a live URL, start..end of the range for an archive URL ...?start=<s>&end=<e>);
 * - the file streamer reads the file in chunks, sends them nowhere and reports how far it got;
 * - the live streamer accepts frames and drops them.
 * Build: gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o libVNMediaClient-jni.so VNMediaClient-jni.c -lpthread
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <time.h>

#define FRAME_W 640
#define FRAME_H 480
#define FRAME_US 200000LL /* one frame every 200 ms, 1 s of media time per real second */
#define CHUNK (64 * 1024)

static JavaVM *vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	vm = jvm;
	return JNI_VERSION_1_6;
}

static int64_t clock_us(clockid_t c)
{
	struct timespec ts;
	clock_gettime(c, &ts);
	return (int64_t)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

static void check_exc(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* Calls a void Java method; an exception it throws is printed and cleared. */
static void call(JNIEnv *env, jobject obj, jmethodID m, ...)
{
	va_list ap;
	va_start(ap, m);
	(*env)->CallVoidMethodV(env, obj, m, ap);
	va_end(ap);
	check_exc(env);
}

/* ---------------------------------------------------------------- player */

typedef struct {
	jobject obj;            /* global ref to the MediaPlayer */
	long long start, end;   /* epoch seconds; start 0 = live, end 0 = no end */
	int playing, paused, stop, at_end;
	long long jump_to;      /* -1 = none */
	pthread_t thr;
	pthread_mutex_t mu;
	pthread_cond_t cv;
} player;

/* Value of query parameter name (after '?' or '&') in url, 0 when absent. */
static long long qparam(const char *url, const char *name)
{
	size_t n = strlen(name);
	const char *q = strchr(url, '?');
	while (q) {
		q++;
		if (strncmp(q, name, n) == 0 && q[n] == '=')
			return atoll(q + n + 1);
		q = strchr(q, '&');
	}
	return 0;
}

static void draw(uint32_t *px, int64_t t_us)
{
	int x, y, bar = (int)((t_us / 5000) % FRAME_W);
	uint32_t bg = 0xFF203040u + (uint32_t)((t_us / 1000000) % 8) * 0x00100800u;
	for (y = 0; y < FRAME_H; y++)
		for (x = 0; x < FRAME_W; x++)
			px[y * FRAME_W + x] = (x >= bar && x < bar + 16) ? 0xFFFFFFFFu : bg;
}

/* Waits on the player's condition for up to us microseconds (forever when us < 0). Call locked. */
static void wait_us(player *p, int64_t us)
{
	struct timespec ts;
	if (us < 0) {
		pthread_cond_wait(&p->cv, &p->mu);
		return;
	}
	us += clock_us(CLOCK_MONOTONIC);
	ts.tv_sec = us / 1000000;
	ts.tv_nsec = (us % 1000000) * 1000;
	pthread_cond_timedwait(&p->cv, &p->mu, &ts);
}

static int stopped(player *p)
{
	int r;
	pthread_mutex_lock(&p->mu);
	r = p->stop;
	pthread_mutex_unlock(&p->mu);
	return r;
}

static void *player_main(void *arg)
{
	player *p = arg;
	JNIEnv *env;
	jclass cls;
	jfieldID fid;
	jmethodID m_state, m_alloc, m_lock, m_unlock, m_frame;
	jintArray buf = NULL;
	uint32_t *px = NULL;
	int64_t pos = p->start * 1000000LL, last = 0, now, t;
	int i;

	if ((*vm)->AttachCurrentThread(vm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	cls = (*env)->GetObjectClass(env, p->obj);
	fid = (*env)->GetFieldID(env, cls, "playerId", "J");
	m_state = (*env)->GetMethodID(env, cls, "onStateChanged", "(IILjava/lang/String;)V");
	m_alloc = (*env)->GetMethodID(env, cls, "allocImageBuf", "(II)[I");
	m_lock = (*env)->GetMethodID(env, cls, "lockImageBuffer", "()V");
	m_unlock = (*env)->GetMethodID(env, cls, "unlockImageBuffer", "()V");
	m_frame = (*env)->GetMethodID(env, cls, "onNewVideoFrame", "(II)V");
	check_exc(env);

	/* Report state 6 (ready) once MediaPlayer.playerId holds this player's id (set from
	 * nativeOpen's return value); MediaPlayer then calls nativePlay. Gives up after 5 s. */
	for (i = 0; i < 500 && !stopped(p); i++) {
		if ((*env)->GetLongField(env, p->obj, fid) == (jlong)(intptr_t)p) {
			jstring msg = (*env)->NewStringUTF(env, "ready");
			call(env, p->obj, m_state, 6, 0, msg);
			(*env)->DeleteLocalRef(env, msg);
			break;
		}
		struct timespec ts = { 0, 10000000 };
		nanosleep(&ts, NULL);
	}

	for (;;) {
		pthread_mutex_lock(&p->mu);
		if (!p->stop && (!p->playing || p->paused || p->at_end)) {
			while (!p->stop && (!p->playing || p->paused || p->at_end))
				wait_us(p, -1);
			last = 0; /* time spent waiting is not media time */
		}
		if (p->stop) {
			pthread_mutex_unlock(&p->mu);
			break;
		}
		if (p->jump_to >= 0) {
			pos = p->jump_to * 1000000LL;
			p->jump_to = -1;
			last = 0;
		}
		now = clock_us(CLOCK_MONOTONIC);
		if (last)
			pos += now - last;
		last = now;
		if (p->start && p->end && pos >= p->end * 1000000LL) {
			pos = p->end * 1000000LL;
			p->at_end = 1; /* last frame: the end of the range */
		}
		pthread_mutex_unlock(&p->mu);

		if (!buf) {
			jobject b = (*env)->CallObjectMethod(env, p->obj, m_alloc, FRAME_W, FRAME_H);
			check_exc(env);
			if (!b)
				break;
			buf = (*env)->NewGlobalRef(env, b);
			(*env)->DeleteLocalRef(env, b);
			px = malloc(sizeof(uint32_t) * FRAME_W * FRAME_H);
		}
		t = p->start ? pos : clock_us(CLOCK_REALTIME);
		draw(px, t);
		call(env, p->obj, m_lock);
		(*env)->SetIntArrayRegion(env, buf, 0, FRAME_W * FRAME_H, (const jint *)px);
		call(env, p->obj, m_unlock);
		call(env, p->obj, m_frame, (jint)(t / 1000000), (jint)(t % 1000000));

		pthread_mutex_lock(&p->mu);
		if (!p->stop && p->jump_to < 0)
			wait_us(p, FRAME_US);
		pthread_mutex_unlock(&p->mu);
	}

	free(px);
	if (buf)
		(*env)->DeleteGlobalRef(env, buf);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT jlong JNICALL Java_com_alvotro_MediaPlayer_nativeOpen(JNIEnv *env, jobject thiz, jstring url)
{
	pthread_condattr_t ca;
	const char *u;
	player *p = calloc(1, sizeof(player));

	if (url) {
		u = (*env)->GetStringUTFChars(env, url, NULL);
		p->start = qparam(u, "start");
		p->end = qparam(u, "end");
		(*env)->ReleaseStringUTFChars(env, url, u);
	}
	p->jump_to = -1;
	p->obj = (*env)->NewGlobalRef(env, thiz);
	pthread_mutex_init(&p->mu, NULL);
	pthread_condattr_init(&ca);
	pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
	pthread_cond_init(&p->cv, &ca);
	pthread_condattr_destroy(&ca);
	pthread_create(&p->thr, NULL, player_main, p);
	return (jlong)(intptr_t)p;
}

/* Locks the player of id (NULL for id 0); release with wake(), which also wakes its thread. */
static player *lock_player(jlong id)
{
	player *p = (player *)(intptr_t)id;
	if (p)
		pthread_mutex_lock(&p->mu);
	return p;
}

static void wake(player *p)
{
	pthread_cond_signal(&p->cv);
	pthread_mutex_unlock(&p->mu);
}

JNIEXPORT void JNICALL Java_com_alvotro_MediaPlayer_nativePlay(JNIEnv *env, jobject thiz, jlong id)
{
	player *p = lock_player(id);
	if (!p)
		return;
	p->playing = 1;
	p->paused = 0;
	wake(p);
}

JNIEXPORT void JNICALL Java_com_alvotro_MediaPlayer_nativePause(JNIEnv *env, jobject thiz, jlong id)
{
	player *p = lock_player(id);
	if (!p)
		return;
	p->paused = 1;
	wake(p);
}

/* Jumps to the given epoch second (archive only; live always shows now). */
JNIEXPORT void JNICALL Java_com_alvotro_MediaPlayer_nativeJump(JNIEnv *env, jobject thiz, jlong id, jint sec)
{
	player *p = lock_player(id);
	if (!p)
		return;
	if (p->start) {
		p->jump_to = sec;
		p->at_end = 0;
	}
	wake(p);
}

/* Plays on, from the given epoch second when it is nonzero. */
JNIEXPORT void JNICALL Java_com_alvotro_MediaPlayer_nativeResume(JNIEnv *env, jobject thiz, jlong id, jint sec)
{
	if (sec)
		Java_com_alvotro_MediaPlayer_nativeJump(env, thiz, id, sec);
	Java_com_alvotro_MediaPlayer_nativePlay(env, thiz, id);
}

/* Stops the player thread, waits for it to end and frees the player. */
JNIEXPORT void JNICALL Java_com_alvotro_MediaPlayer_nativeStop(JNIEnv *env, jobject thiz, jlong id)
{
	player *p = lock_player(id);
	if (!p)
		return;
	p->stop = 1;
	wake(p);
	pthread_join(p->thr, NULL);
	(*env)->DeleteGlobalRef(env, p->obj);
	pthread_mutex_destroy(&p->mu);
	pthread_cond_destroy(&p->cv);
	free(p);
}

/* ---------------------------------------------------------------- file streamer */

typedef struct {
	FILE *f;
	long long size;
	char buf[CHUNK];
} fstreamer;

static void map_put(JNIEnv *env, jobject map, const char *key, const char *val)
{
	jclass cls = (*env)->GetObjectClass(env, map);
	jmethodID put = (*env)->GetMethodID(env, cls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	jstring k = (*env)->NewStringUTF(env, key), v = (*env)->NewStringUTF(env, val);
	jobject old = (*env)->CallObjectMethod(env, map, put, k, v);
	check_exc(env);
	(*env)->DeleteLocalRef(env, old);
	(*env)->DeleteLocalRef(env, k);
	(*env)->DeleteLocalRef(env, v);
	(*env)->DeleteLocalRef(env, cls);
}

/* Opens path/filename (filename alone when path is null) and puts "size" and "scaled_size" (bytes,
 * the same: nothing is scaled here) into head. Returns 0 when the file cannot be opened. */
JNIEXPORT jlong JNICALL Java_com_alvotro_MediaStreamer_nativeFileStreamerInit(JNIEnv *env, jobject thiz,
	jstring path, jstring filename, jlong startTimestamp, jobject head, jboolean isExperiment, jlong enter)
{
	const char *d = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	const char *n = filename ? (*env)->GetStringUTFChars(env, filename, NULL) : NULL;
	char *full = malloc((d ? strlen(d) : 0) + (n ? strlen(n) : 0) + 2);
	char size[32];
	fstreamer *s = NULL;
	FILE *f;

	sprintf(full, "%s%s%s", d ? d : "", d && *d && d[strlen(d) - 1] != '/' && n ? "/" : "", n ? n : "");
	if (d)
		(*env)->ReleaseStringUTFChars(env, path, d);
	if (n)
		(*env)->ReleaseStringUTFChars(env, filename, n);
	f = fopen(full, "rb");
	free(full);
	if (!f)
		return 0;
	fseeko(f, 0, SEEK_END);
	snprintf(size, sizeof size, "%lld", (long long)ftello(f));
	rewind(f);
	if (head) {
		map_put(env, head, "size", size);
		map_put(env, head, "scaled_size", size);
	}
	s = malloc(sizeof(fstreamer));
	s->f = f;
	s->size = atoll(size);
	return (jlong)(intptr_t)s;
}

/* Takes the target URL (nothing is sent anywhere) and starts from the beginning of the file. */
JNIEXPORT jint JNICALL Java_com_alvotro_MediaStreamer_nativeFileStreamerPostInit(JNIEnv *env, jobject thiz,
	jlong id, jstring url, jboolean flag)
{
	rewind(((fstreamer *)(intptr_t)id)->f);
	return 0;
}

/* Reads the next chunk: 0, or -2 at the end of the file (-1 on a read error). Writes the bytes read
 * so far into pos[0] and the percent of the file into pct[0]. */
JNIEXPORT jint JNICALL Java_com_alvotro_MediaStreamer_nativeFileStreamerSendVideo(JNIEnv *env, jobject thiz,
	jlong id, jlongArray pos, jlongArray pct)
{
	fstreamer *s = (fstreamer *)(intptr_t)id;
	size_t n = fread(s->buf, 1, CHUNK, s->f);
	jlong at = ftello(s->f), p = s->size ? at * 100 / s->size : 100;
	if (pos)
		(*env)->SetLongArrayRegion(env, pos, 0, 1, &at);
	if (pct)
		(*env)->SetLongArrayRegion(env, pct, 0, 1, &p);
	if (n > 0)
		return 0;
	return ferror(s->f) ? -1 : -2;
}

JNIEXPORT void JNICALL Java_com_alvotro_MediaStreamer_nativeFileStreamerDestroy(JNIEnv *env, jobject thiz, jlong id)
{
	fstreamer *s = (fstreamer *)(intptr_t)id;
	fclose(s->f);
	free(s);
}

/* ---------------------------------------------------------------- live streamer */

typedef struct {
	int w, h;
	long long frames;
} lstreamer;

JNIEXPORT jlong JNICALL Java_com_alvotro_MediaStreamer_nativeLiveStreamerInit(JNIEnv *env, jobject thiz,
	jstring url, jint w, jint h)
{
	lstreamer *s;
	if (!url)
		return 0;
	s = calloc(1, sizeof(lstreamer));
	s->w = w;
	s->h = h;
	return (jlong)(intptr_t)s;
}

/* Accepts the frame and drops it. */
JNIEXPORT jint JNICALL Java_com_alvotro_MediaStreamer_nativeLiveStreamerSendVideo(JNIEnv *env, jobject thiz,
	jlong id, jbyteArray frame, jfloat latitude, jfloat longitude, jfloat altitude)
{
	((lstreamer *)(intptr_t)id)->frames++;
	return 0;
}

JNIEXPORT void JNICALL Java_com_alvotro_MediaStreamer_nativeLiveStreamerDestroy(JNIEnv *env, jobject thiz, jlong id)
{
	free((lstreamer *)(intptr_t)id);
}
