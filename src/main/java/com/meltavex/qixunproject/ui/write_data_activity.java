/*
 * Collects a user's profile (name, gender, marital status, occupation, email, address, signature
 * and avatar), either to fill in a new account or, when the intent extra "flag" is 1, to edit one
 * prefilled from person_info_activity.person_info_data. For the avatar, a gallery pick or camera
 * shot is cropped into a fixed cache file, decoded, shown and uploaded by startRequestServer with
 * kind 1, and the upload's JSON sets photoName. To submit, initView reads the fields and sends a
 * kind 2 request: in edit mode the 修改 button calls it directly, while in fill mode it runs once
 * set_password_activity hands back a password. Request results arrive as mHandler messages: 2 for
 * profile success, and -1 or -2 for avatar or profile errors.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.utils.SDCardUtils;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * 填写个人资料类
 */
public class write_data_activity extends Activity implements URLs {
	private EditText write_name;
	private View click_image;
	private TextView is_marriage;
	private TextView sex;
	public ImageView im_headPic;
	
	/**
	 * Set in onCreate; the handler's fill-mode success path finishes this screen through it.
	 */
	public static write_data_activity instance = null;
	
	/*判断进入编辑资料还是填写资料的标志*/
	private int flag;
	
	private Uri headUri;
	private File tempFile;
	private Bitmap bitmap;
	private String name;
	private LoadMask loadMask = null;
	/**
	 * Set from the "name" field of the avatar upload response; it stays empty if no avatar was
	 * uploaded before the profile is sent.
	 */
	private String photoName = "";
	private mHandler handler = new mHandler();
	/**
	 * Filled only from set_password_activity (message 5 or result code BACK_PASSWORD), so
	 * edit-mode submissions send an empty password.
	 */
	private String password = "";
	/*如果flag==1,成功修改之后的提示信息*/
	private String hintMsg = "注册成功,请登陆!";
	private String type = "填写账号资料";
	/**
	 * Shared by both choice dialogs, so the row preselected in either one is whatever row was last
	 * picked in either.
	 */
	private int checkedItem = 0;
	private String[] dialogData;
	/**
	 * True until 修改 is tapped; while true, initView in edit mode prefills the fields instead of
	 * submitting them.
	 */
	private boolean before_submit = true;

	/* 请求码 */
	private static final int PHOTO_REQUEST_CAMERA = 1;
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	/**
	 * Compared against resultCode, not requestCode, in onActivityResult.
	 */
	public static final int BACK_PASSWORD = 4;
	/**
	 * Dialog kinds for ShowDialog, not request codes, even though they reuse the values 1 and 2.
	 */
	private static final int SEX = 1;
	private static final int IS_MARRIAGE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_data);

		instance = this;
		
		loadMask = new LoadMask(this);

		write_name = (EditText) findViewById(R.id.write_name);
		click_image = findViewById(R.id.click_image);
		im_headPic = (ImageView) findViewById(R.id.im_mine_headPic);
		is_marriage = (TextView) findViewById(R.id.is_marriage);

		TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		TextView header_title = (TextView) findViewById(R.id.header_title);
		TextView header_next_btn = (TextView) findViewById(R.id.header_next_btn);
		sex = (TextView) findViewById(R.id.sex);
		
		sex.setOnClickListener(btn_click);
		click_image.setOnClickListener(btn_click);
		is_marriage.setOnClickListener(btn_click);

		header_next_btn.setVisibility(View.VISIBLE);
		header_next_btn.setOnClickListener(btn_click);
		header_back_btn.setOnClickListener(btn_click);

		Intent intent = this.getIntent();
		// A missing extra gives 2. Only 1 means edit mode, and only 2 routes the next button
		// through the password screen, so any other value shows the fill title but submits
		// directly.
		flag = intent.getIntExtra("flag", 2);
		if (flag != 1) {
			header_title.setText("填写资料");
		} else {
			type = "编辑资料";
			hintMsg = "修改成功!";
			header_next_btn.setText("修改");
			header_title.setText("编辑资料");
			/*如果flag==1即编辑资料,显示person_info_activity传过来的资料*/
			if(person_info_activity.person_info_data[3].equals("1")) {
				sex.setText("男");
			} else {
				sex.setText("女");
			}
			
			write_name.setText(person_info_activity.person_info_data[0]);
			// The marriage code is 1-based: "2" gives array index 1, 已婚; a code outside 1–3 or a
			// non-number throws here.
			is_marriage.setText(new String[] { "未婚", "已婚", "离婚" }[Integer.valueOf(person_info_activity.person_info_data[6]) - 1]);
			/*编辑个人资料时,初始化资料显示*/
			initView();
			/*编辑资料时,加载头像*/
			person_info_activity person_info = new person_info_activity();
			// A person_info_activity object is created here only to carry a BitmapUtils, which
			// loads the avatar URL at index 4 into im_headPic.
			person_info.bitmapUtils = new BitmapUtils(this);
			person_info.bitmapUtils.display(im_headPic, person_info_activity.person_info_data[4]);
		}
	}
	
	/**
	 * Serves two roles: it prefills in edit mode before submission, and otherwise sends the
	 * profile. It is called from onCreate, from the 修改 button, and from both password callbacks.
	 */
	private void initView() {
		EditText occupation = (EditText) findViewById(R.id.occupation);
		EditText email = (EditText) findViewById(R.id.Email);
		EditText address = (EditText) findViewById(R.id.address);
		EditText style_signature = (EditText) findViewById(R.id.style_signature);
		
		/*编辑资料且尚未提交时,显示已有的个人资料;否则提交输入的资料*/
		if(flag == 1 && before_submit) {
			occupation.setText(person_info_activity.person_info_data[2]);
			email.setText(person_info_activity.person_info_data[7]);
			address.setText(person_info_activity.person_info_data[1]);
			style_signature.setText(person_info_activity.person_info_data[5]);
		} else {
			
		String str_occupation = occupation.getText().toString();
		String stremail = email.getText().toString();
		String straddress = address.getText().toString();
		String str_signature = style_signature.getText().toString();
		String Strsex = sex.getText().toString();
		String marry = is_marriage.getText().toString();

		// Gender goes out as "1" for 男 and "2" for any other text; marriage as "1" for 未婚, "2" for
		// 已婚, and "3" for any other text.
		if (Strsex.equals("男")) {
			Strsex = "1";
		} else {
			Strsex = "2";
		}

		if (marry.equals("未婚")) {
			marry = "1";
		} else if (marry.equals("已婚")) {
			marry = "2";
		} else {
			marry = "3";
		}

			 // Kind 2 makes startRequestServer send the profile, and a successful reply becomes
			 // message 2.
			 startRequestServer(2, photoName, Constant.hash, Strsex, str_occupation, straddress, marry, str_signature, password , name, stremail, type);
			 
		}
	}

	/* 按钮点击事件类 */
	View.OnClickListener btn_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.header_back_btn:
				finish();
				break;

			case R.id.header_next_btn:
				// Kept in a field because in fill mode the submission happens later, from a
				// password callback.
				name = write_name.getText().toString();
				if (editTextSetFousable(write_name, name, "用户名不能为空"))
					return;
				Intent intent = new Intent();
				// The handler is handed to set_password_activity so the entered password can
				// return as message 5, which triggers the submission.
				if (flag == 2) {
					intent.setClass(getApplicationContext(),set_password_activity.class);
					set_password_activity.setHandler(handler);
					startActivity(intent);
				} else {
					loadMask.startLoad("请稍后...");
					/*标记为提交状态,initView()将提交资料*/
					before_submit = false;
					initView();
				}

				break;

			case R.id.click_image:
				// 点击头像修改,出现对话框,选择两个选项
				new AlertDialog.Builder(write_data_activity.this)
						.setTitle("请选择")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(
								new String[] { "获取图库图片", "拍照获取图片" }, 0,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Row 0 opens the gallery and row 1 the camera; either
										// choice closes the dialog.
										if(which == 0) {
											gallery();
										} else {
											camera();
										}
										dialog.dismiss();
									}
								}).setNegativeButton("取消", null).show();

				break;

			case R.id.is_marriage:
				dialogData = new String[] { "未婚", "已婚", "离婚" };
				ShowDialog(IS_MARRIAGE);
				break;
				
			case R.id.sex:
				dialogData = new String[] { "男", "女" };
				ShowDialog(SEX);
				break;

			default:
				break;
			}

		}
	};

	/**
	 * 判断输入框内容是否为空
	 * 
	 * @param editText
	 *            输入框
	 * @param str
	 *            输入内容
	 * @param warm
	 *            错误提示信息
	 * @return 如果输入内容为空,则提示并返回true
	 */
	private boolean editTextSetFousable(EditText editText, String str,
			String warm) {
		// Only a zero-length string counts as empty, so a name of spaces passes.
		if (str.isEmpty()) {
			MessageBox.paintToast(this, warm);
			editText.setFocusable(true);
			editText.setFocusableInTouchMode(true);
			editText.requestFocus();
			return true;
		}
		return false;
	}
	
	/**
	 * Callers must assign dialogData first, because the builder reads that field for its rows.
	 */
	private void ShowDialog(final int dialog_type){
		new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("请选择:")
                .setSingleChoiceItems(dialogData, checkedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, picking row 2 in the marriage dialog sets is_marriage to 离婚
                        // and leaves checkedItem at 2.
                        checkedItem = which;
                        switch(dialog_type) {
	                        case SEX :
	                        	if(which == 0) {
	                        		sex.setText("男");
	                        	} else {
	                        		sex.setText("女");
	                        	}
	                        	break;
	                        case IS_MARRIAGE:
	                        	if(which == 0) {
	                        		is_marriage.setText("未婚");
	                        	} else if(which == 1) {
	                        		is_marriage.setText("已婚");
	                        	} else {
	                        		is_marriage.setText("离婚");
	                        	}
	                        	break;
                        }
                        dialog.dismiss();
                    }
                }).show();
	}


	/**
	 * 上传头像或提交个人资料
	 * 
	 * @param kind
	 *            判断是上传头像还是上传个人信息,如果kind==1,则上传头像
	 */
	private void startRequestServer(final int kind, String avartar, String hash,
			String gender, String position, String address, String marry,
			String signature, String password, String user_name,
			String email, String type) {
		String url = "https://server.example/api/user/fill_in_information";
		// The field flag picks the endpoint (edit or fill), while kind picks the request: 1
		// uploads the avatar, anything else sends the profile.
		if (this.flag == 1) {
			url = "https://server.example/api/user/edit_information";
		}
		RequestServer rs = new RequestServer(new IHttpURLs() {

			@Override
			public void despatch(Object response) {
				// For kind 1, message 1 is sent before photoName is parsed; the handler does
				// nothing for 1. Any other kind is sent as its own message number, so 2 reports
				// profile success.
				if (kind == 1) {
					handler.sendEmptyMessage(1);
					decodeJSON((String) response);
				} else {
					handler.sendEmptyMessage(kind);
				}
			}

			@Override
			public void despatch(Object arg0, Object arg1) {

			}

			@Override
			public void despatch(Object arg0, Object arg1, Object arg2) {

			}

			@Override
			public void handleErrorInfo(String err) {
				// The error text travels in the bundle under "err": -1 for the avatar upload, -2
				// for the profile.
				Message msg = new Message();
				msg.getData().putString("err", err);
				if (kind == 1) {
					msg.what = -1;
				} else {
					msg.what = -2;
				}
				handler.sendMessage(msg);
			}
		}, this, url, 1);
		// The upload takes none of the profile arguments, so the empty strings passed for kind 1
		// are never used.
		if (kind == 1) {
			rs.requestUpload();
		} else {
			rs.requestSaveProfile(avartar, hash, gender, position, address, marry,
					signature, password, user_name, email, type);
		}
	}

	private void decodeJSON(String json) {
		System.err.println("子线程开始解析上传图片JSON数据");
		try {
			JSONObject jsonObject = new JSONObject(json);
			// optString yields "" when the key is absent; if parsing throws, photoName keeps its
			// earlier value.
			photoName = jsonObject.optString("name");
			System.err.println("解析出JSON数据是:" + photoName);
		} catch (Exception e) {
			System.err.println("解析上传图片json出错!");
		}

	}

	/******************
	 * 以下方法实现头像的拍照修改
	 ******************/

	// 从相册中选取
	public void gallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
	}

	// 从相机中选取
	public void camera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// 判断存储卡是否可以用，可用进行存储
		if (SDCardUtils.checkSDCard()) {
			String PHOTO_FILE_PATH = APP_CACHE + "headpic.jpg";
			Uri imageUri = Uri.fromFile(new File(PHOTO_FILE_PATH));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		}
		startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
	}

	// 截取结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only non-null data is required here, so a cancelled pick that returns no data is
		// ignored.
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			if (data != null) {
				Uri uri = data.getData();
				crop(uri);
			}
		} else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {
			if (SDCardUtils.checkSDCard()) {
				String PHOTO_FILE_PATH = APP_CACHE + "headpic.jpg";
				Uri imageUri = Uri.fromFile(new File(PHOTO_FILE_PATH));
				crop(imageUri);
				
			} else {
				Toast.makeText(this, "未找到存储卡，无法存储照片！",
						Toast.LENGTH_SHORT).show();
			}

		} else if (requestCode == PHOTO_REQUEST_CUT && resultCode == RESULT_OK) {
			// The cropped image is read back from the same cache file that crop() named as its
			// output.
			try {
				bitmap = null;
				String PHOTO_FILE_PATH = APP_CACHE + "headpic.jpg";
				bitmap = BitmapFactory.decodeFile(PHOTO_FILE_PATH);
				new BitmapDrawable(bitmap);
				Constant.bitmap = bitmap;
				im_headPic.setImageBitmap(bitmap);

				// Kind 1 uploads the avatar; the profile arguments are blank because the upload
				// ignores them.
				startRequestServer(1, "", "", "", "", "", "", "", "", "", "",
						"");
				boolean delete = tempFile.delete();
				System.out.println("delete = " + delete);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(resultCode == BACK_PASSWORD) {
			try {
				System.err.println("到requestCode == BACK_PASSWORD");
				// If data is null the exception is swallowed, so the password stays unchanged and
				// nothing is submitted.
				password = data.getStringExtra("password");
				initView();
			} catch(Exception e) {
				
			}
			System.err.println("已收到返回的密码");
		}
		System.err.println("到 onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 裁剪头像
	 * 
	 * @param uri
	 */
	private void crop(Uri uri) {
		// The camera shot and the crop output share one file, which each new pick overwrites.
		String PHOTO_FILE_PATH = APP_CACHE + "headpic.jpg";
		headUri = Uri.fromFile(new File(PHOTO_FILE_PATH));
		// 开始剪切
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置输出的URI
		intent.putExtra(MediaStore.EXTRA_OUTPUT, headUri);
		intent.putExtra("crop", "true");
		// 宽高比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 输出图片大小
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", false);
		// 启动系统自带的剪切功能
		startActivityForResult(intent, write_data_activity.PHOTO_REQUEST_CUT);
	}


	/*
	 * 处理上传头像和提交个人资料的结果
	 */
	private class mHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes: 1 avatar uploaded, 2 profile saved, 5 password from set_password_activity, -1
			// and -2 upload and profile errors.
			switch (msg.what) {
			case 1:
				break;
			case 2:
				
				if (flag == 1) {
					
					// In edit mode a new person_info_activity object has showError cleared and
					// goto_person_info_activity set before startRequestServer is called on it.
					person_info_activity person_info = new person_info_activity();
					person_info.showError = false;
					person_info.goto_person_info_activity = true;
					person_info.startRequestServer();
				} else {			
					// In fill mode the success toast is shown on the password screen, then both
					// screens are finished.
					MessageBox.paintToast(set_password_activity.instance, hintMsg);
					instance.finish();
					set_password_activity.instance.finish();
				}
				break;
			
			case 5:
				// The password arrives in the message bundle under "password" and is submitted
				// right away by initView.
				password = msg.getData().getString("password");
				initView();
				System.err.println("已收到返回的密码");
				break;

			case -1:
				String errString = msg.getData().getString("err");
				MessageBox.paintToast(write_data_activity.this, errString);
				break;
			case -2:
				errString = msg.getData().getString("err");
				// In fill mode the error shows on the password screen, whose finish button text is
				// reset to 完成.
				if (flag != 1) {
					MessageBox.paintToast(set_password_activity.instance,errString);
					set_password_activity.finish.setText("完成");
				} else {
					// In edit mode the mask started by 修改 comes off so the user can try again.
					loadMask.stopLoad();
					MessageBox.paintToast(write_data_activity.this,errString);
				}
				break;
			default:
				break;
			}
		}

	}
}
