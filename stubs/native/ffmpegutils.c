/*
 * Stand-in for the outside library libffmpegutils.so: the decoder behind com.fenbetia.ufo.FfmpegIF
 * (DecodeInit, DecodeData, DecodeDestroy) and behind the stand-in com.P2PCam.VideoActivity
 * (codecInit, codecDeAlloc, frameDecodeFast). Each call decodes one H.264 Annex-B picture with
 * Debian's libavcodec and converts it with libswscale: FfmpegIF into ARGB_8888 in the byte order
 * this host's Bitmap.copyPixelsFromBuffer takes (B,G,R,A), VideoActivity into RGB_565
 * (little-endian 16-bit pixels).
 */
#include <jni.h>
#include <pthread.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define MAXDEC 8

struct dec {
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frm;
	struct SwsContext *sws;
};

/* decs[0] is VideoActivity's decoder, decs[1..MAXDEC] are FfmpegIF's handles. */
static struct dec decs[MAXDEC + 1];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void dec_close(struct dec *d)
{
	avcodec_free_context(&d->ctx);
	av_packet_free(&d->pkt);
	av_frame_free(&d->frm);
	sws_freeContext(d->sws);
	d->sws = NULL;
}

static int dec_open(struct dec *d)
{
	const AVCodec *c = avcodec_find_decoder(AV_CODEC_ID_H264);

	d->ctx = avcodec_alloc_context3(c);
	d->pkt = av_packet_alloc();
	d->frm = av_frame_alloc();
	if (!d->ctx || !d->pkt || !d->frm)
		goto fail;
	d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;	/* one picture in, one picture out */
	if (avcodec_open2(d->ctx, c, NULL) < 0)
		goto fail;
	return 0;
fail:
	dec_close(d);
	return -1;
}

/*
 * Decodes the first len bytes of in and writes the picture into out as fmt (bpp bytes a pixel).
 * Returns the bytes written, or -1 when no picture came out or out is too small for it.
 */
static int dec_picture(JNIEnv *env, struct dec *d, jbyteArray in, int len, jbyteArray out,
		enum AVPixelFormat fmt, int bpp)
{
	AVFrame *f = d->frm;
	uint8_t *dst[4] = { NULL };
	int stride[4] = { 0 };
	int size, ret;

	if (!d->ctx || !in || !out || len <= 0 || len > (*env)->GetArrayLength(env, in))
		return -1;
	if (av_new_packet(d->pkt, len) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *) d->pkt->data);
	ret = avcodec_send_packet(d->ctx, d->pkt);
	av_packet_unref(d->pkt);
	if (ret < 0 || avcodec_receive_frame(d->ctx, f) < 0)
		return -1;
	size = f->width * f->height * bpp;
	if (size > (*env)->GetArrayLength(env, out)) {
		av_frame_unref(f);
		return -1;
	}
	d->sws = sws_getCachedContext(d->sws, f->width, f->height, f->format,
			f->width, f->height, fmt, SWS_BILINEAR, NULL, NULL, NULL);
	if (!d->sws) {
		av_frame_unref(f);
		return -1;
	}
	stride[0] = f->width * bpp;
	dst[0] = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
	sws_scale(d->sws, (const uint8_t * const *) f->data, f->linesize, 0, f->height, dst, stride);
	(*env)->ReleasePrimitiveArrayCritical(env, out, dst[0], 0);
	return size;
}

static void put_le32(JNIEnv *env, jbyteArray a, int v)
{
	jbyte b[4] = { v, v >> 8, v >> 16, v >> 24 };

	if (a && (*env)->GetArrayLength(env, a) >= 4)
		(*env)->SetByteArrayRegion(env, a, 0, 4, b);
}

/* DecodeInit(url, mode, outFile): the arguments are unused; returns a handle, 0 when none is free. */
JNIEXPORT jint JNICALL Java_com_fenbetia_ufo_FfmpegIF_DecodeInit(JNIEnv *env, jclass cls,
		jstring url, jint mode, jstring outFile)
{
	int h, r = 0;

	pthread_mutex_lock(&lock);
	for (h = 1; h <= MAXDEC; h++) {
		if (!decs[h].ctx) {
			if (dec_open(&decs[h]) == 0)
				r = h;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return r;
}

/*
 * The callers pass DecodeData(handle, picture, length, outARGB, null, width4, height4): decodes
 * one picture into outARGB and writes its width and height into the two 4-byte little-endian
 * arrays. Returns the bytes written (>= 0) on a picture, -1 otherwise.
 */
JNIEXPORT jint JNICALL Java_com_fenbetia_ufo_FfmpegIF_DecodeData(JNIEnv *env, jclass cls,
		jint handle, jbyteArray in, jint len, jbyteArray out, jbyteArray unused,
		jbyteArray wb, jbyteArray hb)
{
	int r = -1;

	pthread_mutex_lock(&lock);
	if (handle >= 1 && handle <= MAXDEC) {
		r = dec_picture(env, &decs[handle], in, len, out, AV_PIX_FMT_BGRA, 4);
		if (r >= 0) {
			put_le32(env, wb, decs[handle].frm->width);
			put_le32(env, hb, decs[handle].frm->height);
			av_frame_unref(decs[handle].frm);
		}
	}
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jint JNICALL Java_com_fenbetia_ufo_FfmpegIF_DecodeDestroy(JNIEnv *env, jclass cls,
		jint handle)
{
	if (handle < 1 || handle > MAXDEC)
		return -1;
	pthread_mutex_lock(&lock);
	dec_close(&decs[handle]);
	pthread_mutex_unlock(&lock);
	return 0;
}

/* VideoActivity's one decoder: codecInit opens it (kept when already open). */
JNIEXPORT jint JNICALL Java_com_P2PCam_VideoActivity_codecInit(JNIEnv *env, jclass cls)
{
	int r = 0;

	pthread_mutex_lock(&lock);
	if (!decs[0].ctx)
		r = dec_open(&decs[0]);
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jint JNICALL Java_com_P2PCam_VideoActivity_codecDeAlloc(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	dec_close(&decs[0]);
	pthread_mutex_unlock(&lock);
	return 0;
}

/*
 * frameDecodeFast(picture, length, outRGB565): returns the bytes written (> 0) on a picture, 0
 * otherwise. Login frees the decoder on focus loss while the next screen still decodes, so a call
 * without an open decoder opens one.
 */
JNIEXPORT jint JNICALL Java_com_P2PCam_VideoActivity_frameDecodeFast(JNIEnv *env, jclass cls,
		jbyteArray in, jint len, jbyteArray out)
{
	int r = -1;

	pthread_mutex_lock(&lock);
	if (decs[0].ctx || dec_open(&decs[0]) == 0)
		r = dec_picture(env, &decs[0], in, len, out, AV_PIX_FMT_RGB565LE, 2);
	if (r > 0)
		av_frame_unref(decs[0].frm);
	pthread_mutex_unlock(&lock);
	return r > 0 ? r : 0;
}
