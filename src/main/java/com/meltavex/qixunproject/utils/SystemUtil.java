/*
 * Collects device and app facts: a device identifier with fallbacks, an MD5 hex string, the phone
 * model and the app version code.
 */
package com.meltavex.qixunproject.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * 手机与应用信息工具
 */
public class SystemUtil {

	/**
	 * 取手机的 IMEI。新系统不再给普通应用读 IMEI，这时依次用 ANDROID_ID、本机保存的安装编号代替，
	 * 所以总会返回一个不为空的编号
	 */
	public static String getIMEI(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				// getDeviceId can throw SecurityException when the phone-state permission is
				// missing; the catch below turns that into a fall-through to the next source.
				id = tm.getDeviceId();
			}
		} catch (Exception e) {
			// 没有读取权限
		}
		if (isEmpty(id)) {
			try {
				id = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
			}
		}
		if (isEmpty(id)) {
			SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
			id = sp.getString("install_id", null);
			if (isEmpty(id)) {
				// A random UUID without dashes (32 hex characters) is created once and saved, so
				// later calls return the same id until the app data is cleared.
				id = UUID.randomUUID().toString().replace("-", "");
				sp.edit().putString("install_id", id).commit();
			}
		}
		return id;
	}

	/**
	 * 字符串的 MD5(32 位小写十六进制)
	 */
	public static String getMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Hashing the UTF-8 bytes makes non-ASCII text give the same digest on every device.
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes from sign-extending. %02x pads to two
				// digits, so byte 0x0a becomes "0a" and the result is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// A null str also fails inside the try and leaves wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 手机型号
	 */
	public static String GetPhoneModel() {
		return Build.MODEL;
	}

	/**
	 * 应用的版本号(versionCode)的文字形式
	 */
	public static String GetAppVersionCode(Context context) {
		return String.valueOf(getVersionCode(context));
	}

	/**
	 * 应用的版本号(versionCode)，取不到时为 0
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is expected to be found, so 0 is only a fallback.
			return 0;
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
