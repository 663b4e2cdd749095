/*
 * Runs the four-box SMS code screen and also sends the code, login and reset requests for other
 * screens from instances that never ran onCreate. registeRequestServer stores the phone and the
 * code's purpose in statics and asks for a code; on success mHandler opens this screen, whose
 * onCreate copies those statics into fields. The text watcher moves focus forward and builds
 * verify_code, and the next button sends either a code login or a code check. startRequestServer
 * maps a flag from 1 to 5 to one RequestServer call, and the callback reports back through
 * mHandler with msg.what equal to the flag, or -1 on error.
 */
package com.meltavex.qixunproject.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.utils.SystemUtil;

import org.json.JSONObject;

/**
 * 填写短信验证码的界面
 */
public class verification_activity extends Activity implements URLs {

	/**
	 * These statics carry the phone and purpose from the instance that requested the code to the
	 * screen instance created afterwards.
	 */
	private static String static_phone = "13800000000"; // 屏幕显示的电话号
	private static int static_use_code_login; // 验证码登陆还是重置密码

	private TextView seconds; // 显示获取验证码的时间
	private Button ver_next_btn; // 验证下一步按钮
	private EditText edits[]; // 4个EditText
	/**
	 * Index of the box that gets focus after the next single character. The next_index <= 3 check
	 * keeps it inside the four boxes.
	 */
	private int next_index = 1; // 当输入长度为1的时候,改变焦点
	/**
	 * Reset to 0 by each single-character entry and set to 2 by any other text change; the key
	 * listener acts when it reaches 4.
	 */
	private int del_count; // 当输入为空的时候,点击删除按钮,警告用户输入删除
	/**
	 * Written only by UpdateAllEdit, and only when all four boxes hold a character.
	 */
	public static String verify_code; // 验证码

	public static String is_reg = "0"; // 为"0"时是注册,否则是重置密码

	/**
	 * Created with this object, so it delivers on the looper of the thread that constructs the
	 * instance; request callbacks pass their results through it.
	 */
	private mHandler handler = new mHandler(); // 处理网络请求结果

	/**
	 * Set only in onCreate; false on an instance used just to send requests, whose views were
	 * never looked up.
	 */
	private boolean is_created = false; // 界面是否已经创建

	private int use_code_login; // 为5时表示验证码登录

	public String password = ""; // 重置密码时设置的新密码

	private String phone = "13800000000"; // 手机号

	/**
	 * Set in onCreate; mHandler uses it as the context for toasts and navigation.
	 */
	public static Activity instance = null; // 本类的句柄

	/**
	 * 焦点事件
	 */
	TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// 输入长度为一的时候,光标往后移位.
			if (s.length() == 1 && next_index <= 3) {
				// Example: with next_index 1, typing 7 into the first box focuses edits[1] and
				// raises next_index to 2; once next_index is 4, input no longer moves focus.
				edits[next_index].setFocusable(true);
				edits[next_index].setFocusableInTouchMode(true);
				edits[next_index].requestFocus();
				next_index++;
				del_count = 0;
			} else {
				// 当输入为空的键盘删除按钮的计数器
				del_count = 2;
			}
			// 如果验证码全部输入完毕,把高亮的next按钮激活.
			if (UpdateAllEdit()) {
				// UpdateAllEdit returns true while any box is empty, so the first drawable marks
				// an incomplete code and the second a complete one.
				ver_next_btn.setBackgroundResource(R.drawable.btn_noenter);
			} else {
				ver_next_btn.setBackgroundResource(R.drawable.login_bt_bg);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	// 按钮点击事件监听器
	View.OnClickListener btn_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.header_back_btn:
				finish();
				break;
			case R.id.ver_next_btn:
				// 只有有正确的验证码才能进行服务器请求
				if (!UpdateAllEdit()) {
					/**
					 * 为了判断需要什么类型的网络请求 用到的一个int型数. 验证码登陆的时候它为5,如果不为5,就是校验验证码
					 */

					if (use_code_login == 5) { // 验证码登陆
						// The UpdateAllEdit call above has just refreshed verify_code, so the
						// request sends the four characters currently shown.
						startRequestServer(
								"https://api.example/api/login/phone_code_login",
								phone, 3, verify_code);
					} else { // 校验验证码
						startRequestServer(
								"https://api.example/api/common/verify_code", phone,
								2, verify_code);
					}
				}
				break;
			// 重新获取验证码
			case R.id.seconds:
				// 重新获取验证码的同时，重新发送网络请求。
				startRequestServer("https://api.example/api/common/get_verify_code",
						phone, 4, "");
				// 一秒刷新一次的倒计时
				again_get_verify_code();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 键盘删除按钮监听器
	 */
	View.OnKeyListener keyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			// The key events are not filtered by action, so every event for this key adds to
			// del_count.
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				del_count++;
				if (del_count == 4) { // 当输入删除次数为4次的时候
					// Focus moves back to the box before the focused one, clamped at the first.
					// next_index = i + 1 so the next character advances focus from there.
					for (int i = 0; i < edits.length; i++) {
						// 先找出焦点在哪个输入框中
						if (edits[i].isFocused()) {
							// Example: with focus in the third box (i = 2), focus moves to the
							// second box and next_index becomes 2.
							i--; // 删除的是哪个输入框中的字符,那么焦点就在后一个上面,所以最后把焦点重新赋给删除的那个位置上
							if (i <= 0) {
								i = 0; // 正常情况下没有溢出,但为预防特殊情况.
							}
							// 需要删除的是原焦点的前一个位置
							edits[i].setFocusable(true);
							edits[i].setFocusableInTouchMode(true);
							edits[i].requestFocus();
							del_count = 0;
							next_index = i + 1;
							break;
						}
					}
				}
			}
			// Returning false lets the EditText handle the key as well, so the delete still takes
			// effect.
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification);
		instance = this;
		is_created = true;
		seconds = (TextView) findViewById(R.id.seconds);
		TextView mHeadTextView = (TextView) findViewById(R.id.header_title);
		mHeadTextView.setText("填写验证码");

		initView();

		// The statics were set by registeRequestServer on the instance that asked for the code.
		use_code_login = static_use_code_login;
		phone = static_phone;

		// 显示验证码的发送号码
		if (!phone.isEmpty()) {
			showPhoneHint(phone);
		} else {
			showPhoneHint("未知错误...");
		}

		// 5 marks a code login; any other value means the code is only checked.
		if (use_code_login == 5)
			ver_next_btn.setText("验证码登录");

		// 一秒刷新一次的倒计时
		again_get_verify_code();
	}

	/**
	 * 倒计时
	 */
	private void again_get_verify_code() {
		// The label stays unclickable until the countdown ends.
		seconds.setClickable(false);
		seconds.setTextColor(getResources().getColor(R.color.huise));

		new Thread(new Runnable() {

			int i = 60;

			@Override
			public void run() {

				// The post-decrement makes the first label read 59, and the last pass posts with i
				// at 0. The posted Runnable reads i when it runs, not when it is posted.
				while (i-- > 0) {

					seconds.post(new Runnable() {

						@Override
						public void run() {

							seconds.setText("重新获取验证码(" + i + "s)");

							// At 0 the label turns black and gets btn_click again, which makes it
							// clickable and lets the user request a new code.
							if (i == 0) {
								seconds.setText("重新获取验证码");
								seconds.setTextColor(Color.BLACK);
								seconds.setOnClickListener(btn_click);
							}

						}
					});

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		}).start();
	}

	/**
	 * 将数据显示在布局文件中,如果你有一定Html基础直接看.
	 * 
	 * @param phone
	 *            通过上一个界面看传来的引用
	 */
	private void showPhoneHint(String phone) {
		// 验证码已发送到手机:
		String hintText = "验证码已发送到手机: ";
		// Html.fromHtml turns these font and h3 tags into a grey hint followed by a larger black
		// phone number.
		String color_str_phone = "<font color='#000000'>";
		String color_str_hint = "<font color='#aaaaaa'>";
		// 灰色字体加粗小字体
		hintText = color_str_hint + hintText + "</font>" + "<h3>"
				+ color_str_phone + "+86\t" + phone + "</font>"
				+ "</h3>";

		TextView ver_phone = (TextView) findViewById(R.id.ver_phone);
		ver_phone.setText(Html.fromHtml(hintText));
	}

	/**
	 * 请求发送验证码
	 * 
	 * @param phone
	 *            手机号
	 * @param use_code_login
	 *            验证码的用途
	 */
	public void registeRequestServer(String phone, int use_code_login) {
		// Stored statically so that the screen opened by mHandler's case 1 can read them in
		// onCreate.
		static_use_code_login = use_code_login;
		static_phone = phone;
		startRequestServer("https://api.example/api/common/get_verify_code",
				static_phone, 1, "");
	}

	/**
	 * 重置密码
	 */
	public void ResetPassword() {
		// Sends the password field as the new password, together with the code from the
		// verification step.
		startRequestServer("https://api.example/api/password/reset", static_phone, 5, verify_code);
	}

	/**
	 * 新增数据_网络请求
	 * 
	 * @param url
	 *            网址
	 * @param flag
	 *            代号: (1.获取验证码 2.校验验证码 3.验证码登录 4.重新获取验证码 5.重置密码)
	 * @param verify_code
	 *            验证码
	 */
	public void startRequestServer(String url, String mobile_phone,
			final int flag, final String verify_code) {

		// is_created is true only after onCreate, and the views exist only then. An instance used
		// just to send requests must not touch them.
		if (is_created) {
			// Re-enabled by mHandler once any result or error arrives.
			ver_next_btn.setEnabled(false);
		}
		// Errors reach the handler as what -1 with the text under "err"; successes send what equal
		// to the flag, and only flags 2 and 3 parse the response body first.
		RequestServer rs = new RequestServer(new IHttpURLs() {

			@Override
			public void handleErrorInfo(String err_info) { // 处理错误信息

				Message msg = new Message();
				msg.getData().putString("err", err_info);
				msg.what = -1;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object result) { // 处理返回结果

				// 获取验证码, 重新获取验证码
				if (flag == 1 || flag == 4) {

					handler.sendEmptyMessage(flag);

					// 登陆, 校验验证码
				} else if (flag == 3 || flag == 2) {
					decodeJSON((String) result);
					handler.sendEmptyMessage(flag);
					// 重置密码成功, 请登录
				} else if (flag == 5) {

					handler.sendEmptyMessage(flag);
				}
			}

			@Override
			public void despatch(Object obj, Object obj1, Object obj2) {
				// 这里是带多参数的返回结果

			}

			@Override
			public void despatch(Object obj, Object obj1) {
				
			}

		}, verification_activity.this, url, 1);

		// The final else covers flag 3 and any flag not listed here.
		if (flag == 1 || flag == 4) { // 获取验证码, 重新获取验证码
			rs.is_reg = true;
			rs.requestSmsCode(mobile_phone);
		} else if (flag == 2) { // 校验验证码
			ver_next_btn.setText("请稍后...");
			rs.requestCheckSmsCode(mobile_phone, verify_code);
		} else if (flag == 5) { // 重置密码
			rs.requestResetPassword(mobile_phone, verify_code, password + "");
		} else { // 登陆
			if (is_created) {
				ver_next_btn.setText("登录中,请稍后...");
			}
			rs.login_type = "mobile_phone";
			rs.password_type = "verify_code";
			String imei = SystemUtil.getIMEI(instance);
			String MD5ED_IMEI = SystemUtil.getMD5(imei);
			String phoneModel = SystemUtil.GetPhoneModel();
			// The version code gets "00" appended as a string, so version code 12 is sent as
			// "1200".
			String verString = SystemUtil.GetAppVersionCode(instance) + "00";
			rs.requestLogin(imei, MD5ED_IMEI, mobile_phone, verify_code,
					phoneModel, "3", verString);
		}

	}

	/**
	 * JSON数据解析_验证码短信
	 * 
	 * @param data
	 *            服务器返回的JSON数据
	 */
	private void decodeJSON(String data) {
		System.err.println("子线程开始解析验证短信验证码JSON数据");
		try {
			// optString returns a default instead of throwing when hash is absent; the whole body
			// is kept for LoginActivity, and a parse failure is only logged.
			JSONObject jsonObject = new JSONObject(data);
			Constant.hash = jsonObject.optString("hash");
			LoginActivity.loginData = data;
			System.err.println("hash=:" + Constant.hash);
		} catch (Exception e) {
			System.err.println("解析JSON数据出错!");
		}
	}

	/**
	 * 查找控件
	 */
	private void initView() {
		// 0.下一步按钮
		ver_next_btn = (Button) findViewById(R.id.ver_next_btn);
		ver_next_btn.setOnClickListener(btn_click);

		TextView back_btn = (TextView) findViewById(R.id.header_back_btn);
		back_btn.setOnClickListener(btn_click);

		// 2.验证码输入框
		final int edits_length = 4;
		// The order of the IDs fixes the box indexes that next_index and the key listener rely on.
		int[] ed_arr = new int[edits_length];
		ed_arr[0] = R.id.ed_num1;
		ed_arr[1] = R.id.ed_num2;
		ed_arr[2] = R.id.ed_num3;
		ed_arr[3] = R.id.ed_num4;

		// 3.创建输入框的个数和ID数相同的数组
		edits = new EditText[edits_length];
		for (int i = 0; i < edits.length; i++) {
			edits[i] = (EditText) findViewById(ed_arr[i]);
			edits[i].addTextChangedListener(mTextWatcher);
			edits[i].setOnKeyListener(keyListener);
		}
	}

	/**
	 * 检查验证码输入框是否为空,
	 * 
	 * @return boolean 有输入框为空时返回true
	 */
	private boolean UpdateAllEdit() {
		// 创建一个字符数组保存验证码

		char tempChar[] = new char[edits.length];
		// Returns at the first empty box and leaves verify_code unchanged; otherwise it joins the
		// first character of each box, so boxes 1, 2, 3, 4 give "1234".
		for (int i = 0; i < edits.length; i++) {
			if (edits[i].getText().toString().isEmpty()) {
				return true;
			}

			tempChar[i] = edits[i].getText().toString().toCharArray()[0];
		}
		verify_code = String.valueOf(tempChar);
		return false;
	}

	/**
	 * 验证码登陆
	 */
	public void RequestVerifyCodeLogin() {
		// Uses the static phone, so it also works on an instance that never ran onCreate.
		startRequestServer("https://api.example/api/login/phone_code_login",
				static_phone, 3, verify_code);
	}

	/**
	 * 显示新增数据的handler
	 */
	@SuppressLint("HandlerLeak")
	private class mHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Every message first re-enables the button and restores its label, whatever the
			// outcome.
			if (is_created) {
				ver_next_btn.setEnabled(true);
			}

			if (use_code_login == 5 && is_created) {
				ver_next_btn.setText("验证码登录");
			} else {
				if (is_created) {
					ver_next_btn.setText("下一步");
				}
			}
			// 处理bundle里面的错误信息
			Intent verification_intent = new Intent();
			switch (msg.what) {
			case -1: // 错误
				String err = msg.getData().getString("err");
				// Without a shown screen, the error goes to registe_activity and resets its button
				// label; a failed password reset goes to the set-password screen (instance) and
				// resets its button label.
				if (is_created) {
					MessageBox.paintToast(instance, err);
				} else if (!password.isEmpty()) {
					MessageBox.paintToast(instance, err);
					set_password_activity.finish.setText("完成");
				} else {
					MessageBox.paintToast(registe_activity.instance, err);
					registe_activity.next_btn.setText("下一步");
				}
				break;
			// This runs on the instance that sent the first request. It opens a fresh screen and
			// closes registe_activity, whose instance must therefore be set.
			case 1: // 验证码已发送, 进入验证码界面
				System.err.println("验证码已发送!");
				Toast.makeText(registe_activity.instance, "验证码已发送",
						Toast.LENGTH_SHORT).show();
				verification_intent.setClass(registe_activity.instance,
						verification_activity.class);
				registe_activity.instance.startActivity(verification_intent);
				registe_activity.instance.finish();
				break;
			// Reached after the server accepts the code; this screen then closes.
			case 2:
				// 根据is_reg判断跳转到设置密码或者填写资料界面
				Intent intent = new Intent();
				if (is_reg.equals("0")) {
					intent.setClass(getApplicationContext(),
							write_data_activity.class);
				} else {
					intent.setClass(getApplicationContext(),
							set_password_activity.class);
					intent.putExtra("key", 1);
				}
				startActivity(intent);
				finish();
				break;

			// Closes the screen that instance points to, then this one, then the login screen,
			// before MainTabActivity takes over.
			case 3: // 登陆成功
				LoginActivity.bufferData();
				MessageBox.paintToast(instance, "登录成功!");
				Intent loginIntent = new Intent();
				loginIntent.setClass(instance, MainTabActivity.class);
				instance.startActivity(loginIntent);
				instance.finish();
				instance = verification_activity.this;
				instance.finish();
				LoginActivity.instance.finish();
				break;
			case 4: // Toast显示重新发送验证码
				Toast.makeText(verification_activity.this, "验证码已发送",
						Toast.LENGTH_SHORT).show();
				break;
			// Closes the screen held in instance and then this object.
			case 5: // 重置密码成功
				System.err.println("重置密码成功!");
				MessageBox.paintToast(instance, "成功,请登录!");
				instance.finish();
				finish();
				break;
			default:
				break;
			}
		}
	}
}
