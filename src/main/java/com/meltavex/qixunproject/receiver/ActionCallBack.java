/*
 * Callback a broadcast receiver uses to hand an int type and a string onward.
 */
package com.meltavex.qixunproject.receiver;

/**
 * 用于广播接收器的传递接口
 */
public interface ActionCallBack {
    void handleActionTag(int type,String data);
}
