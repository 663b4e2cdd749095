/*
 * Entry activity that logs in with an account and password, checks for a newer version, and
 * publishes the results through static fields that other screens read. The RequestServer callbacks
 * only pack each reply into a Message, so all parsing and UI work happens in mHandler. There, what
 * -1 restores the button, 1 stores the login reply and opens MainTabActivity, and 2 fills
 * update_info.
 */
package com.meltavex.qixunproject.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.utils.SPUtils;
import com.meltavex.qixunproject.utils.SystemUtil;

import org.json.JSONObject;

/**
 * 登录界面(程序入口)
 */
public class LoginActivity extends Activity implements URLs {

	/**
	 * Set in onCreate and never cleared here, so static code such as bufferData can reach this
	 * activity's context after login.
	 */
	public static Activity instance = null; // 本类的句柄
	/**
	 * 用户所在的企业: 0 id, 1 short_name, 2 authentication, 3 join_status("1"已加入, "2"申请中, "3"未加入),
	 * 4 web_site, 5 qr_code_url, 6 icon_url
	 */
	public static String[] community1;
	public static String user_id; // 用户id
	public static String card_html_url; // 我的名片页面
	public static String[] socketPORT; // 推送服务器 {ip, port}
	public static String[] update_info; // 新版本 {version_title, version_info, version_num, download_url}
	/**
	 * 最近一次登录的返回数据(密码登录或验证码登录), bufferData 从中取出用户信息
	 */
	static String loginData;

	private EditText login_phone; // 账号
	private EditText login_password; // 密码
	private Button login_btn; // 登录按钮
	/**
	 * Created with the activity on the main thread, so messages sent from any thread are handled
	 * on the UI thread.
	 */
	private mHandler handler = new mHandler(); // 处理网络请求结果

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		instance = this;
		login_phone = (EditText) findViewById(R.id.login_phone);
		login_password = (EditText) findViewById(R.id.login_password);
		login_btn = (Button) findViewById(R.id.login_btn);
		TextView tv_login_problem = (TextView) findViewById(R.id.tv_login_problem);
		TextView login_registe_btn = (TextView) findViewById(R.id.login_registe_btn);
		login_btn.setOnClickListener(btn_click);
		tv_login_problem.setOnClickListener(btn_click);
		login_registe_btn.setOnClickListener(btn_click);

		// Prefills the last saved account. The saved password is filled in only when auto login
		// applies.
		String account = (String) SPUtils.get(this, "account", "");
		login_phone.setText(account);
		// Runs on every start, before any auto login, so the result can reach update_info
		// independently of the login reply.
		CheckUpdata();
		// 退出登录和修改密码后带 auto_login=false 进来, 同时关掉自动登录
		boolean auto_login = getIntent().getBooleanExtra("auto_login", true)
				&& (Boolean) SPUtils.get(this, "微信自动登陆", false);
		// Auto login needs both that the intent doesn't say false and the saved flag, which only a
		// successful login sets to true here.
		if (auto_login) {
			login_password.setText((String) SPUtils.get(this, "password", ""));
			Login();
		}
	}

	View.OnClickListener btn_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.login_btn: // 登录
				Login();
				break;
			case R.id.tv_login_problem: // 登录遇到问题
				new AlertDialog.Builder(LoginActivity.this).setTitle("登录遇到问题?")
						.setItems(new String[] { "忘记密码", "验证码登录", "验证码修改密码" },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										// Item 0 opens the reset screen. Otherwise, item 1 sets
										// is_reg to 0 with code 5, and item 2 sets is_reg to 1
										// with code 7, both before the screen starts.
										if (which == 0) {
											intent.setClass(getApplicationContext(), Reset_Password_activity.class);
										} else {
											// 5 验证码登录; 7 校验验证码后到设置密码界面(key 1)
											verification_activity.is_reg = which == 1 ? "0" : "1";
											intent.setClass(getApplicationContext(), registe_activity.class);
											intent.putExtra("use_code_login", which == 1 ? 5 : 7);
										}
										startActivity(intent);
									}
								}).show();
				break;
			case R.id.login_registe_btn: // 注册
				// Plain registration sets is_reg back to 0, since an earlier dialog choice may
				// have left it at 1.
				verification_activity.is_reg = "0";
				intent.setClass(getApplicationContext(), registe_activity.class);
				startActivity(intent);
				break;
			}
		}
	};

	/**
	 * 账号密码登录
	 */
	private void Login() {
		// Made final because despatch copies them into the success message. Only the account is
		// trimmed; the password is sent exactly as typed.
		final String account = login_phone.getText().toString().trim();
		final String password = login_password.getText().toString();
		if (account.isEmpty()) {
			MessageBox.paintToast(this, "账号不能为空");
			login_phone.requestFocus();
			return;
		}
		if (password.isEmpty()) {
			MessageBox.paintToast(this, "密码不能为空");
			login_password.requestFocus();
			return;
		}
		// Disabled until a reply arrives so repeated taps can't start parallel logins. Only the
		// failure case turns it back on, since success closes the activity.
		login_btn.setEnabled(false);
		login_btn.setText("登录中,请稍后...");
		RequestServer rs = new RequestServer(new IHttpURLs() {

			@Override
			public void handleErrorInfo(String err) {
				Message msg = new Message();
				msg.getData().putString("err", err);
				msg.what = -1;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object obj) {
				Message msg = new Message();
				msg.getData().putString("key", (String) obj);
				msg.getData().putString("account", account);
				msg.getData().putString("password", password);
				msg.what = 1;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object obj, Object obj1) {
			}

			@Override
			public void despatch(Object obj, Object obj1, Object obj2) {
			}
		}, this, "https://api.example/api/login", 1);
		// The device identifier is sent both raw and as its MD5. The version code gets 00 appended
		// as text, so 12 becomes 1200.
		String imei = SystemUtil.getIMEI(this);
		rs.requestLogin(imei, SystemUtil.getMD5(imei), account, password,
				SystemUtil.GetPhoneModel(), "3", SystemUtil.GetAppVersionCode(this) + "00");
	}

	/**
	 * 检查新版本: 服务器的版本号比本机新时填入 update_info, 主界面打开时提示更新
	 */
	private void CheckUpdata() {
		RequestServer rs = new RequestServer(new IHttpURLs() {

			@Override
			public void handleErrorInfo(String err) {
				System.err.println("检查新版本出错:" + err);
			}

			@Override
			public void despatch(Object obj) {
				Message msg = new Message();
				msg.getData().putString("key", (String) obj);
				msg.what = 2;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object obj, Object obj1) {
			}

			@Override
			public void despatch(Object obj, Object obj1, Object obj2) {
			}
		}, this, "https://service.example/api/client_version/get_latest_apk", 1);
		rs.requestCheckVersion(SystemUtil.GetAppVersionCode(this));
	}

	/**
	 * 登录成功后准备主界面的数据: 从登录返回的数据取出用户信息, 预先加载个人资料和名片夹
	 */
	public static void bufferData() {
		try {
			JSONObject json = new JSONObject(loginData);
			user_id = json.optString("user_id");
			card_html_url = json.optString("card_html_url");
			JSONObject community = json.optJSONObject("community");
			// Always seven slots. With no community object only slot 3 is set, to 3 (not joined),
			// and the rest stay null.
			community1 = new String[7];
			community1[3] = "3";
			if (community != null) {
				community1[0] = community.optString("id");
				community1[1] = community.optString("short_name");
				community1[2] = community.optString("authentication");
				community1[3] = community.optString("join_status", "3");
				community1[4] = community.optString("web_site");
				community1[5] = community.optString("qr_code_url");
				community1[6] = community.optString("icon_url");
			}
			JSONObject socket = json.optJSONObject("socket");
			if (socket != null) {
				// socketPORT is replaced only when the reply has a socket object; otherwise it
				// keeps the value from an earlier login.
				socketPORT = new String[] { socket.optString("ip"), socket.optString("port") };
			}
		} catch (Exception e) {
			// A parse failure is only logged. The preloads below still run, and fields assigned
			// before the failure keep their new values.
			System.err.println("解析登录数据出错!");
		}
		// 个人资料(不提示错误)
		person_info_activity person_info = new person_info_activity();
		// The preloads run with error messages turned off, so a failed preload shows nothing to
		// the user.
		person_info.showError = false;
		person_info.startRequestServer();
		// 名片夹第一页, 结果通过 "main_tab2" 广播交给名片夹
		main_tab2_activity.mContext = instance.getApplicationContext();
		main_tab2_activity.showErrorMsg = false;
		new main_tab2_activity().startRequestServer("https://cards.example/api/card", 1, "0", "20");
	}

	/**
	 * 处理网络请求结果
	 */
	@SuppressLint("HandlerLeak")
	private class mHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1: // 登录失败
				login_btn.setEnabled(true);
				login_btn.setText("登录");
				MessageBox.paintToast(LoginActivity.this, msg.getData().getString("err"));
				break;
			case 1: // 登录成功
				loginData = msg.getData().getString("key");
				try {
					// Constant.hash is taken from the reply; without a hash key it becomes an
					// empty string.
					Constant.hash = new JSONObject(loginData).optString("hash");
				} catch (Exception e) {
					System.err.println("解析登录数据出错!");
				}
				SPUtils.put(LoginActivity.this, "account", msg.getData().getString("account"));
				SPUtils.put(LoginActivity.this, "password", msg.getData().getString("password"));
				// Saving these only after success is what lets onCreate log in automatically next
				// time.
				SPUtils.put(LoginActivity.this, "微信自动登陆", true);
				bufferData();
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, MainTabActivity.class);
				startActivity(intent);
				finish();
				break;
			case 2: // 新版本
				try {
					// getJSONObject throws if data is missing, and parseInt throws on a
					// non-numeric version_num. Either way control reaches the catch and
					// update_info is left unchanged.
					JSONObject json = new JSONObject(msg.getData().getString("key")).getJSONObject("data");
					String[] info = new String[] { json.optString("version_title"), json.optString("version_info"),
							json.optString("version_num"), json.optString("download_url") };
					// update_info keeps the info only when the server number is larger and is set
					// to null otherwise; for example, local 5 with server 6 keeps it, and server 5
					// clears it.
					update_info = SystemUtil.getVersionCode(LoginActivity.this) < Integer.parseInt(info[2]) ? info : null;
				} catch (Exception e) {
					System.err.println("解析新版本数据出错!");
				}
				break;
			}
		}
	}
}
