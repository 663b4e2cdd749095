/*
 * Shows a map of nearby cards around the device's own position. onCreate sets up the map, starts
 * BaiduLocation, shows a loading mask and registers a receiver for its location broadcast. The
 * first broadcast stores the coordinates in the static Latitude and Longitude, centers the map and
 * requests the first 20 nearby cards. The reply reaches mHandler on the main thread, which parses
 * it into adapterData and loads each card's picture. Each finished picture becomes a round marker
 * that carries its card's JSON, and tapping one shows an info window that opens the card's detail
 * screen. onDestroy sets mMapView to null, and late callbacks check for that and return.
 */
package com.meltavex.qixunproject.baiduMap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.meltavex.qixunproject.R;
import com.meltavex.qixunproject.common.serverRequest;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.RequestServer;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.ui.ImageGridActivity;
import com.meltavex.qixunproject.ui.card_setting_activity;
import com.meltavex.qixunproject.ui.enterprise_details_html_activity;
import com.meltavex.qixunproject.ui.nearby_card_activity;
import com.meltavex.qixunproject.utils.BaiduLocation;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.LoadMask;
import com.meltavex.qixunproject.utils.MessageBox;
import com.meltavex.qixunproject.view.CircleImageView;
import com.meltavex.qixunproject.view.DpShareDialog;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduMapActivity extends Activity implements View.OnClickListener, URLs{
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	/**
	 * Handler() with no Looper binds to the thread that constructs it, here the main thread, so
	 * the map and widget calls in handleMessage run on the UI thread.
	 */
	private mHandler handler = new mHandler();
	private BitmapUtils mBitmapUtils;
	private LoadMask loadMask;
	private int count = 0;
	/**
	 * The cards from every reply are appended in order, and a card's position here is the tag
	 * loadImage gives its picture view, which is how a loaded bitmap is matched back to its card.
	 */
	private List<JSONObject> adapterData = new ArrayList<JSONObject>();
	BroadcastReceiver broadcastReceiver;
	/**
	 * The container is a throwaway TextView that never goes on screen; only its Integer tag
	 * matters.
	 */
	private BitmapLoadCallBack<View> bitCallBack = new BitmapLoadCallBack<View>() {
		@Override
		public void onLoadCompleted(View container, String uri, Bitmap bitmap,
				BitmapDisplayConfig config, BitmapLoadFrom from) {
			// A picture that arrives after onDestroy finds no map and is dropped.
			if (mMapView == null) {
				return;
			}
			
			System.err.println("adapterData.size()====>"+adapterData.size());
			
			// The tag is the list index set in loadImage; for example the third card's picture
			// arrives with tag 2 and becomes the marker for adapterData.get(2).
			int i = (Integer) container.getTag();
			
			System.err.println("gettag====>"+i);
			
			addInfosOverlay(i, bitmap);
		}
		// A card whose picture fails to load gets no marker at all.
		@Override
		public void onLoadFailed(View container, String uri, Drawable drawable) {
		 
		}
    };

	/**
	 * Both are empty until the first location broadcast. center2myLoc parses them with
	 * Double.valueOf, so they must hold decimal text by the time it runs.
	 */
	public static String Latitude = "",Longitude = "";
	
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
		// The SDK is initialized before setContentView because the layout contains the MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.baidu_map);

		mMapView = (MapView) findViewById(R.id.mapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		// The instance is not kept. The fix is expected back as a BaiduLocation.LOCATION_BCR
		// broadcast, which registerBroadCastReceiver listens for.
		new BaiduLocation(this);
		
		TextView title = (TextView)findViewById(R.id.header_title);
		title.setText("附近的名片");
		TextView back = (TextView)findViewById(R.id.header_back_btn);
		TextView btn = (TextView)findViewById(R.id.header_next_btn);
		btn.setVisibility(View.VISIBLE);
		btn.setText("列表");
		btn.setOnClickListener(this);
		back.setOnClickListener(this);
		
		loadMask = new LoadMask(this);
		// The mask stays up until mHandler gets its first message, whether that is a success or an
		// error.
		loadMask.startLoad("请稍后....");
		
		registerBroadCastReceiver();
		
		
    }
	
	/**
	 * 注册广播接受定位数据
	 */
	private void registerBroadCastReceiver()
	{
		broadcastReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				Latitude = intent.getStringExtra("Latitude");
				Longitude = intent.getStringExtra("Longitude");
				
				// Unregistering on the first broadcast means only one location fix centers the map
				// and requests the nearby list. A receiver still registered at onDestroy is
				// unregistered there.
				context.unregisterReceiver(broadcastReceiver);
				broadcastReceiver = null;
				
				center2myLoc();//以当前位置为中心
				// Start offset "0" and page size "20" ask for the first page of at most 20 cards.
				startRequestServer("0","20");
			}
		};
		
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(BaiduLocation.LOCATION_BCR);
		registerReceiver(broadcastReceiver, intentToReceiveFilter);
	}
	
	/**
	 * 以自身定位为中心
	 */
	private void center2myLoc()
	{
		MapStatusUpdate u = MapStatusUpdateFactory
		.newLatLngZoom(new LatLng(Double
				.valueOf(Latitude),
				Double
						.valueOf(Longitude)),
				20f);
		mBaiduMap.animateMapStatus(u);
	}
	
	public void startRequestServer(String start,String page_size)
	{
		// Only the one-argument despatch and handleErrorInfo do anything. They post what 1 with
		// the body under "key", or what -1 with the text under "err", so the result is handled on
		// the main thread. The body is cast to String, so any other type would throw
		// ClassCastException.
		RequestServer rs=new RequestServer(new IHttpURLs(){

			@Override
			public void despatch(Object url, Object title, Object imageUrl) {
				
			}

			
			public void despatch( Object data) {
				Message msg = new Message();
				msg.getData().putString("key", (String) data);
				msg.what = 1;
				handler.sendMessage(msg);
			}

			public void despatch(Object data, Object extra) {
				
			}

			@Override
			public void handleErrorInfo(String err) {
				Message msg = new Message();
				msg.getData().putString("err", err);
				msg.what = -1;
				handler.sendMessage(msg);
				
			}
		},this,"https://cards.example/api/card/list_nearby",1);
		// The argument order is longitude, latitude, page size, start, which differs from this
		// method's own order of start then page_size.
		rs.requestNearbyCards(Longitude, Latitude, page_size, start);
	}
	/**
	 * Expects an object with a "list" array and appends each element to adapterData. If parsing
	 * fails partway, the error is only logged, and the elements already appended stay.
	 */
	private void decodeJSON(String json) {
		try {
			
			JSONObject jsonobj = new JSONObject(json);
			JSONArray list = jsonobj.getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				JSONObject info = (JSONObject) list.opt(i);
				adapterData.add(info);
			}

		} catch (JSONException e) {
			System.err.println("解析JSON数据失败" + e.getMessage().toString());
		}
	}
	

	 /**
	  * Clears every overlay first, then starts an asynchronous load for each card. Markers
	  * therefore appear in the order the pictures finish, not in list order.
	  */
	 private void loadImage(List<JSONObject> infos)
	 {
		// A new BitmapUtils replaces the field on each call. The marker popup reuses it and
		// onDestroy closes its cache.
		mBitmapUtils = new BitmapUtils(this);
		mBaiduMap.clear();
		for(int i=0;i<infos.size();i++){
			JSONObject info = infos.get(i);
			 TextView tv = new TextView(this);
			 tv.setTag(i);
			mBitmapUtils.display(tv,info.optString("pic_url"),bitCallBack);
		}
	 }
	
	/**
	 * Draws the bitmap into the round-image layout and turns that view into the marker icon at the
	 * card's coordinates; optDouble gives NaN when a coordinate is missing. The card JSON is
	 * stored as a string in the marker's extra info for the click listener.
	 */
	public void addInfosOverlay(int i , Bitmap bit)
	{		
			JSONObject info = adapterData.get(i);
			View v = getLayoutInflater().inflate(R.layout.circle_imageview,null);
			CircleImageView image = (CircleImageView) v.findViewById(R.id.im_mine_headPic);
			 image.setImageBitmap(bit);
			//图标
			BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(v);
			//位置
			LatLng latLng = new LatLng(info.optDouble("latitude"), info.optDouble("longitude"));
			//设置overlay
			OverlayOptions overlayOptions = new MarkerOptions()
			.position(latLng).icon(bitmap).zIndex(5);
			Marker marker = (Marker) (mBaiduMap.addOverlay(overlayOptions));
			
			Bundle bundle = new Bundle();
			
			bundle.putString("info", info.toString());
			marker.setExtraInfo(bundle);
			// Both setters replace the previous listener, so calling them once per marker still
			// leaves one listener of each kind.
			initMarkerClickEvent();
			initMapClickEvent();
	}
	/**
	 * Rebuilds the card from the marker's extra info and shows a popup for it. If anything throws,
	 * the trace is printed and no window appears. Returning true marks the tap as handled.
	 */
	private void initMarkerClickEvent(){
		// 对Marker的点击
		BaiduMap.OnMarkerClickListener listener = new BaiduMap.OnMarkerClickListener() {
			// 点击事件处理
			public boolean onMarkerClick(Marker marker) {
				Bundle b = marker.getExtraInfo();
			    String str = b.getString("info");
				try {
					final JSONObject obj = new JSONObject(str);
					LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.main_center_lv_layout, null);
					TextView position = (TextView) v.findViewById(R.id.baidu_map_popup_position);
					TextView name = (TextView) v.findViewById(R.id.baidu_map_popup_name);
					TextView firm = (TextView) v.findViewById(R.id.baidu_map_popup_firm);
					TextView image = (TextView) v.findViewById(R.id.baidu_map_popup_image);
					View re = v.findViewById(R.id.comnon_relativelayout);
					re.setBackgroundResource(R.drawable.location_tips);
					// mBitmapUtils is always set here, since markers only exist after loadImage
					// has run.
					mBitmapUtils.display(image, obj.optString("pic_url"));
					position.setText(obj.optString("position"));
					firm.setText(obj.optString("org_name"));
					name.setText(obj.optString("true_name") +"\t\t\t\t\t\t\t\t");
					
					InfoWindow.OnInfoWindowClickListener listener = null;
					LatLng ll =  marker.getPosition();
					 LatLng llInfo = new LatLng(obj.optDouble("latitude"), obj.optDouble("longitude"));
					int pos_addtion = -47;
					// On a tap the listener writes the card's values into static fields of other
					// classes and into intent extras, then opens the detail screen. The detail URL
					// carries Constant.hash; the share URL set below does not.
					InfoWindow mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(v), llInfo,pos_addtion,listener = new InfoWindow.OnInfoWindowClickListener() {
						public void onInfoWindowClick() {
							String card_id = obj.optString("id");
							String url = "https://cards.example/api/card/htminf/?id=" + card_id + "&hash=" + Constant.hash;
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(), enterprise_details_html_activity.class);
							card_setting_activity.qr_code_url = obj.optString("qr_code_url");// ///二维码地址传值
							serverRequest.card_id = card_id; // 给全局的变量赋值
							ImageGridActivity.my_card_id = obj.optString("my_exchange_card_id");// 图片和认证状态传值
							intent.putExtra("status", obj.optString("status"));
							intent.putExtra("key", 5);
							intent.putExtra("nearby_card", true);// 周边名片标识
							intent.putExtra("card_id", card_id);// 交换名片的id
							intent.putExtra("result", url);
							DpShareDialog.image = obj.optString("pic_url");
							DpShareDialog.defaultTitleUrl = "https://cards.example/api/card/htminf/?id=" + card_id;
							DpShareDialog.defaultText = "我分享了 " + obj.optString("true_name") + " 的名片";
							DpShareDialog.defaultTitle = obj.optString("true_name");
							startActivity(intent);
							// Hiding after startActivity means no stale popup is left open when
							// the user comes back.
							mBaiduMap.hideInfoWindow();
						}
					});
					mBaiduMap.showInfoWindow(mInfoWindow);
					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		};
		mBaiduMap.setOnMarkerClickListener(listener);
	}

    /**
     * The back button closes the screen and the header's next button opens nearby_card_activity.
     */
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.header_back_btn:
				finish();
			break;
		case R.id.header_next_btn:
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), nearby_card_activity.class);
				startActivity(intent);
			break;

		default:
			break;
		}
		
	}
    private void updateMapLocation(LatLng ll) {
		MapStatusUpdate u = MapStatusUpdateFactory
	.newLatLngZoom(ll,
			19);
		mBaiduMap.animateMapStatus(u);
	}
    /**
     * Stops the loading mask for both outcomes before dispatching on msg.what.
     */
    private class mHandler extends Handler{
   	 
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A reply that arrives after onDestroy finds no map and is dropped.
			if (mMapView == null) {
				return;
			}
			loadMask.stopLoad();
			switch (msg.what) {
			case 1:
				// The whole of adapterData, not just the new page, goes to loadImage, which clears
				// the map and redraws every marker.
				decodeJSON(msg.getData().getString("key"));
				loadImage(adapterData);
				break;
			case -1:
				MessageBox.paintToast(BaiduMapActivity.this, msg.getData().getString("err"));
				break;
			default:
				break;
			}
		}
	 }
   
    /**
     * Tapping empty map closes any open card popup. Returning false for a POI tap leaves that tap
     * to the map's default handling.
     */
    private void initMapClickEvent(){
    	// 初始化点击地图不演示地图信息
    	mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
    		@Override
    		public void onMapClick(LatLng clickpoint) {
    			mBaiduMap.hideInfoWindow();
    		}
    		@Override
    		public boolean onMapPoiClick(MapPoi mapPoi) {
    			return false;
    		}
    	});
    }
    
    protected void onStart() {
    	// mBaiduMap is set in onCreate, which runs before onStart. The my-location layer is on
    	// only while the screen is visible, and onStop turns it off.
    	mBaiduMap.setMyLocationEnabled(true);
    	super.onStart();
	}
    protected void onStop() {
    	mBaiduMap.setMyLocationEnabled(false);
    	super.onStop();
	}
    
    protected void onResume() {
    	super.onResume();
    	// The MapView is told of each resume, pause and destroy so it follows the activity's
    	// lifecycle.
    	mMapView.onResume();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	mMapView.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mMapView.onDestroy();
    	// The field is non-null only if no location broadcast ever arrived, since onReceive
    	// unregisters the receiver and clears the field.
    	if (broadcastReceiver != null) {
    		unregisterReceiver(broadcastReceiver);
    	}
    	if (mBitmapUtils != null) {
			mBitmapUtils.clearCache();
			mBitmapUtils.closeCache();
		}
    	// Nulling the map view is the signal that bitCallBack and mHandler check so that they drop
    	// late results.
    	mMapView = null;
    }
}
