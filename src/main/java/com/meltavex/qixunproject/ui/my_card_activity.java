/*
 * Fills in a business card form and saves it to the server, in create or edit mode chosen by the
 * card_edit extra. Every request goes through one serverRequest, and its replies come back on the
 * handler keyed by flag: 9 fills the form with an existing card, 8 keeps the uploaded avatar name,
 * 7 reports a save and -1 shows an error. A save follows a fixed order: startRequestServer with
 * flag 7 first, then cardParams is handed to the listener registered through setInterface. Picking
 * a gallery image copies it to a cache file, shows it and starts the avatar upload.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.common.CardParamsListener;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.utils.MessageBox;
import com.lidroid.xutils.BitmapUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 创建名片 / 编辑名片.
 * Without extras it creates a card from the template card_template_activity.template_id
 * (card/add); with extra card_edit it loads the card ImageGridActivity.my_card_id (card/detail)
 * and saves it with card/edit. The form goes out through serverRequest flag 7, which registers
 * the CardParamsListener by setInterface; the avatar is uploaded with flag 8.
 */
public class my_card_activity extends Activity implements URLs {
	private static final int PHOTO_REQUEST_GALLERY = 1;
	/**
	 * Static, so every instance shares the listener set last; one must be registered before a save
	 * runs.
	 */
	private static CardParamsListener cardParamsListener;   //serverRequest 7号请求注册的回调.
	/**
	 * True in edit mode. It chooses the title, the save endpoint, type_flag "2" instead of "1",
	 * and whether the card is loaded at start.
	 */
	private boolean card_edit;
	private serverRequest sr;
	private LoadMask loadMask;
	private ImageView show_image;
	private EditText zh_name, zh_position, my_card_phone, my_card_email, zh_enterprise_name,
			zh_address, enterprise_phone, enterprise_url, business_scope;
	private String imageURL = "";      //头像地址(上传后服务器给的).
	/**
	 * Taken from the chosen template when creating, or from the loaded card when editing; it is
	 * sent back unchanged on save.
	 */
	private String template_id = "";
	/**
	 * Stays "0" unless a loaded card supplies another value, which is then sent back as it is.
	 */
	private String is_default = "0";

	/**
	 * Replaces any earlier listener; the one set last receives the next form.
	 */
	public static void setInterface(CardParamsListener listener) {
		cardParamsListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_card);
		card_edit = getIntent().getBooleanExtra("card_edit", false);
		TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		TextView header_title = (TextView) findViewById(R.id.header_title);
		header_title.setText(card_edit ? "编辑名片" : "创建名片");
		header_back_btn.setOnClickListener(click_btn);
		findViewById(R.id.click_image).setOnClickListener(click_btn);
		findViewById(R.id.preview).setOnClickListener(click_btn);
		show_image = (ImageView) findViewById(R.id.show_image);
		zh_name = (EditText) findViewById(R.id.zh_name);
		zh_position = (EditText) findViewById(R.id.zh_position);
		my_card_phone = (EditText) findViewById(R.id.my_card_phone);
		my_card_email = (EditText) findViewById(R.id.my_card_email);
		zh_enterprise_name = (EditText) findViewById(R.id.zh_enterprise_name);
		zh_address = (EditText) findViewById(R.id.zh_address);
		enterprise_phone = (EditText) findViewById(R.id.enterprise_phone);
		enterprise_url = (EditText) findViewById(R.id.enterprise_url);
		business_scope = (EditText) findViewById(R.id.business_scope);
		loadMask = new LoadMask(this);
		sr = new serverRequest(this, handler);
		if (card_edit) {
			// The handler stops this mask on whichever reply comes back.
			loadMask.startLoad("请稍后...");
			// flag 9 sends card_id = ImageGridActivity.my_card_id.
			sr.startRequestServer(Constant.get_edit_card_info, 9);
		} else {
			// Read once at creation, so a template chosen afterwards does not reach this form.
			template_id = card_template_activity.template_id;
		}
	}

	View.OnClickListener click_btn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.header_back_btn:
				finish();
				break;
			case R.id.click_image:   //从相册中选取头像
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
				break;
			case R.id.preview:       //保存名片
				// The name is the only required field; a blank one stops the save before any
				// request starts.
				if (zh_name.getText().toString().trim().isEmpty()) {
					MessageBox.paintToast(my_card_activity.this, "请填写姓名");
					break;
				}
				loadMask.startLoad("请稍后...");
				// The request is started first and the form values are delivered to the listener
				// right after. Create and edit both use flag 7, so the same handler branch reports
				// success.
				sr.startRequestServer(card_edit ? Constant.card_edit : Constant.add_card, 7);
				cardParamsListener.params(cardParams());
				break;
			}
		}
	};

	/**
	 * Builds the form sent on save, with every text field trimmed. Some keys differ from those
	 * read in decodeJSON (gs_name, gs_address and gs_tel here, against org_name, address and tel
	 * there). imageURL stays empty until an upload succeeds or a card is loaded.
	 */
	private Map<String, String> cardParams() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("type_flag", card_edit ? "2" : "1");
		map.put("true_name", zh_name.getText().toString().trim());
		map.put("position", zh_position.getText().toString().trim());
		map.put("mobile_phone", my_card_phone.getText().toString().trim());
		map.put("email", my_card_email.getText().toString().trim());
		map.put("gs_name", zh_enterprise_name.getText().toString().trim());
		map.put("gs_address", zh_address.getText().toString().trim());
		map.put("gs_tel", enterprise_phone.getText().toString().trim());
		map.put("web_site", enterprise_url.getText().toString().trim());
		map.put("business_scope", business_scope.getText().toString().trim());
		map.put("imageURL", imageURL);
		map.put("template_id", template_id);
		map.put("is_default", is_default);
		return map;
	}

	/**
	 * Stops the loading mask on every message, including upload and error replies, and then acts
	 * on the flag.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			loadMask.stopLoad();
			switch (msg.what) {
			case -1:
				// Error text arrives in the "err" entry of the message data.
				MessageBox.paintToast(my_card_activity.this, msg.getData().getString("err"));
				break;
			case 7:   //保存成功
				MessageBox.paintToast(my_card_activity.this, "保存成功");
				if (card_edit) {
					// The card page shown before the edit closes, and My cards reloads.
					enterprise_details_html_activity.is_run_onRestart = true;
					ImageGridActivity.is_run_onRestart = true;
				}
				// RESULT_OK lets the screen that started this one know the card was saved.
				setResult(RESULT_OK);
				finish();
				break;
			case 8:   //头像上传成功
				try {
					// Only the "name" field of the upload reply is kept and later sent as
					// imageURL; on a parse error the previous value stays.
					imageURL = new JSONObject(msg.getData().getString("value")).optString("name");
				} catch (Exception e) {
					System.err.println("解析上传头像JSON数据失败" + e.getMessage());
				}
				break;
			case 9:   //名片内容
				decodeJSON(msg.getData().getString("value"));
				break;
			}
		}
	};

	/**
	 * Fills the form from the "data" object of a card reply. Missing keys become empty strings
	 * through optString, and is_default falls back to "0". A parse error stops partway, so fields
	 * set before it keep their new values.
	 */
	private void decodeJSON(String json) {
		try {
			JSONObject data = new JSONObject(json).getJSONObject("data");
			zh_name.setText(data.optString("true_name"));
			zh_position.setText(data.optString("position"));
			my_card_phone.setText(data.optString("mobile_phone"));
			my_card_email.setText(data.optString("email"));
			zh_enterprise_name.setText(data.optString("org_name"));
			zh_address.setText(data.optString("address"));
			enterprise_phone.setText(data.optString("tel"));
			enterprise_url.setText(data.optString("web_site"));
			business_scope.setText(data.optString("business_scope"));
			imageURL = data.optString("avatar_url");
			template_id = data.optString("template_id");
			is_default = data.optString("is_default", "0");
			// Only values containing "http" are fetched and shown; other avatar values are kept
			// for saving but not displayed.
			if (imageURL.contains("http")) {
				new BitmapUtils(this).display(show_image, imageURL);
			}
		} catch (Exception e) {
			System.err.println("解析名片内容JSON数据失败" + e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other request codes, a cancelled pick and a result with no image URI.
		if (requestCode != PHOTO_REQUEST_GALLERY || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		// The picture is copied to headpic.jpg, which the upload (flag 8) sends.
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			// Overwrites any earlier copy of the picture.
			OutputStream out = new FileOutputStream(APP_CACHE + "headpic.jpg");
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			Bitmap bitmap = BitmapFactory.decodeFile(APP_CACHE + "headpic.jpg");
			show_image.setImageBitmap(bitmap);
			loadMask.startLoad("上传中...");
			// imageURL changes only when the flag 8 reply arrives, so a save made before then
			// sends the previous avatar value.
			sr.startRequestServer(Constant.uploadUrl, 8);
		} catch (Exception e) {
			// Any read or write failure ends here, and no upload is started.
			MessageBox.paintToast(this, "读取图片失败");
		}
	}
}
