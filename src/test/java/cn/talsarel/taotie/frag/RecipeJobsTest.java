package cn.talsarel.taotie.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import cn.talsarel.taotie.AppDriver;
import cn.talsarel.taotie.JobTest;
import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.CookbookActivity;
import cn.talsarel.taotie.activity.SettingActivity;
import cn.talsarel.taotie.activity.TaotieActivity;
import cn.talsarel.taotie.bean.Cookbook;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.utils.HttpManager;

/** Recommended recipes (shake), a recipe's detail (favourite, order) and the favourites list. */
public class RecipeJobsTest extends JobTest {

	@Test
	public void recommendedRecipesComeFromTheFoodsPresentAndShakeReloadsThem() throws Exception {
		User user = loggedIn("13800000001");
		DeviceInfo device = withGateway(user);
		SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		// Home reads the ties and tells the backend which foods are present; its menu opens the
		// personal centre, whose entry opens the recommendations.
		Activity home = AppDriver.start(TaotieActivity.class, null);
		assertTrue(AppDriver.waitFor(() -> AppDriver.screen(home).contains("猪里脊")));
		AppDriver.click(home, "view_titlebar_right");
		Activity setting = AppDriver.follow(home);
		AppDriver.click(setting, "view_setting_recomm_cookbooks");
		Activity recommend = AppDriver.follow(setting);
		ListView list = AppDriver.view(recommend, "list_recommend_cookbooks");
		assertTrue(AppDriver.waitFor(() -> list.getCount() > 0));
		assertTrue(AppDriver.screen(recommend).contains("您已有食材:猪里脊"));

		// The row's icon adds the dish to the cook order and takes it out again.
		Cookbook first = (Cookbook) list.getItemAtPosition(0);
		ImageView icon = row(list, 0).findViewById(R.id.btn_add_cookorder);
		icon.performClick();
		assertTrue(AppDriver.waitFor(() -> "添加到点菜单".equals(AppDriver.latestToast())));
		assertTrue(icon.isSelected());
		assertEquals(2, code("isCookbookSelect_v2", "mac", device.getMac(), "caipu_id", id(first)));
		icon.performClick();
		assertTrue(AppDriver.waitFor(() -> "移出点菜单".equals(AppDriver.latestToast())));
		assertFalse(icon.isSelected());
		assertEquals(400, code("isCookbookSelect_v2", "mac", device.getMac(), "caipu_id", id(first)));

		// Meanwhile another dish is ordered; a tilt does nothing, a shake vibrates and reloads.
		Cookbook last = (Cookbook) list.getItemAtPosition(list.getCount() - 1);
		order(device, user, last.getCaipuId());
		Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
		accelerate(sensors, 0f, 0f, SensorManager.GRAVITY_EARTH);
		AppDriver.settle(300);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		accelerate(sensors, 25f, 5f, SensorManager.GRAVITY_EARTH);
		assertTrue(AppDriver.waitFor(() -> positionOf(list, last.getCaipuId()) >= 0
				&& ((Cookbook) list.getItemAtPosition(positionOf(list, last.getCaipuId()))).isAddCookOrder()));
		assertEquals(200, shadowOf(vibrator).getMilliseconds());

		// A row opens its recipe.
		list.performItemClick(row(list, 0), 0, 0);
		Activity recipe = AppDriver.follow(recommend);
		assertTrue(recipe instanceof CookbookActivity);
		assertTrue(AppDriver.screen(recipe).contains(((Cookbook) list.getItemAtPosition(0)).getCaipuName()));
	}

	@Test
	public void recipeShowsItsPartsAndIsFavouritedAndOrderCancelled() throws Exception {
		User user = loggedIn("13800000002");
		DeviceInfo device = withGateway(user);
		String userId = String.valueOf(user.getUserId());
		order(device, user, 1);
		// No foods known on the backend yet: the editor's picks (all recipes) are recommended.
		Activity setting = AppDriver.start(SettingActivity.class, null);
		AppDriver.click(setting, "view_setting_recomm_cookbooks");
		Activity recommend = AppDriver.follow(setting);
		ListView list = AppDriver.view(recommend, "list_recommend_cookbooks");
		assertTrue(AppDriver.waitFor(() -> list.getCount() == 12));
		assertTrue(AppDriver.screen(recommend).contains("小编推荐"));
		int position = positionOf(list, 1);
		assertTrue(row(list, position).findViewById(R.id.btn_add_cookorder).isSelected());
		list.performItemClick(row(list, position), position, position);
		Activity recipe = AppDriver.follow(recommend);

		// Ordered (2) on open; not a favourite (400), asked before the order.
		TextView order = AppDriver.view(recipe, "btn_add_cookorder");
		String remove = recipe.getString(R.string.remove_cookorder_button);
		assertTrue(AppDriver.waitFor(() -> remove.equals(order.getText().toString())));
		ImageView star = AppDriver.view(recipe, "img_collect_cookbook");
		assertFalse(star.isSelected());

		String screen = AppDriver.screen(recipe);
		for (String part : new String[] { "西红柿炒鸡蛋", "西红柿300g, 鸡蛋3个", "葱花, 盐, 白糖, 食用油",
				"1.", "西红柿洗净切块，鸡蛋打散加少许盐", "4.", "倒回鸡蛋，加盐和少许白糖翻匀，撒葱花出锅" })
			assertTrue(part, screen.contains(part));
		assertFalse(screen.contains("5."));
		ImageView cover = AppDriver.view(recipe, "img_cookbook_cover");
		int colour = pixel(((Cookbook) list.getItemAtPosition(position)).getPicUrl());
		assertTrue(AppDriver.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(5, 5) == colour));

		star.performClick();
		assertTrue(AppDriver.waitFor(star::isSelected));
		assertEquals(200, code("queryUserCookbookFav", "user_id", userId, "caipu_id", "1"));
		star.performClick();
		assertTrue(AppDriver.waitFor(() -> !star.isSelected()));
		assertEquals(400, code("queryUserCookbookFav", "user_id", userId, "caipu_id", "1"));
		order.performClick();
		String add = recipe.getString(R.string.add_cookorder_button);
		assertTrue(AppDriver.waitFor(() -> add.equals(order.getText().toString())));
		assertEquals(400, code("isCookbookSelect_v2", "mac", device.getMac(), "caipu_id", "1"));

		// Back on the list, the row shows the order cancelled in the recipe.
		AppDriver.click(recipe, "view_titlebar_left");
		assertTrue(recipe.isFinishing());
		shadowOf(recommend).receiveResult(recipe.getIntent(), shadowOf(recipe).getResultCode(),
				shadowOf(recipe).getResultIntent());
		assertFalse(((Cookbook) list.getItemAtPosition(position)).isAddCookOrder());
		assertFalse(row(list, position).findViewById(R.id.btn_add_cookorder).isSelected());
	}

	/** The favourites list; a swipe deletes one (a tap on an open row only closes it); a row opens. */
	@Test
	public void favouritesAreListedSwipedAwayAndOpened() throws Exception {
		User user = loggedIn("13800000003");
		DeviceInfo device = withGateway(user);
		String userId = String.valueOf(user.getUserId());
		post("addUserCookbookFav", "user_id", userId, "caipu_id", "2", "fav_time", "2024-05-01 10:00:00");
		post("addUserCookbookFav", "user_id", userId, "caipu_id", "5", "fav_time", "2024-05-02 10:00:00");

		Activity setting = AppDriver.start(SettingActivity.class, null);
		AppDriver.click(setting, "view_setting_collections");
		Activity favourites = AppDriver.follow(setting);
		ListView list = AppDriver.view(favourites, "list_collections");
		assertTrue(AppDriver.waitFor(() -> list.getCount() == 2));
		assertTrue(AppDriver.screen(favourites).contains("麻婆豆腐"));

		int position = positionOf(list, 5);
		// the other favourite's row, recycled for this one as the list scrolls
		View row = list.getAdapter().getView(position, row(list, 1 - position), list);
		View delete = row.findViewById(R.id.txt_delete_cookbook);
		swipe(list, row);
		assertTrue(delete.isShown());
		list.performItemClick(row, position, position);
		assertFalse(delete.isShown());
		assertNull(AppDriver.nextStarted(favourites));
		swipe(list, row);
		delete.performClick();
		assertTrue(AppDriver.waitFor(() -> list.getCount() == 1));
		assertEquals(400, code("queryUserCookbookFav", "user_id", userId, "caipu_id", "5"));
		assertFalse(AppDriver.screen(favourites).contains("麻婆豆腐"));

		// The favourite (200) opens with its star on, and is ordered from there.
		list.performItemClick(row(list, 0), 0, 0);
		Activity recipe = AppDriver.follow(favourites);
		assertTrue(AppDriver.screen(recipe).contains("红烧肉"));
		ImageView star = AppDriver.view(recipe, "img_collect_cookbook");
		assertTrue(AppDriver.waitFor(star::isSelected));
		TextView order = AppDriver.view(recipe, "btn_add_cookorder");
		order.performClick();
		String remove = recipe.getString(R.string.remove_cookorder_button);
		assertTrue(AppDriver.waitFor(() -> remove.equals(order.getText().toString())));
		assertEquals(2, code("isCookbookSelect_v2", "mac", device.getMac(), "caipu_id", "2"));
	}

	static int code(String endpoint, String... keyValues) throws Exception {
		return post(endpoint, keyValues).get("code").getAsInt();
	}

	static String id(Cookbook cookbook) {
		return String.valueOf(cookbook.getCaipuId());
	}

	/** The user orders the dish for tonight, as from another phone. */
	static void order(DeviceInfo device, User user, int caipuId) throws Exception {
		post("addUserCookbookSelect_v2", "gateway_id", String.valueOf(device.getGatewayId()), "mac",
				device.getMac(), "select_time", "2024-05-01", "caipu_id", String.valueOf(caipuId), "user_id",
				String.valueOf(user.getUserId()));
	}

	/** The accelerometer of the host reports one reading (m/s² on x, y, z). */
	private static void accelerate(SensorManager sensors, float x, float y, float z) {
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, y, z })
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	/** A pixel of the image the stand-in serves at the URL. */
	static int pixel(String url) throws Exception {
		byte[] image = new HttpManager().getUrlBytes(new URL(url));
		return BitmapFactory.decodeByteArray(image, 0, image.length).getPixel(5, 5);
	}

	static int positionOf(ListView list, int caipuId) {
		for (int i = 0; i < list.getCount(); i++)
			if (((Cookbook) list.getItemAtPosition(i)).getCaipuId() == caipuId)
				return i;
		return -1;
	}

	/** The row view the list shows at a position (scrolled into view first). */
	static View row(ListView list, int position) {
		list.setSelection(position);
		AppDriver.settle(0);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A finger drags the row from its right edge to its left edge, through the list. */
	static void swipe(ListView list, View row) {
		float y = row.getTop() + row.getHeight() / 2f;
		float from = row.getWidth() - 5f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int step = 1; step <= 10; step++)
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
					from - step * (from - 5f) / 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 5f, y, 0));
		AppDriver.settle(0);
	}
}
