package com.fh.lib;

/**
 * Stand-in for the FH SDK's PlayInfo (outside code that can't be had here): what the next
 * FHSDK.startPlay plays.
 */
public class PlayInfo {
	/** 登录得到的用户ID (FHSDK.login) */
	public static int userID = 0;
	/** 0 the logged-in camera (TCP), 1 the UDP stream on udpPort */
	public static int playType = 0;
	public static int udpPort = 0;
	public static int transMode = 0;
	public static int frameCacheNum = 0;
}
