/*
 * Drives the home screen's diet pager against a gateway and backend set up for each test, checking
 * the score, title, suggested foods and nutrient ratios, the empty-diet view and the dinner table.
 * Each test logs in, chooses gateway contents with useGateway or keeps the default ones, binds the
 * gateway, opens home and then reads widgets by resource name through AppDriver. dinnerAlarm
 * repeats by hand the broadcast and dinner tag that the alarm sets, so one test can answer the
 * dinner call twice.
 */
package cn.talsarel.taotie.frag;

import static cn.talsarel.taotie.frag.FoodJobsTest.text;
import static cn.talsarel.taotie.frag.HomeJobsTest.fridge;
import static cn.talsarel.taotie.frag.HomeJobsTest.gateway;
import static cn.talsarel.taotie.frag.HomeJobsTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.Config;

import cn.talsarel.taotie.AlarmService;
import cn.talsarel.taotie.AppDriver;
import cn.talsarel.taotie.JobTest;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.utils.AndroidUtils;

/** The diet pager of home (DietPagerAdapter: score, ratio, dinner table) and the empty-diet view. */
@Config(qualifiers = "w400dp-h1000dp")
public class DietJobsTest extends JobTest {

	/**
	 * Two foods, ids 11 and 12 with types 7 and 8, each with one batch stored one day ago for 30
	 * and 14 days. The score, suggestion and ratio checks depend on exactly this content, and the
	 * empty-diet test switches to it to make diet data appear.
	 */
	private static final String EGG_AND_APPLE = "[{id:11,type:7,batches:[{no:1,days:30,days_ago:1}]},"
			+ "{id:12,type:8,batches:[{no:1,days:14,days_ago:1}]}]";

	@Test
	public void scoreTitleSuggestionAndRatioRings() throws Exception {
		// Chosen before home opens, so the first load already sees these two foods.
		useGateway(gateway(EGG_AND_APPLE));
		fridge(withGateway(loggedIn("13800000001")));
		Activity home = home();

		// The score text is visible and the bad-score image hidden; the next test checks the
		// reverse for a low score.
		assertEquals("87分", text(home, "txt_diet_score"));
		assertEquals(View.INVISIBLE, AppDriver.view(home, "img_bad_score").getVisibility());
		assertEquals("健康吃货", text(home, "txt_diet_appellation"));
		// No vegetables kept: the vegetables are suggested (no fruit is missing).
		assertEquals("西红柿, 小白菜, 土豆, 黄瓜, 西兰花", text(home, "txt_diet_suggest_food"));
		// The three ratio texts are joined with spaces so one comparison checks protein, fat and
		// carbohydrate together.
		assertEquals("15.2% 23.4% 61.5%", text(home, "txt_diet_ratio_protein") + " "
				+ text(home, "txt_diet_ratio_fat") + " " + text(home, "txt_diet_ratio_carbon"));
		assertFalse(AppDriver.screen(home).contains("还没有饮食数据"));
	}

	@Test
	public void scoreUnderThirtyShowsTheBadScoreImage() throws Exception {
		// Without useGateway the default gateway content is used, which gives the low-score title
		// below.
		fridge(withGateway(loggedIn("13800000001")));
		Activity home = home();

		assertEquals("营养告急", text(home, "txt_diet_appellation"));
		assertEquals(View.VISIBLE, AppDriver.view(home, "img_bad_score").getVisibility());
		// For a low score the number itself is hidden while the image takes its place.
		assertEquals(View.INVISIBLE, AppDriver.view(home, "txt_diet_score").getVisibility());
		// Vegetables and fruit are both kept: nothing is suggested.
		assertEquals("", text(home, "txt_diet_suggest_food"));
	}

	@Test
	public void noDietDataShowsTheEmptyDietViewUntilThereIs() throws Exception {
		// Food 11 has no batches, so nothing is stored and home finds no diet data.
		useGateway(gateway("[{id:11,type:7,batches:[]}]"));
		withGateway(loggedIn("13800000001"));
		Activity home = home();
		assertTrue(AppDriver.screen(home).contains("还没有饮食数据"));
		// a refresh that still finds no diet data keeps the view
		HomeJobsTest.drag(AppDriver.view(home, "refresh_view"), 300, 700);
		// waitFor polls until the refresh has finished before the screen is read again.
		assertTrue(AppDriver.waitFor(HomeJobsTest::idle));
		assertTrue(AppDriver.screen(home).contains("还没有饮食数据"));

		useGateway(gateway(EGG_AND_APPLE));
		HomeJobsTest.drag(AppDriver.view(home, "refresh_view"), 300, 700);
		// Waiting for both rows shows the new gateway content has loaded before the next drag.
		assertTrue(AppDriver.waitFor(() -> HomeJobsTest.rows(home).size() == 2 && HomeJobsTest.idle()));
		// The list query told the backend the foods; the next refresh has diet data.
		HomeJobsTest.drag(AppDriver.view(home, "refresh_view"), 300, 700);
		// The score appears only on this later refresh, so the wait covers the round trip that
		// reports the foods.
		assertTrue(AppDriver.waitFor(() -> !AppDriver.screen(home).contains("还没有饮食数据")
				&& "87分".equals(text(home, "txt_diet_score"))));
	}

	@Test
	public void dinnerTableShowsOrdersAndWhoComesHome() throws Exception {
		User user = loggedIn("13800000001");
		DeviceInfo device = withGateway(user);
		// An order of recipe 1 for today's date is put on the backend directly, so the dinner
		// table has one dish without driving the recipe screens.
		post("addUserCookbookSelect_v2", "gateway_id", String.valueOf(device.getGatewayId()), "mac", device.getMac(),
				"select_time", AndroidUtils.getCurrentFormatDate(), "caipu_id", "1", "user_id",
				String.valueOf(user.getUserId()));
		Activity home = home();
		// The dinner table is on the pager's last page.
		AppDriver.swipeToEnd(AppDriver.view(home, "pager_diet"));
		assertTrue(AppDriver.waitFor(() -> "已点菜(1)".equals(text(home, "txt_cookbooks_title"))));
		assertEquals("西红柿炒鸡蛋", text(home, "txt_cookbooks"));
		// Before anyone answers the dinner call nobody is counted and the members table holds no
		// avatar view.
		assertEquals("0", text(home, "txt_dinning_num"));
		assertNull(AppDriver.view(home, "table_family_members").findViewById(AppDriver.id("img_user_avatar")));

		// 16:30: the alarm tells the open home screen and sets the dinner tag.
		dinnerAlarm(home);
		assertEquals(View.VISIBLE, AppDriver.view(home, "view_dinner").getVisibility());
		assertEquals(View.INVISIBLE, AppDriver.view(home, "view_dinning_table").getVisibility());
		// Answering yes sends the request, counts this user and adds one avatar row; the dinner
		// tag is cleared and the backend lists one diner.
		AppDriver.click(home, "btn_go_home");
		assertEquals("已发送回家吃饭请求", AppDriver.latestToast());
		assertTrue(AppDriver.waitFor(() -> "1".equals(text(home, "txt_dinning_num"))));
		ViewGroup members = AppDriver.view(home, "table_family_members");
		assertEquals(1, members.getChildCount());
		assertTrue(members.getChildAt(0).findViewById(AppDriver.id("img_user_avatar")) != null);
		assertEquals(View.VISIBLE, AppDriver.view(home, "view_dinning_table").getVisibility());
		assertFalse(AndroidUtils.getDinnerTag(home));
		assertEquals(1, post("queryEat_v2", "mac", device.getMac()).getAsJsonArray("user_list").size());

		// A second alarm lets the refusal path run: the table stays visible and the tag is cleared
		// as well.
		dinnerAlarm(home);
		AppDriver.click(home, "btn_not_go_home");
		assertEquals(View.VISIBLE, AppDriver.view(home, "view_dinning_table").getVisibility());
		assertFalse(AndroidUtils.getDinnerTag(home));
	}

	/** What AlarmService does at 16:30 for a user with a gateway. */
	private static void dinnerAlarm(Activity home) {
		// The broadcast reaches the open home screen, the tag is set on the application context,
		// and settle lets the receiver run before the views are checked.
		home.sendBroadcast(new Intent(AlarmService.ACTION_DINNER));
		AndroidUtils.setDinnerTag(home.getApplicationContext(), true);
		AppDriver.settle(100);
	}
}
