/*
 * Hosts one web page behind a header bar. The WebViewClient keeps every link inside this view and
 * toggles the progress bar. Back walks the page history before closing. The more button passes
 * two_code through card_setting_activity's static qr_code_url before opening that screen.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltavex.qixunproject.R;

/**
 * Shows the page given in the "data" extra, with "name" as the header. With "focus_enterprise"
 * the more button opens the enterprise settings (card_setting_activity with from_Main01), whose
 * QR code is the "two_code" extra.
 */
public class Main01Activity extends Activity {
	/**
	 * Set by card_setting_activity after an unfollow. The page then closes when it comes back to the
	 * front, so the user lands on the refreshed list of followed enterprises.
	 */
	public static boolean is_run_onRestart;
	private TextView header_next_btn;
	private ProgressBar progressBar;
	private WebView mWebView;
	/**
	 * Read once in onCreate and used only by the more button. It is null when the extra is absent
	 * and is then written to qr_code_url as null.
	 */
	private String two_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_1);
		TextView header_title = (TextView) findViewById(R.id.header_title);
		TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		header_next_btn = (TextView) findViewById(R.id.header_next_btn);
		progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
		mWebView = (WebView) findViewById(R.id.webView);
		header_title.setText(getIntent().getStringExtra("name"));
		header_back_btn.setOnClickListener(click_btn);
		two_code = getIntent().getStringExtra("two_code");
		// 企业是否被关注: only a followed enterprise's page offers its settings
		if (getIntent().getBooleanExtra("focus_enterprise", false)) {
			header_next_btn.setVisibility(View.VISIBLE);
			header_next_btn.setText("更多");
			header_next_btn.setOnClickListener(click_btn);
		}

		WebSettings webSettings = mWebView.getSettings();
		// JavaScript stays on for every page reached through links as well, since they all load in
		// this same view.
		webSettings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(viewClient);
		String url = getIntent().getStringExtra("data");
		// A missing or empty data extra leaves the WebView blank, with only the header working.
		if (url != null && !url.equals("")) {
			mWebView.loadUrl(url);
		}
	}

	WebViewClient viewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 点击网页里面的链接还是在当前的webview里跳转
			view.loadUrl(url);
			// Returning true after loading the URL manually keeps the system from opening the link
			// elsewhere. The URL's scheme is not checked.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		}
	};

	View.OnClickListener click_btn = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.header_back_btn:
				finish();
				break;
			case R.id.header_next_btn:
				// 企业设置: share, QR code, leave a message, unfollow
				card_setting_activity.qr_code_url = two_code;
				Intent intent = new Intent();
				intent.putExtra("from_Main01", true);
				intent.setClass(getApplicationContext(), card_setting_activity.class);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		// The flag is reset before finish so it can't also close the next Main01Activity that
		// restarts.
		if (is_run_onRestart) {
			is_run_onRestart = false;
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the page history first, then closes the page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				finish();
			}
			// Back is consumed in both cases, so the default handling never runs as well.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
