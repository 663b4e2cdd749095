/*
 * Tells whether external storage is mounted for reading and writing, by comparing its state with
 * MEDIA_MOUNTED.
 */
package com.meltavex.qixunproject.utils;

import android.os.Environment;

/**
 * 存储卡工具
 */
public class SDCardUtils {

	/**
	 * 存储卡是否已挂载可用
	 */
	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
