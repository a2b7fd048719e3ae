/*
 * Static helpers for user messages: a short toast, and an alert whose single button, given a null
 * listener, just dismisses it.
 */
package com.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public class ActivtyUtil {
	/** 短提示 **/
	public static void openToast(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	/** 只有一个按钮的提示框 **/
	public static void showAlert(Context context, CharSequence title, CharSequence message, CharSequence btnTitle) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(btnTitle, null).show();
	}
}
