/*
 * Collects a phone number for the flow chosen by the use_code_login extra: 5 for code login, 7 for
 * a password change, and any other value (6 by default) keeps the layout's title. The next button
 * validates the number with CheckPhoneNumber, which also stores it in phoneNumber. The number and
 * mode then go to verification_activity.registeRequestServer. The two agreement links open
 * Main01Activity with a title and a page address.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.MessageBox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注册登录界面
 */
public class registe_activity extends Activity implements URLs
{	
	public static registe_activity instance = null;
	private EditText reg_phone; //输入手机号码
	private ImageView reg_clear;//清空手机号码
	public static Button next_btn;//注册下一步
	
	private String phoneNumber;
	int use_code_login; //表示使用验证码登录
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registe);
		instance = this;
		reg_phone = (EditText) findViewById(R.id.reg_phone);
		next_btn = (Button) findViewById(R.id.reg_next_btn);
		reg_clear = (ImageView) findViewById(R.id.reg_clear);
		TextView back_btn = (TextView) findViewById(R.id.header_back_btn);
		TextView server_protocol = (TextView) findViewById(R.id.server_protocol);
		TextView privacy_protocol = (TextView) findViewById(R.id.privacy_protocol); 
		back_btn.setOnClickListener(btn_click);
		next_btn.setOnClickListener(btn_click);
		reg_clear.setOnClickListener(btn_click);
		privacy_protocol.setOnClickListener(btn_click);
		server_protocol.setOnClickListener(btn_click);
		
		//使用验证码登录时value是5，修改密码时是7
		use_code_login = getIntent().getIntExtra("use_code_login", 6);
		if (use_code_login == 5) 
		{
			TextView tv = (TextView) findViewById(R.id.header_title);
			tv.setText("使用验证码登录");
		}else if (use_code_login == 7) {
			TextView tv = (TextView) findViewById(R.id.header_title);
			tv.setText("修改密码");
		}
		
		
	}
	/**注册事件监听**/
	View.OnClickListener btn_click = new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
				case R.id.header_back_btn://后退
					finish();
					break;
				case R.id.reg_clear: //清除手机号码
					reg_phone.setText("");
					break;
				case R.id.reg_next_btn://下一步
				// CheckPhoneNumber also stores the field text in phoneNumber, so it must run before the
				// request below.
				if (CheckPhoneNumber(reg_phone)) //检查电话号码
				{
					next_btn.setText("请稍后...");
					// verification_activity is built with new rather than started, only to call
					// its request method. Nothing here sets next_btn's text back from "请稍后...".
					verification_activity verify = new verification_activity();
					verify.registeRequestServer(phoneNumber, use_code_login);
				}
					break;
				case R.id.server_protocol://服务协议
					// Both agreement screens go through Main01Activity with flag 1, the title
					// under name and the page address under data.
					Intent intent = new Intent();
					intent.putExtra("name", "服务协议");
					intent.putExtra("flag", 1);
					intent.putExtra("data", "https://service.example/agreement/service.html");
					intent.setClass(getApplicationContext(), Main01Activity.class);
					startActivity(intent);
					break;
				case R.id.privacy_protocol://隐私协议
					Intent intent2 = new Intent();
					intent2.putExtra("name", "隐私协议");
					intent2.putExtra("flag", 1);
					intent2.setClass(getApplicationContext(), Main01Activity.class);
					intent2.putExtra("data", "https://service.example/agreement/privacy.html");
					startActivity(intent2);
					break;
				default:
					break;
			}
			
		}
	};
	/**
	 * 验证电话号码
	 * @param ed
	 * @return
	 */
	private boolean CheckPhoneNumber(EditText ed)
	{
		// Returns false for an empty field, after moving focus to it, or for text that fails the
		// pattern; otherwise it returns true.
		boolean IsValid = true; 
		phoneNumber = ed.getText().toString();
		
		if (phoneNumber.isEmpty()) 
		{
			MessageBox.paintToast(this, "手机号码不能为空");
			ed.setFocusable(true); 
			ed.setFocusableInTouchMode(true); 
			ed.requestFocus(); 
			IsValid = false;
		}else //否则判断手机号码格式是否正确
		{
		            Pattern p = null;
		            Matcher m = null;
		            boolean matched = false;    
		            // Accepts exactly eleven digits starting with 1, where the first alternative
		            // takes 13x through 18x. So "13812345678" matches as 138 plus eight digits,
		            // while "12812345678" or any ten-digit number is rejected.
		            p = Pattern.compile("^((1[3-8][0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$"); // 正则表达式
		            m = p.matcher(phoneNumber);
		            matched = m.matches();
		            if (!matched)
		            {
		            	MessageBox.paintToast(this, "手机号码格式不对");
		            	IsValid = false;
		            }
		}
		
        return IsValid;
	}
	
}
