/*
 * A TextView with nothing added; its three constructors pass straight to TextView, and the
 * two-argument one is what layout inflation calls.
 */
package com.fenbetia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** 媒体列表一行的文件名 **/
public class MyTextView extends TextView {
	public MyTextView(Context context) {
		super(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
