// Stand-in for the Baidu map SDK: map.Overlay, something added to a BaiduMap, with an extra Bundle
// the app keeps on it.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class Overlay {

	private Bundle extraInfo;

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}
}
