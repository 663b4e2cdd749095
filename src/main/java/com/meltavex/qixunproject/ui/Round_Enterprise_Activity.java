/*
 * Lists nearby organizations in a pull-to-refresh list, driven by the device location. Creating
 * the activity puts up a loading mask, registers a receiver for two broadcast actions and binds
 * GPSLocationService, whose connection callback starts locating. handleActionTag receives the
 * location outcome, stores the coordinates and sends the first list_nearby request. The
 * presenter's replies come back through succeedMsg and errorMsg. The start and page_size fields
 * are shared by the pull handlers and succeedMsg, which uses start to choose between replacing and
 * appending. Tapping a row opens the details screen with the row's fields as extras.
 */
package com.meltavex.qixunproject.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.adapter.Round_Enterprose_Adapter;
import com.meltavex.qixunproject.baiduMap.GPSLocationService;
import com.meltavex.qixunproject.bean.Basic;
import com.meltavex.qixunproject.bean.Round_Enterprise_Entity;
import com.meltavex.qixunproject.mvp.interfaces.presenter_impl.Enterprise_Home_Presenter;
import com.meltavex.qixunproject.mvp.interfaces.view_impl.Result_View;
import com.meltavex.qixunproject.mvp.presenter.Enterprise_Home_Presenter_impl;
import com.meltavex.qixunproject.receiver.ActionCallBack;
import com.meltavex.qixunproject.receiver.LocationServiceReceiver;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.view.XListView;
import com.meltavex.qixunproject.view.XListViewHeader;
import com.lidroid.xutils.BitmapUtils;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import java.util.List;

public class Round_Enterprise_Activity extends Activity implements
		View.OnClickListener, XListView.IXListViewListener, ActionCallBack, Result_View {
	TextView header_back_btn, header_next_btn;
	LoadMask mLoadMask;
	Enterprise_Home_Presenter enterprise_Home_Presenter_impl;
	BitmapUtils mBitmapUtils;
	private GPSLocationService locationService;
	/**
	 * locationService stays null until onServiceConnected runs, so handleActionTag depends on the
	 * binding having completed before a location action arrives.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {

		};

		public void onServiceConnected(ComponentName name, IBinder service) {
			locationService = ((GPSLocationService.MyBinder) service)
					.getService();
			locationService.startLocation();
		};
	};
	private BDLocation location;
	/**
	 * latitude and longitude stay 0.0 until handleActionTag gets action 0, and any refresh before
	 * then sends those zeros as strings.
	 */
	private double latitude;
	private double longitude;
	private LocationServiceReceiver locationReceiver;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}
		}
	};
	XListView lv_xlv;
	/**
	 * page_size is 5 for the first request; onRefresh raises it to 10, and it stays 10 for every
	 * later load-more page.
	 */
	private int page_size = 5;
	/**
	 * start is the offset sent with the next request. After a refresh it is 0, so the first
	 * load-more sends 10 and the next one sends 20.
	 */
	private int start = 0;
	List<Round_Enterprise_Entity> list;
	Round_Enterprose_Adapter round_Enterprose_Adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_round_enterprise);
		initNew();
		initData();
		initView();
	}

	public void initNew() {
		mLoadMask = new LoadMask(this);
		mLoadMask.startLoad("定位中...");
		mBitmapUtils = new BitmapUtils(this);
		enterprise_Home_Presenter_impl = new Enterprise_Home_Presenter_impl(
				this);
		registerMyReceiver();
		bindMyService();
	}

	private void registerMyReceiver() {
		// One filter matches both action strings, and the same receiver handles whichever arrives.
		IntentFilter filter = new IntentFilter("locationServiceFilter");
		filter.addAction("socketServiceFilter");
		locationReceiver = new LocationServiceReceiver(this);
		registerReceiver(locationReceiver, filter);
	}

	private void bindMyService() {
		Intent intent = new Intent(this, GPSLocationService.class);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	private void unBindMyService() {
		// connection is assigned when the object is built, so this check always passes. Unbinding
		// and unregistering happen together, once, from onDestroy.
		if (connection != null) {
			unbindService(connection);
			unregisterReceiver(locationReceiver);
		}
	}

	private void initData() {

	}

	public void initView() {
		((TextView) (findViewById(R.id.header_title))).setText("附近企业");
		header_back_btn = (TextView) findViewById(R.id.header_back_btn);
		header_next_btn = (TextView) findViewById(R.id.header_next_btn);
		header_back_btn.setOnClickListener(this);
		lv_xlv = (XListView) findViewById(R.id.lv_xlv);
		// This field is assigned through the class name, so it is static and applies to every
		// XListViewHeader in the process, not only this list.
		XListViewHeader.LayoutParams_WRAP_CONTENT = 0;
		lv_xlv.setPullLoadEnable(true);
		lv_xlv.setXListViewListener(this);
		lv_xlv.setOnItemClickListener(xlv_item_click);
		LinearLayout ll_search = (LinearLayout) lv_xlv
				.findViewById(R.id.ll_search);
		ll_search.setVisibility(View.GONE);
	}

	@Override
	public void onRefresh() {
		// The request waits 1000 ms on the main-thread handler before being sent.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				page_size = 10;
				// Resetting start to 0 makes succeedMsg rebuild the adapter instead of appending.
				start = 0;
				enterprise_Home_Presenter_impl.list_nearby(
						"https://appserver.example/api/group/list_nearby", Constant.hash,
						"列举附近的组织", longitude + "", latitude + "", page_size
								+ "", start + "");
				// onLoad stops the refresh indicator as soon as the request is sent, not when the
				// reply arrives.
				onLoad();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The offset advances before the request goes out. With page_size 10 and start 10,
				// this sends start 20.
				start += page_size;
				enterprise_Home_Presenter_impl.list_nearby(
						"https://appserver.example/api/group/list_nearby", Constant.hash,
						"列举附近的组织", longitude + "", latitude + "", page_size
								+ "", start + "");

			}
		}, 1000);
	}

	private void onLoad() {
		lv_xlv.stopRefresh();
		lv_xlv.stopLoadMore();
		lv_xlv.setRefreshTime("刚刚");
	}

	AdapterView.OnItemClickListener xlv_item_click = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item is read through the parent's adapter rather than round_Enterprose_Adapter,
			// so position is resolved by whatever adapter the list actually holds, including any
			// header rows.
			Adapter listAdapter = ((parent.getAdapter()));
			Round_Enterprise_Entity bean = (Round_Enterprise_Entity) listAdapter
					.getItem(position);
			Intent intent = new Intent();
			intent.putExtra("key", bean.getName());
			intent.putExtra("group_id", bean.getId());
			intent.putExtra("status", bean.getIs_follow() + "");
			intent.putExtra("is_join", bean.getJoin_status());
			intent.putExtra("description", bean.getDescription());
			intent.putExtra("detail_address", bean.getDetail_address());
			String icon_url = bean.getIcon_url();
			// An empty icon URL is replaced with a fixed placeholder string, so the details screen
			// always gets a non-empty icon_url extra.
			if (!icon_url.isEmpty()) {
				intent.putExtra("icon_url", icon_url);
			} else {
				intent.putExtra("icon_url", "123");
			}
			intent.setClass(Round_Enterprise_Activity.this
					.getApplicationContext(),
					enterprise_details_activity.class);
			startActivity(intent);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back_btn:
			finish();
			break;
		}
	}

	@Override
	public void handleActionTag(int action, String tagID) {
		// Action 0 means a location is available and -1 means locating failed; any other value is
		// ignored.
		if (action == 0) {
			location = locationService.mlocation;
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			mLoadMask.stopLoad();
			// This first request uses the initial page_size of 5 and start of 0.
			enterprise_Home_Presenter_impl.list_nearby(
					"https://appserver.example/api/group/list_nearby", Constant.hash, "列举附近的组织",
					longitude + "", latitude + "", page_size + "", start + "");
		} else if (action == -1) {
			// On failure the mask stays up and shows the failure text instead of being stopped.
			mLoadMask.startLoad("定位失败，请返回重试!");
		}
	}

	@Override
	public void showDialog() {
		mLoadMask.startLoad("请稍后...");
	}

	@Override
	public void hideDialog() {

	}

	@Override
	public void errorMsg(String msg, Exception e, String tag) {
		// On error, both list indicators and the mask are stopped, so the list can be pulled
		// again.
		ToastUtil.showToast(Round_Enterprise_Activity.this, msg);
		onLoad();
		mLoadMask.stopLoad();
	}

	@Override
	public void succeedMsg(Object result, String tag) {
		mLoadMask.stopLoad();
		Basic<List<Round_Enterprise_Entity>> data = (Basic<List<Round_Enterprise_Entity>>) result;
		// A non-zero start marks a load-more page, which is appended to the list of an earlier
		// page. Start 0, or a page that comes before any list, rebuilds the adapter.
		if (start != 0 && list != null) {
			List<Round_Enterprise_Entity> newList = data.getList();
			list.addAll(list.size(), newList);
			round_Enterprose_Adapter.notifyDataSetChanged();
			// Refresh already called onLoad when sending; a load-more page stops it here.
			onLoad();
		} else {
			list = data.getList();
			round_Enterprose_Adapter = new Round_Enterprose_Adapter(this, list);
			lv_xlv.setAdapter(round_Enterprose_Adapter);
			// Only the load-more footer is stopped here. A first page arriving through
			// handleActionTag has no refresh running.
			lv_xlv.stopLoadMore();
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinding and unregistering happen before the superclass tears the activity down.
		unBindMyService();
		super.onDestroy();
	}

}
