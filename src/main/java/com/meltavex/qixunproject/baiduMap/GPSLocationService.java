/*
 * Wraps a Baidu LocationClient in a bound service. A client binds, gets the service through
 * MyBinder.getService and calls startLocation. Each location callback is sorted into success, type
 * 0 for GPS, network or offline fixes, which are stored in mlocation, or failure, type -1. Either
 * way a "locationServiceFilter" broadcast goes out with that type. onDestroy stops the client if
 * one was started.
 */
package com.meltavex.qixunproject.baiduMap;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lidroid.xutils.util.LogUtils;

/**
 * 停止、启动、状态、获取地址信息
 */
public class GPSLocationService extends Service implements BDLocationListener{
	
	/**
	 * The binder is created once, so every bind gets the same instance.
	 */
	private MyBinder binder = new MyBinder();
	
	public class MyBinder extends Binder{
		/**
		 * 获取服务对象
		 */
		public GPSLocationService getService(){
			return GPSLocationService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Holds the last successful fix; a failed result leaves the previous one in place. It stays
	 * null until the first success.
	 */
	public BDLocation mlocation = null;
	private LocationClient mLocationClient = null;

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Builds a new client on every call. onDestroy stops mLocationClient, if this has run.
	 */
	public void startLocation(){
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式:低功耗、高精度、仅设备
		option.setCoorType("bd09ll");// 返回的定位结果为bd09ll百度经纬度
		option.setScanSpan(0);// 设置发起定位请求的间隔，单位ms，O：返回单次定位结果；>：返回间隔定位结果
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		option.setOpenGps(true);// 开启GPS
		option.setLocationNotify(true);// 设置是否当GPS有效时按照1S的频率的输出GPS结果
		option.setIsNeedLocationDescribe(true);// 设置是否需要位置描述信息
		option.setIsNeedLocationPoiList(true);// 设置是否需要返回位置的兴趣点列表
		option.setIgnoreKillProcess(false);// 设置是否进行定位进程
		option.SetIgnoreCacheException(false);// 设置是否收集crash信息
		option.setEnableSimulateGps(false);// 设置是否开启定位模拟
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		checkLocationResult(location);
	}
	
	/**
	 * type starts at -1, so any location type not listed here is broadcast as a failure and does
	 * not touch mlocation.
	 */
	private void checkLocationResult(BDLocation location){
		int type = -1;
		if (location.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
			mlocation = location;
			type=0;
			LogUtils.d("《《《《《《《《《《《《《《《《《GPS定位成功》》》》》》》》》》》》》》");
		} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
			type=0;
			mlocation = location;
			LogUtils.d("《《《《《《《《《《《《《《《《《网络定位成功》》》》》》》》》》》》》》");
		} else if (location.getLocType() == BDLocation.TypeOffLineLocation) {// 离线定位结果
			type=0;
			mlocation = location;
			LogUtils.d("《《《《《《《《《《《《《《《《《离线定位成功》》》》》》》》》》》》》》");
		} else if (location.getLocType() == BDLocation.TypeServerError) {
			type=-1;
			LogUtils.d("《《《《《《《《《《《《《《《《《服务端定位失败》》》》》》》》》》》》》》");
		} else if (location.getLocType() == BDLocation.TypeNetWorkException) {
			type=-1;
			LogUtils.d("《《《《《《《《《《《《《《《《《网络定位失败》》》》》》》》》》》》》》");
		} else if (location.getLocType() == BDLocation.TypeCriteriaException) {
			type=-1;
			LogUtils.d("《《《《《《《《《《《《《《《《《未通过手机授权或未开启服务，定位失败》》》》》》》》》》》》》》");
		}
		
		// The broadcast carries only the outcome. A receiver gets the coordinates from mlocation
		// through the bound service.
		Intent intent = new Intent("locationServiceFilter");
		intent.putExtra("type", type);
		sendBroadcast(intent);
	}
	
	/**
	 * Returns null until startLocation has run, and after each call to it returns the client most
	 * recently built.
	 */
	public LocationClient getLocationClient(){
		return mLocationClient;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check covers a service destroyed before startLocation was ever called.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

}
