/*
 * Turns the callback-based HttpConnectPost into results delivered on the main thread. post sends
 * the body parameters of an xUtils RequestParams, judges each reply on the request thread, and
 * then posts either success or failure to the main Handler. The two public methods only adapt
 * Result to their own listener type, and one of them also passes back the caller's tag.
 */
package com.meltavex.qixunproject.mvp.modle;

import android.os.Handler;
import android.os.Looper;

import com.meltavex.qixunproject.http.request.HttpConnectPost;
import com.meltavex.qixunproject.http.request.IHttpListener;
import com.meltavex.qixunproject.mvp.interfaces.Data_Modle;
import com.lidroid.xutils.http.RequestParams;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 网络请求：在子线程里以表单 POST 提交 params 的 body 参数，结果回到主线程再交给监听者。
 * 返回 code 为 0 时把原始 JSON 字符串交给 onSuccess，否则把返回的 msg 交给 onFailure。
 */
public class Data_Modle_impl implements Data_Modle {

	/**
	 * Bound to the main looper, so every Result callback runs on the UI thread, whichever thread
	 * created this object.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public Data_Modle_impl() {
	}

	@Override
	public void ResultRequest(String Api_name, RequestParams params, final String tag,
			final OnDataListListener listener) {
		post(Api_name, params, new Result() {
			@Override
			public void success(String json) {
				listener.onSuccess(json, tag);
			}

			@Override
			public void failure(String msg, Exception e) {
				listener.onFailure(msg, e, tag);
			}
		});
	}

	@Override
	public void noResultRequest(String Api_name, RequestParams params,
			final OnNoResultListener listener) {
		post(Api_name, params, new Result() {
			@Override
			public void success(String json) {
				listener.onSuccess(json);
			}

			@Override
			public void failure(String msg, Exception e) {
				listener.onFailure(msg, e);
			}
		});
	}

	private void post(String url, RequestParams params, final Result result) {
		HttpConnectPost conn = new HttpConnectPost(url, new IHttpListener() {
			@Override
			public void handleError(final String err) throws IOException {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						result.failure(err, new IOException(err));
					}
				});
			}

			@Override
			public void decode(final String in) throws IOException {
				String msg = null;
				Exception error = null;
				try {
					JSONObject obj = new JSONObject(in);
					// optInt returns 0 when code is missing or not a number, so a reply without a
					// code counts as success. For example, {"code":2,"msg":"x"} fails with the
					// message x.
					if (obj.optInt("code") != 0) {
						msg = obj.optString("msg");
					}
				} catch (Exception e) {
					// Unparsable JSON also fails, with a fixed message and the parse exception
					// attached. A failure reported by the server passes a null exception instead.
					msg = "服务器异常，返回数据错误";
					error = e;
				}
				// Copied into final locals so the anonymous Runnable can capture them.
				final String failMsg = msg;
				final Exception failError = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (failMsg == null) {
							result.success(in);
						} else {
							result.failure(failMsg, failError);
						}
					}
				});
			}
		});
		// Only the body parameters are sent, as a POST form; header and query parameters in the
		// RequestParams are not read here.
		conn.setParams(params.getBodyParams(), 1);
		conn.start();
	}

	/**
	 * 一次请求的结果，在主线程上回调
	 */
	private interface Result {
		void success(String json);

		void failure(String msg, Exception e);
	}

	/**
	 * 需要返回数据的请求的回调，tag 为发起请求时给的标记
	 */
	public interface OnDataListListener {
		void onSuccess(Object o, String tag);

		void onFailure(String msg, Exception e, String tag);
	}

	/**
	 * 只需知道成败的请求的回调
	 */
	public interface OnNoResultListener {
		void onSuccess(Object data);

		void onFailure(String msg, Exception e);
	}
}
