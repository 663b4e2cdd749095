/*
 * Gets a location fix from the Baidu location SDK and broadcasts the city and coordinates in an
 * Intent with action LOCATION_BCR. Construction at once creates the client, registers the inner
 * listener, applies the options and starts the client. The first callback stops the client. A real
 * fix is stored in the static location field and broadcast; a null fix shows a toast and
 * broadcasts fixed fallback values. Receivers read the string extras "city", "Latitude" and
 * "Longitude".
 */
package com.meltavex.qixunproject.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class BaiduLocation {
	private Context mContext;
	private LocationClient mLocationClient;
	public static String LOCATION_BCR="location_bcr";
	public MyLocationListener mMyLocationListener;
	public static BDLocation location=null;
	private LocationClientOption.LocationMode locationMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String coorType="bd09ll";
	
	public BaiduLocation(Context mContext) {
		super();
		this.mContext = mContext;
		onCreate();
	}
	
	protected void onCreate() {
		mLocationClient = new LocationClient(mContext);
		mMyLocationListener = new MyLocationListener(mContext);
		mLocationClient.registerLocationListener(mMyLocationListener); 
		InitLocation();
		mLocationClient.start();
	}

	protected void onStop() {
		mLocationClient.stop();
	}
	
	/**
	 * Options are applied before start in onCreate: high accuracy, bd09ll coordinates, and address
	 * lookup, which lets getCity return a city name.
	 */
	private void InitLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(locationMode);
		option.setCoorType(coorType);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
	}
	
	public void onDestroy() {
		onStop();
	}
	
	class MyLocationListener implements BDLocationListener {
		Context mContext;
		
		public MyLocationListener(Context mContext) {
			super();
			this.mContext = mContext;
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Stops the client on the first callback, so no further updates are requested.
			onDestroy();
            if (location == null){
            	// mContext is cast to Activity for the toast, so this path needs the constructor
            	// to have been given an Activity.
            	MessageBox.paintToast((Activity)mContext, "定位失败,请检查是否已禁止微企信获取网络位置");
            	sendBroadCast("广州市", "23.17241", "113.441392");
            }else{
            	BaiduLocation.location = location;
            	// Latitude and longitude are doubles turned into decimal strings by concatenation,
            	// matching the string extras of the fallback path.
            	sendBroadCast(location.getCity(), location.getLatitude()+"", location.getLongitude()+"");
            }
		}
		
		public void sendBroadCast(String city,String Latitude,String Longitude){
			Intent intent = new Intent(LOCATION_BCR);
			intent.putExtra("city", city);
			intent.putExtra("Latitude", Latitude);
			intent.putExtra("Longitude", Longitude);
			mContext.sendBroadcast(intent);
		}
	}
}
