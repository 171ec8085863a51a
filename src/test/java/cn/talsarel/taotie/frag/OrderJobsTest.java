/*
 * Drives the cook orders screen, opened from settings. It covers tonight's ordered dishes with the
 * ordering member's avatar, swipe-delete of a dish, and the family members coming home for dinner.
 * Members come from member, which registers, names and joins them to the gateway family. Orders
 * and meal flags are placed through RecipeJobsTest helpers and post, and results are checked both
 * on screen and on the server.
 */
package cn.talsarel.taotie.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;

import cn.talsarel.taotie.AppDriver;
import cn.talsarel.taotie.JobTest;
import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.CookbookActivity;
import cn.talsarel.taotie.activity.RecommendCookbookActivity;
import cn.talsarel.taotie.activity.SettingActivity;
import cn.talsarel.taotie.adapter.CookOrderAdapter;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;

/** The cook orders screen: tonight's dishes with who ordered them, and who comes home for dinner. */
public class OrderJobsTest extends JobTest {

	@Test
	public void cookOrdersShowWhoOrderedAndARemovedDishGoes() throws Exception {
		User user = loggedIn("13800000011");
		DeviceInfo device = withGateway(user);
		User mum = member(device, "13800000012", "妈妈");
		// Mum orders dish 1 and the user orders dish 4, which gives the two rows awaited below.
		RecipeJobsTest.order(device, mum, 1);
		RecipeJobsTest.order(device, user, 4);

		Activity orders = openOrders();
		ListView list = AppDriver.view(orders, "list_orders_cookbooks");
		assertTrue(AppDriver.waitFor(() -> list.getCount() == 2));
		String screen = AppDriver.screen(orders);
		assertTrue(screen.contains("西红柿炒鸡蛋") && screen.contains("宫保鸡丁") && screen.contains("没有人回家吃饭"));

		// Mum's dish carries her avatar, also in the other dish's row recycled for it.
		int position = positionOf(list, 1);
		View mumsRow = list.getAdapter().getView(position, RecipeJobsTest.row(list, 1 - position), list);
		ImageView avatar = mumsRow.findViewById(R.id.img_user_avatar);
		assertEquals(View.VISIBLE, avatar.getVisibility());
		// The avatar is awaited until pixel (5, 5) of its bitmap has the colour served for mum's
		// image address.
		int colour = RecipeJobsTest.pixel(mum.getImgUrl());
		assertTrue(AppDriver.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(5, 5) == colour));

		// A swipe and delete takes her dish off tonight's orders.
		RecipeJobsTest.swipe(list, mumsRow);
		assertTrue(mumsRow.findViewById(R.id.txt_delete_cookbook).isShown());
		mumsRow.findViewById(R.id.txt_delete_cookbook).performClick();
		assertTrue(AppDriver.waitFor(() -> list.getCount() == 1));
		// For dish 1 on this gateway, the server now answers 400.
		assertEquals(400, RecipeJobsTest.code("isCookbookSelect_v2", "mac", device.getMac(), "caipu_id", "1"));

		// The remaining dish opens its recipe; "去点菜" opens the recommendations.
		list.performItemClick(RecipeJobsTest.row(list, 0), 0, 0);
		Activity recipe = AppDriver.follow(orders);
		assertTrue(recipe instanceof CookbookActivity);
		assertTrue(AppDriver.screen(recipe).contains("宫保鸡丁"));
		AppDriver.click(orders, "txt_recommend_cookbook");
		assertTrue(AppDriver.follow(orders) instanceof RecommendCookbookActivity);
	}

	/** "I come home": the diners are reloaded with me as "我"; a second time today (2) only a toast. */
	@Test
	public void comingHomeForDinnerIsToldOnceADay() throws Exception {
		User user = loggedIn("13800000013");
		DeviceInfo device = withGateway(user);
		User mum = member(device, "13800000014", "妈妈");
		// Mum is marked on the server as eating at home before the screen opens, so one diner is
		// shown.
		post("updateEat_v2", "user_id", String.valueOf(mum.getUserId()), "mac", device.getMac());

		Activity orders = openOrders();
		LinearLayout diners = AppDriver.view(orders, "view_family_members");
		assertTrue(AppDriver.waitFor(() -> diners.getChildCount() == 1));
		assertTrue(AppDriver.screen(orders).contains("妈妈"));

		// The first click adds the user as "我", giving two diners.
		AppDriver.click(orders, "img_dinner_at_home");
		assertTrue(AppDriver.waitFor(() -> diners.getChildCount() == 2));
		String screen = AppDriver.screen(orders);
		assertTrue(screen.contains("回家吃饭成员") && screen.contains("妈妈") && screen.contains("我"));

		// A second click the same day only shows the toast and leaves the diners unchanged.
		AppDriver.click(orders, "img_dinner_at_home");
		assertTrue(AppDriver.waitFor(() -> "已经告诉家人您回家吃饭，顺便点歌菜呗".equals(AppDriver.latestToast())));
		assertEquals(2, diners.getChildCount());
	}

	private static Activity openOrders() {
		// The orders screen is reached through its row in settings.
		Activity setting = AppDriver.start(SettingActivity.class, null);
		AppDriver.click(setting, "view_setting_orders");
		return AppDriver.follow(setting);
	}

	/** A registered user with a name who joined the gateway's family. */
	static User member(DeviceInfo device, String mobile, String name) throws Exception {
		User member = register(mobile);
		post("updateUserInfo", "user_id", String.valueOf(member.getUserId()), "mobile", mobile, "name", name);
		// Joins the member to the gateway's family with adminFlag "0".
		post("setGateway_v2", "mac", device.getMac(), "gateway_id", String.valueOf(device.getGatewayId()),
				"user_id", String.valueOf(member.getUserId()), "adminFlag", "0");
		// The name is also set on the returned object, matching what the server holds.
		member.setName(name);
		return member;
	}

	private static int positionOf(ListView list, int caipuId) {
		CookOrderAdapter adapter = (CookOrderAdapter) list.getAdapter();
		// Returns the adapter position of the order whose cookbook has this caipu id, or -1 if
		// there is none.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getCookOrder(i).getCookbook().getCaipuId() == caipuId)
				return i;
		return -1;
	}
}
