/*
 * Runnable that sends one HTTP GET to the given URL through its own DefaultHttpClient and blocks
 * until the reply arrives, so it belongs on a worker thread. A 200 reply is read as UTF-8 and
 * printed to standard error, and a 408 or 504 prints a timeout notice. Other status codes and most
 * exceptions set bErr, which makes the finally block print a server error line. The result is not
 * handed back; only the httpResponse field keeps the last response.
 */
package com.meltavex.qixunproject.common;

import android.app.Activity;
import android.os.Handler;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class getRequestServer implements Runnable {
	String url;
	Activity mContext;
	boolean bErr = false;
	private int responsecode;
	private String errStr = null;
	Handler handler;
	HttpClient client;
	HttpResponse httpResponse;

	public getRequestServer(String url) {
		super();
		this.url = url;
		client = new DefaultHttpClient();
	}

	@Override
	public void run() {

		HttpGet httpRequest = new HttpGet(url);
		try {
			httpResponse = client.execute(httpRequest);
			responsecode = httpResponse.getStatusLine().getStatusCode();
			// 返回码
			switch (responsecode) {
			case 200:
				// The body is decoded as UTF-8 whatever charset the server declares.
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				try {
					System.err.println("返回的HTML数据是:" + strResult);
				} catch (Exception e) {
					e.printStackTrace();
					System.err.println("卡片详细信息返回的HTML内容出错");
				}
				break;
			case 408:
			// Timeouts do not set bErr, so no server error line follows them.
			case 504:
				System.err.println("请求服务器超时");
				break;
			default:
				bErr = true;
				break;
			}
		} catch (ClientProtocolException e) {
			// Protocol and I/O failures only print a stack trace; bErr stays false here.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException ex) {
			bErr = true;
			errStr = "IllegalArgumentException: " + ex.getMessage();
		} catch (ClassCastException ex) {
			bErr = true;
			errStr = "ClassCastException" + ex.getMessage();
		} catch (Exception ex) {
			bErr = true;
			errStr = "Exception" + ex.getMessage();
		} catch (Throwable ex) {
			bErr = true;
			errStr = "Throwable: " + ex.getMessage();
		} finally {
			if (bErr) {
				System.err.println("服务器异常");
			}
			// The client serves this one GET, so its connections are closed with it.
			client.getConnectionManager().shutdown();
		}
	}
}
