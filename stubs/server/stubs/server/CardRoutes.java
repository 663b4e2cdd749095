// Stand-in for the card part of the app's backend (no such server is reachable here): users'
// cards, the card folder, exchanges between users (request, confirm, refuse, with pushes), card
// templates (data.json "card_templates"), card pages, QR codes, reports and uploads. State in memory.
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Card endpoints, matched by path whatever the host. A card belongs to one user; a user's first
 * card is the default one (each seed account starts with one made from its profile).
 * A user's folder holds the cards of others received by an exchange. An exchange is asked by a
 * user for a card of another user, offering one card of the asker; the owner confirms it (both
 * folders then hold the other's card) or refuses it. Exchange status of a card for a viewer, as
 * every list row gives it: 0 none, 1 the viewer asked, 2 the owner asked the viewer, 3 exchanged
 * (in the viewer's folder). A card's QR code holds the text {@code HOST/cardhost/<id>}.
 */
public class CardRoutes {

	/** Reply code for a request the state refuses (the app toasts msg). */
	static final int REFUSED = 2;

	static final String HOST = "https://cards.example";

	/** One card; form holds the fields the card form sends (true_name, org_name, tel, ...). */
	static class Card {
		int id;
		int owner;
		int template;
		boolean isDefault;
		String permission = "3";          // "3" public to all (found by search), "2" not
		String isPublicToGroup = "1";
		long updated;
		JSONObject form = new JSONObject(true);

		String get(String k) {
			String v = form.getString(k);
			return v == null ? "" : v;
		}
	}

	/** An exchange asked by fromUser for card toCard (of toUser), offering card fromCard. */
	static class Exchange {
		int fromUser, fromCard, toUser, toCard;
		/** 0 pending, 1 confirmed, 2 refused */
		int state;
		long time;
	}

	/** The form fields of a card, as card/add and card/edit receive them and card/detail gives them. */
	static final String[] FIELDS = {"true_name", "en_true_name", "org_name", "en_org_name", "position",
			"en_position", "tel", "mobile_phone", "fax", "email", "address", "en_address", "avatar_url",
			"web_site", "icon_url", "business_scope"};

	static final Map<Integer, Card> cards = new LinkedHashMap<Integer, Card>();
	/** user id → ids of the cards of others in the folder, in the order received */
	static final Map<Integer, LinkedHashSet<Integer>> folders = new LinkedHashMap<Integer, LinkedHashSet<Integer>>();
	static final List<Exchange> exchanges = new ArrayList<Exchange>();
	static final List<JSONObject> reports = new ArrayList<JSONObject>();
	static final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
	static JSONArray templates = new JSONArray();
	static int nextCardId = 1, nextUpload = 1;

	public static void register(StandInServer s) {
		JSONArray t = s.data().getJSONArray("card_templates");
		templates = t == null ? new JSONArray() : t;
		for (User u : Users.all()) {
			fromProfile(u);
		}

		s.route("/api/card", CardRoutes::folder);
		s.route("/api/card/mine", CardRoutes::mine);
		s.route("/api/card/set_default", CardRoutes::setDefault);
		s.route("/api/card/delete_my_card", CardRoutes::deleteMyCard);
		s.route("/api/card/delete", CardRoutes::delete);
		s.route("/api/card/report", CardRoutes::report);
		s.route("/api/card/set_permission", r -> permission(r, "permission"));
		s.route("/api/card/set_is_public_to_group", r -> permission(r, "is_public"));
		s.route("/api/card/list_template", CardRoutes::listTemplate);
		s.route("/api/card/add", CardRoutes::add);
		s.route("/api/card/edit", CardRoutes::edit);
		s.route("/api/card/detail", CardRoutes::detail);
		s.route("/api/card/search", CardRoutes::search);
		s.route("/api/card/request_exchange", CardRoutes::requestExchange);
		s.route("/api/card/confirm_exchange", CardRoutes::confirmExchange);
		s.route("/api/card/refuse_exchange", CardRoutes::refuseExchange);
		s.route("/api/card/list_exchange", CardRoutes::listExchange);
		s.route("/api/attach/upload", CardRoutes::upload);
		s.prefix("/api/attach/file/", r -> uploads.get(tail(r, "/api/attach/file/")));
		s.prefix("/api/card/htminf/", CardRoutes::page);
		s.prefix("/cardhost/", CardRoutes::scanned);
		s.prefix("/api/card/qrcode/", r -> qrImage(card(tail(r, "/api/card/qrcode/").replace(".png", ""))));
		s.prefix("/api/card/template/", CardRoutes::templateImage);
	}

	// ---------------------------------------------------------------- state helpers

	static String now(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t));
	}

	static String tail(Req r, String prefix) {
		return r.path.substring(prefix.length());
	}

	/** The card with this id, or null (also for a non-numeric id). */
	static synchronized Card card(String id) {
		try {
			return cards.get(Integer.parseInt(id.trim()));
		} catch (RuntimeException e) {
			return null;
		}
	}

	static synchronized List<Card> cardsOf(User u) {
		List<Card> list = new ArrayList<Card>();
		for (Card c : cards.values()) {
			if (c.owner == u.id) {
				list.add(c);
			}
		}
		return list;
	}

	/** The user's default card, or null if the user has none. */
	public static synchronized Card defaultCard(User u) {
		for (Card c : cardsOf(u)) {
			if (c.isDefault) {
				return c;
			}
		}
		return null;
	}

	/** A seed account's first card, made from its profile. */
	private static Card fromProfile(User u) {
		Card c = new Card();
		c.owner = u.id;
		c.form.put("true_name", u.profile.getString("true_name") == null || u.profile.getString("true_name").isEmpty()
				? u.name : u.profile.getString("true_name"));
		c.form.put("position", u.profile.getString("position"));
		c.form.put("address", u.profile.getString("address"));
		c.form.put("email", u.profile.getString("email"));
		c.form.put("avatar_url", u.profile.getString("avatar"));
		c.form.put("mobile_phone", u.mobile);
		c.template = templates.isEmpty() ? 0 : templates.getJSONObject(0).getIntValue("id");
		return save(c, true);
	}

	private static Card save(Card c, boolean makeDefault) {
		c.id = nextCardId++;
		c.updated = System.currentTimeMillis();
		cards.put(c.id, c);
		if (makeDefault) {
			makeDefault(c);
		}
		return c;
	}

	/** Marks c the owner's only default card and keeps the owner's profile keys in step. */
	static void makeDefault(Card c) {
		for (Card o : cards.values()) {
			if (o.owner == c.owner) {
				o.isDefault = o == c;
			}
		}
		User u = Users.byId(c.owner);
		if (u != null) {
			u.profile.put("card_html_url", pageUrl(c));
			u.profile.put("default_qr_code_url", qrUrl(c));
			u.profile.put("default_card_id", String.valueOf(c.id));
		}
	}

	static synchronized LinkedHashSet<Integer> folder(int user) {
		LinkedHashSet<Integer> f = folders.get(user);
		if (f == null) {
			f = new LinkedHashSet<Integer>();
			folders.put(user, f);
		}
		return f;
	}

	static String pageUrl(Card c) {
		return HOST + "/api/card/htminf/" + c.id;
	}

	static String qrUrl(Card c) {
		return HOST + "/api/card/qrcode/" + c.id + ".png";
	}

	/** The text of the card's QR code (what a scan reads). */
	static String qrText(Card c) {
		return HOST + "/cardhost/" + c.id;
	}

	static String picUrl(Card c) {
		return HOST + "/api/card/template/" + c.template + ".png";
	}

	/** The pending exchange asked by user from for card toCard, or null. */
	static Exchange pendingAsked(int from, int toCard) {
		for (Exchange e : exchanges) {
			if (e.state == 0 && e.fromUser == from && e.toCard == toCard) {
				return e;
			}
		}
		return null;
	}

	/** The pending exchange offering card fromCard to user to, or null. */
	static Exchange pendingOffered(int fromCard, int to) {
		for (Exchange e : exchanges) {
			if (e.state == 0 && e.fromCard == fromCard && e.toUser == to) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The pending exchange the request's card_id (the asker's card) came with to u; when
	 * my_exchange_card_id names a card of u, the one asking for that card.
	 */
	static Exchange offered(Req r, User u, Card c) {
		Card m = card(r.param("my_exchange_card_id", ""));
		for (Exchange e : exchanges) {
			if (e.state == 0 && e.fromCard == c.id && e.toUser == u.id
					&& (m == null || m.owner != u.id || e.toCard == m.id)) {
				return e;
			}
		}
		return null;
	}

	/** Exchange status of card c for the viewer (see the class comment). */
	public static synchronized int status(User viewer, Card c) {
		if (c.owner == viewer.id || folder(viewer.id).contains(c.id)) {
			return 3;
		}
		if (pendingAsked(viewer.id, c.id) != null) {
			return 1;
		}
		return pendingOffered(c.id, viewer.id) != null ? 2 : 0;
	}

	/** The viewer's card that goes with c in an exchange: the one asked for or offered, else the default. */
	static String myExchangeCard(User viewer, Card c) {
		Exchange e = pendingOffered(c.id, viewer.id);
		if (e != null) {
			return String.valueOf(e.toCard);
		}
		e = pendingAsked(viewer.id, c.id);
		Card d = defaultCard(viewer);
		return e != null ? String.valueOf(e.fromCard) : d == null ? "" : String.valueOf(d.id);
	}

	/** A card as the lists give it to the viewer: every key the app's list screens read. */
	public static synchronized JSONObject row(User viewer, Card c) {
		JSONObject o = new JSONObject(true);
		o.put("id", c.id);
		o.put("user_id", String.valueOf(c.owner));
		o.put("true_name", c.get("true_name"));
		o.put("org_name", c.get("org_name"));
		o.put("position", c.get("position"));
		o.put("avatar_url", c.get("avatar_url"));
		o.put("status", String.valueOf(status(viewer, c)));
		o.put("card_html_url", pageUrl(c));
		o.put("my_exchange_card_id", myExchangeCard(viewer, c));
		o.put("qr_code_url", qrUrl(c));
		o.put("pic_url", picUrl(c));
		o.put("update_time", now(c.updated));
		return o;
	}

	/** The start/page_size slice of list ("list" is always there). */
	static JSONObject page(Req r, List<JSONObject> list) {
		int start = num(r.param("start"), 0), size = num(r.param("page_size"), 20);
		JSONArray a = new JSONArray();
		for (int i = Math.max(0, start); i < list.size() && a.size() < size; i++) {
			a.add(list.get(i));
		}
		JSONObject o = Reply.ok("list", a);
		o.put("total", list.size());
		return o;
	}

	static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** The request's card_id, which must be a card of u. */
	static Card own(Req r, User u) {
		Card c = card(r.param("card_id", ""));
		if (c == null || c.owner != u.id) {
			throw Reply.fail(REFUSED, "名片不存在");
		}
		return c;
	}

	/** The request's card_id, which must be a card of someone else. */
	static Card others(Req r, User u) {
		Card c = card(r.param("card_id", ""));
		if (c == null) {
			throw Reply.fail(REFUSED, "名片不存在");
		}
		if (c.owner == u.id) {
			throw Reply.fail(REFUSED, "不能和自己交换名片");
		}
		return c;
	}

	static void push(int to, String type, User from, Card c, String content) {
		JSONObject m = new JSONObject(true);
		m.put("msg_func_type", type);
		m.put("title", "新的名片");
		m.put("content", content);
		m.put("from_user_id", String.valueOf(from.id));
		if (c != null) {
			User viewer = Users.byId(to);
			JSONObject row = viewer == null ? new JSONObject() : row(viewer, c);
			row.remove("pic_url");
			row.remove("update_time");
			m.putAll(row);
			m.put("card_id", String.valueOf(c.id));
		}
		boolean sent = SocketServer.push(to, m);
		StandInServer.log("push " + type + " to user " + to + (sent ? "" : " (not connected)"));
	}

	static String name(Card c) {
		return c.get("true_name");
	}

	// ---------------------------------------------------------------- endpoints

	/** The card folder: cards of others received by exchanges. */
	static synchronized Object folder(Req r) {
		User u = Users.auth(r);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int id : folder(u.id)) {
			Card c = cards.get(id);
			if (c != null) {
				list.add(row(u, c));
			}
		}
		return page(r, list);
	}

	static synchronized Object mine(Req r) {
		User u = Users.auth(r);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Card c : cardsOf(u)) {
			JSONObject o = new JSONObject(true);
			o.put("id", c.id);
			o.put("pic_url", picUrl(c));
			o.put("position", c.get("position"));
			o.put("card_html_url", pageUrl(c));
			o.put("qr_code_url", qrUrl(c));
			o.put("true_name", name(c));
			o.put("permission", c.permission);
			o.put("is_public_to_group", c.isPublicToGroup);
			o.put("is_default", c.isDefault ? "1" : "0");
			list.add(o);
		}
		return page(r, list);
	}

	static synchronized Object setDefault(Req r) {
		makeDefault(own(r, Users.auth(r)));
		return Reply.ok();
	}

	static synchronized Object deleteMyCard(Req r) {
		User u = Users.auth(r);
		Card c = own(r, u);
		List<Card> own = cardsOf(u);
		if (own.size() < 2) {
			throw Reply.fail(REFUSED, "默认名片不能删除");
		}
		cards.remove(c.id);
		for (LinkedHashSet<Integer> f : folders.values()) {
			f.remove(c.id);
		}
		for (Exchange e : exchanges) {
			if (e.state == 0 && (e.fromCard == c.id || e.toCard == c.id)) {
				e.state = 2;
			}
		}
		if (c.isDefault) {
			own.remove(c);
			makeDefault(own.get(0));
		}
		return Reply.ok();
	}

	/** Takes a card out of the user's folder. */
	static synchronized Object delete(Req r) {
		User u = Users.auth(r);
		Card c = card(r.param("card_id", ""));
		if (c == null || !folder(u.id).remove(c.id)) {
			throw Reply.fail(REFUSED, "名片夹里没有这张名片");
		}
		return Reply.ok();
	}

	static synchronized Object report(Req r) {
		User u = Users.auth(r);
		Card c = card(r.param("card_id", ""));
		String content = r.param("content", "").trim();
		if (c == null) {
			throw Reply.fail(REFUSED, "名片不存在");
		}
		if (content.isEmpty()) {
			throw Reply.fail(REFUSED, "请填写投诉内容");
		}
		JSONObject o = new JSONObject(true);
		o.put("user_id", u.id);
		o.put("card_id", c.id);
		o.put("content", content);
		o.put("time", now(System.currentTimeMillis()));
		reports.add(o);
		StandInServer.log("report on card " + c.id + " by user " + u.id + ": " + content);
		return Reply.ok();
	}

	/** set_permission ("permission" 3 public / 2 not) and set_is_public_to_group ("is_public" 1 / 0). */
	static synchronized Object permission(Req r, String key) {
		Card c = own(r, Users.auth(r));
		String v = r.param(key, "");
		if (key.equals("permission") ? !v.equals("2") && !v.equals("3") : !v.equals("0") && !v.equals("1")) {
			throw Reply.fail(REFUSED, "参数错误");
		}
		if (key.equals("permission")) {
			c.permission = v;
		} else {
			c.isPublicToGroup = v;
		}
		return Reply.ok();
	}

	static synchronized Object listTemplate(Req r) {
		Users.auth(r);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < templates.size(); i++) {
			JSONObject t = templates.getJSONObject(i);
			JSONObject o = new JSONObject(true);
			o.put("id", t.getString("id"));
			o.put("name", t.getString("name"));
			o.put("pic_url", HOST + "/api/card/template/" + t.getString("id") + ".png");
			list.add(o);
		}
		return page(r, list);
	}

	static JSONObject template(int id) {
		for (int i = 0; i < templates.size(); i++) {
			if (templates.getJSONObject(i).getIntValue("id") == id) {
				return templates.getJSONObject(i);
			}
		}
		return null;
	}

	/** Reads the card form into c. */
	static void fill(Card c, Req r) {
		if (r.param("true_name", "").trim().isEmpty()) {
			throw Reply.fail(REFUSED, "请填写姓名");
		}
		String t = r.param("template_id", "");
		if (!t.isEmpty()) {
			if (template(num(t, -1)) == null) {
				throw Reply.fail(REFUSED, "名片模板不存在");
			}
			c.template = num(t, -1);
		}
		for (String k : FIELDS) {
			c.form.put(k, r.param(k, "").trim());
		}
		c.updated = System.currentTimeMillis();
	}

	static synchronized Object add(Req r) {
		User u = Users.auth(r);
		boolean first = cardsOf(u).isEmpty();
		Card c = new Card();
		c.owner = u.id;
		fill(c, r);
		if (r.param("template_id", "").isEmpty()) {
			throw Reply.fail(REFUSED, "请选择名片模板");
		}
		c.form.put("group_id", r.param("group_id", ""));
		save(c, first || "1".equals(r.param("is_default")));
		return Reply.ok("card_id", c.id);
	}

	static synchronized Object edit(Req r) {
		User u = Users.auth(r);
		Card c = own(r, u);
		fill(c, r);
		if ("1".equals(r.param("is_default"))) {
			makeDefault(c);
		}
		return Reply.ok("card_id", c.id);
	}

	/** The form fields of a card of mine, for editing. */
	static synchronized Object detail(Req r) {
		Card c = own(r, Users.auth(r));
		JSONObject o = new JSONObject(true);
		o.put("id", c.id);
		for (String k : FIELDS) {
			o.put(k, c.get(k));
		}
		o.put("template_id", String.valueOf(c.template));
		o.put("is_default", c.isDefault ? "1" : "0");
		o.put("permission", c.permission);
		o.put("is_public_to_group", c.isPublicToGroup);
		return Reply.ok("data", o);
	}

	/**
	 * Cards of others whose name, company or (if the owner allows it) mobile contains the key; only
	 * cards open to all (permission 3).
	 */
	static synchronized Object search(Req r) {
		User u = Users.auth(r);
		String key = r.param("key", "").trim();
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (!key.isEmpty()) {
			for (Card c : cards.values()) {
				User owner = Users.byId(c.owner);
				if (c.owner == u.id || owner == null || !c.permission.equals("3")) {
					continue;
				}
				boolean byPhone = "1".equals(owner.canSearchByMobile)
						&& (c.get("mobile_phone").contains(key) || owner.mobile.contains(key));
				if (name(c).contains(key) || c.get("org_name").contains(key) || byPhone) {
					list.add(row(u, c));
				}
			}
		}
		return page(r, list);
	}

	/** card_id: the card asked for; my_exchange_card_id: the card offered (else the default one). */
	static synchronized Object requestExchange(Req r) {
		User u = Users.auth(r);
		Card c = others(r, u);
		Card m = card(r.param("my_exchange_card_id", ""));
		if (m == null || m.owner != u.id) {
			m = defaultCard(u);
		}
		if (m == null) {
			throw Reply.fail(REFUSED, "请先创建名片");
		}
		if (folder(u.id).contains(c.id)) {
			throw Reply.fail(REFUSED, "已经有这张名片了");
		}
		Exchange back = pendingOffered(c.id, u.id);
		if (back != null) {         // the owner asked first: asking back agrees
			confirm(back, u);
			return Reply.ok();
		}
		Exchange e = pendingAsked(u.id, c.id);
		if (e == null) {
			e = new Exchange();
			e.fromUser = u.id;
			e.toCard = c.id;
			e.toUser = c.owner;
			exchanges.add(e);
		}
		e.fromCard = m.id;
		e.time = System.currentTimeMillis();
		User owner = Users.byId(c.owner);
		if (owner != null && "0".equals(owner.needConfirm)) {     // the owner takes exchanges unasked
			confirm(e, owner);
			push(c.owner, "add_card", u, m, name(m) + " 与您交换了名片");
			return Reply.ok();
		}
		push(c.owner, "req_card", u, m, name(m) + " 请求与您交换名片");
		return Reply.ok();
	}

	/** Both users then hold each other's card; the asker is told. */
	static void confirm(Exchange e, User by) {
		e.state = 1;
		e.time = System.currentTimeMillis();
		folder(e.toUser).add(e.fromCard);
		folder(e.fromUser).add(e.toCard);
		Card mineCard = cards.get(e.toCard);
		push(e.fromUser, "acpt_card", by, mineCard, name(mineCard) + " 同意了与您交换名片");
	}

	/** card_id: the asker's card; confirms the exchange that card came with. */
	static synchronized Object confirmExchange(Req r) {
		User u = Users.auth(r);
		Exchange e = offered(r, u, others(r, u));
		if (e == null) {
			throw Reply.fail(REFUSED, "该交换请求已失效");
		}
		confirm(e, u);
		return Reply.ok();
	}

	static synchronized Object refuseExchange(Req r) {
		User u = Users.auth(r);
		Exchange e = offered(r, u, others(r, u));
		if (e == null) {
			throw Reply.fail(REFUSED, "该交换请求已失效");
		}
		e.state = 2;
		e.time = System.currentTimeMillis();
		Card asked = cards.get(e.toCard);
		push(e.fromUser, "refuse_card", u, null, name(asked) + " 拒绝了与您交换名片");
		return Reply.ok();
	}

	/** Exchanges the user took part in, newest first: the other side's card with its status. */
	static synchronized Object listExchange(Req r) {
		User u = Users.auth(r);
		List<JSONObject> list = new ArrayList<JSONObject>();
		LinkedHashSet<Integer> seen = new LinkedHashSet<Integer>();
		List<Exchange> sorted = new ArrayList<Exchange>(exchanges);
		sorted.sort((a, b) -> Long.compare(b.time, a.time));
		for (Exchange e : sorted) {
			int other = e.toUser == u.id ? e.fromCard : e.fromUser == u.id ? e.toCard : 0;
			Card c = cards.get(other);
			if (c != null && seen.add(c.id)) {
				list.add(row(u, c));
			}
		}
		return page(r, list);
	}

	/** An uploaded picture (multipart field "file"): {"code":0,"name":"<its URL>"}. */
	static synchronized Object upload(Req r) {
		byte[] b = r.file("file");
		if (b == null && !r.files().isEmpty()) {
			b = r.files().values().iterator().next();
		}
		if (b == null || b.length == 0) {
			throw Reply.fail(REFUSED, "没有收到文件");
		}
		String name = (nextUpload++) + ".jpg";
		uploads.put(name, b);
		return Reply.ok("name", HOST + "/api/attach/file/" + name);
	}

	/** The HTML page of a card: /api/card/htminf/<id> or /api/card/htminf/?id=<id>. */
	static synchronized Object page(Req r) {
		String id = tail(r, "/api/card/htminf/");
		return pageOf(card(id.isEmpty() ? r.param("id", "") : id));
	}

	static synchronized String pageOf(Card c) {
		if (c == null) {
			return "<html><body><p>名片不存在</p></body></html>";
		}
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>");
		sb.append(html(name(c))).append(" 的名片</title></head><body>");
		if (c.get("avatar_url").contains("http")) {
			sb.append("<img src=\"").append(html(c.get("avatar_url"))).append("\" width=\"64\">");
		}
		sb.append("<h1>").append(html(name(c))).append("</h1>");
		String[][] lines = {{"职位", "position"}, {"公司", "org_name"}, {"手机", "mobile_phone"},
				{"电话", "tel"}, {"邮箱", "email"}, {"地址", "address"}, {"网址", "web_site"},
				{"经营范围", "business_scope"}};
		for (String[] l : lines) {
			if (!c.get(l[1]).isEmpty()) {
				sb.append("<p>").append(l[0]).append(": ");
				String v = html(c.get(l[1]));
				if (l[1].equals("mobile_phone") || l[1].equals("tel")) {
					sb.append("<a href=\"tel:").append(v).append("\">").append(v).append("</a>");
				} else if (l[1].equals("email")) {
					sb.append("<a href=\"mailto:").append(v).append("\">").append(v).append("</a>");
				} else {
					sb.append(v);
				}
				sb.append("</p>");
			}
		}
		sb.append("<img src=\"").append(qrUrl(c)).append("\" width=\"160\"></body></html>");
		return sb.toString();
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The text of a card's QR code. Posted with a hash (the app's scanner, key 7): the card for that
	 * viewer; without one (a browser): the card's page.
	 */
	static synchronized Object scanned(Req r) {
		Card c = card(tail(r, "/cardhost/"));
		if (r.param("hash") == null) {
			return c == null ? null : pageOf(c);
		}
		User u = Users.auth(r);
		if (c == null) {
			throw Reply.fail(REFUSED, "名片不存在");
		}
		JSONObject o = row(u, c);
		o.put("detail_url", pageUrl(c));
		return Reply.ok("data", o);
	}

	/** A PNG of the card's QR code (its text: qrText). */
	static byte[] qrImage(Card c) throws Exception {
		if (c == null) {
			return null;
		}
		com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
				.encode(qrText(c), com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A template's picture: a card-shaped PNG in the template's colour (data.json "color"). */
	static Object templateImage(Req r) throws Exception {
		JSONObject t = template(num(tail(r, "/api/card/template/").replace(".png", ""), -1));
		if (t == null) {
			return null;
		}
		int rgb = Integer.parseInt(t.getString("color").replace("#", ""), 16);
		BufferedImage img = new BufferedImage(180, 108, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, y > 80 && y < 88 ? 0xFFFFFF : rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
