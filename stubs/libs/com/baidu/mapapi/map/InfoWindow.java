// Stand-in for the Baidu map SDK: map.InfoWindow, a view shown over the map, told when it is
// tapped. The stand-in map has no geography, so the window shows at the top of the map whatever
// its position and offset.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}

	final BitmapDescriptor picture;
	final OnInfoWindowClickListener listener;

	public InfoWindow(BitmapDescriptor picture, LatLng position, int yOffset, OnInfoWindowClickListener listener) {
		this.picture = picture;
		this.listener = listener;
	}
}
