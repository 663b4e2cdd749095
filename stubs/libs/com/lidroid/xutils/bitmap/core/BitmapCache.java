// Stand-in for the xUtils library: bitmap.core.BitmapCache, the memory cache BitmapUtils keeps
// its decoded images in (the app only names the type).
package com.lidroid.xutils.bitmap.core;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {

	private final LruCache<String, Bitmap> memory;

	public BitmapCache(int maxBytes) {
		memory = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String uri) {
		return uri == null ? null : memory.get(uri);
	}

	public void addBitmapToMemoryCache(String uri, Bitmap bitmap) {
		if (uri != null && bitmap != null) {
			memory.put(uri, bitmap);
		}
	}

	public void clearMemoryCache() {
		memory.evictAll();
	}
}
