/*
 * Stand-in for the outside library libchompqueue.so behind com.fenbetia.ufo.queue: per handle a
 * bounded FIFO of pictures with their timestamps. One mutex guards all queues, as the app's
 * receive, display and record threads call it at the same time.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define MAXQ 16

struct pic {
	jbyte *data;
	int len;
	int ts;
};

struct fifo {
	struct pic *pics;	/* NULL when the handle is free */
	int cap, head, count;
};

/* Handles are indexes 1..MAXQ; 0 means none. */
static struct fifo qs[MAXQ + 1];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int get_le32(JNIEnv *env, jbyteArray a)
{
	jbyte b[4];

	(*env)->GetByteArrayRegion(env, a, 0, 4, b);
	return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
}

static void put_le32(JNIEnv *env, jbyteArray a, int v)
{
	jbyte b[4] = { v, v >> 8, v >> 16, v >> 24 };

	(*env)->SetByteArrayRegion(env, a, 0, 4, b);
}

/* QueueInit(len): a queue holding at most len pictures; returns its handle, 0 when none is free. */
JNIEXPORT jint JNICALL Java_com_fenbetia_ufo_queue_QueueInit(JNIEnv *env, jclass cls, jint len)
{
	int h, r = 0;

	if (len <= 0)
		return 0;
	pthread_mutex_lock(&lock);
	for (h = 1; h <= MAXQ; h++) {
		if (!qs[h].pics) {
			qs[h].pics = calloc(len, sizeof(struct pic));
			qs[h].cap = len;
			qs[h].head = qs[h].count = 0;
			if (qs[h].pics)
				r = h;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return r;
}

/*
 * The callers pass QueueSet(handle, picture, length, timestamp): appends a copy of the picture.
 * Returns the pictures queued, -1 when the queue is full (the picture is dropped) or unknown.
 */
JNIEXPORT jint JNICALL Java_com_fenbetia_ufo_queue_QueueSet(JNIEnv *env, jclass cls, jint handle,
		jbyteArray data, jint len, jint ts)
{
	struct fifo *q;
	jbyte *p;
	int r = -1;

	if (handle < 1 || handle > MAXQ || !data || len <= 0 || len > (*env)->GetArrayLength(env, data))
		return -1;
	p = malloc(len);
	if (!p)
		return -1;
	(*env)->GetByteArrayRegion(env, data, 0, len, p);
	pthread_mutex_lock(&lock);
	q = &qs[handle];
	if (q->pics && q->count < q->cap) {
		struct pic *e = &q->pics[(q->head + q->count) % q->cap];

		e->data = p;
		e->len = len;
		e->ts = ts;
		r = ++q->count;
		p = NULL;
	}
	pthread_mutex_unlock(&lock);
	free(p);
	return r;
}

/*
 * The callers pass QueueGet(handle, out, lenInOut, tsOut): lenInOut holds out's capacity (4 bytes
 * little-endian) and gets the picture's length, tsOut its timestamp. Returns the pictures still
 * queued (>= 0) when a picture came out, -1 when the queue is empty; a picture larger than the
 * capacity is dropped and -1 returned.
 */
JNIEXPORT jint JNICALL Java_com_fenbetia_ufo_queue_QueueGet(JNIEnv *env, jclass cls, jint handle,
		jbyteArray out, jbyteArray lenio, jbyteArray tsout)
{
	struct fifo *q;
	struct pic e = { NULL, 0, 0 };
	int cap, r = -1;

	if (handle < 1 || handle > MAXQ || !out || !lenio || !tsout
			|| (*env)->GetArrayLength(env, lenio) < 4 || (*env)->GetArrayLength(env, tsout) < 4)
		return -1;
	cap = get_le32(env, lenio);
	if (cap > (*env)->GetArrayLength(env, out))
		cap = (*env)->GetArrayLength(env, out);
	pthread_mutex_lock(&lock);
	q = &qs[handle];
	if (q->pics && q->count > 0) {
		e = q->pics[q->head];
		q->head = (q->head + 1) % q->cap;
		r = --q->count;
	}
	pthread_mutex_unlock(&lock);
	if (!e.data)
		return -1;
	if (e.len > cap) {
		r = -1;
	} else {
		(*env)->SetByteArrayRegion(env, out, 0, e.len, e.data);
		put_le32(env, lenio, e.len);
		put_le32(env, tsout, e.ts);
	}
	free(e.data);
	return r;
}

JNIEXPORT jint JNICALL Java_com_fenbetia_ufo_queue_QueueDestroy(JNIEnv *env, jclass cls, jint handle)
{
	struct fifo *q;

	if (handle < 1 || handle > MAXQ)
		return -1;
	pthread_mutex_lock(&lock);
	q = &qs[handle];
	if (q->pics) {
		for (; q->count > 0; q->count--, q->head = (q->head + 1) % q->cap)
			free(q->pics[q->head].data);
		free(q->pics);
		q->pics = NULL;
	}
	pthread_mutex_unlock(&lock);
	return 0;
}
