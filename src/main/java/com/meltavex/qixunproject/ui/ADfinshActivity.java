/*
 * Shows a web page in a WebView. The page's URL, title and share image come from a server request,
 * and the user can swap the page for another one picked in GgListChangedActivity. onCreate reads
 * the "wenzhang" extra and shows a loading mask. ADfinish.requestNewUrl then answers through
 * IHttpURLs callbacks, which post Messages to MainHandler. The handler splits "titleplussrc" on
 * "w@o" into a title and a source id, loads the URL and hides the mask. A pick from the list
 * returns through onActivityResult, which sends the current srcid and title to ADfinishChanged;
 * its replies reach HuiHandler the same way. Errors from either request show a toast and close the
 * activity.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.utils.ADfinish;
import com.meltavex.qixunproject.utils.ADfinishChanged;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.GgListChangedActivity;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.view.DpShareDialog;

@SuppressWarnings("deprecation")
public class ADfinshActivity extends Activity implements View.OnClickListener {
	/**
	 * Set by whichever handler ran last; showShare shares this URL.
	 */
	public String urlstring;
	private WebView web_ad_finish;
	private TextView txt_comment;
	private ImageView img_comment;
	private ImageView img_comment2;
	private String titlestring;
	/**
	 * Second part of "titleplussrc"; it is sent back to the server when the user picks a new page.
	 */
	private String srcid;
	private MainHandler myHandler ;
	private String wenzhang;
	private LoadMask loadMask;
	private Button btn_webview;
	private TextView txt_ad_finish;
	private HuiHandler huiHandler;
	private String src_id;
	/**
	 * Only the first request uses these defaults; a later pick uses the ids returned by the list
	 * screen.
	 */
	private String bannllist_id = "system";
	private int addressid = 1;
	private String share_img_url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wf_ad_finish);
		initView();
		// initView must run first, because it creates myHandler and loadMask, which the request's
		// callbacks and the handler both use.
		parseUrl();
	}

	private void parseUrl() {
		// The callbacks touch no views; they only post Messages, so the views are updated in
		// MainHandler on the thread that created it.
		ADfinish aDfinish = new ADfinish(new IHttpURLs() {

			@Override
			public void handleErrorInfo(String err) {
				Message msg = new Message();
				msg.what = -1;
				msg.getData().putString("err", err);
				myHandler.sendMessage(msg);
			}

			@Override
			public void despatch(Object o) {

			}

			@Override
			public void despatch(Object o, Object ob) {

			}

			// The three values must be Strings in this order: URL, title joined to the source id,
			// share image URL; anything else throws ClassCastException.
			@Override
			public void despatch(Object o, Object ob, Object oob) {
				Message msg = new Message();
				msg.what = 1;
				msg.getData().putString("url", (String) o);
				msg.getData().putString("titleplussrc", (String) ob);
				msg.getData().putString("share_img_url", (String) oob);
				myHandler.sendMessage(msg);
			}
			
			
		}, this);
		aDfinish.requestNewUrl(Constant.hash,wenzhang, bannllist_id,addressid);
	}

	private void initView() {
		Intent intent = getIntent();
		// The launching Intent must carry extras holding "wenzhang"; with no extras at all,
		// getExtras returns null and this line throws.
		wenzhang = intent.getExtras().getString("wenzhang");
		loadMask = new LoadMask(this);
		loadMask.startLoad("\u6b63\u5728\u52a0\u8f7d...");
		web_ad_finish = (WebView) findViewById(R.id.web_ad_finish);
		btn_webview = (Button) findViewById(R.id.btn_webview);
		btn_webview.setOnClickListener(this);
		txt_comment = (TextView) findViewById(R.id.txt_comment);
		img_comment2= (ImageView) findViewById(R.id.img_comment2);
		img_comment =(ImageView)findViewById(R.id.img_comment);
		img_comment.setOnClickListener(this);
		// img_comment2 acts as the share button, and img_comment closes the screen.
		img_comment2.setVisibility(View.VISIBLE);
		img_comment2.setOnClickListener(this);
		
		txt_comment.setHorizontallyScrolling(true);
		txt_comment.setFocusable(true);
		web_ad_finish.getSettings().setJavaScriptEnabled(true);
		web_ad_finish.getSettings().setUseWideViewPort(true);
		web_ad_finish.getSettings().setLoadWithOverviewMode(true);
		web_ad_finish.getSettings()
				.setJavaScriptCanOpenWindowsAutomatically(true);
		web_ad_finish.getSettings().setAllowFileAccess(true);
		web_ad_finish.getSettings().setDefaultTextEncodingName("UTF-8");
		web_ad_finish.getSettings().setLoadWithOverviewMode(true);
		web_ad_finish.getSettings().setUseWideViewPort(true);
		// A no-argument Handler binds to the looper of the thread that creates it, here the UI
		// thread running onCreate.
		myHandler = new MainHandler();
	}

	private class MainHandler extends Handler {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:

				urlstring = msg.getData().getString("url");
				String titleplussrc = msg.getData().getString("titleplussrc");
				share_img_url = msg.getData().getString("share_img_url");
				// 标题与来源ID以 "w@o" 分隔
				String[] sourceStrArray = titleplussrc.split("w@o");
				// For example, "Headlinew@o42" gives title "Headline" and srcid "42"; "w@o42"
				// gives an empty first part, so the title falls back to "Newsdesk".
				if(sourceStrArray[0]!=null && sourceStrArray[0].length()>0){
					titlestring = sourceStrArray[0];
				}else{
					titlestring = "Newsdesk";
				}
		
				// The string must have text after "w@o"; with "Headlinew@o" the trailing empty
				// part is dropped, only one element is left, and this index throws.
				srcid = sourceStrArray[1];
				
				txt_comment.setText(titlestring);
				System.out.println("\u89e3\u6790\u5f97\u5230\u7684srcid" + srcid+"\u89e3\u6790\u5f97\u5230\u7684titlestring"+titlestring);
				web_ad_finish.loadUrl(urlstring);
				System.out.println("\u76f4\u63a5\u52a0\u8f7d\u7684URL\u662f"+urlstring);
				txt_comment.setText(titlestring);
				loadMask.stopLoad();
				break;
			// Any error shows the message as a toast and closes the activity.
			case -1:
				String errString = msg.getData().getString("err");
				MessageBox.paintToast(ADfinshActivity.this, errString);
				ADfinshActivity.this.finish();
				break;
			}
		}
	}



	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_comment:
			ADfinshActivity.this.finish();
			break;
			
		case R.id.img_comment2:
			showShare();
			
			break;
		case R.id.btn_webview:
		    Intent huichuan = new Intent();
		    huichuan.setClass(this, GgListChangedActivity.class);
		    // Request code 1 is the only code onActivityResult acts on.
		    startActivityForResult(huichuan,1);
			break;
		}
	}
	protected void onDestroy() {
	    super.onDestroy();
	}
	protected void onActivityResult(int requestCode,
		   int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // Created before the request starts, so its callbacks find a handler; it is created on the
	  // UI thread, where onActivityResult runs.
	  huiHandler = new HuiHandler();
	  if (requestCode == 1) {
	   if (resultCode == RESULT_OK) {      
	    Bundle extras = data.getExtras();
	    src_id = extras.getString("src_id");
	    String bannllist_idhui = extras.getString("bannllist_id");
	    System.out.println("\u56de\u6389\u7684\u9ed8\u8ba4bannllist_id\u662f\u662f\u662f\u662f\u662f\u662f\u662f\u662f\u662f"+bannllist_id);
	    String defaultaddressidhui;
	    // An id ending in "0" becomes "1": "0" and "10" both become "1", while "12" is kept. The
	    // extra must be present, or endsWith throws.
	    if(extras.getString("defaultaddressid").endsWith("0")){
	    	defaultaddressidhui = "1";
	    }else{
	    	defaultaddressidhui = extras.getString("defaultaddressid");
	    }
	    System.out.println("\u56de\u6389\u7684\u9ed8\u8ba4defaultaddressidhui\u662f\u662f\u662f\u662f\u662f\u662f\u662f\u662f\u662f"+defaultaddressidhui);
	    ADfinishChanged aDfinish = new ADfinishChanged(new IHttpURLs() {
			
			@Override
			public void handleErrorInfo(String err) {
				Message msg = new Message();
				msg.what = -1;
				msg.getData().putString("err", err);
				huiHandler.sendMessage(msg);
			}
			
			@Override
			public void despatch(Object o) {
				
			}
			
			@Override
			public void despatch(Object o, Object ob) {
				
			}
			
			@Override
			public void despatch(Object o, Object ob, Object oob) {
				Message msg = new Message();
				msg.what = 1;
				msg.getData().putString("url", (String) o);
				msg.getData().putString("titleplussrc", (String) ob);
				msg.getData().putString("share_img_url", (String) oob);
				huiHandler.sendMessage(msg);
			}
		}, this);
	    // Sends the srcid and title of the page now shown, together with the ids returned by the
	    // list screen.
	    aDfinish.requestUpdateAd(Constant.hash,srcid,titlestring,bannllist_idhui,defaultaddressidhui);
	   }
	  }
	 }
	
	private class HuiHandler extends Handler {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:

				// The field, so showShare shares the page now shown.
				urlstring = msg.getData().getString("url");
				String titleplussrc = msg.getData().getString("titleplussrc");
				share_img_url = msg.getData().getString("share_img_url");
				String[] sourceStrArray = titleplussrc.split("w@o");
	
				// Unlike MainHandler, this keeps an empty title as "" with no fallback.
				titlestring = sourceStrArray[0];
				srcid = sourceStrArray[1];
				System.out.println("\u89e3\u6790\u5f97\u5230\u7684srcid" + srcid+"\u89e3\u6790\u5f97\u5230\u7684titlestring"+titlestring);
				web_ad_finish.loadUrl(urlstring);
				System.out.println("\u8fd4\u56de\u7684URL\u662f"+urlstring);
				txt_comment.setText(titlestring);
				loadMask.stopLoad();
				break;
			case -1:
				String errString = msg.getData().getString("err");
				MessageBox.paintToast(ADfinshActivity.this, errString);
				ADfinshActivity.this.finish();
				break;
			}
		}
	}
	/**
	 * The dialog reads its content from static fields, so they are set before show; the title is a
	 * run of spaces and the text is the page title.
	 */
	private void showShare() {
		DpShareDialog.image = share_img_url;
		DpShareDialog.defaultTitleUrl = urlstring;
		DpShareDialog.defaultText = titlestring;
		DpShareDialog.defaultTitle = "     ";
		new DpShareDialog(this).show();
	}
}
