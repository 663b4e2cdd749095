/*
 * Collects a phone number and asks the server for a verification code, then opens
 * Verification_Code_Activity with that number. The activity is the view side of a presenter: the
 * next button validates the number with StringUtil.Contrast and checks the network before calling
 * get_verify_code. The presenter then reports back through the NoResult_View callbacks, which
 * drive the load mask and either show a toast or move on. A text watcher shows the clear icon only
 * while the field has text.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.mvp.interfaces.presenter_impl.ResetPxd_Presenter;
import com.meltavex.qixunproject.mvp.interfaces.view_impl.NoResult_View;
import com.meltavex.qixunproject.mvp.presenter.ResetPxdPresenter_impl;
import com.meltavex.qixunproject.utils.AppManager;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.utils.NetworkUtils;
import com.meltavex.qixunproject.utils.StringUtil;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

/**
 * 重置密码
 */
public class Reset_Password_activity extends Activity implements View.OnClickListener,TextWatcher,NoResult_View{
    TextView header_back_btn;
    EditText et_photo_munber;
    ImageView iv_clear_photo;
    Button bt_next;
    LoadMask loadMask;
    ResetPxd_Presenter resetPxdPresenterImpl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        AppManager.getAppManager().addActivity(this);
        // The presenter receives this activity as its NoResult_View, so its callbacks land in the
        // methods below.
        resetPxdPresenterImpl=new ResetPxdPresenter_impl(this);
        loadMask=new LoadMask(this);
        init();
    }

    public void init() {
        TextView tv_title = (TextView) findViewById(R.id.header_title);
        tv_title.setText("\u95b2\u5d87\u7586\u7035\u55d9\u721c");
        header_back_btn = (TextView) findViewById(R.id.header_back_btn);
        et_photo_munber = (EditText) findViewById(R.id.et_photo_munber);
        iv_clear_photo = (ImageView) findViewById(R.id.iv_clear_photo);
        bt_next = (Button) findViewById(R.id.bt_next);
        et_photo_munber.addTextChangedListener(this);
        header_back_btn.setOnClickListener(this);
        et_photo_munber.setOnClickListener(this);
        bt_next.setOnClickListener(this);
        iv_clear_photo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The text is read once per click, before the switch, so every case sees the same value.
        String photo_munber = et_photo_munber.getText().toString();
        switch (v.getId()) {
            case R.id.header_back_btn:
                finish();
                break;
            case R.id.iv_clear_photo:
                // Clearing an empty field is skipped; setting empty text also fires
                // afterTextChanged, which hides the clear icon.
                if (!(TextUtils.isEmpty(photo_munber))){
                    et_photo_munber.setText("");
                }
                break;
            case R.id.bt_next:
                // A number that fails StringUtil.Contrast, or a missing network connection, stops
                // here with a toast and sends no request.
                if (StringUtil.Contrast(photo_munber)){
                    if (NetworkUtils.isNetConnected(this)){
                        resetPxdPresenterImpl.get_verify_code("https://cardapp.example/api/common/get_verify_code", photo_munber);
                    }else {
                        ToastUtil.showToast(this, "\u7f03\u6220\u7cb6\u95bf\u6b12\ue1e4");
                    }
                }else {
                    ToastUtil.showToast(this, "\u93b5\u5b2b\u6e80\u9359\u950b\u6e41\u7487\ufffd");
                }
                break;

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, so the clear icon tracks whether the field is empty; INVISIBLE
        // keeps the icon's space in the layout.
        if (TextUtils.isEmpty(s.toString())){
            iv_clear_photo.setVisibility(View.INVISIBLE);
        }else {
            iv_clear_photo.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void showDialog() {
        loadMask.startLoad("\u7487\u98ce\u25e2\u935a\ufffd...");
    }

    @Override
    public void hideDialog() {
        loadMask.stopLoad();
    }

    @Override
    public void errorMsg(String msg, Exception e) {
        // The mask is stopped here as well, so an error leaves no spinner even if hideDialog is
        // not called.
        loadMask.stopLoad();
        ToastUtil.showToast(this,msg);
    }

    @Override
    public void succeedMsg(Object result) {
        loadMask.stopLoad();
        Intent intent=new Intent(this,Verification_Code_Activity.class);
        // Sends the number as it is in the field now under "mobile_phone"; if the field was edited
        // during the request, this can differ from the number that was sent.
        intent.putExtra("mobile_phone",et_photo_munber.getText().toString());
        startActivity(intent);
    }
}
