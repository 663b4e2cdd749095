package com.meltavex.qixunproject.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 通讯框架的启动、定位的启动广播接收器
 */
public class LocationServiceReceiver extends BroadcastReceiver {
    public ActionCallBack actionCallBack;

    public LocationServiceReceiver(ActionCallBack actionCallBack) {
        this.actionCallBack = actionCallBack;
    }


    /**
     * 接收两个广播：一个是接收定位服务发送的广播，一个是接收定位socket服务发送的广播
     * 这接收到数据传递到调用此方法的activity中
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only these two action strings are handled; any other action is ignored.
        if (intent.getAction().equals("locationServiceFilter")) {
            // -1 is passed on when the location broadcast has no type extra.
            int result = intent.getIntExtra("type", -1);
            actionCallBack.handleActionTag(result, "接收到了定位服务的广播");

        }else if (intent.getAction().equals("socketServiceFilter")) {
            String data = intent.getStringExtra("data");
            // Socket data is always reported as type 3; data is null when the extra is absent.
            actionCallBack.handleActionTag(3, data);


        }

    }
}
