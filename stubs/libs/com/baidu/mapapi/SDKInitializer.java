// Stand-in for the Baidu map SDK: SDKInitializer. There is no map engine to start (the stand-in
// MapView is a plain view), so initialize has nothing to do.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private SDKInitializer() {
	}

	public static void initialize(Context context) {
	}
}
