/*
 * Collects an enterprise's detailed profile and submits it for a group: four picker fields filled
 * from server dictionaries, a founding-date field, and five free-text fields. Loading is a chain:
 * onCreate issues request 1, and each reply handled by mHandler stores its parsed option list and
 * issues the next request, up to 4. A picker does nothing until its list has arrived. Tapping the
 * finish button checks every field in order, copies the values into sendParams, and sends request
 * 5, whose success closes this screen and the previous enterprise screen.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.utils.MessageBox;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class open_enterprise_detailed_data_activity extends Activity implements
		URLs {
	/**
	 * Index order matches errString in the finish handler; index 4 holds the date text that is
	 * later sent from sendParams[4].
	 */
	private TextView textViews[];
	private EditText editTexts[];

	private mHandler handler = new mHandler();
	/**
	 * Each option list holds rows of {id, name} parsed by decodeJSON; it is null until its request
	 * succeeds, and stays null if parsing failed.
	 */
	private String propertyData[][];
	private String industryData[][];
	private String employeeData[][];
	private String capitalData[][];
	// 上传所需参数
	private String enterprise_property;
	/**
	 * Like enterprise_property, these hold the 1-based position of the chosen option as a string,
	 * set by ShowDialog; each stays null if the user never picks.
	 */
	private String industry_category;
	private String employees_number;
	private String register_capital;
	/**
	 * Allocated on the first finish tap and reused; slots 0-4 take the picker and date texts, and
	 * slots 5-9 take the edit texts in editTexts order.
	 */
	private String sendParams[] = null;

	@Override
	protected void onCreate(Bundle bundel) {
		super.onCreate(bundel);
		setContentView(R.layout.activity_enterprise_detailed_data);

		TextView header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		TextView header_title = (TextView) findViewById(R.id.header_title);
		TextView header_next_btn = (TextView) findViewById(R.id.header_next_btn);

		header_title.setText("详细资料");
		header_next_btn.setVisibility(View.VISIBLE);
		header_next_btn.setText("完成");
		header_next_btn.setOnClickListener(btn_click);
		header_back_btn.setOnClickListener(btn_click);
		initView();

		// Starts the dictionary chain; flags 2-4 are requested from mHandler only after the
		// previous reply arrives.
		startRequestServer(1, "https://app.example/api/Enterprise/Properties");
	}

	private void initView() {

		// textView5 comes before textView4, so index 3 is the registered-capital picker (capitalData)
		// and index 4 is the date field. errString and DateDialog depend on this order.
		int TextViewIds[] = { R.id.textView1, R.id.textView2, R.id.textView3,
				R.id.textView5, R.id.textView4 };
		textViews = new TextView[TextViewIds.length];
		for (int i = 0; i < TextViewIds.length; ++i) {
			textViews[i] = (TextView) findViewById(TextViewIds[i]);
			textViews[i].setOnClickListener(btn_click);
		}

		int EditTextIds[] = { R.id.connection_person, R.id.url,
				R.id.detailed_address, R.id.manage_scope,
				R.id.enterprise_introduction };
		editTexts = new EditText[EditTextIds.length];
		for (int i = 0; i < EditTextIds.length; ++i) {
			editTexts[i] = (EditText) findViewById(EditTextIds[i]);
		}
	}

	View.OnClickListener btn_click = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.header_back_btn:
				open_enterprise_detailed_data_activity.this.finish();
				break;
			case R.id.header_next_btn: {
				String errString[] = { "企业性质不能为空!", "行业分类不能为空!",
						"员工人数不能为空!", "注册资金不能为空!", "成立日期不能为空" };
				System.err.println("");
				if (sendParams == null) {
					sendParams = new String[textViews.length + editTexts.length];
				}
				// After the loop j is the last TextView index, so j + 1 (5) is where the edit-text
				// values start in sendParams.
				int i = 0, j = 0;
				for (i = 0; i < textViews.length; ++i) {
					String temp = textViews[i].getText().toString();
					// The first empty field shows its message and aborts the submission; later
					// fields are not checked.
					if (editTextSetFousable(temp, errString[i]))
						return;
					sendParams[i] = temp;
					j = i;
				}
				j = j + 1;
				// The same array is reused for the edit-text messages, in editTexts order.
				errString[0] = "联系人不能为空!";
				errString[1] = "企业网址不能为空!";
				errString[2] = "详细地址不能为空!";
				errString[3] = "经营范围不能为空!";
				errString[4] = "企业简介不能为空!";
				for (i = 0; i < editTexts.length; ++i) {
					String temp = editTexts[i].getText().toString();
					if (editTextSetFousable(temp, errString[i]))
						return;
					sendParams[j + i] = temp;
				}

				startRequestServer(5, "https://app.example/api/group/fill_in_information");
			}
				break;
			case R.id.textView1:
				ShowDialog(propertyData, 0);
				break;
			case R.id.textView2:
				ShowDialog(industryData, 1);
				break;
			case R.id.textView3:
				ShowDialog(employeeData, 2);
				break;
			case R.id.textView4:
				DateDialog();
				break;
			case R.id.textView5:
				ShowDialog(capitalData, 3);
				break;
			}
		}
	};

	/**
	 * Builds a request whose callbacks post to handler with what set to flag, or -1 on error, so
	 * replies are handled on the main thread; flag also selects which request call is made.
	 */
	private void startRequestServer(final int flag, String url) {

		RequestServer rs = new RequestServer(new IHttpURLs() {

			@Override
			public void handleErrorInfo(String err) {

				Message msg = new Message();
				msg.getData().putString("err", err);
				msg.what = -1;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object o) {

				Message msg = new Message();
				// The reply is cast to a String and carried in the message under key.
				msg.getData().putString("key", (String) o);
				msg.what = flag;
				handler.sendMessage(msg);
			}

			@Override
			public void despatch(Object o, Object l) {
			}

			@Override
			public void despatch(Object o, Object w, Object e) {
			}

		}, open_enterprise_detailed_data_activity.this, url, 1);

		switch (flag) {
		case 1:
			rs.requestDictionary("企业性质");
			break;
		case 2:
			rs.requestDictionary("行业分类");
			break;
		case 3:
			rs.requestDictionary("员工人数");
			break;
		case 4:
			rs.requestDictionary("注册资金");
			break;
		case 5: {
			String group_id = getIntent().getStringExtra("group_id");
			// Sends the picker codes rather than the picker texts, the date text from slot 4, and
			// the five edit texts from slots 5-9.
			rs.requestFillGroupInfo(group_id, enterprise_property, industry_category,
					employees_number, sendParams[4], register_capital,
					sendParams[5], sendParams[6], sendParams[7], sendParams[8],
					sendParams[9]);
		}
			break;
		}
	}

	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * handleMessage runs there; flags 1-3 each start the next dictionary request.
	 */
	private class mHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1: {
				String errString = msg.getData().getString("err");
				MessageBox.paintToast(
						open_enterprise_detailed_data_activity.this, errString);
			}
				break;
			case 1: {
				String temp = msg.getData().getString("key");
				propertyData = decodeJSON(temp, propertyData);
				startRequestServer(2, "https://app.example/api/Enterprise/Industry_Class");
			}
				break;
			case 2: {
				String temp = msg.getData().getString("key");
				industryData = decodeJSON(temp, industryData);
				startRequestServer(3, "https://app.example/api/Enterprise/employee_num");
			}
				break;
			case 3: {
				String temp = msg.getData().getString("key");
				employeeData = decodeJSON(temp, employeeData);
				startRequestServer(4, "https://app.example/api/Enterprise/registered_capital");
			}
				break;
			case 4: {
				String temp = msg.getData().getString("key");
				capitalData = decodeJSON(temp, capitalData);
			}
				break;
			case 5:
				Toast.makeText(
						open_enterprise_detailed_data_activity.this
								.getApplicationContext(), "OK",
						Toast.LENGTH_SHORT).show();
				open_enterprise_detailed_data_activity.this.finish();
				// Also closes the enterprise screen that opened this one, through its static
				// instance.
				open_enterprise_activity.instance.finish();
				open_enterprise_detailed_data_activity.this.finish();
				break;
			}
		}
	};

	/**
	 * Expects an object whose list array holds objects with id and name, and turns entry i into
	 * the row {id, name}. Any parse exception returns null, which leaves that picker doing nothing
	 * when tapped.
	 */
	private String[][] decodeJSON(String json, String[][] arr) {

		System.err.println("主线程开始解析服务器返回的JSON数据");
		try {
			JSONObject json0 = new JSONObject(json);
			JSONArray json1 = json0.getJSONArray("list");
			String[][] ss = new String[json1.length()][];

			JSONObject json2;
			for (int i = 0; i < json1.length(); ++i) {
				json2 = (JSONObject) json1.opt(i);
				ss[i] = new String[json2.length()];
				ss[i][0] = json2.optString("id");
				ss[i][1] = json2.optString("name");
			}
			System.err.println("解析JSON数据完毕!");
			return ss;
		} catch (Exception e) {
			System.err.println("解析JSON出错!");
			return null;
		}
	}

	/**
	 * Returns true and shows err as a toast when text is empty; whitespace alone counts as filled.
	 */
	private boolean editTextSetFousable(String text, String err) {
		boolean flag = false;
		if (text.isEmpty()) {
			flag = true;
			MessageBox.paintToast(
					open_enterprise_detailed_data_activity.this, err);
		}
		return flag;
	}

	/**
	 * Shows the name column of temp as a list; flag is both the textViews index to update and the
	 * selector for which code field receives the choice.
	 */
	private void ShowDialog(final String[][] temp, final int flag) {
		// options not loaded yet or failed to parse
		if (temp == null)
			return;
		String[] tempArray = new String[temp.length];
		for (int i = 0; i < temp.length; ++i) {
			tempArray[i] = temp[i][1];
		}
		new AlertDialog.Builder(open_enterprise_detailed_data_activity.this)
				.setIcon(android.R.drawable.ic_dialog_info).setTitle("请选择:")
				.setItems(tempArray, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						textViews[flag].setText(tempArray[which]);
						// The code is the 1-based list position: picking the third row stores "3",
						// whatever that row's id is.
						int value = which + 1;
						switch (flag) {
						case 0:
							enterprise_property = "" + value;
							break;
						case 1:
							industry_category = "" + value;
							break;
						case 2:
							employees_number = "" + value;
							break;
						case 3:
							register_capital = "" + value;
							break;
						}
						dialog.dismiss();
					}
				}).show();
	}

	private void DateDialog() {
		Calendar calendar = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(
				open_enterprise_detailed_data_activity.this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based, so index 2 shows as 3; the parts are not
						// zero-padded, giving text like year-3-7.
						textViews[4].setText(year + "-" + (monthOfYear + 1)
								+ "" + "-" + dayOfMonth);
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

}
