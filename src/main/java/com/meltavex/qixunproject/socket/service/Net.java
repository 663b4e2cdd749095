/*
 * Three blocking HTTP helpers built on the Apache DefaultHttpClient; each returns the response
 * body as a string, or "" when an exception is caught. httpGet streams the entity into memory and
 * decodes it as UTF-8. httpPost sends a POST with no body and keeps the response only on status
 * 200. postJsonData builds a JSON object, posts it with 8-second connect and read timeouts, and
 * also keeps the response only on 200. Each call creates its own client, and since the calls block
 * they must run off Android's main thread, where network access is refused.
 */
package com.meltavex.qixunproject.socket.service;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The Apache HTTP client classes are deprecated on Android.
 */
@SuppressWarnings("deprecation")
public class Net {
	/**
	 * 
	 * @param TarUrl  请求地址
	 * @return  返回的字符串
	 */
    public  String httpGet(String TarUrl)
    {
    	// Only added to as chunks arrive; the method never returns it.
    	int completeLeng=0;			//总大小
    	String body = "";
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	HttpClient httpClient = new DefaultHttpClient();
    	HttpGet httpGet = new HttpGet();
    	URI uri = null;
		try {
			uri = new URI(TarUrl);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		httpGet.setURI(uri);
		try {
			// Any exception leaves body empty, so callers get "" both for errors and for an empty
			// body. The status code is not checked, so a non-200 body is returned as text.
			HttpResponse httpResponse = httpClient.execute(httpGet);
			InputStream is = httpResponse.getEntity().getContent();
			DataInputStream dis = new DataInputStream(is);
			// The body is read in 512-byte chunks; 1300 bytes arrive as 512, 512 and 276.
			byte[] buf = new byte[512];
			int ch = -1;
			while((ch = dis.read(buf)) != -1)
			{
				baos.write(buf,0,ch);
				completeLeng+=ch;
			}
			// Decoding all the bytes at once keeps a multi-byte UTF-8 character that spans two
			// chunks whole.
			body = new String(baos.toByteArray(),"utf-8");                 
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return body;
    }
    /**
     * 
     * @param TarUrl  请求地址
     * @return  返回的字符串
     */
    public  String httpPost(String TarUrl)
    {
    	String body="";
    	HttpPost httpRequest = new HttpPost(TarUrl);
    	
    	try {
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			// Any other status leaves body as "".
			if (httpResponse.getStatusLine().getStatusCode() == 200) {    
			    
	            //取出回应字符串    
				body = EntityUtils.toString(httpResponse.getEntity());                  
	        }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
    	return body;
    }
    /**
	 * 以POST方式向服务器发送json数据
	 * @param url
	 * @param hash 
	 * @param toId 本例子实行时机是Global和一个人聊天,所以toId的值是本次聊天的人的ID,
	 * 若实现时机不一样需要修改,个人聊天才有ToId GroupId自定义参数
	 * @param content 
	 * @param contentType
	 * @param messageType
	 * @return
	 */

	public String postJsonData(String url, String hash, int toId,
			String content, int contentType, int messageType) {
		// The same 8000 ms serves as both the connection timeout and the socket read timeout.
		int TIMEOUT = 8000;
		String json = "";
		try {
			HttpClient httpclient;
			httpclient = new DefaultHttpClient();

			HttpParams httpParams = httpclient.getParams();
			// 设置编码
			httpParams.setParameter("charset", "UTF-8");

			HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
			// 创建定义好的Http传输方式,指定URL
			HttpPost httppost = new HttpPost(url);
			// 设置http消息头内容类型
			httppost.addHeader("Content-Type", "application/json");
			// 设置传输编码
			httppost.addHeader("Charset", "UTF-8");

			// 定义发送到服务器中的json格式的数据
			JSONObject object = new JSONObject();
			object.put("toId", toId);
			object.put("hash", hash);
			// cacheTime is the client's clock in milliseconds when the request is built.
			object.put("cacheTime", System.currentTimeMillis());
			object.put("content", content);
			object.put("contentType", contentType);
			object.put("messageType", messageType);
			Log.i("json", object.toString());

			// 设置json参数到HttpEntity实体的消息属性内

			httppost.setEntity(new StringEntity(object.toString(), "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			// 如果从HttpResponse里返回的消息是200的话
			if (response.getStatusLine().getStatusCode() == 200) {
				Log.i("json", "code == 200");
				// 获取服务端返回的json数据
				json = EntityUtils.toString(response.getEntity());
			}
		} catch (ClientProtocolException e) {
			Log.i("json", "ClientProtocolException");
		} catch (IOException e) {
			Log.i("json", "IOException");
		} catch (Exception e) {
			Log.i("json", "Exception:" + e.getMessage());
		}
		// "" when the status is not 200 or when any exception was caught.
		return json;
	}

}
