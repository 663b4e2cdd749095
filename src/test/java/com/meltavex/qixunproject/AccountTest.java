/*
 * Robolectric tests that drive the account screens through a Device helper which clicks, types and
 * waits, and that query the server through CardTest.call. Each test starts or logs in its own
 * Device, and the @After method shuts it down. Helpers fetch the SMS code the server issued, make
 * a fresh phone number, fill the four code boxes, pick dialog rows and attach an avatar. The tests
 * check toasts, titles, static fields the app fills after login, and the server's state after each
 * action.
 */
package com.meltavex.qixunproject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.meltavex.qixunproject.socket.service.NotifyingSockectService;
import com.meltavex.qixunproject.ui.*;
import com.meltavex.qixunproject.utils.Constant;
import com.meltavex.qixunproject.utils.SPUtils;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Device;
import stubs.server.Users;

/**
 * Register, code login, forgotten and changed passwords, profile, log out, privacy,
 * about, feedback; then the error paths they check. Accounts whose password changes are new
 * ones (CardTest.account registers them on the stand-in server as the app does).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Set by each test; it stays null if a test fails before starting a Device, which end checks.
	 */
	private Device d;

	@After
	public void end() {
		if (d != null) {
			d.shutdown();
		}
	}

	/** The last SMS code the stand-in server sent to that phone. */
	static String sms(String phone) throws Exception {
		// Reads verify_code from the reply to the SMS lookup call for that phone.
		return CardTest.ok(CardTest.call("/standin/sms", "mobile_phone", phone)).getString("verify_code");
	}

	static String newPhone() {
		// 137 plus eight digits from the clock in microseconds modulo 10^8. A nanoTime of
		// 123456789012345 gives 123456789012 µs, then 56789012, so the number is 13756789012.
		return String.format("137%08d", (System.nanoTime() / 1000) % 100000000);
	}

	void typeCode(String code) {
		// Each box gets one character, so the code needs at least four characters, or substring
		// throws.
		int[] boxes = {R.id.ed_num1, R.id.ed_num2, R.id.ed_num3, R.id.ed_num4};
		for (int i = 0; i < boxes.length; i++) {
			d.type(boxes[i], code.substring(i, i + 1));
		}
	}

	void chooseItem(int i) {
		// Rows of the platform's list dialog, found by the id name select_dialog_listview.
		d.clickRow(d.id("select_dialog_listview"), i);
	}

	String text(int id) {
		return ((TextView) d.find(id)).getText().toString();
	}

	void login(String phone, String password) {
		d.type(R.id.login_phone, phone).type(R.id.login_password, password).click(R.id.login_btn);
	}

	/** The head picture: picked in the gallery, then cropped, as the phone's own apps hand them back. */
	void pickAvatar() throws Exception {
		d.click(R.id.click_image);
		chooseItem(0);
		// Taken before the pick, because the gallery and crop results come back to this activity,
		// and the wait below reads its photoName.
		Activity a = d.top();
		File picked = File.createTempFile("avatar", ".jpg");
		// A blank 400×300 JPEG written to a temp file is the gallery choice.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", picked);
		d.pick(picked.getPath());
		// Waits until the activity's private photoName field, read by reflection, is no longer
		// empty.
		d.waitUntil(() -> !ReflectionHelpers.<String>getField(a, "photoName").isEmpty());
	}

	@Test
	public void register_badPhoneAndWrongCodeRefused_thenTheUserLogsIn() throws Exception {
		d = Device.start();
		d.click(R.id.login_registe_btn);
		d.waitFor(registe_activity.class);
		// Next with no phone, then with a seven-digit phone, each shows its own toast without a
		// server call.
		d.click(R.id.reg_next_btn);
		assertEquals("手机号码不能为空", d.lastToast());
		d.type(R.id.reg_phone, "1234567").click(R.id.reg_next_btn);
		assertEquals("手机号码格式不对", d.lastToast());

		String phone = newPhone();
		d.type(R.id.reg_phone, phone).click(R.id.reg_next_btn);
		d.waitFor(verification_activity.class);
		String code = sms(phone);
		// The wrong code is 1234, or 4321 when the real code is 1234, so it never matches.
		typeCode(code.equals("1234") ? "4321" : "1234");
		d.click(R.id.ver_next_btn);
		d.waitUntil(() -> "验证码错误".equals(d.lastToast()));
		typeCode(code);
		d.click(R.id.ver_next_btn);
		d.waitFor(write_data_activity.class);
		assertEquals("填写资料", text(R.id.header_title));
		d.type(R.id.write_name, "王小明").type(R.id.occupation, "工程师");
		pickAvatar();
		d.click(R.id.header_next_btn);
		d.waitFor(set_password_activity.class);
		d.type(R.id.password, "abc123").type(R.id.confirm_password, "abc123").click(R.id.finish);
		d.waitFor(LoginActivity.class);
		assertEquals("注册成功,请登陆!", d.lastToast());

		login(phone, "abc123");
		d.waitFor(MainTabActivity.class);
		// person_info_data fills in after login. Index 9 holds the phone, so the wait makes sure
		// the data belongs to this user before other indexes are read.
		d.waitUntil(() -> person_info_activity.person_info_data != null && phone.equals(person_info_activity.person_info_data[9]));
		assertEquals("王小明", person_info_activity.person_info_data[0]);
		assertEquals("工程师", person_info_activity.person_info_data[2]);
		// Index 4 holds the avatar path, which points into the server's upload folder once the
		// picked image has been sent.
		assertTrue(person_info_activity.person_info_data[4].contains("/upload/"));
	}

	@Test
	public void loginByCode_theLoginScreenCloses() throws Exception {
		d = Device.start();
		// Kept so the test can check later that the code login closes the login screen.
		Activity loginScreen = d.top();
		d.click(R.id.tv_login_problem);
		// Row 1 of the login-problem menu opens code login; the other tests use row 0 for
		// forgotten password and row 2 for change password.
		chooseItem(1);
		d.waitFor(registe_activity.class);
		assertEquals("使用验证码登录", text(R.id.header_title));
		d.type(R.id.reg_phone, "13800000002").click(R.id.reg_next_btn);
		d.waitFor(verification_activity.class);
		assertEquals("验证码登录", text(R.id.ver_next_btn));
		typeCode(sms("13800000002"));
		d.click(R.id.ver_next_btn);
		d.waitFor(MainTabActivity.class);
		assertTrue(loginScreen.isDestroyed());
		assertEquals("10002", LoginActivity.user_id);
		assertEquals("127.0.0.1", LoginActivity.socketPORT[0]);
		// Index 10 holds the user id.
		d.waitUntil(() -> person_info_activity.person_info_data != null && "10002".equals(person_info_activity.person_info_data[10]));
	}

	@Test
	public void forgotPassword_codeCheckedResendStays_newPasswordLogsIn() throws Exception {
		// CardTest.account returns the phone first and the session hash second, as the other tests
		// index it; such accounts log in with 123456.
		String phone = CardTest.account("忘记甲")[0];
		d = Device.start();
		d.click(R.id.tv_login_problem);
		chooseItem(0);
		d.waitFor(Reset_Password_activity.class);
		d.type(R.id.et_photo_munber, phone).click(R.id.bt_next);
		d.waitFor(Verification_Code_Activity.class);
		String first = sms(phone);

		// the countdown runs from the start: a tap in its first second resends nothing, and it counts once a second
		d.click(R.id.tv_again);
		// d.later moves the clock forward: 2 s later the label reads 53 s, so the countdown starts
		// at 55 s.
		d.later(2000);
		assertEquals("重新获取验证码(53s)", text(R.id.tv_again));

		// a resent code keeps this screen
		d.later(53000);
		// Another 53 s brings the count to zero and restores the plain label, so the next tap
		// resends.
		assertEquals("重新获取验证码", text(R.id.tv_again));
		d.click(R.id.tv_again);
		// The loading mask hides once the reply to the resend arrives.
		d.waitUntil(() -> d.find(R.id.load_lay).getVisibility() == View.GONE);
		assertTrue(d.top() instanceof Verification_Code_Activity);
		String code = sms(phone);
		typeCode(code.equals("1234") ? "4321" : "1234");
		d.click(R.id.bt_next);
		d.waitUntil(() -> "验证码错误".equals(d.lastToast()));
		assertTrue(d.top() instanceof Verification_Code_Activity);

		typeCode(code);
		d.click(R.id.bt_next);
		d.waitFor(Set_Pxd_Activity.class);
		// Mismatched passwords are refused on the device, so the toast is there without waiting.
		d.type(R.id.et_pxd, "654321").type(R.id.et_confirm_pxd, "65432").click(R.id.bt_ok);
		assertEquals("密码不一致", d.lastToast());
		d.type(R.id.et_confirm_pxd, "654321").click(R.id.bt_ok);
		d.waitFor(LoginActivity.class);
		assertEquals("密码修改成功", d.lastToast());

		login(phone, "123456");
		d.waitUntil(() -> "密码错误".equals(d.lastToast()));
		login(phone, "654321");
		d.waitFor(MainTabActivity.class);
		// The resent code differs from the first one the server sent.
		assertNotEquals(first, code);
	}

	/** 忘记密码 → 修改密码 for the phone: its SMS code, then 777777 typed twice and 完成. */
	void resetTo777777(String phone) throws Exception {
		d = Device.start();
		d.click(R.id.tv_login_problem);
		// Row 2 opens the change-password variant of the registration screens.
		chooseItem(2);
		d.waitFor(registe_activity.class);
		assertEquals("修改密码", text(R.id.header_title));
		d.type(R.id.reg_phone, phone).click(R.id.reg_next_btn);
		d.waitFor(verification_activity.class);
		typeCode(sms(phone));
		d.click(R.id.ver_next_btn);
		d.waitFor(set_password_activity.class);
		d.type(R.id.password, "777777").type(R.id.confirm_password, "777777").click(R.id.finish);
	}

	@Test
	public void resetWithCodeThroughTheSetPasswordScreen() throws Exception {
		String phone = CardTest.account("重置乙")[0];
		resetTo777777(phone);
		d.waitFor(LoginActivity.class);
		assertEquals("成功,请登录!", d.lastToast());
		login(phone, "777777");
		d.waitFor(MainTabActivity.class);
	}

	@Test
	public void resetOfAnUnregisteredPhone_theFailureIsShown() throws Exception {
		// A fresh number has no account, so the server refuses the reset.
		resetTo777777(newPhone());
		d.waitUntil(() -> "该手机号未注册".equals(d.lastToast()));
		// The finish button keeps its label after the failure.
		assertEquals("完成", text(R.id.finish));
	}

	@Test
	public void changePassword_mismatchAndWrongOldRefused_backToLoginWithoutAutoLogin() throws Exception {
		String phone = CardTest.account("改密丙")[0];
		d = Device.login(phone, "123456");
		d.click(R.id.radio_button3).click(R.id.setting);
		d.waitFor(app_setting_activity.class);
		d.click(R.id.change_pass);
		d.waitFor(set_password_activity.class);
		assertEquals(View.VISIBLE, d.find(R.id.show_old_pass).getVisibility());
		// The confirm field differs by one digit, and this is checked before the server is asked.
		d.type(R.id.old_password, "123456").type(R.id.password, "888888").type(R.id.confirm_password, "88888").click(R.id.finish);
		assertEquals("两次密码不一致!", d.lastToast());
		// Now only the old password is wrong, and the server answers 原密码错误.
		d.type(R.id.old_password, "000000").type(R.id.confirm_password, "888888").click(R.id.finish);
		d.waitUntil(() -> "原密码错误".equals(d.lastToast()));
		d.type(R.id.old_password, "123456").click(R.id.finish);
		d.waitFor(LoginActivity.class);
		assertEquals("修改成功,请重新登录", d.lastToast());
		// The login screen opens with auto_login false and the auto-login preference turned off,
		// so the old session is not reused.
		assertFalse(d.top().getIntent().getBooleanExtra("auto_login", true));
		assertEquals(false, SPUtils.get(d.top(), "微信自动登陆", true));
		login(phone, "888888");
		d.waitFor(MainTabActivity.class);
		// the push socket logs in again with the new session
		d.waitUntil(() -> SocketTest.connected(LoginActivity.user_id));
	}

	@Test
	public void profile_viewThenEditKeepsMarriageAndSetsAvatar() throws Exception {
		String[] a = CardTest.account("资料丁");
		// Sets marriage to 2 on the server first, so the edit must carry that value through; the
		// screen shows it as 已婚.
		CardTest.ok(CardTest.call("/api/user/edit_information", "hash", a[1], "true_name", "资料丁", "marry", "2",
				"position", "销售", "signature", "你好"));
		d = Device.login(a[0], "123456");
		d.waitUntil(() -> person_info_activity.person_info_data != null && a[0].equals(person_info_activity.person_info_data[9]));
		d.click(R.id.radio_button3).click(R.id.tab3_person_info);
		d.waitFor(person_info_activity.class);
		// The title shows the name and the signature on two lines.
		assertEquals("资料丁\n你好", text(R.id.person_info_title));
		assertEquals("已婚", text(R.id.is_marriage));
		d.click(R.id.header_next_btn);
		d.waitFor(write_data_activity.class);
		assertEquals("编辑资料", text(R.id.header_title));
		// a name of blanks is refused by the server: the mask comes off
		d.type(R.id.write_name, "  ").click(R.id.header_next_btn);
		d.waitUntil(() -> "用户名不能为空".equals(d.lastToast()));
		assertEquals(View.GONE, d.find(R.id.load_lay).getVisibility());
		d.type(R.id.write_name, "资料丁");
		d.type(R.id.occupation, "销售总监");
		pickAvatar();
		// a crop that comes back cancelled (the picked file is no image) leaves the avatar as it is
		ImageView picked = d.find(R.id.im_mine_headPic);
		// The drawable from the first pick, compared by identity after the second pick.
		Object avatar = picked.getDrawable();
		d.click(R.id.click_image);
		chooseItem(0);
		d.pick(File.createTempFile("note", ".txt").getPath());
		assertSame(avatar, picked.getDrawable());
		d.click(R.id.header_next_btn);
		d.waitUntil(() -> d.top() instanceof person_info_activity && "销售总监".equals(text(R.id.occupation)));
		assertEquals("已婚", text(R.id.is_marriage));
		// Index 6 holds marriage, still 2 after the edit.
		assertEquals("2", person_info_activity.person_info_data[6]);
		assertTrue(person_info_activity.person_info_data[4].contains("/upload/"));
		ImageView head = d.find(R.id.im_mine_headPic);
		d.waitUntil(() -> head.getDrawable() != null);
	}

	@Test
	public void logOut_theServerDropsTheSession() throws Exception {
		d = Device.login("13800000001", "123456");
		// Kept before log out so the server can be asked afterwards whether this hash still has a
		// session.
		String hash = Constant.hash;
		d.click(R.id.radio_button3).click(R.id.setting);
		d.waitFor(app_setting_activity.class);
		d.click(R.id.log_out);
		// android.R.id.button2 is the dialog's negative-position button, which here confirms the
		// log out.
		StartTest.refusingExit(() -> d.click(android.R.id.button2));
		d.waitFor(LoginActivity.class);
		assertFalse(d.top().getIntent().getBooleanExtra("auto_login", true));
		// Logging out stops the push socket service.
		assertNull(d.service(NotifyingSockectService.class));
		d.waitUntil(() -> {
			try {
				// Polls the profile call with the old hash until the server answers
				// Users.NOT_LOGGED_IN; a failed call ends the wait as an AssertionError.
				return CardTest.call("/api/user/information", "hash", hash).getIntValue("code") == Users.NOT_LOGGED_IN;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void privacy_accountSettingsAreKept() throws Exception {
		String[] a = CardTest.account("隐私戊");
		d = Device.login(a[0], "123456");
		d.click(R.id.radio_button3).click(R.id.setting).click(R.id.set_privacy);
		d.waitFor(AppPrivacyActivity.class);
		CheckBox confirm = d.find(R.id.is_switch_verification);
		CheckBox search = d.find(R.id.is_phone_search);
		// Both switches start on for a new account and load asynchronously, so the test waits for
		// them.
		d.waitUntil(() -> confirm.isChecked() && search.isChecked());
		d.click(R.id.is_phone_search);
		// After the tap, the server stores 0 for can_search_by_mobile.
		d.waitUntil(() -> "0".equals(field("/api/user/get_search_by_mobile", a[1], "can_search_by_mobile")));
		// Leaving and reopening the screen loads both values from the server again.
		d.click(R.id.header_back_btn).click(R.id.set_privacy);
		CheckBox confirmAgain = d.find(R.id.is_switch_verification);
		d.waitUntil(confirmAgain::isChecked);
		assertFalse(((CheckBox) d.find(R.id.is_phone_search)).isChecked());
	}

	private static String field(String path, String hash, String key) {
		// Turns checked exceptions into AssertionError so the helper fits inside waitUntil
		// lambdas.
		try {
			return CardTest.call(path, "hash", hash).getString(key);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void about_versionCheckAndAgreements() {
		d = Device.start();
		d.click(R.id.login_registe_btn).click(R.id.privacy_protocol);
		Main01Activity privacy = d.waitFor(Main01Activity.class);
		// The privacy page address is passed to Main01Activity in the data extra.
		assertEquals("https://service.example/agreement/privacy.html", privacy.getIntent().getStringExtra("data"));
		// The agreement screen shows no next button.
		assertNotEquals(View.VISIBLE, d.find(R.id.header_next_btn).getVisibility());
		d.click(R.id.header_back_btn);
		assertTrue(d.top() instanceof registe_activity);
		d.click(R.id.header_back_btn);
		d.waitFor(LoginActivity.class);
		login("13800000001", "123456");
		d.waitFor(MainTabActivity.class);
		d.click(R.id.radio_button3).click(R.id.setting).click(R.id.about_us);
		d.waitFor(about_us_activity.class);
		d.click(R.id.version_update);
		d.waitUntil(() -> "已是最新版".equals(d.lastToast()));
		d.click(R.id.server_clause);
		d.waitFor(Main01Activity.class);
		assertEquals("https://service.example/agreement/service.html", shadowOf((WebView) d.find(R.id.webView)).getLastLoadedUrl());
		assertEquals("服务条款", text(R.id.header_title));
		d.click(R.id.header_back_btn).click(R.id.header_back_btn);

		// an older app gets the update notice
		Application app = RuntimeEnvironment.getApplication();
		// Setting the installed versionCode to 0 makes the server's version the newer one.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		d.click(R.id.about_us);
		d.waitFor(about_us_activity.class);
		d.click(R.id.version_update);
		d.waitUntil(() -> d.screen().contains("-- dialog --\n新版本 1.0\n"));
		// 立即更新: the package is downloaded
		d.click(android.R.id.button1);
		// After the positive button, the dialog closes and update.apk appears in the app's
		// external files folder.
		d.waitUntil(() -> !d.screen().contains("-- dialog --"));
		assertTrue(new File(app.getExternalFilesDir(null), "update.apk").isFile());
	}

	@Test
	public void feedback_emptyTextTakesNoTap() {
		d = Device.login("13800000001", "123456");
		d.click(R.id.radio_button3).click(R.id.tv_tjy);
		d.waitFor(Suggest_Activity.class);
		// With empty text the submit view takes no tap, so Device.click fails with an
		// AssertionError.
		assertThrows(AssertionError.class, () -> d.click(R.id.tv_submit));
		d.type(R.id.et_content, "希望增加名片分组");
		d.click(R.id.tv_submit);
		// Sent feedback returns to the main tabs.
		d.waitFor(MainTabActivity.class);
		assertEquals("反馈成功!", d.lastToast());
	}
}
