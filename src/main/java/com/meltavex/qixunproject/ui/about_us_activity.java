/*
 * Shows the About screen: it lists the app version and turns taps into screens or requests.
 * Function introduction, official website and service terms each open Main01Activity with flag 1,
 * a title in "name" and a web address in "data", using the shared url field. Help opens
 * Suggest_Activity. The version entry sends the installed version string to the server, then
 * compares the returned version number with the local integer versionCode and shows an
 * UpdateManager dialog when the server's number is higher. ReportDialog builds a feedback dialog
 * that posts the typed text to the server.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.utils.SystemUtil;
import com.meltavex.qixunproject.utils.UpdateManager;

import org.json.JSONObject;

/**
 * 说明：关于页面
 */
public class about_us_activity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		
		TextView header_title=(TextView) findViewById(R.id.header_title); //标题
		TextView header_back_btn=(TextView) findViewById(R.id.header_back_btn);  //返回按钮
		TextView function_introduce = (TextView) findViewById(R.id.function_introduce);  //功能介绍
		TextView official_website = (TextView) findViewById(R.id.official_website); //官网
		TextView server_clause = (TextView) findViewById(R.id.server_clause); 
		TextView help_and_feedback= (TextView) findViewById(R.id.help_and_feedback);
		TextView version_update= (TextView) findViewById(R.id.version_update);
		// Two different values: version is a string, shown on screen and sent as the request
		// argument; versionCode is an int, used for the numeric comparison in CheckUpdata.
		version = SystemUtil.GetAppVersionCode(this);
		versionCode = SystemUtil.getVersionCode(this);
		System.err.println("version="+version);
		// append keeps the label text already in the layout and adds the version after it.
		version_update.append(version);
		header_title.setText("关于"+getString(R.string.app_name));
		
		
		version_update.setOnClickListener(click_btn);
		official_website.setOnClickListener(click_btn);
		help_and_feedback.setOnClickListener(click_btn);
		server_clause.setOnClickListener(click_btn);
		header_back_btn.setOnClickListener(click_btn);
		function_introduce.setOnClickListener(click_btn);
	}
	
	
	View.OnClickListener click_btn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.version_update:  //版本检测更新
				CheckUpdata();
				break;

			case R.id.function_introduce:  //功能介绍
				Intent intent = new Intent();
				intent.putExtra("flag", 1);
				intent.putExtra("name", "功能介绍"); 
				url="https://site.example/intro/function.html"; 
				intent.putExtra("data",url);
				intent.setClass(getApplicationContext(), Main01Activity.class);
				startActivity(intent);
				break;

			case R.id.help_and_feedback: //帮助与反馈
				Intent feedbackIntent = new Intent();
				feedbackIntent.setClass(getApplicationContext(),  Suggest_Activity.class);
				startActivity(feedbackIntent);
				break;
				
			case R.id.official_website: //官方网站
				Intent websiteIntent = new Intent();
				websiteIntent.putExtra("flag", 1);
				websiteIntent.putExtra("name", "官方网站"); 
				url="https://site.example"; 
				websiteIntent.putExtra("data", url);
				websiteIntent.setClass(getApplicationContext(), Main01Activity.class);
				startActivity(websiteIntent);
				break;

			case R.id.server_clause: //服务条款
				Intent clauseIntent = new Intent();
				clauseIntent.putExtra("flag", 1);
				clauseIntent.putExtra("name", "服务条款"); 
				url="https://service.example/agreement/service.html"; 
				clauseIntent.putExtra("data", url);
				clauseIntent.setClass(getApplicationContext(), Main01Activity.class);
				startActivity(clauseIntent);
				break;

			case R.id.header_back_btn:  //返回
				finish();
				break;
			}
		}
	};
	private String [] updata_info;
	private String version;
	private int versionCode;
	private void CheckUpdata(){
		Toast.makeText(getApplicationContext(), "正在检查...", Toast.LENGTH_SHORT).show();
		serverRequest sr = new serverRequest(about_us_activity.this,new Handler(){
			public void handleMessage(android.os.Message msg) {
				// -1 carries an error text under "err". 24 matches the request code passed to
				// startRequestServer below, so the two numbers must change together.
				switch (msg.what) {
				case -1:
					String err = msg.getData().getString("err");
					Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
					break;
				case 24:
					String data = msg.getData().getString("value");
					try {
						JSONObject json = new JSONObject(data).getJSONObject("data");
						System.err.println("json的长度是:"+json.length());
						// Sized by the four fields written below.
						updata_info = new String[4];
						updata_info[0] = json.optString("version_title");
						updata_info[1] = json.optString("version_info");
						updata_info[2] = json.optString("version_num");
						updata_info[3] = json.optString("download_url");
						System.err.println("解析JSON数据完成!");
						// For example, versionCode 3 with version_num "5" shows the update dialog,
						// and "3" shows the up-to-date toast. A missing or non-numeric version_num
						// gives "" or text that parseInt rejects, and the catch below only logs
						// it.
						if(versionCode < Integer.parseInt(updata_info[2])){
							UpdateManager umanger = new UpdateManager(about_us_activity.this);
							// The dialog reads the title, notes, number and download address from
							// this array, so it is set before showNoticeDialog.
							umanger.updata_info = updata_info;
							umanger.showNoticeDialog();
						}else{
							MessageBox.paintToast(about_us_activity.this,"已是最新版" );
						}
						
					} catch (Exception e) {
						System.err.println("解析JSON数据错误!");
						
					}					
					break;

				}
			};
		});
		// The installed version string is the only argument sent with the request.
		sr.setRequestArgs(new String[]{version});
		sr.startRequestServer("https://service.example/api/client_version/get_latest_apk", 24);
	}
	
	private String url;
	// 帮助与反馈
	private void ReportDialog(String title) {
		// Inflated with no parent, because the view is handed to the dialog builder as its
		// content.
		View v = LayoutInflater
				.from(getApplicationContext())
				.inflate(R.layout.popup_edittext, null);
		// 对话框自定义view内的控件
		final EditText edit = (EditText) v.findViewById(R.id.help_and_feedback_ed);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ico_dialog);
		builder.setTitle("帮助与反馈");
		builder.setView(v);
		builder.setPositiveButton("提交", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 提交服务器
				serverRequest sr = new serverRequest(about_us_activity.this,new Handler(){
					public void handleMessage(android.os.Message msg) {
						switch (msg.what) {
						case -1:
							String err = msg.getData().getString("err");
							Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
							break;
						// 23 must match the request code passed to startRequestServer below.
						case 23:
							Toast.makeText(getApplicationContext(), "反馈成功!", Toast.LENGTH_SHORT).show();
							break;
						}
					};
				});
				// Reads the text when submit is tapped. The dialog closes right away, and success
				// or an error appears later as a toast from the handler.
				sr.setRequestArgs(new String[]{edit.getText().toString()});
				sr.startRequestServer("https://service.example/api/help/feedback", 23);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
}
