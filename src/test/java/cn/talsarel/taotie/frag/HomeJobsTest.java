/*
 * Drives the app's home food list and the deleted-food history through real screens under
 * Robolectric, with gateway and backend answers coming from JobTest's server. Each test seeds
 * gateway data with useGateway and gateway, logs in with withGateway(loggedIn(...)), and opens
 * home through the splash. Opening home waits until no AsyncTask or main-looper work is pending.
 * Rows are read back as "info storage" strings from the laid-out ListView children. deviceBatches
 * and fridge then query the gateway itself through passthrough to check what a delete changed on
 * the device.
 */
package cn.talsarel.taotie.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.annotation.Config;

import cn.talsarel.taotie.AppDriver;
import cn.talsarel.taotie.JobTest;
import cn.talsarel.taotie.TaoTieApplication;
import cn.talsarel.taotie.activity.FoodHistoryActivity;
import cn.talsarel.taotie.activity.GuideActivity;
import cn.talsarel.taotie.activity.TaotieActivity;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.msg.TaotieMsg;
import cn.talsarel.tools.Utils;

/** Home (TaoTieFragment, FoodAdapter) and history (FoodHistoryFragment), from the app's start. */
@Config(qualifiers = "w400dp-h1000dp")
public class HomeJobsTest extends JobTest {

	@Test
	public void autoRefreshShowsOneRowPerPresentBatch() throws Exception {
		// The default gateway data gives four present batches, listed in the order below. The
		// second row is past its days, so its not-recommended icon shows; the first row's icon
		// does not.
		withGateway(loggedIn("13800000001"));
		Activity home = home();

		assertRows(home, "猪里脊/0.5kg 已存放2天", "猪里脊/0.5kg 已过期1天", "西红柿/0.5kg 已存放1天", "苹果/1个 已存放3天");
		assertEquals(View.INVISIBLE, notRecommended(rowViews(home).get(0)));
		assertEquals(View.VISIBLE, notRecommended(rowViews(home).get(1)));
	}

	@Test
	public void rowsFollowDaysAndUnitsAndLongExpiredBatchesAreDeleted() throws Exception {
		// Traced through this data: tie 11 batch 1 is kept 3 days and stored 6, so it is 3 days
		// over and gets deleted. Batch 2 is kept 5 and stored 7, so it is 2 over and stays. Tie 12
		// is at 4 of its 4 days, so it is due today. Tie 13 was stored today.
		useGateway(gateway("[{id:11,type:5,batches:[{no:1,days:3,days_ago:6},{no:2,days:5,days_ago:7}]},"
				+ "{id:12,type:8,batches:[{no:1,days:4,days_ago:4}]},{id:13,type:1,batches:[{no:3,days:7,days_ago:0}]}]"));
		DeviceInfo device = withGateway(loggedIn("13800000001"));
		Activity home = home();

		// 3 days past its 3 days: deleted on the gateway and the list reloads; 2 days past stays.
		assertTrue(AppDriver.waitFor(() -> rows(home).size() == 3));
		assertRows(home, "纯牛奶/0.50L 已过期2天", "苹果/1个 今天到期", "猪里脊/0.5kg 已存放0天");
		assertEquals(View.VISIBLE, notRecommended(rowViews(home).get(1)));
		// The automatic delete raises the success toast without any user action.
		assertEquals("删除成功", AppDriver.latestToast());
		// TreeMap keys sort as strings, so the "tie/batch" keys print in this order; tie 11 keeps
		// only batch 2.
		assertEquals("[11/2, 12/1, 13/3]", deviceBatches(device).keySet().toString());
	}

	@Test
	public void emptyGatewayShowsEmptyListState() throws Exception {
		// A tie with an empty batch list gives no rows. The empty-state text shows and the list
		// view is disabled.
		useGateway(gateway("[{id:11,type:5,batches:[]}]"));
		withGateway(loggedIn("13800000001"));
		Activity home = home();

		assertTrue(AppDriver.screen(home).contains("冰箱里还没有食材"));
		assertTrue(rows(home).isEmpty());
		assertFalse(AppDriver.view(home, "content_view").isEnabled());
	}

	@Test
	public void pullDownAndRefreshBroadcastReloadTheList() throws Exception {
		withGateway(loggedIn("13800000001"));
		Activity home = home();

		useGateway(gateway("[{id:11,type:7,batches:[{no:1,days:30,days_ago:5}]}]"));
		// Pulling down from y 300 to 700 over the refresh view reloads the list, which picks up
		// the gateway data just set.
		drag(AppDriver.view(home, "refresh_view"), 300, 700);
		assertTrue(AppDriver.waitFor(() -> rows(home).size() == 1));
		assertRows(home, "鸡蛋/1个 已存放5天");

		// A push about added or removed batches sends the broadcast.
		useGateway(gateway("[{id:11,type:7,batches:[{no:1,days:30,days_ago:5},{no:2,days:30,days_ago:0}]}]"));
		home.sendBroadcast(new Intent(TaoTieFragment.ACTION_REFRESH_FOODS));
		assertTrue(AppDriver.waitFor(() -> rows(home).size() == 2));
	}

	@Test
	public void failedListQueryKeepsTheRows() throws Exception {
		withGateway(loggedIn("13800000001"));
		Activity home = home();
		// With the server stopped, the pull-down query fails. The failure toast is awaited and the
		// four earlier rows must remain.
		server.stop();
		try {
			drag(AppDriver.view(home, "refresh_view"), 300, 700);
			assertTrue(AppDriver.waitFor(() -> "获取食材列表失败".equals(AppDriver.latestToast())));
			assertEquals(4, rows(home).size());
		} finally {
			// The server is restarted in finally on the proxy port, 18808 unless the
			// http.proxyPort property sets another, so later tests still reach it even when an
			// assertion above fails.
			server.start(Integer.getInteger("http.proxyPort", 18808));
		}
	}

	@Test
	public void sortReversesTheRowsAndBack() throws Exception {
		withGateway(loggedIn("13800000001"));
		Activity home = home();
		// The first order is kept so that the second sort click can be compared against it.
		List<String> shown = rows(home);

		AppDriver.click(home, "view_sort");
		assertRows(home, shown.get(3), shown.get(2), shown.get(1), shown.get(0));
		assertTrue(AppDriver.view(home, "img_sort").isSelected());
		AppDriver.click(home, "view_sort");
		assertEquals(shown, rows(home));
		assertFalse(AppDriver.view(home, "img_sort").isSelected());
	}

	@Test
	public void swipeDeleteRemovesTheBatch() throws Exception {
		DeviceInfo device = withGateway(loggedIn("13800000001"));
		Activity home = home();
		// Row 2 is the tomato batch; swipeLeft places the swipe at that row's own height.
		View tomato = rowViews(home).get(2);

		swipeLeft(AppDriver.view(home, "refresh_view"), tomato);
		// After the swipe, the row's first child must be visible before its delete button is
		// clicked.
		assertEquals(View.VISIBLE, ((ViewGroup) tomato).getChildAt(0).getVisibility());
		tomato.findViewById(AppDriver.id("txt_delete_food")).performClick();

		assertTrue(AppDriver.waitFor(() -> rows(home).size() == 3));
		assertRows(home, "猪里脊/0.5kg 已存放2天", "猪里脊/0.5kg 已过期1天", "苹果/1个 已存放3天");
		// The tomato batch's key must be gone from the gateway's own table, not only from the
		// list.
		assertFalse(deviceBatches(device).containsKey("168496142/1"));
	}

	@Test
	public void pullUpOpensHistoryOfDeletedFoods() throws Exception {
		DeviceInfo device = withGateway(loggedIn("13800000001"));
		// The log_time of backend entry 2 is read before that batch is deleted, since the history
		// row shows its date. It is in seconds, hence the multiplication by 1000 further down.
		long logTime = fridge(device).get(2).getAsJsonObject().get("log_time").getAsLong();
		// The batch is deleted straight on the gateway before home opens, leaving three rows and
		// one history entry.
		passthrough(device, TaotieMsg.getMsgDeleteBatch(168496142, 1));
		Activity home = home();
		assertEquals(3, rows(home).size());

		// Dragging upwards from 800 to 300 is the pull-up that opens the history screen.
		drag(AppDriver.view(home, "refresh_view"), 800, 300);
		Activity history = AppDriver.follow(home);
		assertTrue(history instanceof FoodHistoryActivity);
		assertTrue(AppDriver.waitFor(() -> rows(history).size() == 1));
		String date = new SimpleDateFormat("MM月dd日", Locale.US).format(new Date(logTime * 1000));
		assertEquals("[西红柿/0.5kg " + date + "]", rows(history).toString());
	}

	// ---------------------------------------------------------------- helpers (also of the food and diet tests)

	/** A returning user's start: GuideActivity re-logs in and opens home, which shows its first list. */
	static Activity home() {
		// follow takes the activity the splash started. Waiting on idle makes sure the first list
		// load has finished before rows are read.
		Activity home = AppDriver.follow(AppDriver.start(GuideActivity.class, null));
		assertTrue(home instanceof TaotieActivity);
		assertTrue(AppDriver.waitFor(HomeJobsTest::idle));
		return home;
	}

	/**
	 * No background task of the app runs or waits and the main looper has nothing due; checked twice,
	 * as a task just handed to a pool thread counts as running only once that thread has taken it.
	 */
	static boolean idle() {
		// The cast treats AsyncTask's shared executor as a ThreadPoolExecutor so that its active
		// count and queue can be inspected.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int check = 0; check < 2; check++) {
			if (check > 0)
				LockSupport.parkNanos(50_000_000L);
			if (pool.getActiveCount() != 0 || !pool.getQueue().isEmpty()
					|| !shadowOf(Looper.getMainLooper()).isIdle())
				return false;
		}
		return true;
	}

	/** The shown food rows. */
	static List<View> rowViews(Activity activity) {
		List<View> rows = new ArrayList<View>();
		// A ListView's children are only the rows currently laid out, so off-screen rows are not
		// returned. Children without txt_food_info are skipped.
		ListView list = AppDriver.view(activity, "content_view");
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(AppDriver.id("txt_food_info")) != null)
				rows.add(list.getChildAt(i));
		return rows;
	}

	/** Each shown food row as "food info, storage text". */
	static List<String> rows(Activity activity) {
		List<String> rows = new ArrayList<String>();
		for (View row : rowViews(activity))
			rows.add(((TextView) row.findViewById(AppDriver.id("txt_food_info"))).getText() + " "
					+ ((TextView) row.findViewById(AppDriver.id("txt_storage_day"))).getText());
		return rows;
	}

	static void assertRows(Activity activity, String... expected) {
		// The comparison checks order as well as content.
		assertEquals(Arrays.asList(expected), rows(activity));
	}

	/**
	 * Returns the visibility of the row's not-recommended icon; the tests above expect
	 * View.VISIBLE or View.INVISIBLE.
	 */
	private static int notRecommended(View row) {
		return row.findViewById(AppDriver.id("img_eat_not_recommend")).getVisibility();
	}

	/** The default gateway data file with other ties (lenient JSON). */
	static String gateway(String ties) throws IOException {
		// JsonParser.parseString accepts unquoted keys, so ties can be written as {id:11,...}. The
		// parsed array goes to defaultGateway under "ties".
		return defaultGateway("ties", JsonParser.parseString(ties));
	}

	/** A finger moved vertically over the view, from y to y. */
	static void drag(View v, float fromY, float toY) {
		// The finger runs down the horizontal middle of the view. A toY larger than fromY is a
		// pull down; a smaller one is a pull up.
		gesture(v, v.getWidth() / 2f, fromY, v.getWidth() / 2f, toY);
	}

	/** A finger swiped leftwards over a row of the list inside the view. */
	static void swipeLeft(View v, View row) {
		int[] at = new int[2], rowAt = new int[2];
		v.getLocationInWindow(at);
		row.getLocationInWindow(rowAt);
		// Converts the row's middle into the view's own coordinates. For example, a view at window
		// y 100 and a row at 400 with height 80 gives y 340.
		float y = rowAt[1] - at[1] + row.getHeight() / 2f;
		// The finger moves from 10 px inside the right edge to x 10.
		gesture(v, v.getWidth() - 10, y, 10, y);
	}

	private static void gesture(View v, float x0, float y0, float x1, float y1) {
		// One down, ten moves and one up all share this down time. Move i comes at down + 10·i ms
		// and is i/10 of the way along: y 300 to 700 passes 500 at i = 5, and the up comes at 120
		// ms.
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x1, y1, 0));
		// Running the main looper lets work posted by the gesture finish before the caller checks
		// the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A message to the device stand-in's gateway; its JSON answer. */
	public static JsonObject passthrough(DeviceInfo device, TaotieMsg msg) {
		// The request goes synchronously through the app's own network object. The message bytes
		// are sent as a hex string, and the reply is parsed as a JSON object.
		JsonObject in = new JsonObject();
		in.addProperty("api_id", 9000);
		in.addProperty("command", "passthrough");
		in.addProperty("mac", device.getMac());
		in.addProperty("format", "string");
		in.addProperty("data", Utils.bytesToHexString(msg.getBytes()));
		return JsonParser.parseString(TaoTieApplication.sBlNetwork.requestDispatch(in.toString()))
				.getAsJsonObject();
	}

	/** The batches on the gateway, "tie/batch" to days. */
	static Map<String, Integer> deviceBatches(DeviceInfo device) {
		// The reply's data field holds the gateway's answer frame in hex.
		byte[] frame = Utils.hexStringToBytes(passthrough(device, TaotieMsg.getMsgQueryTieList()).get("data")
				.getAsString());
		// The first 12 bytes are skipped and multi-byte fields are read little-endian. The offsets
		// below count from byte 12.
		ByteBuffer data = ByteBuffer.wrap(frame, 12, frame.length - 12).slice().order(ByteOrder.LITTLE_ENDIAN);
		Map<String, Integer> batches = new TreeMap<String, Integer>();
		// Byte 4 gives the tie count, and tie t's 27-byte record starts at 5 + 27t, with the int
		// used as the tie key first. For each of 4 slots n, bit 0x10 << n of byte tie+5 marks a
		// batch and byte tie+11+5n gives its days. For example, tie 1, slot 2 checks bit 0x40 of
		// byte 37 and reads byte 53.
		for (int t = 0; t < (data.get(4) & 0xFF); t++) {
			int tie = 5 + 27 * t;
			for (int n = 0; n < 4; n++)
				if ((data.get(tie + 5) & (0x10 << n)) != 0)
					batches.put(data.getInt(tie) + "/" + (n + 1), data.get(tie + 11 + 5 * n) & 0xFF);
		}
		return batches;
	}

	/** The gateway's tie list sent to the backend as the home list does: the foods it answers. */
	static JsonArray fridge(DeviceInfo device) throws IOException {
		String data = passthrough(device, TaotieMsg.getMsgQueryTieList()).get("data").getAsString();
		// Sends the hex frame as qr_code together with the gateway mac and returns the answer's
		// fd_list array.
		return post("queryFridgeMagnetData_v2", "qr_code", data, "mac", device.getMac()).getAsJsonArray("fd_list");
	}
}
