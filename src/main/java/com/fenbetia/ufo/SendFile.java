/*
 * Declares the native sendfile library's start and stop calls, with ok recording whether loading
 * succeeded.
 */
package com.fenbetia.ufo;

public class SendFile {
	public static boolean ok = false;

	static {
		try {
			System.loadLibrary("sendfile");
		ok=true;
		} catch (Throwable e) {
		ok=false;
		}
	}
	public static native int StartSendFile(String filepath);
	public static native int StopSendFile();
}
