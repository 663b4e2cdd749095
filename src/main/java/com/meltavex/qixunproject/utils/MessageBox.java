/*
 * Wraps Toast so a screen can show a brief notice with one call.
 */
package com.meltavex.qixunproject.utils;

import android.app.Activity;
import android.widget.Toast;

/**
 * 提示框
 */
public class MessageBox {

	/**
	 * 在页面上弹出一条短提示，须在主线程调用
	 */
	public static void paintToast(Activity context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
