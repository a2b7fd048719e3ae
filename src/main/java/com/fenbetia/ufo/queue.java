/*
 * Declares native QueueInit, QueueSet, QueueGet and QueueDestroy calls from chompqueue, which the
 * static block loads; ok stays false if loading throws, so check it before any call.
 */
package com.fenbetia.ufo;

public class queue {
	public static boolean ok = false;
	static {
		try {
			System.loadLibrary("chompqueue");
		ok=true;
		} catch (Throwable e) {
		ok=false;
		}

	}
	public static native int QueueInit(int len);
	public static native int QueueSet(int handle,byte[]data,int start,int len);
	public static native int QueueGet(int handle,byte[]data,byte[] out,byte[] outraw);
	public static native int QueueDestroy(int handle);
}
