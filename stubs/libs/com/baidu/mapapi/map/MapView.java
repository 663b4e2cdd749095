// Stand-in for the Baidu map SDK: map.MapView, here a plain FrameLayout (no map tiles) holding the
// BaiduMap's marker icons in a scrollable row and the info window over them. A tap on a marker icon
// or the info window reaches the BaiduMap's listeners; a tap elsewhere is a map click at the centre.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class MapView extends FrameLayout {

	private final BaiduMap map;
	private final LinearLayout markerRow;
	private View infoView;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		HorizontalScrollView scroll = new HorizontalScrollView(context);
		markerRow = new LinearLayout(context);
		markerRow.setOrientation(LinearLayout.HORIZONTAL);
		scroll.addView(markerRow);
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));
		map = new BaiduMap(this);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.performMapClick(map.getCenter());
			}
		});
	}

	public BaiduMap getMap() {
		return map;
	}

	/** Nothing to resume: the stand-in draws no tiles. */
	public void onResume() {
	}

	/** Nothing to pause: the stand-in draws no tiles. */
	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}

	void showMarker(View icon, OnClickListener onClick) {
		detach(icon);
		icon.setOnClickListener(onClick);
		markerRow.addView(icon);
	}

	void removeMarkers() {
		markerRow.removeAllViews();
	}

	/** Shows the view as the info window in place of the previous one; null hides it. */
	void showInfoWindow(View view, OnClickListener onClick) {
		if (infoView != null) {
			removeView(infoView);
		}
		infoView = view;
		if (view != null) {
			detach(view);
			view.setOnClickListener(onClick);
			addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		}
	}

	private static void detach(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
