/*
 * Performs one HTTP request per start call, on a fresh thread. connect picks a multipart upload
 * when flag is 2, a GET with the parameters as a query string when type is 2, and a urlencoded
 * form POST otherwise. A 200 reply is read whole and decoded as UTF-8. Any other status, a timeout
 * or any other exception becomes a short message for the user. flag, type and params are plain
 * fields read on the request thread, so set them before calling start.
 */
package com.meltavex.qixunproject.http.request;

import com.meltavex.qixunproject.http.URLs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 一个请求地址对应一个连接类。start() 在子线程里请求服务器，成功时把返回内容(UTF-8)交给
 * IHttpListener.decode，失败时把出错说明交给 IHttpListener.handleError，两者都在该子线程上调用。
 */
public class HttpConnectPost implements URLs {

	private static final String CHARSET = "UTF-8";
	/**
	 * Timeouts are in milliseconds: 15 s to connect, and 30 s for each read of the response.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * 1 普通请求；2 上传文件(把 APP_CACHE 下的 headpic.jpg 以 multipart 表单提交)
	 */
	public int flag = 1;

	private String url;
	private IHttpListener listener;
	/**
	 * Starts empty, so an instance started without setParams sends an empty form. setParams may
	 * replace it with null, which encode and upload both treat as no parameters.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	/**
	 * setParams 的请求方式：1 POST 表单；2 不带参数的 GET(字典类接口)
	 */
	private int type = 1;

	public HttpConnectPost(String url, IHttpListener listener) {
		this.url = url;
		this.listener = listener;
	}

	/**
	 * 设置请求参数
	 * 
	 * @param params 表单参数
	 * @param type 1 POST 表单；2 GET
	 */
	public void setParams(List<NameValuePair> params, int type) {
		this.params = params;
		this.type = type;
	}

	/**
	 * 开始请求，每次调用开一个新线程
	 */
	public void start() {
		// Every call spawns a new thread that shares this object's fields, so calling start twice
		// sends the same request twice.
		new Thread(new Runnable() {
			@Override
			public void run() {
				request();
			}
		}, "HttpConnectPost").start();
	}

	private void request() {
		String body;
		try {
			body = connect();
		} catch (HttpStatusException e) {
			System.err.println("请求" + url + "返回 HTTP " + e.code);
			// 408 and 504 are timeout statuses, so they get the same text as a socket timeout. Any
			// other status shows its code; for example, 500 gives 服务器异常(500).
			if (e.code == 408 || e.code == 504) {
				error("请求服务器超时");
			} else {
				error("服务器异常(" + e.code + ")");
			}
			return;
		} catch (SocketTimeoutException e) {
			// Caught ahead of the general branch, which covers DNS failures, refused connections,
			// malformed URLs and a missing upload file alike.
			System.err.println("请求" + url + "超时:" + e);
			error("请求服务器超时");
			return;
		} catch (Exception e) {
			System.err.println("请求" + url + "出错:" + e);
			error("网络连接失败,请检查网络");
			return;
		}
		// decode runs outside the first try, so an exception thrown while handling the body is
		// never reported through handleError. Only IOException is caught here.
		try {
			listener.decode(body);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void error(String err) {
		try {
			listener.handleError(err);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String connect() throws IOException {
		HttpURLConnection conn;
		// flag takes priority over type, so an upload always POSTs multipart whatever type
		// setParams was given.
		if (flag == 2) {
			conn = open(url);
			upload(conn, new File(APP_CACHE + "headpic.jpg"));
		} else if (type == 2) {
			String query = encode(params);
			// Joins the query with ? or &, depending on whether the URL already has a ?. For
			// example, a/b with x=1 gives a/b?x=1, and a/b?k=2 gives a/b?k=2&x=1. With no
			// parameters the URL is left unchanged.
			conn = open(query.length() == 0 ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + query);
			conn.setRequestMethod("GET");
		} else {
			conn = open(url);
			byte[] form = encode(params).getBytes(CHARSET);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Sets a fixed Content-Length from the encoded byte count rather than the string
			// length, since each Chinese character takes several bytes in UTF-8.
			conn.setFixedLengthStreamingMode(form.length);
			OutputStream out = conn.getOutputStream();
			out.write(form);
			out.close();
		}
		try {
			int code = conn.getResponseCode();
			// Any status other than 200, even another 2xx such as 204, is raised as
			// HttpStatusException.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new HttpStatusException(code);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					bytes.write(buf, 0, n);
				}
				return new String(bytes.toByteArray(), CHARSET);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private HttpURLConnection open(String address) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Charset", CHARSET);
		return conn;
	}

	/**
	 * multipart/form-data 上传：已设置的参数作为文本字段，文件放在 file 字段
	 */
	private void upload(HttpURLConnection conn, File file) throws IOException {
		// The boundary includes the current time, so it is unlikely to occur in the field values
		// or image bytes. It is not checked against them.
		String boundary = "----qixun" + System.currentTimeMillis();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		try {
			// Each text part is the boundary line, a Content-Disposition header, a blank line, the
			// value and CRLF. A null value is sent as an empty field.
			if (params != null) {
				for (NameValuePair p : params) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
							+ p.getName() + "\"\r\n\r\n").getBytes(CHARSET));
					out.write((p.getValue() == null ? "" : p.getValue()).getBytes(CHARSET));
					out.write("\r\n".getBytes(CHARSET));
				}
			}
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(CHARSET));
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(CHARSET));
		} finally {
			out.close();
		}
	}

	/**
	 * Builds name=value pairs joined by &, with both sides URL-encoded as UTF-8. A null value
	 * keeps the name with an empty value, so a=1 and b=null give a=1&b=.
	 */
	private static String encode(List<NameValuePair> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair p : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(p.getName(), CHARSET)).append('=');
				if (p.getValue() != null) {
					sb.append(URLEncoder.encode(p.getValue(), CHARSET));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 服务器返回了 200 以外的状态码
	 */
	private static class HttpStatusException extends IOException {
		private static final long serialVersionUID = 1L;
		final int code;

		HttpStatusException(int code) {
			super("HTTP " + code);
			this.code = code;
		}
	}
}
