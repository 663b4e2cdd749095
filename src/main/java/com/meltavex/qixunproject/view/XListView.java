/*
 * Adds pull-to-refresh and click-to-load-more to a ListView. While the list is at its top, touch
 * moves grow or shrink the header through updateHeaderHeight. On release, a header taller than its
 * refresh part starts a refresh and calls onRefresh, and resetHeaderHeight then snaps the header
 * back. A click on the footer goes to startLoadMore, which calls onLoadMore. The owner must call
 * stopRefresh and stopLoadMore when its data arrives, because until then the busy flags block any
 * new refresh or load.
 */
package com.meltavex.qixunproject.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltavex.qixunproject.R;

/**
 * ListView with a pull-to-refresh header (XListViewHeader, always row 0) and a "load more"
 * footer (XListViewFooter, loads on a click).
 */
public class XListView extends ListView {

	/**
	 * -1 marks that no gesture is in progress; onTouchEvent then takes the current raw Y as the
	 * starting point.
	 */
	private float mLastY = -1;
	private IXListViewListener mListViewListener;

	private XListViewHeader mHeaderView;
	private TextView mHeaderTimeView;
	private int mHeaderViewHeight; // height of the refresh part of the header
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	/** false: pulling leaves the header's height as it is. */
	public boolean is_update_header_height = true;

	private XListViewFooter mFooterView;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	private final static float OFFSET_RADIO = 1.8f; // 拉动距离与头部高度变化之比

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mHeaderView = new XListViewHeader(context);
		mHeaderTimeView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// Read once here. It is the height a pull must exceed to arm a refresh, and the height the
		// header keeps while a refresh runs.
		mHeaderViewHeight = mHeaderView.getContentHeight();
		// Added as a non-selectable header, so it is always position 0, which canPull checks
		// through the first visible position.
		addHeaderView(mHeaderView, null, false);

		mFooterView = new XListViewFooter(context);
		mFooterView.setOnLoadClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);
		// Load more stays off until the owner enables it.
		setPullLoadEnable(false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderView.setContentVisible(enable);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Enabling again clears a load that is still marked busy, so the footer can start a
			// new one.
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		} else {
			mFooterView.hide();
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTimeView.setText(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void startLoadMore() {
		// Ignored while disabled or already loading, so repeated clicks give only one onLoadMore
		// until stopLoadMore is called.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private boolean canPull() {
		// When is_update_header_height is false, pulling is off entirely: moves never resize the
		// header and a release never starts a refresh.
		return mEnablePullRefresh && is_update_header_height && getFirstVisiblePosition() == 0;
	}

	private void updateHeaderHeight(float delta) {
		// The delta is cut to an int before it is added, and setVisiableHeight clamps a negative
		// sum to 0.
		mHeaderView.setVisiableHeight((int) delta + mHeaderView.getVisiableHeight());
		if (!mPullRefreshing) {
			if (mHeaderView.getVisiableHeight() > mHeaderViewHeight) {
				mHeaderView.setState(XListViewHeader.STATE_READY);
			} else {
				mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			}
		}
		// Keeps row 0 pinned at the top while the header grows.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		if (!is_update_header_height) {
			return;
		}
		// During a refresh the header stays open at exactly the refresh part's height; otherwise
		// it collapses to 0.
		mHeaderView.setVisiableHeight(mPullRefreshing ? mHeaderViewHeight : 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Only a downward move (positive delta) can open the header; once it is open, upward
			// moves shrink it as well.
			if (canPull() && (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
				// The finger movement is divided by 1.8, so a 9-pixel move opens the header by 5
				// pixels.
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// Up, cancel and every other action end the gesture.
			mLastY = -1;
			if (canPull()) {
				// Example: with a 60-pixel refresh part, a release at 61 pixels starts a refresh,
				// while a release at 60 only collapses the header.
				if (!mPullRefreshing && mHeaderView.getVisiableHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			break;
		}
		// The event always reaches ListView too, so the list keeps scrolling during a pull.
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
