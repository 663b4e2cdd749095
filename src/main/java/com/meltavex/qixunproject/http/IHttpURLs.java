package com.meltavex.qixunproject.http;

/**
 * Receives RequestServer results. RequestServer calls only the one-argument despatch and
 * handleErrorInfo.
 */
public interface IHttpURLs {

	/**
	 * ①、第一阶段向服务器请求数据，表示数据分发方法
	 * @param data
	 */
	public void despatch(Object data);

	/**
	 * ②、第二阶段向服务器请求数据，表示数据分发方法
	 * @param data
	 * @param extra
	 */
	public void despatch(Object data, Object extra);

	/**
	 * ③、第三阶段向服务器请求数据，表示数据分发方法
	 * @param url
	 * @param title
	 * @param imageUrl
	 */
	public void despatch(Object url, Object title, Object imageUrl);
	
	/**
	 * Http请求到的数据处理异常
	 * @param msg
	 */
	public void handleErrorInfo(String msg);
	
	
}
