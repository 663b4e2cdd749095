/*
 * Drives the phone-verification and password-reset flow. Each of its three requests shows the
 * dialog, packs the phone number and any code or new password as body fields, and sends them
 * through noResultRequest with this object as listener. The data layer's answer hides the dialog
 * and goes straight to the NoResult_View. One untagged listener serves all three requests, so the
 * callbacks carry no indication of which request finished.
 */
package com.meltavex.qixunproject.mvp.presenter;

import com.meltavex.qixunproject.mvp.interfaces.Data_Modle;
import com.meltavex.qixunproject.mvp.interfaces.presenter_impl.ResetPxd_Presenter;
import com.meltavex.qixunproject.mvp.interfaces.view_impl.NoResult_View;
import com.meltavex.qixunproject.mvp.modle.Data_Modle_impl;
import com.lidroid.xutils.http.RequestParams;

public class ResetPxdPresenter_impl implements ResetPxd_Presenter,Data_Modle_impl.OnNoResultListener {

    NoResult_View mResetPasswordView;

    Data_Modle resetPxdModleImple;

    /**
     * The presenter builds its own Data_Modle_impl rather than receiving one, so this constructor
     * fixes which data layer is used.
     */
    public ResetPxdPresenter_impl(NoResult_View mResetPasswordView ) {
        this.mResetPasswordView=mResetPasswordView;
        resetPxdModleImple=new Data_Modle_impl();
    }

    @Override
    public void get_verify_code(String url,String mobile_phone) {
        mResetPasswordView.showDialog();
        RequestParams params = new RequestParams();
        params.addBodyParameter("mobile_phone",mobile_phone);
        resetPxdModleImple.noResultRequest(url,params,this);
    }

    @Override
    public void verify_code(String url, String mobile_phone, String verify_code) {
        mResetPasswordView.showDialog();
        RequestParams params = new RequestParams();
        params.addBodyParameter("mobile_phone",mobile_phone);
        params.addBodyParameter("verify_code",verify_code);
        resetPxdModleImple.noResultRequest(url,params,this);
    }

    @Override
    public void reset_password(String url, String mobile_phone, String verify_code, String new_password) {
        mResetPasswordView.showDialog();
        RequestParams params = new RequestParams();
        params.addBodyParameter("mobile_phone",mobile_phone);
        params.addBodyParameter("verify_code",verify_code);
        params.addBodyParameter("new_password",new_password);
        resetPxdModleImple.noResultRequest(url,params,this);
    }

    /**
     * Failure and success both hide the dialog before reporting, so the view leaves its loading
     * state once an answer arrives.
     */
    @Override
    public void onFailure(String msg, Exception e) {
        mResetPasswordView.hideDialog();
        mResetPasswordView.errorMsg(msg,e);
    }
    @Override
    public void onSuccess(Object data) {
        mResetPasswordView.hideDialog();
        mResetPasswordView.succeedMsg(data);

    }
}
