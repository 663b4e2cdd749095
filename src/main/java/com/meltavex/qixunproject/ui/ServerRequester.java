/*
 * Declares a single no-argument RequServer call for issuing a server request.
 */
package com.meltavex.qixunproject.ui;

/**
 * 服务器请求接口
 */
interface ServerRequester {
	void RequServer();
}
