// Stand-in for the reply envelope of the app's backend: {"code":0,...} on success,
// {"code":<non-zero>,"msg":"<text the app shows>"} on failure (RequestServer.unmashal judges "code").
package stubs.server;

import com.alibaba.fastjson.JSONObject;

public class Reply {

	/** {"code":0} */
	public static JSONObject ok() {
		JSONObject o = new JSONObject(true);
		o.put("code", 0);
		return o;
	}

	/** {"code":0} merged with the keys of extra (extra's "code" is ignored). */
	public static JSONObject ok(JSONObject extra) {
		JSONObject o = ok();
		if (extra != null) {
			for (String k : extra.keySet()) {
				if (!"code".equals(k)) {
					o.put(k, extra.get(k));
				}
			}
		}
		return o;
	}

	/** {"code":0, key:value} */
	public static JSONObject ok(String key, Object value) {
		JSONObject o = ok();
		o.put(key, value);
		return o;
	}

	/** {"code":code,"msg":msg} */
	public static JSONObject err(int code, String msg) {
		JSONObject o = new JSONObject(true);
		o.put("code", code);
		o.put("msg", msg);
		return o;
	}

	/** An exception a handler may throw anywhere; the router answers Reply.err(code, msg). */
	public static Fail fail(int code, String msg) {
		return new Fail(code, msg);
	}

	public static class Fail extends RuntimeException {
		public final int code;

		public Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}
}
