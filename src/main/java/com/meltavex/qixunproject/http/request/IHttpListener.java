package com.meltavex.qixunproject.http.request;

import java.io.IOException;

/**
 * HttpConnectPost 的结果回调，在请求线程上调用。
 */
public interface IHttpListener {

	/**
	 * 请求失败(连接异常或服务器返回非 200)
	 * @param err 给用户看的出错说明
	 */
	public void handleError(String err) throws IOException;

	/**
	 * 请求成功
	 * @param in 服务器返回的内容(UTF-8)
	 */
	public void decode(String in) throws IOException;
}
