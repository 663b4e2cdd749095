/*
 * Shows a full-screen WebView that either loads a fixed mobile web page or renders the HTML string
 * held in main_tab2_activity.htmlData, chosen by the intent's "key" extra. Links open inside the
 * same view, and Back steps through the view's history before it closes the activity.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class tab1_html_activity extends Activity {
	WebView mWebView;
    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		mWebView.loadUrl("http://m.baidu.com");
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);// 优先使用缓存
		mWebView.setWebViewClient(viewClient);
		// A missing extra counts as 2 and loads the web page; any other value, for example 1,
		// renders the stored HTML string with about:blank as its base URL.
		if (getIntent().getIntExtra("key", 2) == 2) {
			mWebView.loadUrl("http://m.baidu.com");
		} else {
			mWebView.loadDataWithBaseURL("about:blank",
					main_tab2_activity.htmlData, "text/html", "utf-8", null);
		}
		setContentView(mWebView);
	}

	WebViewClient viewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();// 返回上一页面
				return true;
			} else {
				finish();// 关闭当前页面
			}
		}
		return false;
	}
}
