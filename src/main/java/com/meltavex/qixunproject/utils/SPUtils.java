/*
 * Stores and reads single values in one private preferences file. The typed preference call is
 * chosen from the runtime class of the value being stored, or of the default being read.
 */
package com.meltavex.qixunproject.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取工具，按值的类型存取
 */
public class SPUtils {

	/**
	 * 保存在手机里的文件名
	 */
	public static final String FILE_NAME = "share_data";

	/**
	 * 保存数据：String、Integer、Boolean、Float、Long 按各自类型保存，其他类型存为 toString()
	 */
	public static void put(Context context, String key, Object object) {
		// Each put opens a fresh editor, and commit() writes synchronously, so the call blocks
		// until the file is written.
		SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE).edit();
		if (object instanceof String) {
			editor.putString(key, (String) object);
		} else if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		} else if (object instanceof Float) {
			editor.putFloat(key, (Float) object);
		} else if (object instanceof Long) {
			editor.putLong(key, (Long) object);
		} else {
			// Any other object, null included, is saved as its String.valueOf text, so null
			// becomes the text "null".
			editor.putString(key, String.valueOf(object));
		}
		editor.commit();
	}

	/**
	 * 读取数据，按默认值的类型读取；没有保存过时返回默认值
	 */
	public static Object get(Context context, String key, Object defaultObject) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE);
		// A missing key returns the default object itself, without touching the typed getters.
		if (!sp.contains(key)) {
			return defaultObject;
		}
		// The default decides the read type. Reading a key saved as an int with a String default
		// makes getString throw ClassCastException.
		if (defaultObject instanceof String) {
			return sp.getString(key, (String) defaultObject);
		} else if (defaultObject instanceof Integer) {
			return sp.getInt(key, (Integer) defaultObject);
		} else if (defaultObject instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		} else if (defaultObject instanceof Float) {
			return sp.getFloat(key, (Float) defaultObject);
		} else if (defaultObject instanceof Long) {
			return sp.getLong(key, (Long) defaultObject);
		}
		// A default of any other class, or null, returns the raw stored object. For example, a
		// value put as a Double comes back as its String text.
		return sp.getAll().get(key);
	}
}
