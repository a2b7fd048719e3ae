package com.app.util;

import android.app.Activity;
import android.app.Application;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 这个类主要用来管理所有的曾经运行过的Activity，
 * 然后可以很方便的通过调用它的exit()方法来遍历全部Activity，然后退出程序来关闭程序
 *
 */
public class MyApplication extends Application {
	public static final String PIC_PATH="/mnt/sdcard/DCIM/JJRCFPV/";
    public List<Activity> activityList = new LinkedList<Activity>();
    private static MyApplication instance;
	/**设备名称**/
    public static String device_name = "";//当前连接WIFI名称
    public static String device_s = null;
    /**是否开启语音**/
    public static boolean indans_fg = false;
    public static boolean indans_Myfg = true;
    
	/**命令值1**/
	public static int data1 = 128;
	/**命令值2**/
	public static int data2 = 128;
	/**命令值3**/
	public static int data3 = 128;
	/**命令值4**/
	public static int data4 = 128;
	/**命令值5**/
	public static int data5 = 0;
    
	public static boolean AutomaticMode = false;/**是否处于自动模式**/
	public static boolean deviceMode = false;/**是否为测试 飞机**/
	public static boolean indanfan = true;/**是否退出**/
	public static boolean homeKey = false;/**是否点击home键**/
	
	public static int Throttle_Baseline_y = 0;//加速器监听值
	
	public static int Left_Coordinate_x = 0;//计算正负
	public static int Reght_Coordinate_x = 0;
	public static int width = 640;//视频分辨率
	public static int height = 480;
	public static int SPC_PORT = 1024;//底层 UDP端口
	
	public static String Device_VER = "";//飞机版本号
	/** 初次连接VGA模式，就设置为true  测试飞机用到**/
	public static boolean sta_vga_h264=true;
	/** 开启高清**/
	public static boolean HD_true=false;/**是否为高清摄像头1080P**/
	/** 设置飞机端的时间**/
	public static int time_PORT = 0;
	/**是否有云台**/
	public static int Car_val = 0;

	public static boolean Flat_to_Phone = false;//是否为平板
	
	/**
	 * The constructor is private, so getInstance() is the only source; it builds the instance
	 * lazily with new and without locking, so the first call should come from a single thread.
	 */
	private MyApplication() {
	}

	// 单例模式中获取唯一的MyApplication实例
	public static MyApplication getInstance() {
		if (null == instance) {
			instance = new MyApplication();
		}
		return instance;
	}

	// 添加Activity到容器中
	public void addActivity(Activity activity) {
		// There is no duplicate check, so an activity added twice appears twice. Finished ones
		// are dropped here, so they stay listed only until the next activity is added.
		Iterator<Activity> it = activityList.iterator();
		while (it.hasNext()) {
			if (it.next().isFinishing()) {
				it.remove();
			}
		}
		activityList.add(activity);
	}

	// 遍历所有Activity并finish
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Every listed activity gets finish() first; System.exit(0) then ends the process, so
		// nothing after this line runs.
		System.exit(0);
    }
	public void exitfinish() {
		for (Activity activity : activityList) {
			activity.finish(); 
		}
		System.exit(0);
		System.gc();
   }

}
