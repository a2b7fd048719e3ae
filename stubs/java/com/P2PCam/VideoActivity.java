package com.P2PCam;

/**
 * Stand-in for the outside class com.P2PCam.VideoActivity, of which the app uses only the static
 * H.264 decoder. The native side is stubs/native/ffmpegutils.c (libffmpegutils, shared with
 * com.fenbetia.ufo.FfmpegIF).
 */
public class VideoActivity {
	static {
		System.loadLibrary("ffmpegutils");
	}

	/** Opens the decoder (an open one is kept); 0 on success, -1 otherwise. */
	public static native int codecInit();

	/** Frees the decoder; the next frameDecodeFast opens a new one. */
	public static native int codecDeAlloc();

	/**
	 * Decodes the first len bytes of in (one H.264 Annex-B picture) into outRGB565 as RGB_565
	 * (little-endian 16-bit pixels); returns the bytes written (> 0) on a picture, 0 otherwise.
	 */
	public static native int frameDecodeFast(byte[] in, int len, byte[] outRGB565);
}
