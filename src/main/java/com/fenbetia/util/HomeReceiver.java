/*
 * Turns system broadcasts into the shared MyApplication.homeKey flag: closing system dialogs for
 * home, recent apps or lock, the screen turning off, and a ringing phone each set it true, while
 * the phone returning to idle sets it false. Outgoing calls only log the dialled number, and every
 * action is logged on arrival.
 */
package com.fenbetia.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.app.util.MyApplication;

public class HomeReceiver extends BroadcastReceiver {
	private boolean mIncomingFlag = false;  
	private String mIncomingNumber = null;
			
	@Override
	public void onReceive(Context context, Intent intent) {  
		String action=intent.getAction();

		Log.i("wzg","BroadcastReceiver==:"+action);	
			  
		// The reason extra may be absent from the intent, hence the null check before the
		// comparisons.
		if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
			String reason = intent.getStringExtra("reason");

			if(reason != null){
				if (reason.equals("homekey")) {
					MyApplication.homeKey = true;
					Log.d("wzg", "homekey");
				} else if (reason.equals("recentapps")) {
					MyApplication.homeKey = true;
					Log.d("wzg", "recentapps");
				}else if (reason.equals("lock")) {
					MyApplication.homeKey = true;
					Log.d("wzg","lock");
					}
				}
		}

		if(Intent.ACTION_SCREEN_OFF.equals(action)){
			// 暗屏时
			MyApplication.homeKey = true;
			Log.d("wzg","WAKE_LOCK");
		}
			  
		// These two branches exclude each other, but the earlier checks do not, so each action is
		// tested against every if in turn.
		if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {    
			mIncomingFlag = false;   
			// 呼出电话号码  
			String phoneNum = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);     
			Log.i("wzg","call OUT:" +phoneNum);         
		} else if (action.equals("android.intent.action.PHONE_STATE")){
				// 如果是来电  
			TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);  
				  
			// The call state is read live from TelephonyManager, not from the intent;
			// CALL_STATE_OFFHOOK matches no case and leaves homeKey unchanged.
			switch (tManager.getCallState()) {                    
				case TelephonyManager.CALL_STATE_RINGING: 
				// 输出来电号码  
				mIncomingNumber = intent.getStringExtra("incoming_number"); 	
				MyApplication.homeKey = true;	
					break;      
				case TelephonyManager.CALL_STATE_IDLE:{
					MyApplication.homeKey = false;
			}        
			break;                    
		}               
	}  
   }      
}
