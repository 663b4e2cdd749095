/*
 * Builds the "发现" (discover) tab: onCreate wires several TextViews to the shared btn_click
 * listener. That listener opens other activities, starts the scanner for a result, or shows the
 * user's QR code in a LoadMask over MainTabActivity. The is_click_two_code flag links the listener
 * and onKeyDown: while the code is shown, Back closes the mask instead of running the exit logic.
 * Otherwise two Back presses within 2000 ms send the user to the home screen without finishing the
 * activity.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.baiduMap.BaiduMapActivity;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.zxing.MipcaActivityCapture;

public class main_tab3_activity extends Activity {
	/**
	 * Set in onCreate, so it points at the most recently created instance.
	 */
	public static main_tab3_activity instance = null;

	// 选项卡定义
	public static TextView tab3_image;

	/**
	 * Starts at 0, so the first Back press always falls into the toast branch, since the current
	 * time minus 0 exceeds 2000.
	 */
	private long exitTime = 0;
	LoadMask loadMask;
	/**
	 * Passed to startActivityForResult for the scanner; its result arrives in onActivityResult.
	 */
	private static final int SCANNIN_GREQUEST_CODE = 1;
	private boolean is_click_two_code;// 用于标识是否点击生成二维码
	private TextView tv_card_exchange;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab3);
		instance = this;
		TextView header_title = (TextView) findViewById(R.id.header_title);
		tv_card_exchange = (TextView) findViewById(R.id.tv_card_exchange);
		tv_card_exchange.setOnClickListener(btn_click);
		TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		tab3_image = (TextView) findViewById(R.id.tab3_image);
		 TextView tab3_scan_two_code = (TextView) findViewById(R.id.tab3_scan_two_code);
		 TextView tab3_my_card = (TextView) findViewById(R.id.tab3_my_card);
		 TextView tab3_show_two_code = (TextView) findViewById(R.id.tab3_show_two_code);
		 TextView tv_nearby_card = (TextView) findViewById(R.id.nearby_card);
		 TextView tv_round_enterprise = (TextView) findViewById(R.id.tv_round_enterprise);
		header_back_btn.setVisibility(View.INVISIBLE);
		header_title.setText("发现");
		tv_nearby_card.setOnClickListener(btn_click);
		tv_round_enterprise.setOnClickListener(btn_click);
		tab3_my_card.setOnClickListener(btn_click);
		tab3_scan_two_code.setOnClickListener(btn_click);
		tab3_show_two_code.setOnClickListener(btn_click);
		
	}

	/**
	 * 获取二维码扫描activity传递过来的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This branch runs on any successful result, and data is then expected to be non-null.
		switch (resultCode) {
		case RESULT_OK:
			System.err.println("123456456");
			Bundle bundle = data.getExtras();
			// The scanner's text comes back in the extras under the key "result".
			bundle.getString("result");
			break;
		}
	}

	/**
	 * 监听用户点击按键，当用户连续两次点击返回按键时回到桌面，或者结束显示二维码图片
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		System.err.println("到onKeyDown");
		// Only a Back key-down while no QR code is shown enters the double-press exit logic.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN) && !is_click_two_code) {
			System.err.println("到KeyEvent.KEYCODE_BACK");
			// Example: presses at 10000 ms and 11500 ms are 1500 ms apart, so the second one goes
			// home. A press at 12500 ms after one at 10000 ms is 2500 apart, so it shows the toast
			// again and restarts the window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				handled=true;
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Starting the HOME category moves the app to the background rather than finishing
				// this activity.
				Intent home_intent = new Intent(Intent.ACTION_MAIN);    
		        home_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
		        home_intent.addCategory(Intent.CATEGORY_HOME);    
		        startActivity(home_intent);    
			}
		} else if (is_click_two_code== true) { // 如果已经显示二维码
			loadMask.stopLoad();
			is_click_two_code = false;
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	View.OnClickListener btn_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab3_person_info:// 跳转到person_info_activity
				Intent person_info_intent = new Intent();
				person_info_intent.setClass(getApplicationContext(),
						person_info_activity.class);
				startActivity(person_info_intent);
				break;
			case R.id.tab3_show_two_code:// 点击生成二维码
				is_click_two_code = true;
				// The mask is built on MainTabActivity.instance, so it covers the host tab
				// activity rather than only this tab.
				loadMask = new LoadMask(MainTabActivity.instance);
		        loadMask.startLoad("请稍后...");
		        // Needs person_info_data already loaded with at least 12 entries; index 11 is
		        // copied into the static field on card_setting_activity.
		        card_setting_activity.qr_code_url = person_info_activity.person_info_data[11];
				// btn_click is passed with the URL; the load_lay case below stops the mask.
				loadMask.show_two_code(card_setting_activity.qr_code_url,btn_click);
				break;
			case R.id.tab3_scan_two_code:// 点击启动扫描二维码
				Toast.makeText(getApplicationContext(), "正在启动二维码扫描",
						Toast.LENGTH_SHORT).show();// 提示用户
				Intent intent = new Intent();// 点击启动扫描
				intent.setClass(getApplicationContext(),
						MipcaActivityCapture.class);
				startActivityForResult(intent, SCANNIN_GREQUEST_CODE); // 此处启动了一个意图用于接受扫描到的结果（需要等待）
				break;
			case R.id.load_lay:// 点击二维码，消失
				loadMask.stopLoad();
				break;
			case R.id.tv_card_exchange:
				Intent card_exchange_intent = new Intent();
				card_exchange_intent.setClass(getApplicationContext(),
						NearbySearch.class);
				startActivity(card_exchange_intent);
				break;
			case R.id.tab3_my_card://我的名片
				Intent my_card_intent = new Intent();
				my_card_intent.setClass(getApplicationContext(),
						ImageGridActivity.class);
				startActivity(my_card_intent);
				break;
			case R.id.nearby_card://获取附近的名片
				Intent nearby_card_intent = new Intent();
				nearby_card_intent.setClass(getApplicationContext(),
						BaiduMapActivity.class);
				startActivity(nearby_card_intent);
				break;
			case R.id.tv_round_enterprise://获取附近的企业信息
				Intent round_enterprise_intent = new Intent();
				round_enterprise_intent.setClass(getApplicationContext(),
						Round_Enterprise_Activity.class);
				startActivity(round_enterprise_intent);
				break;
			case R.id.setting:
				Intent setting_intent = new Intent();
				setting_intent.setClass(getApplicationContext(),
						app_setting_activity.class);
				startActivity(setting_intent);
				break;
			default:
				break;
			}
		}
	};

}
