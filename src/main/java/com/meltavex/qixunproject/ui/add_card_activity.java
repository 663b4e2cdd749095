/*
 * Shows the add-card page, which offers three ways to add a contact. Tapping the search field
 * replaces this page with add_card_search_activity. The scan entry starts the QR-code capture
 * screen. The follow-company entry opens add_focus_enterprise. An options menu adds an exit item
 * that ends the process.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.zxing.MipcaActivityCapture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 说明：添加名片 页面
 */
public class add_card_activity extends Activity{
	private TextView atv;
	private static final int SCANNIN_GREQUEST_CODE = -1;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_card);
		
		TextView header_title = (TextView) findViewById(R.id.header_title);
		header_title.setText("添加名片");
		atv = (TextView) findViewById(R.id.autoCompleteTextView1);
		TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		TextView add_card_scan_two_code = (TextView) findViewById(R.id.add_card_scan_two_code);

		add_card_scan_two_code.setOnClickListener(btn_click);
		header_back_btn.setOnClickListener(btn_click);
		atv.setOnClickListener(btn_click);
		findViewById(R.id.add_card_focus).setOnClickListener(btn_click);
	}
	
	/**
	 * Read by no method shown here.
	 */
	String []books = {"示例软件公司","百度科技","新浪网络科技","搜狗网络","网易邮箱","示例软件公司"};
	List<Map<String,String>> list;
	Map<String, String> map = new HashMap<String, String>();
	View.OnClickListener btn_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.autoCompleteTextView1:
				Intent intent = new Intent();
				intent.setClass(add_card_activity.this,add_card_search_activity.class);
				startActivity(intent);
				// Finishes this page, so backing out of the search screen does not come back here.
				finish();
				break;
			case R.id.add_card_scan_two_code:   //扫描二维码
				Toast.makeText(getApplicationContext(), "正在启动二维码扫描", Toast.LENGTH_SHORT).show();
				Intent scan_intent = new Intent();
				scan_intent.setClass(getApplicationContext(), MipcaActivityCapture.class);
                scan_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(scan_intent,SCANNIN_GREQUEST_CODE);
				break;
				
				
			case R.id.header_back_btn:   //返回
				finish();
				break;
			case R.id.add_card_focus:   //关注企业
				// Clears the static is_from_apply_join flag on enterprise_details_activity before
				// opening the follow screen; a static flag keeps its value from earlier screens.
				enterprise_details_activity.is_from_apply_join = false;
				Intent focus_intent = new Intent();
				focus_intent.setClass(getApplicationContext(), add_focus_enterprise.class);
				startActivity(focus_intent);
				break;
			}
			
		}
	};
		  

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 1, "退出");
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Matches on the item's order, not its id. The exit item is added with order 1, so case 1
		// selects it, and System.exit ends the process before the call below is reached.
		switch (item.getOrder()) {
		case 1: // 退出
			System.exit(0);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
}
