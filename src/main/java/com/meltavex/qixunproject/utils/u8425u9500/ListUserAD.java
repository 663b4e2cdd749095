/*
 * Fetches the current user's advertisements. requestUserAds posts the hash, and this same object
 * receives the reply through IHttpListener. decode passes the body to unmashal, which turns a
 * code-0 reply into a UserADEntity list for despatch and anything else into an error string for
 * handleErrorInfo.
 */
package com.meltavex.qixunproject.utils.u8425u9500;

import android.app.Activity;
import android.util.Log;

import com.meltavex.qixunproject.bean.UserADEntity;
import com.meltavex.qixunproject.http.IHttpURLs;
import com.meltavex.qixunproject.http.URLs;
import com.meltavex.qixunproject.http.request.HttpConnectPost;
import com.meltavex.qixunproject.http.request.IHttpListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 列举用户自己的广告：带着 hash 请求服务器，把返回的 list 解析成 UserADEntity 列表交给 IHttpURLs
 * 监听者。本对象同时是 conn 的回调。
 */
public class ListUserAD implements URLs, IHttpListener {
	private HttpConnectPost conn;
	private String TAG = "FE_list_user_ad";
	private Activity context = null;
	private IHttpURLs listener;

	public ListUserAD(IHttpURLs listener, Activity context) {
		super();
		this.context = context;
		this.listener = listener;
		if (conn == null) {
			conn = new HttpConnectPost("https://app.example/adv/index/list_user_adv", this);
		}
	}

	public void requestUserAds(String hash) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", hash));
		conn.setParams(params, 1);
		Log.d(TAG, params.toString());
		// Each call reuses the single connection object built in the constructor.
		conn.start();
	}

	@Override
	public void handleError(String err) throws IOException {
		listener.handleErrorInfo(err);
	}

	@Override
	public void decode(String in) throws IOException {
		unmashal(in);
	}

	/**
	 * code 为 0 时把 list 解析后交给 despatch(Object)，否则把 msg 交给 handleErrorInfo
	 */
	private void unmashal(String in) {
		try {
			String temp = in;
			if (temp != null && !temp.equals("")) {
				Log.d(TAG, temp);
				JSONObject obj = new JSONObject(temp);
				// optInt gives 0 when code is missing or not a number, so a reply without a code
				// is handled as a success and must then carry a list array.
				int code = obj.optInt("code");
				if (code == 0) {
					// A missing list throws JSONException, which the catch reports as a server
					// data error.
					List<UserADEntity> list = UserADEntity.getEntityList(obj.getJSONArray("list"));
					listener.despatch(list);
				} else {
					listener.handleErrorInfo(obj.optString("msg"));
				}
			} else {
				// Reached when the body is null or empty.
				listener.handleErrorInfo("数据解析异常");
			}
		} catch (Exception e) {
			// Any exception lands here, including one thrown by the listener's own despatch, and
			// is reported as a bad server reply.
			listener.handleErrorInfo("服务器异常，返回数据错误");
			e.printStackTrace();
		}
	}

}
