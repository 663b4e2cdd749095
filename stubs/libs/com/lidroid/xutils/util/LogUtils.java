// Stand-in for the xUtils library: util.LogUtils, android.util.Log with the calling class as tag.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

	private LogUtils() {
	}

	public static void d(String content) {
		Log.d(callerTag(), content);
	}

	public static void e(String content) {
		Log.e(callerTag(), content);
	}

	private static String callerTag() {
		// [0] getStackTrace, [1] callerTag, [2] d/e, [3] the caller
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		if (trace.length < 4) {
			return "LogUtils";
		}
		String cls = trace[3].getClassName();
		return cls.substring(cls.lastIndexOf('.') + 1) + "." + trace[3].getMethodName();
	}
}
