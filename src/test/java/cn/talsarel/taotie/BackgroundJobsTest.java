package cn.talsarel.taotie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import cn.talsarel.taotie.activity.TaotieActivity;
import cn.talsarel.taotie.msg.TaotieMsg;
import cn.talsarel.taotie.msg.TaotieMsgCoder;
import cn.talsarel.taotie.msg.TaotieMsgFramer;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.UserUtils;

/**
 * The jobs that start without a user: the daily dinner alarm, push messages, the Application's
 * start and the message tool's main.
 */
public class BackgroundJobsTest extends JobTest {

	private TimeZone mZone;

	@Before
	public void keepZone() {
		mZone = TimeZone.getDefault();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(mZone);
	}

	/** Makes the clock the code reads (Calendar) show this time of day now, through the zone. */
	private static void clockAt(int hour, int minute, int second) {
		long day = 24 * 3600 * 1000L;
		// The offset is the wanted time of day less the milliseconds since UTC midnight, wrapped
		// into one day: at 10:00:00 UTC a target of 16:30:15 gives 6 h 30 min 15 s, so the zone
		// reads 16:30:15.
		long offset = Math.floorMod((hour * 3600 + minute * 60 + second) * 1000L
				- System.currentTimeMillis() % day, day);
		// Offsets over half a day become negative: at 10:00 UTC a target of 02:00 wraps to 16 h
		// and is used as -8 h, keeping the zone within twelve hours either way.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Dinner"));
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ScheduledAlarm dinnerAlarm() {
		List<ScheduledAlarm> alarms = shadowOf(
				(AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Exactly one alarm may be scheduled; none or a second one fails the test here.
		assertEquals(1, alarms.size());
		return alarms.get(0);
	}

	/** The alarm goes off at the given time: the system starts AlarmService with the alarm's intent. */
	private static void alarmAt(int hour, int minute) {
		// The 15 seconds keep the clock inside the given minute while the service runs a moment
		// later.
		clockAt(hour, minute, 15);
		shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(dinnerAlarm());
		// Taking the start request removes it from the queue, so each alarmAt in a test reads its
		// own request.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
		// handleIntent runs the service's handler on the test thread, so its effects are visible
		// right after this call.
		Robolectric.buildIntentService(AlarmService.class, started).create().handleIntent();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static boolean broadcast(String action) {
		for (Intent intent : shadowOf(app()).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}

	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	/** The push service delivers a pass-through message of that type to the app. */
	private static void push(String type) {
		// The intent imitates the push SDK's pass-through delivery: its content extra is a JSON
		// object whose type field picks the job.
		app().sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
				.putExtra("content", "{\"type\":\"" + type + "\"}"));
		// settle(0) still idles the looper for 100 ms and once more, since its loop body runs
		// before the time check.
		AppDriver.settle(0);
	}

	@Test
	public void applicationStartsItsPartsAndSetsTheDailyDinnerAlarm() {
		ScheduledAlarm alarm = dinnerAlarm();
		// The alarm wakes the device, repeats daily, and its first trigger, read in the default
		// zone, falls at 16:30:00.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(24 * 3600 * 1000L, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals("16:30:00", String.format("%02d:%02d:%02d", at.get(Calendar.HOUR_OF_DAY),
				at.get(Calendar.MINUTE), at.get(Calendar.SECOND)));
		assertEquals(AlarmService.ACTION_DINNER, shadowOf(alarm.operation).getSavedIntent().getAction());
		assertTrue(AlarmService.isServiceAlarmOn(app()));

		// Application start also initialises the image loader and sets the log4j root logger to
		// WARN.
		assertTrue(ImageLoader.getInstance().isInited());
		assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
	}

	@Test
	public void dinnerAlarmAt1630NotifiesAndOpensHomeOnTheDinnerPage() throws Exception {
		withGateway(loggedIn("13800000001"));
		alarmAt(16, 30);

		// At 16:30 with user and gateway stored, the service broadcasts the dinner action, sets
		// the dinner tag and posts notification 0.
		assertTrue(broadcast(AlarmService.ACTION_DINNER));
		assertTrue(AndroidUtils.getDinnerTag(app()));
		Notification notification = shadowOf(notifications()).getNotification(0);
		assertEquals(R.drawable.app_logo, notification.icon);
		assertEquals(app().getString(R.string.dinner_title), shadowOf(notification).getContentTitle());
		assertEquals(app().getString(R.string.dinner_content_label), shadowOf(notification).getContentText());

		// Sending the content intent queues an activity start; starting it shows home with the
		// diet pager on its last page.
		notification.contentIntent.send();
		Intent tapped = shadowOf(app()).getNextStartedActivity();
		TaotieActivity home = AppDriver.start(TaotieActivity.class, tapped);
		ViewPager pager = AppDriver.view(home, "pager_diet");
		assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
		assertTrue(AppDriver.view(home, "view_dinner").isShown());
	}

	@Test
	public void dinnerAlarmDeliveredLateStillNotifies() throws Exception {
		withGateway(loggedIn("13800000006"));
		// a repeating alarm is inexact: the system may deliver it minutes after 16:30
		alarmAt(16, 42);

		assertTrue(broadcast(AlarmService.ACTION_DINNER));
		assertEquals(1, shadowOf(notifications()).size());
	}

	@Test
	public void dinnerAlarmDoesNothingAtOtherTimesOrWithoutUserOrGateway() throws Exception {
		withGateway(loggedIn("13800000002"));
		// Noon and 17:00 fall outside dinner time, so these runs must do nothing even with user
		// and gateway present.
		alarmAt(12, 0);
		alarmAt(17, 0);

		// The phone as after logging out: no stored user and the first-login flag set, while the
		// gateway stays stored.
		UserUtils.getInstance(app()).setFirstLogin(true); // logged out
		UserUtils.getInstance(app()).delete();
		alarmAt(16, 30);

		loggedIn("13800000003");
		GatewayUtils.getInstance(app()).delete();
		alarmAt(16, 30);

		// These checks cover all four runs at once: none broadcast, set the dinner tag or posted a
		// notification.
		assertFalse(broadcast(AlarmService.ACTION_DINNER));
		assertFalse(AndroidUtils.getDinnerTag(app()));
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void pushUnbindGatewayUnbindsPushAndDeletesTheGateway() throws Exception {
		withGateway(loggedIn("13800000004"));
		push("unbind_gateway");

		assertNull(GatewayUtils.getInstance(app()).query());
		assertTrue(logged("XGPush", "registered account *"));
	}

	private static int foods(TaotieActivity home) {
		// The inner adapter's count less one is taken as the number of foods; header and footer
		// views are outside it.
		ListView list = AppDriver.view(home, "content_view");
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() - 1;
	}

	/** The default gateway with the batches of its first tie replaced. */
	private static String firstTieBatches(String batches) throws Exception {
		// A throwaway key is added only to read the default gateway as JSON; the file is read
		// again at the return, with its ties replaced by the edited array.
		JsonArray ties = JsonParser.parseString(defaultGateway("x", 0)).getAsJsonObject()
				.getAsJsonArray("ties");
		ties.get(0).getAsJsonObject().add("batches", JsonParser.parseString(batches));
		return defaultGateway("ties", ties);
	}

	@Test
	public void pushBatchAddAndDeleteReloadTheFoodsOfHome() throws Exception {
		withGateway(loggedIn("13800000005"));
		TaotieActivity home = AppDriver.start(TaotieActivity.class, null);
		assertTrue(AppDriver.waitFor(() -> foods(home) == 4));

		// New gateway data alone leaves home at four foods after 300 ms, so the later change is
		// the push's doing.
		useGateway(firstTieBatches("[]"));
		AppDriver.settle(300);
		assertEquals(4, foods(home));
		push("batch_delete");
		assertTrue(AppDriver.waitFor(() -> foods(home) == 2));

		useGateway(firstTieBatches("[{\"no\":1,\"days\":7,\"days_ago\":0,\"fresh\":true}]"));
		push("batch_add");
		assertTrue(AppDriver.waitFor(() -> foods(home) == 3));
		assertTrue(logged("MobclickAgent", "onEvent batch_add_event"));
	}

	@Test
	public void messageToolPrintsSampleRequestsWithTheirFrames() throws Exception {
		// System.out is swapped for a buffer to capture main's output and put back in the finally
		// block even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			TaotieMsg.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString("UTF-8").trim().split("\n");
		assertEquals(7, lines.length);
		// Each line holds the command name, its type as four upper-case hex digits and the frame
		// as lower-case hex.
		Pattern line = Pattern.compile("<(.+)-0x([0-9A-F]{4})>: \\[([0-9a-f]+)\\]");
		for (String text : lines) {
			Matcher m = line.matcher(text.trim());
			assertTrue(text, m.matches());
			// The printed frame reads back, checksum and all, as the message it names.
			byte[] body = new TaotieMsgFramer().nextMsg(new ByteArrayInputStream(hex(m.group(3))));
			assertNotNull(text, body);
			TaotieMsg msg = (TaotieMsg) new TaotieMsgCoder().fromStream(body);
			assertEquals(text, Integer.parseInt(m.group(2), 16), msg.getCmdType());
			assertEquals(text, m.group(1), msg.getCommandName());
		}
		assertTrue(lines[3].contains("[a5a55a5a") && lines[3].endsWith("07050500000078563412" + "01]"));
	}

	private static byte[] hex(String s) {
		// Two hex characters make each byte, so "a5ff" gives {-91, -1}; an odd last character is
		// dropped.
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
