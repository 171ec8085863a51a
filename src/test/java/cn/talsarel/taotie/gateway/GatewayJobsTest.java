/*
 * Drives gateway setup end to end through the app's screens and the backend, then checks what was
 * stored on the phone and recorded on the server. onWifi fakes the phone's network through
 * Robolectric shadows, dialogText and clickDialog read and answer the latest dialog, pickGateway
 * chooses the first found gateway and waits out the setup chain, and members reads the backend's
 * user list for MAC. The tests cover the whole chain from app start, each entry from the
 * not-configured screen plus logout, the Wi-Fi checks and cancel, and how the chain stops or goes
 * on for different gateway and backend replies.
 */
package cn.talsarel.taotie.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import cn.talsarel.taotie.AppDriver;
import cn.talsarel.taotie.JobTest;
import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.GuideActivity;
import cn.talsarel.taotie.activity.LoginActivity;
import cn.talsarel.taotie.activity.TaotieActivity;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.UserUtils;

/** Gateway setup: not configured → intro → Wi-Fi config (easyConfig) → search → pick → home. */
public class GatewayJobsTest extends JobTest {

	/**
	 * The MAC the search screen is expected to list and the phone to store after setup; members()
	 * and the queryAdmin_v2 posts look the gateway up on the backend by it.
	 */
	static final String MAC = "02:54:54:00:00:01";

	/** The phone on a Wi-Fi network with that SSID (the host's system, shadowed). */
	private static void onWifi(String ssid) {
		// Two shadows are set because they answer different questions: the connectivity manager
		// says whether Wi-Fi is up, and the Wi-Fi manager supplies the SSID the config screen
		// shows.
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active connected TYPE_WIFI network, ConfigWifiActivity opens its needs-Wi-Fi
		// dialog instead, as the first half of wifiConfigNeedsWifiWarnsOf5gAndCancels shows.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** The texts of the dialog shown last, or "" when it is closed. */
	static String dialogText() {
		// The latest dialog stays reported after it is dismissed, so only a showing one
		// contributes text; none at all also yields "".
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder out = new StringBuilder();
		if (dialog != null && dialog.isShowing())
			texts(dialog.getWindow().getDecorView(), out);
		return out.toString();
	}

	/**
	 * Walks the view tree depth first and appends each TextView's text and a newline; buttons
	 * extend TextView, so their labels are collected along with the message and title.
	 */
	private static void texts(View v, StringBuilder out) {
		if (v instanceof TextView)
			out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * which is a DialogInterface.BUTTON_* constant; the cast assumes the latest dialog is an
	 * AlertDialog, and the settle lets the click's handlers and any started screen run before the
	 * caller asserts.
	 */
	private static void clickDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		AppDriver.settle(100);
	}

	/** Picks the first gateway the search lists and waits until the setup chain ends. */
	private static void pickGateway(Activity search) {
		// Results arrive after the search runs, so the adapter is polled before the first row can
		// be clicked.
		ListView list = AppDriver.view(search, "list_devices");
		assertTrue(AppDriver.waitFor(() -> list.getAdapter().getCount() > 0));
		shadowOf(list).performItemClick(0);
		// Read right after the click, so this is the progress dialog the pick opens, and its
		// closing marks the end of the chain.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// device_add waits 2 s and the gateway id query 4 s before they ask the gateway
		assertTrue(AppDriver.waitFor(() -> !progress.isShowing(), 30000));
	}

	/**
	 * The whole reply as JSON text, so callers match a member's field or mobile number as a
	 * substring.
	 */
	private static String members() throws Exception {
		return post("queryGatewayTheUser_v2", "mac", MAC).toString();
	}

	@Test
	public void setupFromStartJoinsUserAsManagerAndOpensHome() throws Exception {
		// Logged in but with no gateway stored, so the guide's next screen leads on to
		// NotConfigActivity.
		User user = loggedIn("13800000001");
		onWifi("HomeNet");
		Activity home = AppDriver.follow(AppDriver.start(GuideActivity.class, null));
		Activity notConfig = AppDriver.follow(home);
		assertTrue(notConfig instanceof NotConfigActivity);

		AppDriver.click(notConfig, "txt_fast_blue_light");
		Activity wifi = AppDriver.follow(notConfig);
		assertTrue(AppDriver.screen(wifi).contains("当前无线网络：HomeNet"));
		// the password shows as plain text in a text field, so a keyboard types into it
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
				AppDriver.<EditText>view(wifi, "edit_config_wifi_password").getInputType());
		// After the password is typed, the connect image starts easyConfig and the button shows
		// its busy text at once.
		AppDriver.type(wifi, "edit_config_wifi_password", "secret88");
		AppDriver.click(wifi, "img_connect_bg");
		assertTrue(AppDriver.screen(wifi).contains("连接中..."));

		// The search screen opens only once easyConfig succeeds, and it lists the gateway by MAC.
		Activity search = AppDriver.follow(wifi);
		assertTrue(search instanceof SearchActivity);
		assertTrue(AppDriver.screen(search).contains("MAC:" + MAC));
		pickGateway(search);
		assertTrue(AppDriver.follow(search) instanceof TaotieActivity);

		// The picked gateway is now stored on the phone with the MAC and the gateway id the device
		// reported, and not marked as reset.
		DeviceInfo stored = GatewayUtils.getInstance(context()).query();
		assertEquals(MAC, stored.getMac());
		assertEquals(4097, stored.getGatewayId());
		assertFalse(GatewayUtils.getInstance(context()).isReseted());
		assertTrue(members().contains("\"mobile\":\"13800000001\""));
		// queryAdmin_v2 answers 200 for a manager and 400 for a plain member, as
		// setupStopsOrGoesOnByTheCodes also shows.
		assertEquals(200, post("queryAdmin_v2", "mac", MAC, "user_id", "" + user.getUserId()).get("code").getAsInt());
		// Every screen of the setup chain finishes once home opens.
		assertTrue(notConfig.isFinishing() && wifi.isFinishing() && search.isFinishing());
	}

	@Test
	public void notConfiguredLeadsToEachStepAndLogsOut() throws Exception {
		loggedIn("13800000002");
		Activity notConfig = AppDriver.start(NotConfigActivity.class, null);
		// Each pair is a clickable view id and the screen it must start.
		String[][] lights = { { "txt_fast_blue_light", ConfigWifiActivity.class.getName() },
				{ "txt_slow_red_light", IntroActivity.class.getName() },
				{ "txt_blue_light", SearchActivity.class.getName() } };
		for (String[] light : lights) {
			AppDriver.click(notConfig, light[0]);
			// getNextStartedActivity takes the start off the queue, so each pass sees only the
			// start its own click made.
			assertEquals(light[1], shadowOf(notConfig).getNextStartedActivity().getComponent().getClassName());
		}
		// the gateway intro leads on to the Wi-Fi config
		Activity intro = AppDriver.start(IntroActivity.class, null);
		AppDriver.click(intro, "btn_start_config_gateway");
		assertEquals(ConfigWifiActivity.class.getName(),
				shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

		// The title bar's right view asks to log out; confirming clears the stored user, resets
		// the first-login flag and goes to login.
		AppDriver.click(notConfig, "view_titlebar_right");
		assertTrue(dialogText().contains(notConfig.getString(R.string.logout_label)));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(notConfig).getNextStartedActivity().getComponent().getClassName());
		assertNull(UserUtils.getInstance(context()).query());
		assertTrue(UserUtils.getInstance(context()).isFirstLogin());
		assertTrue(notConfig.isFinishing());
	}

	@Test
	public void wifiConfigNeedsWifiWarnsOf5gAndCancels() throws Exception {
		loggedIn("13800000003");
		// off Wi-Fi: a dialog leads to the settings
		Activity wifi = AppDriver.start(ConfigWifiActivity.class, null);
		// No Wi-Fi shadow is set yet, so the screen asks for Wi-Fi and its positive button opens
		// the system settings.
		assertTrue(dialogText().contains("饕餮中控的配置需要WIFI网络"));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(wifi).getNextStartedActivity().getAction());

		onWifi("Home-5G");
		// Started again on a network with this SSID: the unsupported-network warning shows, yet
		// the SSID is still displayed.
		wifi = AppDriver.start(ConfigWifiActivity.class, null);
		assertTrue(dialogText().contains(wifi.getString(R.string.unsupport_wifi_message)));
		assertTrue(AppDriver.screen(wifi).contains("当前无线网络：Home-5G"));
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		// cancelling while configuring stops easyConfig on the device: it fails and no search opens
		AppDriver.click(wifi, "img_connect_bg");
		// Back while easyConfig runs asks for confirmation; confirming stops it, the failure toast
		// follows, the connect label returns and no search screen starts.
		wifi.onBackPressed();
		assertTrue(dialogText().contains(wifi.getString(R.string.gateway_is_configing_message)));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		String failed = wifi.getString(R.string.easyconfig_failed_message);
		assertTrue(AppDriver.waitFor(() -> failed.equals(AppDriver.latestToast())));
		assertTrue(AppDriver.screen(wifi).contains("连接\n"));
		assertNull(AppDriver.nextStarted(wifi));
	}

	@Test
	public void setupStopsOrGoesOnByTheCodes() throws Exception {
		// The manager sets up the gateway first; then a second user logs in and the local gateway
		// record is deleted, so this user sets up a gateway the backend already knows with another
		// manager.
		User manager = loggedIn("13800000004");
		withGateway(manager);
		User user = loggedIn("13800000005");
		GatewayUtils.getInstance(context()).delete();

		// the gateway id query fails (offline): the chain stops silently
		useGateway(defaultGateway("passthrough_code", -100));
		// With the gateway id query failing, pickGateway still returns because the progress dialog
		// closes, but no dialog remains and the user is not added.
		Activity search = AppDriver.start(SearchActivity.class, null);
		pickGateway(search);
		assertEquals("", dialogText());
		assertFalse(members().contains("13800000005"));

		// a device reporting another gateway id than the backend knows for its MAC: setGateway_v2 5
		useGateway(defaultGateway("gateway_id", 4098));
		search = AppDriver.start(SearchActivity.class, null);
		pickGateway(search);
		// With mismatched gateway ids, setGateway_v2 answers 5: the wrong-gateway dialog shows,
		// nothing is stored and no screen opens.
		assertTrue(dialogText().contains(search.getString(R.string.wrong_gateway_message)));
		assertNull(AppDriver.nextStarted(search));
		assertNull(GatewayUtils.getInstance(context()).query());
		assertFalse(members().contains("13800000005"));

		// already a member (2) of a gateway with another manager (2): stored, home, not manager
		useGateway(defaultGateway("gateway_id", 4097));
		// The user is made a plain member (adminFlag 0) first, so setGateway_v2 answers 2 and the
		// chain stores the gateway and opens home without making the user manager.
		post("setGateway_v2", "mac", MAC, "gateway_id", "4097", "user_id", "" + user.getUserId(), "adminFlag", "0");
		search = AppDriver.start(SearchActivity.class, null);
		pickGateway(search);
		assertEquals(TaotieActivity.class.getName(), AppDriver.nextStarted(search).getComponent().getClassName());
		assertEquals(MAC, GatewayUtils.getInstance(context()).query().getMac());
		assertEquals(400, post("queryAdmin_v2", "mac", MAC, "user_id", "" + user.getUserId()).get("code").getAsInt());
		assertEquals(200, post("queryAdmin_v2", "mac", MAC, "user_id", "" + manager.getUserId()).get("code").getAsInt());
	}
}
