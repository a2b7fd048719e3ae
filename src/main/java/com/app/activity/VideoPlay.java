/*
 * Shows live video in one 1280x720 RGB_565 bitmap. The decoder is set up in onResume before
 * FHSDK.startPlay and freed in onPause after stopPlay, so it exists whenever frames can arrive.
 * Each frame handed to the callback is decoded into decodebuf. On success the UI thread copies
 * that buffer into the bitmap and redraws the ImageView.
 */
package com.app.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.P2PCam.VideoActivity;
import com.app.util.ActivtyUtil;
import com.app.util.MyApplication;
import com.fenbetia.jianjian.R;
import com.fh.lib.Define;
import com.fh.lib.FHSDK;

import java.nio.ByteBuffer;

/**
 * 实时视频：登录的摄像头 (PlayInfo.userID, playType 0) 或 UDP 端口 PlayInfo.udpPort 的码流 (playType 1)
 */
public class VideoPlay extends Activity {
	private static String TAG = "VideoPlayActivity";
	private static final int WIDTH = 1280;
	private static final int HEIGHT = 720;

	private ImageView imgVideo;
	private Bitmap abmp;
	/**
	 * Two bytes per RGB_565 pixel: 1280 × 720 × 2 = 1,843,200 bytes, which is what
	 * copyPixelsFromBuffer needs to fill the whole bitmap.
	 */
	private byte[] decodebuf = new byte[WIDTH * HEIGHT * 2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplay);
		MyApplication.getInstance().addActivity(this);
		imgVideo = (ImageView) findViewById(R.id.imgVideo);
		abmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
		imgVideo.setImageBitmap(abmp);
	}

	@Override
	protected void onResume() {
		super.onResume();
		VideoActivity.codecInit();
		// 开始播放，每帧在回调里解码
		if (FHSDK.startPlay(fDatafun) == 0) {
			// A zero return from startPlay counts as failure; the screen stays open and only shows
			// the toast.
			ActivtyUtil.openToast(VideoPlay.this, "播放失败");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 停止播放后再释放解码器
		FHSDK.stopPlay();
		VideoActivity.codecDeAlloc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FHSDK.stopPlay();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private Define.CbDataInterface fDatafun = new Define.CbDataInterface() {
		@Override
		public void cb_data(int type, byte[] data, int len) {
			// 解码成 RGB_565，成功后在界面线程显示
			if (VideoActivity.frameDecodeFast(data, len, decodebuf) > 0) {
				runOnUiThread(showui);
			}
		}
	};

	private Runnable showui = new Runnable() {
		public void run() {
			abmp.copyPixelsFromBuffer(ByteBuffer.wrap(decodebuf));
			imgVideo.invalidate();
		}
	};
}
