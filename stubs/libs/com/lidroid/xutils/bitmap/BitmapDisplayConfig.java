// Stand-in for the xUtils library: bitmap.BitmapDisplayConfig, the display settings BitmapUtils
// hands to a BitmapLoadCallBack (here only the image shown when a load fails).
package com.lidroid.xutils.bitmap;

import android.graphics.drawable.Drawable;

public class BitmapDisplayConfig {

	private Drawable loadFailedDrawable;

	public Drawable getLoadFailedDrawable() {
		return loadFailedDrawable;
	}

	public void setLoadFailedDrawable(Drawable loadFailedDrawable) {
		this.loadFailedDrawable = loadFailedDrawable;
	}
}
