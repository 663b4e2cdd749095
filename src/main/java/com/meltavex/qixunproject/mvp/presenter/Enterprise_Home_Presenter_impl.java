/*
 * Turns home-screen requests into form-body parameters and sends them through its own
 * Data_Modle_impl, acting as that layer's listener. Results come back as a JSON string plus the
 * caller's tag. onSuccess picks the target type by tag, parses the string through JsonUtil and
 * hands the object to the Result_View. Both callbacks call hideDialog before reporting, so the
 * view sees hideDialog before succeedMsg or errorMsg.
 */
package com.meltavex.qixunproject.mvp.presenter;

import com.alibaba.fastjson.TypeReference;
import com.meltavex.qixunproject.bean.Basic;
import com.meltavex.qixunproject.bean.Enterprise_Home_Entity;
import com.meltavex.qixunproject.bean.Round_Enterprise_Entity;
import com.meltavex.qixunproject.mvp.interfaces.Data_Modle;
import com.meltavex.qixunproject.mvp.interfaces.presenter_impl.Enterprise_Home_Presenter;
import com.meltavex.qixunproject.mvp.interfaces.view_impl.Result_View;
import com.meltavex.qixunproject.mvp.modle.Data_Modle_impl;
import com.meltavex.qixunproject.utils.JsonUtil;
import com.lidroid.xutils.http.RequestParams;

import java.util.List;

public class Enterprise_Home_Presenter_impl implements Enterprise_Home_Presenter,Data_Modle_impl.OnDataListListener {

    Result_View mResult_View;

    Data_Modle dataModle;

    public Enterprise_Home_Presenter_impl(Result_View resultView ) {
        this.mResult_View=resultView;
        dataModle=new Data_Modle_impl();
    }

    @Override
    public void list_app_adv(String url,String hash,String tag) {
        // The dialog is shown here and hidden by onSuccess or onFailure when the data layer
        // answers.
        mResult_View.showDialog();
        RequestParams params = new RequestParams();
        params.addBodyParameter("hash",hash);
        dataModle.ResultRequest(url,params,tag,this);
    }

    /**
     * Unlike list_app_adv this does not call showDialog, though the callbacks still call
     * hideDialog; all five values go as form body fields.
     */
    @Override
    public void list_nearby(String url, String hash, String tag, String longitude, String latitude, String page_size, String start) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("hash",hash);
        params.addBodyParameter("longitude",longitude);
        params.addBodyParameter("latitude",latitude);
        params.addBodyParameter("page_size",page_size);
        params.addBodyParameter("start",start);
        dataModle.ResultRequest(url,params,tag,this);
    }

    @Override
    public void onFailure(String msg, Exception e,String tag) {
        mResult_View.hideDialog();
        mResult_View.errorMsg(msg,e,tag);
    }

    @Override
    public void onSuccess(Object o,String tag) {
        mResult_View.hideDialog();
        // The cast requires the data layer to deliver a String; any other type throws
        // ClassCastException.
        String data = (String) o; // 后台返回来的json数据格式
        // Tags must match the literals below exactly; an unknown tag only hides the dialog, and a
        // null tag makes the String switch throw NullPointerException.
        switch (tag){
            case "广告":
                // The anonymous TypeReference subclass keeps the nested generic type at runtime,
                // which a plain class literal cannot carry.
                TypeReference<Basic<List<Enterprise_Home_Entity>>> Enterprise_Home_jsonden = new TypeReference<Basic<List<Enterprise_Home_Entity>>>() {};

                Basic<List<Enterprise_Home_Entity>> ads = JsonUtil.fromJson(data,Enterprise_Home_jsonden.getType());
                mResult_View.succeedMsg(ads,tag);

                break;
            case "列举附近的组织":
                TypeReference<Basic<List<Round_Enterprise_Entity>>> Round_Enterprise_jsonden = new TypeReference<Basic<List<Round_Enterprise_Entity>>>() {};

                Basic<List<Round_Enterprise_Entity>> enterprises = JsonUtil.fromJson(data,Round_Enterprise_jsonden.getType());
                mResult_View.succeedMsg(enterprises,tag);

                break;
            default:
                break;
        }


    }

}
