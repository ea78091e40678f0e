/*
 * Opens the options dialog the way the action bar would: it builds a RoboMenu, lets MainActivity
 * fill it, and selects item1. It then reads the latest dialog. The tests cover saving the spinner
 * choices as the ints OPTION1 and OPTION2, choosing another device through DeviceListActivity,
 * opening help at page one, and what changes while a game is on.
 */
package ixdadex.LaughJudgement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The options dialog behind the action bar's item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {

	/**
	 * idle(0) lets posted work run so the dialog is showing before getLatestDialog reads it.
	 */
	private static AlertDialog options(MainActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.item1));
		Phone.idle(0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void okSavesTheChoices() {
		MainActivity activity = Phone.title();
		AlertDialog dialog = options(activity);
		assertEquals("HVC", ((TextView) dialog.findViewById(R.id.TextView04)).getText().toString());
		// No OPTION2 is saved yet, and spinner2 starts at position 1.
		assertEquals(1, ((Spinner) dialog.findViewById(R.id.spinner2)).getSelectedItemPosition());
		((Spinner) dialog.findViewById(R.id.spinner1)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.spinner2)).setSelection(0);
		// The negative button is the one checked to save and close.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.idle(0);
		assertFalse(dialog.isShowing());
		// The getInt defaults differ from the expected values, 0 against 2 and 1 against 0, so a
		// key that was never written fails the check.
		assertEquals(2, Phone.prefs().getInt("OPTION1", 0));
		assertEquals(0, Phone.prefs().getInt("OPTION2", 1));
	}

	@Test
	public void selectDeviceShowsTheNewName() {
		MainActivity activity = Phone.title();
		AlertDialog dialog = options(activity);
		dialog.findViewById(R.id.btn_select).performClick();
		ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), list.intent.getComponent().getClassName());
		BluetoothDevice other = Phone.device("66:77:88:99:AA:BB", "HVC-C two");
		// Only the address returns, so the new name comes from the name set on the device.
		shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK,
				new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, other.getAddress()));
		Phone.idle(0);
		// The dialog that is already open shows the new name without being reopened.
		assertEquals("HVC-C two", ((TextView) dialog.findViewById(R.id.TextView04)).getText().toString());
		assertEquals("66:77:88:99:AA:BB", Phone.prefs().getString("DeviceAddress", ""));
	}

	@Test
	public void helpOpensThePagesAtPageOne() {
		MainActivity activity = Phone.title();
		options(activity).findViewById(R.id.btn_help).performClick();
		// Phone.next builds HelpActivity from the intent that the options button started.
		HelpActivity help = Phone.next(activity, HelpActivity.class);
		assertTrue(HelpActivityTest.shows(help, R.drawable.tsukaikata_01));
	}

	@Test
	public void selectDeviceIsOffDuringAGameAndTheItemWhileTheTimerRuns() {
		MainActivity activity = Phone.title();
		Phone.game(activity);
		AlertDialog dialog = options(activity);
		assertFalse(dialog.findViewById(R.id.btn_select).isEnabled());
		// The dialog is closed, then the tap starts play, as in GameTest.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.tap(activity);
		// While the timer runs, selecting the item shows no new dialog, so the latest one is still
		// the closed dialog.
		assertSame(dialog, options(activity));
		// Back returns to the title and ends the running game.
		activity.onBackPressed();
	}
}
