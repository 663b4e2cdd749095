/*
 * Takes a new password twice, checks that both fields are filled and equal, and then hands it on
 * according to the key extra. Mode 2, the default, posts it as message 5 to the static handler
 * that a caller installs with setHandler. Mode 3 also asks for the old password and calls the
 * change_password endpoint. Any other mode resets the password through verification_activity. The
 * checkbox toggles whether the fields show plain text.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.socket.service.NotifyingSockectService;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.utils.SPUtils;

/**
 * 设置密码界面
 */
public class set_password_activity extends Activity 
{
	private EditText password;         //输入密码
	/**
	 * Looked up only in mode 3 and null otherwise, so each use is guarded by mode == 3.
	 */
	private EditText old_password;     //输入已有密码
	private CheckBox show_password_btn;//显示密码按钮
	private EditText confirm_password; //确认密码
	
	public static Button finish;                //完成按钮
	public static set_password_activity instance = null;
	
	public static String login_invoke_pass;
	/**
	 * mode:2，通过handler把密码返回给调用方
	 *      3，修改密码
	 *      其他，通过短信验证重置密码
	 */
	int mode;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_password);
		instance = this;
		password = (EditText) findViewById(R.id.password);
		confirm_password = (EditText) findViewById(R.id.confirm_password);
		TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		TextView header_title = (TextView) findViewById(R.id.header_title);
		header_title.setText("设置账号密码");
		show_password_btn = (CheckBox) findViewById(R.id.show_password_btn);

		finish = (Button) findViewById(R.id.finish);
		finish.setOnClickListener(btn_click);
		show_password_btn.setOnClickListener(btn_click);
		header_back_btn.setOnClickListener(btn_click);
		// A missing extra defaults to 2, the handler path.
		mode = getIntent().getIntExtra("key", 2);
		if (mode == 3) 
		{
			TableRow old_password_row = (TableRow) findViewById(R.id.show_old_pass);
			old_password_row.setVisibility(View.VISIBLE);//显示修改密码界面
			finish.setText("修改密码");
			
			//新密码标签
			TextView new_pass_text = (TextView) findViewById(R.id.new_pass_text);
			
			//设置编辑框
			old_password = (EditText) findViewById(R.id.old_password);
			new_pass_text.setText("新密码:");
			header_title.setText("修改密码");
		}
	}
	
	/**
	 * 按钮点击事件
	 */
	View.OnClickListener btn_click = new View.OnClickListener() 
	{

		@Override
		public void onClick(View v) {
			switch (v.getId()) 
			{
				case R.id.header_back_btn://后退
					finish();
					break;
				case R.id.finish://完成按钮
					String new_pass = password.getText().toString();
					// editTextSetFousable returns true for an empty field after showing the
					// message and focusing it, so the case stops there. The new password is
					// checked before the confirmation.
					if (editTextSetFousable(password, new_pass, "密码不能为空!")) {
						break;
					}
					String confirm_pass = confirm_password.getText().toString();
					if (editTextSetFousable(confirm_password, confirm_pass, "请输入确认密码!")) {
						break;
					}else //判断两次密码是否一致
					{
						if (!confirm_pass.equals(new_pass)) 
						{
							MessageBox.paintToast(set_password_activity.this, "两次密码不一致!");
						}else 
						{
							// The label is set back only by mode 3's reply handler.
							finish.setText("请稍后...");
							Intent intent = new Intent();
							intent.putExtra("password", new_pass);
							if (mode == 2)  //通过handler返回密码
							{
								// handler must have been installed through setHandler before this
								// screen is used in mode 2.
								Message msg = new Message();
				  				msg.what = 5;
				  				msg.getData().putString("password", new_pass);
				  				handler.sendMessage(msg);
							}else if (mode == 3) //修改密码
							{
								// Reply code 22 means success, and -1 carries an error under
								// "err". The button label is restored first on either reply.
								serverRequest sr = new serverRequest(set_password_activity.this, new Handler() {
									@Override
									public void handleMessage(Message msg) 
									{
										finish.setText("修改密码");
										switch (msg.what) {
										case -1:
											String err = msg.getData().getString("err");
											MessageBox.paintToast(set_password_activity.this, err);
											break;
										case 22:
											MessageBox.paintToast(set_password_activity.this, "修改成功,请重新登录");
											// After a password change, the settings and main tab
											// screens are closed and the socket service stopped, as at
											// logout. The user returns to login with both auto-login
											// paths turned off.
											stopService(new Intent(set_password_activity.this, NotifyingSockectService.class));
											app_setting_activity.instance.finish();
											MainTabActivity.instance.finish();
											
											Intent intent = new Intent();
											intent.putExtra("auto_login", false);
											SPUtils.put(set_password_activity.this, "微信自动登陆", false);
											intent.setClass(getApplicationContext(), LoginActivity.class);
											startActivity(intent);
											finish();
											break;
										}
									}
								});
								// Arguments in order: the old password, then the confirmation,
								// which equals new_pass at this point.
								sr.setRequestArgs(new String[]{old_password.getText().toString(), confirm_pass});
								sr.startRequestServer("https://service.example/api/user/change_password", 22);
							}else 
							{
								System.err.println("开始请求短信重置密码服务器...");
								verification_activity verification = new verification_activity();
								// The static instance is pointed at this activity, and the
								// password field is set, before ResetPassword is called.
								verification_activity.instance = set_password_activity.this ;
								verification.password = new_pass;
								verification.ResetPassword();
							}
						}
					}
					break;
				case R.id.show_password_btn:
					// Checked shows plain text, unchecked masks it again; the old password field
					// exists only in mode 3, hence the guard.
					if (show_password_btn.isChecked()) 
					{
						password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						confirm_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						if (mode == 3) 
						{
							old_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance()); //显示已有密码
						}
					}else 
					{
						if (mode == 3) 
						{
							old_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
						}
						password.setTransformationMethod(PasswordTransformationMethod.getInstance());
						confirm_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
					break;
			}
		}
	};
	
	/**
	 * 空处理
	 * @param ed
	 * @param value
	 * @param errInfo
	 * @return
	 */
	private boolean editTextSetFousable(EditText ed, String value, String errInfo)
	{
		// Despite the name, true means the value is empty, and the caller treats true as a signal
		// to stop.
		boolean IsNull = true;
		 if (value.isEmpty()) 
		 {
			MessageBox.paintToast(this, errInfo);
			ed.setFocusable(true);
			ed.setFocusableInTouchMode(true);
			ed.requestFocus();
		}else 
		{
			IsNull = false;
		}
		
		return IsNull;
	}
	
	/**
	 * Shared across instances; callers set it through setHandler and only mode 2 uses it.
	 */
	public static Handler handler;
	public static void setHandler(Handler handler) 
	{
		set_password_activity.handler = handler;
	}
}
