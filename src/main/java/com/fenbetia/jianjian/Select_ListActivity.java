/*
 * Lets the user choose between the video list and the photo list. It launches List_MediaActivity
 * with "mediaphoto" set to "media" or "photo" and stays underneath. On leaving, through the back
 * image or the release of the back key, a stored camera name of "fh" pops normally. Otherwise the
 * screen is replaced by HVideo or BVideo, chosen from MediaCodec_i and the codec check done in
 * onCreate.
 */
package com.fenbetia.jianjian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.app.util.MyApplication;
import com.fenbetia.util.gx_PreferenServer;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Select_ListActivity extends Activity implements View.OnClickListener {
	private gx_PreferenServer preferenServer;
	private ImageView lw_list_back, lw_list_media, lw_list_photo;
	private String camera_Name = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gx_select_list);
		MyApplication.getInstance().addActivity(this);
		lw_list_back = (ImageView) findViewById(R.id.lw_list_back);
		lw_list_media = (ImageView) findViewById(R.id.lw_list_media);
		lw_list_photo = (ImageView) findViewById(R.id.lw_list_photo);
		lw_list_back.setOnClickListener(this);
		lw_list_media.setOnClickListener(this);
		lw_list_photo.setOnClickListener(this);
		
		preferenServer = new gx_PreferenServer(this);
		// Used as stored; a value of 1 always picks HVideo.
		MediaCodec_i = preferenServer.Get_MediaCodec();
		
		camera_Name = preferenServer.Get_camera_Name();
		//选择解码方式
		Hardcode=isSupportMediaCodecHardDecoder();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Acts on key release, and super.onKeyUp still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (camera_Name.equals("fh")) {
				onBackPressed();
			} else {
				finish();
				// Same routing as the back image in onClick. Example: MediaCodec_i 0 with an OMX
				// h264 codec present gives BVideo; without one, HVideo.
				if (MediaCodec_i == 1) {
					StartIntent(Select_ListActivity.this, HVideo.class);
				} else if (Hardcode) {
					StartIntent(Select_ListActivity.this, BVideo.class);
				} else {
					StartIntent(Select_ListActivity.this, HVideo.class);
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	private void StartIntent(Context context, Class<?> cls) {
		finish();
		startActivity(new Intent(context, cls));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lw_list_media:
			Intent in1 = new Intent(this, List_MediaActivity.class);
			// List_MediaActivity lists videos only for "media"; any other value, such as "photo",
			// lists .jpg files.
			in1.putExtra("mediaphoto", "media");
			startActivity(in1);
			break;
		case R.id.lw_list_photo:
			Intent in = new Intent(this, List_MediaActivity.class);
			in.putExtra("mediaphoto", "photo");
			startActivity(in);
			break;
		case R.id.lw_list_back:
			if (camera_Name.equals("fh")) { 
				onBackPressed();
			} else {
				finish();
				if (MediaCodec_i == 1) {
					StartIntent(Select_ListActivity.this, HVideo.class);
				} else if (Hardcode) {
					StartIntent(Select_ListActivity.this, BVideo.class);
				} else {
					StartIntent(Select_ListActivity.this, HVideo.class);
				}
			}
			break;
		}
	}

	private int MediaCodec_i = 0;
	private boolean Hardcode = false;
	
	//选择解码方式
		public boolean isSupportMediaCodecHardDecoder() {
			// Same check as in ModeActivity: it returns true once the first attribute of any
			// MediaCodec tag starts with "OMX." and contains "h264". An unreadable file gives
			// false, and a parse error gives whatever was found before it.
			boolean isHardcode = false;
			XmlPullParser xmlPullParser = null;
			FileInputStream in = null;
			File file = new File("/system/etc/media_codecs.xml");
			try {
				in = new FileInputStream(file);
			} catch (Exception e2) {
			}
			try {
				if (in != null) {
					XmlPullParserFactory pullFactory;
					pullFactory = XmlPullParserFactory.newInstance();
					xmlPullParser = pullFactory.newPullParser();
	 
					xmlPullParser.setInput(in, "UTF-8");
					int eventType = xmlPullParser.getEventType();
	 
					while (eventType != XmlPullParser.END_DOCUMENT) {
						String tagName = xmlPullParser.getName();
						switch (eventType) {
						case XmlPullParser.START_TAG:
							if ("MediaCodec".equals(tagName)) {
								String componentName = xmlPullParser.getAttributeValue(0);
								if (componentName.startsWith("OMX.")) {
									// 正常的需要AVC
		 						if (componentName.contains("h264")) {
										isHardcode = true;
									}
								}
							}
							break;
						default:
							break;
						}
						// Moves to the next parse event; the loop ends at END_DOCUMENT.
						eventType = xmlPullParser.next();
					}
				}
			} catch (Exception e) {
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
				}
			}
			return isHardcode;
		}
}
