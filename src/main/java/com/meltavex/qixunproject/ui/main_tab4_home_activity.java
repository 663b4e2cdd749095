/*
 * Builds the "我的" (mine) tab: after initView finds the views, initSetOnClick registers the
 * activity itself as the listener for each one. The profile line and head image are filled through
 * person_info_activity.setTab3Info only when person_info_data is already loaded. The enterprise
 * entry routes on the status in LoginActivity.community1. If the status is 1, it fills
 * DpShareDialog's static defaults and opens Enterprise_Home_Activity; otherwise it opens
 * main_tab4_activity. Two Back presses within 2000 ms send the user to the home screen.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.view.DpShareDialog;

public class main_tab4_home_activity extends Activity implements
		View.OnClickListener {
	/**
	 * Set in onCreate to the most recently created instance.
	 */
	public static main_tab4_home_activity instance = null;
	// 选项卡定义
	public static TextView person_info;
	/**
	 * Static, so these hold the views of the most recently created activity and can be reached
	 * without an instance.
	 */
	public static ImageView im_headPic;
	// 需要申明的控件定义
	private TextView tv_my_enterprise, tv_tjy;
	TextView header_back_btn;
	private long exitTime = 0;
	LoadMask loadMask;
	private static final int SCANNIN_GREQUEST_CODE = -1;
	private boolean is_click_two_code;// 用于标识是否点击生成二维码
	private TextView setting;
	/**
	 * Reused by most click cases and set to null after each start.
	 */
	private Intent intent;
	private TextView tab3_my_card;
	private TextView tab3_show_two_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab4_home);
		instance = this;
		// initView must run first, because initSetOnClick calls setOnClickListener on the views it
		// finds.
		initView();
		initSetOnClick();

		// The instance is created with new rather than started, and serves only to call
		// setTab3Info.
		personInfoActivity = new person_info_activity();
		if (person_info_activity.person_info_data != null) {
			personInfoActivity.setTab3Info(im_headPic, person_info);
		}
	}

	private void initSetOnClick() {
		setting.setOnClickListener(this);
		tab3_my_card.setOnClickListener(this);
		tab3_show_two_code.setOnClickListener(this);
		person_info.setOnClickListener(this);
		tv_my_enterprise.setOnClickListener(this);
		tv_tjy.setOnClickListener(this);
	}

	private void initView() {
		setting = (TextView) findViewById(R.id.setting);
		header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		header_back_btn.setVisibility(View.INVISIBLE);
		tab3_my_card = (TextView) findViewById(R.id.tab3_my_card);
		tab3_show_two_code = (TextView) findViewById(R.id.tab3_show_two_code);
		person_info = (TextView) findViewById(R.id.tab3_person_info);
		im_headPic = (ImageView) findViewById(R.id.im_mine_headPic);
		tv_my_enterprise = (TextView) findViewById(R.id.tv_my_enterprise);
		tv_tjy = (TextView) findViewById(R.id.tv_tjy);
		((TextView) findViewById(R.id.header_title)).setText("我的");
	}

	private person_info_activity personInfoActivity;

	/**
	 * 监听用户点击按键，当用户连续两次点击返回按键时回到桌面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Example: presses at 5000 ms and 6200 ms are 1200 ms apart (≤ 2000), so the second
			// one goes home; a later press shows the toast again and resets exitTime.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				handled=true;
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);    
		        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
		        homeIntent.addCategory(Intent.CATEGORY_HOME);    
		        startActivity(homeIntent);    
			}
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab3_person_info:// 跳转到person_info_activity
			intent = new Intent();
			intent.setClass(getApplicationContext(), person_info_activity.class);
			startActivity(intent);
			intent = null;
			break;
		case R.id.tab3_show_two_code:// 点击生成二维码
			is_click_two_code = true;
			// The mask is attached to MainTabActivity.instance, and the QR URL is read from index
			// 11 of person_info_data, which must already be loaded.
			loadMask = new LoadMask(MainTabActivity.instance);
			loadMask.startLoad("请稍后...");
			card_setting_activity.qr_code_url = person_info_activity.person_info_data[11];
			// This activity is passed as the listener; the load_lay case below stops the mask.
			loadMask.show_two_code(card_setting_activity.qr_code_url, this);
			break;
		case R.id.tab3_my_card:// 我的名片
			intent = new Intent();
			intent.setClass(getApplicationContext(), ImageGridActivity.class);
			startActivity(intent);
			intent = null;
			break;
		case R.id.tv_my_enterprise:// 进入我的企业与其他的不同
			if (LoginActivity.community1 != null) {
				// A null status ends the click without opening anything.
				if (LoginActivity.community1[3] == null)// 3是状态
					break;
				// Status 1 means joined: index 6 gives the share image, index 4 the title URL and
				// data, index 1 the name and index 5 the "two_code" extra.
				if (Integer.valueOf(LoginActivity.community1[3]) == 1) {
					DpShareDialog.image = LoginActivity.community1[6];
					DpShareDialog.defaultTitleUrl = LoginActivity.community1[4];
					DpShareDialog.defaultText = LoginActivity.community1[1]
							+ "创建于...";
					DpShareDialog.defaultTitle = LoginActivity.community1[1];
					// This local Intent shadows the intent field, which stays untouched in this
					// case.
					Intent intent = new Intent();
					intent.putExtra("focus_enterprise", true);
					intent.putExtra("data", LoginActivity.community1[4]);
					intent.putExtra("name", LoginActivity.community1[1]);
					intent.putExtra("flag", 1);
					intent.putExtra("two_code", LoginActivity.community1[5]);
					intent.setClass(getApplicationContext(),
							Enterprise_Home_Activity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(main_tab4_home_activity.this,
							main_tab4_activity.class);
					startActivity(intent);
				}
			} else {
				Intent intent = new Intent(main_tab4_home_activity.this,
						main_tab4_activity.class);
				startActivity(intent);
			}
			break;
		case R.id.tv_tjy:
			intent = new Intent();
			intent.setClass(getApplicationContext(), Suggest_Activity.class);
			startActivity(intent);
			intent = null;
			break;
		case R.id.setting:
			intent = new Intent();
			intent.setClass(getApplicationContext(), app_setting_activity.class);
			startActivity(intent);
			intent = null;
			break;
		case R.id.load_lay:// 点击二维码，消失
			loadMask.stopLoad();
			break;

		default:
			break;
		}
	}

	/**
	 * A static flag; onRestart only clears it.
	 */
	public static boolean show_main_tab4_activity;

	@Override
	protected void onRestart() {
		if (show_main_tab4_activity) {
			show_main_tab4_activity = false;
		}
		super.onRestart();
	}
}
