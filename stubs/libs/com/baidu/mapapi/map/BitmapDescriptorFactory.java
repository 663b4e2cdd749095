// Stand-in for the Baidu map SDK: map.BitmapDescriptorFactory, makes BitmapDescriptors.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromView(View view) {
		return new BitmapDescriptor(view);
	}
}
