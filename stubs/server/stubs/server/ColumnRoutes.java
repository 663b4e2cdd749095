// Stand-in for the columns and feed part of the app's backend (no such server is reachable here):
// an enterprise's columns (intro page, news, notices), a column's content, the feed of the
// enterprises a user follows or belongs to, and the web pages the rows open. State in memory; the
// column and item templates come from data.json "columns", the enterprises from EnterpriseRoutes.
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each enterprise gets its columns on first use, from the templates: class_type "1" is an intro page
 * (column_list answers {"data":{"url"}}), "2" and "3" are lists of items (column_list answers
 * {"list":[...]}, newest first, paged by start / page_size). The feed is made of the list items of
 * every enterprise the user follows or belongs to, newest first.
 */
public class ColumnRoutes {

	/** Reply code for a request the state refuses (the app toasts msg). */
	static final int REFUSED = 2;

	/** One column of an enterprise. */
	static class Column {
		int id;
		int group;
		String name, classType;
		long time;
		/** items, newest first: {id, time, title, summary, cover_url, user_id, detail_url} */
		List<JSONObject> items = new ArrayList<JSONObject>();
		/** body text of each item by item id */
		Map<String, String> bodies = new LinkedHashMap<String, String>();
	}

	static StandInServer server;
	static JSONObject data = new JSONObject();
	/** enterprise id → its columns */
	static final Map<Integer, List<Column>> columnsByGroup = new LinkedHashMap<Integer, List<Column>>();
	static final Map<Integer, Column> columns = new LinkedHashMap<Integer, Column>();
	static int nextColumnId = 1, nextItemId = 1;

	public static void register(StandInServer s) {
		server = s;
		JSONObject d = s.data().getJSONObject("columns");
		data = d == null ? new JSONObject() : d;

		s.route("/api/community/column", ColumnRoutes::column);
		s.route("/api/community/column_list", ColumnRoutes::columnList);
		s.route("/api/group_feeds", ColumnRoutes::groupFeeds);
		s.prefix("/column/intro/", ColumnRoutes::introPage);
		s.prefix("/column/page/", ColumnRoutes::itemPage);
	}

	// ------------------------------------------------------------------ state

	/** The columns of an enterprise, made from the templates on first use. */
	static synchronized List<Column> columnsOf(EnterpriseRoutes.Group g) {
		List<Column> list = columnsByGroup.get(g.id);
		if (list != null) {
			return list;
		}
		list = new ArrayList<Column>();
		long base = data.getLongValue("base_time");
		JSONArray templates = data.getJSONArray("columns");
		for (int i = 0; templates != null && i < templates.size(); i++) {
			JSONObject t = templates.getJSONObject(i);
			Column c = new Column();
			c.id = nextColumnId++;
			c.group = g.id;
			c.name = t.getString("name");
			c.classType = t.getString("class_type");
			c.time = base - 86400L * 30;
			JSONArray items = t.getJSONArray("items");
			for (int j = 0; items != null && j < items.size(); j++) {
				JSONObject it = items.getJSONObject(j);
				String id = String.valueOf(nextItemId++);
				JSONObject o = new JSONObject(true);
				o.put("id", id);
				// one item every (hours + group id) hours back, so the feed interleaves enterprises
				o.put("time", String.valueOf(base - 3600L * (j * t.getIntValue("hours") + g.id)));
				o.put("title", fill(it.getString("title"), g));
				o.put("summary", fill(it.getString("summary"), g));
				o.put("cover_url", EnterpriseRoutes.iconUrl(g));
				o.put("user_id", String.valueOf(g.owner));
				o.put("detail_url", server.url("/column/page/" + id));
				c.items.add(o);
				c.bodies.put(id, fill(it.getString("body"), g));
			}
			list.add(c);
			columns.put(c.id, c);
		}
		columnsByGroup.put(g.id, list);
		return list;
	}

	static String fill(String template, EnterpriseRoutes.Group g) {
		return template == null ? "" : template.replace("{name}", g.shortName == null || g.shortName.isEmpty() ? g.name : g.shortName);
	}

	static Column column(String id) {
		Column c = columns.get(EnterpriseRoutes.number(id == null ? "" : id, -1));
		if (c == null) {
			throw Reply.fail(REFUSED, "栏目不存在");
		}
		return c;
	}

	static JSONArray page(List<JSONObject> rows, Req r) {
		int start = Math.max(0, EnterpriseRoutes.number(EnterpriseRoutes.text(r, "start"), 0));
		int size = EnterpriseRoutes.number(EnterpriseRoutes.text(r, "page_size"), 20);
		JSONArray out = new JSONArray();
		for (int i = start; i < rows.size() && i < start + size; i++) {
			out.add(rows.get(i));
		}
		return out;
	}

	static String day(long seconds, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		return f.format(new Date(seconds * 1000));
	}

	// ------------------------------------------------------------------ endpoints

	/** group_id → the enterprise's columns [{id, name, time, class_type}]. */
	static Object column(Req r) {
		Users.auth(r);
		synchronized (EnterpriseRoutes.class) {
			EnterpriseRoutes.Group g = EnterpriseRoutes.group(EnterpriseRoutes.text(r, "group_id"));
			JSONArray list = new JSONArray();
			for (Column c : columnsOf(g)) {
				JSONObject o = new JSONObject(true);
				o.put("id", String.valueOf(c.id));
				o.put("name", c.name);
				o.put("time", String.valueOf(c.time));
				o.put("class_type", c.classType);
				list.add(o);
			}
			return Reply.ok("list", list);
		}
	}

	/**
	 * type_id (a column id) and its class_type → the intro page's url (type 1), or a page of the
	 * column's items (types 2 and 3).
	 */
	static synchronized Object columnList(Req r) {
		Users.auth(r);
		Column c = column(EnterpriseRoutes.text(r, "type_id"));
		if (!c.classType.equals(EnterpriseRoutes.text(r, "class_type"))) {
			return Reply.err(REFUSED, "栏目类型不符");
		}
		if ("1".equals(c.classType)) {
			JSONObject d = new JSONObject(true);
			d.put("url", server.url("/column/intro/" + c.id));
			return Reply.ok("data", d);
		}
		return Reply.ok("list", page(c.items, r));
	}

	/** The list items of the enterprises the user follows or belongs to, newest first, paged. */
	static Object groupFeeds(Req r) {
		User u = Users.auth(r);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		synchronized (EnterpriseRoutes.class) {
			synchronized (ColumnRoutes.class) {
				for (EnterpriseRoutes.Group g : EnterpriseRoutes.groups.values()) {
					if (!g.followers.contains(u.id) && !g.members.containsKey(u.id)) {
						continue;
					}
					for (Column c : columnsOf(g)) {
						if ("1".equals(c.classType)) {
							continue;
						}
						for (JSONObject it : c.items) {
							JSONObject o = new JSONObject(true);
							o.put("id", it.getString("id"));
							o.put("group_id", String.valueOf(g.id));
							o.put("group_name", g.name);
							o.put("group_icon_url", EnterpriseRoutes.iconUrl(g));
							o.put("show_time", day(Long.parseLong(it.getString("time")), "yyyy-MM-dd HH:mm"));
							o.put("title", it.getString("title"));
							o.put("feed_content", it.getString("summary"));
							o.put("attach", "");
							o.put("jump_url", it.getString("detail_url"));
							o.put("time", it.getString("time"));
							rows.add(o);
						}
					}
				}
			}
		}
		Collections.sort(rows, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int t = Long.compare(Long.parseLong(b.getString("time")), Long.parseLong(a.getString("time")));
				return t != 0 ? t : Integer.compare(Integer.parseInt(b.getString("id")), Integer.parseInt(a.getString("id")));
			}
		});
		for (JSONObject o : rows) {
			o.remove("time");
		}
		return Reply.ok("list", page(rows, r));
	}

	/** The intro page of a type-1 column: the enterprise's own description. */
	static Object introPage(Req r) {
		synchronized (EnterpriseRoutes.class) {
			synchronized (ColumnRoutes.class) {
				Column c = columns.get(EnterpriseRoutes.number(EnterpriseRoutes.tail(r, "/column/intro/"), -1));
				EnterpriseRoutes.Group g = c == null ? null : EnterpriseRoutes.groups.get(c.group);
				if (g == null) {
					return null;
				}
				StringBuilder b = new StringBuilder("<h1>" + EnterpriseRoutes.esc(g.name) + "</h1>");
				b.append("<h2>").append(EnterpriseRoutes.esc(c.name)).append("</h2>");
				b.append("<p>").append(EnterpriseRoutes.esc(g.description)).append("</p>");
				b.append("<p>地址: ").append(EnterpriseRoutes.esc(g.detailAddress)).append("</p>");
				b.append("<p>电话: ").append(EnterpriseRoutes.esc(g.tel)).append(" 邮箱: ").append(EnterpriseRoutes.esc(g.email)).append("</p>");
				return EnterpriseRoutes.html(g.name + " " + c.name, b.toString());
			}
		}
	}

	/** The page of one column item (the detail_url / jump_url of a row). */
	static Object itemPage(Req r) {
		String id = EnterpriseRoutes.tail(r, "/column/page/");
		synchronized (EnterpriseRoutes.class) {
			synchronized (ColumnRoutes.class) {
				for (Column c : columns.values()) {
					for (JSONObject it : c.items) {
						if (!it.getString("id").equals(id)) {
							continue;
						}
						EnterpriseRoutes.Group g = EnterpriseRoutes.groups.get(c.group);
						String title = it.getString("title");
						StringBuilder b = new StringBuilder("<h1>" + EnterpriseRoutes.esc(title) + "</h1>");
						b.append("<p>").append(EnterpriseRoutes.esc(g == null ? "" : g.name)).append(" · ")
								.append(EnterpriseRoutes.esc(c.name)).append(" · ")
								.append(day(Long.parseLong(it.getString("time")), "yyyy-MM-dd")).append("</p>");
						b.append("<p>").append(EnterpriseRoutes.esc(c.bodies.get(id))).append("</p>");
						return EnterpriseRoutes.html(title, b.toString());
					}
				}
				return null;
			}
		}
	}
}
