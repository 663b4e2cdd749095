/*
 * Generic holder for a server reply that exposes only the list payload, typed by T.
 */
package com.meltavex.qixunproject.bean;

/**
 * 服务器返回数据的外层：{"code":0,"list":...}，list 的类型由 T 给出
 */
public class Basic<T> {

	private T list;

	public T getList() {
		return list;
	}

	public void setList(T list) {
		this.list = list;
	}
}
