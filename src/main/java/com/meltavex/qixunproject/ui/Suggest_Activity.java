/*
 * Feedback form: the submit text button is tinted and made clickable only while the input is
 * non-empty. A click sends the text through serverRequest with request code 23. The handler passed
 * in shows a success toast and closes the screen on message 23, or shows the "err" text on -1.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.utils.LoadMask;
import com.lidroid.xutils.BitmapUtils;

public class Suggest_Activity extends Activity implements View.OnClickListener,
		TextWatcher {
	TextView header_back_btn;
	TextView header_next_btn;
	EditText et_content;
	TextView tv_submit;
	BitmapUtils mBitmapUtils;
	LoadMask mLoadMask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggest_activity);
		initNew();
		initData();
		initView();
	}

	public void initNew() {
		mLoadMask = new LoadMask(Suggest_Activity.this);
		mBitmapUtils = new BitmapUtils(this);
	}

	private void initData() {
	}

	public void initView() {
		((TextView) (findViewById(R.id.header_title))).setText("提意见");
		header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		header_next_btn = (TextView) findViewById(R.id.header_next_btn);
		et_content = (EditText) findViewById(R.id.et_content);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		header_back_btn.setOnClickListener(this);
		tv_submit.setOnClickListener(this);
		// Submit starts unclickable because the field starts empty. afterTextChanged keeps the
		// button in step with the text after that.
		tv_submit.setClickable(false);
		et_content.addTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back_btn:
			finish();
			break;
		case R.id.tv_submit:
			serverRequest sr = new serverRequest(Suggest_Activity.this,
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							// 23 matches the code passed to startRequestServer below.
							case 23:
								Toast.makeText(
										Suggest_Activity.this
												.getApplicationContext(),
										"反馈成功!", Toast.LENGTH_SHORT).show();
								finish();
								break;
							case -1:
								// The error text is read from the message's Bundle under the key
								// "err".
								String err = msg.getData().getString("err");
								Toast.makeText(
										Suggest_Activity.this
												.getApplicationContext(), err,
										Toast.LENGTH_SHORT).show();
								break;
							default:
								break;
							}
						}

					});
			// The whole text goes as a single request argument, unchanged and untrimmed.
			sr.setRequestArgs(new String[] { et_content.getText().toString() });
			sr.startRequestServer("https://appserver.example/api/help/feedback", 23);
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		String str = s.toString();
		// TextUtils.isEmpty is true only for null or zero length. Whitespace-only input still
		// enables submit.
		if (TextUtils.isEmpty(str)) {
			tv_submit.setBackgroundResource(R.drawable.shape_up);
			tv_submit.setClickable(false);
		} else {
			tv_submit.setBackgroundResource(R.drawable.shape_down);
			tv_submit.setClickable(true);
		}
	}

}
