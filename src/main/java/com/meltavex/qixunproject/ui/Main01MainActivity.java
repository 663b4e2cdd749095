/*
 * Shows a web page in a WebView with JavaScript on. The URL comes from the launching intent's
 * "data" extra, or later from handlerURL. The WebView is kept in a static field, so handlerURL
 * always reaches the page created most recently and does nothing before the first onCreate.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltavex.qixunproject.R;

/**
 * The page of a type-1 column (enterprise intro) inside home_opened_enterprise. It is built before
 * the intro URL is known; home_opened_enterprise hands the URL over through handlerURL.
 */
public class Main01MainActivity extends Activity {
	/**
	 * Static so that handlerURL can reach it without an instance; each onCreate replaces it with
	 * the newest page's view.
	 */
	private static WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab1_html);
		mWebView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Clicked links load in this same WebView instead of leaving for another app; returning
		// true tells the WebView the load is handled here.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// A null or empty extra leaves the page blank until handlerURL supplies a URL.
		String url = getIntent().getStringExtra("data");
		if (url != null && !url.equals("")) {
			mWebView.loadUrl(url);
		}
	}

	/**
	 * 加载企业简介链接 into the page built last.
	 */
	public static void handlerURL(String url) {
		// Calls made before any page is built, or with a null or empty URL, are ignored.
		if (mWebView != null && url != null && !url.equals("")) {
			mWebView.loadUrl(url);
		}
	}
}
