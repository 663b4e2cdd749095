/*
 * Plays the login form, the main tab frame and the QR overlay through Device, with one Device per
 * test that end() shuts down. The tests read the app's static state (Constant.hash,
 * LoginActivity.update_info, person_info_activity.person_info_data) as signs that background work
 * has finished. refusingExit installs a SecurityManager so the app's exit path can run without
 * ending the test JVM.
 */
package com.meltavex.qixunproject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.meltavex.qixunproject.socket.service.NotifyingSockectService;
import com.meltavex.qixunproject.ui.LoginActivity;
import com.meltavex.qixunproject.ui.MainTabActivity;
import com.meltavex.qixunproject.ui.main_tab2_activity;
import com.meltavex.qixunproject.ui.main_tab3_activity;
import com.meltavex.qixunproject.ui.main_tab4_home_activity;
import com.meltavex.qixunproject.ui.person_info_activity;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.SPUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.device.Device;

/** Log in, the main frame, the show-my-QR overlay. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Device d;

	@After
	public void end() {
		if (d != null) {
			d.shutdown();
		}
	}

	/** Runs r, which ends in the app's System.exit; the exit is refused so the test JVM lives on. */
	static void refusingExit(Runnable r) {
		SecurityManager old = System.getSecurityManager();
		// checkPermission allows everything, so the exit is the only action refused; on JDKs that
		// disallow a SecurityManager by default, setSecurityManager throws
		// UnsupportedOperationException.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int status) {
				// Throwing here makes System.exit raise SecurityException in the caller, which the
				// catch below treats as success. If r returns normally, fail throws an
				// AssertionError, which the catch does not take.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			r.run();
			fail("the app did not exit");
		} catch (SecurityException expected) {
		} finally {
			// Restored in the finally so later tests run without the exit-blocking manager.
			System.setSecurityManager(old);
		}
	}

	@Test
	public void loginWithPassword_emptyFieldAndWrongPasswordRefused() {
		d = Device.start();
		// Only the phone field is filled, so the empty-password check fires before any request is
		// sent.
		d.type(R.id.login_phone, "13800000001").click(R.id.login_btn);
		assertEquals("密码不能为空", d.lastToast());
		assertTrue(d.top() instanceof LoginActivity);

		d.type(R.id.login_password, "wrong").click(R.id.login_btn);
		// Waiting for the button to be enabled again lets the reply to the wrong password be
		// handled before the toast is read.
		d.waitUntil(() -> d.find(R.id.login_btn).isEnabled());
		assertEquals("密码错误", d.lastToast());
		assertTrue(d.top() instanceof LoginActivity);

		d.type(R.id.login_password, "123456").click(R.id.login_btn);
		MainTabActivity main = d.waitFor(MainTabActivity.class);
		assertEquals("tab_tag_news", main.getTabHost().getCurrentTabTag());
		assertFalse(Constant.hash.isEmpty());
		assertNotNull(d.service(NotifyingSockectService.class));

		// the next start logs in by itself
		d.shutdown();
		// A second Device in the same test keeps the same Application, so the statics are not
		// reset and the saved login takes the app straight to the main frame.
		d = Device.start();
		d.waitFor(MainTabActivity.class);
	}

	@Test
	public void mainFrame_tabsUpdateNoticeLoginGuardAndExit() {
		Application app = RuntimeEnvironment.getApplication();
		// an older app than the server's latest version
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		d = Device.start();
		d.waitUntil(() -> LoginActivity.update_info != null);
		d.type(R.id.login_phone, "13800000001").type(R.id.login_password, "123456").click(R.id.login_btn);
		MainTabActivity main = d.waitFor(MainTabActivity.class);
		assertTrue(d.screen(), d.screen().contains("-- dialog --\n新版本 1.0\n"));

		d.click(R.id.radio_button2);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof main_tab3_activity);
		d.click(R.id.radio_button3);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof main_tab4_home_activity);
		d.click(R.id.radio_button1);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof main_tab2_activity);

		// the exit menu stops the socket service and ends the app
		refusingExit(() -> d.menu("退出"));
		// settle hands the stop that the exit menu recorded to Device, which destroys the service,
		// so service() then returns null.
		d.settle();
		assertNull(d.service(NotifyingSockectService.class));
	}

	@Test
	public void withoutHashTheMainFrameSendsToLogin() {
		d = Device.login("13800000001", "123456");
		// the session is gone and automatic login is off
		Constant.hash = "";
		SPUtils.put(d.top(), "微信自动登陆", false);
		d.click(R.id.radio_button3).click(R.id.tv_tjy).click(R.id.header_back_btn);
		d.waitFor(LoginActivity.class);
	}

	@Test
	public void showMyQrCode_tapCloses() {
		d = Device.login("13800000001", "123456");
		// The QR overlay shows the profile's data, so the test waits for it to load first.
		d.waitUntil(() -> person_info_activity.person_info_data != null);
		d.click(R.id.radio_button2).click(R.id.tab3_show_two_code);
		View code = d.find(R.id.show_two_code);
		assertEquals(View.VISIBLE, code.getVisibility());
		// The code's bitmap is set as the background later; a BitmapDrawable shows that it has
		// been drawn.
		d.waitUntil(() -> code.getBackground() instanceof BitmapDrawable);
		d.click(R.id.load_lay);
		assertEquals(View.GONE, d.find(R.id.load_lay).getVisibility());
	}
}
