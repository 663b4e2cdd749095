// Stand-in backend server: sends each request to its endpoint by PATH (the app uses many host
// names for one API, so the host is ignored), and writes the reply.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exact paths first, then the longest matching prefix. Unknown path: HTTP 404 with
 * {"code":404,"msg":...}. Reply.Fail thrown by a handler: HTTP 200 with {"code":..,"msg":..}.
 * Any other exception: HTTP 500 with {"code":500,"msg":...} and the stack trace on stdout.
 */
public class Router implements HttpHandler {
	private final Map<String, Handler> exact = new ConcurrentHashMap<String, Handler>();
	private final Map<String, Handler> prefixes = new ConcurrentHashMap<String, Handler>();

	void route(String path, Handler h) {
		if (exact.put(path, h) != null) {
			StandInServer.log("WARN route " + path + " registered twice; the later one answers");
		}
	}

	void prefix(String p, Handler h) {
		if (prefixes.put(p, h) != null) {
			StandInServer.log("WARN prefix " + p + " registered twice; the later one answers");
		}
	}

	Handler find(String path) {
		Handler h = exact.get(path);
		if (h != null) {
			return h;
		}
		String best = null;
		for (String p : prefixes.keySet()) {
			if (path.startsWith(p) && (best == null || p.length() > best.length())) {
				best = p;
			}
		}
		return best == null ? null : prefixes.get(best);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String line = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
		int status = 200;
		Object out;
		try {
			Req r = new Req(ex);
			line = r.method + " " + r.host + r.path + " " + r;
			Handler h = find(r.path);
			out = h == null ? null : h.handle(r);
			if (out == null) {
				status = 404;
				out = Reply.err(404, "没有这个页面: " + r.path);
			}
		} catch (Reply.Fail f) {
			out = Reply.err(f.code, f.getMessage());
		} catch (Throwable e) {
			StandInServer.log("ERROR " + line);
			e.printStackTrace(System.out);
			status = 500;
			out = Reply.err(500, "服务器内部错误: " + e);
		}
		byte[] bytes;
		String type;
		if (out instanceof byte[]) {
			bytes = (byte[]) out;
			type = contentType(ex.getRequestURI().getPath());
		} else if (out instanceof String) {
			bytes = ((String) out).getBytes(StandardCharsets.UTF_8);
			type = "text/html; charset=utf-8";
		} else {
			String json = out instanceof JSONObject ? ((JSONObject) out).toJSONString() : JSON.toJSONString(out);
			bytes = json.getBytes(StandardCharsets.UTF_8);
			type = "application/json; charset=utf-8";
		}
		String shown = out instanceof byte[] ? "<" + bytes.length + " bytes>" : new String(bytes, StandardCharsets.UTF_8);
		if (shown.length() > 300) {
			shown = shown.substring(0, 300) + "...";
		}
		StandInServer.log("HTTP " + line + " -> " + status + " " + shown.replace('\n', ' '));
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		ex.sendResponseHeaders(status, bytes.length == 0 || head ? -1 : bytes.length);
		OutputStream os = ex.getResponseBody();
		if (!head) {
			os.write(bytes);
		}
		os.close();
	}

	private static String contentType(String path) {
		String p = path.toLowerCase();
		if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (p.endsWith(".png")) {
			return "image/png";
		}
		if (p.endsWith(".gif")) {
			return "image/gif";
		}
		if (p.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		}
		return "application/octet-stream";
	}
}
