/*
 * Keeps one long-lived TCP connection to the push server, logs in over it, and turns pushed
 * packets into system notifications, static UI-state updates and broadcasts. onStart spawns one
 * worker thread that runs run(): it opens the socket, starts a heartbeat timer, sends the login
 * packet and then loops reading framed packets, which pass through leveBao, dispatchRecv and
 * decode. Heartbeat replies reset the shared static HeartBeat counter. The timer task checks that
 * counter on each tick. A missing reply or a failed send posts message 2 to the main-thread
 * handler, which closes the socket and restarts the service to reconnect.
 */
package com.meltavex.qixunproject.socket.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.socket.datatype.clientRequestLogin;
import com.meltavex.qixunproject.socket.datatype.clientRequestSession;
import com.meltavex.qixunproject.socket.datatype.serverResponseNotify;
import com.meltavex.qixunproject.socket.datatype.serverResponseSingle;
import com.meltavex.qixunproject.socket.datatype.socketDataConv;
import com.meltavex.qixunproject.socket.dbmaster.NotifyContext;
import com.meltavex.qixunproject.socket.dbmaster.SingleContext;
import com.meltavex.qixunproject.ui.LoginActivity;
import com.meltavex.qixunproject.ui.MainTabActivity;
import com.meltavex.qixunproject.ui.NewCardActivity;
import com.meltavex.qixunproject.ui.main_tab2_activity;
import com.meltavex.qixunproject.utils.Constant;
import com.lidroid.xutils.util.LogUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as both the started service and the Runnable of its own worker thread, so fields such as
 * mSocket, sout and isRun are shared between the main thread, the worker thread and the timer
 * thread.
 */
public class NotifyingSockectService extends Service implements Runnable {

	BufferedReader bufr;
	InputStreamReader isr;

	private static final String TAG = "MsgListener";
	// 定义一个心跳的判断值 ,成功=aliveOK(),失败=aliveErr()
	public static int HeartBeat = 3;
	/**
	 * Copied when the class loads; Login() reads LoginActivity.user_id and Constant.hash again so
	 * each login uses current values.
	 */
	private static String uid = LoginActivity.user_id;
	private static String hash = Constant.hash;

	private SocketAddress mSocketAddress;
	/**
	 * Fallback address, used only when onStart finds LoginActivity.socketPORT null.
	 */
	private String mIPAddr = "203.0.113.10";
	private int mPort = 13333;
	/**
	 * Connect timeout in milliseconds passed to Socket.connect.
	 */
	private int mTimeout = 33000;
    private Socket mSocket = null;

	private InputStream sin = null;
	private OutputStream sout = null;
	/**
	 * Set before the worker thread starts and cleared in close() and in run()'s finally, so
	 * repeated onStart calls do not start a second reader thread while one is running.
	 */
	private boolean isRun = false;
	private Timer timer = null;
	/**
	 * Set by onDestroy so that timer ticks still pending on the cancelled timer do nothing.
	 */
	private boolean isDesc = false;
	/**
	 * Static and assigned in onStart, so UnloadNotification can only be used after the service has
	 * been started at least once.
	 */
	private static NotificationManager MsgNotify;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isDesc = false;
	}

	/**
	 * Called on every startService, including the restart the reconnect handler performs. It
	 * refreshes host and port each time, but it starts a new reader thread only when isRun is
	 * false.
	 */
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		MsgNotify = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if(LoginActivity.socketPORT!=null){
			mIPAddr=LoginActivity.socketPORT[0];
			// socketPORT holds the host at index 0 and the port as a decimal string at index 1.
			mPort = Integer.valueOf(LoginActivity.socketPORT[1]);
		}else{
			System.err.println("LoginActivity.socketPORT==null");
		}
		System.err.println("启动socket1-->"+mIPAddr+":"+mPort);
		isDesc = false;
		if (!isRun) {
			isRun = true;
			System.err.println("启动socket2");
			new Thread(this).start();
		}
	}

	/**
	 * Order matters: isDesc is raised first so any timer tick already queued becomes a no-op, then
	 * the timer is cancelled, then the socket is closed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.err.println("NotifyingSockectService------->onDestroy-----------------");
		isDesc = true;
		endHead();
		close();
	}

	/**
	 * Returns 1 when connected and 0 otherwise. It always builds a fresh Socket, so connect()
	 * performs a real connect with the stored timeout.
	 */
	private int SocketOpen(String ipaddr, int port, int timeout) {
		int iret = 0;
		mIPAddr = ipaddr;
		mPort = port;
		mTimeout = timeout;

		mSocketAddress = new InetSocketAddress(mIPAddr, mPort);

		try {
			System.err.println("SocketOpen方法----> WineStock SocketClient connect");
			mSocket = new Socket();
			iret = connect();

		} catch (Exception ioe) {
			// 发生异常，socket不能连接
			System.err.println("SocketOpen方法---->WineStock SocketClient IOException");
			iret = 0;
		}

		return iret;
	}

	/*
	 * 断开 socket 连接 断开socket长连接 ;
	 */
	private void close() {
		// Clearing isRun first makes the reader loop's condition fail, so run() stops once its
		// blocking read returns or throws on the closed socket.
		isRun = false;
		try {

			if (!mSocket.isInputShutdown()) {
				if (mSocket.isConnected()) {
					mSocket.shutdownInput();
				}
			}
			if (mSocket != null) {
				mSocket.close();
			}

			mSocket = null;
			sin = null;
			sout = null;

			System.err.println("close()---->关闭TCP: " + mIPAddr);

		} catch (IllegalArgumentException e) {
			System.err.println("close()---->关闭TCP: WineStock SocketClient IllegalArgumentException ");

		} catch (IOException e) {

			System.err.println("close()---->关闭TCP: WineStock SocketClient IOException ");
			e.printStackTrace();

		} catch (Exception e) {
			System.err.println("close()----->关闭TCP: WineStock SocketClient Exception ");
			e.printStackTrace();
		}

	}

	/**
	 * 连接socket，成功返回1，失败返回0
	 */
	private int connect() {
		try {
			System.err.println("connect()方法--->准备连接socket");
			// When the socket is already connected, the method returns 1 without connecting again.
			if (!isConnected()) {

				mSocket.connect(mSocketAddress, mTimeout);

			}

			System.err.println("connect()方法--->socket连接成功");
			return 1;
		} catch (IOException e) {
			// 当连接超时，IOException
			System.err.println("connect()方法--->socket连接超时  IOException");

		} catch (IllegalArgumentException e) {
			System.err.println("connect()方法--->socket连接超时 WineStock SocketClient IllegalArgumentException ");
		}

		return 0;
	}

	/**
	 * 检查连接情况
	 * 
	 * @return true为连接
	 */
	private boolean isConnected() {
		if (mSocket == null) {
			return false;
		}

		return mSocket.isConnected();
	}

	/**
	 * A failed connect posts reconnect message 2 at once. If the stream later ends or a read
	 * throws, the loop just exits, and a reconnect then depends on the heartbeat timer noticing
	 * the missing replies.
	 */
	@Override
	public void run() {
		int rs = 0;
		System.err.println("run()方法启动socket");
		isRun = true;
		try {
			rs = SocketOpen(mIPAddr, mPort, mTimeout);
			if (rs == 1) {
				sin = mSocket.getInputStream();
				sout = mSocket.getOutputStream();
				// The heartbeat starts before login, so its first tick comes 10 s later, whether
				// or not the login write succeeded.
				startHead(); // 启动心跳机制

				System.err.println("开始请求socket登录");
				Login();
				System.err.println("socket登录成功开始到mSocket.isConnected()");
				System.err.println("mSocket.isConnected() && isRun="+(mSocket.isConnected() == true && isRun == true));
				// Socket.isConnected stays true once a connection has been made, so in practice
				// the loop ends through isRun turning false, a read returning nothing, or a read
				// exception.
				while (mSocket.isConnected() == true && isRun == true) {
					if (!isRun) {
						System.err.println("MsgListener-->停止socket：");
						break;
					}
					if (!mSocket.isInputShutdown()) {

						System.err.println("run()--------->等待数据...");
						sin = mSocket.getInputStream();
						sout = mSocket.getOutputStream();
						byte[] buf = new byte[3000];
						try {
							// Blocks until the server sends something. The first read may hold
							// only part of a packet, and the code below completes it.
							int i = sin.read(buf);
							if (i > 0) {
								// 一个包可能分几次到达：先读满包头，再读满包头里的包长度(第2字节起)
								DataInputStream din = new DataInputStream(sin);
								// The first four bytes are needed because the packet's total
								// length is the 16-bit value at offset 2.
								if (i < 4) {
									din.readFully(buf, i, 4 - i);
									i = 4;
								}
								int len = socketDataConv.byte2short(buf, 2);
								// Example: the first read returns 20 bytes and the header says
								// 120, so readFully fetches the remaining 100. A length above the
								// 3000-byte buffer is not completed, and leveBao then drops that
								// packet.
								if (len > i && len <= buf.length) {
									din.readFully(buf, i, len - i);
								}
								System.err.println("sin.read(buf)返回的整数是====>"+i);
								leveBao(buf);
								System.err.println("MsgListener-->dispatchRecv data!");
							} else {
								System.err.println("MsgListener-->没有data");
								break;
							}
						} catch (Exception e) {
							System.err.println("MsgListener-->读取信息异常：" + e.getMessage());
							break;
						}
						System.err.println("run()-->接收数据"+buf);
					}
				}

			} else { // 建立连接失败
				Message msg = new Message();
				msg.what = 2; // 断线重连
				handler.sendMessage(msg);
			}
		} catch (IOException e) {
			System.err.println("启动socket连接失败-->断线重连IOException");
		} catch (Exception e) {
			System.err.println("启动socket连接失败-->断线重连Exception");
		} finally {

			// Clearing isRun here lets a later onStart start a fresh reader thread.
			isRun = false;
		}

	}

	/*
	 * 开始心跳 启动后台的心跳进程， 同时判断上次心跳是否成功，或者心跳临界值 HeartBeat 进行判断是否要重新连接;
	 */
	private void startHead() {
		System.err.println("心跳准备.....");
		// 开始前需要关闭上个心跳， 这是防止多次调用startHead() 有多期时器 重复执行任务
		endHead();
		// 开一个新定时器，准备心跳
		timer = new Timer(true);
		// Daemon timer: first tick after 10 s, then every 35 s. Each tick runs on the timer's
		// thread, not the main thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!isDesc) {
					System.err.println("startHead()--->心跳开始");
					// Trace: the counter starts at 3, a tick lowers it to 2 and sends, and a reply
					// resets it to 3 before the next tick. If no reply arrives within 35 s, the
					// next tick finds 2 and takes the else branch.
					if (HeartBeat == 3) {
						// 发送前先减1，收到心跳返回时aliveOK()置回3；下次仍不是3说明没有应答
						HeartBeat--;
						if (!sendHead()) { // 第一次判断，返回失败
							isRun = false;
							System.err.println("startHead()-->心跳失败1 if");
							aliveErr();
							stopSelf();
							Message msg = new Message();
							msg.what = 2; // 断线重连
							handler.sendMessage(msg);
						}

					} else {
						// 第二次判断返回失败
						isRun = false;
						// HeartBeat drops to 1 here. The reconnect handler later sets it back to
						// 3, so the next connection starts its counting fresh.
						aliveErr();
						stopSelf();
						System.err.println("startHead()-->心跳失败2 else ");
						Message msg = new Message();
						msg.what = 2; // 断线重连
						handler.sendMessage(msg);
					}
				}
			}
		}, 10 * 1000, 35 * 1000);
	}

	/*
	 * 结束心跳 结束定时器,有时需要心跳重新计时 需要结束定时器;
	 */
	private void endHead() {
		// Timer.cancel stops future ticks but does not interrupt one already running; isDesc
		// covers ticks that race with onDestroy.
		if (timer != null) {
			// 取消计时器
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Copies exactly the length given at offset 2, header included, out of the 3000-byte read
	 * buffer. The bytes beyond that length are left out of body.
	 */
	private void leveBao(byte[] pack) {
		System.err.println("leveBao----->运行到...leveBao()");
		int m = 2;
		try {
			int lenght = socketDataConv.byte2short(pack, m);
			System.err.println("int lenght="+lenght);
			// Zero, negative or over-buffer lengths are dropped silently, so no packet is
			// dispatched for them.
			if (lenght > 0 && lenght <= pack.length) {
				byte[] body = new byte[lenght];
				socketDataConv.arrcpy(body, pack, 0, 0, lenght);
				dispatchRecv(body);
			}
		} catch (Exception e) {
			System.err.println("leveBao方法异常");
			e.printStackTrace();
		}
	}
	
	/**
	 * Dispatches on msg_func_type. Every call ends with one broadcast: its action is the
	 * BroadcastType the branch chose, and its "data" extra is the card array, which is null in the
	 * branches that build none. Most branches also post a notification whose open_type decides
	 * which screen a tap opens.
	 */
	public void decode(String string) throws JSONException {
		LogUtils.e("SOCKET退送过来的数据==>" + string);
		JSONObject message = new JSONObject(string);
		String msg_func_type = message.optString("msg_func_type");
		String[] card = null;
		String BroadcastType = "";
		if (msg_func_type.equals("req_card")) {
			System.err.println("----请求添加名片的消息推送----");
			BroadcastType = "new_card";
			String msg_name = message.optString("title");
			String content = message.optString("content");
			Notification(msg_name, content, 2);
			// When the card screen is not in front, the red-dot state is either set as a flag for
			// the card list to read later (when no card-list instance exists yet) or applied on
			// that list's UI thread.
			if (!NewCardActivity.current_UI && main_tab2_activity.instance == null) {
				// 名片夹还没创建：创建时再显示红点
				main_tab2_activity.is_show_red = true;
			} else if (!NewCardActivity.current_UI) {
				main_tab2_activity.instance.runOnUiThread(new Runnable() {
					public void run() {
						main_tab2_activity.instance
								.cancelRedMsg(false);
					}
				});
			}
			pullNearbySearch(string);
		} else if (msg_func_type.equals("add_card")) {
			System.err.println("----直接添加名片和同意请求消息推送----");
			BroadcastType = "main_tab2";
			// Card rows are positional: card_id, true_name, org_name, position, avatar_url, an
			// empty slot, qr_code_url. Readers of card_data index them in this order.
			card = new String[]{
					message.optString("card_id"),
					message.optString("true_name"),
					message.optString("org_name"),
					message.optString("position"),
					message.optString("avatar_url"),
					"",
					message.optString("qr_code_url")};
			// card_data is static and is changed here on the worker thread.
			main_tab2_activity.card_data.add(card);
			String msg_name = message.optString("title");
			String content = message.optString("content");
			Notification(msg_name, content, 1);
			pullNearbySearch(string);
		} else if (msg_func_type.equals("acpt_card")) {
			card = new String[]{
					message.optString("card_id"),
					message.optString("true_name"),
					message.optString("org_name"),
					message.optString("position"),
					message.optString("avatar_url"),
					"",
					message.optString("qr_code_url")};
			String msg_name = message.optString("title");
			String content = message.optString("content");
			main_tab2_activity.card_data
					.add(card);
			main_tab2_activity.from_new_card = true;
			Notification(msg_name, content, 1);
			pullNearbySearch(string);
		} else if (msg_func_type.equals("refuse_card")) {
			System.err.println("----拒绝名片信息消息推送----");
			Notification(message.optString("title"),
					message.optString("content"),
					0);
			pullNearbySearch(string);
		} else if (msg_func_type.equals("apply_join_group")) {
			System.err.println("----用户申请加入社区消息推送----");
			String msg_name = message.optString("title");
			String content = message.optString("content");
			Notification(msg_name, content, 0);
		} else if (msg_func_type.equals("agree_join_group")
				|| msg_func_type.equals("add_user_to_group")) {
			System.err.println("----社区同意用户加入申请消息推送----");
			BroadcastType = "MainTabActivity";
			String msg_name = message.optString("title");
			String content = message.optString("content");
			Notification(msg_name, content, 3);
			// getJSONObject throws when "community" is missing, so the exception leaves decode
			// before the broadcast at the end.
			JSONObject json = message.getJSONObject("community");
			String[] community1 = new String[json.length()];
			LoginActivity.community1[0] = json.optString("id");
			LoginActivity.community1[1] = json
					.optString("short_name");
			LoginActivity.community1[2] = json
					.optString("authentication");
			LoginActivity.community1[3] = json
					.optString("join_status");
			LoginActivity.community1[4] = json.optString("web_site");
			LoginActivity.community1[5] = json
					.optString("qr_code_url");
			System.err.println("加入社区状态="+community1[3]);
		} else if (msg_func_type.equals("refuse_join_group")) {
			String msg_name = message.optString("title");
			String content = message.optString("content");
			Notification(msg_name, content, 0);
		} else if (msg_func_type.equals("recent_nearby_card")) {

			pullNearbySearch(string);

		}
		// The action string comes from the branch taken, so each screen receives only the action
		// it listens for.
		Intent intent = new Intent(BroadcastType);
		intent.putExtra("data", card);
		sendBroadcast(intent);

	}


	/**
	 * 发送socketServiceFilter广播，携带收到的json数据 ;
	 */
	public void pullNearbySearch(String json) {

		// Sends the raw JSON text, not the parsed object, so receivers parse it again themselves.
		Intent intent = new Intent("socketServiceFilter");
		intent.putExtra("data", json);
		sendBroadcast(intent);

	}


	/**
	 * Builds one notification. The ticker shows title, while both the expanded title and text show
	 * content.
	 */
	private void Notification(String title, String content,
			int open_type) {
		int icon = R.drawable.ico_dialog;
		CharSequence tickerText = title;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		Context context = getApplicationContext();
		CharSequence contentTitle = content;
		CharSequence contentText = content;

		PendingIntent contentIntent = null; // 声明跳转对象

		// open_type doubles as the PendingIntent request code, so each target keeps its own
		// PendingIntent, and FLAG_UPDATE_CURRENT refreshes that PendingIntent's extras. Types
		// outside 0 to 3 leave contentIntent null.
		switch (open_type) {
		case 0: // 空跳转
			Intent nullIntent = new Intent();
			contentIntent = PendingIntent.getActivity(
					NotifyingSockectService.this, open_type, nullIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case 1: // 名片消息列表
			Intent notificationIntentTAB2 = new Intent(
					NotifyingSockectService.this,
					MainTabActivity.class);
			notificationIntentTAB2.putExtra("open_tab2", true);
			contentIntent = PendingIntent.getActivity(
					NotifyingSockectService.this, open_type,
					notificationIntentTAB2, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case 2: // 添加名片的页面
			Intent notificationIntent = new Intent(NotifyingSockectService.this,
					NewCardActivity.class);
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			contentIntent = PendingIntent.getActivity(
					NotifyingSockectService.this, open_type,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case 3: // tab0主界面
			Intent mainIntent = new Intent(NotifyingSockectService.this,
					MainTabActivity.class);
			contentIntent = PendingIntent.getActivity(
					NotifyingSockectService.this, open_type, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		default:
		}

		// Auto-cancel removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, contentTitle,
				contentText, contentIntent);

		// The id is always 1, so each new push replaces the notification currently shown instead
		// of adding another.
		MsgNotify.notify(1, notification);
	}

	/**
	 * 取消所有Notification ;
	 */
	public static void UnloadNotification() {
		MsgNotify.cancelAll();
	}

	/**
	 * Header layout as read here: a 4-byte user id at offset 24 (logged only), a 16-bit command at
	 * offset 14, a 16-bit field at offset 28, and for JSON messages a 16-bit text length at offset
	 * 30 with the text starting at offset 32.
	 */
	private void dispatchRecv(byte[] body) {

		System.err.println("dispatchRecv-->解析user_id===>"+socketDataConv.byte2int(body, 24));
		
		short Struser_identityLen = socketDataConv.byte2short(body, 28);
		short cmd = socketDataConv.byte2short(body, 14);
		System.err.println("CMD===========>"+cmd);
		System.err.println("Struser_identityLen=====>"+Struser_identityLen);
		// This command value is handled as the heartbeat reply; aliveOK lets the next timer tick
		// pass.
		if (cmd == -32766) { // 心跳返回
			System.err.println("------取得心跳返回的数据-----");

			aliveOK();

		} else { // 要对收到的消息进行解析处理
			
			System.err.println("------取得其它返回的数据-----");

			// JSON is read only when the short at offset 28 is zero or negative and the body holds
			// at least the 32-byte header.
			if (Struser_identityLen <= 0 && body.length >= 32) {

				short text_len = socketDataConv.byte2short(body, 30); // 取消息json長度;
				// Example: a 132-byte body allows text_len up to 100, so 101 or a negative value
				// drops the message.
				if (text_len < 0 || text_len > body.length - 32) {
					System.err.println("消息json长度无效===>" + text_len);
					return;
				}
				
				byte[] textTemp = new byte[text_len];

				socketDataConv.arrcpy(textTemp, body, 0, 32, text_len); // 拷貝消息内容;

				// Decoded with the platform default charset, which is UTF-8 on Android.
				String json = new String(textTemp);
				System.err.println("解析出的json数据是===>"+json);
				try {
					decode(json);
				} catch (JSONException e) {
					System.err.println("JSON数据解析异常");
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Builds a reply packet for a stored message (type 3 uses a notify context, type 4 a single
	 * context) and writes it through SendData when the socket is connected.
	 */
	public void sendMsgContext(Object msgContext, int msgFuncType) {
		Log.i("socket", "responseSingle");
		byte[] databuf = new byte[102];
		switch (msgFuncType) {
		case 3:
			NotifyContext n = (NotifyContext) msgContext;
			serverResponseNotify responseNotify = new serverResponseNotify();
			responseNotify.v.rtn = 51;
			responseNotify.v.msgType = (short) n.msgType;
			responseNotify.v.msgID = (int) n._id;
			responseNotify.v.communityId = n.communityId;
			try {
				responseNotify.v.MsgFuncType = n.msgFuncType.getBytes("UTF-8");
				responseNotify.v.MsgFuncTypeLen = (short) responseNotify.v.MsgFuncType.length;
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			byte notifyData[] = responseNotify.GetData();
			// The buffer is resized to the built packet, because its length depends on the length
			// of the UTF-8 function-type bytes.
			databuf = new byte[notifyData.length];
			socketDataConv.arrcpy(databuf, notifyData, 0, 0, notifyData.length);
			System.err.println("socket,,通知信息：" + n._id + "--" + n.msgType
					+ "--" + n.communityId);
			break;
		case 4:
			SingleContext s = (SingleContext) msgContext;
			serverResponseSingle responseSingle = new serverResponseSingle();
			responseSingle.v.rtn = 51;
			responseSingle.v.msgType = (short) s.msgType;
			responseSingle.v.msgID = (int) s._id;
			responseSingle.v.communityId = (int) s.communityId;
			responseSingle.v.reserved = 0L;
			byte singleData[] = responseSingle.GetData();
			// This packet has a fixed size: exactly 102 bytes are copied into the 102-byte buffer.
			socketDataConv.arrcpy(databuf, singleData, 0, 0, 102);
			System.err.println("socket,,个人信息：" + s._id + "--" + s.msgType + "--" + s.communityId);
			break;
		default:
			break;
		}
		if (mSocket.isConnected()) {
			if (!mSocket.isOutputShutdown()) {
				try {
					SendData(databuf, databuf.length);
					System.err.println("socket,,回复成功" + databuf);
				} catch (Exception e) {
					e.printStackTrace();
					System.err.println("socket,,回复失败");
				}
			}
		}
	}

	// *********************
	// 登录功能
	// ***********************

	public boolean Login() throws JSONException {
		// Needs sout, which run() sets just before calling this. run() ignores the returned value.
		boolean ret = false;
		uid = LoginActivity.user_id;
		hash = Constant.hash;
		clientRequestLogin login = new clientRequestLogin(); // 请求登录

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("user_id", uid);
		jsonObject.put("hash", hash);
		String body = jsonObject.toString();
		System.err.println("jsonObject=----->user_id="+uid);
		
		try {
			login.v.byte_json = body.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The body length goes into the header so the server knows how many JSON bytes follow the
		// 32-byte header.
		login.l = (short) login.v.byte_json.length;
		
		System.err.println("login.l body长度是---->"+login.l);
		// Packet = 32-byte header + UTF-8 JSON. Example: a 40-byte JSON body gives a 72-byte
		// buffer, which is the number of bytes copied from GetData.
		byte[] databuf = new byte[login.v.byte_json.length + 32];
		socketDataConv.arrcpy(databuf, login.GetData(), 0, 0, databuf.length);
			
		System.err.println("mSocket.isConnected()--->"+mSocket.isConnected());
		if (mSocket.isConnected()) {
			if (!mSocket.isOutputShutdown()) {
				try {
					System.err.println("开始写出数据:"+databuf.length);
					// Written straight to the stream rather than through SendData. An IOException
					// is only logged, so the caller still goes on to the read loop.
					sout.write(databuf, 0, databuf.length);// 发送数据
					System.err.println("数据写出成功！");
					System.err.println("准备读入数据...");
					System.err.println("socket-->登录OK2");
				} catch (IOException e) {
					e.printStackTrace();
					System.err.println("socket-->socket登录错误");
				}
			}
		}
		return ret;
	}

	// **********************
	// 心跳功能
	// *********************

	private boolean sendHead() {

		System.err.println("发送心跳包");

		boolean ret = false;

		try {

			// The heartbeat is a header-only 32-byte packet with no JSON body.
			byte[] databuf = new byte[32];
			clientRequestSession aliveSet = new clientRequestSession();
			socketDataConv.arrcpy(databuf, aliveSet.GetData(), 0, 0, 32);

			ret = SendData(databuf, 32);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns true only when the socket is connected, its output is open and the write did not
	 * throw. The heartbeat tick treats false as a lost connection.
	 */
	private boolean SendData(byte[] databuf, int length) {
		boolean ret = false;
		if (mSocket.isConnected()) {
			if (!mSocket.isOutputShutdown()) {
				try {
					sout.write(databuf, 0, length);// 发送数据
					System.err.println("SendData---->心跳数据发送成功!");
				} catch (IOException e) {
					e.printStackTrace();
					System.err.println("SendData---->心跳数据发送失败");
					return false;
				}
				System.err.println("socket---->发送的心跳数据包:"+databuf.toString());
				ret = true;
			}
		}
		return ret;
	}
	/**
	 * Resetting to 3 is what lets the next timer tick send again instead of reconnecting.
	 */
	private void aliveOK() {
		System.err.println("----------------心跳成功------------------");
		HeartBeat = 3;
	}

	/**
	 * Only lowers the counter for logging; the reconnect decision is made by the caller.
	 */
	private void aliveErr() {
		HeartBeat--;
		System.err.println("心跳失败--->HeartBeat="+HeartBeat);
	}
	 /**
	  * Created when the service object is built on the main thread, so messages from the worker
	  * and timer threads are handled on the main thread.
	  */
	 Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 2) { // 断线重连
					close();
					System.err.println("handleMessageon处理消息");
					
					// Restarting through startService reaches onStart again, which starts a new
					// reader thread because close() has cleared isRun.
					Intent intent = new Intent(NotifyingSockectService.this, NotifyingSockectService.class);
					startService(intent);
					// Reset so the new connection's first heartbeat tick sends instead of failing
					// at once.
					NotifyingSockectService.HeartBeat=3;
					
				} else {

				}

			}
		};
}
