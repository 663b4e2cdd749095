// Stand-in for the xUtils library: bitmap.callback.BitmapLoadFrom, where a displayed bitmap came from.
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
	MEMORY_CACHE, URI
}
