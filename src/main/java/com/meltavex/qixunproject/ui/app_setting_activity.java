/*
 * Settings screen that routes every row through one click listener, which opens another screen,
 * shows a share dialog, or asks for confirmation before logging out or clearing cached data. A
 * show-card choice is kept in a private preference file and mirrored in the static is_open.
 * onCreate reads that choice, and each return from the image-grid screen flips the label, the
 * preference and the flag together. LogOutDialog runs the confirmed action chosen by its flag: 1
 * logs out and ends the process, 2 deletes one cached file. The static instance holds the most
 * recently created screen.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.socket.service.NotifyingSockectService;
import com.meltavex.qixunproject.utils.SPUtils;
import com.meltavex.qixunproject.view.DpShareDialog;

import java.io.File;
import java.util.Set;

public class app_setting_activity extends Activity {

	/**
	 * Used both as the preference file name and, through the same literal, as the key inside that
	 * file.
	 */
	private String IS_SHOW_CARD = "is_show_card";
	private SharedPreferences sp = null;
	private TextView start_show_card;
	public static boolean is_open;
	/**
	 * Holds the value read in onCreate; later flips update is_open and the file but never this
	 * field.
	 */
	public static boolean stored_show_card;
	public static int i = 0;
	public static app_setting_activity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_setting_activity);
		instance = this;
		TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		TextView header_title = (TextView) findViewById(R.id.header_title);
		TextView log_out = (TextView) findViewById(R.id.log_out);
		TextView clear_cache = (TextView) findViewById(R.id.clear_cache);
		start_show_card = (TextView) findViewById(R.id.start_show_card);
		TextView about_us = (TextView) findViewById(R.id.about_us);
		TextView set_privacy = (TextView) findViewById(R.id.set_privacy);
		TextView change_pass = (TextView) findViewById(R.id.change_pass);
		TextView  app_seting_share_btn = (TextView) findViewById(R.id.app_seting_share_btn);
		              app_seting_share_btn.setOnClickListener(btn_click);
		header_title.setText("设置");
	
		change_pass.setOnClickListener(btn_click);
		log_out.setOnClickListener(btn_click);
		clear_cache.setOnClickListener(btn_click);
		header_back_btn.setOnClickListener(btn_click);
		start_show_card.setOnClickListener(btn_click);
		set_privacy.setOnClickListener(btn_click);
		about_us.setOnClickListener(btn_click);

		// Only a stored true changes the label here; a stored false leaves
		// the layout text as it is and does not reset the static is_open.
		sp = this.getSharedPreferences(IS_SHOW_CARD, MODE_PRIVATE);
		stored_show_card = sp.getBoolean("is_show_card", false);
		if (stored_show_card) {

			start_show_card.setText("是");
			is_open = true;
		}

	}

	/**
	 * Runs when the ImageGridActivity opened from the start_show_card row closes, the only screen
	 * this one opens for a result. Each such return flips the choice: the label,
	 * the stored preference and is_open change together, and commit() writes synchronously.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		SharedPreferences.Editor edit = sp.edit();

		if (!is_open) {
			start_show_card.setText("是");

			edit.putBoolean("is_show_card", true);
			edit.commit();

			is_open = true;
		} else {
			start_show_card.setText("否");
			edit.putBoolean("is_show_card", false);
			edit.commit();

			is_open = false;
		}

	}

	View.OnClickListener btn_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.header_back_btn:

				finish();
				break;

			case R.id.change_pass:// 修改密码

				Intent passwordIntent = new Intent();
				passwordIntent.putExtra("key", 3);
				passwordIntent.setClass(getApplicationContext(),
						set_password_activity.class);
				startActivity(passwordIntent);
				break;

			case R.id.set_privacy:

				Intent privacyIntent = new Intent();
				privacyIntent.setClass(getApplicationContext(),
						AppPrivacyActivity.class);
				startActivity(privacyIntent);
				break;

			case R.id.about_us:
				Intent aboutIntent = new Intent();
				aboutIntent.setClass(getApplicationContext(),
						about_us_activity.class);
				startActivity(aboutIntent);
				break;

			case R.id.clear_cache:

				LogOutDialog("确定清除数据吗?", 2);
				break;

			case R.id.log_out:

				LogOutDialog("确定退出登陆吗?", 1);
				break;

			case R.id.app_seting_share_btn:// 分享按钮

				// The share dialog's content comes from these static fields, so they are set
				// before the dialog is created and shown, and they stay assigned after this click.
				DpShareDialog.image = "http://card.company.example/img/logo.jpg";
				DpShareDialog.defaultTitleUrl = "http://card.company.example/dl";

				DpShareDialog.defaultText = "增加企业曝光率，展现企业价值，打造品牌口碑，使企业营销更便捷，更简单。";

				DpShareDialog.defaultTitle = "微企信-电子名片及移动营销平台";
				DpShareDialog dsd = new DpShareDialog(app_setting_activity.this);
				dsd.show();

				break;
			// The extra marks the launch as coming from this screen. The yes/no switch is not made
			// in this handler; it happens in onActivityResult when that screen closes.
			case R.id.start_show_card:

				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						ImageGridActivity.class);
				intent.putExtra("app_setting_activity", true);
				startActivityForResult(intent, 0);
				break;

			default:
				break;
			}

		}
	};

	/**
	 * 
	 * @param msg
	 *            提示的信息
	 * @param flag
	 *            标记，退出登录机清除缓存
	 */
	private void LogOutDialog(String msg, final int flag) {

		// The action sits on the negative button, labelled as confirm, while the positive button
		// cancels with a null listener that just closes the dialog, so nothing runs until the user
		// confirms.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setIcon(android.R.drawable.ic_dialog_alert);

		dialog.setTitle("系统提示:");
		dialog.setMessage(msg);
		dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (flag) {
				case 1:

					// The logout request gets a plain Handler with no message handling, so no
					// reply is acted on here, and the steps that follow do not wait for it.
					serverRequest rs = new serverRequest(app_setting_activity.this, new Handler());
					rs.startRequestServer(
							"https://api.company.example/api/logout", 16);

					// Both stopping the socket service and starting the login screen go through
					// MainTabActivity.instance, so that activity must still exist when this runs.
					Intent intentServer = new Intent(
							MainTabActivity.instance,
							NotifyingSockectService.class);
					stopService(intentServer);

					// 主动清除用户信息
					Intent intent = new Intent();
					// Sent to the login screen together with clearing the WeChat auto-login
					// preference.
					intent.putExtra("auto_login", false);// auto_login
					SPUtils.put(app_setting_activity.this, "微信自动登陆", false);
					JPushInterface.setAlias(getApplicationContext(), "",
							new TagAliasCallback() {

								@Override
								public void gotResult(int responseCode, String alias,
										Set<String> tags) {

								}
							});
					intent.setClass(MainTabActivity.instance,
							LoginActivity.class);
					MainTabActivity.instance.startActivity(intent);
					MainTabActivity.instance.finish();
					// Finishing the main tab activity and then calling System.exit(0) ends the
					// whole process, so statics such as is_open and instance start fresh on the
					// next launch while the stored preference remains.
					System.exit(0);
					break;
				case 2:
					System.err.println("到清除缓存");
					// Only this one file in the app's files directory is removed, and the three
					// toasts report whether it was deleted, failed to delete or was absent.
					File file = new File(getFilesDir() + "/quxunInfo.dat");
					if (file.exists()) {

						if (file.delete()) {
							Toast.makeText(getApplicationContext(),
									"清除成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									"清除失败", Toast.LENGTH_SHORT).show();
						}
					} else {

						Toast.makeText(getApplicationContext(),
								"没有缓存", Toast.LENGTH_SHORT).show();
					}

					break;

				default:
					break;
				}

			}

		});
		dialog.setPositiveButton("取消", null);
		dialog.show();

	}
}
