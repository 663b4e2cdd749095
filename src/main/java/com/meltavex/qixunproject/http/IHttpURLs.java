package com.meltavex.qixunproject.http;

/**
 * Receives RequestServer results. RequestServer calls only the one-argument despatch and
 * handleErrorInfo.
 */
public interface IHttpURLs {

	/**
	 * ①、第一阶段向服务器请求数据，表示数据分发方法
	 * @param obj
	 */
	public void despatch(Object obj);

	/**
	 * ②、第二阶段向服务器请求数据，表示数据分发方法
	 * @param obj
	 * @param obj1
	 */
	public void despatch(Object obj, Object obj1);

	/**
	 * ③、第三阶段向服务器请求数据，表示数据分发方法
	 * @param obj
	 * @param obj1
	 * @param obj2
	 */
	public void despatch(Object obj, Object obj1, Object obj2);
	
	/**
	 * Http请求到的数据处理异常
	 * @param msg
	 */
	public void handleErrorInfo(String msg);
	
	
}
