// Stand-in for the account part of the app's backend: login (password, SMS code), SMS codes
// (printed to stdout as an SMS gateway would send them), registration and profile, passwords,
// logout, privacy settings, feedback, the app version and its download, and the agreement/intro pages.
package stubs.server;

/*
 * Reply shapes (success; every failure is {"code":<non-zero>,"msg":"<text the app shows>"},
 * 1001 = the hash names no live session):
 *
 * /api/login (account, password, imei, check_str, phone_model, client_type_id, ver) and
 * /api/login/phone_code_login (mobile_phone, verify_code, same device keys), the same shape:
 *   {"code":0, "msg":"登录成功", "hash":"<32 hex>", "user_id":"10001",
 *    "card_html_url":"<the default card's page URL, or \"\" when the user has no card>",
 *    "community":{"id","short_name","authentication","join_status","web_site","qr_code_url","icon_url"},
 *        (all strings; present only when the user has an enterprise; join_status "1" joined,
 *         "2" applied, "3" not joined)
 *    "socket":{"ip":"127.0.0.1","port":"13333"}}     (the push socket server, loopback)
 * /api/user/information (hash):
 *   {"code":0, "data":{"true_name","address","position","gender","avatar","signature","marry",
 *    "email","card_html_url","mobile_phone","user_id","default_qr_code_url","default_card_id"}}
 *   (13 strings in this order; gender "1"/"2", marry "1"/"2"/"3", avatar an https URL or "")
 * /api/common/get_verify_code (mobile_phone): {"code":0}; the code goes to stdout as
 *   "SMS to <mobile>: 验证码 <4 digits>,10分钟内有效"
 * /api/common/verify_code (mobile_phone, verify_code): {"code":0,"hash":"..."} (a session of that
 *   mobile's account; for a new mobile an account whose registration is under way)
 * /api/user/fill_in_information, /api/user/edit_information: a multipart upload (any field
 *   name, no hash needed) -> {"code":0,"name":"<stored file name>","url":"<its https URL>"};
 *   otherwise (hash, avatar=<stored name or URL or "">, gender, position, address, marry,
 *   signature, password, true_name, email) -> {"code":0}
 * /api/client_version/get_latest_apk (version): {"code":0,"data":{"version_title","version_info",
 *   "version_num":"<int>","download_url"}}; download_url's path: a small file standing for that
 *   version's package (its title as text; the app saves it and hands it to the installer).
 * /api/user/get_card_exchange_perm -> {"code":0,"need_confirm":"0|1"};
 * /api/user/get_search_by_mobile -> {"code":0,"can_search_by_mobile":"0|1"};
 * /api/user/set_card_exchange_perm (need_confirm), /api/user/set_search_by_mobile
 *   (can_search_by_mobile), /api/user/change_password (hash, old_password, new_password,
 *   confirm_password), /api/password/reset (mobile_phone, verify_code, new_password),
 *   /api/logout (hash), /api/help/feedback (hash, group_id, content) -> {"code":0}
 * /agreement/service.html, /agreement/privacy.html, /intro/function.html, / : HTML from
 *   data.json "pages"; /upload/<name>: an uploaded file.
 * Back office, not used by the app: /standin/sms?mobile_phone= -> {"code":0,"mobile_phone",
 *   "verify_code"} (the last code sent); /standin/app_version?version_num=[&version_title=] -> {"code":0}
 *   (a newer version is published: get_latest_apk answers with it).
 */

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountRoutes {
	static final long CODE_LIFE_MS = 10 * 60 * 1000L;
	static final String[] COMMUNITY_KEYS = {"id", "short_name", "authentication", "join_status", "web_site", "qr_code_url", "icon_url"};
	static final String[] VERSION_KEYS = {"version_title", "version_info", "version_num", "download_url"};

	private static class Code {
		final String code;
		final long expires;

		Code(String code, long expires) {
			this.code = code;
			this.expires = expires;
		}
	}

	private static final SecureRandom random = new SecureRandom();
	/** Last SMS code sent to each mobile. */
	private static final Map<String, Code> codes = new ConcurrentHashMap<String, Code>();
	/** Uploaded files by stored name. */
	private static final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
	private static int uploadCount;
	/** Feedback received: user_id, group_id, content, time. */
	static final List<JSONObject> feedback = new ArrayList<JSONObject>();
	/** The latest app version (from data.json "app_version"). */
	private static JSONObject version = new JSONObject(true);

	private static StandInServer server;

	public static void register(final StandInServer s) {
		server = s;
		JSONObject v = s.data().getJSONObject("app_version");
		for (String k : VERSION_KEYS) {
			version.put(k, v == null || v.getString(k) == null ? "" : v.getString(k));
		}

		s.route("/api/login", new Handler() {
			@Override
			public Object handle(Req r) {
				String account = r.param("account", "").trim();
				String password = r.param("password", "");
				if (account.isEmpty()) {
					return Reply.err(1, "账号不能为空");
				}
				if (password.isEmpty()) {
					return Reply.err(1, "密码不能为空");
				}
				User u = Users.byMobile(account);
				if (u == null || !u.registered()) {
					return Reply.err(1, "该账号未注册");
				}
				if (!password.equals(u.password)) {
					return Reply.err(1, "密码错误");
				}
				return loginReply(u);
			}
		});

		s.route("/api/login/phone_code_login", new Handler() {
			@Override
			public Object handle(Req r) {
				String mobile = r.param("mobile_phone", "").trim();
				checkCode(mobile, r.param("verify_code"));
				User u = Users.byMobile(mobile);
				if (u == null || !u.registered()) {
					return Reply.err(1, "该手机号未注册");
				}
				codes.remove(mobile);
				return loginReply(u);
			}
		});

		s.route("/api/common/get_verify_code", new Handler() {
			@Override
			public Object handle(Req r) {
				String mobile = r.param("mobile_phone", "").trim();
				if (!mobile.matches("1\\d{10}")) {
					return Reply.err(1, "手机号码格式不正确");
				}
				String code = String.valueOf(1000 + random.nextInt(9000));
				codes.put(mobile, new Code(code, System.currentTimeMillis() + CODE_LIFE_MS));
				StandInServer.log("SMS to " + mobile + ": 验证码 " + code + ",10分钟内有效");
				return Reply.ok();
			}
		});

		s.route("/api/common/verify_code", new Handler() {
			@Override
			public Object handle(Req r) {
				String mobile = r.param("mobile_phone", "").trim();
				checkCode(mobile, r.param("verify_code"));
				User u = Users.byMobile(mobile);
				if (u == null) {
					u = Users.create(mobile);
					StandInServer.log("account " + u.id + " for " + mobile + ": registration under way");
				}
				return Reply.ok("hash", Users.newSession(u));
			}
		});

		s.route("/api/password/reset", new Handler() {
			@Override
			public Object handle(Req r) {
				String mobile = r.param("mobile_phone", "").trim();
				checkCode(mobile, r.param("verify_code"));
				User u = Users.byMobile(mobile);
				if (u == null || !u.registered()) {
					return Reply.err(1, "该手机号未注册");
				}
				String pwd = r.param("new_password", "");
				if (pwd.isEmpty()) {
					return Reply.err(1, "密码不能为空");
				}
				codes.remove(mobile);
				u.password = pwd;
				Users.dropSessions(u);
				return Reply.ok();
			}
		});

		Handler fill = new Handler() {
			@Override
			public Object handle(Req r) {
				return profile(r, true);
			}
		};
		Handler edit = new Handler() {
			@Override
			public Object handle(Req r) {
				return profile(r, false);
			}
		};
		s.route("/api/user/fill_in_information", fill);
		s.route("/api/user/edit_information", edit);

		s.prefix("/upload/", new Handler() {
			@Override
			public Object handle(Req r) {
				return uploads.get(r.path.substring("/upload/".length()));
			}
		});

		s.route("/api/user/information", new Handler() {
			@Override
			public Object handle(Req r) {
				return Reply.ok("data", information(Users.auth(r)));
			}
		});

		s.route("/api/user/change_password", new Handler() {
			@Override
			public Object handle(Req r) {
				User u = Users.auth(r);
				if (!r.param("old_password", "").equals(u.password)) {
					return Reply.err(1, "原密码错误");
				}
				String pwd = r.param("new_password", "");
				if (pwd.isEmpty()) {
					return Reply.err(1, "新密码不能为空");
				}
				String confirm = r.param("confirm_password");
				if (confirm != null && !confirm.equals(pwd)) {
					return Reply.err(1, "两次密码不一致");
				}
				u.password = pwd;
				Users.dropSessions(u);
				return Reply.ok();
			}
		});

		s.route("/api/logout", new Handler() {
			@Override
			public Object handle(Req r) {
				if (!Users.dropSession(r.param("hash"))) {
					return Reply.err(Users.NOT_LOGGED_IN, "登录已失效,请重新登录");
				}
				return Reply.ok();
			}
		});

		s.route("/api/user/get_card_exchange_perm", new Handler() {
			@Override
			public Object handle(Req r) {
				return Reply.ok("need_confirm", Users.auth(r).needConfirm);
			}
		});
		s.route("/api/user/get_search_by_mobile", new Handler() {
			@Override
			public Object handle(Req r) {
				return Reply.ok("can_search_by_mobile", Users.auth(r).canSearchByMobile);
			}
		});
		s.route("/api/user/set_card_exchange_perm", new Handler() {
			@Override
			public Object handle(Req r) {
				User u = Users.auth(r);
				u.needConfirm = zeroOne(r, "need_confirm");
				return Reply.ok();
			}
		});
		s.route("/api/user/set_search_by_mobile", new Handler() {
			@Override
			public Object handle(Req r) {
				User u = Users.auth(r);
				u.canSearchByMobile = zeroOne(r, "can_search_by_mobile");
				return Reply.ok();
			}
		});

		s.route("/api/help/feedback", new Handler() {
			@Override
			public Object handle(Req r) {
				User u = Users.auth(r);
				String content = r.param("content", "").trim();
				if (content.isEmpty()) {
					return Reply.err(1, "反馈内容不能为空");
				}
				JSONObject f = new JSONObject(true);
				f.put("user_id", String.valueOf(u.id));
				f.put("group_id", r.param("group_id", ""));
				f.put("content", content);
				f.put("time", System.currentTimeMillis() / 1000);
				synchronized (feedback) {
					feedback.add(f);
				}
				StandInServer.log("feedback from user " + u.id + ": " + content);
				return Reply.ok();
			}
		});

		s.route("/api/client_version/get_latest_apk", new Handler() {
			@Override
			public Object handle(Req r) {
				JSONObject d = new JSONObject(true);
				synchronized (AccountRoutes.class) {
					d.putAll(version);
				}
				return Reply.ok("data", d);
			}
		});
		s.route("/standin/app_version", new Handler() {
			@Override
			public Object handle(Req r) {
				synchronized (AccountRoutes.class) {
					version.put("version_num", String.valueOf(Integer.parseInt(r.param("version_num", "").trim())));
					version.put("version_title", r.param("version_title", version.getString("version_title")));
				}
				return Reply.ok();
			}
		});
		s.route(java.net.URI.create(version.getString("download_url")).getPath(), new Handler() {
			@Override
			public Object handle(Req r) {
				return (version.getString("version_title") + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
			}
		});

		JSONObject pages = s.data().getJSONObject("pages");
		if (pages != null) {
			for (final String path : pages.keySet()) {
				final JSONObject page = pages.getJSONObject(path);
				s.route(path, new Handler() {
					@Override
					public Object handle(Req r) {
						return html(page);
					}
				});
			}
		}

		s.route("/standin/sms", new Handler() {
			@Override
			public Object handle(Req r) {
				String mobile = r.param("mobile_phone", "");
				Code c = codes.get(mobile);
				if (c == null) {
					return Reply.err(1, "没有发给 " + mobile + " 的验证码");
				}
				JSONObject o = new JSONObject(true);
				o.put("mobile_phone", mobile);
				o.put("verify_code", c.code);
				return Reply.ok(o);
			}
		});
	}

	/** The login reply (see the top of this file); opens a new session. */
	static JSONObject loginReply(User u) {
		JSONObject o = Reply.ok();
		o.put("msg", "登录成功");
		o.put("hash", Users.newSession(u));
		o.put("user_id", String.valueOf(u.id));
		o.put("card_html_url", u.profile.getString("card_html_url"));
		if (u.community != null) {
			JSONObject c = new JSONObject(true);
			for (String k : COMMUNITY_KEYS) {
				Object v = u.community.get(k);
				c.put(k, v == null ? "" : String.valueOf(v));
			}
			o.put("community", c);
		}
		JSONObject socket = new JSONObject(true);
		socket.put("ip", "127.0.0.1");
		socket.put("port", String.valueOf(server.socketPort()));
		o.put("socket", socket);
		StandInServer.log("login ok: user " + u.id + " " + u.mobile);
		return o;
	}

	/** The 13 keys of /api/user/information's data, in person_info_activity's order. */
	static JSONObject information(User u) {
		JSONObject p = u.profile;
		JSONObject d = new JSONObject(true);
		d.put("true_name", u.name);
		d.put("address", p.getString("address"));
		d.put("position", p.getString("position"));
		d.put("gender", p.getString("gender"));
		d.put("avatar", p.getString("avatar"));
		d.put("signature", p.getString("signature"));
		d.put("marry", p.getString("marry"));
		d.put("email", p.getString("email"));
		d.put("card_html_url", p.getString("card_html_url"));
		d.put("mobile_phone", u.mobile);
		d.put("user_id", String.valueOf(u.id));
		d.put("default_qr_code_url", p.getString("default_qr_code_url"));
		d.put("default_card_id", p.getString("default_card_id"));
		for (String k : d.keySet()) {
			if (d.get(k) == null) {
				d.put(k, "");
			}
		}
		return d;
	}

	/** Throws Reply.Fail unless code is the live code last sent to mobile. */
	static void checkCode(String mobile, String code) {
		Code c = codes.get(mobile);
		if (code == null || code.trim().isEmpty()) {
			throw Reply.fail(1, "请输入验证码");
		}
		if (c == null) {
			throw Reply.fail(1, "请先获取验证码");
		}
		if (System.currentTimeMillis() > c.expires) {
			throw Reply.fail(1, "验证码已过期,请重新获取");
		}
		if (!c.code.equals(code.trim())) {
			throw Reply.fail(1, "验证码错误");
		}
	}

	private static String zeroOne(Req r, String key) {
		String v = r.param(key, "");
		if (!v.equals("0") && !v.equals("1")) {
			throw Reply.fail(1, "参数错误: " + key);
		}
		return v;
	}

	/**
	 * fill_in_information (fill) / edit_information: an upload when the request carries a file,
	 * else the profile form.
	 */
	static JSONObject profile(Req r, boolean fill) {
		if (!r.files().isEmpty()) {
			Map.Entry<String, byte[]> f = r.files().entrySet().iterator().next();
			if (f.getValue().length == 0) {
				return Reply.err(1, "上传的文件是空的");
			}
			String given = r.fileName(f.getKey());
			String ext = given != null && given.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
			String name;
			synchronized (AccountRoutes.class) {
				name = "avatar_" + (++uploadCount) + ext;
			}
			uploads.put(name, f.getValue());
			JSONObject o = new JSONObject(true);
			o.put("name", name);
			o.put("url", server.url("/upload/" + name));
			return Reply.ok(o);
		}
		User u = Users.auth(r);
		String password = r.param("password", "");
		if (fill) {
			if (u.registered()) {
				return Reply.err(1, "该手机号已注册,请直接登录");
			}
			if (password.isEmpty()) {
				return Reply.err(1, "密码不能为空");
			}
		} else if (!u.registered()) {
			return Reply.err(1, "请先完成注册");
		}
		String name = r.param("true_name");
		if ((fill || name != null) && (name == null || name.trim().isEmpty())) {
			return Reply.err(1, "用户名不能为空");
		}
		String gender = r.param("gender");
		if (gender != null && !gender.equals("1") && !gender.equals("2")) {
			return Reply.err(1, "性别参数错误");
		}
		String marry = r.param("marry");
		if (marry != null && !marry.matches("[123]")) {
			return Reply.err(1, "婚姻状况参数错误");
		}
		String avatar = r.param("avatar", "");
		if (!avatar.isEmpty() && !avatar.startsWith("http")) {
			if (!uploads.containsKey(avatar)) {
				return Reply.err(1, "头像文件不存在,请重新上传");
			}
			avatar = server.url("/upload/" + avatar);
		}
		Map<String, String> set = new HashMap<String, String>();
		for (String k : new String[] {"gender", "position", "address", "marry", "signature", "email"}) {
			if (r.param(k) != null) {
				set.put(k, r.param(k));
			}
		}
		synchronized (u) {
			u.profile.putAll(set);
			if (!avatar.isEmpty()) {
				u.profile.put("avatar", avatar);
			}
			if (name != null) {
				u.name = name.trim();
				u.profile.put("true_name", u.name);
			}
			if (fill) {
				u.password = password;
			}
		}
		StandInServer.log((fill ? "registered: " : "profile edited: ") + u + " " + u.profile);
		return Reply.ok();
	}

	/** A page of data.json "pages": {"title":..., "body":[paragraphs]}. */
	static String html(JSONObject page) {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>");
		String title = esc(page.getString("title"));
		sb.append(title).append("</title></head>\n<body><h1>").append(title).append("</h1>\n");
		JSONArray body = page.getJSONArray("body");
		if (body != null) {
			for (int i = 0; i < body.size(); i++) {
				sb.append("<p>").append(esc(body.getString(i))).append("</p>\n");
			}
		}
		return sb.append("</body></html>\n").toString();
	}

	private static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
