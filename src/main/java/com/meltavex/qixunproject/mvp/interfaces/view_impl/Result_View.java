/*
 * View callbacks for tagged requests; the tag tells the view which request's result or error
 * arrived.
 */
package com.meltavex.qixunproject.mvp.interfaces.view_impl;

public interface Result_View {
    void showDialog();

    void succeedMsg(Object data,String tag);

    void errorMsg(String msg, Exception e,String tag);

    void hideDialog();
}
