/*
 * Keeps one client socket to a server and runs blocking request-and-reply exchanges over it.
 * Connect opens the socket, keeps its streams and publishes it through GlobalCall.sock. Login and
 * singleContext each write a fixed 127-byte frame, then read one fixed 84-byte reply; a last byte
 * of 0xAA counts as success and sets GlobalCall.HeartBeat to 3. Connect must succeed before Login,
 * singleContext or Disconn, since socket is null until then. startListen and stopListen start and
 * stop the MsgListener service, and stopListen reuses the Intent that startListen stored.
 */
package com.meltavex.qixunproject.socket.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meltavex.qixunproject.socket.datatype.clientRequestLogin;
import com.meltavex.qixunproject.socket.datatype.serverResponseSingle;
import com.meltavex.qixunproject.socket.datatype.socketDataConv;
import com.meltavex.qixunproject.socket.dbmaster.SingleContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

//连接和断开服务器、登录等调用的函数接口
public class tlvConn
{
	//默认IP和Port
	private  String HOST = "203.0.113.10";
	/**
	 * Default port, replaced by the argument to Connect.
	 */
	private int PORT = 7505;
	private  String tel;  //电话号码
    //socket是客户端 server是服务器端
    private  Socket socket = null;
    //输入流   
    private InputStream sin = null;    
    //输出流
    private OutputStream sout = null;
    //上下文
    private Context mContext = null;
    //后台服务
    private Intent service = null;
    
    GlobalCall gInfo;
    //构造函数、上下文设置
    public tlvConn(Context context)
    {
    	mContext = context;
    }
    
    //连接服务器
    public  boolean Connect( String Server,int Port)
    {
    	// Becomes true only after the socket and both of its streams have been obtained.
    	boolean connected = false;
    	try
    	{
    		HOST = Server;
        	PORT = Port;
        	// The constructor blocks until the connection is made or throws. On failure connected stays
        	// false and GlobalCall.sock is left unchanged.
        	socket = new Socket(HOST, PORT);
	        sin = socket.getInputStream();
	        sout = socket.getOutputStream();
	        Log.i("socket", "connect ok");
	        // Published only after both streams were obtained, so other code sharing GlobalCall
	        // never sees a socket that failed midway.
	        GlobalCall.sock = socket;
	        connected = true;
    	}catch(IOException ex)
    	{
    		ex.printStackTrace();
    		Log.i("socket", "login exception" + ex.getMessage());
    	}
        return connected;
    }
    
    //以某个手机号进行登录
    //登录输出
    public boolean Login(String strUid, String strPwd)
    {
    	boolean bRet = false;
    	Log.i("socket", "Login");
    	clientRequestLogin request = new clientRequestLogin();
    	// A uid that is not a decimal integer throws NumberFormatException here, which is not
    	// caught and reaches the caller.
    	request.v.uid = Integer.valueOf(strUid);
    	request.v.reserved = 0;
    	//拷贝数据
    	byte[] databuf = new byte[127];
    	socketDataConv.arrcpy(databuf, request.GetData(), 0, 0, databuf.length);
 	    // If the socket is not connected or its output is shut down, nothing is sent or read and
 	    // the result stays false.
 	    if(socket.isConnected()&&!socket.isOutputShutdown())
 	    {  
 	    	Log.i("socket", "\u767b\u5f55...");
 	        try 
 	        {
 	        	sout=socket.getOutputStream();
 				sout.write(databuf,0,databuf.length); 
 			} catch (IOException e) {
 				e.printStackTrace();
 			} 
 	        
 	        //接收一次应答
 			try
 			{
 				// Every pass that reads ends in break, so each call consumes exactly one 84-byte
 				// reply.
 				while(true)
 				{
		 	        if(!socket.isConnected())
		 	        {
		 	        	Log.i("socket", "\u7ed3\u675f\u63a5\u6536\u6570\u636e\u7684\u7ebf\u7a0b");
		 	        	break;
		 	        }
		 	        if(socket.isInputShutdown())continue;
		 	        byte[] buf = new byte[84];
		 	        // readFully waits for all 84 bytes of the reply, however many pieces they
		 	        // arrive in; a connection closed before that counts as failure.
		 	        new DataInputStream(sin).readFully(buf);
		 	        Log.i("socket", "\u63a5\u6536\u6570\u636e" + buf);
		 	        // Success depends only on the final byte, index 83; the other 83 bytes are not
		 	        // checked.
		 	        if(buf[buf.length-1]==(byte)0xAA)
		 	        {
		 	        	GlobalCall.HeartBeat = 3;
		 	        	bRet = true;
		 	        }
		 	        break;
 				}
 			}catch(Exception e)
 			{
 				e.printStackTrace();
 			}
 		}
    	return bRet;
    }
    
    //返回个人信息
    public boolean singleContext(SingleContext s)
    {
    	boolean bRet = false;
    	Log.i("socket", "responseSingle");
    	serverResponseSingle response = new serverResponseSingle();
    	response.v.rtn = 0x33;
    	response.v.msgType = (short) s.msgType;
    	response.v.msgID = (int)s._id;
    	response.v.reserved=0;
    	//拷贝数据
    	byte[] databuf = new byte[127];
    	// Uses the same 127-byte frame and the same 84-byte reply rule as Login.
    	socketDataConv.arrcpy(databuf, response.GetData(), 0, 0, databuf.length);
 	    if(socket.isConnected()&&!socket.isOutputShutdown())
 	    {  
 	    	Log.i("socket", "\u4e2a\u4eba\u4fe1\u606f...");
 	        try 
 	        {
 	        	sout=socket.getOutputStream();
 				sout.write(databuf,0,databuf.length); 
 			} catch (IOException e) {
 				e.printStackTrace();
 			} 
 	        //接收一次应答
 			try
 			{
 				while(true)
 				{
		 	        if(!socket.isConnected())
		 	        {
		 	        	Log.i("socket", "\u7ed3\u675f\u63a5\u6536\u6570\u636e\u7684\u7ebf\u7a0b");
		 	        	break;
		 	        }
		 	        if(socket.isInputShutdown())continue;
		 	        byte[] buf = new byte[84];
		 	        new DataInputStream(sin).readFully(buf);
		 	        Log.i("socket", "\u63a5\u6536\u6570\u636e" + buf);
		 	        if(buf[buf.length-1]==(byte)0xAA)
		 	        {
		 	        	GlobalCall.HeartBeat = 3;
		 	        	bRet = true;
		 	        }
		 	        break;
 				}
 			}catch(Exception e)
 			{
 				e.printStackTrace();
 			}
 		}
    	return bRet;
    }
    
    //启动服务
    public boolean startListen()
    {
    	// Kept in a field so that stopListen can stop the same service.
    	service = new Intent(mContext,MsgListener.class);
    	mContext.startService(service);
    	Log.i("socket","startListen ok");
    	// Returns false even after the service is started, so the result does not show whether it
    	// started.
    	return false;
    }
    //断开服务
    public void stopListen()
    {
    	// service is null here unless startListen ran first.
    	mContext.stopService(service);
    }
    //断开服务器
    public  boolean Disconn()
    {
    	boolean closed = false;
    	try
    	{
    		// Closing a Java socket also closes its streams, but GlobalCall.sock still refers to
    		// this closed socket.
    		socket.close();
    		Log.i("socket", "disconnect ok");
    		closed = true;
    	}catch(IOException ex)
    	{
    		ex.printStackTrace();
    	}
        return closed;
    }
}
