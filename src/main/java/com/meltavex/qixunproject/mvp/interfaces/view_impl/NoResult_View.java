/*
 * View callbacks for untagged requests: dialog show and hide, plus the outcome.
 */
package com.meltavex.qixunproject.mvp.interfaces.view_impl;

public interface NoResult_View {
    void showDialog();

    void succeedMsg(Object data);

    void errorMsg(String msg, Exception e);

    void hideDialog();
}
