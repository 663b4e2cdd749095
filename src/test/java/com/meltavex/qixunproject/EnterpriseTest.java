/*
 * Drives the app's enterprise screens end to end under Robolectric through a Device that logs in,
 * taps, types and waits, while a second session of the same account changes server data directly
 * through post. The static helpers compose navigation. tab first backs out to MainTabActivity.
 * openSearch, myEnterprise and openAddressBook then chain screen openings, each waiting for its
 * expected activity, so a flow can start from whatever screen is on top. Tests that change server
 * data (follows, applications, a new enterprise, a signature) undo it in finally blocks, through
 * post with a hash from a fresh login. Several assertions read static fields of activities, which
 * keep their values after those screens close.
 */
package com.meltavex.qixunproject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meltavex.qixunproject.ui.ADfinshActivity;
import com.meltavex.qixunproject.ui.Enterprise_Home_Activity;
import com.meltavex.qixunproject.ui.Enterprise_Marketing;
import com.meltavex.qixunproject.ui.LoginActivity;
import com.meltavex.qixunproject.ui.Main01Activity;
import com.meltavex.qixunproject.ui.MainTabActivity;
import com.meltavex.qixunproject.ui.add_card_activity;
import com.meltavex.qixunproject.ui.add_focus_enterprise;
import com.meltavex.qixunproject.ui.card_setting_activity;
import com.meltavex.qixunproject.ui.department_detailed_information;
import com.meltavex.qixunproject.ui.enterprise_details_activity;
import com.meltavex.qixunproject.ui.enterprise_framework_activity;
import com.meltavex.qixunproject.ui.enterprise_search_activity;
import com.meltavex.qixunproject.ui.filter_enterprise_activity;
import com.meltavex.qixunproject.ui.focus_enterprise_activity;
import com.meltavex.qixunproject.ui.home_search_activity;
import com.meltavex.qixunproject.ui.leave_msg_activity;
import com.meltavex.qixunproject.ui.main_tab4_activity;
import com.meltavex.qixunproject.ui.open_enterprise_activity;
import com.meltavex.qixunproject.ui.open_enterprise_detailed_data_activity;
import com.meltavex.qixunproject.ui.person_info_activity;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.GgListChangedActivity;
import com.meltavex.qixunproject.view.DpShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Device;

/** Enterprises (search, follow, join, open, address book, home, marketing, messages). */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseTest {

	/**
	 * Two seeded accounts sharing one password. ONE opens an enterprise home from 我的企业, so it is a
	 * member. TWO reaches the non-member screen, and the tests make it apply, follow or open an
	 * enterprise.
	 */
	static final String ONE = "13800000001", TWO = "13800000002";

	/**
	 * The phone of the current test; it stays null if a test fails before or during login, which
	 * end checks.
	 */
	private Device d;

	/**
	 * Runs after every test, passed or failed, so each test starts with a new device.
	 */
	@After
	public void end() {
		if (d != null) {
			d.shutdown();
		}
	}

	// ------------------------------------------------------------ helpers

	/** A form POST to the stand-in server, as the app sends it; the reply parsed. */
	static JSONObject post(String path, String... kv) throws Exception {
		// The path is appended directly to the host, so callers pass paths starting with a slash.
		HttpURLConnection c = (HttpURLConnection) new URL("https://app.example" + path).openConnection();
		// With output enabled, writing the body turns the request into a POST.
		c.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		// kv alternates names and values, so an odd length throws on kv[i + 1]. Only values are
		// URL-encoded, so names must already be form-safe. For example ("hash", "ab", "key", "x
		// y") becomes hash=ab&key=x+y.
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		// Closing the stream finishes the body before the reply is requested.
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// getInputStream throws on an HTTP error status, so a failing call fails the test rather
		// than returning an error body.
		try (InputStream in = c.getInputStream()) {
			in.transferTo(b);
		}
		// The whole reply must be one JSON object; callers read code, hash, list or group_id from
		// it.
		return JSONObject.parseObject(b.toString("UTF-8"));
	}

	/** A session of the account on another phone. */
	static String hash(String mobile) throws Exception {
		// A separate login from the device's own. Setup and cleanup use its hash.
		return post("/api/login", "account", mobile, "password", "123456").getString("hash");
	}

	static String text(Device d, int id) {
		// Throws ClassCastException if the view with this id is not a TextView.
		return ((TextView) d.find(id)).getText().toString();
	}

	static int rows(Device d, int listId) {
		ListView l = d.find(listId);
		// -1 means no adapter has been set yet, which tells an untouched list apart from one that
		// loaded empty (0).
		return l.getAdapter() == null ? -1 : l.getAdapter().getCount();
	}

	/** Taps item `which` of the list dialog. */
	static void pickItem(Device d, int which) {
		// which is counted from 0.
		d.clickRow(d.id("select_dialog_listview"), which);
	}

	/** The card-folder tab (radio_button1) or the me tab (radio_button3). */
	static void tab(Device d, int radio) {
		// Every tab switch starts from the tab host, whatever screen the test is on.
		while (!(d.top() instanceof MainTabActivity)) {
			d.back();
		}
		// Clicking the other tab first means the click on radio always changes the checked button,
		// which a click on an already-checked radio button would not do.
		d.click(radio == R.id.radio_button1 ? R.id.radio_button3 : R.id.radio_button1).click(radio);
	}

	static <A extends Activity> A open(Device d, int id, Class<A> screen) {
		d.click(id);
		// Returns the activity that waitFor yields for screen, so callers can read its fields.
		return d.waitFor(screen);
	}

	/** The card folder → 添加 → 关注企业 → the search field. */
	static void openSearch(Device d) {
		// Each click waits for its screen first, because the next id exists only on that screen.
		tab(d, R.id.radio_button1);
		open(d, R.id.header_next_btn, add_card_activity.class);
		open(d, R.id.add_card_focus, add_focus_enterprise.class);
		open(d, R.id.click_search, enterprise_search_activity.class);
	}

	static void search(Device d, String key, int expectedRows) {
		d.type(R.id.search_view, key);
		// Waits for an exact row count because search replies arrive asynchronously, so the count
		// is the only sign the reply was handled.
		d.waitUntil(() -> rows(d, R.id.list) == expectedRows);
	}

	/** The me tab → 我的企业: the enterprise home for a member, else the my-enterprise screen. */
	static void myEnterprise(Device d, Class<? extends Activity> screen) {
		tab(d, R.id.radio_button3);
		// The caller must know the membership state, because open waits for exactly that class.
		open(d, R.id.tv_my_enterprise, screen);
	}

	/** The enterprise home → 组织架构, once its address-book reply has been handled. */
	static void openAddressBook(Device d) {
		myEnterprise(d, Enterprise_Home_Activity.class);
		// Row 1 of rl_home opens the address book. In other tests, row 0 opens a web page and row
		// 2 opens marketing.
		d.clickRow(R.id.rl_home, 1);
		d.waitFor(enterprise_framework_activity.class);
		// load_lay is hidden once the reply has been handled, so rows read after this reflect it.
		d.waitUntil(() -> d.find(R.id.load_lay).getVisibility() == View.GONE);
	}

	static void query(Device d, String q) {
		d.type(R.id.search_view, q);
		// Lets 400 ms pass after typing so the search has reacted before the screen is read.
		d.later(400);
	}

	// ------------------------------------------------------------ what the user does

	@Test
	public void searchWithFilterScreen() {
		// Filters chosen on filter_enterprise_activity apply to the next search started from
		// add_focus_enterprise.
		d = Device.login(ONE, "123456");
		tab(d, R.id.radio_button1);
		open(d, R.id.focus, focus_enterprise_activity.class);
		open(d, R.id.header_next_btn, add_focus_enterprise.class);
		open(d, R.id.header_next_btn, filter_enterprise_activity.class);
		// adapterData is static and filled by the province reply; the area picker lists it, so
		// picking earlier would find nothing.
		d.waitUntil(() -> filter_enterprise_activity.adapterData != null);
		d.click(R.id.area);
		// Item 18 of the area list; the next assertion pins which entry that is.
		pickItem(d, 18);
		assertEquals("广东省", text(d, R.id.area));
		d.click(R.id.industry_class);
		// The industry list loads on the first click, so the test waits for both its data and the
		// dialog window before picking.
		d.waitUntil(() -> filter_enterprise_activity.industryData != null && !d.windows().isEmpty());
		pickItem(d, 6);
		assertEquals("文化传媒", text(d, R.id.industry_class));
		d.click(R.id.not_audit);
		// A chosen status button is marked by white text.
		assertEquals(Color.WHITE, ((TextView) d.find(R.id.not_audit)).getCurrentTextColor());
		open(d, R.id.header_next_btn, add_focus_enterprise.class);

		// 讯联 (广东省, 信息技术, 已认证) is filtered out
		open(d, R.id.click_search, enterprise_search_activity.class);
		// Two enterprises match 讯; with the filter only one row remains.
		search(d, "讯", 1);
		d.clickRow(R.id.list, 0);
		d.waitFor(enterprise_details_activity.class);
		// screen() puts each text on its own line, so the trailing newline checks the whole name.
		assertTrue(d.screen(), d.screen().contains("讯达广告传媒\n"));
		assertTrue(d.screen().contains("户外与新媒体广告投放。"));
		assertEquals("关注企业", text(d, R.id.focus_enterprise));

		// the filter screen opens blank, and the search then sends no choice
		d.back().back();
		open(d, R.id.header_next_btn, add_focus_enterprise.class);
		open(d, R.id.header_next_btn, filter_enterprise_activity.class);
		open(d, R.id.header_next_btn, add_focus_enterprise.class);
		open(d, R.id.click_search, enterprise_search_activity.class);
		// The second pass through the filter screen chose nothing, so both matches come back.
		search(d, "讯", 2);

		// a query cleared before its reply came leaves the list empty
		d.type(R.id.search_view, "华夏").type(R.id.search_view, "");
		d.pass(1000);
		assertEquals(-1, rows(d, R.id.list));
	}

	@Test
	public void detailsFollowAndApplyToJoin_thenCancelled() throws Exception {
		d = Device.login(TWO, "123456");
		try {
			openSearch(d);
			search(d, "华夏", 1);
			d.clickRow(R.id.list, 0);
			d.waitFor(enterprise_details_activity.class);
			// Following from the details screen returns to the follow list, which must then show
			// the enterprise.
			d.click(R.id.focus_enterprise);
			d.waitUntil(() -> "成功".equals(d.lastToast()));
			d.waitFor(focus_enterprise_activity.class);
			d.waitUntil(() -> d.screen().contains("华夏餐饮管理有限公司"));

			myEnterprise(d, main_tab4_activity.class);
			open(d, R.id.apply_join, add_focus_enterprise.class);
			open(d, R.id.click_search, enterprise_search_activity.class);
			search(d, "华夏", 1);
			d.clickRow(R.id.list, 0);
			d.waitFor(enterprise_details_activity.class);
			// Reached through 申请加入, the same details button offers joining instead of following.
			assertEquals("申请加入", text(d, R.id.focus_enterprise));
			d.click(R.id.focus_enterprise);
			d.waitFor(main_tab4_activity.class);
			assertEquals("成功,等待审核...", d.lastToast());
			// Only after applying does the non-member screen name the pending enterprise and
			// switch its button to 取消申请.
			assertEquals("您已经申请加入华夏餐饮管理有限公司公司,请等待管理员审核", text(d, R.id.tab4_text));
			assertEquals("取消申请", text(d, R.id.apply_join));
			open(d, R.id.open_enterprise, Main01Activity.class);
			// Viewing the applied enterprise loads its page by group id 4, the same id the cleanup
			// uses.
			assertEquals("https://app.example/group/page/4", shadowOf((WebView) d.find(R.id.webView)).getLastLoadedUrl());

			// 添加 → 关注企业 follows, after 申请加入 was opened; the application stays, and can be cancelled
			openSearch(d);
			search(d, "讯达", 1);
			d.clickRow(R.id.list, 0);
			d.waitFor(enterprise_details_activity.class);
			assertEquals("关注企业", text(d, R.id.focus_enterprise));
			d.click(R.id.focus_enterprise);
			d.waitUntil(() -> "成功".equals(d.lastToast()));
			myEnterprise(d, main_tab4_activity.class);
			assertEquals("您已经申请加入华夏餐饮管理有限公司公司,请等待管理员审核", text(d, R.id.tab4_text));
			d.click(R.id.apply_join);
			d.waitUntil(() -> "已取消".equals(d.lastToast()));
			myEnterprise(d, main_tab4_activity.class);
			assertEquals("您没有加入任何公司,搜索申请加入公司或创建公司", text(d, R.id.tab4_text));
		} finally {
			// Cleanup with a fresh login undoes the application and both follows. Replies are
			// ignored, so calls for states the test never reached do no harm.
			String h = hash(TWO);
			post("/api/group/cancel_apply_join", "hash", h, "group_id", "4");
			post("/api/group/unfollow", "hash", h, "group_id", "4");
			post("/api/group/unfollow", "hash", h, "group_id", "5");
		}
	}

	@Test
	public void myFollows_openUnfollowAndQuit() throws Exception {
		String h = hash(TWO);
		// A name unique per run, so a leftover from an earlier run cannot match it; nanoTime %
		// 100000 adds up to five digits.
		String name = "远航" + System.nanoTime() % 100000 + "有限公司";
		// Set up on the server before the device logs in, so the screens load this state. TWO
		// creates an enterprise, which makes it a member, and follows group 2.
		String mine = post("/api/group/apply", "hash", h, "name", name, "district", "440106", "tel", "1", "email", "a@b.c")
				.getString("group_id");
		post("/api/group/follow", "hash", h, "group_id", "2");
		try {
			d = Device.login(TWO, "123456");
			tab(d, R.id.radio_button1);
			open(d, R.id.focus, focus_enterprise_activity.class);
			d.waitUntil(() -> d.screen().contains("深蓝贸易有限公司"));
			d.clickRow(R.id.xListView, 1);
			d.waitFor(Main01Activity.class);
			open(d, R.id.header_next_btn, card_setting_activity.class);
			assertEquals("取消关注", text(d, R.id.card_delete));
			// The dialog's negative button (button2) is the one that carries out the unfollow
			// here.
			d.click(R.id.card_delete).click(android.R.id.button2);
			d.waitFor(focus_enterprise_activity.class);
			assertEquals("OK", d.lastToast());
			assertFalse(d.screen().contains("深蓝贸易有限公司"));

			myEnterprise(d, Enterprise_Home_Activity.class);
			open(d, R.id.header_next_btn, card_setting_activity.class);
			assertEquals("退出组织", text(d, R.id.card_delete));
			d.click(R.id.card_delete).click(android.R.id.button2);
			// Quitting must close both the settings screen and the enterprise home.
			d.waitUntil(() -> !(d.top() instanceof card_setting_activity) && !(d.top() instanceof Enterprise_Home_Activity));
			assertEquals("OK", d.lastToast());
			// The phone's stored community state changes, and the next line checks that the server
			// agrees.
			assertEquals("0", LoginActivity.community1[3]);
			assertEquals("3", post("/api/login", "account", TWO, "password", "123456").getJSONObject("community").getString("join_status"));
			assertTrue(post("/api/group/my_follows", "hash", h).getJSONArray("list").isEmpty());
		} finally {
			// Quits the created enterprise by the group_id from the apply reply.
			post("/api/group/quit", "hash", h, "group_id", mine);
			post("/api/group/unfollow", "hash", h, "group_id", "2");
		}
	}

	@Test
	public void openEnterpriseAndFillItsData() throws Exception {
		String name = "启航" + System.nanoTime() % 100000 + "软件有限公司";
		d = Device.login(TWO, "123456");
		try {
			myEnterprise(d, main_tab4_activity.class);
			// the filter screen loads the provinces first (the picker then reuses them)
			open(d, R.id.apply_join, add_focus_enterprise.class);
			open(d, R.id.header_next_btn, filter_enterprise_activity.class);
			d.waitUntil(() -> filter_enterprise_activity.adapterData != null);
			d.back().back();
			d.waitFor(main_tab4_activity.class);
			open(d, R.id.open_enterprise, open_enterprise_activity.class);
			// Submitting with an empty name gives a toast and stays on the screen.
			d.click(R.id.open_enterprise);
			assertEquals("企业名称不能为空!", d.lastToast());
			d.type(R.id.enterprise_name, name);

			// Picks the address twice: a second pick must replace the text and close the picker
			// again.
			for (int pick = 0; pick < 2; pick++) {
				d.click(R.id.enterprise_address);
				// The picker shows 4 rows; row 3 gives the address asserted below.
				d.waitUntil(() -> rows(d, R.id.listView3) == 4);
				d.clickRow(R.id.listView3, 3);
				assertTrue(d.windows().isEmpty());
				assertEquals("广东省广州市天河区", text(d, R.id.enterprise_address));
			}
			d.click(R.id.open_enterprise);
			d.waitFor(open_enterprise_detailed_data_activity.class);
			assertEquals("开通成功,请填写企业详细资料", d.lastToast());
			// capitalData is read by reflection; the next step waits until it is set.
			d.waitUntil(() -> ReflectionHelpers.getField(d.top(), "capitalData") != null);
			d.click(R.id.header_next_btn);
			assertEquals("企业性质不能为空!", d.lastToast());
			// Each pair is a picker view and the item to tap. textView4 is a date picker and is
			// handled separately.
			int[][] picks = {{R.id.textView1, 1}, {R.id.textView2, 0}, {R.id.textView3, 1}, {R.id.textView5, 3}};
			for (int[] p : picks) {
				d.click(p[0]);
				pickItem(d, p[1]);
			}
			assertEquals("民营企业", text(d, R.id.textView1));
			d.click(R.id.textView4);
			d.date(2018, 3, 9).click(android.R.id.button1);
			// The date is written without zero padding: 2018, 3, 9 shows as 2018-3-9.
			assertEquals("2018-3-9", text(d, R.id.textView4));
			d.type(R.id.connection_person, "李娜").type(R.id.url, "https://qihang.example")
					.type(R.id.detailed_address, "天河路1号").type(R.id.manage_scope, "软件开发")
					.type(R.id.enterprise_introduction, "移动应用外包");
			d.click(R.id.header_next_btn);
			d.waitFor(main_tab4_activity.class);
			assertEquals("OK", d.lastToast());
			// the push of the new enterprise: 我的企业 is its home now
			d.waitUntil(() -> "1".equals(LoginActivity.community1[3]));
			myEnterprise(d, Enterprise_Home_Activity.class);
			// The header shows the name up to 有限; for example 启航12345软件有限公司 shows as 启航12345软件.
			assertEquals(name.substring(0, name.indexOf("有限")), text(d, R.id.header_title));

			// Searches with the device's own session to check the saved details on the server.
			JSONArray found = post("/api/group/search", "hash", Constant.hash, "key", name).getJSONArray("list");
			assertEquals(1, found.size());
			assertEquals("移动应用外包", found.getJSONObject(0).getString("description"));
			assertEquals("440106", found.getJSONObject(0).getString("district"));
			assertEquals("1", found.getJSONObject(0).getString("industry_category"));
			assertEquals("1", found.getJSONObject(0).getString("join_status"));
		} finally {
			// Cleanup finds the enterprise by its unique name and quits it only if it was created.
			JSONArray found = post("/api/group/search", "hash", hash(TWO), "key", name).getJSONArray("list");
			if (!found.isEmpty()) {
				post("/api/group/quit", "hash", hash(TWO), "group_id", found.getJSONObject(0).getString("id"));
			}
		}
	}

	@Test
	public void addressBook_departments_memberDetails() {
		d = Device.login(ONE, "123456");
		tab(d, R.id.radio_button1);
		open(d, R.id.enterprise_framework, enterprise_framework_activity.class);
		// The card-folder entry opens the same address book; it lists three departments.
		d.waitUntil(() -> rows(d, R.id.main_tab1_lv) == 3);
		// Each department's name is followed by its member count.
		assertTrue(d.screen(), d.screen().contains("总经办\n2\n研发部\n1\n市场部\n1\n"));
		d.clickRow(R.id.main_tab1_lv, 1);
		d.waitFor(department_detailed_information.class);
		// A department lists its members first, then its sub-departments in main_tab1_lv01.
		assertTrue(d.screen(), d.screen().endsWith("王芳\nJava工程师\n专注后端开发\n前端组\n"));
		d.clickRow(R.id.main_tab1_lv01, 0);
		// A sub-department opens on the same screen class, so the test waits for its name in the
		// header instead of a new activity.
		d.waitUntil(() -> text(d, R.id.header_title).equals("前端组"));
		d.clickRow(R.id.main_tab1_lv, 0);
		d.waitFor(person_info_activity.class);
		assertTrue(d.screen(), d.screen().contains("李强"));
		// back on 研发部, its own member again
		d.back().back();
		assertEquals("研发部", text(d, R.id.header_title));
		d.clickRow(R.id.main_tab1_lv, 0);
		d.waitFor(person_info_activity.class);
		assertTrue(d.screen(), d.screen().contains("王芳") && !d.screen().contains("李强"));
	}

	@Test
	public void localSearch_matchesNamePositionOrSignature_opensAHit() {
		d = Device.login(ONE, "123456");
		tab(d, R.id.radio_button1);
		open(d, R.id.focus, focus_enterprise_activity.class);
		d.waitUntil(() -> d.screen().contains("深蓝贸易有限公司\n云帆物流有限公司"));
		tab(d, R.id.radio_button1);
		open(d, R.id.add_card_search, home_search_activity.class);
		// The home search waits for a non-empty last_update_time, which is set when the address
		// book has loaded.
		d.waitUntil(() -> !enterprise_framework_activity.last_update_time.isEmpty());
		// Each case pairs a query with the text expected: a match by name, one by position, and
		// one by signature, all under the 内部通讯录 group.
		String[][] cases = {
				{"李强", "内部通讯录\n李强\n前端工程师\n界面要好看\n"},
				{"工程师", "内部通讯录\n王芳\nJava工程师\n专注后端开发\n李强\n"},
				{"客户第一", "内部通讯录\n赵敏\n市场经理\n客户第一\n"}};
		for (String[] c : cases) {
			query(d, c[0]);
			assertTrue(c[0] + ": " + d.screen(), d.screen().contains(c[1]));
		}
		query(d, "13900000012");
		// A phone number yields no groups at all.
		assertEquals(0, ((ExpandableListView) d.find(R.id.el_view)).getExpandableListAdapter().getGroupCount());
		query(d, "深蓝");
		assertTrue(d.screen(), d.screen().contains("关注的企业\n深蓝贸易有限公司\n"));
		// Row 0 is the group header, so row 1 is the first followed enterprise.
		d.clickRow(R.id.el_view, 1);
		Main01Activity page = d.waitFor(Main01Activity.class);
		// The hit passes its page address in the data extra, with group id 2.
		assertEquals("https://app.example/group/page/2", page.getIntent().getStringExtra("data"));
	}

	@Test
	public void enterpriseHome_bannerShareAndLinks() {
		d = Device.login(ONE, "123456");
		myEnterprise(d, Enterprise_Home_Activity.class);
		assertEquals("讯联科技", text(d, R.id.header_title));
		d.waitUntil(() -> d.screen().contains("企讯名片 让交换更简单"));

		d.clickRow(R.id.rl_home, 0);
		d.waitFor(Main01Activity.class);
		assertEquals("https://app.example/group/page/1", shadowOf((WebView) d.find(R.id.webView)).getLastLoadedUrl());
		// Opening the page fills DpShareDialog's static text and image before the share button is
		// pressed.
		assertEquals("我分享了 讯联科技 的名片", DpShareDialog.defaultText);
		assertEquals("https://app.example/group/img/logo_xl.png", DpShareDialog.image);
		open(d, R.id.header_next_btn, card_setting_activity.class);
		d.click(R.id.share_btn);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DpShareDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void marketing_articleToAdPage_otherBanner() throws Exception {
		d = Device.login(ONE, "123456");
		myEnterprise(d, Enterprise_Home_Activity.class);
		d.clickRow(R.id.rl_home, 2);
		d.waitFor(Enterprise_Marketing.class);
		d.click(R.id.btn_search);
		// An empty address is refused with a toast.
		assertEquals("文章地址不能为空！", d.lastToast());
		// The spaces around the address are accepted, since the next step must open the ad page.
		d.type(R.id.edit_search, " https://app.example/adv/article/2 ");
		open(d, R.id.btn_search, ADfinshActivity.class);
		d.waitUntil(() -> text(d, R.id.txt_comment).equals("如何用营销工具推广企业"));
		WebView web = d.find(R.id.web_ad_finish);
		// The article opens as an ad page identified by a numeric id.
		assertTrue(shadowOf(web).getLastLoadedUrl().matches("https://app.example/adv/page/\\d+"));

		open(d, R.id.btn_webview, GgListChangedActivity.class);
		ListView ads = ((PullToRefreshListView) d.find(R.id.listv_gg_list)).getRefreshableView();
		// More than 3 ads must load before row 2 can be tapped.
		d.waitUntil(() -> ads.getAdapter().getCount() > 3);
		d.clickRow(R.id.listv_gg_list, 2);
		d.waitFor(ADfinshActivity.class);
		// The ad from the list loads with ?v=1 appended.
		d.waitUntil(() -> shadowOf(web).getLastLoadedUrl().endsWith("?v=1"));
		assertEquals("如何用营销工具推广企业", text(d, R.id.txt_comment));
		d.click(R.id.img_comment2);
		assertEquals("https://app.example/group/img/ad_purple.png", DpShareDialog.image);
		// The share link is the page that is loaded.
		assertEquals(shadowOf(web).getLastLoadedUrl(), DpShareDialog.defaultTitleUrl);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DpShareDialog);

		// a pull whose reply is an error (the session has ended) keeps the ads and ends the refresh
		d.back();
		open(d, R.id.btn_webview, GgListChangedActivity.class);
		ListView again = ((PullToRefreshListView) d.find(R.id.listv_gg_list)).getRefreshableView();
		d.waitUntil(() -> again.getAdapter().getCount() > 3);
		// Ends the device's session on the server, so the next pull gets an error reply.
		post("/api/logout", "hash", Constant.hash);
		d.pull(R.id.listv_gg_list);
		d.waitUntil(() -> "登录已失效,请重新登录".equals(d.lastToast()));
		assertEquals(View.VISIBLE, d.find(R.id.listv_gg_list).getVisibility());
		// The header is back to its idle text, so the refresh has ended.
		assertTrue(d.screen(), d.screen().contains("下拉刷新"));
	}

	@Test
	public void leaveMessages() throws Exception {
		d = Device.login(ONE, "123456");
		myEnterprise(d, Enterprise_Home_Activity.class);
		open(d, R.id.header_next_btn, card_setting_activity.class);
		open(d, R.id.common_textView, leave_msg_activity.class);
		d.waitUntil(() -> d.screen().contains("下周一上午十点开项目例会。"));
		int before = rows(d, R.id.xListView);
		String toast = d.lastToast();
		// Confirming the dialog with nothing typed changes nothing: the toast and row count stay
		// the same.
		d.click(R.id.add_leave_msg).click(android.R.id.button1);
		assertEquals(toast, d.lastToast());
		assertEquals(before, rows(d, R.id.xListView));
		// nanoTime keeps this run's message apart from earlier runs' messages.
		String msg = "周五聚餐" + System.nanoTime() % 1000;
		d.click(R.id.add_leave_msg).type(R.id.help_and_feedback_ed, msg).click(android.R.id.button1);
		d.waitUntil(() -> "OK".equals(d.lastToast()));
		assertEquals(before + 1, rows(d, R.id.xListView));
		assertTrue(d.screen().contains(msg));
		// The newest message is last in the server's list.
		JSONArray list = post("/api/leave_msg", "hash", Constant.hash, "group_id", "1").getJSONArray("list");
		assertEquals(msg, list.getJSONObject(list.size() - 1).getString("content"));
		assertEquals("张伟", list.getJSONObject(list.size() - 1).getString("true_name"));
	}

	@Test
	public void myEnterpriseTab_pendingApplicationCancelled() throws Exception {
		String h = hash(TWO);
		// Applies to group 1 through the server; code 0 is success.
		assertEquals(0, post("/api/group/apply_join", "hash", h, "group_id", "1").getIntValue("code"));
		try {
			d = Device.login(TWO, "123456");
			myEnterprise(d, main_tab4_activity.class);
			assertEquals("您已经申请加入讯联科技公司,请等待管理员审核", text(d, R.id.tab4_text));
			// With a pending application, the second button reads 查看企业.
			assertEquals("查看企业", text(d, R.id.open_enterprise));
			d.click(R.id.apply_join);
			d.waitUntil(() -> "已取消".equals(d.lastToast()));
			assertEquals("您没有加入任何公司,搜索申请加入公司或创建公司", text(d, R.id.tab4_text));
			assertEquals("申请加入", text(d, R.id.apply_join));
			assertEquals("3", post("/api/login", "account", TWO, "password", "123456").getJSONObject("community").getString("join_status"));
		} finally {
			// Cancels again in case the test stopped before the device did.
			post("/api/group/cancel_apply_join", "hash", h, "group_id", "1");
		}
	}

	// ------------------------------------------------------------ rules

	@Test
	public void addressBook_isSentAgainOnlyAfterAChange() throws Exception {
		d = Device.login(ONE, "123456");
		try {
			openAddressBook(d);
			// last_update_time is static, so it survives leaving the screen and is compared across
			// visits.
			String first = enterprise_framework_activity.last_update_time;
			assertEquals(3, rows(d, R.id.main_tab1_lv));
			// unchanged: the reply has no lists and the screen keeps the stored ones
			d.back();
			d.clickRow(R.id.rl_home, 1);
			d.waitFor(enterprise_framework_activity.class);
			d.waitUntil(() -> d.find(R.id.load_lay).getVisibility() == View.GONE);
			assertEquals(first, enterprise_framework_activity.last_update_time);
			assertEquals(3, rows(d, R.id.main_tab1_lv));
			// a member's profile changed: everything comes again
			post("/api/user/edit_information", "hash", Constant.hash, "signature", "今天出差");
			d.back();
			d.clickRow(R.id.rl_home, 1);
			d.waitFor(enterprise_framework_activity.class);
			// A change comes with a new last_update_time.
			d.waitUntil(() -> !first.equals(enterprise_framework_activity.last_update_time));
			d.clickRow(R.id.main_tab1_lv, 0);
			d.waitFor(department_detailed_information.class);
			assertTrue(d.screen(), d.screen().contains("张伟\n产品经理\n今天出差\n"));
		} finally {
			// Restores the signature with a fresh login.
			post("/api/user/edit_information", "hash", hash(ONE), "signature", "用心做好每一张名片");
		}
	}

	@Test
	public void enterpriseSettings_actOnTheEnterpriseShown() throws Exception {
		d = Device.login(ONE, "123456");
		try {
			tab(d, R.id.radio_button1);
			open(d, R.id.focus, focus_enterprise_activity.class);
			d.waitUntil(() -> d.screen().contains("深蓝贸易有限公司"));
			d.clickRow(R.id.xListView, 1);
			// A followed enterprise's page is opened first, so the later screens must not act on
			// that enterprise.
			d.waitFor(Main01Activity.class);
			// the own enterprise's 企业黄页 → 更多 → 添加留言: its own board
			myEnterprise(d, Enterprise_Home_Activity.class);
			d.clickRow(R.id.rl_home, 0);
			d.waitFor(Main01Activity.class);
			open(d, R.id.header_next_btn, card_setting_activity.class);
			open(d, R.id.common_textView, leave_msg_activity.class);
			d.waitUntil(() -> d.screen().contains("下周一上午十点开项目例会。"));
			// 云帆 from the home search → 更多 → 取消关注
			tab(d, R.id.radio_button1);
			open(d, R.id.add_card_search, home_search_activity.class);
			d.waitUntil(() -> !enterprise_framework_activity.last_update_time.isEmpty());
			query(d, "云帆");
			// Row 0 is the group header.
			d.clickRow(R.id.el_view, 1);
			d.waitFor(Main01Activity.class);
			open(d, R.id.header_next_btn, card_setting_activity.class);
			d.click(R.id.card_delete).click(android.R.id.button2);
			d.waitUntil(() -> !(d.top() instanceof card_setting_activity));
			assertEquals("OK", d.lastToast());
			// the follow list opened before drops 云帆's row, not the one tapped there
			assertEquals(1, focus_enterprise_activity.adapterData.size());
			// adapterData rows are arrays holding the name at index 1.
			assertEquals("深蓝贸易有限公司", focus_enterprise_activity.adapterData.get(0)[1]);
			JSONArray follows = post("/api/group/my_follows", "hash", Constant.hash).getJSONArray("list");
			assertEquals(1, follows.size());
			assertEquals("深蓝贸易有限公司", follows.getJSONObject(0).getString("name"));
		} finally {
			// Restores both of ONE's follows; the test removes one of them.
			post("/api/group/follow", "hash", hash(ONE), "group_id", "2");
			post("/api/group/follow", "hash", hash(ONE), "group_id", "3");
		}
	}
}
