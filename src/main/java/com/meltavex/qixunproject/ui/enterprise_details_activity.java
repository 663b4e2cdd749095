/*
 * Shows one enterprise from intent extras: its name, address, description and icon, plus one
 * button. The static is_from_apply_join picks the button's mode, follow or apply to join. In each
 * mode a numeric status extra decides the label and whether the button stays enabled. A click sets
 * the button's text to a waiting message and sends the request through an add_card_search_activity
 * object, with request code 3 to follow or 6 to join.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.http.URLs;
import com.lidroid.xutils.BitmapUtils;

public class enterprise_details_activity extends Activity implements URLs{
	BitmapUtils bit;
	String group_id,status;
	int status_code;
	/**
	 * Static, so code outside this instance can reach the button; it is reassigned in every
	 * onCreate.
	 */
	public static Button focus_enterprise;
	String enterprise_name = "";
	/**
	 * Set by callers before this screen starts. false means follow mode; true means apply-to-join
	 * mode.
	 */
	public static boolean is_from_apply_join = false;
	
	/**
	 * Holds the most recently created instance.
	 */
	public static enterprise_details_activity instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_details);
		instance = this;
		bit=new BitmapUtils(this);
		TextView header_title = (TextView)findViewById(R.id.header_title);
		TextView back_btn = (TextView)findViewById(R.id.header_back_btn);
		TextView title = (TextView)findViewById(R.id.enterprise_title);
		TextView content = (TextView)findViewById(R.id.enterprise_content);
		TextView show_enterprise = (TextView)findViewById(R.id.icon_url);
		focus_enterprise = (Button)findViewById(R.id.focus_enterprise);
		focus_enterprise.setOnClickListener(btn_click);
		back_btn.setOnClickListener(btn_click);
		
		enterprise_name = getIntent().getStringExtra("key");
		main_tab4_activity.short_name = enterprise_name;
		group_id = getIntent().getStringExtra("group_id");
		status = getIntent().getStringExtra("status");
		
		String description = getIntent().getStringExtra("description");
		String detail_address = getIntent().getStringExtra("detail_address");
		
		// The "status" extra must be numeric text; a null or non-numeric value makes valueOf throw
		// here.
		status_code = Integer.valueOf(status);
		
		// In follow mode, status 1 means already followed and disables the button. Other values
		// leave the button as the layout defines it.
		if (!is_from_apply_join) {
			if (status_code == 1) {
				focus_enterprise.setText("已关注");
				focus_enterprise.setEnabled(false);
				focus_enterprise.setBackgroundResource(R.drawable.focused);
			}
		}
		else {
			// In join mode, is_join replaces status. 0 offers "apply to join"; any other value
			// shows a disabled waiting state.
			status = getIntent().getStringExtra("is_join");
			status_code = Integer.valueOf(status);
			if (status_code == 0) {
				focus_enterprise.setText("申请加入");
			} else {
				focus_enterprise.setText("等待通过");
				focus_enterprise.setEnabled(false);
				focus_enterprise.setBackgroundResource(R.drawable.focused);
			}
		}

		String html;
		// The "key" extra must be present, since isEmpty is called on it.
		if(enterprise_name.isEmpty()){
			html="<big>没有获取到数据</big><br>"+"没有数据";
		}else{
			html="<big>"+enterprise_name+"</big>"+"<br>"+detail_address;
			// The header shows the name cut before its first "有限". For example, "ABC有限公司" gives
			// index 3 and the header "ABC"; a name without it is shown whole.
			int index = enterprise_name.indexOf("有限");
			if (index == -1) index = enterprise_name.length();
			header_title.setText(enterprise_name.substring(0, index));
		}
		title.setText(Html.fromHtml(html));
		
		content.setText(Html.fromHtml("<big>企业简介</big>"+"<br>"+description));
		String ico_url = getIntent().getStringExtra("icon_url");
		if(ico_url!=null&&!ico_url.equals("")&&ico_url.contains("http")){
			bit.display(show_enterprise, ico_url);
		}
	}
	
	View.OnClickListener btn_click = new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.focus_enterprise: {
				add_card_search_activity requestServer = new add_card_search_activity();
				// The label changes before the request is sent, so the user sees the click took
				// effect.
				focus_enterprise.setText("请稍后...");
				if (!is_from_apply_join) {
					requestServer.startRequestServer("https://qx-api.example/api/group/follow",
													"", "", "", 3, "", group_id);
				} else {
					// Only join mode sets ButtonMsg, and it sets it before starting the request.
					requestServer.ButtonMsg = "申请加入";
					requestServer.startRequestServer("https://qx-api.example/api/group/apply_join", 
													"", "", "", 6, "", group_id);
				}
			}
				break;
			case R.id.header_back_btn: // 返回键
				finish();
				break;
			}
		}};
}
