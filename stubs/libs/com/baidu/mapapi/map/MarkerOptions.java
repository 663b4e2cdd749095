// Stand-in for the Baidu map SDK: map.MarkerOptions, position and icon of a Marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {

	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/** The stand-in map shows its markers side by side, so there is no stacking order to set. */
	public MarkerOptions zIndex(int zIndex) {
		return this;
	}

	@Override
	Overlay build() {
		if (position == null || icon == null) {
			throw new IllegalArgumentException("MarkerOptions needs a position and an icon");
		}
		return new Marker(position, icon);
	}
}
