/*
 * Tests nearby cards on the map and in a list, face-to-face card exchange and nearby enterprises,
 * with the phone placed by Device.locate before login. A second account acts through call, and ok
 * fails the test on any nonzero reply code. begin, names and defaultCard read that account's
 * replies. After every test, end shuts the device down and ends the nearby listing for both
 * sessions, the device's own through Constant.hash.
 */
package com.meltavex.qixunproject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meltavex.qixunproject.baiduMap.BaiduMapActivity;
import com.meltavex.qixunproject.bean.ScanPerson__Entity;
import com.meltavex.qixunproject.ui.NearbySearch;
import com.meltavex.qixunproject.ui.Round_Enterprise_Activity;
import com.meltavex.qixunproject.ui.enterprise_details_activity;
import com.meltavex.qixunproject.ui.enterprise_details_html_activity;
import com.meltavex.qixunproject.ui.nearby_card_activity;
import com.meltavex.qixunproject.utils.Constant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.Device;
import stubs.device.StandIn;

/**
 * Nearby cards (map and list), face-to-face exchange, nearby enterprises. The phone's
 * position is the GPS fix set through Android's LocationManager; the second user is another phone that talks to the stand-in server directly.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	/**
	 * ME is the device's account; OTHER is the second phone.
	 */
	static final String ME = "13800000001", OTHER = "13800000002";
	/** Where the phone is: Guangzhou, Tianhe. 0.001° of latitude is 111 m. */
	static final double LAT = 23.1291, LNG = 113.3245;

	private Device d;
	/**
	 * Session hash of the second phone; null until a test logs it in, which end checks.
	 */
	private String other;

	@After
	public void end() throws Exception {
		if (d != null) {
			d.shutdown();
			// Ends the device's listing with its own hash.
			call("/api/card/end_list_nearby", "hash", Constant.hash);
		}
		if (other != null) {
			call("/api/card/end_list_nearby", "hash", other);
		}
	}

	// ------------------------------------------------------------ the other phone

	/** A form POST to the stand-in server over HTTPS, its JSON reply. */
	static JSONObject call(String path, String... kv) throws Exception {
		// Makes sure the server is running before the request, since tests call it before any
		// Device exists.
		StandIn.ensureStarted();
		HttpURLConnection c = (HttpURLConnection) new URL("https://cards.example" + path).openConnection();
		c.setDoOutput(true);
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// kv alternates names and values, so an odd length throws; only values are encoded.
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(b);
		}
		return JSON.parseObject(b.toString("UTF-8"));
	}

	static JSONObject ok(JSONObject reply) {
		// Fails with the whole reply as the message unless code is 0.
		assertEquals(reply.toJSONString(), 0, reply.getIntValue("code"));
		return reply;
	}

	static String login(String mobile) throws Exception {
		return ok(call("/api/login", "account", mobile, "password", "123456")).getString("hash");
	}

	/** That user holds the search button at (lat, lng): the others searching nearby. */
	static JSONArray begin(String hash, double lat, double lng) throws Exception {
		// Concatenating with an empty string turns a double into its decimal text, for example
		// 113.3245 into "113.3245".
		return ok(call("/api/card/begin_list_nearby", "hash", hash, "longitude", lng + "", "latitude", lat + "",
				"gps_address", "")).getJSONArray("list");
	}

	static String names(JSONArray list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			// Names are joined by single spaces and the trailing one trimmed; an empty list gives
			// an empty string.
			sb.append(list.getJSONObject(i).getString("true_name")).append(' ');
		}
		return sb.toString().trim();
	}

	/** The id of the default card of that user. */
	static String defaultCard(String hash) throws Exception {
		// Only the first page of up to 20 cards is searched.
		JSONArray mine = ok(call("/api/card/mine", "hash", hash, "start", "0", "page_size", "20")).getJSONArray("list");
		for (int i = 0; i < mine.size(); i++) {
			if ("1".equals(mine.getJSONObject(i).getString("is_default"))) {
				return mine.getJSONObject(i).getString("id");
			}
		}
		// Fails the test, showing the list, when none of those cards is marked default.
		throw new AssertionError("no default card: " + mine);
	}

	// ------------------------------------------------------------ the phone

	/** Rows of a list, without its header and footer views. */
	int rows(int listId) {
		ListView l = d.find(listId);
		// Subtracting the header and footer views counts only data rows; -1 means no adapter yet.
		return l.getAdapter() == null ? -1 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** The exchange status of the n-th row of the face-to-face list. */
	int status(int n) {
		// n must be a row within the adapter, and its item must be a ScanPerson__Entity.
		return ((ScanPerson__Entity) ((ListView) d.find(R.id.lv_scan_data)).getAdapter().getItem(n)).getStatus();
	}

	String loaded() {
		return shadowOf((WebView) d.find(R.id.webView)).getLastLoadedUrl();
	}

	// ------------------------------------------------------------ what the user does

	@Test
	public void nearbyCards_markerWindowOpensCard_listShowsDistance() throws Exception {
		other = login(OTHER);
		String card = defaultCard(other);
		// the other phone is on the map too (no face-to-face search)
		ok(call("/api/card/list_nearby", "hash", other, "longitude", LNG + "", "latitude", LAT + 0.001 + "",
				"page_size", "20", "start", "0"));
		Device.locate(LAT, LNG);
		d = Device.login(ME, "123456");
		d.click(R.id.radio_button2).click(R.id.nearby_card);
		BaiduMapActivity map = d.waitFor(BaiduMapActivity.class);
		// The marker view is created later than the activity, so the test waits for it before
		// tapping it.
		d.waitUntil(() -> map.findViewById(R.id.im_mine_headPic) != null);
		d.click(R.id.im_mine_headPic);
		assertTrue(d.screen(), d.screen().contains("李娜") && d.screen().contains("市场总监"));
		d.tap(R.id.baidu_map_popup_name);
		d.waitFor(enterprise_details_html_activity.class);
		// The card page URL carries the other user's default card id and the device's hash.
		assertEquals("https://cards.example/api/card/htminf/?id=" + card + "&hash=" + Constant.hash, loaded());

		d.back().waitFor(BaiduMapActivity.class);
		d.click(R.id.header_next_btn);
		d.waitFor(nearby_card_activity.class);
		d.waitUntil(() -> rows(R.id.nearby_card_lv) == 1);
		// The 0.001° offset shows in the list as a distance of 111 m.
		assertTrue(d.screen(), d.screen().contains("李娜") && d.screen().contains("距离111米"));
		d.clickRow(R.id.nearby_card_lv, 0);
		d.waitFor(enterprise_details_html_activity.class);
		assertEquals("https://cardapp.example/api/card/htminf/?id=" + card + "&hash=" + Constant.hash, loaded());
	}

	@Test
	public void faceToFace_holdFindsWhoSearchesToo_requestExchange() throws Exception {
		other = login(OTHER);
		Device.locate(LAT, LNG);
		d = Device.login(ME, "123456");
		d.click(R.id.radio_button2).click(R.id.tv_card_exchange);
		d.waitFor(NearbySearch.class);
		d.waitUntil(() -> !d.screen().contains("定位中..."));

		// Pressing and holding starts the search; ACTION_UP later ends it.
		d.touch(R.id.bt_search, MotionEvent.ACTION_DOWN);
		assertTrue(d.screen().contains("正在搜索名片..."));
		// 0 rather than -1: the list has an adapter once the search has begun.
		d.waitUntil(() -> rows(R.id.lv_scan_data) == 0);
		// the other phone comes: it finds me, and I am told of it
		assertEquals("张伟", names(begin(other, LAT + 0.001, LNG)));
		d.waitUntil(() -> rows(R.id.lv_scan_data) == 1);
		assertTrue(d.screen(), d.screen().contains("李娜") && d.screen().contains("添加"));

		d.tapIn(R.id.lv_scan_data, 0);
		d.waitFor(NearbySearch.class);
		d.waitUntil(() -> d.screen().contains("等待认证"));
		String mine = defaultCard(Constant.hash);
		JSONArray asked = ok(call("/api/card/list_exchange", "hash", other, "start", "0", "page_size", "20")).getJSONArray("list");
		assertEquals(mine, asked.getJSONObject(0).getString("id"));
		// The request reaches the other phone as status 2.
		assertEquals("2", asked.getJSONObject(0).getString("status"));
		ok(call("/api/card/refuse_exchange", "hash", other, "card_id", mine, "my_exchange_card_id", ""));
		// The row follows the server: a refusal sets it to 0, and a request from the other phone
		// sets it to 2.
		d.waitUntil(() -> status(0) == 0);
		// the other asks for my card: 全部添加 leaves that row to my answer
		ok(call("/api/card/request_exchange", "hash", other, "card_id", mine));
		d.waitUntil(() -> status(0) == 2);
		// 全部添加 leaves a row in status 2 as it was.
		d.click(R.id.tv_add_all).pass(1000);
		assertEquals(2, status(0));

		d.touch(R.id.bt_search, MotionEvent.ACTION_UP);
		assertTrue(d.screen().contains("面对面交换名片") && d.screen().contains("长按开始搜索"));
		// After release the other phone's begin must eventually find nobody; the checked exception
		// is rethrown as an AssertionError because the lambda cannot throw it.
		d.waitUntil(() -> {
			try {
				return begin(other, LAT + 0.001, LNG).isEmpty();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// I agree and hold the button again before the reply: the new search has no row for it
		ok(call("/api/card/end_list_nearby", "hash", other));
		d.tapIn(R.id.lv_scan_data, 0).touch(R.id.bt_search, MotionEvent.ACTION_DOWN).pass(1000);
		// The reply to the agreement comes after the new search began, so it must not bring back a
		// row.
		assertEquals(0, rows(R.id.lv_scan_data));
	}

	@Test
	public void nearbyEnterprises_nearestFirst_nextPageFromStart_pullRefreshes_rowOpensDetails() {
		// A different position; the order and distances below depend on it.
		Device.locate(22.5431, 114.0579);
		d = Device.login(ME, "123456");
		d.click(R.id.radio_button2).click(R.id.tv_round_enterprise);
		d.waitFor(Round_Enterprise_Activity.class);
		d.waitUntil(() -> rows(R.id.lv_xlv) == 5);
		String s = d.screen();
		// Rows are sorted nearest first.
		assertTrue(s, s.indexOf("深蓝贸易有限公司") < s.indexOf("讯达广告传媒有限公司")
				&& s.indexOf("讯达广告传媒有限公司") < s.indexOf("讯联科技有限公司"));
		// Distances are shown as whole meters.
		assertTrue(s, s.contains("讯达广告传媒有限公司\n深圳市南山区科技园南区8栋\n13140米\n"));

		// the next page (start 5) is past the last one: nothing is appended twice
		View more = d.find(R.id.xlistview_footer_hint_textview);
		d.tap(R.id.xlistview_footer_hint_textview);
		// Tapping 更多 hides the hint while loading; it shows again when the load ends.
		assertEquals(View.INVISIBLE, more.getVisibility());
		d.later(1000).waitUntil(() -> more.getVisibility() == View.VISIBLE);
		// Start 5 returns nothing, so the 5 rows are not appended again.
		assertEquals(5, rows(R.id.lv_xlv));
		// pulled after a load more, the list refreshes from the start
		d.pull(R.id.lv_xlv);
		assertTrue(d.screen(), d.screen().contains("正在加载..."));
		d.later(1000).waitUntil(() -> d.screen().contains("下拉刷新") && rows(R.id.lv_xlv) == 5);

		// Position 1 is the nearest enterprise, as the assertion shows, so position 0 is taken by
		// the list header.
		d.clickRow(R.id.lv_xlv, 1);
		d.waitFor(enterprise_details_activity.class);
		assertTrue(d.screen(), d.screen().contains("深蓝贸易"));
	}
}
