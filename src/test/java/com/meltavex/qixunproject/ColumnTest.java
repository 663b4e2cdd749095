/*
 * Checks the page screens, the enterprise home and its columns, and the feed of a logged-in demo
 * account. Screens the app itself never opens are started through open(), which reuses the given
 * Intent so its extras reach the activity. Results are read from what a WebView last loaded, from
 * the static adapterData lists the activities fill, and, for feed paging, from the server through
 * ask() with the same Constant.hash session. The enterprise home keeps one embedded activity per
 * column in a LocalActivityManager, which page() reads by reflection. Setting Constant.hash to an
 * unknown value makes the app's next request fail as a lost session.
 */
package com.meltavex.qixunproject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.meltavex.qixunproject.ui.Enterprise_Home_Activity;
import com.meltavex.qixunproject.ui.Home_Opend_Enterprise_Setting;
import com.meltavex.qixunproject.ui.LoginActivity;
import com.meltavex.qixunproject.ui.Main01Activity;
import com.meltavex.qixunproject.ui.MainTabActivity;
import com.meltavex.qixunproject.ui.Main01MainActivity;
import com.meltavex.qixunproject.ui.Main03Activity;
import com.meltavex.qixunproject.ui.Main04Activity;
import com.meltavex.qixunproject.ui.ShowWebView;
import com.meltavex.qixunproject.ui.card_setting_activity;
import com.meltavex.qixunproject.ui.focus_enterprise_activity;
import com.meltavex.qixunproject.ui.home_opened_enterprise;
import com.meltavex.qixunproject.ui.main_tab1_activity;
import com.meltavex.qixunproject.ui.person_card_activity;
import com.meltavex.qixunproject.ui.tab1_html_activity;
import com.meltavex.qixunproject.utils.Constant;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Device;

/** The web page screen, enterprise columns, the feed, the other page screens. */
@RunWith(RobolectricTestRunner.class)
public class ColumnTest {

	private Device d;

	@After
	public void end() {
		if (d != null) {
			d.shutdown();
		}
	}

	/** Starts a screen nothing in the app starts, from the Intent its code reads, as the system would. */
	private <A extends Activity> A open(Intent intent, Class<A> cls) {
		// setClass keeps the caller's extras on the Intent; the new screen is started from
		// whatever is on top and returned once it is the top activity.
		d.top().startActivity(intent.setClass(d.top(), cls));
		return d.waitFor(cls);
	}

	private static String loaded(WebView w) {
		// The last URL given to the WebView, or null before any load.
		return shadowOf(w).getLastLoadedUrl();
	}

	/** The embedded page of column i of the enterprise home. */
	private static Activity page(home_opened_enterprise home, int i) {
		// Reads the private field "manager"; column i is registered as "View" + i, so column 1 is
		// "View1".
		LocalActivityManager m = ReflectionHelpers.getField(home, "manager");
		return m.getActivity("View" + i);
	}

	/**
	 * Depth-first search from v itself, returning the first ViewPager found or null; a view that
	 * is not a ViewGroup ends the loop at once.
	 */
	private static ViewPager pager(View v) {
		if (v instanceof ViewPager) {
			return (ViewPager) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ViewPager p = pager(((ViewGroup) v).getChildAt(i));
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/** Asks the stand-in server directly, with the app's session (to read or restore state around a test). */
	private static JSONObject ask(String path, String params) throws Exception {
		// Params are appended unencoded after the session hash, so callers must pass them already
		// encoded.
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.example" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("hash=" + Constant.hash + "&" + params).getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static int rows(Activity listPage) {
		ListView l = listPage.findViewById(android.R.id.list);
		// Zero until the page has an adapter, so waits can poll this before the first reply.
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
	}

	private main_tab1_activity feed() {
		return open(new Intent(), main_tab1_activity.class);
	}

	@Test
	public void webPage_titleAndPageMoreOpensSettings() {
		d = Device.login("13800000001", "123456");
		d.click(R.id.focus);
		d.waitFor(focus_enterprise_activity.class);
		// adapterData is static and filled by the list's reply, so the test waits for it before
		// reading row 0.
		d.waitUntil(() -> focus_enterprise_activity.adapterData != null && focus_enterprise_activity.adapterData.size() > 0);
		String[] row = focus_enterprise_activity.adapterData.get(0);
		// Position 1 is the first data row; row 0 of adapterData belongs to it.
		d.clickRow(R.id.xListView, 1);

		Main01Activity page = d.waitFor(Main01Activity.class);
		assertEquals(row[1], ((TextView) d.find(R.id.header_title)).getText().toString());
		// Row fields used here: 1 is the title, 3 the page URL and 4 the QR URL checked in the
		// settings.
		assertEquals(row[3], loaded(page.findViewById(R.id.webView)));
		TextView more = d.find(R.id.header_next_btn);
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals("更多", more.getText().toString());

		d.click(R.id.header_next_btn);
		d.waitFor(card_setting_activity.class);
		assertEquals(row[4], card_setting_activity.qr_code_url);
		assertTrue(d.screen(), d.screen().contains("企业设置") && d.screen().contains("取消关注"));
	}

	@Test
	public void enterpriseColumns_introPageAndAListRowOpensItsPage() {
		d = Device.login("13800000001", "123456");
		home_opened_enterprise home = open(new Intent(), home_opened_enterprise.class);
		// Each column is a radio button, and three appear once the column list has arrived.
		d.waitUntil(() -> ((RadioGroup) d.find(R.id.lay)).getChildCount() == 3);
		assertEquals("讯联科技", ((TextView) d.find(R.id.header_title)).getText().toString());
		assertTrue(d.screen(), d.screen().contains("企业简介\n新闻动态\n通知公告"));

		// column 0 is the intro page: its URL comes after the page is built
		WebView intro = page(home, 0).findViewById(R.id.webView);
		// The intro page is built before its URL is known, so the test waits for a load.
		d.waitUntil(() -> loaded(intro) != null);
		assertTrue(loaded(intro), loaded(intro).contains("/column/intro/"));

		// The view with id 1001 switches to column 1, whose page is read next.
		d.click(1001);
		Main03Activity news = (Main03Activity) page(home, 1);
		d.waitUntil(() -> rows(news) == 8);
		ListView list = news.findViewById(android.R.id.list);
		TextView time = list.getAdapter().getView(0, null, list).findViewById(R.id.lay3_time);
		// The time field shows the company name and a yyyy-MM-dd date on two lines.
		assertTrue(time.getText().toString(), time.getText().toString().matches("示例公司\n\\d{4}-\\d{2}-\\d{2}"));
		// Field 6 of a news row is the URL its detail page loads.
		String detail = news.adapterData[0][6];
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Main01Activity item = d.waitFor(Main01Activity.class);
		assertEquals(detail, loaded(item.findViewById(R.id.webView)));
		// leaving the enterprise home ends its pages too
		d.back().back();
		assertTrue(home.isDestroyed());
		// Column pages are ended along with the home that holds them.
		assertTrue(news.isDestroyed());
	}

	@Test
	public void feed_pullFillsItAndARowOpensItsPage() {
		d = Device.login("13800000001", "123456");
		feed();
		// The empty text shows until the first pull loads anything.
		assertTrue(d.screen(), d.screen().contains("没有相关动态数据"));
		d.pull(R.id.xListView);
		// A full first page is 20 rows.
		d.waitUntil(() -> main_tab1_activity.adapterData.size() == 20);
		assertFalse(d.screen().contains("没有相关动态数据"));
		String[] first = main_tab1_activity.adapterData.get(0);

		d.clickRow(R.id.xListView, 1);
		Main01Activity page = d.waitFor(Main01Activity.class);
		// Field 2 of a feed row is the page title and field 8 its URL.
		assertEquals(first[2], ((TextView) d.find(R.id.header_title)).getText().toString());
		assertEquals(first[8], loaded(page.findViewById(R.id.webView)));
	}

	@Test
	public void otherPages_tab1HtmlAndShowWebViewFromTheBanner() {
		d = Device.login("13800000001", "123456");
		tab1_html_activity html = open(new Intent(), tab1_html_activity.class);
		ViewGroup content = html.findViewById(android.R.id.content);
		// With an empty Intent the page loads a fixed URL into the first child of the content
		// view.
		assertEquals("http://m.baidu.com", loaded((WebView) content.getChildAt(0)));
		d.back();
		assertFalse(d.top() instanceof tab1_html_activity);

		d.click(R.id.radio_button3).click(R.id.tv_my_enterprise);
		Activity home = d.waitFor(Enterprise_Home_Activity.class);
		// the banner is built when the ads arrive; its pages appear with the next frame
		d.waitUntil(() -> d.later(20) != null && pager(d.find(R.id.vp_home)) != null && pager(d.find(R.id.vp_home)).getChildCount() > 0);
		d.tapIn(R.id.vp_home, 0);
		ShowWebView show = d.waitFor(ShowWebView.class);
		String url = show.getIntent().getStringExtra("url");
		assertTrue(url, url.startsWith("http"));
		assertEquals(url, loaded(show.findViewById(R.id.webView)));
		assertEquals(show.getIntent().getStringExtra("title_name"), ((TextView) d.find(R.id.header_title)).getText().toString());
		d.click(R.id.header_back_btn);
		// Closing the page returns to the same home instance.
		assertSame(home, d.top());
	}

	@Test
	public void otherPages_enterpriseSettingsDraftAndPersonCard() {
		d = Device.login("13800000001", "123456");
		open(new Intent().putExtra("id", "1"), Home_Opend_Enterprise_Setting.class);
		// Id 1 offers leaving the organisation, and id 2 offers unfollowing.
		assertEquals("退出组织", ((TextView) d.find(R.id.exit_tissue)).getText().toString());
		d.back();
		Activity settings = open(new Intent().putExtra("id", "2"), Home_Opend_Enterprise_Setting.class);
		assertEquals("企业设置", ((TextView) d.find(R.id.header_title)).getText().toString());
		assertEquals("取消关注", ((TextView) d.find(R.id.exit_tissue)).getText().toString());
		d.click(R.id.enterprise_share);
		// Sharing here only shows a toast.
		assertEquals("企业分享", d.lastToast());

		// key 1 only closes the card; any other key goes on to the main frame
		open(new Intent().putExtra("key", 1), person_card_activity.class);
		d.click(R.id.person_card);
		assertSame(settings, d.top());
		open(new Intent(), person_card_activity.class);
		d.click(R.id.person_card);
		assertTrue(d.top() instanceof MainTabActivity);
		// Going on to the main tabs finishes the screens below, the settings included.
		assertTrue(settings.isDestroyed());
	}

	@Test
	public void columnTypes_eachTypeGetsItsPageAndOnlyItsOwnRows() {
		d = Device.login("13800000001", "123456");
		home_opened_enterprise home = open(new Intent(), home_opened_enterprise.class);
		d.waitUntil(() -> home_opened_enterprise.columnData != null && ((RadioGroup) d.find(R.id.lay)).getChildCount() == 3);
		// Column 0 is an intro page, and the two list columns each get their own page class.
		assertTrue(page(home, 0) instanceof Main01MainActivity);
		Main03Activity news = (Main03Activity) page(home, 1);
		Main04Activity notices = (Main04Activity) page(home, 2);

		// swiping to a list column fetches it; the reply reaches that column's page only
		home_opened_enterprise.pager.setCurrentItem(2);
		d.waitUntil(() -> rows(notices) == 6);
		// The notices reply leaves the news page untouched.
		assertNull(news.adapterData);
		assertTrue(notices.adapterData[0][2], notices.adapterData[0][2].contains("通知"));
		home_opened_enterprise.pager.setCurrentItem(1);
		d.waitUntil(() -> rows(news) == 8);
		assertEquals(6, rows(notices));
		// The shared static list stays null, since each reply goes to its own column page.
		assertNull(home_opened_enterprise.list);

		// a lost session: the column's reply is refused and shown
		Constant.hash = "gone";
		home_opened_enterprise.pager.setCurrentItem(2);
		d.waitUntil(() -> "登录已失效,请重新登录".equals(d.lastToast()));
	}

	@Test
	public void feedPaging_loadMoreAppendsUntilTheEndAndRefreshStartsOver() throws Exception {
		d = Device.login("13800000001", "123456");
		// With more than 40 rows in all, there are two full pages of 20 and a third, which holds
		// at most 20.
		int all = ask("/api/group_feeds", "start=0&page_size=1000").getJSONArray("list").length();
		assertTrue("the demo user's enterprises give more than two pages", all > 40);
		feed();
		View more = d.find(R.id.xlistview_footer_content);
		// The load-more footer stays hidden until a full page has loaded.
		assertEquals(View.GONE, more.getVisibility());
		d.pull(R.id.xListView);
		d.waitUntil(() -> main_tab1_activity.adapterData.size() == 20);
		// a full page offers the next one; each appends, up to the last, shorter page
		assertEquals(View.VISIBLE, more.getVisibility());
		d.click(R.id.xlistview_footer_content);
		d.waitUntil(() -> main_tab1_activity.adapterData.size() == 40);
		d.click(R.id.xlistview_footer_content);
		// The third page is the last: 60 rows if there are that many, otherwise all of them.
		d.waitUntil(() -> main_tab1_activity.adapterData.size() == Math.min(all, 60));
		// newest first over the pages, no row twice
		Set<String> ids = new HashSet<>();
		for (String[] r : main_tab1_activity.adapterData) {
			// Field 0 is the row id, and no id may appear twice across pages.
			assertTrue(r[0], ids.add(r[0]));
		}
		// Field 4 compared as a string, row 0 against row 39, shows the newest rows come first
		// across the page boundary.
		assertTrue(main_tab1_activity.adapterData.get(0)[4].compareTo(main_tab1_activity.adapterData.get(39)[4]) > 0);

		d.pull(R.id.xListView);
		// A refresh starts over with one page instead of appending.
		d.waitUntil(() -> main_tab1_activity.adapterData.size() == 20);

		Constant.hash = "gone";
		d.pull(R.id.xListView);
		d.waitUntil(() -> "登录已失效,请重新登录".equals(d.lastToast()));
		// A failed refresh keeps the rows already shown.
		assertEquals(20, main_tab1_activity.adapterData.size());
	}

	@Test
	public void feedPaging_aUserFollowingNothingGetsNoRowsAndNoNextPage() {
		// This demo account follows nothing, so the feed reply is empty.
		d = Device.login("13800000002", "123456");
		feed();
		d.pull(R.id.xListView);
		// The empty text goes away once the reply is handled, even though no rows arrive.
		d.waitUntil(() -> !d.screen().contains("没有相关动态数据"));
		assertTrue(main_tab1_activity.adapterData.isEmpty());
		// An empty first page offers no next page.
		assertEquals(View.GONE, d.find(R.id.xlistview_footer_content).getVisibility());
	}
}
