/*
 * Shows a business card or other page in a WebView and, for cards reached by scanning or from
 * nearby lists, adds a bar for exchanging cards. onCreate picks the URL and bar from the intent's
 * "key" page type. Server calls go through startRequestServer, whose callbacks post Messages to
 * mHandler on the UI thread. mHandler updates the bar or finishes the activity. Static flags set
 * from other screens (exchange_on_resume, is_run_onRestart) are read and cleared in onResume, and
 * decodeJSON writes card fields into other classes' static fields.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.view.MyDialog;

import org.json.JSONObject;

public class enterprise_details_html_activity extends Activity implements URLs {
	private TextView header_next_btn;
	private ProgressBar progressBar;
	public static LoadMask loadMask;
	public static enterprise_details_html_activity instance = null;
	private String url;
	private WebView mWebView;
	/**
	 * Static, so it is shared across instances. Both the "More" button and the back key read it to
	 * decide extras and navigation.
	 */
	private static int page_type;
	public static boolean is_run_onRestart;
	TextView say_no;
	TextView add_card;
	/**
	 * Set only when the card status is 2. After that, the add button confirms an exchange instead
	 * of opening ImageGridActivity.
	 */
	private boolean click_type;
	/**
	 * For type 5 nearby cards it holds only the card id at index 0. After decodeJSON it holds nine
	 * fields, with the id at 0, the status at 6 and the card HTML URL at 8.
	 */
	private String[] card_info;
	private mHandler handler;
	// 为true时在onResume中发送交换名片的请求
	public static boolean exchange_on_resume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_details_html);
		loadMask = new LoadMask(this);
		instance = this;
		main_tab2_activity.mContext = instance;
		progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
		TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		header_next_btn = (TextView) findViewById(R.id.header_next_btn);
		mWebView = (WebView) findViewById(R.id.webView);
		header_back_btn.setOnClickListener(click_btn);
		// If "from_tab4" is missing it defaults to 2, which still shows the "More" button. If
		// "key" is missing it defaults to 6, which matches no branch below, so no page loads.
		int from_tab4 = getIntent().getIntExtra("from_tab4", 2);
		int type = getIntent().getIntExtra("key", 6);
		if (from_tab4 != 1) {
			header_next_btn.setVisibility(View.VISIBLE);
			header_next_btn.setOnClickListener(click_btn);
			header_next_btn.setText("更多");
		}

		WebSettings webSettings = mWebView.getSettings();
		// 启用JavaScript
		webSettings.setJavaScriptEnabled(true);
		// 设置缓存模式：只要缓存还在，就加载缓存，不管过期还是没过期
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWebView.setWebViewClient(viewClient);

		page_type = type;
		if (type == 5) {
			url = getIntent().getStringExtra("result");
			mWebView.loadUrl(url);

			if (getIntent().getBooleanExtra("nearby_card", false)) {
				String status = getIntent().getStringExtra("status");
				initTwoScannGUIWidget(status);
				card_info = new String[1];
				card_info[0] = serverRequest.card_id;
			}
		} else if (type == 7) {
			url=getIntent().getStringExtra("result");
			// Only cardhost URLs that are not group/info pages are fetched as JSON first. Handler
			// case 1 then loads card_info[8] and builds the bar from the returned status.
			int cardhost_index = url.indexOf("cardhost");
			int group_info_index = url.indexOf("group/info");
			if (cardhost_index != -1 && group_info_index== -1) {
				if (url != null && !url.equals("") && url.contains("http")) {
					System.err.println("url="+url);
					// The handler must exist before startRequestServer runs, because its callbacks
					// post to this field.
					handler = new mHandler();
					startRequestServer(url, 1, "");
				}
			} else {
				mWebView.loadUrl(url);
			}
		} else if (type == 4) {
			url = LoginActivity.card_html_url;
			if (url != null && !url.equals("") && url.contains("http")) {
				mWebView.loadUrl(url);
			}
		} else if (type == 1) {
			header_back_btn.setVisibility(View.INVISIBLE);
			// The session hash is added as a query parameter. The back button is hidden and the
			// go_main button is the exit.
			url = LoginActivity.card_html_url + "?hash=" + Constant.hash;
			if (url != null && !url.equals("") && url.contains("http")) {
				mWebView.loadUrl(url);
			}
			Button go_main = (Button) findViewById(R.id.go_main);
			go_main.setVisibility(View.VISIBLE);
			go_main.setOnClickListener(click_btn);
		} else if (type == 8) {
			url = getIntent().getStringExtra("result");
			if (url != null && !url.equals("") && url.contains("http")) {
				mWebView.loadUrl(url);
			}
		} else if (type == 9) {
			header_next_btn.setText("更多");
			url = getIntent().getStringExtra("url");
			if (url != null && !url.equals("") && url.contains("http")) {
				mWebView.loadUrl(url);
			}
		} else if (type == 10) {
			url = getIntent().getStringExtra("result");
			if (url != null && !url.equals("") && url.contains("http")) {
				mWebView.loadUrl(url);
			}

		}

	}

	WebViewClient viewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A true return for tel and mailto links stops the WebView from loading them itself.
			// The match is a substring test anywhere in the URL.
			boolean flag = true;
			int tel_index = url.indexOf("tel:");
			int mailto_index = url.indexOf("mailto");
			if (tel_index != -1) { // 调用拨号程序
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(intent);
			} else if (mailto_index != -1) { // 调用邮箱程序
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				startActivity(intent);
			} else {
				// Other links load in this same view, so the back key can step through them with
				// goBack.
				view.loadUrl(url);
				System.err.println("url="+url);
				flag = super.shouldOverrideUrlLoading(view, url);
			}
			return flag;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		};

	};

	View.OnClickListener click_btn = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			// 拒绝交换名片
			case R.id.html_say_no:
				// 发送请求给服务器
				startRequestServer("https://cards.example/api/card/refuse_exchange", 3, serverRequest.card_id);
				break;
			// 交换名片
			case R.id.html_add_card:
				// When click_type is false, tapping opens ImageGridActivity to pick a card. The
				// exchange request is then sent from onResume once exchange_on_resume has been
				// set.
				if (click_type) {
					// 同意交换请求
					startRequestServer("https://cards.example/api/card/confirm_exchange", 2, card_info[0]);
				} else {
					intent.setClass(getApplicationContext(), ImageGridActivity.class);
					intent.putExtra("Two_code", true);
					startActivity(intent);
				}
				break;
			case R.id.go_main:
				Intent main_intent = new Intent();
				main_intent.setClass(getApplicationContext(), MainTabActivity.class);
				startActivity(main_intent);
				finish();
				break;
			case R.id.header_next_btn:
				// Types 5, 7 and 10 pass on the nearby flag. Types 1, 4 and 9 mark the user's own
				// card, and type 8 adds the personal-info flag. Any other type opens the settings
				// with no extras.
				switch (page_type) {
				case 5:
				case 7:
				case 10:
					if (getIntent().getBooleanExtra("nearby_card", false)) {
						intent.putExtra("nearby_card", true);
					}
					break;
				case 1:
				case 4:
				case 9:
					intent.putExtra("my_card", true);
					break;
				case 8:
					intent.putExtra("my_card", true);
					intent.putExtra("person_info_my_card", true);
					break;
				}
				intent.setClass(getApplicationContext(), card_setting_activity.class);
				startActivity(intent);
				break;
			case R.id.header_back_btn:
				finish();
				break;
			}

		}

	};

	private class mHandler extends Handler {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Every response, error or success, first clears the loading mask started by
			// startRequestServer.
			loadMask.stopLoad();
			switch (msg.what) {
			case 1:
				String data = msg.getData().getString("key");
				decodeJSON(data);
				mWebView.loadUrl(card_info[8]);
				initTwoScannGUIWidget(card_info[6]);
				break;
			// The same what code serves both confirm_exchange (click_type true) and
			// request_exchange from onResume (click_type false). The flag tells them apart.
			case 2:
				// 同意交换请求
				if (click_type) {
					// 添加成功
					add_card.setText("已同意");
					add_card.setEnabled(false);
					add_card.setTextColor(getResources().getColor(R.color.huise));
					say_no.setEnabled(false);
				} else {
					// 等待验证
					add_card.setText("等待验证");
					add_card.setEnabled(false);
				}
				break;
			case 3:
				// A successful refusal closes the page.
				finish();
				break;
			case -1:
				String errString = msg.getData().getString("err");
				MessageBox.paintToast(enterprise_details_html_activity.this, errString);
				break;
			}

		}

	}

	/**
	 * The flag is passed back as msg.what so mHandler knows which request answered. Flag 1 sends
	 * the hash, and flags 2 and 3 send card_id. Any other flag shows the mask but sends nothing.
	 */
	public void startRequestServer(String url, final int flag, String card_id) {
		loadMask.startLoad("请稍后...");
		RequestServer rs = new RequestServer(new IHttpURLs() {

			@Override
			public void handleErrorInfo(String error) {
				Message msg = new Message();
				msg.getData().putString("err", error);
				msg.what = -1;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object obj, Object obj2, Object obj3) {
			}

			@Override
			public void despatch(Object obj) {
				Message msg = new Message();
				msg.getData().putString("key", (String) obj);
				msg.what = flag;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object obj, Object obj2) {
			}
		}, this, url, 1);
		switch (flag) {
		case 1:
			rs.requestWithHash();

			break;
		case 2:
		case 3:
			rs.requestWithCardId(card_id);
			break;

		}

	}

	// 解析JSON字符串
	private void decodeJSON(String str) {
		try {
			// A missing "data" object or bad JSON is caught here, and card_info then keeps its
			// previous value. Fields absent from data become empty strings through optString.
			JSONObject obj = new JSONObject(str);
			JSONObject data = obj.getJSONObject("data");
			card_info = new String[9];
			card_info[0] = data.optString("id");
			// The parsed id replaces the shared card id, which later refuse and request_exchange
			// calls read.
			serverRequest.card_id = data.optString("id");
			card_info[1] = data.optString("user_id");
			card_info[2] = data.optString("true_name");
			card_info[3] = data.optString("org_name");
			card_info[4] = data.optString("position");
			card_info[5] = data.optString("avatar_url");
			card_info[6] = data.optString("status");
			card_info[7] = data.optString("detail_url");
			card_info[8] = data.optString("card_html_url");
			ImageGridActivity.my_card_id = data.optString("my_exchange_card_id");
			card_setting_activity.qr_code_url = data.optString("qr_code_url");
			System.err.println("解析JSON数据成功" + "enterprise_deails_html_activity");
		} catch (Exception e) {
			System.err.println("解析JSON数据失败" + e.getMessage().toString());
		}
	}

	// 初始化扫描二维码的界面控件
	private void initTwoScannGUIWidget(String strstatus) {
		// A fresh handler is made here, so the type 5 path, which never calls startRequestServer
		// first, can still receive responses from button taps.
		handler = new mHandler();
		LinearLayout ll = (LinearLayout) findViewById(R.id.html_ll);
		ll.setVisibility(View.VISIBLE);
		add_card = (TextView) findViewById(R.id.html_add_card);
		add_card.setOnClickListener(click_btn);
		say_no = (TextView) findViewById(R.id.html_say_no);
		say_no.setOnClickListener(click_btn);
		View v = findViewById(R.id.html_view);
		// 状态码：1=等待审核，2=可同意或拒绝，3=已添加
		int status = Integer.valueOf(strstatus);
		switch (status) {
		case 1:
			add_card.setText("等待审核");
			add_card.setEnabled(false);
			break;
		case 2:
			click_type = true;
			add_card.setText("同意");
			v.setVisibility(View.VISIBLE);
			say_no.setVisibility(View.VISIBLE);
			break;
		case 3:
			add_card.setTextColor(getResources().getColor(R.color.huise));
			add_card.setText("已添加");
			add_card.setEnabled(false);
			break;
		}
	}

	private void DiyDialog() {
		Dialog dialog = new MyDialog(this, R.style.MyDialogStyle);
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// Setting y to the screen height, with the window's own position, puts the dialog at the
		// bottom of the screen.
		wl.y = getWindowManager().getDefaultDisplay().getHeight();
		// 设置显示位置
		// 利用window设置dialog的位置
		window.setAttributes(wl);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back first walks the WebView history. Only with no history left does it finish, and
			// then it falls through to the check below.
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return flag;
			} else {
				finish();
			}

		}

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// A type 1 page came right after login, so leaving it opens the main tabs rather than
			// just closing.
			if (page_type == 1) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), MainTabActivity.class);
				startActivity(intent);
				finish();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		System.err.println("b="+exchange_on_resume);
		// Set by another screen after a card is chosen. The request uses the current shared card
		// id with flag 2, so the reply shows "waiting for verification".
		if (exchange_on_resume) {
			if (handler==null) {
				handler=new mHandler();
			}
			startRequestServer("https://cards.example/api/card/request_exchange", 2, serverRequest.card_id);
		}
		if (is_run_onRestart) {
			finish();
		}
		// Both flags are cleared on every resume, so each one acts at most once.
		exchange_on_resume = false;
		is_run_onRestart = false;
		super.onResume();
	}

}
