/*
 * Shows the "my enterprise" screen, choosing a layout from the shared LoginActivity.community1
 * array (index 3 is the join status, index 1 the short name). Status 1 shows the enterprise
 * details layout with only a back button. Any other state shows the open/apply layout, where
 * ClickButtonType decides what both buttons do. Cancelling an application sends a serverRequest
 * with code 21, which myHandler answers by resetting the UI and the shared status. onRestart
 * switches to the "applied" state when other code has set isRun_onRestart.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.common.serverRequest;

public class main_tab4_activity extends Activity {
	// 选项卡定义
	private TextView tab4_text;
	TextView open_enterprise;
	TextView apply_join;
	private long exitTime = 0;
	/**
	 * Read by both button cases: 1 opens or joins an enterprise, 2 views it or cancels the
	 * application.
	 */
	private int ClickButtonType = 1; // 1是开通,2是查看
	public static String short_name = "";
	private int status = 3; // 1是成功加入,2是申请加入,3是没有加入
	/**
	 * Read and then cleared in onRestart, so setting it affects just one restart.
	 */
	public static boolean isRun_onRestart;// 用于标识。是否从onRestart进去的方法
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	if (LoginActivity.community1 != null) {
		// Integer.valueOf throws NumberFormatException if index 3 is not a number.
		status = Integer.valueOf(LoginActivity.community1[3]);
		short_name = LoginActivity.community1[1];
		if (status == 1) {
			setContentView(R.layout.activity_enterprise_details_html);
			TextView header_title = (TextView) findViewById(R.id.header_title);
			header_title.setText(short_name);
			TextView btn = (TextView) findViewById(R.id.header_back_btn);
			btn.setOnClickListener(btn_click);
			btn.setVisibility(View.VISIBLE);
			// Returning here leaves open_enterprise, apply_join and tab4_text unassigned; only the
			// header back button is wired in this layout.
			return;
		}
	}
		// Reached when community1 is null, in which case status keeps its default of 3, or when
		// the status is not 1.
		setContentView(R.layout.activity_main_tab4);
		TextView header_title = (TextView) findViewById(R.id.header_title);
		header_title.setText("我的企业");
		TextView btn = (TextView) findViewById(R.id.header_back_btn);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(btn_click);

		open_enterprise = (TextView) findViewById(R.id.open_enterprise);
		apply_join = (TextView) findViewById(R.id.apply_join);
		tab4_text = (TextView) findViewById(R.id.tab4_text);
		open_enterprise.setOnClickListener(btn_click);
		apply_join.setOnClickListener(btn_click);
		if (status == 2) { // 1:成功加入,2:申请加入,3:没有加入
				tab4_text.setText("您已经申请加入" + short_name + "公司,请等待管理员审核");
				open_enterprise.setText("查看企业");
				ClickButtonType = 2; // 1是开通,2是查看
				apply_join.setText("取消申请");
		} 
}

View.OnClickListener btn_click = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.header_back_btn:
			finish();
			break;
		case R.id.open_enterprise:
			intent = new Intent();
			if (ClickButtonType == 1) {
				intent.setClass(getApplicationContext(),
						open_enterprise_activity.class);
			} else {
				// In view mode, community1[4] is passed as "data", together with the name and flag
				// 1.
				intent.putExtra("data", LoginActivity.community1[4]);
				intent.putExtra("name", short_name);
				intent.putExtra("flag", 1);
				intent.setClass(getApplicationContext(), Main01Activity.class);
			}
			startActivity(intent);
			break;
		case R.id.apply_join:
			if (ClickButtonType == 1) {
				enterprise_details_activity.is_from_apply_join = true;
				intent = new Intent();
				/**
				 * ********申请加入公司*************
				 */
				intent.setClass(getApplicationContext(),
						add_focus_enterprise.class);
				startActivity(intent);
			} else {
				/**
				 * 取消申请加入
				 */
				serverRequest request = new serverRequest(main_tab4_activity.this, myHandler);
				// Code 21 comes back as message.what 21 in myHandler; failures arrive as -1 with
				// an "err" string.
				request.startRequestServer("https://app-server.example/api/group/cancel_apply_join",
						21);
			}
			break;

		default:
			break;
		}
	}
};

/**
 * Created at field initialisation on the UI thread, so handleMessage can touch the views directly.
 */
Handler myHandler = new Handler() {
	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 21:
			Toast.makeText(getApplicationContext(), "已取消",
					Toast.LENGTH_SHORT).show();
			// Writing "3" into the shared array makes later reads of community1[3] see "not
			// joined".
			LoginActivity.community1[3] = "3";
			tab4_text.setText("您没有加入任何公司,搜索申请加入公司或创建公司");
			open_enterprise.setText("开通企业");
			ClickButtonType = 1; // 1是开通,2是查看
			apply_join.setText("申请加入");
			break;
		case -1:
			Bundle bundle = message.getData();
			String err = bundle.getString("err");// 普通错误的类型
			Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}

	}
};
@Override
protected void onRestart() {
	super.onRestart();
	// The same four UI changes as the status 2 branch in onCreate.
	if (isRun_onRestart) {
		tab4_text.setText("您已经申请加入" + short_name + "公司,请等待管理员审核");
		open_enterprise.setText("查看企业");
		ClickButtonType = 2; // 1是开通,2是查看
		apply_join.setText("取消申请");
	}
	isRun_onRestart = false;// 使状态值重新为false,用于后期
}
}
