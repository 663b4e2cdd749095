// Stand-in for the Baidu map SDK: map.BitmapDescriptor, the picture of a marker or info window;
// here the view it was made from, which the stand-in MapView shows as it is.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {

	final View view;

	BitmapDescriptor(View view) {
		this.view = view;
	}
}
