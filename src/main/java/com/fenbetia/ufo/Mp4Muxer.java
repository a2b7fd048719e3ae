/*
 * Declares native MP4 muxing calls from chompmp4muxer; the static block catches any load failure
 * and records the outcome in ok, which callers can check because calling an unloaded native method
 * throws.
 */
package com.fenbetia.ufo;

public class Mp4Muxer {
	public static boolean ok = false;
	static {
		try {
			System.loadLibrary("chompmp4muxer");
			ok = true;
		} catch (Throwable e) {
			ok = false;
		}
	}
	public static native int EncodeInit(String inFile,String mimetype,String outFile,int width,int height,int fd);
	public static native int EncodeFileStream(int handle,int flag);
	public static native int EncodeDataStream(int handle,byte[] co,int offset,int size,byte[]perfix,int po,int ps);
	public static native int EncodeFile(int handle);
	public static native int EncodeDestroy(int handle);
}
