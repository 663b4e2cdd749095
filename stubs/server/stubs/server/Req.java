// Stand-in backend server: one HTTP request as the handlers see it (the app's backend reads
// form posts, query strings and multipart uploads).
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parameters come from the query string, then the body (application/x-www-form-urlencoded,
 * multipart/form-data text fields, or a JSON object's top-level values); a body value wins over a
 * query value of the same name. Multipart parts with a filename are files.
 */
public class Req {
	public final String path;
	/** Host name of the request (Host header without port), lower case; "" if none. */
	public final String host;
	public final String method;
	/** Raw query string or "". */
	public final String query;
	public final byte[] body;
	private final HttpExchange exchange;
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private final Map<String, String> fileNames = new LinkedHashMap<String, String>();

	Req(HttpExchange ex) throws IOException {
		exchange = ex;
		method = ex.getRequestMethod();
		path = ex.getRequestURI().getPath();
		String q = ex.getRequestURI().getRawQuery();
		query = q == null ? "" : q;
		String h = ex.getRequestHeaders().getFirst("Host");
		if (h == null) {
			h = "";
		}
		int colon = h.lastIndexOf(':');
		if (colon > 0 && h.indexOf(']') < colon) {
			h = h.substring(0, colon);
		}
		host = h.toLowerCase();
		body = readAll(ex.getRequestBody());
		parseForm(query);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String lower = type == null ? "" : type.toLowerCase();
		if (lower.startsWith("multipart/")) {
			parseMultipart(body, boundary(type));
		} else if (lower.contains("json")) {
			parseJson(new String(body, StandardCharsets.UTF_8));
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.ISO_8859_1));
		}
	}

	/** Value of a parameter, or null. */
	public String param(String name) {
		return params.get(name);
	}

	/** Value of a parameter, or def when absent. */
	public String param(String name, String def) {
		String v = params.get(name);
		return v == null ? def : v;
	}

	/** All parameters (read only). */
	public Map<String, String> params() {
		return Collections.unmodifiableMap(params);
	}

	/** Bytes of the uploaded file in this multipart field, or null. */
	public byte[] file(String field) {
		return files.get(field);
	}

	/** Client's file name of that upload, or null. */
	public String fileName(String field) {
		return fileNames.get(field);
	}

	/** Every uploaded file by field name (read only), for uploads whose field name is not fixed. */
	public Map<String, byte[]> files() {
		return Collections.unmodifiableMap(files);
	}

	/** A request header, or null. */
	public String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	/** For the log: params (long values cut) and file sizes. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			String v = e.getValue();
			if (v.length() > 60) {
				v = v.substring(0, 60) + "...";
			}
			sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append('=').append(v);
		}
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append("=<file ")
					.append(fileNames.get(e.getKey())).append(", ").append(e.getValue().length).append(" bytes>");
		}
		return "{" + sb + "}";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private void parseForm(String s) throws UnsupportedEncodingException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private void parseJson(String s) {
		s = s.trim();
		if (!s.startsWith("{")) {
			return;
		}
		JSONObject o = JSON.parseObject(s);
		for (Map.Entry<String, Object> e : o.entrySet()) {
			params.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
		}
	}

	private static String boundary(String contentType) {
		Matcher m = Pattern.compile("(?i)boundary=(\"([^\"]*)\"|[^;\\s]+)").matcher(contentType);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2) : m.group(1);
	}

	private void parseMultipart(byte[] b, String boundary) {
		if (boundary == null) {
			return;
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') {
				break;
			}
			if (start < b.length && b[start] == '\r') {
				start++;
			}
			if (start < b.length && b[start] == '\n') {
				start++;
			}
			int next = indexOf(b, delim, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end - 1 >= start && b[end - 1] == '\n') {
				end--;
			}
			if (end - 1 >= start && b[end - 1] == '\r') {
				end--;
			}
			part(b, start, end);
			pos = next;
		}
	}

	private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

	private void part(byte[] b, int start, int end) {
		int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		int skip = 4;
		if (headEnd < 0 || headEnd > end) {
			headEnd = indexOf(b, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
			skip = 2;
		}
		if (headEnd < 0 || headEnd > end) {
			return;
		}
		String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
		int dataStart = headEnd + skip;
		byte[] data = new byte[Math.max(0, end - dataStart)];
		System.arraycopy(b, dataStart, data, 0, data.length);
		String disposition = "";
		for (String line : head.split("\r?\n")) {
			if (line.toLowerCase().startsWith("content-disposition:")) {
				disposition = line.substring("content-disposition:".length());
			}
		}
		Matcher n = NAME.matcher(disposition);
		String name = n.find() ? n.group(1) : "file";
		Matcher f = FILENAME.matcher(disposition);
		if (f.find()) {
			if (data.length == 0 && f.group(1).isEmpty()) {
				return; // a file field left empty
			}
			files.put(name, data);
			fileNames.put(name, f.group(1));
		} else {
			params.put(name, new String(data, StandardCharsets.UTF_8));
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
