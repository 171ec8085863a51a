/*
 * Drives the screens a user meets before reaching home: the splash with a stored user, login,
 * registration with an SMS code, and password reset. Each test seeds users and gateways through
 * JobTest's register, loggedIn, withGateway and post, then types and clicks through AppDriver. It
 * checks both what the app stored locally through UserUtils and GatewayUtils and what the server
 * now accepts through bind. SMS codes and push registrations are read back from the Robolectric
 * log, with the latest matching entry winning. awaitToast clears toasts so that each check sees
 * only the toast raised after it.
 */
package cn.talsarel.taotie.frag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.talsarel.taotie.AppDriver;
import cn.talsarel.taotie.JobTest;
import cn.talsarel.taotie.activity.*;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.gateway.NotConfigActivity;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.UserUtils;

/**
 * The jobs before the user is in: the splash re-checking a stored user, login, register and forgot
 * password (StartTest covers first use → intro → login). SMS codes are read from the stand-in's log.
 */
public class LoginJobsTest extends JobTest {

	private static final String MOBILE = "13800000001";

	/** Starts the splash and takes the screen it opens after its pause and the bind check. */
	private static String splashOpens() {
		Activity guide = AppDriver.start(GuideActivity.class, null);
		// Waits until the splash has started its next activity, then reads that activity's class
		// name.
		assertTrue(AppDriver.waitFor(() -> AppDriver.nextStarted(guide) != null));
		return shadowOf(guide).getNextStartedActivity().getComponent().getClassName();
	}

	private static String lastPushLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("XGPush");
		// Returns the newest XGPush message; callers take the part before the first comma.
		return logs.get(logs.size() - 1).msg;
	}

	private static String smsCode(String mobile) {
		// Scans every SMSSDK log line and keeps the last one for this mobile, so after a resend
		// the newest code is returned. Returns null when no code was logged.
		String prefix = "verification code for " + mobile + ": ", code = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMSSDK"))
			if (item.msg.startsWith(prefix))
				code = item.msg.substring(prefix.length());
		return code;
	}

	private static void awaitToast(String text) {
		assertTrue(text, AppDriver.waitFor(() -> text.equals(AppDriver.latestToast())));
		// Clearing the toasts means a later awaitToast with the same text cannot pass on this one.
		ShadowToast.reset();
	}

	private static int bind(String password) throws Exception {
		// Sends the MD5 of the password to the server. The tests expect code 200 when it matches
		// the stored one and 400 otherwise.
		return post("bind", "mobile", MOBILE, "passWord", AndroidUtils.getMD5(password)).get("code").getAsInt();
	}

	private static String text(Activity activity, String idName) {
		TextView view = AppDriver.view(activity, idName);
		// A missing view reads as empty text.
		return view == null ? "" : view.getText().toString();
	}

	@Test
	public void splashRefreshesStoredUserAndGatewayThenOpensHome() throws Exception {
		User user = loggedIn(MOBILE);
		DeviceInfo device = withGateway(user);
		// The stored gateway is deleted and the user is renamed on the server, so the checks below
		// show that the splash refetches both from the server.
		GatewayUtils.getInstance(context()).delete();
		post("updateUserInfo", "user_id", String.valueOf(user.getUserId()), "name", "小王");

		assertEquals(TaotieActivity.class.getName(), splashOpens());
		User stored = UserUtils.getInstance(context()).query();
		assertEquals("小王", stored.getName());
		assertEquals(AndroidUtils.getMD5(PASSWORD), stored.getPassWord());
		assertEquals(device.getMac(), GatewayUtils.getInstance(context()).query().getMac());
		// Push registration uses the user id after a fixed prefix.
		assertEquals("registered account taotieplus" + user.getUserId(), lastPushLog().split(",")[0]);
	}

	@Test
	public void splashClearsGatewayTheServerDropped_unknownUserGoesToLogin() throws Exception {
		User user = loggedIn(MOBILE);
		DeviceInfo device = withGateway(user);
		// The server drops the gateway. The splash still opens home, but it clears the stored
		// gateway and registers push with "*".
		post("delGateway_v2", "mac", device.getMac(), "user_id", String.valueOf(user.getUserId()));
		assertEquals(TaotieActivity.class.getName(), splashOpens());
		assertNull(GatewayUtils.getInstance(context()).query());
		assertEquals("registered account *", lastPushLog().split(",")[0]);

		// Once the server has forgotten all users, the stored user is unknown and the splash opens
		// login instead.
		server.reset();
		assertEquals(LoginActivity.class.getName(), splashOpens());
	}

	private static Activity login(String mobile, String password) {
		Activity login = AppDriver.start(LoginActivity.class, null);
		AppDriver.type(login, "edit_login_mobile", mobile);
		AppDriver.type(login, "edit_login_password", password);
		AppDriver.click(login, "btn_login");
		return login;
	}

	@Test
	public void loginStoresUserAndGatewayThenOpensHome() throws Exception {
		User user = register(MOBILE);
		DeviceInfo device = withGateway(user);
		// With the stored gateway removed, login has to fetch it from the server.
		GatewayUtils.getInstance(context()).delete();

		Activity login = login(MOBILE, PASSWORD);
		assertTrue(AppDriver.follow(login) instanceof TaotieActivity);
		assertTrue(login.isFinishing());
		User stored = UserUtils.getInstance(context()).query();
		assertEquals(user.getUserId(), stored.getUserId());
		assertEquals(AndroidUtils.getMD5(PASSWORD), stored.getPassWord());
		// A successful login also clears the first-login flag.
		assertFalse(UserUtils.getInstance(context()).isFirstLogin());
		assertEquals(device.getMac(), GatewayUtils.getInstance(context()).query().getMac());
	}

	@Test
	public void loginWithoutGatewayEndsOnNotConfigured() throws Exception {
		register(MOBILE);
		Activity home = AppDriver.follow(login(MOBILE, PASSWORD));
		assertTrue(home instanceof TaotieActivity);
		assertNull(GatewayUtils.getInstance(context()).query());
		// With no gateway, home moves on to the not-configured screen.
		assertTrue(AppDriver.follow(home) instanceof NotConfigActivity);
	}

	@Test
	public void loginRejectsEmptyFieldsAndWrongPassword() throws Exception {
		register(MOBILE);
		login(MOBILE, "");
		// An empty password gives the empty-field toast, and a wrong one the mismatch toast.
		awaitToast("手机号或密码不能为空");
		Activity login = login(MOBILE, "wrong1");
		awaitToast("手机号不存在或密码错误");
		// Neither rejection opens a screen or stores a user.
		assertNull(AppDriver.nextStarted(login));
		assertNull(UserUtils.getInstance(context()).query());
	}

	private static void fill(Activity screen, String code, String pwd1, String pwd2) {
		AppDriver.type(screen, "edit_register_smscode", code);
		AppDriver.type(screen, "edit_register_password1", pwd1);
		AppDriver.type(screen, "edit_register_password2", pwd2);
		AppDriver.click(screen, "btn_register");
	}

	@Test
	public void registerWithSmsCodeThenProfileOpensHome() throws Exception {
		// Marks the app as already used before login opens.
		AndroidUtils.setFirstUsed(context(), false);
		Activity login = AppDriver.start(LoginActivity.class, null);
		AppDriver.click(login, "txt_register");
		Activity register = AppDriver.follow(login);
		assertTrue(register instanceof RegisterActivity);
		AppDriver.type(register, "edit_register_mobile", MOBILE);
		AppDriver.click(register, "btn_register_obtain_smscode");
		// The code appears in the log asynchronously, so it is awaited before the form is filled.
		assertTrue(AppDriver.waitFor(() -> smsCode(MOBILE) != null));
		fill(register, smsCode(MOBILE), "pw1234", "pw1234");

		Activity account = AppDriver.follow(register);
		assertTrue(account instanceof AccountActivity);
		// The profile screen learns from its extras that it came from registration, and for which
		// mobile.
		assertEquals("RegisterActivity", account.getIntent().getStringExtra("extra_parent_activity"));
		assertEquals(MOBILE, ((User) account.getIntent().getSerializableExtra("extra_user")).getMobile());
		assertTrue(login.isFinishing() && register.isFinishing());
		assertEquals(AndroidUtils.getMD5("pw1234"), UserUtils.getInstance(context()).query().getPassWord());
		// The new password already binds on the server before the profile is finished.
		assertEquals(200, bind("pw1234"));

		AppDriver.click(account, "view_account_name");
		// Clicking the name row opens a dialog. The new name is typed and confirmed, then the main
		// looper runs so the result reaches the screen.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(AppDriver.id("edit_dialog_content"))).setText("小李");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AppDriver.click(account, "view_titlebar_right");
		assertTrue(AppDriver.follow(account) instanceof TaotieActivity);
		// The name has reached the server by the time home opens.
		assertEquals("小李", post("getuserinfo", "mobile", MOBILE).getAsJsonObject("user").get("name").getAsString());

		// The registered mobile is told so before any second code is sent.
		String code = smsCode(MOBILE);
		// Counting the SMSSDK lines lets the second attempt prove that no new code was logged.
		int logged = ShadowLog.getLogsForTag("SMSSDK").size();
		Activity again = AppDriver.start(RegisterActivity.class, null);
		AppDriver.type(again, "edit_register_mobile", MOBILE);
		AppDriver.click(again, "btn_register_obtain_smscode");
		awaitToast("该手机号已注册，请直接登录");
		assertEquals(logged, ShadowLog.getLogsForTag("SMSSDK").size());
		assertEquals(code, smsCode(MOBILE));
		// The obtain button is enabled again after the refusal.
		assertTrue(AppDriver.view(again, "btn_register_obtain_smscode").isEnabled());
	}

	@Test
	public void registerChecksMobileCodeAndPasswords() throws Exception {
		Activity screen = AppDriver.start(RegisterActivity.class, null);
		AppDriver.click(screen, "btn_register_obtain_smscode");
		// The checks come in this order: an empty mobile, then one whose format fails, then
		// registering before any code was requested. 23800000001 is refused and keeps the register
		// button disabled.
		awaitToast("手机号码不能为空");
		AppDriver.type(screen, "edit_register_mobile", "23800000001");
		assertFalse(AppDriver.view(screen, "btn_register").isEnabled());
		AppDriver.click(screen, "btn_register_obtain_smscode");
		awaitToast("手机格式不正确");
		AppDriver.type(screen, "edit_register_mobile", MOBILE);
		assertTrue(AppDriver.view(screen, "btn_register").isEnabled());
		AppDriver.click(screen, "btn_register");
		awaitToast("请先获取验证码");

		AppDriver.click(screen, "btn_register_obtain_smscode");
		assertTrue(AppDriver.waitFor(() -> smsCode(MOBILE) != null));
		// With a code sent, each field is checked in turn: empty code, empty passwords,
		// mismatching passwords, then a wrong code. The mismatch also clears the first password
		// field.
		fill(screen, "", "pw1234", "pw1234");
		awaitToast("验证码不能为空");
		fill(screen, smsCode(MOBILE), "", "");
		awaitToast("密码不能为空");
		fill(screen, smsCode(MOBILE), "pw1234", "pw4321");
		awaitToast("两次密码输入不一致，请重新输入");
		assertEquals("", text(screen, "edit_register_password1"));
		fill(screen, "0000", "pw1234", "pw1234");
		awaitToast("验证码错误");
		// registered elsewhere after the code was sent: register answers 2
		register(MOBILE);
		fill(screen, smsCode(MOBILE), "pw1234", "pw1234");
		awaitToast("该手机号已注册，请直接登录");
		assertNull(AppDriver.nextStarted(screen));
		// The password from the other registration still binds, so this screen's attempt changed
		// nothing on the server.
		assertEquals(200, bind(PASSWORD));
	}

	private static void verify(Activity screen, String mobile, String code) {
		AppDriver.type(screen, "edit_vertify_mobile", mobile);
		AppDriver.click(screen, "btn_vertify_obtain_smscode");
		// With no code given, the newest code logged for that mobile is submitted.
		submit(screen, code == null ? smsCode(mobile) : code);
	}

	private static void submit(Activity screen, String code) {
		AppDriver.type(screen, "edit_vertify_smscode", code);
		AppDriver.click(screen, "btn_vertify");
	}

	private static void newPasswords(Activity screen, String pwd1, String pwd2) {
		AppDriver.type(screen, "edit_new_password1", pwd1);
		AppDriver.type(screen, "edit_new_password2", pwd2);
		// The title bar's right button submits the new passwords.
		AppDriver.click(screen, "view_titlebar_right");
	}

	@Test
	public void forgotPasswordSetsNewPasswordAndReturnsToLogin() throws Exception {
		register(MOBILE);
		AndroidUtils.setFirstUsed(context(), false);
		Activity login = AppDriver.start(LoginActivity.class, null);
		AppDriver.click(login, "txt_forget_password");
		Activity reset = AppDriver.follow(login);
		assertTrue(reset instanceof ResetPasswordActivity);
		verify(reset, MOBILE, null);
		// After a successful verification, the reset screen shows the verified mobile.
		assertTrue(AppDriver.waitFor(() -> text(reset, "txt_modify_pwd_mobile").equals(MOBILE)));

		newPasswords(reset, "new123", "new123");
		awaitToast("密码重置成功");
		// Only the reset screen finishes; login stays open beneath it.
		assertTrue(reset.isFinishing());
		assertFalse(login.isFinishing());
		assertEquals(AndroidUtils.getMD5("new123"), UserUtils.getInstance(context()).query().getPassWord());
		// On the server, the new password binds and the old one is refused.
		assertEquals(200, bind("new123"));
		assertEquals(400, bind(PASSWORD));
	}

	@Test
	public void forgotPasswordChecksMobileCodeAndNewPasswords() throws Exception {
		register(MOBILE);
		Activity screen = AppDriver.start(ResetPasswordActivity.class, null);
		AppDriver.click(screen, "btn_vertify_obtain_smscode");
		awaitToast("手机号码不能为空");
		// A seven-digit mobile keeps the verify button disabled.
		AppDriver.type(screen, "edit_vertify_mobile", "1380000");
		assertFalse(AppDriver.view(screen, "btn_vertify").isEnabled());

		// An unregistered number gets the toast. The obtain button stays disabled until 60 seconds
		// of main-looper time have passed.
		verify(screen, "13900000009", null);
		awaitToast("用户未被注册或服务器连接失败");
		View obtain = AppDriver.view(screen, "btn_vertify_obtain_smscode");
		assertFalse(obtain.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(obtain.isEnabled());

		verify(screen, MOBILE, "0000");
		// A wrong code only shows up in the log, and the mobile label stays empty.
		assertTrue(AppDriver.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("验证码错误"))));
		assertEquals("", text(screen, "txt_modify_pwd_mobile"));
		// a number typed after the code was sent: the code's own number is reset
		register("13900000009");
		AppDriver.type(screen, "edit_vertify_mobile", "13900000009");
		// The code sent for MOBILE is submitted while the field shows the other number. The label
		// then shows MOBILE, the number the code was sent for.
		submit(screen, smsCode(MOBILE));
		assertTrue(AppDriver.waitFor(() -> text(screen, "txt_modify_pwd_mobile").equals(MOBILE)));
		newPasswords(screen, "", "");
		awaitToast("密码不能为空");
		newPasswords(screen, "new123", "new124");
		awaitToast("两次新密码输入不一致，请重新输入");
		// None of the rejected attempts changed the password on the server.
		assertEquals(200, bind(PASSWORD));
	}

	@Test
	public void forgotPasswordLeftBeforeTheUserArrives() throws Exception {
		register(MOBILE);
		Activity screen = AppDriver.start(ResetPasswordActivity.class, null);
		AppDriver.type(screen, "edit_vertify_mobile", MOBILE);
		AppDriver.click(screen, "btn_vertify_obtain_smscode");
		AppDriver.type(screen, "edit_vertify_smscode", smsCode(MOBILE));
		AppDriver.view(screen, "btn_vertify").performClick();
		// the verification arrives from the SMS thread; the user leaves before the user is fetched
		for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(5);
		// All activities are destroyed while that work is still pending, then the app gets a
		// second to settle. No user may be stored afterwards.
		AppDriver.destroyAll();
		AppDriver.settle(1000);
		assertNull(UserUtils.getInstance(context()).query());
	}
}
