/*
 * Shows a user's profile: either the signed-in user's, filled from the static person_info_data
 * array, or a colleague's row from department_detailed_information.user_list when the
 * from_department extra is true. onCreate fills the views through setPersonInfo and packs eight
 * card_info values, which the click listener hands to the dialer, mail and card screens.
 * startRequestServer fetches the profile, and its callbacks post to mHandler. mHandler parses the
 * reply with decodeJSON into person_info_data. When goto_person_info_activity is set, it then
 * reopens this screen from write_data_activity and refreshes the home tab's name and avatar
 * through setTab3Info.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.view.DpShareDialog;
import com.lidroid.xutils.BitmapUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**个人资料界面
 */
public class person_info_activity extends Activity implements URLs
{
	/**
	 * Built with no looper argument, so it posts to the thread that constructs the activity; the
	 * request callbacks therefore reach decodeJSON and the views on that thread.
	 */
	private mHandler handler = new mHandler();
	private class mHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what -1 carries an error text under "err" and 1 the raw reply under "key", matching
			// the two messages built in startRequestServer; any other code is ignored.
			switch (msg.what) 
			{
				case -1:
					String errString = msg.getData().getString("err");
					if (showError) 
					{
						MessageBox.paintToast(person_info_activity.this, errString);
					}
					break;
				case 1:
					String json = msg.getData().getString("key");
					decodeJSON(json);//解析JSON数据
					// The current person_info_activity is closed and a fresh one is launched from
					// write_data_activity, so that onCreate reads the newly parsed
					// person_info_data. write_data_activity is then closed and the home tab's name
					// and avatar are redrawn, which needs write_data_activity.instance and
					// main_tab4_home_activity's views to be set.
					if (goto_person_info_activity)
					{
						instance.finish();
						Intent intent = new Intent();
						intent.setClass(write_data_activity.instance, person_info_activity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						write_data_activity.instance.startActivity(intent);
						write_data_activity.instance.finish();
						setTab3Info(main_tab4_home_activity.im_headPic, main_tab4_home_activity.person_info);
					}
					break;
			}
		} 
	}
	public static person_info_activity instance = null;
	/**
	 * decodeJSON fills this with thirteen strings in a fixed order: 0 name, 1 address, 2 position,
	 * 3 gender, 4 avatar, 5 signature, 6 marry, 7 email, 8 card page URL, 9 mobile, 10 user id, 11
	 * QR code URL, 12 card id. It stays null until a reply has been parsed.
	 */
	public static String[] person_info_data; //保存解析的JSON数据
	public static ImageView im_headPic;
	public BitmapUtils bitmapUtils = null;
	
	public boolean showError = true;
	public boolean goto_person_info_activity = false;
	boolean from_department; //为true时表示从部门通讯录跳转到此界面，显示的是他人的资料和名片
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_info);
		instance = this;
		bitmapUtils = new BitmapUtils(person_info_activity.this);
		TextView header_title = (TextView) findViewById(R.id.header_title);
		TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		TextView header_next_btn = (TextView) findViewById(R.id.header_next_btn);
		header_next_btn.setText("编辑");
		header_next_btn.setOnClickListener(btn_click);
		header_back_btn.setOnClickListener(btn_click);
		header_title.setText("个人资料");
		
		// A missing extra means the signed-in user's own profile.
		from_department = getIntent().getBooleanExtra("from_department", false);
		if (!from_department) 
		{
			// With no parsed data yet, the own-profile screen keeps the layout's defaults and
			// every card_info slot stays null.
			if (person_info_data != null) {
				//更新个人资料
				header_next_btn.setVisibility(View.VISIBLE);
				// The first ten entries map one-to-one onto setPersonInfo's parameters. The card
				// entries follow card_info's order, so index 8 serves as both result and title
				// URL, and index 4 serves as the share image.
				setPersonInfo(person_info_data[0], person_info_data[1], person_info_data[2], person_info_data[3], person_info_data[4], person_info_data[5], person_info_data[6], person_info_data[7], person_info_data[8],person_info_data[9]);
				
				//设置名片所需的辅助数据
				card_info[0] = person_info_data[8];
				card_info[1] = person_info_data[11];
				card_info[2] = person_info_data[12];
				card_info[3] = person_info_data[0];
				card_info[4] = person_info_data[8];
				card_info[5] = person_info_data[9];
				card_info[6] = person_info_data[7];
				card_info[7] = person_info_data[4];
			}  
		}else
		{
			// position defaults to row 0. Rows are read as 2 name, 3 avatar, 4 signature, 5
			// position, 6 phone, 7 address, 9 email and 10 card URL.
			int position = getIntent().getIntExtra("position", 0);
			String[] info = department_detailed_information.user_list.get(position);
			header_title.setText(info[2]);//显示他人的名字
			// Set before setPersonInfo runs, so the card button shows this label instead of the
			// layout's text.
			cardButtonText = "查看他的名片";
			
			// result, qr_code_url, card_id, title, url, phone,
			// email, picurl
			card_info[0] = info[10];
			// The QR code URL and card id still come from the signed-in user's person_info_data,
			// so that array must be filled before a colleague's profile is opened.
			card_info[1] = person_info_data[11];
			card_info[2] = person_info_data[12];
			card_info[3] = info[2];
			card_info[4] = info[10];
			card_info[5] = info[6];
			card_info[6] = info[9];
			card_info[7] = info[3];
			
			//依次为：姓名，地址，职位，性别，头像，签名，婚姻状况，邮箱，名片连接，电话号码
			setPersonInfo(info[2], info[7], info[5], "", info[3], info[4],
					      "1",                   //婚姻状况,部门通讯录没有此字段
					      info[9],                   //邮箱
					      "",                   //名片连接
					      info[6]);             //电话号码，点击转到拨号界面
		}
		
	}
	/**点击事件监听 */
	View.OnClickListener btn_click = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Intent cardIntent = new Intent();
			switch (v.getId()) 
			{
				case R.id.header_back_btn://后退
					finish();
					break;
				case R.id.header_next_btn://编辑
					Intent intent = new Intent();
					intent.putExtra("flag", 1);
					intent.setClass(getApplicationContext(), write_data_activity.class);
					startActivity(intent);
					break;
				case  R.id.write_phone://拨打电话
					// card_info[5] holds the phone number in both branches of onCreate;
					// ACTION_DIAL opens the dialer with the number filled in without placing the
					// call.
					Uri uri = Uri.parse("tel:"+card_info[5]);
					Intent dial_intent = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(dial_intent);
					break;
				case  R.id.Email://发送邮件
					Intent mail_intent = new Intent(Intent.ACTION_SENDTO);
					mail_intent .setData(Uri.parse("mailto:"+card_info[6]));
					// resolveActivity returns null when no installed app handles mailto, and
					// startActivity would then throw ActivityNotFoundException, so a toast is
					// shown instead.
					if (mail_intent.resolveActivity(getPackageManager()) != null) 
					{
					    startActivity(mail_intent);
					}else 
					{
						Toast.makeText(person_info_activity.this, "没有发送的邮件app", Toast.LENGTH_SHORT).show();
					}
				
					break;
				case R.id.my_card:
					//名片界面html连接，标题，二维码连接，名片id，分享出去的图片
					cardIntent.putExtra("result", card_info[0]);
					// Key 10 together with nearby_card marks a colleague's card, and key 8 marks
					// the user's own card.
					if (from_department) 
					{
						cardIntent.putExtra("key", 10); //部门通讯录
						cardIntent.putExtra("nearby_card", true);
					}else 
					{
						cardIntent.putExtra("key", 8);    //标记，个人资料的名片界面
					}
					
					// The card and share values are passed through static fields, so they are set
					// before startActivity. For a name X, the share text becomes "我分享了 X 的名片".
					card_setting_activity.qr_code_url = card_info[1]; //用户的二维码
					ImageGridActivity.my_card_id = card_info[2]; //名片id
					DpShareDialog.image = card_info[7]; //图片
					DpShareDialog.defaultTitleUrl = card_info[4]; //TitleUrl
					DpShareDialog.defaultText  = "我分享了 "+card_info[3]+" 的名片";
					DpShareDialog.defaultTitle = card_info[3]; //title
					cardIntent.setClass(getApplicationContext(), enterprise_details_html_activity.class);
					startActivity(cardIntent);
					break;
				default:
					break;
			}
		}
	};
	//result, qr_code_url, card_id, title, url, phone, email, picurl
	private String cardButtonText = "";
	/**
	 * Filled in onCreate and read by the click listener; on the own-profile path every slot is
	 * null until a reply has been parsed.
	 */
	private String[] card_info = new String[8];
	
	/**
	 * 参数依次为：姓名，地址，职位，性别，头像连接，个性签名，
	 * 婚姻状况（1未婚，2已婚，3离婚），邮箱，名片连接，电话号码
	 */
	private void setPersonInfo(String user_name, String address, String position, String gender, 
			String avatar, String signature, String marry, String email,String code_url,
			String mobile_phone
			)
	{
		// The loop maps these ids to textviews by index: 1 is name plus signature, 2 position, 3
		// phone, 4 email, 5 address, 6 marital status and the last entry the card button.
		// show_image at 0 is looked up but never written.
		int[] textId = {R.id.show_image, R.id.person_info_title,
				R.id.occupation, R.id.write_phone, R.id.Email,
				R.id.address, R.id.is_marriage, R.id.my_card};
		TextView[] textviews = new TextView[textId.length];
		im_headPic = (ImageView) findViewById(R.id.im_mine_headPic);
		for (int i = 0; i < textId.length; i++) 
		{
			textviews[i] = (TextView) findViewById(textId[i]);
		}
		// The card button is always the last slot, so it stays wired if ids are added before it.
		textviews[textId.length-1] .setOnClickListener(btn_click);//个人名片所需
		if (!cardButtonText.isEmpty()) 
		{
			textviews[textId.length-1].setText(cardButtonText); //查看他人的名片
		}
		// Name and signature share one view, split onto two lines by the newline.
		String person_info_signature = "\n"+signature;
		textviews[1].setText(user_name+person_info_signature);//姓名和签名
		textviews[2].setText(position); //职位
		textviews[3].setText(mobile_phone);//电话号码
		textviews[3].setOnClickListener(btn_click);//手机拨号功能
		textviews[4].setText(email);//邮箱
		textviews[4].setOnClickListener(btn_click);//邮箱点击事件
		textviews[5].setText(address); //地址
		// Only 1, 2 and 3 get a label; any other number leaves the view's current text.
		int isMarry = Integer.valueOf(marry);
		switch (isMarry) {
		case 1://未婚
			textviews[6].setText("未婚");
			break;
		case 2://已婚
			textviews[6].setText("已婚");
			break;
		case 3://离婚
			textviews[6].setText("离婚");
			break;
		}
		// The avatar is loaded only when the string contains "http", so an empty value leaves the
		// layout's head picture.
		if (avatar != null && !avatar.equals("") && avatar.contains("http")) 
		{
			bitmapUtils.display(im_headPic, avatar);
		}
	}
	
	/**
	 * 开启联网请求
	 */
	public void startRequestServer() 
	{
		
		// The callbacks do no UI work themselves: they pack the result into a Message for
		// mHandler. Only handleErrorInfo and the one-argument despatch are used; the other
		// overloads do nothing.
		RequestServer rs = new RequestServer(new IHttpURLs() {

			@Override
			public void handleErrorInfo(String err) 
			{
				Message msg = new Message();
				msg.getData().putString("err", err);
				msg.what = -1;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object obj, Object obj1) 
			{

			}

			@Override
			public void despatch(Object obj) 
			{
				//返回结果
				Message msg = new Message();
				msg.getData().putString("key", (String)obj);
				msg.what = 1;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object obj, Object obj1, Object obj2) 
			{

			}
		}, this, "https://service.example/api/user/information", 1);
		rs.requestWithHash();
	}
	
	/**
	* 功能：获取个人资料返回解析的JSON数据
	*/
	private void decodeJSON(String json) 
	{
		System.err.println("主线程开始解析获取个人资料JSON数据");
		JSONObject data;
		try {
			// The profile sits under the top-level "data" object. If that object or the JSON
			// itself is missing, the JSONException skips every assignment and leaves
			// person_info_data as it was.
			data = new JSONObject(json).getJSONObject("data");
			System.err.println("json1的长度是:"+data.length());
			// Sized by the thirteen fields written below, indexes 0 to 12.
			person_info_data = new String[13];
			// optString returns an empty string for an absent key, so every slot is non-null after
			// a successful parse.
			person_info_data[0] = data.optString("true_name");
			person_info_data[1] = data.optString("address");
			person_info_data[2] = data.optString("position");
			person_info_data[3] = data.optString("gender");
			person_info_data[4] = data.optString("avatar");
			person_info_data[5] = data.optString("signature");
			person_info_data[6] = data.optString("marry");
			person_info_data[7] = data.optString("email");
			person_info_data[8] = data.optString("card_html_url");
			person_info_data[9] = data.optString("mobile_phone");
			person_info_data[10] = data.optString("user_id");
			person_info_data[11] = data.optString("default_qr_code_url");
			person_info_data[12] = data.optString("default_card_id");
			
			System.err.println("解析出个人资料JSON数据是:.....");
			System.err.println("用户姓名:"+person_info_data[0]);
			System.err.println("地址:"+person_info_data[1]);
			System.err.println("职位:"+person_info_data[2]);
			System.err.println("性别:"+person_info_data[3]);
			System.err.println("头像:"+person_info_data[4]);
			System.err.println("个性签名:"+person_info_data[5]);
			System.err.println("婚姻状况:"+person_info_data[6]);
			System.err.println("邮箱:"+person_info_data[7]);
			System.err.println("二维码连接:"+person_info_data[11]);
			System.err.println("手机号码"+person_info_data[9]);
		} catch (JSONException e) {
			System.err.println("解析获取个人资料JSON数据出错!");
		}

	}
	
	/**
	 * 设置个人界面的名字和头像
	 * @param tab3_image
	 */
	public void setTab3Info(ImageView tab3_image, TextView person_info) 
	{	
		// Rebinds bitmapUtils to the home tab's activity before loading into that tab's view;
		// later avatar loads on this screen use this instance too.
		bitmapUtils = new BitmapUtils(main_tab4_home_activity.instance);
		String info = person_info_data[0] + "\n"+person_info_data[5];
		person_info.setText(info);
		
		// The same http check as setPersonInfo, so the tab keeps its current picture when the
		// avatar is empty.
		if (person_info_data[4] != null && !person_info_data[4].equals("") && person_info_data[4].contains("http")) 
		{
			bitmapUtils.display(tab3_image, person_info_data[4]);
		}
	}

}
