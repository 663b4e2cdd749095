/*
 * Runs a face-to-face card-exchange screen: it binds a location service and listens for its
 * broadcasts, and while the search button is held it asks the server to list nearby cards, then
 * tells it to stop on release. Broadcasts with tag 3 add newly seen people or change a listed
 * person's status, and per-row buttons send add, agree or refuse requests whose replies return
 * through the handler as message 3. Every change lands in the shared list, which the adapter
 * renders by status 0 to 3. A location broadcast (tag 0) must arrive first, or a search sends 0.0
 * coordinates.
 */
package com.meltavex.qixunproject.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.baidu.location.BDLocation;
import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.baiduMap.GPSLocationService;
import com.meltavex.qixunproject.bean.Basic;
import com.meltavex.qixunproject.bean.ScanPerson__Entity;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.receiver.ActionCallBack;
import com.meltavex.qixunproject.receiver.LocationServiceReceiver;
import com.meltavex.qixunproject.utils.JsonUtil;
import com.meltavex.qixunproject.utils.LoadMask;
import com.lidroid.xutils.BitmapUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class NearbySearch extends Activity implements OnTouchListener, OnClickListener, ActionCallBack {

	private Button bt_search;
	private Button bt_lucency;
	private ImageView iv_line;
	private TextView tv_header_back_btn;
	private TextView header_title;
	private TextView tv_add_all;
	private LoadMask loadMask;
	private BitmapUtils bitmapUtils;
	private GPSLocationService locationService;
	private ObjectAnimator anim;
	private LocationServiceReceiver locationReceiver;
	private BDLocation location;
	private ListView lv_scan_data;
	/**
	 * Shared by broadcasts, search replies, button handlers and the adapter; a search reply
	 * replaces the whole object rather than filling it.
	 */
	private List<ScanPerson__Entity> list;
	/**
	 * Stays 0.0 until the first tag 0 broadcast stores a fix.
	 */
	private double latitude;
	private double longitude;

	/**
	 * False until the first press starts the animator; later presses resume the paused one instead
	 * of restarting it.
	 */
	boolean anim_state = false;
	String ACTION_NAME = "NearbySearch";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_search);
		setTranslucent(this);//系统状态栏颜色沉浸

		// init creates the views, list and load mask the later steps rely on, so it runs first;
		// rotationPhoto animates iv_line found there.
		init();
		rotationPhoto();
		registerMyReceiver();
		bindMyService();

	}

	private void bindMyService() {
		Intent intent = new Intent(this, GPSLocationService.class);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	private void unBindMyService() {
		// connection is set when the object is built and never reassigned here, so unbinding and
		// unregistering the receiver happen together, undoing both registrations made in onCreate.
		if (connection != null) {
			this.unbindService(connection);
			this.unregisterReceiver(locationReceiver);
		}

	}

	// bindService服务链接对相
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// locationService is kept because handleActionTag reads the fix from it rather than
			// from the broadcast string.
			locationService = ((GPSLocationService.MyBinder) service).getService();
			locationService.startLocation();//启动定位
		}
	};

	// 服务接收数据广播
	private void registerMyReceiver() {
		IntentFilter myFilter = new IntentFilter("locationServiceFilter");
		myFilter.addAction("socketServiceFilter");
		locationReceiver = new LocationServiceReceiver(this);
		this.registerReceiver(locationReceiver, myFilter);
	}
	
	
	/**
	 * 定位返回广播
	 */
	@Override
	public void handleActionTag(int tag, String result) {
		// Tag 0 means a fix is ready, -1 means locating failed and 3 carries a JSON message about
		// a nearby person; other tags are ignored.
		if (tag == 0) {
			location = locationService.mlocation;
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			loadMask.stopLoad();
		} else if (tag == -1) {
			loadMask.startLoad("定位失败，请返回重试!");
		} else if (tag == 3) {
			ScanPerson__Entity mScanPerson = JSON.parseObject(result, ScanPerson__Entity.class);
			if (mScanPerson.getMsg_func_type().equals("recent_nearby_card")) {
				boolean have_people = false;
				// 相同的人只显示在第一位
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getUser_id().equals(mScanPerson.getUser_id())) {
						have_people = true;
					}
				}
				if (have_people) {
					return;
				}
				list.add(mScanPerson);
				lv_scan_data.setAdapter(adapter);
			} else if (mScanPerson.getMsg_func_type().equals("add_card") || mScanPerson.getMsg_func_type().equals("req_card")) {

				// Card events match on from_user_id, the other party, and mark the row 2 so it
				// shows 同意 and 拒绝; refuse_card below resets to 0 and acpt_card sets 3.
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getUser_id().equals(mScanPerson.getFrom_user_id())) {
						list.get(i).setStatus(2);
						adapter.notifyDataSetChanged();
					}
				}

			} else if (mScanPerson.getMsg_func_type().equals("refuse_card")) {

				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getUser_id().equals(mScanPerson.getFrom_user_id())) {
						list.get(i).setStatus(0);
						adapter.notifyDataSetChanged();
					}
				}

			} else if (mScanPerson.getMsg_func_type().equals("acpt_card")) {

				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getUser_id().equals(mScanPerson.getFrom_user_id())) {
						list.get(i).setStatus(3);
						adapter.notifyDataSetChanged();
					}
				}

			}

		}
	}

	public void rotationPhoto() {
		// Built here but not started: the first search press starts it, releases pause it, and
		// onDestroy cancels it.
		anim = ObjectAnimator.ofFloat(iv_line, "rotation", 0f, 359f);
		anim.setDuration(5000);
		anim.setRepeatCount(ValueAnimator.INFINITE);
		anim.setInterpolator(new LinearInterpolator());
	}

	public void init() {
		bt_search = (Button) findViewById(R.id.bt_search);
		bt_lucency = (Button) findViewById(R.id.bt_lucency);
		iv_line = (ImageView) findViewById(R.id.iv_line);
		tv_header_back_btn = (TextView) findViewById(R.id.tv_header_back_btn);
		header_title = (TextView) findViewById(R.id.header_title);
		tv_add_all = (TextView) findViewById(R.id.tv_add_all);
		lv_scan_data = (ListView) findViewById(R.id.lv_scan_data);

		bt_search.setOnTouchListener(this);
		tv_add_all.setOnClickListener(this);
		tv_header_back_btn.setOnClickListener(this);

		bitmapUtils = new BitmapUtils(this);
		list = new ArrayList<ScanPerson__Entity>();
		loadMask = new LoadMask(this);
		loadMask.startLoad("定位中...");

		bitmapUtils.configDefaultLoadFailedImage(R.drawable.ico_face);
	}

	/**
	 * 设置系统状态栏沉浸式 * @param activity
	 */
	public static void setTranslucent(Activity activity) {
		// Below API 19 nothing changes; above it the first child of the content view is padded to
		// clear the status bar, so this needs setContentView to have run.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = activity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
			ViewGroup rootView = (ViewGroup) contentView.getChildAt(0);
			rootView.setFitsSystemWindows(true);
			rootView.setClipToPadding(true);
		}
	}

	private int click_type = 0;

	/*
	 * 请求服务，为搜索按钮出现透明
	 */
	private void delayed() {
		// bt_lucency is shown for one second on each press, then hidden by a runnable posted on
		// the handler.
		bt_lucency.setVisibility(View.VISIBLE);
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				bt_lucency.setVisibility(View.GONE);
			}
		};
		handler.postDelayed(runnable, 1000);
	}

	/**
	 * Parameters are longitude then latitude, matching the call in onTouch.
	 */
	private void startRequestServer(String longitude, String latitude) {
		RequestServer rs = new RequestServer(new IHttpURLs() {
			@Override
			public void despatch(Object paramObject) {
				String json = (String) paramObject;
				Type type = new TypeReference<Basic<List<ScanPerson__Entity>>>() {
				}.getType();
				Basic<List<ScanPerson__Entity>> reply = JsonUtil.fromJson(json, type);
				// This replaces the whole list with the server result, or with an empty list when the
				// reply has none. Its rows are shown through handler message 1 rather than touched here.
				list = reply.getList() != null ? reply.getList() : new ArrayList<ScanPerson__Entity>();

				// The adapter is set again through handler message 1 so the ListView reads the new
				// list object.
				handler.sendEmptyMessage(1);

			}

			@Override
			public void handleErrorInfo(String paramString) {

			}

			@Override
			public void despatch(Object paramObject1, Object paramObject2, Object paramObject3) {
				
			}

			@Override
			public void despatch(Object paramObject1, Object paramObject2) {
				
			}
		}, this, "https://cards.example/api/card/begin_list_nearby", 1);

		rs.nearbyCard(longitude, latitude);

	}

	/**
	 * Tells the server the search has ended; the reply and errors are ignored.
	 */
	private void stopRequestServer() {
		RequestServer rs = new RequestServer(new IHttpURLs() {
			@Override
			public void despatch(Object paramObject) {

			}

			@Override
			public void handleErrorInfo(String paramString) {

			}

			@Override
			public void despatch(Object paramObject1, Object paramObject2, Object paramObject3) {
				
			}

			@Override
			public void despatch(Object paramObject1, Object paramObject2) {
				
			}

		}, this, "https://cards.example/api/card/end_list_nearby", 1);
		rs.dontNearbyCard();
	}

	/**
	 * listview适配器
	 */
	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// The count falls back to 0 if list is null.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Uses the ViewHolder pattern: a recycled row keeps its holder in the view's tag, so
			// findViewById runs only when a row is first inflated.
			final ScanPerson__Entity mScanPerson = list.get(position);
			ViewHolder mViewHolder = null;

			if (convertView == null) {
				mViewHolder = new ViewHolder();
				convertView = LayoutInflater.from(NearbySearch.this).inflate(R.layout.adater_nearby_search, null);
				mViewHolder.tv_head = (TextView) convertView.findViewById(R.id.tv_head);
				mViewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				mViewHolder.tv_position = (TextView) convertView.findViewById(R.id.tv_position);
				mViewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				mViewHolder.tv_add = (TextView) convertView.findViewById(R.id.tv_add);
				mViewHolder.tv_dle_show = (TextView) convertView.findViewById(R.id.tv_dle_show);

				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			bitmapUtils.display(mViewHolder.tv_head, mScanPerson.getAvatar_url());
			mViewHolder.tv_title.setText(mScanPerson.getTrue_name());
			mViewHolder.tv_content.setText(mScanPerson.getOrg_name() + "\t\t\t");
			mViewHolder.tv_position.setText(mScanPerson.getPosition());
			int status = mScanPerson.getStatus();
			// Both buttons are hidden first so a recycled row shows only what the current status
			// turns on.
			mViewHolder.tv_add.setVisibility(View.GONE);
			mViewHolder.tv_dle_show.setVisibility(View.GONE);
			switch (status) {
			case 0:
				// 没有操作
				mViewHolder.tv_add.setVisibility(View.VISIBLE);
				mViewHolder.tv_add.setText("添加");
				// The tap only posts message 4 with the row's position and entity; the handler
				// opens ImageGridActivity from there.
				mViewHolder.tv_add.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Message ms = new Message();
						ms.what = 4;
						ms.arg1 = position;
						ms.obj = mScanPerson;
						handler.sendMessage(ms);
					}
				});
				break;
			case 1:
				// 添加后。等待认证
				mViewHolder.tv_dle_show.setVisibility(View.VISIBLE);
				mViewHolder.tv_dle_show.setText("等待认证");
				// Clears any 拒绝 listener a recycled row may still carry from status 2.
				mViewHolder.tv_dle_show.setOnClickListener(null);
				break;
			case 2:
				// 服务端添加。需要本地操作
				mViewHolder.tv_add.setVisibility(View.VISIBLE);
				mViewHolder.tv_add.setText("同意");
				mViewHolder.tv_add.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// click_type 2 makes the handler set status 3 when the confirm reply
						// arrives.
						click_type = 2;

						ImageGridActivity.my_card_id = mScanPerson.getMy_exchange_card_id();
						startRequestServer(mScanPerson.getId(), "https://cards.example/api/card/confirm_exchange", 2, "20", "0", position);
						// The snapshot takes the status at tap time, which is 2 here, not the 3
						// set after the reply.
						String[] row = {mScanPerson.getId(),mScanPerson.getTrue_name(),mScanPerson.getOrg_name(),mScanPerson.getPosition(),mScanPerson.getAvatar_url(),mScanPerson.getStatus()+"",mScanPerson.getQr_code_url()};
						main_tab2_activity.card_data.add(row);
						// 数据源有变。传到首页
						main_tab2_activity.from_new_card = true;
					}
				});
				mViewHolder.tv_dle_show.setVisibility(View.VISIBLE);
				mViewHolder.tv_dle_show.setText("拒绝");
				mViewHolder.tv_dle_show.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ImageGridActivity.my_card_id = mScanPerson.getMy_exchange_card_id();
						// Flag 3 makes the reply reset the row to status 0 in handler case 3.
						startRequestServer(mScanPerson.getId(), "https://cards.example/api/card/refuse_exchange", 3, "", "", position);

					}
				});
				break;

			case 3:
				// 同步状态。我添加了对方。
				mViewHolder.tv_dle_show.setVisibility(View.VISIBLE);
				mViewHolder.tv_dle_show.setText("已添加");
				mViewHolder.tv_dle_show.setOnClickListener(null);
				break;

			default:
				break;
			}
			return convertView;
		}
	};
	/**
	 * Created with the activity, so messages run on the main thread: 1 sets the adapter after a
	 * search reply, 3 applies a per-card reply, and 4 handles an 添加 tap.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				lv_scan_data.setAdapter(adapter);
				break;
			case 3:
				// 刷新状态
				// The row is found again by its card id (obj): a new search press may have cleared or
				// replaced the list since the request went out. A card no longer listed changes no row.
				int position = -1;
				// The last matching row wins if a card id appears more than once.
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getId().equals(msg.obj)) {
						position = i;
					}
				}
				if (position < 0) {
					break;
				}
				int request_type = msg.arg2;
				// The status depends on click_type when the reply is handled, not when it was
				// sent. Example: flag 2 with click_type 1 gives 1 (等待认证), with click_type 2 gives
				// 3 (已添加); flag 3 gives 0.
				if (request_type == 2) {
					if (click_type == 1) {
						list.get(position).setStatus(1);
					} else if (click_type == 2) {
						list.get(position).setStatus(3);
					}
				} else if (request_type == 3) {
					list.get(position).setStatus(0);
				}
				adapter.notifyDataSetChanged();
				break;
			case 4:
				// 请求二维码名片
				click_type = 1;
				final int position_onclick = msg.arg1;
				final ScanPerson__Entity mScanPerson_onclick = (ScanPerson__Entity) msg.obj;
				// The exchange request is not sent here; it lives in this callback handed to
				// ImageGridActivity and runs only when that callback's RequServer is called.
				ImageGridActivity.setInterface(new ServerRequester() {
					
					@Override
					public void RequServer() {
						// 请求连接
						startRequestServer(mScanPerson_onclick.getId(), "https://cards.example/api/card/request_exchange", 2, "20", "0", position_onclick);
						
					}
				});
				
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), ImageGridActivity.class);
				intent.putExtra("Two_code", true);
				intent.putExtra("card_search", true);
				startActivity(intent);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Flag 1 asks for a paged exchange list and ignores the reply; flag 2 or higher posts the card
	 * id with the card id and reports back as message 3.
	 */
	private void startRequestServer(final String card_id, String url, final int flag, String page_size, String start, final int location) {

		RequestServer rs = new RequestServer(new IHttpURLs() {
			@Override
			public void despatch(Object paramObject) {
				if (flag == 1) {
					// listView数据

				} else if (flag >= 2) {
					// obj carries the card id and arg2 carries the flag, which handler case 3 uses
					// to find the row and choose the new status.
					Message msg = new Message();
					msg.obj = card_id;
					msg.arg1 = location;// 操作的poision
					msg.arg2 = flag;// 请求状态类型
					msg.what = 3;
					handler.sendMessage(msg);
				}

			}

			@Override
			public void handleErrorInfo(String paramString) {

			}

			@Override
			public void despatch(Object paramObject1, Object paramObject2, Object paramObject3) {
				
			}

			@Override
			public void despatch(Object paramObject1, Object paramObject2) {
				
			}
		}, this, url, 1);
		// The same flag picks the request type and, in despatch above, whether the reply is
		// reported.
		if (flag == 1) {
			rs.requestExchangeList(page_size, start);
		} else if (flag >= 2) {
			rs.requestWithCardId(card_id);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_back_btn:
			finish();
			break;
		case R.id.tv_add_all:
			// Sets click_type 1 so each reply marks its row 1 (等待认证).
			click_type = 1;
			// 添加全部
			// Only rows with nothing done yet (status 0) are asked for, as their own 添加 would.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getStatus() == 0) {
					// Example: statuses [0, 1, 0] send request_exchange for rows 0 and 2 only, one
					// request each.
					startRequestServer(list.get(i).getId(), "https://cards.example/api/card/request_exchange", 2, "20", "0", i);
				}
			}
			break;
		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = true;
		// For a view other than bt_search, ACTION_DOWN falls through both id checks into default
		// and returns false.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (v.getId() == R.id.bt_search) {
				delayed();// 延迟效果给一秒钟
				if (anim_state) {
					anim.resume();
				} else {
					anim_state = true;
					anim.start();
				}
				// The doubles become decimal strings; before the first fix both are "0.0".
				startRequestServer(longitude + "", latitude + "");
				bt_search.setText("松开停止搜索");
				header_title.setText("正在搜索名片...");
				bt_search.setBackgroundResource(R.drawable.icon_ld_button_check);
				// Clearing after the request is sent empties the screen at once; the reply later
				// assigns a fresh list.
				list.clear();
				adapter.notifyDataSetChanged();
				break;
			}
		case MotionEvent.ACTION_UP:
			if (v.getId() == R.id.bt_search) {
				// Paused rather than cancelled, so the next press resumes the turn from where it
				// stopped.
				anim.pause();
				bt_search.setText("长按开始搜索");
				header_title.setText("面对面交换名片");
				bt_search.setBackgroundResource(R.drawable.icon_ld_button_normal);
				// Returns true so the gesture stays with this button; other actions such as
				// ACTION_MOVE reach default and return false.
				stopRequestServer();
				break;
			}
		default:
			ret = false;
			break;
		}
		return ret;
	}

	/**
	 * Holds one row's views; tv_add shows 添加 or 同意 and tv_dle_show shows the status text or 拒绝.
	 */
	class ViewHolder {
		protected TextView tv_head;// 头像
		protected TextView tv_title;// title
		protected TextView tv_position;// 职位
		protected TextView tv_content;// 内容
		protected TextView tv_add;// 添加
		protected TextView tv_dle_show;// 左下角提示
	}

	@Override
	protected void onDestroy() {
		// The animator always exists here since rotationPhoto runs in onCreate; cancelling stops
		// its infinite repeat before the service and receiver are released.
		anim.cancel();
		unBindMyService();
		super.onDestroy();
	}

}
