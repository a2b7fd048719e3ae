/*
 * Gives typed get and set methods over single keys in one preferences file, with each value kept
 * under its own key. Every call opens the file again through the stored Context, and every write
 * commits synchronously before returning. Most values are plain int flags paired as Save/Set and
 * Get on the same key; the rest are strings.
 */
package com.fenbetia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Every key lives in the private "replacement" preferences file. RGridLayout reads "Hand_Flag" and
 * "aircraft_car" from that file directly, so those key names must stay in step. Missing ints read
 * as 0 and missing strings as null, except the camera name, which reads as "".
 */
public class gx_PreferenServer 
{
	/**
	 * Used only to open the preferences file on each call; it is kept for the object's whole
	 * lifetime.
	 */
	private Context context;

	public gx_PreferenServer(Context context) {
		this.context=context;
	}
	
	/**
	 * Pairs with Save_Replacement_Date, which writes this same "Hand_Flag" key.
	 */
	public int Get_Hand_Flag()
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
		int date = sharedPreferences.getInt("Hand_Flag", 0);
		return date;
	}
	
	public void Save_Replacement_Date(int Flag)
	{
		SharedPreferences shared_hand = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
        Editor editor=shared_hand.edit();
        editor.putInt("Hand_Flag", Flag);
        // commit() writes to disk before returning and reports success as a boolean, which is not
        // returned to the caller here.
        editor.commit();
	}
	public int Get_TF_Flag()
	{
		// Reads "TF_Flag", a separate key from "TF_sdcard" below, so the two values are
		// independent.
		SharedPreferences sharedPreferences = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
		int date = sharedPreferences.getInt("TF_Flag", 0);
		return date;
	}
	public void Save_TF_Date(int Flag)
	{
		SharedPreferences shared_hand = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
        Editor editor=shared_hand.edit();
        editor.putInt("TF_Flag", Flag);
        editor.commit();
	}
	public void Save_TF_sdcard(int Flag)
 	{
 		SharedPreferences shared_hand = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
         Editor editor=shared_hand.edit();
         editor.putInt("TF_sdcard", Flag);
         editor.commit();
 	}
 	
 	public int Get_TF_sdcard()
 	{
 		SharedPreferences sharedPreferences = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
 		int date = sharedPreferences.getInt("TF_sdcard", 0);
 		return date;
 	}
	//高清标志位保存
	public void Save_HD_Date(int Flag)
	{
		// Pairs with Get_HD_Flag through "hd_Flag"; keys are case-sensitive, so both must spell it
		// the same way.
		SharedPreferences shared_hand = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
        Editor editor=shared_hand.edit();
        editor.putInt("hd_Flag", Flag);
        editor.commit();
	}
	
	
	//保存型号参数
	public void Save_Aircraft_Date(String Aircraft)
	{
		SharedPreferences data = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
		Editor editor=data.edit();
		// Stored as a string under "aircraft", separate from the int key "aircraft_car" that
		// selects RGridLayout's mode.
		editor.putString("aircraft", Aircraft);
        editor.commit();
	}
	//获取保存型号参数
	public String Get_Aircraft_Date()
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
		// Callers must handle null when nothing has been saved yet.
		String name = sharedPreferences.getString("aircraft", null);
		return name;
		
	}
	//网络保存标志位
	public void Save_network_Date(int network)
	{
		SharedPreferences shared_network = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
        Editor editor=shared_network.edit();
        editor.putInt("network", network);
        editor.commit();
	}
	//获取网络标志位
	public int Get_network_Flag()
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
		int data = sharedPreferences.getInt("network" ,0 );
		return data;
	}
	//获取高清标志位数据
		public int Get_HD_Flag()
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
			int date = sharedPreferences.getInt("hd_Flag", 0);
			return date;
		}
		//设置并保存WiFi名称
		public void Set_WIFI_Name(String name){
			// Get_WIFI_Name returns null until this has run.
			SharedPreferences wifi_name = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
	        Editor editor=wifi_name.edit();
	        editor.putString("wifiName", name);
	        editor.commit();
		}
		//获取wifi名称
		public String Get_WIFI_Name()
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
			String name = sharedPreferences.getString("wifiName", null);
			return name;
		}
		
		//软解/硬解
		public void Set_MediaCodec(int wg)
		{
			SharedPreferences media = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
	        Editor editor=media.edit();
	        // Pairs with Get_MediaCodec on "media_codec"; an unset value reads as 0.
	        editor.putInt("media_codec", wg);
	        editor.commit();
		}
		public int Get_MediaCodec()
		{
			SharedPreferences media = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
			int data = media.getInt("media_codec", 0);
			return data;
		}
		
		//VP标志位
		public void Save_VP_Date(int Flag)
		{
			SharedPreferences shared_hand = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
	        Editor editor=shared_hand.edit();
	        // Pairs with Get_VP on "VP_Flag".
	        editor.putInt("VP_Flag", Flag);
	        editor.commit();
		}
		public int Get_VP()
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
			int date = sharedPreferences.getInt("VP_Flag", 0);
			return date;
		}
	//设置小车飞机标志位
	public void Set_Aircraft_Car(int Flag)
	{
		SharedPreferences shared_hand = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
        Editor editor=shared_hand.edit();
        // RGridLayout reads this only in its constructor, so a view that already exists keeps its
        // mode until a new one is built; 1 selects strip mode.
        editor.putInt("aircraft_car", Flag);
        editor.commit();
	}
	public int Get_Aircraft_Car()
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
		int date = sharedPreferences.getInt("aircraft_car", 0);
		return date;
	}
	//保存摄像头名字
	public void Set_camera_Name(String name){
		SharedPreferences wifi_name = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
        Editor editor=wifi_name.edit();
        // Pairs with Get_camera_Name on "camera".
        editor.putString("camera", name);
        editor.commit();
	}
	public String Get_camera_Name(){
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("replacement", context.MODE_PRIVATE);
		// Returns "" until Set_camera_Name has run.
		String name = sharedPreferences.getString("camera", "");
		return name;
	}
}
