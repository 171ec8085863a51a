package cn.talsarel.taotie.frag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.*;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import cn.talsarel.taotie.AppDriver;
import cn.talsarel.taotie.JobTest;
import cn.talsarel.taotie.activity.*;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.gateway.ManagementActivity;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.HttpManager;
import cn.talsarel.taotie.utils.UserUtils;

/**
 * The jobs of a logged-in user, from the personal centre (SettingFragment): its entries, log out,
 * WeChat, change password, the profile with its avatar, and the about screen.
 */
public class AccountJobsTest extends JobTest {

	/**
	 * The one mobile used both to log in and to read the user back from the backend.
	 */
	private static final String MOBILE = "13800000001";

	/**
	 * Set by setting(); tests that call loggedIn directly set only the user, leaving device null.
	 */
	private User user;
	private DeviceInfo device;

	/** The personal centre of a logged-in user with a gateway. */
	private Activity setting() throws Exception {
		// The user must be registered first: withGateway posts the user's id as the gateway's
		// manager.
		user = loggedIn(MOBILE);
		device = withGateway(user);
		return AppDriver.start(SettingActivity.class, null);
	}

	/** Opens an entry of the personal centre and starts the screen it asks for. */
	private Activity open(String entry) throws Exception {
		// The click only queues the start; follow waits for it and starts the screen as the system
		// would.
		Activity setting = setting();
		AppDriver.click(setting, entry);
		return AppDriver.follow(setting);
	}

	private static void awaitToast(String text) {
		// Waits until the latest toast is exactly this text, then clears the toasts so a later
		// wait for the same text can't match this one.
		assertTrue(text, AppDriver.waitFor(() -> text.equals(AppDriver.latestToast())));
		ShadowToast.reset();
	}

	private static String text(Activity activity, String idName) {
		return ((TextView) AppDriver.view(activity, idName)).getText().toString();
	}

	private static JsonObject serverUser() throws Exception {
		return post("getuserinfo", "mobile", MOBILE).getAsJsonObject("user");
	}

	private static int bind(String password) throws Exception {
		// The backend's code for logging in with this password; the tests take 200 as the password
		// being accepted.
		return post("bind", "mobile", MOBILE, "passWord", AndroidUtils.getMD5(password)).get("code").getAsInt();
	}

	private static boolean logged(String tag, String start) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(start));
	}

	/** Presses okay on the latest alert dialog, first typing into its field if given. */
	private static void okay(String typed) {
		// The field is filled before the positive button is pressed, so the dialog's handler reads
		// the typed text.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (typed != null)
			((EditText) dialog.findViewById(AppDriver.id("edit_dialog_content"))).setText(typed);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // AlertDialog posts the click
	}

	private static void clickInDialog(String idName) {
		// No looper idle follows, unlike okay; the tests check its effects only after a later
		// click or wait.
		ShadowDialog.getLatestDialog().findViewById(AppDriver.id(idName)).performClick();
	}

	@Test
	public void entriesOpenTheirScreensWithUserOrGateway() throws Exception {
		Activity setting = setting();
		assertEquals(MOBILE, text(setting, "txt_user_mobile"));
		// Each row holds an entry's view id, the activity it must start, and the extra it must
		// carry, or null for none.
		Object[][] entries = { { "view_setting_userinfo", AccountActivity.class, "extra_user" },
				{ "view_setting_management", ManagementActivity.class, "device" },
				{ "view_setting_family_member", FamilyMemberActivity.class, "user" },
				{ "view_setting_modify_password", ModifyPasswordActivity.class, "user" },
				{ "view_setting_collections", CollectionsActivity.class, "user" },
				{ "view_setting_recomm_cookbooks", RecommendCookbookActivity.class, null },
				{ "view_setting_orders", OrdersActivity.class, null },
				{ "view_setting_about_taotie", AboutTaoTieActivity.class, null } };
		for (Object[] entry : entries) {
			AppDriver.click(setting, (String) entry[0]);
			// Taking the start request removes it, so each click's request is read on its own.
			Intent next = shadowOf(setting).getNextStartedActivity();
			assertEquals(((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
			Serializable extra = entry[2] == null ? null : next.getSerializableExtra((String) entry[2]);
			// A User extra must match the user's id, any other named extra must be a DeviceInfo
			// with the gateway's mac; a missing extra is null and fails at the cast or getMac.
			if (extra instanceof User)
				assertEquals(user.getUserId(), ((User) extra).getUserId());
			else if (entry[2] != null)
				assertEquals(device.getMac(), ((DeviceInfo) extra).getMac());
		}
		// Feedback starts no screen here; the feedback SDK only logs the request.
		AppDriver.click(setting, "view_setting_feedback");
		assertTrue(logged("FeedbackAgent", "feedback requested"));
	}

	@Test
	public void logoutAfterConfirmClearsUserAndReturnsToLogin() throws Exception {
		Activity setting = setting();
		AppDriver.click(setting, "btn_logout");
		// Confirming clears the stored user, sets the first-login flag, unregisters the push
		// account and opens the login screen.
		okay(null);
		assertTrue(setting.isFinishing());
		assertNull(UserUtils.getInstance(context()).query());
		assertTrue(UserUtils.getInstance(context()).isFirstLogin());
		assertTrue(logged("XGPush", "unregistered account"));
		assertTrue(AppDriver.follow(setting) instanceof LoginActivity);
	}

	@Test
	public void wechatBindStopsWithoutWeChat_unbindClearsTheNames() throws Exception {
		Activity setting = setting();
		AppDriver.click(setting, "view_setting_bind_wechat");
		// Without WeChat installed, binding stops at a toast.
		assertEquals("当前手机没有安装微信", AppDriver.latestToast());

		// The WeChat binding is set on the backend and on the phone, then a new personal centre is
		// started so it reads the stored names.
		post("updateUserInfo", "user_id", String.valueOf(user.getUserId()), "weixin_id", "wx1", "weixin_name", "阿王");
		user.setWeixinId("wx1");
		user.setWeixinName("阿王");
		UserUtils.getInstance(context()).update(user);
		Activity bound = AppDriver.start(SettingActivity.class, null);
		assertEquals("阿王", text(bound, "txt_user_wx_nickname"));
		AppDriver.click(bound, "view_setting_bind_wechat");
		// Confirming the unbind empties the nickname on screen, on the backend and in the phone's
		// stored user.
		okay(null);
		assertTrue(AppDriver.waitFor(() -> text(bound, "txt_user_wx_nickname").isEmpty()));
		assertEquals("", serverUser().get("weixin_name").getAsString());
		assertEquals("", UserUtils.getInstance(context()).query().getWeixinName());
	}

	/**
	 * Fills the current password and both new ones, then presses the title bar's right button to
	 * submit.
	 */
	private static void passwords(Activity screen, String current, String new1, String new2) {
		AppDriver.type(screen, "edit_current_pwd", current);
		AppDriver.type(screen, "edit_new_password1", new1);
		AppDriver.type(screen, "edit_new_password2", new2);
		AppDriver.click(screen, "view_titlebar_right");
	}

	@Test
	public void changePasswordChecksCurrentThenUpdates() throws Exception {
		Activity screen = open("view_setting_modify_password");
		assertEquals(MOBILE, text(screen, "txt_modify_pwd_mobile"));
		// The right current password and two equal new ones: the screen closes, the phone stores
		// the new MD5 and the backend accepts the new password.
		passwords(screen, PASSWORD, "new123", "new123");
		awaitToast("修改成功");
		assertTrue(screen.isFinishing());
		assertEquals(AndroidUtils.getMD5("new123"), UserUtils.getInstance(context()).query().getPassWord());
		assertEquals(200, bind("new123"));
	}

	@Test
	public void changePasswordLeftWhileSavingStillStoresTheNewPassword() throws Exception {
		user = loggedIn(MOBILE);
		Activity screen = AppDriver.start(ModifyPasswordActivity.class,
				new Intent(context(), ModifyPasswordActivity.class).putExtra("user", user));
		passwords(screen, PASSWORD, "new123", "new123");
		// Ends the screen before the backend answers; the stored password must still change
		// afterwards.
		AppDriver.destroyAll(); // left before the update's answer
		assertTrue(AppDriver.waitFor(() -> AndroidUtils.getMD5("new123")
				.equals(UserUtils.getInstance(context()).query().getPassWord())));
		assertEquals(200, bind("new123"));
	}

	@Test
	public void changePasswordRejectsEmptyMismatchedAndWrongCurrent() throws Exception {
		user = loggedIn(MOBILE);
		Activity screen = AppDriver.start(ModifyPasswordActivity.class,
				new Intent(context(), ModifyPasswordActivity.class).putExtra("user", user));
		// Empty new passwords, two that differ (the second field is cleared) and a wrong current
		// one (that field is cleared) are each refused with a toast.
		passwords(screen, PASSWORD, "", "");
		awaitToast("密码不能为空");
		passwords(screen, PASSWORD, "new123", "new124");
		awaitToast("两次新密码输入不一致，请重新输入");
		assertEquals("", text(screen, "edit_new_password2"));
		passwords(screen, "wrong1", "new123", "new123");
		awaitToast("当前密码错误");
		assertEquals("", text(screen, "edit_current_pwd"));
		// After the refusals the screen stays open and the old password still holds on the backend
		// and the phone.
		assertFalse(screen.isFinishing());
		assertEquals(200, bind(PASSWORD));
		assertEquals(AndroidUtils.getMD5(PASSWORD), UserUtils.getInstance(context()).query().getPassWord());
	}

	@Test
	public void profileEditsAreSavedAndReturnedToPersonalCentre() throws Exception {
		Activity setting = setting();
		AppDriver.click(setting, "view_setting_userinfo");
		// The profile is started for a result; the request's intent starts AccountActivity the way
		// the system would.
		ShadowActivity.IntentForResult request = shadowOf(setting).getNextStartedActivityForResult();
		Activity account = AppDriver.start(AccountActivity.class, request.intent);

		AppDriver.click(account, "view_account_name");
		okay("老张");
		AppDriver.click(account, "view_account_sex");
		clickInDialog("txt_dialog_sex_male");
		AppDriver.click(account, "view_account_birthday");
		((DatePicker) ShadowDialog.getLatestDialog().findViewById(AppDriver.id("picker_birthday"))).updateDate(1980, 4, 6);
		clickInDialog("txt_dialog_titlebar_save");
		AppDriver.click(account, "view_account_job");
		okay("厨师");
		assertEquals("1980-05-06", text(account, "edit_account_birthday"));
		AppDriver.click(account, "view_titlebar_right");
		awaitToast("保存成功");

		JsonObject saved = serverUser();
		assertEquals("老张", saved.get("name").getAsString());
		// Choosing male is saved on the backend as sex 1.
		assertEquals(1, saved.get("sex").getAsInt());
		assertEquals("1980-05-06", saved.get("birthday").getAsString());
		assertEquals("厨师", saved.get("job").getAsString());
		User stored = UserUtils.getInstance(context()).query();
		assertEquals("厨师", stored.getJob());
		// Saving the profile keeps the stored password and leaves the screen open.
		assertEquals(AndroidUtils.getMD5(PASSWORD), stored.getPassWord());
		assertFalse(account.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		// The profile's result intent is handed back to the personal centre, which then shows the
		// new name.
		shadowOf(setting).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(account).getResultIntent());
		assertEquals("老张", text(setting, "txt_user_name"));
	}

	@Test
	public void profileNeedsANameAndStoresNothingWhenSaveFails() throws Exception {
		user = loggedIn(MOBILE);
		String storedName = UserUtils.getInstance(context()).query().getName();
		Activity account = AppDriver.start(AccountActivity.class, new Intent(context(), AccountActivity.class)
				.putExtra("extra_user", user).putExtra("extra_parent_activity", "SettingActivity"));
		AppDriver.click(account, "view_titlebar_right");
		// Saving without a name is refused before anything is sent.
		awaitToast("用户昵称不能为空");
		AppDriver.click(account, "view_account_name");
		okay("老张");
		// Resetting the backend here makes the save fail: the stored name stays and no result is
		// set.
		server.reset();
		AppDriver.click(account, "view_titlebar_right");
		awaitToast("保存失败");
		assertEquals(storedName, UserUtils.getInstance(context()).query().getName());
		assertNull(shadowOf(account).getResultIntent());
	}

	@Test
	public void profileWithoutAUserOpensNoItem() throws Exception {
		// Started without extra_user, so none of the profile items may open a dialog or another
		// screen.
		Activity account = AppDriver.start(AccountActivity.class, new Intent(context(), AccountActivity.class)
				.putExtra("extra_parent_activity", "SettingActivity"));
		for (String item : new String[] { "view_account_avatar", "view_account_name", "view_account_sex",
				"view_account_birthday", "view_account_job" })
			AppDriver.click(account, item);
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(AppDriver.nextStarted(account));
	}

	/** The system's media store as the gallery leaves it: the picked image's file path in DATA. */
	public static class MediaStoreProvider extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void avatarFromGalleryIsPreviewedAndUploaded() throws Exception {
		File picture = new File(context().getCacheDir(), "picked.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
		MediaStoreProvider.path = picture.getPath();
		// Registered under the media store's authority, so the app's queries for picked images
		// reach this provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

		Activity account = open("view_setting_userinfo");
		ImageView avatar = AppDriver.view(account, "img_account_avatar");
		// the server's avatar is shown first (loaded in the background); the pick replaces it
		assertTrue(AppDriver.waitFor(() -> ImageLoader.getInstance().getLoadingUriForView(avatar) == null));
		AppDriver.click(account, "view_account_avatar");
		Intent pick = shadowOf(account).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The provider ignores the id in the URI; the picked file is whatever path holds.
		shadowOf(account).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		// A width of 40 shows the preview is the picked 40 × 30 image.
		assertEquals(40, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		awaitToast("上传头像成功");

		URL url = new URL(serverUser().get("img_url").getAsString());
		// The backend's avatar URL must serve exactly the bytes of the picked file.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), new HttpManager().getUrlBytes(url));

		// a second pick that can't be decoded: the released first preview is no longer drawn
		File broken = new File(context().getCacheDir(), "broken.png");
		Files.write(broken.toPath(), "not an image".getBytes("UTF-8"));
		MediaStoreProvider.path = broken.getPath();
		// Invalid data then decodes to no bitmap, as on a phone.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a phone's decoder: no bitmap
		shadowOf(account).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8")));
		// After the failed decode the avatar must not draw the first preview's recycled bitmap.
		assertFalse(avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().isRecycled());
		awaitToast("上传头像成功");
	}

	@Test
	public void aboutShowsVersionIntroUpdateCheckAfterSaleAndAgreement() throws Exception {
		Activity about = open("view_setting_about_taotie");
		// The about screen shows the app version.
		assertEquals("V1.0.0", text(about, "txt_app_version"));

		AppDriver.click(about, "view_app_intro");
		Activity intro = AppDriver.follow(about);
		assertTrue(intro instanceof IntroActivity);
		AppDriver.swipeToEnd(AppDriver.view(intro, "pager_intro"));
		assertEquals("关闭本页", text(intro, "btn_hello"));
		// Opened from about, the intro's last button reads "close this page" and only finishes,
		// starting nothing.
		AppDriver.click(intro, "btn_hello");
		assertTrue(intro.isFinishing());
		assertNull(AppDriver.nextStarted(intro));

		// The update check runs in the update SDK, which logs that there is no update, and starts
		// no screen.
		AppDriver.click(about, "view_check_version");
		assertTrue(logged("UmengUpdateAgent", "forced update check: no update"));
		assertNull(AppDriver.nextStarted(about));

		AppDriver.click(about, "view_after_sale");
		// After-sale help opens the vendor's help page in a browser through a view intent.
		Intent afterSale = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, afterSale.getAction());
		assertEquals("http://www.vendor-site.example/help.html", afterSale.getDataString());

		AppDriver.click(about, "txt_user_agreement2");
		Activity agreement = AppDriver.follow(about);
		assertTrue(agreement instanceof UserAgreementActivity);
		WebView web = AppDriver.view(agreement, "web_view_user_agreement");
		// The agreement screen loads its page into the web view.
		assertEquals("http://help.example/help/userAgreement.html", shadowOf(web).getLastLoadedUrl());
	}
}
