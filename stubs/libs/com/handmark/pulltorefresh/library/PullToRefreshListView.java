// Stand-in for the PullToRefresh library: PullToRefreshListView, a PullToRefreshBase around a
// ListView whose first row (position 0) is the pull header; a drag down from the top of the list of
// a fifth of its height, released, starts a refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		final ListView list = new ListView(context);
		list.setOnTouchListener(new View.OnTouchListener() {
			private float downY = -1;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downY = atTop(list) ? event.getY() : -1;
					break;
				case MotionEvent.ACTION_MOVE:
					if (downY < 0 && atTop(list)) {
						downY = event.getY();
					}
					if (downY >= 0) {
						onPulled(farEnough(list, event.getY() - downY), false);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (downY >= 0) {
						boolean released = event.getActionMasked() == MotionEvent.ACTION_UP;
						onPulled(released && farEnough(list, event.getY() - downY), true);
					}
					downY = -1;
					break;
				default:
					break;
				}
				return false;
			}
		});
		return list;
	}

	private static boolean atTop(ListView list) {
		return list.getFirstVisiblePosition() == 0
				&& (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
	}

	private static boolean farEnough(ListView list, float dy) {
		return dy > Math.max(list.getHeight(), 1) / 5f;
	}

	@Override
	protected void placeLoadingLayout(LoadingLayout header) {
		// not selectable, so tapping it is no item click
		getRefreshableView().addHeaderView(header, null, false);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}
