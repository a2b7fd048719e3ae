/*
 * Binds a list of string maps to rows, each row showing its map's mingzi value, with an
 * ItemViewTag cached on the row so its views are looked up once. Tapping any row's icon writes
 * isguanji as 1 into system settings, guarded by the static flag that every adapter and row
 * shares, and focusing an icon swaps its image.
 */
package com.fenbetia.util;

import android.content.Context;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fenbetia.jianjian.R;

import java.util.HashMap;
import java.util.List;

public class MyAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, String>> list;
    int i=0;
	public MyAdapter(Context context, List<HashMap<String, String>> list) {
		this.context = context;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}


	public View getView(int position, View convertView, ViewGroup parent) {

	    final ItemViewTag tag;
		// A row is inflated only when there is none to recycle; a recycled row already carries its
		// tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context
					.getApplicationContext());
			convertView = inflater.inflate(R.layout.mp4_liebiao_item, null);
			tag = new ItemViewTag((ImageView) convertView.findViewById(R.id.imageButton1), (MyTextView) convertView.findViewById(R.id.textView1));

			convertView.setTag(tag);

		} else {

			tag = (ItemViewTag) convertView.getTag();

		}

		// Listeners are set again on every bind, replacing those left from the row's earlier item.
		if (list.size() > 0) {
			String path="";
			path = list.get(position).get("path");
			tag.mName.setText(list.get(position).get("mingzi"));
			tag.mName.setFocusable(false);
			tag.mName.setFocusableInTouchMode(false);

			tag.mIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// flag is static, so after the first tap on any row of any MyAdapter, further
					// taps write nothing while flag stays true.
					if(flag == false){
						Settings.System.putInt(context.getContentResolver(), "isguanji", 1);
						context.getSharedPreferences( "text", Context.MODE_PRIVATE);
						flag = true;
					}

				}
			});
			tag.mIcon.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					// Losing focus does not restore the earlier image.
					if(hasFocus){
						tag.mIcon.setImageResource(R.drawable.mp4_liebiao_d);
					}
				}
			});
		}
		return convertView;
	}


/**
 * As an inner class, each tag holds a reference to its adapter; it pairs the icon and title views
 * of one row.
 */
class ItemViewTag {
	protected ImageView mIcon;
	protected MyTextView mName;

	public ItemViewTag(ImageView icon, MyTextView name) {
		this.mName = name;
		this.mIcon = icon;
	}
}
public static boolean flag=false;
}
