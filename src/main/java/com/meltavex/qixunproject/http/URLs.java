/*
 * Provides shared constants to implementing classes. APP_CACHE is computed by calling dir on an
 * anonymous object, which lets an interface constant run several statements once, when the
 * interface is initialized.
 */
package com.meltavex.qixunproject.http;

import java.io.File;

/**
 * 公共地址常量。各页面与请求类实现本接口以直接使用其中的常量。
 */
public interface URLs {

	/**
	 * 应用缓存目录(以 "/" 结尾)，头像拍照、裁剪及上传都用其中的 headpic.jpg。
	 * 取 java.io.tmpdir 下的 qixunproject/cache/：Android 上它就是应用自己的缓存目录，
	 * 不需要存储权限；首次用到本接口时建好该目录。
	 */
	String APP_CACHE = new Object() {
		String dir() {
			File dir = new File(System.getProperty("java.io.tmpdir"), "qixunproject/cache");
			dir.mkdirs();
			return dir.getAbsolutePath() + "/";
		}
	}.dir();
}
