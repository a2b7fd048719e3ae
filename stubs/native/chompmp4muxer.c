/*
 * Stand-in for the outside library libchompmp4muxer.so behind com.fenbetia.ufo.Mp4Muxer: writes
 * the H.264 Annex-B pictures it is handed into an MP4 file with Debian's libavformat. Writing
 * starts at the first picture holding SPS, PPS and an IDR slice (SPS/PPS become the extradata),
 * at the time the caller gives it; timestamps are milliseconds.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <libavformat/avformat.h>

#define MAXM 4

struct mux {
	AVFormatContext *fc;	/* NULL when the handle is free */
	int fps, width, height;
	int started;
	int64_t first, last;	/* ms of the first picture written, of the last one */
};

/* Handles are indexes 1..MAXM; 0 means none. */
static struct mux ms[MAXM + 1];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Index of the next 00 00 01 start code from i (the byte after it is the NAL header), or -1. */
static int next_nal(const uint8_t *b, int len, int i)
{
	for (; i + 3 < len; i++)
		if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1)
			return i;
	return -1;
}

/* Starts the file: SPS and PPS of the picture (with their start codes) become the extradata. */
static int mux_start(struct mux *m, const uint8_t *b, int len)
{
	AVStream *st;
	uint8_t *ex;
	int i, end, exlen = 0, idr = 0;

	ex = av_mallocz(len + AV_INPUT_BUFFER_PADDING_SIZE);
	if (!ex)
		return -1;
	for (i = next_nal(b, len, 0); i >= 0; i = end) {
		int type = b[i + 3] & 0x1f;

		end = next_nal(b, len, i + 3);
		if (type == 7 || type == 8) {
			int stop = end < 0 ? len : end;

			ex[exlen++] = 0;	/* four-byte start code */
			memcpy(ex + exlen, b + i, stop - i);
			exlen += stop - i;
		}
		idr |= type == 5;
	}
	if (!idr || exlen == 0) {
		av_free(ex);
		return -1;
	}
	st = avformat_new_stream(m->fc, NULL);
	if (!st) {
		av_free(ex);
		return -1;
	}
	st->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
	st->codecpar->codec_id = AV_CODEC_ID_H264;
	st->codecpar->width = m->width;
	st->codecpar->height = m->height;
	st->codecpar->extradata = ex;
	st->codecpar->extradata_size = exlen;
	st->time_base = (AVRational) { 1, 1000 };
	if (avformat_write_header(m->fc, NULL) < 0)
		return -1;
	m->started = 1;
	return 0;
}

static void mux_close(struct mux *m)
{
	if (m->started)
		av_write_trailer(m->fc);
	avio_closep(&m->fc->pb);
	if (!m->started)
		remove(m->fc->url);	/* no picture written: no empty file left behind */
	avformat_free_context(m->fc);
	m->fc = NULL;
}

/*
 * The callers pass EncodeInit(null, null, file, fps, width, height): opens file for an MP4;
 * returns a handle, 0 when it can't.
 */
JNIEXPORT jint JNICALL Java_com_fenbetia_ufo_Mp4Muxer_EncodeInit(JNIEnv *env, jclass cls,
		jstring in, jstring mime, jstring file, jint fps, jint width, jint height)
{
	const char *path;
	int h, r = 0;

	if (!file)
		return 0;
	path = (*env)->GetStringUTFChars(env, file, NULL);
	pthread_mutex_lock(&lock);
	for (h = 1; h <= MAXM; h++) {
		struct mux *m = &ms[h];

		if (m->fc)
			continue;
		if (avformat_alloc_output_context2(&m->fc, NULL, "mp4", path) < 0)
			break;
		if (avio_open(&m->fc->pb, path, AVIO_FLAG_WRITE) < 0) {
			avformat_free_context(m->fc);
			m->fc = NULL;
			break;
		}
		m->fps = fps > 0 ? fps : 20;
		m->width = width;
		m->height = height;
		m->started = 0;
		m->last = -1;
		r = h;
		break;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, file, path);
	return r;
}

/*
 * The callers pass EncodeDataStream(handle, null, 0, 0, picture, length, ts): appends one picture
 * at ts milliseconds. Returns 0 when it was written, -1 when not (e.g. before the first key picture).
 */
JNIEXPORT jint JNICALL Java_com_fenbetia_ufo_Mp4Muxer_EncodeDataStream(JNIEnv *env, jclass cls,
		jint handle, jbyteArray co, jint offset, jint size, jbyteArray data, jint len, jint ts)
{
	struct mux *m;
	AVPacket *pkt;
	int i, r = -1;

	if (handle < 1 || handle > MAXM || !data || len <= 0 || len > (*env)->GetArrayLength(env, data))
		return -1;
	pkt = av_packet_alloc();
	if (!pkt || av_new_packet(pkt, len) < 0) {
		av_packet_free(&pkt);
		return -1;
	}
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) pkt->data);
	pthread_mutex_lock(&lock);
	m = &ms[handle];
	if (m->fc && (m->started || (m->fc->nb_streams == 0 && mux_start(m, pkt->data, len) == 0))) {
		for (i = next_nal(pkt->data, len, 0); i >= 0; i = next_nal(pkt->data, len, i + 3))
			if ((pkt->data[i + 3] & 0x1f) == 5)
				pkt->flags |= AV_PKT_FLAG_KEY;
		if (m->last < 0)	/* the times are the caller's, from its time 0 */
			m->first = 0;
		if (ts - m->first <= m->last)	/* the muxer needs rising timestamps */
			m->first = ts - m->last - 1;
		m->last = ts - m->first;
		pkt->pts = pkt->dts = m->last;
		pkt->duration = 1000 / m->fps;
		pkt->stream_index = 0;
		av_packet_rescale_ts(pkt, (AVRational) { 1, 1000 }, m->fc->streams[0]->time_base);
		if (av_write_frame(m->fc, pkt) >= 0)
			r = 0;
	}
	pthread_mutex_unlock(&lock);
	av_packet_free(&pkt);
	return r;
}

/* Writes the trailer and closes the file. */
JNIEXPORT jint JNICALL Java_com_fenbetia_ufo_Mp4Muxer_EncodeDestroy(JNIEnv *env, jclass cls,
		jint handle)
{
	if (handle < 1 || handle > MAXM)
		return -1;
	pthread_mutex_lock(&lock);
	if (ms[handle].fc)
		mux_close(&ms[handle]);
	pthread_mutex_unlock(&lock);
	return 0;
}
