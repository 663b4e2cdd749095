/*
 * An Android service that reads packets from the socket kept in GlobalCall and dispatches them by
 * type, and that sends heartbeats on a timer. onStart takes the current socket, opens its streams
 * or asks for a connect, replaces any old timer, and starts a reader thread when the socket
 * differs from the one already being read. The reader loads one packet into a fresh 1024-byte
 * buffer and calls dispatchRecv, which switches on the short at offset 79: 2 is a heartbeat reply,
 * 3 a notification, 4 a one-to-one message.
 */
package com.meltavex.qixunproject.socket.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.socket.datatype.clientRequestSession;
import com.meltavex.qixunproject.socket.datatype.socketDataConv;
import com.meltavex.qixunproject.socket.dbmaster.NotifyContext;
import com.meltavex.qixunproject.socket.dbmaster.SingleContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 消息监听类，处理收到的消息
 * 1.收到正常数据后解析显示
 * 2.定时发送心跳包检测连接是否正常
 *
 */
public class MsgListener extends Service {
	private Socket sock;
	private Socket readSock;					//读线程正在读的socket
	private InputStream sin = null;
	private OutputStream sout = null;
	/**
	 * Set to false only in onDestroy; the reader stops at its next loop check.
	 */
	private boolean isRun = true;				//读线程是否继续运行
	private static final String TAG = "MsgListener";
	/**
	 * Static so the static UnloadNotification can reach it; it is set in onStart, which must run
	 * first.
	 */
	private static NotificationManager MsgNotify;
	
	private Timer mTimer;					 	//心跳计时器
	private TimerTask mTimerTask; 		 		//心跳任务
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Cancelling the old timer keeps a repeated onStart from leaving two timers sending
		// heartbeats.
		if(mTimer!=null)
        	mTimer.cancel();
		MsgNotify = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Log.d("Listen", "OnCreate");
		// Takes the socket stored by GlobalCall.setSocket. If there is none, a connect is
		// attempted instead; a successful login starts this service again, and that onStart
		// takes the new socket.
		sock = GlobalCall.sock;		
		Log.d("Listen", "get sock ok");
		
    	try {
			if (sock != null){
				sin = sock.getInputStream();
				sout = sock.getOutputStream();
			}
			else{
				GlobalCall.TryConnect(MsgListener.this);
			}
		} catch (IOException e) {
			e.printStackTrace();
			GlobalCall.TryConnect(MsgListener.this);
			Log.d("Listen", "get getStream failed!");
		}
    	Log.d("Listen", "OnCreate ok");
    	
		//心跳设置
		mTimer = new  Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// 上次心跳已得到反馈则继续发送，否则停止计时并尝试重连
				Log.d("Listen", "timer:" + formatDate());
				// Example: a reply sets 3, this tick sends a beat and lowers it to 2, and another
				// reply returns it to 3; with no reply, the next tick finds 2 and reconnects.
				if(GlobalCall.HeartBeat == 3){
					//更新心跳
					clientRequestSession request =new clientRequestSession();
					// Only the first 83 bytes of the request, the header size, are sent.
					byte[] heartbeat = new byte[83];
					socketDataConv.arrcpy(heartbeat, request.GetData(), 0, 0, 83);
					SendData(heartbeat,83);
					
					//每次循环减1
					GlobalCall.aliveErr();
				}
				else {
					//停止定时器
					if(mTimer!=null)
			        	mTimer.cancel();
					// A cancelled Timer cannot be reused, so beats resume only when a later
					// onStart creates a new one.
					GlobalCall.TryConnect(MsgListener.this);
				}
			}
		};
		mTimer.schedule(mTimerTask, 10000, 30000);		//10秒后首次执行，之后每30秒一次
		// 每个socket只启动一个读线程；还没有socket时不启动
		if (sock != readSock)
			ReadThread();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	// 读取数据包
	public void ReadThread(){
		// Setting readSock before the thread starts is what the sock != readSock check in onStart
		// relies on to give each socket only one reader.
		final Socket socket = readSock = sock;
		Thread recvThread = new Thread() {
			public void run() {
				// 循环监听服务器消息，本服务换了新socket后结束
				while (socket == sock && socket.isConnected() && isRun) {
					// 如果未正常关闭
					if (!socket.isInputShutdown()){ //判断是否关闭了数据流
						Log.d(TAG, "read data!");
						// A fresh buffer per read means no bytes from an earlier packet remain.
						// One packet of at most 1024 bytes is read whole: the 83-byte header,
						// then the body length at offset 81, however many pieces they arrive in.
						byte[] buf = new byte[1024];
						try {
							// A return of -1 at end of stream, or 0, leads to the break below.
							int n = sin.read(buf);
							if (n > 0) {
								// readFully blocks until the requested bytes arrive; an early end
								// of stream throws EOFException, an IOException, which ends the
								// loop.
								DataInputStream din = new DataInputStream(sin);
								if (n < 83) {
									// Example: a first read of 50 bytes pulls 33 more, so n
									// becomes 83.
									din.readFully(buf, n, 83 - n);
									n = 83;
								}
								// Example: a body length of 200 gives len 283, and with n at 83
								// another 200 bytes are read; this happens only when len fits in
								// buf.
								int len = 83 + socketDataConv.byte2short(buf, 81);
								if (len > n && len <= buf.length) {
									din.readFully(buf, n, len - n);
								}
								dispatchRecv(buf);
								Log.d(TAG, "dispatchRecv data!");
							} else {
								// 服务器关闭了连接，由心跳重连
								break;
							}
						} catch (IOException e) {
							// 读取出错，连接已断，由心跳重连
							Log.i("err", "读取信息异常："+e.getMessage());
							break;
						} catch (Exception e) {
							Log.i("err", "读取信息异常："+e.getMessage());
						}
						Log.i("Thread", "接收数据" + buf);
					}
				}
			}
		};
		recvThread.start();
	}
	/**
	 * Returns false only when there is no socket, it is not connected, or its output is shut; an
	 * IOException from write is printed and the method still returns true. The timer thread calls
	 * it.
	 */
	public boolean SendData(byte[] data, int len){
		// 未建立/已经关闭 连接
		if (sock == null || !sock.isConnected() || sock.isOutputShutdown()){
			return false;
		}
		try {
			sout.write(data, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i("socket", "发送:" + data.toString());
		return true;
	}
	
	// 分发接受到的数据，消息类型位于第79字节起的short
	 private void dispatchRecv(byte[] buf) {
		 int maxSize = 1024;
		 byte [] data = new byte[maxSize];
		 Log.d(TAG, "原始: buf = " + buf[80]);
		 Log.d(TAG, "解析: buf = " + socketDataConv.byte2short(buf, 79));
		 
		 // dispatchRecv runs on the reader thread.
		 switch (socketDataConv.byte2short(buf, 79)) {
			 // 心跳反馈
			 case 2:
				 GlobalCall.aliveOK();
				 socketDataConv.arrcpy(data, buf, 0, 0, 1024);
			 break;
				 
			 case 3:
				 // 收到通知消息处理
				 new NotifyContext(buf);
			 break;
				 
			 case 4:	 //消息处理
				 // 收到来自个人的消息处理
				 SingleContext sc =new SingleContext(buf);
				 System.out.println("SingleContext:"+sc.msg);
			 break;
				 
			 default:
			 break;
		}
	 }
	 
	//接收数据通知
	public void LoadNotification()
	{
		Notification baseNF=new Notification();
		int Notification_ID_BASE = 110;
		baseNF.icon=R.drawable.ic_launcher;
		baseNF.tickerText="您有新的消息!";
		baseNF.defaults = 32;
		
		// The fixed ID 110 means each call replaces the previous notification with that ID.
		MsgNotify.notify(Notification_ID_BASE, baseNF);
	}
	
	public static void UnloadNotification()
	{
		MsgNotify.cancelAll();
	}
	
	@Override
	public void onDestroy()
	{
		System.out.println("onDestroy");
		// The reader only sees isRun at its next loop check, which can come after a blocking read
		// returns.
		mTimer.cancel();
		isRun = false;
        super.onDestroy();
	}
	
	public String formatDate(){
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		return sdf.format(new Date());
	}
}
