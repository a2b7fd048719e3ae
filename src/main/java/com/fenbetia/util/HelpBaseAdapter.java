/*
 * Supplies a fixed set of three help drawables to a Gallery, building an ImageView for each
 * position that fills its parent and scales the picture to fit.
 */
package com.fenbetia.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fenbetia.jianjian.HelpActivity;
import com.fenbetia.jianjian.R;

//管理图片
public class HelpBaseAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Array order is display order, and getCount follows its length, so adding an id adds a page.
	 */
	private int[] imageIds = { R.drawable.help_info3,
							   R.drawable.help_info4,
							   R.drawable.help_info5
							  };

	public final int getCount() {
		return imageIds.length; // 返回图片的数量
	}

	public HelpBaseAdapter(HelpActivity cameraHelpActivity, Context context) {
	   this.context = context;

	}
	public final Object getItem(int position) {
		return position;
	}

	/**
	 * Every item reports id 0, while getItem hands back the position itself.
	 */
	public final long getItemId(int position) {
		return 0;
	}
	/**
	 * A new ImageView is made on each call rather than reusing convertView; position must lie in
	 * 0..2 or the array index throws.
	 */
	public final View getView(int position, View convertView, ViewGroup parent) {
		// 获得一个ImageView实例
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(imageIds[position]);  // 为ImageView设置图片资源
		imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));  // 为ImageView设置布局参数

		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);  // 设置缩放方式

		return imageView; 	// 返回ImageView

	 }
}
