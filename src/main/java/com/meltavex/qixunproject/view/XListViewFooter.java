/*
 * Inflates xlistview_footer and switches it between a hint and a progress bar. XListView drives it
 * through show, hide and setState, and gets its clicks through setOnLoadClickListener.
 */
package com.meltavex.qixunproject.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltavex.qixunproject.R;

/**
 * Footer row of XListView: "load more", started by a click on it.
 */
public class XListViewFooter extends LinearLayout {

	public final static int STATE_NORMAL = 0;
	public final static int STATE_LOADING = 2;

	private View mContentView;
	private View mProgressBar;
	private TextView mHintView;

	public XListViewFooter(Context context) {
		super(context);
		mContentView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		addView(mContentView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mProgressBar = mContentView.findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView) mContentView.findViewById(R.id.xlistview_footer_hint_textview);
	}

	public void setOnLoadClickListener(View.OnClickListener l) {
		// The listener sits on the inflated content, so while hide has set that content to GONE,
		// the footer takes no clicks.
		mContentView.setOnClickListener(l);
	}

	public void setState(int state) {
		// Only STATE_LOADING shows the progress bar; every other value, unknown ones included,
		// shows the hint.
		mHintView.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
	}

	public void hide() {
		mContentView.setVisibility(View.GONE);
	}

	public void show() {
		mContentView.setVisibility(View.VISIBLE);
	}
}
