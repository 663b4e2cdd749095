/*
 * Posts an ad update to the update_adv endpoint and relays the JSON reply to an IHttpURLs
 * listener. The update carries the hash, src_id, title, and the banner and address ids. The
 * constructor binds one HttpConnectPost to this object as its IHttpListener. requestUpdateAd sets
 * the form fields on that connection and starts it. The decode callback parses the reply: code 0
 * leads to a three-argument despatch with the URL, the joined title and source id, and the share
 * image URL. Any other code forwards the server's msg text to handleErrorInfo.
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

public class ADfinishChanged implements URLs, IHttpListener {
	private HttpConnectPost conn;
	private String TAG = "FE_ad_finish_changed";
	private Activity context = null;
	private IHttpURLs listener;

	public ADfinishChanged(IHttpURLs listener, Activity context) {
		super();
		this.context = context;
		this.listener = listener;
		this.context = context;
		if (conn == null) {
			conn = new HttpConnectPost("https://app.example/adv/article/update_adv", this);

		}
	}

	/**
	 * Every field is sent as a string; the + "" on banner_id and address_id only matters for null,
	 * which becomes the text "null".
	 */
	public void requestUpdateAd(String hash, String src_id, String title,
			String banner_id, String address_id) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", hash));
		params.add(new BasicNameValuePair("src_id", src_id));
		params.add(new BasicNameValuePair("title", title));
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

	private void unmashal(String in) {
		try {
			String temp = in;
			// A null or empty reply is reported as a parse error before any JSON parsing.
			if (temp != null && !temp.equals("")) {
				Log.d(TAG, temp);
				System.out.println("第二次返回" + temp);
				JSONObject obj = new JSONObject(temp);
				int code = obj.optInt("code");
				String err;
				String urlString = "";
				String titleString="";
				String srcString="";
				String share_img_url="";
				// msg is read before the code check so that a failing reply can forward the
				// server's own text; if msg is absent, optString yields "" and the listener
				// receives an empty string.
				err = obj.optString("msg");
				if (code == 0) {
					// data is read only when code is 0, so an error reply with no data object
					// still reaches handleErrorInfo instead of the catch.
					urlString = obj.getJSONObject("data").optString("src");
					titleString = obj.getJSONObject("data").optString("title");
					srcString = obj.getJSONObject("data").optString("src_id");
					share_img_url = obj.getJSONObject("data").optString("share_img_url");
					// Same join as the title/source pair elsewhere: title "Sale" and src_id "42"
					// become "Salew@o42".
					listener.despatch(urlString, titleString+"w@o"+srcString,share_img_url);
				} else {
					listener.handleErrorInfo(err);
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
