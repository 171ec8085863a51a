/*
 * Opens the food screen from a home list row and checks what it shows and how its edits travel:
 * shelf-life days, storage way, and food type and amount are changed through dialogs and a popup,
 * then read back from the gateway with deviceBatches and from the backend with
 * queryIndividualFood_v2. Other tests cover expiry, a unit with no pickers, a tie with no kinds,
 * and failures of backend and gateway. The helpers drive dialogs as a user does: dialogView finds
 * the newest showing dialog holding a view, pick turns a NumberPicker and fires its listener, and
 * seed restarts the backend from changed seed data.
 */
package cn.talsarel.taotie.frag;

import static cn.talsarel.taotie.frag.HomeJobsTest.deviceBatches;
import static cn.talsarel.taotie.frag.HomeJobsTest.home;
import static cn.talsarel.taotie.frag.HomeJobsTest.rowViews;
import static cn.talsarel.taotie.frag.HomeJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNumberPicker;

import cn.talsarel.taotie.AppDriver;
import cn.talsarel.taotie.JobTest;
import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.CookbookActivity;
import cn.talsarel.taotie.activity.FoodActivity;
import cn.talsarel.taotie.bean.Cookbook;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.Food;

/** Food detail (FoodFragment with GoodDaysDialog, the storage way popup and FoodInfoDialog), opened from home. */
@Config(qualifiers = "w400dp-h1000dp")
public class FoodJobsTest extends JobTest {

	@Test
	public void foodDetailShowsFoodNutrientsAndRecipes() throws Exception {
		withGateway(loggedIn("13800000001"));
		Activity food = openFood(home(), 0);

		assertEquals("猪里脊/0.5kg", text(food, "txt_food_info2"));
		assertEquals("已储存2天", text(food, "txt_food_storage_days"));
		assertEquals("冷藏", text(food, "txt_food_storage_way"));
		assertEquals("保鲜7天", text(food, "txt_food_good_days"));
		assertEquals("建议在放入后7天内食用", text(food, "txt_suggestion"));
		assertEquals(R.drawable.img_tie_type_1, resId(AppDriver.<ImageView>view(food, "img_food_cover").getDrawable()));
		// Each nutrient is shown with two decimals.
		assertEquals(Arrays.asList("20.20", "7.90", "0.70", "155.00"), Arrays.asList(text(food, "txt_protein"),
				text(food, "txt_fat"), text(food, "txt_carbohydrates"), text(food, "txt_heat")));

		GridView recipes = AppDriver.view(food, "grid_recommend_cookbook");
		// Three recipes are recommended; clicking the second starts the recipe screen with that
		// recipe as a serialized extra.
		assertEquals(3, recipes.getAdapter().getCount());
		recipes.performItemClick(recipes.getChildAt(1), 1, 1);
		Intent recipe = AppDriver.nextStarted(food);
		assertEquals(CookbookActivity.class.getName(), recipe.getComponent().getClassName());
		assertEquals("鱼香肉丝", ((Cookbook) recipe.getSerializableExtra("extra_cookbook")).getCaipuName());
	}

	@Test
	public void foodAtItsDaysIsExpiredAndVolumesShowInLitres() throws Exception {
		// One batch with a two-day shelf life stored two days ago: days stored equal to the shelf
		// life already count as expired, and type 5 is shown in litres, 0.50L.
		useGateway(HomeJobsTest.gateway("[{id:11,type:5,batches:[{no:1,days:2,days_ago:2}]}]"));
		withGateway(loggedIn("13800000001"));
		Activity food = openFood(home(), 0);

		assertEquals("纯牛奶/0.50L", text(food, "txt_food_info2"));
		assertEquals("已储存2天", text(food, "txt_food_storage_days"));
		assertEquals("已超过保鲜期，不建议继续食用", text(food, "txt_suggestion"));
		// The expired tag is the left compound drawable of the info text.
		assertEquals(R.drawable.img_tag_expired,
				resId(AppDriver.<TextView>view(food, "txt_food_info2").getCompoundDrawables()[0]));

		// the same food as a list loaded a day ago holds it: the days stored are counted anew
		Food stale = (Food) food.getIntent().getSerializableExtra("extra_food");
		// The food taken from the intent gets notifyDays 1 and goes into a new intent for a second
		// screen, which must still report it expired.
		stale.setNotifyDays(1);
		Activity again = AppDriver.start(FoodActivity.class, new Intent(food.getIntent()).putExtra("extra_food", stale));
		assertEquals("已超过保鲜期，不建议继续食用", text(again, "txt_suggestion"));
	}

	@Test
	public void shelfLifeDaysGoToGatewayAndServer() throws Exception {
		DeviceInfo device = withGateway(loggedIn("13800000001"));
		Activity food = openFood(home(), 0);

		// The gateway is written before the backend, and the success toast comes only when both
		// take the change.
		changeGoodDays(food, "3");
		assertTrue(AppDriver.waitFor(() -> "修改食材信息成功".equals(AppDriver.latestToast())));
		assertEquals("保鲜3天", text(food, "txt_food_good_days"));
		// The gateway's batch entry under this key and the backend record both hold 3.
		assertEquals(3, (int) deviceBatches(device).get("168496141/1"));
		assertEquals(3, serverFood(device, food).get("good_days").getAsInt());

		// a shelf life the days stored reach: the food shows as expired at once
		changeGoodDays(food, "2");
		// Two days stored against a two-day shelf life: the suggestion switches to the expired
		// text without reopening the screen.
		assertTrue(AppDriver.waitFor(() -> "已超过保鲜期，不建议继续食用".equals(text(food, "txt_suggestion"))));
	}

	@Test
	public void storageWayFreezesOnlyFoodsThatCanFreeze() throws Exception {
		DeviceInfo device = withGateway(loggedIn("13800000001"));
		Activity home = home();
		// Row 2 is a food that must not be frozen: clicking its storage way gives a toast and
		// opens no popup.
		Activity tomato = openFood(home, 2);

		AppDriver.click(tomato, "txt_food_storage_way");
		assertEquals("该食材不建议冷冻", AppDriver.latestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

		Activity pork = openFood(home, 0);
		AppDriver.click(pork, "txt_food_storage_way");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Choosing freeze sets storage way 1 and a 90-day shelf life on the screen, on the gateway
		// and on the backend.
		popup.getContentView().findViewById(AppDriver.id("txt_storage_freeze")).performClick();

		assertTrue(AppDriver.waitFor(() -> "修改食材信息成功".equals(AppDriver.latestToast())));
		assertEquals("冷冻", text(pork, "txt_food_storage_way"));
		assertEquals("保鲜90天", text(pork, "txt_food_good_days"));
		assertEquals(90, (int) deviceBatches(device).get("168496141/1"));
		JsonObject stored = serverFood(device, pork);
		assertEquals(1, stored.get("storage_way").getAsInt());
		assertEquals(90, stored.get("good_days").getAsInt());
	}

	@Test
	public void editedTypeNameAndAmountComeBackToTheHomeRow() throws Exception {
		DeviceInfo device = withGateway(loggedIn("13800000001"));
		Activity home = home();
		Activity food = openFood(home, 0);

		AppDriver.click(food, "view_food_info2");
		// The type picker is filled once its kinds have loaded, so the test waits for displayed
		// values.
		NumberPicker types = (NumberPicker) dialogView("picker_type");
		assertTrue(AppDriver.waitFor(() -> types.getDisplayedValues() != null));
		// A TreeSet sorts the names, so the check ignores the picker's order.
		assertEquals("[五花肉, 排骨, 猪里脊]", new TreeSet<String>(Arrays.asList(types.getDisplayedValues())).toString());
		pick("picker_type", "五花肉");
		// Parent unit 1 with sub-unit 200 gives 1200, shown as 1.2kg and stored as amount 1200.
		pick("picker_parent_unit", "1");
		pick("picker_unit", "200");
		dialogView("txt_dialog_titlebar_save").performClick();

		// The protein changes to the new type's value, 9.30, showing the nutrients follow the
		// chosen type.
		assertTrue(AppDriver.waitFor(() -> "五花肉/1.2kg".equals(text(food, "txt_food_info2"))
				&& "9.30".equals(text(food, "txt_protein"))));
		JsonObject stored = serverFood(device, food);
		assertEquals(102, stored.get("type_id").getAsInt());
		assertEquals(1200, stored.get("amount").getAsInt());

		// Back sets the screen's result; Robolectric does not deliver it by itself, so
		// receiveResult hands it to home, matched by the food screen's intent, and the row then
		// shows the edited name and amount.
		food.onBackPressed();
		shadowOf(home).receiveResult(food.getIntent(), shadowOf(food).getResultCode(),
				shadowOf(food).getResultIntent());
		AppDriver.settle(200);
		assertEquals("五花肉/1.2kg 已存放2天", rows(home).get(0));
	}

	/** The food info dialog is not opened for a unit it has no pickers for, nor kept without types. */
	@Test
	public void foodInfoNeedsAKnownUnitAndSomeTypes() throws Exception {
		// The first food of the first tie gets a unit with no pickers in the seed before login, so
		// the pork shows as 1 of that unit.
		seed(ties -> ties.get(0).getAsJsonObject().getAsJsonArray("foods").get(0).getAsJsonObject()
				.addProperty("unit", "瓶"));
		withGateway(loggedIn("13800000001"));
		Activity home = home();
		Activity pork = openFood(home, 0);
		assertEquals("猪里脊/1瓶", text(pork, "txt_food_info2"));
		AppDriver.click(pork, "view_food_info2");
		// No dialog is showing, so the info dialog was never opened for that unit.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));

		// The backend lists no kinds for the vegetable tie.
		Activity tomato = openFood(home, 2);
		// The backend is reseeded after the tomato screen opened, so only the kinds request made
		// by the click sees the empty list.
		seed(ties -> ties.get(3).getAsJsonObject().add("foods", new JsonArray()));
		AppDriver.click(tomato, "view_food_info2");
		assertTrue(AppDriver.waitFor(() -> "获取细类失败, 检查网络连接".equals(AppDriver.latestToast())));
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
	}

	@Test
	public void failuresOfServerAndGatewayAreReported() throws Exception {
		withGateway(loggedIn("13800000001"));
		Activity food = openFood(home(), 0);

		// The gateway takes the new days but the backend no longer knows the food.
		server.reset();
		changeGoodDays(food, "3");
		assertTrue(AppDriver.waitFor(() -> "修改食材信息失败".equals(AppDriver.latestToast())));
		assertEquals("保鲜3天", text(food, "txt_food_good_days"));

		// The gateway is offline: the days stay.
		useGateway(defaultGateway("passthrough_code", -3));
		// With the gateway replying code -3, the save stops at the gateway: a toast, the earlier 3
		// days kept, and a dialog with the offline text.
		changeGoodDays(food, "5");
		assertTrue(AppDriver.waitFor(() -> "保鲜天数修改失败".equals(AppDriver.latestToast())));
		assertEquals("保鲜3天", text(food, "txt_food_good_days"));
		assertEquals("中控处于离线状态, 请检查中控的网络连接",
				((TextView) dialogView("txt_dialog_content")).getText().toString());
	}

	// ---------------------------------------------------------------- helpers

	/** Taps the food row and starts the food screen as the system would; waits until it has loaded. */
	static Activity openFood(Activity home, int row) {
		ListView list = AppDriver.view(home, "content_view");
		// The row's adapter position, not its index among row views, is passed to the click, since
		// the two can differ.
		int position = list.getPositionForView(rowViews(home).get(row));
		list.performItemClick(rowViews(home).get(row), position, position);
		Activity food = AppDriver.follow(home);
		assertTrue(food instanceof FoodActivity);
		// follow returns the started screen; waiting for idle lets its loading finish before tests
		// read it.
		assertTrue(AppDriver.waitFor(HomeJobsTest::idle));
		return food;
	}

	static String text(Activity activity, String id) {
		// Shared with the other job tests through static import.
		return AppDriver.<TextView>view(activity, id).getText().toString();
	}

	private static int resId(Drawable drawable) {
		// Robolectric records the resource a drawable was created from, so tests compare resource
		// ids instead of images.
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** The view of the shown dialog. */
	private static View dialogView(String id) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Searches newest first and skips dialogs no longer showing, so a closed dialog with the
		// same view id is not used; no match fails the test.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			View v = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(AppDriver.id(id)) : null;
			if (v != null)
				return v;
		}
		throw new AssertionError("no dialog shows " + id);
	}

	/** Turns the dialog's picker to the value as a user's scroll does. */
	private static void pick(String id, String value) {
		NumberPicker picker = (NumberPicker) dialogView(id);
		int old = picker.getValue();
		// The position is the value's index among the displayed values; setValue alone does not
		// call the change listener, so the listener the shadow holds is called with the old and
		// new value, as a scroll would.
		int position = Arrays.asList(picker.getDisplayedValues()).indexOf(value);
		picker.setValue(position);
		((ShadowNumberPicker) Shadow.extract(picker)).getOnValueChangeListener().onValueChange(picker, old, position);
	}

	/** The shelf-life dialog, turned to the days and saved. */
	private static void changeGoodDays(Activity food, String days) {
		// Clicking the shelf-life text opens the days dialog, and save sends the change.
		AppDriver.click(food, "txt_food_good_days");
		pick("picker_days", days);
		dialogView("txt_dialog_titlebar_save").performClick();
	}

	/** Restarts the backend from its seed data with a change to the tie types. */
	private static void seed(Consumer<JsonArray> change) throws Exception {
		// Reads the seed from the working directory, lets the caller change tie_types, and writes
		// the result to a temporary file deleted when the JVM exits.
		JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
		change.accept(seed.getAsJsonArray("tie_types"));
		File file = File.createTempFile("seed", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
		// The property points the reset at the changed seed; clearing it in finally makes later
		// resets use the usual seed even if this reset fails.
		System.setProperty("taotie.server.seed", file.getPath());
		try {
			server.reset();
		} finally {
			System.clearProperty("taotie.server.seed");
		}
	}

	/** The backend's record of the food the screen shows. */
	private static JsonObject serverFood(DeviceInfo device, Activity food) throws Exception {
		// The log id comes from the food screen's own intent extra and, with the gateway mac,
		// selects the backend record.
		Food shown = (Food) food.getIntent().getSerializableExtra("extra_food");
		return post("queryIndividualFood_v2", "log_id", String.valueOf(shown.getLogId()), "mac", device.getMac())
				.getAsJsonObject("mn_list");
	}
}
