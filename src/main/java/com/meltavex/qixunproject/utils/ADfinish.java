/*
 * Asks the server for a new ad article URL by POST and turns the JSON reply into callbacks on an
 * IHttpURLs listener. The constructor binds one HttpConnectPost to the gen_new_url endpoint, with
 * this object as its IHttpListener. requestNewUrl fills that connection's form fields and starts
 * it. decode and handleError are the IHttpListener callbacks that receive the reply text or a
 * failure string. A good reply goes to the three-argument despatch with the URL, the joined title
 * and source id, and the share image URL; anything else becomes an error string.
 */
package com.meltavex.qixunproject.utils;

import android.app.Activity;
import android.util.Log;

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

public class ADfinish implements URLs, IHttpListener {
	private HttpConnectPost conn;
	private String TAG = "FE_ad_finish";
	private Activity context = null;
	private IHttpURLs listener;

	public ADfinish(IHttpURLs listener, Activity context) {
		super();
		this.context = context;
		this.listener = listener;
		this.context = context;
		if (conn == null) {
			conn = new HttpConnectPost("https://app.example/adv/article/gen_new_url", this);

		}
	}

	/**
	 * Builds the four form fields; banner_id and address_id go out as their string forms, so
	 * address_id 7 is sent as "7".
	 */
	public void requestNewUrl(String hash, String url, String banner_id, int address_id) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", hash));
		params.add(new BasicNameValuePair("url", url));
		params.add(new BasicNameValuePair("banner_id", banner_id + ""));
		params.add(new BasicNameValuePair("address_id", address_id + ""));
		conn.setParams(params, 1);
		Log.d(TAG, params.toString());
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
	 * A null or empty reply is reported as a parse error without trying to build JSON. The data
	 * object is read before code is checked, so a reply with no data object throws and lands in
	 * the catch, which reports the generic server error whatever the code was.
	 */
	private void unmashal(String in) {
		try {
			String temp = in;
			if (temp != null && !temp.equals("")) {
				Log.d(TAG, temp);
				System.out.println("第一次提交返回的" + temp);
				JSONObject obj = new JSONObject(temp);
				int code = obj.optInt("code");
				String urlString = "";
				String titleString="";
				String srcString="";
				String share_img_url="";
				urlString = obj.getJSONObject("data").optString("src");
				titleString = obj.getJSONObject("data").optString("title");
				srcString = obj.getJSONObject("data").optString("src_id");
				share_img_url = obj.getJSONObject("data").optString("share_img_url");
				// Title and source id are joined with "w@o" into one string for despatch; title
				// "Sale" and src_id "42" give "Salew@o42".
				String titleplussrc = titleString + "w@o" + srcString;
				System.out.println("返回的title加上src的值"+titleplussrc);
				obj.optString("Msg");
				if (code == 0) {
					System.out.println("++++++++++++++++++" + urlString);
					listener.despatch(urlString, titleplussrc,share_img_url);
					System.out.println("LLLLLLLLLLLLL"+share_img_url);
				} else {
					// A nonzero code is passed on as its decimal text, so code 3 reaches the
					// listener as "3" rather than as a server message.
					listener.handleErrorInfo(code + "");
				}
			} else {
				listener.handleErrorInfo("数据解析异常");
			}
		} catch (Exception e) {
			listener.handleErrorInfo("服务器异常，返回数据错误");
			e.printStackTrace();
		}
	}

}
