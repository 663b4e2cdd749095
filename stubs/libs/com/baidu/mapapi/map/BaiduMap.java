// Stand-in for the Baidu map SDK: map.BaiduMap, the map of a MapView. It keeps its centre and
// its listeners; the MapView shows the marker icons in a row and the info window over
// them, and taps on them reach the listeners.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private final MapView mapView;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private LatLng center;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	/** The stand-in draws no tiles, so every map type looks the same. */
	public void setMapType(int mapType) {
	}

	public void animateMapStatus(MapStatusUpdate update) {
		// The centre changes at once and the zoom is dropped, while the Baidu SDK animates the map
		// to that centre and zoom.
		center = update.target;
	}

	public LatLng getCenter() {
		return center;
	}

	/** The stand-in has no my-location layer to show. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.build();
		if (overlay instanceof Marker) {
			final Marker marker = (Marker) overlay;
			mapView.showMarker(marker.icon.view, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performMarkerClick(marker);
				}
			});
		}
		return overlay;
	}

	/** Removes every marker and the info window. */
	public void clear() {
		mapView.removeMarkers();
		hideInfoWindow();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void showInfoWindow(final InfoWindow window) {
		mapView.showInfoWindow(window.picture.view, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (window.listener != null) {
					window.listener.onInfoWindowClick();
				}
			}
		});
	}

	public void hideInfoWindow() {
		mapView.showInfoWindow(null, null);
	}

	/** A tap on the marker: false when no listener took it. */
	public boolean performMarkerClick(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	/** A tap on the map away from markers and windows. */
	public void performMapClick(LatLng point) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}
}
