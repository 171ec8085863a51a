/*
 * Checks how home repairs the gateway on its own: after a reset it is re-added on the next start
 * with a new key, and while offline home keeps retrying in a ConnectGatewayTask thread until the
 * gateway answers or home closes. The passthrough code given to useGateway picks each case, and
 * startApp enters through the guide screen as a real start does.
 */
package cn.talsarel.taotie.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import cn.talsarel.taotie.AppDriver;
import cn.talsarel.taotie.JobTest;
import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.GuideActivity;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.utils.GatewayUtils;

/** Home repairs the gateway: reset (-7) on the next start, offline (-3/-100) until it is back. */
public class RepairJobsTest extends JobTest {

	/**
	 * A logged-in user with a stored gateway goes from the guide straight to home.
	 */
	private static Activity startApp() {
		return AppDriver.follow(AppDriver.start(GuideActivity.class, null));
	}

	@Test
	public void resetGatewayIsReaddedOnNextStart() throws Exception {
		User user = loggedIn("13800000021");
		DeviceInfo before = withGateway(user);
		// Every passthrough now answers -7, so home marks the gateway reset, toasts it and shows
		// no tie foods.
		useGateway(defaultGateway("passthrough_code", -7));
		GatewayUtils gateways = GatewayUtils.getInstance(context());

		Activity home = startApp();
		assertTrue(AppDriver.waitFor(gateways::isReseted));
		assertEquals(home.getString(R.string.gateway_reseted_message), AppDriver.latestToast());
		assertFalse(AppDriver.screen(home).contains("猪里脊"));
		home.finish();

		// next start: device_add, state LOCAL, then probe, new key uploaded and device_add again
		home = startApp();
		String fixed = home.getString(R.string.gateway_fixed_success_message);
		assertTrue(AppDriver.waitFor(() -> fixed.equals(AppDriver.latestToast()), 20000));
		DeviceInfo after = gateways.query();
		assertNotEquals(before.getKey(), after.getKey());
		assertFalse(gateways.isReseted());
		JsonObject onServer = post("bind", "mobile", user.getMobile(), "passWord", user.getPassWord())
				.getAsJsonObject("gateway");
		assertEquals(after.getKey(), onServer.get("g_key").getAsString());
		assertEquals(after.getPassword(), onServer.get("password").getAsLong());
		// home is reassigned above, so the lambda needs this effectively final copy.
		Activity shown = home;
		assertTrue(AppDriver.waitFor(() -> AppDriver.screen(shown).contains("猪里脊")));
	}

	@Test
	public void offlineGatewayIsRetriedUntilBack() throws Exception {
		withGateway(loggedIn("13800000022"));
		// The finally block sets the gateway online even if an assertion fails, so
		// ConnectGatewayTask's loop does not outlive the test.
		useGateway(defaultGateway("passthrough_code", -3));
		try {
			Activity home = startApp();
			TextView warn = AppDriver.view(home, "txt_warn_message");
			assertTrue(AppDriver.waitFor(() -> AppDriver.screen(home).contains("连接中...")));
			// FixGatewayOfflineTask fails three times: the warning shows, ConnectGatewayTask keeps asking
			assertTrue(AppDriver.waitFor(() -> warn.getVisibility() == View.VISIBLE));
			assertEquals(home.getString(R.string.gateway_offline_message), warn.getText().toString());
			assertFalse(AppDriver.screen(home).contains("连接中..."));

			// Once passthrough answers 0, the warning hides and the ties load.
			useGateway(defaultGateway("passthrough_code", 0));
			assertTrue(AppDriver.waitFor(() -> warn.getVisibility() == View.GONE));
			assertTrue(AppDriver.waitFor(() -> AppDriver.screen(home).contains("猪里脊")));
		} finally {
			// the gateway back online ends ConnectGatewayTask's loop
			useGateway(defaultGateway("passthrough_code", 0));
		}
	}

	@Test
	public void offlineRetryEndsWhenHomeCloses() throws Exception {
		withGateway(loggedIn("13800000023"));
		useGateway(defaultGateway("passthrough_code", -3));
		Activity home = startApp();
		TextView warn = AppDriver.view(home, "txt_warn_message");
		assertTrue(AppDriver.waitFor(() -> warn.getVisibility() == View.VISIBLE));
		// the gateway stays offline; closing home stops ConnectGatewayTask's thread
		AppDriver.destroyAll();
		// The thread is found by its name, so it must be named ConnectGatewayTask for the check to
		// mean anything.
		assertTrue(AppDriver.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("ConnectGatewayTask"))));
	}
}
