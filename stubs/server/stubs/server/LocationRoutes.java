// Stand-in for the nearby-card part of the app's backend (no such server is reachable here): the
// positions users report, who is searching face to face, and the nearby cards listed from them.
// State in memory; the cards themselves are CardRoutes'.
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every call below but end_list_nearby reports the caller's position (longitude, latitude).
 * begin_list_nearby starts the caller's search (the hold-to-search button, face to face) and
 * end_list_nearby ends it; it lists only users searching at that moment. list_nearby (the map and
 * the nearby list) lists the users whose position was reported within RECENT. Both list by the
 * default card, nearest first, within RADIUS metres of the caller. A user who begins a search is
 * pushed (recent_nearby_card) to the others already searching within RADIUS.
 */
public class LocationRoutes {

	static final int REFUSED = 2;
	/** Metres: the farthest a listed user may be. */
	static final double RADIUS = 5000;
	/** Milliseconds: how long a reported position keeps its user in the nearby list. */
	static final long RECENT = 30 * 60 * 1000L;

	/** The last position a user reported, when, and whether the user is searching now. */
	static class Spot {
		double lng, lat;
		long time;
		boolean searching;
	}

	static final Map<Integer, Spot> spots = new LinkedHashMap<Integer, Spot>();

	public static void register(StandInServer s) {
		s.route("/api/card/begin_list_nearby", LocationRoutes::begin);
		s.route("/api/card/list_nearby", LocationRoutes::list);
		s.route("/api/card/end_list_nearby", LocationRoutes::end);
	}

	/** Records the request's position as u's; a position that is not two numbers is refused. */
	static synchronized Spot report(Req r, User u) {
		Spot p = spots.get(u.id);
		if (p == null) {
			p = new Spot();
			spots.put(u.id, p);
		}
		try {
			double lng = Double.parseDouble(r.param("longitude", "").trim());
			double lat = Double.parseDouble(r.param("latitude", "").trim());
			p.lng = lng;
			p.lat = lat;
			p.time = System.currentTimeMillis();
		} catch (NumberFormatException e) {
			throw Reply.fail(REFUSED, "定位信息有误");
		}
		return p;
	}

	/**
	 * The default cards of the other users within RADIUS of p, as rows for u, nearest first: those
	 * searching now, or (searching false) those whose position was reported within RECENT.
	 */
	static synchronized List<JSONObject> around(User u, Spot p, boolean searching) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Map.Entry<Integer, Spot> e : spots.entrySet()) {
			Spot o = e.getValue();
			User other = Users.byId(e.getKey());
			CardRoutes.Card c = other == null ? null : CardRoutes.defaultCard(other);
			if (other == null || other.id == u.id || c == null
					|| (searching ? !o.searching : System.currentTimeMillis() - o.time > RECENT)) {
				continue;
			}
			double m = metres(p.lat, p.lng, o.lat, o.lng);
			if (m > RADIUS) {
				continue;
			}
			JSONObject row = CardRoutes.row(u, c);
			distance(row, m);
			row.put("longitude", String.valueOf(o.lng));
			row.put("latitude", String.valueOf(o.lat));
			rows.add(row);
		}
		nearestFirst(rows);
		return rows;
	}

	/** Puts m on the row as the app shows it ("111米") and, for nearestFirst, as "metres". */
	static void distance(JSONObject row, double m) {
		row.put("metres", Math.round(m));
		row.put("distance", Math.round(m) + "米");
	}

	/** Sorts rows made with distance() nearest first, and takes their "metres" off. */
	static void nearestFirst(List<JSONObject> rows) {
		Collections.sort(rows, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(a.getLongValue("metres"), b.getLongValue("metres"));
			}
		});
		for (JSONObject row : rows) {
			row.remove("metres");
		}
	}

	/** Great-circle distance in metres. */
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Starts u's search; lists the others searching nearby and tells them u has come. */
	static Object begin(Req r) {
		User u = Users.auth(r);
		List<JSONObject> rows;
		List<Integer> told = new ArrayList<Integer>();
		List<JSONObject> news = new ArrayList<JSONObject>();
		synchronized (LocationRoutes.class) {
			Spot p = report(r, u);
			p.searching = true;
			rows = around(u, p, true);
			CardRoutes.Card mine = CardRoutes.defaultCard(u);
			for (JSONObject row : rows) {
				User other = Users.byId(Integer.parseInt(row.getString("user_id")));
				if (mine != null && other != null) {
					JSONObject m = CardRoutes.row(other, mine);
					m.put("msg_func_type", "recent_nearby_card");
					m.put("from_user_id", String.valueOf(u.id));
					m.put("distance", row.getString("distance"));
					told.add(other.id);
					news.add(m);
				}
			}
		}
		for (int i = 0; i < told.size(); i++) {
			boolean sent = SocketServer.push(told.get(i), news.get(i));
			StandInServer.log("push recent_nearby_card to user " + told.get(i) + (sent ? "" : " (not connected)"));
		}
		JSONArray list = new JSONArray();
		list.addAll(rows);
		return Reply.ok("list", list);
	}

	/** The start/page_size slice of the others near the reported position, reported recently. */
	static synchronized Object list(Req r) {
		User u = Users.auth(r);
		return CardRoutes.page(r, around(u, report(r, u), false));
	}

	static synchronized Object end(Req r) {
		User u = Users.auth(r);
		Spot p = spots.get(u.id);
		if (p != null) {
			p.searching = false;
		}
		return Reply.ok();
	}
}
