/*
 * Runs the verification-code step of a password reset: the user types one digit into each of four
 * boxes, and the code is sent to the server to be checked for the phone number passed in by the
 * previous screen. Each box's watcher stores its text in its own slot of verification_code and
 * moves focus on to the next box. The next button builds verify_code from those slots, and the
 * presenter reports back through the NoResult_View callbacks, where success opens the set-password
 * screen. A Runnable and a Handler share count_down to run a 55-second resend countdown, and
 * count_down at exactly 55 is the only state in which a resend tap is accepted.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
 * 说明：填写验证码,设置密码
 */
public class Verification_Code_Activity extends Activity implements View.OnClickListener,NoResult_View{
    TextView header_back_btn;

    TextView tv_phone;
    EditText ed_num1;
    EditText ed_num2;
    EditText ed_num3;
    EditText ed_num4;

    Button   bt_next;//下一步

    TextView tv_again;//再次获取验证码
    /**
     * Holds 55 while no countdown is running; any lower value means a countdown is in progress.
     * The runnable sets it back to 55 when it runs out.
     */
    int  count_down  = 55;
    String mobile_phone;

    LoadMask loadMask;

    ResetPxd_Presenter resetPxdPresenterImpl;

    /**
     * Set from the four boxes when next is tapped and set to null when a new code is requested, so
     * succeedMsg can tell the two kinds of reply apart.
     */
    String verify_code;  //验证码
    /**
     * Has one slot per input box, in box order; initView fills it with empty strings before any
     * watcher can write to it.
     */
    String[]verification_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_code);
        AppManager.getAppManager().addActivity(this);
        // initView must run first, because initData writes into tv_phone, which initView looks up.
        initView();
        initData();
    }

    private void initData() {
        // The launching Intent must carry extras: getExtras() returns null when there are none,
        // and the getString call would then throw.
        mobile_phone=getIntent().getExtras().getString("mobile_phone");
        tv_phone.setText("验证码已发送到手机:"+mobile_phone);
    }


    public  void initView(){
        TextView tv_title = (TextView) findViewById(R.id.header_title);
        tv_title.setText("填写验证码");

        header_back_btn= (TextView) findViewById(R.id.header_back_btn);
        tv_phone= (TextView) findViewById(R.id.tv_phone);
        ed_num1= (EditText) findViewById(R.id.ed_num1);
        ed_num2= (EditText) findViewById(R.id.ed_num2);
        ed_num3= (EditText) findViewById(R.id.ed_num3);
        ed_num4= (EditText) findViewById(R.id.ed_num4);
        bt_next= (Button) findViewById(R.id.bt_next);
        tv_again= (TextView) findViewById(R.id.tv_again);
        bt_next.setOnClickListener(this);
        tv_again.setOnClickListener(this);
        header_back_btn.setOnClickListener(this);
        addTextChanged();
        loadMask=new LoadMask(this);
        // Passes this activity as the view, so the presenter's progress, error and success reports
        // come back to showDialog, hideDialog, errorMsg and succeedMsg.
        resetPxdPresenterImpl=new ResetPxdPresenter_impl(this);
        verification_code=new String[]{"","","",""};
        // A code has just been sent when this page opens, so the countdown starts at once; the
        // first tick runs straight away and takes count_down off 55.
        handler.post(runnable);
    }

    public void addTextChanged() {
        ed_num1.addTextChangedListener(new TextWatcher() {
                 @Override
                 public void onTextChanged(CharSequence s, int start, int before, int count) {

                 }

                 @Override
                 public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                 }

                 @Override
                 public void afterTextChanged(Editable s) {
                     // A non-empty box fills slot 0 and hands focus to box 2. Emptying the box
                     // resets the slot to "", so an old digit is not kept.
                     String num=s.toString();
                     if (!TextUtils.isEmpty(num)) {
                         verification_code[0]=num;
                         // requestFocus does nothing for a view that is not focusable, and in
                         // touch mode it also needs focusableInTouchMode, so both flags are set
                         // first.
                         ed_num2.setFocusable(true);
                         ed_num2.setFocusableInTouchMode(true);
                         ed_num2.requestFocus();
                     }else {
                         verification_code[0]="";
                     }
                 }
             }
        );
        ed_num2.addTextChangedListener(new TextWatcher() {
               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {

               }

               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {

               }

               @Override
               public void afterTextChanged(Editable s) {
                   String num=s.toString();
                   if (!TextUtils.isEmpty(num)) {
                       verification_code[1]=num;
                       ed_num3.setFocusable(true);
                       ed_num3.setFocusableInTouchMode(true);
                       ed_num3.requestFocus();
                   }
                   else {
                       verification_code[1]="";
                   }
               }
           }
        );
        ed_num3.addTextChangedListener(new TextWatcher() {
               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {

               }

               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {

               }

               @Override
               public void afterTextChanged(Editable s) {
                   String num=s.toString();
                   if (!TextUtils.isEmpty(num)) {
                       verification_code[2]=num;
                       ed_num4.setFocusable(true);
                       ed_num4.setFocusableInTouchMode(true);
                       ed_num4.requestFocus();
                   }
                   else {
                       verification_code[2]="";
                   }
               }
           }
        );
        ed_num4.addTextChangedListener(new TextWatcher() {
               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {

               }

               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {

               }

               @Override
               public void afterTextChanged(Editable s) {
                   // The last box only records its slot; there is no further box to move focus to.
                   String num=s.toString();
                   if (!TextUtils.isEmpty(num)) {
                       verification_code[3]=num;
                   }
                   else {
                       verification_code[3]="";
                   }
               }
           }
        );

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.header_back_btn:
                finish();
                break;
            case R.id.bt_next:
                // A code shorter than four characters is rejected at once, with no request sent.
                // This is the case when, for example, one box is still empty.
                verify_code= StringUtil.arrTOString(verification_code);
                if (verify_code.length()<4){
                    ToastUtil.showToast(this,"验证码不正确");
                }
                else {
                    if (NetworkUtils.isNetConnected(this)) {
                        // The server checks the code; succeedMsg then hands it on with the phone number.
                        resetPxdPresenterImpl.verify_code("https://service.example/api/common/verify_code", mobile_phone, verify_code);
                    }
                    else {
                        ToastUtil.showToast(this,"网络错误");
                    }
                }
                break;
            case R.id.tv_again:
                if (count_down==55) {
                    if (NetworkUtils.isNetConnected(this)) {
                        // Grey marks the resend text as unavailable; case 2 of the handler turns
                        // it black again. The first tick runs straight away, so a second tap finds
                        // count_down below 55.
                        tv_again.setTextColor(getResources().getColor(R.color.huise));
                        handler.post(runnable);
                        // Marks the pending request as a resend, so that when it succeeds
                        // succeedMsg returns early and does not leave this screen.
                        verify_code = null;
                        resetPxdPresenterImpl.get_verify_code("https://service.example/api/common/get_verify_code", mobile_phone);
                    }
                    else {
                        ToastUtil.showToast(this,"网络错误");
                    }
                }

                break;
        }
    }

    /**
     * Each run sends one message to the handler. With time left it sends what=1, whose handler
     * branch shows the count and reschedules this runnable. With none left it resets count_down
     * and sends what=2, which ends the chain.
     */
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            if (count_down<1){
                count_down=55;
                Message message=new Message();
                message.what=2;
                handler.sendMessage(message);
            }
            else {
                Message message=new Message();
                message.what=1;
                handler.sendMessage(message);
            }
        }
    };
    /**
     * Built with the no-argument constructor while the activity is created, so it is tied to the
     * main thread's looper and can update the views in handleMessage.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    // The value is shown before it is decremented. The first tick shows 55 and
                    // leaves 54, and "(1s)" appears about 54 s in. The next tick then finds 0, so
                    // resend is available again after about 55 s.
                    tv_again.setText("重新获取验证码("+(count_down--)+"s)");
                    // Rescheduling happens only here, so the countdown keeps going only while
                    // count_down is at least 1 when the runnable runs.
                    handler.postDelayed(runnable,1000);
                    break;
                case 2:
                    tv_again.setText("重新获取验证码");
                    // Sets the resend text back to black after onClick greyed it, showing that a
                    // tap will be accepted again.
                    tv_again.setTextColor(getResources().getColor(R.color.black));
                    break;
            }
        }
    };

    @Override
    public void showDialog() {
        loadMask.startLoad("请稍后...");
    }

    @Override
    public void hideDialog() {
        loadMask.stopLoad();
    }

    @Override
    public void errorMsg(String msg, Exception ex) {
        // Removes the mask and shows the presenter's message; the exception is not used here.
        loadMask.stopLoad();
        ToastUtil.showToast(this,msg);
    }

    @Override
    public void succeedMsg(Object result) {
        // Reached through NoResult_View; the mask is removed before going on to the password
        // screen. A resent code (verify_code null) keeps this screen.
        loadMask.stopLoad();
        if (verify_code == null) return;
        Intent intent=new Intent(this,Set_Pxd_Activity.class);//进入设置密码界面
        intent.putExtra("mobile_phone",mobile_phone);
        intent.putExtra("verify_code",verify_code);
        startActivity(intent);
    }
}
