package com.fenbetia.util;

import android.content.Context;

import com.app.util.MyApplication;

public class MyUtils {
	private Context context;

	public MyUtils(Context context) {
		this.context = context;
	}

	public MyUtils() {

	}

	/**
	 * byte转换成int（小端序）
	 * 
	 * @param res 字节数组
	 * @param start 起始位置
	 * @return 转换后的int值
	 */
	public int byte2int(byte[] res,int start) {
		// This reads res[start] to res[start+3], lowest byte first. Masking with 0xFF stops
		// negative bytes from sign-extending. Bytes 01 02 00 00 give 513.
		return (res[start + 0] & 0xFF) | ((res[start + 1] & 0xFF) << 8) | ((res[start + 2] & 0xFF) << 16)
				| ((res[start + 3] & 0xFF) << 24);
	}

	/**
	 * int转换byte（小端序）
	 * 
	 * @param res 目标字节数组
	 * @param start 起始位置
	 * @param num 要转换的int值
	 */
	public void int2byte(byte[] res, int start, int num) {
		res[start + 0] = (byte) (num & 0xff);// 最低位
		res[start + 1] = (byte) ((num >> 8) & 0xff);// 次低位
		res[start + 2] = (byte) ((num >> 16) & 0xff);// 次高位
		res[start + 3] = (byte) (num >>> 24);// 最高位,无符号右移。
	}

	/**
	 * This copies the low Bitnum bits of val into Car_val starting at Bitstart, ignoring higher
	 * bits of val. Because 1 << i is an int shift, i is taken mod 32.
	 */
	public void Set_Bit_Val(int Bitstart, int Bitnum, int val) {
		int j = 0;
		for (int i = Bitstart; i < Bitstart + Bitnum; i++) {
			j = i - Bitstart;
			if ((val & (0x01 << j)) != 0) {
				MyApplication.Car_val |= (1 << i);
			} else {
				MyApplication.Car_val &= ~(1 << i);
			}
		}
	}
}
