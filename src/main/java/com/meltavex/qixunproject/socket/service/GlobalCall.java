/*
 * Holds process-wide static connection state: the tlvConn session, the socket handed to
 * MsgListener, the login identity and a heartbeat counter. TryConnect builds a new session,
 * connects, logs in, and only after a successful login starts listening. The heartbeat works with
 * MsgListener's timer: aliveOK sets the counter to 3 when a reply arrives, and aliveErr lowers it
 * after each beat is sent. ExitAllServices tears everything down and ends the process.
 */
package com.meltavex.qixunproject.socket.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meltavex.qixunproject.socket.datatype.serverRequestSingle;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局调用函数,界面只需调用这里的方法就能完成活动
 * 
 * @TODO 重新连接
 * 
 */
public class GlobalCall {
	
	public static tlvConn conn;					//定义连接会话
    
    public static Socket sock;						//全局socket，供读线程使用
    
    public static String uid;						//用户id
	public static String uname;						//用户名
    public static String hash;						//hash 值
    
    /**
     * MsgListener's timer sends a beat only while this is 3, so until a reply sets it, each tick
     * goes to reconnect instead.
     */
    public static int HeartBeat = 0;				//心跳计数器
    public static int loginret = 0;					//验证标记，非0表示验证成功
    
    public static serverRequestSingle sData = null;	//登入用户信息
    
    public static String httpMessageServer = "https://msg.example/api/moblie30/sendmessage.php";		//聊天页面用到的地址
    public static String httpUploadServer = "https://msg.example/api/moblie30/upload_data.php";		//聊天页面用到的地址

	/**
	 * 获取Socket，供读线程用
	 * @param socket socket
	 */
    public static void setSocket(Socket socket){
    	sock = socket;
    }
    
    /**
     * 初始化数据库（暂未实现）
     * @param context 界面初始上下文
     */
    public static void InitDatabase(Context context) {
    	
    }
    
    // 心跳包标志
    public static void aliveOK(){
    	HeartBeat = 3;
    }
    
    // 心跳包超时计数
    public static void aliveErr(){
    	// Sending takes 3 to 2; if no reply restores 3 before the next tick 30 seconds later, the
    	// timer sees 2 and reconnects.
    	HeartBeat--;
    }
    

    
    // 接受通知
    public static void recvMsgNotify(byte[] pck){
    	
    }
    
    // 接受来自社区的消息
    public static void recvMsgGroup(byte[] pck){
    	
    }

    // 尝试连接服务端
    public static boolean TryConnect(Context context) {
    	final String Host = "";						//服务器
    	final int Port = 0;							//服务器端口
    	boolean isLogin = false;
    	
    	// Each call replaces the session held in conn with a new one.
    	conn = new tlvConn(context);
    	Log.d("Listen", "conn.Connect");
        if (conn.Connect(Host, Port)) {
        	// 连接成功后提交登录操作
        	Trace("连接成功，等待登录...");
        	// uid、hash通过外部引用设置
    		uid = "";							//用户名
    		hash = "";							//hash
    		
            if (!conn.Login(uid, hash)) {
            	// 登录失败后回到登录界面
            	Trace("登录失败，重新输入账号登录");
            	new Intent();
            	return false;
            }
            else		//登录成功后才加载
            {
            	Trace("登录成功，初始化数据库");
            	isLogin = true;
            	// @TODO 数据库操作
            	
            	Trace("数据库初始化成功，创建监听服务");
            	// 登录成功后监听服务响应
        		conn.startListen();
            	
        		Trace("服务创建完成，心跳验证中...");
            }
        }
        else {
        	Trace("连接失败，请检查网络。");
        }
        // False both when the connection fails and when login fails.
        return isLogin;
    }
    
    // 程序结束前调用
    public static void ExitAllServices() {
    	// UnloadNotification needs MsgListener.onStart to have run, and conn needs a prior
    	// TryConnect; System.exit ends the process, so nothing after it runs.
    	MsgListener.UnloadNotification();
    	conn.Disconn();
    	conn.stopListen();
    	System.exit(0);
    }
    
    public static void Trace(String msg) {
    }
    
    public static String getDate(){	//年月日时分秒
    	// hh is a 12-hour field with no AM/PM marker, so 14:05 formats as 02:05.
    	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss",
    			Locale.US);
    	return sdf.format(new Date());
    }
}
