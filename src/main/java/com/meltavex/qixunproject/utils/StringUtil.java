/*
 * Small string helpers: joining an array and checking the pattern of a mobile number.
 */
package com.meltavex.qixunproject.utils;

import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * The whole string must be 1, then a digit from 3 to 8, then nine more digits: eleven digits
	 * in all.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-8]\\d{9}$");

	/**
	 * 把数组里的字符串按顺序连成一个，null 当作空串
	 */
	public static String arrTOString(String[] arr) {
		StringBuilder sb = new StringBuilder();
		if (arr != null) {
			for (String s : arr) {
				if (s != null) {
					sb.append(s);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 是否为合法的手机号码(11 位，130 到 189 开头，与注册页的检查相同)
	 */
	public static boolean Contrast(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}
}
