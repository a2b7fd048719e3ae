/*
 * Lists the videos or photos in one camera folder on external storage, newest first, and lets the
 * user open one in an outside viewer or delete it. The "mediaphoto" extra picks the mode: "media"
 * collects .mp4 and .avi files, and any other value collects .jpg files. Each onResume starts a
 * background scan that refills data and posts "yes" or "no" to myHandler. On "yes" the handler
 * puts a new MyAdapter on the list; on "no" it briefly shows the ll2 panel. A long press opens
 * deleteHint, and its OK button deletes the file, asks for a media scan and drops the row.
 */
package com.fenbetia.jianjian;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbetia.util.MyAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class List_MediaActivity extends Activity {
	private ListView list;
	private MyAdapter Adapter;
	private TextView text;
	private Handler myHandler = null;
	private List<HashMap<String, String>> data;
	private RelativeLayout ll2, deleteHint;
	private ImageView quit;
	private Button but;
	private Button dialog_button_ok, dialog_button_cancel;
	File file;
	private String mediaphoto;
	private String video_path, video_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mp4_activity_main);
		// Must be non-null, because onItemClick and FindAllAPKFile call equals on it.
		mediaphoto = getIntent().getStringExtra("mediaphoto");
		ll2 = (RelativeLayout) findViewById(R.id.ll2);
		ll2.setVisibility(View.INVISIBLE);
		init();

	}

	@Override
	protected void onResume() {
		super.onResume();
		login();
		// Within this class, the flag is set true after a viewer is launched and cleared only
		// here. So after one tap, item taps are ignored until the screen resumes.
		MyAdapter.flag = false;

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Relies on ScreenWidth and ScreenHeight, which init sets during onCreate before any
		// onResume.
		setListLayout();

	}

	private void setListLayout() {

		// The list takes the middle third of the screen. Example on 1280x720: the width is 1280/3
		// = 426 (integer division), the height is 720/1.5 = 480, x is 426 and y is 720/4 = 180.
		float listWidth = ScreenWidth / 3;
		float listHeight = (float) (ScreenHeight / 1.5);
		float listY = ScreenHeight / 4;

		list.setLayoutParams(new RelativeLayout.LayoutParams((int) listWidth,
				(int) listHeight));

		list.setX(listWidth);

		list.setY(listY);

	}

	@SuppressLint("HandlerLeak")
	private void init() {
		// Fixed scan root; sdFile creates it if it is missing.
		file = new File("/mnt/sdcard/DCIM/SKYVIEWCAM/");

		MyOcl clickListener = new MyOcl();
		quit = (ImageView) findViewById(R.id.imageButton1);
		but = (Button) findViewById(R.id.button1);

		deleteHint = (RelativeLayout) findViewById(R.id.deleteHint);
		deleteHint.setVisibility(View.INVISIBLE);
		dialog_button_ok = (Button) findViewById(R.id.dialog_button_ok);
		dialog_button_cancel = (Button) findViewById(R.id.dialog_button_cancel);
		dialog_button_ok.setOnClickListener(clickListener);
		dialog_button_cancel.setOnClickListener(clickListener);

		text = (TextView) findViewById(R.id.textView1);
		quit.setOnClickListener(clickListener);
		but.setOnClickListener(clickListener);
		data = new ArrayList<HashMap<String, String>>();
		list = (ListView) findViewById(R.id.listView1);
		list.setSelector(R.drawable.mp4_list_selector_color);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (MyAdapter.flag == false) {
					String path;
					if (mediaphoto.equals("media")) {
						path = data.get(arg2).get("path");
						File file = new File(path);
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						Uri uri = Uri.fromFile(file);
						intent.setDataAndType(uri, "video/*");
						startActivity(intent);
					} else {
						path = data.get(arg2).get("path");
						File file = new File(path);
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						Uri uri = Uri.fromFile(file);
						intent.setDataAndType(uri, "image/*");
						startActivity(intent);
					}
					// Set after the viewer starts, so a second tap before the next onResume is
					// ignored.
					MyAdapter.flag = true;
				}
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The row index, path and name are saved here for the OK button in MyOcl. The list
				// is disabled so the selection cannot change while deleteHint is shown.
				DelIndex = arg2;
				deleteHint.setVisibility(View.VISIBLE);
				dialog_button_ok.setFocusable(true);
				dialog_button_cancel.setFocusable(true);
				dialog_button_ok.setFocusableInTouchMode(true);
				dialog_button_ok.requestFocus();
				video_path = data.get(arg2).get("path");
				video_name = data.get(arg2).get("mingzi");
				list.setEnabled(false);
				return false;
			}
		});

		// Created on the UI thread in init, so results posted by the scan thread in login are
		// handled here. The result is read under the "textStr" key.
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String str = msg.getData().getString("textStr");
				if (str != null && str.length() > 0) {
					if (str.equals("yes")) {
						Handler handler = new Handler();
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A new adapter is built for every scan, because sdFile replaces
								// data with a new list and an older adapter would still point at
								// the previous list.
								Adapter = new MyAdapter(List_MediaActivity.this,data);
								list.setAdapter(Adapter);
								Adapter.notifyDataSetChanged();
								list.setSelected(true);
								list.setSelection(0);
								list.setFocusable(true);
								list.setFocusableInTouchMode(true);
								list.requestFocus();
							}
						});
					} else {
						// No matching files: ll2 shows the text for 1000 ms, and quit is
						// unclickable until the delayed task restores it. Focus moves to but,
						// whose click also hides ll2.
						ll2.setVisibility(View.VISIBLE);
						text.setText("没有内容哦");
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								ll2.setVisibility(View.GONE);
								quit.setClickable(true);
							}
						}, 1000);
						but.setFocusable(true);
						but.setFocusableInTouchMode(true);
						but.requestFocus();
						quit.setClickable(false);
					}
				}
			};
		};

		WindowManager wm = this.getWindowManager();
		ScreenWidth = wm.getDefaultDisplay().getWidth();
		ScreenHeight = wm.getDefaultDisplay().getHeight();

	}

	private final int DELETEIMG = 2;
	private int DelIndex = 0;
	private int ScreenWidth = 0;
	private int ScreenHeight;

	class MyOcl implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.button1:
				ll2.setVisibility(View.INVISIBLE);
				quit.setClickable(true);
				break;
			case R.id.imageButton1:
				finish();
				break;
			case R.id.dialog_button_cancel:
				deleteHint.setVisibility(View.INVISIBLE);
				list.setEnabled(true);
				break;
			// Deletes in this order: remove the file, ask for a media scan of its path, then
			// remove the row at DelIndex and refresh the adapter. The index comes from the long
			// press, and data is rebuilt only by the scan that onResume starts.
			case R.id.dialog_button_ok:
				// 开始执行删除事件
				System.out.println("----------删除事件 -----------");
				System.out.println("删除路径：" + video_path);
				System.out.println("删除名字：" + video_name);
				File file = new File(video_path);
				file.delete();
				fileScan(video_path);
				System.out.println("删除完成。");
				// 删除某一条在列表里面的记录
				data.remove(DelIndex);
				if (Adapter != null) {
					Adapter.notifyDataSetChanged();
				}
				deleteHint.setVisibility(View.INVISIBLE);
				list.setEnabled(true);
				break;
			}
		}

	}

	/**
	 * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE for the path, so the system media store checks
	 * that path again. Here that path is a deleted file.
	 */
	public void fileScan(String File_path) {
		File file = new File(File_path);
		Uri mUri = Uri.fromFile(file);
		Intent mMediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mUri);
		sendBroadcast(mMediaScanIntent);
	}

	private void login() {
		// Scans off the UI thread and passes the result only through myHandler. If an exception
		// occurs, it is logged, nothing is sent, and the list stays as it was.
		new Thread() {
			public void run() {
				try {
					String str = sdFile();
					Message msg = new Message();
					Bundle bl = new Bundle();
					bl.putString("textStr", str);
					msg.setData(bl);
					myHandler.sendMessage(msg);
				} catch (Exception e) {
					Log.d("wzg", e.toString());
				}
			};
		}.start();
	}

	/**
	 * When storage is mounted, data is replaced with a new empty list, the folder is created if
	 * missing, and the folder is walked. When it is not mounted, data keeps the earlier entries,
	 * so the result reflects the previous scan.
	 */
	private String sdFile() {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			System.out.println("sd卡存在");
			if (data != null) {
				data.clear();
				data = null;
				data = new ArrayList<HashMap<String, String>>();
			}
			if (file.exists() == false) {
				file.mkdir();
			}
			FindAllAPKFile(file);
		}
		return this.data.size() > 0 ? "yes" : "no";
	}

	/**
	 * Recurses through folders and adds files whose names end with the mode's suffixes; endsWith
	 * is case-sensitive, so ".MP4" is skipped. Every call, including each recursive one, sorts the
	 * shared data list. It returns that same list.
	 */
	public List<HashMap<String, String>> FindAllAPKFile(File file) {
		if (file.isFile()) {
			String name_s = file.getName();
			HashMap<String, String> hm;
			if (mediaphoto.equals("media")) {
				if (name_s.endsWith(".mp4") || name_s.endsWith(".avi")) {
					hm = new HashMap<String, String>();
					hm.put("mingzi", name_s);
					hm.put("path", file.getPath());
					// Stored as a string of epoch milliseconds; FileComparator parses it back to a
					// long.
					hm.put("time", file.lastModified() + "");
					data.add(hm);
				}
			} else {
				if (name_s.endsWith(".jpg")) {// 如果是jpg后缀的文件
					hm = new HashMap<String, String>();
					hm.put("mingzi", name_s);
					hm.put("path", file.getPath());
					hm.put("time", file.lastModified() + "");
					data.add(hm);
				}

			}
		} else {
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (File file_str : files) {
					FindAllAPKFile(file_str);
				}
			}
		}

		// 排序
		Collections.sort(data, new FileComparator());

		return data;
	}

	/**
	 * Sorts newest first by "time". Example: for times 100 and 200, compare returns 1, so the 200
	 * entry comes first.
	 */
	private class FileComparator implements Comparator<HashMap<String, String>> {
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			long lhsTime = Long.parseLong(lhs.get("time"));
			long rhsTime = Long.parseLong(rhs.get("time"));
			return lhsTime < rhsTime ? 1 : (lhsTime > rhsTime ? -1 : 0);
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
}
