/*
 * Contract for the network data layer. ResultRequest sends params to an API name and passes a tag
 * back to its list listener. noResultRequest reports only success or failure.
 */
package com.meltavex.qixunproject.mvp.interfaces;

import com.meltavex.qixunproject.mvp.modle.Data_Modle_impl;
import com.lidroid.xutils.http.RequestParams;

public interface Data_Modle {
    void ResultRequest(String Api_name, RequestParams params,String tag, Data_Modle_impl.OnDataListListener listener);

    /**
     * 关于验证码处理的网络请求，不需要返回相对的Json数据，用dialog提示结果就行
     * @param Api_name
     * @param params
     * @param listener
     */
    void noResultRequest(String Api_name, RequestParams params,Data_Modle_impl.OnNoResultListener listener);
}
