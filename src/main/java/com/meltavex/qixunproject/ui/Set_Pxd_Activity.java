/*
 * Final step of a password reset: it takes the phone number and verification code from the
 * starting intent and lets the user type the new password twice, with a checkbox that shows or
 * masks both fields. When the two entries match and the network is up, it sends them through the
 * presenter. The presenter answers through the NoResult_View callbacks. On success, every activity
 * registered with AppManager is closed; this one joins that list in onCreate.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.mvp.interfaces.presenter_impl.ResetPxd_Presenter;
import com.meltavex.qixunproject.mvp.interfaces.view_impl.NoResult_View;
import com.meltavex.qixunproject.mvp.presenter.ResetPxdPresenter_impl;
import com.meltavex.qixunproject.utils.AppManager;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.utils.NetworkUtils;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

public class Set_Pxd_Activity extends Activity implements View.OnClickListener,
		NoResult_View {
	TextView header_back_btn;
	Button bt_ok;
	EditText et_pxd;
	EditText et_confirm_pxd;
	LoadMask loadMask;
	ResetPxd_Presenter resetPxdPresenterImpl;
	String mobile_phone;
	String verify_code;
	CheckBox show_password_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pxd);
		// Registering here lets finishAllActivity in succeedMsg close this screen together with
		// the earlier steps registered the same way.
		AppManager.getAppManager().addActivity(this);
		initData();
		initView();
	}

	private void initData() {
		// getExtras() returns null when the intent carries no extras, so this screen needs both
		// values passed in the starting intent.
		mobile_phone = getIntent().getExtras().getString("mobile_phone");
		verify_code = getIntent().getExtras().getString("verify_code");
	}

	public void initView() {
		((TextView) (findViewById(R.id.header_title)))
				.setText("设置微企信密码");
		((TextView) (findViewById(R.id.tv_phone))).setText("验证码已发送到手机: "
				+ mobile_phone);
		bt_ok = (Button) findViewById(R.id.bt_ok);
		et_pxd = (EditText) findViewById(R.id.et_pxd);
		et_confirm_pxd = (EditText) findViewById(R.id.et_confirm_pxd);
		header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		show_password_btn = (CheckBox) findViewById(R.id.show_password_btn);
		header_back_btn.setOnClickListener(this);
		bt_ok.setOnClickListener(this);
		show_password_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// When checked, both fields show plain text; when unchecked, both go back to
				// masked dots, so the two fields always match.
				if (isChecked) {
					et_pxd.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
					et_confirm_pxd
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				} else {
					et_pxd.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
					et_confirm_pxd
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
			}
		});
		loadMask = new LoadMask(Set_Pxd_Activity.this);
		resetPxdPresenterImpl = new ResetPxdPresenter_impl(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back_btn:
			finish();
			break;
		case R.id.bt_ok:
			String pxd = et_pxd.getText().toString();
			String confirm_pxd = et_confirm_pxd.getText().toString();
			// The comparison is exact and case-sensitive, so two empty fields also match and get
			// sent.
			if (pxd.equals(confirm_pxd)) {
				// 检查网络
				if (NetworkUtils.isNetConnected(this)) {
					resetPxdPresenterImpl.reset_password(
							"https://appserver.example/api/password/reset", mobile_phone,
							verify_code, pxd);
				} else {
					ToastUtil.showToast(Set_Pxd_Activity.this, "网络错误");
				}
			} else {
				ToastUtil.showToast(Set_Pxd_Activity.this, "密码不一致");
			}
			break;
		}
	}

	@Override
	public void showDialog() {
		loadMask.startLoad("请稍后...");
	}

	@Override
	public void hideDialog() {
		loadMask.stopLoad();
	}

	@Override
	public void errorMsg(String msg, Exception e) {
		// The mask is stopped before the toast, so the user can correct the input and retry.
		loadMask.stopLoad();
		ToastUtil.showToast(Set_Pxd_Activity.this, msg);
	}

	@Override
	public void succeedMsg(Object result) {
		Toast.makeText(this, "密码修改成功", Toast.LENGTH_LONG)
				.show();
		// Success closes every activity held by AppManager, including this one.
		AppManager.getAppManager().finishAllActivity();
	}
}
