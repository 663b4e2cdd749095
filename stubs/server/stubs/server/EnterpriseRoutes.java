// Stand-in for the enterprise ("group") part of the app's backend (no such server is reachable
// here): search, areas and dictionaries, follow / join / quit, opening an enterprise, the address
// book, leave messages, nearby enterprises, and the marketing ads (banners, article ad pages).
// State in memory, seeded from data.json "enterprise".
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Enterprise endpoints. Paths are matched whatever the host. A user belongs to at most one
 * enterprise and holds at most one pending application; {@code User.community} mirrors that
 * (join_status "1" member, "2" applied, "3" none) for the login reply.
 */
public class EnterpriseRoutes {

	/** Reply code for a request the state refuses (the app toasts msg). */
	static final int REFUSED = 2;

	static final String HOST = "https://app.example";

	/** One enterprise. */
	static class Group {
		int id;
		/** user id of the one who opened it (0 for a seeded one without owner) */
		int owner;
		String name = "", shortName = "", tel = "", email = "", district = "", industry = "";
		String property = "", employees = "", capital = "", registerDate = "", contact = "";
		String description = "", detailAddress = "", businessScope = "", webSite = "", icon = "";
		int authentication;
		double longitude, latitude;
		/** departments: {id, pid, cur_level, name}; ids are unique over all enterprises */
		List<JSONObject> departments = new ArrayList<JSONObject>();
		/** members: user id → {department id, position} */
		Map<Integer, String[]> members = new LinkedHashMap<Integer, String[]>();
		/** seeded colleagues that are no accounts: address-book rows */
		List<JSONObject> colleagues = new ArrayList<JSONObject>();
		Set<Integer> followers = new LinkedHashSet<Integer>();
		/** pending applications, user ids */
		Set<Integer> applicants = new LinkedHashSet<Integer>();
		List<JSONObject> messages = new ArrayList<JSONObject>();
		/** address book: the last content sent and the time it last changed */
		String bookContent = "";
		long bookTime;
	}

	/** An ad page made from an article. */
	static class AdPage {
		int id;
		int user;
		String url, title, bannerId;
		int addressId;
		int version;
	}

	static final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	static final Map<Integer, AdPage> pages = new LinkedHashMap<Integer, AdPage>();
	static JSONObject data = new JSONObject();
	static int nextGroupId = 1, nextDepartmentId = 1, nextMessageId = 1, nextPageId = 1;

	public static void register(StandInServer s) {
		JSONObject d = s.data().getJSONObject("enterprise");
		data = d == null ? new JSONObject() : d;
		seed();

		s.route("/api/group/search", EnterpriseRoutes::search);
		s.route("/api/Enterprise/list_area", r -> Reply.ok("list", areas(r.param("pid"))));
		s.route("/api/Enterprise/Industry_Class", r -> dictionary("industries"));
		s.route("/api/Enterprise/Properties", r -> dictionary("properties"));
		s.route("/api/Enterprise/employee_num", r -> dictionary("employee_nums"));
		s.route("/api/Enterprise/registered_capital", r -> dictionary("capitals"));
		s.route("/api/group/follow", EnterpriseRoutes::follow);
		s.route("/api/group/unfollow", EnterpriseRoutes::unfollow);
		s.route("/api/group/my_follows", EnterpriseRoutes::myFollows);
		s.route("/api/group/apply_join", EnterpriseRoutes::applyJoin);
		s.route("/api/group/cancel_apply_join", EnterpriseRoutes::cancelApplyJoin);
		s.route("/standin/group/agree_join", EnterpriseRoutes::agreeJoin);
		s.route("/standin/group/refuse_join", EnterpriseRoutes::refuseJoin);
		s.route("/api/group/quit", EnterpriseRoutes::quit);
		s.route("/api/group/apply", EnterpriseRoutes::apply);
		s.route("/api/group/fill_in_information", EnterpriseRoutes::fillInInformation);
		s.route("/api/group/address_book", EnterpriseRoutes::addressBook);
		s.route("/api/group/list_nearby", EnterpriseRoutes::listNearby);
		s.route("/api/leave_msg", EnterpriseRoutes::leaveMsgList);
		s.route("/api/leave_msg/add", EnterpriseRoutes::leaveMsgAdd);
		s.route("/adv/index/list_app_adv", r -> {
			Users.auth(r);
			return Reply.ok("list", banners("home_ads"));
		});
		s.route("/adv/index/list_user_adv", EnterpriseRoutes::userAds);
		s.route("/adv/article/gen_new_url", EnterpriseRoutes::genNewUrl);
		s.route("/adv/article/update_adv", EnterpriseRoutes::updateAdv);
		s.prefix("/adv/page/", EnterpriseRoutes::adPage);
		s.prefix("/adv/article/", EnterpriseRoutes::article);
		s.prefix("/group/page/", EnterpriseRoutes::groupPage);
		s.prefix("/group/img/", EnterpriseRoutes::image);
		s.prefix("/group/qr/", EnterpriseRoutes::qrImage);
	}

	// ------------------------------------------------------------------ seed

	static synchronized void seed() {
		JSONArray seeds = data.getJSONArray("groups");
		for (int i = 0; seeds != null && i < seeds.size(); i++) {
			JSONObject o = seeds.getJSONObject(i);
			Group g = new Group();
			g.id = nextGroupId++;
			groups.put(g.id, g);
			g.name = o.getString("name");
			g.shortName = o.getString("short_name");
			g.district = o.getString("district");
			g.industry = o.getString("industry");
			g.authentication = o.getIntValue("authentication");
			g.description = o.getString("description");
			g.detailAddress = o.getString("detail_address");
			g.tel = o.getString("tel");
			g.email = o.getString("email");
			g.longitude = o.getDoubleValue("longitude");
			g.latitude = o.getDoubleValue("latitude");
			g.icon = o.getString("icon");
			g.webSite = HOST + "/group/page/" + g.id;
			Map<String, String> depIds = new LinkedHashMap<String, String>();
			JSONArray deps = o.getJSONArray("departments");
			for (int j = 0; deps != null && j < deps.size(); j++) {
				JSONObject dep = deps.getJSONObject(j);
				String parent = dep.getString("parent");
				depIds.put(dep.getString("name"), addDepartment(g, parent == null ? "0" : depIds.get(parent), dep.getString("name")));
			}
			JSONArray members = o.getJSONArray("members");
			for (int j = 0; members != null && j < members.size(); j++) {
				JSONObject m = members.getJSONObject(j);
				User u = Users.byMobile(m.getString("mobile"));
				if (u != null) {
					join(g, u, depIds.get(m.getString("department")), m.getString("position"));
					if (m.getBooleanValue("owner")) {
						g.owner = u.id;
					}
				}
			}
			JSONArray colleagues = o.getJSONArray("colleagues");
			for (int j = 0; colleagues != null && j < colleagues.size(); j++) {
				JSONObject c = copy(colleagues.getJSONObject(j));
				c.put("group_id", depIds.get(c.remove("department")));
				g.colleagues.add(c);
			}
			JSONArray followers = o.getJSONArray("followers");
			for (int j = 0; followers != null && j < followers.size(); j++) {
				User u = Users.byMobile(followers.getString(j));
				if (u != null) {
					g.followers.add(u.id);
				}
			}
			JSONArray msgs = o.getJSONArray("messages");
			for (int j = 0; msgs != null && j < msgs.size(); j++) {
				JSONObject m = copy(msgs.getJSONObject(j));
				m.put("id", String.valueOf(nextMessageId++));
				g.messages.add(m);
			}
		}
		for (User u : Users.all()) {
			if (u.community == null) {
				u.community = community(u);
			}
		}
	}

	static String addDepartment(Group g, String pid, String name) {
		int level = 1;
		for (JSONObject dep : g.departments) {
			if (dep.getString("id").equals(pid)) {
				level = Integer.parseInt(dep.getString("cur_level")) + 1;
			}
		}
		JSONObject dep = new JSONObject(true);
		dep.put("id", String.valueOf(nextDepartmentId++));
		dep.put("pid", pid);
		dep.put("cur_level", String.valueOf(level));
		dep.put("name", name);
		g.departments.add(dep);
		return dep.getString("id");
	}

	static void join(Group g, User u, String department, String position) {
		g.members.put(u.id, new String[] {department, position == null ? "" : position});
		u.community = community(u);
	}

	// ------------------------------------------------------------------ helpers

	static JSONObject copy(JSONObject o) {
		JSONObject c = new JSONObject(true);
		c.putAll(o);
		return c;
	}

	static Group group(String id) {
		Group g = null;
		try {
			g = groups.get(Integer.parseInt(id.trim()));
		} catch (Exception e) {
			// not a number: no such group
		}
		if (g == null) {
			throw Reply.fail(REFUSED, "企业不存在");
		}
		return g;
	}

	/** The enterprise the user belongs to, or null. */
	static Group memberOf(User u) {
		for (Group g : groups.values()) {
			if (g.members.containsKey(u.id)) {
				return g;
			}
		}
		return null;
	}

	static Group appliedTo(User u) {
		for (Group g : groups.values()) {
			if (g.applicants.contains(u.id)) {
				return g;
			}
		}
		return null;
	}

	/** The login reply's / push's "community" of the user: member, applicant or none. */
	public static synchronized JSONObject community(User u) {
		Group g = memberOf(u);
		String status = "1";
		if (g == null) {
			g = appliedTo(u);
			status = "2";
		}
		JSONObject c = new JSONObject(true);
		c.put("id", g == null ? "" : String.valueOf(g.id));
		c.put("short_name", g == null ? "" : g.shortName);
		c.put("authentication", g == null ? "0" : String.valueOf(g.authentication));
		c.put("join_status", g == null ? "3" : status);
		c.put("web_site", g == null ? "" : g.webSite);
		c.put("qr_code_url", g == null ? "" : qrUrl(g));
		c.put("icon_url", g == null ? "" : iconUrl(g));
		return c;
	}

	static String iconUrl(Group g) {
		return g.icon == null || g.icon.isEmpty() ? "" : HOST + "/group/img/" + g.icon + ".png";
	}

	static String qrUrl(Group g) {
		return HOST + "/group/qr/" + g.id + ".png";
	}

	static String text(Req r, String name) {
		String v = r.param(name);
		return v == null ? "" : v.trim();
	}

	static int number(String v, int dflt) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	static String areaName(String id) {
		String[] path = areaPath(id);
		return path == null ? "" : path[1];
	}

	/** {ids of the area and its ancestors joined by ",", the names joined} or null. */
	static String[] areaPath(String id) {
		JSONArray provinces = data.getJSONArray("areas");
		for (int i = 0; provinces != null && i < provinces.size(); i++) {
			JSONObject p = provinces.getJSONObject(i);
			if (p.getString("id").equals(id)) {
				return new String[] {p.getString("id"), p.getString("name")};
			}
			JSONArray cities = p.getJSONArray("cities");
			for (int j = 0; j < cities.size(); j++) {
				JSONObject c = cities.getJSONObject(j);
				if (c.getString("id").equals(id)) {
					return new String[] {p.getString("id") + "," + c.getString("id"), p.getString("name") + c.getString("name")};
				}
				JSONArray districts = c.getJSONArray("districts");
				for (int k = 0; k < districts.size(); k++) {
					JSONObject t = districts.getJSONObject(k);
					if (t.getString("id").equals(id)) {
						return new String[] {p.getString("id") + "," + c.getString("id") + "," + t.getString("id"),
								p.getString("name") + c.getString("name") + t.getString("name")};
					}
				}
			}
		}
		return null;
	}

	/** Children of pid ("0": provinces) as [{id, name}]; [] for an unknown pid. */
	static JSONArray areas(String pid) {
		JSONArray out = new JSONArray();
		JSONArray level = null;
		JSONArray provinces = data.getJSONArray("areas");
		if (pid == null || pid.isEmpty() || "0".equals(pid)) {
			level = provinces;
		}
		for (int i = 0; level == null && provinces != null && i < provinces.size(); i++) {
			JSONObject p = provinces.getJSONObject(i);
			if (p.getString("id").equals(pid)) {
				level = p.getJSONArray("cities");
			}
			JSONArray cities = p.getJSONArray("cities");
			for (int j = 0; level == null && j < cities.size(); j++) {
				if (cities.getJSONObject(j).getString("id").equals(pid)) {
					level = cities.getJSONObject(j).getJSONArray("districts");
				}
			}
		}
		for (int i = 0; level != null && i < level.size(); i++) {
			JSONObject a = new JSONObject(true);
			a.put("id", level.getJSONObject(i).getString("id"));
			a.put("name", level.getJSONObject(i).getString("name"));
			out.add(a);
		}
		return out;
	}

	/** A dictionary of data.json as {"list":[{id:"1".., name}]}, ids = 1-based position. */
	static JSONObject dictionary(String key) {
		JSONArray names = data.getJSONArray(key);
		JSONArray list = new JSONArray();
		for (int i = 0; names != null && i < names.size(); i++) {
			JSONObject o = new JSONObject(true);
			o.put("id", String.valueOf(i + 1));
			o.put("name", names.getString(i));
			list.add(o);
		}
		return Reply.ok("list", list);
	}

	/** A search / nearby row of g as seen by u. */
	static JSONObject row(Group g, User u) {
		JSONObject o = new JSONObject(true);
		o.put("id", String.valueOf(g.id));
		o.put("user_id", String.valueOf(g.owner));
		o.put("name", g.name);
		o.put("icon_url", iconUrl(g));
		o.put("is_follow", g.followers.contains(u.id) ? "1" : "0");
		o.put("join_status", g.members.containsKey(u.id) ? "1" : g.applicants.contains(u.id) ? "2" : "0");
		o.put("description", g.description);
		o.put("detail_address", g.detailAddress.isEmpty() ? areaName(g.district) : g.detailAddress);
		o.put("qr_code_url", qrUrl(g));
		o.put("authentication", g.authentication);
		o.put("district", g.district);
		o.put("industry_category", g.industry);
		return o;
	}

	static JSONArray page(List<JSONObject> rows, Req r, int dfltSize) {
		int start = Math.max(0, number(text(r, "start"), 0));
		int size = number(text(r, "page_size"), dfltSize);
		JSONArray out = new JSONArray();
		for (int i = start; i < rows.size() && i < start + size; i++) {
			out.add(rows.get(i));
		}
		return out;
	}

	// ------------------------------------------------------------------ search, follow, join

	/**
	 * key: part of the name (empty: all); district: an area id, matching enterprises in that
	 * province, city or district; industry_category: industry id; authentication "1" / "0" (empty:
	 * both).
	 */
	static synchronized Object search(Req r) {
		User u = Users.auth(r);
		String key = text(r, "key").toLowerCase();
		String district = text(r, "district");
		String industry = text(r, "industry_category");
		String auth = text(r, "authentication");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Group g : groups.values()) {
			String[] path = areaPath(g.district);
			if (!g.name.toLowerCase().contains(key) && !g.shortName.toLowerCase().contains(key)
					|| !district.isEmpty() && (path == null || !("," + path[0] + ",").contains("," + district + ","))
					|| !industry.isEmpty() && !industry.equals(g.industry)
					|| !auth.isEmpty() && !auth.equals(String.valueOf(g.authentication))) {
				continue;
			}
			rows.add(row(g, u));
		}
		return Reply.ok("list", page(rows, r, 20));
	}

	static synchronized Object follow(Req r) {
		User u = Users.auth(r);
		Group g = group(text(r, "group_id"));
		if (!g.followers.add(u.id)) {
			return Reply.err(REFUSED, "您已关注该企业");
		}
		return Reply.ok();
	}

	static synchronized Object unfollow(Req r) {
		User u = Users.auth(r);
		Group g = group(text(r, "group_id"));
		if (!g.followers.remove(u.id)) {
			return Reply.err(REFUSED, "您没有关注该企业");
		}
		return Reply.ok();
	}

	static synchronized Object myFollows(Req r) {
		User u = Users.auth(r);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Group g : groups.values()) {
			if (g.followers.contains(u.id)) {
				JSONObject o = new JSONObject(true);
				o.put("id", g.id);
				o.put("name", g.name);
				o.put("icon_url", iconUrl(g));
				o.put("detail_url", g.webSite);
				o.put("qr_code_url", qrUrl(g));
				o.put("web_site", g.webSite);
				rows.add(o);
			}
		}
		return Reply.ok("list", page(rows, r, 20));
	}

	/** One enterprise per user, one application at a time; the owner hears of it by a push. */
	static synchronized Object applyJoin(Req r) {
		User u = Users.auth(r);
		Group g = group(text(r, "group_id"));
		Group mine = memberOf(u);
		if (mine != null) {
			return Reply.err(REFUSED, "您已加入" + mine.shortName + ",不能再申请");
		}
		Group pending = appliedTo(u);
		if (pending != null) {
			return Reply.err(REFUSED, "您已申请加入" + pending.shortName + ",请等待审核");
		}
		g.applicants.add(u.id);
		u.community = community(u);
		if (g.owner != 0) {
			JSONObject push = new JSONObject(true);
			push.put("msg_func_type", "apply_join_group");
			push.put("title", "加入申请");
			push.put("content", displayName(u) + "申请加入" + g.shortName);
			push.put("group_id", String.valueOf(g.id));
			push.put("from_user_id", String.valueOf(u.id));
			SocketServer.push(g.owner, push);
		}
		return Reply.ok("web_site", g.webSite);
	}

	/** The user of user_id, whose application to an enterprise of the owner (hash) is pending; else refused. */
	static User applicant(Req r) {
		User owner = Users.auth(r);
		User u = Users.byId(number(text(r, "user_id"), -1));
		Group g = u == null ? null : appliedTo(u);
		if (g == null || g.owner != owner.id) {
			throw Reply.fail(REFUSED, "没有待审核的申请");
		}
		return u;
	}

	/**
	 * Back office, not used by the app (it has no screen for it): the owner (hash) agrees to the
	 * application of user_id, who joins the first department and hears of it by a push.
	 */
	static synchronized Object agreeJoin(Req r) {
		User u = applicant(r);
		Group g = appliedTo(u);
		g.applicants.remove(u.id);
		join(g, u, g.departments.isEmpty() ? "0" : g.departments.get(0).getString("id"), u.profile.getString("position"));
		pushCommunity(u, "agree_join_group", "加入申请", g.shortName + "同意了您的加入申请");
		return Reply.ok();
	}

	/** Pushes a message of that type to u, with u's community as the app then reads it. */
	static void pushCommunity(User u, String type, String title, String content) {
		JSONObject push = new JSONObject(true);
		push.put("msg_func_type", type);
		push.put("title", title);
		push.put("content", content);
		push.put("community", u.community);
		SocketServer.push(u.id, push);
	}

	/** Back office, like agreeJoin: the owner (hash) refuses the application of user_id, who hears of it by a push. */
	static synchronized Object refuseJoin(Req r) {
		User u = applicant(r);
		Group g = appliedTo(u);
		g.applicants.remove(u.id);
		u.community = community(u);
		pushCommunity(u, "refuse_join_group", "加入申请", g.shortName + "拒绝了您的加入申请");
		return Reply.ok();
	}

	static synchronized Object cancelApplyJoin(Req r) {
		User u = Users.auth(r);
		Group g = group(text(r, "group_id"));
		if (!g.applicants.remove(u.id)) {
			return Reply.err(REFUSED, "没有待审核的申请");
		}
		u.community = community(u);
		return Reply.ok();
	}

	static synchronized Object quit(Req r) {
		User u = Users.auth(r);
		Group g = group(text(r, "group_id"));
		if (g.members.remove(u.id) == null) {
			return Reply.err(REFUSED, "您不是该企业成员");
		}
		u.community = community(u);
		return Reply.ok();
	}

	static String displayName(User u) {
		String n = u.profile.getString("true_name");
		return n == null || n.isEmpty() ? u.name.isEmpty() ? u.mobile : u.name : n;
	}

	// ------------------------------------------------------------------ open an enterprise

	/** Opens an enterprise; its opener becomes its first member (department "总部") and hears of it by a push. */
	static synchronized Object apply(Req r) {
		User u = Users.auth(r);
		String name = text(r, "name");
		if (name.isEmpty() || text(r, "tel").isEmpty() || text(r, "email").isEmpty()) {
			return Reply.err(REFUSED, "企业名称、电话、邮箱不能为空");
		}
		Group mine = memberOf(u);
		if (mine != null) {
			return Reply.err(REFUSED, "您已加入" + mine.shortName + ",不能再开通企业");
		}
		for (Group g : groups.values()) {
			if (g.name.equals(name)) {
				return Reply.err(REFUSED, "该企业名称已被使用");
			}
		}
		Group pending = appliedTo(u);
		if (pending != null) {
			pending.applicants.remove(u.id);
		}
		Group g = new Group();
		g.id = nextGroupId++;
		g.owner = u.id;
		g.name = name;
		int cut = name.indexOf("有限");
		g.shortName = cut > 0 ? name.substring(0, cut) : name;
		g.district = text(r, "district");
		g.tel = text(r, "tel");
		g.email = text(r, "email");
		g.webSite = HOST + "/group/page/" + g.id;
		groups.put(g.id, g);
		join(g, u, addDepartment(g, "0", "总部"), u.profile.getString("position"));
		pushCommunity(u, "add_user_to_group", "开通企业", g.shortName + "开通成功");
		return Reply.ok("group_id", String.valueOf(g.id));
	}

	static synchronized Object fillInInformation(Req r) {
		User u = Users.auth(r);
		Group g = group(text(r, "group_id"));
		if (g.owner != u.id) {
			return Reply.err(REFUSED, "只有企业创建者可以填写资料");
		}
		g.property = text(r, "enterprise_property");
		g.industry = text(r, "industry_category");
		g.employees = text(r, "employees_number");
		g.registerDate = text(r, "register_date");
		g.capital = text(r, "register_capital");
		g.contact = text(r, "contact");
		g.webSite = text(r, "web_site").isEmpty() ? g.webSite : text(r, "web_site");
		g.detailAddress = text(r, "detail_address");
		g.businessScope = text(r, "business_scope");
		g.description = text(r, "enterprise_profile");
		u.community = community(u);
		return Reply.ok();
	}

	// ------------------------------------------------------------------ address book

	/**
	 * Departments and members of the enterprise. Incremental: when nothing changed since the
	 * caller's last_update_time the reply carries only last_update_time (the app keeps its rows).
	 */
	static synchronized Object addressBook(Req r) {
		User u = Users.auth(r);
		Group g = group(text(r, "group_id"));
		if (!g.members.containsKey(u.id)) {
			return Reply.err(REFUSED, "您不是该企业成员");
		}
		JSONArray departments = new JSONArray();
		for (JSONObject dep : g.departments) {
			JSONObject o = copy(dep);
			o.put("id", Integer.parseInt(dep.getString("id")));
			departments.add(o);
		}
		JSONArray users = new JSONArray();
		for (Map.Entry<Integer, String[]> m : g.members.entrySet()) {
			User member = Users.byId(m.getKey());
			JSONObject p = member.profile;
			JSONObject o = new JSONObject(true);
			o.put("user_id", String.valueOf(member.id));
			o.put("group_id", m.getValue()[0]);
			o.put("true_name", displayName(member));
			o.put("avatar", p.getString("avatar") == null ? "" : p.getString("avatar"));
			o.put("signature", p.getString("signature") == null ? "" : p.getString("signature"));
			String position = p.getString("position");
			o.put("position", position == null || position.isEmpty() ? m.getValue()[1] : position);
			o.put("mobile_phone", member.mobile);
			o.put("address", p.getString("address") == null ? "" : p.getString("address"));
			o.put("marry", p.getString("marry") == null ? "" : p.getString("marry"));
			o.put("email", p.getString("email") == null ? "" : p.getString("email"));
			o.put("card_html_url", p.getString("card_html_url") == null ? "" : p.getString("card_html_url"));
			users.add(o);
		}
		for (JSONObject c : g.colleagues) {
			JSONObject o = new JSONObject(true);
			for (String k : new String[] {"user_id", "group_id", "true_name", "avatar", "signature", "position",
					"mobile_phone", "address", "marry", "email", "card_html_url"}) {
				o.put(k, c.getString(k) == null ? "" : c.getString(k));
			}
			users.add(o);
		}
		String content = departments.toJSONString() + users.toJSONString();
		if (!content.equals(g.bookContent)) {
			g.bookContent = content;
			g.bookTime = Math.max(System.currentTimeMillis(), g.bookTime + 1);
		}
		long since = -1;
		try {
			since = Long.parseLong(text(r, "last_update_time"));
		} catch (NumberFormatException e) {
			// empty or not a time: send everything
		}
		JSONObject reply = Reply.ok("last_update_time", String.valueOf(g.bookTime));
		if (since < g.bookTime) {
			reply.put("group_list", departments);
			reply.put("user_list", users);
		}
		return reply;
	}

	// ------------------------------------------------------------------ nearby

	/** Enterprises by distance from (longitude, latitude), nearest first; distance as the cards' ("111米"). */
	static synchronized Object listNearby(Req r) {
		User u = Users.auth(r);
		double lng, lat;
		try {
			lng = Double.parseDouble(text(r, "longitude"));
			lat = Double.parseDouble(text(r, "latitude"));
		} catch (NumberFormatException e) {
			return Reply.err(REFUSED, "定位信息有误");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Group g : groups.values()) {
			if (g.longitude == 0 && g.latitude == 0) {
				continue;
			}
			JSONObject o = row(g, u);
			o.put("my_relate_status", g.members.containsKey(u.id) ? "1" : g.followers.contains(u.id) ? "2" : "0");
			LocationRoutes.distance(o, LocationRoutes.metres(lat, lng, g.latitude, g.longitude));
			o.put("longitude", String.valueOf(g.longitude));
			o.put("latitude", String.valueOf(g.latitude));
			rows.add(o);
		}
		LocationRoutes.nearestFirst(rows);
		return Reply.ok("list", page(rows, r, 10));
	}

	// ------------------------------------------------------------------ leave messages

	static synchronized Object leaveMsgList(Req r) {
		Users.auth(r);
		Group g = group(text(r, "group_id"));
		return Reply.ok("list", page(g.messages, r, 20));
	}

	static synchronized Object leaveMsgAdd(Req r) {
		User u = Users.auth(r);
		Group g = group(text(r, "group_id"));
		String content = text(r, "content");
		if (content.isEmpty()) {
			return Reply.err(REFUSED, "留言内容不能为空");
		}
		JSONObject m = new JSONObject(true);
		m.put("id", String.valueOf(nextMessageId++));
		m.put("true_name", displayName(u));
		m.put("position", u.profile.getString("position") == null ? "" : u.profile.getString("position"));
		m.put("avatar", u.profile.getString("avatar") == null ? "" : u.profile.getString("avatar"));
		m.put("show_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		m.put("content", content);
		g.messages.add(m);
		return Reply.ok();
	}

	// ------------------------------------------------------------------ marketing

	/** Banners of data.json key: [{banner_id, title, img_url, href, address_id}]. */
	static JSONArray banners(String key) {
		JSONArray seeds = data.getJSONArray(key);
		JSONArray out = new JSONArray();
		for (int i = 0; seeds != null && i < seeds.size(); i++) {
			JSONObject s = seeds.getJSONObject(i);
			JSONObject o = new JSONObject(true);
			o.put("banner_id", s.getIntValue("banner_id"));
			o.put("title", s.getString("title"));
			o.put("img_url", HOST + "/group/img/" + s.getString("img") + ".png");
			o.put("href", s.getString("href"));
			o.put("address_id", s.getString("address_id"));
			out.add(o);
		}
		return out;
	}

	/** The ad banners a user can put under an article (ListUserAD). */
	static synchronized Object userAds(Req r) {
		Users.auth(r);
		return Reply.ok("list", banners("user_ads"));
	}

	static JSONObject banner(String bannerId) {
		JSONArray all = banners("user_ads");
		for (int i = 0; i < all.size(); i++) {
			if (String.valueOf(all.getJSONObject(i).getIntValue("banner_id")).equals(bannerId)) {
				return all.getJSONObject(i);
			}
		}
		JSONArray system = banners("home_ads");
		return system.isEmpty() ? null : system.getJSONObject(0);
	}

	/** The ADfinish reply: data is always present (ADfinish reads it before the code). */
	static JSONObject pageReply(int code, AdPage p) {
		JSONObject d = new JSONObject(true);
		if (p != null) {
			JSONObject b = banner(p.bannerId);
			d.put("src", HOST + "/adv/page/" + p.id + (p.version > 0 ? "?v=" + p.version : ""));
			d.put("title", p.title);
			d.put("src_id", String.valueOf(p.id));
			d.put("share_img_url", b == null ? "" : b.getString("img_url"));
		}
		JSONObject o = new JSONObject(true);
		o.put("code", code);
		o.put("msg", code == 0 ? "" : "文章地址有误");
		o.put("data", d);
		return o;
	}

	/** An article URL becomes an ad page: the article with the chosen banner (system: the first). */
	static synchronized Object genNewUrl(Req r) {
		User u = Users.auth(r);
		String url = text(r, "url");
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return pageReply(3, null);
		}
		AdPage p = new AdPage();
		p.id = nextPageId++;
		p.user = u.id;
		p.url = url;
		p.title = articleTitle(url);
		p.bannerId = text(r, "banner_id");
		p.addressId = number(text(r, "address_id"), 1);
		pages.put(p.id, p);
		return pageReply(0, p);
	}

	/** Puts another banner (and place) on an ad page of the user. */
	static synchronized Object updateAdv(Req r) {
		User u = Users.auth(r);
		AdPage p = pages.get(number(text(r, "src_id"), -1));
		if (p == null || p.user != u.id) {
			return pageReply(4, null);
		}
		p.bannerId = text(r, "banner_id");
		p.addressId = number(text(r, "address_id"), 1);
		if (!text(r, "title").isEmpty()) {
			p.title = text(r, "title");
		}
		p.version++;
		return pageReply(0, p);
	}

	/** Title of a known article (data.json "articles"), else "" (the app then shows its default). */
	static String articleTitle(String url) {
		JSONArray articles = data.getJSONArray("articles");
		for (int i = 0; articles != null && i < articles.size(); i++) {
			JSONObject a = articles.getJSONObject(i);
			if (url.endsWith("/adv/article/" + a.getString("id"))) {
				return a.getString("title");
			}
		}
		return "";
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body
				+ "</body></html>";
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String tail(Req r, String prefix) {
		String t = r.path.substring(prefix.length());
		int q = t.indexOf('?');
		return q < 0 ? t : t.substring(0, q);
	}

	/** A sample article page (data.json "articles"). */
	static synchronized Object article(Req r) {
		String id = tail(r, "/adv/article/");
		JSONArray articles = data.getJSONArray("articles");
		for (int i = 0; articles != null && i < articles.size(); i++) {
			JSONObject a = articles.getJSONObject(i);
			if (a.getString("id").equals(id)) {
				return html(a.getString("title"), "<h1>" + esc(a.getString("title")) + "</h1><p>" + esc(a.getString("body")) + "</p>");
			}
		}
		return null;
	}

	static synchronized Object adPage(Req r) {
		AdPage p = pages.get(number(tail(r, "/adv/page/"), -1));
		if (p == null) {
			return null;
		}
		JSONObject b = banner(p.bannerId);
		String ad = b == null ? "" : "<a href=\"" + esc(b.getString("href")) + "\"><img src=\"" + esc(b.getString("img_url"))
				+ "\" alt=\"" + esc(b.getString("title")) + "\" style=\"width:100%\"></a>";
		String article = "<iframe src=\"" + esc(p.url) + "\" style=\"width:100%;height:80%;border:0\"></iframe>";
		return html(p.title, "<h2>" + esc(p.title) + "</h2>" + (p.addressId == 2 ? ad + article : article + ad));
	}

	/** The enterprise's yellow page (web_site / detail_url). */
	static synchronized Object groupPage(Req r) {
		Group g = groups.get(number(tail(r, "/group/page/"), -1));
		if (g == null) {
			return null;
		}
		StringBuilder b = new StringBuilder("<h1>" + esc(g.name) + "</h1>");
		b.append("<p>地区: ").append(esc(areaName(g.district))).append("</p>");
		b.append("<p>地址: ").append(esc(g.detailAddress)).append("</p>");
		b.append("<p>电话: ").append(esc(g.tel)).append(" 邮箱: ").append(esc(g.email)).append("</p>");
		b.append("<p>").append(esc(g.description)).append("</p>");
		b.append("<p>经营范围: ").append(esc(g.businessScope)).append("</p>");
		return html(g.name, b.toString());
	}

	/** A PNG of the enterprise's QR code; its text is the enterprise's page. */
	static synchronized Object qrImage(Req r) throws Exception {
		Group g = groups.get(number(tail(r, "/group/qr/").replace(".png", ""), -1));
		if (g == null) {
			return null;
		}
		com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
				.encode(HOST + "/group/page/" + g.id, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(m.getWidth(), m.getHeight(),
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A one-colour PNG named by data.json "images" (name → "#rrggbb"). */
	static Object image(Req r) throws Exception {
		String name = tail(r, "/group/img/").replace(".png", "");
		JSONObject images = data.getJSONObject("images");
		String color = images == null ? null : images.getString(name);
		if (color == null) {
			return null;
		}
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(120, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
		int rgb = Integer.parseInt(color.substring(1), 16);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, rgb);
			}
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
