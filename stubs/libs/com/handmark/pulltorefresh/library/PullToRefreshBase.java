// Stand-in for the PullToRefresh library: PullToRefreshBase, a vertical LinearLayout that holds a
// refreshable view (created by the subclass). Pulling the view down from its top and letting go,
// or setRefreshing(), shows the refreshing label and calls the OnRefreshListener;
// onRefreshComplete() puts the pull label back.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The header that shows the pull / refreshing state and the last-updated label. */
	public static class LoadingLayout extends LinearLayout {
		static final String PULL_LABEL = "下拉刷新";
		static final String RELEASE_LABEL = "松开刷新";
		static final String REFRESHING_LABEL = "正在刷新...";
		final TextView label;
		final TextView lastUpdated;

		LoadingLayout(Context context) {
			super(context);
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
			int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
			setPadding(pad, pad, pad, pad);
			label = new TextView(context);
			label.setText(PULL_LABEL);
			lastUpdated = new TextView(context);
			lastUpdated.setVisibility(GONE);
			addView(label);
			addView(lastUpdated);
		}

		public void setLastUpdatedLabel(CharSequence text) {
			lastUpdated.setText(text);
			lastUpdated.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
		}
	}

	private final T refreshableView;
	private final LoadingLayout loadingLayout;
	private OnRefreshListener<T> onRefreshListener;
	private boolean refreshing;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		loadingLayout = new LoadingLayout(context);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		placeLoadingLayout(loadingLayout);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Puts the header where the pull shows it (the list subclass makes it the list's first row). */
	protected abstract void placeLoadingLayout(LoadingLayout header);

	public final T getRefreshableView() {
		return refreshableView;
	}

	/**
	 * This returns the header itself, while the library returns an ILoadingLayout proxy that
	 * reaches all of its loading layouts at once.
	 */
	public LoadingLayout getLoadingLayoutProxy() {
		return loadingLayout;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	/** Starts a refresh as a released pull does. */
	public void setRefreshing() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		loadingLayout.label.setText(LoadingLayout.REFRESHING_LABEL);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		}
	}

	public void onRefreshComplete() {
		refreshing = false;
		loadingLayout.label.setText(LoadingLayout.PULL_LABEL);
	}

	/** Called by the subclass while the user pulls past the top; released true when the finger lifts. */
	protected void onPulled(boolean farEnough, boolean released) {
		if (refreshing) {
			return;
		}
		if (released) {
			if (farEnough) {
				setRefreshing();
			} else {
				loadingLayout.label.setText(LoadingLayout.PULL_LABEL);
			}
		} else {
			loadingLayout.label.setText(farEnough ? LoadingLayout.RELEASE_LABEL : LoadingLayout.PULL_LABEL);
		}
	}
}
