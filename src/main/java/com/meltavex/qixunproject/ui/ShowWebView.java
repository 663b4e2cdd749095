/*
 * Shows one web page whose address and header title come from the "url" and "title_name" intent
 * extras. A WebViewClient keeps links tapped inside the page loading in this same view. The header
 * back button closes the screen.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.utils.LoadMask;
import com.lidroid.xutils.BitmapUtils;

public class ShowWebView extends Activity implements View.OnClickListener {
	TextView header_back_btn;
	TextView header_next_btn;
	WebView webView;
	BitmapUtils mBitmapUtils;
	LoadMask mLoadMask;
	String url;
	String title_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_web_view_activity);
		initNew();
		initData();
		initView();
	}

	public void initNew() {
		mLoadMask = new LoadMask(ShowWebView.this);
		mBitmapUtils = new BitmapUtils(this);
	}

	private void initData() {
		url = getIntent().getStringExtra("url");
		title_name = getIntent().getStringExtra("title_name");
	}

	public void initView() {
		((TextView) (findViewById(R.id.header_title))).setText(title_name);
		header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		header_next_btn = (TextView) findViewById(R.id.header_next_btn);
		webView = (WebView) findViewById(R.id.webView);
		header_back_btn.setOnClickListener(this);
		// The first page starts loading before the client is set. The client installed next
		// handles the links tapped after that.
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
				view.loadUrl(url);
				// Returning true tells the WebView the host handled the URL. Combined with the
				// loadUrl above, the link opens here instead of in an external browser.
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back_btn:
			finish();
			break;
		}
	}
}
