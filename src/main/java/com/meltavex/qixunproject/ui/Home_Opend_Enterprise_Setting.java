/*
 * Shows an enterprise settings screen whose views are bound by xUtils annotation injection, with
 * five clickable rows routed to one annotated handler. The launching intent's "id" extra picks the
 * label of the last row: "2" for unfollowing, "1" for leaving the organisation, and any other
 * value keeps the layout's text. Each row only shows a toast, and the back row also closes the
 * screen.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.qixunproject.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class Home_Opend_Enterprise_Setting extends Activity {

	@ViewInject(R.id.header_back_btn)
	TextView header_back_btn;
	@ViewInject(R.id.header_title)
	TextView header_title;
	@ViewInject(R.id.enterprise_share)
	TextView enterprise_share;
	@ViewInject(R.id.enterprise_two_dimension_code)
	TextView enterprise_two_dimension_code;
	@ViewInject(R.id.add_message)
	TextView add_message;
	@ViewInject(R.id.exit_tissue)
	TextView exit_tissue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_opend_enterprise_setting);
		// Injection fills the annotated fields from the layout, so it must run after
		// setContentView and before any of those fields is used.
		ViewUtils.inject(this);
		header_title.setText("企业设置");
		
		String id=getIntent().getStringExtra("id");
		System.out.println("id是多少呢?"+id);
		// The "id" extra must be present, because a missing extra gives null and equals then
		// throws.
		if(id.equals("2")){
			exit_tissue.setText("取消关注");
		}else if(id.equals("1")){
			exit_tissue.setText("退出组织");
		}
	}

	/**
	 * The ids listed here are the views routed to this one handler; a row left out of the list
	 * gets no click handling.
	 */
	@OnClick({ R.id.header_back_btn, R.id.enterprise_share,
			R.id.enterprise_two_dimension_code, R.id.add_message,
			R.id.exit_tissue })
	public void myOnClickMethod(View v) {
		switch (v.getId()) {
		case R.id.header_back_btn:
			Toast.makeText(Home_Opend_Enterprise_Setting.this, "返回", Toast.LENGTH_SHORT).show();
			finish();
			break;
		case R.id.enterprise_share:
			Toast.makeText(Home_Opend_Enterprise_Setting.this, "企业分享", Toast.LENGTH_SHORT)
					.show();
			break;
		case R.id.enterprise_two_dimension_code:
			Toast.makeText(Home_Opend_Enterprise_Setting.this, "企业二维码 ", Toast.LENGTH_SHORT)
					.show();
			break;
		case R.id.add_message:
			Toast.makeText(Home_Opend_Enterprise_Setting.this, "添加留言", Toast.LENGTH_SHORT)
					.show();
			break;
		case R.id.exit_tissue:
			Toast.makeText(Home_Opend_Enterprise_Setting.this, "已点击", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly. super.onKeyDown is never called and false is returned
		// for every key, so no key is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}
}
