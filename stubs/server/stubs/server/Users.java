// Stand-in for the account store and session table of the app's backend (no such server is
// reachable here): accounts in memory, seeded from data.json "users"; session hashes made at login.
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Accounts and sessions. A session is a random hash; a user may hold several (each login makes
 * one, {@code User.hash} is the newest); logout drops one, a password change or reset drops all.
 */
public class Users {
	/** Reply code of a request whose hash names no live session. */
	public static final int NOT_LOGGED_IN = 1001;

	private static final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private static final Map<String, User> sessions = new HashMap<String, User>();
	private static final SecureRandom random = new SecureRandom();
	private static int nextId = 10001;

	/** Profile keys and their values for a new account, in the order /api/user/information gives them. */
	static final String[][] PROFILE_DEFAULTS = {
			{"true_name", ""}, {"address", ""}, {"position", ""}, {"gender", "1"}, {"avatar", ""},
			{"signature", ""}, {"marry", "1"}, {"email", ""}, {"card_html_url", ""},
			{"default_qr_code_url", ""}, {"default_card_id", ""}};

	/** Loads the seed accounts of data.json "users" (each: id, mobile, password, name, profile{...}). */
	static synchronized void load(JSONArray seeds) {
		if (seeds == null) {
			return;
		}
		for (int i = 0; i < seeds.size(); i++) {
			JSONObject s = seeds.getJSONObject(i);
			User u = new User();
			u.id = s.containsKey("id") ? s.getIntValue("id") : nextId;
			u.mobile = s.getString("mobile");
			u.password = s.getString("password");
			u.name = s.getString("name") == null ? "" : s.getString("name");
			fillDefaults(u);
			JSONObject p = s.getJSONObject("profile");
			if (p != null) {
				for (Map.Entry<String, Object> e : p.entrySet()) {
					u.profile.put(e.getKey(), String.valueOf(e.getValue()));
				}
			}
			u.profile.put("true_name", u.name);
			if (s.containsKey("need_confirm")) {
				u.needConfirm = s.getString("need_confirm");
			}
			if (s.containsKey("can_search_by_mobile")) {
				u.canSearchByMobile = s.getString("can_search_by_mobile");
			}
			users.put(u.id, u);
			nextId = Math.max(nextId, u.id + 1);
		}
	}

	private static void fillDefaults(User u) {
		for (String[] kv : PROFILE_DEFAULTS) {
			u.profile.put(kv[0], kv[1]);
		}
	}

	/** The user of a live session, or null (also for null/empty hash). */
	public static synchronized User byHash(String hash) {
		if (hash == null || hash.isEmpty()) {
			return null;
		}
		return sessions.get(hash);
	}

	public static synchronized User byId(int id) {
		return users.get(id);
	}

	/** Any account with this mobile, also one whose registration is not finished. */
	public static synchronized User byMobile(String m) {
		if (m == null) {
			return null;
		}
		for (User u : users.values()) {
			if (m.equals(u.mobile)) {
				return u;
			}
		}
		return null;
	}

	/** Registered accounts (registration finished), in id order; a copy. */
	public static synchronized Collection<User> all() {
		ArrayList<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.registered()) {
				list.add(u);
			}
		}
		return list;
	}

	/** A new account for this mobile with no password yet (registration under way). */
	public static synchronized User create(String mobile) {
		User u = new User();
		u.id = nextId++;
		u.mobile = mobile;
		fillDefaults(u);
		users.put(u.id, u);
		return u;
	}

	/** Opens a session for the user and returns its hash (also stored in u.hash). */
	public static synchronized String newSession(User u) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		String h = sb.toString();
		sessions.put(h, u);
		u.hash = h;
		return h;
	}

	/** Ends one session; false if it was not live. */
	public static synchronized boolean dropSession(String hash) {
		User u = hash == null ? null : sessions.remove(hash);
		if (u == null) {
			return false;
		}
		if (hash.equals(u.hash)) {
			u.hash = "";
		}
		return true;
	}

	/** Ends every session of the user. */
	public static synchronized void dropSessions(User u) {
		Iterator<Map.Entry<String, User>> it = sessions.entrySet().iterator();
		while (it.hasNext()) {
			if (it.next().getValue() == u) {
				it.remove();
			}
		}
		u.hash = "";
	}

	/**
	 * The user of the request's {@code hash} param; otherwise throws Reply.Fail (code
	 * NOT_LOGGED_IN), which the router sends as {"code":1001,"msg":"..."}.
	 */
	public static User auth(Req r) {
		User u = byHash(r.param("hash"));
		if (u == null) {
			throw Reply.fail(NOT_LOGGED_IN, "登录已失效,请重新登录");
		}
		return u;
	}
}
