/*
 * Builds the pull-to-refresh header: an inflated container whose layout height is the pulled
 * height, plus an arrow, a hint text and a progress bar whose look follows setState. XListView
 * reads getContentHeight once as its threshold and then changes the container height through
 * setVisiableHeight. Gravity BOTTOM keeps the content at the lower edge while the container grows.
 */
package com.meltavex.qixunproject.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.ui.main_tab2_activity;

/**
 * Header row of XListView: the card-folder entries (shown only in the card folder) above the
 * pull-to-refresh part. The pulled height is the height of the container.
 */
public class XListViewHeader extends LinearLayout {

	/** Starting height of the container of each new header: 0 (shown only when pulled) or WRAP_CONTENT. */
	public static int LayoutParams_WRAP_CONTENT;

	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_REFRESHING = 2;

	private LinearLayout mContainer;
	private View mContent;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	/**
	 * -1 matches no state, so the first setState call always applies.
	 */
	private int mState = -1;

	public XListViewHeader(Context context) {
		super(context);
		initView(context);
	}

	public XListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		// The starting height comes from the static field and is read at construction, so the
		// field must be set before a header is created.
		addView(mContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams_WRAP_CONTENT));
		setGravity(Gravity.BOTTOM);

		mContent = mContainer.findViewById(R.id.xlistview_header_content);
		mArrowImageView = (ImageView) mContainer.findViewById(R.id.xlistview_header_arrow);
		mHintTextView = (TextView) mContainer.findViewById(R.id.xlistview_header_hint_textview);
		mProgressBar = (ProgressBar) mContainer.findViewById(R.id.xlistview_header_progressbar);
		// main_tab2_activity clears this flag while it builds its list: only the card folder keeps the entries.
		if (main_tab2_activity.isHidePullDown) {
			// The flag is checked only at construction, so a later change to it does not affect
			// headers that already exist.
			mContainer.findViewById(R.id.ll).setVisibility(View.GONE);
		}
		setState(STATE_NORMAL);
	}

	public void setState(int state) {
		// Repeating the current state does nothing, so the setState calls made on every move cost
		// nothing.
		if (state == mState) {
			return;
		}
		mArrowImageView.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
		mProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
		switch (state) {
		case STATE_READY:
			mHintTextView.setText(R.string.xlistview_header_hint_ready);
			break;
		case STATE_REFRESHING:
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		default:
			mHintTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		}
		mState = state;
	}

	/** Height of the pull-to-refresh part, fixed in the layout. */
	public int getContentHeight() {
		// Reads the height declared in the layout, not a measured one, so the value is there
		// before any layout pass.
		return mContent.getLayoutParams().height;
	}

	public void setContentVisible(boolean visible) {
		mContent.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setVisiableHeight(int height) {
		// Negative heights, which come from upward moves, are clamped to 0.
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainer.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		// Returns the value last set, not a measured height.
		return mContainer.getLayoutParams().height;
	}
}
