/*
 * Robolectric tests that start LoginActivity as the host screen, then build one list dialog per
 * test. rows() reads the dialog's list and tap() clicks a row. Every listener appends what it
 * hands on to mPicked, so each test compares that list with the expected picks and then checks
 * that the dialog has closed.
 */
package cn.talsarel.taotie.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.talsarel.taotie.AppDriver;
import cn.talsarel.taotie.R;
import cn.talsarel.taotie.activity.LoginActivity;
import cn.talsarel.taotie.bean.DeviceInfo;

/**
 * The list dialogs (GatewaysDialog and FamilyRoleDialog have no caller yet), created from a screen of
 * the app: their lists, the pick and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {

	private Activity mScreen;
	/**
	 * Collects in order whatever the dialogs' listeners hand on. JUnit makes a new instance for
	 * each test, so this list starts empty in every test.
	 */
	private final List<Object> mPicked = new ArrayList<Object>();

	@Before
	public void openScreen() {
		mScreen = AppDriver.start(LoginActivity.class, null);
	}

	/** The rows a shown dialog's list displays. */
	private static List<String> rows(ListView list) {
		// Runs pending main-looper work first, so a dialog that was just shown has filled its list
		// before the rows are counted.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row that is not itself a TextView must hold a txt_gateway_mac view, as gateway
			// rows do. Otherwise findViewById gives null and reading its text throws.
			TextView text = row instanceof TextView ? (TextView) row
					: (TextView) row.findViewById(R.id.txt_gateway_mac);
			texts.add(text.getText().toString());
		}
		return texts;
	}

	/** Taps the row showing that text. */
	private static void tap(ListView list, String text) {
		// The text must appear on some row, because indexOf gives -1 otherwise.
		int position = rows(list).indexOf(text);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Lets the item click's work, such as the listener and the dismiss, run before the caller
		// checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gatewaysDialogListsGatewaysByMacAndHandsOnThePickedOne() {
		DeviceInfo first = new DeviceInfo(4097, 1, "02:54:54:00:00:01", "饕餮中控", "10001", 0, 1L, 0, "k1");
		DeviceInfo second = new DeviceInfo(4098, 2, "02:54:54:00:00:02", "饕餮中控", "10001", 0, 2L, 0, "k2");
		GatewaysDialog gateways = new GatewaysDialog(mScreen,
				new ArrayList<DeviceInfo>(Arrays.asList(first, second)));
		gateways.setOnGatewaySelectedListener(device -> mPicked.add(device));
		gateways.setOnGatewaySearchedListener(() -> mPicked.add("search"));
		gateways.setOnGatewayReConfigedListener(() -> mPicked.add("reconfig"));
		Dialog dialog = gateways.create();
		dialog.show();

		ListView list = dialog.findViewById(R.id.list_gateways);
		// Each row shows its gateway's mac after "MAC:", in the order of the list passed in.
		assertEquals(Arrays.asList("MAC:02:54:54:00:00:01", "MAC:02:54:54:00:00:02"), rows(list));
		tap(list, "MAC:02:54:54:00:00:02");
		assertEquals(Arrays.asList(second), mPicked);
		assertFalse(dialog.isShowing());

		// Its buttons search again or reconfigure the gateway.
		mPicked.clear();
		// Each create() call builds a new dialog, so each button is clicked on a freshly shown
		// one.
		AlertDialog again = (AlertDialog) gateways.create();
		again.show();
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		again = (AlertDialog) gateways.create();
		again.show();
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// AlertDialog button clicks reach their listeners through the main looper, so the looper
		// is idled before the picks are checked. The positive button gives "search" and the
		// negative one gives "reconfig".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("search", "reconfig"), mPicked);
	}

	@Test
	public void familyRoleDialogListsTheRolesAndHandsOnThePickedOne() {
		// create() shows this dialog itself, so the test fetches it as the latest dialog without
		// calling show().
		new FamilyRoleDialog(mScreen).setOnFamilyRoleSelectedListener(role -> mPicked.add(role)).create();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		ListView list = dialog.findViewById(R.id.list_family_role);
		String[] roles = mScreen.getResources().getStringArray(R.array.family_role_entries);
		// The rows must match the family_role_entries array exactly and in the same order.
		assertEquals(Arrays.asList(roles), rows(list));
		tap(list, "妈妈");
		assertEquals(Arrays.asList("妈妈"), mPicked);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void tieBankDialogListsTheTieTypesAndHandsOnThePickedTypeId() {
		TieBankDialog tieBank = new TieBankDialog(mScreen);
		tieBank.setOnTieTypeSelectedListener(type -> mPicked.add(type));
		tieBank.create();
		Dialog dialog = ShadowDialog.getLatestDialog();

		ListView list = dialog.findViewById(R.id.list_tie_bank);
		// There are 20 tie types, and this dialog hides the save button in its title bar.
		assertEquals(20, list.getAdapter().getCount());
		assertTrue(rows(list).contains("水果贴"));
		assertEquals(View.GONE, dialog.findViewById(R.id.txt_dialog_titlebar_save).getVisibility());
		tap(list, mScreen.getString(R.string.tie_type_3));
		// The picked row hands on its type id, boxed as Integer 3, not the text the row shows.
		assertEquals(Arrays.asList((Object) 3), mPicked);
		assertFalse(dialog.isShowing());

		// Cancel closes it and hands on nothing.
		mPicked.clear();
		// A second dialog, shown by create(), is used to check cancel.
		tieBank.create();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.txt_dialog_titlebar_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(mPicked.isEmpty());
	}
}
