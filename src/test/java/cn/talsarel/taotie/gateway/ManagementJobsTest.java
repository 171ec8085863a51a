/*
 * Checks the gateway management screen reached from the personal centre: its id and MAC line, the
 * list of the gateway's ties, the offline state of a tie, reset, and changing a tie's type. row
 * builds a fresh row through the adapter, name reads a row's tie name, and management opens the
 * screen for a device and waits for its tie query dialog to go. The tests swap the gateway's
 * replies with useGateway to reach the empty, failing and offline branches and check toasts and
 * dialogs for each.
 */
package cn.talsarel.taotie.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.talsarel.taotie.AppDriver;
import cn.talsarel.taotie.JobTest;
import cn.talsarel.taotie.activity.GuideActivity;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.frag.HomeJobsTest;
import cn.talsarel.taotie.msg.TaotieMsg;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.tools.Utils;

/** Gateway management from the personal centre: id, MAC, the gateway's ties; reset. */
public class ManagementJobsTest extends JobTest {

	/**
	 * A null convertView makes the adapter build a new row, so this does not depend on which rows
	 * the ListView has laid out.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String name(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(AppDriver.id("txt_tie_name"))).getText().toString();
	}

	private static ListView management(DeviceInfo device) {
		Intent intent = new Intent(context(), ManagementActivity.class).putExtra("device", device);
		ManagementActivity management = AppDriver.start(ManagementActivity.class, intent);
		// waitFor's result is not asserted here; callers check the list, toast or dialog the query
		// left behind.
		AppDriver.waitFor(() -> !GatewayJobsTest.dialogText().contains("查询冰箱贴列表中..."));
		return AppDriver.view(management, "list_ties");
	}

	@Test
	public void personalCentreShowsGatewayTiesAndResets() throws Exception {
		withGateway(loggedIn("13800000011"));
		Activity home = AppDriver.follow(AppDriver.start(GuideActivity.class, null));
		AppDriver.click(home, "view_titlebar_right");
		Activity centre = AppDriver.follow(home);
		AppDriver.click(centre, "view_setting_management");
		Activity management = AppDriver.follow(centre);

		ListView ties = AppDriver.view(management, "list_ties");
		// The default gateway reports five ties; the row at index 3 is offline, shown by the
		// suffix on its name and a disabled thumbnail.
		assertTrue(AppDriver.waitFor(() -> ties.getAdapter().getCount() == 5));
		assertTrue(AppDriver.screen(management).contains("ID:1001\nMAC:" + GatewayJobsTest.MAC));
		assertEquals("猪肉贴", name(ties, 0));
		assertEquals("水果贴", name(ties, 2));
		assertEquals("奶类贴 (离线)", name(ties, 3));
		assertFalse(row(ties, 3).findViewById(AppDriver.id("img_tie_thumbnail")).isEnabled());
		assertTrue(row(ties, 4).findViewById(AppDriver.id("img_tie_thumbnail")).isEnabled());
		// the offline tie's row, recycled for an online tie as the list scrolls, offers the modify button again
		View recycled = ties.getAdapter().getView(4, row(ties, 3), ties);
		assertEquals(View.VISIBLE, recycled.findViewById(AppDriver.id("btn_modify_tie")).getVisibility());

		// The title bar's right view resets the gateway, which finishes this screen and opens the
		// not-configured screen.
		AppDriver.click(management, "view_titlebar_right");
		assertTrue(AppDriver.follow(management) instanceof NotConfigActivity);
		assertTrue(management.isFinishing());
	}

	@Test
	public void tieListRepliesEmptyFailingAndOffline() throws Exception {
		DeviceInfo device = withGateway(loggedIn("13800000012"));

		// An empty tie list gives an empty adapter and a toast rather than an error dialog.
		useGateway(defaultGateway("ties", new ArrayList<Object>()));
		assertEquals(0, management(device).getAdapter().getCount());
		assertEquals("冰箱贴列表为空", AppDriver.latestToast());

		// A failing passthrough code gives a failure toast plus a dialog carrying GatewayUtils'
		// message for that code; -3 gets the offline dialog instead.
		useGateway(defaultGateway("passthrough_code", -5));
		management(device);
		assertEquals("获取冰箱贴列表失败", AppDriver.latestToast());
		assertTrue(GatewayJobsTest.dialogText().contains(GatewayUtils.getExceptionMsgByCode(-5)));

		useGateway(defaultGateway("passthrough_code", -3));
		management(device);
		assertTrue(GatewayJobsTest.dialogText().contains("设备处于离线状态"));

		// The screen goes (rotated or left) while the slow query runs: its progress dialog goes with it.
		AppDriver.start(ManagementActivity.class, new Intent(context(), ManagementActivity.class).putExtra("device", device));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Destroying the screen while its query runs must dismiss the progress dialog with it; the
		// settle lets the query finish after the screen is gone.
		AppDriver.destroyAll();
		assertFalse(progress.isShowing());
		AppDriver.settle(500);
	}

	@Test
	public void modifyButtonChangesTheTieTypeOnTheGateway() throws Exception {
		DeviceInfo device = withGateway(loggedIn("13800000013"));
		ListView ties = management(device);
		// The modify button opens a dialog listing tie types; picking one changes the tie on the
		// gateway, closes the dialog and renames the row.
		row(ties, 0).findViewById(AppDriver.id("btn_modify_tie")).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView types = dialog.findViewById(AppDriver.id("list_tie_bank"));
		for (int i = 0; i < types.getAdapter().getCount(); i++)
			if ("水果贴".equals(types.getAdapter().getItem(i)))
				types.performItemClick(types.getAdapter().getView(i, null, types), i, i);

		assertTrue(AppDriver.waitFor(() -> "水果贴".equals(name(ties, 0))));
		assertFalse(dialog.isShowing());
		// the first tie's type byte in the gateway's own tie list (12-byte frame header, 5-byte list header, id)
		byte[] frame = Utils.hexStringToBytes(HomeJobsTest.passthrough(device, TaotieMsg.getMsgQueryTieList())
				.get("data").getAsString());
		// Offset 12 + 5 + 4 = 21, so the check reads the type straight from the gateway's own
		// reply rather than from the app's list.
		assertEquals(8, frame[12 + 5 + 4]);
	}
}
