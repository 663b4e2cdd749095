/*
 * Thin wrappers over fastjson: one turns any object into a JSON string, the others parse a string
 * into a target Type or Class. The parse methods swallow every exception and return null, so
 * callers must check for null rather than catch.
 */
package com.meltavex.qixunproject.utils;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Type;

public class JsonUtil {

	public static <T> String ObjectToJson(T t) throws Exception {

		return JSON.toJSONString(t);
	}

	public static <T> T fromJson(String json, Type type) {

		Object obj = null;

		try {
			obj = JSON.parseObject(json, type);
		} catch (Exception e) {

		}

		// Unchecked cast: a result whose type does not match T fails only where the caller assigns
		// it.
		return (T) obj;
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		Object obj = null;

		try {
			obj = JSON.parseObject(json, clazz);
		} catch (Exception e) {

		}

		return (T) obj;
	}

}
