package com.fh.lib;

/**
 * Stand-in for the FH SDK's Define (outside code that can't be had here): the types the app uses.
 */
public class Define {

	/** 搜索到的一台设备 (filled by FHSDK.searchNextDev) */
	public class DevSearch {
		public String devName;
		public String devIP;
		public String port;
		public String DevVersion;
		/** 1 while the device answers the discovery, 0 once it went away */
		public int isAlive;
	}

	/** 码流回调: type 0 is one H.264 picture (an access unit with its start codes) */
	public interface CbDataInterface {
		void cb_data(int type, byte[] data, int len);
	}
}
