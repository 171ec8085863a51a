/*
 * Exercises the family member screen, reached from settings, against the test backend: the member
 * list with its manager badge, deleting a member, handing the manager role over, adding members by
 * mobile, a plain member leaving, and the invite QR dialog. Members are set up through
 * OrderJobsTest.member, register or direct posts, and outcomes are checked both in the list and by
 * querying the backend. The private helpers find ListView rows by the name they show, make the
 * adapter rebind a row as recycling does, and decode the QR bitmap with ZXing so the link inside
 * can be checked.
 */
package cn.talsarel.taotie.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import cn.talsarel.taotie.AppDriver;
import cn.talsarel.taotie.JobTest;
import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.SettingActivity;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.gateway.NotConfigActivity;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.view.InviteQrcodeDialog;

/** The family screen: members, manager, adding, deleting and leaving; the invite QR code. */
public class FamilyJobsTest extends JobTest {

	@Test
	public void theManagerDeletesAMemberAndHandsOverTheRole() throws Exception {
		// This user owns and manages the gateway; the two others join with names, so their rows
		// show names while this user's row shows the mobile.
		User user = loggedIn("13800000021");
		DeviceInfo device = withGateway(user);
		User mum = OrderJobsTest.member(device, "13800000022", "妈妈");
		OrderJobsTest.member(device, "13800000023", "爸爸");

		Activity family = openFamily();
		ListView list = AppDriver.view(family, "list_family_member");
		// The count leaves out the footer, so three means this user and both added members.
		assertTrue(AppDriver.waitFor(() -> memberCount(list) == 3));
		assertTrue(AppDriver.view(family, "btn_leave_family").isShown());
		assertTrue(managerBadge(row(list, "13800000021")));
		assertFalse(managerBadge(row(list, "妈妈")));

		// Rows are recycled as the list scrolls: mum's row comes to show dad, then mine shows mum.
		View dad = recycled(list, "妈妈", "爸爸");
		// The swipe reveals the row actions, which this manager's list offers on other members'
		// rows.
		RecipeJobsTest.swipe(list, dad);
		assertTrue(dad.findViewById(R.id.txt_delete_member).isShown());
		dad.findViewById(R.id.txt_delete_member).performClick();
		assertTrue(AppDriver.waitFor(() -> memberCount(list) == 2));
		// The backend agrees: two users remain on the gateway.
		assertEquals(2, post("queryGatewayTheUser_v2", "mac", device.getMac()).getAsJsonArray("user_list").size());

		// Mum's position is found before this user's row view is rebound, so the swipe and click
		// act on a view that now shows mum.
		View mumsRow = recycled(list, "13800000021", "妈妈");
		RecipeJobsTest.swipe(list, mumsRow);
		mumsRow.findViewById(R.id.txt_transfer_manager).performClick();
		assertTrue(AppDriver.waitFor(() -> managerBadge(row(list, "妈妈"))));
		// A 200 reply to the admin query for mum confirms the role moved on the backend too.
		assertEquals(200, RecipeJobsTest.code("queryAdmin_v2", "mac", device.getMac(), "user_id",
				String.valueOf(mum.getUserId())));
		// No longer the manager: no badge and no row actions for me.
		View mine = row(list, "13800000021");
		assertFalse(managerBadge(mine));
		assertEquals(View.GONE, mine.findViewById(R.id.txt_transfer_manager).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.txt_delete_member).getVisibility());
	}

	/** New mobile: registered with the default password, joined, SMS; existing: joined; member; bad. */
	@Test
	public void aMemberIsAddedByMobile() throws Exception {
		User user = loggedIn("13800000024");
		DeviceInfo device = withGateway(user);
		// This mobile has an account but is not in the family, for the existing-account case
		// below.
		register("13800000025");
		Activity family = openFamily();
		ListView list = AppDriver.view(family, "list_family_member");
		assertTrue(AppDriver.waitFor(() -> memberCount(list) == 1));

		// Seven digits are refused with the format toast.
		addMember(family, "1380000");
		assertTrue(AppDriver.waitFor(() -> "手机格式不正确".equals(AppDriver.latestToast())));

		addMember(family, "13800000026");
		assertTrue(AppDriver.waitFor(() -> memberCount(list) == 2));
		// A new account ends with an SMS screen started for that mobile, carrying the text with
		// the account's password.
		Intent sms = shadowOf(family).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("smsto:13800000026", sms.getDataString());
		// the new account's own initial password, told by the SMS
		Matcher initial = Pattern.compile("初始密码为(\\d{6})，").matcher(sms.getStringExtra("sms_body"));
		// The password is the six digits taken from the body, and the whole body must equal the
		// sms_content string filled with them.
		assertTrue(initial.find());
		assertEquals(family.getString(R.string.sms_content, initial.group(1)), sms.getStringExtra("sms_body"));
		// Binding with the MD5 of that password succeeds while the MD5 of 123456 is refused with
		// 400, so the new account does not use 123456.
		assertEquals(200, RecipeJobsTest.code("bind", "mobile", "13800000026", "passWord",
				AndroidUtils.getMD5(initial.group(1))));
		assertEquals(400, RecipeJobsTest.code("bind", "mobile", "13800000026", "passWord",
				AndroidUtils.getMD5("123456")));

		addMember(family, "13800000025");
		assertTrue(AppDriver.waitFor(() -> memberCount(list) == 3));
		// An existing account is added without any SMS screen being started.
		assertNull(shadowOf(family).getNextStartedActivity());
		assertEquals(3, post("queryGatewayTheUser_v2", "mac", device.getMac()).getAsJsonArray("user_list").size());

		// Adding the same mobile again opens the repeat-member dialog and leaves the count at
		// three.
		addMember(family, "13800000025");
		assertTrue(AppDriver.waitFor(() -> dialogText().contains(family.getString(R.string.repeat_member_message))));
		assertEquals(3, memberCount(list));
	}

	/** A member who is not the manager (no row actions) leaves: push unbound, gateway gone, setup screen. */
	@Test
	public void aMemberLeavesTheFamily() throws Exception {
		// Another account owns the gateway; this user is then bound to it with adminFlag 0, which
		// makes them a plain member.
		DeviceInfo device = withGateway(register("13800000027"));
		User user = loggedIn("13800000028");
		post("setGateway_v2", "mac", device.getMac(), "gateway_id", String.valueOf(device.getGatewayId()),
				"user_id", String.valueOf(user.getUserId()), "adminFlag", "0");

		Activity family = openFamily();
		ListView list = AppDriver.view(family, "list_family_member");
		assertTrue(AppDriver.waitFor(() -> memberCount(list) == 2));
		// Neither row offers delete, since this user is not the manager.
		assertEquals(View.GONE, row(list, "13800000027").findViewById(R.id.txt_delete_member).getVisibility());
		assertEquals(View.GONE, row(list, "13800000028").findViewById(R.id.txt_delete_member).getVisibility());

		AppDriver.click(family, "btn_leave_family");
		// Leaving sends the user on to the screen for an unconfigured gateway.
		Activity next = AppDriver.follow(family);
		assertTrue(next instanceof NotConfigActivity);
		// The local gateway record is gone, the backend lists only the owner, and the push log
		// shows the account registered anew as *.
		assertNull(GatewayUtils.getInstance(context()).query());
		assertEquals(1, post("queryGatewayTheUser_v2", "mac", device.getMac()).getAsJsonArray("user_list").size());
		assertTrue(ShadowLog.getLogsForTag("XGPush").stream().anyMatch(l -> l.msg.startsWith("registered account *")));
	}

	/** Created on the family screen, the invite shows the stand-in's QR code; send stops at WeChat. */
	@Test
	public void theInviteShowsTheQrCode() throws Exception {
		DeviceInfo device = withGateway(loggedIn("13800000029"));
		Activity family = openFamily();

		// create builds and shows the dialog, which ShadowDialog then records as the latest one.
		new InviteQrcodeDialog(family).create();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ImageView qrcode = dialog.findViewById(R.id.img_qrcode);
		// The QR bitmap arrives after a backend request, so the test waits for a BitmapDrawable.
		assertTrue(AppDriver.waitFor(() -> qrcode.getDrawable() instanceof BitmapDrawable));
		String link = decode(((BitmapDrawable) qrcode.getDrawable()).getBitmap());
		// The link inside the code must carry this gateway's id; the link itself is the failure
		// message.
		assertTrue(link, link.contains("gateway_id=" + device.getGatewayId()));
		dialog.findViewById(R.id.btn_send_qrcode).performClick();
		// Sending ends in a toast because the needed app is not installed in the test environment.
		assertEquals("当前手机没有安装微信", AppDriver.latestToast());
		dialog.dismiss();

		// A gateway the backend does not know gets no code: a toast and no sending.
		server.reset();
		new InviteQrcodeDialog(family).create();
		Button send = ShadowDialog.getLatestDialog().findViewById(R.id.btn_send_qrcode);
		assertTrue(AppDriver.waitFor(() -> "二维码获取失败".equals(AppDriver.latestToast())));
		assertFalse(send.isEnabled());

		// A reply that is no JSON (a proxy's error page) gets no code either.
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", exchange -> {
			byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
			// The status is 200, so only the HTML body, not an HTTP error, makes the reply
			// unusable.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		proxy.start();
		// The previous port is kept and put back in finally, and the server stopped, so later
		// tests use the usual proxy even when the wait fails.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		try {
			new InviteQrcodeDialog(family).create();
			Button again = ShadowDialog.getLatestDialog().findViewById(R.id.btn_send_qrcode);
			// A disabled send button shows the HTML reply gave no code.
			assertTrue(AppDriver.waitFor(() -> !again.isEnabled()));
		} finally {
			System.setProperty("http.proxyPort", port);
			proxy.stop(0);
		}
	}

	private static Activity openFamily() {
		// The family screen is opened as a user does, from settings; follow returns the activity
		// the click started.
		Activity setting = AppDriver.start(SettingActivity.class, null);
		AppDriver.click(setting, "view_setting_family_member");
		return AppDriver.follow(setting);
	}

	/** The footer's add button, the mobile typed into the dialog, OK. */
	private static void addMember(Activity family, String mobile) {
		// Each call opens a fresh dialog taken as the latest one; settle(0) runs the work the OK
		// press queues.
		AppDriver.click(family, "btn_add_member");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_dialog_content)).setText(mobile);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle(0);
	}

	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns empty text when there is no dialog, no content view or the dialog is closed, so
		// waitFor can poll it without a null check.
		TextView content = dialog == null ? null : dialog.findViewById(R.id.txt_dialog_content);
		return content == null || !dialog.isShowing() ? "" : content.getText().toString();
	}

	private static int memberCount(ListView list) {
		// The footer counts as a list item: with three members and one footer getCount is four and
		// this returns three.
		return list.getCount() - list.getFooterViewsCount();
	}

	/** The member row that shows the name (or mobile). */
	private static View row(ListView list, String name) {
		// Scans only member positions and matches the name text exactly; a name not found fails
		// the test with an AssertionError naming it.
		for (int i = 0; i < memberCount(list); i++) {
			View row = RecipeJobsTest.row(list, i);
			if (name.equals(((TextView) row.findViewById(R.id.txt_member_name)).getText().toString()))
				return row;
		}
		throw new AssertionError("no member " + name);
	}

	/** The row showing one member, bound anew to show another, as a list recycles it. */
	private static View recycled(ListView list, String from, String to) {
		// The target position is found first, while the row for to is intact; getView is then
		// handed the from row to reuse, so the adapter rebinds that view and returns it.
		int position = list.getPositionForView(row(list, to));
		return list.getAdapter().getView(position, row(list, from), list);
	}

	private static boolean managerBadge(View row) {
		// Both the label and the logo must be visible; isShown also requires every parent of the
		// view to be visible.
		return row.findViewById(R.id.txt_member_manager_label).isShown()
				&& row.findViewById(R.id.img_member_manager_logo).isShown();
	}

	private static String decode(Bitmap bitmap) throws Exception {
		// Pixels are copied row by row with a stride equal to the width, so a 300 by 300 bitmap
		// fills 90000 ints.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The hybrid binarizer turns luminance into black and white for the QR reader; decode
		// throws when no code is found, which fails the test.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}
}
