/*
 * Settings screen for a card or an enterprise, whose labels and actions depend on three launch
 * extras: my_card, from_home_opened and from_Main01. Clicks go to one listener that opens other
 * screens, shows a QR code overlay, or opens a confirmation or complaint dialog. Each confirmed
 * action builds a fresh LoadMask and serverRequest, then sends a request tagged with a numeric
 * code. The handler from initServerRequest stops the mask and reacts by that same code, setting
 * statics of other screens and closing activities. The static enterprise_id and qr_code_url may be
 * filled from LoginActivity.community1.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.utils.AppManager;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.view.DpShareDialog;

public class card_setting_activity extends Activity {

	private LoadMask loadMask;

	private serverRequest rs;
	private boolean my_card;
	private boolean from_home_opened;
	private boolean from_Main01;
	private EditText report_content;
	TextView privacy;
	public static card_setting_activity instance = null;
	public static String qr_code_url = "";
	public static String enterprise_id = "";// 要评论的enterprise_id

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_card_stting);
		instance = this;
		// Registered with AppManager so that finishAllActivity, called after quitting an
		// organisation, also closes this screen.
		AppManager.getAppManager().addActivity(this);
		TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		TextView header_title = (TextView) findViewById(R.id.header_title);

		TextView card_delete = (TextView) findViewById(R.id.card_delete);
		TextView Two_Code = (TextView) findViewById(R.id.Two_Code);
		privacy = (TextView) findViewById(R.id.privacy);

		TextView common_textView = (TextView) findViewById(R.id.common_textView);

		TextView share_btn = (TextView) findViewById(R.id.share_btn);
		header_title.setText("名片设置");

		my_card = this.getIntent().getBooleanExtra("my_card", false);
		from_home_opened = this.getIntent().getBooleanExtra(
				"from_home_opened", false);
		from_Main01 = this.getIntent().getBooleanExtra("from_Main01", false);

		// Any card that is not the user's own hides the card_setting_ll block and turns
		// common_textView into a complaint entry, and a nearby card also loses its delete row.
		if (!my_card) {
            boolean nearby_card = getIntent()
                    .getBooleanExtra("nearby_card", false);
            if(nearby_card){
                 card_delete.setVisibility(View.GONE);
            }
			common_textView.setVisibility(View.VISIBLE);
			common_textView.setText("投诉");
			View card_setting_ll = findViewById(R.id.card_setting_ll);
			card_setting_ll.setVisibility(View.GONE);
			
			// Enterprise mode relabels the rows. From home the QR address comes from
			// community1[5], while from Main01 qr_code_url keeps whatever value the static already
			// had.
			if(from_home_opened||from_Main01){
				header_title.setText("企业设置");
				share_btn.setText("分享企业");
				Two_Code.setText("企业二维码");
				common_textView.setText("添加留言");
				card_delete.setText("退出组织");
				if(from_home_opened){
				  qr_code_url =LoginActivity. community1[5];
				}
				if(from_Main01){
					card_delete.setText("取消关注");
				}
		
			}
			
		}

		Two_Code.setOnClickListener(click_btn);
		common_textView.setOnClickListener(click_btn);
		privacy.setOnClickListener(click_btn);
		share_btn.setOnClickListener(click_btn);
		card_delete.setOnClickListener(click_btn);
		header_back_btn.setOnClickListener(click_btn);

	}

	/**
	 * True while the QR overlay is shown, so onBackPressed closes the overlay instead of the
	 * screen.
	 */
	private boolean is_click_two_code;

	View.OnClickListener click_btn = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.Two_Code:
				is_click_two_code = true;
				loadMask = new LoadMask(card_setting_activity.this);
				loadMask.startLoad("请稍后...");
				// click_btn is handed to the overlay, and the load_lay case below is the one that
				// stops the mask.
				loadMask.show_two_code(qr_code_url, click_btn);

				break;

			case R.id.privacy:

				Intent intent = new Intent();
				intent.putExtra("card_private_set", true);
				intent.setClass(getApplicationContext(),
						AppPrivacyActivity.class);
				startActivity(intent);
				break;

			case R.id.header_back_btn:

				finish();

				break;

			case R.id.common_textView:
				if (my_card) {
					Intent edit_intent = new Intent();
					edit_intent.putExtra("card_edit", true);
					edit_intent.setClass(getApplicationContext(),
							my_card_activity.class);
					startActivity(edit_intent);
					// The own-card path opens the editor and closes this screen, so leaving the
					// editor does not return here.
					finish();
				} else {
					if(from_home_opened||from_Main01){
						
						if(from_home_opened){
							// From home the id comes from community1[0], and from Main01 the
							// enterprise_id already held in the static is used.
							enterprise_id = LoginActivity.community1[0]; 
						}
						Intent leave_msg_intent = new Intent();
						leave_msg_intent.setClass(getApplicationContext(),
								leave_msg_activity.class);
						startActivity(leave_msg_intent);
					}else{
						ReportDialog("投诉内容填写");
					}
				
				}

				break;

			case R.id.card_delete:

				// Every case except a plain own card asks for confirmation with its own flag: 2
				// quits the organisation when opened from home (even for an own card), 3 unfollows
				// from Main01, and otherwise 1 deletes another person's card.
				if (!my_card||from_home_opened||from_Main01) {
					if(from_home_opened){
						CancelFocuesDialog(card_setting_activity.this, "确定退出组织吗？", 2);	
					}else if(from_Main01){
						CancelFocuesDialog(card_setting_activity.this, "确定取消关注吗？", 3);	
					}else{
					CancelFocuesDialog(card_setting_activity.this, "确定删除名片吗？", 1);
					}
				} else {
					boolean person_info_my_card = getIntent()
							.getBooleanExtra("person_info_my_card", false);
					// An own card can be deleted only while more than one exists and the screen
					// was not opened from person info. For example, card_count 1 shows the
					// default-card toast, while card_count 2 asks with flag 4.
					if (ImageGridActivity.card_count > 1
							&& !person_info_my_card) {
						CancelFocuesDialog(card_setting_activity.this,
								"确定删除名片吗？", 4);
					} else {
						Toast.makeText(getApplicationContext(), "默认名片不能删除",
								Toast.LENGTH_SHORT).show();
					}
				}

				break;

			case R.id.share_btn:// 分享按钮
				DpShareDialog share_dialog = new DpShareDialog(card_setting_activity.this);
				share_dialog.show();

				break;

			case R.id.load_lay:// 取消进度条
				loadMask.stopLoad();

				break;

			default:
				break;
			}

		}
	};

	/**
	 * 
	 * @param mContext
	 * @param msg
	 *            提示的信息
	 * @param flag
	 *            标记：1删除名片；2退出组织;3取消关注;4:删除自己名片
	 */
	public void CancelFocuesDialog(Context mContext, String msg,
			final int flag) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

		dialog.setIcon(android.R.drawable.ic_dialog_alert);

		dialog.setTitle("微企信提醒您:");
		dialog.setMessage(msg);
		dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Each confirm replaces loadMask and rs, so the reply handler stops the mask of
				// the latest request.
				loadMask = new LoadMask(card_setting_activity.this);
				loadMask.startLoad("请稍后...");
				initServerRequest();
				switch (flag) {
				case 1:

					rs.startRequestServer(
							"https://api.company.example/api/card/delete",
							12);
					System.err.println("删除别人的名片");
					break;

				case 2://退出组织
					rs.startRequestServer(
							"https://api.company.example/api/group/quit",
							13);
					// The organisation is marked as left in community1[3] right away, before the
					// server answers, and this stays in place even if the reply is -1.
					LoginActivity.community1[3] = "0";
					break;

				case 3://取消关注
					rs.startRequestServer(
							"https://api.company.example/api/group/unfollow",
							14);
					break;
					
				case 4:
					System.err.println("删除自己名片");
					// The count drops before the request is sent, and a -1 reply does not restore
					// it.
					ImageGridActivity.card_count--;
					rs.startRequestServer(
							"https://api.company.example/api/card/delete_my_card",
							15);
					break;

				default:
					break;
				}

			}

		});
		dialog.setPositiveButton("取消", null);
		dialog.show();

	}

	/**
	 * Arguments are set before startRequestServer, and the flag picks their shape: 10 sends
	 * card_id and the complaint text, 17 sends enterprise_id and the message, and 11 sends only
	 * status. Flags 10 and 17 read report_content, so ReportDialog must have created it.
	 */
	private void RequestReportServer(String url, int status, int flag) {
		loadMask = new LoadMask(this);
		loadMask.startLoad("请稍后...");
		initServerRequest();
		String[] param = null;

		switch (flag) {
		case 10:
			param = new String[2];
			param[0] = serverRequest.card_id;
			param[1] = report_content.getText().toString();
			rs.setRequestArgs(param);

			break;

		case 11:
			param = new String[1];
			param[0] = status + "";
			rs.setRequestArgs(param);

			break;
		case 17://添加留言
			param = new String[2];
			param[0] = enterprise_id;
			param[1] = report_content.getText().toString();
			rs.setRequestArgs(param);
			break;

		default:
			break;
		}
		rs.startRequestServer(url, flag);

	}

	private void initServerRequest() {
		rs = new serverRequest(card_setting_activity.this, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Every reply, whether a success or the -1 failure, first hides the mask that the
				// request opened.
				loadMask.stopLoad();
				String message = "";
				switch (msg.what) {

				case -1:// 失败
					// On failure the text comes from the message's "err" bundle entry.
					message = msg.getData().getString("err");

					MessageBox.paintToast(card_setting_activity.this, message);
					break;

				case 10:// 投诉名片

					MessageBox.paintToast(card_setting_activity.this, "投诉成功");
					break;

				case 12:// 删除名片
					Toast.makeText(
							card_setting_activity.instance, "删除成功",
							Toast.LENGTH_SHORT).show();
					card_setting_activity.instance
							.finish();
					// Closes this screen and the enterprise details screen through their static
					// instances, then flags main_tab2_activity about the deleted card.
					enterprise_details_html_activity.instance
							.finish();
					main_tab2_activity.is_delete_card = true;
					main_tab2_activity.from_new_card = true;
					
					break;

				case 13:// 退出组织
					MessageBox.paintToast(card_setting_activity.this, "OK");
					main_tab4_home_activity.show_main_tab4_activity = true;

					enterprise_framework_activity.local_adapterData = null;

					if (main_tab2_activity.instance != null) {
						main_tab2_activity.instance.findViewById(
								R.id.header_lay).setVisibility(View.GONE);
					}
					// After resetting the cached framework data and hiding main_tab2's header,
					// every activity registered with AppManager is closed, this one included.
					AppManager.getAppManager().finishAllActivity();
                     finish();
					break;

				case 14:// 取消关注
					MessageBox.paintToast(card_setting_activity.this, "OK");
					card_setting_activity.this.finish();
					Main01Activity.is_run_onRestart = true;
					// Removes the row of the enterprise unfollowed here, if the follow list holds it.
					for (int i = 0; focus_enterprise_activity.adapterData != null
							&& i < focus_enterprise_activity.adapterData.size(); i++) {
						// enterprise_id is compared with column 0 of each row, and only the first
						// match is removed.
						if (enterprise_id.equals(focus_enterprise_activity.adapterData.get(i)[0])) {
							focus_enterprise_activity.adapterData.remove(i);
							break;
						}
					}

					break;
				case 17:// 添加留言
					MessageBox.paintToast(card_setting_activity.this, "OK");
					
					break;
				case 15:// 删除自己名片

					MessageBox.paintToast(card_setting_activity.this, "OK");
					// Raises the is_run_onRestart flags of the details and grid screens before
					// this screen closes.
					enterprise_details_html_activity.is_run_onRestart =true;
					ImageGridActivity.is_run_onRestart =true; 
					card_setting_activity.this.finish();

					break;

				default:
					break;
				}
			}
		});
	}

	private void ReportDialog(String title) {

		// 投诉内容填写
		View view = LayoutInflater.from(this.getApplicationContext()).inflate(
				R.layout.popup_edittext, null);

		// report_content is assigned here and read later by RequestReportServer when it sends flag
		// 10 or 17.
		report_content = (EditText) view
				.findViewById(R.id.help_and_feedback_ed);

		AlertDialog.Builder builder = new AlertDialog.Builder(card_setting_activity.this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		builder.setView(view);
		builder.setPositiveButton("提交",

		new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// An empty entry sends nothing. Otherwise a card complaint goes out as flag 10, or
				// an enterprise message as flag 17, and neither uses the status argument 1.
				if (!report_content.getText().toString().isEmpty()) {
					
					if(!from_home_opened&&!from_Main01){
						RequestReportServer(
								"https://api.company.example/api/card/report",
								1, 10);
					}else{//企业的评论
						if(from_home_opened){
							enterprise_id =LoginActivity.community1[0]; 
						}
						RequestReportServer(
								"https://api.company.example/api/leave_msg/add",
								1, 17);
					}
					
					dialog.dismiss();

				}

			}
		});
		builder.setNegativeButton("取消", null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the QR overlay if it was opened. The flag is cleared in both branches,
		// so the next back finishes the screen.
		if (!is_click_two_code) {
			super.onBackPressed();
		} else {
			loadMask.stopLoad();
		}
		is_click_two_code = false;
	}

}
