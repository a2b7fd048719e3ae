/*
 * Declares the Java side of the native ffmpegutils library as static native encode and decode
 * calls, most of which pass an int handle alongside file paths or byte buffers. The static block
 * loads the library on first use of the class, and it has no catch, so a load failure surfaces
 * there as an error.
 */
package com.fenbetia.ufo;

public class FfmpegIF {
	public static short TYPE_MODE_DATA = 0;
	public static short TYPE_MODE_COM = 1;

	static {
		System.loadLibrary("ffmpegutils");
	}
	public static int VIDEO_COM_START = 0 ;
	public static int VIDEO_COM_POSE = 1 ;
	public static int VIDEO_COM_RUN = 2 ;
	public static int VIDEO_COM_ACK = 3 ;
	public static int VIDEO_COM_STOP = 4 ;
	public static native int EncodeInit(String inFile,int start_time,String outFile,int framerate,int qp,int speed);
	public static native int EncodeFileStream(int handle);
	public static native int EncodeStream(int handle,byte[] co,int size);
	public static native int EncodeFile(int handle);
	public static native int EncodeDestroy(int handle);
	public static native int DecodeInit(String url,int tcptcp,String moutFile);
	public static native int DecodeData(int handle,byte[]h264,int framerate,byte[]audio,byte[]video,byte[] scoket,byte[]data);
	public static native int DecodeDestroy(int handle);
}
