/*
 * Drives the app's push socket service end to end. Each test logs in through Device, makes the
 * other party act through HTTP calls to the test server (helpers from CardTest), and then waits
 * for the service's effects: broadcasts, the notification with id 1, UI state, and static fields
 * on LoginActivity and main_tab2_activity. The server's own view is read back in two ways:
 * /standin/socket lists the ids of connected users, and its log file is searched since its last
 * start. The last test uses no server: a local ServerSocket hands the service a frame built by
 * hand, split into two pieces.
 */
package com.meltavex.qixunproject;

import static com.meltavex.qixunproject.CardTest.account;
import static com.meltavex.qixunproject.CardTest.ask;
import static com.meltavex.qixunproject.CardTest.call;
import static com.meltavex.qixunproject.CardTest.card;
import static com.meltavex.qixunproject.CardTest.ok;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltavex.qixunproject.socket.service.NotifyingSockectService;
import com.meltavex.qixunproject.ui.LoginActivity;
import com.meltavex.qixunproject.ui.MainTabActivity;
import com.meltavex.qixunproject.ui.NewCardActivity;
import com.meltavex.qixunproject.ui.main_tab2_activity;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.SPUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Device;

/**
 * The push socket as the main frame starts it, against the stand-in socket server; the other
 * user is a second phone that talks to the stand-in server directly.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketTest {

	private Device d;

	@After
	public void end() {
		if (d != null) {
			d.shutdown();
		}
	}

	/** The user has a logged-in connection to the socket server. */
	static boolean connected(String userId) {
		try {
			// contains compares against an Integer, so userId must parse as an int. A reply
			// without a connected array, or any call failure, surfaces as an AssertionError.
			return ok(call("/standin/socket")).getJSONArray("connected").contains(Integer.valueOf(userId));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** How often the running stand-in server has logged this text (its log is its stdout). */
	static int logged(String text) {
		try {
			// The log file sits in the same directory as the keystore named by the
			// standin.keystore property.
			File log = new File(new File(System.getProperty("standin.keystore")).getParentFile(), "standin.log");
			String s = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
			// Only the text after the last "StandInServer ready" counts, so lines from earlier
			// server runs are ignored; if that marker is missing, substring throws. split with
			// limit -1 keeps trailing empty pieces, so n matches always give n+1 pieces: "aXbX"
			// split on "X" gives 3 pieces, a count of 2. The text is used as a regular expression.
			return s.substring(s.lastIndexOf("StandInServer ready")).split(text, -1).length - 1;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Notification notification() {
		Context app = RuntimeEnvironment.getApplication();
		// The service's pushes are looked up under notification id 1; a later push posted under
		// the same id replaces the earlier one.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	static boolean broadcast(String action) {
		// Robolectric keeps every broadcast this application sent, so this is true if the action
		// was sent at any time in the test, not only recently.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pushesOfEachType_heartbeatAck_reconnect_secondLogin() throws Exception {
		// account gives the login name at [0] and the session hash at [1]; card returns the new
		// card's id, which ask and the exchange calls take.
		String[] a = account("推送甲"), b = account("推送乙");
		String mine = card(a[1], "推送甲", "甲公司"), secondMine = card(a[1], "推送丁", "甲公司");
		String theirs = card(b[1], "推送乙", "乙公司"), other = card(b[1], "推送丙", "乙公司");
		d = Device.login(a[0], "123456");
		MainTabActivity main = (MainTabActivity) d.top();
		String me = LoginActivity.user_id;
		// Pushes reach only a logged-in connection, so every scenario waits for the server to list
		// this user first.
		d.waitUntil(() -> connected(me));

		// req_card: the red dot on "new cards", the new-card list told; the tap opens that list
		ask(b[1], mine, theirs);
		d.waitUntil(() -> broadcast("new_card") && notification() != null);
		TextView newCard = main_tab2_activity.instance.findViewById(R.id.new_card);
		// The red dot is checked by the resource the right-hand compound drawable was made from;
		// index 2 is the right one in the order left, top, right, bottom.
		assertEquals(R.drawable.msg_alert, shadowOf(newCard.getCompoundDrawables()[2]).getCreatedFromResId());
		assertTrue(broadcast("socketServiceFilter"));
		// A tap on notification 1 must bring NewCardActivity to the top.
		d.openNotification(1);
		d.waitFor(NewCardActivity.class);

		// acpt_card: the card waits for the folder, which shows it when the user is back
		BaseAdapter folder = main_tab2_activity.instance.adapter;
		ask(a[1], other, mine);
		// b confirms the exchange a asked for, and the server pushes acpt_card to a; from_new_card
		// turning true shows that the folder received it.
		ok(call("/api/card/confirm_exchange", "hash", b[1], "card_id", mine, "my_exchange_card_id", other));
		d.waitUntil(() -> main_tab2_activity.from_new_card);
		d.click(R.id.header_back_btn);
		// The accepted card is the only entry in the folder at this point.
		assertEquals(1, folder.getCount());
		// its notification opens the main frame on the folder
		d.click(R.id.radio_button3);
		// The shade now holds the acpt_card notification under id 1, in place of the req_card one.
		d.openNotification(1);
		assertEquals("tab_tag_news", main.getTabHost().getCurrentTabTag());

		// add_card: exchanges taken unasked, the asker's card is added at once
		ok(call("/api/user/set_card_exchange_perm", "hash", a[1], "need_confirm", "0"));
		ask(b[1], secondMine, theirs);
		d.waitUntil(() -> folder.getCount() == 2);

		// refuse_join_group: the owner refuses the application; the applicant is told
		String name = "推送" + a[0];
		// b founds a group whose name is built from a's account, so it differs for each account;
		// the refusal text quotes the name without the suffix.
		String group = ok(call("/api/group/apply", "hash", b[1], "name", name + "有限公司", "tel", "01088886666",
				"email", "t@example.cn")).getString("group_id");
		ok(call("/api/group/apply_join", "hash", a[1], "group_id", group));
		// Acts as the group owner b on the pending application of user me.
		ok(call("/standin/group/refuse_join", "hash", b[1], "user_id", me));
		d.waitUntil(() -> (name + "拒绝了您的加入申请").equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT))));

		// agree_join_group: the owner agrees to the application; community1 and the tabs follow
		ok(call("/api/group/apply_join", "hash", a[1], "group_id", group));
		// The first tab's view is captured before the agreement, so the wait below can tell that
		// the tabs were rebuilt.
		View tab = main.getTabWidget().getChildTabViewAt(0);
		ok(call("/standin/group/agree_join", "hash", b[1], "user_id", me));
		// community1[3] turning to "1" marks the join; [0] and [1] then hold the group id and the
		// name without its suffix.
		d.waitUntil(() -> "1".equals(LoginActivity.community1[3]));
		assertEquals(group, LoginActivity.community1[0]);
		assertEquals(name, LoginActivity.community1[1]);
		d.waitUntil(() -> main.getTabWidget().getChildTabViewAt(0) != tab);
		// its notification opens 我的, not the folder of the card notification before it
		d.click(R.id.radio_button1);
		d.openNotification(1);
		// The notification of the join must open the tab_tag_search tab, even though the last card
		// notification opened tab_tag_news.
		assertEquals("tab_tag_search", main.getTabHost().getCurrentTabTag());

		// the first heartbeat, 10 s after connecting, is answered
		d.waitUntil(() -> logged("SOCKET -> user " + me + " heartbeat reply") > 0);

		// a second login in the same process logs in to the socket as the new user
		d.shutdown();
		// Turns off the saved automatic-login flag so the next start shows the login form instead
		// of reusing a's session.
		SPUtils.put(RuntimeEnvironment.getApplication(), "微信自动登陆", false);
		d = Device.login(b[0], "123456");
		String second = LoginActivity.user_id;
		d.waitUntil(() -> connected(second));

		// a failed heartbeat drops the connection; the service connects and logs in again
		Socket first = ReflectionHelpers.getField(d.service(NotifyingSockectService.class), "mSocket");
		NotifyingSockectService.HeartBeat = 2;
		// "> 1" asks for a second login in this server run's log, after the one made by
		// Device.login. The trailing space stops user 12 from matching the line for user 123.
		d.waitUntil(() -> first.isClosed() && logged("SOCKET login ok: user " + second + " ") > 1);
		assertTrue(connected(second));
	}

	@Test
	public void theServerClosesTheConnection_theReadLoopEnds() throws Exception {
		d = Device.login(account("断线甲")[0], "123456");
		String me = LoginActivity.user_id;
		d.waitUntil(() -> connected(me));
		// The service is taken before the drop, so isRun is read on the instance that owned the
		// dropped connection.
		NotifyingSockectService service = d.service(NotifyingSockectService.class);
		// The server reports how many connections it dropped for this user; exactly one must have
		// been open.
		assertEquals(1, ok(call("/standin/socket/drop", "user_id", me)).getIntValue("dropped"));
		// the read loop ends at end of stream, so the next start connects again
		d.waitUntil(() -> !ReflectionHelpers.<Boolean>getField(service, "isRun"));
	}

	@Test
	public void heartbeatsUnanswered_theServiceConnectsAgain() throws Exception {
		d = Device.login(account("无应答甲")[0], "123456");
		String me = LoginActivity.user_id;
		d.waitUntil(() -> connected(me));
		Socket first = ReflectionHelpers.getField(d.service(NotifyingSockectService.class), "mSocket");
		// the session ends on the server: the connection stays open, heartbeats go out but get no reply
		ok(call("/api/logout", "hash", Constant.hash));
		long timeout = Device.timeoutMillis;
		// The close needs the 45 s heartbeat plus some margin. The finally puts back the static
		// value so later tests keep Device's 15 s default.
		Device.timeoutMillis = 70000;
		try {
			// heartbeats at 10 s and 45 s: the second finds the first unanswered and connects again
			d.waitUntil(() -> first.isClosed());
		} finally {
			Device.timeoutMillis = timeout;
		}
	}

	/** Waits up to 5 s for the condition (the socket service's threads, with no device looper). */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// Polls in wall-clock time every 20 ms for up to 5 s and never idles the main looper,
		// since this test builds the service without a Device.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void aPushArrivingInTwoPieces_isReadWhole_aResetEndsTheReadLoop() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// The service connects to the host and port in socketPORT; both statics are reset in
			// the finally so later tests start clean.
			LoginActivity.socketPORT = new String[] {"127.0.0.1", String.valueOf(server.getLocalPort())};
			LoginActivity.user_id = "1";
			// The service is built directly and startCommand runs onStartCommand with flags 0 and
			// start id 1.
			ServiceController<NotifyingSockectService> service = Robolectric.buildService(NotifyingSockectService.class)
					.create().startCommand(0, 1);
			try (Socket s = server.accept()) {
				byte[] json = "{\"msg_func_type\":\"refuse_card\",\"title\":\"t\",\"content\":\"in two pieces\"}"
						.getBytes(StandardCharsets.UTF_8);
				// A 32-byte header is followed by the JSON body. Bytes 2 and 3 hold the total
				// length, high byte first, and byte 31 holds the body length. The 69-byte body
				// gives 101 = 0x65 in all, so f[2] is 0, f[3] is 0x65 and f[31] is 69. The
				// one-byte field needs a body under 256 bytes.
				byte[] f = new byte[32 + json.length];
				f[0] = f[1] = 0x5E;
				f[2] = (byte) (f.length >> 8);
				f[3] = (byte) f.length;
				f[4] = 3;
				f[14] = (byte) 0x80;
				f[15] = 3;
				f[31] = (byte) json.length;
				System.arraycopy(json, 0, f, 32, json.length);
				OutputStream out = s.getOutputStream();
				// The first write stops at byte 20, inside the header, and the 300 ms pause lets
				// the service see a short read. The notification text then shows that it joined
				// both pieces.
				out.write(f, 0, 20);
				out.flush();
				Thread.sleep(300);
				out.write(f, 20, f.length - 20);
				out.flush();
				until(() -> broadcast("socketServiceFilter"));
				assertEquals("in two pieces", String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)));
				// the connection is reset: every read fails, and the read loop ends instead of reading again
				s.setSoLinger(true, 0);
				s.close();
				until(() -> !ReflectionHelpers.<Boolean>getField(service.get(), "isRun"));
			} finally {
				// Destroyed even when an assertion fails, so the service stops before the statics
				// it uses are cleared.
				service.destroy();
				LoginActivity.socketPORT = null;
				LoginActivity.user_id = null;
			}
		}
	}
}
