/*
 * Shows two privacy checkboxes in one of two modes, chosen by the "card_private_set" extra. In
 * account mode it asks the server for both current values (codes 18 and 19), and decodeJSON ticks
 * a box when the value is "1". In card mode it relabels the boxes and ticks them from the static
 * permission and is_public_to_group strings, which must be set before the activity opens. Each tap
 * sends the box's new state to that mode's setting URL through the shared serverRequest, which
 * reports replies to handler.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.common.serverRequest;

import org.json.JSONObject;

/* 
 * 隐私设置
 */

public class AppPrivacyActivity extends Activity {
	/* 是否是从业务卡列表跳转过来设置业务卡隐私 */
	private boolean is_from_card_private_set;
	/* 名片是否公开给所有人 */
	public static String permission = "";
	/* 名片是否公开给我的组织可见 */
	public static String is_public_to_group = "";
	
	private CheckBox is_switch_verification;
	private CheckBox is_phone_search;
	private serverRequest sr;
	/**
	 * 20 in account mode, 11 in card mode. handler has cases only for 18 and 19, so replies under
	 * these codes change nothing here.
	 */
	private int set_request_code = 20;
	private String switch_verification_url;
	private String phone_search_url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_privacy_setting_activity);
		
		TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		/* 标题 */
		TextView header_title = (TextView) findViewById(R.id.header_title);
				
		header_title.setText("\u9690\u79c1\u8bbe\u7f6e");
		header_back_btn.setOnClickListener(click_btn);
		
		/* 切换账号前是否校验条目 */ 
		is_switch_verification = (CheckBox) findViewById(R.id.is_switch_verification);
		/* 是否允许手机号搜索 */ 
		is_phone_search = (CheckBox) findViewById(R.id.is_phone_search);
			
		is_phone_search.setOnClickListener(click_btn);
		is_switch_verification.setOnClickListener(click_btn);
		
		is_from_card_private_set = getIntent().getBooleanExtra("card_private_set", false);
		// handler is a field initializer, so it already exists when onCreate passes it here.
		sr = new serverRequest(this, handler);
		if(!is_from_card_private_set){
			/* 是否需要先进行二次确认 */
			sr.startRequestServer("https://social.example/api/user/get_card_exchange_perm", 18);
			/* 是否允许被手机号搜索 */
			sr.startRequestServer("https://social.example/api/user/get_search_by_mobile", 19);
			
			switch_verification_url = "https://social.example/api/user/set_card_exchange_perm";
			phone_search_url = "https://social.example/api/user/set_search_by_mobile";
		}else{
			header_title.setText("\u540d\u7247\u9690\u79c1\u8bbe\u7f6e");
			is_switch_verification.setText("\t\u662f\u5426\u5bf9\u6240\u6709\u4eba\u516c\u5f00");
			is_phone_search.setText("\t\u662f\u5426\u5bf9\u6211\u7684\u7ec4\u7ec7\u53ef\u89c1");
			
			set_request_code = 11;
			switch_verification_url = "https://social.example/api/card/set_permission";
			phone_search_url = "https://social.example/api/card/set_is_public_to_group";
			// "3" matches the value this screen sends for a ticked box in card mode (1 plus the
			// offset 2).
			if(!permission.isEmpty() && permission.equals("3")){
				is_switch_verification.setChecked(true);
			}
			if(!is_public_to_group.isEmpty() && is_public_to_group.equals("1")){
				is_phone_search.setChecked(true);
			}
		}
	}
	
	/* 
	 *  获取服务器数据
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 18:
				decodeJSON(msg.getData().getString("value"), 1);
				break;
			case 19:
				decodeJSON(msg.getData().getString("value"), 2);
				break;
			}
		}
	};
	/* 
	 *  用户点击事件监听器
	 */
	View.OnClickListener click_btn = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			/* 返回 */
			case R.id.header_back_btn:{
				finish();
			}break;
			/* 切换账号前是否需要二次校验 */
			case R.id.is_switch_verification:{
				// By the time onClick runs, the CheckBox has already toggled, so isChecked gives
				// the new state.
				int mark = 	(is_switch_verification.isChecked() == true) ? 1:0;
				if(is_from_card_private_set){
					// Card mode shifts the value, so unticked sends "2" and ticked sends "3";
					// account mode sends "0" or "1".
					mark += 2;
				}
				// Each toggle passes its value through setRequestArgs, then starts the request.
				sr.setRequestArgs(new String[]{mark+""});
				sr.startRequestServer(switch_verification_url, set_request_code);
			}break;
			/* 是否允许手机号搜索 */
			case R.id.is_phone_search:{
				// This box gets no offset in either mode, so it always sends "0" or "1".
				int mark = 	(is_phone_search.isChecked() == true) ? 1:0;
				sr.setRequestArgs(new String[]{mark+""});
				sr.startRequestServer(phone_search_url, set_request_code);
			}break;
			}
		}
	};
	
	/**
     * 解析JSON 
     * flag = 1 解析 是否需要二次确认 
     * flag = 2 解析 是否允许手机号搜索
     */ 
    @SuppressWarnings("static-access")
	private void decodeJSON(String json,int flag) { 
        try { 
            // Malformed JSON is caught below and only logged, so the boxes keep their layout
            // state.
            JSONObject jsonObject = new JSONObject(json); 
            String str;
            switch (flag){
            case 1:{
            	/* 是否开启二次校验 */
                str = jsonObject.optString("need_confirm");
                
                // optString returns "" for a missing key, so the box stays as it is; this code
                // only ever ticks boxes, never unticks them.
                if(str.equals("1")){
                	is_switch_verification.setChecked(true);
                }
            }break;
            case 2:{
            	/* 是否要允许手机号搜索 */
                str = jsonObject.optString("can_search_by_mobile");
                if(str.equals("1")){
                	is_phone_search.setChecked(true);
                }
            }
            }
        } catch (Exception e) { 
            
            System.err.println("\u89e3\u6790JSON\u6570\u636e\u5931\u8d25,\u9519\u8bef\u7801:"+e.getMessage());
        } 
    }
	private void ShowDialog(int flag){
		
	}
}
