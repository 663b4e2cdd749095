/*
 * Drives the card screens of the app on a Robolectric device while a second user acts through
 * direct HTTP calls to the StandIn server. A test first builds server state with the static
 * helpers: account() registers users, card() creates cards, and ask() plus confirm_exchange move
 * cards into folders. Then Device.login puts the app on screen and the test taps through it.
 * Outcomes are read back from the server with row() or waitServer(), or from static fields the
 * activities expose. Each test makes its own accounts, and the shared field d holds the device
 * that end() shuts down after the test.
 */
package com.meltavex.qixunproject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meltavex.qixunproject.sortlistview.SortModel;
import com.meltavex.qixunproject.ui.AppPrivacyActivity;
import com.meltavex.qixunproject.ui.ImageGridActivity;
import com.meltavex.qixunproject.ui.MainTabActivity;
import com.meltavex.qixunproject.ui.about_us_activity;
import com.meltavex.qixunproject.ui.add_card_activity;
import com.meltavex.qixunproject.ui.add_focus_enterprise;
import com.meltavex.qixunproject.zxing.MipcaActivityCapture;
import com.meltavex.qixunproject.ui.NewCardActivity;
import com.meltavex.qixunproject.ui.add_card_search_activity;
import com.meltavex.qixunproject.ui.card_setting_activity;
import com.meltavex.qixunproject.ui.card_template_activity;
import com.meltavex.qixunproject.ui.my_card_activity;
import com.meltavex.qixunproject.ui.enterprise_details_html_activity;
import com.meltavex.qixunproject.ui.main_tab2_activity;
import com.meltavex.qixunproject.utils.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.device.Device;
import stubs.device.StandIn;

/**
 * Card folder, search and exchange, new cards, my cards, card form, card settings,
 * add-card menu, card page, QR scan; then the rules they rest on. Each test registers its own
 * accounts; the other user is a second phone that talks to the stand-in server directly.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTest {

	/**
	 * The device of the current test, set by Device.login; it stays null for a test that fails
	 * before logging in.
	 */
	private Device d;

	@After
	public void end() {
		// A test that throws while building its accounts never logs in, so there is no device to
		// shut down.
		if (d != null) {
			d.shutdown();
		}
	}

	// ------------------------------------------------------------ the other phone

	/** A form POST to the stand-in server (plain HTTP), its JSON reply. */
	static JSONObject call(String path, String... kv) throws Exception {
		// Started here so the first helper call of a run finds the server listening.
		StandIn.ensureStarted();
		StringBuilder form = new StringBuilder();
		// kv alternates key and value, so call("/p", "a", "x y", "b", "1") sends "a=x+y&b=1"; only
		// values are URL-encoded, keys go in as written, and an odd count fails at kv[i + 1].
		for (int i = 0; i < kv.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return JSON.parseObject(fetch(path, form.toString()));
	}

	/**
	 * A null form sends no body and leaves the default GET; any other form turns on output, which
	 * makes HttpURLConnection send a POST.
	 */
	static String fetch(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://cards.example" + path).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// getInputStream throws for an HTTP error status, so a server error fails the test instead
		// of returning a body to parse.
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return b.toString(StandardCharsets.UTF_8);
		}
	}

	static JSONObject ok(JSONObject reply) {
		// The whole reply is the failure message, so a nonzero code shows what the server
		// answered; the reply is returned for chaining.
		assertEquals(reply.toJSONString(), 0, reply.getIntValue("code"));
		return reply;
	}

	/** A new account, registered by SMS code as the app does it: {mobile, session hash}. */
	static String[] account(String name) throws Exception {
		// The prefix plus eight zero-padded digits gives an 11-digit number, e.g. nextInt of 42
		// gives "13900000042"; a fresh number per call keeps tests from sharing users.
		String mobile = String.format("139%08d", new Random().nextInt(100000000));
		// The steps must run in this order: ask for a code, read it back from /standin/sms, trade
		// it for the session hash, then set the name and the password "123456" that Device.login
		// uses later.
		ok(call("/api/common/get_verify_code", "mobile_phone", mobile));
		String code = ok(call("/standin/sms", "mobile_phone", mobile)).getString("verify_code");
		String hash = ok(call("/api/common/verify_code", "mobile_phone", mobile, "verify_code", code)).getString("hash");
		ok(call("/api/user/fill_in_information", "hash", hash, "true_name", name, "password", "123456"));
		return new String[] {mobile, hash};
	}

	/** A new card of that session's user; its id. */
	static String card(String hash, String name, String org) throws Exception {
		return ok(call("/api/card/add", "hash", hash, "true_name", name, "org_name", org, "template_id", "1"))
				.getString("card_id");
	}

	/** The row of this card in a list reply of the session's user, or null. */
	static JSONObject row(String path, String hash, String cardId) throws Exception {
		// Only the first 50 rows are searched, so a card further down reads as absent.
		JSONArray list = ok(call(path, "hash", hash, "start", "0", "page_size", "50")).getJSONArray("list");
		for (int i = 0; i < list.size(); i++) {
			// Calling equals on cardId keeps a row with no id from throwing.
			if (cardId.equals(list.getJSONObject(i).getString("id"))) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	/** The user of hash asks for card, offering card mine. */
	static void ask(String hash, String card, String mine) throws Exception {
		ok(call("/api/card/request_exchange", "hash", hash, "card_id", card, "my_exchange_card_id", mine));
	}

	// ------------------------------------------------------------ the device

	interface Check {
		boolean holds() throws Exception;
	}

	/** Idles the app until the server's state shows the check. */
	void waitServer(Check c) {
		// The device keeps idling between checks, so the app's own requests can finish while the
		// server is polled.
		d.waitUntil(() -> {
			try {
				return c.holds();
			} catch (Exception e) {
				// A failed server call ends the wait as a test failure instead of being retried.
				throw new AssertionError(e);
			}
		});
	}

	String text(int id) {
		// Fails with ClassCastException if the view with this id is not a TextView.
		return ((TextView) d.find(id)).getText().toString();
	}

	// ------------------------------------------------------------ what the user does

	@Test
	public void cardFolder_groupedByPinyin_rowOpensCardPage() throws Exception {
		// a is the user on the device; b plays the other phone.
		String[] a = account("测试甲"), b = account("测试乙");
		String mine = card(a[1], "测试甲", "甲公司");
		// four cards of the other user come into the folder by exchanges
		String first = null;
		for (String name : new String[] {"王五", "阿强", "陈静", "8号"}) {
			String c = card(b[1], name, "乙公司");
			ask(a[1], c, mine);
			// b confirms: card_id is the card b was offered and my_exchange_card_id is b's own
			// card, which puts c into a's folder.
			ok(call("/api/card/confirm_exchange", "hash", b[1], "card_id", mine, "my_exchange_card_id", c));
			// Keeps the id of the card expected at the top of the folder, for the page URL checked
			// at the end.
			first = name.equals("阿强") ? c : first;
		}
		d = Device.login(a[0], "123456");
		// Read through the static instance, which exists only once login has shown the main tabs.
		BaseAdapter folder = main_tab2_activity.instance.adapter;
		d.waitUntil(() -> folder.getCount() == 4);
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			SortModel m = (SortModel) folder.getItem(i);
			order.append(m.getSortLetters()).append(m.ArrayData[1]).append(' ');
		}
		// Rows are grouped by initial letter in alphabetical order, and the name that starts with
		// a digit falls under # at the end.
		assertEquals("A阿强 C陈静 W王五 #8号 ", order.toString());
		// a touch at C in the side bar (27 letters, A-Z and #, over its height) puts C's first card at the top
		ListView list = d.touch(R.id.sidrbar, MotionEvent.ACTION_DOWN, 250 / 27).find(R.id.xListView_tab2);
		assertEquals("陈静", ((SortModel) list.getItemAtPosition(list.getFirstVisiblePosition())).ArrayData[1]);

		// Position 1 opens the card expected at the top of the list, so position 0 is not a card
		// row here.
		d.clickRow(R.id.xListView_tab2, 1);
		d.waitFor(enterprise_details_html_activity.class);
		// The page URL carries the session hash the login stored in Constant.hash.
		assertEquals("https://cards.example/api/card/htminf/?id=" + first + "&hash=" + Constant.hash,
				shadowOf((WebView) d.find(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void searchCard_requestExchangeWithPickedCard() throws Exception {
		String[] a = account("搜索甲"), b = account("搜索乙");
		String mine = card(a[1], "搜索甲", "甲公司");
		// The name is the prefix followed by the last eight digits of a's number, ten characters
		// in all, so it stays unique to this run.
		String name = "查找" + a[0].substring(3);
		// A second card whose name is only the first four characters, so the short query matches
		// both cards and the full one matches just one.
		card(b[1], name.substring(0, 4), "乙公司");
		card(b[1], name, "乙公司");
		d = Device.login(a[0], "123456");
		d.click(R.id.header_next_btn).click(R.id.autoCompleteTextView1);
		d.waitFor(add_card_search_activity.class);
		// the rest of the name is typed while the search for its first letters runs
		((SearchView) d.find(R.id.search_view)).setQuery(name.substring(0, 4), false);
		d.type(R.id.search_view, name);
		AdapterView<?> list = d.find(R.id.list);
		d.waitUntil(() -> list.getAdapter() != null && name.equals(((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.card_item_title)).getText().toString()));
		// Exactly one row shows that the later, full-name reply replaced the prefix results.
		assertEquals(1, list.getAdapter().getCount());
		d.tapIn(R.id.list, 0);
		// my only card is taken at once, and the request goes out with it
		d.waitUntil(() -> "添加成功".equals(d.lastToast()));
		// With a single card of its own the user gets no picker, so the search screen stays on
		// top.
		assertEquals(add_card_search_activity.class, d.top().getClass());
		assertEquals(" 等待验证   ", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_add_btn)).getText());
		// the other user sees the request
		assertEquals("2", row("/api/card/list_exchange", b[1], mine).getString("status"));
	}

	/** Logs in as phone and searches 添加 for the card named name, which asked for an exchange. */
	AdapterView<?> searchAsking(String phone, String name) {
		// Sets d for the caller, which owns the device from here on.
		d = Device.login(phone, "123456");
		d.click(R.id.header_next_btn).click(R.id.autoCompleteTextView1);
		d.waitFor(add_card_search_activity.class);
		d.type(R.id.search_view, name);
		AdapterView<?> list = d.find(R.id.list);
		d.waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void refusingARequestAnsweredElsewhere_saysSo_andTheSearchGoesOn() throws Exception {
		String[] a = account("拒绝甲"), b = account("拒绝乙");
		String mine = card(a[1], "拒绝甲", "甲公司");
		String name = "拒绝" + b[0].substring(3);
		String theirs = card(b[1], name, "乙公司");
		// b asks for a's card, so a's search shows b's card with an answer pending.
		ask(b[1], mine, theirs);
		AdapterView<?> list = searchAsking(a[0], name);
		// the request is agreed to on another phone, then 拒绝 is tapped here
		ok(call("/api/card/confirm_exchange", "hash", a[1], "card_id", theirs, "my_exchange_card_id", mine));
		// Child 0 of the row is refuse; the agree tests tap child 1.
		d.tapIn(R.id.list, 0);
		d.waitUntil(() -> "该交换请求已失效".equals(d.lastToast()));
		// The loading overlay is hidden again after the refusal fails, which leaves the screen
		// usable.
		assertEquals(View.GONE, d.find(R.id.load_lay).getVisibility());
		// typing on searches again: the card is now in the folder
		d.type(R.id.search_view, name.substring(0, 6));
		d.waitUntil(() -> "已添加".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_add_btn)).getText().toString()));
	}

	/** Logs in as that account and opens "new cards", waiting for its list. */
	private AdapterView<?> openNewCards(String account) {
		// Sets the shared device field for the caller.
		d = Device.login(account, "123456");
		d.click(R.id.new_card);
		d.waitFor(NewCardActivity.class);
		AdapterView<?> list = d.find(R.id.new_card_lv);
		d.waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void newCards_acceptARequest_bothUsersHoldTheCards() throws Exception {
		String[] a = account("新卡甲"), b = account("新卡乙");
		String mine = card(a[1], "新卡甲", "甲公司");
		String theirs = card(b[1], "新卡乙", "乙公司");
		ask(b[1], mine, theirs);
		AdapterView<?> list = openNewCards(a[0]);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The labels keep the padding spaces the app puts around them.
		assertEquals(" 同意  ", ((TextView) row.findViewById(R.id.item_add_btn)).getText());
		assertEquals(View.VISIBLE, row.findViewById(R.id.say_no).getVisibility());

		// Child 1 of the row is agree.
		d.tapIn(R.id.new_card_lv, 1);
		d.waitUntil(() -> "成功".equals(d.lastToast()));
		assertEquals(" 已添加 ", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_add_btn)).getText());
		// Status "3" on both sides means each user now holds the other's card.
		assertEquals("3", row("/api/card", a[1], theirs).getString("status"));
		assertEquals("3", row("/api/card", b[1], mine).getString("status"));

		// back in the folder the new card is there, with its own QR code
		d.click(R.id.header_back_btn);
		BaseAdapter folder = main_tab2_activity.instance.adapter;
		d.waitUntil(() -> folder.getCount() == 1);
		d.clickRow(R.id.xListView_tab2, 1);
		// card_setting_activity keeps the QR URL of the card opened from the folder in a static
		// field, which must match the server's value.
		assertEquals(row("/api/card", a[1], theirs).getString("qr_code_url"), card_setting_activity.qr_code_url);
	}

	@Test
	public void myCards_setDefault_permission_deleteOne() throws Exception {
		String[] a = account("我的甲");
		String first = card(a[1], "我的甲", "甲公司");
		String second = card(a[1], "我的乙", "乙公司");
		d = Device.login(a[0], "123456");
		// This route to the card grid goes through settings, where picking a card makes it the
		// default.
		d.click(R.id.radio_button3).click(R.id.setting).click(R.id.start_show_card);
		d.waitFor(ImageGridActivity.class);
		AdapterView<?> grid = d.find(R.id.gridview);
		d.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		// Picks the second card, which should become the default.
		d.tapIn(R.id.gridview, 1);
		d.click(android.R.id.button2);
		d.click(R.id.header_back_btn);
		// The default is saved in the background, so the test polls the server rather than reading
		// it once.
		waitServer(() -> "1".equals(row("/api/card/mine", a[1], second).getString("is_default")));
		// Setting a new default clears the flag on the old one.
		assertEquals("0", row("/api/card/mine", a[1], first).getString("is_default"));

		d.click(R.id.header_back_btn);
		d.click(R.id.radio_button2).click(R.id.tab3_my_card);
		d.waitFor(ImageGridActivity.class);
		AdapterView<?> mine = d.find(R.id.gridview);
		d.waitUntil(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 2);
		// The first card is opened, so the permission change and the delete below apply to it.
		d.tapIn(R.id.gridview, 0);
		d.waitFor(enterprise_details_html_activity.class);
		d.click(R.id.header_next_btn);
		d.waitFor(card_setting_activity.class);
		// its permission: no longer open to all
		d.click(R.id.privacy);
		d.waitFor(AppPrivacyActivity.class);
		// A new card starts with the switch checked.
		assertTrue(((CheckBox) d.find(R.id.is_switch_verification)).isChecked());
		d.click(R.id.is_switch_verification);
		// Unchecking the switch sets permission "2" on the server.
		waitServer(() -> "2".equals(row("/api/card/mine", a[1], first).getString("permission")));
		d.click(R.id.header_back_btn);
		d.waitFor(card_setting_activity.class);
		d.click(R.id.card_delete).click(android.R.id.button2);
		d.waitFor(ImageGridActivity.class);
		// The grid from before is the same instance, refreshed after the delete.
		d.waitUntil(() -> mine.getAdapter().getCount() == 1);
		assertNull(row("/api/card/mine", a[1], first));
	}

	@Test
	public void startCardSetting_flipsOnlyOnTheReturnFromTheCardChoice() {
		// A fixed demo account, since this test needs no cards of its own.
		d = Device.login("13800000001", "123456");
		d.click(R.id.radio_button3).click(R.id.setting).click(R.id.about_us);
		d.waitFor(about_us_activity.class);
		d.click(R.id.header_back_btn);
		// Returning from another screen leaves the setting at 否.
		assertEquals("否", text(R.id.start_show_card));
		d.click(R.id.start_show_card);
		d.waitFor(ImageGridActivity.class);
		d.click(R.id.start_image_btn).click(R.id.header_back_btn);
		// Only the return from the card choice, after start_image_btn, flips it to 是.
		assertEquals("是", text(R.id.start_show_card));
	}

	@Test
	public void createCardFromTemplate_thenEditIt() throws Exception {
		String[] a = account("模板甲");
		// One existing card, so the grid waits for a count of 1 before opening the templates.
		card(a[1], "模板甲", "甲公司");
		d = Device.login(a[0], "123456");
		d.click(R.id.radio_button2).click(R.id.tab3_my_card);
		d.waitFor(ImageGridActivity.class);
		AdapterView<?> grid = d.find(R.id.gridview);
		d.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		d.click(R.id.header_next_btn);
		d.waitFor(card_template_activity.class);
		AdapterView<?> templates = d.find(R.id.gridview);
		d.waitUntil(() -> templates.getAdapter() != null && templates.getAdapter().getCount() > 1);
		// Row 1 chooses the second template, which is why pic_url is later expected to end in
		// /template/2.png.
		d.clickRow(R.id.gridview, 1);
		d.waitFor(my_card_activity.class);
		// the avatar: the gallery hands back a picture, which is uploaded
		d.click(R.id.click_image);
		// A picture written to a temp file and handed to the gallery pick as the chosen avatar.
		File png = File.createTempFile("avatar", ".png");
		Files.write(png.toPath(), Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
		d.pick(png.getPath());
		// The overlay hides when the upload ends; the fields are typed only after that.
		d.waitUntil(() -> d.find(R.id.load_lay).getVisibility() == View.GONE);
		d.type(R.id.zh_name, "模板新卡").type(R.id.zh_position, "设计师").type(R.id.zh_enterprise_name, "新卡公司");
		d.click(R.id.preview);
		d.waitFor(ImageGridActivity.class);
		AdapterView<?> mine = d.find(R.id.gridview);
		d.waitUntil(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 2);
		// The new card is the second in the server's list, after the one created up front.
		JSONObject made = ok(call("/api/card/mine", "hash", a[1])).getJSONArray("list").getJSONObject(1);
		assertEquals("模板新卡", made.getString("true_name"));
		assertTrue(made.getString("pic_url").endsWith("/template/2.png"));
		String avatar = ok(call("/api/card/detail", "hash", a[1], "card_id", made.getString("id"))).getJSONObject("data").getString("avatar_url");
		// An uploaded avatar is served from the attach file path.
		assertTrue(avatar, avatar.startsWith("https://cards.example/api/attach/file/"));

		d.tapIn(R.id.gridview, 1);
		d.waitFor(enterprise_details_html_activity.class);
		d.click(R.id.header_next_btn);
		d.waitFor(card_setting_activity.class);
		d.click(R.id.common_textView);
		d.waitFor(my_card_activity.class);
		// The form is filled from the server in the background, so the test waits for the name
		// before typing over the position.
		d.waitUntil(() -> text(R.id.zh_name).equals("模板新卡"));
		assertEquals("新卡公司", text(R.id.zh_enterprise_name));
		d.type(R.id.zh_position, "总设计师").click(R.id.preview);
		d.waitFor(ImageGridActivity.class);
		JSONObject detail = ok(call("/api/card/detail", "hash", a[1], "card_id", made.getString("id"))).getJSONObject("data");
		assertEquals("总设计师", detail.getString("position"));
		assertEquals("模板新卡", detail.getString("true_name"));
	}

	@Test
	public void cardSettings_qrCode_complaint_deleteAFolderCard() throws Exception {
		String[] a = account("设置甲"), b = account("设置乙");
		String mine = card(a[1], "设置甲", "甲公司");
		String theirs = card(b[1], "设置乙", "乙公司");
		// a asks and b confirms, so b's card lands in a's folder.
		ask(a[1], theirs, mine);
		ok(call("/api/card/confirm_exchange", "hash", b[1], "card_id", mine, "my_exchange_card_id", theirs));
		d = Device.login(a[0], "123456");
		BaseAdapter folder = main_tab2_activity.instance.adapter;
		d.waitUntil(() -> folder.getCount() == 1);
		d.clickRow(R.id.xListView_tab2, 1);
		d.waitFor(enterprise_details_html_activity.class);
		d.click(R.id.header_next_btn);
		d.waitFor(card_setting_activity.class);
		// For a card from the folder the common button is a complaint, and the owner's settings
		// block is hidden.
		assertEquals("投诉", text(R.id.common_textView));
		assertEquals(View.GONE, d.find(R.id.card_setting_ll).getVisibility());

		// the card's QR code over the mask; a tap closes it
		d.click(R.id.Two_Code);
		View code = d.find(R.id.show_two_code);
		// The background becomes a bitmap only once the QR image has loaded.
		d.waitUntil(() -> code.getBackground() instanceof BitmapDrawable);
		d.click(R.id.load_lay);
		assertEquals(View.GONE, d.find(R.id.load_lay).getVisibility());

		// a complaint needs text: an empty one closes the dialog and sends nothing
		int toasts = ShadowToast.shownToastCount();
		d.click(R.id.common_textView).click(android.R.id.button1);
		// Gives a background request, if one were made, real time to start before settle runs what
		// is pending.
		Thread.sleep(300);
		d.settle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		// No open windows means the dialog closed.
		assertTrue(d.windows().isEmpty());
		// one with text goes out
		d.click(R.id.common_textView).type(R.id.help_and_feedback_ed, "名片信息不实").click(android.R.id.button1);
		d.waitUntil(() -> "投诉成功".equals(d.lastToast()));

		// delete it from the folder: the page closes, the folder loses the row, the server too
		d.click(R.id.card_delete).click(android.R.id.button2);
		// The page closes and the folder adapter from before loses the row.
		d.waitUntil(() -> "删除成功".equals(d.lastToast()));
		d.waitUntil(() -> folder.getCount() == 0);
		assertNull(row("/api/card", a[1], theirs));
	}

	@Test
	public void addCardMenu_reachesScanFollowAndSearch() throws Exception {
		d = Device.login("13800000001", "123456");
		d.click(R.id.header_next_btn);
		d.waitFor(add_card_activity.class);
		d.click(R.id.add_card_scan_two_code);
		// The toast is shown before the scanner activity starts.
		assertEquals("正在启动二维码扫描", d.lastToast());
		d.waitFor(MipcaActivityCapture.class);
		d.click(R.id.header_back_btn);
		d.waitFor(add_card_activity.class);
		d.click(R.id.add_card_focus);
		d.waitFor(add_focus_enterprise.class);
		d.click(R.id.header_back_btn);
		d.waitFor(add_card_activity.class);
		d.click(R.id.autoCompleteTextView1);
		d.waitFor(add_card_search_activity.class);
		// the menu closed as the search opened: back from the search reaches the card folder
		d.click(R.id.search_back);
		d.waitFor(MainTabActivity.class);
	}

	@Test
	public void cardPage_agreeByStatus_andOwnCardKeys() throws Exception {
		String[] a = account("页面甲"), b = account("页面乙");
		String mine = card(a[1], "页面甲", "甲公司");
		String asking = card(b[1], "页面乙", "乙公司");
		ask(b[1], mine, asking);
		AdapterView<?> list = openNewCards(a[0]);
		// key 5 with nearby_card: status 2 shows agree and refuse; agree confirms
		d.clickRow(R.id.new_card_lv, 0);
		d.waitFor(enterprise_details_html_activity.class);
		// The page loads the card_html_url that the server lists for the asking card.
		assertEquals(row("/api/card/list_exchange", a[1], asking).getString("card_html_url"),
				shadowOf((WebView) d.find(R.id.webView)).getLastLoadedUrl());
		assertEquals("同意", text(R.id.html_add_card));
		assertEquals(View.VISIBLE, d.find(R.id.html_say_no).getVisibility());
		d.click(R.id.html_add_card);
		// After agreeing, the label changes to 已同意 and the server shows the exchange done with
		// status 3.
		d.waitUntil(() -> text(R.id.html_add_card).equals("已同意"));
		assertEquals("3", row("/api/card", a[1], asking).getString("status"));
		d.back();

		// key 1 (own card, no back button): the main frame button goes back to the frame
		d.top().startActivity(new Intent(d.top(), enterprise_details_html_activity.class).putExtra("key", 1));
		d.waitFor(enterprise_details_html_activity.class);
		assertEquals(View.INVISIBLE, d.find(R.id.header_back_btn).getVisibility());
		// The own card's URL has the id in the path with hash as a query, unlike the ?id= form
		// used for folder cards.
		assertEquals("https://cards.example/api/card/htminf/" + mine + "?hash=" + Constant.hash,
				shadowOf((WebView) d.find(R.id.webView)).getLastLoadedUrl());
		d.click(R.id.go_main);
		d.waitFor(MainTabActivity.class);
		// key 4: the own card's page as the login gave it
		d.top().startActivity(new Intent(d.top(), enterprise_details_html_activity.class).putExtra("key", 4));
		d.waitFor(enterprise_details_html_activity.class);
		// With key 4 the URL carries no hash.
		assertEquals("https://cards.example/api/card/htminf/" + mine, shadowOf((WebView) d.find(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void scanACardsQrCode_openCardPage_requestExchange() throws Exception {
		String[] a = account("扫码甲"), b = account("扫码乙");
		String mine = card(a[1], "扫码甲", "甲公司");
		String theirs = card(b[1], "扫码乙", "乙公司");
		d = Device.login(a[0], "123456");
		d.click(R.id.header_next_btn).click(R.id.add_card_scan_two_code);
		MipcaActivityCapture scan = d.waitFor(MipcaActivityCapture.class);
		// a frame with no code in view: the scanner stays and takes the next frame
		d.camera(null);
		assertSame(scan, d.top());
		// A code of the form /cardhost/<id> opens the card page with that id.
		d.camera("https://cards.example/cardhost/" + theirs);

		d.waitFor(enterprise_details_html_activity.class);
		WebView page = d.find(R.id.webView);
		d.waitUntil(() -> ("https://cards.example/api/card/htminf/" + theirs).equals(shadowOf(page).getLastLoadedUrl()));
		assertEquals("交换名片", text(R.id.html_add_card));
		// my only card is taken, and back on the page the request goes out
		d.click(R.id.html_add_card);
		// Waits until the card picker has closed and the page shows the request as sent.
		d.waitUntil(() -> d.top() instanceof enterprise_details_html_activity && text(R.id.html_add_card).equals("等待验证"));
		assertEquals("2", row("/api/card/list_exchange", b[1], mine).getString("status"));
	}

	// ------------------------------------------------------------ rules

	@Test
	public void refusedRequest_theAskerSeesItUndoneAndMayAskAgain() throws Exception {
		String[] a = account("拒绝甲"), b = account("拒绝乙");
		String mine = card(a[1], "拒绝甲", "甲公司");
		String asking = card(b[1], "拒绝乙", "乙公司");
		ask(b[1], mine, asking);
		// On the asker's side a pending request has status "1".
		assertEquals("1", row("/api/card/list_exchange", b[1], mine).getString("status"));
		AdapterView<?> list = openNewCards(a[0]);
		d.tapIn(R.id.new_card_lv, 0);
		// Child 0 refuses the request.
		d.waitUntil(() -> "已拒绝".equals(d.lastToast()));
		assertEquals(" 添加 ", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_add_btn)).getText());
		// After a refusal the asker's row drops to "0", and the card is not in the asker's cards.
		assertEquals("0", row("/api/card/list_exchange", b[1], mine).getString("status"));
		assertNull(row("/api/card", b[1], mine));
		// The same request may be sent again, and its status is back to "1".
		ask(b[1], mine, asking);
		assertEquals("1", row("/api/card/list_exchange", b[1], mine).getString("status"));
	}

	@Test
	public void agreeingInSearch_theFolderRowKeepsTheCardsQrCode() throws Exception {
		String[] a = account("同意甲"), b = account("同意乙");
		String mine = card(a[1], "同意甲", "甲公司");
		String name = "同意" + a[0].substring(3);
		String theirs = card(b[1], name, "乙公司");
		ask(b[1], mine, theirs);
		AdapterView<?> list = searchAsking(a[0], name);
		// With a request pending the row offers agree.
		assertEquals("同意", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_add_btn)).getText());
		// Child 1 agrees.
		d.tapIn(R.id.list, 1);
		// (no row is drawn before the answer: drawing a row sets the screen back to "request sent")
		d.waitUntil(() -> main_tab2_activity.from_new_card);
		assertEquals("已添加", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_add_btn)).getText());
		assertEquals("3", row("/api/card", b[1], mine).getString("status"));

		d.click(R.id.search_back);
		BaseAdapter folder = main_tab2_activity.instance.adapter;
		d.waitUntil(() -> folder.getCount() == 1);
		d.clickRow(R.id.xListView_tab2, 1);
		// The card reached the folder with the QR URL the server has for it.
		assertEquals(row("/api/card", a[1], theirs).getString("qr_code_url"), card_setting_activity.qr_code_url);

	}
}
