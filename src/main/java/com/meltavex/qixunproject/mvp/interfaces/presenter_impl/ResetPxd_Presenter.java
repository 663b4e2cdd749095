package com.meltavex.qixunproject.mvp.interfaces.presenter_impl;

/**
 * Reset steps: request a code, verify it, then reset. Every step sends the phone number, and reset
 * sends the code again.
 */
public interface ResetPxd_Presenter {
    /**
     * 请求手机验证码
     * @param url
     * @param mobile_phone
     */
    void get_verify_code(String url, String mobile_phone);

    /**
     *  验证手机验证码
     * @param url
     * @param mobile_phone
     * @param verify_code
     */
    void verify_code(String url, String mobile_phone, String verify_code);

    /**
     * 重置密码
     * @param url
     * @param mobile_phone
     * @param verify_code
     * @param new_password
     */
    void reset_password(String url, String mobile_phone, String verify_code, String new_password);

}
